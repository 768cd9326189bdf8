// Stand-in for the Tapjoy SDK's TapjoyConnect (the network is not rebuilt): the game connects it once with its
// keys; the offer wall and a placement's content are shown as dialogs on the connected activity and logged
// under the tag "Tapjoy".
package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class TapjoyConnect {
	public static final String TAG = "Tapjoy";

	private static TapjoyConnect instance;

	private final Activity activity;

	private TapjoyConnect(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Ignores secretKey and contacts no server, unlike Tapjoy's real connect.
	 */
	public static synchronized void requestTapjoyConnect(Activity activity, String appId, String secretKey) {
		instance = new TapjoyConnect(activity);
		Log.i(TAG, "connect " + appId);
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffers() {
		show("offers");
	}

	public void showPlacement(String placement) {
		show(placement);
	}

	private void show(final String content) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(content).show();
				Log.i(TAG, "show " + content);
			}
		});
	}
}
