// Stand-in for Medio's EventAPI (the service is not rebuilt): it logs configuration and sessions under the tag
// "Medio" and hands out the invite service.
package com.medio.client.android.eventsdk;

import android.content.Context;
import android.util.Log;

import com.medio.client.android.eventsdk.invite.Invites;

public class EventAPI {
	public static final String TAG = "Medio";

	private static final Invites invites = new Invites();

	public static void configure(Context context, String apiKey) {
		Log.i(TAG, "configure " + apiKey);
	}

	public static void openSession(Context context) {
		Log.i(TAG, "open session");
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "close session");
	}

	public static Invites invite() {
		return invites;
	}
}
