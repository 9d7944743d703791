/*
 * Two-choice option for an aggressive cache that pairs an on/off flag with a label read from
 * string resources when the enum first loads, with NO as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AggressiveCache {
    NO(false, R.string.option_aggressive_cache_no),
    ACTIVE(true, R.string.option_aggressive_cache_active);

    public static final AggressiveCache DEFAULT = NO;

    /**
     * Returns the constant whose flag equals the argument: false gives NO and true gives ACTIVE.
     */
    public static final AggressiveCache get(final boolean active) {
        for (final AggressiveCache rot : values()) {
            if (rot.active == active) {
                return rot;
            }
        }
        return null;
    }

    private final boolean active;

    private final String  text;

    private AggressiveCache(final boolean active, final int strId) {
        this.active = active;
        // Resolved once at class load, so the label stays in the language that was active then.
        text = ChallengerViewer.getContext().getString(strId);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return text;
    }

}
