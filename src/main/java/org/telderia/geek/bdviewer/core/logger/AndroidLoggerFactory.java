/*
 * Creates a new java.util.logging-backed logger for each requested name.
 */
package org.telderia.geek.bdviewer.core.logger;

public final class AndroidLoggerFactory implements LoggerFactory {

	@Override
	public Logger getLogger(String pkg) {
		return new AndroidLogger(pkg);
	}

}
