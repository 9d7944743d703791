/*
 * Contract for a page directory that maps reader pages to provider entries and builds the drawable
 * for each page from layout, zoom, cropping and thumbnail options. The implementation in this
 * package needs reset before sort and before any page query, because reset supplies the entries,
 * orientation and per-page stat arrays that the other methods read.
 */
package org.telderia.geek.bdviewer.gui.page;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public interface BitmapDirectory {

    int getFileCount();

    int getBitmapCount();

    /**
     * The page's share of entries; the double-page implementation returns 1f or 2f.
     */
    float getBitmapPerPage(int page);

    void reset(ReadingOrientation orientation, ProviderEntry[] listFiles);

    boolean isAvailable(int page);

    void sort();

    int searchEntryPath(String entryPath);

    /**
     * Pages and entry indexes are separate numbers, and this method and getPageForIndex convert
     * between them.
     */
    int getIndexForPage(int page);

    int getPageForIndex(int index);

    String getEntryPath(int page);

    String getEntryId(int page);

    void setBitmapSizeStat(BitmapSizeStat sizeStat);

    DrawableItem getBitmap(BitmapCacheManager bitmapCacheManager, int page, int width, int height, boolean thumbNail, ThumbNailType thumbNailType, float maxZoom, int ratioOfExteriorMargin,
            FittingType fittingType, BorderCropping cropBorder, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, int direction);

    void setBitmapMemoryProtection(boolean isBitmapMemoryProtectionActivated);

    void close();
}
