/*
 * Unit checks for the helper layer: tokenising by language, locale parsing and mapping, dictionary
 * files on disk, the score codec, the wrapper over Android's user dictionary, and a handler that
 * passes on download states. Each test builds its object directly on the Robolectric application
 * and pins exact outputs, so a change to any helper's rules shows up here as a changed string.
 */
package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Message;
import android.provider.UserDictionary;

import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.SpaceToken;
import com.fenlerel.inputmethod.predictive.context.SymbolToken;
import com.fenlerel.inputmethod.predictive.context.Token;
import com.fenlerel.spellcheckerpremium.core.LocaleUtils;
import com.fenlerel.spellcheckerpremium.core.ScoreCodec;
import com.fenlerel.spellcheckerpremium.userdictionary.SafeUserDictionary;
import com.fenlerel.spellcheckerpremium.userdictionary.WordCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Encodes each token as one letter (W word, _ space, S symbol, o anything else) after
	 * asserting that the token texts join back into the input, so tokenising may neither drop nor
	 * duplicate characters.
	 */
	private static String kinds(String text, Language language) {
		StringBuilder kinds = new StringBuilder();
		StringBuilder rebuilt = new StringBuilder();
		for (Token token : Token.tokenize(text, language)) {
			kinds.append(token.isWord() ? "W" : token instanceof SpaceToken ? "_" : token instanceof SymbolToken ? "S" : "o");
			rebuilt.append(token.getText());
		}
		assertEquals(text, rebuilt.toString());
		return kinds.toString();
	}

	@Test
	public void languageAndTokenSplitTextIntoWords() throws Throwable {
		assertEquals("WSo_WSo_W_o_W_WSo", kinds("Dr. Smith, don't 42 well-known!", Language.ENGLISH));
		assertEquals("W_o_W", kinds("a b I", Language.ENGLISH));
		assertEquals("o_W", kinds("a ab", Language.GERMAN));
		assertEquals("W_W", kinds("schön Straße", Language.GERMAN));
		// Letters outside a language's alphabet keep a token from being a word: schön is a word in
		// German but not in English, and in Ukrainian the escaped letter is a word while the Latin
		// i is not.
		assertEquals("o_W", kinds("schön house", Language.ENGLISH));
		assertEquals("W_o", kinds("\u0456 i", Language.UKRAINIAN));
		assertEquals(Language.PORTUGUESE, Language.findByLocaleName("pt_BR"));
		assertEquals(Language.ENGLISH, Language.findByLocaleName("en_US"));
		// An unknown locale name throws LanguageNotFoundException rather than returning null.
		try {
			Language.findByLocaleName("xx");
			throw new AssertionError("xx found");
		} catch (Language.LanguageNotFoundException expected) {
		}
	}

	@Test
	public void localeHelpersParseAndMapCodes() {
		// The variant keeps everything after the country, underscore included, giving Latn_x; a
		// hyphen also works as a separator, and null gives null.
		Locale serbian = LocaleUtils.parseLocale("sr_RS_Latn_x");
		assertEquals("sr RS Latn_x", serbian.getLanguage() + " " + serbian.getCountry() + " " + serbian.getVariant());
		assertEquals(Locale.US, LocaleUtils.parseLocale("en-US"));
		assertNull(LocaleUtils.parseLocale(null));
		// With no country the variant is dropped, so only the language is printed.
		assertEquals("de", LocaleUtils.toLocaleString(new Locale("de", "", "x")));
		assertEquals("sr_RS_Latn", LocaleUtils.toLocaleString(new Locale("sr", "RS", "Latn")));

		// Regional codes map to one dictionary locale per language, he maps to iw_IL, and unknown
		// codes pass through unchanged.
		assertEquals("de_DE", LocaleMapper.normalize("de_AT"));
		assertEquals("en_US", LocaleMapper.normalize("en_NZ"));
		assertEquals("pt_BR", LocaleMapper.normalize("pt_BR"));
		assertEquals("iw_IL", LocaleMapper.normalize("he"));
		assertEquals("xx_YY", LocaleMapper.normalize("xx_YY"));
		assertNull(LocaleMapper.normalize(null));
		assertEquals(Locale.GERMANY, LocaleMapper.toLocale("de_DE"));

		// Hyphens become underscores and the country is upper-cased; a bare language stays as it
		// is.
		assertEquals("en_US", DictionaryManager.normalizeLocale("en-us"));
		assertEquals("de", DictionaryManager.normalizeLocale("de"));
	}

	@Test
	public void dictionaryManagerListsCopiesAndDeletesDictionaryFiles() {
		DictionaryManager manager = new DictionaryManager(app);
		// Nothing is installed until the bundled files are copied, and the copied English file
		// must exceed 1024 bytes.
		assertEquals(0, manager.listInstalledDictionaries().length);
		manager.copyBundledDictionaries();
		assertEquals("[en_US]", Arrays.toString(manager.listInstalledDictionaries()));
		assertTrue(DictionaryManager.isDictionaryInstalled("en-US", app));
		assertTrue(new File(manager.getDictionaryDir(), "main_en_US.jet").length() > 1024);
		assertTrue(manager.isValidDictionary("de-DE"));
		assertFalse(manager.isValidDictionary("xx_YY"));
		// The first enqueue for a name returns false and a repeat returns true.
		assertFalse(manager.enqueueDownload("fr_FR"));
		assertTrue(manager.enqueueDownload("fr_FR"));
		manager.dequeueDownload("fr_FR");

		// Copying the bundled files again does not restore a deleted dictionary; refreshDictionary
		// does.
		DictionaryManager.deleteDictionary(app, "en_US");
		manager.copyBundledDictionaries();
		assertFalse(DictionaryManager.isDictionaryInstalled("en_US", app));
		manager.refreshDictionary("en_US");
		assertTrue(DictionaryManager.isDictionaryInstalled("en_US", app));
	}

	@Test
	public void scoreCodecScoresFollowTheirSeries() {
		ScoreCodec.ScoreTracker tracker = new ScoreCodec.ScoreTracker();
		List<Integer> scores = new ArrayList<Integer>();
		for (int i = 0; i < 13; i++)
			scores.add(tracker.advanceScore());
		// The tracker's series, one value per call, and the values decoded from the given bytes
		// are pinned exactly.
		assertEquals("[-1, -1, -1, 31, 31, 31, 63, 63, 63, 63, 127, 127, 127]", scores.toString());
		assertEquals(48, ScoreCodec.getScore((byte) (1 | 1 << 6)));
		assertEquals(127, ScoreCodec.getScore((byte) (8 | 1 << 6)));
		assertEquals(-1, ScoreCodec.getScore((byte) 15));
		assertEquals(1 << 6, ScoreCodec.nextScore((byte) 0, true));
	}

	@Test
	public void safeUserDictionaryReadsAndWritesAndroidsUserDictionary() {
		// With no user dictionary provider registered, reload and lookups still work and find
		// nothing.
		SafeUserDictionary missing = new SafeUserDictionary(app, "en_US");
		missing.reload();
		assertFalse(missing.hasWord("Zorbly", 0));

		Robolectric.setupContentProvider(AppTestSupport.UserDictionaryProvider.class, UserDictionary.AUTHORITY);
		SafeUserDictionary dictionary = new SafeUserDictionary(app, "en_US");
		dictionary.reload();
		dictionary.addWord("Zorbly", "en_US");
		dictionary.addWord("Bazzle", "de_DE");
		// hasWord accepts a second argument of 128 but not 129, and only words stored for the
		// dictionary's own locale, so the de_DE word is missed and the word list holds only the
		// en_US entry.
		assertTrue(dictionary.hasWord("Zorbly", 128));
		assertFalse(dictionary.hasWord("Zorbly", 129));
		assertFalse(dictionary.hasWord("Bazzle", 0));
		WordCursor words = dictionary.getWordList();
		Cursor cursor = words.getCursor();
		assertTrue(cursor.moveToFirst());
		assertEquals("Zorbly 1", cursor.getString(0) + " " + cursor.getCount());
		words.close();
		dictionary.close();
	}

	@Test
	public void onceStateHandlerDeliversOneStateOnce() {
		final List<String> states = new ArrayList<String>();
		OnceStateHandler handler = new OnceStateHandler();
		// Records each delivered state together with its dictionary name.
		handler.listener = new LanguageDownloadService.DownloadListener() {
			@Override
			public void onStateChanged(LanguageDownloadService.DownloadState state, String dictName) {
				states.add(state + " " + dictName);
			}
		};
		for (LanguageDownloadService.DownloadState state : new LanguageDownloadService.DownloadState[] {
				LanguageDownloadService.DownloadState.STARTED, LanguageDownloadService.DownloadState.COMPLETED })
			handler.handleMessage(Message.obtain(handler, LanguageDownloadService.MSG_STATE_UPDATE, state.ordinal(), 0, "de_DE"));
		assertEquals("[STARTED de_DE]", states.toString());
	}
}
