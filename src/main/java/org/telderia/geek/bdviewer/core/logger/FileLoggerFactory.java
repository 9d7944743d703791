/*
 * Creates file-backed loggers, and every one of them writes to the same single log file.
 */
package org.telderia.geek.bdviewer.core.logger;

public final class FileLoggerFactory implements LoggerFactory {

	@Override
	public Logger getLogger(String pkg) {
		return new FileLogger(pkg);
	}

}
