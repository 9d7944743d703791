/*
 * Turns encoded image data into a bitmap sized for a target view area; the data can come from a
 * file path, a byte array or an existing Bitmap. The byte path first reads only the image bounds.
 * It then derives a wanted size from the fitting type, fit percentage, upscale option, optional
 * size statistics and the texture limits. Next it picks a power-of-two sample size, decodes,
 * optionally crops borders, scales and rotates. The static limits, bitmapConfig and
 * noLimitResolution are read at call time, so changing them affects later decodes. Intermediate
 * bitmaps go back to ImageCache for recycling, and out-of-memory failures are recorded in the
 * stats before a forced GC.
 */
package org.telderia.geek.bdviewer.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.SmartBitmap;
import org.telderia.geek.bdviewer.gui.option.BitmapMemoryOptimization;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;

public final class BitmapDecoderHelper
{
    /**
     * Logger for errors that are caught and turned into a null result, a dummy bitmap or a retry.
     */
    private static final Logger    LOG                 = LoggerBuilder.getLogger(BitmapDecoderHelper.class);

    /**
     * Size of the scratch buffer given to BitmapFactory through inTempStorage, 16 KiB per options
     * object.
     */
    private static final int       TEMP_STORAGE_SIZE   = 16 * 1024;
    /**
     * Upper bound on halving passes in the sample-size loop, so the sample size can reach at most
     * 2^20.
     */
    private static final int       MAX_LOOP_COUNT      = 20;
    /**
     * Six gray pixels, exactly the 2 by 3 grid getDummyBitmap builds, so the array length must
     * stay equal to width times height.
     */
    private static final int[]     DUMMY_BITMAP_COLORS = { Color.GRAY,
                                                               Color.GRAY,
                                                               Color.GRAY,
                                                               Color.GRAY,
                                                               Color.GRAY,
                                                               Color.GRAY };

    /**
     * Public and mutable; computeMaxWidth and computeMaxHeight read these limits on every call, so
     * a change affects all later size computations.
     */
    public static int              MAX_TEXTURE_WIDTH   = 2048;
    public static int              MAX_TEXTURE_HEIGHT  = 2048;

    /**
     * When true, decodeDrawableItem hands images larger than the scaled view to SmartBitmap with
     * the raw bytes instead of decoding a downscaled bitmap.
     */
    public static boolean          noLimitResolution   = false;

    /**
     * Preferred pixel format for every options object built by getDecodingOption and for the dummy
     * bitmap; it is read at call time, so a change applies to the next decode.
     */
    public static Bitmap.Config    bitmapConfig        = BitmapMemoryOptimization.DEFAULT
            .getBitmapConfig();


    /**
     * Convenience form with no subsampling (sample size 1).
     */
    public static BitmapFactory.Options getDecodingOption(int pWidth,
            int pHeight)
    {
        return getDecodingOption(pWidth, pHeight, 1);
    }

    /**
     * Fills a fresh options object for a full decode: no density scaling, mutable output, the
     * shared bitmapConfig and the given sample size. Only when both sizes are positive are
     * outWidth and outHeight preset and ImageCache asked for a reusable bitmap based on them.
     * Callers passing (0, 0) get no reuse target, which the bounds-only decodes rely on.
     */
    public static BitmapFactory.Options getDecodingOption(int pWidth,
            int pHeight, int pSampleSize)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[TEMP_STORAGE_SIZE];
        // Keeping inScaled false stops BitmapFactory from applying density scaling, so output
        // sizes depend only on the source and inSampleSize.
        options.inScaled = false;
        options.inPurgeable = false;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = bitmapConfig;
        options.inSampleSize = pSampleSize;

        if ((pWidth > 0) && (pHeight > 0))
        {
            // The expected source dimensions go into the out fields so the reusable-bitmap lookup
            // can read them before any decode has filled them.
            options.outHeight = pHeight;
            options.outWidth = pWidth;
        }
        // BitmapFactory only decodes into an inBitmap when the decode is mutable, so this is set
        // before the lookup below.
        options.inMutable = true;
        if ((pWidth > 0) && (pHeight > 0))
        {
            options.inBitmap = ImageCache.getInstance().getBitmapFromReusableSet(options);
        }

        return options;
    }

    /**
     * Drops the large references (temp buffer, reused bitmap) and resets sizes and sample size so
     * the options hold no memory or stale values; null is ignored. It is called right after
     * decodes and again in finally blocks, so it must stay harmless when called twice.
     */
    public static void clearDecodingOption(BitmapFactory.Options pOptions)
    {
        if (pOptions != null)
        {
            pOptions.outWidth = 0;
            pOptions.outHeight = 0;
            pOptions.inSampleSize = 1;
            pOptions.inTempStorage = null;
            pOptions.inBitmap = null;
        }
    }

    /**
     * Returns the original instance untouched when the size already matches. Otherwise it calls
     * OpenCVHelper.resize with the chosen filter, or the platform's filtered createScaledBitmap.
     * decode(byte[]...) compares the result with the source by identity to decide whether the
     * source may be recycled.
     */
    public static Bitmap getScaledBitmap(Bitmap pOriginalBitmap, int pWidth,
            int pHeight, ScaleFilter pScaleFilter)
    {
        int originalWidth = pOriginalBitmap.getWidth();
        Bitmap scaledBitmap = pOriginalBitmap;

        // A size change in either dimension triggers a rescale; equal sizes keep the same
        // instance.
        if ((pHeight != pOriginalBitmap.getHeight())
                || (pWidth != originalWidth))
        {
            // Any filter other than ANDROID_INTERNAL goes through OpenCVHelper with that filter
            // passed along.
            if (pScaleFilter != ScaleFilter.ANDROID_INTERNAL)
            {
                scaledBitmap = OpenCVHelper.resize(scaledBitmap,
                        pWidth,
                        pHeight,
                        pScaleFilter);
            }
            else
            {
                // using android internal scaled bitmap
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,
                        pWidth,
                        pHeight,
                        true);
            }
        }

        return scaledBitmap;
    }

    /**
     * Recomputes a target size for an existing bitmap from the view size, fit percentage, fitting
     * type, optional stats and texture limits, then scales it with getScaledBitmap. The source
     * bitmap is never recycled here, and the result may be the same instance when no resize is
     * needed. Null comes back when the source is null or recycled, or when scaling does not
     * produce a bitmap.
     */
    public static Bitmap decode(Bitmap pOriginalBitmap,
            double pTargetScreenViewWidth, double pTargetScreenViewHeight,
            float pFitToScreenPercent, FittingType pFittingTypeUsed,
            BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            BitmapSizeStat pStats)
    {
        Bitmap newBitmap = null;
        int wantedWidth = 0;
        int wantedHeight = 0;
        // only set once the target size is known, used for the failure stats
        long bitmapSize = 0;

        if ((pOriginalBitmap != null) && !pOriginalBitmap.isRecycled())
        {
            try
            {
                int bitmapWidth = pOriginalBitmap.getWidth();
                int bitmapHeight = pOriginalBitmap.getHeight();
                // The wanted size starts as the view size times the fit percentage; a 1080 by 1920
                // view at 0.9 gives 972 by 1728 before any limit is applied.
                wantedWidth = (int) (pTargetScreenViewWidth * pFitToScreenPercent);
                wantedHeight = (int) (pTargetScreenViewHeight * pFitToScreenPercent);

                // Comparing the image ratio with the view ratio chooses the binding side: an image
                // wider than the view is fitted by width, otherwise by height.
                double bitmapRatio = (double) bitmapWidth / bitmapHeight;
                double targetRatio = pTargetScreenViewWidth
                        / pTargetScreenViewHeight;
                // With stats, the candidate side and the size it implies on the other side go to
                // the stats object first; then the texture limits and the aspect ratio fix both
                // sides.
                if (pStats != null)
                {
                    switch (pFittingTypeUsed)
                    {
                        case FIT_TO_WIDTH:
                            // wantedWidth / bitmapRatio is the height that width would produce,
                            // e.g. width 1000 on a 2:1 image gives 500.
                            wantedWidth = pStats.computeMaxWidth(wantedWidth,
                                    (int) (wantedWidth / bitmapRatio));
                            wantedWidth = computeMaxWidth(bitmapWidth,
                                    bitmapHeight,
                                    wantedWidth);
                            wantedHeight = computeHeightSizeFromWidth(bitmapWidth,
                                    bitmapHeight,
                                    wantedWidth);
                            break;
                        case FIT_TO_HEIGHT:
                            wantedHeight = pStats.computeMaxHeight(
                                    (int) (wantedHeight * bitmapRatio),
                                    wantedHeight);
                            wantedHeight = computeMaxHeight(bitmapWidth,
                                    bitmapHeight,
                                    wantedHeight);
                            wantedWidth = computeWidthSizeFromHeight(bitmapWidth,
                                    bitmapHeight,
                                    wantedHeight);
                            break;
                        case FIT_TO_SCREEN:
                        case STRETCH_TO_SCREEN:
                            // Example: a 2000 by 1000 image (ratio 2.0) in a 1080 by 1920 view
                            // (ratio 0.5625) takes the width branch. With percent 1.0,
                            // computeMaxWidth gives min(4096, 2048, 1080) = 1080 and the height
                            // becomes 540.
                            if (bitmapRatio > targetRatio)
                            {
                                wantedWidth = pStats.computeMaxWidth(wantedWidth,
                                        (int) (wantedWidth / bitmapRatio));
                                wantedWidth = computeMaxWidth(bitmapWidth,
                                        bitmapHeight,
                                        wantedWidth);
                                wantedHeight = computeHeightSizeFromWidth(bitmapWidth,
                                        bitmapHeight,
                                        wantedWidth);
                            }
                            else
                            {
                                wantedHeight = pStats.computeMaxHeight((int) (wantedHeight
                                        * bitmapRatio), wantedHeight);
                                wantedHeight = computeMaxHeight(bitmapWidth,
                                        bitmapHeight,
                                        wantedHeight);
                                wantedWidth = computeWidthSizeFromHeight(bitmapWidth,
                                        bitmapHeight,
                                        wantedHeight);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The second pass applies the texture limits and aspect ratio again whether or not
                // stats were used, so a size from the stats step is clamped once more. The default
                // case zeroes the size, which keeps bitmapSize at 0 so no stats entry is recorded.
                if (!pOriginalBitmap.isRecycled())
                {
                    switch (pFittingTypeUsed)
                    {
                        case FIT_TO_WIDTH:
                            wantedWidth = computeMaxWidth(bitmapWidth,
                                    bitmapHeight,
                                    wantedWidth);
                            wantedHeight = computeHeightSizeFromWidth(bitmapWidth,
                                    bitmapHeight,
                                    wantedWidth);
                            break;
                        case FIT_TO_HEIGHT:
                            wantedHeight = computeMaxHeight(bitmapWidth,
                                    bitmapHeight,
                                    wantedHeight);
                            wantedWidth = computeWidthSizeFromHeight(bitmapWidth,
                                    bitmapHeight,
                                    wantedHeight);
                            break;
                        case FIT_TO_SCREEN:
                        case STRETCH_TO_SCREEN:
                            if (bitmapRatio > targetRatio)
                            {
                                wantedWidth = computeMaxWidth(bitmapWidth,
                                        bitmapHeight,
                                        wantedWidth);
                                wantedHeight = computeHeightSizeFromWidth(bitmapWidth,
                                        bitmapHeight,
                                        wantedWidth);
                            }
                            else
                            {
                                wantedHeight = computeMaxHeight(bitmapWidth,
                                        bitmapHeight,
                                        wantedHeight);
                                wantedWidth = computeWidthSizeFromHeight(bitmapWidth,
                                        bitmapHeight,
                                        wantedHeight);
                            }
                            break;
                        default:
                            wantedHeight = 0;
                            wantedWidth = 0;
                            break;
                    }
                    // Pixel count of the target, computed in long so large sizes do not overflow
                    // int; it serves as the success entry and, once set, the failure entry in the
                    // stats.
                    bitmapSize = (long) wantedHeight * (long) wantedWidth;
                    if (!pOriginalBitmap.isRecycled())
                    {
                        try
                        {
                            newBitmap = getScaledBitmap(pOriginalBitmap,
                                    wantedWidth,
                                    wantedHeight,
                                    pScaleFilter);
                        }
                        catch (OutOfMemoryError e)
                        {
                            // OutOfMemoryError is rethrown to the outer handler so it is counted
                            // as a failure and followed by a forced GC; any other scaling error is
                            // only logged and leaves the result null.
                            throw e;

                        }
                        catch (Throwable pThrowable)
                        {
                            LOG.error("Error while scaling existing bitmap.",
                                    pThrowable);
                        }
                    }

                    // Success is only recorded when a bitmap was produced for a nonzero size.
                    if ((bitmapSize != 0) && (pStats != null) && (newBitmap != null))
                    {
                        pStats.addSuccess(bitmapSize);
                    }
                }
            }
            catch (Throwable pThrowable)
            {
                LOG.error("Error while managing existing bitmap.", pThrowable);
                // A failure is counted only when the target size was already known; an error
                // before that point only logs and triggers the GC.
                if ((bitmapSize != 0) && (pStats != null))
                {
                    pStats.addFail(bitmapSize);
                }
                // Any result already produced is handed to ImageCache for recycling, so the method
                // returns null after a failure.
                if (newBitmap != null)
                {
                    ImageCache.getInstance().recycleBitmap(newBitmap);
                    newBitmap = null;
                }
                CoreHelper.forceMemoryGc();
            }
        }

        return newBitmap;
    }

    /**
     * Delegates with enforced sizes of 0, which makes the full decode read the real dimensions
     * from the image bounds.
     */
    public static Bitmap decode(String pFilename,
            double pTargetScreenViewWidth, double pTargetScreenViewHeight,
            float pFitToScreenPercent, FittingType pFittingTypeUsed,
            BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        return decode(pFilename,
                0,
                0,
                pTargetScreenViewWidth,
                pTargetScreenViewHeight,
                pFitToScreenPercent,
                pFittingTypeUsed,
                pBorderCropping,
                pRotateDoublePages,
                pScaleFilter,
                pUpScaleSmallImage,
                pStats);
    }

    /**
     * Reads the whole file into memory and decodes the bytes. An IOException while opening or
     * reading yields null; an error while closing the stream is only logged.
     */
    public static Bitmap decode(String pFilename, int pEnforceBitmapWidth,
            int pEnforceBitmapHeight, double pTargetScreenViewWidth,
            double pTargetScreenViewHeight, float pFitToScreenPercent,
            FittingType pFittingTypeUsed, BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        Bitmap newBitmap = null;

        try
        {
            InputStream in = new FileInputStream(pFilename);
            try
            {
                byte[] data = CoreHelper.readAll(in);
                newBitmap = decode(data,
                        pEnforceBitmapWidth,
                        pEnforceBitmapHeight,
                        pTargetScreenViewWidth,
                        pTargetScreenViewHeight,
                        pFitToScreenPercent,
                        pFittingTypeUsed,
                        pBorderCropping,
                        pRotateDoublePages,
                        pScaleFilter,
                        pUpScaleSmallImage,
                        pStats);
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Throwable pThrow)
                {
                    LOG.error("Unable to close image data stream", pThrow);
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }

        return newBitmap;
    }

    /**
     * Byte-array form without enforced dimensions; the zero sizes force a bounds-only read first.
     */
    public static Bitmap decode(byte[] pData, double pTargetScreenViewWidth,
            double pTargetScreenViewHeight, float pFitToScreenPercent,
            FittingType pFittingTypeUsed, BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        return decode(pData,
                0,
                0,
                pTargetScreenViewWidth,
                pTargetScreenViewHeight,
                pFitToScreenPercent,
                pFittingTypeUsed,
                pBorderCropping,
                pRotateDoublePages,
                pScaleFilter,
                pUpScaleSmallImage,
                pStats);
    }

    /**
     * Main decoding path. It reads the image bounds unless both enforced sizes are positive,
     * adjusts them for stretching, then limits or upscales the wanted size and consults the stats.
     * It then picks a power-of-two sample size, decodes with bitmap reuse, crops borders, scales
     * to the final target and rotates landscape results when asked. An OutOfMemoryError records a
     * failure, recycles intermediates, forces a GC and returns null; any other error returns the
     * gray dummy bitmap.
     */
    public static Bitmap decode(byte[] pData, int pEnforceBitmapWidth,
            int pEnforceBitmapHeight, double pTargetScreenViewWidth,
            double pTargetScreenViewHeight, float pFitToScreenPercent,
            FittingType pFittingTypeUsed, BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        Bitmap newBitmap = null;
        Bitmap decodedBitmap = null;
        BitmapFactory.Options imgOptions = null;
        // Positive enforced dimensions skip the bounds read and are used directly as the source
        // size.
        int decodedWidth = pEnforceBitmapWidth;
        int decodedHeight = pEnforceBitmapHeight;
        int decodingTargetWidth = 0;
        int decodingTargetHeight = 0;

        // Computed before the try so every branch compares against the same view ratio and base
        // wanted size.
        double screenRatio = pTargetScreenViewWidth / pTargetScreenViewHeight;
        int wantedWidth = (int) (pTargetScreenViewWidth * pFitToScreenPercent);
        int wantedHeight = (int) (pTargetScreenViewHeight * pFitToScreenPercent);

        try
        {
            if ((decodedWidth <= 0) || (decodedHeight <= 0))
            {
                // read height and width from bitmap
                imgOptions = getDecodingOption(0, 0);
                // Bounds-only decode: BitmapFactory fills outWidth and outHeight without
                // allocating pixels, and the (0, 0) options carry no reuse bitmap.
                imgOptions.inJustDecodeBounds = true;

                // decode the file
                decodeStream(pData, imgOptions);
                decodedWidth = imgOptions.outWidth;
                decodedHeight = imgOptions.outHeight;
                // The options are cleared right away; the full decode below builds a fresh object.
                clearDecodingOption(imgOptions);

                // For stretching, the source size is enlarged in one dimension to match the view
                // ratio. Every later step then treats the image as if it already had the view's
                // shape, and the final scale distorts it to fill the view.
                if (pFittingTypeUsed == FittingType.STRETCH_TO_SCREEN)
                {
                    double decodedRatio = (double) decodedWidth / decodedHeight;
                    double stretchRatio = screenRatio;
                    // This is the same condition as the rotation step further down, so the stretch
                    // ratio matches the orientation the result will be shown in.
                    if ((pRotateDoublePages == RotateDoublePages.ROTATE)
                            || ((pRotateDoublePages == RotateDoublePages.ROTATE_ONLY_IN_PORTRAIT) && (screenRatio < 1.0)))
                    {
                        // in this case the bitmap will be rotated so we have to
                        // use the inverted screen ratio
                        stretchRatio = (decodedWidth > decodedHeight ? 1.0 / screenRatio
                                : screenRatio);
                    }
                    // Example: a 1000 by 1000 page in a 600 by 1000 view (ratio 0.6) has ratio 1.0
                    // > 0.6, so the height becomes 1000 / 0.6 = 1666 and the page is treated as
                    // 1000 by 1666.
                    if (decodedRatio > stretchRatio)
                    {
                        decodedHeight = (int) (decodedWidth / stretchRatio);
                    }
                    else
                    {
                        decodedWidth = (int) (decodedHeight * stretchRatio);
                    }
                }
            }

            // Zero or negative sizes, as from a failed bounds read, skip decoding entirely; the
            // method then returns null and the stats get nothing, since the target area stays 0.
            if ((decodedHeight > 0) && (decodedWidth > 0))
            {
                boolean upscaleNeeded = (decodedWidth < wantedWidth)
                        || (decodedHeight < wantedHeight);
                // Without an active upscale option, or when the image is already large enough, the
                // wanted size is capped at the source size, so this branch never enlarges the
                // image.
                if (pUpScaleSmallImage.isActive() && upscaleNeeded)
                {
                    switch (pUpScaleSmallImage)
                    {
                        // Light upscale covers one third of the gap: a 600 wide image with 1200
                        // wanted gets 600 + 600 / 3 = 800.
                        case LIGHT_UPSCALE:
                            if (decodedWidth < wantedWidth)
                            {
                                wantedWidth = decodedWidth
                                        + (wantedWidth - decodedWidth)
                                        / 3;
                            }
                            if (decodedHeight < wantedHeight)
                            {
                                wantedHeight = decodedHeight
                                        + (wantedHeight - decodedHeight)
                                        / 3;
                            }
                            break;
                        // Medium upscale covers two thirds of the gap: the same case gives 600 +
                        // 600 * 2 / 3 = 1000.
                        case MEDIUM_UPSCALE:
                            if (decodedWidth < wantedWidth)
                            {
                                wantedWidth = decodedWidth
                                        + (wantedWidth - decodedWidth)
                                        * 2 / 3;
                            }
                            if (decodedHeight < wantedHeight)
                            {
                                wantedHeight = decodedHeight
                                        + (wantedHeight - decodedHeight)
                                        * 2 / 3;
                            }
                            break;
                        // Any other active option keeps the full wanted size, so the image is
                        // scaled all the way to the view.
                        default:
                            break;
                    }
                }
                else
                {
                    wantedWidth = Math.min(decodedWidth, wantedWidth);
                    wantedHeight = Math.min(decodedHeight, wantedHeight);
                }
                // Ratio of the source size, stretched when stretching; it drives the stats step
                // and the sample loop and is replaced later if borders are cropped.
                double bitmapRatio = (double) decodedWidth / (double) decodedHeight;

                // Same stats step as in the bitmap overload: the stats object sees the candidate
                // side plus the side it implies, then the texture limits and aspect ratio settle
                // both.
                if (pStats != null)
                {
                    int bitmapHeightSizeToMatchStat;
                    int bitmapWidthSizeToMatchStat;
                    switch (pFittingTypeUsed)
                    {
                        case FIT_TO_WIDTH:
                            bitmapHeightSizeToMatchStat = (int) (wantedWidth / bitmapRatio);
                            wantedWidth = pStats.computeMaxWidth(wantedWidth,
                                    bitmapHeightSizeToMatchStat);
                            wantedWidth = computeMaxWidth(decodedWidth,
                                    decodedHeight,
                                    wantedWidth);
                            wantedHeight = computeHeightSizeFromWidth(decodedWidth,
                                    decodedHeight,
                                    wantedWidth);
                            break;
                        case FIT_TO_HEIGHT:
                            bitmapWidthSizeToMatchStat = (int) (wantedHeight
                                    * bitmapRatio);
                            wantedHeight = pStats.computeMaxHeight(bitmapWidthSizeToMatchStat,
                                    wantedHeight);
                            wantedHeight = computeMaxHeight(decodedWidth,
                                    decodedHeight,
                                    wantedHeight);
                            wantedWidth = computeWidthSizeFromHeight(decodedWidth,
                                    decodedHeight,
                                    wantedHeight);
                            break;
                        case FIT_TO_SCREEN:
                        case STRETCH_TO_SCREEN:
                            if (bitmapRatio > screenRatio)
                            {
                                bitmapHeightSizeToMatchStat = (int) (wantedWidth / bitmapRatio);
                                wantedWidth = pStats.computeMaxWidth(wantedWidth,
                                        bitmapHeightSizeToMatchStat);
                                wantedWidth = computeMaxWidth(decodedWidth,
                                        decodedHeight,
                                        wantedWidth);
                                wantedHeight = computeHeightSizeFromWidth(decodedWidth,
                                        decodedHeight,
                                        wantedWidth);
                            }
                            else
                            {
                                bitmapWidthSizeToMatchStat = (int) (wantedHeight
                                        * bitmapRatio);
                                wantedHeight = pStats.computeMaxHeight(bitmapWidthSizeToMatchStat,
                                        wantedHeight);
                                wantedHeight = computeMaxHeight(decodedWidth,
                                        decodedHeight,
                                        wantedHeight);
                                wantedWidth = computeWidthSizeFromHeight(decodedWidth,
                                        decodedHeight,
                                        wantedHeight);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // halve the decoding size while it stays above the wanted size
                int sampleWidth = decodedWidth;
                // Example: a 4000 wide source with 1000 wanted under FIT_TO_WIDTH halves to 2000
                // (sample 2), then to 1000 (sample 4). It stops there because 500 would fall below
                // 1000, so the sampled decode does not land under the wanted size.
                int sampleHeight = decodedHeight;
                int sampleSize = 1;
                int loopCount = 0;
                boolean downSamplingNeeded = true;
                while (downSamplingNeeded && (loopCount < MAX_LOOP_COUNT))
                {
                    loopCount++;
                    switch (pFittingTypeUsed)
                    {
                        case FIT_TO_WIDTH:
                            if (sampleWidth / 2 < wantedWidth)
                            {
                                downSamplingNeeded = false;
                            }
                            break;
                        case FIT_TO_HEIGHT:
                            if (sampleHeight / 2 < wantedHeight)
                            {
                                downSamplingNeeded = false;
                            }
                            break;
                        case FIT_TO_SCREEN:
                        case STRETCH_TO_SCREEN:
                            // For screen fitting, the binding side is chosen with the same ratio
                            // test as above, and only that side is checked against its wanted
                            // value.
                            if (bitmapRatio > screenRatio)
                            {
                                if (sampleWidth / 2 < wantedWidth)
                                {
                                    downSamplingNeeded = false;
                                }
                            }
                            else if (sampleHeight / 2 < wantedHeight)
                            {
                                downSamplingNeeded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    if (downSamplingNeeded)
                    {
                        sampleWidth /= 2;
                        sampleHeight /= 2;
                        sampleSize *= 2;
                    }
                }

                // load only what we will show
                imgOptions = getDecodingOption(decodedWidth,
                        decodedHeight,
                        sampleSize);
                // The target starts at the sampled size, so a failure before the final targets are
                // computed is still recorded with a nonzero area.
                decodingTargetWidth = sampleWidth;
                decodingTargetHeight = sampleHeight;

                // The options carry the source size found above so ImageCache can offer a bitmap
                // to reuse; decodeStream retries without it if the decode yields null.
                decodedBitmap = decodeStream(pData, imgOptions);
                clearDecodingOption(imgOptions);

                int bitmapWidth = sampleWidth;
                int bitmapHeight = sampleHeight;
                // Cropping replaces the decoded bitmap, so the target size and ratio come from the
                // cropped result instead of the sampled estimate. Without cropping, the sampled
                // size is used; for a stretched source it differs from the real pixel size, and
                // the scale step applies the stretch.
                if (pBorderCropping != BorderCropping.NO)
                {
                    decodedBitmap = BorderCropper.getCroppedImage(decodedBitmap,
                            pBorderCropping.getTolerance(),
                            pBorderCropping.getSkipLimit());
                    bitmapHeight = decodedBitmap.getHeight();
                    bitmapWidth = decodedBitmap.getWidth();
                    bitmapRatio = (double) bitmapWidth
                            / (double) bitmapHeight;
                }

                // Final target: the fitted side is capped by the texture limits and the wanted
                // size, and the other side follows the aspect ratio; for any other fitting type
                // the sampled size stays the target.
                switch (pFittingTypeUsed)
                {
                    case FIT_TO_WIDTH:
                        decodingTargetWidth = computeMaxWidth(bitmapWidth,
                                bitmapHeight,
                                wantedWidth);
                        decodingTargetHeight = computeHeightSizeFromWidth(bitmapWidth,
                                bitmapHeight,
                                decodingTargetWidth);
                        break;
                    case FIT_TO_HEIGHT:
                        decodingTargetHeight = computeMaxHeight(bitmapWidth,
                                bitmapHeight,
                                wantedHeight);
                        decodingTargetWidth = computeWidthSizeFromHeight(bitmapWidth,
                                bitmapHeight,
                                decodingTargetHeight);
                        break;
                    case FIT_TO_SCREEN:
                    case STRETCH_TO_SCREEN:
                        if (bitmapRatio > screenRatio)
                        {
                            decodingTargetWidth = computeMaxWidth(bitmapWidth,
                                    bitmapHeight,
                                    wantedWidth);
                            decodingTargetHeight = computeHeightSizeFromWidth(bitmapWidth,
                                    bitmapHeight,
                                    decodingTargetWidth);
                        }
                        else
                        {
                            decodingTargetHeight = computeMaxHeight(bitmapWidth,
                                    bitmapHeight,
                                    wantedHeight);
                            decodingTargetWidth = computeWidthSizeFromHeight(bitmapWidth,
                                    bitmapHeight,
                                    decodingTargetHeight);
                        }
                        break;
                    default:
                        break;
                }

                if (decodedBitmap != null && !decodedBitmap.isRecycled())
                {
                    try
                    {
                        // If the decoded bitmap already has the target size, newBitmap is the same
                        // instance and the finally block keeps it.
                        newBitmap = getScaledBitmap(decodedBitmap,
                                decodingTargetWidth,
                                decodingTargetHeight,
                                pScaleFilter);

                        // Rotation applies when ROTATE is set, or when ROTATE_ONLY_IN_PORTRAIT is
                        // set and the view is portrait (ratio below 1). Only landscape targets are
                        // turned, by 90 degrees, so a wide result becomes portrait.
                        if ((pRotateDoublePages == RotateDoublePages.ROTATE)
                                || ((pRotateDoublePages == RotateDoublePages.ROTATE_ONLY_IN_PORTRAIT) && (screenRatio < 1.0)))
                        {
                            if (decodingTargetWidth > decodingTargetHeight)
                            {
                                Matrix matrix = new Matrix();
                                matrix.setRotate(90.0f);

                                // createBitmap with the rotation matrix returns a new bitmap whose
                                // width and height are swapped relative to the scaled one.
                                newBitmap = Bitmap.createBitmap(newBitmap,
                                        0,
                                        0,
                                        newBitmap.getWidth(),
                                        newBitmap.getHeight(),
                                        matrix,
                                        false);
                            }
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        // OutOfMemoryError goes to the outer handler for stats and cleanup; other
                        // errors only log and leave no result.
                        throw e;
                    }
                    catch (Throwable pThrowable)
                    {
                        LOG.error("Error while scaling bitmap file.", pThrowable);
                        newBitmap = null;
                    }
                }
            }

            // Success is recorded with the final target area, computed in long to avoid int
            // overflow.
            long bitmapSize = (long) decodingTargetWidth * decodingTargetHeight;
            if ((bitmapSize != 0) && (pStats != null) && (newBitmap != null))
            {
                pStats.addSuccess(bitmapSize);
            }
        }
        catch (OutOfMemoryError e)
        {
            LOG.error("Error while decoding bitmap file.", e);
            // The failure is counted with the target area, or the sampled area if no target was
            // computed yet; if no size was known the product is 0 and nothing is recorded. The
            // method then returns null.
            long bitmapSize = (long) decodingTargetWidth * decodingTargetHeight;
            if ((bitmapSize != 0) && (pStats != null))
            {
                pStats.addFail(bitmapSize);
            }
            if (newBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(newBitmap);
                newBitmap = null;
            }
            if (decodedBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(decodedBitmap);
                decodedBitmap = null;
            }
            CoreHelper.forceMemoryGc();
        }
        catch (Throwable pThrowable)
        {
            LOG.error("Error while decoding bitmap file.", pThrowable);
            if (newBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(newBitmap);
                newBitmap = null;
            }
            if (decodedBitmap != null)
            {
                ImageCache.getInstance().recycleBitmap(decodedBitmap);
                decodedBitmap = null;
            }
            // Any error other than running out of memory yields a small gray placeholder, so the
            // caller gets a bitmap rather than null.
            newBitmap = getDummyBitmap();
        }
        finally
        {
            // The decoded intermediate is recycled unless it is the returned bitmap, which happens
            // when neither rescale nor rotation replaced it.
            if ((newBitmap != decodedBitmap) && (decodedBitmap != null))
            {
                ImageCache.getInstance().recycleBitmap(decodedBitmap);
            }
            // The options are cleared again here, so the reuse bitmap and buffer references are
            // dropped even if an error skipped the normal clearing.
            if (imgOptions != null)
            {
                clearDecodingOption(imgOptions);
            }
        }
        return newBitmap;
    }

    /**
     * File form of decodeDrawableItem: reads the whole file and delegates; an IOException gives
     * null and an error while closing is only logged.
     */
    public static DrawableItem decodeDrawableItem(String pFilename,
            double pTargetScreenViewWidth, double pTargetScreenViewHeight,
            float pFitToScreenPercent, FittingType pFittingTypeUsed,
            BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        InputStream in = null;
        byte[] data = null;
        try
        {
            in = new FileInputStream(pFilename);
            data = CoreHelper.readAll(in);
            DrawableItem drawableItem = decodeDrawableItem(data,
                    pTargetScreenViewWidth,
                    pTargetScreenViewHeight,
                    pFitToScreenPercent,
                    pFittingTypeUsed,
                    pBorderCropping,
                    pRotateDoublePages,
                    pScaleFilter,
                    pUpScaleSmallImage,
                    pStats);

            return drawableItem;
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable pThrow)
                {
                    LOG.error("Unable to close image data stream", pThrow);
                }
            }
        }
    }

    /**
     * Chooses how a page is held. With noLimitResolution set and the image's longest side above
     * the fit percentage times the view's longest side, a SmartBitmap keeps the raw bytes and
     * original size. Otherwise the image is decoded now and wrapped in a PreLoadedBitmap, or null
     * is returned when decoding gives null.
     */
    public static DrawableItem decodeDrawableItem(byte[] pData,
            double pTargetScreenViewWidth, double pTargetScreenViewHeight,
            float pFitToScreenPercent, FittingType pFittingTypeUsed,
            BorderCropping pBorderCropping,
            RotateDoublePages pRotateDoublePages, ScaleFilter pScaleFilter,
            UpscaleSmallImage pUpScaleSmallImage, BitmapSizeStat pStats)
    {
        DrawableItem item = null;

        BitmapFactory.Options imgOptions = getDecodingOption(0, 0);
        // Bounds-only pass; only outWidth and outHeight are used below.
        imgOptions.inJustDecodeBounds = true;

        decodeStream(pData, imgOptions);

        // Example: a 1500 by 2400 image in an 800 by 1280 view at 1.0 compares 2400 with 1280, so
        // with the flag on it goes to SmartBitmap.
        if (BitmapDecoderHelper.noLimitResolution
                && (Math.max(imgOptions.outWidth, imgOptions.outHeight) > pFitToScreenPercent
                        * Math.max(pTargetScreenViewWidth,
                                pTargetScreenViewHeight)))
        {
            item = new SmartBitmap(pData,
                    pTargetScreenViewWidth,
                    pTargetScreenViewHeight,
                    imgOptions.outWidth,
                    imgOptions.outHeight);
        }
        else
        {
            Bitmap bitmap = decode(pData,
                    pTargetScreenViewWidth,
                    pTargetScreenViewHeight,
                    pFitToScreenPercent,
                    pFittingTypeUsed,
                    pBorderCropping,
                    pRotateDoublePages,
                    pScaleFilter,
                    pUpScaleSmallImage,
                    pStats);
            if (bitmap != null)
            {
                item = new PreLoadedBitmap(bitmap);
            }
        }

        clearDecodingOption(imgOptions);

        return item;
    }

    /**
     * Copies the file into memory before decoding, so decodeStream can retry from the same bytes.
     * The caller's options are used as given, including any inBitmap, and an IOException gives
     * null.
     */
    public static Bitmap decodeFile(String pFilename,
            BitmapFactory.Options pOptions)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(pFilename);
            try
            {
                CoreHelper.copy(in, out);
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Throwable pThrow)
                {
                    LOG.error("Unable to close image data stream", pThrow);
                }
            }
            byte[] data = out.toByteArray();
            return decodeStream(data, pOptions);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Decodes a resource with the caller's options. When a full decode with a reuse bitmap returns
     * null, inBitmap is cleared on the caller's options and the decode is tried once more with a
     * new allocation. Bounds-only decodes are excluded because they return null by design.
     */
    public static Bitmap decodeResource(Resources pResources, int pResId,
            BitmapFactory.Options pOptions)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(pResources,
                pResId,
                pOptions);
        if ((bitmap == null)
                && (pOptions != null) && (!pOptions.inJustDecodeBounds)
                && (pOptions.inBitmap != null))
        {
            pOptions.inBitmap = null;
            bitmap = BitmapFactory.decodeResource(pResources,
                    pResId,
                    pOptions);
        }
        return bitmap;
    }

    /**
     * Same retry rule as decodeResource, for the slice of the byte array given by offset and
     * length.
     */
    public static Bitmap decodeByteArray(byte[] pData, int pOffset,
            int pLength, BitmapFactory.Options pOptions)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(pData,
                pOffset,
                pLength,
                pOptions);
        if ((bitmap == null)
                && (pOptions != null) && (!pOptions.inJustDecodeBounds)
                && (pOptions.inBitmap != null))
        {
            pOptions.inBitmap = null;
            bitmap = BitmapFactory.decodeByteArray(pData,
                    pOffset,
                    pLength,
                    pOptions);
        }
        return bitmap;
    }

    /**
     * Decodes the bytes through a ByteArrayInputStream; any throwable from the first attempt is
     * logged and treated as null. A null full decode that had a reuse bitmap is retried once with
     * inBitmap cleared on the caller's options, so later use of those options gets no reuse
     * target. Errors thrown by the retry itself are not caught here.
     */
    public static Bitmap decodeStream(byte[] data,
            BitmapFactory.Options pOptions)
    {
        Bitmap bitmap = null;
        InputStream in;

        try
        {
            in = new ByteArrayInputStream(data);
            // Passing null as the padding rect means no nine-patch padding is reported.
            bitmap = BitmapFactory.decodeStream(in, null, pOptions);
        }
        catch (Throwable pThrow)
        {
            LOG.error("Unable to decode image data stream", pThrow);
            bitmap = null;
        }

        // retry without reusing a bitmap
        if ((bitmap == null)
                && (pOptions != null) && (!pOptions.inJustDecodeBounds)
                && (pOptions.inBitmap != null))
        {
            pOptions.inBitmap = null;
            in = new ByteArrayInputStream(data);
            bitmap = BitmapFactory.decodeStream(in, null, pOptions);
            try
            {
                in.close();
            }
            catch (Throwable pThrow)
            {
                LOG.error("Unable to close image data stream", pThrow);
            }
        }

        return bitmap;
    }

    /**
     * Scales the height to match a given width with truncating integer math, never below 1: a 1200
     * by 1800 image at width 800 gives 1800 * 800 / 1200 = 1200.
     */
    public static int computeHeightSizeFromWidth(int pBitmapWidth,
            int pBitmapHeight, int pReferenceWidth)
    {
        return Math.max(1, pBitmapHeight * pReferenceWidth / pBitmapWidth);
    }

    /**
     * Mirror of the width case: a 1800 by 1200 image at height 600 gives 1800 * 600 / 1200 = 900,
     * with a minimum of 1.
     */
    public static int computeWidthSizeFromHeight(int pBitmapWidth,
            int pBitmapHeight, int pReferenceHeight)
    {
        return Math.max(1, pBitmapWidth * pReferenceHeight / pBitmapHeight);
    }

    /**
     * Largest allowed width: the width at which the height would reach MAX_TEXTURE_HEIGHT, capped
     * by MAX_TEXTURE_WIDTH and the given default. A 1000 by 4000 image gives 1000 * 2048 / 4000 =
     * 512, so the width stays at or below 512 whatever the default.
     */
    public static int computeMaxWidth(double pBitmapWidth, int pBitmapHeight,
            int pDefaultMaxWidth)
    {
        return Math.min(Math.min((int) (pBitmapWidth * MAX_TEXTURE_HEIGHT / pBitmapHeight),
                MAX_TEXTURE_WIDTH), pDefaultMaxWidth);
    }

    /**
     * Counterpart for heights: a 4000 by 1000 image gives 1000 * 2048 / 4000 = 512, also capped by
     * MAX_TEXTURE_HEIGHT and the given default.
     */
    public static int computeMaxHeight(double pBitmapWidth,
            int pBitmapHeight, int pDefaultMaxHeight)
    {
        return Math.min(Math.min((int) (pBitmapHeight * MAX_TEXTURE_WIDTH / pBitmapWidth),
                MAX_TEXTURE_HEIGHT), pDefaultMaxHeight);
    }

    /**
     * Builds a new 2 by 3 gray bitmap in the current bitmapConfig on each call; decode(byte[]...)
     * returns it after errors other than running out of memory.
     */
    public static Bitmap getDummyBitmap()
    {
        return Bitmap.createBitmap(DUMMY_BITMAP_COLORS, 2, 3, bitmapConfig);
    }
}
