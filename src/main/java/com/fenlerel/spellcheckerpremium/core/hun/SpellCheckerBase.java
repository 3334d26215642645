/*
 * Keeps a sorted word list that loadWordsIfNeeded fills once and indexOfWord binary-searches;
 * close empties it so the next load reads again. Only kind 1 reads anything: it splits each
 * contact display name into words, and any other kind gets an empty list.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WordChecker whose words load on the first lookup. Kind 1 holds the words of the contacts'
 * names. Where the provider isn't there, there are no words.
 */
public abstract class SpellCheckerBase extends WordChecker {

  private final Context context;
  private final int kind;
  private List<String> words;

  protected SpellCheckerBase(Context context, int kind) {
    this.context = context;
    this.kind = kind;
  }

  protected synchronized void loadWordsIfNeeded() {
    if (words != null) {
      return;
    }
    words = new ArrayList<String>();
    if (kind == 1) {
      try {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
            new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
          String name = cursor.getString(0);
          if (name != null) {
            // Trimmed, then split on whitespace runs: "Mary Ann Lee" adds Mary, Ann and Lee.
            Collections.addAll(words, name.trim().split("\\s+"));
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        // Words read before a failure are kept and are still sorted below.
        Log.w("SpellCheckerBase", "Contacts not readable: " + e);
      }
    }
    // binarySearch in indexOfWord depends on this order.
    Collections.sort(words);
  }

  /**
   * @return the word's index in the sorted words, -1 when absent.
   */
  protected synchronized int indexOfWord(CharSequence text) {
    // Call only after loadWordsIfNeeded, as words is null before it and after close; with
    // duplicate words any matching index may come back.
    int index = Collections.binarySearch(words, text.toString());
    return index < 0 ? -1 : index;
  }

  @Override
  public synchronized void close() {
    words = null;
  }
}
