/*
 * When started, opens dialog 2 on the viewer activity through CoreHelper.showDialog, with a label
 * from the action_open_samba string.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class OpenSambaAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenSambaAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_samba);
	}

	/**
	 * Touch events are discarded, since only start matters, and stop has no state to clear.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		CoreHelper.showDialog(activity, 2);
	}

	@Override
	public ID getId() {
		return ID.OPEN_SAMBA_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
