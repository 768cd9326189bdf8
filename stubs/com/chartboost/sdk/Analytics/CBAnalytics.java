// Stand-in for the Chartboost SDK's analytics: it logs each tracked event under the tag "Chartboost".
package com.chartboost.sdk.Analytics;

import android.util.Log;

import com.chartboost.sdk.Chartboost;

public class CBAnalytics {
	private static final CBAnalytics instance = new CBAnalytics();

	public static CBAnalytics sharedAnalytics() {
		return instance;
	}

	public void trackEvent(String eventId) {
		Log.i(Chartboost.TAG, "event " + eventId);
	}
}
