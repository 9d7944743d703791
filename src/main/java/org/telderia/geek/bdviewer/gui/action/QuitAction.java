/*
 * When started, calls quit on any QuitableActivity. The label is read through the static
 * ChallengerViewer context rather than the given activity.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class QuitAction extends AbstractAction {
	private final String name;
	private final QuitableActivity activity;
	
	public QuitAction(final QuitableActivity activity) {
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_quit);
	}

	/**
	 * Touch events are ignored, and stop is empty because quit is delegated entirely to the
	 * activity.
	 */
	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		activity.quit();
	}
	

	@Override
	public ID getId() {
		return ID.QUIT_ACTION;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
