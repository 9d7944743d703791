/*
 * Adapts the project Logger interface onto a java.util.logging logger named by the given string.
 * It maps error, warn, info and debug to SEVERE, WARNING, INFO and FINEST, and it prefixes each
 * message with the calling thread's name.
 */
package org.telderia.geek.bdviewer.core.logger;

import java.util.logging.Level;

public final class AndroidLogger implements Logger {

	private final java.util.logging.Logger logger;

	public AndroidLogger(String pkg) {
		logger = java.util.logging.Logger.getLogger(pkg);
	}

	@Override
	public void error(String message) {
		logger.severe(formatMsg(message));
	}

	@Override
	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, formatMsg(message), t);
	}

	@Override
	public void info(String message) {
		logger.info(formatMsg(message));
	}

	@Override
	public void info(String message, Throwable t) {
		logger.log(Level.INFO, formatMsg(message), t);
	}

	@Override
	public void warn(String message) {
		logger.warning(formatMsg(message));
	}

	@Override
	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, formatMsg(message), t);
	}

	@Override
	public void debug(String message) {
		logger.finest(formatMsg(message));
	}

	@Override
	public void debug(String message, Throwable t) {
		logger.log(Level.FINEST, formatMsg(message), t);
	}

	/**
	 * Uses the name of the thread making the call, so the message "opened" logged on a thread
	 * named main becomes "main : opened".
	 */
	private static String formatMsg(String message) {
		return Thread.currentThread().getName() + " : " + message;
	}

}
