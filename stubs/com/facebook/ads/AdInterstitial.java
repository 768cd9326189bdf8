// Stand-in for the old Audience Network API (com.facebook.ads): the network is not rebuilt. It serves an ad for
// every placement id except those a test puts in NO_FILL; a shown ad is a dialog, and its dismissal is told.
package com.facebook.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AdInterstitial implements Ad {
	public static final Set<String> NO_FILL = new CopyOnWriteArraySet<>();

	private final Context context;
	private final String placementId;
	private AdInterstitialListener listener;
	private boolean loaded;
	private AlertDialog dialog;

	public AdInterstitial(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	public void setTestMode(boolean testMode) {
	}

	public void setAdListener(AdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || NO_FILL.contains(placementId)) {
					listener.onError(AdInterstitial.this, new AdError(1001, "No fill"));
				} else {
					loaded = true;
					listener.onAdLoaded(AdInterstitial.this);
				}
			}
		});
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		dialog = new AlertDialog.Builder(context).setMessage(placementId).show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onInterstitialDismissed(AdInterstitial.this);
			}
		});
		listener.onInterstitialDisplayed(this);
	}

	public void destroy() {
		if (dialog != null) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
	}
}
