/*
 * Chooses the pixel format for decoded bitmaps and gives each choice a label from string
 * resources, with OPTIMIZED as the default.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapMemoryOptimization {
    /**
     * RGB_565 uses 2 bytes per pixel and has no alpha, while ARGB_8888 uses 4. A 1000 by 1500 page
     * therefore takes 3,000,000 bytes when optimized and 6,000,000 bytes when not.
     */
    OPTIMIZED(R.string.option_bitmap_memory_optimization_optimized, Bitmap.Config.RGB_565),
    NOT_OPTIMIZED(R.string.option_bitmap_memory_optimization_not_optimized, Bitmap.Config.ARGB_8888);

    public static final BitmapMemoryOptimization DEFAULT = OPTIMIZED;

    private final String                         text;
    private final Bitmap.Config                  bitmapConfig;

    private BitmapMemoryOptimization(final int strId, final Bitmap.Config bitmapConfig) {
        this.text = ChallengerViewer.getContext().getString(strId);
        this.bitmapConfig = bitmapConfig;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    @Override
    public String toString() {
        return text;
    }

}
