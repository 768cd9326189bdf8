package com.nordanix.plugins.aads.util;

/**
 * Controls when an ad is within its allowed timeframe. Imagine an app that wants to
 * show interstitial ads five minutes after a user has launched the app and five
 * minutes after any prior interstitial appeared. At this point, all placements such as
 * {@code menu-start} or {@code open-leaderboard} should fall under the same limitations.
 * An {@code AdTimer} provides this functionality - application code can ask an {@code AdTimer}
 * if a certain placement is within its timeframe (i.e. it can be "shown") and notify the
 * {@code AdTimer} if an ad has actually been shown.
 */
public abstract class AdTimer {

	/**
	 * Checks if the timeframe for the specified placement is satisfied at the moment.
	 * @param placement The placement.
	 * @return {@code true} if the timeframe is satisfied. {@code false} otherwise.
	 */
	public abstract boolean canShow(String placement);

	/**
	 * Tells the timer that an ad has been shown. The timer might decide to reset the
	 * timeframe.
	 * @param placement The placement.
	 */
	public abstract void onShown(String placement);
}
