/*
 * Abstract root for dictionaries that stores a name fixed at construction.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

public abstract class DictionaryBase
{
    private final String dictionaryName;

    protected DictionaryBase(String dictionaryName)
    {
        this.dictionaryName = dictionaryName;
    }
}
