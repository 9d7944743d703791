package org.telderia.geek.bdviewer.core.logger;

/**
 * The program's logger: messages at four levels, each with or without a Throwable.
 */
public interface Logger {

	void error(String message);

	void error(String message, Throwable t);

	void info(String message);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String message, Throwable t);

	void debug(String message);

	void debug(String message, Throwable t);

}
