/*
 * Three choices for grouping library collections: none, or grouping with or without the prefix.
 * Each label is resolved from resources at class initialization and returned by toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryCollectionGrouping {

	NO(R.string.option_library_collection_no_grouping), YES_WITH_PREFIX(
			R.string.option_library_collection_grouping_with_prefix), YES_WITHOUT_PREFIX(
					R.string.option_library_collection_grouping_without_prefix);

	/**
	 * Grouping is off unless chosen.
	 */
	public static final LibraryCollectionGrouping DEFAULT = NO;

	private final String text;

	private LibraryCollectionGrouping(final int titleId) {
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
