package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Adapter used to manage comic preview gallery.
 * 
 */
public final class GalleryLibraryComicAdapter extends BaseAdapter {

	/**
	 * A 2:3 width-to-height frame is used for thumbnails before their cover is known.
	 */
	private static final double DEFAUT_GALLERY_RATIO = 0.6666666666666666;

	private static final Logger LOG = LoggerBuilder.getLogger(GalleryLibraryComicAdapter.class.getName());

	private final Context context;
	private final ChallengerImageView parent;
	private final LayoutInflater inflater;

	private int pageCount;
	private String currentComicPath;
	private String currentProviderType;
	/**
	 * -1 means no collection matched the last comic path.
	 */
	private long currentLibraryId = -1;
	private long currentComicId;
	private List<Long> currentCollectionIds;
	private List<Comic> listOfComics;
	final private LibraryDBHelper helper;

	/**
	 * Build the adapter.
	 * 
	 * @param context
	 *            the context
	 * @param helper
	 *            the library helper
	 * @param parent
	 *            the parent view
	 */
	public GalleryLibraryComicAdapter(Context context, LibraryDBHelper helper, ChallengerImageView parent) {
		this.context = context;
		this.parent = parent;
		this.helper = helper;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Method used to refresh the content of this adapter with the last comic
	 * path and provider type received.
	 */
	public void refresh() {
		if ((this.currentComicPath != null) && (this.currentProviderType != null)) {
			refresh(this.currentComicPath, this.currentProviderType);
		}
	}

	/**
	 * Refresh the comics list of this adapter with the specified comic path and
	 * provider type.
	 * 
	 * @param comicPath
	 *            the current comic path
	 * @param providerType
	 *            the provider type
	 */
	public void refresh(String comicPath, String providerType) {
		// Stored before the lookup so refresh() can repeat it even when no collection is found.
		this.currentComicPath = comicPath;
		this.currentProviderType = providerType;
		Collection collection = this.helper.getCollectionFromComicPath(comicPath, providerType);
		if (collection != null) {
			List<Long> collectionIds = collection.getCollectionIds();
			long libraryId = collection.getLibraryId();
			// Each collection id reloads the list. After the loop, the list, the count and the
			// current comic id reflect the last id. The comic id keeps its previous value when
			// findComic returns null.
			for (Long tmpCollectionId : collectionIds) {
				this.listOfComics = this.helper.listOfComic(tmpCollectionId.longValue());
				try {
					// If sorting throws, the list is reloaded and shown in database order.
					Collections.sort(this.listOfComics);
				} catch (Exception ex) {
					LOG.error("Error while sorting comics.", ex);
					this.listOfComics = this.helper.listOfComic(tmpCollectionId.longValue());
				}
				Comic comic = this.helper.findComic(comicPath, tmpCollectionId.longValue());
				if (comic != null) {
					this.currentComicId = comic.getComicId();
				}
				// pageCount, not the list size, bounds getCount and every position check.
				this.pageCount = this.listOfComics.size();
			}
			this.currentCollectionIds = collectionIds;
			this.currentLibraryId = libraryId;
		} else {
			this.currentCollectionIds = null;
			this.currentLibraryId = -1;
			this.pageCount = 0;
		}
	}

	/**
	 * <p>
	 * Returns the data associated with the specified position in the data set.
	 * </p>
	 * 
	 */
	@Override
	public Object getItem(int paramInt) {
		// Out-of-range or empty positions give null. The bitmap returned is handed to the view,
		// which recycles it when replaced.
		Bitmap bmp = null;
		int count = getCount();
		if ((count > 0) && (paramInt >= 0) && (paramInt < count)) {
			Comic comic = this.listOfComics.get(paramInt);
			long comicId = comic.getComicId();
			bmp = this.helper.findComicCover(comicId);
		}
		return bmp;
	}

	/**
	 * <p>
	 * Returns the id of the comic associated with the specified position in
	 * the data set.
	 * </p>
	 * 
	 */
	@Override
	public long getItemId(int paramInt) {
		long id = -1;
		int count = getCount();
		if ((count > 0) && (paramInt >= 0) && (paramInt < count)) {
			Comic comic = this.listOfComics.get(paramInt);
			id = comic.getComicId();
		}
		return id;
	}

	/**
	 * <p>
	 * Returns the name of the comic associated with the specified position in
	 * the data set.
	 * </p>
	 * 
	 */
	public String getItemName(int paramInt) {
		String name = null;
		int count = getCount();
		if ((count > 0) && (paramInt >= 0) && (paramInt < count)) {
			Comic cmb = this.listOfComics.get(paramInt);
			name = cmb.getName();
		}
		return name;
	}

	/**
	 * <p>
	 * Returns whether the comic associated with the specified position in the
	 * data set has already been read.
	 * </p>
	 * 
	 */
	public boolean isRead(int paramInt) {
		boolean isRead = false;
		int count = getCount();
		if ((count > 0) && (paramInt >= 0) && (paramInt < count)) {
			Comic cmb = this.listOfComics.get(paramInt);
			isRead = cmb.isAlreadyRead();
		}
		return isRead;
	}

	/**
	 * <p>
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * </p>
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.goto_comic_thumbnail, null);
			holder = new ViewHolder();
			holder.image = (GalleryLibraryComicView) convertView.findViewById(R.id.goto_comic_thumbnail);
			holder.image.setBorder(this.parent.getBorder());
			holder.image.setPaint(this.parent.getPaint());

			// On préfère basé sur la hauteur car elle ne change pas (ou n'est
			// pas sensée changée contrairement à la largeur)
			int viewHeight = this.parent.getScreenHeight();
			// 85% of the screen height split by three. Example: 1920 gives 1632 / 3 = 544 high and
			// 362 wide.
			int maskHeight = ((viewHeight * 85) / 100) / 3;
			int maskWidth = (int) (maskHeight * DEFAUT_GALLERY_RATIO);

			convertView.setLayoutParams(new Gallery.LayoutParams(maskWidth, maskHeight));
			holder.image.setViewSize(maskWidth, maskHeight);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A previous drawable is recycled only when it is not visible.
		BitmapDrawable oldDrawable = (BitmapDrawable) holder.image.getDrawable();

		// La ligne qui suit ne doit en théorie jamais arrivée du fait que cette
		// image ne peut pas être affiché à l'écran
		// contrairement à l'image de la page
		if ((null != oldDrawable) && (!oldDrawable.isVisible())) {
			Bitmap bitmap = oldDrawable.getBitmap();
			if (null != bitmap) {
				ImageCache.getInstance().recycleBitmap(bitmap);
			}
		}

		// Chargement de l'image
		Bitmap bmp = (Bitmap) getItem(position);
		if (bmp != null) {
			int viewHeight = this.parent.getScreenHeight();
			int maskHeight = ((viewHeight * 85) / 100) / 3;

			double imageRatio = bmp.getWidth() / (double) bmp.getHeight();

			 // The frame takes the cover's own ratio, but never narrower than 1:2. Example: 544
			 // high with a 600x1500 cover (0.4) gives 0.5, so 272 wide.
			 if(imageRatio < 0.5d) {
				 imageRatio = 0.5;
			 }

			int maskWidth = (int) (maskHeight * imageRatio);
			convertView.setLayoutParams(new Gallery.LayoutParams(maskWidth, maskHeight));

			// L'image de base est trop grande, on la réduit et on la cache !
			int newWidth = (int) (viewHeight * 0.10f);
			int newHeight = (int) (newWidth * imageRatio);

			Bitmap newBmp = null;
			try {
				Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, newHeight, newWidth, true);
				// The original goes back to the cache once scaled. On failure it is returned too,
				// and newBmp stays null, so the view shows its grey box.
				ImageCache.getInstance().recycleBitmap(bmp);
				newBmp = scaledBmp;
			} catch (Throwable ex) {
				LOG.error("Error while creating gallery item view.", ex);
				if (bmp != null) {
					ImageCache.getInstance().recycleBitmap(bmp);
				}
			}

			// The size must be set before the bitmap, because setBitmapItem computes its scale
			// from it.
			holder.image.setViewSize(maskWidth, maskHeight);
			holder.image.setBitmapItem(newBmp);
		} else {
			holder.image.setBitmapItem(bmp);
		}

		// Name and read state are set on every call, because a reused view still holds the
		// previous position's values.
		holder.image.setName(getItemName(position));
		holder.image.setRead(isRead(position));

		return convertView;
	}

	/**
	 * Returns the position of the selected comic.
	 * 
	 * @param id
	 *            the id of the comic
	 * @return the position of the selected comic in this collection
	 */
	public int getPosition(long id) {
		// Linear scan bounded by pageCount; -1 when the id is not listed.
		int selectedIndex = -1;
		for (int i = 0; i < this.pageCount; i++) {
			if (this.listOfComics.get(i).getComicId() == id) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * Update the cover of the comic selected in the list.
	 * 
	 * @param newCover
	 *            the new cover to set
	 */
	public void updateCover(Bitmap newCover) {
		// The cover is written for currentComicId, then the gallery redraws so getView reloads
		// covers.
		this.helper.updateComicCover(this.context, this.currentComicId, newCover, true);
		notifyDataSetChanged();
	}

	/**
	 * Clears this adapter.
	 */
	public void clear() {
		if (this.listOfComics != null) {
			this.listOfComics.clear();
		}
		this.pageCount = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.pageCount;
	}

	/**
	 * Returns the current collection ids.
	 * 
	 * @return the current collection ids
	 */
	public List<Long> getCurrentCollectionIds() {
		return this.currentCollectionIds;
	}

	/**
	 * Returns the current comic id.
	 * 
	 * @return the current comic id
	 */
	public long getCurrentComicId() {
		return this.currentComicId;
	}

	/**
	 * Returns the current library id.
	 * 
	 * @return the current library id
	 */
	public long getCurrentLibraryId() {
		return this.currentLibraryId;
	}

	/**
	 * Hold a single gallery view instance.
	 */
	private static final class ViewHolder {
		private GalleryLibraryComicView image;
	}
}
