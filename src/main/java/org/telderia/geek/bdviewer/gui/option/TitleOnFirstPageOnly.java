/*
 * Maps the setting that limits the title to the first page onto a constant holding a boolean and a
 * label loaded from resources when the enum initializes; DEFAULT is NO.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum TitleOnFirstPageOnly {

	
	NO(false, R.string.option_title_first_page_only_no),
	YES(true, R.string.option_title_first_page_only_yes);
	
	public static final TitleOnFirstPageOnly DEFAULT  = NO;

	/**
	 * Searches values() for the matching flag; NO and YES cover false and true, so this always
	 * finds one.
	 */
	public static final TitleOnFirstPageOnly get(final boolean onFirstPage) {
		for (TitleOnFirstPageOnly visib : values()) {
			if (visib.onlyOnFirstPage == onFirstPage) {
				return visib;
			}
		}
		
		return null;
	}
	
	private final boolean onlyOnFirstPage;
	private final String text;
	
	private TitleOnFirstPageOnly(final boolean aSetOnFirstPage, final int stringId) {
		onlyOnFirstPage = aSetOnFirstPage;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * True only for YES.
	 */
	public final boolean onlyOnFirstPage() {
		return onlyOnFirstPage;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
