package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Grid adapter for bookmarked comics. The constructor opens the shared database helper, so callers
 * should call close when the adapter is no longer used.
 */
public final class LibraryBookmarkGridAdapter extends BaseAdapter {
	private static final Logger				LOG				= LoggerBuilder.getLogger(LibraryBookmarkGridAdapter.class.getName());
	private LibraryDBHelper dbHelper;
	private final List<BookmarkItem> bookmarks;
	private final LayoutInflater inflater;
	private final int coverWidth;
	private final int coverHeight;



	public LibraryBookmarkGridAdapter(Context context, List<BookmarkItem> bookmarkComics, int coverW, int coverH) {
		dbHelper = LibraryDBHelper.getInstance();
		dbHelper.open();
		inflater = LayoutInflater.from(context);
		bookmarks = bookmarkComics;
		coverWidth = coverW;
		coverHeight = coverH;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(org.telderia.geek.bdviewer.R.layout.library_comic_grid_row, null);
			viewHolder.cover = (ComicThumbnailView)view.findViewById(R.id.comic_cover);
			viewHolder.cover.setViewSize(coverWidth, coverHeight);
			viewHolder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
			viewHolder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}

		// Recycle the old bitmap because I know I will not use it again, only if
		// there is a bitmap and user don't see it anymore
		BitmapDrawable bd = (BitmapDrawable)viewHolder.cover.getDrawable();
		// Only a drawable that is no longer visible goes back to the cache, so a cover still on
		// screen is never recycled.
		if (bd != null && bd.isVisible() == false) {
			Bitmap oldBitmap = bd.getBitmap();
			if (oldBitmap != null) {
				ImageCache.getInstance().recycleBitmap(oldBitmap);
			}
		}

		// Cover management
		final BookmarkItem view_element = bookmarks.get(position);
		boolean inProgress = false;
		// Reset the reused cell so it does not keep showing the previous item's cover while the
		// new one loads.
		viewHolder.cover.setInitialized(inProgress);
		viewHolder.cover.setImageBitmap(null);

		// Clear the background
		viewHolder.cover.setBackgroundResource(0);

		// The task is keyed by title. If this view is later rebound to another title, the older
		// task skips its load or drops its bitmap.
		viewHolder.cover.setName(view_element.getTitle());
		BitmapWorkerTask task = new BitmapWorkerTask(viewHolder.cover, view_element.getTitle());
		task.executeInUIThread(view_element);

		return view;
	}

	private static final class ViewHolder {
		private ComicThumbnailView cover;
	}

	public void close() {
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable e) {
				LOG.error("Error while closing db.", e);
			}
			// Nulling the helper makes close run only once, so the later call from finalize does
			// nothing.
			dbHelper = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// try to close the db in case it's not done
		close();
		super.finalize();
	}

	@Override
	public int getCount() {
		return (bookmarks != null) ? bookmarks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (bookmarks != null) ? bookmarks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change whenever the list changes.
		return position;
	}

	/**
	 * The actual AsyncTask that will asynchronously load the cover.
	 */
	private final class BitmapWorkerTask extends SafeAsyncTask<BookmarkItem, Void, Bitmap> {
		private final WeakReference<ComicThumbnailView> imageViewReference;
		private final String identifier;

		public BitmapWorkerTask(ComicThumbnailView imageView, String id) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<>(imageView);
			identifier = id;
		}

		/**
		 * Loads the cover in background, if the view still shows this item.
		 */
		@Override
		protected Bitmap doInBackground(BookmarkItem... params) {

			boolean cancel = true;
			WeakReference<ComicThumbnailView> vr = imageViewReference;
			if (vr != null) {
				ComicThumbnailView v = vr.get();
				if (v != null) {
					// Load only if the view is still alive and still named for this item.
					// Otherwise return null without reading the database.
					if (identifier.equals(v.getName())) {
						cancel = false;
					}
				}
			}
			return (!cancel) ? params[0].getCover(dbHelper) : null;
		}

		/**
		 * Once the cover is loaded, update the thumbnail view
		 */
		@Override
		protected void onPostExecute(Bitmap value) {
			if (imageViewReference != null) {
				WeakReference<ComicThumbnailView> vr = imageViewReference;
				if (vr != null) {
					ComicThumbnailView v = vr.get();

					if (value != null && v != null && identifier.equals(v.getName())) {
						v.setImageBitmap(value);
						// clear the background
						v.setBackgroundResource(0);
					}

					// both to refresh even if nothing is displayed
					if (v != null && identifier.equals(v.getName())) {
						// This runs only for a live view still showing this title, even when no
						// bitmap was loaded.
						v.setInitialized(true);
						v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in));
					}

				}
			}

		}
	}

}
