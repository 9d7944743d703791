/*
 * Supplies thumbnails of the current book's pages to an Android Gallery, taking page count,
 * thumbnails, border, paint and screen height from the ChallengerImageView passed in. getView
 * inflates a GalleryImageView when it gets no view to reuse, keeps it in a ViewHolder set as the
 * view's tag, and sets up its page numbering from the BitmapDirectory. On every call it then sizes
 * the cell from the item's aspect ratio and hands over the DrawableItem. setReadIndex must be
 * called before views are built, because the read index is only copied into a cell when that cell
 * is inflated.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;

public final class GalleryBitmapAdapter extends BaseAdapter {

   /**
    * Default width-to-height ratio of a cell, two thirds, used for new cells and for virtual
    * items.
    */
   private static final double DEFAUT_GALLERY_RATIO = 0.666666666666666667;

   private final ChallengerImageView parent;

   private final LayoutInflater inflater;
   
   /**
    * Read position handed to each newly inflated GalleryImageView for its already-read overlay.
    */
   private int readIndex;

   public void clear() {
   }

   public GalleryBitmapAdapter(final Context context, final ChallengerImageView parent) {
      this.parent = parent;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.Adapter#getCount()
    */
   @Override
   public int getCount() {
      return parent.getPageCount();
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.Adapter#getItem(int)
    */
   @Override
   public Object getItem(final int position) {
      Object result = null;
      final int count = getCount();
      // Out-of-range positions, and any position when there are no pages, yield null without
      // querying the parent.
      if (count > 0 && position >= 0 && position < count) {
         result = this.parent.getMini(position);
      }
      return result;
   }

   /**
    * Returns the full-size bitmap for a position when the parent has one and otherwise falls back
    * to the mini thumbnail from getItem; the result is null only if both are missing or the
    * position is out of range.
    */
   public Object getCoverItem(final int position) {
      Object result = null;
      final int count = getCount();
      if (count > 0 && position >= 0 && position < count) {
         result = this.parent.getBitmap(position, true);
      }
      if (result == null) {
         result = getItem(position);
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
      return position;
   }

   @Override
   public View getView(final int position, final View inputView, final ViewGroup parent) {
      final ViewHolder holder;
      View view = inputView;
      if (view == null) {
         view = inflater.inflate(R.layout.goto_page_thumbnail, null);
         holder = new ViewHolder();
         holder.image = (GalleryImageView) view.findViewById(R.id.goto_page_thumbnail);
         holder.image.setBorder(this.parent.getBorder());
         final BitmapDirectory bitmapDirectory = this.parent.getBitmapPerPage().getBitmapDirectory();
         // The gallery position is translated through the BitmapDirectory into the page index used
         // for the label, while the raw position is kept separately as the index.
         final int page = bitmapDirectory.getIndexForPage(position);
         final int pageCount = bitmapDirectory .getFileCount();
         holder.image.setIndex(position);
         holder.image.setPage(page);
         holder.image.setPageCount(pageCount);
         holder.image.setReadIndex(readIndex);
         holder.image.setPaint(this.parent.getPaint());
         final float bitmapPerPage = bitmapDirectory.getBitmapPerPage(position);
         holder.image.setPagePerRow(bitmapPerPage);
         // Cell height is 85% of the screen height split into three rows; a 1200 px screen gives
         // 1200*85/100/3 = 340 px high and (int)(340*0.667) = 226 px wide.
         final int height = this.parent.getScreenHeight() * 85 / 100 / 3;
         final int width = (int) (height * DEFAUT_GALLERY_RATIO);
         view.setLayoutParams(new Gallery.LayoutParams(width, height));
         holder.image.setViewSize(width, height);
         view.setTag(holder);
      }
      else {
         holder = (ViewHolder) view.getTag();
      }
      final DrawableItem bitmap = (DrawableItem) getItem(position);
      if (bitmap != null) {
         final int height = this.parent.getScreenHeight() * 85 / 100 / 3;
         double ratio;
         if (!bitmap.isVirtual()) {
            final int width = (int) (height * DEFAUT_GALLERY_RATIO);
            // Real items keep their own aspect ratio, clamped to at least 0.5 so tall images stay
            // at least half as wide as they are high; a 1600x1000 image gives 1.6, so the width is
            // 340*1.6 = 544.
            ratio = Math.max(0.5D, (double) bitmap.getWidth(width, height, ScrollingOrientation.HORIZONTAL) / bitmap.getHeight(width, height, ScrollingOrientation.HORIZONTAL));
         }
         else {
            ratio = DEFAUT_GALLERY_RATIO;
         }
         final int width = (int) (height * ratio);
         view.setLayoutParams(new Gallery.LayoutParams(width, height));
         // setViewSize has to run before setDrawableItem, because the image view builds its
         // scaling matrix from the size it holds at that moment.
         holder.image.setViewSize(width, height);
         // Virtual items get the default size but no drawable, so the view paints its empty
         // placeholder.
         if (!bitmap.isVirtual()) {
            holder.image.setDrawableItem(bitmap);
         }
         else {
            holder.image.setDrawableItem(null);
         }
      }
      else {
         holder.image.setDrawableItem(null);
      }
      return view;
   }

   private static final class ViewHolder {

      private GalleryImageView image;
   }

   public void setReadIndex(int readIndex) {
      this.readIndex = readIndex;
   }
}
