/*
 * Picks one of two spell-check backends and hides it behind the abstract SpellChecker API: a
 * platform SpellCheckerSession, or an installed spell-checker app reached through a bound service
 * and Messenger. create first tries to open a platform session, then calls isInstalled.
 * isInstalled stores the found app package in the static spellCheckerPackage, which getPreferences
 * and MobiSpellChecker read later, so it must run before them. Requests go out through the chosen
 * subclass, and results come back asynchronously to the caller's listener. On the platform path,
 * SessionListener converts the platform result types; on the app path, ReplyHandler unpacks
 * parcelables from reply messages. close releases the session or the service binding.
 */
package com.fenlerel.view.textservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.textservice.SpellCheckerSession;

import com.fenlerel.licensing.settings.AppSettings;

import java.util.Locale;
import java.util.Map;

/**
 * Outside this package, instances come only from create. Every request method returns void, and
 * its results reach the listener that was given to create.
 */
public abstract class SpellChecker {
	/**
	 * Both backends deliver word results to onSuggestions and sentence results to
	 * onSentenceSuggestions.
	 */
	public static interface ResultListener {
		void onSuggestions(SuggestionsInfo[] results);
		void onSentenceSuggestions(SentenceSuggestionsInfo[] results);
	}
	/**
	 * Only MobiSpellChecker replies feed these two callbacks; AndroidSpellChecker never calls
	 * them.
	 */
	public static interface ExtendedResultListener extends ResultListener{
		void onSettingsInfo(SettingsInfo info);
		void onInstalledDictionaries(String [] dictionaries);
	}
	
	/**
	 * isInstalled sets this to the first spell-checker app package it finds. It stays null until
	 * then and is not cleared when neither package is found, so a value from an earlier call
	 * persists.
	 */
	public static String spellCheckerPackage = null;
	/**
	 * Passes forceMobiSC as false, so only the stored preference decides whether the installed app
	 * is used.
	 */
	public static SpellChecker create(Context context, Bundle bundle, Locale locale, ExtendedResultListener listener, boolean referToSettings){
		return SpellChecker.create(context, bundle, locale, listener, referToSettings, false);
	}
	/**
	 * create opens a platform session first, which can itself be null. If the app is installed and
	 * either forceMobiSC or pref_use_mobi_spellchecker is true, that session is closed and
	 * replaced by MobiSpellChecker. For example, with the app installed, the preference false and
	 * a platform session open, the platform wrapper is returned. With no app and no text services,
	 * the result is null, so callers must check for null.
	 */
	@SuppressLint("NewApi")
	public static SpellChecker create(Context context, Bundle bundle, Locale locale, ExtendedResultListener listener, boolean referToSettings, boolean forceMobiSC){
		boolean androidSpellCheckerInstalled = false;
		boolean mobiSpellCheckerExists = false;
		boolean possibleMobiSpellChecker = false;
		SpellChecker spellChecker = null;
		// The SDK check keeps the platform session classes from being used on devices below API
		// 14.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && TextServicesHelper.isAvailable(context)){
			spellChecker = TextServicesHelper.createSession(context, bundle, locale, listener, referToSettings);
			androidSpellCheckerInstalled = true;
		}
		// This call must come before getPreferences and MobiSpellChecker because it sets
		// spellCheckerPackage, which both of them use.
		mobiSpellCheckerExists = isInstalled(context);
		Log.d("examplesoft SpellCheckerSession", "isMobiSpellCheckerInstalled: " + mobiSpellCheckerExists);
		if (mobiSpellCheckerExists){
			// The flag comes from the app's own preference file when its package context can be
			// created, and from this app's default preferences otherwise.
			SharedPreferences prefs = getPreferences(context);
			// A missing key counts as false.
			if (forceMobiSC || prefs.getBoolean("pref_use_mobi_spellchecker", false))
				possibleMobiSpellChecker = true;
			try{
				Map<String, ?> allEntries = prefs.getAll();
				if(null!=allEntries){ // the preference was never set, so launch the spell checker's main activity
					// NEW_TASK is set so that startActivity works even when context is not an
					// Activity.
					if(!allEntries.containsKey("pref_use_mobi_spellchecker") && AppSettings.getInstance(context).mode == 2){
						Intent intent = new Intent();  
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(new ComponentName(spellCheckerPackage, spellCheckerPackage + ".MainActivity"));				   
						context.startActivity(intent);	
					}
				}
			}
			catch (Exception e){
				// Any failure here, including one from startActivity, is only logged, so backend
				// selection still goes on below.
				Log.d("examplesoft SpellCheckerSession", "Exception getting all preferences: " + e);
			}			
		}
		
		if (mobiSpellCheckerExists){
			if (possibleMobiSpellChecker){
				// The platform session opened above is closed before it is replaced, so it is not
				// left open.
				if (spellChecker != null)
					spellChecker.close();
				// The constructor only starts binding, so requests made before the service
				// connects are logged and dropped.
				spellChecker = new MobiSpellChecker(context, locale, listener);
				Log.d("examplesoft SpellCheckerSession", "Using ExampleSoft SpellChecker");
			}
			else if (androidSpellCheckerInstalled)
				Log.d("examplesoft SpellCheckerSession", "Using Android SpellChecker");
			else
				spellChecker = null;
		}
		else{
			if (androidSpellCheckerInstalled)
				Log.d("examplesoft SpellCheckerSession", "Using Android SpellChecker");
			else
				spellChecker = null;
		}
			
		if (spellChecker == null)
			Log.d("examplesoft SpellCheckerSession", "Can't find SpellChecker");
		
		return spellChecker;
	}
	
	@SuppressLint("InlinedApi")
	private static SharedPreferences getPreferences(Context context){
		SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
		Context spellCheckerContext = null;
		try{
			spellCheckerContext = context.createPackageContext(spellCheckerPackage, Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (PackageManager.NameNotFoundException e){
			Log.e("examplesoft SpellCheckerSession", "Could not find the package name: " + spellCheckerPackage);
		}
		
		SharedPreferences prefsCustom = null;
		// MODE_MULTI_PROCESS asks for the file to be reloaded from disk, because another process
		// writes it.
		if (spellCheckerContext != null)
			prefsCustom = spellCheckerContext.getSharedPreferences("msspellchecker_prefs",Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE|Context.MODE_WORLD_READABLE);
		else
			prefsCustom = prefsDefault;
		return prefsCustom;
	}
	
	/**
	 * Converts this package's TextInfo to the platform type and forwards it to the wrapped
	 * session. Results come back through the SessionListener that TextServicesHelper gave the
	 * session.
	 */
	static class AndroidSpellChecker extends SpellChecker{
		SpellCheckerSession session;
		public AndroidSpellChecker(SpellCheckerSession session){
			this.session = session;
		}
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
			// Copies text, cookie and sequence so that the results carry them back. A null entry
			// is logged and left null in the platform array.
			android.view.textservice.TextInfo[] ais = new android.view.textservice.TextInfo[textInfos.length];
			for (int i=0; i < textInfos.length; i++) {
				TextInfo textInfo = textInfos[i];
				if (textInfo != null)
					ais[i] = new android.view.textservice.TextInfo(textInfo.getText(), textInfo.getCookie(), textInfo.getSequence());
				else
					Log.e("examplesoft SpellCheckerSession", "getSentenceSuggestions: NULL TextInfo at position: " + i);
				
			}
			// Below API 16 there is no sentence request, so the same array is sent as a sequential
			// word request. Its results then arrive through onGetSuggestions, not
			// onGetSentenceSuggestions.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				session.getSentenceSuggestions(ais, suggestionsLimit);
			else
				session.getSuggestions(ais, suggestionsLimit, true);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public void cancel() {
			// Session cancel exists only from API 15; on older devices this call does nothing.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				session.cancel();
		}

		@Override
		@SuppressLint("NewApi")
		public void close() {			
			session.close();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSuggestions(TextInfo textInfo, int suggestionsLimit) {
			android.view.textservice.TextInfo ai = new android.view.textservice.TextInfo(textInfo.getText(), 
					textInfo.getCookie(), textInfo.getSequence());
			session.getSuggestions(ai, suggestionsLimit);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSuggestions(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords) {
			android.view.textservice.TextInfo[] ais = new android.view.textservice.TextInfo[textInfos.length];
			for (int i=0; i < textInfos.length; i++) {
				TextInfo textInfo = textInfos[i];
				if (textInfo != null)
					ais[i] = new android.view.textservice.TextInfo(textInfo.getText(), textInfo.getCookie(), textInfo.getSequence());
				else
					Log.e("examplesoft SpellCheckerSession", "getSuggestions: NULL TextInfo at position: " + i);
				
			}
			
			session.getSuggestions(ais, suggestionsLimit, sequentialWords);
		}
		@Override
		public void getInstalledDictionaries() {
			// This only logs; this backend never follows it with an onInstalledDictionaries
			// callback.
			Log.d("examplesoft SpellCheckerSession", "This method is not supported in this implementation.");
		}
		@Override
		public void getSettings() {
			Log.d("examplesoft SpellCheckerSession", "This method is not supported in this implementation.");
		}
	}
	/**
	 * Turns platform result objects into this package's SuggestionsInfo and
	 * SentenceSuggestionsInfo and passes them to the wrapped listener.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static class SessionListener implements SpellCheckerSession.SpellCheckerSessionListener{
		ResultListener listener;
		public SessionListener(ResultListener listener){
			this.listener = listener;
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onGetSentenceSuggestions(android.view.textservice.SentenceSuggestionsInfo[] results) {			
			// Each sentence result keeps the offset and length of every piece next to its
			// converted info, and a negative count is clamped to 0. For example, 2 pieces at
			// offsets 0 and 6 with lengths 5 and 4 give two infos, ois {0,6} and lis {5,4}.
			SentenceSuggestionsInfo[] ssis = new SentenceSuggestionsInfo[results.length];
			for (int i=0; i < results.length; i++) {
				android.view.textservice.SentenceSuggestionsInfo ssi = results[i];
				SuggestionsInfo[] sis = new SuggestionsInfo[ssi.getSuggestionsCount()>=0?ssi.getSuggestionsCount():0];
				int[] ois = new int[sis.length];
				int[] lis = new int[sis.length];
				for (int j=0; j < sis.length; j++) {
					ois[j] = ssi.getOffsetAt(j);
					lis[j] = ssi.getLengthAt(j);
					sis[j] = convertSuggestionsInfo(ssi.getSuggestionsInfoAt(j));
				}
				ssis[i] = new SentenceSuggestionsInfo(sis, ois, lis);
			}
			listener.onSentenceSuggestions(ssis);			
		}
		@SuppressLint("NewApi")
		SuggestionsInfo convertSuggestionsInfo(android.view.textservice.SuggestionsInfo esi){
			String[] suggestions = null;
			int suggestionsCount = esi.getSuggestionsCount() >= 0?esi.getSuggestionsCount():0;
			if (suggestionsCount > 0) {
				suggestions = new String[suggestionsCount];
				for(int j=0; j<suggestions.length; j++)
					suggestions[j] = esi.getSuggestionAt(j);
			}
			SuggestionsInfo si = new SuggestionsInfo(esi.getSuggestionsAttributes(), suggestions, esi.getCookie(), esi.getSequence());
			return si;
		}
		@Override
		public void onGetSuggestions(android.view.textservice.SuggestionsInfo[] results) {			
			// A null or empty platform result still leads to one callback with an empty array, so
			// listeners never get null here.
			SuggestionsInfo[] sis = new SuggestionsInfo[0];
			if (results != null && results.length > 0) {
				sis = new SuggestionsInfo[results.length];
				for (int i=0; i < results.length; i++) {
					android.view.textservice.SuggestionsInfo esi = results[i];
					SuggestionsInfo si = convertSuggestionsInfo(esi);
					sis[i] = si;
				}				
			}
			listener.onSuggestions(sis);			
		}		
	}
	/**
	 * Each request is a Message carrying a request code, a Bundle, and replyTo set to
	 * replyMessenger; replies arrive at ReplyHandler. serviceMessenger is non-null only between
	 * onServiceConnected and a disconnect or close. Requests sent outside that window are logged
	 * and dropped.
	 */
	static class MobiSpellChecker extends SpellChecker {
		Messenger serviceMessenger;
		boolean bound = false;
		/**
		 * The no-argument Handler binds to the Looper of the thread that builds MobiSpellChecker,
		 * which must have one. Replies and listener callbacks run on that thread.
		 */
		final Messenger replyMessenger = new Messenger(new ReplyHandler());
		Context context;
		ExtendedResultListener listener;
		Locale locale;
		class ReplyHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
			    Log.d("examplesoft SpellCheckerSession", "handleMessage: " + msg.what);
			    // Codes 8 and 10 are both read as word suggestions from SUGGESTIONS_INFO, code 2
			    // as sentence suggestions, 4 as the dictionary list and 6 as settings. Any other
			    // code goes to the default Handler.
			    switch (msg.what){
			    	case 8:
			    	case 10:{
			    		Bundle b = msg.peekData();
			    		// The class loader has to be set before reading. Without it, this
			    		// package's Parcelable classes can't be found when unparcelling a Bundle
			    		// from another app.
			    		b.setClassLoader(SuggestionsInfo.class.getClassLoader());
			    		Parcelable[] infos = b.getParcelableArray("SUGGESTIONS_INFO");
			    		// The elements are copied one by one because a Parcelable[] cannot be cast
			    		// straight to SuggestionsInfo[].
			    		SuggestionsInfo[] sis = new SuggestionsInfo[infos.length];
			    		for (int i=0; i< infos.length; i++)
			    			sis[i] = (SuggestionsInfo)infos[i];
			    		if (listener != null)			    		
			    			listener.onSuggestions(sis);
			    		break;
			    	}
			    	case 2:{
			    		Bundle b = msg.peekData();
			    		b.setClassLoader(SentenceSuggestionsInfo.class.getClassLoader());
			    		Parcelable[] infos = b.getParcelableArray("SENTENCE_SUGGESTIONS_INFO");
			    		SentenceSuggestionsInfo[] sis = new SentenceSuggestionsInfo[infos.length];
			    		for (int i=0; i< infos.length; i++)
			    			sis[i] = (SentenceSuggestionsInfo)infos[i];
			    		if (listener != null)
			    			listener.onSentenceSuggestions(sis);
			    		break;
			    	}
			    	case 4:{
			    		Bundle b = msg.peekData();
			    		b.setClassLoader(DictionaryInfo.class.getClassLoader());
			    		DictionaryInfo di = (DictionaryInfo)b.getParcelable("INSTALLED_DICTS_INFO");
			    		String[] dictionaries = di.getDictionaries();			    		
			    		if (listener != null)
			    			listener.onInstalledDictionaries(dictionaries);			    		
			    		break;
			    	}
			    	case 6:{
			    		Bundle b = msg.peekData();
			    		b.setClassLoader(SettingsInfo.class.getClassLoader());
			    		SettingsInfo info = (SettingsInfo)b.getParcelable("SETTINGS_INFO");
			    		if (listener != null)			    	
			    			listener.onSettingsInfo(info);			    		
			    		break;
			    	}
			    	default:
			    		super.handleMessage(msg);
			    }
			}
		}
		
		@Override
		public void cancel() {
			
		}

		@Override
		public void close() {
			// bound is true from a successful bindService on, whether or not the service is
			// connected, so close always undoes the binding once.
			if (bound){
				context.unbindService(connection);
				bound = false;
				serviceMessenger = null;
			}
		}

		@Override
		public void getSuggestions(TextInfo textInfo, int suggestionsLimit) {
			if (serviceMessenger == null)
				Log.e("examplesoft SpellCheckerSession", "getSuggestions: Spell checker Session not present!");
			else{
				Message msg = Message.obtain();
				msg.what = 7;
			    Bundle bundle = new Bundle();
			    String targetLocale = locale == null ? "" : locale.toString();
			    TextInfo[] tia = new TextInfo[]{textInfo};
			    Parcelable pr = new MessageDTO(tia, 
			    		suggestionsLimit, targetLocale);			    
			    bundle.putParcelable("TEXT_INFO", pr);
			    msg.setData(bundle);
			    // replyTo lets the service answer this instance's ReplyHandler.
			    msg.replyTo = replyMessenger;
			    try{
			    	// send throws RemoteException if the service process has died; here that is
			    	// only logged, and no reply follows.
			    	serviceMessenger.send(msg);
			    }catch (Exception e){
			    	Log.e("examplesoft SpellCheckerSession", "Exception while sending text for spell check: " + e);			    	
			    }
			}
		}

		@Override
		public void getSuggestions(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords) {
			if (serviceMessenger == null)
				Log.e("examplesoft SpellCheckerSession", "getSuggestions: Spell checker Session not present!");
			else{
				Message msg = Message.obtain();
				msg.what = 9;
			    Bundle bundle = new Bundle();
			    String targetLocale = locale == null ? "" : locale.toString();
			    Parcelable pr = new MessageDTO(textInfos, 
			    		suggestionsLimit, targetLocale);			    
			    bundle.putParcelable("TEXT_INFO", pr);
			    msg.setData(bundle);
			    msg.replyTo = replyMessenger;
			    try{
			    	serviceMessenger.send(msg);
			    }catch (Exception e){
			    	Log.e("examplesoft SpellCheckerSession", "Exception while sending text for spell check: " + e);			    	
			    }
			}
		}

		@Override
		public void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
			if (serviceMessenger == null)
				Log.e("examplesoft SpellCheckerSession", "getSentenceSuggestions: Spell checker Session not present!");
			else{
			    Message msg = Message.obtain();
			    msg.what = 1;
			    Bundle bundle = new Bundle();
			    String targetLocale = locale == null ? "" : locale.toString();
			    Parcelable pr = new MessageDTO(textInfos, 
			    		suggestionsLimit, targetLocale);			    
			    bundle.putParcelable("TEXT_INFO", pr);
			    msg.setData(bundle);
			    msg.replyTo = replyMessenger;
			    try{
			    	serviceMessenger.send(msg);
			    }catch (Exception e){
			    	Log.e("examplesoft SpellCheckerSession", "getSentenceSuggestions: Exception while sending text for spell check: " + e);			    	
			    }
			}
		}

		@Override
		public void getInstalledDictionaries() {
			if (serviceMessenger == null)
				Log.e("examplesoft SpellCheckerSession", "getInstalledDictionaries: Spell checker Session not present!");
			else{
				final Message msg = Message.obtain();
				msg.what = 3;
				Bundle bundle = new Bundle();					    	    
			    msg.setData(bundle);
			    msg.replyTo = replyMessenger;
			    try{
			    	serviceMessenger.send(msg);
			    }catch (Exception e){
			    	Log.e("examplesoft SpellCheckerSession", "Exception while sending request for installed dicts: " + e);					    	
			    }
			}
		}

		@Override
		public void getSettings() {
			if (serviceMessenger == null)
				Log.e("examplesoft SpellCheckerSession", "getSettings: Spell checker Session not present!");
			else{
				final Message msg = Message.obtain();
				msg.what = 5;
				Bundle bundle = new Bundle();					    	    
			    msg.setData(bundle);
			    msg.replyTo = replyMessenger;
			    try{
			    	serviceMessenger.send(msg);
			    }catch (Exception e){
			    	Log.e("examplesoft SpellCheckerSession", "Exception while sending request for settings info: " + e);					    	
			    }
			}
		}

		/**
		 * bindService returns at once, and serviceMessenger is set only later in
		 * onServiceConnected. The target is the CustomSpellSchecker class in the found app
		 * package.
		 */
		MobiSpellChecker(Context context, Locale locale, ExtendedResultListener listener){
			this.context = context;
			this.listener = listener;
			this.locale = locale;			
			Intent targetIntent = new Intent();
			targetIntent.setComponent(new ComponentName(spellCheckerPackage, spellCheckerPackage + ".CustomSpellSchecker"));
			bound = context.bindService(targetIntent, connection, Context.BIND_AUTO_CREATE);
		}
		
		/**
		 * Field initializers run before the constructor body, so connection is already set when
		 * bindService gets it, even though it is declared below.
		 */
		private ServiceConnection connection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder binder) {
	            serviceMessenger = new Messenger(binder);
	            bound = true;
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	            // Later requests are logged instead of sent until the system reconnects and calls
	            // onServiceConnected again. The binding stays, so close still unbinds.
	            serviceMessenger = null;
	        }
	    };
	}
	
	/**
	 * Looks up the plain spell-checker package first and the premium one only if that fails, so
	 * when both are installed the plain one wins. For example, if only the premium app is
	 * installed, the first lookup throws NameNotFoundException and the second succeeds. The method
	 * then returns true with spellCheckerPackage set to the premium name.
	 */
	public static boolean isInstalled(Context context){
		boolean mobiSpellCheckerInstalled = false;
		try{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.fenlerel.spellchecker", PackageManager.GET_META_DATA);
			if (appInfo != null){
				mobiSpellCheckerInstalled = true;
				spellCheckerPackage = "com.fenlerel.spellchecker";
			}					
		} catch (PackageManager.NameNotFoundException exNf){
    		Log.d("examplesoft SpellCheckerSession", "Could not find application: com.fenlerel.spellchecker");      		
    	}
		if (!mobiSpellCheckerInstalled)
		{
			try{
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.fenlerel.spellcheckerpremium", PackageManager.GET_META_DATA);
				if (appInfo != null){
					mobiSpellCheckerInstalled = true;
					spellCheckerPackage = "com.fenlerel.spellcheckerpremium";
				}					
			} catch (PackageManager.NameNotFoundException exNf){
	    		Log.d("examplesoft SpellCheckerSession", "Could not find application: com.fenlerel.spellcheckerpremium");      		
	    	}	
		}
		return mobiSpellCheckerInstalled;
	}
	
	@Deprecated
	public abstract void getSuggestions(TextInfo textInfo, int suggestionsLimit);
	@Deprecated
	public abstract void getSuggestions(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords);
	/**
	 * Results arrive through onSentenceSuggestions, or through onSuggestions on platform sessions
	 * below API 16.
	 */
	public abstract void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit);
	public abstract void cancel();
	/**
	 * Releases the platform session or the service binding; MobiSpellChecker requests made after
	 * this are logged and dropped.
	 */
	public abstract void close();
	public abstract void getInstalledDictionaries();
	public abstract void getSettings();
}
