/*
 * Forwards only the first MSG_STATE_UPDATE to listener, decoding arg1 as a DownloadState ordinal
 * and obj as the name; delivered then stays true and later updates are dropped.
 */
package com.fenlerel.spellcheckerpremium;

import android.os.Handler;
import android.os.Message;

final class OnceStateHandler extends Handler {

	LanguageDownloadService.DownloadListener listener;
	boolean delivered;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case LanguageDownloadService.MSG_STATE_UPDATE:
				if (!delivered) {
					LanguageDownloadService.DownloadState state = LanguageDownloadService.DownloadState.values()[msg.arg1];
					String dictName = (String) msg.obj;
					listener.onStateChanged(state, dictName);
					delivered = true;
				}
				break;
			default:
				break;
		}
	}
}
