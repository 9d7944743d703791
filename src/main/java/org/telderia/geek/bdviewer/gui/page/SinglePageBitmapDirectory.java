/*
 * Serves one decoded bitmap per page from an array of provider entries, where page, position and
 * entry index are the same number. reset installs the entries and empty per-position stat arrays,
 * and sort orders them by filename according to the reading orientation. getBitmap then resolves a
 * position: it tries the bitmap cache first, otherwise builds a thumbnail or decodes the full
 * image from local bytes or a local path, and stores a cacheable result. getStat lazily creates
 * the size stat each load reports into, seeded from the root stat given through setBitmapSizeStat,
 * and a successful load clears that slot again.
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
 * Single page bitmap directory.
 * 
 * This directory handles only single bitmap. (One bitmap per page)
 * 
 * 
 */
public final class SinglePageBitmapDirectory
  implements BitmapDirectory
{

  /**
   * Shared by all instances; used only to warn when an entry yields neither local data nor a local
   * path.
   */
  private static final Logger LOG = LoggerBuilder.getLogger(SinglePageBitmapDirectory.class.getName());

  /**
   * Set by reset and read only by sort, where MANGA selects the reversed filename order.
   */
  private ReadingOrientation readingOrientation;

  /**
   * Entries in page order once sorted; while null, every count is zero and every lookup returns
   * null.
   */
  private ProviderEntry[] entries;

  /**
   * Full-size size stats, one slot per entry, created lazily by getStat and set back to null after
   * a successful decode so the next load for that position starts from a fresh stat.
   */
  private BitmapSizeStat[] stats;

  /**
   * Thumbnail size stats, parallel to stats but never linked to the root stat; a slot is cleared
   * once a generated thumbnail reports itself available.
   */
  private BitmapSizeStat[] thumbnailStats;

  /**
   * Parent stat from setBitmapSizeStat; each new full-size stat takes its computed failure count
   * and a link to it.
   */
  private BitmapSizeStat rootStat;

  /**
   * Copied into each stat when it is created, so changing it does not touch stats already in the
   * arrays.
   */
  private boolean isBitmapMemoryProtectionActivated;

  /**
   * Returns null when the position is out of range or its entry is null, and may still return null
   * when decoding fails or no local source exists. The stat is fetched before the cache lookup so
   * the lookup and any decode report into the same object. A cache hit is only wrapped; a miss is
   * built and, if cacheable, stored under the same option parameters with BitmapPerPage.SINGLE.
   */
  @Override
  public DrawableItem
    getBitmap(BitmapCacheManager cacheManager,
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
      BitmapSizeStat stat = getStat(position, isThumbnail);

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
            // A null generator for the requested type leaves the result null, so nothing is
            // produced or cached for this thumbnail.
            ThumbNailGenerator generator = ThumbNailGeneratorFactory.getGenerator(thumbNailType);

            if (generator != null)
            {
              // Looks up the full-size bitmap under the same options with isThumbnail false, so a
              // page already loaded for display can be shrunk instead of decoded again.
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

              // A recycled bitmap's pixels can no longer be read, so it is treated like a cache
              // miss and the thumbnail is built from the entry instead.
              if ((fullSizeBitmap != null) &&
                  (!fullSizeBitmap.isRecycled()))
              {
                result = generator.getThumbNail(position,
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
                // The flag is true when the cache is active or the entry is not local, which is
                // exactly the condition that sends the full-size branch below to the local path
                // rather than to in-memory bytes.
                result = generator.getThumbNail(position,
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

              // Clearing the slot makes the next thumbnail request for this position start from a
              // new stat.
              if (result.isAvailable())
              {
                thumbnailStats[position] = null;
              }
            }
          }
          else
          {
            // With the cache off and a local entry, the image is decoded from bytes held in
            // memory; in every other case it is decoded from the file path the entry reports.
            if ((!cacheManager.isActivated()) && (entry.isLocal()))
            {
              byte[] data = entry.getLocalData(null);
              if (data == null)
              {
                LOG.warn("Unable to find local data to bitmap : " + path);
              }
              else
              {
                result = BitmapDecoderHelper.decodeDrawableItem(data,
                                                                outWidth,
                                                                outHeight,
                                                                zoom,
                                                                fittingType,
                                                                borderCropping,
                                                                rotateDoublePages,
                                                                scaleFilter,
                                                                upscaleSmallImage,
                                                                stat);

                if (result != null)
                {
                  // A successful decode drops this position's stat, so the next getStat call
                  // creates a new one, seeded again from the root stat.
                  if ((stats != null) &&
                      (position >= 0) &&
                      (position < stats.length))
                  {
                    stats[position] = null;
                  }
                }
              }
            }
            else
            {
              String localPath = entry.getLocalPath();

              if (localPath != null)
              {
                result = BitmapDecoderHelper.decodeDrawableItem(localPath,
                                                                outWidth,
                                                                outHeight,
                                                                zoom,
                                                                fittingType,
                                                                borderCropping,
                                                                rotateDoublePages,
                                                                scaleFilter,
                                                                upscaleSmallImage,
                                                                stat);

                if (result != null)
                {
                  if ((stats != null) &&
                      (position >= 0) &&
                      (position < stats.length))
                  {
                    stats[position] = null;
                  }
                }
              }
              else
              {
                LOG.warn("Unable to find local path to bitmap : " + path);
              }
            }
          }

          // Only results built on a cache miss reach here; a cache hit never stores its bitmap
          // again.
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
          // Cached bitmaps are wrapped directly, thumbnails as MiniBitmap and full pages as
          // PreLoadedBitmap, with no further scaling here.
          result = (isThumbnail ? new MiniBitmap(bitmap) : new PreLoadedBitmap(bitmap));
        }
      }
    }

    return result;

  }

  /**
   * Valid positions run from zero to getBitmapCount minus one; with no entries nothing is
   * available.
   */
  @Override
  public boolean isAvailable(int position)
  {
    return (position >= 0) && (position < getBitmapCount());
  }

  /**
   * One bitmap per file, so this always equals getFileCount.
   */
  @Override
  public int getBitmapCount()
  {
    return (entries != null ? entries.length : 0);
  }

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
    return (position >= 0) &&
           (entries != null) &&
           (position < entries.length) ? entries[position] : null;
  }

  /**
   * Out-of-range positions give null; a position in range is used directly as the entry index.
   */
  @Override
  public String getEntryId(int position)
  {
    return (position >= 0) &&
           (entries != null) &&
           (position < entries.length) ? entries[position].getId() : null;
  }

  /**
   * The stat arrays are reallocated only for a non-null array, sized to it with every slot null,
   * so getStat rebuilds stats lazily for the new entries. This does not sort; positions follow the
   * given array until sort runs.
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
   * Sorts in place, so positions used by every other method refer to the new order afterwards.
   * Example: MANGA sorts with ReverseFilenameComparator, while any other orientation, including
   * null, uses WindowsExplorerFilenameComparator.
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
   * Because position equals entry index here, the helper's index is returned unchanged as the
   * page.
   */
  @Override
  public int searchEntryPath(String path)
  {
    return CoreHelper.searchEntryPath(entries, path);
  }

  /**
   * Returns the stored stat for the position, creating it on first use, or null when the array is
   * missing or the position is out of range. A new full-size stat starts with the root stat's
   * computed failure count when positive, plus a link to the root; a new thumbnail stat gets
   * neither. Example: if rootStat.compute() returns 3, the new stat begins with addFail(3).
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
   * Pages and entry indexes coincide in this directory, so this and getPageForIndex return their
   * argument unchanged.
   */
  @Override
  public int getIndexForPage(int page)
  {
    return page;
  }

  @Override
  public String getEntryPath(int position)
  {
    return (position >= 0) &&
           (entries != null) &&
           (position < entries.length) ? entries[position].getPath() : null;
  }

  /**
   * Closes every non-null entry but keeps the array and stats, so getBitmapCount still reports the
   * same count afterwards.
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
   * Always one bitmap per page, whatever the page number.
   */
  @Override
  public float getBitmapPerPage(int page)
  {
    return 1F;
  }

  @Override
  public int getPageForIndex(int index)
  {
    return index;
  }

  /**
   * Takes effect for slots that getStat creates later; existing stats keep the flag they were
   * built with.
   */
  @Override
  public void setBitmapMemoryProtection(boolean isBitmapMemoryProtectionActivated)
  {
    this.isBitmapMemoryProtectionActivated = isBitmapMemoryProtectionActivated;
  }

  /**
   * Consulted only when getStat creates a new full-size stat; existing stats keep the root they
   * were linked to.
   */
  @Override
  public void setBitmapSizeStat(BitmapSizeStat rootStat)
  {
    this.rootStat = rootStat;
  }
}
