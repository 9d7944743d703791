/*
 * Four choices, each carrying only a display label read from string resources when the enum first
 * loads, with ONLY_LOCAL as the default. toString returns that label, so any list built from these
 * constants shows it.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AutoLoad {
    NEVER(R.string.option_autoload_never),
    ONLY_LOCAL(R.string.option_autoload_local),
    EVERYTIME(R.string.option_autoload_everytime),
    LIBRARY(R.string.option_autoload_library);

    public static final AutoLoad DEFAULT = ONLY_LOCAL;

    private final String         text;

    private AutoLoad(final int strId) {
        this.text = ChallengerViewer.getContext().getString(strId);
    }

    @Override
    public String toString() {
        return text;
    }

}
