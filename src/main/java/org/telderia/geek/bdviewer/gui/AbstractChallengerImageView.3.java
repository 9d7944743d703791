package org.telderia.geek.bdviewer.gui;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Base view that draws and pages through comic images.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener,
		LibraryDBListener, ChallengerImageView {

	/** Logger. */
	protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

	/**
	 * Holds the index given at construction, so a background save writes that value even if the
	 * page changes before it runs.
	 */
	private final class UpdateIndexInPreferenceTask implements Runnable {
		/** Temporary page index. */
		private final int tempPageIndex;

		/**
		 * Constructor.
		 * 
		 * @param newPageIndex
		 *            New page index.
		 */
		UpdateIndexInPreferenceTask(final int newPageIndex) {
			super();
			tempPageIndex = newPageIndex;
		}

		public void run() {
			saveIndexInPreference(tempPageIndex);
		}
	}

	/** Shared preference. */
	protected final SharedPreferences preference;

	/** Listener of page events. */
	private PageListener pageListener = null;

	/**
	 * Fire last page event.
	 */
	protected void fireLastPageEvent() {
		// With a non-hierarchical provider, the event fires only when an archive name or file id
		// is stored. Otherwise it fires only when no temporary file id is stored. pageListener is
		// dereferenced without a null check here and in the three methods below.
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(
					ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			if (fileName != null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				// providerId may be null when the preference is absent.
				pageListener.onLastPage(getCurrentComicId(), providerId);
			}
		} else {
			final String fileId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID,
					null);
			if (fileId == null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onLastPage(getCurrentComicId(), providerId);
			}
		}
	}

	/**
	 * Fire first page event.
	 */
	protected void fireFirstPageEvent() {
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(
					ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			if (fileName != null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onFirstPage(getCurrentComicId(), providerId);
			}
		} else {
			final String fileId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID,
					null);
			if (fileId == null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onFirstPage(getCurrentComicId(), providerId);
			}
		}
	}

	/**
	 * Fire preload last page event.
	 */
	protected void firePreloadLastPageEvent() {
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(
					ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			if (fileName != null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onPrepareLastPage(getCurrentComicId(), providerId);
			}
		} else {
			final String fileId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID,
					null);
			if (fileId == null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onPrepareLastPage(getCurrentComicId(), providerId);
			}
		}
	}

	/**
	 * Fire preload first page event.
	 */
	protected void firePreloadFirstPageEvent() {
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(
					ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			if (fileName != null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onPrepareFirstPage(getCurrentComicId(), providerId);
			}
		} else {
			final String fileId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID,
					null);
			if (fileId == null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
				pageListener.onPrepareFirstPage(getCurrentComicId(), providerId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean updateOrientation(final int newOrientation) {
		if (newOrientation != orientation) {
			// The animation is stopped before the state changes, so it cannot keep running against
			// the old orientation.
			stopAnimation();
			orientation = newOrientation;
			// The rotation is stored here so getOrientation can fall back to it later.
			rotation = display.getRotation();
			refreshCollectionGallery(true);
			refreshComicGallery(true);
			refreshPageGallery(true);
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation() {
		// If resources or configuration are unavailable, or reading them throws, the orientation
		// is deduced from the last stored rotation.
		try {
			final Resources resources = getResources();
			if (resources != null) {
				final Configuration configuration = resources.getConfiguration();
				if (configuration != null) {
					return configuration.orientation;
				}
				LOG.info("No configuration in resources");
			} else {
				LOG.info("No resources");
			}
		} catch (final Exception e) {
			LOG.error("Unable to getOrientation.", e);
		}
		LOG.info("Deduce orientation from Rotation");
		// ROTATION_0 and ROTATION_180 map to portrait, and ROTATION_90 and ROTATION_270 to
		// landscape. rotation stays 0, and so maps to portrait, until updateOrientation first
		// changes it.
		switch (rotation) {
			case 0:// Surface.ROTATION_0
			case 2:// Surface.ROTATION_180
				return Configuration.ORIENTATION_PORTRAIT;
			default:
				return Configuration.ORIENTATION_LANDSCAPE;
		}
	}

	/** Orientation. */
	private int orientation = 0;

	/** Rotation. */
	private int rotation = 0;

	/**
	 * Set the current scale, save it in preference and update the view matrix.
	 */
	public int setScale(final float scale) {
		currentScale = scale;
		final Matrix tempImageMatrix = new Matrix();
		// Reset values first.
		tempImageMatrix.reset();
		// The matrix is built from the bitmap scale for the current view size, not from the scale
		// argument. For example, a bitmap scale of 2 gives a coefficient of 0.5.
		final float coefficient = 1 / getBitmapScale();
		tempImageMatrix.postScale(coefficient, coefficient);
		// Save in preference for the next time.
		final SharedPreferences.Editor editor = preference.edit();
		// The value is saved with apply, which writes to disk asynchronously.
		editor.putFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, scale);
		editor.apply();
		// Update widget current matrix.
		setViewMatrix(tempImageMatrix);
		return 2;
	}

	/**
	 * @return the bitmap scale for the current view size.
	 */
	public float getBitmapScale() {
		return getBitmapScale(getViewWidth(), getViewHeight());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCurrentBitmapHeight() {
		return getBitmapHeight(getCurrentPage());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getBitmapHeight(final int indexPage) {
		return getBitmapHeight(getBitmap(indexPage, true));
	}

	/**
	 * Get the bitmap height of current image.
	 * 
	 * @param bitmap
	 *            Current bitmap.
	 * @return Height of the bitmap (-1 if no bitmap).
	 */
	protected int getBitmapHeight(final DrawableItem bitmap) {
		// Returns -1 both when there is no item and when it is not yet available.
		return (bitmap != null && bitmap.isAvailable()) ? bitmap.getHeight(getViewWidth(), getViewHeight(),
				getScrollingOrientation()) : -1;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCurrentBitmapWidth() {
		return getBitmapWidth(getCurrentPage());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getBitmapWidth(final int indexPage) {
		return getBitmapWidth(getBitmap(indexPage, true));
	}

	/**
	 * Get the bitmap width of current image.
	 * 
	 * @param bitmap
	 *            Current bitmap.
	 * @return Width of the bitmap (-1 if no bitmap).
	 */
	protected int getBitmapWidth(final DrawableItem bitmap) {
		return (bitmap != null && bitmap.isAvailable()) ? bitmap.getWidth(getViewWidth(), getViewHeight(),
				getScrollingOrientation()) : -1;
	}

	/**
	 * Set the matrix of the view. Allows extender to update this matrix.
	 * 
	 * @param newMatrix
	 *            New matrix.
	 */
	protected void setViewMatrix(final Matrix newMatrix) {
		// Values are copied into this view's own matrix, so the caller's instance is never kept.
		// Passing the view's own matrix is a no-op.
		if (newMatrix != matrix) {
			matrix.set(newMatrix);
		}
	}

	/**
	 * Calculates the distance between two fingers events.
	 * @param event fingers event.
	 * @return the distance.
	 */
	protected float spacing(final MotionEvent event) {
		// The event must carry at least two pointers, because index 1 is read.
		final float deltaX = event.getX(0) - event.getX(1);
		final float deltaY = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	/** Current bitmap scale. */
	private float currentScale = BitmapScale.DEFAULT.getScale();

	/** Current used display. */
	private final Display display;

	/** Current bitmap page index. */
	private volatile int pageIndex = 0;

	/** Thread service to update index in preference. */
	private ExecutorService updateIndexInPreferenceThreadService = null;

	/** Current displayed pages. */
	protected SynchronizedDrawableItemArray pages = null;

	/** Current displayed mini pages. */
	private SynchronizedDrawableItemArray mini = null;

	/** Correspondant tasks. */
	private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;

	/** Bitmap configuration. */
	protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;

	/** Reading orientation. */
	protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;

	/** Fitting type. */
	protected FittingType fittingType = FittingType.DEFAULT;

	/** Current matrix used to display. */
	private final Matrix matrix;

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getViewWidth() {
		int viewWidth = getWidth();
		// getWidth returns 0 before layout, so the screen width is used instead.
		if (viewWidth == 0) {
			viewWidth = getScreenWidth();
		}
		return viewWidth;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getViewHeight() {
		int viewHeight = getHeight();
		// The same fallback applies to the height before layout.
		if (viewHeight == 0) {
			viewHeight = getScreenHeight();
		}
		return viewHeight;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getScreenWidth() {
		final Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getScreenHeight() {
		final Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * Thread indicator.
	 */
	protected AtomicBoolean nextActionDone = new AtomicBoolean();

	/**
	 * Thread indicator.
	 */
	protected AtomicBoolean nextPreloadDone = new AtomicBoolean();

	/**
	 * Thread indicator.
	 */
	protected AtomicBoolean previousActionDone = new AtomicBoolean();

	/**
	 * Thread indicator.
	 */
	protected AtomicBoolean previousPreloadDone = new AtomicBoolean();

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void setImageResource(final int resourceId) {
		nextActionDone.set(true);
		nextPreloadDone.set(true);
		previousActionDone.set(true);
		previousPreloadDone.set(true);
		// The bitmap directory is emptied because a resource has no provider entries.
		bitmapPerPage.getBitmapDirectory().reset(readingOrientation, new ProviderEntry[] {});
		pageIndex = 0;

		// A resource image is held as a one-slot document, so getPageCount returns 1 afterwards.
		pages = new SynchronizedDrawableItemArray(1);
		mini = new SynchronizedDrawableItemArray(1);

		tasks = new SynchronizedAsyncTaskArray<Void, Void, DrawableItem>(1);

		// FIXME : could be better select good resolution.
		Bitmap tmp1 = null;
		Bitmap tmp2 = null;
		BitmapFactory.Options options = null;
		int sampleSize = 1;
		int tempHeight = 0, originalHeight = 0;
		int tempWidth = 0, originalWidth = 0;
		try {
			// This first pass only reads outWidth and outHeight, so the original size is known
			// before any pixels are allocated.
			options = BitmapDecoderHelper.getDecodingOption(0, 0);
			// The option inJustDecodeBounds set to true gives the real
			// image size without loading the full image.
			options.inJustDecodeBounds = true;
			BitmapDecoderHelper.decodeResource(getResources(), resourceId, options);
			originalWidth = options.outWidth;
			originalHeight = options.outHeight;
			BitmapDecoderHelper.clearDecodingOption(options);

			// Start from the original size.
			tempWidth = originalWidth;
			tempHeight = originalHeight;
			boolean needSampling = true;
			// The target is capped at the original size, so sampling and scaling only ever shrink
			// the image.
			final double currentWidth = Math.min(originalWidth, getViewWidth() * currentScale);
			final double currentHeight = Math.min(originalHeight, getViewHeight() * currentScale);
			final double bitmapRatio = originalWidth / originalHeight;
			final double screenRatio = (float) getViewWidth() / (float) getViewHeight();
			// Halves the size until one more halving would drop below the target. For example, an
			// original width of 4000 with a target of 1000 gives 2000 and then 1000, so sampleSize
			// ends at 4 and tempWidth at 1000.
			while (needSampling) {
				switch (fittingType) {
					case FIT_TO_WIDTH:
						needSampling = tempWidth / 2 >= currentWidth;
						break;
					case FIT_TO_HEIGHT:
						needSampling = tempHeight / 2 >= currentHeight;
						break;
					case FIT_TO_SCREEN:
					case STRETCH_TO_SCREEN:
						if (bitmapRatio > screenRatio) {
							needSampling = tempWidth / 2 >= currentWidth;
						} else {
							needSampling = tempHeight / 2 >= currentHeight;
						}
						break;
					default:
						break;
				}
				if (needSampling) {
					tempHeight /= 2;
					tempWidth /= 2;
					sampleSize *= 2;
				}
			}

			// The second decode applies the power-of-two sampleSize found by the loop.
			options = BitmapDecoderHelper.getDecodingOption(originalWidth, originalHeight, sampleSize);
			tmp1 = BitmapDecoderHelper.decodeResource(getResources(), resourceId, options);

			BitmapDecoderHelper.clearDecodingOption(options);

			// With no sampling, the decoded bitmap itself is displayed. Otherwise a scaled copy is
			// shown and the decoded bitmap is recycled in the finally block.
			if (sampleSize == 1) {
				setImageBitmap(new PreLoadedBitmap(tmp1), 0);
			} else if (tmp1 != null) {
				switch (fittingType) {
					case FIT_TO_WIDTH:
						// The other side is derived from the sampled dimensions, which keeps the
						// decoded aspect ratio while matching the target exactly.
						tmp2 = Bitmap.createScaledBitmap(tmp1, (int) currentWidth,
								BitmapDecoderHelper.computeHeightSizeFromWidth(tempWidth, tempHeight,
										(int) currentWidth), true);
						break;
					case FIT_TO_HEIGHT:
						tmp2 = Bitmap.createScaledBitmap(tmp1, BitmapDecoderHelper.computeWidthSizeFromHeight(
								tempWidth, tempHeight, (int) currentHeight), (int) currentHeight, true);
						break;
					case FIT_TO_SCREEN:
					case STRETCH_TO_SCREEN:
						if (bitmapRatio > screenRatio) {
							tmp2 = Bitmap.createScaledBitmap(tmp1, (int) currentWidth,
									BitmapDecoderHelper.computeHeightSizeFromWidth(tempWidth, tempHeight,
											(int) currentWidth), true);
						} else {
							tmp2 = Bitmap.createScaledBitmap(tmp1, BitmapDecoderHelper.computeWidthSizeFromHeight(
									tempWidth, tempHeight, (int) currentHeight), (int) currentHeight, true);
						}
						break;
					default:
				}

				setImageBitmap(new PreLoadedBitmap(tmp2), 0);
			}
		} catch (final Throwable e) {
			LOG.error("Unable to setImageResource() : " + resourceId, e);
			if (tmp2 != null) {
				ImageCache.getInstance().recycleBitmap(tmp2);
			}
			if (tmp1 != null) {
				ImageCache.getInstance().recycleBitmap(tmp1);
				// Clearing tmp1 keeps the finally block from recycling the same bitmap a second
				// time.
				tmp1 = null;
			}
			// Runs after a failed decode or scale, once any partial bitmaps are recycled.
			CoreHelper.forceMemoryGc();
		} finally {
			// The decoded bitmap is only kept when it is displayed as is.
			if (tmp1 != null && sampleSize != 1) {
				ImageCache.getInstance().recycleBitmap(tmp1);
			}
			BitmapDecoderHelper.clearDecodingOption(options);
		}
		refreshPageGallery(true);
		onPageChanged();
	}

	/**
	 * Check if the corresponding bitmap exist.
	 * 
	 * @param indexPage
	 *            index of the page to check.
	 * @return true if exist.
	 */
	protected boolean isBitmapExist(final int indexPage) {
		return bitmapPerPage.getBitmapDirectory().isAvailable(indexPage);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean setCurrentPage(final int indexPage, final boolean inBackground) {
		// Out-of-range indexes, including any index when no pages are loaded, return false and
		// save nothing.
		if (indexPage >= 0 && indexPage < getPageCount()) {
			final Runnable task = new UpdateIndexInPreferenceTask(indexPage);
			// If the executor is missing or shut down, the index is not saved, but the call still
			// returns true.
			if (inBackground) {
				if ((updateIndexInPreferenceThreadService != null)
						&& (!updateIndexInPreferenceThreadService.isShutdown())) {
					updateIndexInPreferenceThreadService.submit(task);
				}
			} else {
				task.run();
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean isFirstPage() {
		return isFirstPage(getCurrentPage());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean isLastPage() {
		return isLastPage(getCurrentPage());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean isLastPage(final int indexPage) {
		// With no pages this compares against -1, so no valid index is ever the last page.
		return (indexPage == (getPageCount() - 1));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getPageCount() {
		// Returns 0 when no pages have been set.
		return (pages != null) ? pages.getSize() : 0;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public DrawableItem getMini(final int indexMini) {
		// Returns null when no mini array has been created yet.
		return (mini != null) ? mini.get(indexMini) : null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean setImageFile(final Provider provider, final String folder, final String absolutePath,
			final ProviderEntry providerEntry, final boolean forceRefresh,
			final ReadingOrientation newReadingOrientation) {
		// For supported compressed entries, absolutePath is passed as the archive name with no
		// temporary file. Otherwise it is passed as the temporary file with no archive name.
		if (CompressedFileManager.isSupported(providerEntry)) {
			return setImageFile(provider, folder, null, absolutePath, providerEntry, forceRefresh,
					newReadingOrientation);
		} else {
			return setImageFile(provider, folder, absolutePath, null, providerEntry, forceRefresh, newReadingOrientation);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean isSameFile(final Provider newProvider, final String newFolder, final String newTempFile,
			final String newArcName, final boolean reset, final ReadingOrientation newReadingOrientation) {
		// Providers are compared by reference. A null current folder never matches, and the file
		// and archive names match when both are null or both are equal.
		return (readingOrientation == newReadingOrientation) && (provider == newProvider) && (folder != null)
				&& (folder.equals(newFolder)) && (((currentFile == null) && (newTempFile == null))
						|| ((currentFile != null) && (currentFile.equals(newTempFile))))
				&& (((archiveName == null) && (newArcName == null)) || ((archiveName != null)
						&& (archiveName.equals(newArcName))));
	}

	/**
	 * Provider for files.
	 */
	private Provider provider;

	/**
	 * Current folder.
	 */
	private String folder;

	/** Archive name. */
	private String archiveName;

	/** Current file loaded. */
	private String currentFile;
}
