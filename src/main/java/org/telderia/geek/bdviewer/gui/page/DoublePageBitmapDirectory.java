/*
 * Maps provider entries onto one- or two-entry spreads for double-page reading and builds the
 * drawable for each spread. reset stores the entries and orientation and allocates the per-page
 * size stats, and sort reorders the entries. The page/index conversions then decide which one or
 * two array positions a page shows. The public getBitmap chooses single or paired rendering and
 * passes each entry to the private getBitmap. That method tries the bitmap cache, then decodes the
 * entry or builds a thumbnail, and stores cacheable results back.
 */
package org.telderia.geek.bdviewer.gui.page;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ReverseFilenameComparator;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.drawable.DoublePagePreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.SinglePageInDoublePageModePreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.thumbnail.ThumbNailGenerator;
import org.telderia.geek.bdviewer.gui.thumbnail.ThumbNailGeneratorFactory;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DoublePageBitmapDirectory implements BitmapDirectory {

    private static final Logger LOG = LoggerBuilder.getLogger(DoublePageBitmapDirectory.class.getName());

    /**
     * Holds the array passed to reset itself, not a copy, so sort also reorders the caller's
     * array.
     */
    private ProviderEntry[] entries;

    private ReadingOrientation readingOrientation;

    /**
     * Seeds every non-thumbnail stat that getStat creates after setBitmapSizeStat.
     */
    private BitmapSizeStat rootStat;

    /**
     * Indexed by page, not by entry index, though sized by entry count; both halves of a spread
     * share one slot.
     */
    private BitmapSizeStat[] stats;

    private BitmapSizeStat[] thumbnailStats;

    /**
     * Copied into a stat only when getStat creates it, so toggling it later leaves existing stats
     * unchanged.
     */
    private boolean isBitmapMemoryProtectionActivated;

    /**
     * Returns null for an unknown page or a null entry, and for a spread where either half is null
     * or not available. The second half is only loaded once the first half is available.
     */
    @Override
    public DrawableItem getBitmap(BitmapCacheManager bitmapCacheManager, int page, int width, int height, boolean thumbNail, ThumbNailType thumbNailType, float maxZoom, int ratioOfExteriorMargin,
            FittingType fittingType, BorderCropping cropBorder, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, int direction) {
        DrawableItem bitmap = null;
        if (isAvailable(page)) {
            int indexForPage = getIndexForPage(page);
            ProviderEntry entry = getEntry(indexForPage);
            if (entry != null) {
                // NORMAL pairs every page but 0. MANGA keeps the last page single, and keeps page
                // 0 single only with an even count: with 4 files page 0 shows index 0 alone, with
                // 5 files it shows indexes 0 and 1.
                boolean singlePageBitmap = !(((readingOrientation == ReadingOrientation.NORMAL) && (page != 0)) || (readingOrientation == ReadingOrientation.MANGA && page != getBitmapCount() - 1 && (page != 0 || getFileCount() % 2 != 0)));
                if (!singlePageBitmap) {
                    indexForPage++;
                    ProviderEntry secondEntry = getEntry(indexForPage);
                    // A spread with no partner entry is drawn as one page at full width. In NORMAL
                    // with 4 files, page 2 is index 3 and index 4 is absent.
                    if (secondEntry == null) {
                        bitmap = getBitmap(bitmapCacheManager, page, width, height, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder, rotateDoublePages, scaleFilter,
                                upscaleSmallImage, direction, entry, true);
                    } else {
                        DrawableItem firstBitmap = getBitmap(bitmapCacheManager, page, width, height, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder,
                                rotateDoublePages, scaleFilter, upscaleSmallImage, direction, entry, false);
                        if (firstBitmap != null && firstBitmap.isAvailable()) {
                            DrawableItem secondBitmap = getBitmap(bitmapCacheManager, page, width, height, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder,
                                    rotateDoublePages, scaleFilter, upscaleSmallImage, direction, secondEntry, false);
                            if (secondBitmap != null && secondBitmap.isAvailable()) {
                                bitmap = new DoublePagePreLoadedBitmap(firstBitmap, secondBitmap);
                            }
                        }
                    }
                } else {
                    bitmap = getBitmap(bitmapCacheManager, page, width, height, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder, rotateDoublePages, scaleFilter,
                            upscaleSmallImage, direction, entry, true);
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads one entry either at full width or as one half of a spread. page only selects the stat
     * slot and is passed to the thumbnail generator.
     */
    private DrawableItem getBitmap(BitmapCacheManager bitmapCacheManager, int page, int width, int height, boolean thumbNail, ThumbNailType thumbNailType, float maxZoom, int ratioOfExteriorMargin,
            FittingType fittingType, BorderCropping cropBorder, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, int direction, ProviderEntry entry,
            boolean singlePage) {
        Bitmap bitmap = null;
        DrawableItem result = null;
        BitmapSizeStat sizeStat = getStat(page, thumbNail);
        int fragmentWidth = width;
        if (!singlePage) {
            // Each half of a spread gets half the width, so a width of 1080 gives 540 per half.
            fragmentWidth = width / 2;
        }
        String path = entry.getPath();
        bitmap = AbstractChallengerImageView.getBitmapFromCache(bitmapCacheManager, entry, fragmentWidth, height, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder,
                rotateDoublePages, BitmapPerPage.DOUBLE, scaleFilter, upscaleSmallImage, direction, sizeStat);
        if (bitmap == null) {
            if (thumbNail) {
                ThumbNailGenerator thumbNailGenerator = ThumbNailGeneratorFactory.getGenerator(thumbNailType);
                if (thumbNailGenerator != null) {
                    // On a thumbnail miss, the full-size cached bitmap is tried first so the
                    // thumbnail can be made from it without loading the entry again. A recycled
                    // bitmap is treated like a miss.
                    Bitmap tempBitmap = AbstractChallengerImageView.getBitmapFromCache(bitmapCacheManager, entry, fragmentWidth, height, false, thumbNailType, maxZoom, ratioOfExteriorMargin,
                            fittingType, cropBorder, rotateDoublePages, BitmapPerPage.DOUBLE, scaleFilter, upscaleSmallImage, direction, sizeStat);
                    if (tempBitmap == null || tempBitmap.isRecycled()) {
                        result = thumbNailGenerator.getThumbNail(page, entry, fragmentWidth, height, maxZoom, fittingType, cropBorder, rotateDoublePages,
                                bitmapCacheManager.isActivated() || !entry.isLocal(), sizeStat);
                    } else {
                        result = thumbNailGenerator.getThumbNail(page, tempBitmap, fragmentWidth, height, maxZoom, fittingType, cropBorder, rotateDoublePages, sizeStat);
                    }
                    // Once a thumbnail is available, the page's stat is dropped, and the next
                    // getStat call for that page creates a fresh one.
                    if (result.isAvailable()) {
                        thumbnailStats[page] = null;
                    }
                }
            } else {
                // With the cache manager off and a local entry, the entry's bytes are decoded.
                // Otherwise the entry's local path is decoded, and a null path only logs a warning
                // and leaves the result null.
                if (!bitmapCacheManager.isActivated() && entry.isLocal()) {
                    byte[] localBitmapData = entry.getLocalData(null);
                    if (localBitmapData != null) {
                        bitmap = BitmapDecoderHelper.decode(localBitmapData, fragmentWidth, height, maxZoom, fittingType, cropBorder, rotateDoublePages, scaleFilter, upscaleSmallImage, sizeStat);
                        if (bitmap != null) {
                            // A successful decode clears the page's stat, as the thumbnail branch
                            // does.
                            if (stats != null && page >= 0 && page < stats.length) {
                                stats[page] = null;
                            }
                            result = createPreLoadedBitmap(bitmap, singlePage);
                        }
                    } else {
                        LOG.warn("Unable to find local data to bitmap : " + path);
                    }
                } else {
                    String localPath = entry.getLocalPath();
                    if (localPath != null) {
                        bitmap = BitmapDecoderHelper.decode(localPath, fragmentWidth, height, maxZoom, fittingType, cropBorder, rotateDoublePages, scaleFilter, upscaleSmallImage, sizeStat);
                        if (bitmap != null) {
                            if (stats != null && page >= 0 && page < stats.length) {
                                stats[page] = null;
                            }
                            result = createPreLoadedBitmap(bitmap, singlePage);
                        }
                    } else {
                        LOG.warn("Unable to find local path to bitmap : " + path);
                    }
                }
            }
            // Only results built here are stored in the cache; a cache hit below is only wrapped.
            if (result != null && result.isCacheable()) {
                AbstractChallengerImageView.putBitmapInCache(bitmapCacheManager, entry, thumbNail, thumbNailType, maxZoom, ratioOfExteriorMargin, fittingType, cropBorder, rotateDoublePages,
                        scaleFilter, upscaleSmallImage, BitmapPerPage.DOUBLE, direction, result.getBitmapToCache());
            }
        } else {
            // A cached thumbnail is wrapped as a MiniBitmap, and a full bitmap as a single-page or
            // half-spread PreLoadedBitmap.
            if (thumbNail) {
                result = new MiniBitmap(bitmap);
            } else {
                result = createPreLoadedBitmap(bitmap, singlePage);
            }
        }
        return result;
    }

    /**
     * The flag receives singlePage from the caller: true wraps the bitmap as a page standing
     * alone, false as one half of a spread.
     */
    private PreLoadedBitmap createPreLoadedBitmap(Bitmap bitmap, boolean isPortraitLikePhoto) {
        PreLoadedBitmap doublePageBitmap;
        if (isPortraitLikePhoto) {
            doublePageBitmap = new SinglePageInDoublePageModePreLoadedBitmap(bitmap);
        } else {
            doublePageBitmap = new PreLoadedBitmap(bitmap);
        }
        return doublePageBitmap;
    }

    @Override
    public boolean isAvailable(int page) {
        return (page >= 0 && page < getBitmapCount());
    }

    @Override
    public int getBitmapCount() {
        // Page 0 holds one or two entries, and each later page holds two except possibly the last.
        // So 1 file gives 1 page, 2 give 2, and both 4 and 5 give 3.
        int result = 0;
        if (entries != null) {
            int length = entries.length;
            if (length == 0) {
                result = 0;
            } else {
                result = length / 2 + 1;
            }
        }
        return result;
    }

    @Override
    public int getFileCount() {
        return entries != null ? entries.length : 0;
    }

    private ProviderEntry getEntry(int index) {
        ProviderEntry result = null;
        // Returns null outside the array; getBitmap and getBitmapPerPage use that null to detect a
        // missing partner.
        if (index >= 0 && entries != null && index < entries.length) {
            result = entries[index];
        }
        return result;
    }

    @Override
    public String getEntryId(int page) {
        String result = null;
        // For a spread, this is the id of the first of its two entries.
        int index = getIndexForPage(page);
        if (index >= 0 && entries != null && index < entries.length) {
            result = entries[index].getId();
        }
        return result;
    }

    @Override
    public void reset(ReadingOrientation orientation, ProviderEntry[] listFiles) {
        readingOrientation = orientation;
        // The stat arrays are rebuilt only for a non-null list, which drops every stat gathered
        // before.
        entries = listFiles;
        if (entries != null) {
            stats = new BitmapSizeStat[entries.length];
            thumbnailStats = new BitmapSizeStat[entries.length];
        }
    }

    @Override
    public void sort() {
        // MANGA uses ReverseFilenameComparator and every other orientation uses
        // WindowsExplorerFilenameComparator. The page mapping works on the resulting order, and
        // sort reads the orientation set by reset.
        boolean isDownTop = (readingOrientation == ReadingOrientation.MANGA);
        if (entries != null) {
            if (isDownTop) {
                Arrays.sort(entries, ReverseFilenameComparator.INSTANCE);
            } else {
                Arrays.sort(entries, WindowsExplorerFilenameComparator.INSTANCE);
            }
        }
    }

    @Override
    public int searchEntryPath(String file) {
        int index = CoreHelper.searchEntryPath(entries, file);
        // A found entry index becomes the page that shows it. For example, NORMAL index 4 lies on
        // page 2, next to index 3.
        return index >= 0 ? getPageForIndex(index) : -1;
    }

    @Override
    public int getIndexForPage(int page) {
        return getIndexForDoublePage(readingOrientation, page, getFileCount());
    }

    /**
     * Static so the mapping can be computed without an instance. In MANGA, an odd count adds one
     * because page 0 already took two entries: with 5 files page 2 starts at index 4, with 4 files
     * at index 3.
     */
    public static int getIndexForDoublePage(ReadingOrientation orientation, int page, int fileCount) {
        int result;
        if (orientation == ReadingOrientation.NORMAL) {
            result = getIndexForDoublePage(page);
        } else {
            if (page == 0) {
                result = 0;
            } else {
                result = page * 2 - 1 + fileCount % 2;
            }
        }
        return result;
    }

    @Override
    public int getPageForIndex(int index) {
        int result;
        // Inverse of getIndexForPage. In NORMAL and even-count MANGA, index 3 or 4 gives page 2
        // and index 1 gives page 1.
        if (index == 0) {
            result = 0;
        } else if (readingOrientation == ReadingOrientation.MANGA && getFileCount() % 2 != 0) {
            // MANGA with an odd count pairs indexes 0 and 1 on page 0, so indexes 2 and 3 give page 1.
            result = index / 2;
        } else {
            result = (index - 1) / 2 + 1;
        }
        return result;
    }

    @Override
    public float getBitmapPerPage(int page) {
        // Gives 1 or 2 by the same rules getBitmap uses to choose single or paired rendering, and
        // also gives 1 when no next entry exists. NORMAL with 4 files gives 1, 2, 1 for pages 0 to
        // 2.
        int indexForPage = getIndexForPage(page);
        ProviderEntry nextEntry = getEntry(indexForPage + 1);
        float result;
        if (readingOrientation == ReadingOrientation.NORMAL) {
            result = (indexForPage == 0 || nextEntry == null) ? 1f : 2f;
        } else {
            result = (page == getBitmapCount() - 1 || nextEntry == null || (page == 0 && getFileCount() % 2 == 0)) ? 1f : 2f;
        }
        return result;
    }

    /**
     * Creates a page's stat lazily and keeps it until a successful load clears it. Returns null
     * for a page outside the arrays or before reset has allocated them.
     */
    public BitmapSizeStat getStat(int page, boolean thumbNail) {
        BitmapSizeStat result = null;
        if (thumbNail) {
            if (thumbnailStats != null && page >= 0 && page < thumbnailStats.length) {
                result = thumbnailStats[page];
                if (result == null) {
                    result = new BitmapSizeStat();
                    result.setActive(isBitmapMemoryProtectionActivated);
                    thumbnailStats[page] = result;
                }
            }
        } else if (stats != null && page >= 0 && page < stats.length) {
            result = stats[page];
            if (result == null) {
                result = new BitmapSizeStat();
                // A new non-thumbnail stat starts with the root's computed size recorded as a fail
                // when that size is positive, and is linked to the root; thumbnail stats get
                // neither.
                if (rootStat != null) {
                    long rootSize = rootStat.compute();
                    if (rootSize > 0) {
                        result.addFail(rootSize);
                    }
                    result.setRootBitmapSizeStat(rootStat);
                }
                result.setActive(isBitmapMemoryProtectionActivated);
                stats[page] = result;
            }
        }
        return result;
    }

    @Override
    public String getEntryPath(int page) {
        String result = null;
        int index = getIndexForPage(page);
        // For a spread, this is the path of its first entry; an out-of-range page gives null.
        if (index >= 0 && entries != null && index < entries.length) {
            result = entries[index].getPath();
        }
        return result;
    }

    @Override
    public void close() {
        // Closes each non-null entry but keeps the array, so the counts stay the same after close.
        if (entries != null) {
            for (ProviderEntry entry : entries) {
                if (entry != null) {
                    entry.close();
                }
            }
        }
    }

    /**
     * The NORMAL mapping: page 0 gives index 0 and page p gives 2p - 1, so page 3 starts at index
     * 5.
     */
    public static int getIndexForDoublePage(int page) {
        int result;
        if (page == 0) {
            result = 0;
        } else {
            result = page * 2 - 1;
        }
        return result;
    }

    @Override
    public void setBitmapMemoryProtection(boolean isBitmapMemoryProtectionActivated) {
        // Read only when getStat creates a new stat.
        this.isBitmapMemoryProtectionActivated = isBitmapMemoryProtectionActivated;
    }

    @Override
    public void setBitmapSizeStat(BitmapSizeStat rootStat) {
        // Only stats created after this call are seeded from the new root.
        this.rootStat = rootStat;
    }
}
