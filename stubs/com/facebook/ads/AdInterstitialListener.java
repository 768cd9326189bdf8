// Stand-in for the old Audience Network API (com.facebook.ads): what an interstitial tells its listener.
package com.facebook.ads;

public interface AdInterstitialListener {
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);

	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
