/*
 * Holds the answer phrases. Preinstalled phrases are parsed from a raw JSON resource grouped under
 * three keys, and the custom and joke lists are deserialized from app-private files. reloadPhrases
 * builds the active pool from the chosen groups and genRandomPhrase picks from that pool, so
 * reloadPhrases must run before the first pick: the pool starts empty, and nextInt(0) throws. The
 * single instance is created from the first context passed in, and later context arguments are
 * ignored. The custom and joke getters return the held lists themselves, so changes to them
 * persist only after the matching save method is called.
 */
package com.caltavia.androidmagicball.manager;

import android.content.Context;

import com.caltavia.androidmagicball.R;
import com.caltavia.androidmagicball.model.PhraseData;
import com.caltavia.androidmagicball.utilities.FileUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhrasesMgr {
	private static final String NON_COMMITTAL_SUGGESTIONS = "non_committal_suggestions";
	private static final String AFFIRMATIVE_SUGGESTIONS = "affirmative_suggestions";
	private static final String NEGATIVE_SUGGESTIONS = "negative_suggestions";
	private static final String CUSTOM_PHRASES_FILE_NAME = "custom_phrases.dat";
	private static final String JOKE_PHRASES_FILE_NAME = "joke_phrases.dat";
	
	private ArrayList<PhraseData> phrases = new ArrayList<PhraseData>();
	private JSONObject preinstalledPhrases;
	private ArrayList<PhraseData> customPhrases;
	private ArrayList<PhraseData> jokePhrases;
	private Context context;
	private Random random;
	
	private static PhrasesMgr instance;
	
	public static PhrasesMgr getInstance(Context ctx) {
		if (instance == null) {
			instance = new PhrasesMgr(ctx);
		}		
		return instance;
	}
	
	private PhrasesMgr(Context ctx) {
		this.context = ctx;
    	// Seeded with the current time, so each run draws a different sequence.
    	random = new Random(System.currentTimeMillis());
		try {
			preinstalledPhrases = new JSONObject(FileUtility.readRawTextFile(ctx, R.raw.phrases));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	loadCustomPhrases();
    	loadJokePhrases();
	}

	private void loadCustomPhrases() { 
		// loadObject returns null when the file is missing or cannot be read, so a first run
		// starts with an empty list.
		customPhrases = (ArrayList<PhraseData>) FileUtility.loadObject(context, CUSTOM_PHRASES_FILE_NAME);
		if (customPhrases == null) {
			customPhrases = new ArrayList<PhraseData>();
		}
	}
	
	private void loadJokePhrases() { 
		jokePhrases = (ArrayList<PhraseData>) FileUtility.loadObject(context, JOKE_PHRASES_FILE_NAME);
		if (jokePhrases == null) {
			jokePhrases = new ArrayList<PhraseData>();
		}
	}

	public void saveCustomPhrases() {
		// Overwrites the whole file with the current list.
		FileUtility.saveObject(customPhrases, context, CUSTOM_PHRASES_FILE_NAME);		
	}
	
	public void saveJokePhrases() {
		FileUtility.saveObject(jokePhrases, context, JOKE_PHRASES_FILE_NAME);		
	}

	/**
	 * Rebuilds the pool from scratch each call. For example, affirmative true with everything else
	 * false leaves only the affirmative group. With all flags false, the pool holds one default
	 * PhraseData ("..." with the default sound), so genRandomPhrase still has something to pick.
	 */
	public void reloadPhrases(boolean affirmative, boolean nonCommittal, boolean negative, boolean custom) {
		phrases.clear();
		if (affirmative) {
			phrases.addAll(getPreinstalledPhrases(AFFIRMATIVE_SUGGESTIONS));
		}		
		if (nonCommittal) {
			phrases.addAll(getPreinstalledPhrases(NON_COMMITTAL_SUGGESTIONS));
		}		
		if (negative) {
			phrases.addAll(getPreinstalledPhrases(NEGATIVE_SUGGESTIONS));
		}		
		if (custom) {
			// Adds the same objects held in the custom list, not copies.
			phrases.addAll(customPhrases);
		}
		
		if (phrases.isEmpty()) {
			phrases.add(new PhraseData());
		}
	}

	/**
	 * Parses the array under the given key into new PhraseData objects. A JSON error is logged and
	 * gives null.
	 */
	public List<PhraseData> getPreinstalledPhrases(String key) {
		try {
			JSONArray jSuggestions = preinstalledPhrases.getJSONArray(key);
        	List<PhraseData> rez = new ArrayList<PhraseData>(jSuggestions.length());
        	for (int i = 0; i <  jSuggestions.length(); ++i) {
				rez.add(PhraseData.fromJson(jSuggestions.getJSONObject(i)));
			}
        	return rez;		
        } catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public List<PhraseData> getCustomPhrases() {
		return customPhrases;
	}
	
	public ArrayList<PhraseData> getJokePhrases() {
		return jokePhrases;
	}

	public PhraseData genRandomPhrase() {
		// Uniform index in [0, size); a pool of 3 gives 0, 1 or 2.
		return phrases.get(random.nextInt(phrases.size()));
	}
}
