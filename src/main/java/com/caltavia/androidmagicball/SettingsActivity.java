/*
 * Shows the settings screen, backed by the "settings_pref" shared-preferences file, and reacts to
 * taps on certain preference keys. Depending on the key, a tap opens another activity, a web page
 * or an email app chooser. Every tap still reaches the superclass handler, so normal preference
 * behaviour such as toggling check boxes keeps working. Each time the screen resumes, it logs a
 * screen-view event.
 */
package com.caltavia.androidmagicball;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Name of the shared-preferences file behind every preference on this screen.
	 */
	public static final String SHARED_PREFS_NAME = "settings_pref";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getActionBar().setHomeButtonEnabled(true);
	    // Must run before the XML is inflated, so the inflated preferences read and write this
	    // file instead of the default one.
	    getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
	    addPreferencesFromResource(R.xml.settings_pref);
	}

	/**
	 * Marked deprecated because the overridden PreferenceActivity callback is deprecated in the
	 * framework.
	 */
	@Deprecated
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference.getKey().equals("tv_wiki_help")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wikiurl))));
		}
		else if (preference.getKey().equals("create_custom_suggestions_pref")) {
			startActivity(new Intent(this, CustomSuggestionActivity.class));
		}
		else if (preference.getKey().equals("create_joke_suggestions_pref")) {
			startActivity(new Intent(this, JokeListActivity.class));
		}
		else if (preference.getKey().equals("checkbox_pref_custom")) {
			// Reads the stored flag and opens the custom-phrase editor only when it is true.
			if (getPreferenceManager().getSharedPreferences().getBoolean("checkbox_pref_custom", false)) {
				startActivity(new Intent(this, CustomSuggestionActivity.class));
			}
		}
		else if (preference.getKey().equals("checkbox_pref_joke_list")) {
			if (getPreferenceManager().getSharedPreferences().getBoolean("checkbox_pref_joke_list", false)) {
				// Clears the hint flag so the joke hint can be shown again. commit writes
				// synchronously, so the flag is stored before the list activity starts.
				SharedPreferences.Editor prefEditor = getPreferenceManager().getSharedPreferences().edit();
				prefEditor.putBoolean("joke_suggestions_hint_shown", false);
				prefEditor.commit();
				startActivity(new Intent(this, JokeListActivity.class));
			}
		}
		else if (preference.getKey().equals("tv_web_site")) {
			// Opening the link can fail when no app handles the URL. The failure is logged and a
			// toast is shown instead of letting the exception escape.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_page_url))));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Sorry! Can not handle link", Toast.LENGTH_SHORT).show();
			}
		}
		else if (preference.getKey().equals("devMailKey")) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The "message/rfc822" type narrows the chooser to apps that handle email messages.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.mail_text));
			startActivity(Intent.createChooser(emailIntent, "Select email application."));  
		}
		
		// Always delegates, including for keys handled above, so the framework's own click
		// handling still runs.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle bundle = new Bundle();
		bundle.putString("content_type", "Screen");
		bundle.putString("ScreenName", this.getClass().getSimpleName());
		// Logs a "view_item" event with the class's simple name each time the screen becomes
		// visible, including after returning from an activity opened here.
		MagicBall.getInstance().getDefaultTracker().logEvent("view_item", bundle);
	}
}
