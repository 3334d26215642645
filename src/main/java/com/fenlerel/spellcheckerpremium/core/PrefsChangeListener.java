/*
 * Implements the preference change callback with an empty body and holds three public static
 * boolean flags, each starting false.
 */
package com.fenlerel.spellcheckerpremium.core;

import android.content.SharedPreferences;

public class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static boolean sessionActive = false;
    public static boolean dictReady = false;
    public static boolean dictChecked = false;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
