/*
 * Runs an Android spell checker service. Each session passes the platform's requests to a
 * HunspellSpellChecker and converts the answers back. When a session is created it checks the
 * premium state once, and when premium it normalizes the session locale and starts a dictionary
 * download if none is installed. Each request copies the platform TextInfo objects into
 * com.fenlerel TextInfo objects, calls the checker, and rebuilds platform SuggestionsInfo or
 * SentenceSuggestionsInfo objects from the results. When the session is not premium, requests get
 * placeholder results and the checker is never called.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;
import com.fenlerel.spellcheckerpremium.core.hun.HunspellSpellChecker;

import java.util.Locale;

@SuppressLint("NewApi")
public class SpellCheckerService extends android.service.textservice.SpellCheckerService {

    private static String TAG = "SpellCheckerService";

    @Override
    public android.service.textservice.SpellCheckerService.Session createSession() {
        // Each client connection gets its own session with its own checker and enabled flag.
        return new HunspellSession();
    }

    class HunspellSession extends android.service.textservice.SpellCheckerService.Session {

        /**
         * Holds the normalized locale code the current checker was built with, and starts empty.
         */
        String locale = "";

        @Override
        public void onCreate() {
            String currentLocale = getLocale();

            // Read only here, so a premium change made later is not seen by a session that already
            // exists.
            spellCheckEnabled = DictionaryManager.isPremium(getApplicationContext());

            if(spellCheckEnabled) {
                // Hyphens become underscores to match the map keys, so "de-AT" becomes "de_AT" and
                // then normalizes to "de_DE".
                String nlocale = LocaleMapper.normalize(currentLocale.replace("-", "_"));

                if(!DictionaryManager.isDictionaryInstalled(nlocale, getApplicationContext())) {
                    DictionaryManager.startDownloadService(nlocale, getApplicationContext());
                }
            }
        }

        HunspellSpellChecker hunspellChecker;
        private boolean spellCheckEnabled = false;

        private HunspellSpellChecker getChecker() {
            // Creates the checker on first use, and creates it again whenever the stored code
            // differs from what getLocale() returns right now.
            if((hunspellChecker == null) || (!locale.equals(getLocale()))) {
                locale = getLocale();
                locale = locale.replace("-", "_");
                locale = LocaleMapper.normalize(locale);
                Locale lc = LocaleUtils.parseLocale(locale);

                // Starts the download without waiting; the checker below is built even if the
                // dictionary is not there yet.
                if(!DictionaryManager.isDictionaryInstalled(locale, getApplicationContext()))
                    DictionaryManager.startDownloadService(locale, getApplicationContext());

                hunspellChecker = new HunspellSpellChecker(getApplicationContext(), lc);
            }
            return hunspellChecker;
        }

        @Override
        public SuggestionsInfo onGetSuggestions(TextInfo textInfo, int suggestionsLimit) {
            // When disabled, every word is reported as in the dictionary with no suggestions, so
            // the client marks nothing. The cookie and sequence are echoed so the client can match
            // the reply to its request.
            if(!spellCheckEnabled) {
                return new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, new String[0],
                        textInfo.getCookie(), textInfo.getSequence());
            } else {
                // The checker works on the com.fenlerel TextInfo type, so the platform object
                // is copied field by field.
                com.fenlerel.view.textservice.TextInfo ti =
                        new com.fenlerel.view.textservice.TextInfo(
                                textInfo.getText(),
                                textInfo.getCookie(),
                                textInfo.getSequence());

                com.fenlerel.view.textservice.SuggestionsInfo si =
                        getChecker().onGetSuggestions(ti, suggestionsLimit);

                // A negative suggestion count is treated as zero, which gives an empty array.
                int len = (si.getSuggestionsCount()>=0?si.getSuggestionsCount():0);
                String [] sugg = new String[len];

                for(int i=0;i<len;i++)
                    sugg[i] = si.getSuggestionAt(i);

                return new SuggestionsInfo(
                        si.getSuggestionsAttributes(),
                        sugg,
                        si.getCookie(),
                        si.getSequence()
                );
            }
        }

        @Override
        public SuggestionsInfo[] onGetSuggestionsMultiple(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords) {
            if(!spellCheckEnabled) {
                // When disabled this returns an empty array, not one entry per input.
                return new SuggestionsInfo[0];
            } else {

                com.fenlerel.view.textservice.TextInfo[] tis =
                        new com.fenlerel.view.textservice.TextInfo[textInfos.length];

                for(int i=0;i<textInfos.length;i++)
                    tis[i] = new com.fenlerel.view.textservice.TextInfo(
                            textInfos[i].getText(),
                            textInfos[i].getCookie(),
                            textInfos[i].getSequence());

                // The checker gets sequentialWords unchanged. Each result is converted to a
                // platform object with the same clamping of negative counts as onGetSuggestions.
                com.fenlerel.view.textservice.SuggestionsInfo[] sis =
                        getChecker().getSuggestionsBatch(tis, suggestionsLimit, sequentialWords);

                SuggestionsInfo[] results = new SuggestionsInfo[sis.length];

                for(int i=0;i<sis.length;i++) {
                    com.fenlerel.view.textservice.SuggestionsInfo si = sis[i];
                    int len = (si.getSuggestionsCount()>=0?si.getSuggestionsCount():0);
                    String [] sugg = new String[len];

                    for(int j=0;j<len;j++)
                        sugg[j] = si.getSuggestionAt(j);

                    results[i] = new SuggestionsInfo(
                        si.getSuggestionsAttributes(),
                        sugg,
                        si.getCookie(),
                        si.getSequence()
                    );
                }

                return results;
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public SentenceSuggestionsInfo[] onGetSentenceSuggestionsMultiple(TextInfo[] textInfos, int suggestionsLimit) {
            if(!spellCheckEnabled) {
                return new SentenceSuggestionsInfo[0];
            } else {

                com.fenlerel.view.textservice.TextInfo[] tis =
                        new com.fenlerel.view.textservice.TextInfo[textInfos.length];

                for(int i=0;i<textInfos.length;i++)
                    tis[i] = new com.fenlerel.view.textservice.TextInfo(
                            textInfos[i].getText(),
                            textInfos[i].getCookie(),
                            textInfos[i].getSequence());

                com.fenlerel.view.textservice.SentenceSuggestionsInfo[] sis =
                        getChecker().getSentenceSuggestions(tis, suggestionsLimit);

                SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[sis.length];

                for(int i=0;i<sis.length;i++) {

                    com.fenlerel.view.textservice.SentenceSuggestionsInfo si = sis[i];
                    // The suggestions, offsets and lengths arrays all have the clamped count, so
                    // index j describes the same word in all three.
                    SuggestionsInfo[] suggs = new SuggestionsInfo[(si.getSuggestionsCount()>=0)?si.getSuggestionsCount():0];
                    int[] offsets = new int[suggs.length];
                    int[] lens = new int[suggs.length];

                    for(int j=0;j<suggs.length;j++) {
                        // The offset and length locate word j within the sentence text passed in.
                        offsets[j] = si.getOffsetAt(j);
                        lens[j] = si.getLengthAt(j);
                        suggs[j] = toSuggestionsInfo(si.getSuggestionsInfoAt(j));
                    }

                    results[i] = new SentenceSuggestionsInfo(
                            suggs,
                            offsets,
                            lens
                    );
                }
                return results;
            }
        }

        @SuppressLint("NewApi")
        SuggestionsInfo toSuggestionsInfo(com.fenlerel.view.textservice.SuggestionsInfo si) {
            int len = (si.getSuggestionsCount()>=0?si.getSuggestionsCount():0);
            String [] sugg = null;

            if(len > 0) {
                sugg = new String[len];

                for(int i=0;i<sugg.length;i++)
                    sugg[i] = si.getSuggestionAt(i);
            }

            return new SuggestionsInfo(
                    si.getSuggestionsAttributes(),
                    sugg,
                    si.getCookie(),
                    si.getSequence()
            );
        }
    }
}
