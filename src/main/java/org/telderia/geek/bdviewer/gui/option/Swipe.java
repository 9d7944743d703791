/*
 * Turns the swipe setting into a constant with a boolean and a resource label read once when the
 * enum first loads; DEFAULT is OFF.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Swipe {

	OFF(false, R.string.option_swipe_off),
	ON(true, R.string.option_swipe_on);
	
	public static final Swipe DEFAULT = OFF;

	/**
	 * Linear search on the flag; with OFF and ON covering both values it never returns null.
	 */
	public static final Swipe get(final boolean swipe) {
		for (Swipe sw : values()) {
			if (sw.swipe == swipe) {
				return sw;
			}
		}
		
		return null;
	}
	
	private final boolean swipe;
	private final String text;
	
	private Swipe(final boolean aSwipe, final int stringId) {
		swipe = aSwipe;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * The stored boolean.
	 */
	public final boolean isOn() {
		return swipe;
	}

	@Override
	public final String toString() {
		return text;
	}
}
