/*
 * Shows the spell checker's settings screen and keeps its dictionary entries in step with what
 * DictionaryManager reports as installed. onCreate prepares the stored values, loads the XML
 * entries, adds further entries in code and starts dictionary downloads. A single
 * SettingsClickListener handles clicks on every custom entry. The availability flags, keys made of
 * key_dict_avail_ plus a language, are rewritten from the installed list when the screen resumes
 * and when the dictionary set changes. onResume and onPause register and unregister the change
 * listener as a pair.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.fenlerel.view.textservice.TextServicesHelper;

import java.util.Locale;

public class MainActivity extends PreferenceActivity
implements OnSharedPreferenceChangeListener, DictionaryManager.DictionaryUpdateListener
{
	/**
	 * Created in onCreate and replaced with a new instance in every onResume; onDestroy calls
	 * prepare on whichever instance is current at that point.
	 */
	DictionaryManager dictionaryManager;
	SCBootCompletedReceiver bootCompletedReceiver;
	SettingsClickListener settingsClickListener;

	
	//settings click listener
	public class SettingsClickListener implements OnPreferenceClickListener {
		private final String TAG = "SettingsClickListener";
		private final DictionaryManager dictionaryManager;
		private final Context context;
		
		
		 /**
		  * The key argument is not stored. The listener branches on the clicked preference's own
		  * key, so one instance serves every entry.
		  */
		 public SettingsClickListener(String key, DictionaryManager d, Context ctx) {
			 super();
			 dictionaryManager = d;
			 context = ctx;
		}

		
		/**
		 * The key checks are independent ifs, not an else chain. The method always returns true,
		 * which marks every click as handled.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.d(TAG, preference.getKey()+" clicked.");
			Resources r = getResources();
			
			// If no activity handles the market scheme, startActivity throws. didIt then stays
			// false and a toast shows the fallback text instead.
			if(preference.getKey().equals("pref_key_more_products")) {
				boolean didIt = false;
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
					startActivity(i);
					didIt = true;
				}
				catch(Exception ex) {
					Log.d(TAG, "Oops, while trying to launch http.", ex);
				}	
				if (didIt != true){
					Toast.makeText(context, r.getString(R.string.pref_more_products_fallback), Toast.LENGTH_LONG)
							.show();
				}
			}
			
			if(preference.getKey().equals("pref_dictionaries")) {
				Intent intent = new Intent(context, DictionariesSettingsActivity.class);
			    // CLEAR_TOP brings an existing DictionariesSettingsActivity forward instead of
			    // stacking a second copy on top of it.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |  
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    		startActivity(intent); 
	
			}
			
			// The entries are rebuilt on each click, so the list includes dictionaries installed
			// after the screen was built.
			if(preference.getKey().equals("pref_default_dict")) {
				ListPreference lp = (ListPreference) preference;
				populateDefaultDictPreference(lp);
			}
			
			if(preference.getKey().equalsIgnoreCase("pref_android_setup")){
			  Intent intent = new Intent(MainActivity.this, AndroidSetupActivity.class);
				startActivity(intent);
			}
			
			
			// A checkbox has already toggled when its click listener runs, so isChecked gives the
			// new state. The full key, prefix included, is passed to DictionaryManager as the
			// language.
			if(preference.getKey().startsWith("key_dict_avail_")) { 
				CheckBoxPreference cpe = (CheckBoxPreference)preference;
				String dictLang = preference.getKey();
				
				boolean checked = cpe.isChecked();
				if(checked) {
					// try to download
		  		DictionaryManager.setBooleanPref(context, "KEY_INET_LATER", false);
					// A false result means no download was started, so the box is unchecked again
					// to match.
					if(dictionaryManager.downloadDictionary(dictLang) == false) {
						// uncheck the switch
						cpe.setChecked(false);
					}
				}
				else {
					// delete installed file
					dictionaryManager.confirmDeleteDictionary(dictLang, cpe, context);
				}
			}
			return true;
		}	
	}//end SettingsClickListener

	
	/**
	 * updateDictAvailability must run after addPreferencesFromResource, because it calls
	 * getPreferenceScreen, which has no value before the XML has been loaded.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//instantiate the dictManager
		dictionaryManager = new DictionaryManager(this);
		
		dictionaryManager.fetchDictionaryList();
		dictionaryManager.copyBundledDictionaries();
		dictionaryManager.addUpdateListener(this);

		Resources r = getResources();
		
		// This is the same file name that the preference manager is pointed at below, so the
		// values written here are the ones the widgets display.
		SharedPreferences prefs = this.getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_WORLD_READABLE);
		
		// init use_mobi_preference
		DictionaryManager.setBooleanPref(this, "pref_use_mobi_spellchecker",
							prefs.getBoolean("pref_use_mobi_spellchecker", true));
		
		// deal with legacy preference in pref_dictionaries file.
		prefs.edit().remove("pref_dictionaries").commit();
		
		// init default dict pref
		String defaultDictPref = prefs.getString("pref_default_dict", r.getString(R.string.default_dictionary));
		// Writing the value back makes sure the key exists on first launch, when only the resource
		// default was available.
		prefs.edit().putString("pref_default_dict", defaultDictPref).commit();
		
		// add xml preferences, kept in the file the checker reads
		getPreferenceManager().setSharedPreferencesName("com.fenlerel.spellchecker_preferences");
		addPreferencesFromResource(R.xml.prefs);
		
		// update def pref available dicts
		updateDictAvailability();
		
		// This cast requires the XML to define pref_dictionaries as a PreferenceScreen.
		PreferenceScreen dps = (PreferenceScreen)findPreference("pref_dictionaries");
		settingsClickListener = new SettingsClickListener("pref_dictionaries", dictionaryManager, this);
		dps.setOnPreferenceClickListener(settingsClickListener);
		
		// When the system spell checker service is available and enabled, an entry that opens
		// AndroidSetupActivity is added. Otherwise the app's own default dictionary list is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& TextServicesHelper.isAvailable(this)
					&& SpellCheckerHelper.isSpellCheckerEnabled(this)) {
        Preference p = new Preference(this);
        p.setKey("pref_android_setup");
        p.setTitle(r.getString(R.string.pref_android_setup));
        p.setSummary(r.getString(R.string.pref_android_setup_summ));
        p.setOnPreferenceClickListener(settingsClickListener);
        getPreferenceScreen().addPreference(p);
		}else {
			// Create dict list
        ListPreference defLP = new ListPreference(this);
        defLP.setKey("pref_default_dict");
        defLP.setTitle(r.getString(R.string.pref_default_dict));
        defLP.setDefaultValue(r.getString(R.string.pref_default_dict_summ));
        populateDefaultDictPreference(defLP);
        defLP.setDialogTitle(r.getString(R.string.pref_dicts_intalled));
        defLP.setOnPreferenceClickListener(settingsClickListener);
        getPreferenceScreen().addPreference(defLP);
		}

		Preference mp = new Preference(this);
		mp.setKey("pref_key_more_products");
		mp.setTitle(r.getString(R.string.pref_more_products));
		mp.setSummary(r.getString(R.string.pref_more_products_summ));
		mp.setOnPreferenceClickListener(settingsClickListener);
		getPreferenceScreen().addPreference(mp);
		
		Log.d("MainActivity", "SharedPrefs name is: "+getPreferenceManager().getSharedPreferencesName());
		
		// Registration takes effect only once per process, because the receiver guards it with a
		// static flag.
		bootCompletedReceiver = new SCBootCompletedReceiver();
		bootCompletedReceiver.registerSpellCheckerObserver(this);
		
		// Start downloads and set background
		dictionaryManager.startDictionaryDownload(null);	
		getListView().setBackgroundColor(Color.rgb(30, 30, 30));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			if (ab != null) 
				ab.setDisplayHomeAsUpEnabled(true); 
		}
		
	}
	
	/**
	 * Fills the entries with display names and the values with the installed codes, then makes
	 * sure the stored default is one of them. Example: with en_US and de installed and fr stored,
	 * fr is replaced by en_US and written back. With nothing installed, the value becomes empty.
	 */
	private void populateDefaultDictPreference(ListPreference defLP) {
		if (defLP != null) {
    	String[] values = dictionaryManager.listInstalledDictionaries().clone();
    	CharSequence[] titles = new CharSequence[values.length];
    	int i = 0;
    	for (String s : values) {
    		titles[i] = getDictDisplayName(s);
    		i++;
    	}
    	
    	defLP.setEntries(titles);
    	defLP.setEntryValues(values);
    	
    	SharedPreferences prefs = this.getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_WORLD_READABLE);
    	// preference value
    	String prefValue = prefs.getString("pref_default_dict", getResources().getString(R.string.default_dictionary));
    	// if value exists in list
    	boolean valueExists = false;
    	for (int j = 0; j < values.length; j++) {
        if (values[j].equals(prefValue)) {
        	valueExists = true;
        	break;
        }
			}
    	
    	if (!valueExists) {
	    	//otherwise, make sure the value isn't something empty in preferences
	    	prefValue = (values.length > 0) ? values[0] : "";
	    	
	    	// write it to prefs
	    	prefs.edit().putString("pref_default_dict", prefValue)
	    		.commit();


    	}
    	
    	Log.d("MainActivity", "default dict: " + prefValue);
    	
    	defLP.setDefaultValue(prefValue);
    	defLP.setValue(prefValue);
    	defLP.setSummary(getDictDisplayName(prefValue));
		}
	}

	/**
	 * The availability flags are refreshed before the listener is registered. The old manager's
	 * states are then cleared, a new manager is built and downloads are started again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DictionaryManager.showPremiumDialog(this);
		
		updateDictAvailability();
	  
		dictionaryManager.clearDictionaryStates();
		dictionaryManager = new DictionaryManager(this);
		dictionaryManager.startDictionaryDownload(null);
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		  getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private String getDictDisplayName(String dictLang) {
		Locale l = LocaleMapper.toLocale(dictLang);
		return l.getDisplayName();
	}


	
	@Override
	protected void onDestroy() {
		dictionaryManager.prepare();
		dictionaryManager.removeUpdateListener(this);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds both the default list entries and the availability flags whenever DictionaryManager
	 * reports a change.
	 */
	@Override
	public void onDictionariesChanged() {
		Log.d("MainActivity", "onFilesChanged");
		populateDefaultDictPreference((ListPreference)findPreference("pref_default_dict"));
		updateDictAvailability();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		Log.d("MainActivity", "Preference changed: "+key);
		Preference pref = findPreference(key);
		if(pref instanceof CheckBoxPreference){
			CheckBoxPreference cp = (CheckBoxPreference)pref;
			if (key.startsWith("key_dict_inst_")) {
				Log.d("MainActivity", "Preference checked state: "+cp.isChecked());
				// The dictionary state acts as a once-only guard. After it is set true for a key,
				// later changes to that key return here without a second confirmation, until
				// onResume clears the states.
				if(dictionaryManager.getDictionaryState(key))
					return;
				dictionaryManager.setDictionaryState(key, true);
				dictionaryManager.confirmDeleteDictionary(key, cp, this);
			}
			if (key.equals("pref_use_mobi_spellchecker")){
				DictionaryManager.setBooleanPref(this, "pref_use_mobi_spellchecker", sp.getBoolean("pref_use_mobi_spellchecker", true));
			}
		}
		// Any list preference gets as its summary the display name of its chosen code.
		if(pref instanceof ListPreference) {
			ListPreference lp = (ListPreference)pref;
			lp.setSummary(getDictDisplayName(lp.getValue()));
		}
		Log.d("MainActivity", "Preference changed exit.");
	}
	
	
	/**
	 * Every known language is set false first, then each installed one is set true, all in a
	 * single commit. Example: with en, de and fr known and only de installed, only
	 * key_dict_avail_de ends up true. The listener is detached so that these writes do not reach
	 * onSharedPreferenceChanged.
	 */
	private void updateDictAvailability() {
  	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  	SharedPreferences prefs = getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_WORLD_READABLE);
  	Editor e = prefs.edit();
  	for (String lang : dictionaryManager.loadLanguages().clone()) {
      	e.putBoolean("key_dict_avail_" + lang, false);
      }
  	for (String lang : dictionaryManager.listInstalledDictionaries().clone()) {
    	e.putBoolean("key_dict_avail_" + lang, true);
    }
  	e.commit();
  	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	
	

}
