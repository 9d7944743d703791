/*
 * Stand-in for org.seamless.util.logging.LoggingUtil (4thline's seamless utilities, served by no
 * registry this project can use): sets the handlers of the java.util.logging root logger.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LoggingUtil {

	private LoggingUtil() {
	}

	/**
	 * Removes every handler of the root logger, then adds the given ones.
	 */
	public static void resetRootHandler(final Handler... handlers) {
		final Logger rootLogger = LogManager.getLogManager().getLogger("");
		for (final Handler handler : rootLogger.getHandlers()) {
			rootLogger.removeHandler(handler);
		}
		for (final Handler handler : handlers) {
			rootLogger.addHandler(handler);
		}
	}
}
