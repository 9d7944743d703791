/*
 * When started, sends the R.id.open_upnp menu id to the viewer activity's onOptionsItemSelected,
 * under a localized label.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OpenUPnPAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer activity;
	
	public OpenUPnPAction(final ChallengerViewer activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_open_upnp);
	}

	/**
	 * Movements are not used, and with no state held, stop does nothing.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.onOptionsItemSelected(R.id.open_upnp);
	}

	@Override
	public ID getId() {
		return ID.OPEN_UPNP_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
