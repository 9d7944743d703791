/*
 * Whether the library loads nothing or the last item at start. Each label comes from resources at
 * class initialization, and toString returns it.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryAutoLoad {

	NOTHING(R.string.option_library_autoload_nothing), LAST(R.string.option_library_autoload_last);

	/**
	 * Defaults to loading the last item.
	 */
	public static final LibraryAutoLoad DEFAULT = LAST;

	private final String text;

	private LibraryAutoLoad(final int titleId) {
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
