package org.telderia.geek.bdviewer.library.gui.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The action manager.
 */
public class LibraryItemActionManager {

	/**
	 * Insertion order defines the index used by both getTitles and doAction.
	 */
	private final List<LibraryItemAction> actions = new ArrayList<LibraryItemAction>();

	private final Context context;

	/**
	 * Constructor of the class.
	 * @param ctx the context
	 */
	public LibraryItemActionManager(final Context ctx) {
		this.context = ctx;
	}

	/**
	 * Add a new action to this manager.
	 * @param action the action to add
	 */
	public void add(final LibraryItemAction action) {
		this.actions.add(action);
	}

	/**
	 * @return action titles
	 */
	public CharSequence[] getTitles() {
		// Titles come out in action order, so the index of a chosen title can be passed directly
		// to doAction.
		final String[] result = new String[this.actions.size()];
		int index = 0;
		for (LibraryItemAction action : this.actions) {
			result[index] = this.context.getString(action.getTitleId());
			index++;
		}
		return result;
	}

	/**
	 * Do the choosen action.
	 * @param which the action to do
	 */
	public void doAction(final int which) {
		// which must lie in [0, number of actions), or an IndexOutOfBoundsException is thrown.
		this.actions.get(which).doAction();
	}
}
