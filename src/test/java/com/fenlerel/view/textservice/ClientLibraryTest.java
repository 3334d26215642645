/*
 * Tests the client spell-checking library from the caller's side: one case sends every kind of
 * request through a SpellChecker created for this app and compares the exact order and content of
 * the listener callbacks, first when paid and then after the licence is reset. Another checks when
 * create returns this app's checker. A third feeds platform results through SessionListener, and
 * the last round-trips each Parcelable type. It uses app and idle() from AppTestSupport.
 */
package com.fenlerel.view.textservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenlerel.licensing.settings.AppSettings;
import com.fenlerel.spellcheckerpremium.AppTestSupport;
import com.fenlerel.spellcheckerpremium.DictionaryManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClientLibraryTest extends AppTestSupport {

	/** Records what reaches the client's listener. */
	static class Recorder implements SpellChecker.ExtendedResultListener {
		/**
		 * One string per callback in arrival order, so a test can compare the whole sequence
		 * through a single toString.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onSuggestions(SuggestionsInfo[] results) {
			StringBuilder call = new StringBuilder("suggestions");
			for (SuggestionsInfo info : results)
				call.append(" ").append(info.getSuggestionsAttributes()).append("/").append(info.getSequence());
			calls.add(call.toString());
		}

		@Override
		public void onSentenceSuggestions(SentenceSuggestionsInfo[] results) {
			// Reads only the first sentence and needs it to have at least two words, as every
			// request in these tests has.
			calls.add("sentence " + results[0].getSuggestionsCount() + " words, " + results[0].getSuggestionsInfoAt(1).getSuggestionsAttributes());
		}

		@Override
		public void onSettingsInfo(SettingsInfo info) {
			calls.add("settings");
		}

		@Override
		public void onInstalledDictionaries(String[] dictionaries) {
			calls.add("dictionaries " + String.join(",", dictionaries));
		}
	}

	/**
	 * Sends one request of each kind in a fixed order, then idles so the answers arrive; the
	 * expected lists follow this order.
	 */
	private static void sendAll(SpellChecker client) {
		TextInfo[] words = { new TextInfo("house", 0, 0), new TextInfo("hosue", 0, 1) };
		client.getSentenceSuggestions(new TextInfo[] { new TextInfo("a hosue", 0, 0) }, 3);
		client.getInstalledDictionaries();
		client.getSettings();
		client.getSuggestions(words[1], 3);
		// Both words in one batch, one suggestion each; the paid test expects "1/0 2/1", the
		// attributes and sequence of "house" then "hosue".
		client.getSuggestions(words, 1, false);
		idle();
	}

	@Test
	public void customSpellCheckerAnswersEachRequestKindWhenPaid() {
		// Runs before create, so the copied dictionaries are on disk when the checker starts; the
		// dictionaries answer then names only en_US.
		new DictionaryManager(app).copyBundledDictionaries();
		Recorder recorder = new Recorder();
		SpellChecker client = SpellChecker.create(app, null, Locale.US, recorder, true, true);
		assertTrue(client instanceof SpellChecker.MobiSpellChecker);
		// Drains the work that create queued before any request goes out.
		idle();
		sendAll(client);
		assertEquals("[sentence 2 words, 6, dictionaries en_US, settings, suggestions 6/1, suggestions 1/0 2/1]",
				recorder.calls.toString());

		// Sets the shared LicenseInfo to 0 (unpaid) while the same client stays open; after this
		// no request gets an answer, so the list stays empty.
		AppSettings.getLicenseInfo(app).licenseType = 0;
		recorder.calls.clear();
		sendAll(client);
		assertEquals("[]", recorder.calls.toString());
		client.close();
	}

	@Test
	public void createPicksThisAppOnlyWhenChosen() {
		// Without the preference, this argument list gives null.
		assertNull(SpellChecker.create(app, null, Locale.US, new Recorder(), true));
		assertEquals("com.fenlerel.spellcheckerpremium", SpellChecker.spellCheckerPackage);
		// commit writes synchronously, so the next create sees the preference.
		app.getSharedPreferences("msspellchecker_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_use_mobi_spellchecker", true).commit();
		assertTrue(SpellChecker.create(app, null, Locale.US, new Recorder(), true) instanceof SpellChecker.MobiSpellChecker);
		assertTrue(TextServicesHelper.isAvailable(app));
		// The helper reports the service as available, yet the session it creates here is null.
		assertNull(TextServicesHelper.createSession(app, null, Locale.US, new Recorder(), true));
	}

	@Test
	public void platformResultsReachListenerConverted() {
		Recorder recorder = new Recorder();
		SpellChecker.SessionListener listener = new SpellChecker.SessionListener(recorder);
		// A platform result with attributes 6, one suggestion, cookie 0 and sequence 4; the
		// converted copy keeps 6 and 4, hence "6/4".
		android.view.textservice.SuggestionsInfo typo = new android.view.textservice.SuggestionsInfo(6, new String[] { "house" }, 0, 4);
		listener.onGetSuggestions(new android.view.textservice.SuggestionsInfo[] { typo });
		// A null array still reaches the listener, as an empty array, which gives the bare
		// "suggestions" entry.
		listener.onGetSuggestions(null);
		listener.onGetSentenceSuggestions(new android.view.textservice.SentenceSuggestionsInfo[] {
				new android.view.textservice.SentenceSuggestionsInfo(new android.view.textservice.SuggestionsInfo[] { typo, typo }, new int[] { 0, 2 }, new int[] { 1, 5 }) });
		assertEquals("[suggestions 6/4, suggestions, sentence 2 words, 6]", recorder.calls.toString());
	}

	/**
	 * Gives the raw bytes that value writes, so an original and its copy can be compared.
	 */
	private static <T extends Parcelable> byte[] marshall(T value) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	/** Writes value, reads it back with its CREATOR, and checks that the copy writes the same bytes. */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds so createFromParcel reads from the start of what was just written.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		// Equal bytes show that the CREATOR reads back every field writeToParcel wrote, in the
		// same order.
		assertArrayEquals(marshall(value), marshall(copy));
		return copy;
	}

	@Test
	public void typesComeBackFromParcel() {
		TextInfo text = roundTrip(new TextInfo("hosue", 3, 4), TextInfo.CREATOR);
		assertEquals("hosue 3 4", text.getText() + " " + text.getCookie() + " " + text.getSequence());
		SuggestionsInfo suggestions = roundTrip(new SuggestionsInfo(6, new String[] { "house", "horse" }, 3, 4), SuggestionsInfo.CREATOR);
		assertEquals("horse", suggestions.getSuggestionAt(1));
		// A null suggestion array comes back as zero suggestions rather than failing.
		assertEquals(0, roundTrip(new SuggestionsInfo(1, null), SuggestionsInfo.CREATOR).getSuggestionsCount());
		SentenceSuggestionsInfo sentence = roundTrip(new SentenceSuggestionsInfo(new SuggestionsInfo[] { suggestions }, new int[] { 2 }, new int[] { 5 }),
				SentenceSuggestionsInfo.CREATOR);
		assertEquals("horse 2 5", sentence.getSuggestionsInfoAt(0).getSuggestionAt(1) + " " + sentence.getOffsetAt(0) + " " + sentence.getLengthAt(0));
		// SettingsInfo is checked only by the byte comparison inside roundTrip.
		roundTrip(new SettingsInfo(true), SettingsInfo.CREATOR);
		assertEquals("de_DE", roundTrip(new DictionaryInfo(new String[] { "en_US", "de_DE" }), DictionaryInfo.CREATOR).getDictionaries()[1]);
		// The nested TextInfo array survives inside MessageDTO, and 5 comes back as the correction
		// mode.
		MessageDTO message = roundTrip(new MessageDTO(new TextInfo[] { text }, 5, "en_US"), MessageDTO.CREATOR);
		assertEquals("hosue 5 en_US", message.getTextInfos()[0].getText() + " " + message.getCorrectionMode() + " " + message.getLocale());
	}
}
