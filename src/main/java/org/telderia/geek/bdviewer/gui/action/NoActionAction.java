/*
 * The "nothing" action ignores every movement, start and stop call, and only reports its fixed id
 * and a localized display name.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * The action bound to "nothing": starting it does nothing.
 */
public final class NoActionAction extends AbstractAction {
	private final String name;

	public NoActionAction() {
		// The name is read once, when the action is constructed, from the application context's
		// string resources.
		name = ChallengerViewer.getContext().getString(R.string.action_nothing);
	}

	@Override
	public void addMovement(final MotionEvent event) {
	}

	@Override
	public void start() {
	}

	@Override
	public ID getId() {
		return ID.NO_ACTION_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
