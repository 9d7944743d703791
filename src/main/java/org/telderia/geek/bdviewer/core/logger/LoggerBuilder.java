/*
 * Static entry point that hands out loggers from a fixed java.util.logging-backed factory; the
 * Class overload uses the fully qualified class name.
 */
package org.telderia.geek.bdviewer.core.logger;

public final class LoggerBuilder {

	private static final LoggerFactory factory = new AndroidLoggerFactory();

	public static Logger getLogger(String pkg) {
		return factory.getLogger(pkg);
	}

	public static Logger getLogger(@SuppressWarnings("rawtypes") Class clazz) {
		return getLogger(clazz.getName());
	}

}
