/*
 * Supplies placeholder thumbnails that never look at page images. Both overloads ignore every
 * argument except pageIndex: a non-negative index returns one shared PageNumberDrawable and a
 * negative index returns one shared NotAvailableDrawable. The page-number drawable is created
 * lazily on first use, while the not-available one is built when the class loads. Every page
 * therefore receives the same drawable object.
 */
package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.NotAvailableDrawable;
import org.telderia.geek.bdviewer.gui.drawable.PageNumberDrawable;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class PageNumberThumbNailGenerator implements ThumbNailGenerator {

    private static final PageNumberThumbNailGenerator INSTANCE = new PageNumberThumbNailGenerator();
    /**
     * Written only inside getDrawableInstance; it stays null until the first request with a
     * non-negative index.
     */
    private static DrawableItem drawableInstance = null;
    private static final DrawableItem NOT_AVAILABLE_DRAWABLE = new NotAvailableDrawable();

    private PageNumberThumbNailGenerator() {
        super();
    }

    /**
     * Synchronizing on the class ensures that concurrent first calls create a single
     * PageNumberDrawable and every caller sees that same object.
     */
    private static synchronized DrawableItem getDrawableInstance() {
        if (drawableInstance == null) {
            drawableInstance = new PageNumberDrawable();
        }
        return drawableInstance;
    }

    @Override
    public DrawableItem getThumbNail(final int pageIndex, final ProviderEntry providerEntry,
            final int targetHeight, final int targetWidth, final float deltaMin, final FittingType fittingType,
            final BorderCropping borderCropping, final RotateDoublePages rotateDoublePages,
            final boolean isPageNumber, final BitmapSizeStat stat) {
        return getThumbnail(pageIndex);
    }

    @Override
    public DrawableItem getThumbNail(final int pageIndex, final Bitmap originalBitmap, final int targetHeight,
            final int targetWidth, final float deltaMin, final FittingType fittingType,
            final BorderCropping borderCropping,
            final RotateDoublePages rotateDoublePages, final BitmapSizeStat stat) {
        return getThumbnail(pageIndex);
    }

    private DrawableItem getThumbnail(final int pageIndex) {
        // Index 0 or above, for example 3, gets the shared page-number drawable; any negative
        // index, for example -1, gets the not-available drawable.
        if (pageIndex >= 0) {
            return getDrawableInstance();
        } else {
            return NOT_AVAILABLE_DRAWABLE;
        }
    }

    /**
     * Method to get the unique instance of the PageNumberThumbNailGenerator
     * @return the unique instance of the PageNumberThumbNailGenerator
     */
    public static PageNumberThumbNailGenerator getInstance() {
        return INSTANCE;
    }
}
