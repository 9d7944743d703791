/*
 * When started, opens dialog 16 on the viewer activity through CoreHelper.showDialog; the label
 * comes from action_open_ubooquity.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class OpenUbooquityAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenUbooquityAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_ubooquity);
	}

	/**
	 * No touch tracking is needed, so events are dropped, and stop has no pending work to cancel.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		CoreHelper.showDialog(activity, 16);
	}

	@Override
	public ID getId() {
		return ID.OPEN_UBOOQUITY_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
