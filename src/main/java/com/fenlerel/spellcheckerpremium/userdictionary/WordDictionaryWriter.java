/*
 * Adds writing to the dictionary base: subclasses implement adding a word for a locale.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

public abstract class WordDictionaryWriter extends DictionaryBase
{
    protected WordDictionaryWriter(String dictionaryName)
    {
        super(dictionaryName);
    }

    public abstract void addWord(String word, String locale);
}
