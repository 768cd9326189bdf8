// Stand-in for the AdColony SDK's paid video of a zone: it plays to the end at once (on the main thread), uses
// one of the zone's views and rewards the V4VC listeners.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {
	private final String zone;
	private AdColonyAdListener listener;

	public AdColonyV4VCAd(String zone) {
		this.zone = zone;
	}

	public int getAvailableViews() {
		int[] served = AdColony.V4VC_ZONES.get(zone);
		return AdColony.zones.contains(zone) && served != null ? served[1] : 0;
	}

	public int getRewardAmount() {
		int[] served = AdColony.V4VC_ZONES.get(zone);
		return served != null ? served[0] : 0;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int[] served = AdColony.V4VC_ZONES.get(zone);
				boolean plays = getAvailableViews() > 0;
				if (plays) {
					served[1]--;
					listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
					Log.i(AdColony.TAG, "play " + zone);
					for (AdColonyV4VCListener l : AdColony.listeners) {
						l.onAdColonyV4VCReward(new AdColonyV4VCReward(true, served[0]));
					}
				}
				listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
			}
		});
	}
}
