package org.telderia.geek.bdviewer.gui.thumbnail;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Makes the thumbnail of a page.
 */
public interface ThumbNailGenerator {

	/**
	 * Makes the thumbnail of the page held by a provider entry.
	 *
	 * @param isPageNumber
	 *            true to read the entry's local file, false to read its data.
	 */
	DrawableItem getThumbNail(int pageIndex, ProviderEntry providerEntry, int targetHeight, int targetWidth,
			float deltaMin, FittingType fittingType, BorderCropping borderCropping,
			RotateDoublePages rotateDoublePages, boolean isPageNumber, BitmapSizeStat stat);

	/**
	 * Makes the thumbnail of an already decoded page.
	 */
	DrawableItem getThumbNail(int pageIndex, Bitmap originalBitmap, int targetHeight, int targetWidth,
			float deltaMin, FittingType fittingType, BorderCropping borderCropping,
			RotateDoublePages rotateDoublePages, BitmapSizeStat stat);
}
