/*
 * Three page layout choices, each tied to the BitmapDirectory implementation that serves it and to
 * a label from string resources, with SINGLE as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.SinglePageBitmapDirectory;
import org.telderia.geek.bdviewer.gui.page.SplitDoublePageBitmapDirectory;

public enum BitmapPerPage {
    /**
     * Each directory is created once at class load and shared by every use of its constant, so any
     * state it holds is shared too.
     */
    SINGLE(R.string.option_bitmap_per_page_single, new SinglePageBitmapDirectory()),
    DOUBLE(R.string.option_bitmap_per_page_double, new DoublePageBitmapDirectory()),
    SPLIT(R.string.option_split_double_page, new SplitDoublePageBitmapDirectory());

    public static final BitmapPerPage DEFAULT = SINGLE;

    private final String              text;
    private final BitmapDirectory     bitmapDirectory;

    private BitmapPerPage(final int strId, final BitmapDirectory bitmapDirectory) {
        this.text = ChallengerViewer.getContext().getString(strId);
        this.bitmapDirectory = bitmapDirectory;
    }

    public BitmapDirectory getBitmapDirectory() {
        return bitmapDirectory;
    }

    @Override
    public String toString() {
        return text;
    }

}
