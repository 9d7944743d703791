/*
 * When started, asks a QuitableActivity to switchToDefaultView. The localized label comes from the
 * static ChallengerViewer context, not from the activity passed in.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class SetHomeViewAction extends AbstractAction {
	private final String name;
	private final QuitableActivity activity;
	
	public SetHomeViewAction(final QuitableActivity activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_set_home_view);
	}

	/**
	 * No gesture data is used, so movements are ignored and stop has nothing to roll back.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.switchToDefaultView();
	}
	

	@Override
	public ID getId() {
		return ID.SET_HOME_VIEW_ACTION;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
