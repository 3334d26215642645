/*
 * Sets up, before each test, what Android provides to the app: a user dictionary provider backed
 * by an in-memory SQLite table, a contacts provider with one fixed contact, a binder for
 * CustomSpellSchecker, and a running DictionaryServer. setUpHost sets licenseType to 2 and then
 * calls host, and setUnpaid resets it to 0 after each test. A test can call setUpHost again midway
 * to redo all of it.
 */
package com.fenlerel.spellcheckerpremium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.content.Intent;

import com.fenlerel.licensing.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dictionaryserver.DictionaryServer;

/**
 * What Android (the host) does for the app in the tests: the user dictionary and contacts
 * providers, binding the app's CustomSpellSchecker, and the dictionary server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected Application app;

	/** Android's user dictionary provider: a plain table of words, empty for each test. */
	public static class UserDictionaryProvider extends ContentProvider {
		/**
		 * Static, so every instance created by setupContentProvider uses the same table.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			if (db == null) {
				db = SQLiteDatabase.create(null);
				db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER, locale TEXT, appid INTEGER, shortcut TEXT)");
			}
			// Each new provider instance empties the table, so every test, and every call to host,
			// starts without words.
			db.delete("words", null, null);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is ignored: every query reads the words table with the caller's projection,
			// selection and order.
			return db.query("words", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert("words", null, values);
			// Notifying the uri lets content observers registered on the user dictionary learn of
			// new words.
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("words", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("words", values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The contacts provider, with the contact "Anna Qwzxyk". */
	public static class ContactsProvider extends UserDictionaryProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its projection or selection, gets the same one-row cursor with
			// only DISPLAY_NAME.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
			cursor.addRow(new Object[] { "Anna Qwzxyk" });
			return cursor;
		}
	}

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppSettings.getLicenseInfo(app).licenseType = 2;
		host(app);
	}

	/** The host's part: providers, the CustomSpellSchecker binder, the dictionary server. */
	public static void host(Application app) throws Exception {
		Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// A bind to CustomSpellSchecker in this package is answered with the binder of a service
		// Robolectric creates.
		Intent bind = new Intent().setComponent(new ComponentName(app.getPackageName(), CustomSpellSchecker.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.setupService(CustomSpellSchecker.class).onBind(bind));
		DictionaryServer.start();
	}

	@After
	public void setUnpaid() {
		AppSettings.getLicenseInfo(app).licenseType = 0;
	}

	public static void idle() {
		// Runs everything queued on the main looper, such as posted callbacks and Messenger
		// replies.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
