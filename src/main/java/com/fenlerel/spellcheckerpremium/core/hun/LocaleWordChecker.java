/*
 * Looks words up in a locale dictionary, calling loadDictionaryIfNeeded before each lookup. A flag
 * makes repeated close calls reach the base only once.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

import android.content.Context;

public class LocaleWordChecker extends DictionaryChecker {

    public LocaleWordChecker(Context ctx, String locale, boolean cache) {
        super(ctx, locale, cache);
    }

    private boolean mClosed;

    @Override
    public synchronized boolean contains(CharSequence text) {

        loadDictionaryIfNeeded();
        return super.contains(text);
    }

    @Override
    public synchronized void close() {
        if (!mClosed) {
            mClosed = true;
            super.close();
        }
    }

}
