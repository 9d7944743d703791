/*
 * Eight library sort orders: alphabetical, creation, refresh and read, each with an inverted
 * variant declared right after it. Labels are resolved from resources at class initialization, and
 * toString returns the label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibrarySortMode {

	ALPHA(R.string.option_library_sort_alpha),
	INVERT_ALPHA(R.string.option_library_sort_invert_alpha),
	CREATION(R.string.option_library_sort_creation),
	INVERT_CREATION(R.string.option_library_sort_invert_creation),
	REFRESHED(R.string.option_library_sort_refreshed),
	INVERT_REFRESHED(R.string.option_library_sort_invert_refreshed),
	READ(R.string.option_library_sort_read),
	INVERT_READ(R.string.option_library_sort_invert_read);

	/**
	 * Plain alphabetical order is the default.
	 */
	public static final LibrarySortMode DEFAULT = ALPHA;

	private final String text;

	private LibrarySortMode(final int titleId) {
		text = ChallengerViewer.getContext().getString(titleId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
