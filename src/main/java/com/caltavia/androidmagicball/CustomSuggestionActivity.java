/*
 * Lets the user build a list of spoken phrases. Typed text is synthesized by the platform
 * text-to-speech engine into a file in the chosen language. Each stored phrase is shown in a list,
 * where tapping a row plays it and its close button deletes it. The add button's label holds the
 * language code, filled from the keyboard locale or from a picker, and addPhrase reads it back to
 * build the locale. Synthesis is asynchronous: addPhrase starts it behind a progress dialog, and
 * the engine's completion callback leads to onPronounceDownloadingFinish, which appends the phrase
 * to the list shared with the adapter and saves it, while subclasses swap that list through
 * loadPhrases and savePhrases.
 */
package com.caltavia.androidmagicball;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavia.androidmagicball.manager.PhrasesMgr;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;
import com.caltavia.androidmagicball.utilities.StringUtils;
import com.caltavia.androidmagicball.view.CustomPhraseViewItem;
import com.un4seen.bass.BASS;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CustomSuggestionActivity extends Activity
{
	/**
	 * Request code that ties the engine data check started in onCreate to its result in
	 * onActivityResult.
	 */
	private static final int TTS_DATA_CHECK_CODE = 10;
	/**
	 * Stays null until the data check passes, and is set back to null if engine setup reports an
	 * error, so addPhrase treats it as unavailable in both cases.
	 */
	private TextToSpeech tts;
	public static final String USER_AGENT_STRING = "Android Magic Ball";
	/**
	 * Its text doubles as the chosen language code; an empty label means no language has been
	 * picked yet.
	 */
	private Button btnAdd;
	private EditText etCustomPhrase;

	private String 			lastLogResult;
	private Dialog 			pronounceCaptchaDialog ;
	/**
	 * Shown by addPhrase and dismissed either there on failure or in onPronounceDownloadingFinish
	 * on success.
	 */
	private ProgressDialog 	prononctuationProgressDialog = null;
	/**
	 * Bound to the main looper so the delayed add runs on the UI thread, where it can touch views.
	 */
	private Handler 		addPhraseHandler = new Handler(Looper.getMainLooper());
	protected 		PhrasesMgr 	manager;
	/**
	 * Same list object the adapter holds, so adding or removing here and then calling
	 * notifyDataSetChanged updates the list view.
	 */
	private 		List<PhraseData> 	phrases;

	private	PhrasePlayer	player;
	private	ListView		lvSuggestions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_custom);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		player = new PhrasePlayer(this);
		btnAdd = findViewById(R.id.btn_add);
		etCustomPhrase = findViewById(R.id.et_custom_sug);
		etCustomPhrase.addTextChangedListener(customPhraseInputListener);
		etCustomPhrase.setOnEditorActionListener(customPhraseEditorActionListener);
		
		manager = PhrasesMgr.getInstance(this.getApplicationContext());
		// Loaded through the overridable hook so a subclass can show a different list on the same
		// screen.
		phrases = loadPhrases();
		lvSuggestions = findViewById(R.id.lvSuggestions);
		
		// Must run after lvSuggestions is found, since it attaches the placeholder to the list's
		// parent.
		createEmptyView();
		
		lvSuggestions.setAdapter(
			new SuggestionsAdapter(this, phrases)
		);
		
		btnAdd.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// With no follow-up action, picking a language here only updates the button label;
				// adding still waits for the editor action.
				promptToChooseLocale(null);
			}
		});
		
		// Asks the engine whether voice data is installed; the answer arrives in onActivityResult,
		// which creates the engine only if the check passes.
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_DATA_CHECK_CODE);
	}
	
	/**
	 * Hook for subclasses: the list returned here is the one shown and edited on this screen.
	 */
	protected List<PhraseData> loadPhrases()
	{
		return manager.getCustomPhrases();
	}
	
	/**
	 * Called after every add or delete; subclasses redirect it to their own storage.
	 */
	protected void savePhrases()
	{
		manager.saveCustomPhrases();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == TTS_DATA_CHECK_CODE) {
		    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
		        // data exist, go ahead and instantiate tts
		    	
		    	tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
		            @Override
		            public void onInit(int status) {
		                // On an error status the field is cleared, so later adds show a toast
		                // instead of calling the engine.
		                if (status == TextToSpeech.ERROR) {
		                    tts = null;
		                }
		            }
		        });
		    	
		        // Slower and lower than the default of 1.0: rate 0.5 and pitch 0.8.
		        tts.setSpeechRate(0.5f);
		        tts.setPitch(0.8f);
		    } else {
		        // data don't exist, prompt to install
		        Intent installIntent = new Intent();
		        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        startActivity(installIntent);
		    }
		}
	}
	
	private void createEmptyView()
	{
		TextView emptiView = new TextView(getApplicationContext());
		
		emptiView.setLayoutParams(
			new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
			android.view.ViewGroup.LayoutParams.MATCH_PARENT)
		);
		emptiView.setTextColor(Color.rgb(200, 200, 200));
		emptiView.setText(R.string.no_items);
		emptiView.setTextSize(20);
		// Starts hidden; ListView makes it visible only while the adapter reports no items.
		emptiView.setVisibility(View.GONE);
		emptiView.setGravity(Gravity.CENTER);
		
		((ViewGroup)lvSuggestions.getParent()).addView(emptiView);
		lvSuggestions.setEmptyView(emptiView);
	}
	
    private TextWatcher customPhraseInputListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Fills the language label from the keyboard only while it is empty, so a chosen
			// language is never overwritten. A keyboard locale such as en_US gives its language code.
			// An empty locale leaves it empty, so the check repeats on the next keystroke.
			if(btnAdd.getText().toString().equals("")){
				InputMethodManager systemService = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				InputMethodSubtype subtype = systemService.getCurrentInputMethodSubtype();
				String langCode = subtype == null ? null : subtype.getLocale();
				
				// No subtype, or a locale starting with "zz", falls back to English.
				if(langCode == null || langCode.startsWith("zz"))
				{
					langCode = "en";
				}
				
				btnAdd.setText(langCode.split("_")[0]);
			}
		}
    };
	
	private TextView.OnEditorActionListener customPhraseEditorActionListener = new TextView.OnEditorActionListener() 
    {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			// With IME_ACTION_DONE the event is not read; other editor actions may pass no event.
			// Returning false keeps the default editor handling.
			if (actionId == EditorInfo.IME_ACTION_DONE || 
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) 
			{
				// Removing any pending run first collapses several triggers within 100 ms, such as
				// a Done action followed by an Enter key event, into one add.
				addPhraseHandler.removeCallbacks(addPhraseRunnable);
				addPhraseHandler.postDelayed(addPhraseRunnable, 100);
			}
			return false;
		}
	};
	    		
    Runnable addPhraseRunnable = new Runnable() 
    {
		@Override
		public void run() 
		{
			// Exceptions from adding are printed and swallowed so they do not propagate out of the
			// main looper.
			try
			{
				addPhrase();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Shows the phrases as reused CustomPhraseViewItem rows and wires each row's delete and play
	 * controls.
	 */
	private class SuggestionsAdapter extends BaseAdapter{
		private List<PhraseData> phrases;
		
		/**
		 * The context argument is not stored; rows are built with the activity itself.
		 */
		public SuggestionsAdapter(Context context, List<PhraseData> phrases){
			this.phrases = phrases;
		}
		@Override
		public int getCount() {
			return phrases.size();
		}

		@Override
		public Object getItem(int position) {
			return phrases.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			CustomPhraseViewItem itemView;
			
			// Recycled rows are reused; the listeners below are reassigned on every bind, so a
			// recycled row never keeps the position of its previous item.
			if(convertView != null){
				itemView = (CustomPhraseViewItem)convertView;
			}
			else{
				itemView = new CustomPhraseViewItem(CustomSuggestionActivity.this);
			}
			
			itemView.setPhraseData(this.phrases.get(position));
			
			ImageButton btnClose = itemView.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Deletes the stored audio before dropping the entry, then refreshes so later
					// rows rebind with shifted positions, e.g. removing position 1 of 3 makes the
					// old position 2 appear at 1.
					phrases.get(position).removeFile();
					phrases.remove(position);
					notifyDataSetChanged();
					savePhrases();
				}
			});
			
			RelativeLayout rlRoot = itemView.findViewById(R.id.rlRoot);
			rlRoot.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					PhraseData	phrase = phrases.get(position);
					
					// Tapping a row copies its text into the editor with the cursor at the end and
					// replays its stored audio.
					etCustomPhrase.setText(phrase.text);
					int endSelection = etCustomPhrase.length();
					Selection.setSelection(etCustomPhrase.getText(), endSelection);
					
					player.playBass(CustomSuggestionActivity.this, phrase);
				}
			});			
			
			return itemView;
		}
	}
    
    private void addPhrase()
    {	
    	// Lower-cased so a label such as "EN" still builds the same locale.
    	String langCode = btnAdd.getText().toString().toLowerCase();
    	
    	if(langCode.equals(""))
    	{
    		// With no language yet, shows the picker and retries this method once a language is
    		// chosen; cancelling the picker drops the add.
    		promptToChooseLocale(
				new Runnable() 
				{
					@Override
					public void run() {
						addPhrase();
					}
				}
			);
    		return;
    	}
    	
    	
    	// Whitespace-only input is ignored, and the editor is cleared only once there is text to
    	// add.
    	final String text = etCustomPhrase.getText().toString().trim();
		if(text.isEmpty())
		{
			return;
		}
		etCustomPhrase.setText("");
		
		final PhraseData phraseData = new PhraseData();
		phraseData.text = text;
		// Assigns the target file path before synthesis writes to it.
		phraseData.genCorrespondingFileName(this);
		
    	prononctuationProgressDialog = ProgressDialog.show(
			this,
			"",
			getString(R.string.syntesizing_dlg)
		);
    	
    	final Locale locale = new Locale(langCode);
    	
    	// Values of zero or above mean the language is available, with or without country or
    	// variant; the negative missing-data and not-supported results fall to the branches below.
    	if(tts != null && tts.isLanguageAvailable(locale) >= 0)
    	{
    		tts.setLanguage(locale);
    		
    		// The utterance id is the phrase text, so only the callback for this text finishes the
    		// add; each add replaces the listener.
    		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() 
    		{
				@Override
				public void onUtteranceCompleted(String uttId) {
					if(phraseData.text.equals(uttId))
					{
						onPronounceDownloadingFinish(phraseData);
					}
				}
			});
	    	
    		HashMap<String, String> myHashRender = new HashMap<>();
    		myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, phraseData.text);
    		tts.synthesizeToFile(phraseData.text, myHashRender, phraseData.file);
    		
    		// Returns with the progress dialog still open; the completion callback closes it.
    		return;
    	}
    	else if(tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA)
    	{
    		Toast.makeText(
    			this, 
    			R.string.text_to_speech_data_not_installed,  
    			Toast.LENGTH_SHORT
    		).show();
    	}
    	else
    	{
    		Toast.makeText(
    			this, 
    			R.string.lang_not_recogn_or_supported,  
    			Toast.LENGTH_SHORT
    		).show();
    	}
    	
    	// Reached only by the two failure branches, so the dialog does not stay open when no
    	// synthesis started.
    	prononctuationProgressDialog.dismiss();
    }
    
    /**
     * Shows the language names and stores the code at the same index as the button label, so both
     * resource arrays must be in the same order; afterChoosing may be null.
     */
    private void promptToChooseLocale(final Runnable afterChoosing)
    {
		final String[] supportedLangs = getResources().getStringArray(R.array.supported_langs);
		final String[] langNames      = getResources().getStringArray(R.array.supported_langs_names);
		
		new AlertDialog.Builder(this)
			.setTitle("Choose language")
			.setCancelable(true)
			.setItems(
				langNames, 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String langCode = supportedLangs[which];
						btnAdd.setText(langCode);
						
						if(afterChoosing != null)
						{
							afterChoosing.run();
						}
					}
				}
			).show()
		;
    }
    
	/**
	 * Posts the text to a remote script on a separate thread as a form field named log,
	 * Base64-encoded from its default-charset bytes, and keeps the response body in lastLogResult;
	 * any failure is only printed.
	 */
	private void logCustomSuggestion(final String input_custom_suggestion)
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					URL url = new URL("http://suggestions.example/scripts/abolllog.php");
				    HttpURLConnection httpClient = (HttpURLConnection)url.openConnection();
				    // Gives up after 15 seconds trying to connect or 10 seconds waiting for data.
				    httpClient.setReadTimeout(10000);
				    httpClient.setConnectTimeout(15000);
				    httpClient.setRequestMethod("POST");
				    httpClient.setDoInput(true);
				    httpClient.setDoOutput(true);

				    Uri.Builder builder = new Uri.Builder()
			        .appendQueryParameter("log", Base64.encodeToString(input_custom_suggestion.getBytes(), Base64.DEFAULT));

				    String query = builder.build().getEncodedQuery();
				    
				    OutputStream os = httpClient.getOutputStream();
				    BufferedWriter writer = new BufferedWriter(
				            new OutputStreamWriter(os, "UTF-8"));
				    writer.write(query);
				    writer.flush();
				    writer.close();
				    os.close();
					
					httpClient.connect();
					
					lastLogResult = StringUtils.streamToString(httpClient.getInputStream());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}.start();
	}
	
    /**
     * A null phrase reports an error instead of adding; runOnUiThread runs the list update on the
     * UI thread whichever thread delivered the completion.
     */
    private void onPronounceDownloadingFinish(final PhraseData phrase)
	{
		prononctuationProgressDialog.dismiss();
		
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(pronounceCaptchaDialog != null && pronounceCaptchaDialog.isShowing())
				{
					pronounceCaptchaDialog.dismiss();
					pronounceCaptchaDialog = null;
				}
				
				if(phrase == null){
					showDownloadErrorDialog();
				}
				else {
					// Appending to the shared list before notifying keeps the adapter count and
					// data in step, and saving follows so the new phrase survives restarts.
					phrases.add(phrase);
					
					((SuggestionsAdapter)lvSuggestions.getAdapter()).notifyDataSetChanged();
					savePhrases();
				}
				
			}
		});
	}
    
	private void showDownloadErrorDialog()
	{
		Toast.makeText(
			this,
			R.string.error,
			Toast.LENGTH_SHORT
		).show();
	}
	
	@Override
	protected void onPause() {
		// Stops audio output while the screen is hidden; onResume restarts it.
		BASS.BASS_Stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			// Releases the engine, which may be null when the data check failed or setup reported
			// an error.
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BASS.BASS_Start();
		
		Bundle bundle = new Bundle();
		
	    bundle.putString("content_type", "Screen");
	    bundle.putString("ScreenName", this.getClass().getSimpleName());

	    // Logs a screen view named after the runtime class, so a subclass reports its own name.
	    MagicBall.getInstance().getDefaultTracker().logEvent("view_item", bundle);
	}
	
}
