/*
 * Presents each middle entry as two half pages, while the first and the last entry each fill one
 * whole page. For n entries with n of two or more there are 2(n-1) pages: page 0 is entry 0, each
 * entry i from 1 to n-2 covers pages 2i-1 and 2i, and the last page 2n-3 shows entry n-1 whole.
 * getBitmap loads and caches the whole entry bitmap, and only afterwards wraps it in
 * SplitPagePreLoadedBitmap with a flag for the half. Size stats and thumbnails are keyed by entry
 * index, so both halves of an entry share them, and getIndexForPage and getPageForIndex convert
 * between the two numberings.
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
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.MiniBitmap;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.SplitPagePreLoadedBitmap;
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

/**
 * 
 * SplitDoublePage bitmap directory.
 * 
 * This directory handles double page but split each page in two for a better rendering.
 * 
 * 
 */
public final class SplitDoublePageBitmapDirectory
  implements BitmapDirectory
{

  /**
   * Used only to warn when an entry provides no local data or no local path.
   */
  private static final Logger LOG = LoggerBuilder.getLogger(SplitDoublePageBitmapDirectory.class.getName());

  /**
   * Read only by sort, where MANGA selects the reversed filename order.
   */
  private ReadingOrientation readingOrientation;

  /**
   * Entries in reading order; the page count derived from them is 2(n-1) for n of two or more, one
   * for a single entry and zero otherwise.
   */
  private ProviderEntry[] entries;

  /**
   * Full-size stats indexed by entry rather than page, so pages 1 and 2 share slot 1; a slot is
   * cleared after each successful decode.
   */
  private BitmapSizeStat[] stats;

  /**
   * Thumbnail stats with the same per-entry indexing, never linked to the root stat.
   */
  private BitmapSizeStat[] thumbnailStats;

  /**
   * Parent stat whose computed failure count seeds each new full-size stat.
   */
  private BitmapSizeStat rootStat;

  /**
   * Copied into each stat as it is created.
   */
  private boolean isBitmapMemoryProtectionActivated;

  /**
   * The position is a page: getIndexForPage gives the entry index used for stats and thumbnail
   * generation, while getEntry derives the same entry from the page. Cache lookups and stores
   * receive the entry and BitmapPerPage.SINGLE, so the cached bitmap is always the whole entry
   * image and the split is applied only to the returned wrapper.
   */
  @Override
  public DrawableItem getBitmap(BitmapCacheManager cacheManager,
                                int position,
                                int outWidth,
                                int outHeight,
                                boolean isThumbnail,
                                ThumbNailType thumbNailType,
                                float zoom,
                                int pageNumber,
                                FittingType fittingType,
                                BorderCropping borderCropping,
                                RotateDoublePages rotateDoublePages,
                                ScaleFilter scaleFilter,
                                UpscaleSmallImage upscaleSmallImage,
                                int cacheVersion)
  {
    DrawableItem result = null;

    if (isAvailable(position))
    {
      // Example: page 2 gives (2 + 1) / 2 = 1, the same entry as page 1, so both halves share stat
      // slot 1.
      int index = getIndexForPage(position);

      BitmapSizeStat stat = getStat(index, isThumbnail);

      ProviderEntry entry = getEntry(position);

      if (entry != null)
      {
        String path = entry.getPath();

        Bitmap bitmap = AbstractChallengerImageView.getBitmapFromCache(cacheManager,
                                                                       entry,
                                                                       outWidth,
                                                                       outHeight,
                                                                       isThumbnail,
                                                                       thumbNailType,
                                                                       zoom,
                                                                       pageNumber,
                                                                       fittingType,
                                                                       borderCropping,
                                                                       rotateDoublePages,
                                                                       BitmapPerPage.SINGLE,
                                                                       scaleFilter,
                                                                       upscaleSmallImage,
                                                                       cacheVersion,
                                                                       stat);

        if (bitmap == null)
        {
          if (isThumbnail)
          {
            ThumbNailGenerator generator = ThumbNailGeneratorFactory.getGenerator(thumbNailType);

            if (generator != null)
            {
              Bitmap fullSizeBitmap = AbstractChallengerImageView.getBitmapFromCache(cacheManager,
                                                                                     entry,
                                                                                     outWidth,
                                                                                     outHeight,
                                                                                     false,
                                                                                     thumbNailType,
                                                                                     zoom,
                                                                                     pageNumber,
                                                                                     fittingType,
                                                                                     borderCropping,
                                                                                     rotateDoublePages,
                                                                                     BitmapPerPage.SINGLE,
                                                                                     scaleFilter,
                                                                                     upscaleSmallImage,
                                                                                     cacheVersion,
                                                                                     stat);

              if ((fullSizeBitmap != null) &&
                  (!fullSizeBitmap.isRecycled()))
              {
                // The thumbnail generator receives the entry index, not the page, both here and in
                // the fallback below.
                result = generator.getThumbNail(index,
                                                fullSizeBitmap,
                                                outWidth,
                                                outHeight,
                                                zoom,
                                                fittingType,
                                                borderCropping,
                                                rotateDoublePages,
                                                stat);
              }
              else
              {
                // The flag is true when the cache is active or the entry is not local, the
                // opposite of the condition that selects in-memory bytes for full-size decoding.
                result = generator.getThumbNail(index,
                                                entry,
                                                outWidth,
                                                outHeight,
                                                zoom,
                                                fittingType,
                                                borderCropping,
                                                rotateDoublePages,
                                                (cacheManager.isActivated() || !entry.isLocal()),
                                                stat);
              }

              // Clears the shared per-entry slot, so the other half also starts from a fresh
              // thumbnail stat next time.
              if (result.isAvailable())
              {
                thumbnailStats[index] = null;
              }
            }
          }
          else
          {
            // Decoding here yields a plain Bitmap that is wrapped in PreLoadedBitmap, so every
            // full-size result is a PreLoadedBitmap before splitting.
            if ((!cacheManager.isActivated()) && (entry.isLocal()))
            {
              byte[] data = entry.getLocalData(null);
              if (data == null)
              {
                LOG.warn("Unable to find local data to bitmap : " + path);
              }
              else
              {
                bitmap = BitmapDecoderHelper.decode(data,
                                                    outWidth,
                                                    outHeight,
                                                    zoom,
                                                    fittingType,
                                                    borderCropping,
                                                    rotateDoublePages,
                                                    scaleFilter,
                                                    upscaleSmallImage,
                                                    stat);
                if (bitmap != null)
                {

                  result = new PreLoadedBitmap(bitmap);

                  // Dropping the entry's stat resets it for both of its pages at once.
                  if ((stats != null) &&
                      (index >= 0) &&
                      (index < stats.length))
                  {
                    stats[index] = null;
                  }
                }
              }
            }
            else
            {
              String localPath = entry.getLocalPath();

              if (localPath != null)
              {
                bitmap = BitmapDecoderHelper.decode(localPath,
                                                    outWidth,
                                                    outHeight,
                                                    zoom,
                                                    fittingType,
                                                    borderCropping,
                                                    rotateDoublePages,
                                                    scaleFilter,
                                                    upscaleSmallImage,
                                                    stat);

                if (bitmap != null)
                {
                  result = new PreLoadedBitmap(bitmap);

                  if ((stats != null) &&
                      (index >= 0) &&
                      (index < stats.length))
                  {
                    stats[index] = null;
                  }
                }
              }
              else
              {
                LOG.warn("Unable to find local path to bitmap : " + path);
              }
            }
          }

          // Stores the unsplit result, before the split wrapper is added below, so the cache holds
          // the whole entry image.
          if ((result != null) &&
              (result.isCacheable()))
          {
            // We put the bitmap in cache.

            AbstractChallengerImageView.putBitmapInCache(cacheManager,
                                                         entry,
                                                         isThumbnail,
                                                         thumbNailType,
                                                         zoom,
                                                         pageNumber,
                                                         fittingType,
                                                         borderCropping,
                                                         rotateDoublePages,
                                                         scaleFilter,
                                                         upscaleSmallImage,
                                                         BitmapPerPage.SINGLE,
                                                         cacheVersion,
                                                         result.getBitmapToCache());
          }
        }
        else
        {
          result = (isThumbnail ? new MiniBitmap(bitmap) : new PreLoadedBitmap(bitmap));
        }
      }
    }

    // The page count 2(n-1) is even, so the last page 2n-3 is always odd and the last entry is
    // never split; with a single entry the only page is 0.
    if ((position == 0) ||
        ((position == getBitmapCount() - 1) &&
         (position % 2 != 0)))
    {
      // The first page and an odd last page are shown unsplit.

      return result;
    }

    // The flag is true on odd pages, the first page 2i-1 of each split entry, and false on even
    // pages 2i.
    return new SplitPagePreLoadedBitmap(result, (position % 2 != 0));
  }

  @Override
  public boolean isAvailable(int position)
  {
    return (position >= 0) && (position < getBitmapCount());
  }

  /**
   * Example: 5 entries give (5 - 1) * 2 = 8 pages, numbered 0 to 7; page 0 is entry 0 and page 7
   * is entry 4 shown whole.
   */
  @Override
  public int getBitmapCount()
  {
    if ((entries == null) ||
        (entries.length == 0))
    {
      return 0;
    }

    if (entries.length == 1)
    {
      return 1;
    }

    return ((entries.length - 1) * 2);
  }

  /**
   * Counts entries, which differs from getBitmapCount once there are three or more.
   */
  @Override
  public int getFileCount()
  {
    return (entries != null ? entries.length : 0);
  }

  /**
   * Method that return the {@link ProviderEntry} for the given position.
   * 
   * @param position
   *          The position.
   * @return The entry or null if no entry exists for the given position.
   */
  private ProviderEntry getEntry(int position)
  {
    // Example: page 5 gives 1 + (4 / 2) = 3; for every positive page this equals getIndexForPage.
    int index = 0;

    if (position != 0)
    {
      index = 1 + ((position - 1) / 2);
    }

    return (index >= 0) &&
           (entries != null) &&
           (index < entries.length) ? entries[index] : null;
  }

  /**
   * Takes a page and returns the id of the entry it shows, so both halves of an entry give the
   * same id.
   */
  @Override
  public String getEntryId(int page)
  {
    int index = getIndexForPage(page);

    return (index >= 0) &&
           (entries != null) &&
           (index < entries.length) ? entries[index].getId() : null;
  }

  /**
   * Stat arrays are sized to the entry count, not the page count, because stats are keyed by entry
   * index.
   */
  @Override
  public void reset(ReadingOrientation readingOrientation,
                    ProviderEntry[] entries)
  {
    this.readingOrientation = readingOrientation;
    this.entries = entries;
    if (entries != null)
    {
      stats = new BitmapSizeStat[entries.length];
      thumbnailStats = new BitmapSizeStat[entries.length];
    }
  }

  /**
   * Sorting reorders entries in place, which changes which entry every page maps to.
   */
  @Override
  public void sort()
  {
    boolean reversedOrdering = (readingOrientation == ReadingOrientation.MANGA);

    if (entries != null)
    {
      if (reversedOrdering)
      {
        Arrays.sort(entries, ReverseFilenameComparator.INSTANCE);
      }
      else
      {
        Arrays.sort(entries, WindowsExplorerFilenameComparator.INSTANCE);
      }
    }
  }

  /**
   * Converts the matching entry index to the first page showing it. Example: a match at index 3
   * returns page 1 + (3 - 1) * 2 = 5; a miss gives -1.
   */
  @Override
  public int searchEntryPath(String path)
  {
    int index = CoreHelper.searchEntryPath(entries, path);

    return (index >= 0 ? getPageForIndex(index) : -1);
  }

  /**
   * @see org.telderia.geek.bdviewer.gui.page.BitmapDirectory#getIndexForPage(int)
   */
  @Override
  public int getIndexForPage(int page)
  {
    return SplitDoublePageBitmapDirectory.getIndexForDoublePage(page);
  }

  /**
   * Method that return the entry index for a given page of a split double page directory.
   * 
   * @param page
   *          The page.
   * @return The entry index for the given page.
   */
  public static int getIndexForDoublePage(int page)
  {
    // Example: pages 1 and 2 both give 1, pages 3 and 4 give 2.
    return (page == 0 ? 0 : ((page + 1) / 2));
  }

  /**
   * Returns 1 for page 0 and for a page whose entry has no entry after it, which is the final
   * unsplit page, and 0.5 for split halves. Example with 3 entries: page 1 gives index 1 and
   * entries[2] exists, so 0.5; page 3 gives index 2 with no entries[3], so 1.
   */
  @Override
  public float getBitmapPerPage(int page)
  {
    // if the entry in the next page is null, it means that this is the last page of the
    // chapter for odd number of page.

    int index = getIndexForPage(page);

    ProviderEntry entry = (entries != null) && (index + 1 < entries.length) ? entries[index + 1] : null;

    return ((index == 0) || (entry == null) ? 1F : .5F);
  }

  /**
   * The parameter is an entry index, not a page; getBitmap passes the result of getIndexForPage.
   * Creation and root seeding follow the same rules as the single-page directory's getStat.
   */
  public BitmapSizeStat
    getStat(int position, boolean isThumbnail)
  {
    BitmapSizeStat result = null;

    if (isThumbnail)
    {
      if ((thumbnailStats != null) &&
          (position >= 0) &&
          (position < thumbnailStats.length))
      {
        result = thumbnailStats[position];
        if (result == null)
        {
          result = new BitmapSizeStat();
          result.setActive(isBitmapMemoryProtectionActivated);
          thumbnailStats[position] = result;
        }
      }
    }
    else
    {
      if ((stats != null) &&
          (position >= 0) &&
          (position < stats.length))
      {
        result = stats[position];
        if (result == null)
        {
          result = new BitmapSizeStat();

          if (rootStat != null)
          {
            long fails = rootStat.compute();

            if (fails > 0L)
            {
              result.addFail(fails);
            }
            result.setRootBitmapSizeStat(rootStat);
          }

          result.setActive(isBitmapMemoryProtectionActivated);

          stats[position] = result;
        }
      }
    }

    return result;
  }

  /**
   * Maps the page to its entry first, so both halves of an entry report the same path.
   */
  @Override
  public String getEntryPath(int page)
  {
    int index = getIndexForPage(page);

    return (index >= 0) &&
           (entries != null) &&
           (index < entries.length) ? entries[index].getPath()
                                   : null;
  }

  /**
   * Closes each non-null entry once, even though middle entries back two pages each.
   */
  @Override
  public void close()
  {
    if (entries != null)
    {
      for (ProviderEntry entry : entries)
      {
        if (entry != null)
        {
          entry.close();
        }
      }
    }
  }

  /**
   * Picks the first page of an entry: index 0 gives 0 and index i gives 2i - 1, so index 2 gives
   * page 3, and getIndexForPage(3) returns 2 again.
   */
  @Override
  public int getPageForIndex(int index)
  {
    if (index == 0)
    {
      return 0;
    }

    return 1 + ((index - 1) * 2);
  }

  /**
   * Only stats created by later getStat calls pick up the new value.
   */
  @Override
  public void setBitmapMemoryProtection(boolean isActivated)
  {
    isBitmapMemoryProtectionActivated = isActivated;
  }

  /**
   * Read only when getStat creates a new full-size stat.
   */
  @Override
  public void setBitmapSizeStat(BitmapSizeStat rootStat)
  {
    this.rootStat = rootStat;
  }
}
