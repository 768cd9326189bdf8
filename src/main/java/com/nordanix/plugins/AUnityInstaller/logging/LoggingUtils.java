package com.nordanix.plugins.AUnityInstaller.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtils {
	private static final String LEVEL_SUFFIX = ".level";
	private static final String PLUGINS_LOGGER = "com.nordanix.plugins";

	// java.util.logging holds loggers weakly: keep the configured ones so that their levels stay
	private static final Set<Logger> configured = new HashSet<Logger>();

	/**
	 * Logs everything of the plugins in debug builds, information and worse otherwise.
	 */
	public static void initLoggers(boolean debug) {
		Level level = debug ? Level.ALL : Level.INFO;
		Logger plugins = Logger.getLogger(PLUGINS_LOGGER);
		plugins.setLevel(level);
		configured.add(plugins);
		for (Handler h : Logger.getLogger("").getHandlers()) {
			h.setLevel(level);
		}
	}

	/**
	 * Sets the levels named in a properties file in java.util.logging's form, <code>name.level=LEVEL</code>
	 * (<code>.level</code> alone is the root logger). Other keys are left alone.
	 *
	 * @throws IllegalArgumentException when a level is not a valid one
	 */
	public static void loadLoggersFromProperties(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}

		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith(LEVEL_SUFFIX)) {
				String name = key.substring(0, key.length() - LEVEL_SUFFIX.length());
				Logger logger = Logger.getLogger(name);
				logger.setLevel(Level.parse(properties.getProperty(key).trim()));
				configured.add(logger);
			}
		}
	}
}
