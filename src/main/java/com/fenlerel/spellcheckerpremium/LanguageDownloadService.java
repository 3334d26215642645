/*
 * Runs dictionary downloads in an Android service. onStartCommand creates one DownloadTask per
 * dictionary name in the shared synchronized map and posts it to DownloadHandler on a background
 * HandlerThread, which fetches the file, checks free space and network, and hands the file to
 * DictionaryManager for import. When a task ends, DownloadHandler replies through the service
 * Messenger to ClientHandler, which removes the task and stops the service once the map is empty.
 * Bound clients use the same Messenger to ask for state or to cancel, and state changes reach them
 * as MSG_STATE_UPDATE messages carrying the state ordinal, a percentage and the name.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LanguageDownloadService extends Service {
	
	static final String TAG = "LanguageDownloadService";
	
	/**
	 * Keyed by dictionary name, it holds at most one task per name from the first start request
	 * until ClientHandler.onDownloadFinished removes it. Its emptiness decides when the service
	 * stops, and compound check-then-act steps synchronize on the map itself.
	 */
	private Map<String, DownloadTask> tasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());

	// Service thread handler
	private DownloadHandler downloadHandler;
	// id of last submitted onStartCommand
	private int startId;
	// service messenger for talking to clients
	private Messenger messenger = null;
	
	/**
	 * Per-dictionary record shared between the main thread and the download thread; state is
	 * volatile so a cancel set by ClientHandler is seen by the transfer loop between chunks.
	 */
	private static final class DownloadTask {
		
		private String dictName;
		private volatile DownloadState state = DownloadState.PENDING;
		/**
		 * Set only when a client asks for this name's state; until then setProgress sends nothing.
		 */
		private Messenger clientMessenger;
		
		/**
		 * @see #state
		 */
		private DownloadState getState() {
			return state;
		}
		
		/**
		 * @see #state
		 */
		private void setState(DownloadState state) {
			this.state = state;
		}

		/**
		 * Sends state to UI if we have a client messenger
		 * @param progress 
		 */
		private void setProgress(int progress) {
			// arg1 carries the DownloadState ordinal, which OnceStateHandler decodes by indexing
			// DownloadState.values().
			if (clientMessenger != null) {
				Message msg = Message.obtain();
				msg.arg1 = getState().ordinal();
				msg.arg2 = progress;
				msg.obj = dictName;
				msg.what = LanguageDownloadService.MSG_STATE_UPDATE;
				try {
					clientMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e(TAG, "Remote exception while sending progress", e);
				}
			}			
		}
	}
	
	static final int MSG_DOWNLOAD = 1;
	static final int MSG_DOWNLOAD_FINISHED = 2;
	static final int MSG_STATE_REQ = 3;
	static final int MSG_CANCEL = 5;
	static final int MSG_STATE_UPDATE = 4;

	/**
	 * Ordinals travel in Message.arg1 between service and clients, so adding or reordering
	 * constants changes the values both ends decode.
	 */
	public enum DownloadState { WATING_SYNC, PENDING, NO_DOWNLOAD, STARTED, CANCELLED, COMPLETED, FAIL_GENERAL, FAIL_NOT_ENOUGH_SPACE, FAIL_NO_INET }
	
	/**
	 * Runs on the single background HandlerThread looper, so queued downloads are processed one at
	 * a time in submission order.
	 */
	private static final class DownloadHandler extends Handler {
		private final WeakReference<LanguageDownloadService> service;

		DownloadHandler(LanguageDownloadService service, Looper looper) {
			super(looper);
			this.service = new WeakReference<LanguageDownloadService>(service);
		}
		@SuppressLint("NewApi") @Override
		public void handleMessage(Message msg) {
			Message reply;
			switch (msg.what) {
			case MSG_DOWNLOAD:
			case MSG_DOWNLOAD_FINISHED: // nothing to download, such as the built-in en_US
			{
				DownloadTask task = (DownloadTask) msg.obj;
				// MSG_DOWNLOAD_FINISHED skips the transfer for tasks onStartCommand already
				// completed, but still reports state and replies so the normal finish path runs.
				if (msg.what == MSG_DOWNLOAD)
					download(task);
				// Pushes the task's final state to any attached client, with progress 0 whatever
				// the outcome.
				task.setProgress(0);
				reply = Message.obtain();
				reply.what = MSG_DOWNLOAD_FINISHED;
				reply.obj = task;
				try {
					// replyTo is the service's own Messenger, so ClientHandler receives this
					// reply, removes the task and may stop the service.
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e(TAG, "Remote exception while sending reply", e);
				}
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Moves the task through STARTED to a final state; each later step runs only while the
		 * state still allows it, and the closing switch decides whether the cached file is
		 * imported or deleted.
		 */
		private void download(DownloadTask task) {
			LanguageDownloadService service = this.service.get();
			DictionaryManager dictManager = new DictionaryManager(service);
			boolean okToDownload = true;
			// A cancel that arrived while the task waited in the queue skips everything and leaves
			// the state CANCELLED.
			if (DownloadState.CANCELLED.equals(task.getState())){
				Log.d("Downloader", "Download canceled before start " + task.dictName);
				okToDownload = false;
			}
			if (okToDownload) {
				task.setState(DownloadState.STARTED);
				ArrayList<String> availableDicts = new ArrayList<String>(Arrays.asList(dictManager.loadLanguages()));
				ArrayList<String> installedDicts = new ArrayList<String>(Arrays.asList(dictManager.listInstalledDictionaries()));

				// A name not in DictionaryManager's language list ends as NO_DOWNLOAD, and one
				// already installed ends as COMPLETED without being imported again.
				if (!availableDicts.contains(task.dictName)) {
					Log.d("Downloader", "Dictionary not available " + task.dictName);
					task.setState(DownloadState.NO_DOWNLOAD);
					okToDownload = false;
				} else if (installedDicts.contains(task.dictName)) {
					task.setState(DownloadState.COMPLETED);
					okToDownload = false;
					Log.w("Downloader", "Weird: dictionary already downloaded " + task.dictName);
				}
			}
			if (okToDownload) {

				File dictionaryFile = null;
				// Chunk size in bytes for each transferFrom call.
				final int tempFileSize = 10240;
				String tempFileName = "main_" + task.dictName + ".jet";
				String dictionaryURLstr = "http://downloads.example/spellcheck/getDictR.php?dict=" + task.dictName;
				String state = Environment.getExternalStorageState();
				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageWriteable = false;
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					// Something else is wrong. It may be one of many other
					// states, but all we need
					// to know is we can neither read nor write
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}
				// Uses the external cache when storage is mounted writable, falling back to the
				// internal cache if getExternalCacheDir returns null.
				if (mExternalStorageAvailable && mExternalStorageWriteable) {
					File externalCacheDir = service.getExternalCacheDir();
					if (externalCacheDir == null) {
						externalCacheDir = service.getCacheDir();
					}
					externalCacheDir.mkdirs();
					dictionaryFile = new File(externalCacheDir, tempFileName);
				} else {
					File cacheDir = service.getCacheDir();
					cacheDir.mkdirs();
					dictionaryFile = new File(cacheDir, tempFileName);
				}
				// A file left over from an earlier attempt is removed so the transfer writes from
				// position 0.
				if (dictionaryFile != null && dictionaryFile.exists())
					dictionaryFile.delete();
				long tempDirFreeSpace = DictionaryManager.getAvailableSpace(dictionaryFile);
				long dictDirFreeSpace = DictionaryManager.getAvailableSpace(new File(dictManager.getDictionaryDir()));
				// With no active or connecting network the state becomes FAIL_NO_INET, which skips
				// the transfer and falls to the default branch of the final switch.
				if (!isNetworkAvailable()) {
					task.setState(DownloadState.FAIL_NO_INET);
				}
				if (task.getState() == DownloadState.STARTED) {
					final int TIMEOUT_CONNECTION = 25000;
					InputStream inputStream = null;
					FileOutputStream outStream = null;
					ReadableByteChannel rbc = null;
					int downloadSize = 0;
					long lastUpdate = 0;
					try {
						URL dictionaryURL = new URL(dictionaryURLstr);
						URLConnection conn = dictionaryURL.openConnection();
						conn.setConnectTimeout(TIMEOUT_CONNECTION);
						conn.connect();
						long contentLength = conn.getContentLength();
						rbc = Channels.newChannel(conn.getInputStream());
						// The dictionary directory must have 1.5 times the content length free,
						// e.g. a 2,000,000-byte file needs 3,000,000 bytes there, while the
						// temporary directory needs only the length itself. With no length (-1),
						// both checks pass.
						if (contentLength > tempDirFreeSpace || contentLength * 1.5 > dictDirFreeSpace) {
							task.setState(DownloadState.FAIL_NOT_ENOUGH_SPACE);
						} else {
							outStream = new FileOutputStream(dictionaryFile.getPath());
							// Without a content length (-1) the download runs until the connection ends.
							while (contentLength < 0 || downloadSize < contentLength) {
		
								// Writes up to tempFileSize bytes at position downloadSize and
								// returns the count written, 0 once the source has nothing more.
								long transferred = outStream.getChannel().transferFrom(rbc, downloadSize, tempFileSize);
								// The connection ended: cut off when a length was announced.
								if (transferred == 0) {
									if (contentLength >= 0)
										task.setState(DownloadState.FAIL_GENERAL);
									break;
								}
								downloadSize += transferred;
								long now = System.currentTimeMillis();
								if (now - lastUpdate > 1000) {
									// Example: 5,120 of 10,240 bytes gives round(0.5 * 100) = 50.
									int percents = Math.round((float) downloadSize / (float) contentLength * 100);
									task.setProgress(percents);
								}
		
								// Checked after every chunk, so a cancel stops the transfer within
								// one chunk; the final switch then deletes the partial file.
								if (DownloadState.CANCELLED.equals(task.getState())) {
									Log.d("Downloader", "Download cancelled");
									break;
								}
							}
							// Only a loop that ends with STARTED still set counts as success;
							// cancel and truncation keep their own states.
							if (DownloadState.STARTED.equals(task.getState())) {
								task.setState(DownloadState.COMPLETED);
							}
						}
					} catch (Exception e) {
						// Any exception, such as a connect timeout after TIMEOUT_CONNECTION ms,
						// ends as FAIL_GENERAL, so the switch below deletes the partial file.
						task.setState(DownloadState.FAIL_GENERAL);
						Log.e("Downloader", "failure while downloading", e);
					} finally {
						if (rbc != null) {
							try {
								rbc.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (outStream != null) {
							try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
	
				// Only COMPLETED imports the file. FAIL_NOT_ENOUGH_SPACE and FAIL_NO_INET fall to
				// default, and no file was written in those cases.
				switch (task.getState()) {
				case CANCELLED:
					dictionaryFile.delete();
					break;
				case COMPLETED:
					dictManager.importDictionaryFile(dictionaryFile);
					dictionaryFile.delete();
					break;
				case FAIL_GENERAL:
					dictionaryFile.delete();
					break;
				default:
					break;
				}
			}

		}
		
		private boolean isNetworkAvailable() {
			LanguageDownloadService service = this.service.get();
			ConnectivityManager connMgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			// A connecting network counts as available, and a null active network counts as none.
			return activeInfo != null && activeInfo.isConnectedOrConnecting();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// All downloads share this one background thread, so a second dictionary waits until the
		// first finishes.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		downloadHandler = new DownloadHandler(this, thread.getLooper());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Quitting the looper drops queued download messages; a download already inside
		// handleMessage runs until it returns.
		downloadHandler.getLooper().quit();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requires the downloadDictName extra; a null name throws at equalsIgnoreCase below.
		String dictName = intent.getStringExtra("downloadDictName");
		// Shares the map lock with onDownloadFinished, so no task can be added between a removal
		// and the empty-map stop check. The startId stored here is the one stopSelfResult
		// compares.
		synchronized (tasks) {
			this.startId = startId;
			DownloadTask task = tasks.get(dictName);
			int what = MSG_DOWNLOAD;
			if (task == null){
				task = new DownloadTask();
				task.dictName = dictName;
				// en_US is copied from the bundled files instead of downloaded, marked COMPLETED,
				// and queued as MSG_DOWNLOAD_FINISHED so the handler runs only the finish path.
				if (dictName.equalsIgnoreCase("en_US")) {
					DictionaryManager dictManager = new DictionaryManager(this);
					DictionaryManager.setBooleanPref(this, "DELETED_BUILT_IN_DICT", false);
					dictManager.copyBundledDictionaries();
					task.setState(DownloadState.COMPLETED);
					// A brand-new task has no clientMessenger yet, so this sends nothing.
					task.setProgress(100);
					what = MSG_DOWNLOAD_FINISHED;

				}
				tasks.put(dictName, task);
				Message msg = downloadHandler.obtainMessage(what, task);
				msg.replyTo = getMessenger();
				downloadHandler.sendMessage(msg);
				Log.d(TAG, "[" +dictName+  "] onStartCommand");
			} else if (DownloadState.CANCELLED.equals(task.getState())) {
				Log.d(TAG, "Retrying cancelled download " + dictName);
				task.setState(DownloadState.PENDING);
				task.setProgress(0);
			} else {
				Log.d(TAG, "Download of " + dictName + " already started " + task.getState());
			}
			
			// With START_NOT_STICKY, the system does not restart the service with a null intent
			// after it is killed.
			return Service.START_NOT_STICKY;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// When binding to the service, we return an interface to our messenger
        // for sending messages to the service.
		Log.d("onBind", "B I N D I N G");
        return getMessenger().getBinder();
	}
	
	/**
	 * Created once and reused, so onBind and every replyTo share one ClientHandler, bound to the
	 * looper of the thread that makes the first call.
	 */
	private Messenger getMessenger() {
		if (messenger == null) {
			messenger = new Messenger(new ClientHandler(this));
		}
		return messenger;
	}
	
	
	/**
	 * Each call delivers one onStartCommand. Repeated calls for a name already in the map only
	 * log, or revive a cancelled task.
	 */
	public static void startDownload(String name, Context ctx) {
		Intent serviceIntent = new Intent(ctx, LanguageDownloadService.class);
		serviceIntent.putExtra("downloadDictName", name);
		ctx.startService(serviceIntent);
	}
	
	/**
	 * Handles both the download thread's finish replies and client requests on one looper, so map
	 * removals and state queries run in order.
	 */
	private static final class ClientHandler extends Handler {
		private final WeakReference<LanguageDownloadService> serviceRef;

		ClientHandler(LanguageDownloadService service) {
			this.serviceRef = new WeakReference<LanguageDownloadService>(service);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			Message reply = null;
			
			final LanguageDownloadService service = serviceRef.get();
			DictionaryManager dictManager = new DictionaryManager(service);
			switch (msg.what) {
				case MSG_DOWNLOAD_FINISHED:
					onDownloadFinished(((DownloadTask) msg.obj).dictName);
					break;
				case MSG_STATE_REQ:
					String stateRequestedFor = (String) msg.obj;
					Messenger replyTo = msg.replyTo;
					DownloadTask task = service.tasks.get(stateRequestedFor);
					// arg1 is a deadline in epoch seconds. While it lies ahead and no task exists,
					// the request is re-posted to run at the deadline, e.g. a deadline 3 s away
					// delays it 3000 ms, so a task created meanwhile is found on the retry.
					long deadline = (msg.arg1 * 1000L);
					if (task == null) {
						long waitFor = deadline - System.currentTimeMillis();
						if (waitFor > 0) {
							Log.d(TAG, "[" + stateRequestedFor +  "] GET_DOWNLOAD_STATE no handler delayed response " + waitFor);
							// A copy is posted because the looper recycles msg after handleMessage
							// returns.
							Message msgCopy = Message.obtain();
							msgCopy.arg1 = msg.arg1;
							msgCopy.obj = msg.obj;
							msgCopy.replyTo = msg.replyTo;
							msgCopy.what = msg.what;
							this.sendMessageDelayed(msgCopy, waitFor);
							break;
						}
						reply = Message.obtain();
						ArrayList<String> availableDicts = new ArrayList<String>(Arrays.asList(dictManager.loadLanguages()));
						ArrayList<String> installedDicts = new ArrayList<String>(Arrays.asList(dictManager.listInstalledDictionaries()));
						DownloadState answer;
						// With no task, the answer comes from the lists: not offered gives
						// NO_DOWNLOAD, installed gives COMPLETED, and anything else FAIL_GENERAL.
						if (!availableDicts.contains(stateRequestedFor)) {
							answer = DownloadState.NO_DOWNLOAD;
						} else if (installedDicts.contains(stateRequestedFor)) {
							answer = DownloadState.COMPLETED;
						} else {
							answer = DownloadState.FAIL_GENERAL;
						}
						Log.d(TAG, "[" +stateRequestedFor+  "] GET_DOWNLOAD_STATE no handler " + answer + " " + waitFor);
						Message requested = Message.obtain();
						requested.arg1 = answer.ordinal();
						requested.arg2 = 0;
						requested.obj = stateRequestedFor;
						requested.what = MSG_STATE_UPDATE;
						try {
							replyTo.send(requested);
						} catch (RemoteException e) {
							e.printStackTrace();
							Log.e(TAG, "Remote exception while sending download state", e);						
						}
						break;
					}
					// Attaching the messenger makes every later setProgress from the download
					// thread reach this client; a later request replaces it.
					task.clientMessenger = replyTo;
					Log.d(TAG, "[" +stateRequestedFor+  "] GET_DOWNLOAD_STATE has op " + task.getState());
					task.setProgress(0);
					break;
				case MSG_CANCEL:
					String cancelledName = (String) msg.obj;
					task = service.tasks.get(cancelledName);
					if (task != null) {
						// The download thread sees CANCELLED before it starts or between chunks; a
						// name with no task is ignored.
						task.setState(DownloadState.CANCELLED);
						task.setProgress(0);
					}
					break;
				default:
					Log.e(TAG, "Unknown what " + msg.what);
					break;
			}
			if (reply != null) {
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					Log.e(TAG, "Remote exception while sending reply", e);
				}
			}
			
		}
		
		/**
		 * Removes the finished task and stops the service only when no task remains.
		 * stopSelfResult(startId) returns false if a newer start request arrived, and the service
		 * then keeps running.
		 */
		public void onDownloadFinished(String dictName) {
			final LanguageDownloadService service = serviceRef.get();
			// stop the service
			synchronized (service.tasks) {
				service.tasks.remove(dictName);
				if (service.tasks.isEmpty()) {
					Log.d(TAG, "Stopping service");
					if (!service.stopSelfResult(service.startId)) {
						Log.w(TAG, "Stopping service failed. Maybe another request was on the way but that's not very likely. Please check");
					}
				} else {
					Log.d(TAG, "Download finished. Another download is in progress");				
				}
			}
		}
	}

	/**
	 * Receives a state decoded from a MSG_STATE_UPDATE message, as OnceStateHandler does.
	 */
	public interface DownloadListener {
		public void onStateChanged(DownloadState state, String dictName);
	}
	
	
}
