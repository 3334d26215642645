/*
 * Base for word lookups; close does nothing unless a subclass overrides it.
 */
package com.fenlerel.spellcheckerpremium.core.hun;

public abstract class WordChecker {

  public abstract boolean contains(CharSequence text);

  public void close() {

  }
}
