/*
 * Lists the velocity choices as float ratios with labels read from resources when the enum loads;
 * get maps a stored ratio back to a constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Velocity {
	
	
	NONE(0, R.string.option_velocity_none),
	LIGHT(0.75F, R.string.option_velocity_light),
	MEDIUM(1F, R.string.option_velocity_medium),
	STRONG(1.25F, R.string.option_velocity_strong);
	
	public static final Velocity DEFAULT  = LIGHT;

	/**
	 * Needs an exact Float.compare match and falls back to LIGHT otherwise: 0.8F gives LIGHT, and
	 * so does -0F, since Float.compare treats it as different from 0.
	 */
	public static final Velocity get(final float velocityRatio) {
		Velocity velocity = DEFAULT;
		
		for (Velocity velo : values()) {
			if (Float.compare(velo.ratio, velocityRatio) == 0) {
				velocity = velo;
				break;
			}
		}
		
		return velocity;
	}
	
	private final float ratio;
	private final String text;
	
	private Velocity(final float aRatio, final int stringId) {
		ratio = aRatio;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * The multiplier for this choice, from 0 for NONE to 1.25 for STRONG.
	 */
	public final float getRatio() {
		return ratio;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
