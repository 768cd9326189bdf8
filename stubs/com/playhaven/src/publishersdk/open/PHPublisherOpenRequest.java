// Stand-in for the PlayHaven SDK's open request: it logs that the game opened.
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest {
	public PHPublisherOpenRequest(Context context) {
	}

	public void send() {
		Log.i(PHConfig.TAG, "open " + PHConfig.token);
	}
}
