package com.caltavia.androidmagicball;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caltavia.androidmagicball.manager.PhrasesMgr;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a fresh phrase manager, the settings file, time and clicks. */
final class AppTestSupport {
	private AppTestSupport() {}

	/** The phrase manager is a process-wide singleton; each test starts as a freshly started app. */
	static void freshPhrasesMgr() {
		setField(PhrasesMgr.class, null, "instance", null);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings_pref", 0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper on real time until the condition holds, at most timeoutMillis. */
	static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle(10);
		}
		assertTrue("condition not reached in " + timeoutMillis + " ms", condition.getAsBoolean());
	}

	/** Clicks the button in the group whose text is the given string. */
	static void clickButton(ViewGroup group, int textId) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals(group.getContext().getString(textId))) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + group.getContext().getString(textId));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setField(Class<?> type, Object owner, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
