/*
 * Shows a large encoded image as a grid of sections sized from the screen, each decoded on demand
 * from the image bytes through BitmapRegionDecoder. The constructor lays out the grid and queues a
 * downsampled thumbnail of every section on a shared executor. Each draw maps the sections through
 * the matrix. Visible sections get full-resolution tiles, while those shrunk below an eighth of
 * the screen get thumbnails, and a thumbnail is drawn while a tile is still loading. The new
 * frame's BitmapGroup is compared with the previous one to cancel loads and recycle tiles no
 * longer needed. The static executors must exist before construction, and purge releases
 * everything and ends availability.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public class SmartBitmap implements DrawableItem
{
    private static final Logger LOG;
    /**
     * The three executors are static, so every instance queues on the same ones; they are null
     * until initExecutorServices runs, and while null or shut down no task is submitted to them.
     */
    private static ExecutorService bitmapLoadingService;
    private static ExecutorService thumbnailLoadingService;
    private static ExecutorService thumbnailOnDemandService;
    /**
     * Screen size in the units the draw matrix maps into; used to size the sections and to test
     * which ones are visible.
     */
    private final double screenHeight;
    private final double screenWidth;
    /**
     * Thumbnails are drawn enlarged by this factor in each axis; it is 1 when the image is not
     * split.
     */
    private final int sampleSize;
    /**
     * Number of sections; every per-section array below has this length and is indexed by the
     * row-major section position.
     */
    private final int partCount;
    /**
     * Set to null by purge, which is what makes isAvailable false and stops draw.
     */
    private BitmapSectionData[] bitmapSectionData;
    /**
     * Pending work per section on bitmapLoadingService: a full-resolution tile, or a thumbnail
     * when the section is drawn thumbnail-only.
     */
    private final Future<?>[] bitmapFutures;
    /**
     * Initial thumbnail loads queued by the constructor.
     */
    private final Future<?>[] thumbnailFutures;
    private final Bitmap[] bitmaps;
    private final Bitmap[] thumbnails;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Sections drawn in the last frame; the next frame compares against it to free slots, and
     * inLoading scans it.
     */
    private BitmapGroup bitmapGroup;
    /**
     * Thumbnail loads requested when a full-size section has neither a tile nor a thumbnail yet.
     */
    private final Future<?>[] thumbnailOnDemandFutures;
    /**
     * Two decoders over the same bytes, one for tiles and one for thumbnails, so the different
     * executors never share a decoder.
     */
    private BitmapRegionDecoder bitmapRegionDecoder;
    private BitmapRegionDecoder thumbnailRegionDecoder;
    private BitmapFactory.Options optionBitmap;
    private BitmapFactory.Options optionThumbnail;


    static 
    {
        LOG = LoggerBuilder.getLogger(SmartBitmap.class.getName());
    }


    /**
     * imageWidth and imageHeight are the full image size in pixels; if the bytes cannot be opened
     * by BitmapRegionDecoder, the decoders stay null and nothing is ever decoded.
     */
    public SmartBitmap(byte[] imageData, double screenWidth, double screenHeight, double imageWidth, double imageHeight)
    {
        this.imageWidth = (int)imageWidth;
        this.imageHeight = (int)imageHeight;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        // True when the image is relatively taller than the screen. Example: screen 1080x1920
        // (0.5625) and image 2000x6004 (0.333) give true, so height decides whether to split and
        // sets the sample size.
        boolean divideByHeight = (screenWidth/screenHeight) > (imageWidth/imageHeight);

        // Splits only when the image exceeds the screen along that axis; otherwise the else branch
        // keeps one section covering the whole image.
        if((divideByHeight)?(imageHeight > screenHeight):(imageWidth > screenWidth))
        {
            int sectionHeight;
            int sectionWidth;

            if(divideByHeight)
            {
                // Example: ceil(6004/1920) = 4 bands of ceil(6004/4) = 1501 rows, and
                // getThumbnailSampleSize(4) gives 2. divide is at least 2 here, so sampleSize is
                // at least 1.
                int divide = (int)Math.ceil(imageHeight/screenHeight);
                sectionHeight = (int)Math.ceil(imageHeight/divide);
                this.sampleSize = getThumbnailSampleSize(divide);

                if(sectionHeight > sampleSize)
                {
                    // Rounds the section size to a multiple of sampleSize so inner section edges
                    // fall on multiples of it: 1501/2 = 750.5 rounds to 751, giving 1502. Sizes
                    // not above sampleSize are left as they are.
                    sectionHeight = Math.round(sectionHeight / (float)sampleSize) * sampleSize;
                }

                // The other axis is split against its own screen size but keeps the sample size
                // chosen above; a 2000-wide image on a 1080-wide screen gives 2 columns of 1000.
                divide = (int)Math.ceil(imageWidth/screenWidth);
                sectionWidth = (int)Math.ceil(imageWidth/divide);

                if(sectionWidth > sampleSize)
                {
                    sectionWidth = Math.round(sectionWidth / (float)sampleSize) * sampleSize;
                }
            }
            else
            {
                // Mirror of the branch above, with width as the deciding axis.
                int divide = (int)Math.ceil(imageWidth/screenWidth);
                sectionWidth = (int)Math.ceil(imageWidth/divide);
                this.sampleSize = getThumbnailSampleSize(divide);

                if(sectionWidth > sampleSize)
                {
                    sectionWidth = Math.round(sectionWidth / (float)sampleSize) * sampleSize;
                }

                divide = (int)Math.ceil(imageHeight/screenHeight);
                sectionHeight = (int)Math.ceil(imageHeight/divide);

                if(sectionHeight > sampleSize)
                {
                    sectionHeight = Math.round(sectionHeight / (float)sampleSize) * sampleSize;
                }
            }

            // The counts are recomputed from the rounded sizes using the double parameters, so the
            // grid still covers the image: ceil(2000/1000) = 2 columns and ceil(6004/1502) = 4
            // rows.
            int widthDivide = (int)Math.ceil(imageWidth / sectionWidth);
            int heightDivide = (int)Math.ceil(imageHeight / sectionHeight);

            this.partCount = widthDivide*heightDivide;
            this.bitmapSectionData = new BitmapSectionData[partCount];
            this.bitmapFutures = new Future<?>[this.partCount];
            this.thumbnailFutures = new Future<?>[this.partCount];
            this.bitmaps = new Bitmap[this.partCount];
            this.thumbnails = new Bitmap[this.partCount];
            this.bitmapGroup = new BitmapGroup(this.partCount);
            this.thumbnailOnDemandFutures = new Future<?>[this.partCount];
            int currentY = 0;

            for(int divideY = 0; divideY < heightDivide; ++divideY)
            {
                // The last row takes whatever height is left, so rounding leaves no gap: 6004 -
                // 3*1502 = 1498.
                int currentSectionHeight = ((divideY == (heightDivide - 1))?(this.imageHeight - currentY):sectionHeight);
                int currentX = 0;

                for(int divideX = 0; divideX < widthDivide; ++divideX)
                {
                    // The last column likewise takes the remaining width.
                    int currentSectionWidth = ((divideX == (widthDivide - 1))?(this.imageWidth - currentX):sectionWidth);
                    // Sections are stored row by row, left to right, so positions rise in scan
                    // order; getBitmapToDisplay relies on this when it adds visible positions in
                    // ascending order.
                    this.bitmapSectionData[(divideY * widthDivide) + divideX] = new BitmapSectionData(currentX,
                                                                                                      currentY,
                                                                                                      currentSectionWidth,
                                                                                                      currentSectionHeight,
                                                                                                      screenWidth,
                                                                                                      screenHeight);
                    currentX += currentSectionWidth;
                }

                currentY += currentSectionHeight;
            }
        }
        else
        {
            // A single section with sampleSize 1, so its thumbnail is drawn unscaled.
            this.sampleSize = 1;
            this.partCount = 1;
            this.bitmapSectionData = new BitmapSectionData[partCount];
            this.bitmapFutures = new Future<?>[this.partCount];
            this.thumbnailFutures = new Future<?>[this.partCount];
            this.bitmaps = new Bitmap[this.partCount];
            this.thumbnails = new Bitmap[this.partCount];
            this.bitmapGroup = new BitmapGroup(this.partCount);
            this.bitmapSectionData[0] = new BitmapSectionData(0, 0, this.imageWidth, this.imageHeight, screenWidth, screenHeight);
            this.thumbnailOnDemandFutures = new Future<?>[this.partCount];
        }

        try
        {
            // If a call throws, the catch leaves that decoder null; loadThumbnails then queues
            // nothing, and tile decodes produce no bitmap.
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
            thumbnailRegionDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
            optionBitmap = BitmapDecoderHelper.getDecodingOption(this.imageWidth, this.imageHeight);
            optionThumbnail = BitmapDecoderHelper.getDecodingOption(0,0,sampleSize);
        }
        catch(IOException e)
        {
            LOG.error("Unable to create BitmapRegionDecoder", e);
        }

        // Thumbnail loading starts here, so a section drawn soon after construction may already
        // have its thumbnail.
        this.loadThumbnails();
    }


    private void loadThumbnails()
    {
        // Queuing stops when the thread is interrupted (Thread.interrupted also clears the flag),
        // when the decoder is gone or recycled, or when the executor is missing or shut down.
        // Later positions then rely on the thumbnail requests in draw.
        for(int i = 0; i < partCount && !Thread.interrupted() && thumbnailRegionDecoder != null && !thumbnailRegionDecoder.isRecycled() && thumbnailLoadingService != null && !thumbnailLoadingService.isShutdown(); ++i)
        {
            // Copied to a final local because the anonymous Callable can only capture effectively
            // final variables.
            final int position = i;
            thumbnailFutures[i] = thumbnailLoadingService.submit(new Callable<Void>()
                                                        {
                /** 
                 * {@inheritDoc}
                 */
                @Override
                public Void call()
                {
                    loadThumbnail(position);
                    return null;
                }});
        }
    }


    /**
     * Decodes one section's thumbnail and stores it unless the slot is filled. It can run for the
     * same position on any of the three executors, so the slot is checked again after decoding,
     * and a duplicate is handed back to ImageCache instead of replacing the stored one.
     */
    private void loadThumbnail(int position)
    {
        if(thumbnails[position] == null)
        {
            Rect regionRect = bitmapSectionData[position].createRect();
            // Read once into a local because purge can null the field while this runs on a worker
            // thread.
            BitmapRegionDecoder decoder = thumbnailRegionDecoder;
            Bitmap bitmap = (decoder!=null)?decoder.decodeRegion(regionRect, optionThumbnail):null;

            if(bitmap != null)
            {
                if(thumbnails[position] == null)
                {
                    thumbnails[position] = bitmap;
                }
                else
                {
                    ImageCache.getInstance().recycleBitmap(bitmap);
                }
            }
        }
    }



    /** 
     * {@inheritDoc}
     */
    @Override
    public void purge()
    {
        // The decoders are detached first, so a tile decode that finishes later sees
        // bitmapRegionDecoder null and recycles its result instead of storing it.
        if(thumbnailRegionDecoder != null)
        {
            BitmapRegionDecoder tmp = thumbnailRegionDecoder;
            thumbnailRegionDecoder = null;
            tmp.recycle();
        }

        if(bitmapRegionDecoder != null)
        {
            BitmapRegionDecoder tmp = bitmapRegionDecoder;
            bitmapRegionDecoder = null;
            tmp.recycle();
        }

        // Each slot is nulled before its bitmap is recycled or its future cancelled, so readers of
        // the arrays stop seeing it first. cancel(true) also interrupts a task that is already
        // running.
        for(int i = 0; i < this.partCount; ++i)
        {
            if(thumbnails[i] != null)
            {
                Bitmap tmp = thumbnails[i];
                thumbnails[i] = null;
                ImageCache.getInstance().recycleBitmap(tmp);
            }

            if(bitmaps[i] != null)
            {
                Bitmap tmp = bitmaps[i];
                bitmaps[i] = null;
                ImageCache.getInstance().recycleBitmap(tmp);
            }

            if(thumbnailFutures[i] != null)
            {
                Future<?> tmp = thumbnailFutures[i];
                thumbnailFutures[i] = null;
                tmp.cancel(true);
            }

            if(bitmapFutures[i] != null)
            {
                Future<?> tmp = bitmapFutures[i];
                bitmapFutures[i] = null;
                tmp.cancel(true);
            }

            if(thumbnailOnDemandFutures[i] != null)
            {
                Future<?> tmp = thumbnailOnDemandFutures[i];
                thumbnailOnDemandFutures[i] = null;
                tmp.cancel(true);
            }
        }

        if(optionBitmap != null)
        {
            BitmapDecoderHelper.clearDecodingOption(optionBitmap);
            optionBitmap = null;
        }

        if(optionThumbnail != null)
        {
            BitmapDecoderHelper.clearDecodingOption(optionThumbnail);
            optionThumbnail = null;
        }

        // Done last; from here isAvailable is false and draw does nothing. Only the constructor
        // assigns this array, so a purged instance stays empty.
        bitmapSectionData = null;
    }


    /**
     * Scratch buffers reused on every frame instead of being allocated; overlapping draw calls on
     * one instance would overwrite each other's values.
     */
    private final float[] pointA = new float[2];
    private final float[] pointB = new float[2];
    private final Matrix displayMatrix = new Matrix();
    /**
     * Builds the set of sections the matrix puts on screen, and first frees the slots of
     * previous-frame sections that are no longer needed in the same form.
     */
    private BitmapGroup getBitmapToDisplay(Matrix matrix)
    {
        // Sized to partCount, the most sections that can be visible at once.
        BitmapGroup bitmapToDisplay = new BitmapGroup(this.partCount);

        // Scanning positions in ascending order satisfies BitmapGroup.add's ordering rule. Result
        // 1 marks a full-size section, 2 a thumbnail-only one, and -1 an off-screen one that is
        // left out.
        for(int i = 0; i < bitmapSectionData.length; ++i)
        {
            int resultPosiontionCheck = bitmapSectionData[i].displayOnScreen(matrix, 
                                                                             screenWidth, 
                                                                             screenHeight, 
                                                                             pointA, 
                                                                             pointB);

            switch(resultPosiontionCheck)
            {
                case 1:
                    bitmapToDisplay.add(i, false);
                    break;

                case 2:
                    bitmapToDisplay.add(i, true);
                    break;

                case -1:
                default:
                    // Nothing
                    break;
            }
        }

        // The new group frees slots against bitmapGroup, the previous frame; draw then makes this
        // result the new bitmapGroup.
        bitmapToDisplay.clearUnusedSlots(bitmapGroup, bitmapFutures, thumbnailOnDemandFutures, bitmaps);

        return bitmapToDisplay;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas,
                     Matrix matrix,
                     int refWidth,
                     int refHeight,
                     int scrollPosition,
                     float pageAreaSize,
                     int pageWidth,
                     float widthScale,
                     ScrollingOrientation orientation,
                     Border border,
                     Paint paint)
    {
        // Drawing is skipped when there is no matrix, or after purge.
        if((matrix != null) && isAvailable())
        {
            try
            {
                if(pageWidth != 0)
                {
                    // Copied so the caller's matrix is not changed. preTranslate shifts in image
                    // pixels, so pageWidth -1000 draws image column 1000 where column 0 would have
                    // been.
                    matrix = new Matrix(matrix);
                    matrix.preTranslate(pageWidth, 0);
                }

                final BitmapGroup bitmapToDisplay = getBitmapToDisplay(matrix);

                for(int i = 0; i < bitmapToDisplay.count; ++i)
                {
                    final int position = bitmapToDisplay.indexes[i];

                    // Full-size path: queue one tile decode per section, then draw the tile once
                    // it is ready.
                    if(!bitmapToDisplay.useThumbnails[i])
                    {
                        // A non-null future means a decode is already queued or has not been
                        // cleared yet, so a section is not queued twice.
                        if((bitmaps[position] == null) && (bitmapFutures[position] == null))
                        {
                            Callable<Void> callable = new Callable<Void>()
                                                      {
                                /** 
                                 * {@inheritDoc}
                                 */
                                @Override
                                public Void call()
                                {
                                    // Fields are read once into locals because purge can null them meanwhile.
                                    BitmapRegionDecoder decoder = bitmapRegionDecoder;
                                    BitmapSectionData[] sections = bitmapSectionData;
                                    // The result is checked against the live field below. If purge
                                    // ran during the decode, the tile is recycled; otherwise it is
                                    // stored, as null when there was nothing to decode from.
                                    Bitmap bitmap = ((decoder!=null)&&(sections!=null))?decoder.decodeRegion(sections[position].createRect(), optionBitmap):null;

                                    if((bitmap != null) && (bitmapRegionDecoder == null))
                                    {
                                        ImageCache.getInstance().recycleBitmap(bitmap);
                                    }
                                    else
                                    {
                                        bitmaps[position] = bitmap;
                                    }
                                    return null;
                                }};

                            if(bitmapLoadingService != null && !bitmapLoadingService.isShutdown())
                            {
                                bitmapFutures[position] = bitmapLoadingService.submit(callable);
                            }
                        }

                        if(bitmaps[position] != null)
                        {
                            displayMatrix.set(matrix);
                            // Each tile is drawn at its own section origin in image pixels, so the
                            // tiles join into the whole image under the matrix.
                            displayMatrix.preTranslate(bitmapSectionData[position].positionX1, bitmapSectionData[position].positionY1);
                            canvas.drawBitmap(bitmaps[position], displayMatrix, paint);
                            // Clearing the future once the tile is on screen lets inLoading stop
                            // reporting this section, and lets a new decode be queued after the
                            // tile is later recycled.
                            bitmapFutures[position] = null;
                        }
                    }
                    else
                    {
                        // Thumbnail-only path: the thumbnail is loaded through
                        // bitmapLoadingService and tracked in the same bitmapFutures slot that a
                        // tile would use.
                        if((thumbnails[position] == null) && (bitmapFutures[position] == null))
                        {
                            Callable<Void> callable = new Callable<Void>()
                                                      {
                                /** 
                                 * {@inheritDoc}
                                 */
                                @Override
                                public Void call()
                                {
                                    loadThumbnail(position);
                                    return null;
                                }};

                            if(bitmapLoadingService != null && !bitmapLoadingService.isShutdown())
                            {
                                bitmapFutures[position] = bitmapLoadingService.submit(callable);
                            }
                        }
                    }

                    // Shared fallback: a thumbnail-only section, or a full-size one whose tile is
                    // not ready, draws its thumbnail if there is one.
                    if(bitmapToDisplay.useThumbnails[i] || (bitmaps[position] == null))
                    {
                        if(thumbnails[position] != null)
                        {
                            displayMatrix.set(matrix);
                            displayMatrix.preTranslate(bitmapSectionData[position].positionX1, bitmapSectionData[position].positionY1);
                            // Enlarges the thumbnail by sampleSize in each axis so it covers the
                            // same area as the section's tile.
                            displayMatrix.preScale(sampleSize, sampleSize);
                            canvas.drawBitmap(thumbnails[position], displayMatrix, paint);

                            // A drawn thumbnail ends the matching pending entries: the
                            // bitmapFutures slot in thumbnail-only mode, and the initial and
                            // on-demand thumbnail slots otherwise.
                            if(bitmapToDisplay.useThumbnails[i])
                            {
                                bitmapFutures[position] = null;
                            }
                            else
                            {
                                thumbnailFutures[position] = null;
                                thumbnailOnDemandFutures[position] = null;
                            }
                        }
                        else if(!bitmapToDisplay.useThumbnails[i] && (thumbnailOnDemandFutures[position] == null))
                        {
                            Callable<Void> callable = new Callable<Void>()
                                                      {
                                /** 
                                 * {@inheritDoc}
                                 */
                                @Override
                                public Void call()
                                {
                                    loadThumbnail(position);
                                    return null;
                                }};

                            if(thumbnailOnDemandService != null && !thumbnailOnDemandService.isShutdown())
                            {
                                thumbnailOnDemandFutures[position] = thumbnailOnDemandService.submit(callable);
                            }
                        }
                    }
                }

                // The border is drawn once for the whole image, and only when at least one section
                // is on screen.
                if(bitmapToDisplay.count > 0)
                {
                    BorderHelper.drawBitmapBorder(imageWidth, imageHeight, canvas, matrix, border);
                }

                // Reached only without an exception, so a failed frame keeps the previous group
                // for the next comparison.
                bitmapGroup = bitmapToDisplay;
            }
            catch(Throwable e)
            {
                // Catching Throwable means any failure while drawing, Errors included, is logged
                // and the rest of this item's frame is skipped.
                LOG.error("Error while drawing preloaded bitmap.", e);
            }
        }
    }

    /**
     * An ordered list of the section positions shown in one frame, each with its thumbnail-only
     * flag. The two arrays are parallel, and only the first count entries are used.
     */
    private static final class BitmapGroup
    {
        int[] indexes;
        boolean[] useThumbnails;
        int count;

        private BitmapGroup(int size)
        {
            this.indexes = new int[size];
            this.useThumbnails = new boolean[size];
        }

        // Positions must be added in ascending order:
        // clearUnusedSlots relies on a binary search over the indexes
        private void add(int position, boolean useThumbnail)
        {
            // At most size adds fit; getBitmapToDisplay adds each position at most once, so
            // partCount is enough.
            this.indexes[count] = position;
            this.useThumbnails[count] = useThumbnail;
            this.count++;
        }


        /**
         * this is the new frame and group the previous one. Sections now shown at full size keep
         * their bitmap; if they were thumbnail-only before, the thumbnail load in the shared slot
         * is cancelled. Sections that stay thumbnail-only keep their pending load. Every other
         * section loses its pending loads and full bitmap, while
         * thumbnails are kept.
         */
        private void clearUnusedSlots(BitmapGroup group,
                                      Future<?>[] bitmapFutureArray,
                                      Future<?>[] thumbnailOnDemandFutureArray,
                                      Bitmap[] bitmaps)
        {
            // Walks the previous frame and looks up each position in this one. Example: previous
            // {2 full, 3 thumbnail, 5 full} and new {3 full, 5 thumbnail}. Position 2 is gone and
            // 5 changed from full to thumbnail, so both take the else branch; 3 is kept, and its
            // pending thumbnail load in bitmapFutureArray is cancelled.
            for(int i = (group.count-1); i >= 0; --i)
            {
                int position = group.indexes[i];
                // The search covers only the used range and needs this group's positions in
                // ascending order; a negative result means the section left the screen.
                int result = Arrays.binarySearch(indexes, 
                                                 0, 
                                                 this.count, 
                                                 position);

                if((result >= 0)&&(!useThumbnails[result] || group.useThumbnails[i]))
                {
                    if(group.useThumbnails[i] && !useThumbnails[result])
                    {
                        if(bitmapFutureArray[position] != null)
                        {
                            Future<?> tmp = bitmapFutureArray[position];
                            bitmapFutureArray[position] = null;
                            tmp.cancel(true);
                        }
                    }
                }
                else
                {
                    // Thumbnails are not touched here; apart from duplicates in loadThumbnail,
                    // they are released only by purge.
                    if(bitmapFutureArray[position] != null)
                    {
                        Future<?> tmp = bitmapFutureArray[position];
                        bitmapFutureArray[position] = null;
                        tmp.cancel(true);
                    }

                    if(bitmaps[position] != null)
                    {
                        Bitmap tmp = bitmaps[position];
                        bitmaps[position] = null;
                        ImageCache.getInstance().recycleBitmap(tmp);
                    }

                    if(thumbnailOnDemandFutureArray[position] != null)
                    {
                        Future<?> tmp = thumbnailOnDemandFutureArray[position];
                        thumbnailOnDemandFutureArray[position] = null;
                        tmp.cancel(true);
                    }
                }
            }
        }
    }



    // Highest power of two not greater than input
    private static final int getThumbnailSampleSize(int input)
    {
        // Copies the highest set bit of input-1 into every lower bit, adds one to get the next
        // power of two at or above input, then halves it. That gives the largest power of two
        // strictly below input: 5 → 4, 4 → 2, 3 → 2, 2 → 1, 1 → 0. The constructor always passes
        // at least 2.
        int tmp = input;
        tmp--;
        tmp |= tmp >> 1;
        tmp |= tmp >> 2;
        tmp |= tmp >> 4;
        tmp |= tmp >> 8;
        tmp |= tmp >> 16;
        tmp += 1;
        tmp = tmp >> 1;
        int result = tmp;
        return result;
    }


    /**
     * One grid cell in image pixels, with exclusive right and bottom edges as Rect uses, plus the
     * on-screen size below which it is drawn thumbnail-only.
     */
    private static final class BitmapSectionData
    {
        private final int positionX1;
        private final int positionY1;
        private final int positionX2;
        private final int positionY2;
        private final double thumbnailTriggerWidthSize;
        private final double thumbnailTriggerHeightSize;

        private BitmapSectionData(int positionX1, 
                                  int positionY1, 
                                  int width, 
                                  int height, 
                                  double screenWidth, 
                                  double screenHeight)
        {
            this.positionX1 = positionX1;
            this.positionY1 = positionY1;
            this.positionX2 = positionX1 + width;
            this.positionY2 = positionY1 + height;
            // An eighth of the screen in each axis: on a 1080x1920 screen, a section must map
            // below 135x240 to switch to its thumbnail.
            this.thumbnailTriggerWidthSize = screenWidth/8;
            this.thumbnailTriggerHeightSize = screenHeight/8;
        }

        Rect createRect()
        {
            return new Rect(positionX1, positionY1, positionX2, positionY2);
        }

        /**
         * Maps the top-left and bottom-right corners through the matrix into the shared scratch
         * arrays. Returns -1 when the mapped box misses the screen, 2 when it is below the trigger
         * in both axes, and 1 otherwise.
         */
        int displayOnScreen(Matrix matrix,
                            double screenWidth,
                            double screenHeight,
                            float[] pointA,
                            float[] pointB)
        {
            int result = -1;

            pointA[0] = positionX1;
            pointA[1] = positionY1;
            pointB[0] = positionX2;
            pointB[1] = positionY2;
            matrix.mapPoints(pointA);
            matrix.mapPoints(pointB);

            // The comparisons are strict, so a box that only touches a screen edge counts as
            // off-screen. Mapped pointA is taken as the left and top edges, which holds under
            // positive scaling and translation.
            if(pointA[0] <  screenWidth &&
               0.0  <  pointB[0] &&
               pointA[1] <  screenHeight &&
               0.0  <  pointB[1])
            {
                // Example: a 1000x1502 section at scale 0.1 maps to 100x150.2, below 135x240 on a
                // 1080x1920 screen, so the result is 2; at scale 0.2 it is 200 wide, so the result
                // is 1.
                result = ((((pointB[0]-pointA[0]) < thumbnailTriggerWidthSize) && 
                           ((pointB[1]-pointA[1]) < thumbnailTriggerHeightSize))?2:1);
            }
        
            return result;    
        }
    }  




    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isThumbNail()
    {
        return false;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public int getHeight(int refWidth, int refHeight, ScrollingOrientation orientation)
    {
        // Reports the full image size whatever the reference size or orientation.
        return this.imageHeight;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public int getWidth(int refWidth, int refHeight, ScrollingOrientation orientation)
    {
        return this.imageWidth;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // False once purge has run.
        return (this.bitmapSectionData != null);
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public void setCached(boolean value)
    {
        // Nothing
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public void setDisplayed(boolean value)
    {
        // Hiding the item purges it at once; being cached does not keep it, since setCached does
        // nothing.
        if(!value)
        {
            purge();
        }
    }


    /** 
    * {@inheritDoc}
    */
    @Override
    public boolean inLoading()
    {
        // Only sections of the last drawn frame count. The first non-null future makes the answer
        // true; if it is already done or cancelled, its slot is cleared but still counts for this
        // call, so a later call moves past it.
        if((this.bitmapGroup != null)&&(this.bitmapGroup.count > 0))
        {
            Future<?>[] local = bitmapFutures;

            for(int i = 0; i< this.bitmapGroup.count; ++i)
            {
                int position = this.bitmapGroup.indexes[i];
                Future<?> future = local[position];
                if(future!=null)
                {
                    if(future.isDone() || future.isCancelled())
                    {
                        local[position] = null;
                    }

                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Replaces the three static references with new executors from ThreadHelper. It must run
     * before instances are built, or their constructors queue no thumbnails, and again after
     * stopExecutorServices for loading to resume.
     */
    public static void initExecutorServices()    
    {
        bitmapLoadingService   = ThreadHelper.createHighPrioritySingleThreadExecutorService("SmartBitmap-Load");
        thumbnailLoadingService   = ThreadHelper.createLowPrioritySingleThreadExecutorService("SmartBitmap-Thumbnails");
        thumbnailOnDemandService = ThreadHelper.createStandardPrioritySingleThreadExecutorService("SmartBitmap-OnDemand-Thumbnails");
    }

    public static void stopExecutorServices()
    {
        if(bitmapLoadingService != null)
        {
            // shutdownNow interrupts running tasks and drops queued ones; afterwards isShutdown is
            // true, so every submit guard in this class declines new work.
            bitmapLoadingService.shutdownNow();
        }

        if(thumbnailLoadingService != null)
        {
            thumbnailLoadingService.shutdownNow();
        }
        
        if(thumbnailOnDemandService != null)
        {
            thumbnailOnDemandService.shutdownNow();
        }
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public Bitmap getBitmapToCache()
    {
        return null;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isCacheable()
    {
        return false;
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isVirtual()
    {
        return false;
    }
}
