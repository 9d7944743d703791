/*
 * Draws a fading rectangular frame around a bitmap's area as it appears on the canvas. The
 * bitmap's corners are mapped through the draw matrix, then one rectangle is stroked per border
 * pixel, each inset by one pixel and lighter than the one outside it. A single Paint and point
 * buffer are shared through static fields.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;

final class BorderHelper {
    private static final int BORDER_COLOR = 255;

    private static final Paint paint = initPaint();

    private static final float sourceAndDest[] = new float[4];

    private static Paint initPaint() {
        Paint paint = new Paint();

        paint.setStrokeWidth(1.1f);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    static void drawBitmapBorder(final Bitmap bitmap,
            final Canvas canvas,
            final Matrix matrix,
            final Border border) {

        drawBitmapBorder(bitmap != null ? bitmap.getWidth() : 0,
                bitmap != null ? bitmap.getHeight() : 0,
                canvas,
                matrix,
                border);
    }

    static void drawBitmapBorder(final int width,
            final int height,
            final Canvas canvas,
            final Matrix matrix,
            final Border border) {

        if (width > 0
                && height > 0
                && canvas != null
                && border != null
                && border.getLineWidth() > 0) {

            final int lineWidth = border.getLineWidth();
            // The full 255 alpha is split evenly across the lines. For a line width of 3 the step
            // is 85, so the rectangles get alpha 255, 170 and 85 from the outside in. Integer
            // division drops the remainder: a width of 4 gives a step of 63 and alphas from 252
            // down to 63.
            final int stepAlpha = BORDER_COLOR / lineWidth;

            sourceAndDest[0] = 0f;
            sourceAndDest[1] = 0f;
            sourceAndDest[2] = width;
            sourceAndDest[3] = height;

            matrix.mapPoints(sourceAndDest);

            int left = Math.round(sourceAndDest[0]);
            int top = Math.round(sourceAndDest[1]);
            int right = Math.round(sourceAndDest[2]);
            int bottom = Math.round(sourceAndDest[3]);

            for (int i = 0; i < lineWidth; i++) {
                paint.setARGB(stepAlpha * (lineWidth - i), 0, 0, 0);

                canvas.drawRect(i + left,
                        i + top,
                        right - i,
                        bottom - i,
                        paint);
            }
        }
    }
}
