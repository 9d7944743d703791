/*
 * When started, passes the R.id.open_drive menu id to the viewer activity's onOptionsItemSelected;
 * getName gives the localized label.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenDriveAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenDriveAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_drive);
	}

	/**
	 * Touch input is ignored and no state is kept between calls, so stop has nothing to undo.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.onOptionsItemSelected(R.id.open_drive);
	}

	@Override
	public ID getId() {
		return ID.OPEN_DRIVE_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
