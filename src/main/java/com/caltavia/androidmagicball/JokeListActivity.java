/*
 * Reuses the phrase-editing screen for the joke list: only the title and the load and save hooks
 * differ, redirecting them to the manager's joke phrases.
 */
package com.caltavia.androidmagicball;

import android.os.Bundle;

import com.caltavia.androidmagicball.model.PhraseData;

import java.util.List;

public class JokeListActivity extends CustomSuggestionActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.joke_list_pref_title);
	}
	
	@Override
	protected List<PhraseData> loadPhrases()
	{
		return manager.getJokePhrases();
	}
	
	@Override
	protected void savePhrases()
	{
		manager.saveJokePhrases();
	}
}
