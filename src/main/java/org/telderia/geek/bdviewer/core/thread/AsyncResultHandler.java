package org.telderia.geek.bdviewer.core.thread;

/**
 * The asynchronous result handler.
 * 
 * @param <T>
 *            the encapsulated data type inside the handler.
 */
public class AsyncResultHandler<T> {

	/** The data */
	private T data;

	/** The data is done */
	private boolean done;

	/**
	 * Getter on property data
	 * 
	 * @return the data
	 */
	public T get() {
		return data;
	}

	/**
	 * Getter on property done
	 * 
	 * @return the done
	 */
	public boolean isDone() {
		// Stays false until set is called.
		return done;
	}

	/**
	 * Setter on property done and data
	 * 
	 * @param data
	 *            the data to set
	 */
	public void set(T data) {
		this.data = data;
		// done turns true even when the data is null, so isDone, not a null get(), tells whether a
		// result arrived.
		this.done = true;
	}
}
