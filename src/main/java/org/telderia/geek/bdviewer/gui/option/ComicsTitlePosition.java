package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Positioning possibilities for the titles
 * 
 */
public enum ComicsTitlePosition {
	/**
	 * NONE is first and is DEFAULT. The other six combine a vertical side, bottom or top, with
	 * right, center or left.
	 */
	NONE(R.string.option_comics_title_none),
	BOTTOM_RIGHT(R.string.option_comics_title_position_bottom_right),
	BOTTOM_CENTER(R.string.option_comics_title_position_bottom_center),
	BOTTOM_LEFT(R.string.option_comics_title_position_bottom_left),
	TOP_RIGHT(R.string.option_comics_title_position_top_right),
	TOP_CENTER(R.string.option_comics_title_position_top_center),
	TOP_LEFT(R.string.option_comics_title_position_top_left);

	/** The default value for this Enum */
    public static final ComicsTitlePosition DEFAULT = ComicsTitlePosition.NONE;

	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * Default constructor
	 * 
	 * @param i_iTextId
	 *            The resource id of the string
	 */
    private ComicsTitlePosition(final int i_iTextId) {
		// Label fixed once at class load; toString returns it instead of the constant name.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return text;
	}

}
