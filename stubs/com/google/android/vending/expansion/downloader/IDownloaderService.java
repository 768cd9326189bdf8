// Stand-in for the APK expansion downloader library (not served anywhere): the service side as the client sees it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Lacks the library's requestAbortDownload and requestDownloadStatus.
 */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
