/*
 * Draws a page's number centred in a white outlined box that stands in for the page image. The box
 * size comes from the viewport and scrolling orientation through getWidth and getHeight. Draw
 * converts that size to canvas pixels using the canvas matrix's scale values and origin, the zoom
 * factor and the current scale.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class PageNumberDrawable implements DrawableItem {

    /**
     * Fraction of the viewport the box takes along the scrolling direction: 34 percent of the
     * width when scrolling horizontally, and of the height otherwise.
     */
    private static final float RATIO = 0.34f;

    private static final int BORDER_WIDTH = 2;

    private static final int TEXT_HEIGHT = 20;

    private final Paint paintText;

    private final Paint paintBorder;

    public PageNumberDrawable() {
        super();

        this.paintText = new Paint();

        this.paintText.setAntiAlias(true);
        this.paintText.setTextSize(TEXT_HEIGHT);
        this.paintText.setTypeface(Typeface.SANS_SERIF);
        this.paintText.setColor(Color.WHITE);

        this.paintBorder = new Paint();

        this.paintBorder.setColor(Color.WHITE);
        this.paintBorder.setStyle(Paint.Style.STROKE);
        this.paintBorder.setStrokeWidth(BORDER_WIDTH);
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
        // Page indexes count from zero, so index 0 is shown as 1.
        String text = String.valueOf(pageIndex + 1);

        Rect textBounds = new Rect();
        this.paintText.getTextBounds(text, 0, text.length(), textBounds);

        // Indexes 0 and 4 of the matrix values are its x and y scale. Mapping the point (0, 0)
        // gives the canvas position of the drawable's origin.
        float matrixData[] = new float[9];
        toCanvas.getValues(matrixData);

        float máppedPoints[] = new float[2];

        toCanvas.mapPoints(máppedPoints, new float[] {
                0f, 0f });

        // offsetX is scaled as the box width below is. For example, an offset of 200 at scale 2,
        // with a matrix scale of 3 and a zoom factor of 1, moves the box by 300.
        float startX = máppedPoints[0] + offsetX / currentScale * matrixData[0] * zoomFactor;
        float startY = máppedPoints[1];

        // The box size from getWidth and getHeight is divided by the current scale here, then
        // multiplied by the matrix scale and zoom factor below to get canvas pixels.
        int drawableWidth =
                (int) (getWidth(viewportWidth, viewportHeight, orientation) / currentScale);

        int drawableHeight =
                (int) (getHeight(viewportWidth, viewportHeight, orientation) / currentScale);

        if (orientation == ScrollingOrientation.HORIZONTAL) {
            // The text is centred horizontally, and its baseline sits half the text height below
            // the box's middle, which centres the glyphs vertically. For a box 360 wide and text
            // 40 wide, x is startX plus 160.
            float x =
                    startX
                            + (((drawableWidth * matrixData[0]) * zoomFactor) - textBounds.width()) / 2f;

            float y =
                    startY
                            + (((drawableHeight * matrixData[4]) * zoomFactor) + textBounds.height()) / 2f;

            canvas.drawText(text, x, y, this.paintText);

            float rectStartX = startX;
            float rectStartY = startY;

            float rectStopX =
                    rectStartX + ((drawableWidth * matrixData[0]) * zoomFactor);

            float rectStopY =
                    rectStartY + ((drawableHeight * matrixData[4]) * zoomFactor);

            canvas.drawRect(rectStartX,
                    rectStartY,
                    rectStopX,
                    rectStopY,
                    this.paintBorder);
        } else {
            // Vertical scrolling places the number and outline with the same formulas. Only the
            // box size differs, because getWidth and getHeight shrink a different side for each
            // orientation.
            float x =
                    startX
                            + (((drawableWidth * matrixData[0]) * zoomFactor) - textBounds.width()) / 2f;
            float y =
                    startY
                            + (((drawableHeight * matrixData[4]) * zoomFactor) + textBounds.height()) / 2f;

            canvas.drawText(text, x, y, this.paintText);

            float rectStartX = startX;
            float rectStartY = startY;
            float rectStopX =
                    rectStartX + ((drawableWidth * matrixData[0]) * zoomFactor);
            float rectStopY =
                    rectStartY + ((drawableHeight * matrixData[4]) * zoomFactor);

            canvas.drawRect(rectStartX,
                    rectStartY,
                    rectStopX,
                    rectStopY,
                    this.paintBorder);
        }
    }

    @Override
    public boolean isThumbNail() {
        return true;
    }

    @Override
    public int getHeight(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        if (orientation == ScrollingOrientation.HORIZONTAL) {
            return height;
        }

        // Vertical scrolling keeps the full width and a shortened height. A 1080 by 1920 viewport
        // gives a box 652 high, since 1920 times 0.34 is 652.8 and the cast truncates.
        return (int) (height * RATIO);
    }

    @Override
    public int getWidth(final int width,
            final int height,
            final ScrollingOrientation orientation) {
        if (orientation == ScrollingOrientation.HORIZONTAL) {
            // Horizontal scrolling shortens the width instead: 1080 times 0.34 is 367.2, giving
            // 367.
            return (int) (width * RATIO);
        }

        return width;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void purge() {
        // nothing to do
    }

    @Override
    public void setCached(final boolean cached) {
        // nothing to do
    }

    @Override
    public void setDisplayed(final boolean diplayed) {
        // nothing to do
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
