package org.telderia.geek.bdviewer.gui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoRefresh;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.library.db.RefreshLibraryBackgroundThread;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * Base view that keeps the display options and writes every change to the shared preferences. It
 * also owns the page and task arrays and queues library refreshes on the database listener's
 * behalf.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

    protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());
    private static final ProviderEntryFilter ONLY_FILE_FILTER = new OnlyImageProviderEntryFilter(false);

    protected SynchronizedDrawableItemArray pages = null;
    /**
     * Static, so one cache manager is shared by every instance and by the static clearCache.
     */
    protected static BitmapCacheManager cacheManager;

    protected boolean swipe = Swipe.DEFAULT.isOn();
    private final AtomicBoolean libraryRefreshed = new AtomicBoolean();
    private ExecutorService libraryRefreshExecutor = null;
    protected final SharedPreferences preference;
    private LibraryDBHelper dbHelper;

    private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;

    /**
     * Work is torn down before anything is rebuilt: pending tasks are purged first so none of them
     * writes a bitmap into an array that is about to be dropped, then the shared image cache is
     * cleared. When there is no page array yet, only these two steps run and nothing is reloaded.
     */
    @Override
    public void resetBitmapData(final boolean reseBitmapDirectory) {
        // Purge tasks
        final SynchronizedAsyncTaskArray<Void, Void, DrawableItem> oldTasks = this.tasks;
        if (oldTasks != null) {
            oldTasks.purgeTasks();
        }
        // Clear cache
        ImageCache cache = ImageCache.getInstance();
        if (cache != null) {
            cache.clearCache();
        }
        // Replace item arrays and release the old bitmaps
        final SynchronizedDrawableItemArray oldPages = this.pages;
        if (oldPages != null) {
            final int size = oldPages.getSize();
            // Fresh arrays of the same size replace the old ones before the old bitmaps are
            // purged, so code reading this.pages or this.tasks afterwards sees the new arrays and
            // never the old bitmaps being released.
            pages = new SynchronizedDrawableItemArray(size);
            tasks = new SynchronizedAsyncTaskArray<Void, Void, DrawableItem>(size);

            oldPages.purgeBitmaps();
            if (reseBitmapDirectory) {
                // Manage compressed or normal file
                ProviderEntry compressedFile = null;
                if (archiveName != null) {
                    compressedFile = provider.getFile(folder, archiveName, this);
                }
                final BitmapDirectory bitmapDirectory = bitmapPerPage.getBitmapDirectory();
                final ProviderEntry[] files;
                // An archive is read through the compressed file manager only when an archive name
                // is set and its entry is a supported format. Otherwise the folder is listed
                // through the image-only filter, including when the archive entry could not be
                // resolved.
                if (this.archiveName != null && CompressedFileManager.isSupported(compressedFile)) {
                    final File tmpCachedDirectory = cacheManager.getRootFolder();
                    files = CompressedFileManager.getFiles(compressedFile, tmpCachedDirectory);
                } else {
                    files = provider.getFiles(folder, ONLY_FILE_FILTER, this);
                }
                bitmapDirectory.reset(readingOrientation, files);
            }
            final int currentPage = getCurrentPage();
            // The current page is read synchronously so something can be shown at once. A missing
            // result or a thumbnail only starts a background load for that page, and its
            // neighbours are queued after it.
            final DrawableItem drawableItem = setImageBitmap(readBitmap(currentPage, false), currentPage);
            if (drawableItem == null || drawableItem.isThumbNail()) {
                startLoadBitmapTask(currentPage);
            }
            // Load previous page
            loadAllPreviousPages(currentPage);
            // Load next page
            loadAllNextPages(currentPage);
        }
    }


    /**
     * With destroy false the bitmaps and tasks are purged but the arrays are kept for reuse. With
     * destroy true the arrays are nulled and the bitmap directory is closed, then reset with no
     * files so it holds no stale entries.
     */
    private void freeAllBitmap(final boolean destroy) {
        // Stop task
        if (this.tasks != null) {
            this.tasks.purgeTasks();
            if (destroy) {
                this.tasks = null;
            }
        }
        // Remove all ChallengerItem
        if (this.pages != null) {
            this.pages.purgeBitmaps();
            if (destroy) {
                this.pages = null;
            }
        }
        // Release bitmap directory
        if (destroy) {
            BitmapDirectory bitmapDirectory = this.bitmapPerPage.getBitmapDirectory();
            if (bitmapDirectory != null) {
                LOG.info("Close bitmap directory");
                bitmapDirectory.close();
                // Reset after close, so the directory holds no file list once it is closed.
                bitmapDirectory.reset(readingOrientation, null);
            }
        }
    }

    /**
     * The mini executor is always shut down and nulled, whatever the value of destroy, so a new
     * one must be created before mini bitmaps are loaded again. shutdownNow interrupts running
     * tasks and discards queued ones.
     */
    private void freeAllMiniBitmap(final boolean destroy) {
        //Stop task
        if (miniExecutor != null) {
            miniExecutor.shutdownNow();
        }
        miniExecutor = null;
        // Remove all ChallengerItem
        if (this.mini != null) {
            this.mini.purgeBitmaps();
            if (destroy) {
                this.mini = null;
            }
        }
    }

    /**
     * A stored name that no longer matches an enum constant makes valueOf throw, and the default
     * policy is used instead. Any policy not listed in the switch refreshes nothing.
     */
    protected void refreshLibraries() {
        LibraryAutoRefresh libraryAutoRefreshType;
        final String libraryAutoRefreshTypeAsString = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, LibraryAutoRefresh.DEFAULT.name());
        try {
            libraryAutoRefreshType = LibraryAutoRefresh.valueOf(libraryAutoRefreshTypeAsString);
        } catch (Exception e) {
            libraryAutoRefreshType = LibraryAutoRefresh.DEFAULT;
        }
        switch (libraryAutoRefreshType) {
        case ALL:
            refreshAllLibraries();
            break;
        case ONLY_CURRENT_COLLECTION:
            refreshCurrentLibrary();
            break;
        case ONLY_LOCAL:
            refreshAllLocalLibraries();
            break;
        default:
            break;
        }
    }

    private void refreshAllLibraries() {
        if (this.dbHelper != null) {
            for (Library library : this.dbHelper.listOfLibrary(true)) {
                refreshLibrary(library.getId());
            }
        }
    }

    private void refreshAllLocalLibraries() {
        if (this.dbHelper != null) {
            for (Library library : this.dbHelper.listOfLibrary(true)) {
                if (library.getProviderType() == Provider.Type.FILE) {
                    refreshLibrary(library.getId());
                }
            }
        }
    }

    /**
     * A non-hierarchical provider finds the library by the current file id. Any other case,
     * including a null provider, builds the path from the folder and optional archive name. For
     * example, folder "/comics" and archive "a.cbz" give "/comics/a.cbz". Both branches do nothing
     * while a temporary file id is stored, or without a database helper.
     */
    private void refreshCurrentLibrary() {
        if (provider != null && !provider.isHierarchical()) {
            // Skip temporary collections
            if (this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null) == null) {
                final String currentComicsFileName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
                final String providerAsString = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
                if (this.dbHelper != null) {
                    final long libraryId = this.dbHelper.getLibraryIdFromComicPath(currentComicsFileName, providerAsString);
                    refreshLibrary(libraryId);
                }
            }
        } else {
            // Skip temporary collections
            if (this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null) == null) {
                String currentComicsFileName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
                final String currentCompressedFileName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
                if (currentCompressedFileName != null) {
                    // File.separator joins folder and archive name into the same form of path used
                    // as the library lookup key.
                    currentComicsFileName += File.separator + currentCompressedFileName;
                }
                final String providerAsString = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
                if (this.dbHelper != null) {
                    final long libraryId = this.dbHelper.getLibraryIdFromComicPath(currentComicsFileName, providerAsString);
                    refreshLibrary(libraryId);
                }
            }
        }

    }

    private void refreshLibrary(long libraryId) {
        // The completion callback flips libraryRefreshed from true back to false, and only if it
        // is currently true. The task is silently dropped when the executor is missing or shut
        // down, and a rejected submission is logged instead of thrown.
        final RefreshLibraryBackgroundThread task = new RefreshLibraryBackgroundThread(libraryId, dbHelper, getContext(), 25L, () -> libraryRefreshed.compareAndSet(true, false));
        try {
            if (this.libraryRefreshExecutor != null && !this.libraryRefreshExecutor.isShutdown()) {
                this.libraryRefreshExecutor.submit(task);
            }
        } catch (Exception e) {
            LOG.error("Unable to add task in executor", e);
        }
    }

    /**
     * The size is applied to the manager before it is persisted. apply() writes the preferences
     * asynchronously, and the method always returns 0.
     */
    @Override
    public int setCacheSize(final long size) {
        cacheManager.setCacheSize(size);
        Editor edition = this.preference.edit();
        edition.putLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, size);
        edition.apply();
        return 0;
    }

    @Override
    public long getCacheSize() {
        return cacheManager.getCacheSize();
    }

    @Override
    public int setFileCache(final boolean enabled) {
        cacheManager.setActivated(enabled);
        return 0;
    }

    @Override
    public boolean isFileCacheActive() {
        return cacheManager.isActivated();
    }

    /**
     * Cleaning may change the manager's size, so the configured limit is read first and restored
     * afterwards. This method is static and uses the shared cacheManager, which must already be
     * set.
     */
    public static final void clearCache() {
        final long oldSize = cacheManager.getCacheSize();
        cacheManager.clean();
        cacheManager.setCacheSize(oldSize);
    }

    private ThumbNailType thumbnailType = ThumbNailType.DEFAULT;
    @Override
    public int setThumbNailType(final ThumbNailType type) {
        // A null or unchanged type is ignored and returns 0. A real change returns 1, unlike the
        // layout setters below that return 2, so callers can tell the two groups apart.
        if (thumbnailType != type && type != null) {
            this.thumbnailType = type;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, type.name());
            edition.apply();
            return 1;
        }
        return 0;
    }

    protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
    @Override
    public int setReadingOrientation(final ReadingOrientation newReadingOrientation) {
        // Same contract: 1 on a change, 0 for null or the current value.
        if (readingOrientation != newReadingOrientation && newReadingOrientation != null) {
            this.readingOrientation = newReadingOrientation;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_READING_ORIENTATION, this.readingOrientation.name());
            edition.apply();
            return 1;
        }
        return 0;
    }

    protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
    protected Velocity velocity = Velocity.DEFAULT;
    protected int swipeVelocityMin = Integer.MAX_VALUE;
    /**
     * Always returns 0, even when the value changed and was persisted.
     */
    @Override
    public int setVelocity(Velocity newVelocity) {
        if (this.velocity != newVelocity && newVelocity != null) {
            this.velocity = newVelocity;
            Editor edition = preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_VELOCITY_TYPE, this.velocity.name());
            edition.apply();
        }
        return 0;
    }

    public int setSwipeVelocityMin(final int newSwipeVelocityMin) {
        if (newSwipeVelocityMin != this.swipeVelocityMin) {
            this.swipeVelocityMin = newSwipeVelocityMin;
            Editor edition = this.preference.edit();
            edition.putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, this.swipeVelocityMin);
            edition.apply();
        }
        return 0;
    }

    @Override
    public int setSwipe(final boolean newSwipe) {
        if (this.swipe != newSwipe) {
            this.swipe = newSwipe;
            Editor edition = this.preference.edit();
            edition.putBoolean(ChallengerViewer.PROPERTY_SWIPE, this.swipe);
            edition.apply();
        }
        return 0;
    }

    protected ComicsInfoFormat comicsInfoFormat = ComicsInfoFormat.DEFAULT;
    @Override
    public int setPageNumber(final ComicsInfoFormat newUsePageNumber) {
        if (this.comicsInfoFormat != newUsePageNumber && newUsePageNumber != null) {
            this.comicsInfoFormat = newUsePageNumber;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, this.comicsInfoFormat.name());
            edition.apply();
        }
        return 0;
    }

    protected long comicsInfoTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();
    @Override
    public int setPageNumberTimeout(long timeout) {
        if (this.comicsInfoTimeout != timeout) {
            this.comicsInfoTimeout = timeout;
            Editor edition = this.preference.edit();
            edition.putLong(ChallengerViewer.PROPERTY_PAGE_NUMBER_TIMEOUT, this.comicsInfoTimeout);
            edition.apply();
        }
        return 0;
    }

    protected boolean tapToNextPrevious = TapToNextPrevious.DEFAULT.isOn();
    public int setTapToNextPrevious(final boolean newTapToNextPrevious) {
        if (this.tapToNextPrevious != newTapToNextPrevious) {
            this.tapToNextPrevious = newTapToNextPrevious;
            Editor edition = this.preference.edit();
            edition.putBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, this.tapToNextPrevious);
            edition.apply();
        }
        return 0;
    }

    protected AutoScrollerAction autoScroller = null;
    public AutoScrollSpeed getAutoScrollSpeed() {
        return autoScroller.getAutoScrollSpeed();
    }

    @Override
    public int setAutoScrollSpeed(final AutoScrollSpeed autoScrollSpeed) {
        // The field is read once into a local, so the null check and the calls below use the same
        // instance even if the field is reassigned meanwhile. The new speed is persisted even when
        // no scroller exists.
        AutoScrollerAction autoScroller = this.autoScroller;
        if (autoScrollSpeed != null && getAutoScrollSpeed() != autoScrollSpeed) {
            if (autoScroller != null) {
                autoScroller.stop();
                autoScroller.setAutoScrollSpeed(autoScrollSpeed);
            }
            Editor edition = this.preference.edit();
            edition.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, autoScrollSpeed.getSpeedInPxlPerSec());
            edition.apply();
        }
        return 0;
    }

    public boolean isAutoScrolling() {
        final boolean isAutoScrolling;
        if (autoScroller != null && autoScroller.isScrolling()) {
            isAutoScrolling = true;
        } else {
            isAutoScrolling = false;
        }
        return isAutoScrolling;
    }

    protected AnimatedScrollerAction animatedScroller = null;

    @Override
    public int setAnimatedScrollSpeed(final AnimatedScrollSpeed animatedScrollSpeed) {
        AnimatedScrollerAction animatedScroller = this.animatedScroller;
        if (animatedScrollSpeed != null && getAnimatedScrollSpeed() != animatedScrollSpeed) {
            // The scroller is stopped before its speed changes, so the new speed takes effect only
            // when scrolling is started again.
            if (animatedScroller != null) {
                animatedScroller.stop();
                animatedScroller.setAnimatedScrollSpeed(animatedScrollSpeed);
            }
            Editor edition = this.preference.edit();
            edition.putLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, animatedScrollSpeed.getSpeedInPxlPerSec());
            edition.apply();
        }
        return 0;
    }

    /**
     * Without a scroller this reports DEFAULT, so setting DEFAULT while no scroller exists is
     * treated as no change and is not persisted.
     */
    public AnimatedScrollSpeed getAnimatedScrollSpeed() {
        AnimatedScrollerAction animatedScroller = this.animatedScroller;
        if (animatedScroller != null) {
            return animatedScroller.getAnimatedScrollSpeed();
        }
        return AnimatedScrollSpeed.DEFAULT;
    }

    protected FittingType fittingType = FittingType.DEFAULT;

    @Override
    public int setFittingType(final FittingType newFittingType) {
        // Returns 2 on a change, 0 for null or the current value.
        if (this.fittingType != newFittingType && newFittingType != null) {
            this.fittingType = newFittingType;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, this.fittingType.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    protected BorderCropping borderCropping = BorderCropping.DEFAULT;
    @Override
    public int setBorderCropping(final BorderCropping newBorderCropping) {
        if (this.borderCropping != newBorderCropping && newBorderCropping != null) {
            this.borderCropping = newBorderCropping;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_BORDER_CROPPING, this.borderCropping.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    protected RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;
    @Override
    public int setRotateDoublePages(final RotateDoublePages newRotateDoublePages) {
        if (this.rotateDoublePages != newRotateDoublePages && newRotateDoublePages != null) {
            this.rotateDoublePages = newRotateDoublePages;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, this.rotateDoublePages.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    private HighResolutionBitmapRange highResolutionBitmapRange = HighResolutionBitmapRange.DEFAULT;
    @Override
    public int setHighResolutionBitmapRange(final HighResolutionBitmapRange newRange) {
        if (this.highResolutionBitmapRange != newRange && newRange != null) {
            this.highResolutionBitmapRange = newRange;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, this.highResolutionBitmapRange.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    protected Border border = Border.DEFAULT;
    @Override
    public int setBorder(final Border newBorder) {
        if (this.border != newBorder && newBorder != null) {
            this.border = newBorder;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_BORDER_TYPE, this.border.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    protected PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;
    @Override
    public int setPageNumberPosition(final PageNumberPosition newPageNumberPosition) {
        if (this.pageNumberPosition != newPageNumberPosition && newPageNumberPosition != null) {
            this.pageNumberPosition = newPageNumberPosition;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, this.pageNumberPosition.name());
            edition.apply();
        }
        return 0;
    }

    protected ComicsTitlePosition comicsTitlePosition = ComicsTitlePosition.DEFAULT;
    @Override
    public int setComicsTitlePosition(final ComicsTitlePosition newTitlePosition) {
        if (this.comicsTitlePosition != newTitlePosition && newTitlePosition != null) {
            this.comicsTitlePosition = newTitlePosition;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, this.comicsTitlePosition.name());
            edition.apply();
        }
        return 0;
    }

    protected boolean comicsTitleOnFirstPageOnly = TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage();
    @Override
    public int setComicsTitleOnFirstPageOnly(final boolean newComicsTitleOnFirstPageOnly) {
        if (this.comicsTitleOnFirstPageOnly != newComicsTitleOnFirstPageOnly) {
            this.comicsTitleOnFirstPageOnly = newComicsTitleOnFirstPageOnly;
            Editor edition = this.preference.edit();
            edition.putBoolean(ChallengerViewer.PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY, this.comicsTitleOnFirstPageOnly);
            edition.apply();
        }
        return 0;
    }

    private Provider provider;
    private String folder;
    private String archiveName;
    private ExecutorService miniExecutor = null;
    private SynchronizedDrawableItemArray mini = null;

}
