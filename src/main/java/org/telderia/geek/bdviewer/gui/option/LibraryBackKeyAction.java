/*
 * Choices for what the back key does in the library. Each constant pairs a resource label, loaded
 * at class initialization, with an Action.ID that getId returns so the choice can be matched to an
 * action.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.action.Action.ID;

public enum LibraryBackKeyAction {

	/**
	 * Doing nothing maps to NOT_IDENTIFIABLE_ACTION rather than to a dedicated id.
	 */
	NO(R.string.action_nothing, ID.NOT_IDENTIFIABLE_ACTION),
	SOFT_QUIT(R.string.action_soft_quit, ID.SOFT_QUIT_ACTION),
	QUIT(R.string.action_quit, ID.QUIT_ACTION),
	DEFAULT_BACK(R.string.action_default_back, ID.DEFAULT_BACK),
	DISPLAY_OPTION(R.string.action_display_option, ID.DISPLAY_OPTION_ACTION),
	SET_DEFAULT_VIEW(R.string.action_set_home_view, ID.SET_HOME_VIEW_ACTION);

	/**
	 * The default choice maps to ID.DEFAULT_BACK.
	 */
	public static final LibraryBackKeyAction DEFAULT = DEFAULT_BACK;

	private final String text;
	private final ID id;

	private LibraryBackKeyAction(final int titleId, final ID newId) {
		text = ChallengerViewer.getContext().getString(titleId);
		id = newId;
	}

	public ID getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
