/*
 * Checks contact words by calling loadWordsIfNeeded before each lookup and treating any index
 * above -1 as a match. Repeated close calls reach the base only once.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

import android.content.Context;

public class ContactWordChecker extends SpellCheckerBase {

  private boolean mClosed = false;

  public ContactWordChecker(Context context) {
    super(context, 1);
  }

  @Override
  public synchronized boolean contains(CharSequence text) {
    loadWordsIfNeeded();
    return indexOfWord(text) > -1;
  }

  @Override
  public synchronized void close() {
    if (!mClosed) {
      mClosed = true;
      super.close();
    }
  }

}
