/*
 * Shows one list of dictionaries split into an installed section and an available section, each
 * under a header row, and lets the user download, cancel, retry or delete them. onCreate builds a
 * LanguageItem for every known language, sorts the items by whether a dictionary is installed, and
 * hands both lists to SubtypeListView. Its DictionaryListAdapter then moves items between the
 * lists in place. While started, the activity stays bound to LanguageDownloadService; on
 * connection, installed items get the service Messenger and the list registers as their state
 * listener.
 */
package com.fenlerel.spellcheckerpremium;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DictionariesSettingsActivity extends ActionBarActivity {
	/**
	 * One list row: an inflated layout with a title, a subtitle, a slot for a progress bar and
	 * cancel, retry and delete buttons, all hidden at first.
	 */
	public static class ProgressItemView extends LinearLayout {

		private Button cancelButton;
		private Button retryButton;
		private Button deleteButton;
		private TextView titleView;
		private TextView subtitleView;
		private FrameLayout progressWrap;
		private RelativeLayout itemLayout;

		public ProgressItemView(Context context) {
			super(context);
			setOrientation(VERTICAL);

			itemLayout = (RelativeLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.subtype_settings_item, null);
			addView(itemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			titleView = (TextView) itemLayout.findViewById(R.id.ssi_title);
			subtitleView = (TextView) itemLayout.findViewById(R.id.ssi_subtitle);
			progressWrap = (FrameLayout) itemLayout.findViewById(R.id.ssi_progress_wrap);
			cancelButton = (Button) itemLayout.findViewById(R.id.ssi_cancel);
			retryButton = (Button) itemLayout.findViewById(R.id.ssi_retry);
			deleteButton = (Button) itemLayout.findViewById(R.id.ssi_delete);

			setButtonsVisible(false, false, false, false);
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}

		public void setSubtitle(String subtitle) {
			subtitleView.setText(subtitle);
		}

		/**
		 * A ProgressBar can have only one parent, so it is detached from any row that held it
		 * before; because rows are recycled, the same bar can move between rows. While a bar is
		 * shown the subtitle is hidden, and without one the subtitle returns.
		 */
		public void setProgressBar(ProgressBar progressBar) {
			progressWrap.removeAllViews();
			if (progressBar != null) {
				ViewGroup parent = (ViewGroup) progressBar.getParent();
				if (parent != null) {
					parent.removeView(progressBar);
				}
				progressWrap.addView(progressBar);
				subtitleView.setVisibility(GONE);
			} else {
				subtitleView.setVisibility(VISIBLE);
			}
		}

		/**
		 * Uninstall mode overrides the flags: cancel and retry are hidden and only delete shows.
		 * Outside that mode delete is never VISIBLE. It is INVISIBLE, keeping its space, when
		 * delete is requested and retry is not shown, and GONE otherwise. For example, (false,
		 * true, false, false) shows only retry.
		 */
		public void setButtonsVisible(boolean cancel, boolean retry,
				boolean delete, boolean inUninstall) {
			boolean cancelVisible = cancel && !inUninstall;
			boolean retryVisible = retry && !inUninstall;
			boolean deleteVisible = delete && !inUninstall;

			cancelButton.setVisibility(cancelVisible ? VISIBLE : GONE);
			retryButton.setVisibility(retryVisible ? VISIBLE : GONE);
			deleteButton.setVisibility(inUninstall ? VISIBLE : (deleteVisible && !retryVisible) ? INVISIBLE : GONE);
		}

	}

	public static final String TAG = DictionariesSettingsActivity.class.getName();

	private SubtypeListView subtypeListView;

	private List<LanguageItem> languageItems;

	/**
	 * Only installed items get the Messenger and the list as listener here; available items
	 * receive the Messenger when clicked, in handleItemClick. languageItems is the same list the
	 * adapter uses as installed items, so it reflects every item moved since onCreate.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			subtypeListView.serviceMessenger = new Messenger(service);
			for (LanguageItem languageItem: languageItems) {
				languageItem.setServiceMessenger(subtypeListView.serviceMessenger);
				languageItem.addListener(subtypeListView);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			subtypeListView.serviceMessenger = null;
			for (LanguageItem languageItem: languageItems) {
				languageItem.setServiceMessenger(null);
			}
		}

	};

	/**
	 * Row button callbacks keyed by adapter position, plus the download state callback inherited
	 * from LanguageItem.StateListener.
	 */
	public interface ItemActionListener extends LanguageItem.StateListener {
		void onCancelRequested(int position);
		void onRetryRequested(int position);
	}

	/**
	 * Both lists are held by reference and changed in place by setLanguageInstalled, so any other
	 * holder of them sees the moves.
	 */
	public static class DictionaryListAdapter extends BaseAdapter {

		private final ArrayAdapter<String> headerAdapter;
		private final FragmentActivity activity;
		private ItemActionListener itemActionListener;
		private List<LanguageItem> installedItems;
		private List<LanguageItem> availableItems;
		private boolean uninstallMode = false;

		public DictionaryListAdapter(FragmentActivity activity, ItemActionListener itemActionListener,
									 List<LanguageItem> installedItems, List<LanguageItem> availableItems) {
			this.activity = activity;
			this.headerAdapter = new ArrayAdapter<String>(this.activity, R.layout.list_header);

			Resources resources = activity.getResources();
			this.headerAdapter.add(resources.getString(R.string.installed_dictionaries));
			this.headerAdapter.add(resources.getString(R.string.available_dictionaries));

			this.installedItems = installedItems;
			this.availableItems = availableItems;
			this.itemActionListener = itemActionListener;
		}

		@Override
		public int getCount() {
			// +1 for each of the two headers
			return installedItems.size() + 1 + 1 + availableItems.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Row 0 and row installedItems.size() + 1 are headers (type 0); every other row is an item
		 * (type 1). With two installed items, rows 0 and 3 are headers.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0 || position == installedItems.size() + 1)
				return 0;
			else
				return 1;
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		/**
		 * Maps a list position to an item, skipping the headers, and returns null for a header.
		 * With two installed items: position 2 → 1 → installedItems[1]; position 3 → 2 → 2 − 3 =
		 * −1 → null; position 4 → 3 → 0 → availableItems[0].
		 */
		public LanguageItem getItemAt(int position) {
			LanguageItem item = null;

			if (position > 0) {
				position--;
				if (position < installedItems.size()) {
					item = installedItems.get(position);
				} else {
					position -= installedItems.size() + 1;
					if (position >= 0) {
						item = availableItems.get(position);
					}
				}
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if (getItemViewType(position) == 0) {
				TextView headerView = null;
				if (convertView instanceof TextView) {
					headerView = (TextView) convertView;
					view = headerView;
				}
				// Index 0 gives the installed header and 1 the available header. A recycled
				// TextView is passed in so the ArrayAdapter can reuse it.
				view = headerAdapter.getView(position == 0 ? 0 : 1, headerView, parent);
			} else {
				ProgressItemView progressItemView = null;
				if (convertView instanceof ProgressItemView) {
					progressItemView = (ProgressItemView) convertView;
					view = progressItemView;
				}
				// A convertView of another type is not reused; a fresh row is built instead.
				if (view == null) {
					progressItemView = new ProgressItemView(activity);
					view = progressItemView;
				}

				final LanguageItem languageItem = getItemAt(position);
				progressItemView.setTitle(languageItem.getTitle());
				progressItemView.setSubtitle(languageItem.getStatusText());

				progressItemView.setProgressBar(languageItem.getProgressBar());
				final boolean inInstalled = isInstalledPosition(position);
				// Buttons depend on download state only for installed rows. They show cancel while
				// a download is queued or running, nothing when it is done or there was no
				// download, and retry for any other state. Available rows never show buttons.
				if (inInstalled) {
					switch (languageItem.getDownloadState()) {
					case STARTED:
					case PENDING:
					case WATING_SYNC:
						progressItemView.setButtonsVisible(true, false, false, uninstallMode);
						break;
					case COMPLETED:
					case NO_DOWNLOAD:
						progressItemView.setButtonsVisible(false, false, false, uninstallMode);
						break;
					default:
						progressItemView.setButtonsVisible(false, true, false, uninstallMode);
						break;
					}
				} else {
					progressItemView.setButtonsVisible(false, false, false, false);
				}

				// Listeners are set on every bind because rows are recycled, so the captured
				// position always matches the row's current content.
				progressItemView.cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemActionListener.onCancelRequested(position);
					}
				});

				progressItemView.retryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemActionListener.onRetryRequested(position);
					}
				});

				progressItemView.deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Delete moves the item to the top of the available list and cancels its
						// download. It leaves uninstall mode when at most one completed dictionary
						// remains, then refreshes the list, notifies DictionaryManager listeners
						// and deletes the dictionary for the item's locale code.
						setLanguageInstalled(languageItem, false);
						if (countInstalled(installedItems) <= 1)
							uninstallMode = false;
						DictionaryListAdapter.this.notifyDataSetInvalidated();

						DictionaryManager dm = new DictionaryManager(activity);
						dm.notifyListeners();
						DictionaryManager.deleteDictionary(activity, languageItem.getLocaleCode());
					}
				});
			}

			return view;
		}

		/**
		 * Installing moves an item from available to the end of installed; uninstalling moves it
		 * to the front of available and cancels its download. If the item is missing from the
		 * source list only a warning is logged, but the menu, initialized flag and status text are
		 * still updated.
		 */
		public void setLanguageInstalled(LanguageItem languageItem, boolean installed) {
			if (installed) {
				if (availableItems.remove(languageItem))
					installedItems.add(languageItem);
				else
					Log.w(TAG, "Language " + languageItem.getTitle() + "already installed");
			} else {
				if (installedItems.remove(languageItem)) {
					availableItems.add(0, languageItem);
					languageItem.cancelDownload();
				} else
					Log.w(TAG, "Language " + languageItem.getTitle() + "already uninstalled");
			}
			// Rebuilds the options menu so onPrepareOptionsMenu re-checks whether uninstall is
			// allowed.
			ActivityCompat.invalidateOptionsMenu(activity);
			languageItem.setInitialized(installed);
			languageItem.updateStatusText();
		}

		public void setUninstallMode(boolean uninstallMode) {
			this.uninstallMode = uninstallMode;
			notifyDataSetChanged();
		}

		/**
		 * True for the first header and every installed row, that is, positions up to
		 * installedItems.size(). The available header and everything below it give false.
		 */
		public boolean isInstalledPosition(int position) {
			return position < installedItems.size() + 1;
		}
	}

	public static class SubtypeListView extends ListView implements AdapterView.OnItemClickListener, ItemActionListener {

		private Messenger serviceMessenger;

		private FragmentActivity activity;

		public SubtypeListView(FragmentActivity activity, List<LanguageItem> installedItems, List<LanguageItem> availableItems) {
			super(activity);
			this.activity = activity;
			DictionaryListAdapter dictionaryListAdapter = new DictionaryListAdapter(activity, this, installedItems, availableItems);
			setAdapter(dictionaryListAdapter);
			setOnItemClickListener(this);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			handleItemClick(position);
		}

		/**
		 * Only rows in the available section start a download; clicks on headers or installed rows
		 * just refresh the list. The item is marked WATING_SYNC before the service check, so with
		 * no Messenger bound yet it keeps that state but stays in the available list.
		 */
		public void handleItemClick(int position) {
			DictionaryListAdapter adapter = ((DictionaryListAdapter) getAdapter());
			LanguageItem languageItem = adapter.getItemAt(position);
			if (languageItem != null  && !adapter.isInstalledPosition(position)) {
				languageItem.setDownloadState(LanguageDownloadService.DownloadState.WATING_SYNC);
				if (serviceMessenger == null) {
					Log.w(TAG, "Item clicked before the connection to the service was established");
				} else {
					languageItem.setServiceMessenger(serviceMessenger);
					languageItem.startDownload();
					languageItem.sendDownloadRequest(SubtypeListView.this, 1000);
					// After the request is sent, the item moves into the installed list and is
					// enabled.
					adapter.setLanguageInstalled(languageItem, true);
					languageItem.setEnabled(true);
				}
			}
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void onCancelRequested(int position) {
			((DictionaryListAdapter) getAdapter()).getItemAt(position).cancelDownload();
		}

		@Override
		public void onRetryRequested(int position) {
			LanguageItem languageItem = ((DictionaryListAdapter) getAdapter()).getItemAt(position);
			languageItem.startDownload();
			languageItem.sendDownloadRequest(SubtypeListView.this, 1000);
		}

		@Override
		public void onStateChanged(LanguageItem item, LanguageDownloadService.DownloadState state) {
			// Refreshes the list and the menu only when the reported state differs from the state
			// the item already holds.
			if (item.getDownloadState() != state) {
				((DictionaryListAdapter) getAdapter()).notifyDataSetInvalidated();
				ActivityCompat.invalidateOptionsMenu(activity);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DictionaryManager dm = new DictionaryManager(this);

		List<LanguageItem> availableItems = new ArrayList<LanguageItem>();
		languageItems = new ArrayList<LanguageItem>();

		// Every language from loadLanguages becomes one item. Installed ones start initialized in
		// NO_DOWNLOAD state and go into languageItems, which also serves as the adapter's
		// installed list. The rest start uninitialized in the available list.
		List<String> languages = new ArrayList<String>(Arrays.asList(dm.loadLanguages()));

		// create list items for all languages
		int languageCount = languages.size();
		List<String> installedDicts = new ArrayList<String>(Arrays.asList(dm.listInstalledDictionaries()));

		String localeCode;
		for (int i = 0; i < languageCount; i++) {
			localeCode = languages.get(i);
			if (!installedDicts.contains(localeCode)) {
				LanguageItem languageItem = new LanguageItem(this, localeCode, false);
				languageItem.setInitialized(false);
				languageItem.updateStatusText();
				availableItems.add(languageItem);
			} else {
				LanguageItem languageItem = new LanguageItem(this, localeCode, true);
				languageItem.setDownloadState(LanguageDownloadService.DownloadState.NO_DOWNLOAD);
				languageItem.setInitialized(true);
				languageItem.updateStatusText();
				languageItems.add(languageItem);
			}
		}

		subtypeListView = new SubtypeListView(this, languageItems, availableItems);

		setContentView(subtypeListView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop so each visible period has a balanced pair. The
		// Messenger exists only between onServiceConnected and onServiceDisconnected.
		Intent intent = new Intent(this, LanguageDownloadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Notifies DictionaryManager listeners every time the activity pauses, including after
		// installs or deletes made on this screen.
		DictionaryManager dm = new DictionaryManager(this);
		dm.notifyListeners();
	}

	@Override
	public void onBackPressed() {
		DictionaryListAdapter adapter = ((DictionaryListAdapter) subtypeListView.getAdapter());
		// Back first leaves uninstall mode; only a press outside that mode closes the screen.
		if (adapter.uninstallMode)
			adapter.setUninstallMode(false);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.language_select, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem uninstallItem = menu.findItem(R.id.menu_language_uninstall);
			if (uninstallItem != null) {
				// Uninstall is enabled only while more than one item counts as installed, which
				// means more than one is COMPLETED.
				uninstallItem.setEnabled(countInstalled(languageItems) > 1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_language_uninstall:
			((DictionaryListAdapter) subtypeListView.getAdapter()).setUninstallMode(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Counts only items whose download state is COMPLETED; items in any other state, including
	 * NO_DOWNLOAD, are not counted. A null list counts as zero.
	 */
	private static int countInstalled(List<LanguageItem> languageItems) {
		int count = 0;
		if (languageItems != null) {
			for (LanguageItem languageItem : languageItems) {
				if (languageItem.getDownloadState().equals(LanguageDownloadService.DownloadState.COMPLETED)) {
					count++;
				}
			}
		}
		return count;
	}

}
