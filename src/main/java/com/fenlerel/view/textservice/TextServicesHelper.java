/*
 * Wraps the platform TextServicesManager for SpellChecker.create. It provides a check that the
 * system service exists and a factory that opens a platform spell-checker session. That session's
 * callbacks pass through SpellChecker.SessionListener to the caller's listener.
 */
package com.fenlerel.view.textservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.TextServicesManager;

import java.util.Locale;

public class TextServicesHelper {
	public static String TAG = "TextServicesManagerHelper";
	
	@SuppressLint("NewApi")
	public static boolean isAvailable(Context context){
		boolean textServicesAvailable = true;
		TextServicesManager tsm = (TextServicesManager)context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		if (tsm == null)
			textServicesAvailable = false;
		else
			textServicesAvailable = true;
		return textServicesAvailable;
	}
	
	@SuppressLint("NewApi")
	public static SpellChecker createSession(Context context, Bundle bundle, Locale locale, SpellChecker.ExtendedResultListener listener, boolean referToSettings){
		SpellChecker sc = null;
		TextServicesManager tsm = (TextServicesManager)context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		if (tsm != null){	
			// newSpellCheckerSession can return null when no spell-checker service is available,
			// and then this method returns null. referToSettings is passed through unchanged.
			SpellCheckerSession scs = tsm.newSpellCheckerSession(bundle, locale, new SpellChecker.SessionListener(listener), referToSettings);
			if (scs != null){
				sc = new SpellChecker.AndroidSpellChecker(scs);
				Log.d(TAG, "Android SpellCheckerService found.");
			}
			else{
				Log.d(TAG, "TextServicesManager present but Android SpellCheckerService not found.");
			}							
		}
		else
			sc = null;
		return sc;
	}
}
