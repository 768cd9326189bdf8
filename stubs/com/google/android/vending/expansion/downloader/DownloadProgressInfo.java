// Stand-in for the APK expansion downloader library (not served anywhere): a download's progress.
package com.google.android.vending.expansion.downloader;

/**
 * Not Parcelable, unlike the library's class.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
