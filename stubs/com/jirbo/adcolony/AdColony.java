// Stand-in for the AdColony SDK (the video network is not rebuilt). V4VC_ZONES holds what the network serves
// (a test puts it there): zone id -> {reward amount, views left}; only configured zones play. Plays are logged
// under the tag "AdColony".
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdColony {
	public static final String TAG = "AdColony";
	public static final Map<String, int[]> V4VC_ZONES = new ConcurrentHashMap<>();

	static final List<AdColonyV4VCListener> listeners = new CopyOnWriteArrayList<>();
	static volatile List<String> zones = Arrays.asList();

	public static void setCustomID(String customId) {
		Log.i(TAG, "custom id " + customId);
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		zones = Arrays.asList(zoneIds);
		Log.i(TAG, "configure " + appId + " " + clientOptions);
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		listeners.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		listeners.remove(listener);
	}

	public static boolean isZoneV4VC(String zone) {
		return zones.contains(zone) && V4VC_ZONES.containsKey(zone);
	}
}
