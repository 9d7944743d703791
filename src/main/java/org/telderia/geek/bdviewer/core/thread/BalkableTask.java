package org.telderia.geek.bdviewer.core.thread;

/**
 * The balkable task.
 */
public abstract class BalkableTask implements Runnable {

	/**
	 * The before start Hook
	 */
	public void beforeStart() {
		// Do nothing by default
	}

	/**
	 * The balkable task key
	 * 
	 * @return the task ID
	 */
	public abstract String getKey();

	/**
	 * getId method
	 * 
	 * @return the unique id
	 */
	public final String getId() {
		// Combines the class and the key, so two task classes with equal keys get different ids.
		return getClass() + "#" + getKey();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses only the key. This stays consistent with equals, which also requires the same
		// class.
		final int prime = 31;
		int result = 1;
		String key = getKey();
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Tasks are equal only when they have the same concrete class and equal keys; two null
		// keys count as equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BalkableTask other = (BalkableTask) obj;
		String key = getKey();
		String otherKey = other.getKey();
		if (key == null) {
			if (otherKey != null) {
				return false;
			}
		} else if (!key.equals(otherKey)) {
			return false;
		}
		return true;
	}

}
