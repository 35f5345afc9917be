/*
 * Represents one answer phrase: display text plus a sound location. That location is either a
 * "raw/"-prefixed packaged resource name or an absolute file path. Being Serializable lets phrase
 * lists be stored as object streams, and the fixed serialVersionUID keeps stored data readable.
 */
package com.caltavia.androidmagicball.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhraseData implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ASSET_PHRASES_MANAMANA_MP3 = "raw/manamana.mp3";
	private static final String SOUNDS_DIR_NAME = "sounds_new";
	private static final String ASSET_FILE_NAME_PREFIX = "raw/";
	
	public String text = "...";
	public String file = ASSET_PHRASES_MANAMANA_MP3;	
	
	public PhraseData() {}

	public PhraseData(String text, String file) {
		this.text = text;
		this.file = file;
	}
	
	/**
	 * A missing key is logged and leaves the default for that field and any field after it.
	 */
	public static PhraseData fromJson(JSONObject jobj) {
		PhraseData phraseData = new PhraseData();
		try {
			phraseData.text = jobj.getString("text");
			phraseData.file = jobj.getString("file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phraseData;
	}

	public boolean isFileInAssets() {
		return file.startsWith(ASSET_FILE_NAME_PREFIX);
	}
	
	public String getAssetsFileName() {
		// Strips the prefix, e.g. "raw/manamana.mp3" gives "manamana.mp3".
		return file.substring(ASSET_FILE_NAME_PREFIX.length());
	}

	/**
	 * Only assigns a path and does not create the file. The loop retries timestamp-based .wav
	 * names until it finds one that does not exist yet.
	 */
	public void genCorrespondingFileName(Context context) {
		File extDir = context.getDir(SOUNDS_DIR_NAME, Context.MODE_PRIVATE);
		File destFile;
		do {
			destFile = new File(extDir.getAbsolutePath() + File.separator + Long.toString(System.currentTimeMillis()) + ".wav");
		} while (destFile.exists());
		file = destFile.getAbsolutePath();
	}

	public void removeFile() {
		if (file == null) return;
		File fileObj = new File(file);
		if (fileObj.exists()) fileObj.delete();		
	}	
}
