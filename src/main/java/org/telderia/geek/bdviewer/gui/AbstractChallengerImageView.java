/*
 * Abstract page view that opens a folder or archive through a Provider, decodes its pages into
 * per-page arrays of full bitmaps, thumbnails and pending load tasks, and draws title, page number
 * and loading-bar overlays, while subclasses supply drawing, scrolling, zoom and touch handling.
 * setImageFile stores the file in shared preferences, rebuilds the BitmapDirectory, sizes the
 * arrays and picks the start page; runBitmapLoadingTask then reads the centre page and queues its
 * neighbours and thumbnails. Navigation moves pageIndex, purges pages outside
 * highResolutionBitmapRange and saves progress on background executors that pause replaces and
 * resume recreates. Option setters persist their value and return 0, 1 or 2, which applyOption ORs
 * into a reload mask.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ActionHelper;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.SynchronizedAsyncTaskArray;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.core.history.HistoryManager;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.stats.PersistedBitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.action.DoublePressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.LongPressActionWrapper;
import org.telderia.geek.bdviewer.gui.action.NextPreviousPageAction;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.action.ZoomAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.PreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapFilter;
import org.telderia.geek.bdviewer.gui.option.BitmapMemoryOptimization;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.BitmapSizeMemoryProtection;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.CacheSize;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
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
import org.telderia.geek.bdviewer.gui.option.HardwareAcceleration;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoRefresh;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.ShowMenu;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.ToggleNavigationBar;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.gui.page.BitmapDirectory;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.library.db.RefreshLibraryBackgroundThread;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.widget.RecentFiles1Line;
import org.telderia.geek.bdviewer.widget.RecentFiles2Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles3Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles4Lines;

/**
 * Base class for all components capable to render bitmaps received from the <code>BitmapDecoderHelper</code>
 * 
 * <p>
 * ChallengerImageView extend the android.view.View class by allowing the user to zoom on the rendered page allowing for better comprehension of some parts of the image.
 * </p>
 * 
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener,
                LibraryDBListener, ChallengerImageView {
        /**
         * One of the executor thread names, like the other *_SERVICE_NAME constants; pause and
         * resume create the executors with the same text written out as literals.
         */
        private static final String BITMAP_LOADING_THREAD_SERVICE_NAME = "Bitmap Loading Executor";

        private static final String CACHE_FOLDER = "cache";
        private static final String CACHE_NAME_ITEM_SEPARATOR = "@";

        private static final String DB_THREAD_SERVICE_NAME = "DB Thread Service";
        /**
         * One second in milliseconds, the spacing the gallery refresh methods enforce; they write
         * it out as 1000 ms delays and 1,000,000,000 ns deadlines on the System.nanoTime scale.
         */
        private static final long GALLERY_REFRESH_INTERVAL = 1000;
        private static final String GALLERY_REFRESH_THREAD_SERVICE_NAME = "Gallery Refresh Service";
        private static final String LIBRARY_REFRESH_THREAD_SERVICE_NAME = "Library Refresh Service";
        /**
         * Bit of the mask that option setters return when the open file has to be reopened;
         * applyOption tests menuIndex & 1 before calling setImageFile and reloadImageFile.
         */
        public static final int MASK_RELOAD_FILE = 1;

        /**
         * Bit meaning decoded bitmaps must be rebuilt for the same file, as returned by setScale,
         * setFittingType, setBorder, setScaleFilter and similar setters; applyOption calls
         * resetBitmapData when menuIndex & 2 is set.
         */
        public static final int MASK_RESET_BITMAP_CACHE = 2;
        private static final String MINI_THREAD_SERVICE_NAME = "Mini Bitmap Executor";
        /**
         * Nanoseconds per millisecond: 5 ms is 5,000,000 ns on the System.nanoTime scale that the
         * gallery deadlines use.
         */
        private static final int NANO_IN_MILLI = 1000000;

        protected static final int NEXT_ISSUE_PRELOAD_LIMIT = 10;

        /**
         * Marker name; getFolderForModule creates an empty file with this same literal name inside
         * the cache folder so the media scanner skips the cached images.
         */
        private static final String NOMEDIA_FILE = ".nomedia";

        public static final int PIXELS_PER_SECOND = 1000;

        protected static final int PREVIOUS_ISSUE_PRELOAD_LIMIT = 10;
        private static final String RECENT_THREAD_SERVICE_NAME = "Recent Executor";
        /**
         * Overlay geometry: clean formats sit 10 px from the edge inside a 10 px black box, pretty
         * formats sit 40 px in with a 20 px rounded box of radius 12; drawComicsTitle and
         * drawPageProgress use these numbers as literals.
         */
        private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
        private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
        private static final int ROUND_RECTANGLE_RADIUS = 12;
        private static final String SD_CARD_CACHE_FOLDER = "ChallengerComicsViewer";
        private static final String UPDATE_INDEX_IN_PREFERENCE_SERVICE_NAME = "Update Index in Preference";
        protected static final long VELOCITY_WAIT_DELAY = 5;

        protected static final int WATCHDOG_MAX_LOOP = 100;

        /** Common logger used by all implementation. */
        protected static final Logger LOG = LoggerBuilder.getLogger(AbstractChallengerImageView.class.getName());

        /**
         * Black at alpha 96 of 255, roughly 38 percent opaque, used as the fill of the rounded box
         * behind pretty overlay text so the page stays visible through it.
         */
        private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

        /**
         * Same count as the five synchronous reads getBitmap attempts when neither a full page nor
         * a thumbnail is ready.
         */
        private static final int READ_BITMAP_MAX_RETRY = 5;

        /**
         * Static, so one disk cache serves every view; each constructor replaces it with a manager
         * built from the saved path, size and file-cache flag, and setCacheLocation swaps it when
         * the folder moves. Static helpers such as clearCache act on whichever instance was set
         * last.
         */
        protected static BitmapCacheManager cacheManager;

        /**
         * Filter applied when listing a folder's pages through the provider, used both when
         * opening a file and when resetBitmapData lists the folder again.
         */
        private static final ProviderEntryFilter ONLY_FILE_FILTER = new OnlyImageProviderEntryFilter(false);

        /**
         * Default page paint with bitmap filtering. Being static it is shared by every view, and
         * updatePaint and setActiveFilter change its filtering flag in place whenever no colour
         * filter is active.
         */
        private static final Paint FILTERED_BITMAP_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Shared paint for the loading bar; drawProgressBar sets its colour from the theme on
         * every draw, so no colour is kept between draws.
         */
        private static final Paint PROGRESS_BAR_PAINT = new Paint();

        /**
         * Boolean for active filtering.
         */
        private boolean activeFilter;
        /**
         * Name of the current archive.
         */
        private String archiveName;

        /** Current file loaded. */
        private String currentFile;
        /**
         * Current folder.
         */
        private String folder;
        /**
         * System UI flags seen on the previous visibility callback, kept so the listener can XOR
         * them with the new flags and find which bits changed.
         */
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
         * Fling velocity bounds; the extreme initial values last only until the constructor
         * replaces them with the platform's density-scaled minimum and maximum fling velocity.
         */
        protected int velocityMin = Integer.MAX_VALUE;
        protected int velocityMax = Integer.MIN_VALUE;
        /** Minimum velocity for a swipe gesture. */
        protected int swipeVelocityMin = Integer.MAX_VALUE;

        /**
         * Index of the current page in the pages array; volatile because load tasks and the
         * thumbnail executor read it off the UI thread while navigation writes it.
         */
        private volatile int pageIndex = 0;
        /**
         * Scroll offset left after updateIndex moves to another page, in the same units as the
         * matrix translation it is added to; subclasses clear it through resetDeltaBitmap.
         */
        protected volatile long deltaBitmap = 0;
        /** Thread pool executor service used to store the current page index in the configuration. It allows to do the storage asynchronously with low priority. */
        private ExecutorService updateIndexInPreferenceThreadService = null;
        /** Current orientation of the screen */
        private int orientation = 0;
        /** Orientation of the screen/device. */
        private int rotation = 0;
        /**
         * Cleared by onSizeChanged through setInZoom, so any resize leaves zoom mode.
         */
        protected boolean isInZoom = false;
        /** Current scale of the view. */
        private float currentScale = BitmapScale.DEFAULT.getScale();
        /** Thread pool executor service defined for the instance to load bitmap in background. */
        private ExecutorService bitmapExecutor = null;
        /** Executor used to load mini bitmaps. */
        private ExecutorService miniExecutor = null;
        /** Thread pool executor service used for recent comics. */
        private ExecutorService recentExecutor = null;
        /**
         * Timestamp of the latest page change; onPageChanged uses it as a token so only the newest
         * delayed task hides the overlays. -1 means nothing has been scheduled yet.
         */
        protected long showComicsInfoNextTimeoutTimestamp = -1;
        /**
         * Whether title and page number overlays are drawn; onPageChanged turns it on and its
         * delayed task turns it off after comicsInfoTimeout milliseconds.
         */
        protected boolean showComicsInfo = true;
        protected ComicsInfoFormat comicsInfoFormat = ComicsInfoFormat.DEFAULT;
        protected long comicsInfoTimeout = ComicsInfoTimeout.DEFAULT.getTimeout();
        protected PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;
        protected ComicsTitlePosition comicsTitlePosition = ComicsTitlePosition.DEFAULT;
        protected boolean comicsTitleOnFirstPageOnly = TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage();
        /**
         * Scratch rectangles reused by drawComicsTitle and drawPageProgress so drawing allocates
         * nothing: textBounds receives the measured text, drawingBounds the box drawn behind it.
         */
        private final Rect textBounds = new Rect();
        private final RectF drawingBounds = new RectF();
        /**
         * Cache location.
         */
        private CacheLocation cacheLocation = CacheLocation.DEFAULT;
        /** Whether aggressive caching is active. */
        private boolean aggressiveCache = AggressiveCache.DEFAULT.isActive();
        /** Current displayed pages. */
        protected SynchronizedDrawableItemArray pages = null;
        /** Current displayed mini pages. */
        private SynchronizedDrawableItemArray mini = null;
        /** Correspondant tasks. */
        private SynchronizedAsyncTaskArray<Void, Void, DrawableItem> tasks = null;
        /** Number of bitmap to display per page */
        protected BitmapPerPage bitmapPerPage = BitmapPerPage.DEFAULT;
        /**
         * Matrix and touch state for subclass gesture handling; start, mid and oldDist hold the
         * gesture anchor, the midpoint and the finger spacing, and toggleZoom sets oldDist to 1
         * before zooming.
         */
        protected Matrix savedMatrix = new Matrix();
        protected float[] tempDrawMatrixValues = new float[9];
        protected Matrix drawMatrixOriginal = new Matrix();
        protected Matrix drawMatrix = new Matrix();
        protected FINGER_MODE fingerMode = FINGER_MODE.NONE;
        protected PointF start = new PointF();
        protected PointF mid = new PointF();
        protected PointF moved = null;
        protected float oldDist = 1f;
        protected Matrix zoomMatrix = new Matrix();
        /** Reading orientation. */
        protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
        /** Image fitting type */
        protected FittingType fittingType = FittingType.DEFAULT;
        protected Border border = Border.DEFAULT;
        protected BorderCropping borderCropping = org.telderia.geek.bdviewer.gui.option.BorderCropping.DEFAULT;
        protected RotateDoublePages rotateDoublePages = RotateDoublePages.DEFAULT;

        protected ScaleFilter scaleFilter = ScaleFilter.DEFAULT;
        protected UpscaleSmallImage upscaleSmallImage = UpscaleSmallImage.DEFAULT;
        /** Range of pages to load around the current one. */
        private HighResolutionBitmapRange highResolutionBitmapRange = org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange.DEFAULT;
        private ThumbNailType thumbnailType = ThumbNailType.DEFAULT;
        private ProgressBarSize progressBarSize = ProgressBarSize.DEFAULT;
        /**
         * Receives the canvas matrix in drawProgressBar so the bar follows the canvas scale.
         */
        private final float[] progressBarMatrixValue = new float[9];
        protected VelocityTracker velocityTracker = null;
        protected Velocity velocity = Velocity.DEFAULT;
        protected boolean swipe = Swipe.DEFAULT.isOn();
        protected boolean tapToNextPrevious = TapToNextPrevious.DEFAULT.isOn();
        /** Tag to specify if the navigation bar is hidden */
        protected boolean navigationBarHidden = ToggleNavigationBar.DEFAULT.isHidden();
        /**
         * Auto scroller action.
         */
        protected AutoScrollerAction autoScroller = null;
        /**
         * Animated scroller action.
         */
        protected AnimatedScrollerAction animatedScroller = null;
        protected ZoomAction zoomAction = null;
        /**
         * Double press action.
         */
        protected ComicDoublePressAction doublePressActionOption = ComicDoublePressAction.DEFAULT;
        /**
         * Double press action.
         */
        protected Action doublePressAction = null;
        /**
         * Long press action.
         */
        protected ComicLongPressAction longPressActionOption = ComicLongPressAction.DEFAULT;
        /**
         * Long press action.
         */
        protected Action longPressAction = null;
        /**
         * Back key action.
         */
        protected ComicBackKeyAction backKeyActionOption = ComicBackKeyAction.DEFAULT;
        /**
         * Back key action.
         */
        protected Action backKeyAction = null;
        protected VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;
        private float doubleTapZoomScale = DoubleTapZoomScale.DEFAULT.getScale();
        protected ScrollStep scrollStep = ScrollStep.DEFAULT;
        protected Paint paint = FILTERED_BITMAP_PAINT;
        /** True if gallery is displayed */
        private boolean isGalleryDisplayed = false;

        /**
         * Earliest System.nanoTime at which an unforced refresh of each gallery may run; starting
         * one nanosecond in the past lets the first request through at once.
         */
        private volatile long nextCollectionGalleryRefresh = System.nanoTime() - 1;
        private volatile long nextComicGalleryRefresh = System.nanoTime() - 1;
        private volatile long nextPageGalleryRefresh = System.nanoTime() - 1;
        /** Executor responsible to refresh the gallery */
        private ExecutorService galleryRefreshExecutor = null;
        /**
         * Size of the currently seen bitmap in memory.
         */
        private BitmapSizeStat stat = null;
        /** Tag to specify if a menu is opened */
        private boolean menuOpened = false;
        /** Kept so that the same listener instance can be removed when the view is detached. */
        private final ActionBar.OnMenuVisibilityListener menuVisibilityListener = visible -> {
                // While a menu is open setNavigationBarVisibility does not schedule the hide, so
                // the bar stays up until the menu closes and this listener runs again.
                menuOpened = visible;
                showNavigationBar();
        };
        /**
         * One instance, so removeCallbacks can cancel a hide posted earlier before a new one is
         * scheduled.
         */
        private final Runnable navigationBarHider = () -> hideNavigationBar();

        /**
         * Database working thread service.
         */
        private BalkingThreadService dbThreadService = null;
        private ChallengerImageListener multipleImageListener = null;
        private FileOperationListener fileOperationListener = null;
        /**
         * One-shot latches for the end-of-book events: goToNextPrevious fires the first or last
         * page event only when compareAndSet(false, true) succeeds, and setImageFile resets all
         * four to false for each new file.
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
        /** Listener of page events. */
        private PageListener pageListener = null;
        /** Indicates if library has been refreshed */
        private final AtomicBoolean libraryRefreshed = new AtomicBoolean();
        /**
         * Executor for a pending refresh of the library.
         */
        private ExecutorService libraryRefreshExecutor = null;
        /** Shared preference. */
        protected final SharedPreferences preference;
        /**
         * Display mode given at construction and returned unchanged by getComicDisplayMode.
         */
        private final ComicViewDisplay comicDisplayMode;
        protected final ViewConfiguration viewConfiguration;
        /** Database instance used to record all local books. */
        private LibraryDBHelper dbHelper;
        /** Current used display. */
        private final Display display;
        private final int textColor;
        /**
         * Layout inflated once, holding the collection, comic and page galleries and the page seek
         * bar.
         */
        private final View galleryView;
        /**
         * Collection gallery view.
         */
        private final Gallery collectionGallery;
        /**
         * Collection gallery.
         */
        private final GalleryLibraryCollectionAdapter collectionGalleryAdapter;
        /**
         * Comic gallery view.
         */
        private final Gallery comicGallery;
        /**
         * Comic gallery.
         */
        private final GalleryLibraryComicAdapter comicGalleryAdapter;
        /**
         * Page gallery view.
         */
        private final Gallery pageGallery;
        /**
         * Page gallery.
         */
        private final GalleryBitmapAdapter pageGalleryAdapter;
        /**
         * Runnable that notifies the page gallery adapter; refreshPageGallery posts this same
         * instance every time.
         */
        private final Runnable refreshPageGalleryTask;
        /** Slider bar displayed to change the current page. */
        private final SeekBar pageSeekBar;
        /** Current matrix used to display. */
        private final Matrix matrix;

        /**
         * Gesture state for subclass touch handling: no finger, one-finger drag or two-finger
         * pinch; onSizeChanged resets it to NONE.
         */
        protected enum FINGER_MODE {
                NONE, DRAG, ZOOM
        }

        public AbstractChallengerImageView(Context context, ComicViewDisplay comicDisplayMode) {
                this(context, comicDisplayMode, Preference.getPreference(context));
        }

        /**
         * Builds the view with its actions, caches and overview galleries. autoScroller must be
         * created before refreshActions, which reads its speed, and rotation is read before
         * getOrientation, whose fallback depends on it. Other methods cast getContext to Activity,
         * so the context has to be one.
         */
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
                        // XOR leaves only the flags that changed: if the view had IMMERSIVE,
                        // HIDE_NAVIGATION and FULLSCREEN and the system now reports 0, diff
                        // contains IMMERSIVE while the new value lacks it, so the bar is shown
                        // again.
                        int diff = lastSystemUiVisibility ^ visibility;
                        lastSystemUiVisibility = visibility;
                        if (((diff & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0)
                                        && ((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE) == 0)) {
                                showNavigationBar();
                        }
                });
                // Start with the bar visible; in hidden mode setNavigationBarVisibility then
                // schedules the delayed hide itself.
                showNavigationBar();
                // The auto scroller is given the long-press timeout; 250 is the same number
                // loadPreference and applyOption use as the fallback auto-scroll speed.
                this.autoScroller = new AutoScrollerAction(this, longPressTimeout, 250);
                this.animatedScroller = new AnimatedScrollerAction(this, tapTimeout, doubleTapTimeout,
                                AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec());
                this.zoomAction = new ZoomAction(this);

                // Registers the actions in ActionRepository and binds the long and double press
                // wrappers for the default options; it relies on autoScroller created just above.
                this.refreshActions();

                // Platform values scaled to screen density; swipeVelocityMin starts at the minimum
                // fling velocity until loadPreference or applyOption reads the saved swipe
                // threshold.
                this.velocityMin = viewConfiguration.getScaledMinimumFlingVelocity();
                this.velocityMax = viewConfiguration.getScaledMaximumFlingVelocity();
                this.swipeVelocityMin = viewConfiguration.getScaledMinimumFlingVelocity();

                // Opened here and closed in stopAll, which then sets dbHelper to null; most later
                // users read the field and skip their work when it is null.
                this.dbHelper = LibraryDBHelper.getInstance();
                this.dbHelper.open();

                // One flag drives both the persisted size statistic and the memory protection of
                // the current page mode's directory; setBitmapPerPage copies both to the new
                // directory when the page mode changes.
                boolean bitmapSizeProtection = preference.getBoolean(
                                ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE,
                                BitmapSizeMemoryProtection.DEFAULT.isActive());

                this.stat = new PersistedBitmapSizeStat("Core", preference,
                                ChallengerViewer.PROPERTY_BITMAP_STAT_CUMULATED,
                                ChallengerViewer.PROPERTY_BITMAP_STAT_COUNT);
                this.stat.setActive(bitmapSizeProtection);

                this.bitmapPerPage.getBitmapDirectory().setBitmapMemoryProtection(bitmapSizeProtection);
                this.bitmapPerPage.getBitmapDirectory().setBitmapSizeStat(this.stat);

                // Disk cache built from saved preferences: the folder from getCacheFolder, which
                // may rewrite the saved path, the size limit and whether file caching is on.
                File cacheFolder = getCacheFolder(context, preference);
                long cacheSize = preference.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE,
                                org.telderia.geek.bdviewer.gui.option.CacheSize.DEFAULT.getSize());
                boolean useFileCache = preference.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE,
                                org.telderia.geek.bdviewer.gui.option.FileCache.DEFAULT.isActive());
                cacheManager = new BitmapCacheManager(cacheFolder, cacheSize, useFileCache);

                // rotation is read here because getOrientation falls back to it when the
                // configuration cannot be read.
                display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                rotation = display.getRotation();
                orientation = getOrientation();
                // textColor is set before initPaint, which copies it into every text paint. Before
                // layout getWidth and getHeight return 0, so initPaint sizes text from the screen
                // size.
                textColor = CoreHelper.getTextColorFromTheme(context);
                initPaint();
                // Inflated with a null root, so the layout has no parent when it is returned.
                this.galleryView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.goto_overview, null);
                this.collectionGallery = (Gallery) galleryView.findViewById(R.id.collection_overview);
                this.collectionGallery.setSpacing(6);
                // Both library adapters query the same LibraryDBHelper opened above.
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
                // Built once so refreshPageGallery can post and replace the same runnable.
                this.refreshPageGalleryTask = () -> pageGalleryAdapter.notifyDataSetChanged();
                this.pageSeekBar = (SeekBar) galleryView.findViewById(R.id.page_progress);

                // Registers for library, collection and comic change events, which arrive through
                // libraryChanged, collectionChanged and comicChanged.
                LibraryDBHelper.addLibraryDBListener(this);
                this.matrix = new Matrix();

                // The view is its own touch listener and its own image listener, so
                // fireImageLoaded and the other fire methods call back into this instance unless
                // setMultipleImageListener replaces it.
                this.setOnTouchListener(this);
                this.setMultipleImageListener(this);

                // File openings are reported to a HistoryManager built on the same preferences.
                this.setFileOperationListener(new HistoryManager(preference));

                // setScale also writes the scale back to preferences and rebuilds the view matrix
                // from getBitmapScale.
                this.setScale(preference.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE,
                                org.telderia.geek.bdviewer.gui.option.BitmapScale.DEFAULT.getScale()));

                refreshActions();
        }

        /**
         * Attaches the menu-visibility listener; getContext is cast to Activity, so the view must
         * be created with an Activity context.
         */
        @Override
        protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                ActionBar bar = ((Activity) getContext()).getActionBar();
                if (bar != null) {
                        bar.addOnMenuVisibilityListener(menuVisibilityListener);
                }
        }

        /**
         * Removes the same listener instance added in onAttachedToWindow, which is why it is held
         * in a final field rather than created inline.
         */
        @Override
        protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                ActionBar bar = ((Activity) getContext()).getActionBar();
                if (bar != null) {
                        bar.removeOnMenuVisibilityListener(menuVisibilityListener);
                }
        }

        /**
         * Returns the saved cache folder if it still exists, otherwise the app cache directory,
         * whose path is written back so later reads get it. A saved folder that was deleted is
         * thus replaced without notice.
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
                        edit.apply();
                }

                return workFolder;
        }

    /**
     * Build the cache item name
     * @param fileName file name
     * @param useEmbededThumbnail use embedded image
     * @param embeddedThumbnailType embedded image type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param bitmapPerPage bitmap per page
     * @param hardwareAcceleration hardware acceleration
     * @return the cache item name
     */
    public static String getCacheItemName(String fileName, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, BitmapPerPage bitmapPerPage, int hardwareAcceleration){
        StringBuilder sb = new StringBuilder();
        // Embedded thumbnails share one key per file whatever the page, since the thumbnail type
        // takes the place of the page number.
        if(useEmbededThumbnail){
            sb.append(embeddedThumbnailType);
            sb.append("@");
        }
        else{
            sb.append(currentPage);
            sb.append("@");
        }
        // Optional segments follow in a fixed order; a put and a later get only meet when both
        // build the string from the same arguments in this order.
        if(BorderCropping.NO!=borderCropping){
            sb.append(borderCropping.name());
            sb.append("@");
        }
        if(BitmapPerPage.SINGLE!=bitmapPerPage){
            sb.append(bitmapPerPage.name());
            sb.append("@");
        }
        if(RotateDoublePages.NO!=rotateDoublePages){
            sb.append(rotateDoublePages.name());
            sb.append("@");
        }
        if(ScaleFilter.ANDROID_INTERNAL!=scaleFilter){
            sb.append(scaleFilter.name());
            sb.append("@");
        }
        if(upscaleSmallImage.isActive()){
            sb.append(upscaleSmallImage.name());
            sb.append("@");
        }
        // Any value other than -1 and 2 adds the SOFTWARE marker; those two values leave the key
        // unchanged.
        if(hardwareAcceleration!=-1 && hardwareAcceleration!=2){
            sb.append(HardwareAcceleration.SOFTWARE.name());
            sb.append("@");
        }
        // Bitmap configuration
        if(BitmapDecoderHelper.bitmapConfig!=null && BitmapDecoderHelper.bitmapConfig!=Bitmap.Config.RGB_565){
            // The global decode configuration is part of the key, so changing it through
            // loadPreference makes earlier disk entries stop matching instead of returning bitmaps
            // in another format.
            sb.append(BitmapDecoderHelper.bitmapConfig.name());
            sb.append("@");
        }
        // BitmapFactory no limit
        if(BitmapDecoderHelper.noLimitResolution){
            // noLimitResolution adds its own marker for the same reason: bitmaps decoded with and
            // without the limit get separate keys.
            sb.append("no_limit");
            sb.append("@");
        }
        sb.append(zoomFactor);
        sb.append("@");
        sb.append(fittingType);
        sb.append("@");
        sb.append(fileName);
        return sb.toString();
    }

    /**
     * Get bitmap from cache
     * @param cacheManager cache manager
     * @param providerEntry provider entry
     * @param width width
     * @param height height
     * @param useEmbededThumbnail use embedded thumbnail
     * @param embeddedThumbnailType embedded thumbnail type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param bitmapPerPage bitmap per page
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param hardwareAcceleration hardware acceleration
     * @param bitmapSizeStat bitmap size stat
     * @return the cached bitmap
     */
    public static Bitmap getBitmapFromCache(BitmapCacheManager cacheManager, ProviderEntry providerEntry, int width, int height, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, BitmapPerPage bitmapPerPage, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, int hardwareAcceleration, BitmapSizeStat bitmapSizeStat){
        // Lookups for embedded thumbnails force BorderCropping.NO into the key; every other
        // argument must equal what putBitmapInCache was given for the entry to be found. Width,
        // height and fitting go to the cache manager along with the key.
        return cacheManager.get(providerEntry.getCacheModule(), getCacheItemName(providerEntry.getCacheId(), useEmbededThumbnail, embeddedThumbnailType, zoomFactor, currentPage, fittingType, useEmbededThumbnail?BorderCropping.NO:borderCropping,rotateDoublePages, scaleFilter, upscaleSmallImage, bitmapPerPage, hardwareAcceleration), width, height, fittingType, bitmapSizeStat);
    }

    /**
     * Put bitmap in cache
     * @param cacheManager cache manager
     * @param providerEntry provider entry
     * @param useEmbededThumbnail use embedded thumbnail
     * @param embeddedThumbnailType embedded thumbnail type
     * @param zoomFactor zoom factor
     * @param currentPage current page
     * @param fittingType fitting type
     * @param borderCropping border cropping
     * @param rotateDoublePages rotate pages
     * @param scaleFilter scale filter
     * @param upscaleSmallImage upscale image
     * @param bitmapPerPage bitmap per page
     * @param hardwareAcceleration hardware acceleration
     * @param drawableItem the bitmap to save
     */
    public static final void putBitmapInCache(BitmapCacheManager cacheManager, ProviderEntry providerEntry, boolean useEmbededThumbnail, ThumbNailType embeddedThumbnailType, float zoomFactor, int currentPage, FittingType fittingType, BorderCropping borderCropping, RotateDoublePages rotateDoublePages, ScaleFilter scaleFilter, UpscaleSmallImage upscaleSmallImage, BitmapPerPage bitmapPerPage, int hardwareAcceleration, Bitmap drawableItem){
        // A null bitmap is ignored, so callers may pass a failed decode straight through.
        if(drawableItem!=null){
            cacheManager.add(providerEntry.getCacheModule(), getCacheItemName(providerEntry.getCacheId(), useEmbededThumbnail, embeddedThumbnailType, zoomFactor, currentPage, fittingType, borderCropping, rotateDoublePages, scaleFilter, upscaleSmallImage, bitmapPerPage, hardwareAcceleration), drawableItem);
        }
    }

    @Override
    public void setLibraryAutoRefresh(boolean autoRefresh) {
        // compareAndSet(false, !autoRefresh): with auto-refresh off the flag goes from false to
        // true, which makes onAllMiniLoaded's own compareAndSet fail and skips the refresh. With
        // auto-refresh on, or when the flag is already true, nothing changes.
        libraryRefreshed.compareAndSet(false, !autoRefresh);
    }

    // -------------------------------------------------------
    // Methods to manage the navigation bar
    // -------------------------------------------------------
    /**
     * Set the flag to see the navigation bar.
     * If it's hidden, a tap on a page will prompt the bar
     * @param toHide to hide or not
     * @return 0
     */
    public int setToggleNavigationBar(boolean toHide){
        // Persists only a real change; returns 0 so applyOption's mask is not affected.
        if(navigationBarHidden!=toHide){
            navigationBarHidden = toHide;
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(ChallengerViewer.PROPERTY_NAVIGATION_BAR_MODE, toHide);
            editor.apply();
        }
        return 0;
    }

    // -------------------------------------------------------
    // Methods to manage the navigation bar
    // -------------------------------------------------------
    /**
     * This method is called when the window visibility change
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Each visibility change shows the bar first and then, in hidden mode, posts the hider two
        // seconds later.
        super.onWindowVisibilityChanged(visibility);
        // Show the navigation bar
        showNavigationBar();
        // Hide the navigation bar after a delay if it is to be hidden
        if(navigationBarHidden){
            this.getHandler().postDelayed(navigationBarHider, 2000);
        }
    }

    /**
     * Method used to change the immersive mode of the view.
     * @param visible whether the navigation bar is to be shown
     */
    private void setNavigationBarVisibility(boolean visible){
        // Update the navigation bar with the new value
        final int targetNavigationBarMode = visible?0:
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        // True when the view already carries exactly the target flags; together with visible it
        // decides below whether the hide timer is rescheduled.
        boolean currentMode = targetNavigationBarMode==this.getSystemUiVisibility();
        // Update actionbar
        String showMenuString = this.preference.getString(ChallengerViewer.PROPERTY_SHOW_MENU, ShowMenu.DEFAULT.name());
        // An unknown stored name falls back to ShowMenu.DEFAULT instead of failing.
        ShowMenu showMenu;
        try{
            showMenu = ShowMenu.valueOf(showMenuString);
        }
        catch(Exception e){
            showMenu = ShowMenu.DEFAULT;
        }
        ActionBar actionBar = ((Activity)this.getContext()).getActionBar();
        if(actionBar!=null){
            // With SHOW the action bar stays visible whatever the navigation bar does; otherwise
            // it follows the navigation bar, shown with it and hidden with it.
            if(showMenu==ShowMenu.SHOW){
                if(!actionBar.isShowing()){
                    actionBar.show();
                }
            }
            else if(visible){
                actionBar.show();
            }
            else{
                actionBar.hide();
            }
        }

        // Any pending hide is removed before a new one is posted, so repeated calls leave a single
        // timer; none is posted while a menu is open or when the bar is meant to stay. Without a
        // handler, as when detached, nothing is scheduled.
        if(currentMode || visible){
            Handler handler = this.getHandler();
            if(handler!=null){
                handler.removeCallbacks(this.navigationBarHider);
                if(!menuOpened && this.navigationBarHidden){
                    handler.postDelayed(navigationBarHider, 2000);
                }
            }
        }
        // 0 clears the immersive flags; the combined value hides both system bars in immersive
        // mode, where the user's swipe brings them back and the visibility listener reacts.
        this.setSystemUiVisibility(targetNavigationBarMode);
    }

    /*
     * (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#isDocumentLoaded()
     */
    @Override
    public boolean isDocumentLoaded() {
        // True only when the directory of the current page mode lists at least one page; the
        // overlays and the cover update both check it.
        if(this.bitmapPerPage!=null){
            BitmapDirectory directory = this.bitmapPerPage.getBitmapDirectory();
            return directory!=null && directory.getBitmapCount()>0;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#updateSelectedItemInPageGallery()
     */
    @Override
    public void updateSelectedItemInPageGallery() {
        // Marks the current page as read in the adapter, selects it, and sets the seek bar to
        // 0..pageCount-1 with the current index as progress: 12 pages on index 4 give max 11,
        // progress 4.
        int pageIndex = this.getCurrentPage();
        this.pageGalleryAdapter.setReadIndex(pageIndex);
        this.pageGalleryAdapter.notifyDataSetChanged();
        this.pageGallery.setSelection(pageIndex);
        this.pageSeekBar.setMax(this.getPageCount()-1);
        this.pageSeekBar.setProgress(pageIndex);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.gui.ChallengerImageView#updateSelectedItemInComicGallery()
     */
    @Override
    public void updateSelectedItemInComicGallery() {
        // In case we are between a folder/comic, select the comic
        if(this.provider==null || this.provider.isHierarchical()){
            // For hierarchical providers, or with no provider, the comic is found by path: saved
            // folder plus saved archive name, with a separator added only when the folder lacks
            // one, so /books and a.cbz give /books/a.cbz. The first collection of the comic
            // gallery that contains that path wins.
            String fileName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
            String folderName = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
            if(folderName!=null){
                if(fileName!=null){
                    folderName += (folderName.endsWith(File.separator)?"":File.separator) + fileName;
                }
                // Get collections
                List<Long> collectionIds = this.comicGalleryAdapter.getCurrentCollectionIds();
                if(collectionIds!=null && collectionIds.size()>0 && this.dbHelper!=null){
                    for(Long collectionId : collectionIds){
                        Comic comic = this.dbHelper.findComic(folderName, collectionId);
                        if(comic!=null){
                            int position = this.comicGalleryAdapter.getPosition(comic.getComicId());
                            this.comicGallery.setSelection(position);
                            break;
                        }
                    }
                }
            }
        }
        // In case we are in a comic gallery, select the current comic only if it is not an hierarchical provider
        else{
            // Non-hierarchical providers identify the comic through the database, so its id is
            // selected directly; -1 means no match and leaves the selection unchanged.
            long comicId = this.getCurrentComicId();
            if(comicId!=-1L){
                int position = this.comicGalleryAdapter.getPosition(comicId);
                this.comicGallery.setSelection(position);
            }
        }
    }

    /**
     * Method called to update the selected item in collection gallery
     */
    @Override
    public void updateSelectedItemInCollectionGallery(){
        // Selects the first collection shown by the comic gallery; a position of -1 means the
        // collection gallery does not list it and the selection stays as it is.
        List<Long> collectionIds = this.comicGalleryAdapter.getCurrentCollectionIds();
        if(collectionIds!=null && collectionIds.size()>0){
            Long collectionId = collectionIds.get(0);
            int position = this.collectionGalleryAdapter.getPosition(collectionId);
            if(position!=-1){
                this.collectionGallery.setSelection(position);
            }
        }
    }

    /**
     * Refresh the collection gallery, at most once per second unless forced
     * @param force refresh immediately
     */
    private void refreshCollectionGallery(boolean force){
        // Throttles refreshes to one a second unless forced. Work is posted to the UI thread; the
        // refresh task runs on galleryRefreshExecutor, or through executeInUIThread when that
        // executor is missing or shut down, as before resume or after stopAll. The lock only
        // covers building and posting the runnable.
        synchronized(this.collectionGallery){
            if(force){
                // Forced: move the deadline one second ahead and refresh with a sleep of 0 ms.
                this.post(()->{
                    this.nextCollectionGalleryRefresh = System.nanoTime()+1000000000L;
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createCollectionGalleryRefreshTask();
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            refreshTask.executeInUIThread(new Long[]{0L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{0L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
            else{
                this.post(()->{
                    // Unforced: the deadline is checked inside the posted runnable on the UI
                    // thread. If a refresh ran at time t, a request at t+0.3 s is dropped rather
                    // than deferred; a request that passes sleeps 1000 ms in its task before
                    // reloading.
                    long currenTime = System.nanoTime();
                    if(currenTime >= this.nextCollectionGalleryRefresh){
                        this.nextCollectionGalleryRefresh = currenTime+1000000000L;
                        try{
                            ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                            SafeAsyncTask<Long,Void,Void> refreshTask = this.createCollectionGalleryRefreshTask();
                            if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                                refreshTask.executeInUIThread(new Long[]{1000L});
                            }
                            else{
                                refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{1000L});
                            }
                        }
                        catch(Exception e){
                            AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Refresh the comic gallery, at most once per second unless forced
     * @param force refresh immediately
     */
    private void refreshComicGallery(boolean force){
        // Same throttling as the collection gallery, except that the deadline is checked and moved
        // under the lock before posting, so concurrent callers on background threads see the new
        // value at once.
        synchronized(this.comicGallery){
            long currenTime = System.nanoTime();
            if(force){
                this.nextComicGalleryRefresh = currenTime+1000000000L;
                this.post(()->{
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createComicGalleryRefreshTask();
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            refreshTask.executeInUIThread(new Long[]{0L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{0L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
            else if(currenTime >= this.nextComicGalleryRefresh){
                this.nextComicGalleryRefresh = currenTime+1000000000L;
                this.post(()->{
                    try{
                        ExecutorService galleryRefreshExecutor = AbstractChallengerImageView.this.galleryRefreshExecutor;
                        SafeAsyncTask<Long,Void,Void> refreshTask = this.createComicGalleryRefreshTask();
                        if(galleryRefreshExecutor==null || galleryRefreshExecutor.isShutdown()){
                            refreshTask.executeInUIThread(new Long[]{1000L});
                        }
                        else{
                            refreshTask.executeOnExecutorFromUIThread(galleryRefreshExecutor, new Long[]{1000L});
                        }
                    }
                    catch(Exception e){
                        AbstractChallengerImageView.LOG.error("Unable to add task in executor",e);
                    }
                });
            }
        }
    }

    /**
     * Method called to refresh page gallery
     * @param force refresh immediately
     */
    protected void refreshPageGallery(boolean force){
        // Forced posts the adapter notification at once; otherwise one is posted a second later
        // and further requests within that second are dropped, so a burst of thumbnail loads gives
        // one refresh instead of one per page.
        synchronized(this.pageGallery){
            long currenTime = System.nanoTime();
            if(force){
                this.nextPageGalleryRefresh = currenTime+1000000000L;
                this.post(this.refreshPageGalleryTask);
            }
            else if(currenTime >= this.nextPageGalleryRefresh){
                this.nextPageGalleryRefresh = currenTime+1000000000L;
                this.postDelayed(this.refreshPageGalleryTask, 1000L);
            }
        }
    }

    /**
     * Create a task refreshing the collection gallery
     * @return the task
     */
    private SafeAsyncTask<Long, Void, Void> createCollectionGalleryRefreshTask() {
        // doInBackground sleeps the given number of milliseconds, 0 for forced refreshes and 1000
        // otherwise, and onPostExecute reloads the collection adapter and notifies the gallery. An
        // interrupted sleep restores the interrupt flag and the refresh still follows.
        return new SafeAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                long l = params[0].longValue();
                if(l>0){
                    try{
                        Thread.sleep(l);
                    } catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                AbstractChallengerImageView.this.collectionGalleryAdapter.refresh();
                AbstractChallengerImageView.this.collectionGalleryAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Create a task refreshing the comic gallery
     * @return the task
     */
    private SafeAsyncTask<Long, Void, Void> createComicGalleryRefreshTask() {
        // Same delay-then-reload task for the comic gallery adapter.
        return new SafeAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                long l = params[0].longValue();
                if(l>0){
                    try{
                        Thread.sleep(l);
                    } catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result){
                AbstractChallengerImageView.this.comicGalleryAdapter.refresh();
                AbstractChallengerImageView.this.comicGalleryAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources such as a mouse are handled here. A scroll whose vertical
        // plus horizontal value is positive goes to the previous page, otherwise to the next:
        // AXIS_VSCROLL 1.0 gives PREVIOUS, -1.0 gives NEXT. ACTION_SCROLL is consumed even when
        // both axes are 0.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER)!=0) {
          switch (event.getAction()) {
            // process the scroll wheel movement
            case MotionEvent.ACTION_SCROLL:
                float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float h = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                if(v!=0|| h!=0){
                    this.goToNextPrevious((v+h)>0?Switch.PREVIOUS:Switch.NEXT);
                }
                return true;
          }
        }
        return super.onGenericMotionEvent(event);
    }

    // -------------------------------------------------------
    // Methods to toggle the navigation bar
    // -------------------------------------------------------
    /**
     * Hide the navigation bar
     */
    protected void hideNavigationBar(){
        // Hides only when the device has a navigation bar and the user chose hidden mode;
        // otherwise the bar is left as it is.
        if(CoreHelper.hasNavigationBar(this.getContext())){
            if(navigationBarHidden){
                this.setNavigationBarVisibility(false);
            }
        }
    }

    /**
     * Show the navigation bar
     */
    protected void showNavigationBar(){
        // Shows the bar on devices that have one; in hidden mode this also schedules the next
        // hide.
        if(CoreHelper.hasNavigationBar(this.getContext())){
            this.setNavigationBarVisibility(true);
        }
    }

    // -------------------------------------------------------
    // Shared methods
    // -------------------------------------------------------
    /**
     * This methods transforms the current point to take into account the
     * fitting
     * @param currentPoint the point on the view
     * @return the point shifted by the centering offset of the current page
     */
    protected PointF translatePoint(PointF currentPoint){
        // Removes the centring offset of the current page so a touch point maps onto the page.
        // Example: view 1080x1920, page 1000x500, FIT_TO_SCREEN with horizontal scrolling; ratio
        // 2.0 exceeds 0.5625, the width scale is 1.08, the page is 540 high, so deltaY =
        // (1920-540)/2 = 690 and (100,1000) becomes (100,310). A null or virtual page leaves the
        // point unchanged.
        int screenWidth = getViewWidth();
        int screenHeight = getViewHeight();
        int currentPage = getCurrentPage();
        int deltaX = 0;
        int deltaY = 0;
        DrawableItem currentDrawable = this.getBitmap(currentPage, false);
        if(currentDrawable!=null && !currentDrawable.isVirtual()){
            FittingType currentFittingType = this.getFittingType();
            ScrollingOrientation scrollingOrientation = this.getScrollingOrientation();
            // Drawable size
            float originalWidth = currentDrawable.getWidth(screenWidth, screenHeight, scrollingOrientation);
            float originalHeight = currentDrawable.getHeight(screenWidth, screenHeight, scrollingOrientation);
            switch (currentFittingType) {
                case FIT_TO_SCREEN:
                case STRETCH_TO_SCREEN:
                    float panelScaleFactor = (float)screenWidth/(float)screenHeight;
                    float imageScaleFactor = originalWidth/originalHeight;
                    if(imageScaleFactor>panelScaleFactor){
                        float widthScaleFactor = screenWidth/originalWidth;
                        deltaX = 0;
                        // With vertical scrolling pages stack on the y axis, so there is no
                        // vertical centring and deltaY stays 0.
                        if(scrollingOrientation!=ScrollingOrientation.VERTICAL){
                            deltaY = (int)((screenHeight - (originalHeight * widthScaleFactor))/2f);
                        }
                    }
                    else{
                        float heightScaleFactor = screenHeight/originalHeight;
                        if(scrollingOrientation==ScrollingOrientation.VERTICAL){
                            deltaX = (int)((screenWidth - (originalWidth * heightScaleFactor))/2f);
                        }
                        deltaY = 0;
                    }
                    break;
                // FIT_TO_WIDTH and FIT_TO_HEIGHT apply the same formulas as the two branches above
                // without comparing ratios first.
                case FIT_TO_WIDTH:
                    float widthScaleFactor = screenWidth/originalWidth;
                    deltaX = 0;
                    if(scrollingOrientation!=ScrollingOrientation.VERTICAL){
                        deltaY = (int)((screenHeight - (originalHeight * widthScaleFactor))/2f);
                    }
                    break;
                case FIT_TO_HEIGHT:
                    float heightScaleFactor = screenHeight/originalHeight;
                    if(scrollingOrientation==ScrollingOrientation.VERTICAL){
                        deltaX = (int)((screenWidth - (originalWidth * heightScaleFactor))/2f);
                    }
                    deltaY = 0;
                    break;
            }
        }
        return new PointF(currentPoint.x-deltaX, currentPoint.y-deltaY);
    }

    /**
     * Fire page event
     * @param isDefaultPage whether the current page is the default one
     */
    protected void fireDefaultPageEvent(boolean isDefaultPage){
        // Requires a page listener: pageListener is dereferenced directly.
        this.pageListener.onDefaultPage(isDefaultPage);
    }

	/**
	 * Saves one page index off the UI thread; the index is captured when the task is built, so
	 * later moves do not change which page it saves.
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

	/**
	 * Fire last page event.
	 */
	protected void fireLastPageEvent() {
		// With a non-hierarchical provider the event fires only when an archive name or file id is
		// saved. Otherwise it fires only when no temporary file id is stored, so temporary reads
		// raise no end-of-book event. The listener gets the current comic id and the saved
		// provider type name.
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(
					ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			if (fileName != null) {
				final String providerId = preference.getString(
						ChallengerViewer.PROPERTY_PROVIDER, null);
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
		// Same conditions as fireLastPageEvent, reported through onFirstPage.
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
		// Same conditions again, reported through onPrepareLastPage ahead of the last page.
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
		// Same conditions, reported through onPrepareFirstPage.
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
		// Returns true only on a real change, after stopping animation, storing the new
		// orientation and display rotation and forcing all three galleries to refresh;
		// updateConfiguration uses the result to rescale and reload.
		if (newOrientation != orientation) {
			stopAnimation();
			orientation = newOrientation;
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
		// Reads the orientation from the configuration. If resources or configuration are missing
		// or throw, it is deduced from rotation: 0 or 2 gives portrait, any other value landscape.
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
		switch (rotation) {
			case 0:// Surface.ROTATION_0
			case 2:// Surface.ROTATION_180
				return Configuration.ORIENTATION_PORTRAIT;
			default:
				return Configuration.ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * Set the current scale, save it in preference and update the view matrix.
	 */
	public int setScale(final float scale) {
		// Stores the zoom scale and resets the view matrix to a plain scale of 1/getBitmapScale,
		// dropping any pan or zoom. With rotation 0, a 1080x1920 view and scale 1, getBitmapScale
		// is 1920/1080, about 1.778, so the matrix scale is 0.5625. The value is saved on every
		// call, and the returned 2 asks applyOption for a bitmap reset.
		currentScale = scale;
		final Matrix tempImageMatrix = new Matrix();
		// Reset values first.
		tempImageMatrix.reset();
		final float coefficient = 1 / getBitmapScale();
		tempImageMatrix.postScale(coefficient, coefficient);
		// Save in preference for the next time.
		final SharedPreferences.Editor editor = preference.edit();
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
		// Uses the view size, which falls back to the screen size before layout.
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
		// getBitmap(index, true) may decode the page synchronously on the calling thread when
		// neither the page nor its thumbnail is ready.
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
		// -1 when the item is missing or not available; isImageCourte treats -1 as unknown and
		// returns false.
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
		// Same as getBitmapHeight, including the possible synchronous read.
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
		// The identity check lets callers edit getViewMatrix() in place and pass it back, as
		// rescaleOnSizeChanged does, without copying a matrix onto itself.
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
		// Distance between the first two pointers; the event must hold at least two. Fingers at
		// (0,0) and (300,400) give 500.
		final float deltaX = event.getX(0) - event.getX(1);
		final float deltaY = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getViewWidth() {
		// getWidth is 0 before the first layout, so the screen width stands in until then.
		int viewWidth = getWidth();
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
		// Display size in pixels, which readBitmap uses as the decode size and which can differ
		// from the view size.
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
	 * 
	 * {@inheritDoc}
	 */
	public void setImageResource(final int resourceId) {
		// Shows a bundled resource as a single page. All four latches are set so that paging from
		// it fires no first or last page event, and the directory is reset with no entries.
		nextActionDone.set(true);
		nextPreloadDone.set(true);
		previousActionDone.set(true);
		previousPreloadDone.set(true);
		bitmapPerPage.getBitmapDirectory().reset(readingOrientation, new ProviderEntry[] {});
		pageIndex = 0;

		// One-slot arrays that hold the resource at index 0.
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
			// First decode reads only the bounds, giving the full size without allocating pixels.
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
			// Target size is the view times the zoom scale, but never more than the image itself.
			final double currentWidth = Math.min(originalWidth, getViewWidth() * currentScale);
			final double currentHeight = Math.min(originalHeight, getViewHeight() * currentScale);
			final double bitmapRatio = (double) originalWidth / originalHeight;
			final double screenRatio = (float) getViewWidth() / (float) getViewHeight();
			// Halve while one more halving stays at or above the target on the fitted axis. A
			// 4000-wide image with a 1080 target and FIT_TO_WIDTH: 2000 >= 1080 gives sample 2,
			// 1000 < 1080 stops, so it decodes at half size and is then scaled to 1080 wide. For
			// FIT_TO_SCREEN the axis is width when the image is relatively wider than the view,
			// else height.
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

			options = BitmapDecoderHelper.getDecodingOption(originalWidth, originalHeight, sampleSize);
			tmp1 = BitmapDecoderHelper.decodeResource(getResources(), resourceId, options);

			BitmapDecoderHelper.clearDecodingOption(options);

			// Without sampling the decoded bitmap is shown directly; otherwise a scaled copy is
			// made whose other side comes from the BitmapDecoderHelper size helpers, keeping the
			// aspect ratio.
			if (sampleSize == 1) {
				setImageBitmap(new PreLoadedBitmap(tmp1), 0);
			} else if (tmp1 != null) {
				switch (fittingType) {
					case FIT_TO_WIDTH:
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
			// On any failure, including running out of memory, both bitmaps are recycled and a
			// collection is forced; tmp1 is nulled so the finally block does not recycle it a
			// second time.
			LOG.error("Unable to setImageResource() : " + resourceId, e);
			if (tmp2 != null) {
				ImageCache.getInstance().recycleBitmap(tmp2);
			}
			if (tmp1 != null) {
				ImageCache.getInstance().recycleBitmap(tmp1);
				tmp1 = null;
			}
			CoreHelper.forceMemoryGc();
		} finally {
			// The decoded bitmap is only kept when it is displayed as is.
			if (tmp1 != null && sampleSize != 1) {
				ImageCache.getInstance().recycleBitmap(tmp1);
			}
			BitmapDecoderHelper.clearDecodingOption(options);
		}
		// Forces a page gallery refresh and restarts the overlay timeout for the new page.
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
		// Does not change pageIndex: it only saves the index, in the background or right away, and
		// reports whether the index lies within 0..pageCount-1. goToNextPrevious uses false to
		// detect the ends of the book. With no live executor a background save is skipped.
		if (indexPage >= 0 && indexPage < getPageCount()) {
			final Runnable task = new UpdateIndexInPreferenceTask(indexPage);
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
		// With no pages getPageCount is 0, so only index -1 would count as last.
		return (indexPage == (getPageCount() - 1));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public int getPageCount() {
		// Taken from the pages array, which is null after freeAllBitmap(true), giving 0.
		return (pages != null) ? pages.getSize() : 0;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public DrawableItem getMini(final int indexMini) {
		return (mini != null) ? mini.get(indexMini) : null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public boolean setImageFile(final Provider provider, final String folder, final String absolutePath,
			final ProviderEntry providerEntry, final boolean forceRefresh,
			final ReadingOrientation newReadingOrientation) {
		// Supported archives are opened with the path as archive name and no page file; anything
		// else is treated as a page file inside the folder.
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
		// True only when orientation, provider instance compared by reference, folder, page file
		// and archive name all match; a null page file or archive matches only null.
		return (readingOrientation == newReadingOrientation) && (provider == newProvider) && (folder != null)
				&& (folder.equals(newFolder)) && (((currentFile == null) && (newTempFile == null))
						|| ((currentFile != null) && (currentFile.equals(newTempFile))))
				&& (((archiveName == null) && (newArcName == null)) || ((archiveName != null)
						&& (archiveName.equals(newArcName))));
	}

    @Override
    public synchronized boolean setImageFile(final Provider provider, final String folder, final String currentFile,
            final String archiveName, final ProviderEntry entry, final boolean temp,
            final ReadingOrientation readingOrientation) {
        // Synchronized so two openings cannot interleave. Saved book positions are cleared first.
        // An already open file only has its preference keys rewritten and returns false; otherwise
        // old pages are freed, the directory rebuilt, the start page chosen and loading started,
        // returning true.
        cleanBookPositionPreference(this.preference);

        if (isSameFile(provider, folder, currentFile, archiveName, temp, readingOrientation)) {
            final SharedPreferences.Editor editor = this.preference.edit();
            // temp writes the temporary keys; a normal open writes the permanent keys plus .backup
            // copies of folder, file and archive. Both record the provider type name.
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
                editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup",
                        archiveName);

                editor.putString(ChallengerViewer.PROPERTY_PROVIDER, provider.getType().name());
            }
            editor.apply();
            return false;
        }

        // The new identity is stored before loading so isSameFile and the path-based lookups
        // already see it.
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

        // Full pages and thumbnails of the previous file are released, along with their arrays and
        // directory, before the new listing.
        freeAllBitmap(true);
        freeAllMiniBitmap(true);

        // Points the memory cache at this orientation, provider, folder and archive.
        ImageCache.getInstance().setContext(readingOrientation, provider, folder, archiveName);

        resetDeltaBitmap();

        final BitmapDirectory bitmapDirectory = bitmapPerPage.getBitmapDirectory();

        // Archives are listed through CompressedFileManager with the disk cache root passed along,
        // and titled with the archive name without extension. Folders are listed through the
        // provider and titled with their last path segment, or the whole string if that fails.
        if (archiveName != null && CompressedFileManager.isSupported(entry)) {
            this.title = CoreHelper.getFilenameWithoutExtension(archiveName);
            /* Use a compressed archive file as input data for pages */
            bitmapDirectory.reset(readingOrientation,
                    CompressedFileManager.getFiles(entry, cacheManager.getRootFolder()));
            saveCompressedArchiveNameInPreference(archiveName, temp);
        } else {
            try {
                this.title = new File(folder).getName();
            } catch (final Exception e) {
                this.title = folder;
            }

            bitmapDirectory.reset(readingOrientation, provider.getFiles(folder, ONLY_FILE_FILTER, this));
        }

        // Holds the page count; sorting then orders the entries and each of the three arrays gets
        // one slot per page.
        final int lastPage = bitmapDirectory.getBitmapCount();
        bitmapDirectory.sort();
        this.pages = new SynchronizedDrawableItemArray(lastPage);
        this.mini = new SynchronizedDrawableItemArray(lastPage);
        this.tasks = new SynchronizedAsyncTaskArray<>(lastPage);

        // Start at the saved page file when it is listed; otherwise at index 0 for NORMAL reading
        // or at the last page for the other orientation, so 20 pages read in reverse start at 19.
        // An empty listing gives -1, which runBitmapLoadingTask answers with the default page.
        if (currentFile != null) {
            final int searchPage = bitmapDirectory.searchEntryPath(currentFile);
            if (searchPage == -1) {
                if (readingOrientation == ReadingOrientation.NORMAL) {
                    this.pageIndex = 0;
                } else {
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

        // Lets the new file fire its end-of-book events again.
        nextActionDone.set(false);
        nextPreloadDone.set(false);
        previousActionDone.set(false);
        previousPreloadDone.set(false);

        refreshPageGallery(true);
        refreshGalleries();

        // Loads the start page and queues its neighbours and thumbnails.
        runBitmapLoadingTask(this.pageIndex);

        // Recording the opening runs on the recent executor when it is live; FileOpenedTask counts
        // the pages when it is created here.
        ExecutorService executor = this.recentExecutor;
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new FileOpenedTask(provider, folder, currentFile, archiveName));
        }
        return true;
    }

    /**
     * Reopens the file stored in preferences, preferring temporary keys: provider type (FILE when
     * none is saved, DEFAULT when unknown), reading orientation, folder, page file and archive.
     * The folder must resolve to a folder entry. A page file is looked up on its own only when no
     * archive is saved; otherwise the archive entry is opened with the saved page file as start
     * page.
     */
    @Override
    public void reloadImageFile() {

        ProviderEntry file;
        Provider.Type providerType;

        String type = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
        if (type == null) {
            type = this.preference.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.FILE.name());
        }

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
        boolean isTemp = false;
        // A stored temporary folder marks the reopened file as temporary.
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

        if (currentFolder != null) {
            file = provider.getFile(currentFolder, this);
            if (file != null && file.isFolder()) {
                String currentFile = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
                if (currentFile == null) {
                    currentFile = this.preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
                }

                if (currentFile != null) {
                    ProviderEntry entry = null;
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

    /**
     * Queues an asynchronous load of one page unless the slot already holds a task that is not
     * cancelled. The task is stored before it starts so a second call for the same page sees it.
     * delta becomes the task's retry count, which sets its back-off sleep. Without a live executor
     * the task runs through executeInUIThread.
     */
    protected void startLoadBitmapTask(final int position, final int delta) {

        final SynchronizedAsyncTaskArray<Void, Void, DrawableItem> taskList = this.tasks;

        // Only start a new task when none is pending for this position
        if (taskList != null) {
            final SafeAsyncTask<Void, Void, DrawableItem> task = taskList.get(position);
            if (task == null || task.isCancelled()) {
                final SafeAsyncTask<Void, Void, DrawableItem> newTask = new LoadBitmapTask(position, delta);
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

    /**
     * Shows the page at position; outside the directory the default page replaces everything. The
     * page is read synchronously first. The thumbnail executor is created and started only when
     * none exists, since pause and freeAllMiniBitmap set it to null. If the read failed or gave
     * only a thumbnail a full load is queued, then the range of pages on each side.
     */
    private void runBitmapLoadingTask(final int position) {
        if (position < 0 || position >= this.bitmapPerPage.getBitmapDirectory().getBitmapCount()) {
            setDefaultPage();
            return;
        }

        final DrawableItem centerBitmap = readBitmap(position, false);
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
        loadAllNextPages(position);
    }

    /**
     * Builds a 4x5 colour matrix that multiplies R, G and B by scaleRGB and adds translate to
     * each, leaving alpha alone, then applies saturation after it. 1, 0 and 1 leave colours
     * unchanged; 1.2, 10 and 0 turn each channel into 1.2*c+10 and then grey. updatePaint passes
     * its three arguments in this order.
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

    /**
     * Full pages first try the memory cache under a key built from the current settings, then the
     * directory decodes at screen size. Only available, cacheable, non-thumbnail results are
     * cached. Settings are copied to locals first so one call uses a consistent set even if a
     * setter runs meanwhile; cache false bypasses the memory cache both ways.
     */
    protected DrawableItem readBitmap(final int page, final boolean isMini, final boolean cache) {
        String key = null;
        final ThumbNailType thumbNailT = this.thumbnailType;
        final int orientation = this.orientation;
        final FittingType fittingT = this.fittingType;
        final BorderCropping bordersC = this.borderCropping;
        final RotateDoublePages rotateDps = this.rotateDoublePages;
        final ScaleFilter scaleF = this.scaleFilter;
        final UpscaleSmallImage uSmallImage = this.upscaleSmallImage;

        DrawableItem value = null;
        if (!isMini && cache) {
            key = getMemoryCacheKey(page, thumbNailT, orientation, fittingT, bordersC, rotateDps, scaleF, uSmallImage, this.bitmapPerPage);
            value = ImageCache.getInstance().getBitmapFromMemCache(key);
        }

        if (value == null || !value.isAvailable()) {
            value = this.bitmapPerPage.getBitmapDirectory().getBitmap(cacheManager, page, getScreenWidth(),
                    getScreenHeight(), isMini, thumbNailT, getScale(), orientation, fittingT, bordersC, rotateDps,
                    scaleF, uSmallImage, getLayerType());
            if (!isMini && value != null && value.isAvailable() && value.isCacheable() && !value.isThumbNail()
                    && cache) {
                ImageCache.getInstance().addBitmapToCache(key, value);
            }
        }
        return value;
    }

    /**
     * Used with aggressive caching: makes sure the full page is in the memory cache, decoding and
     * caching it on a miss, and then returns the thumbnail.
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
                uSmallImage, this.bitmapPerPage);

        final ImageCache imageCache = ImageCache.getInstance();

        final DrawableItem standardBitmap = imageCache.getBitmapFromMemCache(key);
        final int currentViewWidth = getScreenWidth();
        final int currentViewHeight = getScreenHeight();
        final float currentScale = getScale();
        final BitmapDirectory currentBitmapDirectory = this.bitmapPerPage.getBitmapDirectory();
        final int currentLayerType = getLayerType();

        // Decode and cache the full page only when the memory cache has no usable entry.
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
        // The thumbnail itself is always read through the directory, never through the memory
        // cache.
        return currentBitmapDirectory.getBitmap(cacheManager, page, currentViewWidth, currentViewHeight, true,
                thumbNailT, currentScale, orientation, fittingT, bordersC,
                rotateDps, scaleF, uSmallImage, currentLayerType);

    }

    /**
     * Memory cache key from the page index and every setting that changes the rendering, joined by
     * ##, such as 3##<thumb>##1##<fitting>## and so on; it holds no file name, only the index and
     * the settings.
     */
    private static String getMemoryCacheKey(final int page, final ThumbNailType thumbNailT, final int orientation,
            final FittingType fittingT, final BorderCropping bordersC, final RotateDoublePages rotateDps,
            final ScaleFilter scaleF,
            final UpscaleSmallImage uSmallImage, final BitmapPerPage bitmapPerPage) {
        return "" + page + "##" + thumbNailT + "##" + orientation + "##" + fittingT + "##" + bordersC + "##"
                + rotateDps + "##" + scaleF + "##" + uSmallImage + "##" + bitmapPerPage;
    }
	
	/**
	 * Database job storing a new cover for the comic at currentFolderPath; it reads dbHelper when
	 * it runs, since stopAll may have set it to null by then.
	 */
	private final class UpdateCoverTask extends BalkableTask {
		private final String currentFolderPath;
		private final Bitmap cover;
		
		public UpdateCoverTask(String currentFolderPath, Bitmap cover) {
			super();
			this.currentFolderPath = currentFolderPath;
			this.cover = cover;
		}

		@Override
		public void run() {
			LibraryDBHelper helper = dbHelper;
			if (helper != null) {
				helper.updateComicCover(getContext(), currentFolderPath, cover);
			}
		}

		@Override
		public String getKey() {
			return currentFolderPath;
		}
	}
	
	/**
	 * Convenient method to add a new bitmap to current {@link #pages} list
	 * @param bitmap to set
	 * @return the {@link DrawableItem} kept at this position, or the given one if it was not stored
	 */
	protected DrawableItem setImageBitmap(DrawableItem bitmap, final int pageNumber) {
		// Stores an available item at pageNumber. The array returns the item kept there; when that
		// is the one given, the page counts as newly loaded and listeners are told, otherwise the
		// earlier item is kept and returned. A missing or unavailable item, or no pages array, is
		// returned as given.
		final SynchronizedDrawableItemArray pages = this.pages;
		
		if (bitmap != null && bitmap.isAvailable() && pages != null) {
			DrawableItem previous = pages.set(bitmap, pageNumber);
			if (bitmap == previous) {
				// Notify that this page has been loaded
				fireImageLoaded(pageNumber);
			}
			bitmap = previous;
		}
		
		// Update cover data
		if (((readingOrientation == ReadingOrientation.NORMAL && isFirstPage())
				|| (readingOrientation != ReadingOrientation.NORMAL && isLastPage()))
				&& bitmap != null
				&& bitmap.isCacheable()
				&& isDocumentLoaded()) {
			// Reached when the reader is on the cover, the first page for NORMAL reading and the
			// last otherwise, judged by the current page index rather than pageNumber; the item's
			// bitmap then becomes the comic's cover in the database.
			Bitmap cover = bitmap.getBitmapToCache();
			if (cover != null && !cover.isRecycled()) {
				String currentComicFile = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
				String currentFolderPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
				// Archive comics are stored by folder plus archive name; a separator is added only
				// when the folder lacks one.
				if (currentComicFile != null) {
					StringBuilder file = new StringBuilder();
					file.append(currentFolderPath);
					if (!currentFolderPath.endsWith(File.separator)) {
						file.append(File.separator);
					}
					file.append(currentComicFile);
					currentFolderPath = file.toString();
				}
				// Update data using thread
				BalkableTask task = new UpdateCoverTask(currentFolderPath, cover);
				// Pushed only when the database thread is live; otherwise the cover is left as it
				// was.
				final BalkingThreadService dbThreadService = this.dbThreadService;
				if (dbThreadService != null && !dbThreadService.isShutdown()) {
					dbThreadService.pushTask(task);
				}
			}
		}
		return bitmap;
	}

	
	/**
	 * Returns the best item for a position: the full page, else its thumbnail, else with
	 * doreadMissingBitmap up to five synchronous reads on the calling thread, else a queued load.
	 * A stored but unavailable page with a usable thumbnail returns the thumbnail and, when reads
	 * are allowed, queues a reload. With no thumbnail array the full-page lookup is returned as it
	 * is.
	 */
	@Override
	public DrawableItem getBitmap(final int position, final boolean doreadMissingBitmap) {
		final SynchronizedDrawableItemArray pages = this.pages;
		DrawableItem result = null;
		
		// Try to read bitmap
		if (pages != null) { 
			result = pages.get(position);
		}
		
		// If not available, read mini
		boolean isMiniRead = result != null && !result.isAvailable();
		if ((result == null || isMiniRead) && mini != null) {
			result = getMini(position);
			
			if (result != null && result.isAvailable()) {
				if (isMiniRead && doreadMissingBitmap) {
					startLoadBitmapTask(position);
				}
				
			} else {
				// No usable mini: read the image in current thread if asked to
				if (doreadMissingBitmap) {
					DrawableItem bitmap = null;
					
					for (int index = 0; index < 5; index++) {
						bitmap = readBitmap(position, false);
						// The first non-null read ends the loop; after five null reads
						// setImageBitmap receives null and returns it unchanged.
						if (bitmap != null) {
							break;
						}
					}
					result = setImageBitmap(bitmap, position);
					
				} else {
					startLoadBitmapTask(position);
				}
			}
		}
		
		return result;
	}
		

	/**
	 * Text size is the shorter view side times the format's font size, divided by 1000. Pretty and
	 * clean paints are set up the same way but are separate objects per format.
	 */
	private void initPaint() {
		int textSize = Math.min(getViewHeight(), getViewWidth());
		
		paintPageNumberSmallPrettyNameText = new Paint();
		paintPageNumberSmallPrettyNameText.setAntiAlias(true);
		paintPageNumberSmallPrettyNameText.setTextSize(textSize * ComicsInfoFormat.SMALL.getFontSize() / 1000);
		paintPageNumberSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberSmallPrettyNameText.setColor(textColor);

		paintPageNumberMediumPrettyNameText = new Paint();
		paintPageNumberMediumPrettyNameText.setAntiAlias(true);
		paintPageNumberMediumPrettyNameText.setTextSize(textSize * ComicsInfoFormat.MEDIUM.getFontSize() / 1000);
		paintPageNumberMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberMediumPrettyNameText.setColor(textColor);

		paintPageNumberLargePrettyNameText = new Paint();
		paintPageNumberLargePrettyNameText.setAntiAlias(true);
		paintPageNumberLargePrettyNameText.setTextSize(textSize * ComicsInfoFormat.LARGE.getFontSize() / 1000);
		paintPageNumberLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberLargePrettyNameText.setColor(textColor);

		paintPageNumberSmallCleanNameText = new Paint();
		paintPageNumberSmallCleanNameText.setAntiAlias(true);
		paintPageNumberSmallCleanNameText.setTextSize(textSize * ComicsInfoFormat.SMALL.getFontSize() / 1000);
		paintPageNumberSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberSmallCleanNameText.setColor(textColor);

		paintPageNumberMediumCleanNameText = new Paint();
		paintPageNumberMediumCleanNameText.setAntiAlias(true);
		paintPageNumberMediumCleanNameText.setTextSize(textSize * ComicsInfoFormat.MEDIUM.getFontSize() / 1000);
		paintPageNumberMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberMediumCleanNameText.setColor(textColor);

		paintPageNumberLargeCleanNameText = new Paint();
		paintPageNumberLargeCleanNameText.setAntiAlias(true);
		paintPageNumberLargeCleanNameText.setTextSize(textSize * ComicsInfoFormat.LARGE.getFontSize() / 1000);
		paintPageNumberLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberLargeCleanNameText.setColor(textColor);
		
		// Semi-transparent fill and 3 px black outline for the pretty box; solid black fill for
		// the clean box.
		paintFill = new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setColor(SEMI_TRANSPARENT);
		paintFill.setStyle(Paint.Style.FILL);
		
		paintFillBlack = new Paint();
		paintFillBlack.setAntiAlias(true);
		paintFillBlack.setColor(Color.BLACK);
		paintFillBlack.setStyle(Paint.Style.FILL);
		
		paintBorder = new Paint();
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(Color.BLACK);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3f);
	}

	
	/**
	 * Utility method to draw the comics title in UI
	 * @param canvas to draw
	 */
	protected void drawComicsTitle(final Canvas canvas) {
		// Nothing is drawn while info is hidden, no document is loaded, the format has no font
		// size, the gallery is showing, the position is NONE, or a first-page-only title is asked
		// for on another page.
		if (!showComicsInfo
				|| !isDocumentLoaded()
				|| comicsInfoFormat.getFontSize() <= 0
				|| isGalleryDisplayed
				|| comicsTitlePosition == ComicsTitlePosition.NONE
				|| (comicsTitleOnFirstPageOnly &&
						!isFirstPage())) {
			return;
		}

		Paint currentPaint = null;
		// Borderless formats use the pretty paint of their size; CLEAN formats use the clean
		// paints.
		switch (comicsInfoFormat) {
		case SMALL:
		case SMALL_BORDERLESS:
			currentPaint = paintPageNumberSmallPrettyNameText;
			break;
		case MEDIUM:
		case MEDIUM_BORDERLESS:
			currentPaint = paintPageNumberMediumPrettyNameText;
			break;
		case LARGE:
		case LARGE_BORDERLESS:
			currentPaint = paintPageNumberLargePrettyNameText;
			break;

		case SMALL_CLEAN:
			currentPaint = paintPageNumberSmallCleanNameText;
			break;
		case MEDIUM_CLEAN:
			currentPaint = paintPageNumberMediumCleanNameText;
			break;
		case LARGE_CLEAN:
			currentPaint = paintPageNumberLargeCleanNameText;
			break;

		default:
			break;
		}

		final int screenWidth = getViewWidth();
		final int screenHeight = getViewHeight();

		// A missing title is drawn as an empty string.
		String message = getCurrentComicTitle();
		if (message == null) {
			message = "";
		}

		// Compute text size
		final int textLenght = message.length();
		if (currentPaint != null) {
			currentPaint.getTextBounds(message, 0, textLenght, textBounds);
		}
		
		final boolean isClean = comicsInfoFormat.isClean();
		final boolean isBorderless = comicsInfoFormat.isBorderless(); 

		// Compute X position
		final int textWidth = textBounds.width();
		// For a 1080-wide view and 200 px of text: centred gives x = 440; left gives 10 for clean
		// or 40 for pretty; right gives 1080-200-10 = 870 or 1080-200-40 = 840.
		int x;
		switch (comicsTitlePosition) {
		case TOP_CENTER:
		case BOTTOM_CENTER:
			x = (screenWidth - textWidth) / 2;
			break;
		case TOP_LEFT:
		case BOTTOM_LEFT:
			if (isClean) {
				x = 10;
			} else {
				x = 40;
			}
			break;
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
			if (isClean) {
				x = screenWidth - textWidth - 10;
			} else {
				x = screenWidth - textWidth - 40;
			}
			break;
		default:
			// Nothing to do
			x = 0;
			break;
		}

		// Compute Y position
		final int textHeight = textBounds.height();
		// Top positions start 10 or 40 px below the top; bottom positions put the text's lower
		// edge 10 or 40 px above the bottom.
		int y = 0;
		switch (comicsTitlePosition) {
		case TOP_CENTER:
		case TOP_LEFT:
		case TOP_RIGHT:
			if (isClean) {
				y = 10;
			} else {
				y = 40;
			}
			break;

		case BOTTOM_CENTER:
		case BOTTOM_LEFT:
		case BOTTOM_RIGHT:
			if (isClean) {
				y = screenHeight - 10 - textHeight;
			} else {
				y = screenHeight - 40 - textHeight;
			}
			break;
			
		default:
			// Nothing to do
			break;
		}

		// Draw text
		if (isClean) {
			// Clean formats draw a black rectangle 10 px around the text; pretty formats a rounded
			// box 20 px around it, filled semi-transparent and then outlined. Borderless variants
			// skip the box.
			if (!isBorderless) {
				drawingBounds.set(x - 10, y - 10, x + textWidth + 10, y + textHeight + 10);
				canvas.drawRect(drawingBounds, paintFillBlack);
			}
		} else {
			if (!isBorderless) {
				drawingBounds.set(x - 20, y - 20, x + textWidth + 20, y + textHeight + 20);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintFill);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintBorder);
			}
		}
		// Offsetting by textBounds.left and using y + height - bottom as baseline puts the
		// top-left corner of the ink exactly at (x, y).
		canvas.drawText(message, x - textBounds.left, y + textHeight - textBounds.bottom, currentPaint);
	}
	
	
	/**
	 * Utility method to draw the current page number in UI
	 * @param canvas to draw
	 */
	protected void drawPageProgress(final Canvas canvas) {
		// Same guards as the title, without the first-page rule.
		if (!showComicsInfo
				|| !isDocumentLoaded()
				|| comicsInfoFormat.getFontSize() <= 0
				|| isGalleryDisplayed
				|| pageNumberPosition == PageNumberPosition.NONE) {
			return;
		}

		Paint currentPaint = null;
		switch (comicsInfoFormat) {
		case SMALL:
		case SMALL_BORDERLESS:
			currentPaint = paintPageNumberSmallPrettyNameText;
			break;
		case MEDIUM:
		case MEDIUM_BORDERLESS:
			currentPaint = paintPageNumberMediumPrettyNameText;
			break;
		case LARGE:
		case LARGE_BORDERLESS:
			currentPaint = paintPageNumberLargePrettyNameText;
			break;

		case SMALL_CLEAN:
			currentPaint = paintPageNumberSmallCleanNameText;
			break;
		case MEDIUM_CLEAN:
			currentPaint = paintPageNumberMediumCleanNameText;
			break;
		case LARGE_CLEAN:
			currentPaint = paintPageNumberLargeCleanNameText;
			break;

		default:
			break;
		}

		final int screenWidth = getViewWidth();
		final int screenHeight = getViewHeight();

		int currentPage = getCurrentPage();
		final int pageCount = getPageCount();
		// Shown in reading order: NORMAL shows index+1, otherwise pageCount-index, so index 19 of
		// 20 read in reverse shows 1 / 20.
		if (getReadingOrientation() == ReadingOrientation.NORMAL) {
			currentPage = currentPage + 1;
		} else {
			currentPage = pageCount - currentPage;
		}
		
		String message = currentPage + " / " + pageCount;

		// Compute text size
		final int textLenght = message.length();
		if (currentPaint != null) {
			currentPaint.getTextBounds(message, 0, textLenght, textBounds);
		}
		
		final boolean isClean = comicsInfoFormat.isClean();
		final boolean isBorderless = comicsInfoFormat.isBorderless(); 

		// Compute X position
		final int textWidth = textBounds.width();
		int x;
		switch (pageNumberPosition) {
		case TOP_CENTER:
		case BOTTOM_CENTER:
			x = (screenWidth - textWidth) / 2;
			break;
		case TOP_LEFT:
		case BOTTOM_LEFT:
			if (isClean) {
				x = 10;
			} else {
				x = 40;
			}
			break;
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
			if (isClean) {
				x = screenWidth - textWidth - 10;
			} else {
				x = screenWidth - textWidth - 40;
			}
			break;
		default:
			// Nothing to do
			x = 0;
			break;
		}

		// Compute Y position
		final int textHeight = textBounds.height();
		int y = 0;
		switch (pageNumberPosition) {
		case TOP_CENTER:
		case TOP_LEFT:
		case TOP_RIGHT:
			if (isClean) {
				y = 10;
			} else {
				y = 40;
			}
			break;

		case BOTTOM_CENTER:
		case BOTTOM_LEFT:
		case BOTTOM_RIGHT:
			if (isClean) {
				y = screenHeight - 10 - textHeight;
			} else {
				y = screenHeight - 40 - textHeight;
			}
			break;
			
		default:
			// Nothing to do
			break;
		}

		// Draw text
		if (isClean) {
			if (!isBorderless) {
				drawingBounds.set(x - 10, y - 10, x + textWidth + 10, y + textHeight + 10);
				canvas.drawRect(drawingBounds, paintFillBlack);
			}
		} else {
			if (!isBorderless) {
				drawingBounds.set(x - 20, y - 20, x + textWidth + 20, y + textHeight + 20);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintFill);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintBorder);
			}
		}
		canvas.drawText(message, x - textBounds.left, y + textHeight - textBounds.bottom, currentPaint);
	}
	
	
	/**
	 * Method to draw the progression of bitmap load task
	 * @param canvas where to draw the bar
	 */
	protected void drawProgressBar(final Canvas canvas) {
		// Draws a bar along the bottom while thumbnails are still loading; it disappears once
		// every slot of the thumbnail array holds an item.
		int size = 0;
		if (mini != null) {
			size = mini.getSize();
		}
		
		if (size > 0) {
			// Get current tasks progression
			int current = 0;
			if (mini != null) {
				current = mini.getNonNullItemCount();
			}
			
			if (current != size) {
				// Get transformation matrix
				canvas.getMatrix().getValues(progressBarMatrixValue);
				
				// Update progress bar paint
				PROGRESS_BAR_PAINT.setColor(CoreHelper.getTextColorFromTheme(getContext(), 111));
				
				// Compute current size
				int viewHeight = canvas.getHeight();
				// Positions are multiplied by the canvas matrix scale. With 40 thumbnails, 10
				// loaded, a 1000 px canvas and scale 1, the bar spans x 0 to 250, from the height
				// minus the bar size down to the bottom.
				float yPos = progressBarMatrixValue[Matrix.MSCALE_Y] * (viewHeight - (int)this.progressBarSize.getSize());
				float xEnd = canvas.getWidth() * current * progressBarMatrixValue[Matrix.MSCALE_X] / ((float)size);
				float yEnd = progressBarMatrixValue[Matrix.MSCALE_Y] * viewHeight;
				
				// Draw current progression
				canvas.drawRect(0, yPos, xEnd, yEnd, PROGRESS_BAR_PAINT);
			}
		}
	}
	
	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return the height size of bitmap on the screen 
	 */
	protected float getBitmapHeightSizeToScreenSize(float bitmapWidth, float bitmapHeight) {
		return getBitmapHeightSizeToScreenSize(bitmapWidth, bitmapHeight, getViewWidth(), getViewHeight());
	}

	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @param viewWidth
	 * @param viewHeight
	 * @return the height size of bitmap on the screen 
	 */
	protected float getBitmapHeightSizeToScreenSize(float bitmapWidth, float bitmapHeight, int viewWidth, int viewHeight) {
		// Height of a page in the view's unscaled space, which the matrix scale of
		// 1/getBitmapScale maps back to pixels. Rotation 0, 1080x1920 view, scale 1, FIT_TO_WIDTH,
		// page 1000x1500: 1.778*1500*1080/1000 = 2880, and 2880*0.5625 = 1620 px, the page height
		// at 1080 px width. Unknown fitting types give 0.
		double bitmapRatio = bitmapWidth / bitmapHeight;
		double viewRatio = viewWidth/((float)viewHeight);

		switch (fittingType) {
		case FIT_TO_WIDTH:
			// Fitting is done with the width, compute the height on the screen
			float scaleWidth = getBitmapScale(viewWidth, viewHeight);
			return scaleWidth * bitmapHeight * viewWidth / (float)bitmapWidth;
		case FIT_TO_HEIGHT:
			// Fitting is done with the height, compute the height on the screen
			float scale = getBitmapScale(viewWidth, viewHeight);
			return scale * viewHeight;
		case STRETCH_TO_SCREEN:
		case FIT_TO_SCREEN:
			// Fit to screen uses the width formula when the page is relatively wider than the
			// view, else the height formula.
			if (bitmapRatio > viewRatio) {
				// Fitting is done with the width, compute the height
				float scaleHeightWidth = getBitmapScale(viewWidth, viewHeight);
				return scaleHeightWidth * bitmapHeight * viewWidth / (float)bitmapWidth;
			} else {
				// Fitting is done with the height, compute the height
				float scaleHeight = getBitmapScale(viewWidth, viewHeight);
				return scaleHeight * viewHeight;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return the width size of bitmap on the screen 
	 */
	protected float getBitmapWidthSizeToScreenSize(float bitmapWidth, float bitmapHeight) {
		return getBitmapWidthSizeToScreenSize(bitmapWidth, bitmapHeight, getViewWidth(), getViewHeight());
	}

	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @param viewWidth
	 * @param viewHeight
	 * @return the width size of bitmap on the screen 
	 */
	protected float getBitmapWidthSizeToScreenSize(float bitmapWidth, float bitmapHeight, int viewWidth, int viewHeight) {
		// Width counterpart: with the same example FIT_TO_WIDTH gives 1080*1.778 = 1920, which the
		// matrix maps back to 1080 px.
		double bitmapRatio = bitmapWidth / bitmapHeight;
		double viewRatio = viewWidth/((float)viewHeight);

		switch (fittingType) {
		case FIT_TO_WIDTH:
			// Fitting is done with the width
			float scaleWidth = getBitmapScale(viewWidth, viewHeight);
			return viewWidth * scaleWidth;
			
		case FIT_TO_HEIGHT:
			// Fitting is done with the height, compute the width
			float scaleHeight = getBitmapScale(viewWidth, viewHeight);
			return bitmapWidth * scaleHeight * viewHeight / (float)bitmapHeight;
			
		case STRETCH_TO_SCREEN:
		case FIT_TO_SCREEN:
			if (bitmapRatio > viewRatio) {
				// Fitting is done with the width
				float screenScaleWidth = getBitmapScale(viewWidth, viewHeight);
				return viewWidth * screenScaleWidth;
			} else {
				// Fitting is done with the height, compute the width
				float screenScaleHeight = getBitmapScale(viewWidth, viewHeight);
				return bitmapWidth * screenScaleHeight * viewHeight / (float)bitmapHeight;
			}
		}
		
		return 0;
	}
	
	
	@Override
	public boolean isCurrentImageCourte() {
		return isImageCourte(getCurrentPage());
	}
	

	@Override
	public boolean isImageCourte(int position) {
		// Tests the page against the current view matrix values.
		float[] mu = new float[9];
		getViewMatrix().getValues(mu);
		return isImageCourte(position, mu);
	}
	
	
	public boolean isImageCourte(int position, float[] values) {
		final DrawableItem bitmap = getBitmap(position, true);
		return isImageCourte(bitmap, values);
	}

	/**
	 * True when the page covers less than half the view along the scrolling axis after the matrix
	 * scale; an unknown size gives false. In a 1920-high view with vertical scrolling a page 900
	 * px high on screen counts, one of 1000 does not.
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

	@Override
	public void fireImageLoaded(int index) {
		// The fire methods forward to the listeners set on the view, so a listener must be set
		// when they run.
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
		// A new thumbnail only changes what is drawn through the loading bar, so the view is
		// redrawn only when the bar is enabled.
		if (ProgressBarSize.NONE != progressBarSize) {
			postInvalidate();
		}
	}

	@Override
	public void onAllMiniLoaded() {
		// One library refresh per cycle: it runs only when libraryRefreshed goes from false to
		// true, and the refresh task's callback sets it back to false; with auto-refresh off the
		// flag is already true.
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
		// A resize ends any gesture and zoom. The first layout, with old size 0, rebuilds the
		// matrix from the scale; later resizes rescale the existing matrix.
		super.onSizeChanged(w, h, oldw, oldh);
		fingerMode = FINGER_MODE.NONE;
		setInZoom(false);
		if (oldw != 0 && oldh != 0) {
			rescaleOnSizeChanged(w, h, oldw, oldh);
		} else {
			setScale(getScale());
		}
		invalidate();
	}

	/**
	 * Pre-scales the matrix by the ratio of old to new bitmap scale. With rotation 0, going from
	 * 1080x1920 (1.778) to 1080x1440 (1.333) multiplies the matrix by 1.333.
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

	/**
	 * Moves one page. setCurrentPage saves the new index and reports whether it exists; on success
	 * the page one range away on the side left behind is purged with its task, the page one range
	 * ahead queued, pageIndex updated and the matrix reset. At either end a one-shot event fires
	 * instead: NEXT past the end raises the last-page event for NORMAL reading and the first-page
	 * event otherwise, PREVIOUS the reverse.
	 */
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
					// If the new page starts below the middle of the view and checkIndex points
					// elsewhere, step back once more so the page that fills the view becomes
					// current.
					if (startsAfterHalfView() && checkIndex(pageIndex, 0)) {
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
						setCurrentPage(previousIndex, true);
					}
					setScale(currentScale);
					invalidate();
					onPageChanged();
				} else {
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
	 * True when the current page starts past the middle of the view, as in the boundary rule.
	 */
	private boolean startsAfterHalfView() {
		// Compares the matrix translation on the scrolling axis with half the view: a translation
		// of 1000 in a 1920-high vertical view is past 960, so true.
		float[] values = new float[9];
		getViewMatrix().getValues(values);
		boolean vertical = getScrollingOrientation() == ScrollingOrientation.VERTICAL;
		long begin = (long) (vertical ? values[Matrix.MTRANS_Y] : values[Matrix.MTRANS_X]);
		return begin > (vertical ? getViewHeight() : getViewWidth()) / 2f;
	}

	/**
	 * Finds which page straddles the middle of the view, shifted by delta: if page tempIndex
	 * starts below the middle the previous page is meant, if it ends above it the next one, and
	 * the result says whether that differs from pageIndex. View 1920 high, page beginning at -2000
	 * and 1620 on screen ends at -380, above 960, so the next page is meant. A missing page gives
	 * false.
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
	 * Commits what checkIndex predicts and keeps delta relative to the new current page: going
	 * forward delta grows by the on-screen size of the page left behind, going back it shrinks by
	 * the size of the page entered. With no translation and a 1620 px page, delta -2000 becomes
	 * -380 after moving forward. The index is saved in the background and the page one range ahead
	 * queued.
	 */
	protected void updateIndex(int tempIndex, long delta) {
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
			ExecutorService localService = updateIndexInPreferenceThreadService;
			if ((localService != null) && !localService.isShutdown()) {
				localService.submit(new UpdateIndexInPreferenceTask(previousIndex));
			}

			loadPreviousPage(previousIndex);

			DrawableItem previous = getBitmap(previousIndex, true);
			// The previous page's size is subtracted unless it is the first page and small per
			// isImageCourte; then only the offsets are logged.
			if (previous != null && previous.isAvailable()
					&& (!isFirstPage(previousIndex) || !isImageCourte(previousIndex, matrixValues))) {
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

			// The current page's size is added unless the next page is the last, already loaded
			// and small per isImageCourte; then only the offsets are logged.
			if (currentBm != null && currentBm.isAvailable()
					&& (!isLastPage(nextGoodIndex) || getBitmap(nextGoodIndex, false) == null || !isImageCourte(nextGoodIndex, matrixValues))) {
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

		// The overlays restart only on an actual page change.
		boolean changed = (pageIndex != tempIndex);

		// Saving data
		deltaBitmap = delta;
		pageIndex = tempIndex;

		if (changed) {
			onPageChanged();
		}
	}

	/**
	 * Shows the overlays again and schedules their hide. Each call stamps a new timestamp and the
	 * delayed task hides only if it still matches: changes at 0 and 500 ms with a 2000 ms timeout
	 * hide once, at 2500 ms. A timeout of 0 or less keeps them shown.
	 */
	private void onPageChanged() {
		if (!showComicsInfo) {
			showComicsInfo = true;
			postInvalidate();
		}
		if (comicsInfoTimeout > 0) {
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
	 * Saves the page to preferences and queues a statistics update, only for non-temporary reads
	 * and a valid index. The database path combines folder and archive through provider.getDbPath,
	 * or makes the file id database-relative with getDbFileId. The page is stored 1-based, and the
	 * last-page flag follows reading order: for 20 pages, index 19 in NORMAL, 0 otherwise.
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
						lastPageOrNot = tempIndex == (size - 1);
					} else {
						lastPageOrNot = tempIndex == 0;
					}
					String fixedFolder;
					// For one provider type, folders recognised by StreamDownloadLink.isFolder are
					// stored under their default-width path, the same rule getCurrentComicId
					// applies.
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

	/**
	 * removable selects the temporary archive key; a null path writes nothing.
	 */
	private void saveCompressedArchiveNameInPreference(String path, boolean removable) {
		if (path != null) {
			SharedPreferences.Editor editor = preference.edit();
			if (removable) {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, path);
			} else {
				editor.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, path);
			}
			editor.apply();
		}
	}

    @Override
    public void resetBitmapData(final boolean reseBitmapDirectory) {
        // Purge tasks
        final SynchronizedAsyncTaskArray<Void, Void, DrawableItem> oldTasks = this.tasks;
        // Pending loads are purged and the memory cache cleared first, since both were built under
        // the previous settings.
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
            // never the old bitmaps being released. A directory listed again below gets arrays
            // of its own page count.
            pages = new SynchronizedDrawableItemArray(size);
            tasks = new SynchronizedAsyncTaskArray<Void, Void, DrawableItem>(size);

            oldPages.purgeBitmaps();
            // Only when the page mode changed, which is what applyOption passes here, is the
            // folder or archive listed again.
            if (reseBitmapDirectory) {
                // Manage compressed or normal file
                ProviderEntry compressedFile = null;
                if (archiveName != null) {
                    compressedFile = provider.getFile(folder, archiveName, this);
                }
                final BitmapDirectory bitmapDirectory = bitmapPerPage.getBitmapDirectory();
                final ProviderEntry[] files;
                if (this.archiveName != null && CompressedFileManager.isSupported(compressedFile)) {
                    final String tmpCachedDirectory = cacheManager.getRootFolder();
                    files = CompressedFileManager.getFiles(compressedFile, tmpCachedDirectory);
                } else {
                    files = provider.getFiles(folder, ONLY_FILE_FILTER, this);
                }
                bitmapDirectory.reset(readingOrientation, files);
                // As in setImageFile: the pages in order, and one slot a page of this directory.
                bitmapDirectory.sort();
                pages = new SynchronizedDrawableItemArray(bitmapDirectory.getBitmapCount());
                tasks = new SynchronizedAsyncTaskArray<Void, Void, DrawableItem>(bitmapDirectory.getBitmapCount());
            }
            // Reloads as runBitmapLoadingTask does: the current page synchronously, a queued load
            // when it is missing or a thumbnail, then the pages on each side.
            final int currentPage = getCurrentPage();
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
     * destroy also drops the arrays, closes the directory and resets it with no entries; without
     * it only tasks and bitmaps are purged and the arrays keep their size.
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
                bitmapDirectory.reset(readingOrientation, null);
            }
        }
    }

    /**
     * The thumbnail executor is shut down and nulled in both cases, so the next
     * runBitmapLoadingTask or resume creates a fresh one.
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
     * Picks which libraries to refresh from the saved option; an unknown name falls back to the
     * default, and values without a case refresh nothing.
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

    /**
     * Local means libraries whose provider type is FILE.
     */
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
     * Finds the library of the open comic; temporary reads refresh nothing. Non-hierarchical
     * providers look it up by file id, hierarchical ones by folder plus archive name.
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

    /**
     * Queued on the library executor; its completion callback sets libraryRefreshed back to false
     * so a later onAllMiniLoaded may refresh again. With no live executor the refresh is skipped.
     */
    private void refreshLibrary(long libraryId) {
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
     * Applies to the shared cache manager and persists; returns 0.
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
     * Empties the shared disk cache and puts its size limit back to the value it had before
     * cleaning.
     */
    public static final void clearCache() {
        final long oldSize = cacheManager.getCacheSize();
        cacheManager.clean();
        cacheManager.setCacheSize(oldSize);
    }

    /**
     * Returns 1 on a change, so applyOption reopens the file with the new thumbnails.
     */
    @Override
    public int setThumbNailType(final ThumbNailType type) {
        if (thumbnailType != type && type != null) {
            this.thumbnailType = type;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, type.name());
            edition.apply();
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 so the file is reopened in the new page order.
     */
    @Override
    public int setReadingOrientation(final ReadingOrientation newReadingOrientation) {
        if (readingOrientation != newReadingOrientation && newReadingOrientation != null) {
            this.readingOrientation = newReadingOrientation;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_READING_ORIENTATION, this.readingOrientation.name());
            edition.apply();
            return 1;
        }
        return 0;
    }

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

    public int setTapToNextPrevious(final boolean newTapToNextPrevious) {
        if (this.tapToNextPrevious != newTapToNextPrevious) {
            this.tapToNextPrevious = newTapToNextPrevious;
            Editor edition = this.preference.edit();
            edition.putBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, this.tapToNextPrevious);
            edition.apply();
        }
        return 0;
    }

    /**
     * Requires autoScroller, which the constructor always creates.
     */
    public AutoScrollSpeed getAutoScrollSpeed() {
        return autoScroller.getAutoScrollSpeed();
    }

    /**
     * A running scroll is stopped before its speed changes.
     */
    @Override
    public int setAutoScrollSpeed(final AutoScrollSpeed autoScrollSpeed) {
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

    @Override
    public int setAnimatedScrollSpeed(final AnimatedScrollSpeed animatedScrollSpeed) {
        AnimatedScrollerAction animatedScroller = this.animatedScroller;
        if (animatedScrollSpeed != null && getAnimatedScrollSpeed() != animatedScrollSpeed) {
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

    public AnimatedScrollSpeed getAnimatedScrollSpeed() {
        AnimatedScrollerAction animatedScroller = this.animatedScroller;
        if (animatedScroller != null) {
            return animatedScroller.getAnimatedScrollSpeed();
        }
        return AnimatedScrollSpeed.DEFAULT;
    }

    /**
     * Returns 2 because pages decoded for the old fitting must be rebuilt.
     */
    @Override
    public int setFittingType(final FittingType newFittingType) {
        if (this.fittingType != newFittingType && newFittingType != null) {
            this.fittingType = newFittingType;
            Editor edition = this.preference.edit();
            edition.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, this.fittingType.name());
            edition.apply();
            return 2;
        }
        return 0;
    }

    /**
     * Same pattern as setFittingType: persist a real change and return 2 for a bitmap rebuild;
     * rotation, range and border setters below follow it too.
     */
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

    /**
     * Only affects drawing, so it returns 0.
     */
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

	
	
	/**
	 * @see android.view.View#setKeepScreenOn(boolean)
	 */
	@Override
	public void setKeepScreenOn(final boolean keepScreenOn) {
		super.setKeepScreenOn(keepScreenOn);
	}
	
	

	/**
	 * A colour filter gets a fresh Paint; without one the shared static paint is used. Either way
	 * its filtering flag follows activeFilter, and the layout listener triggers a redraw.
	 */
	@Override
	public void updatePaint(final boolean addFilter, final float hue, final float saturation, final float brightness) {
		if (addFilter) {
			final ColorMatrixColorFilter colorMatrix = getColorMatrix(hue, saturation, brightness);
			paint = new Paint();
			paint.setColorFilter(colorMatrix);
		} else {
			paint = FILTERED_BITMAP_PAINT;
		}
		paint.setFilterBitmap(activeFilter);
		fireLayoutChanged();
	}

	@Override
	public int setActiveFilter(final boolean activFilter) {
		// Returns 2 only when the paint's flag actually changes.
		activeFilter = activFilter;
		if (activFilter != paint.isFilterBitmap()) {
			paint.setFilterBitmap(activeFilter);
			return 2;
		}		
		
		return 0;
	}

	@Override
	public int setBitmapPerPage(final BitmapPerPage bitmapPerPageWay) {
		int ret = 0;
		
		// Switches to another page mode, whose own directory receives the size statistic and
		// protection flag. Pages already listed are not moved; applyOption passes the change to
		// resetBitmapData so the new directory is listed. Returns 1.
		if (bitmapPerPage == bitmapPerPageWay || bitmapPerPageWay == null) {
			return 0;
		}
		
		bitmapPerPage = bitmapPerPageWay;
		bitmapPerPage.getBitmapDirectory().setBitmapSizeStat(stat);
		bitmapPerPage.getBitmapDirectory().setBitmapMemoryProtection(stat.isActive());
		
		final SharedPreferences.Editor edit = preference.edit();
		edit.putString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, bitmapPerPageWay.name());
		edit.apply();
		
		// Regenerate all pages.
		refreshPageGallery(true);
		
		ret = 1;
	
		return ret;
	}
	

	@Override
	public int setCacheLocation(final CacheLocation cacheLocationWay) {
		// Moves the disk cache: LOCAL uses the app cache dir, INTERNAL_SDCARD a module folder on
		// internal storage, EXTERNAL_SDCARD one on the external card or internal storage when none
		// is found. Nothing changes unless the folder exists and is writable, so a failed choice
		// is retried next time. When the root changes a new manager replaces the static one with
		// the old size and activation, and the old cache is cleaned on its own thread.
		if (cacheLocation != cacheLocationWay) {	
			final long oldMaxSize = cacheManager.getCacheSize();	
			
			File cacheFolder = null;
			
			switch (cacheLocationWay) {
			case LOCAL:
				cacheFolder = getContext().getCacheDir();
				break;
			case INTERNAL_SDCARD:
				final String internalFolder = CoreHelper.getInternalSdFolder(getContext());
				if (internalFolder != null) {
					cacheFolder = getFolderForModule(internalFolder);
				}
				break;
			case EXTERNAL_SDCARD:
				final String internalSDCard = CoreHelper.getInternalSdFolder(getContext());
				if (internalSDCard != null) {
					final String externalSDCard = CoreHelper.getExternalSdFolder(getContext(), internalSDCard);
					if (externalSDCard != null) {
						cacheFolder = getFolderForModule(externalSDCard);
					} else {
						// Default.
						cacheFolder = getFolderForModule(internalSDCard);
					}
				}
				break;
			default:
				break;
			}
			
			// If the cache folder can not be found, do not use it.
			if (cacheFolder != null && cacheFolder.exists() && CoreHelper.canWriteFileInFolder(cacheFolder)) {
				cacheLocation = cacheLocationWay;
				final SharedPreferences.Editor edit = preference.edit();
				edit.putString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, cacheFolder.getAbsolutePath());
				edit.apply();
				final String currentCachePath = cacheManager.getRootFolder();
				final boolean isActivated = cacheManager.isActivated();
				if (currentCachePath != null && !currentCachePath.equals(cacheFolder.getAbsolutePath())) {
					final BitmapCacheManager oldManager = cacheManager;
					cacheManager = new BitmapCacheManager(cacheFolder, oldMaxSize, isActivated);
					final CustomThread t = new CustomThread() {
						@Override
						public void run() {
							// Clear old cache.
							oldManager.clean();			
						}
					};
					t.start();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Creates the module folder with a cache folder and a .nomedia file under folderName, and
	 * returns the cache folder only if a file can be written there; otherwise null.
	 */
	public static File getFolderForModule(final String folderName) {
		if (folderName != null) {
			final File f = new File(folderName, "ChallengerComicsViewer");
			if (!f.exists()) {
				f.mkdirs();
			}
			if (f.exists()) {
				final File cacheFile = new File(f, "cache");
				if (!cacheFile.exists()) {
					cacheFile.mkdirs();
				}
				
				if (cacheFile.exists()) {
					// Create no media file to prevent android scan.
					final File noMedia = new File(cacheFile, ".nomedia");
					if (!noMedia.exists()) {
						try {
							noMedia.createNewFile();
						} catch (IOException e) {
							LOG.warn("Unable to create .nomedia file.", e);
						}
					}
					
					if (CoreHelper.canWriteFileInFolder(cacheFile)) {
						return cacheFile;
					}
				}
			}			
		}
		return null;
	}
	
	@Override
	public int setBitmapMemoryProtection(final boolean protectionEnabled) {
		// Returns 1 on a change.
		if (protectionEnabled != stat.isActive()) {
			stat.setActive(protectionEnabled);
			getBitmapPerPage().getBitmapDirectory().setBitmapMemoryProtection(protectionEnabled);
			return 1;
		}
		return 0;
	}
	
	
	
	@Override
	public void clear() {
		if (collectionGallery != null) {
			collectionGallery.destroyDrawingCache();
		}
		if (collectionGalleryAdapter != null) {
			collectionGalleryAdapter.notifyDataSetInvalidated();
			collectionGalleryAdapter.clear();
		}
		
		if (comicGallery != null) {
			comicGallery.destroyDrawingCache();
		}
		if (comicGalleryAdapter != null) {
			comicGalleryAdapter.notifyDataSetInvalidated();
			comicGalleryAdapter.clear();
		}
		
		if (pageGallery != null) {
			pageGallery.destroyDrawingCache();
		}
		if (pageGalleryAdapter != null) {
			pageGalleryAdapter.notifyDataSetInvalidated();
			pageGalleryAdapter.clear();
		}
	}
	
	
	@Override
	public void stopAll() {
		// Final teardown: stops animation and scrollers, closes the database, shuts down the
		// library, gallery, index, bitmap and database executors, stops the statistic and disk
		// cache, frees pages and thumbnails and clears the memory cache. resume can recreate
		// executors, but dbHelper stays null.
		stopAnimation();
		
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while closing db helper.", t);
			}
			dbHelper = null;
		}
		
		// Remove scheduled actions.
		if (autoScroller != null) {
			autoScroller.stop();
		}
		if (animatedScroller != null) {
			animatedScroller.stop();
		}
			
		if (libraryRefreshExecutor != null) {
			libraryRefreshExecutor.shutdownNow();
		}		
			
		if (galleryRefreshExecutor != null) {
			galleryRefreshExecutor.shutdownNow();
		}
		
		if (updateIndexInPreferenceThreadService != null) {
			updateIndexInPreferenceThreadService.shutdownNow();
		}
		
		if (bitmapExecutor != null) {
			bitmapExecutor.shutdownNow();
		}
		
		if (dbThreadService != null) {
			dbThreadService.shutdownNow();
		}
		
		if (stat != null) {
			stat.stop();
		}
		
		if (cacheManager != null) {
			cacheManager.stop();
		}
		
		freeAllBitmap(true);
		
		freeAllMiniBitmap(true);

		ImageCache.getInstance().clearCache();
	}
	
	
		


	@Override
	public long getNextIssueId(final long libId, final String collectionId) {
		if (dbHelper != null) {
			return dbHelper.getNextComic(libId);
		}
		return -1;
	}

	@Override
	public long getPreviousIssueId(final long libId, final String collectionId) {
		if (dbHelper != null) {
			return dbHelper.getPreviousComic(libId);
		}
		return -1;
	}

	
	@Override
	public long getCurrentComicId() {
		// Looks up the open comic in the database. Non-hierarchical providers use the archive
		// name, or the folder if none, turned into its default-width path for stream-download
		// folders; hierarchical ones use folder plus separator plus archive, so /books and a.cbz
		// give /books/a.cbz. -1 when nothing is open, nothing matches or the database is closed.
		long comicId = -1;
		
		if (provider != null && !provider.isHierarchical()) {
			String path = archiveName != null ? archiveName : folder;
			if (path != null) {				
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				if (Provider.Type.UBOOQUITY.name().equals(providerUsed) && StreamDownloadLink.isFolder(path)) {
					// Get the default file entry folder.
					path = StreamDownloadLink.getDefaultWidthPath(path);
				}				
				Comic c = null;
				if (dbHelper != null) {
					c = dbHelper.findComic(path, providerUsed);
				}
				if (c != null) {
					comicId = c.getComicId();
				}
			}
		} else {			
			if (folder != null) {
				String fullpath = folder;
				// Append path.
				if (archiveName != null) {
					if (!folder.endsWith(File.separator)) {
						fullpath += File.separator;
					}
					fullpath += archiveName;
				}				
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				Comic c = null;
				if (dbHelper != null) {
					c = dbHelper.findComic(fullpath, providerUsed);
				}				
				
				if (c != null) {
					comicId = c.getComicId();
				}
			}
		}	

		return comicId;
	}
	
	@Override
	public long getCurrentCollectionId() {
		// Same path rules as getCurrentComicId; the non-hierarchical branch takes the first
		// collection id, a null entry giving -1, and the hierarchical branch the first non-null
		// id.
		long collectionId = -1;
		
		if (provider != null && !provider.isHierarchical()) {
			String path = archiveName != null ? archiveName : folder;
			if (path != null) {
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				if (Provider.Type.UBOOQUITY.name().equals(providerUsed) && StreamDownloadLink.isFolder(path)) {
					// Get the default file entry folder.
					path = StreamDownloadLink.getDefaultWidthPath(path);
				}				
				Collection c = null;
				if (dbHelper != null) {
					c = dbHelper.getCollectionFromComicPath(path, providerUsed);
				}				
				if (c != null) {
					final List<Long> idsCollection = c.getCollectionIds();
					if (idsCollection != null) {
						// Get the first one.
						if (idsCollection.size() > 0) {
							final Long l = idsCollection.get(0);
							collectionId = l != null ? l : -1;
						}
					}
				}
			}
		} else {			
			if (folder != null) {
				String fullPath = folder;
				// Append path.
				if (archiveName != null) {
					if (!folder.endsWith(File.separator)) {
						fullPath += File.separator;
					}
					fullPath += archiveName;
				}
				final String providerUsed = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
				Collection c = null;
				if (dbHelper != null) {
					c = dbHelper.getCollectionFromComicPath(fullPath, providerUsed);
				}
				if (c != null) {
					final List<Long> idsCollection = c.getCollectionIds();
					if (idsCollection != null && idsCollection.size() > 0) {
						for (final Long entry : idsCollection) {
							collectionId = entry != null ? entry : (long) -1;
							if (collectionId != -1) {
								break;
							}
						}
					}
				}
			}
		}		

		return collectionId;
	}


	@Override
	public void libraryChanged(final EventType changeType, final long libraryId) {
		// Library events refresh the collection gallery, throttled to one a second, and the comic
		// gallery only when it shows that library.
		refreshCollectionGallery(false);
		
		if (libraryId == comicGalleryAdapter.getCurrentLibraryId()) {
			refreshComicGallery(false);
		}				
	}


	@Override
	public void collectionChanged(final EventType changeType, final long libraryId, final long collectionId) {
		refreshCollectionGallery(false);
		final List<Long> collectionIds = comicGalleryAdapter.getCurrentCollectionIds();
		// Is it for the currently shown comic library ?
		if (collectionIds != null && collectionIds.contains(collectionId)) {
			refreshComicGallery(false);
		}
	}

	@Override
	public void comicChanged(final EventType changeType, final long libraryId, final long collectionId, final long comicId) {
		// Is it for the currently shown comic library ?
		final List<Long> collectionIds = comicGalleryAdapter.getCurrentCollectionIds();
		// Update events are ignored; any other event on a collection the comic gallery shows
		// refreshes it.
		if (changeType != EventType.UPDATE && collectionIds != null && collectionIds.contains(collectionId)) {
			refreshComicGallery(false);
		}
	}
	


	/**
	 * Refresh the galleries.
	 */
	private void refreshGalleries() {
		// Points the comic gallery at the open comic's path and forces a refresh. Non-hierarchical
		// providers take the path from the database record; others build folder plus archive from
		// preferences, and temporary reads leave the adapter unchanged.
		if (provider != null && !provider.isHierarchical()) {
			// Browse the detail of the comic.
			final long currentId = getCurrentComicId();
			
			if (currentId != -1 && dbHelper != null) {				
				final Comic c = dbHelper.findComic(currentId);
				if (c != null) {
					final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
					comicGalleryAdapter.refresh(c.getPath(), provider);
				} 
			}
		} else {
			// Only when no temporary file is open.
			final String shortcut = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
			
			
			if (shortcut == null) {
				String comicPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
				final String archiveFileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
				if (archiveFileName != null && comicPath != null) {
					comicPath = comicPath + (comicPath.endsWith(File.separator) ? "" : File.separator) + archiveFileName;
				}
				final String provider = preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
	
				if (comicPath != null) {
					
					comicGalleryAdapter.refresh(comicPath, provider);					
				}
			}
		}
		refreshComicGallery(true);
	}	


	
	
	
	
	
	/**
	 * Refresh all Actions.
	 */
	@Override
	public void refreshActions() {
		// Register actions.
		ActionRepository.addAction(new AutoScrollerAction(this, 0, autoScroller.getAutoScrollSpeed().getSpeedInPxlPerSec(), AutoScrollerAction.Way.DOWN, true));
		// Auto-scroll actions are registered for both directions, then previous and next page and
		// zoom, after which the long and double press options are bound again so they wrap the
		// registered actions. autoScroller must exist because its speed is read.
		ActionRepository.addAction(new AutoScrollerAction(this, 0, autoScroller.getAutoScrollSpeed().getSpeedInPxlPerSec(), AutoScrollerAction.Way.UP, true));
		
		ActionRepository.addAction(new NextPreviousPageAction(this, 0, ViewConfiguration.getDoubleTapTimeout(), null, Switch.PREVIOUS , true));
		ActionRepository.addAction(new NextPreviousPageAction(this, 0, ViewConfiguration.getDoubleTapTimeout(), null, Switch.NEXT , true));
		ActionRepository.addAction(new ZoomAction(this));
		
		
		setLongPressAction(longPressActionOption);
		setDoublePressAction(doublePressActionOption);
	}

	
	@Override
	public int setDoublePressAction(final ComicDoublePressAction newDoublePressAction) {
		// AUTO_SCROLL binds the view's own scroller directly; other ids are wrapped so they fire
		// on a double tap. An id missing from the repository keeps the previous action while the
		// option still records the new choice.
		if (newDoublePressAction != null) {
			final Action.ID actionId = newDoublePressAction.getId();
			
			if (actionId == Action.ID.AUTO_SCROLL_ACTION) {
				doublePressAction = autoScroller;
			} else {			
				final Action a = ActionRepository.getAction(actionId);
				if (a != null) {
					doublePressAction = new DoublePressActionWrapper(this, a, CoreHelper.getTapTimeout(), ViewConfiguration.getDoubleTapTimeout());
				}
			}
			doublePressActionOption = newDoublePressAction;			
		}
		return 0;
	}
	
	@Override
	public int setLongPressAction(final ComicLongPressAction newLongPressAction) {
		// Same binding rules, with a long-press wrapper using the long-press timeout.
		if (newLongPressAction != null) {
			final Action.ID  actionId = newLongPressAction.getId();
			
			if (actionId == Action.ID.AUTO_SCROLL_ACTION) {
				longPressAction = autoScroller;
			} else {			
				final Action a = ActionRepository.getAction(actionId);
				if (a != null) {
					longPressAction = new LongPressActionWrapper(this, a, CoreHelper.getLongPressTimeout());
				}
			}
			longPressActionOption = newLongPressAction;			
		}
		return 0;
	}
	
	@Override
	public int setBackKeyAction(final ComicBackKeyAction newBackKeyAction) {
		// The back key uses the repository action without a wrapper, which is null when the id is
		// not registered.
		if (newBackKeyAction != null) {
			final Action.ID actionId = newBackKeyAction.getId();
			
			backKeyAction = ActionRepository.getAction(actionId);
			backKeyActionOption = newBackKeyAction;			
		}
		return 0;
	}

	@Override
	public void toggleZoom(final PointF offset, final float screenScale) {
		// Double-tap zoom. After setScale the matrix scale equals 1/getBitmapScale, so a scale
		// within 0.05 of that means not zoomed, and the view zooms by screenScale at the touched
		// point. Otherwise it zooms by ref/current back to it: ref 0.5625 and current 1.125 give
		// 0.5. The point is first corrected for page centring by translatePoint.
		final float[] arr = new float[9];
		getViewMatrix().getValues(arr);
		// Special trick to know real zoom scale.
		final float ref = (1.0F) / getBitmapScale();
		final PointF point = translatePoint(offset);
		if (CoreHelper.inRange(arr[0], ref, 0.05)) {
			oldDist = 1F;
			zoom(screenScale, point, point);
		} else {
			oldDist = 1F;
			zoom((ref)/arr[0], point, point);
		}
	}

	@Override
	public void loadPreferenceInMainThreadBefore(final SharedPreferences preferences, final boolean isOrientationChanged, final WindowManager windowManager) {
		// Restores screen-on and the colour filter. The fallbacks are each parameter's default
		// divided by its step and truncated. The values reach updatePaint as contrast, brightness
		// and gamma, which getColorMatrix uses as channel scale, offset and saturation.
		setKeepScreenOn(preferences.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive()));
		float contrast = preferences.getFloat(ChallengerViewer.PROPERTY_CONTRAST,
				(int) (ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep()));
		float brightness = preferences.getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS,
				(int) (ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep()));
		float gamma = preferences.getFloat(ChallengerViewer.PROPERTY_GAMMA,
				(int) (ColorParam.GAMMA.getDefault() / ColorParam.GAMMA.getStep()));
		updatePaint(preferences.getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false),
				contrast, brightness, gamma);
	}
	
	/**
	 * Removes the saved book index and position and their .backup copies; setImageFile calls it
	 * before opening any file.
	 */
	public static void cleanBookPositionPreference(final SharedPreferences preferences) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX + ".backup");
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION + ".backup");
		editor.apply();
	}

	@Override
	public void loadPreference(final SharedPreferences preferences, final boolean isConfigurationChanged, final boolean isColdStart, final WindowManager windowManager) {
		// Applies every saved option through its setter, parsing enum names with a fallback to the
		// default. This first option is read from the view's own preferences, the rest from the
		// argument. The decode configuration set here is global and part of the disk cache key.
		final String bitmapMemoryOptimization = preference.getString(
				ChallengerViewer.PROPERTY_BITMAP_MEMORY_OPTIMIZATION, BitmapMemoryOptimization.DEFAULT.name());
		BitmapMemoryOptimization bitmapMemoryOptimizationResult;
		try {
			bitmapMemoryOptimizationResult = BitmapMemoryOptimization.valueOf(bitmapMemoryOptimization);
		} catch (Exception e) {
			bitmapMemoryOptimizationResult = BitmapMemoryOptimization.DEFAULT;
		}
		BitmapDecoderHelper.bitmapConfig = bitmapMemoryOptimizationResult.getBitmapConfig();
		setScale(preferences.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale()));
		setDoubleTapZoomScale(preferences.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, DoubleTapZoomScale.DEFAULT.getScale()));
		final String thumbNailType = preferences.getString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, ThumbNailType.DEFAULT.name());
		ThumbNailType thumbNailTypeResult;
		try {
			thumbNailTypeResult = ThumbNailType.valueOf(thumbNailType);
		} catch (Exception e) {
			thumbNailTypeResult = ThumbNailType.DEFAULT;
		}
		setThumbNailType(thumbNailTypeResult);
		final String scrollingOrientation = preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.DEFAULT.name());
		ScrollingOrientation scrollingOrientationResult;
		try {
			scrollingOrientationResult = ScrollingOrientation.valueOf(scrollingOrientation);
		} catch (Exception e) {
			scrollingOrientationResult = ScrollingOrientation.DEFAULT;
		}
		setScrollingOrientation(scrollingOrientationResult);
		final String readingOrientationString = preferences.getString(ChallengerViewer.PROPERTY_READING_ORIENTATION, ReadingOrientation.DEFAULT.name());
		ReadingOrientation readingOrientationResult;
		try {
			readingOrientationResult = ReadingOrientation.valueOf(readingOrientationString);
		} catch (Exception e) {
			readingOrientationResult = ReadingOrientation.DEFAULT;
		}
		setReadingOrientation(readingOrientationResult);
		final String fittingTypeString = preferences.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.DEFAULT.name());
		FittingType fittingTypeResult;
		try {
			fittingTypeResult = FittingType.valueOf(fittingTypeString);
		} catch (Exception e) {
			fittingTypeResult = FittingType.DEFAULT;
		}
		setFittingType(fittingTypeResult);
		final String borderTypeString = preferences.getString(ChallengerViewer.PROPERTY_BORDER_TYPE, Border.DEFAULT.name());
		Border borderResult;
		try {
			borderResult = Border.valueOf(borderTypeString);
		} catch (Exception e) {
			borderResult = Border.DEFAULT;
		}
		setBorder(borderResult);
		final String pageNumberTypeString = preferences.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, ComicsInfoFormat.DEFAULT.name());
		ComicsInfoFormat pageNumberResult;
		try {
			pageNumberResult = ComicsInfoFormat.valueOf(pageNumberTypeString);
		} catch (Exception e) {
			pageNumberResult = ComicsInfoFormat.DEFAULT;
		}
		setPageNumber(pageNumberResult);
		setPageNumberTimeout(preferences.getLong(ChallengerViewer.PROPERTY_PAGE_NUMBER_TIMEOUT, ComicsInfoTimeout.DEFAULT.getTimeout()));
		final String pageNumberPosition = preferences.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, PageNumberPosition.DEFAULT.name());
		PageNumberPosition pageNumberPositionResult;
		try {
			pageNumberPositionResult = PageNumberPosition.valueOf(pageNumberPosition);
		} catch (Exception e) {
			pageNumberPositionResult = PageNumberPosition.DEFAULT;
		}
		setPageNumberPosition(pageNumberPositionResult);
		setToggleNavigationBar(preferences.getBoolean(ChallengerViewer.PROPERTY_NAVIGATION_BAR_MODE, ToggleNavigationBar.DEFAULT.isHidden()));

		final String titleComicsPositionString = preferences.getString(ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, ComicsTitlePosition.DEFAULT.name());
		ComicsTitlePosition comicsTitlePositionResult;
		try {
			comicsTitlePositionResult = ComicsTitlePosition.valueOf(titleComicsPositionString);
		} catch (Exception e) {
			comicsTitlePositionResult = ComicsTitlePosition.DEFAULT;
		}
		setComicsTitlePosition(comicsTitlePositionResult);
		setComicsTitleOnFirstPageOnly(preferences.getBoolean(ChallengerViewer.PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY, TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage()));

		final String rotateDoublePage = preferences.getString(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, RotateDoublePages.DEFAULT.name());
		RotateDoublePages rotateDoublePagesResult;
		try {
			rotateDoublePagesResult = RotateDoublePages.valueOf(rotateDoublePage);
		} catch (Exception e) {
			rotateDoublePagesResult = RotateDoublePages.DEFAULT;
		}
		setRotateDoublePages(rotateDoublePagesResult);
		final String borderCroppingString = preferences.getString(ChallengerViewer.PROPERTY_BORDER_CROPPING, BorderCropping.DEFAULT.name());
		BorderCropping borderCroppingResult;
		try {
			borderCroppingResult = BorderCropping.valueOf(borderCroppingString);
		} catch (Exception e) {
			borderCroppingResult = BorderCropping.DEFAULT;
		}
		setBorderCropping(borderCroppingResult);
		final String highResolutionRangeString = preferences.getString(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, HighResolutionBitmapRange.DEFAULT.name());
		HighResolutionBitmapRange highResolutionRangeResult;
		try {
			highResolutionRangeResult = HighResolutionBitmapRange.valueOf(highResolutionRangeString);
		} catch (Exception e) {
			highResolutionRangeResult = HighResolutionBitmapRange.DEFAULT;
		}
		setHighResolutionBitmapRange(highResolutionRangeResult);

		final String velocityString = preferences.getString(ChallengerViewer.PROPERTY_VELOCITY_TYPE, Velocity.DEFAULT.name());
		Velocity velocityResult;
		try {
			velocityResult = Velocity.valueOf(velocityString);
		} catch (Exception e) {
			velocityResult = Velocity.DEFAULT;
		}
		setVelocity(velocityResult);
		setSwipe(preferences.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn()));
		// The swipe threshold falls back to the platform's scaled minimum fling velocity when none
		// is saved.
		setSwipeVelocityMin(preferences.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()));
		setTapToNextPrevious(preferences.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn()));
		// 250 is the fallback speed value, the same one the constructor gives the auto scroller.
		setAutoScrollSpeed(AutoScrollSpeed.get(preferences.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250L)));
		setAnimatedScrollSpeed(AnimatedScrollSpeed.get(preferences.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec())));
		setActiveFilter(preferences.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, BitmapFilter.DEFAULT.isActive()));
		setAggressiveCache(preferences.getBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, AggressiveCache.DEFAULT.isActive()));
		final String bitmapPerPage = preferences.getString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.DEFAULT.name());
		BitmapPerPage bitmapPerPageResult;
		try {
			bitmapPerPageResult = BitmapPerPage.valueOf(bitmapPerPage);
		} catch (Exception e) {
			bitmapPerPageResult = BitmapPerPage.DEFAULT;
		}
		setBitmapPerPage(bitmapPerPageResult);
		final String longPressString = preferences.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, ComicLongPressAction.DEFAULT.name());
		ComicLongPressAction longPressResult;
		try {
			longPressResult = ComicLongPressAction.valueOf(longPressString);
		} catch (Exception e) {
			longPressResult = ComicLongPressAction.DEFAULT;
		}
		setLongPressAction(longPressResult);
		final String doublePressString = preferences.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, ComicDoublePressAction.DEFAULT.name());
		ComicDoublePressAction doublePressResult;
		try {
			doublePressResult = ComicDoublePressAction.valueOf(doublePressString);
		} catch (Exception e) {
			doublePressResult = ComicDoublePressAction.DEFAULT;
		}
		setDoublePressAction(doublePressResult);
		final String volumeButtonString = preferences.getString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, VolumeButtonAction.DEFAULT.name());
		VolumeButtonAction volumeButtonResult;
		try {
			volumeButtonResult = VolumeButtonAction.valueOf(volumeButtonString);
		} catch (Exception e) {
			volumeButtonResult = VolumeButtonAction.DEFAULT;
		}
		setVolumeButtonAction(volumeButtonResult);
		final String backKeyString = preferences.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, ComicBackKeyAction.DEFAULT.name());
		ComicBackKeyAction backKeyResult;
		try {
			backKeyResult = ComicBackKeyAction.valueOf(backKeyString);
		} catch (Exception e) {
			backKeyResult = ComicBackKeyAction.DEFAULT;
		}
		setBackKeyAction(backKeyResult);
		final String scrollStep = preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_STEP, ScrollStep.DEFAULT.name());
		ScrollStep scrollingStepResult;
		try {
			scrollingStepResult = ScrollStep.valueOf(scrollStep);
		} catch (Exception e) {
			scrollingStepResult = ScrollStep.DEFAULT;
		}
		setScrollStep(scrollingStepResult);
		final String scaleFilter = preferences.getString(ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.DEFAULT.name());
		ScaleFilter scaleFilterResult;
		try {
			scaleFilterResult = ScaleFilter.valueOf(scaleFilter);
		} catch (Exception e) {
			scaleFilterResult = ScaleFilter.DEFAULT;
		}
		setScaleFilter(scaleFilterResult);
		final String upscaleSmallImage = preferences.getString(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name());
		UpscaleSmallImage upscaleSmallImageResult;
		try {
			upscaleSmallImageResult = UpscaleSmallImage.valueOf(upscaleSmallImage);
		} catch (Exception e) {
			upscaleSmallImageResult = UpscaleSmallImage.DEFAULT;
		}
		setUpscaleSmallImage(upscaleSmallImageResult);
		final String progressBarSize = preferences.getString(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, ProgressBarSize.DEFAULT.name());
		ProgressBarSize progressBarSizeResult;
		try {
			progressBarSizeResult = ProgressBarSize.valueOf(progressBarSize);
		} catch (Exception e) {
			progressBarSizeResult = ProgressBarSize.DEFAULT;
		}
		setProgressBarSize(progressBarSizeResult);
		final String cacheLocation = preferences.getString(ChallengerViewer.PROPERTY_CACHE_LOCATION, CacheLocation.DEFAULT.name());
		CacheLocation cacheLocationResult;
		try {
			cacheLocationResult = CacheLocation.valueOf(cacheLocation);
		} catch (Exception e) {
			cacheLocationResult = CacheLocation.DEFAULT;
		}
		setCacheLocation(cacheLocationResult);
		final String libraryAutoRefresh = preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, LibraryAutoRefresh.DEFAULT.name());
		LibraryAutoRefresh libraryAutoRefreshResult;
		try {
			libraryAutoRefreshResult = LibraryAutoRefresh.valueOf(libraryAutoRefresh);
		} catch (Exception e) {
			libraryAutoRefreshResult = LibraryAutoRefresh.DEFAULT;
		}
		// NEVER turns the library auto-refresh off; any other choice leaves libraryRefreshed as it
		// is.
		setLibraryAutoRefresh(libraryAutoRefreshResult != LibraryAutoRefresh.NEVER);
		// On a cold start the saved file is reopened. Temporary provider, folder and archive keys
		// take precedence, and a saved temporary page file marks the read as temporary.
		if (isColdStart) {
			// Temporary values take precedence over the saved ones
			String savedProvider = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
			final String providerTypeString = savedProvider != null ? savedProvider
					: preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.DEFAULT.name());
			Provider.Type type;
			try {
				type = Provider.Type.valueOf(providerTypeString);
			} catch (Exception e) {
				type = Provider.Type.DEFAULT;
			}
			final Provider provider = ProviderFactory.getProvider(type);
			PropertyProvider propertyValue = PropertyProviderFactory.getProvider(preferences);
			provider.init(getContext(), propertyValue);
			String filePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
			String fileName = filePath != null ? filePath : preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
			String archiveFileName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME,
					null);
			if (archiveFileName == null) {
				archiveFileName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME,
						null);
			}
			boolean isTemp = false;
			if (fileName != null) {
				ProviderEntry folder = provider.getFile(fileName, getView());
				if (folder != null && folder.isFolder()) {
					String currentFile = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
					isTemp = true;
					if (currentFile == null) {
						currentFile = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
						isTemp = false;
					}
					// With an archive saved, the archive entry is opened at the saved page file;
					// otherwise the page file itself must exist in the folder.
					if (currentFile != null) {
						if (archiveFileName != null) {
							final ProviderEntry archiveFile = provider.getFile(fileName, archiveFileName, getView());
							if (archiveFile != null && archiveFile.isFile()) {
								setImageFile(provider, fileName, currentFile, archiveFileName, archiveFile, isTemp, readingOrientationResult);
							}
						} else {
							final ProviderEntry localFile = provider.getFile(fileName, currentFile, getView());
							if (localFile != null && localFile.isFile()) {
								setImageFile(provider, fileName, currentFile, localFile, isTemp, readingOrientationResult);
							}
						}
					} else {
						// No page file saved: the archive opens at its start page.
						if (archiveFileName != null) {
							final ProviderEntry localFile = provider.getFile(fileName, archiveFileName, getView());
							if (localFile != null && localFile.isFile()) {
								setImageFile(provider, fileName, null, archiveFileName,  localFile, isTemp, readingOrientationResult);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setDefaultPage() {
		// Drops everything that is open, pages, thumbnails, memory cache and file identity, then
		// reports the default page to the page listener.
		stopAnimation();
		freeAllBitmap(true);
		freeAllMiniBitmap(true);
		ImageCache.getInstance().clearCache();
		provider = null;
		folder = null;
		currentFile = null;
		archiveName = null;
		fireDefaultPageEvent(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareOptionsMenu(final Menu menu) {
		// Storage service items are shown only when their helpers report them available; the
		// bookmark list only when the open comic has bookmarks, and adding a bookmark whenever a
		// comic is open.
		if (menu != null) {
			final MenuItem gdrive = menu.findItem(R.id.open_ubooquity);
			if (gdrive != null) {
				gdrive.setVisible(UbooquityProvider.ACTIVATED);
			}
			final MenuItem drive = menu.findItem(R.id.open_drive);
			if (drive != null) {
				drive.setVisible(DriveHelper.isGoogleDriveServiceAvailable((Activity) getContext()));
			}
			final MenuItem mega = menu.findItem(R.id.open_mega);
			if (mega != null) {
				mega.setVisible(MegaHelper.isMegaAvailable());
			}
			final long id = getCurrentComicId();
			final boolean hasComic = id != -1L;
			final MenuItem bookmark = menu.findItem(R.id.bookmark);
			if (bookmark != null) {
				bookmark.setVisible(hasComic && dbHelper != null && dbHelper.hasBookmark(id));
			}
			final MenuItem addBookmark = menu.findItem(R.id.add_bookmark);
			if (addBookmark != null) {
				addBookmark.setVisible(hasComic);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(final Provider provider, final ProviderEntry currentFile, final String filePath,
			final SharedPreferences preferences, final boolean readFromXML, final WindowManager windowManager) {
		// Applies paint and screen options at once, then opens the file after
		// CoreHelper.preloadFile has prepared it. Scale and orientation are captured before
		// loadPreference and put back afterwards. With a filePath the entry opens as an archive
		// starting at that page file, otherwise as a page file in its parent folder.
		final String parent = currentFile.getParent();
		loadPreferenceInMainThreadBefore(preferences, readFromXML, windowManager);
		CoreHelper.preloadFile((Activity) getContext(), this, currentFile, () -> {
			stopAnimation();
			final float scale = getScale();
			final int orientation = getOrientation();
			loadPreference(preferences, readFromXML, true, windowManager);
			setScale(scale); // loadPrefference reset the scale
			updateOrientation(orientation); // loadPrefference reset the orientation to
			// vertical
			final ReadingOrientation ro = getReadingOrientation();
			// Retrieve the current page for this file
			if (filePath != null) {
				setImageFile(provider, parent, filePath, currentFile.getId(),
						currentFile, false, ro);
			} else {
				setImageFile(provider, parent, currentFile.getId(), currentFile, false, ro);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareHideGallery() {
		// Lets the overlays draw again once the gallery is gone.
		isGalleryDisplayed = false;
		postInvalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareShowGallery() {
		// Syncs the three galleries with the open comic and page before the overview shows, and
		// hides the overlays meanwhile.
		updateSelectedItemInPageGallery();
		updateSelectedItemInComicGallery();
		updateSelectedItemInCollectionGallery();
		isGalleryDisplayed = true;
		postInvalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater inflater,
			final SharedPreferences preference) {
		// Builds the colour dialog. Bars hold value*step - min: with, for instance, step 0.1 and
		// min -50 a stored 100 becomes progress 60, and (60 - 50) / 0.1 turns it back into 100.
		// Moving a bar or toggling the box previews at once; Apply saves, Restore goes back to the
		// opening values, Default resets the bars and turns the filter off, Cancel restores the
		// opening preview without saving.
		final View layout = inflater.inflate(R.layout.color_changer,
				(ViewGroup) findViewById(R.id.color_changer_layout));
		final boolean active = this.preference.getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false);

		// Values from when the dialog opened, kept for Restore and Cancel.
		final float oGamma = this.preference.getFloat(ChallengerViewer.PROPERTY_GAMMA, (int) (ColorParam.GAMMA.getDefault() / ColorParam.GAMMA.getStep())) * ColorParam.GAMMA.getStep()
				- ColorParam.GAMMA.getMin();
		final float oContrast = this.preference.getFloat(ChallengerViewer.PROPERTY_CONTRAST, (int) (ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep())) * ColorParam.CONTRAST.getStep()
				- ColorParam.CONTRAST.getMin();
		final float oBrightness = this.preference.getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, (int) (ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep())) * ColorParam.BRIGHTNESS.getStep()
				- ColorParam.BRIGHTNESS.getMin();
		final SeekBar gammaBar = layout.findViewById(R.id.gamma);
		gammaBar.setMax((ColorParam.GAMMA.getRange()));
		gammaBar.setProgress((int) oGamma);
		final TextView gammaValue = layout.findViewById(R.id.gamma_value);
		final SeekBar contrastBar = layout.findViewById(R.id.contrast);
		contrastBar.setMax((ColorParam.CONTRAST.getRange()));
		contrastBar.setProgress((int) oContrast);
		final TextView contrastValue = layout.findViewById(R.id.contrast_value);
		final SeekBar brightnessBar = layout.findViewById(R.id.brightness);
		brightnessBar.setMax((ColorParam.BRIGHTNESS.getRange()));
		brightnessBar.setProgress((int) oBrightness);
		final TextView brightnessValue = layout.findViewById(R.id.brightness_value);
		final CheckBox colorActive = layout.findViewById(R.id.color_active);
		colorActive.setOnClickListener(v -> {
			final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			gammaValue.setText(String.valueOf(gamma));
			contrastValue.setText(String.valueOf(contrast));
			brightnessValue.setText(String.valueOf(brightness));
			updatePaint(colorActive.isChecked(), contrast, brightness, gamma);
		});
		colorActive.setChecked(active);
		final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Nothing to do
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// Nothing to do
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onProgressChanged(final SeekBar v, final int progress, final boolean fromUser) {
				final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
				final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
				final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
				gammaValue.setText(String.valueOf(gamma));
				contrastValue.setText(String.valueOf(contrast));
				brightnessValue.setText(String.valueOf(brightness));
				updatePaint(colorActive.isChecked(), contrast, brightness, gamma);
			}
		};

		gammaBar.setOnSeekBarChangeListener(listener);
		contrastBar.setOnSeekBarChangeListener(listener);
		brightnessBar.setOnSeekBarChangeListener(listener);
		((Button) layout.findViewById(R.id.color_apply)).setOnClickListener(v -> {
			final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			final SharedPreferences.Editor edit = preference.edit();
			edit.putFloat(ChallengerViewer.PROPERTY_CONTRAST, contrast);
			edit.putFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, brightness);
			edit.putFloat(ChallengerViewer.PROPERTY_GAMMA, gamma);
			edit.putBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, colorActive.isChecked());
			edit.apply();
			CoreHelper.dismissDialog(activity, 6);
		});
		final Button resetButton = layout.findViewById(R.id.color_restore);
		resetButton.setOnClickListener(v -> {
			// These are the values from when the dialog opened. setProgress notifies the listener
			// when a value changes, which refreshes the preview with the box as restored first.
			colorActive.setChecked(active);
			gammaBar.setProgress((int) oGamma);
			contrastBar.setProgress((int) oContrast);
			brightnessBar.setProgress((int) oBrightness);
		});
		final Button defaultButton = layout.findViewById(R.id.color_default);
		defaultButton.setOnClickListener(v -> {

			gammaBar.setProgress(ColorParam.GAMMA.getDefault() - ColorParam.GAMMA.getMin());
			contrastBar.setProgress(ColorParam.CONTRAST.getDefault() - ColorParam.CONTRAST.getMin());
			brightnessBar.setProgress(ColorParam.BRIGHTNESS.getDefault() - ColorParam.BRIGHTNESS.getMin());
			colorActive.setChecked(false);

		});
		((Button) layout.findViewById(R.id.color_cancel)).setOnClickListener(v -> {
			final float contrast = (oContrast + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (oBrightness + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (oGamma + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			updatePaint(active, contrast, brightness, gamma);
			CoreHelper.dismissDialog(activity, 6);
		});

		final Dialog colorDialog = new Dialog(getContext());
		colorDialog.setTitle(R.string.menu_color);
		colorDialog.setContentView(layout);
		return colorDialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateConfiguration(final Configuration newConfig) {
		// A real orientation change rebuilds the matrix and reopens the file from preferences in
		// the background of a progress task, since decoded sizes depend on the screen.
		if (updateOrientation(newConfig.orientation)) {
			setScale(getScale());
			new AsyncTaskWithProgressLoop<Void, Void, Void>(getContext(), false) {

				/**
				 * {@inheritDoc}
				 */
				@Override
				protected Void doInBackground(final Void... params) {
					reloadImageFile();
					return null;
				}
			}.executeInUIThread();
		}
	}

	@Override
	public void applyOption(SharedPreferences values, boolean isFirstStartup, int menuIndex) {
		// Applies options after the settings screen. Each setter's result is ORed into menuIndex:
		// bit 1 reopens the file, bit 2 rebuilds bitmaps. flag records that the page mode changed
		// and is passed to resetBitmapData so the directory is listed again.
		int deltaBitmap = 0;
        boolean flag = false;

		resetDeltaBitmap();

		boolean keepScreenOn = values.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
 		// Posted so the window flag changes on the UI thread.
 		post(() -> setKeepScreenOn(keepScreenOn));

		String string = values.getString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, null);
		if (string != null) {
			deltaBitmap = setBitmapPerPage(BitmapPerPage.valueOf(string));
			menuIndex |= deltaBitmap;
			flag = deltaBitmap != 0;
		}

		string = values.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, null);
		if (string != null) {
			ComicLongPressAction comicLongPresssAction;
			
			try {
				comicLongPresssAction = ComicLongPressAction.valueOf(string);
			} catch (Exception e) {
				comicLongPresssAction = ComicLongPressAction.DEFAULT;
			}
			
			menuIndex |= setLongPressAction(comicLongPresssAction);
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, null);
		if (string != null) {
			menuIndex |= setDoublePressAction(ComicDoublePressAction.valueOf(string));
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, null);
		if (string != null) {
			menuIndex |= setVolumeButtonAction(VolumeButtonAction.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, null);
		if (string != null) {
			menuIndex |= setBackKeyAction(ComicBackKeyAction.valueOf(string));
		}
		
		menuIndex |= setCacheSize(values.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, getCacheSize()));

		menuIndex |= setFileCache(values.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive()));
		
		string = values.getString(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, null);
		if (string != null) {
			menuIndex |= setProgressBarSize(ProgressBarSize.valueOf(string));
		}

		menuIndex |= setScale(values.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, getScale()));
		
		string = values.getString(ChallengerViewer.PROPERTY_SCALE_FILTER, null);
		if (string != null) {
			ScaleFilter filter;
			
			try {
				filter = ScaleFilter.valueOf(string);
			} catch (Exception e) {
				filter = ScaleFilter.DEFAULT;
			}
			
			menuIndex |= setScaleFilter(filter);
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, null);
		if (string != null) {
			menuIndex |= setUpscaleSmallImage(UpscaleSmallImage.valueOf(string));
		}
		
		setDoubleTapZoomScale(values.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, getDoubleTapZoomScale()));

		string = values.getString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, null);
		if (string != null) {
			menuIndex |= setThumbNailType(ThumbNailType.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, null);
		if (string != null) {
			menuIndex |= setScrollingOrientation(ScrollingOrientation.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_READING_ORIENTATION, null);
		ReadingOrientation orientation;
		ReadingOrientation oldOrientation = getReadingOrientation();

		// A new reading orientation is not applied here; it only sets bit 1, and setImageFile
		// stores it when the file is reopened.
		if ((string != null) && (oldOrientation != (orientation = ReadingOrientation.valueOf(string)))) {
			menuIndex |= 1;
		} else {
			orientation = oldOrientation;
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, null);
		if (string != null) {
			menuIndex |= setFittingType(FittingType.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_BORDER_TYPE, null);
		if (string != null) {
			menuIndex |= setBorder(Border.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, null);

		if (string != null) {
			menuIndex |= setPageNumber(ComicsInfoFormat.valueOf(string));
		}
		
		menuIndex |= setPageNumberTimeout(values.getLong(ChallengerViewer.PROPERTY_PAGE_NUMBER_TIMEOUT, getPageNumberTimeout()));
		
		string = values.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, null);
		if (string != null) {
			menuIndex |= setPageNumberPosition(PageNumberPosition.valueOf(string));
		}

		boolean mode = values.getBoolean(ChallengerViewer.PROPERTY_NAVIGATION_BAR_MODE, ToggleNavigationBar.DEFAULT.isHidden());
		menuIndex |= setToggleNavigationBar(mode);

		string = values.getString(ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, null);
		if (string != null) {
			menuIndex |= setComicsTitlePosition(ComicsTitlePosition.valueOf(string));
		}

		menuIndex |= setComicsTitleOnFirstPageOnly(values.getBoolean(ChallengerViewer.PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY, TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage()));
		
		string = values.getString(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, null);
		if (string != null) {
			menuIndex |= setRotateDoublePages(RotateDoublePages.valueOf(string));
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_BORDER_CROPPING, null);
		if (string != null) {
			menuIndex |= setBorderCropping(BorderCropping.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, null);
		if (string != null) {
			menuIndex |= setHighResolutionBitmapRange(HighResolutionBitmapRange.valueOf(string));
		}

		string = values.getString(ChallengerViewer.PROPERTY_VELOCITY_TYPE, null);
		if (string != null) {
			menuIndex |= setVelocity(Velocity.valueOf(string));
		}

		mode = values.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn());
		setSwipe(mode);

		setSwipeVelocityMin(values.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()));

		mode = values.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
		setTapToNextPrevious(mode);
		
		AutoScrollSpeed autoScrollSpeed = AutoScrollSpeed.get(values.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250L));
		if (autoScrollSpeed != null) {
			menuIndex |= setAutoScrollSpeed(autoScrollSpeed);
		}

		AnimatedScrollSpeed animatedScrollSpeed = AnimatedScrollSpeed.get(values.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, AnimatedScrollSpeed.DEFAULT.getSpeedInPxlPerSec()));
		if (animatedScrollSpeed != null) {
			menuIndex |= setAnimatedScrollSpeed(animatedScrollSpeed);
		}

		mode = values.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, BitmapFilter.DEFAULT.isActive());
		menuIndex |= setActiveFilter(mode);

		mode = values.getBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, AggressiveCache.DEFAULT.isActive());
		menuIndex |= setAggressiveCache(mode);

		string = values.getString(ChallengerViewer.PROPERTY_SCROLLING_STEP, null);
		if (string != null) {
			menuIndex |= setScrollStep(ScrollStep.valueOf(string));
		}
		
		string = values.getString(ChallengerViewer.PROPERTY_CACHE_LOCATION, null);
		if (string != null) {
			menuIndex |= setCacheLocation(CacheLocation.valueOf(string));
		}
		
		mode = values.getBoolean(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, BitmapSizeMemoryProtection.DEFAULT.isActive());
		menuIndex |= setBitmapMemoryProtection(mode);

		String folder = values.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
		
		if (folder == null) {
			folder = values.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		}
		
		String templateFile = values.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, null);
		
		if (templateFile == null) {
			templateFile = values.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
		}

		String fileId = null;
		ProviderEntry entry;
		String providerId = null;
		Provider.Type providerType = null;

		// Reopening happens only on first startup with a saved folder. isFirstStartup is then
		// reused as the temporary flag: true when a temporary page id is stored.
		if (folder != null && isFirstStartup) {
			providerId = values.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
			
			if (providerId == null) {
				providerId = values.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
			}
			
			if (providerId == null) {
				providerId = Provider.Type.DEFAULT.name();
			}

			try {
				providerType = Provider.Type.valueOf(providerId);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}
			
			Provider provider = ProviderFactory.getProvider(providerType);
			PropertyProvider pp = PropertyProviderFactory.getProvider(values);
			provider.init(getContext(), pp);
			
			entry = provider.getFile(folder, this);
			
			if ((entry != null)
					 && entry.isFolder()) {
				// a temporary file id marks the reading as temporary
				fileId = values.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
				if (fileId == null) {
					fileId = values.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
					isFirstStartup = false;
				} else {
					isFirstStartup = true;
				}

				// A file other than the open one sets bit 1 so it is reopened.
				if (!isSameFile(provider, folder, fileId, templateFile, isFirstStartup, orientation)) {
					menuIndex |= 1;
				}
				
				final Activity context = (Activity) getContext();
				final boolean localIsFirstStartup = isFirstStartup;

				if (fileId != null) {
					ProviderEntry fileEntry = null;
					
					if (templateFile == null) {
						fileEntry = provider.getFile(folder, fileId, this);
					}

					if ((fileEntry != null)
							&& fileEntry.isFile()) {
						final String localFileId = fileId;
						final Provider localProvider = provider;
						final String localFolder = folder;
						final ProviderEntry localEntry = fileEntry;
						final int localMenuIndex = menuIndex;
						final ReadingOrientation locaReadingOrientation = orientation;
						final boolean localIsPortraitCompatible = flag;

						// After preloading: with bit 1 and a real opening the file is reloaded
						// from preferences; otherwise either bit rebuilds the bitmaps of the open
						// file.
						CoreHelper.preloadFile(context, this, fileEntry, () -> {
								if (((localMenuIndex & 1)
										== 1)
										&& setImageFile(localProvider, localFolder, localFileId, localEntry, localIsFirstStartup, locaReadingOrientation)) {

									reloadImageFile();
								} else if (((localMenuIndex & 2)
										== 2)
										|| ((localMenuIndex & 1)
										== 1)) {
									resetBitmapData(localIsPortraitCompatible);
								}
							});
					} else if (templateFile != null) {
						fileEntry = provider.getFile(folder, templateFile, this);

						
						if ((fileEntry != null)
								&& fileEntry.isFile()) {
							final String localFileId = fileId;
							final Provider localProvider = provider;
							final String localFolder = folder;
							final ProviderEntry localEntry = fileEntry;
							final int localMenuIndex = menuIndex;
							final ReadingOrientation locaReadingOrientation = orientation;
							final boolean localIsPortraitCompatible = flag;
							final String localTemplateFile = templateFile;

							// Same decision for an archive opened at the saved page file.
							CoreHelper.preloadFile(context, this, fileEntry, () -> {
									if (((localMenuIndex & 1)
											== 1)
											&& setImageFile(localProvider, localFolder, localFileId, localTemplateFile, localEntry, localIsFirstStartup, locaReadingOrientation)) {

										reloadImageFile();
									} else if (((localMenuIndex & 2)
											== 2)
											|| ((localMenuIndex & 1)
											== 1)) {
										resetBitmapData(localIsPortraitCompatible);
									}
								});
						}
					}
				} else if (templateFile != null) {
					ProviderEntry fileEntry = provider.getFile(folder, templateFile, this);
					
					if ((fileEntry != null)
							&& fileEntry.isFile()) {
						final String localTemplateFile = templateFile;
						final Provider localProvider = provider;
						final String localFolder = folder;
						final ProviderEntry localEntry = fileEntry;
						final int localMenuIndex = menuIndex;
						final ReadingOrientation locaReadingOrientation = orientation;
						final boolean localIsPortraitCompatible = flag;

						// Same decision for an archive without a saved page file.
						CoreHelper.preloadFile(context, this, fileEntry, () -> {
								if (((localMenuIndex & 1)
										== 1)
										&& setImageFile(localProvider, localFolder, null, localTemplateFile, localEntry, localIsFirstStartup, locaReadingOrientation)) {

									reloadImageFile();
								} else if (((localMenuIndex & 2)
										== 2)
										|| ((localMenuIndex & 1)
										== 1)) {
									resetBitmapData(localIsPortraitCompatible);
								}
							});
					}
				}
			}
		}
	}

	@Override
	public void pause() {
		// Stops the scrollers and swaps each executor for a fresh one before shutting the old one
		// down, so pending work is dropped and later submissions find a live executor. The
		// thumbnail executor is only shut down and nulled; resume or runBitmapLoadingTask
		// recreates it.
		if (autoScroller != null) {
			autoScroller.stop();
		}

		if (animatedScroller != null) {
			animatedScroller.stop();
		}
		
		ExecutorService libraryExecutorService = libraryRefreshExecutor;
		libraryRefreshExecutor = ThreadHelper.createLowPrioritySingleThreadExecutorService("Library Refresh Service");

		if (libraryExecutorService != null) {
			libraryExecutorService.shutdownNow();
		}
		
		ExecutorService refreshExecutorService = galleryRefreshExecutor;
		galleryRefreshExecutor = ThreadHelper.createLowPrioritySingleThreadExecutorService("Gallery Refresh Service");

		if (refreshExecutorService != null) {
			refreshExecutorService.shutdownNow();
		}

		ExecutorService thumbNailExecutorService = updateIndexInPreferenceThreadService;
		updateIndexInPreferenceThreadService = ThreadHelper.createLowPrioritySingleThreadExecutorService("Update Index in Preference");

		if (thumbNailExecutorService != null) {
			thumbNailExecutorService.shutdownNow();
		}
		
		ExecutorService exe = bitmapExecutor;
		bitmapExecutor = ThreadHelper.createLowPrioritySingleThreadExecutorService("Bitmap Loading Executor");

		if (exe != null) {
			exe.shutdownNow();
		}
		
		BalkingThreadService dbThread = dbThreadService;
		dbThreadService = ThreadHelper.createLowPriorityBalkingThreadService("DB Thread Service");

		if (dbThread != null) {
			dbThread.shutdownNow();
		}
		
		if (miniExecutor != null) {
			miniExecutor.shutdownNow();
		}
		miniExecutor = null;
		
		exe = recentExecutor;
		recentExecutor = ThreadHelper.createLowPrioritySingleThreadExecutorService("Recent Executor");

		if (exe != null) {
			exe.shutdownNow();
		}

		if (stat != null) {
			stat.pause();
		}

		if (cacheManager != null) {
			cacheManager.pause();
		}
	}

    @Override
    public void resume() {
        // Recreates only the executors that are missing or shut down. A new thumbnail executor
        // restarts thumbnail loading from the current page when the thumbnail array exists.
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

        if (cacheManager != null) {
            cacheManager.resume();
        }
    }

    @Override
    public void stop() {
        // Stopping does the same work as pausing.
        pause();
    }

    @Override
    public void start() {
        resume();
    }

    @Override
    public void restart() {
        resume();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on key down when they drive navigation, and D-pad keys always,
        // so each page turn happens once, on key up.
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
        // D-pad up and left go back, down and right go forward.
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
                // With VOL_UP_PAGE_DOWN, volume up goes to the next page and volume down to the
                // previous one. Any other active volume option reverses this.
                if (volumeButtonAction != VolumeButtonAction.NO_ACTION) {

                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        if (volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_DOWN) {
                            goToNextPrevious(Switch.NEXT);
                        } else {
                            goToNextPrevious(Switch.PREVIOUS);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_DOWN) {
                            goToNextPrevious(Switch.PREVIOUS);
                        } else {
                            goToNextPrevious(Switch.NEXT);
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
        // Purges the single page range steps behind. Navigation moves one page at a time, so with
        // range 2 moving from 5 to 6 frees page 3 and loadNextPage queues page 8, keeping 4 to 8.
        array.purgeBitmap(pageNumber - highResolutionBitmapRange.getRange());
    }

    /**
     * Remove the next bitmap from cache based on the range.
     * 
     * @param array Array containing the entries to be cleared
     * @param pageNumber Current page number
     */
    protected void purgeNextPage(SynchronizedDrawableItemArray array, int pageNumber) {
        // Mirror of purgePreviousPage for the page range steps ahead.
        array.purgeBitmap(pageNumber + highResolutionBitmapRange.getRange());
    }

    /**
     * Remove the previous task in the queue based on the range.
     * 
     * @param asyncTask Task to skip from the tasks
     * @param pageNumber Current page number
     */
    protected void purgePreviousPageTask(SynchronizedAsyncTaskArray<Void, Void, DrawableItem> asyncTask, int pageNumber) {
        // Drops the pending load at the same offset purgePreviousPage frees.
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
        // Queues the page range steps back; startLoadBitmapTask skips it when already pending.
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
        // Queues every page from 1 to range steps back; used when a page is shown from scratch
        // rather than reached by one step.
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
        int range = highResolutionBitmapRange.getRange();
        for (int i = 1; i <= range; i++) {
            startLoadBitmapTask(pageNumber + i);
        }
    }

    @Override
    public Bookmark getCurrentBookmark() {
        // Bookmark for the current page: a thumbnail (the page's thumbnail if cacheable, else the
        // full page) compressed as JPEG at quality 25, the 1-based page number as text and the
        // page's entry path. Null when the comic is not found; getCurrentComicId gives -1 with the
        // database closed.
        Bookmark oldBookmark = null;

        long newComicId = getCurrentComicId();
        if (newComicId != -1) {
            Comic newComic = dbHelper.findComic(newComicId);

            if (newComic != null) {

                int currentPageNumber = getCurrentPage();

                byte[] thumbnailData = null;
                DrawableItem thumbnailBitmap = getMini(currentPageNumber);
                if (thumbnailBitmap == null || !thumbnailBitmap.isCacheable()) {
                    thumbnailBitmap = getBitmap(pageIndex, true);
                }

                if (thumbnailBitmap != null && thumbnailBitmap.isCacheable()) {
                    Bitmap thumbNailBitmap;

                    // Full pages are first reduced to a tenth of the screen size; stored
                    // thumbnails are used at their own size.
                    if (!thumbnailBitmap.isThumbNail()) {
                        thumbNailBitmap = BitmapDecoderHelper.decode(thumbnailBitmap.getBitmapToCache(), getScreenWidth() * 0.1f, getScreenHeight() * 0.1f, 1.0f,
                                fittingType, borderCropping, rotateDoublePages, ScaleFilter.ANDROID_INTERNAL, null);
                    } else {
                        // If we have a thumbnail, we trust the size of it
                        thumbNailBitmap = thumbnailBitmap.getBitmapToCache();
                    }

                    if (thumbNailBitmap != null) {
                        ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream(10000);
                        thumbNailBitmap.compress(Bitmap.CompressFormat.JPEG, 25, thumbnailOutputStream);
                        thumbnailData = thumbnailOutputStream.toByteArray();
                    }
                }

                String imagePath = null;
                int imageCount = bitmapPerPage.getBitmapDirectory().getBitmapCount();
                if (currentPageNumber >= 0 && currentPageNumber < imageCount) {
                    imagePath = bitmapPerPage.getBitmapDirectory().getEntryPath(currentPageNumber);
                }

                oldBookmark = new Bookmark(newComic.getLibraryId(), newComic.getCollectionId(), newComicId, String.valueOf(currentPageNumber + 1), imagePath, thumbnailData);
            }
        }

        return oldBookmark;
    }

    @Override
    public Recent getRecent() {

        // Recent entry for the open comic, or null when it is not in the database.
        long newComicId = getCurrentComicId();
        if (newComicId != -1) {
            Comic newComic = dbHelper.findComic(newComicId);

            if (newComic != null) {
                return new Recent(newComic.getLibraryId(), newComic.getCollectionId(), newComicId);
            }
        }

        return null;
    }

    /**
     * Fixed file name in the cache root, overwritten by each share; null when there is no cache
     * root.
     */
    @Override
    public File getSharedCoverFile() {
        File cacheFile = null;

        if (cacheManager != null) {
            String mainFolder = cacheManager.getRootFolder();
            if (mainFolder != null) {
                cacheFile = new File(mainFolder, "CCV_shared_cover.jpg");
            }
        }

        return cacheFile;
    }

    @Override
    public void shareCover() {
        // Shares the cover: page 0 for the default reading orientation, the last page otherwise,
        // read without the memory cache and written as JPEG at quality 25 before the share intent
        // starts. The bitmap is recycled after writing.
        File cacheFile = getSharedCoverFile();

        if (cacheFile != null) {
            DrawableItem currentBitmap = null;

            if (readingOrientation == ReadingOrientation.DEFAULT) {
                currentBitmap = readBitmap(0, false, false);
            } else {
                currentBitmap = readBitmap(getPageCount() - 1, false, false);
            }

            Bitmap bitmap = currentBitmap != null ? currentBitmap.getBitmapToCache() : null;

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
     * Scale linking the view's unscaled space to pixels. For rotation 1 or 3 it is the zoom scale;
     * for 0 or 2 it is multiplied by height/width, so scale 1 on 1080x1920 gives 1.778. Callers
     * pass view sizes as the two arguments.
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

    @Override
    public boolean isFirstPage(int pageNumber) {
        // Page 0 is first whatever the reading order; callers choose first or last according to
        // orientation themselves.
        return (pageNumber == 0);
    }

    public boolean isSwipeGestureActivated() {
        return swipe;
    }

    public abstract boolean isVelocityScrolling();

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

	/**
	 * Loads one full page in the background. Retries sleep 5 ms per attempt, clamped to 50..100
	 * ms: attempt 3 waits 50, attempt 30 waits 100; the first try does not wait.
	 */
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
					Thread.sleep(Math.min(BITMAP_LOADING_SLEEPING_DELAY_MAXIMUM, Math.max(BITMAP_LOADING_SLEEPING_DELAY_MINIMUM, time)));
				} catch (InterruptedException e) {
					LOG.error("Error while waiting in LoadBitmapTask.doInBackground()", e);
					Thread.currentThread().interrupt();
				}
			}
			DrawableItem value = null;
			final SynchronizedAsyncTaskArray tmpTasks = tasks;
			final SynchronizedDrawableItemArray tmpPages = pages;
			// Work is skipped when cancelled, interrupted, or when the slot was purged meanwhile.
			// getBitmap may give a thumbnail, in which case the full page is read directly.
			if (!isCancelled() && !Thread.currentThread().isInterrupted() && tmpTasks != null && tmpTasks.get(index) != null && tmpPages != null) {
				if(index >= 0 && index < getPageCount()){
					final DrawableItem bitmap = tmpPages.get(index);
					if (bitmap == null || !bitmap.isAvailable()) {
						value = getBitmap(index, true);
						if (value!=null && value.isThumbNail() && !isCancelled() && !Thread.currentThread().isInterrupted() && tmpTasks.get(index) != null) {
							if(index >= 0 && index < tmpPages.getSize()){
								value = readBitmap(index, false);
							}
						}
					}
				}
			}
			// Clearing the slot lets onPostExecute check that no newer task has taken it since.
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
			// Only a task whose slot is still empty publishes: a full page is stored; a null
			// result while the page is still empty queues a retry, up to 1000 attempts. Otherwise
			// the result is marked as not displayed.
			if (!isCancelled() && tmpTasks != null && tmpTasks.get(index) == null) {
				if(result != null) {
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

	/**
	 * Loads thumbnails from one page outward on the thumbnail executor.
	 */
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
		 * Reads one thumbnail, retrying up to 50 times with sleeps of max(20*attempt, 50) ms: 50
		 * for attempts 0 to 2, 100 at 5, 980 at 49. During a velocity scroll it only waits 50 ms
		 * without counting an attempt. Aggressive caching also warms the full page.
		 */
		private DrawableItem getMini(int fileIndex){
			DrawableItem result = null;
			int idx = 0;
			do{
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
		 * Loads the start page, then alternates one before and one after. max reaches the farther
		 * end: start 3 of 10 gives max 7 and the order 3,2,4,1,5,0,6,7,8,9. The page gallery
		 * refreshes after the first thumbnail and after each pair that found one.
		 * Thread.interrupted both tests and clears the flag.
		 */
		public Void call() {
			int i = 0;
			int counter = this.startIndex;
			int bitmapCount = 0;
			if (bitmapPerPage != null) {
				bitmapCount = bitmapPerPage.getBitmapDirectory().getBitmapCount();
			}
			int max = Math.max(counter, bitmapCount - counter);
			if (counter >= 0 && counter < bitmapCount) {
				SynchronizedDrawableItemArray tmp = mini;
				DrawableItem image = getMini(counter);
				tmp.set(image,counter);
				if (image != null) {
					fireMiniImageLoaded(counter);
					refreshPageGallery(false);
				}
				boolean found = false;
				for (i = 1; i <= max; i++) {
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
	
	/**
	 * Records a file opened by setImageFile; runs on the recent executor.
	 */
	private final class FileOpenedTask implements Runnable {
		private final Provider provider;
		private final String folder;
		private final String currentFile;
		private final String archiveName;
		// Counted when the file is opened, before any later change of page mode re-lists it.
		private final boolean withoutPages = getPageCount() == 0;
		
		FileOpenedTask(Provider provider, String folder, String currentFile, String archiveName){
			this.provider = provider;
			this.folder = folder;
			this.currentFile = currentFile;
			this.archiveName = archiveName;
		}
		
		/**
		 * Reports the file, reports whether the default page is showing, restarts overlay timing,
		 * inserts a recent entry and broadcasts an update to each recent-files widget size.
		 */
		public void run() {
			fireFileOpened(provider, folder, currentFile, archiveName);
			// A file without pages (a damaged archive) was answered with the default page, which
			// stays.
			fireDefaultPageEvent(withoutPages);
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
		
		/**
		 * Broadcasts APPWIDGET_UPDATE with the ids of one widget provider class; no placed widget
		 * means no broadcast.
		 */
		private void sendWidgetUpdateMessages(Context pContext, Class<?> widgetClass){
			Intent intent = new Intent(pContext, widgetClass);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(pContext);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(pContext, widgetClass));
			if(ids != null && ids.length > 0){
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				pContext.sendBroadcast(intent);
			}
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
	 * Returns 1 on a change.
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
	
	/**
	 * Returns 1 on a change; NONE stops thumbnail events from redrawing the view.
	 */
	@Override
	public int setProgressBarSize(ProgressBarSize pProgressBarSize) {
		int result = 0;
		if (this.progressBarSize != pProgressBarSize) {
			result = 1;
			this.progressBarSize = pProgressBarSize;
		}
		return result;
	}

	/**
	 * Returns 2 on a change, since decoded pages depend on the filter.
	 */
	@Override
	public int setScaleFilter(ScaleFilter pScaleFilter) {
		int result = 0;
		if (this.scaleFilter != pScaleFilter) {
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

	/**
	 * Returns 2 on a change, since decoded pages depend on upscaling.
	 */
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
		// A null action keeps the current one.
		if (pVolumeButtonAction != null) {
			this.volumeButtonAction = pVolumeButtonAction;
		}
		return 0;
	}

	@Override
	public abstract void stopAnimation();

	public abstract void zoom(float paramFloat, PointF paramPointF1,
			PointF paramPointF2);
}
