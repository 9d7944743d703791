package org.telderia.geek.bdviewer.core;

/**
 * Chooses which objects of a list are kept.
 *
 * @param <T>
 *            the type of the objects.
 */
public interface Filter<T> {

	/**
	 * @return true if the object is kept.
	 */
	boolean keep(T object);
}
