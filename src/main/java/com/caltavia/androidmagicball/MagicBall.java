package com.caltavia.androidmagicball;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application class. Gives the screens the running application and its analytics tracker.
 */
public class MagicBall extends Application {
	private static MagicBall instance;
	private FirebaseAnalytics tracker;

	public static MagicBall getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The tracker is created on first use and kept for the life of the application.
	 */
	public synchronized FirebaseAnalytics getDefaultTracker() {
		if (tracker == null) {
			tracker = FirebaseAnalytics.getInstance(this);
		}
		return tracker;
	}
}
