package org.telderia.geek.bdviewer.gui.option;

/**
 * Maps the constants of an option enum to the float values stored in the preferences.
 *
 * @param <T>
 *            the option enum.
 */
public interface FloatPreferenceProvider<T extends Enum<T>> {

	/**
	 * @return every value the option can take.
	 */
	float[] getPossibles();

	/**
	 * @return the value used when none is stored.
	 */
	float getDefault();

	/**
	 * @return the constant stored as the given value.
	 */
	T getEnum(float value);

	/**
	 * @return the value stored for the given constant.
	 */
	float getFloat(T element);
}
