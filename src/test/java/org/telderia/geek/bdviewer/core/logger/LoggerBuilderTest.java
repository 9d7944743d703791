/*
 * Checks that a logger from LoggerBuilder.getLogger hands error, warn and info calls to the
 * java.util.logging logger named after the class. They arrive at SEVERE, WARNING and INFO, each
 * message is prefixed with the calling thread's name and " : ", and the exception passed to error
 * is kept as the record's thrown value. A handler added for the test collects the records.
 */
package org.telderia.geek.bdviewer.core.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LoggerBuilderTest {

	@Test
	public void messagesReachTheClassLoggerWithThreadNameAndLevel() {
		java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(LoggerBuilderTest.class.getName());
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		julLogger.addHandler(handler);
		// With parent handlers off, the collecting handler is the only receiver. The finally block
		// restores both settings because this logger stays registered for the rest of the test
		// run.
		julLogger.setUseParentHandlers(false);
		try {
			Logger logger = LoggerBuilder.getLogger(LoggerBuilderTest.class);
			IllegalStateException failure = new IllegalStateException("boom");
			logger.error("broken", failure);
			logger.warn("careful");
			logger.info("hello");

			String prefix = Thread.currentThread().getName() + " : ";
			assertEquals(3, records.size());
			assertEquals(Level.SEVERE, records.get(0).getLevel());
			assertEquals(prefix + "broken", records.get(0).getMessage());
			assertSame(failure, records.get(0).getThrown());
			assertEquals(Level.WARNING, records.get(1).getLevel());
			assertEquals(prefix + "careful", records.get(1).getMessage());
			assertEquals(Level.INFO, records.get(2).getLevel());
			assertEquals(prefix + "hello", records.get(2).getMessage());
		} finally {
			julLogger.removeHandler(handler);
			julLogger.setUseParentHandlers(true);
		}
	}

}
