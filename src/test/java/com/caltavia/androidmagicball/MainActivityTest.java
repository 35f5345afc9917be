/*
 * Tests the main ball screen: the greeting, answers, sound, touches, shaking, jokes, the joke
 * hint, sharing and the settings button. Each test resets the phrase manager and writes any
 * settings it needs before launch(). Answers are checked against the texts of the three
 * preinstalled groups. Delays are run by idling the main looper, and real sleeps or waits are used
 * where audio playback or sensor handling run on real time. Analytics events are counted in the
 * log lines captured under the FirebaseAnalytics tag.
 */
package com.caltavia.androidmagicball;

import static com.caltavia.androidmagicball.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caltavia.androidmagicball.manager.PhrasesMgr;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;
import com.caltavia.androidmagicball.view.AndroBallView;
import com.caltavia.androidmagicball.view.AndroBallView.EyesStyle;
import com.caltavia.androidmagicball.view.FloatHintOverlay;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The controller is kept so that tests can pause and resume the activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private AndroBallView ball;

	@Before
	public void setUp() {
		freshPhrasesMgr();
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ball = activity.findViewById(R.id.androBallView);
	}

	private void pressOk() {
		clickButton(activity.findViewById(R.id.llButtons), R.string.ok);
	}

	private PhrasePlayer player() {
		return field(activity, "audioPlayer");
	}

	/**
	 * Joins the texts of the three preinstalled groups. Every answer drawn from them, with the
	 * custom group left out, must be one of these texts.
	 */
	private List<String> jsonAnswers() {
		List<String> texts = new ArrayList<>();
		PhrasesMgr mgr = PhrasesMgr.getInstance(RuntimeEnvironment.getApplication());
		for (String key : new String[] {"affirmative_suggestions", "non_committal_suggestions", "negative_suggestions"}) {
			for (PhraseData phrase : mgr.getPreinstalledPhrases(key)) {
				texts.add(phrase.text);
			}
		}
		return texts;
	}

	/**
	 * Counts captured log entries under the FirebaseAnalytics tag whose message contains text. One
	 * logged event is expected to give one matching entry.
	 */
	private long loggedEvents(String text) {
		return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.contains(text)).count();
	}

	@Test
	public void startShowsGreetingAndAdAndLogsScreen() {
		launch();
		assertEquals(activity.getString(R.string.greeting_description), ball.getText());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(1, loggedEvents("ScreenName=MainActivity"));
	}

	@Test
	public void okShakesThenAnswersFromTheJsonAfterOneAndAHalfSeconds() {
		// With sound off, the answer is shown but not played.
		prefs().edit().putBoolean("checkbox_pref_sound", false).commit();
		launch();
		pressOk();
		// Pressing OK must switch the eyes to XEYE at once.
		assertEquals(EyesStyle.XEYE, ball.getEyesStyle());
		// The answer appears after exactly 1500 ms: at 1499 ms the greeting is still shown, and
		// one more millisecond brings the answer.
		idle(1499);
		assertEquals(activity.getString(R.string.greeting_description), ball.getText());
		idle(1);
		assertTrue(ball.getText(), jsonAnswers().contains(ball.getText()));
		assertFalse(player().isInSaingState());
	}

	@Test
	public void okWithSoundPlaysTheAnswerLiftingTheHeadAndBlocksANewAnswer() throws Exception {
		launch();
		pressOk();
		idle(1500);
		assertTrue(player().isInSaingState());
		assertEquals(1, loggedEvents("content_type=Answer"));

		// A second OK while the first answer is still playing must not log another Answer event.
		pressOk();
		idle(1500);
		assertEquals(1, loggedEvents("content_type=Answer"));

		// The ball's amplify field follows the voice: it rises above 0.1 while the answer plays
		// and falls back to 0 when playback ends. Playback runs on real time, so waitFor polls it.
		waitFor(() -> (float) field(ball, "amplify") > 0.1f, 1000);
		waitFor(() -> !player().isInSaingState(), 3000);
		assertEquals(0f, (float) field(ball, "amplify"), 0.01f);
	}

	private void answerWithOnlyCustomGroup(boolean custom) {
		// Switches off all three preinstalled groups and sets the custom group as given; every
		// test that calls this then launches, presses OK and waits for the answer.
		prefs().edit().putBoolean("checkbox_pref_affirmative", false).putBoolean("checkbox_pref_non_committal", false)
				.putBoolean("checkbox_pref_negative", false).putBoolean("checkbox_pref_custom", custom).commit();
		launch();
		pressOk();
		idle(1500);
	}

	@Test
	public void everyGroupOffGivesTheDefaultPhraseWithItsSound() {
		answerWithOnlyCustomGroup(false);
		// With no group enabled, the answer is the default "..." and it is still played.
		assertEquals("...", ball.getText());
		assertTrue(player().isInSaingState());
	}

	@Test
	public void phraseFileThatIsNotWavIsShownButNotPlayed() throws Exception {
		// The file has a .wav name but holds plain text. It must be shown as the answer but not
		// played.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spoken.wav");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("Will it rain");
		}
		PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getCustomPhrases().add(new PhraseData("Will it rain", file.getPath()));
		answerWithOnlyCustomGroup(true);
		assertEquals("Will it rain", ball.getText());
		assertFalse(player().isInSaingState());
	}

	@Test
	public void tummyTapShowsHappyEyesForOneSecond() {
		launch();
		// The middle of the ball counts as the tummy. A press there shows happy eyes, which last
		// for 1000 ms.
		float x = ball.getWidth() / 2f;
		float y = ball.getHeight() / 2f;
		ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(EyesStyle.HAPPY, ball.getEyesStyle());
		idle(1000);
		assertNotEquals(EyesStyle.HAPPY, ball.getEyesStyle());

		// A press near the top-left corner falls outside the tummy, so the eyes do not change to
		// happy.
		ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNotEquals(EyesStyle.HAPPY, ball.getEyesStyle());
	}

	@Test
	public void settingsButtonOpensTheSettingsScreen() {
		launch();
		clickButton(activity.findViewById(R.id.llButtons), R.string.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsTheBallTextTheStoreLinkAndTheHashtag() {
		launch();
		clickButton(activity.findViewById(R.id.llButtons), R.string.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT. Its text must contain the ball's
		// current text, the store link and the hashtag, and one share event must be logged.
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(ball.getText()));
		assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.caltavia.androidmagicball"));
		assertTrue(text, text.contains("#TalkingAndroidMagicBall"));
		assertEquals(1, loggedEvents("share"));
	}

	@Test
	public void shakingShowsXEyesPlaysOiAndAnswers() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before launch() so that the activity can register a listener
		// on it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		// A channel is taken from the player's oi sample so the test can poll whether the oi sound
		// is playing.
		int oiChannel = BASS.BASS_SampleGetChannel((int) field(player(), "oiAudioDataSourceSample"), false);

		for (int i = 0; i < 5; i++) {
			// Readings alternate between +40 and -40 on the x axis, 150 ms apart. By the second
			// reading the ball must show XEYE and the oi sound must be playing, and afterwards an
			// answer must appear.
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {i % 2 == 0 ? 40 : -40, 0, 9.8f}).build());
			if (i == 1) {
				assertEquals(EyesStyle.XEYE, ball.getEyesStyle());
				assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(oiChannel));
			}
			Thread.sleep(150);
		}
		waitFor(() -> jsonAnswers().contains(ball.getText()), 3000);
	}

	@Test
	public void jokeTapMakesTheNextAnswersTheJokesInOrderWrapping() {
		// Two jokes are added before launch(). The joke list is switched on and the hint is marked
		// as shown, so no overlay covers the touch area.
		PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getJokePhrases().add(new PhraseData("Joke one", "raw/oi"));
		PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getJokePhrases().add(new PhraseData("Joke two", "raw/oi"));
		prefs().edit().putBoolean("checkbox_pref_sound", false).putBoolean("checkbox_pref_joke_list", true)
				.putBoolean("joke_suggestions_hint_shown", true).commit();
		launch();
		// Each joke tap winks, and the next answer is the next joke in order; the third tap wraps
		// back to the first joke.
		for (String joke : new String[] {"Joke one", "Joke two", "Joke one"}) {
			activity.findViewById(R.id.flJokeTouch).performClick();
			assertEquals(EyesStyle.WINK, ball.getEyesStyle());
			pressOk();
			idle(1500);
			assertEquals(joke, ball.getText());
		}
	}

	@Test
	public void jokeTapDoesNothingWithTheJokeListOff() {
		PhrasesMgr.getInstance(RuntimeEnvironment.getApplication()).getJokePhrases().add(new PhraseData("Joke one", "raw/oi"));
		// The joke list is left at its default; the tap must not wink, and the answer still comes
		// from the preinstalled groups.
		prefs().edit().putBoolean("checkbox_pref_sound", false).commit();
		launch();
		activity.findViewById(R.id.flJokeTouch).performClick();
		assertNotEquals(EyesStyle.WINK, ball.getEyesStyle());
		pressOk();
		idle(1500);
		assertTrue(jsonAnswers().contains(ball.getText()));
	}

	/**
	 * Looks through the content view's children for the hint overlay and returns null when there
	 * is none.
	 */
	private FloatHintOverlay hintOverlay() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof FloatHintOverlay) {
				return (FloatHintOverlay) content.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void jokeHintShowsOnceAfterTheJokeListIsSwitchedOnAndClosesOnTap() {
		launch();
		assertNull(hintOverlay());
		// The hint is not shown on the first launch. Switching the joke list on with the hint flag
		// cleared, then pausing and resuming, makes it appear.
		prefs().edit().putBoolean("checkbox_pref_joke_list", true).putBoolean("joke_suggestions_hint_shown", false).commit();
		controller.pause().resume();
		idle(100);
		FloatHintOverlay overlay = hintOverlay();
		assertNotNull(overlay);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ibJokeTouchHint).getVisibility());
		// While the hint is showing, the ball's animation is stopped.
		assertFalse(field(ball, "animationActive"));

		// Tapping the overlay closes it within 1000 ms, hides the hint image and restarts the
		// animation. A later resume must not show the hint again.
		overlay.performClick();
		idle(1000);
		assertNull(hintOverlay());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ibJokeTouchHint).getVisibility());
		assertTrue(field(ball, "animationActive"));

		controller.pause().resume();
		idle(100);
		assertNull(hintOverlay());
	}
}
