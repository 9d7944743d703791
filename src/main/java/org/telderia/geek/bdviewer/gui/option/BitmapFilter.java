/*
 * On/off choice for a bitmap filter, ACTIVE by default, whose label comes from string resources
 * when the enum first loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapFilter {
    NONE(false, R.string.option_bitmap_filter_none),
    ACTIVE(true, R.string.option_bitmap_filter_active);

    public static final BitmapFilter DEFAULT = ACTIVE;

    /**
     * Returns the constant whose flag matches: true gives ACTIVE and false gives NONE.
     */
    public static final BitmapFilter get(final boolean active) {
        for (final BitmapFilter rot : values()) {
            if (rot.filter == active) {
                return rot;
            }
        }
        return null;
    }

    private final boolean filter;

    private final String  text;

    private BitmapFilter(final boolean active, final int strId) {
        filter = active;
        // The label is resolved once, at class load, through the context held by ChallengerViewer.
        text = ChallengerViewer.getContext().getString(strId);
    }

    public boolean isActive() {
        return filter;
    }

    @Override
    public String toString() {
        return text;
    }

}
