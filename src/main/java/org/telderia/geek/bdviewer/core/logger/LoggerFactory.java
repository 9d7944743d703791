package org.telderia.geek.bdviewer.core.logger;

/**
 * Makes the Logger of one name.
 */
public interface LoggerFactory {

	Logger getLogger(String pkg);

}
