/*
 * Holds the two reading orientation choices, NORMAL and MANGA, with NORMAL as the default. Each
 * constant's label is read from a string resource at enum initialization and returned by toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ReadingOrientation {
    NORMAL(R.string.option_reading_orientation_normal),
    MANGA (R.string.option_reading_orientation_manga);
    
    // ******************************************************************************

    public static final ReadingOrientation DEFAULT = ReadingOrientation.NORMAL;

    // ******************************************************************************

    private final String text;

    // ******************************************************************************

    private ReadingOrientation(final int resourceId) {
        // The context must be available when the enum first loads, and the label does not change
        // afterwards.
        this.text = ChallengerViewer.getContext().getString(resourceId);
    }

    // ******************************************************************************

    @Override
    public String toString() {
        return this.text;
    }
}
