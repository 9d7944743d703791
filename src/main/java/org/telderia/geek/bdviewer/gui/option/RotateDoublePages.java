/*
 * Holds the three double-page rotation choices, with NO as the default. Each constant's label
 * comes from a string resource read once at enum initialization and is returned by toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum RotateDoublePages {
    ROTATE                  (R.string.option_rotate_double_pages_on),
    ROTATE_ONLY_IN_PORTRAIT (R.string.option_rotate_double_pages_only_in_portrait),
    NO                      (R.string.option_rotate_double_pages_off);
    
    // ******************************************************************************

    public static final RotateDoublePages DEFAULT = RotateDoublePages.NO;

    // ******************************************************************************

    private final String text;

    // ******************************************************************************

    private RotateDoublePages(final int resourceId) {
        // Reads the label during class initialization, so ChallengerViewer.getContext() has to be
        // usable by then.
        this.text = ChallengerViewer.getContext().getString(resourceId);
    }

    // ******************************************************************************

    @Override
    public String toString() {
        return this.text;
    }
}
