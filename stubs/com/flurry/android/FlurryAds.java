// Stand-in for the Flurry SDK's ads (the network is not rebuilt): it fills every ad space except those a test
// puts in NO_FILL; a displayed video plays to the end at once. Answers come on the main thread, plays are
// logged under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlurryAds {
	public static final String TAG = "Flurry";
	public static final Set<String> NO_FILL = new CopyOnWriteArraySet<>();

	private static volatile FlurryAdListener listener;

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
		final FlurryAdListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (NO_FILL.contains(adSpace)) {
					l.spaceDidFailToReceiveAd(adSpace);
				} else {
					l.spaceDidReceiveAd(adSpace);
				}
			}
		});
	}

	public static void displayAd(Context context, final String adSpace, ViewGroup viewGroup) {
		final FlurryAdListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l.shouldDisplayAd(adSpace, FlurryAdType.VIDEO_TAKEOVER)) {
					l.onAdOpened(adSpace);
					Log.i(TAG, "play " + adSpace);
					l.onVideoCompleted(adSpace);
					l.onAdClosed(adSpace);
				}
			}
		});
	}
}
