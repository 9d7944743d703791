/*
 * Lists the scroll step choices, each holding only a label taken from string resources once, when
 * the enum class is initialized.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScrollStep {
	BITMAP(R.string.option_scroll_step_page),
	THIRD_SCREEN(R.string.option_scroll_step_third_screen),
	HALF_SCREEN(R.string.option_scroll_step_half_screen),
	SCREEN(R.string.option_scroll_step_screen),
	NONE(R.string.option_scroll_step_none);
	
	public static final ScrollStep DEFAULT = BITMAP;
	
	private final String text;
	
	private ScrollStep(final int stringId) {
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Returns that cached label, so a list built from values() shows readable text.
	 */
	@Override
	public final String toString() {
		return text;
	}
}
