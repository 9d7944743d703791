/*
 * Offers five choices for the previous-page auto-load setting, with NOTHING as the default. Each
 * constant stores a label read once from a string resource and returns it from toString.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum PreviousPageAutoLoad {
    NOTHING        (R.string.option_previouspage_autoload_nothing),
    ASK            (R.string.option_previouspage_autoload_ask),
    LIBRARY        (R.string.option_previouspage_autoload_library),
    PREVIOUS       (R.string.option_previouspage_autoload_next),
    PREVIOUS_LOCAL (R.string.option_previouspage_autoload_next_local);
    
    // ******************************************************************************

    public static final PreviousPageAutoLoad DEFAULT = PreviousPageAutoLoad.NOTHING;

    // ******************************************************************************

    private final String text;

    // ******************************************************************************

    private PreviousPageAutoLoad(final int resourceId) {
        // The label is resolved once, when the enum class initializes, so the application context
        // must already exist by then.
        this.text = ChallengerViewer.getContext().getString(resourceId);
    }

    // ******************************************************************************

    @Override
    public String toString() {
        return this.text;
    }
}
