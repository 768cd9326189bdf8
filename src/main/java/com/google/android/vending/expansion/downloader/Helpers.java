package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.nordanix.plugins.ainapppurchase.common.PropertiesHelper;

import java.io.File;
import java.util.Locale;

/**
 * The app's own helpers for the expansion file downloader and the launcher.
 */
public class Helpers {
	/** Logs through {@link Log} when set: a development build or a <code>.gludebug</code> file. */
	public static boolean DEBUG = false;
	/** Set by a development build only. */
	public static boolean TRUE_DEBUG = false;

	private static final String[] STATE_NAMES = {
		"state_unknown",
		"state_idle",
		"state_fetching_url",
		"state_connecting",
		"state_downloading",
		"state_completed",
		"state_paused_network_unavailable",
		"state_paused_by_request",
		"state_paused_wifi_disabled_need_cellular_permission",
		"state_paused_need_cellular_permission",
		"state_paused_wifi_disabled",
		"state_paused_need_wifi",
		"state_paused_roaming",
		"state_paused_network_setup_failure",
		"state_paused_sdcard_unavailable",
		"state_failed_unlicensed",
		"state_failed_fetching_url",
		"state_failed_sdcard_full",
		"state_failed_cancelled",
		"state_failed",
	};

	public static class Log {
		public static void d(String tag, String message) {
			if (DEBUG) {
				android.util.Log.d(tag, message);
			}
		}

		public static void w(String tag, String message) {
			android.util.Log.w(tag, message);
		}

		public static void e(String tag, String message) {
			android.util.Log.e(tag, message);
		}
	}

	/**
	 * Reads a build property: from the downloaded <code>properties-&lt;versionCode&gt;.dat</code> when there is
	 * one, else from <code>res/raw/properties</code>.
	 */
	public static String GetProperty(Context context, String key) {
		File dynamicProperties = null;
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			dynamicProperties = context.getFileStreamPath("properties-" + versionCode + ".dat");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Helpers", e.toString());
		}
		return new PropertiesHelper(context, dynamicProperties).getProperty(key);
	}

	/** The folder of the expansion files. */
	public static String getSaveFilePath(Context context) {
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
		return obb.getPath();
	}

	/**
	 * Tells whether the expansion file exists with the expected size; a file of another size is deleted when
	 * <code>deleteFileOnMismatch</code> is set.
	 */
	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(getSaveFilePath(context), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state, Context context) {
		String name = state > 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : STATE_NAMES[0];
		return context.getResources().getIdentifier("string/" + name, null, context.getPackageName());
	}

	/** Bytes per millisecond as kilobytes per second. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** Milliseconds as h:mm or mm:ss. */
	public static String getTimeRemaining(long durationInMilliSeconds) {
		long seconds = durationInMilliSeconds / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.ENGLISH, "%d:%02d", seconds / 3600, seconds / 60 % 60);
		}
		return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** Bytes as "done MB / total MB". */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal == 0) {
			return "";
		}
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
				overallTotal / (1024.0f * 1024.0f));
	}
}
