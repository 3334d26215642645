/*
 * Wraps one SpellChecker back end at a time and relays its four result callbacks to the caller's
 * listener unchanged. The constructor keeps context, bundle and both flags so setLocale can build
 * a replacement with the same settings, changing only the locale. Requests go straight to the
 * current back end, and close shuts it down without creating another.
 */
package com.fenlerel.view.textservice;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

/**
 * Session over whichever back end SpellChecker.create picks. SpellChecker's results are handed on
 * to the listener under the SpellCheckerCallbacks names.
 */
public class SpellCheckerSession implements SpellChecker.ExtendedResultListener {
	private final Context context;
	private final Bundle bundle;
	private final SpellCheckerCallbacks.ExtendedResultListener listener;
	private final boolean referToSettings;
	private final boolean forceMobiSC;
	/**
	 * Null when no back end is available. Requests then throw NullPointerException, which
	 * callers are expected to catch.
	 */
	private SpellChecker spellChecker;

	public SpellCheckerSession(Context context, Bundle bundle, Locale locale, SpellCheckerCallbacks.ExtendedResultListener listener, boolean referToSettings, boolean forceMobiSC){
		this.context = context;
		this.bundle = bundle;
		this.listener = listener;
		this.referToSettings = referToSettings;
		this.forceMobiSC = forceMobiSC;
		// Passes itself as the back end's listener, so results arrive in the on... methods below.
		spellChecker = SpellChecker.create(context, bundle, locale, this, referToSettings, forceMobiSC);
	}

	public void getSuggestions(TextInfo textInfo, int suggestionsLimit){
		spellChecker.getSuggestions(textInfo, suggestionsLimit);
	}

	public void getSuggestionsForAll(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords){
		// Delegates to the array overload of SpellChecker.getSuggestions, passing sequentialWords
		// as is.
		spellChecker.getSuggestions(textInfos, suggestionsLimit, sequentialWords);
	}

	/**
	 * Replaces the back end with a new one for locale. The external app's back end binds
	 * asynchronously, so requests made before it connects are only logged.
	 */
	public void setLocale(Locale locale){
		// The old back end is closed before its replacement is created.
		if (spellChecker != null)
			spellChecker.close();
		spellChecker = SpellChecker.create(context, bundle, locale, this, referToSettings, forceMobiSC);
	}

	public void close(){
		if (spellChecker != null)
			spellChecker.close();
	}

	@Override
	public void onSuggestions(SuggestionsInfo[] results){
		listener.onGetSuggestions(results);
	}

	@Override
	public void onSentenceSuggestions(SentenceSuggestionsInfo[] results){
		listener.onGetSentenceSuggestions(results);
	}

	@Override
	public void onSettingsInfo(SettingsInfo info){
		listener.onSettingsInfo(info);
	}

	@Override
	public void onInstalledDictionaries(String[] dictionaries){
		listener.onInstalledDictionaries(dictionaries);
	}
}
