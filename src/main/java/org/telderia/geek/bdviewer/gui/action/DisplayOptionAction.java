/*
 * Exposes the activity's option screen as an action: start delegates to
 * QuitableActivity.displayOption. Touch events and stop are ignored, and the name is read once
 * from the display-option string resource.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.QuitableActivity;

public final class DisplayOptionAction extends AbstractAction {

	private final QuitableActivity activity;
	private final String name;
		
	public DisplayOptionAction(final QuitableActivity activity) {
		super();
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_display_option);
	}
	
	@Override
	public void addMovement(MotionEvent event) {}

	@Override
	public void start() {
		activity.displayOption();
	}

	@Override
	public void stop() {}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public ID getId() {
		return ID.DISPLAY_OPTION_ACTION;
	}
	
}
