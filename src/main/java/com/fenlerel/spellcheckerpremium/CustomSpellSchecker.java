/*
 * Runs a bound service that answers spell checking requests sent through a Messenger. Each bind
 * creates a new MessageHandler, which reads the settings, checks the premium status, and answers
 * each request with a reply sent to msg.replyTo. For suggestion requests the handler picks a
 * language, refreshes that dictionary and keeps one HunspellSpellChecker open, replacing it only
 * when the language changes.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;
import com.fenlerel.spellcheckerpremium.core.hun.HunspellSpellChecker;
import com.fenlerel.view.textservice.DictionaryInfo;
import com.fenlerel.view.textservice.MessageDTO;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;
import com.fenlerel.view.textservice.TextServicesHelper;

public class CustomSpellSchecker extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("onBind", "B I N D I N G");
		// Every bind gets its own handler, so the cached checker and the last language belong to
		// that binding and are not shared between clients.
		Messenger serviceMessenger = new Messenger(new MessageHandler(this));
		return serviceMessenger.getBinder();
	}

	static class MessageHandler extends Handler {
		Context context;
		/**
		 * The cached checker and the language it was opened for are set together in handleMessage
		 * and compared on each suggestion request.
		 */
		HunspellSpellChecker spellChecker;
		String lastLanguage;

		MessageHandler(Context context) {
			super();
			this.context = context;
		}

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			Message reply = Message.obtain();

			SharedPreferences sp = getPreferences(context);
			DictionaryManager dm = new DictionaryManager(context);
			// When the premium check fails the message is dropped with no reply, so the client
			// hears nothing back.
			if(!DictionaryManager.isPremium(context))
				return;

			// Request codes are odd and each reply uses the next even code: 3→4 installed
			// dictionaries, 5→6 settings, 1→2 sentence suggestions, 7→8 one word, 9→10 every word.
			switch (msg.what) {
			case 3: // installed dictionaries request
				String[] dicts = dm.listInstalledDictionaries();
				DictionaryInfo dict = new DictionaryInfo(dicts);
				reply.what = 4;
				Bundle dictData = new Bundle();
				dictData.putParcelable("INSTALLED_DICTS_INFO", dict);
				reply.setData(dictData);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					Log.e("CustomSpellSchecker",
							"Remote exception while sending reply", e);
				}
				break;
			case 5: // settings request
				// Defaults to true when the preference was never stored.
				boolean useMobiSpellChecker = sp.getBoolean(
						"pref_use_mobi_spellchecker", true);
				SettingsInfo settingsInfo = new SettingsInfo(
						useMobiSpellChecker);
				reply.what = 6;
				Bundle settingsResponse = new Bundle();
				settingsResponse.putParcelable("SETTINGS_INFO", settingsInfo);
				reply.setData(settingsResponse);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					Log.e("CustomSpellSchecker",
							"Remote exception while sending reply", e);
				}

				break;
			case 1: // sentence suggestions request
			case 7: // single word suggestions request
			case 9: // suggestions request for all words
				Bundle bundle = msg.peekData();
				// The bundle holds a custom Parcelable, so MessageDTO's class loader must be set
				// before getParcelable can unmarshal it.
				bundle.setClassLoader(MessageDTO.class.getClassLoader());
				MessageDTO messageDTO = bundle
						.getParcelable("TEXT_INFO");
				TextInfo[] textInfo = messageDTO.getTextInfos();
				int correctionMode = messageDTO.getCorrectionMode();

				// The language is chosen in rising priority. First comes the stored default
				// dictionary, then DictionaryManager's selected locale when system text services
				// are usable and this checker is enabled, then any locale in the message. A
				// message locale of "en-US" becomes "en_US" before LocaleMapper.normalize.
				String language = sp.getString(
						"pref_default_dict", context
								.getResources().getString(
										R.string.default_dictionary));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
					 	TextServicesHelper.isAvailable(context) &&
					 	SpellCheckerHelper.isSpellCheckerEnabled(context)) {
					language = dm.getSelectedLocale(context);
				}

				String locale = messageDTO.getLocale();
				if (!TextUtils.isEmpty(locale))
					language = locale.replace("-", "_");

				language = LocaleMapper.normalize(language);
				dm.refreshDictionary(language);
				// The checker is rebuilt only on the first request or when the language differs,
				// ignoring case. The old checker is closed first, so only one stays open.
				// refreshDictionary still runs on every request.
				if (spellChecker == null || TextUtils.isEmpty(lastLanguage)
						|| !lastLanguage.equalsIgnoreCase(language)) {
					if (spellChecker != null) {
						spellChecker.close();
						spellChecker = null;
					}
					
					spellChecker = new HunspellSpellChecker(context, LocaleUtils.parseLocale(language));
					lastLanguage = language;
				}
				if (msg.what == 1) {
					SentenceSuggestionsInfo[] sentenceSuggestionsInfos = 
						spellChecker.getSentenceSuggestions(textInfo, correctionMode);
					reply.what = 2;
					bundle = new Bundle();
					bundle.putParcelableArray("SENTENCE_SUGGESTIONS_INFO", sentenceSuggestionsInfos);
				} else if (msg.what == 9) {
					SuggestionsInfo[] suggestionsInfos = new SuggestionsInfo[textInfo.length];
					for (int i = 0; i < suggestionsInfos.length; i++) {
						suggestionsInfos[i] = spellChecker.onGetSuggestions(textInfo[i], correctionMode);
						// Each result carries the cookie and sequence of its TextInfo so the
						// client can match replies to the words it sent.
						suggestionsInfos[i].setCookieAndSequence(textInfo[i]
								.getCookie(), textInfo[i].getSequence());
					}
					reply.what = 10;
					bundle = new Bundle();
					bundle.putParcelableArray("SUGGESTIONS_INFO", suggestionsInfos);
				} else if (msg.what == 7) {
					// Only the first TextInfo is checked; any others in the message are ignored.
					SuggestionsInfo suggestionsInfo = spellChecker.onGetSuggestions(textInfo[0], correctionMode);
					suggestionsInfo.setCookieAndSequence(textInfo[0]
							.getCookie(), textInfo[0].getSequence());
					SuggestionsInfo[] suggestionsInfos = { suggestionsInfo };
					reply.what = 8;
					bundle = new Bundle();
					bundle.putParcelableArray("SUGGESTIONS_INFO", suggestionsInfos);
				}
				reply.setData(bundle);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					Log.e("CustomSpellSchecker",
							"Remote exception while sending reply", e);
				}

				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		// Prefers the shared preferences of the premium package, falling back
		// to the default ones.
		private SharedPreferences getPreferences(Context context) {
			// CONTEXT_IGNORE_SECURITY is passed to createPackageContext. A NameNotFoundException
			// leaves premiumContext null, which selects the default preferences.
			SharedPreferences defaultSP = PreferenceManager
					.getDefaultSharedPreferences(context);
			Context premiumContext = null;
			try {
				premiumContext = context.createPackageContext(
						"com.fenlerel.spellcheckerpremium",
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("CustomSpellSchecker",
						"Could not find the package name: com.fenlerel.spellcheckerpremium");
			}
			if (premiumContext == null)
				return defaultSP;
			else {
				// Private, and multi-process above API 11.
				return premiumContext.getSharedPreferences(
						"com.fenlerel.spellchecker_preferences",
						Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? 
								Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE
								: Context.MODE_PRIVATE);
			}
		}
	}

}
