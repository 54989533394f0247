package com.belraria.pdt.core.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls the java.util.logging output of the webOS tools library.
 */
public class LogUtil {

	/**
	 * The root logger of the webOS tools library.
	 */
	public static final String WEBOS_LOGGER = "com.belraria.webos";

	// held here so that the level set on it is kept
	private static final Logger webosLogger = Logger.getLogger(WEBOS_LOGGER);

	private LogUtil() {}

	/**
	 * Sets the level of the webOS tools loggers and of the root handlers that print them.
	 */
	public static void setGlobalLogLevel(Level level) {
		// Raises or lowers the level on the webOS tools logger tree.
		webosLogger.setLevel(level);
		// Root handlers filter on their own level; without this, messages below the handler's
		// level would still be dropped after the logger level is lowered. This changes output for
		// every logger that reaches the root handlers.
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setLevel(level);
		}
	}
}
