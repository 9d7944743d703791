/*
 * Four ways to fit a page to the screen. Each label is read from resources once, at class
 * initialization, into a final field, so a later locale change does not alter it. toString returns
 * that label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum FittingType {

	FIT_TO_WIDTH(R.string.option_fitting_type_width), FIT_TO_HEIGHT(R.string.option_fitting_type_height),
	FIT_TO_SCREEN(R.string.option_fitting_type_screen), STRETCH_TO_SCREEN(R.string.option_fitting_type_stretch);

	/**
	 * Used when no fitting type has been chosen.
	 */
	public static final FittingType DEFAULT = FIT_TO_WIDTH;

	private final String text;

	private FittingType(final int titleId) {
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
