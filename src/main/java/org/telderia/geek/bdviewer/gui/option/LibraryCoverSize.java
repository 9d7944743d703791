/*
 * Four library cover sizes, each stored as a float divisor with a resource label. get and
 * getProvider let a float preference store and restore the choice: the float is written, then
 * mapped back to a constant by exact comparison. getScale turns the divisor into a scale factor.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryCoverSize {

	TINY(8f, R.string.option_library_cover_size_tiny), SMALL(5f, R.string.option_library_cover_size_small), MEDIUM(3f,
			R.string.option_library_cover_size_medium), LARGE(2f, R.string.option_library_cover_size_large);

	public static final LibraryCoverSize DEFAULT = MEDIUM;

	/**
	 * Returns DEFAULT instead of null when nothing matches. Float.compare requires an exact match,
	 * so a stored 3.0001 also yields MEDIUM only because MEDIUM is the default, and 4.0 falls back
	 * to MEDIUM too.
	 */
	public static final LibraryCoverSize get(final float size) {
		LibraryCoverSize result = DEFAULT;

		for (final LibraryCoverSize value : values()) {
			if (Float.compare(value.size, size) == 0) {
				result = value;
				break;
			}
		}

		return result;
	}

	/**
	 * Each call builds a new anonymous provider. Its four methods map float to enum, give the
	 * default's float, map enum to float and list the allowed floats.
	 */
	public static final FloatPreferenceProvider<LibraryCoverSize> getProvider() {
		return new FloatPreferenceProvider<LibraryCoverSize>() {

			@Override
			public LibraryCoverSize getEnum(final float value) {
				return get(value);
			}

			@Override
			public float getDefault() {
				return DEFAULT.getSize();
			}

			@Override
			public float getFloat(final LibraryCoverSize value) {
				return value.getSize();
			}

			@Override
			public float[] getPossibles() {
				return sizes();
			}
		};
	}

	/**
	 * Floats in declaration order: {8, 5, 3, 2}. A new array is built on each call.
	 */
	public static final float[] sizes() {
		final LibraryCoverSize[] enums = values();
		final float[] result = new float[enums.length];

		int i = 0;

		for (final LibraryCoverSize current : enums) {
			result[i++] = current.getSize();
		}

		return result;
	}

	private final float size;

	private final String text;

	private LibraryCoverSize(final float newSize, final int titleId) {
		size = newSize;
		text = ChallengerViewer.getContext().getString(titleId);
	}

	/**
	 * Reciprocal of the divisor: TINY gives 1/8 = 0.125, MEDIUM about 0.333 and LARGE 0.5, so
	 * larger sizes give larger scales.
	 */
	public float getScale() {
		return 1F / size;
	}

	public float getSize() {
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
