/*
 * Tests the screen where phrases are typed, spoken into sound files and listed, running under
 * Robolectric with the text-to-speech engine shadowed. Each test resets the phrase manager
 * singleton and opens a screen through open(), which answers the voice-data check that the screen
 * starts. The tests then drive the add button, the language dialog, the text field and the list
 * rows. Storage is checked through a freshly built manager, so the assertions see what was saved
 * and not the list held in memory. The same helpers open the joke list screen to show that it
 * writes only to the joke list.
 */
package com.caltavia.androidmagicball;

import static com.caltavia.androidmagicball.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.caltavia.androidmagicball.manager.PhrasesMgr;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.FileUtility;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomSuggestionActivityTest {
	/**
	 * The activity set by open(); every helper reads its views from here, so each test must call
	 * open() first.
	 */
	private Activity screen;

	/** The host's engine with the language known but its voice data not installed. */
	@Implements(TextToSpeech.class)
	public static class VoiceDataMissing extends ShadowTextToSpeech {
		@Implementation
		@Override
		protected int isLanguageAvailable(Locale locale) {
			return TextToSpeech.LANG_MISSING_DATA;
		}
	}

	/**
	 * Runs before each test, so no phrases or engine state carry over from one test to the next.
	 */
	@Before
	public void setUp() {
		freshPhrasesMgr();
		// Only English is registered with the shadow engine. That is why the second language in
		// the dialog is reported as not supported later on.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
	}

	/**
	 * setup() runs the screen through create, start and resume. The first activity it starts for a
	 * result must be the voice-data check. Feeding voiceCheckResult back as that result lets a
	 * test choose the pass path or the fail path.
	 */
	private void open(Class<? extends Activity> type, int voiceCheckResult) {
		screen = Robolectric.buildActivity(type).setup().get();
		Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(screen).receiveResult(check, voiceCheckResult, new Intent());
	}

	/**
	 * Sets the subtype locale on the shadow input method manager. The screen consults this locale
	 * when no language has been chosen.
	 */
	private static void keyboardLocale(String locale) {
		InputMethodManager keyboard = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(keyboard).setCurrentInputMethodSubtype(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(locale).build());
	}

	private EditText input() {
		return screen.findViewById(R.id.et_custom_sug);
	}

	private ListView list() {
		return screen.findViewById(R.id.lvSuggestions);
	}

	/** Chooses the first language of the dialog (English), types the text and presses Done. */
	private void type(String text) {
		// Item 0 of the latest alert dialog is the first language in the list. Idling for 100 ms
		// afterwards runs the work that the Done action posts on the main looper.
		screen.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		input().setText(text);
		input().onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
	}

	/** Adds a phrase whose synthesis succeeds: the progress dialog shows until it completes. */
	private void add(String text) {
		// The result has to be set before typing, because synthesis starts as soon as Done is
		// pressed. The progress dialog must be the latest dialog, and it must already be dismissed
		// once synthesis completes.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		type(text);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private List<PhraseData> storedCustomPhrases() {
		// Resetting the singleton first acts like a restart, so the list is loaded from storage.
		// Any later getInstance call in the same test gets this new manager.
		freshPhrasesMgr();
		return PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getCustomPhrases();
	}

	@Test
	public void typedPhrasesAreSynthesizedAppendedAndSurviveARestart() {
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// The two phrases are added one after the other and must keep that order, both in the list
		// and in storage.
		add("Will it rain");
		add("Ask the cat");
		assertEquals(2, list().getAdapter().getCount());

		List<PhraseData> stored = storedCustomPhrases();
		assertEquals("Will it rain", stored.get(0).text);
		assertEquals("Ask the cat", stored.get(1).text);
		File file = new File(stored.get(0).file);
		// Context.getDir prefixes directory names with "app_", so the prefix is stripped to
		// compare the bare name.
		assertEquals("sounds_new", file.getParentFile().getName().replace("app_", ""));
		assertTrue(file.getName().endsWith(".wav") && file.exists());
	}

	@Test
	public void typingWithNoLanguageChosenTakesTheKeyboardsLanguageWithZzOrNoneAsEnglish() {
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		Button language = screen.findViewById(R.id.btn_add);
		// No language has been picked yet and the shadow keyboard has no subtype, so the button
		// falls back to "en".
		input().setText("Ask the cat");
		assertEquals("the keyboard reports no subtype", "en", language.getText().toString());
		// Clearing the button puts the screen back in the no-language state, so the next edit
		// takes the keyboard's language again.
		language.setText("");
		keyboardLocale("zz");
		input().setText("Ask the dog");
		assertEquals("en", language.getText().toString());

		language.setText("");
		keyboardLocale("en_US");
		// Here the keyboard reports "en_US" and the button still shows "en", so only the language
		// part is used. The phrase typed afterwards is then added as an English phrase.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		input().setText("Will it rain");
		assertEquals("en", language.getText().toString());
		input().onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void blankTextAndUnknownLanguagesAddNothing() {
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Text made only of spaces must never reach synthesis, so no progress dialog appears.
		type("   ");
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		input().setText("Will it rain");
		// Only the Done action submits the text; the Next action leaves the list untouched.
		input().onEditorAction(EditorInfo.IME_ACTION_NEXT);
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		screen.findViewById(R.id.btn_add).performClick();
		// The second language in the dialog is not registered with the shadow engine. It must give
		// the not-supported toast and store nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		input().setText("Wird es regnen");
		input().onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
		assertEquals(screen.getString(R.string.lang_not_recogn_or_supported), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(storedCustomPhrases().isEmpty());
	}

	@Test
	@Config(shadows = VoiceDataMissing.class)
	public void missingVoiceDataForTheLanguageShowsItsToast() {
		// With the VoiceDataMissing shadow, the engine reports missing data for English, so adding
		// a phrase fails with the not-installed toast.
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		type("Will it rain");
		assertEquals(screen.getString(R.string.text_to_speech_data_not_installed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void failedVoiceDataCheckAsksToInstallIt() {
		// A failed voice-data check must send the user straight to installing the voice data.
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void rowTapReplaysItsTextAndSoundAndCloseRemovesThePhraseAndFile() throws Exception {
		// A real WAV file is copied from a raw resource so the player has something to play. The
		// phrase is added to the manager before open(), so the list shows it from the start.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spoken.wav");
		try (InputStream wav = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.negative_count)) {
			FileUtility.streamToFile(wav, file.getPath());
		}
		PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getCustomPhrases().add(new PhraseData("Will it rain", file.getPath()));
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// The row is built straight from the adapter with no view to reuse, which gives fresh
		// click handlers for the taps that follow.
		View row = list().getAdapter().getView(0, null, list());

		row.findViewById(R.id.rlRoot).performClick();
		assertEquals("Will it rain", input().getText().toString());
		// Tapping a row puts its text in the field and places the cursor at the end, so the
		// selection start equals the text length.
		assertEquals(input().length(), input().getSelectionStart());
		// The player is read by reflection from the field "player"; isInSaingState is the player's
		// own method name.
		assertTrue(AppTestSupport.<PhrasePlayer>field(screen, "player").isInSaingState());

		// The close button must remove the row and delete its sound file, and storage must become
		// empty as well.
		row.findViewById(R.id.btn_close).performClick();
		assertEquals(0, list().getAdapter().getCount());
		assertFalse(file.exists());
		assertTrue(storedCustomPhrases().isEmpty());
	}

	@Test
	public void emptyListShowsNoItems() {
		open(CustomSuggestionActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// With no phrases, the list's empty view is shown with the no-items text.
		assertEquals(View.VISIBLE, list().getEmptyView().getVisibility());
		assertEquals(screen.getString(R.string.no_items), ((android.widget.TextView) list().getEmptyView()).getText());
	}

	@Test
	public void jokeListScreenWorksOnTheJokeListOnly() {
		open(JokeListActivity.class, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		assertEquals(screen.getString(R.string.joke_list_pref_title), screen.getTitle());
		// Phrases added here go to the joke list only; the stored custom list stays empty. The
		// manager read next was rebuilt by storedCustomPhrases, so the joke list also comes from
		// storage.
		add("Why did the ball roll");

		assertTrue(storedCustomPhrases().isEmpty());
		List<PhraseData> jokes = PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getJokePhrases();
		assertEquals(1, jokes.size());
		assertEquals("Why did the ball roll", jokes.get(0).text);
	}
}
