/*
 * Manages spell-check dictionary files named "main_<locale>.jet" in the app's internal files/data
 * directory. It copies bundled asset dictionaries there, imports downloaded ones from the public
 * Downloads folder, and lists, checks and deletes them. The list of downloadable locales is
 * fetched over HTTP by an AsyncTask into a static array, and a line in the bundled
 * dictionaries.txt is the fallback. Downloads go through SCDownloadService; a static queue stops
 * one locale from being requested twice, and the service's Messenger reply triggers the import and
 * the dequeue. Listeners in a static list are notified after imports and deletions, and
 * shared-preference flags record the "connect later" choice and a deleted built-in en_US
 * dictionary.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.fenlerel.licensing.settings.AppSettings;
import com.fenlerel.licensing.settings.AppSettings.LicenseInfo;
import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

public class DictionaryManager {
	/**
	 * Downloads plain text from the given URLs on a background thread, then on the UI thread turns
	 * an "Available:" reply into the static list that loadLanguages and isValidDictionary read.
	 */
	private class DictionaryListFetcher extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls);
		}

		@Override
		protected void onPostExecute(String result) {
			parseAvailableList(result);
		}
		
		/**
		 * Appends the lines of every URL's response to one string without line separators. A
		 * request that throws is logged and skipped, so when every request fails the result is an
		 * empty string rather than null.
		 */
		protected String downloadText(String... urls) {
			String allText = "";
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						allText += s;
					}
					buffer.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return allText;
		}

		/**
		 * Any reply without the "Available:" prefix, including the empty string from failed
		 * downloads, leaves the previous list in place. For example, "Available:de_DE,fr_FR" sets
		 * the list to {"de_DE", "fr_FR"}.
		 */
		protected void parseAvailableList(String result) {
			if (result.startsWith("Available:")) {
				String list = result.substring("Available:".length());
				DictionaryManager.setAvailableDictionaries(list.split(","));
			}
		}

	}

	/**
	 * Callback run by notifyListeners after a dictionary file has been imported or deleted.
	 */
	public interface DictionaryUpdateListener {
		public void onDictionariesChanged();
	}

	private static final String TAG = DictionaryManager.class.getSimpleName();

	/**
	 * Per-preference-key flags read through getDictionaryState. The map is static, so all
	 * instances share it, and a key that was never set reads as false.
	 */
	private static HashMap<String, Boolean> dictionaryStates = new HashMap<String, Boolean>();
	public static HashMap<String, String> dictionaryNames = new HashMap<String, String>();
	/**
	 * Starts empty, so loadLanguages uses the bundled asset list until a fetch returns an
	 * "Available:" reply.
	 */
	private static String[] availableDictionaries = new String[0];
	Context mContext;
	SpellCheckerHelper spellCheckerHelper;

	/**
	 * The checkbox that the delete confirmation re-checks when the user declines or cancels.
	 * Because it is static, only the preference from the latest confirmDeleteDictionary call is
	 * kept.
	 */
	private static CheckBoxPreference deletePreference;
	/**
	 * Created lazily by enqueueDownload as a synchronized list. It holds locale names whose
	 * download was started and has not yet been confirmed as successful.
	 */
	private static List<String> downloadQueue;

	/**
	 * Static and shared by all instances, so a listener stays referenced until
	 * removeUpdateListener is called with it.
	 */
	private static final List<DictionaryUpdateListener> updateListeners = new ArrayList<DictionaryManager.DictionaryUpdateListener>();
	BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.download_cancel);
			builder.setPositiveButton(R.string.download_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Cancel download");
				}
			});
			builder.setNegativeButton(R.string.download_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Continue download");
				}
			});
			builder.create();
			builder.show();
		}
	};

	public DictionaryManager(Context context) {
        mContext = context;
		spellCheckerHelper = new SpellCheckerHelper(this);
	}

	public void prepare() {
	}
	
	/**
	 * Clearing KEY_INET_LATER while a connection exists lets showNoConnectionDialog appear again
	 * the next time the device is offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isOnline = ni != null && ni.isConnectedOrConnecting();
		if (isOnline) {
			setBooleanPref(mContext, "KEY_INET_LATER", false);
		}
		return isOnline;
	}

	/**
	 * Does nothing when offline. The result arrives asynchronously, so getAvailableDictionaries
	 * can still return the old list right after this call.
	 */
	public void fetchDictionaryList() {
		if (isOnline()) {
			new DictionaryListFetcher().execute("http://dictionaries.example/spellcheck/getDicts.php");
		}
	}

	public void addUpdateListener(DictionaryUpdateListener dul) {
		updateListeners.add(dul);
	}

	public void removeUpdateListener(DictionaryUpdateListener dul) {
		updateListeners.remove(dul);
	}

	/**
	 * Each listener runs in its own try block, so one listener that throws does not stop the
	 * others from being notified.
	 */
	public synchronized void notifyListeners() {
		for (DictionaryUpdateListener dul : updateListeners) {
			try {
				dul.onDictionariesChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefers the list fetched from the server. Only when that list is null or empty does it read
	 * the first line of the bundled dictionaries.txt asset and split it on commas.
	 */
	public String[] loadLanguages() {
		String[] result = getAvailableDictionaries();
		if (result == null || result.length <= 0) {
			String dictionaryLine = "";
			try {
                InputStreamReader is = new InputStreamReader(mContext.getAssets().open("dictionaries.txt"), "UTF-8");
				BufferedReader buffer = new BufferedReader(is);
				dictionaryLine = buffer.readLine();
			} catch (Exception e) {
				Log.e(TAG, "Exception getting languages: " + e);
			}
			result = dictionaryLine.split(",");
		}
		return result;
	}

	/**
	 * Shows nothing when the user has already chosen "later" or when the context is a finishing
	 * activity. If showing the dialog throws, it posts a notification that opens the wireless
	 * settings instead and sets the later flag. The dialog and the notification then stay
	 * suppressed until isOnline sees a connection and clears that flag.
	 */
	public static void showNoConnectionDialog(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("msspellchecker_prefs", Context.MODE_WORLD_READABLE);
        final boolean connectLater = prefs.getBoolean("KEY_INET_LATER", false);
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			Log.w(TAG, "... Ops obsolete context.");
		} else if (!connectLater) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setMessage(R.string.no_connection);
			builder.setTitle(R.string.no_connection_title);
			builder.setPositiveButton(R.string.wireless_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			});

			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setBooleanPref(context, "KEY_INET_LATER", true);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			boolean dialogShown = false;
			try {
				builder.show();
				dialogShown = true;
			} catch (Exception e) {
				Log.e(TAG, "Ops, could not display dialog");
			}

			// Fall back to a notification when the dialog cannot be shown
			if (!dialogShown) {
				Resources res = context.getResources();
				String noConTitle = res.getString(R.string.no_connection_title);
				String noCon = res.getString(R.string.no_connection);
				String noConNote = res.getString(R.string.no_connection_notification);

				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				NotificationCompat.Builder notificationBuilder;
				notificationBuilder = new NotificationCompat.Builder(context);
				notificationBuilder.setContentTitle(noConTitle).setContentText(noConNote)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(noCon)).setAutoCancel(true)
						.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_stat_download);

				// nextInt(5000) + 1 gives an ID from 1 to 5000, so separate calls usually post
				// separate notifications instead of replacing one another.
				mNotifyMgr.notify(new Random().nextInt(5000) + 1, notificationBuilder.build());

				setBooleanPref(context, "KEY_INET_LATER", true);
			}
		}
	}

	/**
	 * Strips the "main_" prefix and the ".jet" suffix from each matching file name. For example,
	 * "main_de_DE.jet" yields "de_DE". Creating the directory first means the listing covers an
	 * existing directory.
	 */
	public String[] listInstalledDictionaries() {
		File downloadDir = new File(getDictionaryDir());
		downloadDir.mkdirs();
		String[] list = downloadDir.list();
		List<String> downloadedDicts = new ArrayList<String>();

		for (int i = 0; i < list.length; i++) {
			String string = list[i];
			if (string.startsWith("main_")) {
				downloadedDicts.add(string.substring("main_".length(), string.indexOf(".jet")));
			}
		}

		return downloadedDicts.toArray(new String[downloadedDicts.size()]);
	}

	public String getDictionaryDir() {
		return mContext.getFilesDir() + File.separator + "data";
	}
	
	/**
	 * Builds the same path as getDictionaryDir, for static callers that have only a Context.
	 */
	public static String resolveDictionaryDir(Context context) {
		return context.getFilesDir() + File.separator + "data";
	}

	/**
	 * Every flag in this class lives in the "msspellchecker_prefs" file. commit writes the change
	 * before this method returns.
	 */
	public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("msspellchecker_prefs", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Reads the DELETED_BUILT_IN_DICT flag that the delete paths set for en_US. The value argument
	 * is the default returned when that flag was never written.
	 */
	public static boolean isBuiltInDictDeleted(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("msspellchecker_prefs", Context.MODE_WORLD_READABLE);
		return prefs.getBoolean("DELETED_BUILT_IN_DICT", value);
	}

	/**
	 * Copies every "main_*.jet" asset into the data directory unless a file of that name is
	 * already there, so installed files are never overwritten and repeated calls copy nothing new.
	 * It returns true in every case, including when the directory cannot be listed or a copy
	 * fails.
	 */
	public boolean copyBundledDictionaries() {
		File downloadDir = new File(getDictionaryDir());
		downloadDir.mkdirs();
		String[] list = downloadDir.list();
		if (list == null) {
			Log.w(TAG, "Can't access internal directory.");
			return true;
		}

		AssetManager assetManager = mContext.getAssets();
		try {
			list = assetManager.list("");
			for (String info : list) {
				if (info.startsWith("main_")) {
					String dictName = info.substring("main_".length(), info.indexOf(".jet"));
					// Skips the asset only when it is en_US (in any letter case) and the deleted
					// flag is set, so a user's deletion of the built-in dictionary survives later
					// calls.
					if (!dictName.equalsIgnoreCase("en_US") || !isBuiltInDictDeleted(mContext, "DELETED_BUILT_IN_DICT", false)) {
						String targetFileName = downloadDir + File.separator + info;
						if (!new File(targetFileName).exists()) {
							copyStream(assetManager.open(info), targetFileName);
						}
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't copy dictionaries to internal directory.", e);
		}

		return true;
	}

	/**
	 * Hyphens become underscores and the comparison ignores case, so "de-de" matches a list entry
	 * "de_DE".
	 */
	public boolean isValidDictionary(String name) {
		boolean result = false;
		name = name.replace("-", "_");
		final String[] languages = loadLanguages();
		if (languages != null) {
			for (int i = 0; i < languages.length; i++) {
				if (name.equalsIgnoreCase(languages[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A failed copy leaves no target file and is thrown on, so the caller keeps its source.
	 */
	private void copyStream(final InputStream is, String outputFile) throws IOException {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(outputFile);
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = is.read(buffer)) != -1) {
				fout.write(buffer, 0, read);
			}

			is.close();
			fout.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to copy " + is + " to " + outputFile, e);
			is.close();
			if (fout != null)
				fout.close();
			// Removing the partial file stops a truncated dictionary from later being reported by
			// isDictionaryInstalled, or from being kept by the exists check in
			// copyBundledDictionaries.
			new File(outputFile).delete();
			throw e;
		}
	}

	/**
	 * Moves "main_*.jet" files from the public Downloads folder into the data directory. A
	 * non-null autoImport limits this to the file with exactly that name; null handles every
	 * match. Listeners are notified once at the end, even when nothing was imported, unless the
	 * Downloads folder cannot be listed.
	 */
	public void importDownloadedDictionaries(String autoImport) {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		String[] list = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();

		// Create data dir if it's not there
		File downloadDir = new File(getDictionaryDir());
		downloadDir.mkdirs();

		String targetFile;
		String targetDir = getDictionaryDir();

		if (list == null) {
			Log.w(TAG, "Can't access downloads directory.");
			return;
		}
		for (String info : list) {
			if (info.startsWith("main_") && info.endsWith(".jet")) {
				if (autoImport == null || info.equals(autoImport)) {
					try {
						File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + info);
						// Files under 1024 bytes are logged and not copied, but the delete below
						// still removes them from Downloads.
						if (f.length() < 1024) {
							Log.e(TAG, info + " too small: " + f.length());
						} else {
							InputStream is = new FileInputStream(f);
							targetFile = targetDir + File.separator + info;
							copyStream(is, targetFile);
						}
						// Runs after both the too-small branch and a successful copy. When
						// copyStream throws, this line is skipped and the source file stays in
						// Downloads.
						f.delete();
					} catch (IOException e) {
						Log.e(TAG, "Failed to copy " + info + " to " + targetDir, e);
					}
				}
			}
		}
		
		notifyListeners();
	}

	/**
	 * Applies the same name and size checks to a single file. The source is left where it is, and
	 * listeners are notified only after a successful copy. Names that do not match are ignored
	 * without logging.
	 */
	public void importDictionaryFile(File f) {
		// Create data dir if it's not there
		File downloadDir = new File(getDictionaryDir());
		downloadDir.mkdirs();

		String targetFile;
		String targetDir = getDictionaryDir();

		String info = f.getName();

		if (info.startsWith("main_") && info.endsWith(".jet")) {
			try {
				if (f.length() < 1024) {
					Log.e(TAG, info + " too small: " + f.length());
				} else {
					InputStream is = new FileInputStream(f);
					targetFile = targetDir + File.separator + info;
					copyStream(is, targetFile);
					notifyListeners();
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to copy " + info + " to " + targetDir, e);
			}
		}
	}

	/**
	 * Accepts either a locale or a preference key. The "key_dict_avail_" prefix is stripped when
	 * the argument is longer than it, so "key_dict_avail_fr_FR" becomes "fr_FR". Returns true when
	 * the dictionary is already installed or a new download was started. Returns false when the
	 * name is invalid or already queued, or when the device is offline, in which case it also
	 * shows the no-connection dialog.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean downloadDictionary(String autoDownload) {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		String name = autoDownload;
		if (autoDownload == null) {
			name = autoDownload;
		} else if (autoDownload.length() > "key_dict_avail_".length()) {
			name = autoDownload.substring("key_dict_avail_".length());
		}

		boolean result = true;
		if (isDictionaryInstalled(name, mContext)) {
			Log.d(TAG, name + " is already downloaded.");
		} else if (!isValidDictionary(LocaleMapper.normalize(name))) {
			result = false;
			Log.d(TAG, name + " is not a valid dictionary.");
		} else {
			if (isOnline()) {
				// enqueueDownload returns true only when the name was already queued. A false
				// result therefore means the name was just added, and the service must be started
				// for it.
				if (!enqueueDownload(name)) {
					Log.d(TAG, "Using SCDownloadService for " + name);
					startDictionaryDownload(name);
				} else {
					Log.d(TAG, name + " already in download queue.");
					result = false;
				}
			} else {
				showNoConnectionDialog(mContext);
				result = false;
			}
		}

		return result;
	}

	/**
	 * Deleting en_US also sets DELETED_BUILT_IN_DICT, so copyBundledDictionaries will not restore
	 * the bundled copy. This path neither asks for confirmation nor notifies listeners.
	 */
	public static void deleteDictionary(Context context, String name) {
		Log.d(TAG, "Deleting dictionary " + name);
		File dictFile = new File(resolveDictionaryDir(context) + File.separator + "main_" + name + ".jet");
		
		if (!dictFile.exists()) {
			Log.d(TAG, "... but dict file not present.");
		} else {
			dictFile.delete();
			if (name.equalsIgnoreCase("en_US")) {
				setBooleanPref(context, "DELETED_BUILT_IN_DICT", true);
			}
		}
	}
	
	/**
	 * The key must carry the "key_dict_avail_" prefix, and the context must be an Activity because
	 * it is cast to one. Yes deletes the file, sets the en_US flag when needed and notifies
	 * listeners; No or cancel re-checks the stored checkbox. Every outcome resets the key's state
	 * to false.
	 */
	public void confirmDeleteDictionary(final String key, final CheckBoxPreference checkBoxPreference, final Context context) {
		Log.d(TAG, "Removing dictionary " + key);
		final String locale = key.substring("key_dict_avail_".length());
		File dictFile = new File(getDictionaryDir() + File.separator + "main_" + locale + ".jet");
		if (!dictFile.exists()) {
			Log.d(TAG, "... but dict file not present.");
		} else {
			deletePreference = checkBoxPreference;
			// The display name of the parsed locale fills the format placeholder in the localized
			// dialog title.
			String localeDisplayName = LocaleUtils.parseLocale(locale).getDisplayName();
			String localeTitle = String.format(mContext.getResources().getString(R.string.dictdel_title), localeDisplayName);
			if (((Activity) context).isFinishing()) {
				Log.d(TAG, "... Ops obsolete context.");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(localeTitle);
				builder.setPositiveButton(R.string.dictdel__yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dictionary = key.substring("key_dict_avail_".length());
						Log.d(TAG, "Deleting dictionary " + dictionary);
						try {
							File dictFile = new File(getDictionaryDir() + File.separator + "main_" + dictionary + ".jet");
							dictFile.delete();
							if (dictionary.equalsIgnoreCase("en_US"))
								setBooleanPref(context, "DELETED_BUILT_IN_DICT", true);
							notifyListeners();
						} catch (Exception e) {
							Log.d(TAG, "Exception while deleting dictionary " + dictionary, e);
						} finally {
							setDictionaryState(key, false);
						}
					}
				});
				builder.setNegativeButton(R.string.dictdel__no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePreference.setChecked(true);
						setDictionaryState(key, false);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deletePreference.setChecked(true);
						setDictionaryState(key, false);
					}
				});
				builder.create();
				builder.show();
			}
		}
	}

	/**
	 * Replacing the map makes every key read as false afterwards.
	 */
	public synchronized void clearDictionaryStates() {
		dictionaryStates = new HashMap<String, Boolean>();
	}

	public synchronized void setDictionaryState(String key, boolean value) {
		dictionaryStates.put(key, value);
	}

	public synchronized boolean getDictionaryState(String key) {
		boolean result = false;
		if (dictionaryStates.containsKey(key)) {
			result = dictionaryStates.get(key);
		}
		return result;
	}

	/**
	 * Upper-cases characters 3 and 4 and turns hyphens into underscores. For example, "en-us"
	 * becomes "en-" + "US" and then "en_US"; anything after index 4 is dropped. Strings shorter
	 * than 5 characters only get the hyphen replacement, and null or empty input is returned
	 * unchanged.
	 */
	public static String normalizeLocale(String locale) {
		if (!TextUtils.isEmpty(locale)) {
			if (locale.length() >= 5) {
				String country = locale.substring(3, 5);
				locale = locale.substring(0, 3) + country.toUpperCase(Locale.ENGLISH);
			}
			locale = locale.replace("-", "_");
		}
		return locale;
	}

	/**
	 * Returns the first key, in the map's iteration order, whose value equals itemValue, or null
	 * when there is none. itemValue must be non-null because its equals method is called.
	 */
	public static <T, E> T findKeyByValue(Map<T, E> map, E itemValue) {
		T result = null;
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (itemValue.equals(entry.getValue())) {
				result = entry.getKey();
				break;
			}
		}
		return result;
	}

	/**
	 * Synchronized on the class so the fetcher's write and later reads see the same reference. The
	 * array is stored and returned as is.
	 */
	public synchronized static void setAvailableDictionaries(String[] availableDictionaries) {
		DictionaryManager.availableDictionaries = availableDictionaries;
	}

	public synchronized static String[] getAvailableDictionaries() {
		return availableDictionaries;
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this method must run on a
	 * thread that has one. The service replies through the Messenger. On RESULT_OK, message.obj is
	 * taken as the downloaded file name: "main_fr_FR.jet" is imported from Downloads and "fr_FR"
	 * is removed from the queue. A null name sends the autoDownload extra instead of a dictionary
	 * name.
	 */
	public void startDictionaryDownload(String autoDownload) {
		Handler downloadCallback = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Object path = message.obj;
				if (message.arg1 == Activity.RESULT_OK) {
					String dictPath = path.toString();
					importDownloadedDictionaries(dictPath);
					String locale = dictPath.substring("main_".length(), dictPath.indexOf(".jet"));
					dequeueDownload(locale);
				} else {
					Log.w(TAG, "Download failed");
				}
			}
		};
		Intent downloadIntent = new Intent(mContext, SCDownloadService.class);
	    downloadIntent.putExtra("MESSENGER", new Messenger(downloadCallback));
		downloadIntent.putExtra("downloadURL", "http://dictionaries.example/spellcheck/getDictR.php?dict=");
		if (autoDownload == null) {
			downloadIntent.putExtra("autoDownload", "true");
		} else {
			downloadIntent.putExtra("downloadDictName", autoDownload.replace("-", "_"));
		}
		mContext.startService(downloadIntent);
	}

	/**
	 * Builds the same intent without a Messenger, so this class does no import or dequeue when the
	 * download finishes.
	 */
	public static void startDownloadService(String dictionary, Context context) {
		Intent downloadIntent = new Intent(context, SCDownloadService.class);
		downloadIntent.putExtra("downloadURL", "http://dictionaries.example/spellcheck/getDictR.php?dict=");
		if (dictionary == null) {
			downloadIntent.putExtra("autoDownload", "true");
		} else {
			downloadIntent.putExtra("downloadDictName", dictionary.replace("-", "_"));
		}
		context.startService(downloadIntent);
	}

	public String getSelectedLocale(Context context) {
		return spellCheckerHelper.getSelectedLocale(context);
	}

	public void refreshDictionary(String locale) {
		spellCheckerHelper.checkDictionary(locale);
	}

	/**
	 * Compares "main_<locale>.jet", with hyphens made into underscores, against the directory
	 * listing without regard to case. So "de-DE" matches "main_de_de.jet", and a null locale
	 * returns false.
	 */
	public static boolean isDictionaryInstalled(String locale, Context context) {
		boolean result = false;
		if (locale != null) {
			locale = locale.replace("-", "_");
			String filename = "main_" + locale + ".jet";
			String downloadPath = resolveDictionaryDir(context);
            
			// Create data dir if it's not there
			File downloadDir = new File(downloadPath);
			downloadDir.mkdirs();
			
			String[] files = downloadDir.list();
			for (int i = 0; i < files.length; i++) {
				if (filename.equalsIgnoreCase(files[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true for a name that is already queued. Returns false both when the name is newly
	 * added and when it is null, and downloadDictionary treats false as "start the download".
	 */
	public boolean enqueueDownload(String download) {
		boolean result = false;
		if (download != null) {
			if (downloadQueue == null) {
				downloadQueue = Collections.synchronizedList(new ArrayList<String>());
			}
			if (downloadQueue.contains(download)) {
				result = true;
			} else {
				downloadQueue.add(download);
			}
		}
		return result;
	}
	
	public void dequeueDownload(String download) {
		if (downloadQueue != null && download != null) {
			downloadQueue.remove(download);
		}
	}
    
    /**
     * Measures the filesystem of dir's parent and holds back 4 blocks. For example, 1000 available
     * blocks of 4096 bytes gives 996 * 4096 = 4,079,616 bytes. Returns -1 when StatFs throws, such
     * as for a dir that has no parent.
     */
    public static long getAvailableSpace(File dir) {
        long result = -1;
        try {
            StatFs stats = new StatFs(dir.getParent());
            long free = stats.getAvailableBlocks() - 4;
            result = free * stats.getBlockSize();
        } catch (Exception e) {
            Log.e(TAG, "Could not get available space: " + e);
        }
        return result;
    }
    
	/**
	 * Shows nothing when the license type is 2. Otherwise the buy button first tries a store URI,
	 * and if no activity handles it, opens a web page or, when the license info has a package
	 * name, AppSettings.openStorePage. Declining or cancelling finishes the activity.
	 */
	public static void showPremiumDialog(final Activity activity) {
		LicenseInfo info = AppSettings.getLicenseInfo(activity);
		if (info.licenseType == 2 || isPremium(activity)) {
			// already premium, nothing to show
		} else {
			final LicenseInfo finalInfo = info;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setMessage(R.string.premium_dialog_message);
			builder.setTitle(R.string.premium_dialog_title);

			builder.setPositiveButton(R.string.premium_dialog_buy, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.office"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                    activity.startActivity(i);
                    } catch (Exception e) {
                        try {
                            String packageName = finalInfo.packageName;
                            if (packageName == null) {
                                i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.office"));
                                activity.startActivity(i);
                            } else {
                                AppSettings.openStorePage(activity, finalInfo);
                            }
                        } catch (Exception e2) {
                            Log.d(TAG, "Oops, while trying to launch http.", e2);
                        }
                    }
				}
			});

			builder.setNegativeButton(R.string.premium_dialog_exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});

			try {
				AlertDialog dlg = builder.create();
				dlg.show();
			} catch (Exception e) {
				Log.e(TAG, "Ops, could not display dialog");
			}
		}
	}

	public static boolean isPremium(Context context) {
		LicenseInfo info = AppSettings.getLicenseInfo(context);
		return info.licenseType == 2;
	}
}
