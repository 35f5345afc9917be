/*
 * Runs the main magic-ball screen: a shake or the OK button leads to generateAnswer, which shows
 * and speaks either a random phrase or, after the hidden joke area was tapped, the next entry of
 * the joke list in order. Phrase pools come from the manager and are reloaded from the settings on
 * create, on resume and on every preference change. Short eye expressions are set through
 * becomeEmotion and reset by a shared static handler. The shake lock, the joke flag and the joke
 * index are the state the listeners share. BASS audio output starts and stops with resume and
 * pause and is freed on destroy.
 */
package com.caltavia.androidmagicball;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltavia.androidmagicball.manager.PhrasesMgr;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;
import com.caltavia.androidmagicball.utilities.ShakeListener;
import com.caltavia.androidmagicball.view.AndroBallView;
import com.caltavia.androidmagicball.view.AndroBallView.EyesStyle;
import com.caltavia.androidmagicball.view.FloatHintOverlay;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

public class MainActivity extends Activity implements 
	SharedPreferences.OnSharedPreferenceChangeListener, 
	AndroBallView.OnAndroidClickListener 
{
	private FrameLayout flProgress;
	private FrameLayout flJokeTouch;
	private ImageButton ibJokeTouchHint;
	private AndroBallView vAndroBallView;
	private ShakeListener mShaker;

	private PhrasePlayer  	audioPlayer;
	private PhrasesMgr phraseMgr;
	private SharedPreferences prefs;
	
	/**
	 * Set by a tap on the hidden joke area; generateAnswer clears it once a joke has been used.
	 */
	private boolean jokeEnabled = false;
	/**
	 * Index of the next joke to play; onResume resets it so the order restarts on each visit.
	 */
	private int jokePhraseIndex = 0;
	/**
	 * Shared handler that runs both the emotion reset and the answer posted after a shake.
	 */
	private static Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The listener reloads the phrase pools whenever settings change.
		prefs = this.getSharedPreferences(SettingsActivity.SHARED_PREFS_NAME, MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Order matters: the view must exist before initSounds hands it to the player as listener,
		// and initSounds sets phraseMgr before the preference reload below uses it.
		initUI();
		initSounds();
		initShakeListener();
		sayGreeting();

		onSharedPreferenceChanged(prefs, null);
		
		AdView mAdView = findViewById(R.id.adView);
		mAdView.setAdListener(new AdListener() 
		{
		    @Override
		    public void onAdLoaded() 
		    {
		    	// The ad view is made visible only once an ad has loaded.
		    	mAdView.setVisibility(View.VISIBLE);
		    }
		});
		
		AdRequest adRequest = new AdRequest.Builder()
			    .build();
		
		mAdView.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy()
	{
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Frees the player's resources before BASS itself is freed.
		audioPlayer.freeResources();	
        BASS.BASS_Stop();
        BASS.BASS_Free();
        
		super.onDestroy();
	}
	
	/**
	 * Set when a shake ends and cleared when the posted answer runs, so shake iterations in
	 * between neither change the eyes nor replay the sound.
	 */
	private boolean oiSoundLock = false;
	
	private void initShakeListener()
	{
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() 
		{
			@Override
			public void onShakeIteration() 
			{
				if(oiSoundLock){
					return;
				}
				
				becomeEmotion(EyesStyle.XEYE, 1500);
				
				if (prefs.getBoolean("checkbox_pref_sound", true))
				{
					audioPlayer.playOiSnd();
				}
			}
			
			@Override
			public void onShakeFinish() {
				
				oiSoundLock = true;
				
				handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						oiSoundLock = false;
						generateAnswer();
					}
				});
			}
		});
	}
	
	@Override
	public void onResume()
	{
		jokePhraseIndex = 0;
		
		Bundle bundle = new Bundle();
		
	    bundle.putString("content_type", "Screen");
	    bundle.putString("ScreenName", this.getClass().getSimpleName());

	    MagicBall.getInstance().getDefaultTracker().logEvent("view_item", bundle);
		
		onSharedPreferenceChanged(prefs, null); //update vars
		
		mShaker.resume();
		BASS.BASS_Start();
		
		// Takes the normal resume path unless the joke list is on and its hint has not been shown
		// yet.
		if(!prefs.getBoolean("checkbox_pref_joke_list", false) ||
		   prefs.getBoolean("joke_suggestions_hint_shown", false))
		{
			vAndroBallView.resume();
			super.onResume();
			return;
		}
		
		// The flag is committed before the hint appears, so the hint shows at most once.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("joke_suggestions_hint_shown", true);
		editor.commit();
		
		ibJokeTouchHint.setVisibility(View.VISIBLE);
		
		FloatHintOverlay jokeHintOverlay = new FloatHintOverlay(this);
		// The ball view resumes only when the overlay disappears, not right away as in the
		// early-return path.
		jokeHintOverlay.showFor(
			ibJokeTouchHint,
			new FloatHintOverlay.SimpleToolTip(this, getString(R.string.joke_hint)), 
			Gravity.BOTTOM
		).setListener(new FloatHintOverlay.Listener() {
			@Override
			public void onOverlayDissappear(FloatHintOverlay overlay) 
			{
				ibJokeTouchHint.setVisibility(View.INVISIBLE);
				vAndroBallView.resume();
			}
		});
		
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		BASS.BASS_Stop();
		vAndroBallView.pause();
		
	    mShaker.pause();
	    super.onPause();
	}
	
	private void initUI()
	{
		setContentView(R.layout.activity_main);
		
		vAndroBallView = findViewById(R.id.androBallView);
		vAndroBallView.setListener(this);
		vAndroBallView.setText(getString(R.string.greeting_description));
		
		flProgress = findViewById(R.id.flProgress);
		ibJokeTouchHint = findViewById(R.id.ibJokeTouchHint);
		flJokeTouch = findViewById(R.id.flJokeTouch);
		
		View.OnClickListener jokeTouchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Taps do nothing while the joke list setting is off, so the next answer stays
				// random.
				if(!prefs.getBoolean("checkbox_pref_joke_list", false))
				{
					return;
				}
				
				becomeEmotion(EyesStyle.WINK, 500);
				jokeEnabled = true;
			}
		};
		
		flJokeTouch.setOnClickListener(jokeTouchListener);
	}
	
	private	void initSounds()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		phraseMgr = PhrasesMgr.getInstance(this.getApplicationContext());
		
        // initialize default output device
		BASS.BASS_Init(-1, 44100, 0);
		
		audioPlayer = new PhrasePlayer(this);
        audioPlayer.setListener(vAndroBallView);
	}
	
	private void sayGreeting()
	{	
		if(prefs.getBoolean("checkbox_pref_sound", true))
		{
			prefs.getString("edit_text_greeting_pref", getString(R.string.greeting_text_value));
		}
	}
	
	private void sayPhrase(PhraseData phrase)
	{	
		if(prefs.getBoolean("checkbox_pref_sound", true))
		{
			audioPlayer.playBass(this, phrase);
		}
	}

	public void onSettingsClick(View v)
	{
		   Intent intent = new Intent(this, SettingsActivity.class);
	       startActivity(intent);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void onOkClick(View button)
	{	
		// The button stays disabled for the same 1500 ms as the X-eye expression, so repeated taps
		// cannot queue several answers.
		button.setEnabled(false);
		vAndroBallView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		becomeEmotion(EyesStyle.XEYE, 1500);
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				generateAnswer();
				button.setEnabled(true);
			}
		},
		1500);
		
	}
	
	private void generateAnswer()
	{
		// Does nothing while a phrase is still playing, so a new answer does not cut into the
		// current one.
		if(audioPlayer.isInSaingState())
		{
			return;
		}
		
		PhraseData phrase;
		if(jokeEnabled)
		{
			ArrayList<PhraseData> jokeList = phraseMgr.getJokePhrases();
			// A null or empty joke list falls back to a random phrase and leaves jokeEnabled set.
			if(jokeList == null || jokeList.isEmpty())
			{
				phrase = phraseMgr.genRandomPhrase();
			}
			else
			{
				// Wraps around: with three jokes the index goes 0, 1, 2 and then back to 0.
				if(jokePhraseIndex >= jokeList.size())
				{
					jokePhraseIndex = 0;
				}
				phrase = jokeList.get(jokePhraseIndex);
				++jokePhraseIndex;
				jokeEnabled = false;
			}
		}
		else
		{
			phrase = phraseMgr.genRandomPhrase();
		}
		
		vAndroBallView.setText(phrase.text);
		sayPhrase(phrase);

		Bundle bundle = new Bundle();
	    
	    bundle.putString("content_type", "Answer");
	    MagicBall.getInstance().getDefaultTracker().logEvent("view_item", bundle);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The key is ignored: any change rebuilds the pools from all four category switches, each
		// on by default.
		phraseMgr.reloadPhrases(
			prefs.getBoolean("checkbox_pref_affirmative", true), 
			prefs.getBoolean("checkbox_pref_non_committal", true), 
			prefs.getBoolean("checkbox_pref_negative", true),
			prefs.getBoolean("checkbox_pref_custom", true)
		);
	}
	
	/**
	 * Returns the eyes to normal when a scheduled emotion runs out.
	 */
	private Runnable dismissEmotion = new Runnable()
	{
		@Override
		public void run(){
			if(vAndroBallView.getEyesStyle() != EyesStyle.NORMAL)
			{
				vAndroBallView.setEyesStyle(EyesStyle.NORMAL);
			}
		}
	};
	
	private void becomeEmotion(EyesStyle emotionStyle, int duration)
	{
		// Repeating the current style does nothing and keeps its existing timer; a new style
		// cancels any pending reset and starts its own duration.
		if(vAndroBallView.getEyesStyle() != emotionStyle)
		{
			vAndroBallView.setEyesStyle(emotionStyle);
			handler.removeCallbacks(dismissEmotion);
			handler.postDelayed(dismissEmotion, duration);
		}
	}


	@Override
	public void onTummyClick() 
	{
		becomeEmotion(EyesStyle.HAPPY, 1000);
	}
	
	public void onShareClick(View v)
	{
		// Logs a share event with an empty bundle before opening the dialog.
		Bundle bundle = new Bundle();
		
		MagicBall.getInstance().getDefaultTracker().logEvent("share", bundle);
		
		// Shares the answer currently shown on the ball as a quote, with the store page as the
		// link and a fixed hashtag.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setQuote(vAndroBallView.getText())
			    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.caltavia.androidmagicball"))
				.setShareHashtag(
					new ShareHashtag.Builder().setHashtag("#TalkingAndroidMagicBall").build()
				).build();
		new ShareDialog(this).show(content, ShareDialog.Mode.AUTOMATIC);
	}
}
