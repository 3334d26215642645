/*
 * Wraps an Android user dictionary delegate that may not be loaded yet or may fail to load. reload
 * takes writeLock, then loadLock, builds a new delegate and wakes any thread blocked in
 * getWordList. Until a load succeeds, hasWord returns false, addWord does nothing and getWordList
 * waits. The delegate starts null, so nothing is found until reload has run.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

import android.content.Context;
import android.util.Log;

public class SafeUserDictionary extends WordDictionaryWriter
{
    private final String locale;
    private final Context mContext;
    /**
     * Monitor that guards replacing delegate and that getWordList waiters block on.
     */
    private final Object loadLock = new Object();
    /**
     * Keeps concurrent reload calls from overlapping.
     */
    private final Object writeLock = new Object();
    private WordDictionary delegate;
    private boolean reloading = false;

    public SafeUserDictionary(Context context, String locale)
    {
        super("SafeUserDictionary");
        this.locale = locale;
        mContext = context;
    }

    public void close()
    {
        if(delegate == null)
            return;

        delegate.close();
    }

    public void reload()
    {
        synchronized (writeLock) {
            reloading = true;
            loadBuiltInDictionary();
            reloading = false;
        }
    }

    private void loadBuiltInDictionary()
    {
        synchronized (loadLock) {
            // Try to load Android's built-in user dictionary.
            try {
                AndroidUserDictionary androidDictionary = new AndroidUserDictionary(mContext, locale);
                androidDictionary.load();
                delegate = androidDictionary;
            } catch (Exception ex) {
                Log.w("SafeUserDictionary", "Failed to load Android's built-in user dictionary.");
                // A failed load drops any earlier delegate, so lookups behave as if the dictionary
                // were empty.
                delegate = null;
            }

            // Wake up readers waiting in getWordList().
            loadLock.notifyAll();
        }
    }

    public boolean hasWord(String word, int minFrequency)
    {
        return delegate != null?delegate.hasWord(word, minFrequency):false;
    }

    public WordCursor getWordList()
    {
        synchronized (loadLock) {
            if(delegate != null)
                return delegate.getWordList();

            try {
                // wait releases loadLock, letting a reload enter and notify.
                loadLock.wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // An interrupt ends the wait and returns null instead of a cursor; the thread
                // keeps its interrupt status.
                Thread.currentThread().interrupt();
                return null;
            }

            // Re-checks after waking; if the load failed, delegate is still null and this waits
            // again for the next reload.
            return getWordList();
        }
    }

    @Override
    public void addWord(String word, String locale)
    {
        if(this.delegate != null) {
            this.delegate.addWord(word, locale);
        }
    }
}
