/*
 * Pairs each border-cropping level with a localized label and two doubles, a tolerance and a skip
 * limit, read through the getters.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BorderCropping {
    /**
     * Both numbers rise from NO to AGGRESSIVE: tolerance goes 0, 0.1, 0.15, 0.2 and skip limit
     * goes 0, 0, 0.01, 0.05. NO is zero on both, and LIGHT is zero only on the skip limit.
     */
    NO(R.string.option_border_cropping_no, 0d, 0d),
    LIGHT(R.string.option_border_cropping_light, 0.1d, 0d),
    SIMPLE(R.string.option_border_cropping_simple, 0.15d, 0.01d),
    AGGRESSIVE(R.string.option_border_cropping_aggressive, 0.20d, 0.05d);

    public final static BorderCropping DEFAULT = BorderCropping.NO ; 

	private final double tolerance ;
	private final String text;
	private final double skipLimit;

	private BorderCropping(final int textId
			              ,final double tolerance
			              ,final double skipLimit) {
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
		this.tolerance = tolerance ;
		this.skipLimit = skipLimit ;
	}

    public double getSkipLimit() {
		return this.skipLimit;
	}

    public double getTolerance() {
		return this.tolerance;
	}

    @Override
	public String toString() {
		return this.text;
	}
}
