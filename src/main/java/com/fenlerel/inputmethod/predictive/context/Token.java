/*
 * Splits typed text into tokens in one left-to-right pass, checking each character against the
 * Language's space and punctuation patterns. Any other characters run together up to the next
 * space or punctuation, and only such runs are tested against the acceptable-words pattern, so the
 * word flag is decided once per run.
 */
package com.fenlerel.inputmethod.predictive.context;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of typed text: a word, a space ({@link SpaceToken}), or anything else. Joining the
 * texts of all tokens of a string gives the string back. Where punctuation touches the word
 * before it, an empty {@link SymbolToken} stands between the two.
 */
public class Token {

    private final String text;
    private final boolean word;

    public Token(String text, boolean word) {
        this.text = text;
        this.word = word;
    }

    public boolean isWord() {
        return word;
    }

    public String getText() {
        return text;
    }

    /**
     * Example: "hi, you" gives "hi" (a word if accepted), a SymbolToken, ",", a SpaceToken " " and
     * "you"; an empty string gives an empty list.
     */
    public static List<Token> tokenize(String text, Language language) {
        List<Token> tokens = new ArrayList<Token>();
        int start = 0;
        while (start < text.length()) {
            String character = text.substring(start, start + 1);
            int end = start + 1;
            if (language.spaceSplitPattern.matcher(character).matches()) {
                tokens.add(new SpaceToken(character));
            } else if (language.punctuationPattern.matcher(character).matches()) {
                // Only a word directly before gets the empty marker, so "a,," yields one
                // SymbolToken, and a comma after a space yields none.
                if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).isWord()) {
                    tokens.add(new SymbolToken());
                }
                tokens.add(new Token(character, false));
            } else {
                // a run up to the next space or punctuation; a word if the language accepts it whole
                while (end < text.length()
                        && !language.spaceSplitPattern.matcher(text.substring(end, end + 1)).matches()
                        && !language.punctuationPattern.matcher(text.substring(end, end + 1)).matches()) {
                    end++;
                }
                String run = text.substring(start, end);
                tokens.add(new Token(run, language.getAcceptableWordsPattern().matcher(run).matches()));
            }
            // end is start + 1 for single characters and the run's end otherwise, so each
            // character is consumed exactly once.
            start = end;
        }
        return tokens;
    }
}
