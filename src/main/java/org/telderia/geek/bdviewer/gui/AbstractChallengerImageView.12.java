package org.telderia.geek.bdviewer.gui;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ActionHelper;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.DoubleTapZoomScale;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;

/**
 * Base class for all components capable to render bitmaps received from the <code>BitmapDecoderHelper</code>
 * 
 * <p>
 * ChallengerImageView extend the android.view.View class by allowing the user to zoom on the rendered page allowing for better comprehension of some parts of the image.
 * </p>
 * 
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

    /** Common logger used by all implementation. */
    protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

    /** Minimum velocity for a swipe gesture. */
    protected int swipeVelocityMin = Integer.MAX_VALUE;

    /** Index of the current page. */
    private volatile int pageIndex = 0;

    /** Cache manager shared by all instances. */
    protected static BitmapCacheManager cacheManager;

    /** Thread pool executor service used to store the current page index in the configuration. It allows to do the storage asynchronously with low priority. */
    private ExecutorService updateIndexInPreferenceThreadService = null;

    /** Orientation of the screen/device. */
    private int rotation = 0;

    /** Current scale of the view. */
    private float currentScale = BitmapScale.DEFAULT.getScale();

    /** Thread pool executor service defined for the instance to load bitmap in background. */
    private ExecutorService bitmapExecutor = null;


    /** Executor used to load mini bitmaps. */
    private ExecutorService miniExecutor = null;

    /** Thread pool executor service used for recent comics. */
    private ExecutorService recentExecutor = null;

    protected ComicsInfoFormat comicsInfoFormat = ComicsInfoFormat.DEFAULT;

    protected long comicsInfoTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();

    protected PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;

    /** Whether aggressive caching is active. */
    private boolean aggressiveCache = AggressiveCache.DEFAULT.isActive();

    private SynchronizedDrawableItemArray mini = null;

    protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;

    protected PointF start = new PointF();

    private final Matrix matrix;

    protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;

    protected FittingType fittingType = FittingType.DEFAULT;

    protected Border border = Border.DEFAULT;

    protected BorderCropping borderCropping = BorderCropping.DEFAULT;

    protected RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;

    /** Range of pages to load around the current one. */
    private HighResolutionBitmapRange highResolutionBitmapRange = HighResolutionBitmapRange.DEFAULT;

    private ThumbNailType thumbnailType = ThumbNailType.DEFAULT;

    protected Velocity velocity = Velocity.DEFAULT;

    protected boolean swipe = Swipe.DEFAULT.isOn();

    protected ComicDoublePressAction doublePressActionOption = ComicDoublePressAction.DEFAULT;

    protected ComicLongPressAction longPressActionOption = ComicLongPressAction.DEFAULT;

    protected ComicBackKeyAction backKeyActionOption = ComicBackKeyAction.DEFAULT;

    protected Action backKeyAction = null;

    protected VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;

    private float doubleTapZoomScale = DoubleTapZoomScale.DEFAULT.getScale();

    protected ScrollStep scrollStep = ScrollStep.DEFAULT;

    protected Paint paint = FILTERED_BITMAP_PAINT;

    private ExecutorService galleryRefreshExecutor = null;

    private final View galleryView;

    private final Gallery comicGallery;

    private final Gallery collectionGallery;

    private final Gallery pageGallery;

    /** Slider bar displayed to change the current page. */
    private final SeekBar pageSeekBar;

    private BitmapSizeStat stat = null;

    private BalkingThreadService dbThreadService = null;

    private final ComicViewDisplay comicDisplayMode;

    private ExecutorService libraryRefreshExecutor = null;

    private String title;

    /** Database instance used to record all local books. */
    private LibraryDBHelper dbHelper;

    @Override
    public void resume() {
        // resume() is also reached from start() and restart(), so it can run several times. Each
        // executor is replaced only when it is missing or shut down, so repeated calls reuse the
        // running threads instead of adding more.
        if (libraryRefreshExecutor == null || libraryRefreshExecutor.isShutdown()) {
            ExecutorService tmp = ThreadHelper.createLowPrioritySingleThreadExecutorService("Library Refresh Service");
            libraryRefreshExecutor = tmp;
        }

        if (galleryRefreshExecutor == null || galleryRefreshExecutor.isShutdown()) {
            ExecutorService tmp = ThreadHelper.createLowPrioritySingleThreadExecutorService("Gallery Refresh Service");
            galleryRefreshExecutor = tmp;
        }

        if (updateIndexInPreferenceThreadService == null || updateIndexInPreferenceThreadService.isShutdown()) {
            ExecutorService tmp = ThreadHelper.createLowPrioritySingleThreadExecutorService("Update Index in Preference");
            updateIndexInPreferenceThreadService = tmp;
        }

        if (bitmapExecutor == null || bitmapExecutor.isShutdown()) {
            ExecutorService tmp = ThreadHelper.createLowPrioritySingleThreadExecutorService("Bitmap Loading Executor");
            bitmapExecutor = tmp;
        }

        if (dbThreadService == null || dbThreadService.isShutdown()) {
            BalkingThreadService tmp = ThreadHelper.createLowPriorityBalkingThreadService("DB Thread Service");
            dbThreadService = tmp;
        }

        // Created only once per instance. On creation, if the mini array already exists, a task is
        // queued to load mini bitmaps starting from the current page. A failed submit is only
        // logged, and the executor is still kept.
        if (miniExecutor == null) {
            ExecutorService tmp = ThreadHelper.createStandardPrioritySingleThreadExecutorService("Mini Bitmap Executor");

            try {
                if (mini != null) {
                    tmp.submit(new LoadMiniBitmapTask(pageIndex));

                }
            } catch (Exception err) {
                LOG.error("Unable to add task in executor", err);
            }

            miniExecutor = tmp;
        }

        if (recentExecutor == null || recentExecutor.isShutdown()) {
            ExecutorService tmp = ThreadHelper.createLowPrioritySingleThreadExecutorService("Recent Executor");
            recentExecutor = tmp;
        }

        if (stat != null) {
            this.stat.resume();
        }

        // cacheManager is static and shared by every view instance, so resuming it here resumes it
        // for all of them.
        if (cacheManager != null) {
            cacheManager.resume();
        }
    }

    @Override
    public void stop() {
        // Stopping the view is handled as a pause.
        pause();
    }

    @Override
    public void start() {
        // Starting and restarting both go through resume, which only creates what is missing.
        resume();
    }

    @Override
    public void restart() {
        resume();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and D-pad keys are consumed on key down so that onKeyUp performs the page switch.
        // Volume keys reach super only when no volume action is set, which leaves normal volume
        // handling in place.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeButtonAction != VolumeButtonAction.NO_ACTION) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // D-pad up/left always go to the previous page and down/right to the next page, whatever
        // the reading orientation.
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                goToNextPrevious(Switch.PREVIOUS);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                goToNextPrevious(Switch.NEXT);
                return true;

            default:
                // With VOL_UP_PAGE_DOWN, volume up goes to the previous page and volume down to
                // the next. Any other active volume option reverses this.
                if (volumeButtonAction != VolumeButtonAction.NO_ACTION) {

                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        if (volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_DOWN) {
                            goToNextPrevious(Switch.PREVIOUS);
                        } else {
                            goToNextPrevious(Switch.NEXT);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_DOWN) {
                            goToNextPrevious(Switch.NEXT);
                        } else {
                            goToNextPrevious(Switch.PREVIOUS);
                        }
                        return true;
                    }
                }
                return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * Remove the previous bitmap from cache based on the range.
     * 
     * @param array Array containing the entries to be cleared
     * @param pageNumber Current page number
     */
    protected void purgePreviousPage(SynchronizedDrawableItemArray array, int pageNumber) {
        // Drops the single page that lies exactly one range behind. For example, page 10 with
        // range 2 purges page 8. Near the start the index can be negative and is passed on as is.
        array.purgeBitmap(pageNumber - highResolutionBitmapRange.getRange());
    }

    /**
     * Remove the next bitmap from cache based on the range.
     * 
     * @param array Array containing the entries to be cleared
     * @param pageNumber Current page number
     */
    protected void purgeNextPage(SynchronizedDrawableItemArray array, int pageNumber) {
        // Drops the single page exactly one range ahead. For example, page 10 with range 2 purges
        // page 12.
        array.purgeBitmap(pageNumber + highResolutionBitmapRange.getRange());
    }

    /**
     * Remove the previous task in the queue based on the range.
     * 
     * @param asyncTask Task to skip from the tasks
     * @param pageNumber Current page number
     */
    protected void purgePreviousPageTask(SynchronizedAsyncTaskArray<Void, Void, DrawableItem> asyncTask, int pageNumber) {
        // Same offset as purgePreviousPage, applied to the queued task instead of the bitmap. For
        // example, page 10 with range 2 skips the task for page 8.
        asyncTask.purgeTask(pageNumber - highResolutionBitmapRange.getRange());
    }

    /**
     * Remove the next task in the queue based on the range.
     * 
     * @param asyncTask Task to skip from the tasks
     * @param pageNumber Current page number
     */
    protected void purgeNextPageTask(SynchronizedAsyncTaskArray<Void, Void, DrawableItem> asyncTask, int pageNumber) {
        asyncTask.purgeTask(pageNumber + highResolutionBitmapRange.getRange());
    }

    /**
     * Load the previous page.
     * 
     * @param pageNumber Current page number.
     */
    protected void loadPreviousPage(int pageNumber) {
        // Starts only the edge page of the window. For example, page 10 with range 2 loads page 8,
        // not page 9.
        startLoadBitmapTask(pageNumber - highResolutionBitmapRange.getRange());
    }

    /**
     * Load the next page.
     * 
     * @param pageNumber Current page number.
     */

    protected void loadNextPage(int pageNumber) {
        startLoadBitmapTask(pageNumber + highResolutionBitmapRange.getRange());
    }

    /**
     * Load all the previous pages.
     * 
     * @param pageNumber Current page number.
     */
    protected void loadAllPreviousPages(int pageNumber) {
        // Loads every page in the window behind the current one, nearest first. For example, page
        // 10 with range 2 loads 9, then 8. A range of 0 loads nothing.
        int range = highResolutionBitmapRange.getRange();
        for (int i = 1; i <= range; i++) {
            startLoadBitmapTask(pageNumber - i);
        }
    }

    /**
     * Load all the next pages.
     * 
     * @param pageNumber Current page number.
     */

    protected void loadAllNextPages(int pageNumber) {
        // Loads every page ahead of the current one, nearest first. For example, page 10 with
        // range 2 loads 11, then 12.
        int range = highResolutionBitmapRange.getRange();
        for (int i = 1; i <= range; i++) {
            startLoadBitmapTask(pageNumber + i);
        }
    }

    @Override
    public Bookmark getCurrentBookmark() {
        Bookmark oldBookmark = null;

        long newComicId = getCurrentComicId();
        // -1 means no current comic. In that case, or when the comic is not found in the database,
        // null is returned.
        if (newComicId != -1) {
            Comic newComic = dbHelper.findComic(newComicId);

            if (newComic != null) {

                int currentPageNumber = getCurrentPage();

                byte[] thumbnailData = null;
                DrawableItem thumbnailBitmap = getMini(currentPageNumber);
                if (thumbnailBitmap == null || !thumbnailBitmap.isCacheable()) {
                    // Falls back to the full bitmap when there is no mini or the mini cannot be
                    // cached. Only cacheable items are used to build the thumbnail.
                    thumbnailBitmap = getBitmap(pageIndex, true);
                }

                if (thumbnailBitmap != null && thumbnailBitmap.isCacheable()) {
                    Bitmap thumbNailBitmap;

                    if (!thumbnailBitmap.isThumbNail()) {
                        // A full page is decoded to fit a tenth of the screen. For example, a
                        // 1080x1920 screen gives a 108x192 bound.
                        thumbNailBitmap = BitmapDecoderHelper.decode(thumbnailBitmap.getBitmapToCache(), getScreenWidth() * 0.1f, getScreenHeight() * 0.1f, 1.0f,
                                fittingType, borderCropping, rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, null);
                    } else {
                        // If we have a thumbnail, we trust the size of it
                        thumbNailBitmap = thumbnailBitmap.getBitmapToCache();
                    }

                    if (thumbNailBitmap != null) {
                        // 10000 is only the starting buffer size; the stream grows as needed. The
                        // JPEG is written at quality 25 to keep the stored thumbnail small.
                        ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream(10000);
                        thumbNailBitmap.compress(Bitmap.CompressFormat.JPEG, 25, thumbnailOutputStream);
                        thumbnailData = thumbnailOutputStream.toByteArray();
                    }
                }

                String imagePath = null;
                int imageCount = bitmapPerPage.getBitmapDirectory().getBitmapCount();
                // The image path is set only when the page index lies inside the directory's
                // bitmap count; otherwise it stays null.
                if (currentPageNumber >= 0 && currentPageNumber < imageCount) {
                    imagePath = bitmapPerPage.getBitmapDirectory().getEntryPath(currentPageNumber);
                }

                // The page is stored one-based, so index 0 is saved as "1".
                oldBookmark = new Bookmark(newComic.getLibraryId(), newComic.getCollectionId(), newComicId, String.valueOf(currentPageNumber + 1), imagePath, thumbnailData);
            }
        }

        return oldBookmark;
    }

    @Override
    public Recent getRecent() {

        long newComicId = getCurrentComicId();
        if (newComicId != -1) {
            Comic newComic = dbHelper.findComic(newComicId);

            if (newComic != null) {
                return new Recent(newComic.getLibraryId(), newComic.getCollectionId(), newComicId);
            }
        }

        return null;
    }

    @Override
    public File getSharedCoverFile() {
        File cacheFile = null;

        if (cacheManager != null) {
            String mainFolder = cacheManager.getRootFolder();
            if (mainFolder != null) {
                // The name is fixed, so each share overwrites the previous cover file. Null is
                // returned when there is no cache manager or no root folder.
                cacheFile = new File(mainFolder, "CCV_shared_cover.jpg");
            }
        }

        return cacheFile;
    }

    @Override
    public void shareCover() {
        File cacheFile = getSharedCoverFile();

        if (cacheFile != null) {
            DrawableItem currentBitmap = null;

            // The cover is page 0 in the default reading orientation. Otherwise it is the last
            // page.
            if (readingOrientation == ReadingOrientation.DEFAULT) {
                currentBitmap = readBitmap(0, false, false);
            } else {
                currentBitmap = readBitmap(getPageCount() - 1, false, false);
            }

            Bitmap bitmap = currentBitmap.getBitmapToCache();

            if (bitmap != null) {
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(cacheFile);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);

                    // Share the cover
                    Intent shareIntent = ActionHelper.createShareComicsCoverIntent(getContext(), cacheFile, getCurrentComicTitle());

                    if (shareIntent != null) {
                        ((Activity) getContext()).startActivityForResult(shareIntent, 7);
                    }
                } catch (Throwable err) {
                    LOG.error("Unable to write cache for bitmap in " + cacheFile.getAbsolutePath(), err);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException err) {
                            LOG.error("Unable to close cache file : " + cacheFile.getAbsolutePath(), err);
                        }
                    }

                }

                // The bitmap is recycled whether or not the write succeeded, so it must not be
                // used after this line.
                ImageCache.getInstance().recycleBitmap(bitmap);
            }
        }
    }

    private String getCurrentComicTitle() {
        return title;
    }

    protected abstract float drawBitmaps(Canvas canvas, Matrix matrix, float currentWidthOffset, float currentHeightOffset, int bitmapToDrawWidth, float scale, boolean noOffset,
            int numberOfBitmapToDraw, ScrollingOrientation bitmapPosition, long offsetForVelocity, FittingType fittingType, Border border, int pageIndex, int defaultCx);

    @Override
    public Action getBackKeyAction() {
        return backKeyAction;
    }

    @Override
    public ComicBackKeyAction getBackKeyActionOption() {
        return backKeyActionOption;
    }

    @Override
    public BitmapPerPage getBitmapPerPage() {
        return bitmapPerPage;
    }

    /**
     * Rotation values other than 0 and 2 use the current scale unchanged. For 0 and 2 the scale is
     * multiplied by height over width. For example, scale 1.0 with an 800x1200 bitmap gives 1.5.
     * The division is done in float, so a zero width gives infinity rather than an exception.
     */
    public float getBitmapScale(int bitmapWidth, int bitmapHeight) {
        if (rotation != 0 && rotation != 2) {
            return currentScale;
        } else {
            return currentScale * bitmapHeight / bitmapWidth;
        }
    }

    @Override
    public Border getBorder() {
        return border;
    }

    @Override
    public BorderCropping getBorderCropping() {
        return this.borderCropping;
    }

    @Override
    public Gallery getCollectionGallery() {
        return collectionGallery;
    }

    @Override
    public final ComicViewDisplay getComicDisplayMode() {
        return comicDisplayMode;
    }

    @Override
    public Gallery getComicGallery() {
        return comicGallery;
    }

    @Override
    public int getCurrentPage() {
        return pageIndex;
    }

    @Override
    public ComicDoublePressAction getDoublePressActionOption() {
        return doublePressActionOption;
    }

    @Override
    public float getDoubleTapZoomScale() {
        return doubleTapZoomScale;
    }

    @Override
    public FittingType getFittingType() {
        return fittingType;
    }

    @Override
    public View getGalleryView() {
        return galleryView;
    }

    @Override
    public HighResolutionBitmapRange getHighResolutionBitmapRange() {
        return highResolutionBitmapRange;
    }

    @Override
    public ComicLongPressAction getLongPressActionOption() {
        return longPressActionOption;
    }

    @Override
    public int getMenuResourceId() {
        return R.menu.menu;
    }

    @Override
    public Gallery getPageGallery() {
        return pageGallery;
    }

    @Override
    public ComicsInfoFormat getPageNumber() {
        return comicsInfoFormat;
    }

    @Override
    public PageNumberPosition getPageNumberPosition() {
        return pageNumberPosition;
    }

    @Override
    public long getPageNumberTimeout() {
        return comicsInfoTimeout;
    }

    @Override
    public SeekBar getPageSeekBar() {
        return this.pageSeekBar;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public ReadingOrientation getReadingOrientation() {
        return this.readingOrientation;
    }

    @Override
    public RotateDoublePages getRotateDoublePages() {
        return this.rotateDoublePages;
    }

    @Override
    public float getScale() {
        return currentScale;
    }

    public ScrollStep getScrollStep() {
        return scrollStep;
    }

    public long getSwipeVelocityMin() {
        return swipeVelocityMin;
    }

    @Override
    public abstract long getSwitchOffset(Switch toSwitch);

    public abstract long getSwitchOffset(Switch toSwitch, ScrollStep step);

    public abstract long getSwitchOffset(Switch toSwitch, ScrollStep step, int index);

    @Override
    public ThumbNailType getThumbNailType() {
        return this.thumbnailType;
    }

    public Velocity getVelocity() {
        return velocity;
    }

    @Override
    public final View getView() {
        return this;
    }

    protected Matrix getViewMatrix() {
        return matrix;
    }

    @Override
    public VolumeButtonAction getVolumeButtonActionOption() {
        return volumeButtonAction;
    }

    public boolean isAggressiveCache() {
        return aggressiveCache;
    }

    /**
     * Index 0 is the first page whatever the reading orientation.
     */
    @Override
    public boolean isFirstPage(int pageNumber) {
        return (pageNumber == 0);
    }

    public boolean isSwipeGestureActivated() {
        return swipe;
    }

    public abstract boolean isVelocityScrolling();

    /**
     * No-op by default; subclasses may override it to apply preferences on the main thread.
     */
    @Override
    public void loadPreferenceInMainThreadAfter(SharedPreferences prefs, boolean reloadResource, WindowManager windowManager) {
        // Nothing to do
    }

    public abstract void manageVelocity(float velocityX, float velocityY, float width, float height);

    @Override
    public abstract void onDraw(Canvas canvas);

    @Override
    public abstract void onImageLoaded(int pageNumber);

    @Override
    public abstract boolean onTouch(View view, MotionEvent motionEvent);
}
