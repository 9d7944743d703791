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
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Grid adapter for comic groups, with a fast-scroll index by the first letter of each group title.
 * The constructor opens the shared database helper, so callers should call close when done.
 */
public final class LibraryCollectionGridAdapter extends BaseAdapter implements SectionIndexer {
	private static final Logger				LOG				= LoggerBuilder.getLogger(LibraryCollectionGridAdapter.class.getName());
	private final Map<String, Integer> quickAccess = new HashMap<>();
	private String[] quickAccessPosition;
	private LibraryDBHelper dbHelper;
	private final List<ComicGroup> comicGroups;
	private final LayoutInflater inflater;
	private final int coverWidth;
	private final int coverHeight;



	public LibraryCollectionGridAdapter(Context context, List<ComicGroup> collection_comics, int coverW, int coverH) {
		dbHelper = LibraryDBHelper.getInstance();
		dbHelper.open();
		inflater = LayoutInflater.from(context);
		comicGroups = collection_comics;
		coverWidth = coverW;
		coverHeight = coverH;
		generateQuickAccessMap(collection_comics);
	}

	/**
	 * Maps each uppercased first letter to the position of the first group that starts with it,
	 * then sorts the letters into the section array. For example, titles "alpha", "Beta", "apple"
	 * give A→0, B→1 and sections ["A","B"]. A null or empty title still takes a position but adds
	 * no letter. The index is built only here; removing a group rebuilds it, other later changes to
	 * the list do not update it.
	 */
	private void generateQuickAccessMap(List<ComicGroup> comics) {
		quickAccess.clear();
		if (comics != null) {
			int pos = 0;
			for (ComicGroup comicGroup : comics) {
				String name = comicGroup.getTitle();
				if (name != null && name.length() > 0) {
					String firstc = name.substring(0, 1).toUpperCase();
					Integer p = quickAccess.get(firstc);
					// Keep the first position only; later groups with the same letter do not
					// overwrite it.
					if (p == null) {
						quickAccess.put(firstc, pos);
					}
				}
				pos++;
			}
		}
		quickAccessPosition = quickAccess.keySet().toArray(new String[0]);
		if (quickAccessPosition != null) {
			Arrays.sort(quickAccessPosition);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		ComicGroup view_element = comicGroups.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(org.telderia.geek.bdviewer.R.layout.library_grid_row, null);
			viewHolder.cover = (CollectionThumbnailView)view.findViewById(R.id.comic_cover);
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
		if (bd != null && bd.isVisible() == false) {
			Bitmap oldBitmap = bd.getBitmap();
			if (oldBitmap != null) {
				ImageCache.getInstance().recycleBitmap(oldBitmap);
			}
		}

		// Cover management
		boolean inProgress = false;
		viewHolder.cover.setInitialized(inProgress);
		viewHolder.cover.setImageBitmap(null);

		// Clear the background
		viewHolder.cover.setBackgroundResource(0);

		// The task is keyed by title. Once this view is rebound to another group, the older task
		// skips its load or drops its cover.
		viewHolder.cover.setName(view_element.getTitle());
		BitmapWorkerTask task = new BitmapWorkerTask(viewHolder.cover, view_element.getTitle());
		task.executeInUIThread(view_element);
		viewHolder.cover.setComicCount(view_element.getComicCount());
		viewHolder.cover.setReadComicCount(view_element.getReadComicCount());
		viewHolder.cover.setRead(view_element.isAlreadyRead());

		return view;
	}

	/**
	 * Adds each comic to the first group whose collection ids contain the comic's collection. The
	 * search stops at that group, and if the group already holds the comic, the comic is skipped.
	 * Comics whose library or collection cannot be found are skipped too. Lookups use the dbHelper
	 * parameter, not the adapter's own helper.
	 */
	public void updateComicsList(List<Comic> comics, Comparator<ComicItem> comicsort, LibraryDBHelper dbHelper) {
		for (Comic comic : comics) {
			long collId = comic.getCollectionId();
			if (comicGroups != null) {
				// group of the comic's collection, only if it doesn't hold the comic yet
				ComicGroup found = null;
				for (ComicGroup cg : comicGroups) {
					if (cg != null) {
						List<Long> collectionIds = cg.getCollectionIds();
						if (collectionIds != null) {
							if (collectionIds.contains(Long.valueOf(collId))) {
								found = cg.getComicFromComicId(comic.getComicId()) == null ? cg : null;
								break;
							}
						}
					}
				}

				if (found != null) {
					Library l = dbHelper.findLibrary(comic.getLibraryId());
					if (l != null) {
						Collection coll = dbHelper.findCollection(comic.getCollectionId());
						if (coll != null) {
							long id = comic.getComicId();
							int currentPageIndex = comic.getCurrentPageIndex();
							int pageCount = comic.getPageCount();
							Date creationDate = comic.getCreationDate();
							String currentPage = comic.getCurrentPage();
							String firstPage = comic.getFirstPage();
							Date lastReadDate = comic.getLastReadDate();

							if (currentPage == null) {
								// A comic with no current page opens on its first page.
								currentPage = firstPage;
							}

							// The item title is the collection name followed directly by the comic
							// name, with no separator.
							ComicItem newComicFound = new ComicItem(	id, (coll.getName() + comic.getName()), comic.getPath(), currentPage, firstPage,
																									currentPageIndex, pageCount, l.getProviderType(), l.getProviderExtra(), creationDate,
																									lastReadDate, comic.isAlreadyRead(), false);
							found.addComic(newComicFound);
							// Sort again after each addition so the group stays in comicsort
							// order.
							found.sort(comicsort);

						}
					}
				}
			}
		}
	}

	public void close() {
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable e) {
				LOG.error("Error while closing db.", e);
			}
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
		return (comicGroups != null) ? comicGroups.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (comicGroups != null) ? comicGroups.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the sorted first letters of the group titles, used as sections.
	 */
	@Override
	public Object[] getSections() {
		return quickAccessPosition;
	}

	/**
	 * Returns the position of the first group belonging to the given section.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int position = 0;
		// A section index out of range maps to position 0.
		if (sectionIndex >= 0 && sectionIndex < quickAccessPosition.length) {
			String letter = quickAccessPosition[sectionIndex];
			if (letter != null) {
				position = quickAccess.get(letter);
			}
		}
		return position;
	}

	/**
	 * This is used by adapter that extends BaseAdapter and implements
	 * SectionIndexer. Returns section id associated with current list view
	 * position.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (comicGroups != null && position >= 0 && position < comicGroups.size()) {
			ComicGroup cg = comicGroups.get(position);
			if (cg != null) {
				String name = cg.getTitle();
				if (name != null && name.length() > 0) {
					String firstc = name.substring(0, 1).toUpperCase();
					// The binary search depends on quickAccessPosition being sorted, which is done
					// when the index is built.
					int pos = Arrays.binarySearch(quickAccessPosition, firstc);
					return pos;
				}
			}
		}
		// Groups with a null or empty title map to section 0.
		return 0;
	}

	public void removeCollection(long collectionId) {
		if (comicGroups != null) {
			for (Iterator<ComicGroup> iterator = comicGroups.iterator(); iterator.hasNext();) {
				ComicGroup cg = iterator.next();
				if (cg != null) {
					List<Long> collectionIds = cg.getCollectionIds();
					if (collectionIds != null) {
						// Only the first group holding this collection is removed, and its read
						// status is cleared.
						if (collectionIds.contains(collectionId)) {
							iterator.remove();
							// clear all already read
							cg.clearReadStatus();
							generateQuickAccessMap(comicGroups);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Like the methods below, this acts only on the first group whose collection ids contain
	 * collectionId.
	 */
	public void removeComic(long collectionId, long comicId) {
		if (comicGroups != null) {
			for (ComicGroup cg : comicGroups) {
				if (cg != null) {
					List<Long> collectionIds = cg.getCollectionIds();
					if (collectionIds != null) {
						if (collectionIds.contains(collectionId)) {
							cg.removeComic(comicId);
							// clear all already read
							cg.clearReadStatus();
							break;
						}
					}
				}
			}
		}
	}

	public void clearReadStatus(long collectionId) {
		if (comicGroups != null) {
			for (ComicGroup cg : comicGroups) {
				if (cg != null) {
					List<Long> collectionIds = cg.getCollectionIds();
					if (collectionIds != null) {
						if (collectionIds.contains(collectionId)) {
							cg.clearReadStatus();
							break;
						}
					}
				}
			}
		}
	}

	public void setComicRead(long collectionId, long comicId, boolean read) {
		if (comicGroups != null) {
			for (ComicGroup cg : comicGroups) {
				if (cg != null) {
					List<Long> collectionIds = cg.getCollectionIds();
					if (collectionIds != null) {
						if (collectionIds.contains(collectionId)) {
							ComicItem ci = cg.getComicFromComicId(comicId);
							if (ci != null) {
								ci.setAlreadyRead(read);
								// Marking a comic unread also rewinds it to page index 0 and its
								// first page.
								if (!read) {
									ci.setCurrentPageIndex(0);
									ci.setPageToLoad(ci.getFirstPage());
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	public void setRead(long collectionId, boolean read) {
		if (comicGroups != null) {
			for (ComicGroup cg : comicGroups) {
				if (cg != null) {
					List<Long> collectionIds = cg.getCollectionIds();
					if (collectionIds != null) {
						if (collectionIds.contains(collectionId)) {
							cg.setAlreadyRead(read);
							break;
						}
					}
				}
			}
		}
	}

	private static final class ViewHolder {
		private CollectionThumbnailView cover;
	}

	/**
	 * The actual AsyncTask that will asynchronously load the cover.
	 */
	private final class BitmapWorkerTask extends SafeAsyncTask<ComicGroup, Void, Bitmap> {
		private final WeakReference<CollectionThumbnailView> imageViewReference;
		private final String identifier;

		public BitmapWorkerTask(CollectionThumbnailView imageView, String id) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<>(imageView);
			identifier = id;
		}

		/**
		 * Loads the cover in background, if the view still shows this group.
		 */
		@Override
		protected Bitmap doInBackground(ComicGroup... params) {

			boolean cancel = true;
			WeakReference<CollectionThumbnailView> vr = imageViewReference;
			if (vr != null) {
				CollectionThumbnailView v = vr.get();
				if (v != null) {
					// Load only while the view is alive and still named for this group. Otherwise
					// return null without reading the database.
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
				WeakReference<CollectionThumbnailView> vr = imageViewReference;
				if (vr != null) {
					CollectionThumbnailView v = vr.get();

					// The view is updated and animated only if it still shows this group, even
					// when no cover was loaded.
					if (v != null && identifier.equals(v.getName())) {
						if (value != null) {
							v.setImageBitmap(value);
							// clear the background
							v.setBackgroundResource(0);
						}
						// both to refresh even if nothing is displayed
						v.setInitialized(true);
						v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in));
					}

				}
			}

		}
	}

}
