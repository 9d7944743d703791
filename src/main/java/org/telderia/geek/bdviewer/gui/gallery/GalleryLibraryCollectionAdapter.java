/*
 * Supplies one Gallery cell per group of library collections, reading collections and comics
 * through LibraryDBHelper. refresh loads every collection, groups them according to the grouping
 * preference, sorts them by name and caches the count. getCount, getItem, getItemName,
 * isAlreadyRead and getPosition all index into that cached list, so refresh has to run again after
 * the library changes. getView returns the cell's previous bitmap to the cache, finds a cover,
 * shrinks it to a thumbnail and passes it, with the name and the read flag, to a
 * GalleryLibraryCollectionView.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;

public final class GalleryLibraryCollectionAdapter extends BaseAdapter {

   /**
    * Logger.
    */
   private static final Logger LOG = LoggerBuilder.getLogger(GalleryLibraryCollectionAdapter.class.getName());

   /**
    * Width-to-height ratio of a fresh cell, used before a cover is known.
    */
   private static final double DEFAUT_GALLERY_RATIO = 0.666666666666666667;

   private static final Comparator<Collection> COLLECTION_COMPARATOR = new CollectionComparator();

   private static final Comparator<Comic> COMIC_COMPARATOR = new ComicComparator();

   /**
    * Grouped collections in display order; one entry can hold several collection ids that the
    * grouping merged.
    */
   private List<Collection> listOfCollection;

   /**
    * Cached size of listOfCollection, set by refresh and zeroed by clear.
    */
   private int pageCount;

   private final ChallengerImageView parent;

   private final LayoutInflater inflater;

   private final LibraryDBHelper helper;

   private final Context context;

   private static final class ViewHolder {

      private GalleryLibraryCollectionView image;
   }

   public GalleryLibraryCollectionAdapter(final Context context, final LibraryDBHelper helper, final ChallengerImageView parent) {
      this.parent = parent;
      this.helper = helper;
      this.context = context;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The list is loaded in the constructor, so getCount is valid as soon as the adapter is
      // attached.
      refresh();
   }

   public void refresh() {
      final SharedPreferences preferences = Preference.getPreference(context);
      final String stringParameter = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, LibraryCollectionGrouping.DEFAULT.name());
      LibraryCollectionGrouping libraryCollectionGrouping;
      try {
         // An unknown stored grouping name falls back to the default grouping.
         libraryCollectionGrouping = LibraryCollectionGrouping.valueOf(stringParameter);
      } catch(Exception e) {
         libraryCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
      }
      final List<Collection> allCollections = helper.listOfCollection(true);
      listOfCollection = LibraryProviderHelper.groupingCollectionFromMultiLibrary(libraryCollectionGrouping, allCollections);
      try {
         Collections.sort(listOfCollection, COLLECTION_COMPARATOR);
      }
      catch (Exception e) {
         LOG.error("Error while sorting collections.", e);
         // If sorting by name throws, for instance on a null name, the grouping is rebuilt and
         // kept in its unsorted order.
         listOfCollection = LibraryProviderHelper.groupingCollectionFromMultiLibrary(libraryCollectionGrouping, allCollections);
      }
      pageCount = listOfCollection.size();
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.Adapter#getCount()
    */
   @Override
   public int getCount() {
      return pageCount;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.Adapter#getItem(int)
    */
   @Override
   public Object getItem(final int position) {
      Bitmap result = null;
      final int count = getCount();
      if (count > 0 && position >= 0 && position < count) {
         // The cover search first tries the stored cover of each grouped collection, then the
         // covers of their comics in list order, and stops at the first one found; it returns null
         // if none exists.
         final List<Long> listOfCollectionId = listOfCollection.get(position).getCollectionIds();
         for (Long collectionId : listOfCollectionId) {
            result = helper.findCollectionCover(collectionId);
            if (result != null) {
               break;
            }
         }
         if (result == null) {
            for (Long collectionId : listOfCollectionId) {
               final List<Long> listOfComicId = helper.listOfComicId(collectionId);
               for (long comicId : listOfComicId) {
                  result = helper.findComicCover(comicId);
                  if (result != null) {
                     break;
                  }
               }
               if (result != null) {
                  break;
               }
            }
         }
      }
      return result;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.Adapter#getItemId(int)
    */
   @Override
   public long getItemId(final int position) {
      // Returns a comic id rather than the position: the most recently read comic of the group's
      // first collection, or -1 when the position is invalid or that collection has no comics.
      long libraryId = -1l;
      final int count = getCount();
      if (position >= 0 && position < count) {
         final long collectionId = listOfCollection.get(position).getCollectionIds().get(0);
         List<Comic> comics = helper.listOfComic(collectionId);
         if (!comics.isEmpty()) {
            try {
               // Comics are sorted by last read date, newest first, with never-read comics after
               // those that have a date.
               Collections.sort(comics, COMIC_COMPARATOR);
            }
            catch (Exception e) {
               LOG.error("Error while sorting comics.", e);
               // After a failed sort the list is reloaded, so the first comic in the helper's own
               // order is used.
               comics = helper.listOfComic(collectionId);
            }
            final Comic comic = comics.get(0);
            libraryId = comic.getComicId();
         }
      }
      return libraryId;
   }

   public String getItemName(final int position) {
      String item = null;
      final int count = getCount();
      if (count > 0 && position >= 0 && position < count) {
         item = listOfCollection.get(position).getName();
         // A single trailing path separator is dropped for display, so "Series/" becomes "Series".
         if (item != null && item.endsWith(File.separator)) {
            item = item.substring(0, item.length() - 1);
         }
      }
      return item;
   }

   public boolean isAlreadyRead(final int position) {
      // The flag starts true, so an invalid position, or a group whose collections have no comics,
      // counts as read; a single unread comic anywhere in the group makes it false.
      boolean read = true;
      final int count = getCount();
      if (count > 0 && position >= 0 && position < count) {
         for (final Long collectionId : listOfCollection.get(position).getCollectionIds()) {
            final List<Comic> comics = helper.listOfComic(collectionId);
            if (!comics.isEmpty()) {
               for (Comic comic : comics) {
                  if (!comic.isAlreadyRead()) {
                     read = false;
                     break;
                  }
               }
            }
            if (!read) {
               break;
            }
         }
      }
      return read;
   }

   @Override
   public View getView(final int position, final View inputView, final ViewGroup parent) {
      final ViewHolder holder;
      View view = inputView;
      if (view == null) {
         view = inflater.inflate(R.layout.goto_collection_thumbnail, null);
         holder = new ViewHolder();
         holder.image = (GalleryLibraryCollectionView) view.findViewById(R.id.goto_collection_thumbnail);
         holder.image.setBorder(this.parent.getBorder());
         holder.image.setPaint(this.parent.getPaint());
         final int height = this.parent.getScreenHeight() * 85 / 100 / 3;
         final int width = (int) (height * DEFAUT_GALLERY_RATIO);
         view.setLayoutParams(new Gallery.LayoutParams(width, height));
         holder.image.setViewSize(width, height);
         view.setTag(holder);
      }
      else {
         holder = (ViewHolder) view.getTag();
      }
      // Before the cell is reused, the bitmap of its previous drawable goes back to ImageCache if
      // that drawable is no longer visible.
      final BitmapDrawable oldDrawable = (BitmapDrawable) holder.image.getDrawable();
      if (oldDrawable != null && !oldDrawable.isVisible()) {
         final Bitmap oldBitmap = oldDrawable.getBitmap();
         if (oldBitmap != null) {
            ImageCache.getInstance().recycleBitmap(oldBitmap);
         }
      }
      Bitmap bitmap = (Bitmap) getItem(position);
      if (bitmap != null) {
         final int screenHeight = this.parent.getScreenHeight();
         final int height = screenHeight * 85 / 100 / 3;
         // The cell width follows the cover's aspect ratio, clamped to at least 0.5 of the height.
         final double ratio = Math.max(0.5D, (double) bitmap.getWidth() / bitmap.getHeight());
         final int width = (int) (height * ratio);
         view.setLayoutParams(new Gallery.LayoutParams(width, height));
         // The kept thumbnail is smaller than the cell, at 10% of the screen height; a 1200 px
         // screen and a ratio of 1.6 give 120 px high and 192 px wide.
         final int thumbnailHeight = (int) (screenHeight * 0.1F);
         final int thumbnailWidth = (int) (thumbnailHeight * ratio);
         try {
            // The full-size cover is recycled once the scaled copy exists, so only the thumbnail
            // stays referenced.
            final Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);
            ImageCache.getInstance().recycleBitmap(bitmap);
            bitmap = thumbnail;
         } catch (Throwable t) {
            LOG.error("Error while creating gallery item view.", t);
            if (bitmap != null) {
               ImageCache.getInstance().recycleBitmap(bitmap);
            }
            bitmap = null;
         }
         // The view size changes only when a cover was found; otherwise the cell keeps the size it
         // already had.
         holder.image.setViewSize(width, height);
      }
      holder.image.setBitmapItem(bitmap);
      final String name = getItemName(position);
      holder.image.setName(name);
      holder.image.setAlreadyRead(isAlreadyRead(position));
      return view;
   }

   /**
    * Linear search for the first group that contains the id; returns -1 when no group holds it.
    */
   public int getPosition(final long collectionId) {
      final int size = pageCount;
      int result = -1;
      for (int i = 0; i < size; i++) {
         final List<Long> listOfCollectionId = listOfCollection.get(i).getCollectionIds();
         for (Long id : listOfCollectionId) {
            if (id == collectionId) {
               result = i;
               break;
            }
         }
         if (result != -1) {
            break;
         }
      }
      return result;
   }

   public void updateCover(final long comicId, final Bitmap cover) {
      final Comic comic = helper.findComic(comicId);
      if (comic != null) {
         // Stores the cover on the comic's collection, then notifyDataSetChanged makes the Gallery
         // ask for its views again so the new cover appears; an unknown comic id changes nothing.
         helper.updateCollectionCover(context, comic.getCollectionId(), cover, true);
         notifyDataSetChanged();
      }
   }

   public void clear() {
      if (listOfCollection != null) {
         listOfCollection.clear();
      }
      pageCount = 0;
   }

   private static final class CollectionComparator implements Comparator<Collection> {

      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      @Override
      public int compare(final Collection lhs, final Collection rhs) {
         // Case-sensitive natural ordering of names; a null name throws, and refresh catches that.
         return lhs.getName().compareTo(rhs.getName());
      }
   }

   private static final class ComicComparator implements Comparator<Comic> {

      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      @Override
      public int compare(final Comic lhs, final Comic rhs) {
         int result;
         // Reference equality handles the case where both dates are null; two distinct but equal
         // dates still reach compareTo and give 0.
         if (lhs.getLastReadDate() == rhs.getLastReadDate()) {
            result = 0;
         }
         else {
            // A comic without a read date sorts after one that has a date.
            if (lhs.getLastReadDate() == null) {
               result = 1;
            }
            else if (rhs.getLastReadDate() == null) {
               result = -1;
            }
            else {
               // The arguments are swapped to sort in descending order, so the most recent read
               // date comes first.
               result = rhs.getLastReadDate().compareTo(lhs.getLastReadDate());
            }
         }
         return result;
      }
   }
}
