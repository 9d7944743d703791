/*
 * When started, forwards the R.id.open menu id to the viewer activity's onOptionsItemSelected, and
 * shows the localized action_open_local label.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenLocalAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenLocalAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_local);
	}

	/**
	 * Gestures only trigger this action, so touch events are ignored and stop has nothing to
	 * cancel.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.onOptionsItemSelected(R.id.open);
	}

	@Override
	public ID getId() {
		return ID.OPEN_LOCAL_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
