/*
 * Placeholder item for a page that has nothing to show. It draws nothing, measures zero by zero,
 * never counts as available, loading or cacheable, and ignores every purge and caching signal.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class NotAvailableDrawable implements DrawableItem {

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
            Border border,
            final Paint paint) {
    }

    @Override
    public boolean isThumbNail() {
        // Reports itself as a thumbnail and, further down, as virtual, the same flags
        // PageNumberDrawable gives, while isAvailable stays false.
        return true;
    }

    @Override
    public int getHeight(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        // Zero rather than the -1 the bitmap items return when empty, so adding this width into a
        // sum leaves the sum unchanged.
        return 0;
    }

    @Override
    public int getWidth(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void purge() {
    }

    @Override
    public void setCached(final boolean cached) {
    }

    @Override
    public void setDisplayed(final boolean diplayed) {
    }

    @Override
    public boolean inLoading() {
        return false;
    }

    @Override
    public Bitmap getBitmapToCache() {
        return null;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }
}
