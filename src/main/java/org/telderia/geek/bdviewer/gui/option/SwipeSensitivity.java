package org.telderia.geek.bdviewer.gui.option;

/**
 * Wraps a swipe speed in pixels per second, with MAX and DEFAULT as bounds and a starting value
 * for callers.
 */
public final class SwipeSensitivity {
	
	public static final int MAX = 3000;
	public static final int DEFAULT = 150;

	/**
	 * Builds a new instance on each call and does not clamp, so 5000 is kept as given.
	 */
	public static SwipeSensitivity get(int aSpeedInPxlPerSec) {
		return new SwipeSensitivity(aSpeedInPxlPerSec);
	}
	
	private final int speedInPxlPerSec;
	
	private SwipeSensitivity(final int aSpeedInPxlPerSec) {
		speedInPxlPerSec = aSpeedInPxlPerSec;
	}
	
	public final int getSpeedInPxlPerSec() {
		return speedInPxlPerSec;
	}
}
