package org.telderia.geek.bdviewer.core.thread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * Single thread service where a given task "key" is queued only once.
 */
public final class BalkingThreadService implements Runnable {

	/** The LOG */
	private static final Logger LOG = LoggerBuilder
			.getLogger(BalkingThreadService.class.getName());

	/** The thread count */
	private static final AtomicInteger count = new AtomicInteger();

	/** The tasks */
	private final Map<String, BalkableTask> tasks;

	/** The event sender thread identifier */
	private final int id;

	/** The shutdown indicator */
	private volatile boolean shutdowned;

	/** The thread name */
	private final String name;

	/** The thread reference */
	private final Thread thread;

	/** The thread is started indicator */
	private volatile boolean started;

	/** The task is running indicator */
	private volatile boolean taskIsRunning;

	/**
	 * Constructor with parameter
	 * 
	 * @param name
	 *            The service name
	 * @param priority
	 *            The service priority
	 */
	/* package */BalkingThreadService(String name, int priority) {
		super();

		tasks = new LinkedHashMap<String, BalkableTask>();
		shutdowned = false;
		started = false;
		taskIsRunning = false;

		// A process-wide counter makes names distinct, for example "Stats-0" and "Stats-1".
		id = count.getAndIncrement();
		this.name = name + "-" + id;

		// The new thread joins the creating thread's group, whose maximum caps the priority set
		// below.
		ThreadHelper.updateCurrentThreadGroupPriority(priority);

		thread = new CustomThread(this);
		thread.setName(this.name);
		thread.setPriority(priority);
	}

	/**
	 * push the event in the queue
	 * 
	 * @param task
	 *            event
	 */
	public void pushTask(BalkableTask task) {
		synchronized (tasks) {
			// After shutdown, pushed tasks are silently ignored.
			if (!shutdowned) {
				// The thread starts on the first push, so a service that never receives a task
				// never runs a thread.
				if (!started) {
					started = true;
					thread.start();
				}

				/** Store the event only once using its key */
				tasks.put(task.getKey(), task);
				// The put above replaces a queued task with the same key and keeps its queue
				// position. The map is keyed by getKey alone, so tasks of different classes with
				// equal keys replace each other.
				tasks.notify();
			}
		}
	}

	/**
	 * getEventCount method
	 * 
	 * @return the tasks number
	 */
	public int getEventCount() {
		synchronized (tasks) {
			return tasks.size();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {

		while (!Thread.currentThread().isInterrupted()) {
			BalkableTask event;
			// Here, get the event.
			synchronized (tasks) {
				if (tasks.size() > 0) {
					// Takes the oldest entry in insertion order.
					final Iterator<String> iterator = tasks.keySet().iterator();
					final String key = iterator.next();
					event = tasks.get(key);
					iterator.remove();
				} else {
					event = null;
				}
			}

			// Here, handle the event.
			if (event != null) {
				try {

					taskIsRunning = true;

					event.beforeStart();

					event.run();
				} catch (final Throwable t) {
					// Any failure ends the loop, and this service runs no further tasks.
					LOG.error(name + " error while executing task.", t); //$NON-NLS-1$

					// A task has failed, so the thread is interrupted
					// instead of going on processing
					Thread.currentThread().interrupt();
				} finally {
					taskIsRunning = false;
				}
			}

			// Here, wait a notification.
			if (!Thread.currentThread().isInterrupted()) {
				synchronized (tasks) {
					// Checked again under the lock, because pushes also notify under it; a task
					// pushed after the poll is never missed.
					if (tasks.size() == 0) {
						try {
							tasks.wait();
						} catch (final InterruptedException e) {
							LOG.error(name
									+ " event sender thread was interrupted."); //$NON-NLS-1$

							// Here, set the interrupted flag.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
	}

	/**
	 * shutdownNow method
	 */
	public void shutdownNow() {
		this.shutdowned = true;
		// Wakes the worker from wait, or stops it after the current task. Queued tasks are not
		// run.
		thread.interrupt();
	}

	/**
	 * isShutdown method
	 */
	public boolean isShutdown() {
		return this.shutdowned;
	}

	/**
	 * isTaskRunning method
	 * 
	 * @return true if a task is running, false otherwise
	 */
	public boolean isTaskRunning() {
		return this.taskIsRunning;
	}

}
