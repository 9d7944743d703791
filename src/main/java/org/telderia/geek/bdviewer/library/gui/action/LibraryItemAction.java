package org.telderia.geek.bdviewer.library.gui.action;

/**
 * The class managing an action on a comic in the library.
 */
public class LibraryItemAction {

	/**
	 * A string resource id that getTitles in LibraryItemActionManager resolves through the
	 * context.
	 */
	private final int titleId;

	private final Runnable action;

	/**
	 * Constructor of the class.
	 * @param titleId the action title
	 * @param action the action
	 */
	public LibraryItemAction(final int titleId, final Runnable action) {
		super();
		this.titleId = titleId;
		this.action = action;
	}

	/**
	 * Do the action.
	 */
	public void doAction() {
		// Runs on the caller's thread, and the action must not be null.
		this.action.run();
	}

	/**
	 * @return the titleId
	 */
	public int getTitleId() {
		return this.titleId;
	}


}
