/*
 * Token.tokenize inserts one only where punctuation directly follows a word token.
 */
package com.fenlerel.inputmethod.predictive.context;

/**
 * Holds no text: it marks the place where punctuation touches the word before it.
 */
public class SymbolToken extends Token {

    public SymbolToken() {
        super("", false);
    }
}
