/*
 * Renders one page of a MuPDF document to a JPEG, either into a cache file under cacheRoot, the
 * type folder and the document path, or into memory. Entries built on the same Document share one
 * DocumentWrapper, which is both the lock for document access and the thing close destroys. The
 * path getters pick a file name and scale by target, reuse a cached file when present, and
 * otherwise call extract through a temp file that is renamed on success. extract sizes the bitmap
 * from the page bounds, display size and upscale setting, then retries up to ten times after
 * OutOfMemoryError. On each try it asks the provider for a maximum size and reports the pixel
 * count as a success or a failure.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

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

/**
 * One page of a document opened through MuPDF, rendered to a JPEG in the cache. Subclasses name
 * the cache folder of their document type.
 */
public abstract class DocumentProviderEntry implements ProviderEntry {

	private static final Logger LOG = LoggerBuilder.getLogger(DocumentProviderEntry.class);
	/**
	 * Upper bound on render attempts in one extract call; attempts after the first only happen
	 * after an OutOfMemoryError.
	 */
	private static final int DOCUMENT_EXTRACT_TRY_LIMIT = 10;
	/**
	 * Thumbnail and cover scales are fractions of the display size: a 1080x1920 display gives a
	 * 108x192 thumbnail target and a 367x652 cover target, before the page ratio adjusts them.
	 */
	private static final float DOCUMENT_THUMBNAIL_RATIO = 0.1f;
	private static final float DOCUMENT_COVER_RATIO = 0.34f;
	/**
	 * Page sizes are given in points, 72 to the inch.
	 */
	private static final float POINTS_PER_INCH = 72f;
	/**
	 * Inserted before ".jpg", so "Page 000003.jpg" is cached as "Page 000003_thumb.jpg" or "Page
	 * 000003_cover.jpg".
	 */
	private static final String THUMBNAIL_SUFFIX = "_thumb";
	private static final String COVER_SUFFIX = "_cover";
	private static final String EXTRACTED_FILE_NAME_EXTENSION = ".jpg";
	/**
	 * Joins the scale and upscale prefixes of a normal page name.
	 */
	private static final String CACHE_NAME_ITEM_SEPARATOR = "@";
	public static final String SEPARATOR = File.separator;

	/**
	 * All page entries of a document share one wrapper, so closing one entry closes the document
	 * for all of them, once.
	 */
	private static final Map<Document, DocumentWrapper> WRAPPERS = new WeakHashMap<Document, DocumentWrapper>();

	/**
	 * Chooses the scale, the cached file name and whether rendering limits memory use.
	 */
	private enum ExtractTarget {
		NORMAL,
		COVER,
		THUMBNAIL;
	}

	/**
	 * Asked for maximum bitmap sizes and told the outcome of each render.
	 */
	private final AbstractDocumentProvider provider;
	/**
	 * Document path; used as the parent folder of this page's files in the cache.
	 */
	private final String path;
	/**
	 * Shared with every entry of the same Document. It is locked around each document access and
	 * on close.
	 */
	private final DocumentWrapper core;
	private final int page;
	private final String cacheRoot;

	public DocumentProviderEntry(final AbstractDocumentProvider provider, final String path, final Document document,
			final int page, final String cacheRoot) {
		super();
		this.provider = provider;
		this.path = path;
		this.core = getWrapper(document);
		this.page = page;
		this.cacheRoot = cacheRoot;
	}

	/**
	 * The map lock makes the lookup and the insertion one step, so two entries created together
	 * for one Document still get the same wrapper.
	 */
	private static DocumentWrapper getWrapper(final Document document) {
		synchronized (WRAPPERS) {
			DocumentWrapper wrapper = WRAPPERS.get(document);
			if (wrapper == null) {
				wrapper = new DocumentWrapper(document);
				WRAPPERS.put(document, wrapper);
			}
			return wrapper;
		}
	}

	/**
	 * @return the name of the cache folder of this document type
	 */
	protected abstract String getFolderName();

	/**
	 * Pages are rendered locally, so there is no download to listen to.
	 */
	public void addDownloadListener(final DownloadListener listener) {
	}

	/**
	 * Deletes the page file (under the name the current scale and upscale settings give), the
	 * cover and thumbnail files and their temp files.
	 */
	public void cleanLocalData() {
		// Builds the same directories as extraction, creating them if absent, so the files it
		// deletes are found under the same paths.
		try {
			final File documentCachePath = new File(this.cacheRoot + SEPARATOR + getFolderName());
			if (!documentCachePath.exists()) {
				documentCachePath.mkdirs();
			}
			final String name = getName();
			final String parent = getParent();
			final File directory = new File(documentCachePath, parent);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			// The page name depends on the current scale and upscale settings. A page cached under
			// other settings is not deleted here.
			FileHelper.deleteWithTempFile(new File(directory, normalImageName()));
			// Cover
			FileHelper.deleteWithTempFile(new File(directory, name.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
					COVER_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION)));
			// Thumbnail
			FileHelper.deleteWithTempFile(new File(directory, name.replaceFirst(EXTRACTED_FILE_NAME_EXTENSION,
					THUMBNAIL_SUFFIX + EXTRACTED_FILE_NAME_EXTENSION)));

		} catch (final Throwable ex) {
			LOG.error("Unable to delete local file for entry : " + getName(), ex);
		}
	}

	/**
	 * Destroys the shared document once. Failures are only logged, so close never throws.
	 */
	public void close() {
		// Locking the shared wrapper makes close wait for a render holding the same lock. The
		// isClosed check turns every later close on any entry of the document into a no-op.
		synchronized (this.core) {
			if (!this.core.isClosed()) {
				try {
					this.core.close();
				} catch (final Throwable ex) {
					LOG.error("Unable to close document entry", ex);
				}
				// Removes the map entry for this Document, so getWrapper does not hand out this
				// closed wrapper again.
				synchronized (WRAPPERS) {
					WRAPPERS.remove(this.core.getDocument());
				}
			}
		}
	}

	public void download(final String localPath, final ProgressDialog progressDialog) {
	}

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
	 * Uses the viewer's current scale. An upscale setting that names no UpscaleSmallImage constant
	 * makes valueOf throw, and DEFAULT is used instead.
	 */
	public byte[] getLocalData(final LibraryProgressItem progressDialog) {
		final float scale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
				BitmapScale.DEFAULT.getScale());
		UpscaleSmallImage upscaleSmallImage = null;
		try {
			upscaleSmallImage = UpscaleSmallImage.valueOf(CoreHelper.getStaticStringParameters(
					ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name()));
		} catch (final Exception ex) {
			upscaleSmallImage = UpscaleSmallImage.DEFAULT;
		}
		return render(scale, upscaleSmallImage, false);
	}

	/**
	 * Memory thumbnail at a tenth of the display size, never upscaled, with memory limiting on.
	 */
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progressDialog) {
		return render(DOCUMENT_THUMBNAIL_RATIO, UpscaleSmallImage.NO_UPSCALE, true);
	}

	/** The page rendered to memory, or null when extraction fails. */
	private byte[] render(final float scale, final UpscaleSmallImage upscaleSmallImage, final boolean thumbnail) {
		// Initial capacity only; the stream grows as the JPEG is written.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
		final boolean result = extract(this.provider, this.core, this.path, this.page, baos, scale, upscaleSmallImage,
				thumbnail);
		// A failed extraction yields null rather than the partial bytes.
		final byte[] res = result ? baos.toByteArray() : null;
		try {
			baos.close();
		} catch (final IOException ex) {
			LOG.error("Unable to close document byte array.", ex);
		}
		return res;
	}

	public String getLocalPath() {
		return getLocalPath((LibraryProgressItem) null);
	}

	/**
	 * The progress argument is not used; every overload goes to the same extraction.
	 */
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
	private String getExtractedLocalPath(final ExtractTarget target) {
		String res = null;
		FileOutputStream fos = null;
		try {
			final File documentCachePath = new File(this.cacheRoot + SEPARATOR + getFolderName());
			if (!documentCachePath.exists()) {
				documentCachePath.mkdirs();
			}
			final String parent = getParent();
			final File directory = new File(documentCachePath, parent);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			String fileName = getName();

			// Thumbnail and cover scales are fixed, and the normal scale comes from the viewer
			// settings.
			final float scale = getTargetScale(target);

			UpscaleSmallImage upscaleSmallImage = null;
			try {
				upscaleSmallImage = UpscaleSmallImage.valueOf(CoreHelper.getStaticStringParameters(
						ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name()));
			} catch (final Exception ex) {
				upscaleSmallImage = UpscaleSmallImage.DEFAULT;
			}
			// Only normal pages follow the upscale setting and carry the settings in their name.
			// Covers and thumbnails never upscale and get a suffixed name.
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
			final File extractedFile = new File(directory, fileName);

			boolean result = true;

			// Covers and thumbnails are rendered with memory limiting on, which the provider sees
			// in its sizing and statistics calls.
			final boolean limitMemoryUsage = target == ExtractTarget.COVER || target == ExtractTarget.THUMBNAIL;
			// An existing file is returned without rendering, whatever size it was rendered at.
			if (!FileHelper.exists(extractedFile)) {
				// The render goes to a temp file that is renamed only on success, so a partial JPEG
				// never sits under the final name.
				final File tmpFileName = FileHelper.getTempFileForDownload(extractedFile);
				fos = new FileOutputStream(tmpFileName);
				result = extract(this.provider, this.core, this.path, this.page, fos, scale, upscaleSmallImage,
						limitMemoryUsage);
				// Closed before the rename so the whole JPEG is written. The close in finally is
				// then a no-op.
				fos.close();
				if (result) {
					tmpFileName.renameTo(extractedFile);
				} else {
					tmpFileName.delete();
					// The temp file is deleted and null returned; finally still closes the stream.
					return null;
				}
			}
			res = extractedFile.getAbsolutePath();
		} catch (final Throwable ex) {
			LOG.error("Unable to generate image from document file: " + getPath(), ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException ex) {
					LOG.error("Unable to close document file.", ex);
				}
			}
		}
		return res;
	}

	/**
	 * The name of the cached page: the upscale setting, then the scale when it is not 1, prefixed.
	 */
	private String normalImageName() {
		// With scale 0.5 and an active upscale mode the name becomes "0.5@" + mode + "@Page
		// 000003.jpg". Scale 1.0 with NO_UPSCALE leaves "Page 000003.jpg". Renders at different
		// settings therefore never share a file.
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
		if (scale != 1.0f) {
			fileName = scale + CACHE_NAME_ITEM_SEPARATOR + fileName;
		}
		return fileName;
	}

	private float getTargetScale(final ExtractTarget target) {
		final float scale;
		switch (target) {
			case THUMBNAIL: {
				scale = DOCUMENT_THUMBNAIL_RATIO;
				break;
			}
			case COVER: {
				scale = DOCUMENT_COVER_RATIO;
				break;
			}
			case NORMAL: {
				scale = CoreHelper.getStaticFloatParameters(ChallengerViewer.PROPERTY_CURRENT_SCALE,
						BitmapScale.DEFAULT.getScale());
				break;
			}
			default: {
				scale = 1.0f;
				break;
			}
		}
		return scale;
	}

	public String getName() {
		// Zero padding to six digits makes page 3 "Page 000003.jpg", so names sort in page order
		// up to page 999999.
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
	 * Compares the padded page names, so entries sort by page number.
	 */
	public int compareTo(final ProviderEntry another) {
		return this.getPath().compareToIgnoreCase(another.getPath());
	}

	/**
	 * Static synchronized: only one page of any document renders at a time. It writes a JPEG to
	 * fos and returns false when the document is closed or every attempt fails.
	 */
	private static synchronized boolean extract(final AbstractDocumentProvider provider, final DocumentWrapper core,
			final String path, final int page, final OutputStream fos, final float scale,
			final UpscaleSmallImage upscaleSmallImage, final boolean limitMemoryUsage) {
		boolean result = false;
		Bitmap bmp = null;
		int tryCpt = 0;
		try {
			final WindowManager wm = (WindowManager) ChallengerViewer.getContext().getSystemService(
					Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final int displayWidth = display.getWidth();
			final int displayHeight = display.getHeight();
			final DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			final Rect bounds;
			// The page is loaded only while the wrapper is locked and still open, so close cannot
			// destroy the document mid-read.
			synchronized (core) {
				if (core.isClosed()) {
					return false;
				}
				final Page documentPage = core.getDocument().loadPage(page);
				bounds = documentPage.getBounds();
				documentPage.destroy();
			}

			// The page size in points becomes screen pixels, e.g. 612 pt at 160 dpi gives 1360.
			final float pageWidthInPoints = bounds.x1 - bounds.x0;
			// Points become pixels at the screen dpi: 612 pt at 160 dpi gives 1360. The minimum of
			// 1 keeps the ratio division below from dividing by zero.
			final int pageWidth = Math.max(1, (int) (pageWidthInPoints * metrics.xdpi / POINTS_PER_INCH));
			final int pageHeight = Math.max(1, (int) ((bounds.y1 - bounds.y0) * metrics.ydpi / POINTS_PER_INCH));

			// Set scale
			int targetWidth = (int) (displayWidth * scale);
			int targetHeight = (int) (displayHeight * scale);

			final double pageRatio = pageWidth / (double) pageHeight;

			final boolean needUpscale = pageWidth < targetWidth || pageHeight < targetHeight;
			// LIGHT closes a third of the gap to the target and MEDIUM two thirds. Any other
			// active mode keeps the full target.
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
					default: {
						break;
					}
				}
			} else {
				// No upscale, never exceed the page size
				targetHeight = Math.min(pageHeight, targetHeight);
				targetWidth = Math.min(pageWidth, targetWidth);
			}

			// These sizes carry from one attempt to the next, so each retry starts from the
			// previous attempt's size.
			int currentScaledWidth = targetWidth;
			int currentScaledHeight = targetHeight;

			// loop until succeed or a max number of try
			while (tryCpt < DOCUMENT_EXTRACT_TRY_LIMIT) {
				tryCpt++;

				// Dynamically calc target from previous issue
				if (pageRatio > 1.0) {
					// Landscape, base width
					final double targetRatio = currentScaledWidth / pageRatio;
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
					currentScaledWidth = (int) targetRatio;
					currentScaledHeight = provider.computeMaxHeight(currentScaledWidth, currentScaledHeight,
							limitMemoryUsage);
					currentScaledHeight = BitmapDecoderHelper.computeMaxHeight(pageWidth, pageHeight,
							currentScaledHeight);
					currentScaledWidth = BitmapDecoderHelper.computeWidthSizeFromHeight(pageWidth, pageHeight,
							currentScaledHeight);
				}

				// Computed in long so large sizes cannot overflow int before being reported to the
				// provider.
				final long pixelCount = (long) currentScaledWidth * currentScaledHeight;

				try {
					LOG.info("Extract document page to bitmap for page " + page);
					synchronized (core) {
						if (core.isClosed()) {
							return false;
						}
						// The zoom maps the page width in points onto the bitmap width.
						final Page documentPage = core.getDocument().loadPage(page);
						// The zoom maps the page width in points onto the bitmap width: 1200 px
						// over 600 pt gives 2.0.
						final Pixmap pixmap = documentPage.toPixmap(
								Matrix.Scale(currentScaledWidth / pageWidthInPoints), ColorSpace.DeviceBGR, true);
						documentPage.destroy();
						try {
							// The pixmap starts transparent and JPEG has no alpha: the pixels are laid on white.
							final int[] pixels = pixmap.getPixels();
							for (int i = 0; i < pixels.length; i++) {
								// Each channel gains 255 minus alpha, capped at 255. A fully
								// transparent pixel becomes white, an opaque one keeps its color,
								// and alpha 128 with red 100 gives red 227.
								final int white = 255 - (pixels[i] >>> 24);
								pixels[i] = 0xff000000 | Math.min(255, ((pixels[i] >> 16) & 0xff) + white) << 16
										| Math.min(255, ((pixels[i] >> 8) & 0xff) + white) << 8
										| Math.min(255, (pixels[i] & 0xff) + white);
							}
							// The pixel array now holds opaque colors, so the bitmap keeps no
							// transparency for the JPEG.
							bmp = Bitmap.createBitmap(pixels, pixmap.getWidth(), pixmap.getHeight(),
									Bitmap.Config.ARGB_8888);
						} finally {
							pixmap.destroy();
						}
					}
					if (bmp != null) {
						// Recycle happen in finally block
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					}
					// The successful size is recorded with the provider under the same
					// memory-limiting flag used for sizing.
					if (pixelCount != 0) {
						provider.addSuccess(pixelCount, limitMemoryUsage);
					}
					// Reach end of loop here if we allocated with success
					result = true;
					break;
				} catch (final OutOfMemoryError ex) {
					LOG.error("Error while creating bitmap from document file. try=" + tryCpt + ", target size="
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
			// Any other error ends all attempts, and false is returned.
			LOG.error("Error while extracting image from document : " + path, ex);
			CoreHelper.forceMemoryGc();
		} finally {
			// Runs on every outcome, success included, since the compressed JPEG no longer needs
			// the bitmap.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
		return result;
	}

}
