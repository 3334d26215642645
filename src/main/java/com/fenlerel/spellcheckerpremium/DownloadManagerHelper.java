/*
 * Receives download completion broadcasts and matches the download id against
 * DictionaryManager.dictionaryNames. For a successful download of a known id, it imports the
 * dictionary file named after the language. For a failed one, it shows a toast naming the
 * language. Either way the entry is removed from the map, and ids not in the map are only logged.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

import java.util.Locale;

public class DownloadManagerHelper extends BroadcastReceiver {
	DictionaryManager dictionaryManager;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onReceive(Context context, Intent intent) {
		dictionaryManager = new DictionaryManager(context);
		// A broadcast without the id extra yields 0, which is looked up like any other id.
		long completedDownload = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		// The map stores download ids as strings, so the id is converted before the reverse lookup
		// from value to key.
		String langWithDialect = DictionaryManager.findKeyByValue(
				DictionaryManager.dictionaryNames,
				Long.toString(completedDownload));
		if (langWithDialect == null) {
			Log.d("DownloadManagerHelper",
					"Completed download id not in the list: "
							+ completedDownload);
		} else {
			DownloadManager downloadManager = (DownloadManager) dictionaryManager.mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(completedDownload);
			Cursor c = downloadManager.query(query);
			// An empty cursor is handled the same way as a failed download.
			if (c.moveToFirst()
					&& DownloadManager.STATUS_SUCCESSFUL == c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
				String uriString = c
						.getString(c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				Log.d("DownloadManagerHelper", "Download complete: "
						+ uriString);

				// The key prefix is stripped to get the locale, so the key "key_dict_avail_en_US"
				// gives the file name "main_en_US.jet".
				String fn = "main_"
						+ langWithDialect
								.substring("key_dict_avail_"
										.length()) + ".jet";
				dictionaryManager.importDownloadedDictionaries(fn);
				// Once the entry is removed, a repeated broadcast for the same id is only logged.
				DictionaryManager.dictionaryNames.remove(langWithDialect);
			} else {
				String localeStr = langWithDialect
						.substring("key_dict_avail_"
								.length());
				Locale locale = LocaleUtils.parseLocale(localeStr);
				Resources resources = dictionaryManager.mContext
						.getResources();

				Toast.makeText(
						dictionaryManager.mContext,
						locale.getDisplayName() + " "
								+ resources.getString(R.string.dict_download_failed),
						Toast.LENGTH_SHORT).show();
				DictionaryManager.dictionaryNames.remove(langWithDialect);
			}
			c.close();
		}
	}
}
