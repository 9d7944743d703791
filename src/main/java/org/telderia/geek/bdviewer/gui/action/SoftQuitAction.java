/*
 * When started, calls softQuit on a QuitableActivity. The label comes from the action_soft_quit
 * string through the static ChallengerViewer context.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class SoftQuitAction extends AbstractAction {
	private final String name;
	private final QuitableActivity activity;
	
	public SoftQuitAction(final QuitableActivity activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_soft_quit);
	}

	/**
	 * Touch input is ignored; the activity does all the work, so stop stays empty.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.softQuit();
	}
	

	@Override
	public ID getId() {
		return ID.SOFT_QUIT_ACTION;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
