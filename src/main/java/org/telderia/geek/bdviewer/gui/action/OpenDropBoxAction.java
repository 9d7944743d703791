/*
 * When started, hands the R.id.open_dropbox item id to the viewer activity's
 * onOptionsItemSelected, under a localized label read once in the constructor.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenDropBoxAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenDropBoxAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_dropbox);
	}

	/**
	 * No gesture data is needed, so touch events are dropped and stop is empty.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.onOptionsItemSelected(R.id.open_dropbox);
	}

	@Override
	public ID getId() {
		return ID.OPEN_DROPBOX_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
