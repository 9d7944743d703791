package org.telderia.geek.bdviewer.gui.option.wizard;

import org.telderia.geek.bdviewer.ChallengerViewer;

/**
 * A set of option values the first-start wizard applies at once.
 */
public interface Template {

	/**
	 * Writes the template's options into the preferences.
	 */
	void applyConfiguration(ChallengerViewer challengerViewer);
}
