/*
 * Keeps a static debug flag set by init and forwards messages to a debug-level logger.
 */
package com.nordanix.plugins.astats;

import android.os.Environment;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AStats {

	private static final XLogger log = XLoggerFactory.getXLogger(AStats.class);

	private static boolean debug;

	public static void init(boolean initDebugFlag) {
		log.info("AStats Version: {}", "2.6.1");
		// Either the caller's flag or a marker file in external storage turns debug on; before
		// init runs, isDebug returns false.
		debug = initDebugFlag || new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
	}

	public static void log(String msg) {
		log.debug(msg);
	}

	public static boolean isDebug() {
		return debug;
	}
}
