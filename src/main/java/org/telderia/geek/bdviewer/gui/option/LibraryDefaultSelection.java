/*
 * Whether the library preselects the current entry or selects nothing. Each label is read from
 * resources at class initialization through ChallengerViewer's context.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryDefaultSelection {

	SELECT_CURRENT(R.string.option_library_select_current), NO_SELECTION(R.string.option_library_no_selection);

	/**
	 * Selecting the current entry is the default.
	 */
	public static final LibraryDefaultSelection DEFAULT = SELECT_CURRENT;

	private final String text;

	private LibraryDefaultSelection(final int titleId) {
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
