// Stand-in for the Flurry SDK's ad listener.
package com.flurry.android;

public interface FlurryAdListener {
	boolean shouldDisplayAd(String adSpace, FlurryAdType adType);

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);

	void onRenderFailed(String adSpace);

	void onVideoCompleted(String adSpace);

	void onApplicationExit(String adSpace);

	void onAdOpened(String adSpace);

	void onAdClosed(String adSpace);

	void onAdClicked(String adSpace);
}
