/*
 * Three library layouts: list, grid or folder. Labels are loaded from resources at class
 * initialization, and toString returns the label rather than the constant name.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryDisplay {

	LIST(R.string.option_library_display_list), GRID(R.string.option_library_display_grid), FOLDER(
			R.string.option_library_display_folder);

	/**
	 * The grid layout is the default.
	 */
	public static final LibraryDisplay DEFAULT = GRID;

	private final String text;

	private LibraryDisplay(final int titleId) {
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
