package org.telderia.geek.bdviewer.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * This class is an helper on threads.
 */
public final class ThreadHelper {

	/** The LOG */
	private static final Logger LOG = LoggerBuilder
			.getLogger(ThreadHelper.class.getName());

	/**
	 * Create a balking thread service using low priority
	 * 
	 * @param name
	 *            The service name
	 * @return the balking thread service
	 */
	public static BalkingThreadService createLowPriorityBalkingThreadService(
			String name) {
		// MIN_PRIORITY is 1 on the Java range of 1 to 10.
		return createBalkingThreadService(name, Thread.MIN_PRIORITY);
	}

	/**
	 * Create a balking thread service using high priority
	 * 
	 * @param name
	 *            The service name
	 * @return the balking thread service
	 */
	public static BalkingThreadService createHighPriorityBalkingThreadService(
			String name) {
		// 8 lies between NORM_PRIORITY (5) and MAX_PRIORITY (10). The other high-priority builders
		// use the same value.
		return createBalkingThreadService(name, 8);
	}

	/**
	 * Create a balking thread service using standard priority
	 * 
	 * @param name
	 *            The service name
	 * @return the balking thread service
	 */
	public static BalkingThreadService createStandardPriorityBalkingThreadService(
			String name) {
		return createBalkingThreadService(name, Thread.NORM_PRIORITY);
	}

	/**
	 * Create a low priority single thread scheduled executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread scheduled executor service
	 */
	public static ScheduledExecutorService createLowPrioritySingleThreadScheduledExecutorService(
			String name) {
		// Tasks run one at a time on a single thread.
		return createSingleThreadScheduledExecutorService(name,
				Thread.MIN_PRIORITY);
	}

	/**
	 * Create a high priority single thread scheduled executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread scheduled executor service
	 */
	public static ScheduledExecutorService createHighPrioritySingleThreadScheduledExecutorService(
			String name) {
		return createSingleThreadScheduledExecutorService(name, 8);
	}

	/**
	 * Create a standard priority single thread scheduled executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread scheduled executor service
	 */
	public static ScheduledExecutorService createStandardPrioritySingleThreadScheduledExecutorService(
			String name) {
		return createSingleThreadScheduledExecutorService(name,
				Thread.NORM_PRIORITY);
	}

	/**
	 * Create a low priority single thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread executor service
	 */
	public static ExecutorService createLowPrioritySingleThreadExecutorService(
			String name) {
		return createSingleThreadExecutorService(name, Thread.MIN_PRIORITY);
	}

	/**
	 * Create a high priority single thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread executor service
	 */
	public static ExecutorService createHighPrioritySingleThreadExecutorService(
			String name) {
		return createSingleThreadExecutorService(name, 8);
	}

	/**
	 * Create a standard priority single thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @return the single thread executor service
	 */
	public static ExecutorService createStandardPrioritySingleThreadExecutorService(
			String name) {
		return createSingleThreadExecutorService(name, Thread.NORM_PRIORITY);
	}

	/**
	 * Create a low priority multi thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @param nbThreads
	 *            The number of thread to launch
	 * @return the multi thread executor service
	 */
	public static ExecutorService createLowPriorityMultiThreadExecutorService(
			String name, int nbThreads) {
		// nbThreads must be positive, or newFixedThreadPool throws IllegalArgumentException.
		return createMultiThreadExecutorService(name, nbThreads,
				Thread.MIN_PRIORITY);
	}

	/**
	 * Create a high priority multi thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @param nbThreads
	 *            The number of thread to launch
	 * @return the multi thread executor service
	 */
	public static ExecutorService createHighPriorityMultiThreadExecutorService(
			String name, int nbThreads) {
		return createMultiThreadExecutorService(name, nbThreads, 8);
	}

	/**
	 * Create a standard priority multi thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @param nbThreads
	 *            The number of thread to launch
	 * @return the multi thread executor service
	 */
	public static ExecutorService createStandardPriorityMultiThreadExecutorService(
			String name, int nbThreads) {
		return createMultiThreadExecutorService(name, nbThreads,
				Thread.NORM_PRIORITY);
	}

	/**
	 * Create a balking thread service
	 * 
	 * @param name
	 *            The service name
	 * @param priority
	 *            The service priority
	 * @return the balking thread service
	 */
	private static BalkingThreadService createBalkingThreadService(String name,
			int priority) {
		// The thread of this service starts only when the first task is pushed.
		return new BalkingThreadService(name, priority);
	}

	/**
	 * Create a single thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @param priority
	 *            The service priority
	 * @return the single thread executor service
	 */
	private static ExecutorService createSingleThreadExecutorService(
			String name, int priority) {
		// The queue is unbounded. The single worker thread is created on the first submit and
		// replaced if a task kills it.
		return Executors
				.newSingleThreadExecutor(new CustomThreadFactory(priority, name));
	}

	/**
	 * Create a single thread scheduled executor service
	 * 
	 * @param name
	 *            The service name
	 * @param priority
	 *            The service priority
	 * @return the single thread scheduled executor service
	 */
	private static ScheduledExecutorService createSingleThreadScheduledExecutorService(
			String name, int priority) {
		// With core size 1, delayed and periodic tasks share one thread, so a slow task delays
		// every other task.
		return Executors.newScheduledThreadPool(1, new CustomThreadFactory(
				priority, name));
	}

	/**
	 * Create a multi thread executor service
	 * 
	 * @param name
	 *            The service name
	 * @param nbThreads
	 *            The number of thread to launch
	 * @param priority
	 *            The service priority
	 * 
	 * @return the multi thread executor service
	 */
	private static ExecutorService createMultiThreadExecutorService(
			String name, int nbThreads, int priority) {
		// Tasks beyond nbThreads wait in an unbounded queue.
		return Executors.newFixedThreadPool(nbThreads, new CustomThreadFactory(
				priority, name));
	}

	/**
	 * updateCurrentThreadGroupPriority method
	 * 
	 * @param priority
	 *            the priority to set
	 */
	public static void updateCurrentThreadGroupPriority(int priority) {
		Thread currentThread = Thread.currentThread();
		ThreadGroup threadGroup = currentThread.getThreadGroup();
		/**
		 * The thread group max priority caps the priority of the threads
		 * created in it, so raise it when needed so that the requested
		 * priority can be set.
		 */
		if (threadGroup != null && threadGroup.getMaxPriority() < priority) {
			// Only ever raised. It applies to the whole group, so threads created there later may
			// get a higher priority than before.
			threadGroup.setMaxPriority(priority);
		}
	}

	/**
	 * setCurrentThreadPriority method
	 * 
	 * @param priority
	 *            the priority
	 */
	public static void setCurrentThreadPriority(int priority) {
		/** Set the thread group max priority */
		ThreadHelper.updateCurrentThreadGroupPriority(priority);

		/** Change the priority of the current thread */
		Thread currentThread = Thread.currentThread();
		// Must follow the group update, because setPriority silently clamps to the group maximum.
		currentThread.setPriority(priority);
	}

	/**
	 * Add an uncaught exception handler on a thread.
	 * 
	 * @param t
	 *            The thread
	 */
	public static void addUncaughtExceptionHandler(final Thread t) {
		// The handler only logs, and the thread still terminates. Any handler set earlier on this
		// thread is replaced.
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				LOG.error("Uncaught Exception", e); //$NON-NLS-1$
			}
		});
	}
}
