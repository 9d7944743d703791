/*
 * Lists the upscaling levels for small images, each with an on/off flag and a label read from
 * resources when the enum loads. NO_UPSCALE is the only constant with the flag false; the three
 * other levels share true.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum UpscaleSmallImage {
	
	
	NO_UPSCALE(false, R.string.option_upscale_small_image_no),
	LIGHT_UPSCALE(true, R.string.option_upscale_small_image_light),
	MEDIUM_UPSCALE(true, R.string.option_upscale_small_image_medium),
	ACTIVE_UPSCALE(true, R.string.option_upscale_small_image_large);
	
	public static final UpscaleSmallImage DEFAULT  = NO_UPSCALE;

	/**
	 * Returns the first constant in declaration order whose flag matches, so get(true) gives
	 * LIGHT_UPSCALE and get(false) gives NO_UPSCALE; reordering the constants changes this.
	 */
	public static final UpscaleSmallImage get(final boolean active) {
		for (UpscaleSmallImage upscale : values()) {
			if (upscale.upscale == active) {
				return upscale;
			}
		}
		
		return null;
	}
	
	private final boolean upscale;
	private final String text;
	
	private UpscaleSmallImage(final boolean aUpscale, final int stringId) {
		upscale = aUpscale;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Says only whether upscaling is on, not which level.
	 */
	public final boolean isActive() {
		return upscale;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
