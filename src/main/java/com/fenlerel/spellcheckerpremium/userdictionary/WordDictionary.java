/*
 * Adds reading and closing, as abstract methods, to WordDictionaryWriter, which receives the
 * dictionary name.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

/**
 * A user dictionary that can be read as well as written.
 */
public abstract class WordDictionary extends WordDictionaryWriter
{
    protected WordDictionary(String dictionaryName)
    {
        super(dictionaryName);
    }

    public abstract void close();

    public abstract boolean hasWord(String word, int minFrequency);

    public abstract WordCursor getWordList();
}
