/*
 * Exercises the spell checker through the binder interfaces Android itself uses, and directly
 * through HunspellSpellChecker. openSession binds the service and asks for a session; the listener
 * and callback stubs store the results and the session in fields that tests read right after each
 * call. Cases cover word and sentence answers, the download started for a missing dictionary, the
 * empty answers given when unpaid, and the checker's rules for accepting words and shaping
 * suggestions.
 */
package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.UserDictionary;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.android.internal.textservice.ISpellCheckerService;
import com.android.internal.textservice.ISpellCheckerServiceCallback;
import com.android.internal.textservice.ISpellCheckerSession;
import com.android.internal.textservice.ISpellCheckerSessionListener;
import com.fenlerel.spellcheckerpremium.core.hun.HunspellSpellChecker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SpellCheckingTest extends AppTestSupport {

	/**
	 * Replaced on every listener callback and read straight after each request, which relies on
	 * the callbacks having run before the call returns.
	 */
	private SuggestionsInfo[] suggestions;
	private SentenceSuggestionsInfo[] sentences;
	/**
	 * Set by onSessionCreated and null until a session has opened.
	 */
	private ISpellCheckerSession session;

	/** Opens a session of the system spell checker service for locale, as Android does. */
	private void openSession(String locale) throws Exception {
		// asInterface on an in-process stub returns the local object, so session calls and their
		// callbacks run directly on the test thread.
		ISpellCheckerService service = ISpellCheckerService.Stub.asInterface(
				Robolectric.setupService(SpellCheckerService.class).onBind(new Intent(SpellCheckerService.SERVICE_INTERFACE)));
		service.getISpellCheckerSession(locale, new ISpellCheckerSessionListener.Stub() {
			@Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
				suggestions = results;
			}

			@Override
			public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
				sentences = results;
			}
		}, new Bundle(), 0, new ISpellCheckerServiceCallback.Stub() {
			@Override
			public void onSessionCreated(ISpellCheckerSession created) {
				session = created;
			}
		});
	}

	private static String describe(SuggestionsInfo info) {
		String[] words = new String[info.getSuggestionsCount()];
		for (int i = 0; i < words.length; i++)
			words[i] = info.getSuggestionAt(i);
		// Formats attributes, suggestions and cookie/sequence, as in "1 [] 3/1".
		return info.getSuggestionsAttributes() + " " + Arrays.toString(words) + " " + info.getCookie() + "/" + info.getSequence();
	}

	@Test
	public void systemSpellCheckerSessionAnswersWordsAndSentences() throws Exception {
		new DictionaryManager(app).copyBundledDictionaries();
		openSession("en_US");
		session.onGetSuggestionsMultiple(new TextInfo[] { new TextInfo("house", 3, 1), new TextInfo("hosue", 4, 2) }, 3, false);
		// Android's attribute flags: 1 marks a word in the dictionary, 6 a likely typo with
		// recommended suggestions; cookie and sequence are echoed from each TextInfo.
		assertEquals("1 [] 3/1", describe(suggestions[0]));
		assertEquals("6", describe(suggestions[1]).substring(0, 1));
		assertTrue(describe(suggestions[1]), describe(suggestions[1]).contains("house"));

		session.onGetSentenceSuggestionsMultiple(new TextInfo[] { new TextInfo("I saw teh cat", 5, 9) }, 3);
		SentenceSuggestionsInfo sentence = sentences[0];
		assertEquals(4, sentence.getSuggestionsCount());
		assertEquals("6 3", sentence.getOffsetAt(2) + " " + sentence.getLengthAt(2));
		assertEquals(6, sentence.getSuggestionsInfoAt(2).getSuggestionsAttributes());
		assertEquals(1, sentence.getSuggestionsInfoAt(3).getSuggestionsAttributes());
		assertEquals("5 9", sentence.getSuggestionsInfoAt(2).getCookie() + " " + sentence.getSuggestionsInfoAt(2).getSequence());
	}

	@Test
	public void sessionStartsDownloadForMissingDictionaryAndPassesWordsWhenUnpaid() throws Exception {
		openSession("de_DE");
		// Without the German dictionary, opening a session starts the download service with the
		// dictionary name as an extra.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, SCDownloadService.class), download.getComponent());
		assertEquals("de_DE", download.getStringExtra("downloadDictName"));

		// Once unpaid, no service starts for English, and both kinds of request return empty
		// arrays.
		setUnpaid();
		openSession("en_US");
		assertEquals(null, shadowOf(app).getNextStartedService());
		session.onGetSuggestionsMultiple(new TextInfo[] { new TextInfo("hosue", 0, 0) }, 3, false);
		assertEquals(0, suggestions.length);
		session.onGetSentenceSuggestionsMultiple(new TextInfo[] { new TextInfo("hosue", 0, 0) }, 3);
		assertEquals(0, sentences.length);
	}

	private static String check(HunspellSpellChecker checker, String word, int limit) {
		com.fenlerel.view.textservice.SuggestionsInfo info = checker.onGetSuggestions(
				new com.fenlerel.view.textservice.TextInfo(word, 7, 8), limit);
		String[] words = new String[info.getSuggestionsCount()];
		for (int i = 0; i < words.length; i++)
			words[i] = info.getSuggestionAt(i);
		return info.getSuggestionsAttributes() + " " + Arrays.toString(words);
	}

	@Test
	public void hunspellCheckerAcceptsWordsOfEverySourceAndFollowsSuggestionRules() {
		HunspellSpellChecker missing = new HunspellSpellChecker(app, Locale.US);
		// Two checks with no dictionary installed must leave exactly one observer on the user
		// dictionary URI, so repeated checks do not register more.
		check(missing, "hosue", 5);
		check(missing, "hosue", 5);
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(UserDictionary.Words.CONTENT_URI).size());
		missing.close();

		new DictionaryManager(app).copyBundledDictionaries();
		// Zorbly exists only in Android's user dictionary, so its acceptance shows that source is
		// read.
		UserDictionary.Words.addWord(app, "Zorbly", 128, null, Locale.US);
		HunspellSpellChecker checker = new HunspellSpellChecker(app, Locale.US);
		for (String word : new String[] { "house", "The", "Zorbly", "Qwzxyk", "geotag" })
			assertEquals(word, "1 []", check(checker, word, 5));
		// With limit 1 the word is flagged as 2 with no suggestions, while Zorblyx, one letter
		// beyond a user word, gets code 6.
		assertEquals("2 []", check(checker, "hosue", 1));
		assertEquals('6', check(checker, "Zorblyx", 5).charAt(0));

		String hosue = check(checker, "hosue", 4);
		assertTrue(hosue, hosue.startsWith("6 [") && hosue.contains("house"));
		// Splitting on commas counts the entries, so there are at most four, and asking again must
		// give the same string.
		assertTrue(hosue, hosue.split(",").length <= 4);
		assertEquals(hosue, check(checker, "hosue", 4));

		com.fenlerel.view.textservice.SuggestionsInfo teh = checker.onGetSuggestions(
				new com.fenlerel.view.textservice.TextInfo("Teh", 7, 8), 15);
		assertEquals("7/8", teh.getCookie() + "/" + teh.getSequence());
		List<String> words = new java.util.ArrayList<String>();
		for (int i = 0; i < teh.getSuggestionsCount(); i++) {
			// For the capitalised Teh every suggestion starts with a capital letter, and the list
			// holds The with no duplicates.
			assertTrue(words.toString(), Character.isUpperCase(teh.getSuggestionAt(i).charAt(0)));
			words.add(teh.getSuggestionAt(i));
		}
		assertTrue(words.toString(), words.contains("The"));
		assertEquals(words.size(), new HashSet<String>(words).size());
		checker.close();
	}
}
