/*
 * Three library filters: all entries, only read, or only unread. Labels are read from resources
 * when the class initializes, and toString returns them.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryFilterMode {

	ALL(R.string.option_library_filter_all),
	ONLY_READ(R.string.option_library_filter_only_read),
	ONLY_NOT_READ(R.string.option_library_filter_only_not_read);

	/**
	 * No filtering by default.
	 */
	public static final LibraryFilterMode DEFAULT = ALL;

	private final String text;

	private LibraryFilterMode(final int titleId) {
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
