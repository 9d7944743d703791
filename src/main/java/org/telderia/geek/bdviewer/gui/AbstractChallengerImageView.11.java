package org.telderia.geek.bdviewer.gui;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewConfiguration;
import java.util.concurrent.ExecutorService;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.stats.BitmapSizeStat;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapFilter;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapSizeMemoryProtection;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.FileCache;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.HighResolutionBitmapRange;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.ToggleNavigationBar;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.BitmapCacheManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Base view for the comic viewer. It applies stored options, reopens the last file on first
 * startup, and owns the executors used for background loading and refreshing.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

    /** service that updates the current index in the preferences */
    private ExecutorService                                          updateIndexInPreferenceThreadService = null;
    /** main bitmap loading executor */
    private ExecutorService                                          bitmapExecutor = null;
    /** mini bitmap loading executor */
    private ExecutorService miniExecutor = null;
    /** recent executor */
    private ExecutorService recentExecutor = null;
    /** the auto scroller */
    protected AutoScrollerAction autoScroller = null;
    /** the animated scroller */
    protected AnimatedScrollerAction animatedScroller = null;
    /** gallery refresh executor */
    private ExecutorService galleryRefreshExecutor = null;
    /** bitmap size statistics */
    private BitmapSizeStat stat = null;
    /** database thread service */
    private BalkingThreadService dbThreadService = null;
    /** the executor that refreshes the library */
    private ExecutorService                                          libraryRefreshExecutor = null;
    /** The bitmap cache manager **/
    protected static BitmapCacheManager cacheManager = null;
	/** The working provider */
	private Provider provider;

	/**
	 * Reads each stored option and applies it through its setter, ORing the returned flags into
	 * menuIndex. Bit 1 means the image file must be reopened and bit 2 means the bitmap data must
	 * be reset. The last file is reopened only on first startup when a folder is stored.
	 */
	@Override
	public void applyOption(SharedPreferences values, boolean isFirstStartup, int menuIndex) {
		// A nonzero result from setBitmapPerPage is both ORed into menuIndex and kept in flag,
		// which later becomes the argument to resetBitmapData.
		int deltaBitmap = 0;
        boolean flag = false;

		// Cleared first so that deltaBitmap reflects only this call.
		resetDeltaBitmap();

		boolean keepScreenOn = values.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
 		// Posted so that setKeepScreenOn runs from the view's message queue on the UI thread.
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
			
			// An unknown stored name falls back to DEFAULT instead of stopping the remaining
			// options from being applied.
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
		
		// The current value is used as the default, so a missing key leaves the cache size
		// unchanged. The same holds for scale, double tap zoom and page number timeout.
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
			
			// An unknown stored filter name falls back to DEFAULT.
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
		
		// The result is not ORed in, so a change here never triggers a reload or reset.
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

		// The stored orientation has no setter here. A change only sets bit 1, and the value is
		// passed on to isSameFile and setImageFile. A missing or unchanged value keeps the current
		// orientation.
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

		// The default is the platform's minimum fling velocity, scaled for the screen density.
		setSwipeVelocityMin(values.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()));

		mode = values.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
		setTapToNextPrevious(mode);
		
		// A null result from get leaves the current speed unchanged. The same applies to the
		// animated scroll speed.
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

		// The temporary keys take precedence over the persistent ones for the folder, the archive
		// file name and the provider.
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

		// The provider is created and initialised from the stored properties before any file
		// lookup.
		if (folder != null && isFirstStartup) {
			providerId = values.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
			
			if (providerId == null) {
				providerId = values.getString(ChallengerViewer.PROPERTY_PROVIDER, null);
			}
			
			if (providerId == null) {
				providerId = Provider.Type.DEFAULT.name();
			}

			// An unknown provider name falls back to Provider.Type.DEFAULT.
			try {
				providerType = Provider.Type.valueOf(providerId);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}
			
			Provider provider = ProviderFactory.getProvider(providerType);
			PropertyProvider pp = PropertyProviderFactory.getProvider(values);
			provider.init(getContext(), pp);
			
			entry = provider.getFile(folder, this);
			
			// The current file is looked up only when the stored folder resolves to a folder
			// entry.
			if ((entry != null)
					 && entry.isFolder()) {
				// a temporary file id marks the reading as temporary
				fileId = values.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
				// Without a temporary id, the persistent id is used and isFirstStartup is cleared.
				// With a temporary id, isFirstStartup is forced true whatever the caller passed.
				if (fileId == null) {
					fileId = values.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
					isFirstStartup = false;
				} else {
					isFirstStartup = true;
				}

				// Forces a reopen when the stored file differs from the one currently shown.
				if (!isSameFile(provider, folder, fileId, templateFile, isFirstStartup, orientation)) {
					menuIndex |= 1;
				}
				
				// getContext must be an Activity here, otherwise the cast throws
				// ClassCastException.
				final Activity context = (Activity) getContext();
				// These are copied into final locals because the lambdas can only capture
				// effectively final variables, and isFirstStartup, menuIndex, folder, fileId and
				// orientation are reassigned above.
				final boolean localIsFirstStartup = isFirstStartup;

				if (fileId != null) {
					ProviderEntry fileEntry = null;
					
					// When a template file name is stored, the lookup by id is skipped. fileEntry
					// stays null, so the template branch below is taken.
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

						// After the file is preloaded, bit 1 asks for the file to be opened and
						// reloaded. If bit 1 is set but setImageFile returns false, or only bit 2
						// is set, the bitmap data is reset instead. For example, a menuIndex of 2
						// resets without reopening, and 0 does nothing.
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
						// The template file is opened with the stored file id still passed along.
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
					// With no file id, the template file alone identifies what to open, and
					// setImageFile receives a null id.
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

	/**
	 * Stops both scrollers and restarts every background service, so work queued before the pause
	 * never runs afterwards.
	 */
	@Override
	public void pause() {
		if (autoScroller != null) {
			autoScroller.stop();
		}

		if (animatedScroller != null) {
			animatedScroller.stop();
		}
		
		ExecutorService libraryExecutorService = libraryRefreshExecutor;
		// Each executor is replaced before the old one is shut down, so the field never refers to
		// a shut-down executor. shutdownNow interrupts running tasks and discards queued ones.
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
		
		// Unlike the other executors, this one is not recreated and stays null after a pause.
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

		// cacheManager is static, so this pauses the cache shared by all instances of this view.
		if (cacheManager != null) {
			cacheManager.pause();
		}
	}
}
