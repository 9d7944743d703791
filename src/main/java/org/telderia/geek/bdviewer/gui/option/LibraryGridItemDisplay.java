/*
 * Six choices for what a library grid item shows under its cover: nothing, the title, a count, a
 * read count, or the title combined with either count. Each label is loaded from resources once at
 * class initialization through ChallengerViewer's context.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryGridItemDisplay {

	NOTHING(R.string.option_library_grid_item_display_nothing),
	TITLE(R.string.option_library_grid_item_display_title),
	COUNT(R.string.option_library_grid_item_display_count),
	READ_COUNT(R.string.option_library_grid_item_display_read_count),
	TITLE_AND_COUNT(R.string.option_library_grid_item_display_title_and_count),
	TITLE_AND_READ_COUNT(R.string.option_library_grid_item_display_title_and_read_count);

	/**
	 * The default shows both the title and the count.
	 */
	public static final LibraryGridItemDisplay DEFAULT = TITLE_AND_COUNT;

	private final String text;

	private LibraryGridItemDisplay(final int titleId) {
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
