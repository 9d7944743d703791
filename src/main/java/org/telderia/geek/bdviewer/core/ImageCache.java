package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * This class handles image cache.
 */
public class ImageCache {
    // ============================
    // Members
    private static ImageCache instance;
    private LruCache<String, DrawableItem> memoryCache;
    private Provider provider;
    private String folder;
    private String archiveName;
    private Set<SoftReference<Bitmap>> reusableBitmaps;
    private static final Logger LOG = LoggerBuilder.getLogger(ImageCache.class.getName());
    private ReadingOrientation readingOrientation;

    // ============================
    // Constructor
    private ImageCache(final ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    // ============================
    // Instance
    public static synchronized ImageCache getInstance() {
        // Cache settings are read only when the first instance is built.
        if (instance == null) {
            instance = new ImageCache(new ImageCacheParams());
        }
        return instance;
    }

    // ============================
    // Public methods
    public void addBitmapToCache(final String key, final DrawableItem bitmap) {
        // Add to memory cache as before
        if (key != null && bitmap != null && !bitmap.isThumbNail() && memoryCache != null) {
            // Only full-size items with a key get here; thumbnails are never cached, and nothing
            // is cached when the cache size was 0. entryRemoved clears this flag when the item
            // leaves.
            bitmap.setCached(true);
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Get a drawable from the memory cache.
     * @param data Cache key
     * @return cached drawable, or null if not found or no memory cache
     */
    public DrawableItem getBitmapFromMemCache(final String data) {
        if (memoryCache != null) {
            return memoryCache.get(data);
        }
        return null;
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
            LOG.info("Clear cache");
        }
    }

    public void setContext(final ReadingOrientation newReadingOrientation, final Provider newProvider, final String newFolder,
            final String newArchiveName) {
        try {
            // Two null archive names count as the same archive.
            final boolean sameArchive = (archiveName == null && newArchiveName == null)
                    || (archiveName != null && archiveName.equals(newArchiveName));
            // The provider is compared by reference, and a null folder always clears the cache.
            if (readingOrientation != newReadingOrientation || provider != newProvider || folder == null
                    || !folder.equals(newFolder) || !sameArchive) {
                readingOrientation = newReadingOrientation;
                provider = newProvider;
                folder = newFolder;
                archiveName = newArchiveName;
                clearCache();
            }
        } catch (final Throwable t) {
            // Any failure, even an Error, still empties the cache so items from the previous
            // context are not returned.
            LOG.error("Unable to set Memory Cache Context", t);
            clearCache();
        }
    }

    /**
     * Check whether the reusable set contains a bitmap that can be reused when decoding with the given options.
     * @param options Options
     * @return bitmap set to be reused if found, null otherwise
     */
    public Bitmap getBitmapFromReusableSet(final BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (reusableBitmaps != null && !reusableBitmaps.isEmpty()) {
            // Iterating a synchronized set still requires holding the set's own lock.
            synchronized (reusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
                Bitmap item;
                while (iterator.hasNext()) {
                    item = iterator.next().get();
                    // Cleared, immutable or recycled entries are dropped as they are met.
                    if (null != item && item.isMutable() && !item.isRecycled()) {
                        // Check to see it the item can be used for inBitmap
                        if (canUseForInBitmap(item, options)) {
                            // Removed so the same bitmap is never handed to two decodes.
                            iterator.remove();
                            bitmap = item;
                            break;
                        }

                    } else {
                        // Remove from reusable set so it can be garbage collected.
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Check if an existing bitmap is suitable to be reused.
     * @param candidate Candidate to be tested
     * @param targetOptions Options used to render drawable
     * @return true if existing bitmap is suitable, false otherwise
     */
    private static boolean canUseForInBitmap(final Bitmap candidate, final BitmapFactory.Options targetOptions) {
        int sampleSize = targetOptions.inSampleSize;
        // A sample size of 0 is treated as 1.
        if (sampleSize == 0) {
            sampleSize = 1;
        }
        final int width = targetOptions.outWidth / sampleSize;
        final int height = targetOptions.outHeight / sampleSize;
        // The candidate's config sets the bytes per pixel. For example, 2000x3000 at sample size 2
        // in ARGB_8888 needs 1000*1500*4 = 6,000,000 bytes.
        final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    private static int getBytesPerPixel(final Bitmap.Config config) {
        final int result;
        if (config == Bitmap.Config.ARGB_8888) {
            result = 4;
        } else if (config == Bitmap.Config.RGB_565) {
            result = 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            result = 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            result = 1;
        } else {
            // Any other config counts as one byte per pixel.
            result = 1;
        }
        return result;
    }
    
    /**
     * Get bitmap allocation size.
     * @param bitmap Bitmap to compute
     * @return bitmap allocation size
     */
    public static int getBitmapSize(final DrawableItem bitmap) {
        // Items that are not cacheable or not available count as 0 bytes.
        if (bitmap != null && bitmap.isCacheable() && bitmap.isAvailable()) {
            final Bitmap cachedBitmap = bitmap.getBitmapToCache();
            return cachedBitmap.getAllocationByteCount();
        } else {
            return 0;
        }
    }
    // ============================
    // Private methods
    /**
     * Initialize cache.
     * @param cacheParams Parameters associated to cache
     */
    private void init(final ImageCacheParams cacheParams) {

        // Use recycle bitmap bitmap
        if (cacheParams.useRecycleBitmap) {
            reusableBitmaps = Collections.synchronizedSet(new HashSet<>());
        }

        if (cacheParams.memCacheSize > 0) {
            // The bound is an entry count, since every item has size 1; SMALL allows 5 items.
            memoryCache = new LruCache<String, DrawableItem>(cacheParams.memCacheSize) {
                @Override
                protected int sizeOf(final String key, final DrawableItem bitmap) {
                    return 1;
                }

                @Override
                protected void entryRemoved(final boolean evicted, final String key,
                        final DrawableItem oldbitmap, final DrawableItem nbitmap) {
                    // Also called on replacement and evictAll, not only on eviction, so every item
                    // leaving the cache is unmarked.
                    oldbitmap.setCached(false);
                }
            };
        }

    }

    /**
     * Recycle bitmap to allow reusing.
     *
     * @param bitmap bitmap to recycle
     */
    public void recycleBitmap(final Bitmap bitmap) {
        // Does nothing when bitmap reuse is off.
        if (reusableBitmaps != null && bitmap != null && !bitmap.isRecycled()) {
            if (bitmap.isMutable()) {
                // The soft reference lets the collector reclaim pooled bitmaps under memory
                // pressure.
                reusableBitmaps.add(new SoftReference<>(bitmap));
            } else {
                // Immutable bitmaps cannot serve as inBitmap, so their memory is freed at once;
                // the caller must not use the bitmap afterwards.
                bitmap.recycle();
            }
        }
    }
}
