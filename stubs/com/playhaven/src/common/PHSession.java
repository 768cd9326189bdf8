// Stand-in for the PlayHaven SDK's session tracking: it logs each session start and end.
package com.playhaven.src.common;

import android.app.Activity;
import android.util.Log;

public class PHSession {
	public static void register(Activity activity) {
		Log.i(PHConfig.TAG, "session start");
	}

	public static void unregister(Activity activity) {
		Log.i(PHConfig.TAG, "session end");
	}
}
