package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.gui.option.MemoryCache;
import org.telderia.geek.bdviewer.gui.option.MemoryRecycleBitmap;

/**
 * This class defines the bitmap cache tuning parameters.
 */
final class ImageCacheParams {
    // ============================
    // Members
    /** Memory cache size. */
    public int memCacheSize;
    /** Use recycle bitmap. */
    public boolean useRecycleBitmap;

    // ============================
    // Constructor
    /**
     * Default constructor, reading memory cache and recycle bitmap settings.
     */
    public ImageCacheParams() {
        // Unknown stored names fall back to the DEFAULT setting instead of failing.
        final String memoryCacheSetting = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_MEMORY_CACHE,
                MemoryCache.DEFAULT.name());
        MemoryCache memoryCache;
        try {
            memoryCache = MemoryCache.valueOf(memoryCacheSetting);
        } catch (final Exception e) {
            memoryCache = MemoryCache.DEFAULT;
        }

        final String memoryReuseBitmapSetting = CoreHelper
                .getStaticStringParameters(ChallengerViewer.PROPERTY_MEMORY_RECYCLE_BITMAP, MemoryRecycleBitmap.DEFAULT.name());
        MemoryRecycleBitmap memoryReuseBitmap;
        try {
            memoryReuseBitmap = MemoryRecycleBitmap.valueOf(memoryReuseBitmapSetting);
        } catch (final Exception e) {
            memoryReuseBitmap = MemoryRecycleBitmap.DEFAULT;
        }
        // A value with no case here leaves useRecycleBitmap false.
        switch (memoryReuseBitmap) {
            case YES:
                useRecycleBitmap = true;
                break;
            case NO:
                useRecycleBitmap = false;
                break;
        }

        // Cache size is a number of entries
        switch (memoryCache) {
            // A value with no case leaves memCacheSize 0, and ImageCache then creates no memory
            // cache.
            case NONE:
                memCacheSize = 0;
                break;
            case SMALL:
                memCacheSize = 5;
                break;
            case MEDIUM:
                memCacheSize = 10;
                break;
            case LARGE:
                memCacheSize = 20;
                break;
        }
    }

    // ============================
    // Public methods
    /**
     * Set the memory cache size.
     * @param percent Percent of memory class to use to size memory cache. Should be between 0.01 and 0.8
     */
    public void setMemCacheSizePercent(final float percent) {
        // Bounds are inclusive.
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.01 and 0.8 (inclusive)");
        }
        // The result is in kilobytes of the maximum heap: 0.1 of 268,435,456 bytes gives 26,214.
        memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

}
