/*
 * A non-word token for space text; Token.tokenize makes one for each space character.
 */
package com.fenlerel.inputmethod.predictive.context;

public class SpaceToken extends Token {

    public SpaceToken(String text) {
        super(text, false);
    }
}
