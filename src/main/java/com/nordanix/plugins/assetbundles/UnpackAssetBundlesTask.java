/*
 * Starts UnpackerService with a version, build tag, file path and cache path, and relays the
 * service's local broadcasts to registered listeners as start, progress, error and finish
 * callbacks. run() requires both paths to be set, registers the receiver for status and progress
 * broadcasts, and only then starts the service. If the service cannot be started, listeners get an
 * error and the receiver is unregistered at once; otherwise it is unregistered when the service
 * reports finished or failed. Listener changes made during a callback loop go to a copy of the
 * list, so the loop keeps iterating the old one.
 */
package com.nordanix.plugins.assetbundles;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UnpackAssetBundlesTask implements Runnable {
	public interface Listener {
		public void onStarted(Object sender, boolean needsUnpacking);
		public void onUpdateProgress(Object sender, URI uri,
			long currentSize, long totalSize);
		public void onError(Object sender, int error, String message);
		public void onFinished(Object sender);
	}

	private final Context context;
	private final BroadcastReceiver broadcastReceiver;
	private final Logger log;
	private List<Listener> listeners;
	/**
	 * True while a loop over listeners is running; add, remove and reset check it and swap in a
	 * new list instead of changing the one being iterated, which would make the ArrayList iterator
	 * throw ConcurrentModificationException.
	 */
	private boolean listenersLocked;
	private String version;
	private String buildTag;
	private File cachePath;
	private File filePath;

	public UnpackAssetBundlesTask(Context context) {
		if (context == null) {
			throw new ArgumentNullException("context");
		}

		this.context = context;
		this.log = Logger.getLogger(getClass().getName());
		this.listeners = new ArrayList<Listener>();

		broadcastReceiver = new BroadcastReceiver() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onReceive(Context c, Intent i) {
				String action = i.getAction();
				// Set before any listener runs so a listener that adds or removes listeners during
				// its callback causes a copy; the finally clears it even after an early return or
				// a throwing callback.
				listenersLocked = true;
				try {
					if (UnpackerService.ACTION_UPDATE_PROGRESS.equals(action)) {
						String suri = i.getStringExtra(UnpackerService.ARG_CURRENT_FILE);
						URI uri;
						try {
							// A progress broadcast whose file string is not a valid URI is logged
							// and dropped, so no listener hears about it.
							uri = new URI(suri);
						} catch (URISyntaxException ex) {
							log.throwing(
								getClass().getName(),
								"onReceive", ex);
							return;
						}

						// Both sizes read as 0 when the extra is absent.
						long current = i.getLongExtra(
							UnpackerService.ARG_CURRENT_SIZE, 0);
						long total = i.getLongExtra(
							UnpackerService.ARG_TOTAL_SIZE, 0);
						for (Listener l : listeners) {
							l.onUpdateProgress(UnpackAssetBundlesTask.this,
								uri, current, total);
						}
						return;
					}

					if (UnpackerService.ACTION_STATUS_CHANGED.equals(action)) {
						int status = i.getIntExtra(
							UnpackerService.ARG_STATUS, -1);

						switch (status) {
						case UnpackerService.STATUS_STARTED:
							boolean needsUnpacking = i.getBooleanExtra(
								UnpackerService.ARG_NEEDS_UNPACKING, true);
							for (Listener l : listeners) {
								l.onStarted(UnpackAssetBundlesTask.this, needsUnpacking);
							}
							break;
						case UnpackerService.STATUS_FINISHED:
							// The receiver is unregistered before listeners are told, so no later
							// broadcast reaches them after they hear the task finished. The failed
							// case does the same, and its error code reads as -1 when absent.
							onFinished();
							for (Listener l : listeners) {
								l.onFinished(UnpackAssetBundlesTask.this);
							}
							break;
						case UnpackerService.STATUS_FAILED:
							onFinished();
							int error = i.getIntExtra(UnpackerService.ARG_ERROR, -1);
							String message = i.getStringExtra(UnpackerService.ARG_MESSAGE);
							for (Listener l : listeners) {
								l.onError(UnpackAssetBundlesTask.this, error, message);
							}
							break;

						default:
							break;
						}
					}
				} finally {
					listenersLocked = false;
				}
			}
		};
	}

	public void setVersion(String version, String buildTag) {
		this.version = version;
		this.buildTag = buildTag;
	}

	public void setCachePath(File path) {
		if (path == null) {
			throw new ArgumentNullException("path");
		}

		this.cachePath = path;
	}

	public void setFilePath(File path) {
		if (path == null) {
			throw new ArgumentNullException("path");
		}

		this.filePath = path;
	}

	@Override
	public void run() {
		validateState();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

		// Listen for the service's status and progress broadcasts.
		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction(UnpackerService.ACTION_STATUS_CHANGED);
		intFilt.addAction(UnpackerService.ACTION_UPDATE_PROGRESS);
		lbm.registerReceiver(broadcastReceiver, intFilt);

		// Stays true unless the service actually started, so the finally also unregisters the
		// receiver if building the intent or startService throws.
		boolean unregister = true;
		try {
			Intent i = new Intent(context, UnpackerService.class);
			i.putExtra(UnpackerService.ARG_VERSION, version);
			i.putExtra(UnpackerService.ARG_BUILD_TAG, buildTag);
			i.putExtra(UnpackerService.ARG_FILE_PATH, filePath.toString());
			i.putExtra(UnpackerService.ARG_CACHE_PATH, cachePath.toString());

			ComponentName serviceName = context.startService(i);
			if (serviceName != null) {
				unregister = false;
			} else {
				// Locked here as well, because listener error callbacks may add or remove
				// listeners.
				listenersLocked = true;
				try {
					for (Listener listener : listeners) {
						listener.onError(this,
							UnpackerService.ERROR_CODE_CANT_START_SERVICE,
							 "Failed to start UnpackerService");
					}
				} finally {
					listenersLocked = false;
				}
			}
		} finally {
			if (unregister) {
				onFinished();
			}
		}
	}

	public void addListener(Listener listener) {
		if (listener == null) {
			throw new ArgumentNullException("listener");
		}

		// A duplicate is ignored; a new listener is added to a copy if a callback loop is running.
		if (!listeners.contains(listener)) {
			onUpdateListeners();
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		if (listener == null) {
			throw new ArgumentNullException("listener");
		}

		onUpdateListeners();
		listeners.remove(listener);
	}

	public void resetListeners() {
		if (listenersLocked) {
			// Replaces the list instead of clearing it, so a running loop finishes with the old
			// listeners while later changes go directly to the new empty list.
			listeners = new ArrayList<Listener>();
			listenersLocked = false;
		} else {
			listeners.clear();
		}
	}

	private void validateState() {
		if (this.cachePath == null) {
			throw new IllegalStateException("cachePath must be set");
		}
		if (this.filePath == null) {
			throw new IllegalStateException("filePath must be set");
		}
	}

	// Copies the listener list if it is currently being iterated.
	private void onUpdateListeners() {
		if (listenersLocked) {
			// For example, a listener removing itself inside onFinished removes from this copy,
			// while the running loop still visits every listener in the original.
			this.listeners = new ArrayList<Listener>(listeners);
			listenersLocked = false;
		}
	}

	private void onFinished() {
		log.finest("onFinished()");

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.unregisterReceiver(broadcastReceiver);
	}
}
