// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it holds the current activity and writes
// every message meant for the game's scripts to android.util.Log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	/**
	 * Only logs, unlike Unity's delivery.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
