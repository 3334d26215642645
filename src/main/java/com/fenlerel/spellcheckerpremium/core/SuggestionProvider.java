package com.fenlerel.spellcheckerpremium.core;

import android.text.TextUtils;

import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits sentences into words and queries a {@link SuggestionCallback} for suggestions
 * for each word.
 */
public class SuggestionProvider {

    public interface SuggestionCallback {

        /**
         * getSuggestions passes its own suggestionsLimit on.
         */
        public SuggestionsInfo onGetSuggestions(TextInfo word, int suggestionsLimit);
    }

    SuggestionCallback callback;

    /**
     * Volatile so that the double-checked initialization below publishes a fully built splitter.
     */
    private volatile SentenceBuilder splitter;
    private final static String TAG = SuggestionProvider.class.getSimpleName();
    private String locale;

    public SuggestionProvider(String locale, SuggestionCallback cb) {
        super();
        this.locale = locale;
        callback = cb;
    }

    public SuggestionsInfo[] getSuggestions(TextInfo[] textInfos,
                                            int suggestionsLimit,
                                            boolean sequentialWords) {
        // There is one result per input, in the same order. The callback must never return null,
        // since its result is mutated right after.
        SuggestionsInfo result[] = new SuggestionsInfo[textInfos.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = callback.onGetSuggestions(textInfos[i], suggestionsLimit);

            // copy the request's cookie and sequence to the result
            result[i].setCookieAndSequence(
                    textInfos[i].getCookie(),
                    textInfos[i].getSequence());
        }

        return result;
    }

    public SentenceSuggestionsInfo[] getSentenceSuggestions(TextInfo[] textInfo,
                                                            int suggestionsLimit) {
        if (textInfo == null || textInfo.length == 0) {
            return SentenceBuilder.EMPTY;
        }

        // get or build a sentence splitter for the current locale
        if (splitter == null) {
            synchronized (this) {
                if (splitter == null) {
                    String orgLocale = getLocale();
                    // An empty locale leaves splitter null, so every call returns EMPTY and
                    // initialization is retried on the next call.
                    if (!TextUtils.isEmpty(orgLocale)) {
                        splitter = new SentenceBuilder(new Locale(orgLocale));
                    }
                }
            }
        }

        // this can happen if splitter could not be initialized
        if (splitter == null) {
            return SentenceBuilder.EMPTY;
        }

        // for each TextInfo provided by the platform, create an intermediary SplitResult
        // containing WordSpan objects that we'll use to query for words inside the sentence
        final SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[textInfo.length];
        for (int i = 0; i < results.length; i++) {
            // A null TextInfo yields a split with null info, which buildResult turns into an empty
            // sentence result.
            final SentenceBuilder.SplitResult split = splitter.splitSentence(textInfo[i]);

            // for all the words on the sentence, add results to the list
            final ArrayList<SentenceBuilder.WordSpan> spans = split.words;
            final TextInfo[] words = new TextInfo[spans.size()];
            for (int j = 0; j < words.length; j++) {
                words[j] = spans.get(j).info;
            }

            // convert TextInfo objects to suggestions
            final SuggestionsInfo[] suggestions = getSuggestions(words, suggestionsLimit, true);
            // Suggestions are matched back to words by sequence, which is each word's hashCode.
            results[i] = SentenceBuilder.buildResult(split, suggestions);
        }

        return results;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Splits sequences into words using a {@link WordIterator}.
     */
    private static class SentenceBuilder {
        public static final SentenceSuggestionsInfo[] EMPTY = new SentenceSuggestionsInfo[0];

        private final WordIterator wordIterator;

        public SentenceBuilder(Locale locale) {
            wordIterator = new WordIterator(locale);
        }

        /**
         * The window covers the whole sequence, so offsets are relative to its text. Equal words
         * get the same sequence and therefore share one match in buildResult. Synchronized, since
         * every call moves the one word iterator.
         */
        private synchronized SplitResult splitSentence(TextInfo sequence) {
            SplitResult origin;
            if (sequence != null) {
                final WordIterator it = wordIterator;

                // extract sequence context
                final CharSequence str = sequence.getText();
                final int cookie = sequence.getCookie();
                final int end = str.length();

                final ArrayList<WordSpan> wordlist = new ArrayList<WordSpan>();

                // compute split
                it.setWindow(str, 0, str.length());
                int last = 0;
                // following gives the end of the next word and preceding the start of that same
                // word; the loop stops when no word end is left.
                int next = it.following(last);
                int current = it.preceding(next);

                while (current <= end && next != BreakIterator.DONE && current != BreakIterator.DONE) {
                    // do not permit empty tokens
                    if (next >= 0 && next > current) {
                        final String word = str.subSequence(current, next).toString();
                        TextInfo info = new TextInfo(
                                word,
                                cookie,
                                word.hashCode());
                        wordlist.add(new WordSpan(info, current, next));
                    }
                    last = next;
                    next = it.following(last);
                    if (next == BreakIterator.DONE) {
                        break;
                    }
                    current = it.preceding(next);
                }
                origin = new SplitResult(sequence, wordlist);
            } else {
                origin = new SplitResult(sequence, new ArrayList<WordSpan>());
            }

            return origin;
        }

        public static class SplitResult {

            final TextInfo info;
            final ArrayList<WordSpan> words;
            /**
             * Fixed at construction; later changes to words are not reflected.
             */
            final int wordCount;

            public SplitResult(TextInfo info, ArrayList<WordSpan> words) {
                super();
                this.info = info;
                this.words = words;
                wordCount = words.size();
            }
        }

        public static class WordSpan {

            public final TextInfo info;
            public final int start;
            public final int mLength;

            public WordSpan(TextInfo info, int start, int end) {
                super();
                this.info = info;
                this.start = start;
                // For example, start 4 and end 9 give mLength 5.
                mLength = end - start;
            }
        }

        /**
         * A single shared instance is used for every unmatched word in every result.
         */
        private static final SuggestionsInfo EMPTY_SUGGESTION = new SuggestionsInfo(0,
                new String[0]);

        public static SentenceSuggestionsInfo buildResult(SplitResult split,
                SuggestionsInfo[] input) {
            if (input == null) {
                input = new SuggestionsInfo[0];
            }
            if (split == null || split.info == null) {
                return new SentenceSuggestionsInfo(new SuggestionsInfo[0],
                        new int[0],
                        new int[0]);
            }
            final int cookie = split.info.getCookie();
            final int sequence = split.info.getSequence();
            final SuggestionsInfo[] suggestions = new SuggestionsInfo[split.wordCount];

            final int[] offsets = new int[split.wordCount];
            final int[] lengths = new int[split.wordCount];

            // we'll form the resulting sentence in the same order as the words
            for (int i = 0; i < split.wordCount; ++i) {
                final SentenceBuilder.WordSpan word = split.words.get(i);
                // find the suggestion whose sequence matches the word's
                SuggestionsInfo match = null;
                for (int j = 0; j < input.length; ++j) {
                    final SuggestionsInfo current = input[j];
                    // The matched SuggestionsInfo is mutated in place with the sentence's cookie
                    // and sequence. The search is linear in input for each word.
                    if (current != null && current.getSequence() == word.info.getSequence()) {
                        // found it, no need to keep looking
                        match = current;
                        // copy the sentence's cookie and sequence
                        match.setCookieAndSequence(cookie, sequence);
                        break;
                    }
                }
                // set offset
                offsets[i] = word.start;
                lengths[i] = word.mLength;

                // default to EMPTY if no match
                suggestions[i] = match != null ? match : EMPTY_SUGGESTION;
            }
            return new SentenceSuggestionsInfo(
                    suggestions,
                    offsets,
                    lengths);
        }
    }
}
