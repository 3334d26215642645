/*
 * Wraps platform text-service calls and dictionary file checks. createSession opens a spell
 * checker session through TextServicesManager. getSelectedLocale uses such a session to match the
 * secure setting for the selected subtype and falls back to the device default.
 * isSpellCheckerEnabled reads the enabled flag from secure settings. checkDictionary ensures the
 * dictionary directory holds the named dictionary, copying bundled dictionaries or asking
 * DictionaryManager to download it.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SpellCheckerSubtype;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextServicesManager;

import java.io.File;
import java.util.Locale;

public class SpellCheckerHelper {
    DictionaryManager manager;

    public SpellCheckerHelper(DictionaryManager manager) {
        this.manager = manager;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public SpellCheckerSession createSession(Context context,
            Bundle extras,
            Locale locale,
            SessionListener listener,
            boolean referToSpellCheckerLanguageSettings) {
        // Returns null when the text services manager is unavailable, so callers must handle a
        // null session.
        final TextServicesManager tsm =
                    (TextServicesManager) context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
        if (tsm != null) {
            return tsm.newSpellCheckerSession(extras, locale, listener, referToSpellCheckerLanguageSettings);
        }
        return null;
    }

    public static boolean isSpellCheckerEnabled(Context context) {
        boolean enabled;
        try {
            // getInt without a default throws when the setting is absent; that case is treated as
            // disabled, and only the value 1 counts as enabled.
            int spell = Settings.Secure.getInt(context.getContentResolver(),
                    "spell_checker_enabled");
            enabled = spell == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("TSMHelper", "spell_checker_enabled setting not found.");
            enabled = false;
        }
        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public String getSelectedLocale(Context context) {
        // The session only gives access to the SpellCheckerInfo; its listener ignores all
        // callbacks, and it is closed once the subtypes are scanned.
        SpellCheckerSession sess = createSession(context, null, null, new SessionListener(), true);
        String locale = null;

        if (sess != null) {
            String spellCheckerSubtypeString = Settings.Secure.getString(context.getContentResolver(),
                        "selected_spell_checker_subtype");
            // An unset setting matches no subtype.
            int spellCheckerSubtypeInt = spellCheckerSubtypeString == null ? 0 : Integer.valueOf(spellCheckerSubtypeString);

            // the setting holds the hash code of the selected subtype
            SpellCheckerInfo spellCheckerInfo = sess.getSpellChecker();
            // With the setting unset, the loop runs zero times and the default locale is used.
            int count = spellCheckerSubtypeString == null ? 0 : spellCheckerInfo.getSubtypeCount();
            for (int i = 0; i < count; ++i) {
                SpellCheckerSubtype subType = spellCheckerInfo.getSubtypeAt(i);
                // The first subtype whose hashCode equals the stored value wins, and its locale
                // string, such as "en_US", is returned.
                if (subType.hashCode() == spellCheckerSubtypeInt) {
                    locale = subType.getLocale().toString();
                    break;
                }
            }
            sess.close();
        }

        // Covers no session, an unset setting and no matching subtype, for example giving "en_US"
        // from Locale.getDefault().
        if (locale == null) {
            locale = Locale.getDefault().toString();
        }

        return locale;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    class SessionListener implements SpellCheckerSession.SpellCheckerSessionListener {
        @Override
        public void onGetSuggestions(SuggestionsInfo[] arg0) {
        }

        @Override
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] arg0) {
        }
    }

    public void checkDictionary(String dictNameOrig) {
        if (TextUtils.isEmpty(dictNameOrig)) {
            Log.d("TSMHelper", "checkAndDownloadDictIfNecessary: empty dict");
            return;
        }
        String dictDir = manager.getDictionaryDir();
        File f = new File(dictDir);
        // Bundled dictionaries are copied when the directory is missing or when the name is
        // "en_US" in any case. The DELETED_BUILT_IN_DICT preference is reset to false first.
        if (!f.exists() || dictNameOrig.equalsIgnoreCase("en_US")) {
            DictionaryManager.setBooleanPref(manager.mContext, "DELETED_BUILT_IN_DICT", false);
            manager.copyBundledDictionaries();
        }

        // For "de_DE" this checks dictDir/main_de_DE.jet; only its absence triggers
        // downloadDictionary.
        String dictFileName = "main_" + dictNameOrig + ".jet";
        String fullPath = dictDir + File.separator + dictFileName;
        File dictFile = new File(fullPath);
        if (!dictFile.exists()) {
            // download the dictionary if it is missing
            manager.downloadDictionary(dictNameOrig);
        }
    }
}
