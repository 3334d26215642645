/*
 * Reads and writes Android's user dictionary through the content resolver, limited to the locale
 * given at construction. load only probes that the provider answers, getWordList returns a cursor
 * over the locale's words, hasWord runs one filtered query, and the addWord overloads insert
 * through UserDictionary.Words.addWord. Only the context and locale are held, so close has nothing
 * to release.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

/**
 * Android's user dictionary (UserDictionary.Words), the words of one locale.
 */
public class AndroidUserDictionary extends WordDictionary
{
    private final Context mContext;
    private final String locale;

    public AndroidUserDictionary(Context context, String locale)
    {
        super("AndroidUserDictionary");
        mContext = context;
        this.locale = locale;
    }

    /**
     * Throws where Android's user dictionary isn't there.
     */
    public void load()
    {
        WordCursor words = getWordList();
        // A null cursor from the resolver is taken as no provider; otherwise the probe cursor is
        // closed at once.
        if(words.getCursor() == null)
            throw new IllegalStateException("No user dictionary provider");
        words.close();
    }

    public boolean hasWord(String word, int minFrequency)
    {
        Cursor cursor = mContext.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] { UserDictionary.Words.WORD },
                UserDictionary.Words.WORD + "=? AND " + UserDictionary.Words.FREQUENCY + ">=? AND "
                        + UserDictionary.Words.LOCALE + "=?",
                new String[] { word, String.valueOf(minFrequency), locale }, null);
        // Found only when word, locale and a frequency of at least minFrequency all hold; a word
        // added at 128 by addWord(word, locale) is found with minFrequency 100 but not 200.
        boolean found = cursor != null && cursor.getCount() > 0;
        if(cursor != null)
            cursor.close();
        return found;
    }

    /**
     * The cursor's first column is the word; its cursor is null where the provider isn't there.
     */
    public WordCursor getWordList()
    {
        return new WordCursor(mContext.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] { UserDictionary.Words.WORD },
                UserDictionary.Words.LOCALE + "=?", new String[] { locale }, null));
    }

    @Override
    public void addWord(String word, String locale)
    {
        // Uses the locale argument rather than the one this dictionary was built for, with a fixed
        // frequency of 128 and no shortcut.
        UserDictionary.Words.addWord(mContext, word, 128, null, LocaleUtils.parseLocale(locale));
    }

    public void addWord(String word, int frequency)
    {
        UserDictionary.Words.addWord(mContext, word, frequency, null, LocaleUtils.parseLocale(locale));
    }

    public void close()
    {
    }
}
