// Stand-in for the APK expansion downloader library's service (not served anywhere). A download must first be
// licensed by Google Play's licensing server, which is not rebuilt and always refuses: every start and every
// continue ends in STATE_FAILED_UNLICENSED, which is reported to the connected client.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Concrete here; the library's class is abstract, and its subclass gives the public key, salt and
 * alarm receiver.
 */
public class DownloaderService extends Service {
	private int state = IDownloaderClient.STATE_IDLE;
	private Messenger client;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				client = msg.replyTo;
				notifyClient();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				checkLicense();
				break;
			default:
				// the download flags (mobile data) change nothing while the licence is refused
				break;
			}
		}
	});

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkLicense();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void checkLicense() {
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int newState) {
		state = newState;
		notifyClient();
	}

	private void notifyClient() {
		if (client != null) {
			try {
				client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				client = null;
			}
		}
	}
}
