/*
 * Presents two page drawables as one spread, sitting side by side. Sizes combine the two sides,
 * and availability and loading hold if either side has them. Drawing goes to the left page first,
 * then to the right page shifted by the left page's width. The cached and displayed flags decide
 * when both sides are purged, and the pair never offers a bitmap of its own to the cache.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.DoublePageBitmapDirectory;

public final class DoublePagePreLoadedBitmap implements DrawableItem {

    private final DrawableItem leftPage;

    private final DrawableItem rightPage;

    private boolean cached;

    private boolean displayed;

    public DoublePagePreLoadedBitmap(final DrawableItem leftPage,
            final DrawableItem rightPage) {
        super();
        this.leftPage = leftPage;
        this.rightPage = rightPage;
    }

    @Override
    public boolean isThumbNail() {
        return isAvailable()
                && this.leftPage.isThumbNail()
                && this.rightPage.isThumbNail();
    }

    @Override
    public int getHeight(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        // The spread is as tall as its taller side: for sides 900 and 880 high it reports 900.
        // Returns -1 when neither side is available.
        return isAvailable()
                ? Math.max(this.rightPage.getHeight(width, height, orientation),
                        this.leftPage.getHeight(width, height, orientation))
                : -1;
    }

    @Override
    public int getWidth(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        // Widths add up because the pages sit next to each other: sides 600 and 650 wide give
        // 1250.
        return isAvailable()
                ? this.rightPage.getWidth(width, height, orientation)
                + this.leftPage.getWidth(width, height, orientation)
                : -1;
    }

    @Override
    public boolean isAvailable() {
        // One loaded side is enough for the spread to count as available.
        return (this.leftPage != null && this.leftPage.isAvailable())
                || (this.rightPage != null && this.rightPage.isAvailable());
    }

    @Override
    public void purge() {
        if (isAvailable()) {
            this.leftPage.purge();
            this.rightPage.purge();
        }
    }

    @Override
    public void draw(final Canvas canvas,
            final Matrix toCanvas,
            final int pageIndex,
            final int viewportWidth,
            final int viewportHeight,
            final float zoomFactor,
            final int offsetX,
            final float currentScale,
            final ScrollingOrientation orientation,
            final Border border,
            final Paint paint) {
        // Both sides share one index derived from the spread's page index, and the right page gets
        // the next one.
        int directoryIndex =
                DoublePageBitmapDirectory.getIndexForDoublePage(pageIndex);

        this.leftPage.draw(canvas,
                toCanvas,
                directoryIndex,
                viewportWidth,
                viewportHeight,
                zoomFactor,
                offsetX,
                currentScale,
                orientation,
                border,
                paint);

        // The right page starts where the left one ends: its horizontal offset is the incoming
        // offset plus the left page's width, measured against the viewport.
        this.rightPage.draw(canvas,
                toCanvas,
                directoryIndex + 1,
                viewportWidth,
                viewportHeight,
                zoomFactor,
                offsetX + this.leftPage.getWidth(viewportWidth,
                        viewportHeight,
                        orientation),
                currentScale,
                orientation,
                border,
                paint);
    }

    @Override
    public boolean isVirtual() {
        return isAvailable()
                && this.leftPage.isVirtual()
                && this.rightPage.isVirtual();
    }

    @Override
    public void setCached(final boolean cached) {
        this.cached = cached;

        // Purging happens only once the spread is neither cached nor displayed. Clearing one flag
        // while the other is still set keeps the bitmaps.
        if (!cached && !this.displayed) {
            purge();
        }
    }

    @Override
    public void setDisplayed(final boolean displayed) {
        this.displayed = displayed;

        if (!this.cached && !displayed) {
            purge();
        }
    }

    @Override
    public boolean inLoading() {
        return (this.leftPage != null && this.leftPage.inLoading())
                || (this.rightPage != null && this.rightPage.inLoading());
    }

    /**
     * The spread has no single bitmap of its own, so it is never handed to the cache as a whole.
     */
    @Override
    public Bitmap getBitmapToCache() {
        return null;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
