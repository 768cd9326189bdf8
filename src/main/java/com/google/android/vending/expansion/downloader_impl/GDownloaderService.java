package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion file download service.
 */
public class GDownloaderService extends DownloaderService {
}
