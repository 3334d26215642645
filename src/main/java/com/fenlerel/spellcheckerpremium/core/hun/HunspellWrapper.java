/*
 * Keeps one process-wide native Hunspell dictionary behind synchronized methods, so callers asking
 * for the same path share it. getInstance builds a new wrapper only when none exists or the path
 * differs, closing the old one first. The static path is overwritten by the newest init, while
 * fallbackPath survives close so check and getSuggestions can reopen the last dictionary.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

public class HunspellWrapper {

    private static String TAG = "HunspellWrapper";
	private Hunspell hunspell = null;
	private static String dictionaryPath = "";
	private static String fallbackPath = "";
	private static HunspellWrapper instance = null;

    private HunspellWrapper(String dictionary) {
    	close();
        init(dictionary);
	}

	// Singleton calls
    public synchronized static HunspellWrapper getInstance(String dictionary) {
    	// A different path replaces the shared instance, which is closed first; paths are compared
    	// ignoring case.
    	if (instance != null) {
    		if (!dictionary.equalsIgnoreCase(dictionaryPath)) {
    			instance.close();
    			instance = new HunspellWrapper(dictionary);
    		}
    	} else {
    		instance = new HunspellWrapper(dictionary);
    	}
    	return instance;
    }

    private synchronized void init(String dictionary) {
    	dictionaryPath = dictionary;
    	hunspell = new Hunspell();
    	hunspell.close();
    	hunspell.init(dictionaryPath);
    	fallbackPath = dictionary;
    }

    public synchronized void close() {
    	if (hunspell != null) {
    		hunspell.close();
    	}
    	hunspell = null;
    	// Clearing the static path makes the next getInstance call build a new wrapper, even for
    	// the same path.
    	dictionaryPath = "";
    }

    public synchronized boolean check(String word) {
		boolean correct = false;
		if (hunspell != null) {
			correct = hunspell.check(word);
		} else {
			init(fallbackPath);
			correct = hunspell.check(word);
		}
    	return correct;
    }

    public synchronized String[] getSuggestions(String word){
		if (hunspell == null) {
			init(fallbackPath);
		}
		return hunspell.getSuggestions(word);
    }
}
