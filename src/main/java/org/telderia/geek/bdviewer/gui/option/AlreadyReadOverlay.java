/*
 * Two-choice option for the already-read overlay, ACTIVE by default, that pairs a flag with a
 * label resolved from resources when the enum first loads.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AlreadyReadOverlay {
    NONE(false, R.string.option_bitmap_filter_none),
    ACTIVE(true, R.string.option_bitmap_filter_active);

    public static final AlreadyReadOverlay DEFAULT = ACTIVE;

    /**
     * Maps a flag back to its constant: true gives ACTIVE and false gives NONE.
     */
    public static final AlreadyReadOverlay get(final boolean active) {
        for (final AlreadyReadOverlay rot : values()) {
            if (rot.overlay == active) {
                return rot;
            }
        }
        return null;
    }

    private final boolean overlay;

    private final String  text;

    private AlreadyReadOverlay(final boolean active, final int strId) {
        overlay = active;
        // Needs the application context from ChallengerViewer at class load, and the text stays
        // fixed from then on.
        text = ChallengerViewer.getContext().getString(strId);
    }

    public boolean isActive() {
        return overlay;
    }

    @Override
    public String toString() {
        return text;
    }

}
