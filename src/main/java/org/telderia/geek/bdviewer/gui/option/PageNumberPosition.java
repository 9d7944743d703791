/*
 * Lists the positions where a page number can be placed, plus NONE, with BOTTOM_CENTER as the
 * default. Each constant's label is read from a string resource when the enum is initialized, and
 * toString returns that label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum PageNumberPosition {
    NONE            (R.string.option_page_number_none),
    BOTTOM_RIGHT (R.string.option_page_number_position_bottom_right),
    BOTTOM_CENTER(R.string.option_page_number_position_bottom_center),
    BOTTOM_LEFT  (R.string.option_page_number_position_bottom_left),
    TOP_RIGHT    (R.string.option_page_number_position_top_right),
    TOP_CENTER   (R.string.option_page_number_position_top_center),
    TOP_LEFT     (R.string.option_page_number_position_top_left);

    // ******************************************************************************

    public static final PageNumberPosition DEFAULT = PageNumberPosition.BOTTOM_CENTER;

    // ******************************************************************************

    private final String text;

    // ******************************************************************************

    private PageNumberPosition(final int resourceId) {
        // Runs during class initialization, so ChallengerViewer.getContext() must be usable before
        // the enum is first touched. The label stays fixed afterwards.
        this.text = ChallengerViewer.getContext().getString(resourceId);
    }

    // ******************************************************************************

    @Override
    public String toString() {
        return this.text;
    }
}
