/*
 * Drives the dictionary screens and download paths against the host that AppTestSupport sets up.
 * Tests open DictionariesSettingsActivity with LanguageDownloadService bound, click rows, hand
 * recorded service starts to the service by hand and poll until a row's download state settles.
 * Other tests call SCDownloadService, SCBootCompletedReceiver and DownloadManagerHelper directly
 * and check DictionaryManager.isDictionaryInstalled. Waits poll in 50 ms steps and idle the main
 * looper each time so posted updates are applied.
 */
package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.spellcheckerpremium.DictionariesSettingsActivity.DictionaryListAdapter;
import com.fenlerel.spellcheckerpremium.core.hun.HunspellSpellChecker;
import com.fenlerel.view.textservice.TextInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dictionaryserver.DictionaryServer;

public class DictionariesTest extends AppTestSupport {

	private LanguageDownloadService downloadService;
	private DictionariesSettingsActivity activity;
	private ListView list;
	private DictionaryListAdapter adapter;

	/**
	 * JUnit runs this after AppTestSupport.setUpHost, so app and the providers are already in
	 * place.
	 */
	@Before
	public void setUpDevice() {
		// Gives "/" a block count and free and available block counts of 1000000 each, so StatFs
		// queries see that much room.
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
		// Empties the static list of available dictionaries, which would otherwise carry over from
		// earlier tests.
		DictionaryManager.setAvailableDictionaries(new String[0]);
		new DictionaryManager(app).copyBundledDictionaries();
	}

	/** Opens the dictionaries screen, with the host binding LanguageDownloadService for it. */
	private void open() {
		// The binder is registered before the activity is built, so any bindService for this
		// intent during the activity's setup connects to this service.
		downloadService = Robolectric.setupService(LanguageDownloadService.class);
		Intent bind = new Intent(app, LanguageDownloadService.class);
		IBinder binder = downloadService.onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
		activity = Robolectric.buildActivity(DictionariesSettingsActivity.class).setup().get();
		// Runs work posted during activity setup before the list is read.
		idle();
		list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		adapter = (DictionaryListAdapter) list.getAdapter();
	}

	private int position(String title) {
		// Null items are skipped; titles are display names, and -1 means no such row.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemAt(i) != null && adapter.getItemAt(i).getTitle().equals(title))
				return i;
		return -1;
	}

	/** The next start of LanguageDownloadService (bindService is recorded as a start too). */
	private Intent nextStart() {
		Intent start;
		// Discards recorded starts until one carries downloadDictName, passing over the bind
		// records ahead of it.
		do
			start = shadowOf(app).getNextStartedService();
		while (!start.hasExtra("downloadDictName"));
		return start;
	}

	/** Runs what the host starts: LanguageDownloadService's start command, then waits for its download. */
	private void deliverStart(String dictionary, LanguageDownloadService.DownloadState until) throws Exception {
		Intent start = nextStart();
		assertEquals(dictionary, start.getStringExtra("downloadDictName"));
		downloadService.onStartCommand(start, 0, 1);
		// The row is found by the display name of the code's locale, e.g. de_DE gives "German
		// (Germany)".
		LanguageItem item = adapter.getItemAt(position(LocaleMapper.toLocale(dictionary).getDisplayName()));
		// At most 400 polls of 50 ms, about 20 seconds, idling so state changes posted by the
		// download reach the item.
		for (int i = 0; i < 400 && item.getDownloadState() != until; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(until, item.getDownloadState());
	}

	private View row(int position) {
		// A null convertView builds a fresh row that shows the item's current state.
		return adapter.getView(position, null, list);
	}

	@Test
	public void tappingAvailableLanguageDownloadsAndInstallsIt() throws Exception {
		open();
		// English (United States) is expected at position 1, and German, with the install prompt,
		// somewhere after position 2.
		assertEquals(1, position("English (United States)"));
		int german = position("German (Germany)");
		assertTrue(german > 2);
		assertEquals(app.getString(R.string.language_select_to_install), adapter.getItemAt(german).getStatusText());

		list.performItemClick(null, german, german);
		german = position("German (Germany)");
		// Clicking moves German up to position 2, so its index is looked up again.
		assertEquals(2, german);
		// The download must reach COMPLETED within the poll, after which the subtitle reads
		// language_enabled.
		deliverStart("de_DE", LanguageDownloadService.DownloadState.COMPLETED);
		assertEquals(app.getString(R.string.language_enabled),
				((TextView) row(german).findViewById(R.id.ssi_subtitle)).getText().toString());
		assertTrue(DictionaryManager.isDictionaryInstalled("de_DE", app));
		HunspellSpellChecker checker = new HunspellSpellChecker(app, Locale.GERMANY);
		// Attributes 1: the word is in the installed German dictionary.
		assertEquals(1, checker.onGetSuggestions(new TextInfo("Straße", 0, 0), 5).getSuggestionsAttributes());
		// 6 is 2 | 4: the word looks like a typo and suggestions, at most 5, are present.
		assertEquals(6, checker.onGetSuggestions(new TextInfo("Strase", 0, 0), 5).getSuggestionsAttributes());

		// Selecting the uninstall menu item shows the delete button on installed rows.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_language_uninstall));
		View delete = row(german).findViewById(R.id.ssi_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertFalse(DictionaryManager.isDictionaryInstalled("de_DE", app));
		// Once removed, German drops back below position 2.
		assertTrue(position("German (Germany)") > 2);

		// reopened with two dictionaries installed, it offers to uninstall one
		FileOutputStream french = new FileOutputStream(new File(DictionaryManager.resolveDictionaryDir(app), "main_fr_FR.jet"));
		french.write(DictionaryServer.makeJet("fr_FR"));
		french.close();
		activity = Robolectric.buildActivity(DictionariesSettingsActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.getMenuInflater().inflate(R.menu.language_select, menu);
		// onPrepareOptionsMenu decides whether uninstall is enabled, so it is called on a menu
		// inflated by hand.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_language_uninstall).isEnabled());
	}

	@Test
	public void downloadCanBeCancelledAndRetriedAndUnservedCodeFails() throws Exception {
		open();
		// Pausing the looper of the service's downloadHandler holds the download back, so PENDING
		// and the cancel button can be checked first.
		Handler downloads = ReflectionHelpers.getField(downloadService, "downloadHandler");
		shadowOf(downloads.getLooper()).pause();
		list.performItemClick(null, position("German (Germany)"), 0);
		int german = position("German (Germany)");
		View cancel = row(german).findViewById(R.id.ssi_cancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		downloadService.onStartCommand(nextStart(), 0, 1);
		idle();
		assertEquals(LanguageDownloadService.DownloadState.PENDING, adapter.getItemAt(german).getDownloadState());
		assertTrue(adapter.getItemAt(german).getProgressBar().isIndeterminate());
		cancel.performClick();
		idle();
		// After unpausing, the held work runs and the item is expected to end as CANCELLED.
		shadowOf(downloads.getLooper()).unPause();
		java.util.Map<?, ?> tasks = ReflectionHelpers.getField(downloadService, "tasks");
		// tasks is read by reflection; the poll waits up to about 20 seconds for it to empty.
		for (int i = 0; i < 400 && !tasks.isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(LanguageDownloadService.DownloadState.CANCELLED, adapter.getItemAt(german).getDownloadState());
		assertEquals(app.getString(R.string.download_canceled), adapter.getItemAt(german).getStatusText());
		assertFalse(DictionaryManager.isDictionaryInstalled("de_DE", app));

		View retry = row(german).findViewById(R.id.ssi_retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// Retry records a new start for de_DE, which deliverStart then takes.
		retry.performClick();
		deliverStart("de_DE", LanguageDownloadService.DownloadState.COMPLETED);
		assertTrue(DictionaryManager.isDictionaryInstalled("de_DE", app));

		list.performItemClick(null, position("Italian (Italy)"), 0);
		// it_IT is expected to end as FAIL_GENERAL, showing download_failed with nothing
		// installed.
		deliverStart("it_IT", LanguageDownloadService.DownloadState.FAIL_GENERAL);
		assertEquals(app.getString(R.string.download_failed), adapter.getItemAt(position("Italian (Italy)")).getStatusText());
		assertFalse(DictionaryManager.isDictionaryInstalled("it_IT", app));

		// A start for en_US sent straight to the service with startId 2; within 100 polls, about 5
		// seconds, tasks must be empty again.
		downloadService.onStartCommand(new Intent(app, LanguageDownloadService.class).putExtra("downloadDictName", "en_US"), 0, 2);
		for (int i = 0; i < 100 && !tasks.isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void availableListComesFromServerElseFromAssets() throws Exception {
		DictionaryManager manager = new DictionaryManager(app);
		assertTrue(Arrays.asList(manager.loadLanguages()).contains("it_IT"));
		// The fetch completes asynchronously; the loop waits up to 200 polls, about 10 seconds,
		// for the available list to become nonempty.
		manager.fetchDictionaryList();
		for (int i = 0; i < 200 && DictionaryManager.getAvailableDictionaries().length == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		// Afterwards the list holds de_DE, en_US and fr_FR but no longer it_IT, so the fetched
		// list replaces the earlier one.
		assertTrue(Arrays.asList(manager.loadLanguages()).containsAll(Arrays.asList("de_DE", "en_US", "fr_FR")));
		assertFalse(Arrays.asList(manager.loadLanguages()).contains("it_IT"));
	}

	@Test
	public void downloadServiceImportsNamedDictionaryWhenPaid() throws Exception {
		Intent intent = new Intent(app, SCDownloadService.class)
				.putExtra("downloadURL", "http://dictionaries.example/spellcheck/getDictR.php?dict=")
				.putExtra("downloadDictName", "de_DE");
		// With licenseType 0 the service is expected to install nothing.
		setUnpaid();
		Robolectric.buildIntentService(SCDownloadService.class, intent).create().get().onHandleIntent(intent);
		assertFalse(DictionaryManager.isDictionaryInstalled("de_DE", app));

		// setUpHost sets licenseType back to 2 and redoes the host setup, including an emptied
		// user dictionary table.
		setUpHost();
		Robolectric.buildIntentService(SCDownloadService.class, intent).create().get().onHandleIntent(intent);
		assertTrue(DictionaryManager.isDictionaryInstalled("de_DE", app));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("German (Germany) " + app.getString(R.string.dict_download_complete),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final List<Integer> results = new ArrayList<Integer>();
		// Replies are posted to the main looper, so idle below must run before results is read.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.arg1);
			}
		});
		SCDownloadService service = Robolectric.buildIntentService(SCDownloadService.class, intent).create().get();
		for (String code : new String[] { "fr_FR", "it_IT" })
			service.onHandleIntent(new Intent(intent).putExtra("downloadDictName", code).putExtra("MESSENGER", messenger));
		idle();
		// In request order, fr_FR is expected to answer RESULT_OK and it_IT RESULT_CANCELED.
		assertEquals("[" + Activity.RESULT_OK + ", " + Activity.RESULT_CANCELED + "]", results.toString());

		// A server that announces 5000 bytes and sends 2000
		final ServerSocket cutOff = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			@Override
			public void run() {
				try {
					// The loop ends when closing cutOff makes accept throw an IOException.
					while (true) {
						Socket socket = cutOff.accept();
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						while (!request.readLine().isEmpty())
							;
						// Content-Length says 5000 but the body is 2000 NUL characters, one byte
						// each in UTF-8, so the download ends 3000 bytes short when the socket
						// closes.
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + new String(new char[2000])).getBytes());
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		service.onHandleIntent(new Intent(intent).putExtra("downloadDictName", "fr_FR")
				.putExtra("downloadURL", "http://dictionaries.example:" + cutOff.getLocalPort() + "/spellcheck/getDictR.php?dict="));
		cutOff.close();
		// After the short download fr_FR must not count as installed.
		assertFalse(DictionaryManager.isDictionaryInstalled("fr_FR", app));
	}

	@Test
	public void bootObserverStartsAutoDownloadOfSelectedLocale() throws Exception {
		// registered is static, so it is reset to let the receiver register again in this test.
		ReflectionHelpers.setStaticField(SCBootCompletedReceiver.class, "registered", false);
		new SCBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Selecting this package's SpellCheckerService and then signalling a change on the subtype
		// setting is expected to start SCDownloadService with autoDownload "true".
		Settings.Secure.putString(app.getContentResolver(), "selected_spell_checker", app.getPackageName() + "/.SpellCheckerService");
		app.getContentResolver().notifyChange(Settings.Secure.getUriFor("selected_spell_checker_subtype"), null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, SCDownloadService.class), start.getComponent());
		assertEquals("true", start.getStringExtra("autoDownload"));

		// The default locale is Germany only for this call and is restored to US in finally, even
		// if the call throws; de_DE is expected to be installed.
		Locale.setDefault(Locale.GERMANY);
		try {
			Robolectric.buildIntentService(SCDownloadService.class, start).create().get().onHandleIntent(start);
		} finally {
			Locale.setDefault(Locale.US);
		}
		assertTrue(DictionaryManager.isDictionaryInstalled("de_DE", app));
	}

	@Test
	public void downloadManagerHelperImportsFinishedDownload() throws Exception {
		DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://dictionaries.example/spellcheck/getDictR.php?dict=de_DE"))
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main_de_DE.jet");
		// The enqueued request is marked successful through its shadow, and the file is written by
		// hand where the request names it.
		long id = downloadManager.enqueue(request);
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		FileOutputStream file = new FileOutputStream(new File(downloads, "main_de_DE.jet"));
		file.write(DictionaryServer.makeJet("de_DE"));
		file.close();
		// Links the download id to de_DE under key_dict_avail_de_DE, which the helper is expected
		// to remove.
		DictionaryManager.dictionaryNames.put("key_dict_avail_de_DE", String.valueOf(id));

		// The broadcast carries only the id; the helper is expected to import the file and drop
		// the key.
		new DownloadManagerHelper().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		assertTrue(DictionaryManager.isDictionaryInstalled("de_DE", app));
		assertFalse(DictionaryManager.dictionaryNames.containsKey("key_dict_avail_de_DE"));
	}
}
