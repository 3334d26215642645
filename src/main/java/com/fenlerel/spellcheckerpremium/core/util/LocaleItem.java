/*
 * Wraps a dictionary code so a spinner can show and sort it by its locale's display name.
 */
package com.fenlerel.spellcheckerpremium.core.util;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

/**
 * A dictionary code as the editor's language spinner shows it: by its locale's display name,
 * which also orders the list.
 */
public class LocaleItem implements Comparable<LocaleItem> {

    private final String code;

    public LocaleItem(String code) {
        this.code = code;
    }

    public String getLocale() {
        return code;
    }

    @Override
    public String toString() {
        return LocaleUtils.parseLocale(code).getDisplayName();
    }

    @Override
    public int compareTo(LocaleItem other) {
        // Names are rebuilt on each call in the default locale's language; codes with equal names
        // compare as 0.
        return toString().compareTo(other.toString());
    }
}
