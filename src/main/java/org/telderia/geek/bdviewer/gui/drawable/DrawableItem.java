/*
 * Contract shared by everything the page view draws. It covers a draw call that takes the canvas
 * transform, page index, viewport, zoom and horizontal offset, and size queries that may depend on
 * the viewport and scrolling orientation. It also covers the availability, purge and cached or
 * displayed hooks through which memory is released.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public interface DrawableItem {

    void draw(final Canvas canvas,
            final Matrix toCanvas,
            final int pageIndex,
            final int viewportWidth,
            final int viewportHeight,
            final float zoomFactor,
            final int offsetX,
            final float currentScale,
            final ScrollingOrientation orientation,
            final Border border,
            final Paint paint);

    boolean isThumbNail();

    boolean isVirtual();

    int getHeight(final int width,
            final int height,
            final ScrollingOrientation orientation);

    int getWidth(final int width,
            final int height,
            final ScrollingOrientation orientation);

    boolean isAvailable();

    void purge();

    void setCached(boolean cached);

    void setDisplayed(boolean diplayed);

    boolean inLoading();

    Bitmap getBitmapToCache();

    boolean isCacheable();
}
