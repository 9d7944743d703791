package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Epub text size
 * 
 */
public enum EpubTextSize {
	/**
	 * Sizes are not evenly spaced: steps of 4 up to LARGE (22), then 2 to BIG (24), then 4 to MAX
	 * (28). MEDIUM, at 18, is DEFAULT.
	 */
	TINY(10, R.string.option_epub_text_tiny),
	SMALL(14, R.string.option_epub_text_small),
	MEDIUM(18, R.string.option_epub_text_medium),
	LARGE(22, R.string.option_epub_text_large),
	BIG(24, R.string.option_epub_text_big),
	MAX(28, R.string.option_epub_text_max);

	/** The default value for this Enum */
	public static final EpubTextSize DEFAULT = EpubTextSize.MEDIUM;

	/** The size of the text */
	private final int fontSize;
	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * Default constructor
	 * 
	 * @param i_iFontSize
	 *            The font size
	 * @param i_iTextId
	 *            The resource id of the string
	 */
	private EpubTextSize(final int i_iFontSize, final int i_iTextId) {
		fontSize = i_iFontSize;
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * Gets an {@link EpubTextSize} according to its font size
	 * 
	 * @param i_iFontSize
	 *            The font size of the request
	 * @return The asked {@link EpubTextSize}. 'null' otherwise.
	 */
	public static final EpubTextSize get(final int i_iFontSize) {
		EpubTextSize l_Result = null;
		// Exact match only. A size between entries, such as 20, returns null rather than the
		// nearest size.
		for (final EpubTextSize format : values()) {
			if (format.fontSize == i_iFontSize) {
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
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return text;
	}

}
