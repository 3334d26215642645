package com.fenlerel.spellcheckerpremium.core;

/**
 * Class used to encode/decode the scoring system values and to handle the
 * score tracker.
 *
 * A score byte holds the length in its low 4 bits, the type in bits 4-5
 * and the flag in bits 6-7.
 */
public class ScoreCodec {
    private final static String TAG = ScoreCodec.class.getSimpleName();

    private ScoreCodec() {
    }

    /**
     * Holder class for the static score lookup table.
     */
    private static class ScoreTable {

        /**
         * Score lookup table: one row per level, one column per length.
         */
        public static final int[][] SCORES = new int[3][16];
        static {
            // loop over rows
            for (int i = 0; i < SCORES.length; ++i) {
                // each row uses its own base
                double base = 0;
                switch (i) {
                    case 0:
                        base = 31.75;
                        break;
                    case 1:
                        base = 63.5;
                        break;
                    default:
                        base = 127;
                }
                // loop over columns, the last column stays zero
                for (int j = 0; j < SCORES[i].length - 1; ++j) {
                    // The exponent is j/8, so SCORES[i][j] = base^(1 + j/8), clamped to 0..127.
                    // Row 0: j=0 gives 31, j=1 gives 48, j=8 gives 127.
                    final double points = Math.pow(base, j / 8D) * base;
                    SCORES[i][j] = Math.min(127, Math.max(0, (int) points));
                }
            }
        }
    }

    /**
     * Holds the score to be allocated to the next occurrence of an item
     * and the time of the last update.
     */
    static public class ScoreTracker {
        long lastUpdate;

        private byte score;

        /**
         * Records the time of the update.
         */
        private void touch() {
            lastUpdate = System.currentTimeMillis();
        }

        /**
         * Starting from 0, calls return -1 three times, then 31, 31, 31, 63, 63, 63, 63, 127, and
         * 127 from then on.
         */
        public int advanceScore() {
            touch();
            score = nextScore(score, false);
            return ScoreCodec.getScore(score);
        }
    }

    /**
     * Returns the length bits of a score.
     *
     * @param score
     *            the given score
     * @return the low 4 bits
     */
    static int getLengthBits(byte score) {
        return (score) & 0xf;
    }

    /**
     * Returns the type bits of a score.
     *
     * @param score
     *            the given score
     * @return the adaptor type
     */
    static int getTypeBits(byte score) {
        // The byte is signed and >> sign-extends, but & 3 keeps only the two bits.
        return (score >> 4) & 3;
    }

    /**
     * Returns the flag bits of a score.
     *
     * @param score
     *            the given score
     * @return the flag (level)
     */
    static int getFlagBits(byte score) {
        return (score >> 6) & 3;
    }

    /**
     * Looks up the int score for the given parts of a score byte.
     *
     * @param lengthBits
     *            the length bits
     * @param adaptorTypeBits
     *            the type bits
     * @param flagBits
     *            the flag bits
     * @return -1 if flag bits are zero or the score on success
     */
    private static int lookupScore(final int lengthBits, int adaptorTypeBits, final int flagBits) {
        int score;
        // Flag 0 means no score yet and maps to -1.
        if (flagBits <= 0) {
            score = -1;
        } else {
            // type 3 uses the row one level above the flag
            if (adaptorTypeBits == 3) {
                adaptorTypeBits = flagBits + 1;
            } else {
                adaptorTypeBits = flagBits;
            }
            // getLengthBits yields at most 15, which keeps l inside the 16 columns.
            final int l = Math.min(0x7F, Math.max(0, lengthBits));
            final int a = Math.min(0x3, Math.max(0, adaptorTypeBits));
            score = ScoreTable.SCORES[a - 1][l];
        }

        return score;
    }

    /**
     * Creates a score byte.
     * Length is clamped to 0-127, type and flag to 0-3.
     *
     * @param length
     *            the word's length
     * @param adaptor
     *            the type
     * @param flag
     *            the flag (level)
     * @return a byte encoding
     */
    static byte packScore(final int length, final int adaptor, final int flag) {
        final int l = Math.min(0x7F, Math.max(0, length));
        final int a = Math.min(0x03, Math.max(0, adaptor));
        final int f = Math.min(0x03, Math.max(0, flag));
        return (byte) (l | a << 4 | f << 6);
    }

    /**
     * Decodes an input byte to its corresponding int score
     *
     * @param score
     *            the input byte
     * @return an int score
     */
    public static int getScore(byte score) {
        return lookupScore(getLengthBits(score), getTypeBits(score), getFlagBits(score));
    }

    /**
     * Returns the next score in the sequence: the type is advanced, or the flag is
     * advanced and the type reset when the type is exhausted (or when appended is set
     * and the flag is zero).
     *
     * @param score the score to iterate from
     * @param appended true to advance the flag when it is zero
     * @return the next score in the series
     */
    public static byte nextScore(byte score, boolean appended) {
        final int length = getLengthBits(score);
        int type = getTypeBits(score);
        int flag = getFlagBits(score);
        // When the flag reaches 3 it stays there (packScore clamps it), and the type keeps cycling
        // 0..3.
        if ((length == 0 && type >= 3) || (appended && flag == 0)) {
            flag++;
            type = 0;
        } else {
            type++;
        }
        return packScore(0, type, flag);
    }
}
