/*
 * When started, flips night mode on the given BookView through toggleNightMode. Each start inverts
 * the current mode, so two starts restore it.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.BookView;

public final class ToggleBookNightMode extends AbstractAction {
	private final String name;
	private final BookView view;
	
	public ToggleBookNightMode(final BookView view) {
		this.view = view;
		name = ChallengerViewer.getContext().getString(R.string.action_toggle_book_night_mode);
	}

	/**
	 * No touch data is needed, and since the toggle is immediate, stop has nothing to cancel.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}

	@Override
	public void start() {
		view.toggleNightMode();
	}
	
	
	@Override
	public ID getId() {
		return ID.TOGGLE_BOOK_NIGHT_MODE_ACTION;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
