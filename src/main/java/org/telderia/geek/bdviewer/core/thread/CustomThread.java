package org.telderia.geek.bdviewer.core.thread;

/**
 * This class is a custom thread which installs an uncaught exception handler.
 */
public class CustomThread extends Thread {

	/**
	 * The constructor.
	 */
	public CustomThread() {
		super();
		// Uncaught exceptions are logged by the handler rather than left to the default handler.
		// All constructors do the same.
		ThreadHelper.addUncaughtExceptionHandler(this);
	}

	/**
	 * The constructor.
	 * 
	 * @param name
	 *            the custom thread name.
	 */
	public CustomThread(String name) {
		super(name);
		ThreadHelper.addUncaughtExceptionHandler(this);
	}

	/**
	 * The constructor.
	 * 
	 * @param target
	 *            the runnable task object.
	 */
	public CustomThread(Runnable target) {
		super(target);
		ThreadHelper.addUncaughtExceptionHandler(this);
	}

}
