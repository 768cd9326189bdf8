/*
 * Unpacks asset bundles in the background, from a single .unity3d file or from the .unity3d
 * entries of a zip archive, and reports each run through local broadcasts. onHandleIntent checks
 * its arguments, opens an AssetBundlesManager on the cache directory, validates the cache against
 * the version and build tag, then picks the single-file or archive path. A run broadcasts a
 * started status with a needs-unpacking flag, then progress updates from onAssetBundleUnpacked,
 * then finished, or it broadcasts failed with an error code and message. onAssetBundleUnpacked
 * reads currentFile and currentFileSize, so both are set before each unpack call.
 */
package com.nordanix.plugins.assetbundles;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnpackerService extends IntentService implements
		UnpackerProgressListener {

	public static final String ACTION_STATUS_CHANGED = "com.nordanix.plugins.assetbundles.STATUS_CHANGED";
	public static final String ACTION_UPDATE_PROGRESS = "com.nordanix.plugins.assetbundles.UPDATE_PROGRESS";

	public static final String ARG_STATUS = "status";
	public static final String ARG_ERROR = "error";
	public static final String ARG_MESSAGE = "message";
	public static final String ARG_NEEDS_UNPACKING = "needsunpacking";

	public static final String ARG_CACHE_PATH = "cachepath";
	public static final String ARG_FILE_PATH = "path";
	public static final String ARG_VERSION = "version";
	public static final String ARG_BUILD_TAG = "buildtag";

	public static final String ARG_TOTAL_SIZE = "totalsize";
	public static final String ARG_CURRENT_FILE = "uri";
	public static final String ARG_CURRENT_SIZE = "currentsize";

	public static final int STATUS_STARTED = 0;
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_FAILED = 2;

	public static final int ERROR_CODE_BAD_ARGUMENTS = 1;
	public static final int ERROR_CODE_EXCEPTION = 2;
	public static final int ERROR_CODE_CANT_START_SERVICE = 3;

	private Logger log;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Progress state shared by the two unpack paths and onAssetBundleUnpacked; sizes are in bytes.
	 */
	private long totalSize;
	private long processedSize;
	private URI currentFile;
	private long currentFileSize;

	public UnpackerService() {
		super("UnpackerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.log = Logger.getLogger(this.getClass().getName());

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onAssetBundleProgressUpdate(Object sender, float progress) {
	}

	@Override
	public void onAssetBundleUnpacked(Object sender) {
		// The running total makes progress cumulative: with bundles of 100 and 200 bytes and
		// totalSize 300, receivers get 100/300, then 300/300.
		this.processedSize += this.currentFileSize;

		Intent intent = new Intent(ACTION_UPDATE_PROGRESS);
		intent.putExtra(ARG_CURRENT_FILE, this.currentFile.toString());
		intent.putExtra(ARG_CURRENT_SIZE, this.processedSize);
		intent.putExtra(ARG_TOTAL_SIZE, this.totalSize);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String cachePath = intent.getStringExtra(ARG_CACHE_PATH);
		String filePath = intent.getStringExtra(ARG_FILE_PATH);

		// Missing arguments are reported as a failed-status broadcast rather than thrown; no
		// started status is sent first.
		if (cachePath == null) {
			this.error(ERROR_CODE_BAD_ARGUMENTS,
					String.format("%s must be not null", ARG_CACHE_PATH));
			return;
		} else if (filePath == null) {
			this.error(ERROR_CODE_BAD_ARGUMENTS, "filePath must be not null");
			return;
		}

		// Lowers only the worker thread's priority, after argument checks pass.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		AssetBundlesManager cm = null;
		try {
			cm = new AssetBundlesManager(this, new File(cachePath));
			if (Helpers.DEBUG) {
				cm.dumpDB();
			}

			String version = intent.getStringExtra(ARG_VERSION);
			String buildTag = intent.getStringExtra(ARG_BUILD_TAG);
			// Runs before any fixup check or unpack, so bundles are checked against the validated
			// cache.
			cm.validateCache(version, buildTag);

			long time = SystemClock.elapsedRealtime();
			File expansionFile = new File(filePath);
			// The listener is attached only for the unpack step and detached in the inner finally,
			// even when unpacking throws.
			cm.addProgressListener(this);
			try {
				// Single-bundle path: the whole file is the one current file, so totalSize and
				// currentFileSize are both its length. Started is broadcast even when no unpacking
				// is needed, and finished follows in both cases.
				if (filePath.endsWith(".unity3d")) {
					this.totalSize = expansionFile.length();

					this.currentFile = expansionFile.toURI();
					this.currentFileSize = this.totalSize;

					boolean needsUnpacking = !cm.validateFixup(this.currentFile);

					this.start(needsUnpacking);
					if (needsUnpacking) {
						cm.unpack(expansionFile);
					}
					this.finish();
				} else {
					this.unpackAssetBundlesInJar(cm, expansionFile);
				}
			} catch (BadDatabaseDataException e) {
				this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
				this.error(ERROR_CODE_EXCEPTION, e.toString());
			} catch (BadDataException e) {
				this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
				this.error(ERROR_CODE_EXCEPTION, e.toString());
			} catch (IOException e) {
				this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
				this.error(ERROR_CODE_EXCEPTION, e.toString());
			} finally {
				cm.removeProgressListener(this);
			}

			long timeEnd = SystemClock.elapsedRealtime();
			this.log.finest(String.format("Time: %d", timeEnd - time));
		} catch (Exception e) {
			this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
			error(ERROR_CODE_EXCEPTION, e.toString());
		} finally {
			if (cm != null) {
				try {
					cm.close();
				} catch (IOException e) {
					this.log.throwing(this.getClass().getName(),
							"onHandleIntent", e);
				}
			}
		}
	}

	private void unpackAssetBundlesInJar(AssetBundlesManager cm, File jar) throws IOException, BadDatabaseDataException, BadDataException {
		URI baseURI = jar.toURI();

		ZipFile zip = new ZipFile(jar);
		try {
			Enumeration<? extends ZipEntry> e = zip.entries();

			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			List<URI> names = new ArrayList<URI>();
			// Only entries whose fixup does not validate are kept, so totalSize sums the sizes of
			// the bundles actually unpacked.
			long totalSize = 0;
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();

				if (entry.isDirectory()) {
					continue;
				}
				if (!entry.getName().endsWith(".unity3d")) {
					continue;
				}

				String fileName = entry.getName();
				try {
					// The single-argument path constructor percent-encodes the entry name: base
					// file:/data/x.obb and entry a b.unity3d give
					// jar:file:/data/x.obb!/a%20b.unity3d.
					String fileURI = String.format("jar:%s!/%s", baseURI.toString(), new URI(null, null, fileName, null).getRawPath());
					URI name = new URI(fileURI);
					if (!cm.validateFixup(name)) {
						entries.add(entry);
						names.add(name);
						totalSize += entry.getSize();
					}
				} catch (URISyntaxException ex) {
					this.log.throwing(this.getClass().getName(), "unpackAssetBundlesInJar", ex);
				}
			}

			this.totalSize = totalSize;
			int count = entries.size();
			// Started reports false when nothing needs unpacking; the loop then runs zero times
			// and finished is still sent.
			this.start(count > 0);
			for (int i = 0; i < count; i++) {
				ZipEntry entry = entries.get(i);
				URI name = names.get(i);

				this.currentFile = name;
				this.currentFileSize = entry.getSize();

				// Each entry stream is read from the open archive, so the archive is closed only
				// in the finally, after every entry.
				cm.unpack(name, zip.getInputStream(entry));
			}

			this.finish();
		} finally {
			zip.close();
		}
	}

	private void start(boolean needsUnpacking) {
		Intent intent = new Intent(ACTION_STATUS_CHANGED);
		intent.putExtra(ARG_STATUS, STATUS_STARTED);
		intent.putExtra(ARG_NEEDS_UNPACKING, needsUnpacking);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void finish() {
		Intent intent = new Intent(ACTION_STATUS_CHANGED);
		intent.putExtra(ARG_STATUS, STATUS_FINISHED);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void error(int code, String message) {
		Intent intent = new Intent(ACTION_STATUS_CHANGED);
		intent.putExtra(ARG_STATUS, STATUS_FAILED);
		intent.putExtra(ARG_ERROR, code);
		intent.putExtra(ARG_MESSAGE, message);
		this.broadcastManager.sendBroadcast(intent);
	}

}
