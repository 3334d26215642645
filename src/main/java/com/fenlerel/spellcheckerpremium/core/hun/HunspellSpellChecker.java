/*
 * Decides whether a word is spelled correctly and builds suggestions for one service locale. It
 * checks, in order, a sorted whitelist read from assets, an optional contacts checker, a locale
 * word checker and finally the shared Hunspell dictionary. loadDictionary picks the dictionary
 * file for the locale and falls back to the preferred default. It also listens for preference
 * changes so the contacts checker is created or released when "pref_use_contacts" changes.
 * onGetSuggestions flags the word as correct or as a typo, merges suggestions for the original and
 * lowercased text up to the limit, restores a leading capital, drops duplicates and caches the
 * result by original text. Sentence-level requests go to a SuggestionProvider that calls back into
 * this object.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

import static android.view.textservice.SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS;
import static android.view.textservice.SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY;
import static android.view.textservice.SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.fenlerel.spellcheckerpremium.DictionaryManager;
import com.fenlerel.spellcheckerpremium.LocaleMapper;
import com.fenlerel.spellcheckerpremium.R;
import com.fenlerel.spellcheckerpremium.core.LocaleHolder;
import com.fenlerel.spellcheckerpremium.core.LocaleUtils;
import com.fenlerel.spellcheckerpremium.core.SuggestionProvider;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

public class HunspellSpellChecker implements SharedPreferences.OnSharedPreferenceChangeListener,
    SuggestionProvider.SuggestionCallback {

  public Context mContext = null;
  public Locale locale = null;

  /**
   * Stays null when neither dictionary file exists, and onGetSuggestions then retries the load
   * before answering.
   */
  private HunspellWrapper hunspell;

  /**
   * Guards useContacts and contactChecker separately from the instance monitor, because
   * onSharedPreferenceChanged and isCorrect are not synchronized methods.
   */
  private final Object lock = new Object();
  private boolean useContacts;
  private WordChecker contactChecker;

  WordChecker localeChecker;

  /**
   * Shared by every instance and loaded once. Entries are lowercased and sorted so isCorrect can
   * binary-search them, and volatile makes the fully built list visible to other threads.
   */
  private static volatile ArrayList<String> whitelist = null;

  SuggestionCache suggestionCache;

  private static class CachedSuggestions {

    public final String[] suggestions;
    public final int flags;

    public CachedSuggestions(String[] suggestions, int flags) {

      this.suggestions = suggestions;
      this.flags = flags;
    }

  }

  private static class SuggestionCache {

    /**
     * The cache keeps at most 75 entries; when full, it evicts the least recently used original
     * text.
     */
    private final LruCache<String, CachedSuggestions> cache = new LruCache<String, CachedSuggestions>(75);

    public CachedSuggestions get(String text) {

      return cache.get(text);
    }

    public void put(String text, String[] suggestions, int flags) {

      // A null suggestions array or an empty key is not stored, so such words are recomputed on
      // every request.
      if (suggestions != null && !TextUtils.isEmpty(text)) {

        CachedSuggestions cached = new CachedSuggestions(suggestions, flags);
        cache.put(text, cached);
      }
    }

  }

  SuggestionProvider sentenceChecker;

    /**
     * Sets the process-wide LocaleHolder locale before loading, so the dictionary is ready as soon
     * as the constructor returns.
     */
    public HunspellSpellChecker(Context context, Locale serviceLocale) {
    this.mContext = context;
    this.locale = serviceLocale;
    LocaleHolder.getInstance().setLocale(this.locale);

    suggestionCache = new SuggestionCache();

    onCreate();
  }

  public void onCreate() {
    // Build the dictionary path
    loadDictionary();
  }

  public synchronized void loadDictionary(){
    // Look for corresponding dictionary to any installed language.  If no match is found, use
    // the default language
    SharedPreferences prefs = getPreferences();

    String localeToLoad = prefs.getString("pref_default_dict", mContext.getResources().getString(R.string.default_dictionary));
    String dictionaryFolder = DictionaryManager.resolveDictionaryDir(mContext);
    // The file name is "main_" plus the normalized locale string plus ".jet", looked up inside the
    // resolved dictionary folder.
    String dictionaryPath = "main_" + DictionaryManager.normalizeLocale(LocaleMapper.normalize(LocaleUtils.toLocaleString(this.locale))) + ".jet";

    dictionaryPath = dictionaryFolder + File.separator + dictionaryPath;
    File file = new File(dictionaryPath);

    // The locale-specific file is missing, so it falls back to the default dictionary named in
    // preferences or resources.
    if (!file.exists()) {
      dictionaryPath = "main_" + localeToLoad + ".jet";
      dictionaryPath = dictionaryFolder + File.separator + dictionaryPath;
      file = new File(dictionaryPath);
    }
    // If neither file exists, hunspell keeps its previous value, which is null on the first load.
    if (file.exists()) {
      // All checkers share one native dictionary; asking for a different path closes the one
      // currently loaded.
      hunspell = HunspellWrapper.getInstance(dictionaryPath);
    }

    loadWhitelist();

    prefs.registerOnSharedPreferenceChangeListener(this);
    // Invoked by hand right after registering, so the contacts checker matches the current
    // preference now rather than after the next change.
    onSharedPreferenceChanged(prefs, "pref_use_contacts");

    // Each load, including a reload, replaces the sentence provider with a new one bound to the
    // locale's language code.
    this.sentenceChecker = new SuggestionProvider(this.locale.getLanguage(), this);

    // A reload replaces the locale checker, so the previous one is closed first.
    if (this.localeChecker != null) {
      this.localeChecker.close();
    }
    this.localeChecker = new LocaleWordChecker(mContext, this.locale.toString(), true);

  }

  public void reloadDictionary() {
    loadDictionary();
  }

  public synchronized void close() {
    // Release held resources
    getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    // The field is cleared before the checker is closed, under the same lock isCorrect uses, so a
    // lookup never reaches a closed contacts checker.
    synchronized(lock) {
      if (contactChecker != null) {
        WordChecker contactChecker = this.contactChecker;
        this.contactChecker = null;
        contactChecker.close();
      }
    }
    if (localeChecker != null) {
        localeChecker.close();
        localeChecker = null;
    }
    if (hunspell != null) {
      // This closes the shared wrapper for every holder; its next check or getSuggestions reopens
      // the last dictionary path.
      hunspell.close();
    }
  }

  @SuppressLint("InlinedApi")
  private SharedPreferences getPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    Context packageContext = null;
    try {
      packageContext = mContext.createPackageContext("com.fenlerel.spellcheckerpremium", 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("AHunSpellChecker", "Could not find the package name: com.fenlerel.spellcheckerpremium");
    }
    if (packageContext!=null) {
      prefs = packageContext.getSharedPreferences("com.fenlerel.spellchecker_preferences", Context.MODE_MULTI_PROCESS);
    }
    return prefs;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // All other keys are ignored; when the key is unset, contacts default to enabled.
    if ("pref_use_contacts".equals(key)) {
      synchronized (lock) {
        useContacts = sharedPreferences.getBoolean("pref_use_contacts", true);
        if (useContacts) {
          ensureContactChecker();
        } else {
          releaseContactChecker();
        }
      }
    }
  }

  private void ensureContactChecker() {
    if (contactChecker == null) {
      contactChecker = new ContactWordChecker(mContext);
    }
  }

  @SuppressLint("DefaultLocale")
  private synchronized void loadWhitelist() {
    if (whitelist == null) {
      String line;
      // Filled and sorted before it is published, since other checkers search it without a lock.
      ArrayList<String> loaded = new ArrayList<String>();
      InputStreamReader inputStreamReader;
      try {
        inputStreamReader = new InputStreamReader(mContext.getAssets().open("whitelist.txt"), "UTF-8");
        BufferedReader reader = new BufferedReader(inputStreamReader);
        while ((line = reader.readLine()) != null) {
          line = line.trim().toLowerCase();
          loaded.add(line);
        }
        reader.close();
        inputStreamReader.close();
        // Sorting is required because isCorrect uses Collections.binarySearch, which gives
        // undefined results on an unsorted list.
        Collections.sort(loaded);
        whitelist = loaded;
      } catch (Exception e) {
        Log.e("AHunSpellChecker", "Exception getting whitelist: " + e);
      }
    }
  }

  private void releaseContactChecker() {
    if (contactChecker != null) {
      contactChecker.close();
      contactChecker = null;
    }
  }

  /**
   * Returns true at the first source that knows the word, and false when none does and no
   * dictionary is loaded.
   */
  public boolean isCorrect(String text) {
    if (whitelist!=null) {
      // Whitelist entries are lowercased, so mixed-case text only matches when onGetSuggestions
      // repeats the check with the lowercased text.
      if (Collections.binarySearch(whitelist, text)>=0) {
        return true;
      }
    }
    synchronized (lock) {
      if (contactChecker != null) {
        if (contactChecker.contains(text)) {
          return true;
        }
      }
    }

    if(this.localeChecker != null) {
        if (localeChecker.contains(text)) { return true; }
    }

    if (null != hunspell) {
      return hunspell.check(text);
    }
    else {
      return false;
    }
  }

  @Override
  public synchronized SuggestionsInfo onGetSuggestions(TextInfo textInfo, int suggestionsLimit) {
    SuggestionsInfo retval;
    if (null == hunspell) {
      // A missing dictionary triggers a full reload on each call until a dictionary file appears.
      reloadDictionary();
    }
    // Empty input or no dictionary yields RESULT_ATTR_IN_THE_DICTIONARY with no suggestions and no cookie or sequence.
    if (null == hunspell || textInfo == null || TextUtils.isEmpty(textInfo.getText())) {
      retval = new SuggestionsInfo(RESULT_ATTR_IN_THE_DICTIONARY, new String[]{});
      return retval;
    }

    // 0.1 Get the text to correct
    String originalText = textInfo.getText();
    String lowerText = originalText.toLowerCase(this.locale);
    // For example, "Teh" gives lowerText "teh" and capitalizeFirst true, so suggestions are later
    // capitalized.
    boolean capitalizeFirst = Character.isUpperCase(originalText.charAt(0));

    // 1. Analyze the text
    boolean correct = isCorrect(originalText);
    if (!correct) {
      // Retrying in lowercase accepts words such as a sentence-initial "The" when only "the" is
      // known.
      correct = isCorrect(lowerText);
    }

    // RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS is added below when any suggestions exist.
    int flags = correct ? RESULT_ATTR_IN_THE_DICTIONARY : RESULT_ATTR_LOOKS_LIKE_TYPO;

    // 2. If a correct spelling return
    if (!correct && suggestionsLimit >= 2) {
      // A cached result reuses both the stored flags and the stored array, so the dictionary is
      // not queried again for the same original text.
      CachedSuggestions cachedSuggestions = suggestionCache.get(originalText);
      if (cachedSuggestions != null) {
        retval = new SuggestionsInfo(cachedSuggestions.flags,
            cachedSuggestions.suggestions);
      } else {

        // 3. Suggestions are extracted only if suggestionsLimit is greater than one
        String[] originalSuggestions = hunspell.getSuggestions(originalText);
        String[] lowercaseSuggestions = new String[]{};
        // Lowercase suggestions are fetched when the word starts with a capital, or when the
        // original text produced none.
        if (capitalizeFirst || originalSuggestions == null || originalSuggestions.length == 0) {
          lowercaseSuggestions = hunspell.getSuggestions(lowerText);
        }
        String[] suggestions = originalSuggestions;
        if ((originalSuggestions != null && originalSuggestions.length > 0) || (null != lowercaseSuggestions && lowercaseSuggestions.length > 0)) {
          flags |= RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS;

          if (suggestions == null) {
            suggestions = new String[]{};
          }

          // If list has less suggestions than expected
          if (suggestions.length < suggestionsLimit && lowercaseSuggestions != null && lowercaseSuggestions.length > 0) {
            // Example: with limit 5, two original suggestions and four lowercase ones, resultSize
            // is min(5, 6) = 5. copyOf pads slots 2 to 4, which are then filled from lowercase
            // entries 0 to 2.
            int resultSize = Math.min(suggestionsLimit, suggestions.length + lowercaseSuggestions.length);
            String[] newResult = Arrays.copyOf(suggestions, resultSize);
            for (int i = suggestions.length; i < resultSize; i++) {
              newResult[i] = lowercaseSuggestions[i - suggestions.length];
            }
            suggestions = newResult;
          } else if (suggestions.length > suggestionsLimit) {
            String[] newResult = new String[suggestionsLimit];
            for (int i = 0; i < suggestionsLimit; i++) {
              newResult[i] = suggestions[i];
            }
            suggestions = newResult;
          }

          // Only the first character is uppercased; the rest keep the casing Hunspell returned, so
          // "the" becomes "The".
          if (capitalizeFirst) {
            for (int i = 0; i < suggestions.length; i++) {
              StringBuilder suggestionSb = new StringBuilder(suggestions[i]);
              char firstLetter = suggestions[i].charAt(0);
              firstLetter = Character.toUpperCase(firstLetter);
              suggestionSb.setCharAt(0, firstLetter);
              suggestions[i] = suggestionSb.toString();
            }
          }

          // Runs after capitalization and trimming, so "the" and "The" from the two lists merge
          // into one entry, and the result can end up shorter than the limit.
          LinkedHashSet<String> set = new LinkedHashSet<String>(Arrays.asList(suggestions)); //avoid duplicates
          suggestions = set.toArray(new String[]{});
        }
        // suggestions is still null here when Hunspell returned null for the original text and
        // nothing for the lowercase text; the cache then skips it.
        retval = new SuggestionsInfo(flags, suggestions);
        suggestionCache.put(originalText, suggestions, flags);
      }
      // Cookie and sequence come from the current request even for cached results, so the caller
      // can match each result to its input.
      retval.setCookieAndSequence(textInfo.getCookie(), textInfo.getSequence());
    } else {
      // Correct words, and requests with a limit below 2, get flags only and no suggestions.
      retval = new SuggestionsInfo(flags, new String[]{});
      retval.setCookieAndSequence(textInfo.getCookie(), textInfo.getSequence());
    }

    return retval;
  }

  /**
   * Each word is handled independently through onGetSuggestions, which takes the instance lock
   * once per word.
   */
  public SuggestionsInfo[] getSuggestionsBatch(TextInfo[] textInfos, int suggestionLimit, boolean sequentialWords) {
    SuggestionsInfo[] result = new SuggestionsInfo[textInfos.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = onGetSuggestions(textInfos[i], suggestionLimit);
    }
    return result;

  }

  /**
   * Null input gives an empty array. Without a dictionary or provider, the result has the input's
   * length but every element is null.
   */
  public synchronized SentenceSuggestionsInfo[] getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
    SentenceSuggestionsInfo[] retval = null;
    if (textInfos!=null) {
      retval = new SentenceSuggestionsInfo[textInfos.length];
      if (sentenceChecker!=null &&  hunspell != null) {
        retval = sentenceChecker.getSentenceSuggestions(textInfos, suggestionsLimit);
      }
    } else {
      retval = new SentenceSuggestionsInfo[]{};
    }
    return retval;
  }

}
