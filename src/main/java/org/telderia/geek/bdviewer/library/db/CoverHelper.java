/*
 * Turns a separate cover file entry into a small JPEG thumbnail for the library. The thumbnail is
 * sized like in Comic.getCover: a third of the shorter screen side high and 1.5 times that wide.
 * It is encoded with Comic's buffer size and cover quality. A non-null entry always has its local
 * data cleaned and is closed before returning.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public class CoverHelper {

	private static final Logger LOG = LoggerBuilder.getLogger(CoverHelper.class.getName());

	/**
	 * Returns null when coverProvider is null, when decoding yields no bitmap, or when a Throwable
	 * is logged. Ebook entries go through BookFileManager. Other entries are decoded from their
	 * local path, without the image file check that Comic.getCover applies.
	 */
	public static byte[] getCoverFromCoverFile(Provider provider, final Context context, ProviderEntry coverProvider,
					LibraryProgressItem libraryProgressItem) {
		byte[] result = null;
		try {
			Bitmap cover = null;
			if (coverProvider != null) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// For example, a 1080x1920 screen gives maxSize 1080, imageHeight 360 and
				// imageWidth 540.
				int maxSize = Math.min(display.getWidth(), display.getHeight());
				int imageHeight = maxSize / 3;
				int imageWidth = (imageHeight * 3) / 2;

				// Fichier cover
				if (BookFileManager.isSupported(coverProvider)) {
					// cas particulier du fichier ebook
					Bitmap cov = BookFileManager.getCover(coverProvider);
					cover = BitmapDecoderHelper.decode(cov, imageHeight, imageWidth, 1, FittingType.FIT_TO_SCREEN,
									BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL, null);
					ImageCache.getInstance().recycleBitmap(cov);
				} else {
					String localPathForCover = coverProvider.getLocalPathForCover(libraryProgressItem);
					cover = BitmapDecoderHelper.decode(localPathForCover, imageHeight, imageWidth, 1,
									FittingType.FIT_TO_SCREEN, BorderCropping.NO, RotateDoublePages.NO,
									ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, null);
				}
			}
			if (cover != null) {
				// from bitmap to JPEG bytes
				ByteArrayOutputStream stream = new ByteArrayOutputStream(Comic.BITMAP_COMPRESSION_BUFFER_SIZE);
				cover.compress(Bitmap.CompressFormat.JPEG, Comic.COVER_COMPRESSION_QUALITY, stream);
				result = stream.toByteArray();
				ImageCache.getInstance().recycleBitmap(cover);
			}
		} catch (Throwable t) {
			LOG.error("Unable to extract cover for comic : " + coverProvider.getPath() + " using cover file", t);
		} finally {
			// The entry is cleaned and closed here even when decoding failed, so the caller hands
			// it over and should not use it after this call.
			if (coverProvider != null) {
				coverProvider.cleanLocalData();
				coverProvider.close();
			}
		}
		return result;
	}

}
