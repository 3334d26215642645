/*
 * Caches the words of Android's user dictionary for one locale in a set that
 * loadDictionaryIfNeeded fills and contains reads. A content observer registered at construction
 * drops the set whenever the user dictionary changes, so the next load reads it again; without
 * cache every load rereads. contains answers only from the set and returns false before the first
 * load or after close.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.fenlerel.spellcheckerpremium.userdictionary.AndroidUserDictionary;
import com.fenlerel.spellcheckerpremium.userdictionary.WordCursor;

import java.util.HashSet;
import java.util.Set;

/**
 * The words of Android's user dictionary for one locale. With cache, they are kept until the
 * user dictionary changes; without, they are read again on each load.
 */
public class DictionaryChecker extends WordChecker {

  private final Context context;
  private final String locale;
  private final boolean cache;
  private Set<String> words;

  private final ContentObserver observer = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      // Clearing is enough: the next loadDictionaryIfNeeded sees null and queries the provider
      // again.
      words = null;
    }
  };

  public DictionaryChecker(Context context, String locale, boolean cache) {
    this.context = context;
    this.locale = locale;
    this.cache = cache;
    // true also reports changes to single word URIs under CONTENT_URI; close must be called to
    // unregister.
    context.getContentResolver().registerContentObserver(UserDictionary.Words.CONTENT_URI, true, observer);
  }

  protected synchronized void loadDictionaryIfNeeded() {
    if (words != null && cache) {
      return;
    }
    Set<String> loaded = new HashSet<String>();
    AndroidUserDictionary dictionary = new AndroidUserDictionary(context, locale);
    WordCursor wordCursor = dictionary.getWordList();
    Cursor cursor = wordCursor.getCursor();
    // Column 0 is the word, since getWordList projects only WORD; a null cursor leaves the set
    // empty.
    while (cursor != null && cursor.moveToNext()) {
      loaded.add(cursor.getString(0));
    }
    wordCursor.close();
    dictionary.close();
    words = loaded;
  }

  @Override
  public synchronized boolean contains(CharSequence text) {
    return words != null && words.contains(text.toString());
  }

  @Override
  public synchronized void close() {
    context.getContentResolver().unregisterContentObserver(observer);
    words = null;
  }
}
