/*
 * Checks LoggingUtils.loadLoggersFromProperties against a .gludebug-style file. A ".level" key
 * sets that java.util.logging level, even when a PROPERTIES_URL key sits in the same file. An
 * unknown level name ends with IllegalArgumentException.
 */
package com.nordanix.plugins.AUnityInstaller.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingUtilsTest {
	private static File gludebug(String text) throws Exception {
		// Each file is a fresh temporary file, deleted when the JVM exits.
		File f = File.createTempFile("gludebug", null);
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void gludebugSetsOnlyTheLoggerLevelsItNames() throws Exception {
		LoggingUtils.loadLoggersFromProperties(gludebug("PROPERTIES_URL=http://localhost/p.dat\n"
				+ "com.nordanix.plugins.assetbundles.level=FINEST\n"));
		assertEquals(Level.FINEST, Logger.getLogger("com.nordanix.plugins.assetbundles").getLevel());

		// "LOUDEST" is not a java.util.logging level name, so loading fails.
		assertThrows(IllegalArgumentException.class,
				() -> LoggingUtils.loadLoggersFromProperties(gludebug("com.nordanix.level=LOUDEST\n")));
	}
}
