/*
 * Flips fullscreen mode on the viewer and persists the new value under PROPERTY_FULLSCREEN_MODE.
 * The stored preference, not the live window state, decides which way the toggle goes.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;

public final class ToggleFullscreenAction extends AbstractAction {
	private final String name;
	private final ChallengerViewer viewer;
	
	public ToggleFullscreenAction(final ChallengerViewer viewer) {
		this.viewer = viewer;
		name = ChallengerViewer.getContext().getString(R.string.action_toggle_fullscreen);
	}

	@Override
	public void addMovement(final MotionEvent event) {
	}
	
	@Override
	public void start() {
		// change it and store new value
		final SharedPreferences preference = Preference.getPreference(viewer);
		// A missing key falls back to ToggleFullscreen.DEFAULT. For example, a stored false sets
		// fullscreen on here and then stores true.
		final boolean isFullscreen = preference.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
		ChallengerViewer.setFullscreenMode(viewer, !isFullscreen);
		final SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, !isFullscreen);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next start reads the new value.
		editor.apply();
	}

	@Override
	public ID getId() {
		return ID.TOGGLE_FULLSCREEN_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
