/*
 * Four library auto-refresh scopes, from never through the current collection and local entries
 * only, to all. Labels come from resources at class initialization through ChallengerViewer's
 * context.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryAutoRefresh {

	NEVER(R.string.option_library_autorefresh_never), ONLY_CURRENT_COLLECTION(
			R.string.option_library_autorefresh_current), ONLY_LOCAL(R.string.option_library_autorefresh_local), ALL(
					R.string.option_library_autorefresh_all);

	/**
	 * Default refresh scope is local entries only.
	 */
	public static final LibraryAutoRefresh DEFAULT = ONLY_LOCAL;

	private final String text;

	private LibraryAutoRefresh(final int titleId) {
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
