// Stand-in for the PlayHaven SDK's in-app purchase tracking: it logs the purchase it reports.
package com.playhaven.src.publishersdk.purchases;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPurchase;

public class PHPublisherIAPTrackingRequest {
	private final String report;

	public PHPublisherIAPTrackingRequest(Context context, String sku, int quantity, PHPurchase.Resolution resolution) {
		report = sku + " " + quantity + " " + resolution;
	}

	public PHPublisherIAPTrackingRequest(Context context, PHPurchase purchase) {
		report = purchase.product + " " + purchase.quantity + " " + purchase.resolution + " vgp";
	}

	public void send() {
		Log.i(PHConfig.TAG, "iap " + report);
	}
}
