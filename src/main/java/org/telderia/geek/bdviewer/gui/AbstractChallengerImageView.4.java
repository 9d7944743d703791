package org.telderia.geek.bdviewer.gui;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Base view that opens a book from a folder or compressed archive, saves the reading location in
 * SharedPreferences, and loads full-size and mini bitmaps for the current page and its neighbours.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener,
        LibraryDBListener, ChallengerImageView {

    protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

    private static final ProviderEntryFilter ONLY_FILE_FILTER = new OnlyImageProviderEntryFilter(false);

    /**
     * Static, so shared by every instance.
     */
    protected static BitmapCacheManager cacheManager;

    // Current file information
    private Provider provider;

    private String folder;

    private String currentFile;

    private String archiveName;

    private String title;

    /**
     * Volatile so unsynchronized readers see the value set by the synchronized setImageFile.
     */
    private volatile int pageIndex = 0;

    private int orientation = 0;

    private ExecutorService bitmapExecutor = null;

    private ExecutorService miniExecutor = null;

    protected SynchronizedDrawableItemArray pages = null;

    private SynchronizedDrawableItemArray mini = null;

    private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;

    protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;

    protected FittingType fittingType = FittingType.DEFAULT;

    protected BorderCropping borderCropping = BorderCropping.DEFAULT;

    protected RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;

    protected ScaleFilter scaleFilter = ScaleFilter.DEFAULT;

    protected UpscaleSmallImage upscaleSmallImage = UpscaleSmallImage.DEFAULT;

    private ThumbNailType thumbnailType = ThumbNailType.DEFAULT;

    protected AtomicBoolean nextActionDone = new AtomicBoolean();

    protected AtomicBoolean nextPreloadDone = new AtomicBoolean();

    protected AtomicBoolean previousActionDone = new AtomicBoolean();

    protected AtomicBoolean previousPreloadDone = new AtomicBoolean();

    protected final SharedPreferences preference;

    /**
     * Opens a book and returns true, or returns false when it is already open; the location is
     * saved in both cases.
     */
    @Override
    public synchronized boolean setImageFile(final Provider provider, final String folder, final String currentFile,
            final String archiveName, final ProviderEntry entry, final boolean temp,
            final ReadingOrientation readingOrientation) {
        cleanBookPositionPreference(this.preference);

        // Reopening the same book only rewrites the stored location and returns false, keeping the
        // loaded pages and the page index.
        if (isSameFile(provider, folder, currentFile, archiveName, temp, readingOrientation)) {
            final SharedPreferences.Editor editor = this.preference.edit();
            if (temp) {
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, folder);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, currentFile);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, archiveName);
                // Stored as the enum name so reloadImageFile can read it back with valueOf.
                editor.putString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, provider.getType().name());
            } else {
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, currentFile);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, archiveName);

                // Non-temporary opens also keep ".backup" copies of the location; temporary opens
                // write separate keys and leave these untouched.
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", folder);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", currentFile);
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup",
                        archiveName);

                editor.putString(ChallengerViewer.PROPERTY_PROVIDER, provider.getType().name());
            }
            editor.apply();
            return false;
        }

        this.provider = provider;
        this.folder = folder;
        this.currentFile = currentFile;
        this.archiveName = archiveName;

        this.readingOrientation = readingOrientation;

        final SharedPreferences.Editor editor = this.preference.edit();
        if (temp) {
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, folder);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, currentFile);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, archiveName);
            editor.putString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, provider.getType().name());
        } else {
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, currentFile);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, archiveName);

            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", folder);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", currentFile);
            editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", archiveName);

            editor.putString(ChallengerViewer.PROPERTY_PROVIDER, provider.getType().name());
        }
        editor.apply();

        // The previous book's bitmaps are freed before the page directory is rebuilt.
        freeAllBitmap(true);
        freeAllMiniBitmap(true);

        ImageCache.getInstance().setContext(readingOrientation, provider, folder, archiveName);

        resetDeltaBitmap();

        final BitmapDirectory bitmapDirectory = bitmapPerPage.getBitmapDirectory();

        // The archive path is taken only when an archive name is given and the entry is a
        // supported compressed file; otherwise pages come from the folder through
        // ONLY_FILE_FILTER.
        if (archiveName != null && CompressedFileManager.isSupported(entry)) {
            this.title = CoreHelper.getFilenameWithoutExtension(archiveName);
            /* Use a compressed archive file as input data for pages */
            bitmapDirectory.reset(readingOrientation,
                    CompressedFileManager.getFiles(entry, cacheManager.getRootFolder()));
            saveCompressedArchiveNameInPreference(archiveName, temp);
        } else {
            try {
                // new File(null) throws, so a null folder leaves the title null through the
                // fallback.
                this.title = new File(folder).getName();
            } catch (final Exception e) {
                this.title = folder;
            }

            bitmapDirectory.reset(readingOrientation, provider.getFiles(folder, ONLY_FILE_FILTER, this));
        }

        // The page arrays below are sized from this count, one slot per page.
        final int lastPage = bitmapDirectory.getBitmapCount();
        bitmapDirectory.sort();
        this.pages = new SynchronizedDrawableItemArray(lastPage);
        this.mini = new SynchronizedDrawableItemArray(lastPage);
        this.tasks = new SynchronizedAsyncTaskArray<>(lastPage);

        if (currentFile != null) {
            // A stored file that is not found falls back to the first page for NORMAL reading
            // order and to the last page otherwise.
            final int searchPage = bitmapDirectory.searchEntryPath(currentFile);
            if (searchPage == -1) {
                if (readingOrientation == ReadingOrientation.NORMAL) {
                    this.pageIndex = 0;
                } else {
                    // With no pages lastPage is 0, so this yields -1, which runBitmapLoadingTask
                    // treats as out of range and answers with the default page.
                    this.pageIndex = lastPage - 1;
                }
            } else {
                this.pageIndex = searchPage;
            }

        } else {
            if (readingOrientation == ReadingOrientation.NORMAL) {
                this.pageIndex = 0;
            } else {
                this.pageIndex = lastPage - 1;
            }

        }

        // Cleared so navigation state from the previous book does not carry over.
        nextActionDone.set(false);
        nextPreloadDone.set(false);
        previousActionDone.set(false);
        previousPreloadDone.set(false);

        refreshPageGallery(true);
        refreshGalleries();

        runBitmapLoadingTask(this.pageIndex);

        // Local copy so the null and shutdown check and the submit act on the same executor.
        ExecutorService executor = this.recentExecutor;
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new FileOpenedTask(provider, folder, currentFile, archiveName));
        }
        return true;
    }

    @Override
    public void reloadImageFile() {

        ProviderEntry file;
        Provider.Type providerType;

        // Temporary keys win over the persisted ones; each value falls back on its own.
        String type = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
        if (type == null) {
            type = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.FILE.name());
        }

        // An unknown stored name falls back to the default provider instead of aborting the
        // reload.
        try {
            providerType = Provider.Type.valueOf(type);
        } catch (final Exception e) {
            providerType = Provider.Type.DEFAULT;
        }

        final Provider provider = ProviderFactory.getProvider(providerType);
        final PropertyProvider propertyProvider = PropertyProviderFactory.getProvider(this.preference);
        provider.init(getContext(), propertyProvider);

        String orientation = this.preference.getString(ChallengerViewer.PROPERTY_READING_ORIENTATION,
                ReadingOrientation.DEFAULT.name());

        ReadingOrientation paramOrientation;
        try {
            paramOrientation = ReadingOrientation.valueOf(orientation);
        } catch (final Exception e) {
            paramOrientation = ReadingOrientation.DEFAULT;
        }

        String currentFolder = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
        // Temporary mode is decided by the folder key alone.
        boolean isTemp = false;
        if (currentFolder == null) {
            currentFolder = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
        } else {
            isTemp = true;
        }

        String archive = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME,
                null);
        if (archive == null) {
            archive = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
        }

        // Nothing is reopened unless the stored folder still resolves to a folder; every failed
        // lookup ends silently.
        if (currentFolder != null) {
            file = provider.getFile(currentFolder, this);
            if (file != null && file.isFolder()) {
                String currentFile = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
                if (currentFile == null) {
                    currentFile = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
                }

                if (currentFile != null) {
                    ProviderEntry entry = null;
                    // With an archive stored, the direct page lookup is skipped and the archive is
                    // opened instead.
                    if (archive == null) {
                        entry = provider.getFile(currentFolder, currentFile, this);
                    }

                    if (entry != null && entry.isFile()) {
                        setImageFile(provider, currentFolder, currentFile, entry, isTemp, paramOrientation);
                    } else if (archive != null) {
                        file = provider.getFile(currentFolder, archive, this);
                        if (file != null && file.isFile()) {
                            setImageFile(provider, currentFolder, currentFile, archive, file, isTemp,
                                    paramOrientation);
                        }
                    }

                } else {
                    if (archive != null) {
                        file = provider.getFile(currentFolder, archive, this);
                        if (file != null && file.isFile()) {
                            setImageFile(provider, currentFolder, currentFile, archive, file, isTemp,
                                    paramOrientation);
                        }
                    }
                }
            }
        }
    }

    protected void startLoadBitmapTask(final int position) {
        startLoadBitmapTask(position, 0);
    }

    protected void startLoadBitmapTask(final int position, final int delta) {

        // Read once into a local because setImageFile swaps this.tasks for each new book.
        final SynchronizedAsyncTaskArray<Void, Void, DrawableItem> taskList = this.tasks;

        // Only start a new task when none is pending for this position
        if (taskList != null) {
            final SafeAsyncTask<Void, Void, DrawableItem> task = taskList.get(position);
            // A cancelled task counts as free and is replaced; any other task already stored for
            // this position blocks a new load.
            if (task == null || task.isCancelled()) {
                final SafeAsyncTask<Void, Void, DrawableItem> newTask = new LoadBitmapTask(position, delta);
                // Registered before it runs, so a second call for the same position finds it and
                // does not queue a duplicate.
                taskList.set(newTask, position);
                final ExecutorService executor = this.bitmapExecutor;
                try {
                    // Add a new task
                    if (executor != null && !executor.isShutdown()) {
                        newTask.executeOnExecutorFromUIThread(executor);
                    } else {
                        newTask.executeInUIThread();
                    }
                } catch (final Exception e) {
                    LOG.error("Unable to add task in executor", e);
                }
            }
        }
    }

    private void runBitmapLoadingTask(final int position) {
        // Out-of-range positions, including -1 for an empty book, show the default page.
        if (position < 0 || position >= this.bitmapPerPage.getBitmapDirectory().getBitmapCount()) {
            setDefaultPage();
            return;
        }

        final DrawableItem centerBitmap = readBitmap(position, false);
        // Created once, on the first load; only that first call queues a LoadMiniBitmapTask, and
        // the field is set after the submit.
        if (this.miniExecutor == null) {

            final ExecutorService tempExecutor = ThreadHelper
                    .createStandardPrioritySingleThreadExecutorService("Mini Bitmap Executor");
            try {
                tempExecutor.submit(new LoadMiniBitmapTask(position));
            } catch (final Exception e) {
                LOG.error("Unable to add task in executor", e);
            }
            this.miniExecutor = tempExecutor;
        }

        final DrawableItem pageToDraw = setImageBitmap(centerBitmap, position);

        // The main bitmap has not been loaded or it is a thumbnail
        if (pageToDraw == null || pageToDraw.isThumbNail()) {
            // Let's start a task to load the main bitmap
            startLoadBitmapTask(position);
        }

        // Now that the requested bitmap is loaded, let's
        // begin to load the page before and after
        loadAllPreviousPages(position);
        // Neighbouring pages are queued only after the requested page has been read and shown.
        loadAllNextPages(position);
    }

    /**
     * Builds a 4x5 matrix that multiplies red, green and blue by scaleRGB and adds translate,
     * leaving alpha alone; e.g. scaleRGB 1.2 and translate -20 turn a channel value of 50 into 40.
     * postConcat applies the saturation after that step, so saturation 0 gives gray and 1 keeps
     * the adjusted colours.
     */
    private static final ColorMatrixColorFilter getColorMatrix(final float scaleRGB, final float translate,
            final float saturation) {
        final float array[] = { scaleRGB, 0, 0, 0, translate, 0, scaleRGB, 0, 0, translate, 0, 0, scaleRGB, 0,
                translate, 0, 0, 0, 1, 0 };
        final ColorMatrix resultMatrix = new ColorMatrix(array);
        final ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        resultMatrix.postConcat(saturationMatrix);

        return new ColorMatrixColorFilter(resultMatrix);
    }

    protected DrawableItem readBitmap(final int page, final boolean isMini) {
        return readBitmap(page, isMini, true);
    }

    protected DrawableItem readBitmap(final int page, final boolean isMini, final boolean cache) {
        String key = null;
        final ThumbNailType thumbNailT = this.thumbnailType;
        // Options are copied into locals so the cache key and the decode use one consistent set
        // even if the fields change meanwhile.
        final int orientation = this.orientation;
        final FittingType fittingT = this.fittingType;
        final BorderCropping bordersC = this.borderCropping;
        final RotateDoublePages rotateDps = this.rotateDoublePages;
        final ScaleFilter scaleF = this.scaleFilter;
        final UpscaleSmallImage uSmallImage = this.upscaleSmallImage;

        DrawableItem value = null;
        // Only full-size reads with cache enabled touch the memory cache; otherwise key stays
        // null, and the add below is guarded by the same conditions.
        if (!isMini && cache) {
            key = getMemoryCacheKey(page, thumbNailT, orientation, fittingT, bordersC, rotateDps, scaleF, uSmallImage);
            value = ImageCache.getInstance().getBitmapFromMemCache(key);
        }

        if (value == null || !value.isAvailable()) {
            value = this.bitmapPerPage.getBitmapDirectory().getBitmap(cacheManager, page, getScreenWidth(),
                    getScreenHeight(), isMini, thumbNailT, getScale(), orientation, fittingT, bordersC, rotateDps,
                    scaleF, uSmallImage, getLayerType());
            // Thumbnails and non-cacheable items are never stored, so a later read can still fetch
            // the full image.
            if (!isMini && value != null && value.isAvailable() && value.isCacheable() && !value.isThumbNail()
                    && cache) {
                ImageCache.getInstance().addBitmapToCache(key, value);
            }
        }
        return value;
    }

    /**
     * Fills the memory cache with the full-size page as a side effect, then returns the mini
     * version, which is not cached here.
     */
    protected DrawableItem readBitmapMiniAndStandard(final int page) {
        final ThumbNailType thumbNailT = this.thumbnailType;
        final int orientation = this.orientation;
        final FittingType fittingT = this.fittingType;
        final BorderCropping bordersC = this.borderCropping;
        final RotateDoublePages rotateDps = this.rotateDoublePages;
        final ScaleFilter scaleF = this.scaleFilter;
        final UpscaleSmallImage uSmallImage = this.upscaleSmallImage;

        final String key = getMemoryCacheKey(page, thumbNailT, orientation, fittingT, bordersC, rotateDps, scaleF,
                uSmallImage);

        final ImageCache imageCache = ImageCache.getInstance();

        final DrawableItem standardBitmap = imageCache.getBitmapFromMemCache(key);
        // View size, scale and layer type are read once so both decodes use the same values.
        final int currentViewWidth = getScreenWidth();
        final int currentViewHeight = getScreenHeight();
        final float currentScale = getScale();
        final BitmapDirectory currentBitmapDirectory = this.bitmapPerPage.getBitmapDirectory();
        final int currentLayerType = getLayerType();

        if (standardBitmap == null || !standardBitmap.isAvailable()) {
            final DrawableItem newStandardBitmap = currentBitmapDirectory.getBitmap(cacheManager, page,
                    currentViewWidth, currentViewHeight, false, thumbNailT, currentScale,
                    orientation, fittingT, bordersC, rotateDps, scaleF, uSmallImage, currentLayerType);

            if (newStandardBitmap != null) {
                if (newStandardBitmap.isAvailable() && newStandardBitmap.isCacheable()
                        && !newStandardBitmap.isThumbNail()) {
                    imageCache.addBitmapToCache(key, newStandardBitmap);
                }
            }
        }
        return currentBitmapDirectory.getBitmap(cacheManager, page, currentViewWidth, currentViewHeight, true,
                thumbNailT, currentScale, orientation, fittingT, bordersC,
                rotateDps, scaleF, uSmallImage, currentLayerType);

    }

    /**
     * Fields are joined by "##"; e.g. page 7 at orientation 0 starts with "7##", then the
     * thumbnail type, "##0##" and the remaining options, each through its toString. View size,
     * scale and book are not part of the key.
     */
    private static String getMemoryCacheKey(final int page, final ThumbNailType thumbNailT, final int orientation,
            final FittingType fittingT, final BorderCropping bordersC, final RotateDoublePages rotateDps,
            final ScaleFilter scaleF,
            final UpscaleSmallImage uSmallImage) {
        return "" + page + "##" + thumbNailT + "##" + orientation + "##" + fittingT + "##" + bordersC + "##"
                + rotateDps + "##" + scaleF + "##" + uSmallImage;
    }

    protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;

    private ExecutorService recentExecutor = null;

}
