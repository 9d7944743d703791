/*
 * Produces small thumbnails by decoding a page image at one tenth of the requested target size and
 * wrapping the result in a MiniBitmap. The entry-based overload picks its source from the
 * isPageNumber flag: a local file path when it is true, raw byte data when it is false. In either
 * case it falls back to a dummy bitmap if the entry has nothing local. The bitmap-based overload
 * rescales an already decoded bitmap instead. One shared instance serves all callers.
 */
package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class MiniBitmapThumbNailGenerator implements ThumbNailGenerator {

    private static final Logger LOG = LoggerBuilder.getLogger(MiniBitmapThumbNailGenerator.class.getName());

    /**
     * Both target dimensions are multiplied by this ratio before decoding, so a target of 800 by
     * 600 asks the decoder for about 80 by 60.
     */
    public static final float MINI_RATIO = 0.10f;
    public static final float MINI_DELTA_MAX = 10.0f;

    /**
     * Created eagerly and reached only through getInstance, since the constructor is private.
     */
    private static final MiniBitmapThumbNailGenerator INSTANCE = new MiniBitmapThumbNailGenerator();

    private MiniBitmapThumbNailGenerator() {
        super();
    }

    @Override
    public DrawableItem getThumbNail(final int pageIndex, final ProviderEntry providerEntry,
            final int targetHeight, final int targetWidth, final float deltaMin, final FittingType fittingType,
            final BorderCropping borderCropping, final RotateDoublePages rotateDoublePages,
            final boolean isPageNumber, final BitmapSizeStat stat) {
        Bitmap bitmap = null;

        if (isPageNumber) {
            String providerPath = providerEntry.getPath();
            String filePath = providerEntry.getLocalPathForThumbnail();

            if (filePath != null) {
                // Only the size, fitting, cropping, rotation and stat come from the caller; the
                // 1.0f factor, the platform's internal scale filter and the no-upscale option are
                // fixed for every mini thumbnail.
                bitmap = BitmapDecoderHelper.decode(filePath, targetHeight * (double) MINI_RATIO,
                        targetWidth * (double) MINI_RATIO,
                        1.0f, fittingType, borderCropping,
                        rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE,
                        stat);
            } else {
                LOG.warn("Unable to find local path to bitmap : " + providerPath);
                // Substituting the dummy bitmap means the caller still gets a drawable when the
                // entry has no local file.
                bitmap = BitmapDecoderHelper.getDummyBitmap();
            }
        } else {
            String providerPath = providerEntry.getPath();
            // Same decode settings as the path branch, but the image comes from the entry's
            // in-memory bytes.
            byte[] data = providerEntry.getLocalDataForThumbnail(null);
            if (data != null) {
                bitmap = BitmapDecoderHelper.decode(data, targetHeight * (double) MINI_RATIO,
                        targetWidth * (double) MINI_RATIO, 1.0f,
                        fittingType, borderCropping,
                        rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, stat);
            } else {
                LOG.warn("Unable to find local path to bitmap : " + providerPath);
                // Same dummy fallback as the path branch, used when the entry returns no bytes.
                bitmap = BitmapDecoderHelper.getDummyBitmap();
            }
        }
        return new MiniBitmap(bitmap);
    }

    @Override
    public DrawableItem getThumbNail(final int pageIndex, final Bitmap originalBitmap, final int targetHeight,
            final int targetWidth, final float deltaMin, final FittingType fittingType,
            final BorderCropping borderCropping, final RotateDoublePages rotateDoublePages, final BitmapSizeStat stat) {
        Bitmap bitmap = null;
        // A null or recycled source is not decoded, because a recycled Android bitmap can no
        // longer be read. Unlike the entry overload there is no dummy fallback, so the MiniBitmap
        // wraps null.
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            bitmap = BitmapDecoderHelper.decode(originalBitmap, targetHeight * (double) MINI_RATIO,
                    targetWidth * (double) MINI_RATIO,
                    1.0f, fittingType, borderCropping,
                    rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, stat);
        }
        return new MiniBitmap(bitmap);
    }

    /**
     * Method to get the unique instance of the MiniBitmapThumbNailGenerator
     * @return the unique instance of the MiniBitmapThumbNailGenerator
     */
    public static MiniBitmapThumbNailGenerator getInstance() {
        return INSTANCE;
    }
}
