package com.fenlerel.spellcheckerpremium.core.hun;

//Wrapper class for Hunspell, to load the library in the code
public class Hunspell {
  static {
    System.loadLibrary("hunspell");
  }
  
  public native void    init(String dictionaryPath);
  public native void    close();
  public native boolean check(String word);
  public native String[] getSuggestions(String word);
}
