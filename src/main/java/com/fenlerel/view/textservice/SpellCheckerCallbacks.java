/*
 * Groups the listener that receives word and sentence results, installed dictionaries and settings
 * answers.
 */
package com.fenlerel.view.textservice;

public interface SpellCheckerCallbacks {
	public interface ExtendedResultListener {
		void onGetSuggestions(SuggestionsInfo[] results);
		void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results);
		void onInstalledDictionaries(String[] dictionaries);
		void onSettingsInfo(SettingsInfo settingsInfo);
	}
}
