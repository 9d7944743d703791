/*
 * Pairs the menu visibility setting with a boolean and a resource label loaded once when the enum
 * initializes, so a saved flag maps to a selectable constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ShowMenu {
	
	SHOW(true, R.string.option_show_menu_on),
	HIDE(false, R.string.option_show_menu_off);
	
	public static final ShowMenu DEFAULT  = SHOW;

	/**
	 * Searches values() for the matching flag; both true and false are present, so this always
	 * returns a constant.
	 */
	public static final ShowMenu get(final boolean show) {
		for (ShowMenu visib : values()) {
			if (visib.show == show) {
				return visib;
			}
		}
		
		return null;
	}
	
	private final boolean show;
	private final String text;
	
	private ShowMenu(final boolean aShow, final int stringId) {
		show = aShow;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * The flag to persist or to apply.
	 */
	public final boolean isShow() {
		return show;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
