package org.telderia.geek.bdviewer.gui.option;

/**
 * Maps the constants of an option enum to the long values stored in the preferences.
 *
 * @param <T>
 *            the option enum.
 */
public interface LongPreferenceProvider<T extends Enum<T>> {

	/**
	 * @return every value the option can take.
	 */
	long[] getPossibles();

	/**
	 * @return the value used when none is stored.
	 */
	long getDefault();

	/**
	 * @return the constant stored as the given value.
	 */
	T getEnum(long value);

	/**
	 * @return the value stored for the given constant.
	 */
	long getLong(T element);
}
