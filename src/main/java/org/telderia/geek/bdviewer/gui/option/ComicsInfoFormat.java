package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Enumeration for the page number size format
 * 
 */
public enum ComicsInfoFormat {
	/**
	 * NONE has font size 0. Each of the sizes 24, 36 and 48 comes in three variants: neither clean
	 * nor borderless, clean only, and clean plus borderless. There is no borderless-only entry.
	 */
	NONE(0, false, false, R.string.option_page_number_none),
	SMALL(24, false, false, R.string.option_page_number_small_pretty),
	SMALL_CLEAN(24, true, false, R.string.option_page_number_small_clean),
	SMALL_BORDERLESS(24, true, true, R.string.option_page_number_small_borderless),
	MEDIUM(36, false, false, R.string.option_page_number_medium_pretty),
	MEDIUM_CLEAN(36, true, false, R.string.option_page_number_medium_clean),
	MEDIUM_BORDERLESS(36, true, true, R.string.option_page_number_medium_borderless),
	LARGE(48, false, false, R.string.option_page_number_large_pretty),
	LARGE_CLEAN(48, true, false, R.string.option_page_number_large_clean),
	LARGE_BORDERLESS(48, true, true, R.string.option_page_number_large_borderless);

	/** The default value for this enum */
	public static final ComicsInfoFormat DEFAULT = ComicsInfoFormat.MEDIUM;

	/** The text label to display in the {@link OptionActivity} */
	private final String text;
	/** The font size of this format */
	private final int fontSize;
	/** The clean background for this format */
	private final boolean clean;
	/** No border for this format */
	private final boolean borderless;

	/**
	 * Default constructor
	 * 
	 * @param i_iFontSize
	 *            The font size of this format
	 * @param i_bIsClean
	 *            If the background of this format is clean
	 * @param i_bIsBorderless
	 *            If this format is borderless
	 * @param i_iTextId
	 *            The resource id of the string
	 */
    private ComicsInfoFormat(final int i_iFontSize, final boolean i_bIsClean, final boolean i_bIsBorderless, final int i_iTextId) {
		fontSize = i_iFontSize;
		clean = i_bIsClean;
		borderless = i_bIsBorderless;
		// Label resolved once at class load, after the three format fields are set.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * Gets an {@link ComicsInfoFormat} according to its base parameters
	 * 
	 * @param i_iFontSize
	 *            The font size of the request
	 * @param i_bIsClean
	 *            If the background of the request is clean
	 * @return The asked {@link ComicsInfoFormat}. 'null' otherwise.
	 */
	public static final ComicsInfoFormat get(final int i_iFontSize, final boolean i_bIsClean) {
		ComicsInfoFormat l_Result = null;
		// Scans in declaration order and ignores borderless, so the first match wins. get(24,
		// true) returns SMALL_CLEAN, never SMALL_BORDERLESS. A pair with no entry, such as get(30,
		// false) or get(0, true), returns null.
		for (final ComicsInfoFormat format : values()) {
			if ((format.fontSize == i_iFontSize) && (format.clean == i_bIsClean)) {
				l_Result = format;
				break;
			}
		}
		return l_Result;
	}

	/**
	 * @return the fontSize
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @return the borderless
	 */
	public boolean isBorderless() {
		return borderless;
	}

	/**
	 * @return the clean
	 */
	public boolean isClean() {
		return clean;
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return text;
	}

}
