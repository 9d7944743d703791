package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * This class is responsible of removing dark or white border used in comics.
 */
public final class BorderCropper {

    // ============================
    // Constants definition
    /** Base pixel range. */
    private static final int BASE_PIXEL_RANGE = 2;
    /** Border limit. */
    private static final double BORDER_LIMIT = 0.25;

    // ============================
    // Public methods
    /**
     * Get cropped image.
     *
     * @param src source image
     * @param colorDistance distance between colors
     * @param percentOfIndecision percent of indecision
     * @return a cropped image, cropped using the average color at the middle of each border
     */
    public static Bitmap getCroppedImage(final Bitmap src, final double colorDistance, final double percentOfIndecision) {
        // We start with the color of the top middle
        final int width = src.getWidth();
        // Each side is scanned inward from its edge, line by line, against the average colour of a
        // 5x5 patch at the middle of that edge. A scan stops at the first line that differs too
        // much, or after a quarter of the image. With percentOfIndecision 0 a single differing
        // pixel stops it. Otherwise a line stops it when its differing pixels exceed that fraction
        // of the line length (the width for rows, the height for columns).
        final int height = src.getHeight();
        int bottom = height - 1;
        int right = width - 1;
        final int middleWidth = width / 2;
        final int middleHeight = height / 2;
        int left = 0;
        int top = 0;
        // At y = 0 only rows 0 to 2 of the patch lie inside the image, so 15 pixels are averaged,
        // not 25.
        int centerAvgColor = getAverageColor(src, middleWidth, 0, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE);
        int avgRedFactor = Color.red(centerAvgColor);
        int avgGreenFactor = Color.green(centerAvgColor);
        int avgBlueFactor = Color.blue(centerAvgColor);

        boolean loop = true;
        // Process top
        for (int y = 0; y < height * BORDER_LIMIT && loop; y++) {
            int outsideColorAndLine = 0;
            for (int x = 0; x < width && loop; x++) {                
                if (!colorWithinTolerance(avgRedFactor, avgGreenFactor, avgBlueFactor, src.getPixel(x, y),
                                colorDistance)) {
                    // Outside
                    if (percentOfIndecision != 0) {
                        // We have to take in account indecision and not yet passed it
                        outsideColorAndLine++;
                    } else {
                        loop = false;
                    }
                }
                // else same color and we still continue
            }

            // top is also set for the row that stops the scan, so that first differing row stays
            // in the crop.
            if (percentOfIndecision != 0 && outsideColorAndLine > width * percentOfIndecision) {
                // We have exceed percent of indecision
                loop = false;
            }
            // else we keep going
            top = y;
        }
        // Process bottom
        centerAvgColor = getAverageColor(src, middleWidth, bottom, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE);
        avgRedFactor = Color.red(centerAvgColor);
        avgGreenFactor = Color.green(centerAvgColor);
        avgBlueFactor = Color.blue(centerAvgColor);
        loop = true;
        // For a height of 1000, rows 999 down to 751 are checked.
        for (int y = bottom; y > height * (1 - BORDER_LIMIT) && loop; y--) {
            int outsideColorAndLine = 0;
            for (int x = 0; x < width && loop; x++) {                
                if (!colorWithinTolerance(avgRedFactor, avgGreenFactor, avgBlueFactor, src.getPixel(x, y),
                                colorDistance)) {
                    // Outside
                    if (percentOfIndecision != 0) {
                        // We have to take in account indecision and not yet passed it
                        outsideColorAndLine++;
                    } else {
                        loop = false;
                    }
                }
                // else same color and we still continue
            }

            if (percentOfIndecision != 0 && outsideColorAndLine > width * percentOfIndecision) {
                // We have exceed percent of indecision
                loop = false;
            }
            // else we keep going
            bottom = y;
        }
        // Process left
        centerAvgColor = getAverageColor(src, 0, middleHeight, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE);
        avgRedFactor = Color.red(centerAvgColor);
        avgGreenFactor = Color.green(centerAvgColor);
        avgBlueFactor = Color.blue(centerAvgColor);
        loop = true;
        // Columns use the same quarter limit, applied to the width.
        for (int x = 0; x < width * BORDER_LIMIT && loop; x++) {
            int outsideColorAndLine = 0;
            for (int y = 0; y < height && loop; y++) {                
                if (!colorWithinTolerance(avgRedFactor, avgGreenFactor, avgBlueFactor, src.getPixel(x, y),
                        colorDistance)) {
                    // Outside
                    if (percentOfIndecision != 0) {
                        // We have to take in account indecision and not yet passed it
                        outsideColorAndLine++;
                    } else {
                        loop = false;
                    }
                }
                // else same color and we still continue
            }

            if (percentOfIndecision != 0 && outsideColorAndLine > height * percentOfIndecision) {
                // We have exceed percent of indecision
                loop = false;
            }
            // else we keep going
            left = x;
        }

        // Process right
        centerAvgColor = getAverageColor(src, right, middleHeight, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE, -BASE_PIXEL_RANGE, BASE_PIXEL_RANGE);
        avgRedFactor = Color.red(centerAvgColor);
        avgGreenFactor = Color.green(centerAvgColor);
        avgBlueFactor = Color.blue(centerAvgColor);
        loop = true;
        for (int x = right; x > width * (1 - BORDER_LIMIT) && loop; x--) {
            int outsideColorAndLine = 0;
            for (int y = 0; y < height && loop; y++) {                
                if (!colorWithinTolerance(avgRedFactor, avgGreenFactor, avgBlueFactor, src.getPixel(x, y),
                        colorDistance)) {
                    // Outside
                    if (percentOfIndecision != 0) {
                        // We have to take in account indecision and not yet passed it
                        outsideColorAndLine++;
                    } else {
                        loop = false;
                    }
                }
                // else same color and we still continue
            }
            if (percentOfIndecision != 0 && outsideColorAndLine > height * percentOfIndecision) {
                // We have exceed percent of indecision
                loop = false;
            }
            // else we keep going
            right = x;
        }
        // Bounds are inclusive, hence the +1: left 10 and right 89 give a width of 80.
        return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Get average pixels color starting from given position.
     *
     * @param image Image where to take color
     * @param x reference x
     * @param y reference y
     * @param widthB horizontal border before reference position
     * @param widthA horizontal border after reference position
     * @param heightB vertical border before reference position
     * @param heightA vertical border after reference position
     * @return an int packed with 0xAARRGGBB
     */
    private static int getAverageColor(final Bitmap image, final int x, final int y, final int widthB,
            final int widthA, final int heightB, final int heightA) {
        final int width = image.getWidth();
        final int height = image.getHeight();

        long avgRed = 0;
        long avgGreen = 0;
        long avgBlue = 0;
        int nbPixel = 0;
        // Pixels outside the image are skipped, so patches at edges and corners average fewer
        // pixels. nbPixel is at least 1 whenever (x, y) itself is inside the image.
        for (int u = x + widthB; u <= x + widthA; u++) {
            for (int v = y + heightB; v <= y + heightA; v++) {
                if (u >= 0 && u < width && v >= 0 && v < height) {
                    final int color = image.getPixel(u, v);
                    avgRed += Color.red(color);
                    avgGreen += Color.green(color);
                    avgBlue += Color.blue(color);
                    nbPixel++;
                }
            }
        }

        // Integer division truncates each channel, e.g. a red sum of 3830 over 15 pixels gives
        // 255.
        avgRed /= nbPixel;
        avgGreen /= nbPixel;
        avgBlue /= nbPixel;
        // Alpha is dropped, so the result is always opaque.
        return Color.rgb((int)avgRed, (int)avgGreen, (int)avgBlue);
    }

    /**
     * Test if color from position corresponding really approximately to given color.
     *
     * @param red0 Red value for reference color
     * @param green0 Green value for reference color
     * @param blue0 Blue value for reference color
     * @param refColor reference color
     * @param accuracy Accuracy of computation
     * @return true if given colors are approximately same, false otherwise
     */
    private static boolean colorWithinTolerance(final int red0, final int green0, final int blue0, final int refColor,
            final double accuracy) {
        final int red1 = Color.red(refColor);
        final int green1 = Color.green(refColor);
        final int blue1 = Color.blue(refColor);

        final int r = red0 - red1;
        final int g = green0 - green1;
        final int b = blue0 - blue1;
        // This is the Euclidean RGB distance scaled by 510. The largest possible distance, about
        // 441.7, maps to about 0.87, so an accuracy above that accepts every colour. Differences
        // of (30, 40, 0) give 50 / 510 ≈ 0.098.
        return Math.sqrt(r * r + g * g + b * b) / 510.0 < accuracy;
    }
}
