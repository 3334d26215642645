/*
 * Defines a fixed table of languages, each holding the character sets that decide which characters
 * form words, which characters split text and which count as punctuation, plus a locale. The
 * constructor turns those strings into compiled regular expressions once per constant. A static
 * block then replaces UNKNOWN's word pattern with one built from every constant's alphabet; this
 * can only happen after all constants exist. Lookup goes through findByLocaleName or findByLocale,
 * which compare locales exactly, then by language alone, and throw a checked exception when
 * nothing fits. Callers read the patterns from public fields or through getAcceptableWordsPattern.
 */
package com.fenlerel.inputmethod.predictive.context;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

/**
 * Each constant passes seven strings in a fixed order: alphabet, one-letter words, word
 * separators, punctuation, non-breaking punctuation, hyphen characters and a locale code. Only the
 * constructor's parameter order ties them together, so two swapped arguments still compile and
 * produce the wrong patterns.
 */
public enum Language {

    /**
     * Alphabets list upper and lower case explicitly because the word pattern matches characters
     * literally, with no case folding. A literal space and, in some entries, an apostrophe sit
     * inside the alphabet, so they count as word characters. One-letter words are given in lower
     * case only, because the constructor adds the upper-case form.
     */
    AFRIKAANS("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c2\u00c8\u00c9\u00ca\u00cb\u00ce\u00cf\u00d4\u00d6\u00db'\u2019 abcdefghijklmnopqrstuvwxyz\u00e1\u00e2\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef\u00f4\u00f6\u00fb",
            "a\u00e0\u00e8mosuvx",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "af"),

    /**
     * Unlike the entries built on a–z, this alphabet holds no space, so a word run cannot cross
     * one. Characters that repeat within the string change nothing inside a character class. Its
     * non-breaking punctuation adds an escaped character before the comma.
     */
    ARABIC("\u0621\u0622\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0670",
            "\u0648\u0648",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u060c\u061f", // punctuation characters
            "\u060c,",
            "-",
            "ar"),

    BULGARIAN("\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044c\u044e\u044f\u0430\u0300\u0450\u00f2\u045d \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042e\u042f",
            "\u0430\u0435\u0438\u0432\u0441\u0443\u044f\u043e\u045d",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "bg"),

    BOSNIAN("abcdefghijklmnopqrstuvwxyz\u010d\u0107\u0111\u0161\u017e ABCDEFGHIJKLMNOPQRSTUVWXYZ\u010c\u0106\u0110\u0160\u017d",
            "ouais",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "bs"),

    CATALAN("abcdefghijklmn\u00f1opqrstuvwxyz\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc' ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00da\u00dc",
            "aiou",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u00a1\u00bf", // punctuation characters
            ",",
            "-",
            "ca"),

    CZECH("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz \u00c1\u00c9\u00cd\u00d3\u00da\u00dd\u00e1\u00e9\u00ed\u00f3\u00fa\u00fd\u010c\u010d\u010e\u010f\u011a\u011b\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u016e\u016f\u017d\u017e",
            "aikorsuvxz",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "cs"),

    DANISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c5\u00c6\u00d8\u00e5\u00e6\u00f8",
            "\u00f8\u00e5",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "da"),

    /**
     * An empty one-letter string makes the constructor take the plain two-or-more branch, so no
     * single letter is accepted as a word for this constant.
     */
    GERMAN("abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00df' ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc\u1e9e",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "de"),

    GREEK("\u00b5\u0345\u0386\u0388\u0389\u038a\u038c\u038e\u038f\u0390\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9\u03aa\u03ab \u03ac\u03ad\u03ae\u03af\u03b0\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c2\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\u03ca\u03cb\u03cc\u03cd\u03ce\u03d0\u03d1\u03d5\u03d6\u03f0\u03f1\u03f4\u03f5\u1fbe\u1fd3\u1fe3\u2126\u03b9\u0308\u0301\u03c5\u0308\u0301",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "el"),

    /**
     * With "ai" the word pattern is a run of two or more alphabet characters, or exactly one of a,
     * i, A, I. So "I" and "a" pass on their own, "ok" passes as a run, and "x" alone fails both
     * alternatives.
     */
    ENGLISH("abcdefghijklmnopqrstuvwxyz' ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            "ai",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "en"),

    SPANISH("abcdefghijklmn\u00f1opqrstuvwxyz\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00da\u00dc",
            "aeyo",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u00a1\u00bf", // punctuation characters
            ",",
            "-",
            "es"),

    ESTONIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d5\u00d6\u00dc\u0160\u017d abcdefghijklmnopqrstuvwxyz\u00e4\u00f5\u00f6\u00fc\u0161\u017e",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "et"),

    FARSI("\u0621\u0622\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0670\u067e\u0686\u0698\u06af",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "fa"),

    FINNISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c4\u00c5\u00d6\u00e4\u00e5\u00f6\u0160\u0161\u017d\u017e",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "fi"),

    FAROESE("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c6\u00cd\u00d0\u00d3\u00d8\u00d6\u0150\u00da\u00dd abcdefghijklmnopqrstuvwxyz\u00e1\u00e6\u00ed\u00f0\u00f3\u00f8\u00f6\u0151\u00fa\u00fd",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "fo"),

    FRENCH("abcdefghijklmnopqrstuvwxyz\u00e0\u00e2\u00e6\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u0153\u00f9\u00fb\u00fc\u0178' ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c2\u00c6\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00cf\u00d4\u0152\u00d9\u00db\u00dc\u0178",
            "a\u00e0dlsty",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "fr"),

    IRISH_GAELIC("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00da abcdefghijklmnopqrstuvwxyz\u00e1\u00e9\u00ed\u00f3\u00fa",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ga"),

    HEBREW("\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05da\u05db\u05dc\u05dd\u05de\u05df\u05e0\u05e1\u05e2\u05e3\u05e4\u05e5\u05e6\u05e7\u05e8\u05e9\u05ea\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05bb\u05bc\u05bd\u05be\u05bf\u05c1\u05c2\u05c4\u05f3\u05f4",
            "\u05d4",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "he"),

    HINDI("\u0901\u0902\u0903\u0905\u0906\u0907\u0908\u0909\u090a\u090b\u090c\u090d\u090e\u090f\u0910\u0911\u0912\u0913\u0914\u0915\u0916\u0917\u0918\u0919\u091a\u091b\u091c\u091d\u091e\u091f\u0920\u0921\u0922\u0923\u0924\u0925\u0926\u0927\u0928\u0929\u092a\u092b\u092c\u092d\u092e\u092f\u0930\u0931\u0932\u0933\u0934\u0935\u0936\u0937\u0938\u0939\u093c\u093d\u093e\u093f\u0940\u0941\u0942\u0943\u0944\u0945\u0946\u0947\u0948\u0949\u094a\u094b\u094c\u094d\u0950\u0951\u0952\u0953\u0954\u0958\u0959\u095a\u095b\u095c\u095d\u095e\u095f\u0960\u0961\u0962\u0963\u0964\u0965",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u0964\u0970", // punctuation characters
            ",\u0970",
            "-",
            "hi"),

    CROATIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u0106\u0107\u010c\u010d\u0110\u0111\u0160\u0161\u017d\u017e",
            "eikosu",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "hr"),

    HUNGARIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00d6\u0150\u00da\u00dc\u0170 abcdefghijklmnopqrstuvwxyz\u00e1\u00e9\u00ed\u00f3\u00f6\u0151\u00fa\u00fc\u0171",
            "ae\u00f3\u0151s",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "hu"),

    INDONESIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "id"),

    ICELANDIC("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c6\u00c9\u00cd\u00d0\u00d3\u00d6\u00da\u00dd\u00de abcdefghijklmnopqrstuvwxyz\u00e1\u00e6\u00e9\u00ed\u00f0\u00f3\u00f6\u00fa\u00fd\u00fe",
            "\u00e1\u00ed",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "is"),

    ITALIAN("abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e9\u00e8\u00ec\u00ed\u00ee\u00f2\u00f3\u00f9\u00fa' ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c9\u00c8\u00cc\u00cd\u00ce\u00d2\u00d3\u00d9\u00da",
            "\u00e8eaiol",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "it"),

    KOREAN("\u1100\u1101\u1102\u1103\u1104\u1105\u1106\u1107\u1108\u1109\u110a\u110b\u110c\u110d\u110e\u110f\u1110\u1111\u1112\u1161\u1162\u1163\u1164\u1165\u1166\u1167\u1168\u1169\u116a\u116b\u116c\u116d\u116e\u116f\u1170\u1171\u1172\u1173\u1174\u1175\u11a8\u11a9\u11aa\u11ab\u11ac\u11ad\u11ae\u11af\u11b0\u11b1\u11b2\u11b3\u11b4\u11b5\u11b6\u11b7\u11b8\u11b9\u11ba\u11bb\u11bc\u11bd\u11be\u11bf\u11c0\u11c1\u11c2\u318d\u318e\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314e\u3132\u3138\u3143\u3146\u3149\u3133\u3135\u3136\u313a\u313b\u313c\u313d\u313e\u313f\u3140\u3144\u314f\u3153\u3157\u315c\u3161\u3163\u3151\u3155\u315b\u3160\u3150\u3152\u3154\u3156\u3162\u3158\u3159\u315a\u315d\u315e\u315f\u318d\u318e",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ko"),

    /**
     * Inside a character class every char counts on its own, so multi-char sequences in this
     * alphabet, such as an "i" followed by escaped marks, add each of their chars separately
     * rather than as a unit.
     */
    LITHUANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0104\u010c\u0116\u0118\u012e\u0160\u016a\u0172\u017d\u00c0\u00c1\u00c3\u00c8\u00c9\u00cc\u00cd\u00d1\u00d2\u00d3\u00d5\u00d9\u00da\u0128\u0168\u1ebc abcdefghijklmnopqrstuvwxyz\u0105\u010d\u0117\u0119\u012f\u0161\u016b\u0173\u017e\u00e0\u00e1\u00e3\u00e8\u00e9\u00ec\u00ed\u00f1\u00f2\u00f3\u00f5\u00f9\u00fa\u0129\u0169\u1ebdi\u0307\u0300i\u0307\u0301i\u0307\u0303j\u0303j\u0307\u0303l\u0303m\u0303r\u0303\u0105\u0301\u0105\u0303\u0117\u0301\u0117\u0303\u0119\u0301\u0119\u0303\u012f\u0301\u012f\u0303\u012f\u0307\u0301\u012f\u0307\u0303\u016b\u0301\u016b\u0303\u0173\u0301\u0173\u0303",
            "\u012fo",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "lt"),

    LATVIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u0100\u0101\u010c\u010d\u0112\u0113\u0122\u0123\u012a\u012b\u0136\u0137\u013b\u013c\u0145\u0146\u0160\u0161\u016a\u016b\u017d\u017e",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "lv"),

    MACEDONIAN("\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0403\u0405\u0408\u0409\u040a\u040c\u040f\u0400\u040d \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0453\u0455\u0458\u0459\u045a\u045c\u045f\u0450\u045d\u00e9",
            "\u0430\u0435\u0438\u0443\u043e\u045d",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "mk"),

    MALAY("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz",
            "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ms"),

    NORWEGIAN_BOKMAL("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c0\u00c5\u00c6\u00c9\u00d2\u00d3\u00d4\u00d8\u00e0\u00e5\u00e6\u00e9\u00f2\u00f3\u00f4\u00f8",
            "\u00e5i",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "nb"),

    DUTCH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c1\u00c4\u00c9\u00cb\u00cd\u00cf\u00d3\u00d6\u00da\u00dc\u00e1\u00e4\u00e9\u00eb\u00ed\u00ef\u00f3\u00f6\u00fa\u00fc",
            "s",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "nl"),

    POLISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00d3\u00f3\u0104\u0105\u0106\u0107\u0118\u0119\u0141\u0142\u0143\u0144\u015a\u015b\u0179\u017a\u017b\u017c",
            "izwoau",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "pl"),

    PORTUGUESE("abcdefghijklmnopqrstuvwxyz\u00e1\u00e2\u00e3\u00e0\u00e7\u00e9\u00ea\u00ed\u00f3\u00f4\u00f5\u00fa ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c2\u00c3\u00c0\u00c7\u00c9\u00ca\u00cd\u00d3\u00d4\u00d5\u00da",
            "ae\u00e9o\u00f3",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "pt"),

    ROMANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c2\u00ce\u0102\u0218\u021a\u00c1\u00d3 abcdefghijklmnopqrstuvwxyz\u00e2\u00ee\u0103\u0219\u021b\u00e1\u00f3",
            "aeio",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ro"),

    RUSSIAN("\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f \u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f",
            "\u0430\u0431\u0432\u0436\u0438\u043a\u043e\u0441\u0443\u044f",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ru"),

    SLOVAK("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c4\u00c9\u00cd\u00d3\u00d4\u00da\u00dd\u010c\u010e\u0139\u013d\u0147\u0154\u0160\u0164\u017d abcdefghijklmnopqrstuvwxyz\u00e1\u00e4\u00e9\u00ed\u00f3\u00f4\u00fa\u00fd\u010d\u010f\u013a\u013e\u0148\u0155\u0161\u0165\u017e",
            "vozksuai",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "sk"),

    SLOVENIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u010c\u010d\u0160\u0161\u017d\u017e",
            "vozksuai",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "sl"),

    ALBANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00cb' abcdefghijklmnopqrstuvxyz\u00e7\u00eb",
            "ie",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "sq"),

    /**
     * Besides its escaped characters, this alphabet also contains the plain letters a–z and A–Z.
     * Its one-letter words likewise end in the ASCII letters "ouais".
     */
    SERBIAN("\u0402\u0408\u0409\u040a\u040b\u040f\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428 \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0452\u0458\u0459\u045a\u045b\u045fabcdefghijklmnopqrstuvwxyz\u010d\u0107\u0111\u0161\u017e ABCDEFGHIJKLMNOPQRSTUVWXYZ\u010c\u0106\u0110\u0160\u017d",
            "\u043e\u0443\u0430\u0438\u0441ouais",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "sr"),

    SWEDISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c0\u00c4\u00c5\u00c9\u00d6\u00e0\u00e4\u00e5\u00e9\u00f6",
            "\u00e5\u00f6i",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "sv"),

    TAMIL("\u0b82\u0b83\u0b85\u0b86\u0b87\u0b88\u0b89\u0b8a\u0b8e\u0b8f\u0b90\u0b92\u0b93\u0b94\u0b95\u0b99\u0b9a\u0b9c\u0b9e\u0b9f\u0ba3\u0ba4\u0ba8\u0ba9\u0baa\u0bae\u0baf\u0bb0\u0bb1\u0bb2\u0bb3\u0bb4\u0bb5\u0bb6\u0bb7\u0bb8\u0bb9\u0bbe\u0bbf\u0bc0\u0bc1\u0bc2\u0bc6\u0bc7\u0bc8\u0bca\u0bcb\u0bcc\u0bcd\u0bd0\u0bd7\u0be6\u0be7\u0be8\u0be9\u0bea\u0beb\u0bec\u0bed\u0bee\u0bef\u0bf0\u0bf1\u0bf2\u0bf3\u0bf4\u0bf5\u0bf6\u0bf7\u0bf8\u0bf9\u0bfa\u0b95\u0bcd\u0b99\u0bcd\u0b9a\u0bcd\u0b9f\u0bcd\u0ba3\u0bcd\u0ba4\u0ba8\u0bcd\u0baa\u0bcd\u0bae\u0bcd\u0baf\u0bcd\u0bb0\u0bcd\u0bb2\u0bcd\u0bb5\u0bcd\u0bb4\u0bcd\u0bb3\u0bcd\u0bb1\u0bcd\u0ba9\u0bcd\u0bb6\u0bcd\u0b9c\u0bcd\u0bb7\u0bcd\u0bb8\u0bcd\u0bb9\u0bcd\u0b95\u0bcd\u0bb7\u0bcd\u0b85\u0b86\u0b87\u0b88\u0b89\u0b8a\u0b8e\u0b8f\u0b90\u0b92\u0b93\u0b94",
            "\u0b88\u0ba4\u0ba8\u0baa\u0bae\u0bbe\u0ba4\u0bbe\u0bb5\u0bbe\u0bc8\u0ba4\u0bc8\u0bae\u0bc8\u0baa\u0bc8\u0b95\u0baa",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "ta"),

    /**
     * One-letter words are upper-cased with this constant's parsed locale, so "o" yields the class
     * o, O.
     */
    TURKISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz\u00c7\u00d6\u00dc\u00e7\u00f6\u00fc\u011e\u011f\u0130\u0131\u015e\u015fi\u0307",
            "o",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021", // punctuation characters
            ",",
            "-",
            "tr"),

    UKRAINIAN("\u0430\u0431\u0432\u0433\u0491\u0434\u0435\u0454\u0436\u0437\u0438\u0456\u0457\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044c\u044e\u044f' \u0410\u0411\u0412\u0413\u0490\u0414\u0415\u0404\u0416\u0417\u0418\u0406\u0407\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042c\u042e\u042f",
            "\u0430\u0456\u0439\u043e\u0443\u0432\u0437\u0436\u0431\u0454",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "uk"),

    VIETNAMESE("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c8\u00c9\u00ca\u00cc\u00cd\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00dd\u0102\u0110\u0128\u0168\u01a0\u01af\u1ea0\u1ea2\u1ea4\u1ea6\u1ea8\u1eaa\u1eac\u1eae\u1eb0\u1eb2\u1eb4\u1eb6\u1eb8\u1eba\u1ebc\u1ebe\u1ec0\u1ec2\u1ec4\u1ec6\u1ec8\u1eca\u1ecc\u1ece\u1ed0\u1ed2\u1ed4\u1ed6\u1ed8\u1eda\u1edc\u1ede\u1ee0\u1ee2\u1ee4\u1ee6\u1ee8\u1eea\u1eec\u1eee\u1ef0\u1ef2\u1ef4\u1ef6\u1ef8 abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e2\u00e3\u00e8\u00e9\u00ea\u00ec\u00ed\u00f2\u00f3\u00f4\u00f5\u00f9\u00fa\u00fd\u0103\u0111\u0129\u0169\u01a1\u01b0\u1ea1\u1ea3\u1ea5\u1ea7\u1ea9\u1eab\u1ead\u1eaf\u1eb1\u1eb3\u1eb5\u1eb7\u1eb9\u1ebb\u1ebd\u1ebf\u1ec1\u1ec3\u1ec5\u1ec7\u1ec9\u1ecb\u1ecd\u1ecf\u1ed1\u1ed3\u1ed5\u1ed7\u1ed9\u1edb\u1edd\u1edf\u1ee1\u1ee3\u1ee5\u1ee7\u1ee9\u1eeb\u1eed\u1eef\u1ef1\u1ef3\u1ef5\u1ef7\u1ef9",
            "\u00e1\u00e0\u1ea3\u1ea1\u00e9\u00ea\u1ebf\u1ec1\u1ecb\u00ec\u00f3\u1ed1\u1edb\u1ed3\u1edd\u1ed5\u1edf\u1ee3\u00f4\u01a1\u00f9\u1ee7\u1ee9\u00fd\u1ef7aeouy",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*", // punctuation characters
            ",",
            "-",
            "vi"),

    /**
     * With a one-space alphabet and no one-letter words, the constructor first gives this constant
     * a pattern of two or more spaces. The static block later overwrites that pattern. Its empty
     * locale code goes to LocaleUtils.parseLocale like any other code.
     */
    UNKNOWN(" ", "",
            "\t \u00a0\u2007\u202f\u200b/_@\\\"\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\n\r", // whitespaces
            ".,;!?:()*\u2020\u2021\u00a1\u00bf", // punctuation characters
            ",",
            "-",
            "");


    /**
     * Characters that may form a word. They are fed whole into a character class, so their order
     * and any repeats do not matter.
     */
    private final String alphabet;
    /**
     * Characters that count as a whole word on their own, in lower case; an empty string means
     * none.
     */
    private final String allowedOneLetterWords;
    /**
     * Characters that end a word. getSpaceCharacter reads the second character, and every constant
     * here keeps a tab first and a space second.
     */
    private final String wordSeparators;
    /**
     * Characters that punctuationPattern matches one at a time.
     */
    private final String allowedPunctuation;
    /**
     * Source for nonBreakingPunctuationPattern. In every constant here, each of these characters
     * also appears in allowedPunctuation.
     */
    private final String nonBreakingPunctuation;
    /**
     * Joined to wordSeparators for spaceSplitPattern, so a hyphen splits text just as a separator
     * does.
     */
    private final String hyphenPunctuations;
    /**
     * Parsed once from the code string. It is used to upper-case one-letter words and is compared
     * by findByLocale.
     */
    private final Locale locale;
    /**
     * Matches one punctuation character and captures it as group 1.
     */
    public final Pattern punctuationPattern;
    public final Pattern nonBreakingPunctuationPattern;
    /**
     * Matches one separator or hyphen character, captured as group 1.
     */
    public final Pattern spaceSplitPattern;

    /**
     * Not final, because UNKNOWN's value can only be computed in the static block once every
     * constant is built. For other constants the constructor sets it once. It would stay null only
     * for an empty alphabet, and no constant here has one.
     */
    private Pattern acceptableWordsPattern;

    static {
        // UNKNOWN accepts any character from the alphabets of all languages
        Set<Character> allCharactersSet = new HashSet<Character>();
        // Enum static initialisers run after all constants are constructed, so every alphabet
        // field is already set here.
        for (Language l : EnumSet.allOf(Language.class)) {
            for (char c : l.alphabet.toCharArray()) {
                // The set drops characters shared by several alphabets, such as the ASCII letters
                // that many entries repeat.
                allCharactersSet.add(c);
            }
        }

        // Copies the set into a char array. HashSet iteration order is arbitrary, which does not
        // matter inside a character class.
        char[] allCharacters = new char[allCharactersSet.size()];
        int i = 0;
        for (Character c : allCharactersSet) {
            allCharacters[i] = c;
            i++;
        }

        // The whole string is quoted inside brackets, so regex metacharacters stay literal. Unlike
        // the other constants there is no {2,} limit: a run of one or more characters from any
        // alphabet matches, e.g. "x". The space that several alphabets contain also counts.
        UNKNOWN.setAcceptableWordsPattern(Pattern.compile("[" + Pattern.quote(new String(allCharacters)) + "]+"));
    }

    /**
     * Checks length only. A null argument raises NullPointerException, and a single space is not
     * empty, which is why UNKNOWN still gets a constructor-built pattern.
     */
    public static boolean isEmpty(String str) {
        return str.length() == 0;
    }

    /**
     * Assigns the fields first, then compiles the patterns from them. The locale must be set
     * before the one-letter branch, which upper-cases with it.
     */
    Language(String alphabet,
             String allowedOneLetterWords,
             String wordSeparators,
             String allowedPunctuation,
             String nonBreakingPunctuation,
             String hyphenPunctuations,
             String locale) {

        this.alphabet = alphabet;
        this.allowedOneLetterWords = allowedOneLetterWords;
        this.wordSeparators = wordSeparators;
        this.allowedPunctuation = allowedPunctuation;
        this.nonBreakingPunctuation = nonBreakingPunctuation;
        this.hyphenPunctuations = hyphenPunctuations;
        // Assigned before the patterns below, because the one-letter branch calls
        // toUpperCase(this.locale).
        this.locale = LocaleUtils.parseLocale(locale);

        // Pattern.quote wraps the characters in \Q...\E, which Java honours inside a character
        // class. So ( ) * ? and the like stay literal: for ENGLISH this matches exactly one of . ,
        // ; ! ? : ( ) *.
        this.punctuationPattern = Pattern.compile("([" + Pattern.quote(this.allowedPunctuation) + "])");
        this.nonBreakingPunctuationPattern = Pattern.compile("([" + Pattern.quote(this.nonBreakingPunctuation) + "])");
        // Separators and hyphens share one class. For ENGLISH, splitting "well-known words" with
        // this pattern cuts at the hyphen and at the space, giving three pieces.
        this.spaceSplitPattern = Pattern.compile("([" + Pattern.quote(this.wordSeparators + this.hyphenPunctuations) + "])");

        // A constant with an empty alphabet gets no word pattern here, so its getter would return
        // null.
        if (!isEmpty(this.alphabet)) {
            if (isEmpty(this.allowedOneLetterWords)) {
                // Two or more alphabet characters; for GERMAN, "ab" matches and a lone "a" does
                // not.
                this.setAcceptableWordsPattern(Pattern.compile("([" + Pattern.quote(this.alphabet) + "]{2,})"));
            } else {

                // Two alternatives tried in order: a run of two or more alphabet characters, or
                // exactly one character from the one-letter words in either case. The lower and
                // upper forms are quoted separately and sit side by side in one class.
                this.setAcceptableWordsPattern(Pattern.compile(

                        "([" + Pattern.quote(this.alphabet) + "]{2,}|" +
                                "[" + Pattern.quote(this.allowedOneLetterWords) + Pattern.quote(this.allowedOneLetterWords.toUpperCase(this.locale)) + "])"));
            }
        }

    }

    /**
     * Returns the second character of wordSeparators, which is a single space for every constant
     * in this table. A separator string shorter than two characters would throw
     * StringIndexOutOfBoundsException.
     */
    public String getSpaceCharacter() {
        return this.wordSeparators.substring(1, 2);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Capitalises only the first letter of the constant name. "ENGLISH" becomes "English" and
     * "NORWEGIAN_BOKMAL" becomes "Norwegian_bokmal", underscore kept.
     */
    @Override
    public String toString() {
        // Fixing Locale.ENGLISH keeps the result independent of the default locale. Under a
        // Turkish default, for instance, "I" would lowercase to a dotless i.
        String string = name().toLowerCase(Locale.ENGLISH);
        return string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1);
    }

    /**
     * Extends Throwable directly, so it is a checked exception: callers of both lookup methods
     * must catch or declare it. It carries no message or cause.
     */
    public static class LanguageNotFoundException extends Throwable {
        private static final long serialVersionUID = -3534219727709528698L;
    }

    /**
     * Parses the name with LocaleUtils and defers to findByLocale, so both entry points share the
     * same exact-then-language matching.
     */
    public static Language findByLocaleName(String name) throws LanguageNotFoundException {
        return findByLocale(LocaleUtils.parseLocale(name));
    }

    /**
     * Walks the constants in declaration order, so if two constants parsed to equal locales the
     * earlier one would win. A null locale throws NullPointerException at the first equals call.
     */
    public static Language findByLocale(Locale locale) throws LanguageNotFoundException {
        for (Language language : Language.values()) {
            if (locale.equals(language.getLocale())) {
                return language;
            }
        }

        // fall back to matching by language only
        locale = new Locale(locale.getLanguage());
        // The locale was just rebuilt from its language alone, with country and variant dropped.
        // For example, a locale with language "fr" and some country matches FRENCH here when
        // FRENCH's parsed locale equals new Locale("fr").
        for (Language language : Language.values()) {
            if (locale.equals(language.getLocale())) {
                return language;
            }
        }

        // Reached when neither pass matches. This includes input that was already language-only,
        // where the second pass only repeats the first.
        throw new LanguageNotFoundException();
    }

    /**
     * For UNKNOWN this is the pattern set by the static block, not the one the constructor built.
     */
    public Pattern getAcceptableWordsPattern() {
        return acceptableWordsPattern;
    }

    /**
     * Private, so only the constructor and the static initialiser ever assign the pattern.
     */
    private void setAcceptableWordsPattern(Pattern acceptableWordsPattern) {
        this.acceptableWordsPattern = acceptableWordsPattern;
    }
}
