/*
 * Lists the thumbnail display choices, each with a label read from string resources once, when the
 * enum class first loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ThumbNailType {

	MINI_BITMAP(R.string.option_thumbnail_mini_bitmap),
	PAGE_NUMBER(R.string.option_thumbnail_page_number);
	
	public static final ThumbNailType DEFAULT = MINI_BITMAP;
	
	private final String text;
	
	private ThumbNailType(final int stringId) {
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Returns the cached label for showing in option lists.
	 */
	@Override
	public final String toString() {
		return text;
	}
}
