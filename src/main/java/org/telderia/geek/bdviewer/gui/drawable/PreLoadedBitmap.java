/*
 * Holds a full-size page bitmap already decoded in memory and reports the bitmap's own pixel size.
 * It draws the bitmap through the canvas matrix shifted by the horizontal offset, then frames it
 * with BorderHelper. It returns the bitmap to the shared image cache for recycling once the item
 * is neither cached nor displayed.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public class PreLoadedBitmap implements DrawableItem {

    private static final Logger LOG =
            LoggerBuilder.getLogger(PreLoadedBitmap.class.getName());

    private Bitmap bitmap;

    private boolean cached;

    private boolean displayed;

    public PreLoadedBitmap(final Bitmap bitmap) {
        super();
        this.bitmap = bitmap;
    }

    @Override
    public boolean isThumbNail() {
        return false;
    }

    @Override
    public int getHeight(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        // Returns -1 once the bitmap has been purged or recycled. The viewport and orientation
        // arguments are not used.
        return isAvailable() && this.bitmap != null
                ? this.bitmap.getHeight() : -1;
    }

    @Override
    public int getWidth(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        return isAvailable() && this.bitmap != null
                ? this.bitmap.getWidth() : -1;
    }

    @Override
    public boolean isAvailable() {
        return this.bitmap != null && !this.bitmap.isRecycled();
    }

    @Override
    public void purge() {
        if (isAvailable()) {
            Bitmap oldBitmap = this.bitmap;

            // Clearing the field before recycling makes isAvailable false right away, so a draw or
            // cache request after purge sees no bitmap.
            this.bitmap = null;

            if (oldBitmap != null) {
                ImageCache.getInstance().recycleBitmap(oldBitmap);
            }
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
            final float currentZoom,
            final ScrollingOrientation orientation,
            final Border border,
            final Paint paint) {
        // Nothing is drawn without a canvas matrix and a live bitmap.
        if (toCanvas != null && isAvailable()) {

            try {
                Matrix drawMatrix = toCanvas;

                // A translated copy keeps the caller's matrix intact. preTranslate counts the
                // offset in bitmap pixels, so the offset is scaled along with the image.
                if (offsetX != 0) {
                    Matrix correctedMatrix = new Matrix(toCanvas);

                    correctedMatrix.preTranslate(offsetX, 0f);

                    drawMatrix = correctedMatrix;
                }

                // The field is read once into a local, so the bitmap drawn and the bitmap framed
                // are the same object even if purge clears the field in between.
                Bitmap current = this.bitmap;

                if (current != null) {
                    canvas.drawBitmap(current, drawMatrix, paint);

                    // The border uses the same matrix as the bitmap, so it follows the image's
                    // mapped edges, offset included.
                    BorderHelper.drawBitmapBorder(current,
                            canvas,
                            drawMatrix,
                            border);
                }
            } catch (Throwable e) {
                LOG.error("Error while drawing preloaded bitmap.", e);
            }
        }
    }

    @Override
    public boolean isCacheable() {
        return isAvailable();
    }

    @Override
    public void setCached(final boolean cached) {
        this.cached = cached;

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
    public Bitmap getBitmapToCache() {
        return this.bitmap;
    }

    @Override
    public boolean inLoading() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }
}
