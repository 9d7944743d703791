package org.telderia.geek.bdviewer.gui;

/**
 * Controls the overview (gallery) shown over the current view.
 */
public interface OverviewController {

	/**
	 * Hides the overview.
	 */
	void hideOverview();
}
