package org.telderia.geek.bdviewer.provider.djvu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DjvuProviderEntry implements ProviderEntry {

	private static final Logger LOG = LoggerBuilder.getLogger(DjvuProviderEntry.class);
	private static final String DJVU_FOLDER = "Djvu";
	/**
	 * Maximum number of render attempts in extract; each OutOfMemoryError uses up one.
	 */
	private static final int DJVU_EXTRACT_TRY_LIMIT = 10;
	/**
	 * Fractions of the display size used for thumbnails and covers; neither target is ever
	 * upscaled.
	 */
	private static final float DJVU_THUMBNAIL_RATIO = 0.1f;
	private static final float DJVU_COVER_RATIO = 0.34f;
	private static final String THUMBNAIL_SUFFIX = "_thumb";
	private static final String COVER_SUFFIX = "_cover";
	private static final String EXTRACTED_FILE_NAME_EXTENSION = ".jpg";
	/**
	 * Joins the scale and upscale prefixes to normal page cache names, e.g. a scale of 1.5 with no
	 * upscale gives "1.5@Page 000003.jpg".
	 */
	private static final String CACHE_NAME_ITEM_SEPARATOR = "@";
	public static final String SEPARATOR = File.separator;

	/**
	 * Selects which rendering getExtractedLocalPath produces and caches: the page at the user's
	 * settings, or a fixed-size cover or thumbnail.
	 */
	private enum ExtractTarget {
		NORMAL,
		COVER,
		THUMBNAIL;
	}

	private final DjvuProvider provider;
	private final String path;
	/**
	 * Every use in extract is synchronized on this object and skipped once it reports closed;
	 * close() destroys it.
	 */
	private final Djvu core;
	private final int page;
	/**
	 * Base directory; the Djvu folder and one subfolder per document path are created beneath it
	 * on demand.
	 */
	private final String cacheRoot;

	public DjvuProviderEntry(final DjvuProvider provider, final String path, final Djvu core,
			final int page, final String cacheRoot) {
		super();
		this.provider = provider;
		this.path = path;
		this.core = core;
		this.page = page;
		this.cacheRoot = cacheRoot;
	}

	/**
	 * Pages are rendered locally, so the download hooks here and below do nothing.
	 */
	public void addDownloadListener(final DownloadListener listener) {
	}

	/**
	 * Deletes the page file (under the name the current scale and upscale settings give), the
	 * cover and thumbnail files and their temp files.
	 */
	public void cleanLocalData() {
		try {
			final File djvuCachePath = new File(this.cacheRoot + SEPARATOR + DJVU_FOLDER);
			if (!djvuCachePath.exists()) {
				djvuCachePath.mkdirs();
			}
			final String name = getName();
			final String parent = getParent();
			final File directory = new File(djvuCachePath, parent);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			final File fileName = new File(directory, normalImageName());
			final File tmpFileName = FileHelper.getTempFileForDownload(fileName);
			if (fileName.exists()) {
				fileName.delete();
			}
			if (tmpFileName.exists()) {
				tmpFileName.delete();
			}

			// Cover
			final String coverName = name.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
					COVER_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION);
			// The cover name is the page name with "_cover" inserted before ".jpg", e.g. "Page
			// 000003.jpg" becomes "Page 000003_cover.jpg"; replaceFirst takes a regex, and the
			// first match is the extension.
			final File coverFileName = new File(directory, coverName);
			final File coverTmpFileName = FileHelper.getTempFileForDownload(coverFileName);
			if (coverFileName.exists()) {
				coverFileName.delete();
			}
			if (coverTmpFileName.exists()) {
				coverTmpFileName.delete();
			}

			// Thumbnail
			final String thumbName = name.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
					THUMBNAIL_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION);
			final File thumbFileName = new File(directory, thumbName);
			final File thumbTmpFileName = FileHelper.getTempFileForDownload(thumbFileName);
			if (thumbFileName.exists()) {
				thumbFileName.delete();
			}
			if (thumbTmpFileName.exists()) {
				thumbTmpFileName.delete();
			}

		} catch (final Throwable ex) {
			// Any failure is only logged, so a partial cleanup never throws to the caller.
			LOG.error("Unable to delete local file for entry : " + getName(), ex);
		}
	}

	public void close() {
		// A null or already closed core is left alone; errors from destroy are logged and
		// swallowed.
		if (this.core != null && !this.core.isClosed()) {
			try {
				this.core.destroy();
			} catch (final Throwable ex) {
				LOG.error("Unable to close djvu entry", ex);
			}
		}
	}

	public void download(final String localPath, final ProgressDialog progressDialog) {
	}

	/**
	 * The cache key is the page name, scoped by getCacheModule to the document path.
	 */
	public String getCacheId() {
		return getName();
	}

	public String getCacheModule() {
		return getParent();
	}

	public String getId() {
		return getName();
	}

	/**
	 * Renders in memory at the user's scale and upscale setting, with no memory limiting and no
	 * disk cache; returns JPEG bytes, or null when extract fails.
	 */
	public byte[] getLocalData(final LibraryProgressItem progressDialog) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
		boolean result = true;
		final float scale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
				BitmapScale.DEFAULT.getScale());
		UpscaleSmallImage upscaleSmallImage = null;
		try {
			// An unknown stored name makes valueOf throw, which falls back to DEFAULT.
			upscaleSmallImage = UpscaleSmallImage.valueOf(CoreHelper.getStaticStringParameters(
					ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name()));
		} catch (final Exception ex) {
			upscaleSmallImage = UpscaleSmallImage.DEFAULT;
		}
		result = extract(this.provider, this.core, this.path, this.page, baos, scale, upscaleSmallImage, false);
		byte[] res;
		if (!result) {
			res = null;
		} else {
			res = baos.toByteArray();
		}
		try {
			baos.close();
		} catch (final IOException ex) {
			LOG.error("Unable to close djvu byte array.", ex);
		}
		return res;
	}

	/**
	 * Thumbnail bytes at a tenth of the display size, never upscaled, with the provider's
	 * memory-limited sizing.
	 */
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progressDialog) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
		boolean result = true;
		result = extract(this.provider, this.core, this.path, this.page, baos, DJVU_THUMBNAIL_RATIO,
				UpscaleSmallImage.NO_UPSCALE, true);
		byte[] res;
		if (!result) {
			res = null;
		} else {
			res = baos.toByteArray();
		}
		try {
			baos.close();
		} catch (final IOException ex) {
			LOG.error("Unable to close djvu byte array.", ex);
		}
		return res;
	}

	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload for the null argument.
		return getLocalPath((LibraryProgressItem) null);
	}

	public String getLocalPath(final ProgressDialog progressDialog) {
		return getExtractedLocalPath(ExtractTarget.NORMAL);
	}

	public String getLocalPath(final LibraryProgressItem progressDialog) {
		return getExtractedLocalPath(ExtractTarget.NORMAL);
	}

	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	public String getLocalPathForThumbnail(final LibraryProgressItem progressDialog) {
		return getExtractedLocalPath(ExtractTarget.THUMBNAIL);
	}

	public String getLocalPathForCover() {
		return getLocalPathForCover(null);
	}

	public String getLocalPathForCover(final LibraryProgressItem progressDialog) {
		return getExtractedLocalPath(ExtractTarget.COVER);
	}

	/**
	 * Returns the absolute path of the cached JPEG, extracting it first if absent. Returns null
	 * when an exception is thrown or the extraction fails.
	 */
	public String getExtractedLocalPath(final ExtractTarget target) {
		// Stays null when an exception is thrown or extraction fails, and that null is the failure
		// signal to callers.
		String res = null;
		FileOutputStream fos = null;
		try {
			final File djvuCachePath = new File(this.cacheRoot + SEPARATOR + DJVU_FOLDER);
			if (!djvuCachePath.exists()) {
				djvuCachePath.mkdirs();
			}
			final String parent = getParent();
			final File directory = new File(djvuCachePath, parent);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			// Base name such as "Page 000003.jpg", renamed below according to the target.
			String fileName = getName();

			final float scale = getTargetScale(target);

			UpscaleSmallImage upscaleSmallImage = null;
			try {
				upscaleSmallImage = UpscaleSmallImage.valueOf(CoreHelper.getStaticStringParameters(
						ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name()));
			} catch (final Exception ex) {
				upscaleSmallImage = UpscaleSmallImage.DEFAULT;
			}
			// Covers and thumbnails force NO_UPSCALE and get fixed suffixed names, so their files
			// do not depend on user settings.
			switch (target) {
				case NORMAL: {
					fileName = normalImageName();
					break;
				}
				case THUMBNAIL: {
					upscaleSmallImage = UpscaleSmallImage.NO_UPSCALE;
					fileName = fileName.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
							THUMBNAIL_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION);
					break;
				}
				case COVER: {
					upscaleSmallImage = UpscaleSmallImage.NO_UPSCALE;
					fileName = fileName.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
							COVER_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION);
					break;
				}
			}
			File extractedFile = new File(directory, fileName);

			boolean result = true;

			// Covers and thumbnails ask the provider for memory-limited sizes.
			final boolean limitMemoryUsage = target == ExtractTarget.COVER || target == ExtractTarget.THUMBNAIL;
			// An existing file is reused without rendering again, so the name must encode every
			// setting that changes the output, which normalImageName does for normal pages.
			if (!FileHelper.exists(extractedFile)) {
				// Rendering goes to a temp file that is renamed only on success, so a partial
				// image never appears under the final name.
				final File tmpFileName = FileHelper.getTempFileForDownload(extractedFile);
				fos = new FileOutputStream(tmpFileName);
				result = extract(this.provider, this.core, this.path, this.page, fos, scale, upscaleSmallImage,
						limitMemoryUsage);
				// Closed before the rename; the second close in finally is harmless.
				fos.close();
				if (result) {
					tmpFileName.renameTo(extractedFile);
				} else {
					tmpFileName.delete();
					// With the file set to null, res stays null and the caller sees failure.
					extractedFile = null;
				}
			}
			if (extractedFile != null) {
				res = extractedFile.getAbsolutePath();
			}
		} catch (final Throwable ex) {
			LOG.error("Unable to generate image from djvu file: " + getPath(), ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException ex) {
					LOG.error("Unable to close djvu file.", ex);
				}
			}
		}
		return res;
	}

	/**
	 * The name of the cached page: the upscale setting, then the scale when it is not 1, prefixed.
	 */
	private String normalImageName() {
		// Example: scale 1.5 with NO_UPSCALE gives "1.5@Page 000003.jpg"; scale 1.0 with
		// NO_UPSCALE gives the plain name.
		String fileName = getName();
		final float scale = getTargetScale(ExtractTarget.NORMAL);
		UpscaleSmallImage upscaleSmallImage;
		try {
			upscaleSmallImage = UpscaleSmallImage.valueOf(CoreHelper.getStaticStringParameters(
					ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name()));
		} catch (final Exception ex) {
			upscaleSmallImage = UpscaleSmallImage.DEFAULT;
		}
		if (upscaleSmallImage != UpscaleSmallImage.NO_UPSCALE) {
			fileName = upscaleSmallImage + CACHE_NAME_ITEM_SEPARATOR + fileName;
		}
		// Exact float comparison: only a stored scale of exactly 1.0 omits the prefix.
		if (scale != 1.0f) {
			fileName = scale + CACHE_NAME_ITEM_SEPARATOR + fileName;
		}
		return fileName;
	}

	private float getTargetScale(final ExtractTarget target) {
		final float scale;
		switch (target) {
			case THUMBNAIL: {
				scale = DJVU_THUMBNAIL_RATIO;
				break;
			}
			case COVER: {
				scale = DJVU_COVER_RATIO;
				break;
			}
			case NORMAL: {
				scale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
						BitmapScale.DEFAULT.getScale());
				break;
			}
			// Covers no current constant; it keeps the switch total for the final local.
			default: {
				scale = 1.0f;
				break;
			}
		}
		return scale;
	}

	public String getName() {
		// Zero-padded to six digits, e.g. page 3 gives "Page 000003.jpg", so compareTo sorts pages
		// numerically up to 999999.
		return String.format("Page %06d", this.page) + EXTRACTED_FILE_NAME_EXTENSION;
	}

	public String getParent() {
		return this.path;
	}

	public String getPath() {
		return getName();
	}

	public String getPrettyPath() {
		return getPath();
	}

	public long getSize() {
		// unknown
		return 0l;
	}

	public boolean isFile() {
		return true;
	}

	public boolean isFolder() {
		return false;
	}

	public boolean isLocal() {
		return true;
	}

	public boolean isStream() {
		return false;
	}

	public void notifyDownloadProgress(final int triggerUpdate, final int currentTotalSize) {
	}

	public void removeDownloadListener(final DownloadListener listener) {
	}

	/**
	 * Orders entries by page name without regard to case.
	 */
	public int compareTo(final ProviderEntry another) {
		return this.getPath().compareToIgnoreCase(another.getPath());
	}

	/**
	 * Static synchronized, so only one extraction runs at a time across all entries, bounding peak
	 * bitmap memory.
	 */
	private static synchronized boolean extract(final DjvuProvider provider, final Djvu core, final String path,
			final int page, final OutputStream fos, final float scale, final UpscaleSmallImage upscaleSmallImage,
			final boolean limitMemoryUsage) {
		boolean result = false;
		Bitmap bmp = null;
		// Always true; the loop ends on the break after success or when the try limit is reached.
		final boolean loop = true;
		int tryCpt = 0;
		try {
			final WindowManager wm = (WindowManager) ChallengerViewer.getContext().getSystemService(
					Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final int displayWidth = display.getWidth();
			final int displayHeight = display.getHeight();

			final PageInfo info;
			// Page info is read under the core lock and abandoned if another thread has closed the
			// core.
			synchronized (core) {
				if (core.isClosed()) {
					return false;
				}
				info = core.getPageInfo(page);
			}

			final int pageWidth = info.width;
			final int pageHeight = info.height;

			// Set scale
			int targetWidth = (int) (displayWidth * scale);
			// Target is a fraction of the display, e.g. a 1080x1920 display at 0.1 gives 108x192.
			int targetHeight = (int) (displayHeight * scale);

			// A ratio above 1 means landscape, and sizing is then driven by width.
			final double pageRatio = pageWidth / (double) pageHeight;

			// True when the page is smaller than the target in either dimension.
			final boolean needUpscale = pageWidth < targetWidth || pageHeight < targetHeight;
			// LIGHT_UPSCALE closes a third of the gap and MEDIUM_UPSCALE two thirds, e.g. page
			// width 600 and target 1200 give 800 or 1000; an active mode missing from the switch
			// keeps the full target.
			if (upscaleSmallImage.isActive() && needUpscale) {
				switch (upscaleSmallImage) {
					case LIGHT_UPSCALE: {
						if (pageWidth < targetWidth) {
							targetWidth = pageWidth + (targetWidth - pageWidth) / 3;
						}
						if (pageHeight < targetHeight) {
							targetHeight = pageHeight + (targetHeight - pageHeight) / 3;
						}
						break;
					}
					case MEDIUM_UPSCALE: {
						if (pageWidth < targetWidth) {
							targetWidth = pageWidth + (targetWidth - pageWidth) * 2 / 3;
						}
						if (pageHeight < targetHeight) {
							targetHeight = pageHeight + (targetHeight - pageHeight) * 2 / 3;
						}
						break;
					}
				}
			} else {
				// No upscale, never exceed the page size
				targetHeight = Math.min(pageHeight, targetHeight);
				targetWidth = Math.min(pageWidth, targetWidth);
			}

			// Starting size; each try reshapes it to the page's aspect ratio and applies the caps.
			int currentScaledWidth = targetWidth;
			int currentScaledHeight = targetHeight;

			// loop until succeed ot a max number of try
			while (tryCpt < DJVU_EXTRACT_TRY_LIMIT && loop) {
				tryCpt++;

				// Dynamically calc target from previous issue
				if (pageRatio > 1.0) {
					// Landscape, base width
					final double targetRatio = currentScaledWidth / pageRatio;
					// Height comes from width over ratio, e.g. width 800 and ratio 1.6 give 500;
					// the width is then capped by the provider and by BitmapDecoderHelper against
					// the page, and the height is recomputed from it.
					currentScaledHeight = (int) targetRatio;
					currentScaledWidth = provider.computeMaxWidth(currentScaledWidth, currentScaledHeight,
							limitMemoryUsage);
					currentScaledWidth = BitmapDecoderHelper.computeMaxWidth(pageWidth, pageHeight,
							currentScaledWidth);
					currentScaledHeight = BitmapDecoderHelper.computeHeightSizeFromWidth(pageWidth, pageHeight,
							currentScaledWidth);

				} else {
					// Portrait, base height
					final double targetRatio = currentScaledHeight * pageRatio;
					// Portrait mirror: width comes from height times ratio, e.g. height 1000 and
					// ratio 0.7 give 700, then the height is capped and the width recomputed.
					currentScaledWidth = (int) targetRatio;
					currentScaledHeight = provider.computeMaxHeight(currentScaledWidth, currentScaledHeight,
							limitMemoryUsage);
					currentScaledHeight = BitmapDecoderHelper.computeMaxHeight(pageWidth, pageHeight,
							currentScaledHeight);
					currentScaledWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(pageWidth, pageHeight,
							currentScaledHeight);
				}

				// Computed as a long so that large sizes cannot overflow int before being reported
				// to the provider.
				final long pixelCount = (long) currentScaledWidth * currentScaledHeight;

				try {
					LOG.info("Extract djvu page to bitmap for page " + page);
					// Allocation a Bitmap
					bmp = Bitmap.createBitmap(currentScaledWidth, currentScaledHeight, Bitmap.Config.ARGB_8888);
					synchronized (core) {
						if (core.isClosed()) {
							return false;
						}

						// The zoom is the rendered width over the page width, so the whole page is
						// drawn from the bitmap's origin.
						core.renderPage(page, bmp, (float) currentScaledWidth / pageWidth, 0, 0,
								currentScaledWidth, currentScaledHeight);
					}
					if (bmp != null) {
						// Recycle happen in finally block
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					}
					if (pixelCount != 0) {
						// Records a successful pixel count so the provider's later size caps can
						// take it into account.
						provider.addSuccess(pixelCount, limitMemoryUsage);
					}
					// Reach end of loop here if we allocated with success
					result = true;
					break;
				} catch (final OutOfMemoryError ex) {
					// On failure, the pixel count is reported, the bitmap is freed and GC is
					// forced, so the next try starts with memory released.
					LOG.error("Error while creating bitmap from djvu file. try=" + tryCpt + ", target size="
							+ currentScaledWidth + "x" + currentScaledHeight, ex);
					if (pixelCount != 0) {
						provider.addFail(pixelCount, limitMemoryUsage);
					}
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}
					// Force GC before the next try
					CoreHelper.forceMemoryGc();
				}
			}
		} catch (final Throwable ex) {
			LOG.error("Error while extracting image from djvu : " + path, ex);
			CoreHelper.forceMemoryGc();
		} finally {
			// Recycling here frees the pixels on every exit path, including the early returns for
			// a closed core.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
		// False when the core was closed, every try ran out of memory, or another error was
		// thrown.
		return result;
	}

}
