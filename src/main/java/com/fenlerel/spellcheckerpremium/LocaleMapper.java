/*
 * Turns locale codes into dictionary codes using a fixed table. A code is looked up whole first
 * and then by its first two characters, and a code that matches neither is returned unchanged.
 */
package com.fenlerel.spellcheckerpremium;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleMapper {
    /**
     * Keys use underscores, as in "en_GB". Aliases share a target: "iw" and "he" both give
     * "iw_IL", and "in", "in_ID" and "id" all give "id_ID". A few languages map to a bare code,
     * for example "sq" and "ko".
     */
    private static final Map<String, String> localeMap;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put("sq", "sq");
        m.put("af", "af_ZA");
        m.put("bg", "bg_BG");
        m.put("ca", "ca_ES");
        m.put("hr", "hr_HR");
        m.put("cs", "cs_CZ");
        m.put("da", "da_DK");
        m.put("de", "de_DE");
        m.put("nl", "nl_NL");
        m.put("el", "el_GR");
        m.put("en_AU", "en_AU");
        m.put("en_CA", "en_CA");
        m.put("en_GB", "en_GB");
        m.put("en_US", "en_US");
        m.put("en", "en_US");
        m.put("et", "et_EE");
        m.put("fo", "fo_FO");
        m.put("fr", "fr_FR");
        m.put("iw", "iw_IL");
        m.put("he", "iw_IL");
        m.put("hi", "hi_IN");
        m.put("hu", "hu_HU");
        m.put("id", "id_ID");
        m.put("in", "id_ID");
        m.put("in_ID", "id_ID");
        m.put("it", "it_IT");
        m.put("ko", "ko");
        m.put("lt", "lt_LT");
        m.put("lv", "lv_LV");
        m.put("nb", "nb_NO");
        m.put("pl", "pl_PL");
        m.put("pt_BR", "pt_BR");
        m.put("pt", "pt_PT");
        m.put("pt_PT", "pt_PT");
        m.put("ro", "ro_RO");
        m.put("ru", "ru_RU");
        m.put("sh", "sh");
        m.put("sk", "sk_SK");
        m.put("sl", "sl_SI");
        m.put("es", "es_ES");
        m.put("sr", "sr");
        m.put("sv", "sv_SE");
        m.put("ta", "ta_IN");
        m.put("tr", "tr_TR");
        m.put("uk", "uk_UA");
        m.put("vi", "vi_VN");

        // Made unmodifiable because this one static map is shared by all callers.
        localeMap = Collections.unmodifiableMap(m);
    }

    /**
     * "de_AT" has no entry, so its prefix "de" gives "de_DE". "en_NZ" gives "en_US", and "xx_YY"
     * is returned as is. A null input returns null. Hyphenated codes need their hyphens replaced
     * first, or the full lookup misses.
     */
    public static String normalize(String lc) {
        if(lc == null)
            return lc;

        String r = localeMap.get(lc);

        if(r == null) {
            // Returns an unknown code of two characters or fewer directly; this also keeps
            // substring(0, 2) from being called on a string too short for it.
            if(lc.length() <= 2)
                return lc;

            r = localeMap.get(lc.substring(0, 2));

            if(r == null)
                return lc;
        }

        return r;
    }

    /**
     * A dictionary code, such as "de_DE", as its Locale.
     */
    public static Locale toLocale(String dictionaryCode) {
        return LocaleUtils.parseLocale(dictionaryCode);
    }
}
