/*
 * A PreLoadedBitmap whose draw first converts the incoming page index with
 * DoublePageBitmapDirectory.getIndexForDoublePage, the same conversion DoublePagePreLoadedBitmap
 * applies for its left page. It then hands every argument to the parent. Loading, sizing, caching,
 * purging and border drawing are all inherited unchanged.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;

public final class SinglePageInDoublePageModePreLoadedBitmap
        extends PreLoadedBitmap {

    public SinglePageInDoublePageModePreLoadedBitmap(final Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void draw(final Canvas canvas,
            final Matrix toCanvas,
            final int pageIndex,
            final int viewportWidth,
            final int viewportHeight,
            final float zoomFactor,
            final int offsetX,
            final float currentZoom,
            final ScrollingOrientation orientation,
            final Border border,
            final Paint paint) {
        // Only the index changes; offset, zoom, border and paint reach the parent as given.
        int index =
                DoublePageBitmapDirectory.getIndexForDoublePage(pageIndex);

        super.draw(canvas,
                toCanvas,
                index,
                viewportWidth,
                viewportHeight,
                zoomFactor,
                offsetX,
                currentZoom,
                orientation,
                border,
                paint);
    }
}
