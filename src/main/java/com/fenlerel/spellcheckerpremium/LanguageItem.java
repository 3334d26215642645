/*
 * Represents one dictionary language in the language list and tracks its download through
 * LanguageDownloadService. The constructor derives the Locale and display title from the
 * dictionary name and starts in WATING_SYNC. sendDownloadRequest posts a MSG_STATE_REQ to the
 * service messenger with replyMessenger as the reply target. DownloadHandler then takes each
 * MSG_STATE_UPDATE, stores the new state, rebuilds the status text, adjusts the progress bar and
 * calls the listener. setServiceMessenger must be called before any message is sent.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ProgressBar;

import com.fenlerel.spellcheckerpremium.core.LocaleUtils;

import java.util.Locale;

public class LanguageItem {
    private static final String TAG = LanguageItem.class.getName();
    /**
     * Starts as WATING_SYNC from the constructor and is overwritten by every MSG_STATE_UPDATE
     * reply.
     */
    private LanguageDownloadService.DownloadState downloadState;
    private StateListener listener;
    private String title;

    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the normalized locale code of this language.
     */
    public String getLocaleCode() {
        // This code is the key that identifies the language in every message sent to the service
        // and in startDownload.
        return LocaleMapper.normalize(getLocale().toString());
    }

    private Messenger serviceMessenger;
    /**
     * DownloadHandler is built with the no-argument Handler constructor, so it binds to the Looper
     * of the thread that constructs this item, and replies run on that thread.
     */
    private Messenger replyMessenger = new Messenger(new DownloadHandler());
    private String statusText;
    private boolean enabled;
    private ProgressBar progressBar;
    private boolean initialized;
    private Context context;

    public LanguageItem(Context context, String dictName, boolean enabled) {
        this.context = context;

        // LocaleUtils.parseLocale splits the normalized name on "_" or "-", so "en_US" becomes
        // language "en", country "US".
        locale = LocaleUtils.parseLocale(LocaleMapper.normalize(dictName));

        setDownloadState(LanguageDownloadService.DownloadState.WATING_SYNC);
        setEnabled(enabled);

        setTitle(locale.getDisplayName());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Nothing calls this except DownloadHandler, after each state update, so getStatusText keeps
     * its old value until then. Before setInitialized(true), the text is always the
     * select-to-install prompt, whatever the state. Waiting and pending states give an empty
     * string. Failures and cancellation map to their own messages. NO_DOWNLOAD, STARTED and
     * COMPLETED show enabled or disabled.
     */
    public void updateStatusText() {
        Resources res = context.getResources();
        if (initialized) {
            switch (getDownloadState()) {
                case WATING_SYNC:
                case PENDING:
                    statusText = "";
                    break;

                case FAIL_GENERAL:
                    statusText = res.getString(R.string.download_failed);
                    break;
                case FAIL_NOT_ENOUGH_SPACE:
                    statusText = res.getString(R.string.download_not_enough_space);
                    break;
                case FAIL_NO_INET:
                    statusText = res.getString(R.string.download_no_inet);
                    break;
                case CANCELLED:
                    statusText = res.getString(R.string.download_canceled);
                    break;
                case NO_DOWNLOAD:
                case STARTED:
                case COMPLETED:
                    statusText = enabled
                            ? res.getString(R.string.language_enabled)
                            : res.getString(R.string.language_disabled);
                    break;
            }
        } else {
            statusText = res.getString(R.string.language_select_to_install);
        }
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public void startDownload() {
        LanguageDownloadService.startDownload(getLocaleCode(), context);
    }

    public interface StateListener {
        /**
         * @param oldState the previous download state
         */
        void onStateChanged(LanguageItem li, LanguageDownloadService.DownloadState oldState);
    }

    public void addListener(StateListener listener) {
        // Registers the listener and asks the service at once (delay 0) for this language's
        // current state.
        sendDownloadRequest(listener, 0);
    }

    /**
     * Only one listener is held: each call replaces the previous one. arg1 carries the request
     * time in whole seconds after adding delay milliseconds; for example, now = 1000000 ms and
     * delay = 1500 give 1001. serviceMessenger must already be set.
     */
    public void sendDownloadRequest(StateListener listener, int delay) {
        this.listener = listener;

        Message m = Message.obtain();
        m.what = LanguageDownloadService.MSG_STATE_REQ;
        m.obj = getLocaleCode();
        m.arg1 = (int) ((System.currentTimeMillis() + delay) / 1000);
        // The service's state replies (MSG_STATE_UPDATE) arrive on replyMessenger and are handled by
        // DownloadHandler.
        m.replyTo = replyMessenger;

        try {
            // A failed send is only logged. No state update follows, so the item keeps its current
            // state and status text.
            serviceMessenger.send(m);
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to send message", ex);
        }
    }

    public void cancelDownload() {
        // Unlike a state request, no replyTo is attached, so this message itself gets no reply on
        // replyMessenger.
        Message m = Message.obtain();
        m.what = LanguageDownloadService.MSG_CANCEL;
        m.obj = getLocaleCode();

        try {
            serviceMessenger.send(m);
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to send message", ex);
        }
    }

    public LanguageDownloadService.DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(LanguageDownloadService.DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public String getStatusText() {
        return statusText;
    }

    @SuppressLint("HandlerLeak")
    private final class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // download state update: arg1 is the new state, arg2 the progress
                case LanguageDownloadService.MSG_STATE_UPDATE:
                    // arg1 is used as an ordinal of DownloadState, so the service must encode
                    // states by the same enum order.
                    LanguageDownloadService.DownloadState newState =
                            LanguageDownloadService.DownloadState.values()[msg.arg1];
                    // Captured before setDownloadState so the listener receives the transition's
                    // previous state.
                    LanguageDownloadService.DownloadState oldState = getDownloadState();

                    if (getDownloadState() != newState) {
                        Log.d(TAG, "[" + getLocaleCode() + "] DOWNLOAD_STATE_UPDATE: "
                                + downloadState + " -> " + newState);
                    }

                    setDownloadState(newState);
                    updateStatusText();

                    // STARTED gives a determinate bar (0-100) set from arg2. PENDING gives an
                    // indeterminate bar. Any other state drops the bar, so getProgressBar returns
                    // null. An existing bar is reused across updates.
                    if (getDownloadState() == LanguageDownloadService.DownloadState.STARTED) {
                        if (progressBar == null) {
                            progressBar = new ProgressBar(context, null,
                                    android.R.attr.progressBarStyleHorizontal);
                            progressBar.setMax(100);
                        }
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(msg.arg2);
                    } else if (getDownloadState() == LanguageDownloadService.DownloadState.PENDING) {
                        if (progressBar == null) {
                            progressBar = new ProgressBar(context, null,
                                    android.R.attr.progressBarStyleHorizontal);
                            progressBar.setMax(100);
                        }
                        progressBar.setIndeterminate(true);
                    } else {
                        progressBar = null;
                    }

                    // Called on every update, including ones where the state did not change, such
                    // as progress ticks during STARTED.
                    listener.onStateChanged(LanguageItem.this, oldState);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needed before addListener, sendDownloadRequest or cancelDownload, which all send through it.
     */
    public void setServiceMessenger(Messenger serviceMessenger) {
        this.serviceMessenger = serviceMessenger;
    }

    /**
     * Takes effect on the next updateStatusText call, which happens on the next state update.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
