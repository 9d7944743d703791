/*
 * Pairs each progress bar size choice with a numeric size and a label, with MEDIUM (10) as the
 * default. get maps a stored number back to its constant, getSize gives the number, and toString
 * gives the label read at enum initialization.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum ProgressBarSize {
    NONE      ( 0, R.string.option_progressbar_size_none),
    PIXEL     ( 1, R.string.option_progressbar_size_pixel),
    THIN      ( 5, R.string.option_progressbar_size_thin),
    MEDIUM    (10, R.string.option_progressbar_size_medium),
    LARGE     (20, R.string.option_progressbar_size_large),
    EXTRA_LARGE       (40, R.string.option_progressbar_size_extra_large);
    
    // ******************************************************************************

    public static final ProgressBarSize DEFAULT = ProgressBarSize.MEDIUM;

    // ******************************************************************************

    private final long   size;

    // ******************************************************************************
    
    private final String text;

    // ******************************************************************************

    private ProgressBarSize(final long   size,
                            final int resourceId) {
        this.size = size;
        // The label lookup runs during class initialization and needs
        // ChallengerViewer.getContext() to be ready.
        this.text = ChallengerViewer.getContext().getString(resourceId);
    }

    // ******************************************************************************

    public static final ProgressBarSize get(final long size) {
        // Scans the constants in declaration order; no two share a size, so at most one can match.
        // Example: get(10) returns MEDIUM and get(0) returns NONE, but get(7) returns null, so
        // callers must handle a size that is not in the table.
        for(ProgressBarSize current: ProgressBarSize.values()) {
            if (current.size == size) {
                return current;
            }
        }

        return null;
    }

    // ******************************************************************************

    public long getSize() {
        return this.size;
    }

    // ******************************************************************************

    @Override
    public String toString() {
        return this.text;
    }
}
