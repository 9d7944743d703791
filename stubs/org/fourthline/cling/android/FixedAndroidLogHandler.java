/*
 * Stand-in for Cling's org.fourthline.cling.android.FixedAndroidLogHandler (4thline, served by no
 * registry this project can use): a java.util.logging handler that writes each record to the
 * Android log, at the priority of its level and under the simple name of its logger, cut to the
 * 23 characters that a log tag may have.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {

	private static final int MAX_TAG_LENGTH = 23;

	private static final Formatter MESSAGE_FORMATTER = new Formatter() {
		@Override
		public String format(final LogRecord record) {
			return formatMessage(record);
		}
	};

	@Override
	public void publish(final LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String message = String.valueOf(MESSAGE_FORMATTER.format(record));
		if (record.getThrown() != null) {
			message = message + '\n' + Log.getStackTraceString(record.getThrown());
		}
		Log.println(getPriority(record.getLevel()), getTag(record.getLoggerName()), message);
	}

	@Override
	public void flush() {
		// Nothing is buffered.
	}

	@Override
	public void close() {
		// Nothing to release.
	}

	private static int getPriority(final Level level) {
		final int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return Log.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return Log.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return Log.INFO;
		} else if (value >= Level.FINE.intValue()) {
			return Log.DEBUG;
		}
		return Log.VERBOSE;
	}

	private static String getTag(final String loggerName) {
		String tag = loggerName == null || loggerName.isEmpty() ? "UPnP" : loggerName;
		tag = tag.substring(tag.lastIndexOf('.') + 1);
		return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}
}
