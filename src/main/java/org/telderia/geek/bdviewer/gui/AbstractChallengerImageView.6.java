package org.telderia.geek.bdviewer.gui;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.view.View;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

/**
 * Base view that tracks the current page and the scroll offset within it (deltaBitmap), loads and
 * purges neighbouring pages as the boundary moves, and records reading progress in preferences and
 * the library database.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener,
		LibraryDBListener, ChallengerImageView {
	protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

	private Provider provider;

	protected static enum FINGER_MODE {
		NONE, DRAG, ZOOM
	}

	private volatile int pageIndex = 0;
	protected volatile long deltaBitmap = 0;
	private ExecutorService updateIndexInPreferenceThreadService = null;

	/** Current zoom level */
	private float currentScale = BitmapScale.DEFAULT.getScale();

	protected long showComicsInfoNextTimeoutTimestamp = -1;
	protected boolean showComicsInfo = true;
	protected long comicsInfoTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();
	protected SynchronizedDrawableItemArray pages = null;
	private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;
	protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;

	protected FINGER_MODE fingerMode = FINGER_MODE.NONE;
	protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
	private ProgressBarSize progressBarSize = ProgressBarSize.DEFAULT;
	private BalkingThreadService dbThreadService = null;
	private ChallengerImageListener multipleImageListener = null;
	private FileOperationListener fileOperationListener = null;
	protected AtomicBoolean nextActionDone = new AtomicBoolean();
	protected AtomicBoolean previousActionDone = new AtomicBoolean();

	private final AtomicBoolean libraryRefreshed = new AtomicBoolean();

	protected final SharedPreferences preference;

	private LibraryDBHelper dbHelper;

	/**
	 * Captures the index at submission, so later page changes do not alter what gets saved.
	 */
	private final class UpdateIndexInPreferenceTask implements Runnable {
		private final int tempPageIndex;

		UpdateIndexInPreferenceTask(int index) {
			this.tempPageIndex = index;
		}

		@Override
		public void run() {
			saveIndexInPreference(tempPageIndex);
		}

	}

	/**
	 * Returns true when the page, at the matrix scale, covers less than half the view along the
	 * scroll axis. Returns false when its size is unknown (-1).
	 */
	protected boolean isImageCourte(DrawableItem current, float[] matrix) {
		int currentHeight = getBitmapHeight(current);
		int currentWidth = getBitmapWidth(current);
		if (currentWidth == -1 || currentHeight == -1)
			return false;
		if (getScrollingOrientation() == ScrollingOrientation.VERTICAL) {
			return ((getBitmapHeightSizeToScreenSize(currentWidth, currentHeight) * matrix[Matrix.MSCALE_Y]) < (getViewHeight() / 2f));
		} else {
			return ((getBitmapWidthSizeToScreenSize(currentWidth, currentHeight) * matrix[Matrix.MSCALE_X]) < (getViewWidth() / 2f));
		}
	}

	/**
	 * The listener fields are not null-checked, so they must be set before any event is fired.
	 */
	@Override
	public void fireImageLoaded(int index) {
		multipleImageListener.onImageLoaded(index);
	}

	@Override
	public void fireMiniImageLoaded(int index) {
		multipleImageListener.onMiniImageLoaded(index);
	}

	@Override
	public void fireAllMiniImageLoaded() {
		multipleImageListener.onAllMiniLoaded();
	}

	@Override
	public void fireLayoutChanged() {
		multipleImageListener.onLayoutChanged();
	}

	@Override
	public void fireFileOpened(Provider provider, String folder, String pathe, String fileId) {
		fileOperationListener.onFileOpened(provider, folder, pathe, fileId);
	}

	@Override
	public void onMiniImageLoaded(final int index) {
		// Mini-image progress is drawn only with a progress bar, so otherwise there is nothing to
		// redraw.
		if (ProgressBarSize.NONE != progressBarSize) {
			postInvalidate();
		}
	}

	@Override
	public void onAllMiniLoaded() {
		// The library refresh runs at most once per view, even if every thumbnail is reported
		// loaded again.
		if (libraryRefreshed.compareAndSet(false, true)) {
			refreshLibraries();
		}
	}

	@Override
	public void onLayoutChanged() {
		postInvalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fingerMode = FINGER_MODE.NONE;
		setInZoom(false);
		// A zero old size means this is the first layout, so there is no old fit to convert and
		// the stored scale is applied as is.
		if (oldw != 0 && oldh != 0) {
			rescaleOnSizeChanged(w, h, oldw, oldh);
		} else {
			setScale(getScale());
		}
		invalidate();
	}

	/**
	 * Keeps the on-screen zoom across a resize by scaling the view matrix by the old/new fit
	 * ratio. For example, with an old ratio of 0.5 and a new ratio of 0.25, it pre-scales by 2.
	 */
	private void rescaleOnSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			float oldScale = getBitmapScale(oldw, oldh);
			float newCurrentScale = getBitmapScale(w, h);
			float change = oldScale / newCurrentScale;
			Matrix m = getViewMatrix();
			m.preScale(change, change);
			setViewMatrix(m);
		}
	}

	public void goToNextPrevious(Switch choice) {
		int nextIndex;
		int previousIndex;
		int oldIndex = getCurrentPage();
		if (pages != null) {
			if (choice == Switch.PREVIOUS) {
				previousIndex = oldIndex - 1;
				if (setCurrentPage(previousIndex, true)) {
					SynchronizedDrawableItemArray tmp = pages;
					if (tmp != null) {
						purgeNextPage(tmp, oldIndex);
					}
					SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tmpTasks = tasks;
					if (tmpTasks != null) {
						purgeNextPageTask(tmpTasks, oldIndex);
					}
					loadPreviousPage(previousIndex);
					pageIndex = previousIndex;
					resetDeltaBitmap();
					// After stepping back, if the new page still starts below the middle of the
					// view, step back one more page so the shown page matches the boundary rule.
					if (checkIndex(pageIndex, 0)) {
						previousIndex = pageIndex;
						if (tmp != null) {
							purgeNextPage(tmp, previousIndex);
						}
						tmpTasks = tasks;
						if (tmpTasks != null) {
							purgeNextPageTask(tmpTasks, previousIndex);
						}
						loadPreviousPage(--previousIndex);
						pageIndex = previousIndex;
					}
					setScale(currentScale);
					invalidate();
					onPageChanged();
				} else {
					// Each flag lets the boundary event fire only once while it stays set.
					// Reversed reading order swaps the first-page and last-page events.
					if (previousActionDone.compareAndSet(false, true)) {
						if (readingOrientation == ReadingOrientation.NORMAL) {
							fireFirstPageEvent();
						} else {
							fireLastPageEvent();
						}
					}
				}
			} else if (choice == Switch.NEXT) {
				nextIndex = oldIndex + 1;
				if (setCurrentPage(nextIndex, true)) {
					SynchronizedDrawableItemArray tmp = pages;
					if (tmp != null) {
						purgePreviousPage(tmp, oldIndex);
					}
					SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tmpTasks = tasks;

					if (tmpTasks != null) {
						purgePreviousPageTask(tmpTasks, oldIndex);
					}
					loadNextPage(nextIndex);
					pageIndex = nextIndex;
					resetDeltaBitmap();
					setScale(currentScale);
					invalidate();
					onPageChanged();
				} else {
					if (nextActionDone.compareAndSet(false, true)) {
						if (readingOrientation == ReadingOrientation.NORMAL) {
							fireLastPageEvent();
						} else {
							fireFirstPageEvent();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the same boundary test as updateIndex without side effects, and only reports whether
	 * the page index would change.
	 */
	protected boolean checkIndex(int tempIndex, long delta) {
		float[] matrixValues = new float[9];
		getViewMatrix().getValues(matrixValues);
		ScrollingOrientation scrollingOrientation = getScrollingOrientation();
		long beginInScreen = (long) ((scrollingOrientation == ScrollingOrientation.VERTICAL ? matrixValues[Matrix.MTRANS_Y]
				: matrixValues[Matrix.MTRANS_X]) + delta);
		DrawableItem current = getBitmap(tempIndex, true);

		if (current != null && current.isAvailable()) {
			final long endOfImageInScreen;
			if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
				endOfImageInScreen = (long) (beginInScreen + (matrixValues[Matrix.MSCALE_Y] * getBitmapHeightSizeToScreenSize(
						current.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
						current.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
			} else {
				endOfImageInScreen = (long) (beginInScreen + (matrixValues[Matrix.MSCALE_X] * getBitmapWidthSizeToScreenSize(
						current.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
						current.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
			}
			final float half = (scrollingOrientation == ScrollingOrientation.VERTICAL ? getViewHeight() : getViewWidth()) / 2f;
			if (beginInScreen > half && !isFirstPage(tempIndex)) {
				--tempIndex;
			} else if (endOfImageInScreen < half && !isLastPage(tempIndex)) {
				++tempIndex;
			}
			return (pageIndex != tempIndex);
		} else {
			return false;
		}
	}

	/**
	 * Page boundary rule: the page changes when its start passes the middle of the view, or its
	 * end falls before the middle. For example, with a 1000 px view, half is 500, so a start at
	 * 600 selects the previous page.
	 */
	protected void updateIndex(int tempIndex, long delta) {
		// The fields are read once into locals, so a concurrent reset to null between the check
		// and the use cannot affect this pass.
		SynchronizedDrawableItemArray tmp = pages;
		SynchronizedAsyncTaskArray<Void, Void, DrawableItem> localTasks = tasks;

		float[] matrixValues = new float[9];
		getViewMatrix().getValues(matrixValues);
		ScrollingOrientation scrollingOrientation = getScrollingOrientation();
		long beginInScreen = (long) ((scrollingOrientation == ScrollingOrientation.VERTICAL ? matrixValues[Matrix.MTRANS_Y]
				: matrixValues[Matrix.MTRANS_X]) + delta);
		DrawableItem current = getBitmap(tempIndex, true);

		if (current == null || !current.isAvailable()) {
			return;
		}
		final long endOfImageInScreen;
		if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
			endOfImageInScreen = (long) (beginInScreen
					+ (matrixValues[Matrix.MSCALE_Y] * getBitmapHeightSizeToScreenSize(
							current.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							current.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
		} else {
			endOfImageInScreen = (long) (beginInScreen
					+ (matrixValues[Matrix.MSCALE_X] * getBitmapWidthSizeToScreenSize(
							current.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							current.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
		}
		final float half = (scrollingOrientation == ScrollingOrientation.VERTICAL ? getViewHeight() : getViewWidth()) / 2f;

		if (beginInScreen > half && !isFirstPage(tempIndex)) {
			int previousIndex;
			if (tmp != null) {
				purgeNextPage(tmp, tempIndex);
			}
			if (localTasks != null) {
				purgeNextPageTask(localTasks, tempIndex);
			}

			previousIndex = tempIndex;
			--previousIndex;
			// The preference write runs on the executor and is skipped once the executor is shut
			// down.
			ExecutorService localService = updateIndexInPreferenceThreadService;
			if ((localService != null) && !localService.isShutdown()) {
				localService.submit(new UpdateIndexInPreferenceTask(previousIndex));
			}

			loadPreviousPage(previousIndex);

			DrawableItem previous = getBitmap(previousIndex, true);
			if (previous != null && previous.isAvailable()
					&& (!isFirstPage(previousIndex) || !isImageCourte(previousIndex, matrixValues))) {
				// Subtract the previous page's scaled length so delta becomes measured from the
				// new page's start. For example, delta 600 minus a 1000 px page gives -400.
				if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
					delta = (long) (delta - (matrixValues[Matrix.MSCALE_Y] * getBitmapHeightSizeToScreenSize(
							previous.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							previous.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
				} else {
					delta = (long) (delta - (matrixValues[Matrix.MSCALE_X] * getBitmapWidthSizeToScreenSize(
							previous.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							previous.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
				}
			} else {
				LOG.error("Out of bound Start ! " + delta + " : " + beginInScreen);
			}

			tempIndex = previousIndex;
		} else if (endOfImageInScreen < half && !isLastPage(tempIndex)) {
			if (tmp != null) {
				purgePreviousPage(tmp, tempIndex);
			}
			if (localTasks != null) {
				purgePreviousPageTask(localTasks, tempIndex);
			}

			DrawableItem currentBm = getBitmap(tempIndex, true);
			int nextGoodIndex = tempIndex;
			++nextGoodIndex;

			// A short last page that is already loaded does not move delta forward, so the view is
			// not pushed past the end.
			if (currentBm != null && currentBm.isAvailable()
					&& (!isLastPage(nextGoodIndex) || getBitmap(nextGoodIndex, false) == null || !isImageCourte(nextGoodIndex, matrixValues))) {
				// Add the current page's scaled length so delta becomes relative to the next
				// page's start.
				if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
					delta = (long) (delta + (matrixValues[Matrix.MSCALE_Y] * getBitmapHeightSizeToScreenSize(
							currentBm.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							currentBm.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
				} else {
					delta = (long) (delta + (matrixValues[Matrix.MSCALE_X] * getBitmapWidthSizeToScreenSize(
							currentBm.getWidth(getViewWidth(), getViewHeight(), scrollingOrientation),
							currentBm.getHeight(getViewWidth(), getViewHeight(), scrollingOrientation))));
				}
			} else {
				LOG.error("Out of bound End ! " + delta + " : " + endOfImageInScreen);
			}
			++tempIndex;

			ExecutorService localService = updateIndexInPreferenceThreadService;
			if ((localService != null) && !localService.isShutdown()) {
				localService.submit(new UpdateIndexInPreferenceTask(tempIndex));
			}

			loadNextPage(tempIndex);
		}

		// Compare before overwriting pageIndex, so onPageChanged runs only on a real change.
		boolean changed = (pageIndex != tempIndex);

		// Saving data
		deltaBitmap = delta;
		pageIndex = tempIndex;

		if (changed) {
			onPageChanged();
		}
	}

	private void onPageChanged() {
		if (!showComicsInfo) {
			showComicsInfo = true;
			postInvalidate();
		}
		if (comicsInfoTimeout > 0) {
			// Each page change stores a fresh timestamp, so only the newest delayed callback hides
			// the info; older callbacks see a different value and do nothing.
			final long timestamp = System.currentTimeMillis();
			showComicsInfoNextTimeoutTimestamp = timestamp;
			postDelayed(() -> {
				if (showComicsInfoNextTimeoutTimestamp == timestamp) {
					showComicsInfo = false;
					invalidate();
				}
			}, comicsInfoTimeout);
		}
	}

	/**
	 * Saves progress only for a valid index and only when no temporary file id or temporary
	 * archive name is set, so temporary files never update the current file or library stats.
	 */
	private void saveIndexInPreference(int tempIndex) {
		int size = bitmapPerPage.getBitmapDirectory().getBitmapCount();
		if (tempIndex >= 0 && tempIndex < size) {
			String id = bitmapPerPage.getBitmapDirectory().getEntryId(tempIndex);
			String tempId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
			if (tempId == null) {
				tempId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, null);
			}
			if (id != null && tempId == null) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, id);
				editor.apply();
				String path = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
				String folder = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
				if (folder != null) {
					if (path != null) {
						folder = provider.getDbPath(folder, path);
					} else {
						id = provider.getDbFileId(folder, id);
					}
					final boolean lastPageOrNot;
					if (readingOrientation == ReadingOrientation.NORMAL) {
						// In reversed reading order, index 0 is the last page read. With 20 pages,
						// NORMAL ends at index 19.
						lastPageOrNot = tempIndex == (size - 1);
					} else {
						lastPageOrNot = tempIndex == 0;
					}
					String fixedFolder;
					if (Provider.Type.UBOOQUITY == provider.getType() && StreamDownloadLink.isFolder(folder)) {
						fixedFolder = StreamDownloadLink.getDefaultWidthPath(folder);
					} else {
						fixedFolder = folder;
					}
					LibraryDBHelper localDbHelper = dbHelper;
					if (localDbHelper != null) {
						UpdateComicStatsTask task = new UpdateComicStatsTask(localDbHelper, getContext(), fixedFolder, id,
								tempIndex + 1, lastPageOrNot, size);
						BalkingThreadService localDbThreadService = dbThreadService;
						if (localDbThreadService != null && !localDbThreadService.isShutdown()) {
							localDbThreadService.pushTask(task);
						}
					}
				}
			}
		}
	}

	private void saveCompressedArchiveNameInPreference(String path, boolean removable) {
		if (path != null) {
			SharedPreferences.Editor editor = preference.edit();
			// A removable archive is stored under the temporary key, which makes
			// saveIndexInPreference skip saving progress.
			if (removable) {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, path);
			} else {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, path);
			}
			editor.apply();
		}
	}

}
