/*
 * Maps the navigation bar setting to a constant holding a hidden flag and a label read from
 * resources when the enum first loads; DEFAULT is HIDE_BAR.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ToggleNavigationBar {
	
	SHOW_BAR(false, R.string.option_toggle_navigation_bar_visible),
	HIDE_BAR(true, R.string.option_toggle_navigation_bar_hidden);
	
	public static final ToggleNavigationBar DEFAULT = HIDE_BAR;

	/**
	 * The argument is compared with hidden, so get(true) yields HIDE_BAR and get(false) yields
	 * SHOW_BAR.
	 */
	public static final ToggleNavigationBar get(final boolean show) {
		for (ToggleNavigationBar visib : values()) {
			if (visib.hidden == show) {
				return visib;
			}
		}
		
		return null;
	}
	
	/**
	 * False for SHOW_BAR and true for HIDE_BAR, which the constructor stores from its first
	 * argument.
	 */
	private final boolean hidden;
	private final String text;
	
	private ToggleNavigationBar(final boolean aSetFullscreenMode, final int stringId) {
		hidden = aSetFullscreenMode;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	public final boolean isHidden() {
		return hidden;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
