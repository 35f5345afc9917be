/*
 * Checks the image the ball view renders for sharing, under Robolectric's native graphics mode so
 * that drawing really changes pixels. Each check compares bitmaps pixel by pixel: against a
 * re-render without the answer, against plain white, and against copies passed to
 * updateShareRequestMessage.
 */
package com.caltavia.androidmagicball.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroBallViewTest {
	/**
	 * Counts the positions whose colours differ; only a's size is read, so b must be at least as
	 * large.
	 */
	private static int changedPixels(Bitmap a, Bitmap b) {
		int changed = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				changed += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
			}
		}
		return changed;
	}

	@Test
	public void shareBitmapHasTheBallUnderAQuestionBandThatTakesTheQuestion() {
		AndroBallView view = new AndroBallView(RuntimeEnvironment.getApplication());
		view.setText("Most likely");
		Bitmap bitmap = view.renderShareBitmap("Will it rain?", "");
		assertEquals(480, bitmap.getWidth());
		// Rows 0 to 50 are the band checked against white below.
		assertEquals(709 + 51, bitmap.getHeight());
		view.setText("");
		// Clearing the answer must change pixels, which shows the answer text is drawn.
		assertTrue("the answer is in the image", changedPixels(bitmap, view.renderShareBitmap("Will it rain?", "")) > 0);

		Bitmap white = Bitmap.createBitmap(480, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		// With a question passed, the top 51 rows still match plain white: the band stays empty at
		// render time.
		assertEquals(0, changedPixels(Bitmap.createBitmap(bitmap, 0, 0, 480, 51), Bitmap.createBitmap(white, 0, 0, 480, 51)));
		// More than 100 full rows of differing pixels show the ball is drawn.
		assertTrue(changedPixels(bitmap, white) > 480 * 100);

		Bitmap blank = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// Copies keep bitmap as the reference; a whitespace-only message leaves the image
		// unchanged.
		view.updateShareRequestMessage("   ", blank);
		assertEquals(0, changedPixels(bitmap, blank));

		Bitmap asked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		view.updateShareRequestMessage("Will it rain?", asked);
		assertTrue(changedPixels(bitmap, asked) > 0);
	}
}
