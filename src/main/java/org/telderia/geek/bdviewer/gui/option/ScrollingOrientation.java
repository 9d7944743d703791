/*
 * Lists the two scrolling orientations, each with a label fetched from string resources once, when
 * the enum class is first loaded.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScrollingOrientation {
	VERTICAL(R.string.option_scrolling_orientation_vertical),
	HORIZONTAL(R.string.option_scrolling_orientation_horizontal);
	
	public static final ScrollingOrientation DEFAULT = VERTICAL;
	
	private final String text;
	
	private ScrollingOrientation(final int stringId) {
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * The label is fixed after loading and is not looked up again on later calls.
	 */
	@Override
	public final String toString() {
		return text;
	}
}
