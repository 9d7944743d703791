package org.telderia.geek.bdviewer.gui;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import java.util.concurrent.Callable;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.DoubleTapZoomScale;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.widget.RecentFiles1Line;
import org.telderia.geek.bdviewer.widget.RecentFiles2Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles3Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles4Lines;

public abstract class AbstractChallengerImageView extends View implements
		View.OnTouchListener, ChallengerImageListener, LibraryDBListener,
		ChallengerImageView {

	protected static enum FINGER_MODE {
		NONE, DRAG, ZOOM
	};
	protected static final Logger LOG = LoggerBuilder
			.getLogger(AbstractChallengerImageView.class.getName());
	private String folder;
	private String currentFile;
	private String archiveName;
	private Provider provider;
	protected boolean isInZoom = false;

	private boolean aggressiveCache = AggressiveCache.DEFAULT.isActive();
	protected SynchronizedDrawableItemArray pages = null;
	private SynchronizedDrawableItemArray mini = null;
	private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;
	protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
	protected ScaleFilter scaleFilter = ScaleFilter.DEFAULT;
	protected UpscaleSmallImage upscaleSmallImage = UpscaleSmallImage.DEFAULT;
	private ProgressBarSize progressBarSize = ProgressBarSize.DEFAULT;
	protected VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;
	private float doubleTapZoomScale = DoubleTapZoomScale.DEFAULT.getScale();
	protected ScrollStep scrollStep = ScrollStep.DEFAULT;
	private ChallengerImageListener multipleImageListener = null;
	private FileOperationListener fileOperationListener = null;
	private PageListener pageListener = null;
	private LibraryDBHelper dbHelper;
	private final class LoadBitmapTask extends SafeAsyncTask<Void, Void, DrawableItem> {
		
		private static final int BITMAP_LOADING_TRYING_LIMIT = 1000;
		private static final long BITMAP_LOADING_SLEEPING_DELAY_MAXIMUM = 100l;
		private static final long BITMAP_LOADING_SLEEPING_DELAY_MINIMUM = 50l;
		private static final long BITMAP_LOADING_SLEEPING_DELAY_STEP = 5l;
		private final int index;
		private final int recursiveIndex;
		
		public LoadBitmapTask(int index, int recursiveIndex){
			super();
			this.index = index;
			this.recursiveIndex = recursiveIndex;
		}
		
		@Override
		protected DrawableItem doInBackground(Void... params) {
			if(recursiveIndex != 0){
				long time = BITMAP_LOADING_SLEEPING_DELAY_STEP * recursiveIndex;
				try {
					// Retry delay is 5 ms per previous attempt, clamped to 50..100 ms: try 3 waits
					// 50 ms, try 14 waits 70 ms, try 30 waits 100 ms. The first attempt does not
					// wait.
					Thread.sleep(Math.min(BITMAP_LOADING_SLEEPING_DELAY_MAXIMUM, Math.max(BITMAP_LOADING_SLEEPING_DELAY_MINIMUM, time)));
				} catch (InterruptedException e) {
					LOG.error("Error while waiting in LoadBitmapTask.doInBackground()", e);
					Thread.currentThread().interrupt();
				}
			}
			DrawableItem value = null;
			// Fields are read once into locals because they can be set to null from another thread
			// while this runs.
			final SynchronizedAsyncTaskArray tmpTasks = tasks;
			final SynchronizedDrawableItemArray tmpPages = pages;
			// A null task slot means this load is no longer wanted, so nothing is read.
			if (!isCancelled() && !Thread.currentThread().isInterrupted() && tmpTasks != null && tmpTasks.get(index) != null && tmpPages != null) {
				if(index >= 0 && index < getPageCount()){
					final DrawableItem bitmap = tmpPages.get(index);
					if (bitmap == null || !bitmap.isAvailable()) {
						value = getBitmap(index, true);
						// A thumbnail came back, so the full-size image is read as well, unless
						// the load was cancelled meanwhile.
						if (value!=null && value.isThumbNail() && !isCancelled() && !Thread.currentThread().isInterrupted() && tmpTasks.get(index) != null) {
							if(index >= 0 && index < tmpPages.getSize()){
								value = readBitmap(index, false);
							}
						}
					}
				}
			}
			// Clearing the slot marks this index as finished. onPostExecute relies on the slot
			// being empty before it applies the result.
			final SynchronizedAsyncTaskArray currentTasks = tasks;
			if(currentTasks != null){
				currentTasks.setNull(index);
			}
			return value;
		}

		@Override
		protected void onPostExecute(DrawableItem result) {
			final SynchronizedAsyncTaskArray tmpTasks = tasks;
			final SynchronizedDrawableItemArray tmpPages = pages;
			// The result is applied only if nothing cancelled the task or claimed the slot again.
			// Otherwise it is marked as not displayed.
			if (!isCancelled() && tmpTasks != null && tmpTasks.get(index) == null) {
				if(result != null) {
					// Thumbnails are never pushed as the page image.
					if(!result.isThumbNail()) {
						setImageBitmap(result, index);
					}
				}else if(tmpPages != null && index >= 0 && index < tmpPages.getSize() && tmpPages.get(index) == null){
					if(recursiveIndex < BITMAP_LOADING_TRYING_LIMIT){
						startLoadBitmapTask(index, recursiveIndex + 1);
					} else {
						LOG.error("Try limit reached for bitmap : " + index + ", try=" + recursiveIndex);
					}
				}
			} else {
				if (result != null){
					result.setDisplayed(false);
				}
			}
		}
	}

	private final class LoadMiniBitmapTask implements Callable<Void> {
		
		private static final int BITMAP_LOADING_TRYING_LIMIT = 50;
		private static final long BITMAP_LOADING_SLEEPING_DELAY_MINIMUM = 50l;
		private static final long BITMAP_LOADING_SLEEPING_DELAY_STEP = 20l;
		private final int startIndex;
		
		public LoadMiniBitmapTask(int startIndex){
			super();
			this.startIndex = startIndex;
		}
		
		/**
		 * Tries up to 50 times to get a usable mini image for one file. It returns null if
		 * interrupted while waiting between tries.
		 */
		private DrawableItem getMini(int fileIndex){
			DrawableItem result = null;
			int idx = 0;
			do{
				// Waiting during velocity scrolling does not increase idx, so it does not use up
				// any of the 50 tries.
				if (isVelocityScrolling()) {
					try {
						Thread.sleep(BITMAP_LOADING_SLEEPING_DELAY_MINIMUM);
					} catch (InterruptedException e) {
						LOG.error("Error while waiting in LoadMiniBitmapTask.getMini() due to Velocity Scrolling", e);
						Thread.currentThread().interrupt();
					}
				} else {
					if (isAggressiveCache()) {
						result = readBitmapMiniAndStandard(fileIndex);
					} else {
						result = readBitmap(fileIndex, true);
					}
					if ((result == null) || !result.isAvailable()) {
						// Wait is 20 ms per failed try, at least 50 ms: tries 0 to 2 wait 50 ms,
						// try 10 waits 200 ms, try 49 waits 980 ms.
						long time = Math.max(BITMAP_LOADING_SLEEPING_DELAY_STEP * idx, BITMAP_LOADING_SLEEPING_DELAY_MINIMUM);
						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
							LOG.error("Error while waiting in LoadMiniBitmapTask.getMini()", e);
							Thread.currentThread().interrupt();
							return null;
						}
					}
					idx++;
				}
			}while((result == null || !result.isAvailable()) && idx < BITMAP_LOADING_TRYING_LIMIT);
			return result;
		}
		
		/**
		 * Loads mini images outward from startIndex, alternating one below and one above, so the
		 * nearest pages come first.
		 */
		public Void call() {
			int i = 0;
			int counter = this.startIndex;
			int bitmapCount = 0;
			if (bitmapPerPage != null) {
				bitmapCount = bitmapPerPage.getBitmapDirectory().getBitmapCount();
			}
			// This many steps reach both ends whichever side is longer. With start 2 and 10
			// bitmaps, max is 8, which covers index 9.
			int max = Math.max(counter, bitmapCount - counter);
			if (counter >= 0 && counter < bitmapCount) {
				SynchronizedDrawableItemArray tmp = mini;
				DrawableItem image = getMini(counter);
				// The slot is written even when the load failed, so a stale entry is replaced by
				// null.
				tmp.set(image,counter);
				if (image != null) {
					fireMiniImageLoaded(counter);
					refreshPageGallery(false);
				}
				boolean found = false;
				for (i = 1; i <= max; i++) {
					// Interruption is checked before each neighbour, so a new sweep can stop this
					// one quickly.
					if (Thread.interrupted()) {
						break;
					}
					counter = this.startIndex - i;
					if (counter >= 0) {
						image = getMini(counter);
						tmp.set(image,counter);
						if (image != null) {
							fireMiniImageLoaded(counter);
							found = true;
						}
					}
					if (Thread.interrupted()) {
						break;
					}
					counter = this.startIndex + i;
					if (counter < bitmapCount) {
						image = getMini(counter);
						tmp.set(image,counter);
						if (image != null) {
							fireMiniImageLoaded(counter);
							found = true;
						}
					}
					// The gallery is refreshed at most once per step, not once per image.
					if (found) {
						refreshPageGallery(false);
						found = false;
					}
				}
			}
			if (!Thread.interrupted()) {
				fireAllMiniImageLoaded();
			}
			return null;
		}
	}
	
	private final class FileOpenedTask implements Runnable {
		private final Provider provider;
		private final String folder;
		private final String currentFile;
		private final String archiveName;
		
		FileOpenedTask(Provider provider, String folder, String currentFile, String archiveName){
			this.provider = provider;
			this.folder = folder;
			this.currentFile = currentFile;
			this.archiveName = archiveName;
		}
		
		/**
		 * Listeners are told about the file and page first. After that the recent entry is stored
		 * and the widgets are updated.
		 */
		public void run() {
			fireFileOpened(provider, folder, currentFile, archiveName);
			fireDefaultPageEvent(false);
			onPageChanged();
			LibraryDBHelper helper = dbHelper;
			if(helper != null){
				Recent recent = getRecent();
				if(recent != null){
					helper.insertRecent(recent);
					Context context = getContext();
					// 1 line widget
					sendWidgetUpdateMessages(context, RecentFiles1Line.class);
					// 2 lines widget
					sendWidgetUpdateMessages(context, RecentFiles2Lines.class);
					// 3 lines widget
					sendWidgetUpdateMessages(context, RecentFiles3Lines.class);
					// 4 lines widget
					sendWidgetUpdateMessages(context, RecentFiles4Lines.class);
				}
			}
		}
		
		private void sendWidgetUpdateMessages(Context pContext, Class<?> widgetClass){
			Intent intent = new Intent(pContext, widgetClass);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(pContext);
			// Only widget classes that have placed instances get a broadcast.
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(pContext, widgetClass));
			if(ids != null && ids.length > 0){
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				pContext.sendBroadcast(intent);
			}
		}
	}

	private final class UpdateCoverTask extends BalkableTask {
		
		private final String currentFolderPath;
		private final Bitmap cover;
		
		public UpdateCoverTask(String pCurrentFolderPath, Bitmap pCover){
			super();
			this.currentFolderPath =pCurrentFolderPath;
			this.cover = pCover;
		}
		
		public void run() {
			LibraryDBHelper helper = dbHelper;
			if(helper != null){
				helper.updateComicCover(getContext(), currentFolderPath, cover);
			}
		}

		@Override
		public String getKey() {
			return currentFolderPath;
		}
	}

	@Override
	public void removeFileOperationListener() {
		this.fileOperationListener = null;		
	}

	@Override
	public void removeLastPageListener() {
		this.pageListener = null;
	}

	@Override
	public void removeMultipleImageListener() {
		this.multipleImageListener  = null;		
	}

	@Override
	public abstract void resetDeltaBitmap();

	public abstract PointF scroll(float paramFloat1, float paramFloat2,
			ScrollSource paramScrollSource);

	/**
	 * Returns 1 if the value changed and 0 if it did not.
	 */
	public int setAggressiveCache(boolean aggressiveCache) {
		int result = 0;
		if (this.aggressiveCache != aggressiveCache) {
			result = 1;
			this.aggressiveCache = aggressiveCache;
		}
		return result;
	}

	@Override
	public void setDoubleTapZoomScale(float pScale) {
		this.doubleTapZoomScale = pScale;
	}

	@Override
	public void setFileOperationListener(
			FileOperationListener fileOperationListener) {
		this.fileOperationListener = fileOperationListener;
	}

	protected void setInZoom(boolean isInZoom) {
		this.isInZoom = isInZoom;
	}

	@Override
	public void setLastPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}
	
	@Override
	public void setMultipleImageListener(
			ChallengerImageListener multipleImageListener) {
		this.multipleImageListener = multipleImageListener;
	}
	
	@Override
	public int setProgressBarSize(ProgressBarSize pProgressBarSize) {
		int result = 0;
		if (this.progressBarSize != pProgressBarSize) {
			result = 1;
			this.progressBarSize = pProgressBarSize;
		}
		return result;
	}

	@Override
	public int setScaleFilter(ScaleFilter pScaleFilter) {
		int result = 0;
		if (this.scaleFilter != pScaleFilter) {
			// Uses a different flag (2) than the cache and progress bar setters, so callers can
			// combine results with OR.
			result |= 2;
			this.scaleFilter = pScaleFilter;
		}
		return result;
	}

	@Override
	public int setScrollStep(ScrollStep pScrollStep) {
		this.scrollStep = pScrollStep;
		return 0;
	}

	@Override
	public int setUpscaleSmallImage(UpscaleSmallImage pUpscaleSmallImage) {
		int result = 0;
		if (this.upscaleSmallImage != pUpscaleSmallImage) {
			result |= 2;
			this.upscaleSmallImage = pUpscaleSmallImage;
		}
		return result;
	}

	@Override
	public int setVolumeButtonAction(VolumeButtonAction pVolumeButtonAction) {
		// Null is ignored, and the previous action is kept.
		if (pVolumeButtonAction != null) {
			this.volumeButtonAction = pVolumeButtonAction;
		}
		return 0;
	}

	@Override
	public abstract void stopAnimation();

	public abstract void zoom(float paramFloat, PointF paramPointF1,
			PointF paramPointF2);
		
	private final class UpdateIndexInPreferenceTask implements Runnable {

		private final int tempPageIndex;

		UpdateIndexInPreferenceTask(int pTempPageIndex) {
			this.tempPageIndex = pTempPageIndex;
		}

		@Override
		public void run() {
			saveIndexInPreference(tempPageIndex);
		}
	}
}
