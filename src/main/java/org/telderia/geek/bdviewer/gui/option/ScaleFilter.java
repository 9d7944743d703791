/*
 * Lists the image scaling choices, each pairing a stable numeric id with a second OpenCV id and a
 * label that is read once from string resources when the enum is first loaded, so the app context
 * must already exist at that point.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ScaleFilter {

	ANDROID_INTERNAL(0, 0, R.string.option_scale_filter_android_internal),
	OPENCV_INTER_NEAREST(1, 0, R.string.option_scale_filter_interpolation_nearest),
	OPENCV_INTER_LINEAR(2, 1, R.string.option_scale_filter_interpolation_billinear),
	OPENCV_INTER_AREA(3, 3, R.string.option_scale_filter_interpolation_pixel_area),
	OPENCV_INTER_CUBIC(4, 2, R.string.option_scale_filter_interpolation_bicubic),
	OPENCV_INTER_LANCZOS4(5, 4, R.string.option_scale_filter_interpolation_lanczos4);
	
	public static final ScaleFilter DEFAULT = ANDROID_INTERNAL;

	/**
	 * Scans values() in declaration order and returns null when no constant carries this id, for
	 * example get(6).
	 */
	public static final ScaleFilter get(final int id) {
		for (ScaleFilter color : values()) {
			if (color.id == id) {
				return color;
			}
		}
		
		return null;
	}
	
	private final int id;
	/**
	 * Not equal to id for every constant: OPENCV_INTER_CUBIC has id 4 but opencvId 2, and two
	 * constants both hold 0.
	 */
	private final int opencvId;
	private final String text;
	
	private ScaleFilter(final int aId, final int aOpencvId, final int stringId) {
		id = aId;
		opencvId = aOpencvId;
		text = ChallengerViewer.getContext().getString(stringId);
	}

	public final int getFilterId() {
		return id;
	}
	
	public final int getOpencvId() {
		return opencvId;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
