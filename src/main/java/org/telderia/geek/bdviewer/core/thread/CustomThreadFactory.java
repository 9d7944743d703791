package org.telderia.geek.bdviewer.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/* package */final class CustomThreadFactory implements ThreadFactory {

	/** The LOG */
	private static final Logger LOG = LoggerBuilder
			.getLogger(CustomThreadFactory.class.getName());

	/**
	 * This class is a custom UncaughtExceptionHandler.
	 */
	private static final class CustomUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {

		/** {@inheritDoc} */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			LOG.error("catch uncaught Exception", e); //$NON-NLS-1$
		}
	}

	/** The default thread factory */
	private final ThreadFactory defaultFactory;

	/** The thread name prefix */
	private final String name;

	/** The thread priority */
	private final int priority;

	/** The default uncaught exception handler for threads. */
	private static final Thread.UncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler();

	/**
	 * @param priority
	 *            The thread priority
	 * @param name
	 *            The thread name prefix
	 */
	/* package */CustomThreadFactory(int priority, String name) {
		super();
		// The default factory sets the thread group, the non-daemon status and a numbered name
		// such as "pool-1-thread-1".
		defaultFactory = Executors.defaultThreadFactory();
		this.name = name;
		this.priority = priority;
	}

	/** {@inheritDoc} */
	@Override
	public Thread newThread(Runnable r) {
		// Must come before setPriority, which is capped by the group maximum.
		ThreadHelper.updateCurrentThreadGroupPriority(priority);
		Thread th = defaultFactory.newThread(r);
		String currentName = th.getName();
		// Gives names such as "Loader-pool-1-thread-1".
		th.setName(name + '-' + currentName);
		th.setPriority(priority);
		// One shared handler instance serves every thread.
		th.setUncaughtExceptionHandler(handler);
		return th;
	}

}
