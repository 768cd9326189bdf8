// Stand-in for the Chartboost SDK's Chartboost (the ad network is not rebuilt): it shows an interstitial as a
// dialog on the activity, lets the back key close it, and logs what it does under the tag "Chartboost".
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Chartboost {
	public static final String TAG = "Chartboost";

	private static Chartboost instance;

	private Activity activity;
	private AlertDialog interstitial;

	public static synchronized Chartboost sharedChartboost() {
		if (instance == null) {
			instance = new Chartboost();
		}
		return instance;
	}

	/**
	 * Unlike the SDK, this stub ignores the app signature and never calls the delegate back on ad
	 * events.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		this.activity = activity;
		Log.i(TAG, "app " + appId);
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void startSession() {
		Log.i(TAG, "session");
	}

	public void showInterstitial(final String location) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (interstitial == null || !interstitial.isShowing()) {
					interstitial = new AlertDialog.Builder(activity).setMessage(location).show();
					Log.i(TAG, "show " + location);
				}
			}
		});
	}

	public boolean onBackPressed() {
		if (interstitial != null && interstitial.isShowing()) {
			interstitial.dismiss();
			Log.i(TAG, "closed");
			return true;
		}
		return false;
	}

	public void onDestroy(Activity activity) {
		if (interstitial != null) {
			interstitial.dismiss();
		}
		interstitial = null;
		this.activity = null;
	}
}
