package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Adapter for displaying grid of the comics.
 */
public final class LibraryComicGridAdapter extends BaseAdapter implements
		SectionIndexer {

	private static final Logger LOG = LoggerBuilder
			.getLogger(LibraryComicGridAdapter.class.getName());

	private final LayoutInflater inflater;

	private LibraryDBHelper dbHelper;

	private final List<ComicItem> comics;

	private final int coverWidth;

	private final int coverHeight;

	/**
	 * Maps the upper-cased first letter of a title to the position of the first comic with that
	 * letter; titles "asterix", "Blake", "Babar" give A to 0 and B to 1.
	 */
	private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

	/**
	 * Section labels are the keys of quickAccess in sorted order, and an index into this array is
	 * the SectionIndexer section index.
	 */
	private String[] quickAccessPosition;

	/**
	 * Default Constructor.
	 * 
	 * @param ctx
	 *            The context in which the grid is displayed
	 * @param comicsList
	 *            The list of comic that will be displayed
	 * @param coverWidth
	 *            The cover width
	 * @param coverHeight
	 *            The cover height
	 */
	public LibraryComicGridAdapter(final Context ctx,
			final List<ComicItem> comicsList, final int coverWidth, final int coverHeight) {
		// Opens the shared database helper, which stays open until close() is called, with
		// finalize only as a late fallback.
		this.dbHelper = LibraryDBHelper.getInstance();
		this.dbHelper.open();
		this.inflater = LayoutInflater.from(ctx);
		this.comics = comicsList;
		this.coverWidth = coverWidth;
		this.coverHeight = coverHeight;
		this.generateQuickAccessMap(comicsList);
	}

	/**
	 * A null list leaves the map empty and the sections array has length zero.
	 */
	private void generateQuickAccessMap(final List<ComicItem> comicsList) {
		if (comicsList != null) {
			int pos = 0;
			String title;
			for (ComicItem item : comicsList) {
				title = item.getTitle();
				if (title != null && title.length() > 0) {
					title = title.substring(0, 1).toUpperCase();
					// Only the first comic for each letter is recorded.
					if (this.quickAccess.get(title) == null) {
						this.quickAccess.put(title, pos);
					}
				}
				// Advanced for every item, including those with a null or empty title, so it
				// always equals the list index.
				pos++;
			}
		}
		this.quickAccessPosition = this.quickAccess.keySet().toArray(
				new String[0]);
		if (this.quickAccessPosition != null) {
			// Sorting is required for the binarySearch in getSectionForPosition.
			Arrays.sort(this.quickAccessPosition);
		}
	}

	private static final class ViewHolder {
		private ComicThumbnailView cover;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final ViewHolder holder;
		final View newView;

		// The code inside this 'if' block is run only for views that
		// have not been converted yet.
		if (convertView == null) {
			holder = new ViewHolder();
			newView = this.inflater.inflate(R.layout.library_comic_grid_row,
					null);
			holder.cover = (ComicThumbnailView) newView
					.findViewById(R.id.comic_cover);
			holder.cover.setViewSize(this.coverWidth, this.coverHeight);
			holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(
					this.coverWidth, this.coverHeight));
			holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
			newView.setTag(holder);
		} else {
			newView = convertView;
			holder = (ViewHolder) newView.getTag();
		}
		// Try to recycle bitmap if convertView is being use
		final BitmapDrawable drawable = (BitmapDrawable) holder.cover
				.getDrawable();
		// The old bitmap goes back to the image cache only when its drawable reports not visible.
		if ((drawable != null) && !drawable.isVisible()) {
			final Bitmap previous = drawable.getBitmap();
			if (previous != null) {
				ImageCache.getInstance().recycleBitmap(previous);
			}
		}
		final ComicItem item = this.comics.get(position);
		// Cleared before loading so a reused view never shows the previous comic's cover or state.
		holder.cover.setInitialized(false);
		holder.cover.setImageBitmap(null);
		holder.cover.setBackgroundResource(0);
		// The title is the task's identifier, so once this view is reused for another title the
		// stale task neither loads nor sets a cover. Comics sharing a title both pass this check.
		holder.cover.setName(item.getTitle());
		new BitmapWorkerTask(holder.cover, item.getTitle())
				.executeInUIThread(item);
		holder.cover.setRead(item.isAlreadyRead());
		holder.cover.setBookmark(item.isBookmarked());
		holder.cover.setPagePercentDescription(item.getPagePercentDescription());
		return newView;
	}

	/**
	 * Call when the grid will not be use anymore close database connection and
	 * close all opened ressources associated with this grid.
	 */
	public void close() {
		// Errors are logged rather than thrown, and the helper is nulled so a second call does
		// nothing.
		if (this.dbHelper != null) {
			try {
				this.dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while closing db.", t);
			}
			this.dbHelper = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	@Override
	public int getCount() {
		return this.comics != null ? this.comics.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return this.comics != null ? this.comics.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		// Ids are list positions, so they shift after removeComic.
		return position;
	}

	/****************************/
	/* SectionIndexer Interface */
	/****************************/

	@Override
	public int getPositionForSection(final int sectionIndex) {
		// An out-of-range section index gives position 0.
		int result = 0;
		if (sectionIndex >= 0 && sectionIndex < this.quickAccessPosition.length) {
			final String section = this.quickAccessPosition[sectionIndex];
			if (section != null) {
				result = this.quickAccess.get(section).intValue();
			}
		}
		return result;
	}

	@Override
	public int getSectionForPosition(final int position) {
		int result = 0;
		if (this.comics != null && position >= 0 && position < comics.size()) {
			final ComicItem item = this.comics.get(position);
			if (item != null) {
				final String title = item.getTitle();
				// Comics without a title are reported in section 0.
				if (title != null && title.length() > 0) {
					result = Arrays.binarySearch(this.quickAccessPosition,
							title.substring(0, 1).toUpperCase());
				}
			}
		}
		return result;
	}

	@Override
	public Object[] getSections() {
		return this.quickAccessPosition;
	}

	/**
	 * Remove a comic with the given id.
	 * @param id the comic id to search for
	 */
	public void removeComic(final long id) {
		// Removes only the first matching comic and rebuilds the sections, but does not notify
		// observers.
		if (this.comics != null) {
			final Iterator<ComicItem> it = this.comics.iterator();
			ComicItem item;
			while (it.hasNext()) {
				item = it.next();
				if (item != null && item.getComicId() == id) {
					it.remove();
					this.quickAccess.clear();
					this.generateQuickAccessMap(this.comics);
					break;
				}
			}
		}
	}

	/**
	 * Set the given comic as read or unread.
	 * @param id the comic id to search for
	 * @param read new value
	 */
	public void setRead(final long id, final boolean read) {
		if (this.comics != null) {
			final Iterator<ComicItem> it = this.comics.iterator();
			ComicItem item;
			while (it.hasNext()) {
				item = it.next();
				if (item != null && item.getComicId() == id) {
					item.setAlreadyRead(read);
					// Reinitialise current page
					if (!read) {
						item.setCurrentPageIndex(0);
						item.setPageToLoad(item.getFirstPage());
					}
					break;
				}
			}
		}
	}

	/**
	 * The worker class which is responsible to load library cover.
	 */
	private final class BitmapWorkerTask extends SafeAsyncTask<ComicItem, Void, Bitmap> {

		private final WeakReference<ComicThumbnailView> imageViewReference;

		private final String identifier;

		/**
		 * Constructor of the class.
		 * @param imageView the cover image
		 * @param id an identifier for this task
		 */
		public BitmapWorkerTask(final ComicThumbnailView imageView, final String id) {
			super();
			this.imageViewReference = new WeakReference<ComicThumbnailView>(imageView);
			this.identifier = id;
		}

		@Override
		protected Bitmap doInBackground(final ComicItem... params) {
			ComicThumbnailView thumb;
			if (this.imageViewReference != null) {
				thumb = this.imageViewReference.get();
				// Skips the database load when the view now shows another title.
				if (thumb != null && TextUtils.equals(this.identifier, thumb.getName())) {
					return params[0].getCover(dbHelper);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			ComicThumbnailView thumb;
			if (this.imageViewReference != null) {
				thumb = this.imageViewReference.get();
				// Checked again on the UI thread because the view may have been reused during the
				// load.
				if (thumb != null && TextUtils.equals(this.identifier, thumb.getName())) {
					if (result != null) {
						thumb.setImageBitmap(result);
						thumb.setBackgroundResource(0);
					}
					// Marked initialized and faded in even when no cover was found.
					thumb.setInitialized(true);
					final Animation anim = AnimationUtils.loadAnimation(
							thumb.getContext(), android.R.anim.fade_in);
					thumb.startAnimation(anim);
				}
			}
		}

	}
}
