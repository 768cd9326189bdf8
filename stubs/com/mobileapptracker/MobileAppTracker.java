// Stand-in for the MobileAppTracker SDK (its tracking server is not rebuilt): it records the install and each
// action it is asked to track by writing them to android.util.Log under the tag "MobileAppTracker".
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	public static final String TAG = "MobileAppTracker";

	private final String advertiserId;
	private final String conversionKey;
	private String packageName;
	private boolean debugMode;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
		this.packageName = context.getPackageName();
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void trackInstall() {
		Log.i(TAG, "install " + packageName + " advertiser=" + advertiserId + " key=" + conversionKey + " debug=" + debugMode);
	}

	public void trackAction(String event) {
		Log.i(TAG, "action " + event);
	}

	public void trackAction(String event, double revenue, String currency) {
		Log.i(TAG, "action " + event + " " + revenue + " " + currency);
	}

	public void trackAction(String event, double revenue, String currency, String purchaseData, String signature) {
		Log.i(TAG, "action " + event + " " + revenue + " " + currency + " data=" + purchaseData + " signature=" + signature);
	}
}
