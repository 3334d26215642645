/*
 * Opens the settings screen and checks which preferences it shows, that clicking them starts
 * screens or stores values, and that a checker built beforehand sees a changed preference. A
 * second test turns the system spell checker setting on, which swaps the default-dictionary choice
 * for a setup entry that leads to a two-step screen opening system settings.
 */
package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlerel.spellcheckerpremium.core.hun.HunspellSpellChecker;
import com.fenlerel.view.textservice.TextInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Locale;

public class SettingsTest extends AppTestSupport {

	/** Taps a preference in the settings list, as a finger would. */
	private static void click(MainActivity activity, String key) {
		// Finds the row whose adapter item is the very preference object for key and clicks it; a
		// key with no row clicks nothing.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == activity.findPreference(key))
				list.performItemClick(null, i, i);
	}

	@Test
	public void settingsScreenShowsPreferencesAndStoresThemWhereCheckerReads() {
		new DictionaryManager(app).copyBundledDictionaries();
		HunspellSpellChecker checker = new HunspellSpellChecker(app, new Locale("en", "US"));
		// Baseline taken before any setting changes: the unknown word gives attribute 1.
		assertEquals(1, checker.onGetSuggestions(new TextInfo("Qwzxyk", 0, 0), 5).getSuggestionsAttributes());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String key : new String[] { "pref_use_contacts", "pref_use_mobi_spellchecker", "pref_dictionaries", "pref_key_more_products" })
			assertNotNull(key, activity.findPreference(key));
		// The setup entry is absent while the system setting is off, and the default list offers
		// only installed dictionaries.
		assertNull(activity.findPreference("pref_android_setup"));
		ListPreference defaultDictionary = (ListPreference) activity.findPreference("pref_default_dict");
		assertEquals("[English (United States)]", Arrays.toString(defaultDictionary.getEntries()));
		assertEquals("en_US", defaultDictionary.getValue());

		click(activity, "pref_use_contacts");
		idle();
		// The same checker, built before the click, now gives 2, so the stored preference reaches
		// it without rebuilding it.
		assertEquals(2, checker.onGetSuggestions(new TextInfo("Qwzxyk", 0, 0), 1).getSuggestionsAttributes());

		click(activity, "pref_dictionaries");
		assertEquals(DictionariesSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, "pref_key_more_products");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void enabledSystemSpellCheckerOffersAndroidSetup() {
		// With this secure setting at 1, the default-dictionary list is hidden and the setup entry
		// is shown.
		Settings.Secure.putInt(app.getContentResolver(), "spell_checker_enabled", 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.findPreference("pref_default_dict"));
		// Drains earlier starts so the next intent read comes from the click.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		click(activity, "pref_android_setup");
		// The started intent launches a new setup activity, whose two buttons must open the
		// language settings and the spell checker settings fragment.
		AndroidSetupActivity setup = Robolectric.buildActivity(AndroidSetupActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		setup.findViewById(R.id.button_setup_step1).performClick();
		assertEquals("com.android.settings.LanguageSettings", shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		setup.findViewById(R.id.button_setup_step2).performClick();
		Intent step2 = shadowOf(setup).getNextStartedActivity();
		assertEquals(Settings.ACTION_SETTINGS, step2.getAction());
		assertEquals("com.android.settings.inputmethod.SpellCheckersSettings", step2.getStringExtra(":android:show_fragment"));
	}
}
