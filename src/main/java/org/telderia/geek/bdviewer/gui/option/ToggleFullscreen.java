/*
 * Maps the fullscreen setting between a boolean and a constant with a resource label read once
 * when the enum loads, so a stored flag can be turned back into a selectable entry; DEFAULT is
 * FULLSCREEN.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ToggleFullscreen {
	
	
	NOT_FULLSCREEN(false, R.string.option_toggle_fullscreen_off),
	FULLSCREEN(true, R.string.option_toggle_fullscreen_on);
	
	public static final ToggleFullscreen DEFAULT = FULLSCREEN;

	/**
	 * Returns the constant whose fullscreenMode equals active; both values are present, so the
	 * result is never null.
	 */
	public static final ToggleFullscreen get(final boolean active) {
		for (ToggleFullscreen visib : values()) {
			if (visib.fullscreenMode == active) {
				return visib;
			}
		}
		
		return null;
	}
	
	private final boolean fullscreenMode;
	private final String text;
	
	private ToggleFullscreen(final boolean aSetFullscreenMode, final int stringId) {
		fullscreenMode = aSetFullscreenMode;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * True only for FULLSCREEN.
	 */
	public final boolean isFullscreen() {
		return fullscreenMode;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
