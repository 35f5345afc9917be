/*
 * Tests the settings screen by tapping preference rows as a user would, then checking the stored
 * settings, the screens and intents started, and toasts. For the answer and sound settings, it
 * launches the main screen to see which answers it gives and whether they play. Each test resets
 * the phrase manager and builds a new settings activity.
 */
package com.caltavia.androidmagicball;

import static com.caltavia.androidmagicball.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltavia.androidmagicball.manager.PhrasesMgr;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;
import com.caltavia.androidmagicball.view.AndroBallView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity settings;

	@Before
	public void setUp() {
		freshPhrasesMgr();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the row of the preference as a user would. */
	private void tap(String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private String nextStartedScreen() {
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	private MainActivity launchMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Presses OK and waits the 1500 ms before the answer shows, then returns the ball's text.
	 */
	private String answer(MainActivity main) {
		AndroBallView ball = main.findViewById(R.id.androBallView);
		clickButton(main.findViewById(R.id.llButtons), R.string.ok);
		idle(1500);
		return ball.getText();
	}

	@Test
	public void onlyTheCheckedAnswerGroupIsAnswered() {
		// Each tap toggles one checkbox; after these four taps only the negative group answers,
		// and sound is off.
		tap("checkbox_pref_affirmative");
		tap("checkbox_pref_non_committal");
		tap("checkbox_pref_custom");
		tap("checkbox_pref_sound");
		Set<String> negative = new HashSet<>();
		for (PhraseData phrase : PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getPreinstalledPhrases("negative_suggestions")) {
			negative.add(phrase.text);
		}
		MainActivity main = launchMain();
		// One answer could be negative by chance, so six answers are checked, and each must be in
		// the negative group.
		for (int i = 0; i < 6; i++) {
			String answer = answer(main);
			assertTrue(answer, negative.contains(answer));
		}
	}

	@Test
	public void soundOffShowsTheAnswerAndPlaysNothing() {
		tap("checkbox_pref_sound");
		// Tapping the sound box must store false; the answer is then shown but not played.
		assertFalse(prefs().getBoolean("checkbox_pref_sound", true));
		MainActivity main = launchMain();
		assertNotEquals(main.getString(R.string.greeting_description), answer(main));
		assertFalse(AppTestSupport.<PhrasePlayer>field(main, "audioPlayer").isInSaingState());
	}

	@Test
	public void switchingListsOnOpensTheirScreensAndClearsTheHintFlag() {
		// The hint flag is set first to show that turning the joke list on clears it again. That
		// makes the main screen show the joke hint once more.
		prefs().edit().putBoolean("joke_suggestions_hint_shown", true).commit();
		tap("checkbox_pref_joke_list");
		assertEquals(JokeListActivity.class.getName(), nextStartedScreen());
		assertFalse(prefs().getBoolean("joke_suggestions_hint_shown", true));

		// The first tap switches the custom list off and opens nothing; the second switches it on
		// and opens its screen.
		tap("checkbox_pref_custom");
		assertNull(shadowOf(settings).getNextStartedActivity());
		tap("checkbox_pref_custom");
		assertEquals(CustomSuggestionActivity.class.getName(), nextStartedScreen());
	}

	@Test
	public void entriesOpenHelpListsAndMail() {
		tap("tv_wiki_help");
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(settings.getString(R.string.wikiurl), help.getDataString());

		tap("create_custom_suggestions_pref");
		assertEquals(CustomSuggestionActivity.class.getName(), nextStartedScreen());
		tap("create_joke_suggestions_pref");
		assertEquals(JokeListActivity.class.getName(), nextStartedScreen());

		tap("devMailKey");
		// The mail entry starts a chooser whose wrapped intent carries the support address, the
		// subject and the text.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(settings.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(settings.getString(R.string.mail_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webSiteWithNoAppToOpenItShowsAToast() {
		// With activity checking on, starting an activity that nothing can handle fails, so the
		// link entry must fall back to its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("tv_web_site");
		assertEquals("Sorry! Can not handle link", ShadowToast.getTextOfLatestToast());
	}
}
