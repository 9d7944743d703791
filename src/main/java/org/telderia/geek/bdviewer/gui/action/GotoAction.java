/*
 * When started, asks the viewer activity to show its gallery. Touch events and stop are ignored,
 * and the name is read once from the goto string resource at construction.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class GotoAction extends AbstractAction {

	private final ChallengerViewer activity;
	private final String name;

	public GotoAction(final ChallengerViewer activity) {
		super();
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_goto);
	}

	@Override
	public void addMovement(MotionEvent event) {}

	@Override
	public ID getId() {
		return ID.GOTO_ACTION;
	}

	@Override
	public void start() {
		activity.showGallery();
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void stop() {}

}
