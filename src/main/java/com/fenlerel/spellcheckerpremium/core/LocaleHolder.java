package com.fenlerel.spellcheckerpremium.core;

import java.util.Locale;

/**
 * Holds a singleton Locale object.
 */
public final class LocaleHolder {

    /**
     * Returns the LocaleHolder singleton.
     *
     * @return The LocaleHolder singleton.
     */
    public static LocaleHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Created eagerly when the class loads.
     */
    private static final LocaleHolder INSTANCE = new LocaleHolder();

    private LocaleHolder() {
        // do nothing
    }

    private Locale locale;

    private boolean localeSet;

    /**
     * localeSet becomes true even when null is passed.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        localeSet = true;
    }
}
