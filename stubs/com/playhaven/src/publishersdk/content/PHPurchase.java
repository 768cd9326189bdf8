// Stand-in for the PlayHaven SDK's purchase offer (a test serves it); reportResolution logs the user's answer.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPurchase {
	public enum Resolution {
		Buy, Cancel, Error
	}

	public String product;
	public String contentview_intent;
	public String name;
	public int quantity;
	public String receipt;
	public String callback;
	public Resolution resolution;

	public PHPurchase(String tag) {
	}

	public void reportResolution(Resolution resolution, Activity activity) {
		this.resolution = resolution;
		Log.i(PHConfig.TAG, "resolution " + product + " " + resolution);
	}
}
