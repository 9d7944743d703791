/*
 * Renders one PDF page to a JPEG, either as a cached file under baseDir/Pdf/<directoryName>/ or as
 * an in-memory byte array. extractImage picks the scale and upscale mode for a target (normal,
 * cover or thumbnail) and builds a file name that encodes them. It renders only when that cached
 * file is unavailable, writing to a temp file and then renaming it. renderPage is static and
 * synchronized, so renders from all entries run one at a time. It sizes the bitmap from the page
 * size, the screen density, the display size and the upscale mode, and retries up to ten times
 * after OutOfMemoryError. deleteLocalFiles removes the cached variants, and close releases the
 * Pdf.
 */
package org.telderia.geek.bdviewer.provider.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.util.BitmapScaler;
import org.telderia.geek.bdviewer.util.log.Logger;
import org.telderia.geek.bdviewer.util.log.LoggerFactory;
import org.telderia.geek.bdviewer.util.PrefUtils;
import org.telderia.geek.bdviewer.gui.option.UpscaleMode;
import org.telderia.geek.bdviewer.gui.option.DisplaySettings;
import org.telderia.geek.bdviewer.library.gui.progress.ProgressListener;
import org.telderia.geek.bdviewer.provider.TempFiles;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class PdfProviderEntry implements ProviderEntry {

	private final static Logger logger = LoggerFactory.getLogger(PdfProviderEntry.class.getName());

	public final static String separator = File.separator;

	private PdfProvider provider;

	private String baseDir;

	private String directoryName;

	private final Pdf pdf;

	/**
	 * Zero-padded into the file name and passed unchanged to pdf.getPageSize and pdf.render.
	 */
	private int pageNumber;

	public PdfProviderEntry(PdfProvider provider, String directoryName, Pdf pdf, int pageNumber, String baseDir) {
		super();
		this.provider = provider;
		this.directoryName = directoryName;
		this.pdf = pdf;
		this.pageNumber = pageNumber;
		this.baseDir = baseDir;
	}

	/**
	 * Names are "Page %06d.jpg", so the padding makes case-insensitive text order match page
	 * order.
	 */
	public int compareName(ProviderEntry entry) {
		return getFileName().compareToIgnoreCase(entry.getName());
	}

	@Override
	public String getName() {
		return getFileName();
	}

	@Override
	public String getPath(ProgressDialog dialog) {
		return getImagePath();
	}

	@Override
	public String getCoverPath(ProgressListener progressListener) {
		return extractImage(ExtractTarget.COVER);
	}

	private enum ExtractTarget {
		NORMAL, COVER, THUMBNAIL
	};

	/**
	 * Returns true only when a bitmap was created, rendered and compressed into out. It returns
	 * false after ten OutOfMemoryError retries or any other throwable; the bitmap is recycled in
	 * every case.
	 */
	private static final synchronized boolean renderPage(PdfProvider provider, Pdf pdf, String pdfFileName, int page,
			OutputStream out, float percent, UpscaleMode upscaleMode, boolean fast) {
		Bitmap bmp = null;
		boolean renderDone = false;
		try {
			Display display = ((WindowManager) ChallengerViewer.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int dw = display.getWidth();
			int dh = display.getHeight();

			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			float xdpi = dm.xdpi;
			float ydpi = dm.ydpi;

			PointF pagePdfSize = pdf.getPageSize(page);
			// PDF page sizes are in points (1/72 inch), so multiplying by dpi/72 gives pixels at
			// the screen's density: 595 pt at 320 xdpi gives 595*320/72 = 2644 px.
			int pw = (int) (pagePdfSize.x * xdpi / 72);
			int ph = (int) (pagePdfSize.y * ydpi / 72);
			// Target box is the display size times percent: 1080x1920 at 0.34 gives 367x652.
			int w = (int) (dw * percent);
			int h = (int) (dh * percent);
			double ratio = pw / ((double) ph);
			// True when the page is smaller than the target box in either direction.
			boolean widthDontHold = pw < w || ph < h;

			if (upscaleMode.isUpscaling() && widthDontHold) {
				// Light and medium upscale only cover a third or two thirds of the gap;
				// other modes keep the full target size.
				switch (upscaleMode) {
				case LIGHT_UPSCALE:
					if (pw < w) {
						// Example: pw=600, w=1200 gives 600/3+600 = 800; medium upscale below
						// would give 600*2/3+600 = 1000.
						w = (w - pw) / 3 + pw;
					}
					if (ph < h) {
						h = (h - ph) / 3 + ph;
					}
					break;
				case MEDIUM_UPSCALE:
					if (pw < w) {
						w = (w - pw) * 2 / 3 + pw;
					}
					if (ph < h) {
						h = (h - ph) * 2 / 3 + ph;
					}
					break;
				default:
					break;
				}
			} else {
				// Without upscaling, or when the page already fills the box, each side is capped
				// at the page's own pixel size, so the page is not enlarged.
				w = Math.min(pw, w);
				h = Math.min(ph, h);
			}

			boolean continueBitmapCreation = true;
			int bitmapCreationStep = 0;
			// Each pass starts from the previous w and h, and after a failure the provider has
			// been given the failed area before its limits are asked again.
			while (bitmapCreationStep < 10 && continueBitmapCreation) {
				++bitmapCreationStep;
				try {
					if (ratio > 1) {
						// Wide bitmap
						int targetHeight = (int) (w / ratio);

						w = provider.limitWidth(w, targetHeight, fast);
						w = BitmapScaler.adjustWidth(pw, ph, w);
						h = BitmapScaler.heightForWidth(pw, ph, w);
					} else {
						// Tall bitmap ou square one
						int targetWidth = (int) (h * ratio);

						h = provider.limitHeight(targetWidth, h, fast);
						h = BitmapScaler.adjustHeight(pw, ph, h);
						w = BitmapScaler.widthForHeight(pw, ph, h);
					}

					// ARGB_8888 takes 4 bytes per pixel, so 2000x3000 needs about 24 MB; this
					// allocation is the usual source of the OutOfMemoryError caught below.
					bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					pdf.render(bmp, page, w, h, w, h);
					if (bmp != null) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					// The area is reported to the provider with the fast flag, so cover and
					// thumbnail renders are reported apart from full pages.
					long dimension = w * h;
					if (dimension != 0) {
						provider.onRenderSuccess(dimension, fast);
					}
					renderDone = true;
					continueBitmapCreation = false;
				} catch (OutOfMemoryError e) {
					// The failed area is reported, the bitmap is recycled and memory is freed
					// before the next try. After the tenth failure the loop ends with renderDone
					// still false.
					continueBitmapCreation = true;
					logger.error("Error while creating bitmap from pdf file." + " try=" + bitmapCreationStep + ", target size="
							+ w + "x" + h, e);
					long dimension = w * h;
					if (dimension != 0) {
						provider.onRenderFailure(dimension, fast);
					}
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}
					PrefUtils.freeMemory();
				}
			}
		} catch (Throwable e) {
			// Any error other than OutOfMemoryError inside the loop aborts without a retry.
			logger.error("Error while extracting image from pdf : " + pdfFileName, e);
			PrefUtils.freeMemory();
		} finally {
			// Runs on success too, since the JPEG has already been written to out.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
		return renderDone;
	}

	/**
	 * Returns the absolute path of the cached JPEG, or null when rendering, renaming or any file
	 * step fails.
	 */
	public String extractImage(ExtractTarget target) {
		FileOutputStream out = null;
		try {
			// Layout is baseDir/Pdf/<directoryName>/<image name>.
			File pdfDir = new File(baseDir + separator + "Pdf");
			if (!pdfDir.exists()) {
				pdfDir.mkdirs();
			}
			String bookDirString = getParentName();
			File bookDir = new File(pdfDir, bookDirString);
			if (!bookDir.exists()) {
				bookDir.mkdirs();
			}
			String imageName = getFileName();
			float percent = scaleFor(target);

			UpscaleMode upscaleMode = null;
			switch (target) {
			case NORMAL:
				String upscaleModeName = PrefUtils.getString(ChallengerViewer.UPSCALE_PREF_KEY, UpscaleMode.DEFAULT.name());
				try {
					// An unknown stored name throws here and falls back to DEFAULT.
					upscaleMode = UpscaleMode.valueOf(upscaleModeName);
				} catch (Exception ex) {
					upscaleMode = UpscaleMode.DEFAULT;
				}
				if (upscaleMode != UpscaleMode.NO_UPSCALE) {
					imageName = upscaleMode + "@" + imageName;
				}
				if (percent != 1f) {
					// Prefixes keep images made with different settings apart: NO_UPSCALE at
					// percent 0.5 for page 7 gives "0.5@Page 000007.jpg".
					imageName = percent + "@" + imageName;
				}
				break;
			case COVER:
				upscaleMode = UpscaleMode.NO_UPSCALE;
				// replaceFirst takes a regex, but in "Page 000007.jpg" the only match is the
				// suffix, giving "Page 000007_cover.jpg".
				imageName = imageName.replaceFirst(".jpg", "_cover.jpg");
				break;
			case THUMBNAIL:
				upscaleMode = UpscaleMode.NO_UPSCALE;
				imageName = imageName.replaceFirst(".jpg", "_thumb.jpg");
				break;
			}
			File imageFile = new File(bookDir, imageName);
			// Covers and thumbnails pass fast=true to the provider's size limits and reports.
			boolean fast = target == ExtractTarget.COVER || target == ExtractTarget.THUMBNAIL;
			// A partially written image exists only under the temp name until renameTo succeeds.
			if (!TempFiles.isAvailable(imageFile)) {
				File tmpImageFile = TempFiles.getTempFile(imageFile);
				out = new FileOutputStream(tmpImageFile);
				boolean ok = renderPage(provider, pdf, directoryName, pageNumber, out, percent, upscaleMode, fast);
				// Closing before the rename flushes the JPEG; setting out to null stops the
				// finally block from closing it again.
				out.close();
				out = null;
				// When rendering or renaming fails, the temp file is removed and null is returned.
				if (!ok || !tmpImageFile.renameTo(imageFile)) {
					tmpImageFile.delete();
					return null;
				}
			}
			return imageFile.getAbsolutePath();
		} catch (Throwable e) {
			logger.error("Unable to generate image from pdf file: " + getName(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error("Unable to close pdf file.", e);
				}
			}
		}
		return null;
	}

	@Override
	public void copyTo(String path, ProgressDialog progressDialog) {
		// Not use in a Pdf entry
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public byte[] getImageBytes(ProgressListener progressListener) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
		// Uses the same scale and upscale preferences as the NORMAL target, but nothing is cached
		// on disk.
		float percent = PrefUtils.getFloat(ChallengerViewer.SCALE_PREF_KEY, DisplaySettings.DEFAULT.getValue());
		String upscaleModeName = PrefUtils.getString(ChallengerViewer.UPSCALE_PREF_KEY, UpscaleMode.DEFAULT.name());
		UpscaleMode upscaleMode;
		try {
			upscaleMode = UpscaleMode.valueOf(upscaleModeName);
		} catch (Exception ex) {
			upscaleMode = UpscaleMode.DEFAULT;
		}
		boolean ok = renderPage(provider, pdf, directoryName, pageNumber, out, percent, upscaleMode, false);
		byte[] bytes = null;
		if (out != null) {
			// Bytes are returned only on success; a failed render yields null even if out holds
			// partial data.
			if (ok) {
				bytes = out.toByteArray();
			}

			try {
				out.close();
			} catch (IOException e) {
				logger.error("Unable to close pdf byte array.", e);
			}
		}

		return bytes;
	}

	@Override
	public String getTitle() {
		return getFileName();
	}

	@Override
	public byte[] getThumbnailBytes(ProgressListener progressListener) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
		// Fixed 10% of the display, no upscale, fast flag: the same settings extractImage uses for
		// THUMBNAIL.
		boolean ok = renderPage(provider, pdf, directoryName, pageNumber, out, 0.1f, UpscaleMode.NO_UPSCALE, true);
		byte[] bytes = null;
		if (out != null) {
			if (ok) {
				bytes = out.toByteArray();
			}

			try {
				out.close();
			} catch (IOException e) {
				logger.error("Unable to close pdf byte array.", e);
			}
		}
		return bytes;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException if another is not a ProviderEntry.
		return compareName((ProviderEntry) another);
	}

	@Override
	public String getFileName() {
		// Page 42 gives "Page 000042.jpg".
		return String.format("Page %06d", pageNumber) + ".jpg";
	}

	public String getThumbnail(ProgressListener progressListener) {
		return extractImage(ExtractTarget.THUMBNAIL);
	}

	@Override
	public String getParentName() {
		return directoryName;
	}

	public String getNormal(ProgressListener progressListener) {
		return extractImage(ExtractTarget.NORMAL);
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isImage() {
		return true;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public String getImagePath() {
		return getNormal(null);
	}

	@Override
	public String getThumbnailPath() {
		return getThumbnail(null);
	}

	@Override
	public void deleteLocalFiles() {
		try {
			// Builds the same directories as extractImage, so the paths below match the cached
			// files.
			File bookDir = new File(baseDir + separator + "Pdf");
			if (!bookDir.exists()) {
				bookDir.mkdirs();
			}
			String pdfName = getParentName();
			File pdfDir = new File(bookDir, pdfName);
			if (!pdfDir.exists()) {
				pdfDir.mkdirs();
			}
			// The normal name is rebuilt from the current preferences, so only the variant
			// matching the present scale and upscale settings is deleted.
			String name = normalImageName();
			File f = new File(pdfDir, name);
			File tmp = TempFiles.getTempFile(f);

			if (f.exists()) {
				f.delete();
			}
			if (tmp.exists()) {
				tmp.delete();
			}

			name = getFileName().replaceFirst(".jpg", "_cover.jpg");
			f = new File(pdfDir, name);
			tmp = TempFiles.getTempFile(f);

			if (f.exists()) {
				f.delete();
			}
			if (tmp.exists()) {
				tmp.delete();
			}

			name = getFileName().replaceFirst(".jpg", "_thumb.jpg");
			f = new File(pdfDir, name);
			tmp = TempFiles.getTempFile(f);

			if (f.exists()) {
				f.delete();
			}
			if (tmp.exists()) {
				tmp.delete();
			}
		} catch (Throwable th) {
			logger.error("Unable to delete local file for entry : " + getFileName(), th);
		}
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public String getContainerName() {
		return getParentName();
	}

	@Override
	public String getEntryName() {
		return getFileName();
	}

	/**
	 * Cover renders at 34% and thumbnail at 10% of the display; NORMAL reads the user's scale
	 * preference.
	 */
	private float scaleFor(ExtractTarget target) {
		switch (target) {
		case NORMAL:
			float percent = PrefUtils.getFloat(ChallengerViewer.SCALE_PREF_KEY, DisplaySettings.DEFAULT.getValue());
			return percent;
		case COVER:
			return 0.34f;
		case THUMBNAIL:
			return 0.1f;
		}
		return 1.0f;
	}

	/**
	 * Must stay in step with the NORMAL naming in extractImage, or deleteLocalFiles will miss the
	 * cached file.
	 */
	private String normalImageName() {
		String imageName = getFileName();
		float percent = scaleFor(ExtractTarget.NORMAL);
		UpscaleMode upscaleMode;
		try {
			upscaleMode = UpscaleMode.valueOf(PrefUtils.getString(ChallengerViewer.UPSCALE_PREF_KEY, UpscaleMode.DEFAULT.name()));
		} catch (Exception ex) {
			upscaleMode = UpscaleMode.DEFAULT;
		}
		if (upscaleMode != UpscaleMode.NO_UPSCALE) {
			imageName = upscaleMode + "@" + imageName;
		}
		if (percent != 1f) {
			imageName = percent + "@" + imageName;
		}
		return imageName;
	}

	@Override
	public void close() {
		// Closes only an open Pdf and logs any failure instead of throwing it.
		if (pdf != null && pdf.isOpen()) {
			try {
				pdf.close();
			} catch (Throwable th) {
				logger.error("Unable to close pdf entry", th);
			}
		}
	}
}
