/*
 * Watches the secure setting for the selected spell checker subtype. When the selected checker
 * belongs to this app, it asks DictionaryManager to start the download service. Setup happens both
 * when a broadcast is received and when MainActivity calls it directly. A static flag keeps the
 * observer from being registered more than once per process, and the observer reads settings
 * through the context stored here.
 */
package com.fenlerel.spellcheckerpremium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class SCBootCompletedReceiver extends BroadcastReceiver {
	
	Context mContext;
	DictionaryManager dictionaryManager;
	SpellCheckerObserver observer; 
	/**
	 * Static, so a second receiver instance skips registration and its new observer is never
	 * attached.
	 */
	private static boolean registered = false;
	   

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext=context;
		dictionaryManager = new DictionaryManager(mContext);
		registerSpellCheckerObserver(mContext);
	}
	
	class SpellCheckerObserver extends ContentObserver {

		    public SpellCheckerObserver(Handler handler) {
		        super(handler);
		    }

				/**
				 * Returning true lets changes made by this process reach onChange as well.
				 */
				@Override
				public boolean deliverSelfNotifications() {
				      return true;
				}

				@Override
		    public void onChange(boolean selfChange) {
		        Log.d("SCBootCompletedReceiver", "MSContentObserver.onChange(" + selfChange +")");
		        super.onChange(selfChange);
		        String checker = Settings.Secure.getString(mContext.getContentResolver(), "selected_spell_checker");
		        Log.d("SCBootCompletedReceiver", "checker is: "+checker);
		        // Matches when the checker's component string contains the same word that appears
		        // in this app's package name.
		        if(checker != null && checker.contains("fenlerel")){
		        	DictionaryManager.startDownloadService(null, mContext);
		        }
		    }

		    /**
		     * Callers that supply the URI use this overload. It acts only for the subtype setting
		     * and does not call the one-argument version.
		     */
		    public void onChange(boolean selfChange, Uri uri) {
		        Log.d("SCBootCompletedReceiver", "MSContentObserver.onChange( " + selfChange + "), uri: "+uri);
		        if(uri.toString().contains("selected_spell_checker_subtype")){
		        	Log.d("SCBootCompletedReceiver", "Before Secure.getstring");
		          String checker = Settings.Secure.getString(mContext.getContentResolver(), "selected_spell_checker");
		        	if(checker != null && checker.contains("fenlerel")){
			        	DictionaryManager.startDownloadService(null, mContext);
			        }
		        }
		    }
	}
	
	public void registerSpellCheckerObserver(Context context){
		// the observer reads settings through this receiver's context
		if(this.mContext == null)
			this.mContext = context.getApplicationContext();
		// With a null handler, onChange is delivered on a binder thread instead of a looper
		// thread.
		if(observer == null) 
			observer = new SpellCheckerObserver(null);
		if(!registered){
			// The true flag also reports changes to descendant URIs.
			context.getContentResolver().registerContentObserver(
	        Settings.Secure.getUriFor("selected_spell_checker_subtype"), true,
	        observer);
			registered = true;
		}
	}

}
