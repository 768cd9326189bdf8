/*
 * Checks under Robolectric that AStats debug mode follows the init flag or, when the flag is
 * false, a .gludebug file in external storage, and that AStats.log records its message at FINE
 * level.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AStatsTest {
	@Test
	public void debugComesFromTheFlagOrGludebugAndLogWritesAtDebugLevel() throws Exception {
		File gludebug = new File(Environment.getExternalStorageDirectory(), ".gludebug");
		// Deleted first so that a file left behind cannot turn debug on in the first check.
		gludebug.delete();
		AStats.init(false);
		assertFalse(AStats.isDebug());
		AStats.init(true);
		assertTrue(AStats.isDebug());
		gludebug.getParentFile().mkdirs();
		assertTrue(gludebug.createNewFile());
		AStats.init(false);
		assertTrue(AStats.isDebug());
		gludebug.delete();

		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(AStats.class.getName());
		// Without this the logger inherits the default INFO threshold and drops the FINE record
		// before the handler sees it.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		AStats.log("level 3 reached");
		logger.removeHandler(handler);
		assertEquals(1, records.size());
		assertEquals(Level.FINE, records.get(0).getLevel());
		assertEquals("level 3 reached", records.get(0).getMessage());
	}
}
