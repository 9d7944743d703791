/*
 * Appends log lines to one file on external storage that all instances share. The first
 * construction opens a file named with a timestamp inside a DEBUG folder. Each call then writes a
 * line of date, level, logger name, thread name and message, plus a stack trace when one is given,
 * and flushes it. If the file could not be opened, every log call does nothing.
 */
package org.telderia.geek.bdviewer.core.logger;

import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class FileLogger implements Logger {

	/**
	 * Shared by all instances and set at most once by initFile; it stays null when the folder is
	 * not writable or the file cannot be opened.
	 */
	private static PrintWriter writer;
	private final String name;

	private static final String DEBUG = "DEBUG";
	private static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss.SSS";
	private static final String ERROR = "ERROR";
	private static final String INFO = "INFO";
	private static final String WARN = "WARN";

	public FileLogger(String pkg) {
		super();
		initFile();
		this.name = pkg;
	}

	/**
	 * Synchronized on the class so that concurrent constructors open a single file; each later
	 * construction retries the whole setup while writer is still null.
	 */
	private static synchronized void initFile() {
		if (writer == null) {
			File extDir = Environment.getExternalStorageDirectory();
			if (extDir != null && CoreHelper.canWriteFileInFolder(extDir)) {
				File debugDir = new File(extDir, DEBUG);
				if (debugDir.exists() || debugDir.mkdir()) {
					// The current epoch milliseconds make the name, so each run gets its own file.
					File file = new File(debugDir, "CCV_" //$NON-NLS-1$
							+ new Date().getTime() + ".log");//$NON-NLS-1$
					try {
						writer = new PrintWriter(file);
					} catch (FileNotFoundException e) {
						Toast.makeText(
								ChallengerViewer.getContext(),
								"Error while creating log file: " + e,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void write(String type, String message) {
		if (writer != null) {
			writer.write(getDate() + " " + type + " " + name + " "
					+ formatMsg(message) + "\n");
			writer.flush();
		}
	}

	/**
	 * Creates a new SimpleDateFormat on each call, because instances of that class must not be
	 * shared between threads.
	 */
	private static String getDate() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	private void write(String type, String message, Throwable t) {
		if (writer != null) {
			writer.write(getDate() + " " + type + " " + name + " "
					+ formatMsg(message) + "\n");
			t.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void error(String message) {
		write(ERROR, message);
	}

	@Override
	public void error(String message, Throwable t) {
		write(ERROR, message, t);
	}

	@Override
	public void info(String message) {
		write(INFO, message);
	}

	@Override
	public void info(String message, Throwable t) {
		write(INFO, message, t);
	}

	@Override
	public void warn(String message) {
		write(WARN, message);
	}

	@Override
	public void warn(String message, Throwable t) {
		write(WARN, message, t);
	}

	@Override
	public void debug(String message) {
		write(DEBUG, message);
	}

	@Override
	public void debug(String message, Throwable t) {
		write(DEBUG, message, t);
	}

	private static String formatMsg(String message) {
		return Thread.currentThread().getName() + " : " + message;
	}

}
