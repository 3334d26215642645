package com.fenlerel.spellcheckerpremium.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class LocaleUtils {

    static final Object LOCK = new Object();
    /**
     * Caches parsed {@link Locale} objects by key.
     */
    private static final HashMap<String, Locale> localeCache = new HashMap<String, Locale>();

    /**
     * Converts a String Locale representation (e.g. "ro_RO") to a Locale object.
     * The parsed locales are cached.
     *
     * @param lstr may be invalid.
     * @return Locale for expression. Could be null.
     */
    public static Locale parseLocale(String lstr) {
        Locale l = null;
        if (lstr != null) {
            // HashMap is not thread-safe, so every lookup and insert happens under the cache's
            // monitor.
            synchronized (localeCache) {
                if (localeCache.containsKey(lstr)) {
                    l = localeCache.get(lstr);
                } else {

                    // accept "-" as a separator as well as "_"
                    String name = lstr.replace("-", "_");

                    // The limit of 3 keeps extra underscores in the variant: "sr_RS_Latn_x" gives
                    // language "sr", country "RS", variant "Latn_x". A non-null input always
                    // yields one to three pieces, so only null input returns null. Keys are the
                    // raw input, so "en-US" and "en_US" are cached separately.
                    String[] pieces = name.split("_", 3);

                    if (pieces.length == 1) {
                        l = new Locale(pieces[0]);
                    } else if (pieces.length == 2) {
                        l = new Locale(pieces[0], pieces[1]);
                    } else if (pieces.length == 3) {
                        l = new Locale(pieces[0], pieces[1], pieces[2]);
                    }

                    if (l != null) {
                        localeCache.put(lstr, l);
                    }
                }
            }
        }

        return l;
    }

    /**
     * The variant is written only when a country is present, e.g. language "de" with only a
     * variant gives "de".
     */
    public static String toLocaleString(Locale locale) {
        String result = "";
        if (!TextUtils.isEmpty(locale.getLanguage())) {
            result = locale.getLanguage();
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            result += "_" + locale.getCountry();
            if (!TextUtils.isEmpty(locale.getVariant())) {
                result += "_" + locale.getVariant();
            }
        }
        return result;
    }
}
