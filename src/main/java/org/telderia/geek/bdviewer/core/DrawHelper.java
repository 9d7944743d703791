/*
 * Draws a five-pointed star over a filled circle on a canvas, at a given top-left corner and size.
 * The circle is painted first in strokeColor, then the same Paint is recoloured to starColor, so
 * the star lies on top.
 */
package org.telderia.geek.bdviewer.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DrawHelper {

    /**
     * Draw 5 branch star.
     *
     * @param canvas
     *            Canvas to draw on
     * @param drawableWidth
     *            Width of drawable
     * @param drawableHeight
     *            Height of drawable
     * @param left
     *            Left position
     * @param top
     *            Top position
     * @param starColor
     *            Star color
     * @param strokeColor
     *            Background circle color
     */
    public static void drawStar(final Canvas canvas, final int drawableWidth, final int drawableHeight, final int left, final int top,
            final int starColor, final int strokeColor) {
        // The division is done on ints before widening, so a width of 40 gives 2.0, not 2.35.
        final float strokeWidth = drawableWidth / 17;
        final float radius = drawableHeight / 2.0F;

        final Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(strokeColor);

        // The circle centre is shifted up and left by half the height-width gap: height 40 and
        // width 30 give margin 5, radius 20, and a centre at left+15, top+15.
        final int marginLeftRight = (drawableHeight - drawableWidth) / 2;
        canvas.drawCircle(left + radius - marginLeftRight, top + radius - marginLeftRight, radius, backgroundPaint);

        backgroundPaint.setColor(starColor);

        final Path starStarColorPath = new Path();
        // One closed path visits the five points in pentagram order; every y offset scales with
        // the width, so the star fits within a square of side drawableWidth.
        starStarColorPath.moveTo(left, top + (drawableWidth * 0.34F));
        starStarColorPath.lineTo(left + drawableWidth, top + (drawableWidth * 0.34F));
        starStarColorPath.lineTo(left + (drawableWidth * 0.18F), top + (drawableWidth * 0.95F));
        starStarColorPath.lineTo(left + (drawableWidth * 0.5F), top);
        starStarColorPath.lineTo(left + (drawableWidth * 0.82F), top + (drawableWidth * 0.95F));
        starStarColorPath.lineTo(left, top + (drawableWidth * 0.34F));
        starStarColorPath.close();

        canvas.drawPath(starStarColorPath, backgroundPaint);
    }
}
