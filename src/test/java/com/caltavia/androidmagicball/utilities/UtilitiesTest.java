/*
 * Tests the static helpers in StringUtils, FileUtility and AndroidHelper under Robolectric, using
 * the application context. The cases cover copying streams, files and assets; saving and loading
 * text and objects, including missing or broken files; pixel and scale conversions; looking up
 * strings by name; text bitmaps; and the three dialog helpers. Screen density is fixed through
 * @Config where results depend on it.
 */
package com.caltavia.androidmagicball.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.caltavia.androidmagicball.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** More than one 1024-byte read, so each chunk must be written only up to what was read. */
	private static byte[] longText() {
		byte[] bytes = new byte[2500];
		Arrays.fill(bytes, (byte) 'a');
		bytes[2499] = 'z';
		return bytes;
	}

	@Test
	public void streamsAreCopiedWholeAcrossChunks() throws Exception {
		assertEquals(new String(longText()), StringUtils.streamToString(new ByteArrayInputStream(longText())));

		File copy = new File(context.getFilesDir(), "copy.txt");
		FileUtility.streamToFile(new ByteArrayInputStream(longText()), copy.getPath());
		assertArrayEquals(longText(), FileUtility.toByteArray(new FileInputStream(copy)));

		// An uncompressed asset is a slice of the packed app file; only that slice is copied.
		File apk = new File(context.getFilesDir(), "packed.apk");
		// A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream rejects
		// it. Storing the file uncompressed makes the asset a plain slice of the zip file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			ZipEntry entry = new ZipEntry("assets/dir/long.txt");
			CRC32 crc = new CRC32();
			crc.update(longText());
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(longText().length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(longText());
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// The wrapper hands FileUtility this asset manager, so the directory "dir" is read from
		// the test zip.
		Context packed = new ContextWrapper(context) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		File dir = new File(context.getFilesDir(), "copied");
		FileUtility.copyAssetsDirContentToPath(packed, "dir", dir.getPath(), false);
		assertArrayEquals(longText(), FileUtility.toByteArray(new FileInputStream(new File(dir, "long.txt"))));
	}

	@Test
	public void textAndObjectFilesRoundTripAndMissingOnesGiveNothing() {
		// Non-ASCII text checks that saving and loading agree on the text encoding.
		FileUtility.saveString("Ответ: да", context, "answer.txt");
		assertEquals("Ответ: да", FileUtility.loadString(context, "answer.txt"));
		// Loading a file that does not exist gives null.
		assertNull(FileUtility.loadString(context, "missing.txt"));

		ArrayList<String> list = new ArrayList<>(Arrays.asList("one", "two"));
		FileUtility.saveObject(list, context, "list.dat");
		assertEquals(list, FileUtility.loadObject(context, "list.dat"));
		assertNull(FileUtility.loadObject(context, "missing.dat"));
		// A text file read back as an object gives null, as a missing file does. A missing asset
		// reads as empty text.
		FileUtility.saveString("not an object", context, "broken.dat");
		assertNull(FileUtility.loadObject(context, "broken.dat"));

		assertEquals("", FileUtility.readAssetText(context, "missing.txt"));
		assertTrue(FileUtility.readRawTextFile(context, R.raw.phrases).contains("affirmative_suggestions"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void conversionsFollowTheirRules() {
		// Under hdpi the density is 1.5, so 10 dp gives 15 px. 3 dp is 4.5 px and is expected as
		// 4, so the fraction is dropped rather than rounded.
		assertEquals(15, AndroidHelper.DIP2Pixel(context, 10));
		assertEquals(4, AndroidHelper.DIP2Pixel(context, 3));
		assertEquals(42, AndroidHelper.tryParseInt("42", 7));
		// Malformed text and null both fall back to the default value given, 7.
		assertEquals(7, AndroidHelper.tryParseInt("4x2", 7));
		assertEquals(7, AndroidHelper.tryParseInt(null, 7));
		// 200×100 inside 300×300 gives min(300/200, 300/100) = 1.5; 100×200 inside 300×600 gives
		// min(3, 3) = 3.
		assertEquals(1.5, AndroidHelper.calcScaleFactorToFitFirstRectInsideSecondRect(new Rect(0, 0, 200, 100), new Rect(0, 0, 300, 300)), 1e-6);
		assertEquals(3.0, AndroidHelper.calcScaleFactorToFitFirstRectInsideSecondRect(new Rect(0, 0, 100, 200), new Rect(0, 0, 300, 600)), 1e-6);
		// Looks up a string resource by its name and returns the default when no resource has that
		// name.
		assertEquals(context.getString(R.string.no_items), AndroidHelper.getLocalizedStringByName(context, "no_items", "x"));
		assertEquals("x", AndroidHelper.getLocalizedStringByName(context, "no_such_string", "x"));
		// The bitmap takes exactly the width and height passed in, whatever the text.
		Bitmap bitmap = AndroidHelper.genBitmapWithText("OK", 100, 40, 0xff000000, 0xffffffff, 20);
		assertEquals(100, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
	}

	@Test
	public void dialogsShowTheirTextAndHandTheirAnswers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] answer = new int[1];
		// The first listener belongs to the positive button and the second to the negative one.
		// Clicking the negative button must run the second listener, and idling runs the posted
		// click.
		AndroidHelper.showTwoOptionsDialog(activity, true, R.string.error, android.R.string.yes, android.R.string.no,
				(dialog, which) -> answer[0] = 1, (dialog, which) -> answer[0] = 2);
		AlertDialog twoOptions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error), shadowOf(twoOptions).getMessage());
		twoOptions.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, answer[0]);

		AndroidHelper.showMessage(activity, R.string.error, R.string.no_items);
		assertEquals(activity.getString(R.string.no_items), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The numeric dialog starts at 12, and pressing OK passes the number as the listener's
		// which argument.
		AndroidHelper.showNumericInputDialog(activity, 12, R.string.error, (dialog, which) -> answer[0] = which);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, answer[0]);
	}
}
