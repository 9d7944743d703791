package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.SeekBar;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.history.HistoryManager;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.action.ZoomAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.BitmapSizeMemoryProtection;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.CacheSize;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.DoubleTapZoomScale;
import org.telderia.geek.bdviewer.gui.option.FileCache;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.ToggleNavigationBar;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener,
                LibraryDBListener, ChallengerImageView {
        private static final String BITMAP_LOADING_THREAD_SERVICE_NAME = "Bitmap Loading Executor";

        private static final String CACHE_FOLDER = "cache";
        private static final String CACHE_NAME_ITEM_SEPARATOR = "@";

        private static final String DB_THREAD_SERVICE_NAME = "DB Thread Service";
        private static final long GALLERY_REFRESH_INTERVAL = 1000;
        private static final String GALLERY_REFRESH_THREAD_SERVICE_NAME = "Gallery Refresh Service";
        private static final String LIBRARY_REFRESH_THREAD_SERVICE_NAME = "Library Refresh Service";
        /**
         * Distinct bits, so the masks can be ORed together; 3 requests both a file reload and a
         * bitmap cache reset.
         */
        public static final int MASK_RELOAD_FILE = 1;

        public static final int MASK_RESET_BITMAP_CACHE = 2;
        private static final String MINI_THREAD_SERVICE_NAME = "Mini Bitmap Executor";
        /**
         * One millisecond is 1,000,000 nanoseconds. A 1000 ms interval is 1,000,000,000 ns, well
         * inside long range when added to System.nanoTime().
         */
        private static final int NANO_IN_MILLI = 1000000;

        protected static final int NEXT_ISSUE_PRELOAD_LIMIT = 10;

        /**
         * A file with this name stops the Android media scanner from indexing its folder.
         */
        private static final String NOMEDIA_FILE = ".nomedia";

        public static final int PIXELS_PER_SECOND = 1000;

        protected static final int PREVIOUS_ISSUE_PRELOAD_LIMIT = 10;
        private static final String RECENT_THREAD_SERVICE_NAME = "Recent Executor";
        private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
        private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
        private static final int ROUND_RECTANGLE_RADIUS = 12;
        private static final String SD_CARD_CACHE_FOLDER = "ChallengerComicsViewer";
        private static final String UPDATE_INDEX_IN_PREFERENCE_SERVICE_NAME = "Update Index in Preference";
        protected static final long VELOCITY_WAIT_DELAY = 5;

        protected static final int WATCHDOG_MAX_LOOP = 100;

        protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

        /**
         * Alpha 96 out of 255 gives black at about 38% opacity.
         */
        private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

        private static final int READ_BITMAP_MAX_RETRY = 5;

        /**
         * This is static and every constructor replaces it. All instances therefore share the
         * manager built by the most recently constructed view.
         */
        protected static BitmapCacheManager cacheManager;

        private static final ProviderEntryFilter ONLY_FILE_FILTER = new OnlyImageProviderEntryFilter(false);

        /**
         * FILTER_BITMAP_FLAG enables bilinear filtering when bitmaps are scaled. This Paint is
         * static and shared by every instance.
         */
        private static final Paint FILTERED_BITMAP_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
        private static final Paint PROGRESS_BAR_PAINT = new Paint();

        private boolean activeFilter;
        private String archiveName;

        private String currentFile;
        private String folder;
        private int lastSystemUiVisibility;

        private Paint paintBorder;

        private Paint paintFill;
        private Paint paintFillBlack;
        private Paint paintPageNumberLargeCleanNameText;
        private Paint paintPageNumberLargePrettyNameText;
        private Paint paintPageNumberMediumCleanNameText;
        private Paint paintPageNumberMediumPrettyNameText;
        private Paint paintPageNumberSmallCleanNameText;
        private Paint paintPageNumberSmallPrettyNameText;

        private Provider provider;
        private String title;
        /**
         * These are placeholder extremes; the constructor replaces all three with the device's
         * scaled fling velocities.
         */
        protected int velocityMin = Integer.MAX_VALUE;
        protected int velocityMax = Integer.MIN_VALUE;
        protected int swipeVelocityMin = Integer.MAX_VALUE;

        /**
         * volatile makes writes from one thread visible to readers on others without locking. A
         * compound update such as += is still not atomic.
         */
        private volatile int pageIndex = 0;
        protected volatile long deltaBitmap = 0;
        private ExecutorService updateIndexInPreferenceThreadService = null;
        private int orientation = 0;
        private int rotation = 0;
        protected boolean isInZoom = false;
        private float currentScale = BitmapScale.DEFAULT.getScale();
        private ExecutorService bitmapExecutor = null;
        private ExecutorService miniExecutor = null;
        private ExecutorService recentExecutor = null;
        protected long showComicsInfoNextTimeoutTimestamp = -1;
        protected boolean showComicsInfo = true;
        protected ComicsInfoFormat comicsInfoFormat = ComicsInfoFormat.DEFAULT;
        protected long comicsInfoTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();
        protected PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;
        protected ComicsTitlePosition comicsTitlePosition = ComicsTitlePosition.DEFAULT;
        protected boolean comicsTitleOnFirstPageOnly = TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage();
        private final Rect textBounds = new Rect();
        private final RectF drawingBounds = new RectF();
        private CacheLocation cacheLocation = CacheLocation.DEFAULT;
        private boolean aggressiveCache = AggressiveCache.DEFAULT.isActive();
        protected SynchronizedDrawableItemArray pages = null;
        private SynchronizedDrawableItemArray mini = null;
        private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;
        protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
        protected Matrix savedMatrix = new Matrix();
        /**
         * Matrix.getValues needs room for the nine entries of a 3x3 matrix.
         */
        protected float[] tempDrawMatrixValues = new float[9];
        protected Matrix drawMatrixOriginal = new Matrix();
        protected Matrix drawMatrix = new Matrix();
        protected FINGER_MODE fingerMode = FINGER_MODE.NONE;
        protected PointF start = new PointF();
        protected PointF mid = new PointF();
        protected PointF moved = null;
        protected float oldDist = 1f;
        protected Matrix zoomMatrix = new Matrix();
        protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
        protected FittingType fittingType = FittingType.DEFAULT;
        protected Border border = Border.DEFAULT;
        protected BorderCropping borderCropping = org.telderia.geek.bdviewer.gui.option.BorderCropping.DEFAULT;
        protected RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;

        protected ScaleFilter scaleFilter = ScaleFilter.DEFAULT;
        protected UpscaleSmallImage upscaleSmallImage = UpscaleSmallImage.DEFAULT;
        private HighResolutionBitmapRange highResolutionBitmapRange = org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange.DEFAULT;
        private ThumbNailType thumbnailType = ThumbNailType.DEFAULT;
        private ProgressBarSize progressBarSize = ProgressBarSize.DEFAULT;
        private final float[] progressBarMatrixValue = new float[9];
        protected VelocityTracker velocityTracker = null;
        protected Velocity velocity = Velocity.DEFAULT;
        protected boolean swipe = Swipe.DEFAULT.isOn();
        protected boolean tapToNextPrevious = TapToNextPrevious.DEFAULT.isOn();
        protected boolean navigationBarHidden = ToggleNavigationBar.DEFAULT.isHidden();
        protected AutoScrollerAction autoScroller = null;
        protected AnimatedScrollerAction animatedScroller = null;
        protected ZoomAction zoomAction = null;
        protected ComicDoublePressAction doublePressActionOption = ComicDoublePressAction.DEFAULT;
        protected Action doublePressAction = null;
        protected ComicLongPressAction longPressActionOption = ComicLongPressAction.DEFAULT;
        protected Action longPressAction = null;
        protected ComicBackKeyAction backKeyActionOption = ComicBackKeyAction.DEFAULT;
        protected Action backKeyAction = null;
        protected VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;
        private float doubleTapZoomScale = DoubleTapZoomScale.DEFAULT.getScale();
        protected ScrollStep scrollStep = ScrollStep.DEFAULT;
        /**
         * This defaults to the shared static filtered paint, not a per-view copy.
         */
        protected Paint paint = FILTERED_BITMAP_PAINT;
        private boolean isGalleryDisplayed = false;

        /**
         * Each refresh deadline starts one nanosecond before construction, so every deadline is
         * already in the past when the view is created.
         */
        private volatile long nextCollectionGalleryRefresh = System.nanoTime() - 1;
        private volatile long nextComicGalleryRefresh = System.nanoTime() - 1;
        private volatile long nextPageGalleryRefresh = System.nanoTime() - 1;
        private ExecutorService galleryRefreshExecutor = null;
        private BitmapSizeStat stat = null;
        private boolean menuOpened = false;
        /** Kept so that the same listener instance can be removed when the view is detached. */
        private final ActionBar.OnMenuVisibilityListener menuVisibilityListener = visible -> {
                menuOpened = visible;
                showNavigationBar();
        };
        /**
         * Created once, so every use refers to the same Runnable instance.
         */
        private final Runnable navigationBarHider = () -> hideNavigationBar();

        private BalkingThreadService dbThreadService = null;
        private ChallengerImageListener multipleImageListener = null;
        private FileOperationListener fileOperationListener = null;
        /**
         * Each flag starts as false.
         */
        protected AtomicBoolean nextActionDone = new AtomicBoolean();
        protected AtomicBoolean nextPreloadDone = new AtomicBoolean();
        protected AtomicBoolean previousActionDone = new AtomicBoolean();
        protected AtomicBoolean previousPreloadDone = new AtomicBoolean();
        private PageListener pageListener = null;
        private final AtomicBoolean libraryRefreshed = new AtomicBoolean();
        private ExecutorService libraryRefreshExecutor = null;
        protected final SharedPreferences preference;
        private final ComicViewDisplay comicDisplayMode;
        protected final ViewConfiguration viewConfiguration;
        private LibraryDBHelper dbHelper;
        private final Display display;
        private final int textColor;
        private final View galleryView;
        private final Gallery collectionGallery;
        private final GalleryLibraryCollectionAdapter collectionGalleryAdapter;
        private final Gallery comicGallery;
        private final GalleryLibraryComicAdapter comicGalleryAdapter;
        private final Gallery pageGallery;
        private final GalleryBitmapAdapter pageGalleryAdapter;
        private final Runnable refreshPageGalleryTask;
        private final SeekBar pageSeekBar;
        private final Matrix matrix;

        /**
         * fingerMode starts at NONE.
         */
        protected enum FINGER_MODE {
                NONE, DRAG, ZOOM
        }

        public AbstractChallengerImageView(Context context, ComicViewDisplay comicDisplayMode) {
                this(context, comicDisplayMode, Preference.getPreference(context));
        }

        public AbstractChallengerImageView(Context context, ComicViewDisplay comicDisplayMode,
                        SharedPreferences preference) {
                super(context);
                setBackgroundColor(Color.BLACK);
                this.preference = preference;
                this.comicDisplayMode = comicDisplayMode;

                this.viewConfiguration = ViewConfiguration.get(context);

                int longPressTimeout = CoreHelper.getLongPressTimeout();
                int tapTimeout = CoreHelper.getTapTimeout();
                int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
                // Show the navigation bar again once the immersive flag has been cleared
                setOnSystemUiVisibilityChangeListener(visibility -> {
                        // XOR leaves only the flags that changed since the last callback. The bar
                        // is shown again only when SYSTEM_UI_FLAG_IMMERSIVE was just cleared. For
                        // example, previous IMMERSIVE|HIDE_NAVIGATION and new 0 gives a diff
                        // containing IMMERSIVE, so the bar is shown. lastSystemUiVisibility starts
                        // at 0, so on the first callback the diff equals the new visibility.
                        int diff = lastSystemUiVisibility ^ visibility;
                        lastSystemUiVisibility = visibility;
                        if (((diff & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0)
                                        && ((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE) == 0)) {
                                showNavigationBar();
                        }
                });
                // autoScroller, animatedScroller and zoomAction are still null when this first
                // call runs.
                showNavigationBar();
                this.autoScroller = new AutoScrollerAction(this, longPressTimeout, 250);
                this.animatedScroller = new AnimatedScrollerAction(this, tapTimeout, doubleTapTimeout,
                                AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec());
                this.zoomAction = new ZoomAction(this);

                // Runs once the three action objects exist, and again at the end of construction
                // after listeners and scale are set.
                this.refreshActions();

                this.velocityMin = viewConfiguration.getScaledMinimumFlingVelocity();
                this.velocityMax = viewConfiguration.getScaledMaximumFlingVelocity();
                // The swipe threshold starts equal to the minimum fling velocity.
                this.swipeVelocityMin = viewConfiguration.getScaledMinimumFlingVelocity();

                // The helper is opened before the collection and comic gallery adapters receive
                // it.
                this.dbHelper = LibraryDBHelper.getInstance();
                this.dbHelper.open();

                // One preference drives both the size statistics and the bitmap directory's memory
                // protection, so the two always agree.
                boolean bitmapSizeProtection = preference.getBoolean(
                                ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE,
                                BitmapSizeMemoryProtection.DEFAULT.isActive());

                this.stat = new PersistedBitmapSizeStat("Core", preference,
                                ChallengerViewer.PROPERTY_BITMAP_STAT_CUMULATED,
                                ChallengerViewer.PROPERTY_BITMAP_STAT_COUNT);
                this.stat.setActive(bitmapSizeProtection);

                // bitmapPerPage still holds BitmapPerPage.DEFAULT at this point, so these two
                // calls configure the bitmap directory of that default value.
                this.bitmapPerPage.getBitmapDirectory().setBitmapMemoryProtection(bitmapSizeProtection);
                this.bitmapPerPage.getBitmapDirectory().setBitmapSizeStat(this.stat);

                // This may write a corrected cache path back to preferences before the cache
                // manager is built.
                File cacheFolder = getCacheFolder(context, preference);
                long cacheSize = preference.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE,
                                org.telderia.geek.bdviewer.gui.option.CacheSize.DEFAULT.getSize());
                boolean useFileCache = preference.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE,
                                org.telderia.geek.bdviewer.gui.option.FileCache.DEFAULT.isActive());
                cacheManager = new BitmapCacheManager(cacheFolder, cacheSize, useFileCache);

                // Rotation and orientation are captured once here, at construction time.
                display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                rotation = display.getRotation();
                orientation = getOrientation();
                textColor = CoreHelper.getTextColorFromTheme(context);
                // textColor is assigned before initPaint runs; a final int read earlier would
                // still be 0.
                initPaint();
                // Inflating with a null root leaves galleryView detached, and the layout params of
                // the layout's root element are not applied.
                this.galleryView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.goto_overview, null);
                this.collectionGallery = (Gallery) galleryView.findViewById(R.id.collection_overview);
                this.collectionGallery.setSpacing(6);
                this.collectionGalleryAdapter = new GalleryLibraryCollectionAdapter(getContext(), dbHelper, this);
                this.collectionGallery.setAdapter(collectionGalleryAdapter);
                this.comicGallery = (Gallery) galleryView.findViewById(R.id.comic_overview);
                this.comicGallery.setSpacing(6);
                this.comicGalleryAdapter = new GalleryLibraryComicAdapter(getContext(), dbHelper, this);
                this.comicGallery.setAdapter(comicGalleryAdapter);
                this.pageGallery = (Gallery) galleryView.findViewById(R.id.page_overview);
                this.pageGallery.setSpacing(6);
                this.pageGalleryAdapter = new GalleryBitmapAdapter(getContext(), this);
                this.pageGallery.setAdapter(pageGalleryAdapter);
                // Built once in the constructor so the same Runnable can be reused for each
                // refresh.
                this.refreshPageGalleryTask = () -> pageGalleryAdapter.notifyDataSetChanged();
                this.pageSeekBar = (SeekBar) galleryView.findViewById(R.id.page_progress);

                // Construction alone registers this view with LibraryDBHelper's static listener
                // list.
                LibraryDBHelper.addLibraryDBListener(this);
                this.matrix = new Matrix();

                // The view is its own touch listener and its own multiple-image listener.
                this.setOnTouchListener(this);
                this.setMultipleImageListener(this);

                this.setFileOperationListener(new HistoryManager(preference));

                // Scale is restored last, after the cache manager, galleries and listeners have
                // been created.
                this.setScale(preference.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE,
                                org.telderia.geek.bdviewer.gui.option.BitmapScale.DEFAULT.getScale()));

                refreshActions();
        }

        @Override
        protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The view's context must be an Activity; any other Context makes this cast throw
                // ClassCastException.
                ActionBar bar = ((Activity) getContext()).getActionBar();
                // getActionBar() returns null when the window has no action bar, so registration
                // is skipped in that case.
                if (bar != null) {
                        bar.addOnMenuVisibilityListener(menuVisibilityListener);
                }
        }

        @Override
        protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // This does the same lookup as onAttachedToWindow, so the listener instance added
                // there is the one removed.
                ActionBar bar = ((Activity) getContext()).getActionBar();
                if (bar != null) {
                        bar.removeOnMenuVisibilityListener(menuVisibilityListener);
                }
        }

        /**
         * Returns the folder stored in preferences if it still exists. Otherwise it falls back to
         * the app's internal cache directory and stores that path, so later calls use it directly.
         * A missing preference and a deleted folder are handled the same way. Only existence is
         * checked, not whether the path is a directory.
         */
        public static File getCacheFolder(Context context, SharedPreferences preferences) {
                File workFolder = null;

                String path = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
                if (path != null) {
                        workFolder = new File(path);
                }

                if ((workFolder == null) || !workFolder.exists()) {
                        workFolder = context.getCacheDir();
                        String pathName = workFolder.getAbsolutePath();
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, pathName);
                        // apply() writes asynchronously, but the in-memory preferences are updated
                        // at once, so an immediate re-read sees the new path.
                        edit.apply();
                }

                return workFolder;
        }
}
