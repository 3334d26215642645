/*
 * Finds word boundaries in a copy of the text around a requested range, stored with a margin.
 * Callers pass and get back offsets in the full text; following and preceding subtract and add
 * offset to convert. A boundary counts only if it sits next to a letter or digit, so spaces and
 * punctuation never start or end words. setWindow must be called before either lookup.
 */
package com.fenlerel.spellcheckerpremium.core;

import android.util.Log;

import java.util.Locale;

/**
 * Iterates over word boundaries in a window of text using a {@link java.text.BreakIterator}.
 * Only boundaries next to letters or digits count as word starts or ends.
 */
public class WordIterator {

    private java.text.BreakIterator breakIterator;
    private String text;
    private int offset;

    public WordIterator() {
        this(Locale.getDefault());
    }

    public WordIterator(Locale locale) {
        breakIterator = java.text.BreakIterator.getWordInstance(locale);
    }

    /**
     * The range is widened by 50 characters each side and clipped to the text. For example, length
     * 200 with start 100, end 120 keeps characters 50 to 170 and sets offset to 50.
     */
    public void setWindow(CharSequence text, int start, int end) {
        final int WINDOW = 50;
        this.offset = Math.max(0, start - WINDOW);
        end = Math.min(text.length(), end + WINDOW);

        final CharSequence win = text.subSequence(this.offset, end);
        this.text = win.toString();
        breakIterator.setText(this.text);
    }

    /**
     * Skips boundaries that do not end a word. In "hi there", following(0) returns 2, and
     * following(2) skips 3 (after the space) and returns 8. It returns -1 when no word end
     * remains.
     */
    public int following(int offset) {
        int ret = -1;
        offset -= this.offset;
        while (true) {
            try {
                offset = breakIterator.following(offset);
            } catch (IllegalArgumentException e) {
                Log.d("WordIterator", "BreakIterator exception: " + e);
                offset = -1;
            }
            if (offset == -1) {
                break;
            } else if (isWordEnd(offset)) {
                ret = this.offset + offset;
                break;
            }
        }

        return ret;
    }

    /**
     * Throws IllegalArgumentException through checkOffset when the offset falls outside the
     * window. In "hi there", preceding(8) is a word end, so the previous boundary 3 is returned.
     * An offset touching neither a word start nor a word end returns -1.
     */
    public int preceding(int offset) {
        int ret = -1;
        offset -= this.offset;
        if (offset != -1) {
            checkOffset(offset);
            // Where one word ends and the next starts, offset is taken as the end of the first.
            if (isWordStart(offset) && !isWordEnd(offset)) {
                if (!breakIterator.isBoundary(offset)) {
                    ret = this.offset + breakIterator.preceding(offset);
                } else {
                    ret = this.offset + offset;
                }
            } else if (isWordEnd(offset)) {
                ret = this.offset + breakIterator.preceding(offset);
            }
        }
        return ret;
    }

    private boolean isWordEnd(int offset) {
        return offset >= 1 && offset <= text.length()
                && Character.isLetterOrDigit(text.codePointBefore(offset));
    }

    private boolean isWordStart(int offset) {
        return offset >= 0 && offset < text.length()
                && Character.isLetterOrDigit(text.codePointAt(offset));
    }

    private void checkOffset(int offset) {
        if (offset < 0 || offset > text.length()) {
            throw new IllegalArgumentException("Invalid offset: " + (this.offset + offset)
                    + ". Valid range is [" + this.offset + ", "
                    + (this.offset + text.length())
                    + "]");
        }
    }
}
