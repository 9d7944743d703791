package org.telderia.geek.bdviewer.gui;

/**
 * An activity that the back key and quit actions drive.
 */
public interface QuitableActivity {

	/**
	 * Quits at once.
	 */
	void quit();

	/**
	 * Quits on a second request, warns on the first.
	 */
	void softQuit();

	/**
	 * The default back key behaviour.
	 */
	void defaultBack();

	/**
	 * Opens the options screen.
	 */
	void displayOption();

	/**
	 * Goes back to the default (home) view.
	 */
	void switchToDefaultView();
}
