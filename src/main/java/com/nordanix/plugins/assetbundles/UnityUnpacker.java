/*
 * Static entry points around one shared AssetBundlesManager. init creates the manager for a cache
 * directory under external storage, fixup forwards a bundle URI and version to it, and destroy
 * closes and clears it. init must come before fixup. Checked failures are logged rather than
 * thrown to the caller.
 */
package com.nordanix.plugins.assetbundles;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

public class UnityUnpacker {

	private static AssetBundlesManager abm;

	public static void init(Context context) {
		Logger log = logger();
		log.finest(String.format("init(context=%s)", context));

		abm = new AssetBundlesManager(context, cachePath(context));
	}

	public static void destroy() {
		Logger log = logger();
		log.finest("destroy");

		// Makes destroy harmless before init or on a second call; the field is cleared even if
		// close throws, since that exception is caught.
		if (abm != null) {
			try {
				abm.close();
			} catch (IOException ex) {
				log.throwing(AssetBundlesManager.class.getName(), "destroy", ex);
			}

			abm = null;
		}
	}

	/**
	 * Performs the cache fixup for the given bundle uri.
	 * <p><code>init(Context)</code> must be called first.
	 */
	public static void fixup(String uri, int version) {
		Logger log = logger();
		log.finest(String.format("fixup(%s, %d)", uri, version));

		// Without init, the call only logs a warning and returns.
		if (abm == null) {
			log.warning("Not initialized - ignore");
		} else {
			// A malformed URI string or a BadDatabaseDataException is logged and swallowed.
			try {
				abm.fixup(new URI(uri), version);
			} catch (BadDatabaseDataException ex) {
				log.throwing(UnityUnpacker.class.toString(), "fixup", ex);
			} catch (URISyntaxException ex) {
				log.throwing(UnityUnpacker.class.toString(), "fixup", ex);
			}
		}
	}

	/**
	 * For package "com.example.game" this gives <external
	 * storage>/Android/data/com.example.game/files/UnityCache; the directory is only named here,
	 * not created.
	 */
	public static File cachePath(Context context) {
		File data = new File(
			Environment.getExternalStorageDirectory(),
			"Android/data");
		File app = new File(data, context.getPackageName());
		File files = new File(app, "files/UnityCache");
		return files;
	}

	private static Logger logger() {
		return Logger.getLogger(UnityUnpacker.class.getName());
	}
}
