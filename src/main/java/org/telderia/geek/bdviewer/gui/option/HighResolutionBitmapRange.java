/*
 * Six choices for how many pages around the current one get a high-resolution bitmap. Each
 * constant pairs a resource label with an integer range, read through getRange. The label is
 * resolved at class initialization through ChallengerViewer's context.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum HighResolutionBitmapRange {

	ONLY_CURRENT(R.string.option_high_res_bitmap_range_only_current, 0),
	PREVIOUS_AND_NEXT(R.string.option_high_res_bitmap_range_previous_next_1, 1),
	PREVIOUS_AND_NEXT_2(R.string.option_high_res_bitmap_range_previous_next_2, 2),
	PREVIOUS_AND_NEXT_3(R.string.option_high_res_bitmap_range_previous_next_3, 3),
	PREVIOUS_AND_NEXT_4(R.string.option_high_res_bitmap_range_previous_next_4, 4),
	PREVIOUS_AND_NEXT_5(R.string.option_high_res_bitmap_range_previous_next_5, 5);

	/**
	 * Default range is 1.
	 */
	public static final HighResolutionBitmapRange DEFAULT = PREVIOUS_AND_NEXT;

	private final String text;
	/**
	 * Equals the number in the constant's name: 0 for ONLY_CURRENT, 1 for PREVIOUS_AND_NEXT, up to
	 * 5 for PREVIOUS_AND_NEXT_5.
	 */
	private final int range;

	private HighResolutionBitmapRange(final int titleId, final int newRange) {
		text = ChallengerViewer.getContext().getString(titleId);
		range = newRange;
	}

	public int getRange() {
		return range;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
