/*
 * Maps the tap-for-next-or-previous-page setting to a constant holding a boolean and a label read
 * from resources when the enum loads; DEFAULT is ON.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum TapToNextPrevious {

	OFF(false, R.string.option_tap_to_next_previous_off),
	ON(true, R.string.option_tap_to_next_previous_on);
	
	public static final TapToNextPrevious DEFAULT  = ON;

	/**
	 * Returns the constant whose flag matches tap; OFF and ON cover both booleans, so null is not
	 * returned.
	 */
	public static final TapToNextPrevious get(final boolean tap) {
		for (TapToNextPrevious tTP : values()) {
			if (tTP.tap == tap) {
				return tTP;
			}
		}
		
		return null;
	}
	
	private final boolean tap;
	private final String text;
	
	private TapToNextPrevious(final boolean aTap, final int stringId) {
		tap = aTap;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Gives the raw flag to store or to check on a tap.
	 */
	public final boolean isOn() {
		return tap;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
