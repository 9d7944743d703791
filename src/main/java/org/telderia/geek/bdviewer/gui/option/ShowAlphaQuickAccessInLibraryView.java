/*
 * Maps the library view's alphabetical quick access setting between a boolean and a constant with
 * a label read from resources when the enum loads, so a stored flag can become a selectable entry
 * and back.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ShowAlphaQuickAccessInLibraryView {
	
	ON(true, R.string.option_show_alpha_quick_access_on),
	OFF(false, R.string.option_show_alpha_quick_access_off);
	
	public static final ShowAlphaQuickAccessInLibraryView DEFAULT = ON;

	/**
	 * Returns the first constant whose flag equals active; since ON and OFF cover true and false,
	 * a null result cannot happen here.
	 */
	public static final ShowAlphaQuickAccessInLibraryView get(final boolean active) {
		for (ShowAlphaQuickAccessInLibraryView visib : values()) {
			if (visib.displayQuickAccess == active) {
				return visib;
			}
		}
		
		return null;
	}
	
	private final boolean displayQuickAccess;
	private final String text;
	
	private ShowAlphaQuickAccessInLibraryView(final boolean aDisplayQuickAccess, final int stringId) {
		displayQuickAccess = aDisplayQuickAccess;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Gives the boolean to store or to test when drawing the library view.
	 */
	public final boolean isActive() {
		return displayQuickAccess;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
