/*
 * Two-value setting for keeping the screen on, each constant pairing a boolean with a resource
 * label loaded at class initialization. get maps a stored boolean back to its constant, and
 * isActive exposes the boolean.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum KeepScreenOn {

	KEEP_ON(true, R.string.option_keep_screen_on_on), DONT_KEEP(false, R.string.option_keep_screen_on_off);

	public static final KeepScreenOn DEFAULT = KEEP_ON;

	/**
	 * KEEP_ON carries true and DONT_KEEP false, so both inputs match a constant and null is never
	 * returned.
	 */
	public static final KeepScreenOn get(final boolean keepOn) {
		KeepScreenOn result = null;

		for (final KeepScreenOn current : KeepScreenOn.values()) {
			if (current.keep == keepOn) {
				result = current;
				break;
			}
		}

		return result;
	}

	private final boolean keep;

	private final String text;

	private KeepScreenOn(final boolean newKeep, final int titleId) {
		keep = newKeep;
		text = ChallengerViewer.getContext().getString(titleId);
	}

	/**
	 * True only for KEEP_ON.
	 */
	public boolean isActive() {
		return keep;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
