package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Enumeration for the display of the {@link JComicsView}
 * 
 */
public enum ComicViewDisplay {
	/**
	 * MULTI, the first constant, is DEFAULT.
	 */
	MULTI(R.string.option_comic_view_display_multi),
	SIMPLE(R.string.option_comic_view_display_simple);

	/** The default value of this enum */
    public static final ComicViewDisplay DEFAULT = ComicViewDisplay.MULTI;

	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * Default constructor
	 * 
	 * @param i_iTextId
	 *            The resource id of the string
	 */
    private ComicViewDisplay(final int i_iTextId) {
		// Resolved once at class load, so later resource changes do not alter the label.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Localized label, so it cannot be passed to valueOf.
		return text;
	}

}
