package org.telderia.geek.bdviewer.gui;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.gui.option.AggressiveCache;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.BitmapFilter;
import org.telderia.geek.bdviewer.gui.option.BitmapMemoryOptimization;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BitmapScale;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
import org.telderia.geek.bdviewer.gui.option.ComicBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ComicLongPressAction;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoTimeout;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.DoubleTapZoomScale;
import org.telderia.geek.bdviewer.gui.option.FittingType;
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
import org.telderia.geek.bdviewer.gui.option.Swipe;
import org.telderia.geek.bdviewer.gui.option.TapToNextPrevious;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.gui.option.ToggleNavigationBar;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.gui.option.Velocity;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Base view for the comic reader. It applies the viewer options stored in SharedPreferences and,
 * on a cold start, reopens the last folder, file or archive through a provider.
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

	/**
	 * Starts at 1. toggleZoom puts it back to 1 before each zoom it triggers.
	 */
	protected float oldDist = 1f;

	/**
	 * provider, folder, currentFile and archiveName describe the open book. setDefaultPage clears
	 * all four together.
	 */
	private Provider provider;
	private String folder;
	private String currentFile;
	private String archiveName;
	protected final SharedPreferences preference;

	@Override
	public void toggleZoom(final PointF offset, final float screenScale) {
		final float[] arr = new float[9];
		getViewMatrix().getValues(arr);
		// Special trick to know real zoom scale.
		final float ref = (1.0F) / getBitmapScale();
		final PointF point = translatePoint(offset);
		// arr[0] is the matrix's x scale, as filled by Matrix.getValues. ref is the scale at which
		// the view shows the bitmap at its real size. Example: with getBitmapScale() at 0.5, ref
		// is 2.0. A current x scale of 2.03 counts as being at ref, because the tolerance is 0.05,
		// so the view zooms to screenScale instead.
		if (CoreHelper.inRange(arr[0], ref, 0.05)) {
			oldDist = 1F;
			zoom(screenScale, point, point);
		} else {
			oldDist = 1F;
			// ref/arr[0] is the ratio from the current scale back to ref. Example: ref 2.0 and
			// arr[0] 3.0 give a factor of about 0.667.
			zoom((ref)/arr[0], point, point);
		}
	}

	@Override
	public void loadPreferenceInMainThreadBefore(final SharedPreferences preferences, final boolean isOrientationChanged, final WindowManager windowManager) {
		setKeepScreenOn(preferences.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive()));
		// The fallback is a step count, not a raw value: default divided by step, then cast to
		// int, which truncates toward zero. Example: a default of 1.5 with a step of 0.5 gives 3,
		// but a quotient of 2.9999 would become 2.
		float contrast = preferences.getFloat(ChallengerViewer.PROPERTY_CONTRAST,
				(int) (ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep()));
		float brightness = preferences.getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS,
				(int) (ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep()));
		float gamma = preferences.getFloat(ChallengerViewer.PROPERTY_GAMMA,
				(int) (ColorParam.GAMMA.getDefault() / ColorParam.GAMMA.getStep()));
		// Colour adjustment is off unless the preference has been set to true.
		updatePaint(preferences.getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false),
				contrast, brightness, gamma);
	}
	
	/**
	 * Both the main keys and their ".backup" copies are removed, so neither pair can bring back an
	 * old position. apply() writes to memory at once and to disk asynchronously.
	 */
	private void cleanBookPositionPreference(final SharedPreferences preferences) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX + ".backup");
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION + ".backup");
		editor.apply();
	}

	@Override
	public void loadPreference(final SharedPreferences preferences, final boolean isConfigurationChanged, final boolean isColdStart, final WindowManager windowManager) {
		final String bitmapMemoryOptimization = preference.getString(
				ChallengerViewer.PROPERTY_BITMAP_MEMORY_OPTIMIZATION, BitmapMemoryOptimization.DEFAULT.name());
		BitmapMemoryOptimization bitmapMemoryOptimizationResult;
		// Each enum option is stored under its name(). valueOf throws on an unknown name or a
		// null, and the catch then falls back to DEFAULT. Renaming an enum constant therefore
		// silently resets the user's saved choice.
		try {
			bitmapMemoryOptimizationResult = BitmapMemoryOptimization.valueOf(bitmapMemoryOptimization);
		} catch (Exception e) {
			bitmapMemoryOptimizationResult = BitmapMemoryOptimization.DEFAULT;
		}
		// This writes a static field, so the bitmap config changes for every decode through
		// BitmapDecoderHelper, not just this view.
		BitmapDecoderHelper.bitmapConfig = bitmapMemoryOptimizationResult.getBitmapConfig();
		// The stored scale is read as a float. When the key is absent, BitmapScale.DEFAULT
		// applies.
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
		// The timeout is stored as a long. When the key is absent, ComicsInfoTimeout.DEFAULT
		// applies.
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
		// The default is the system's scaled minimum fling velocity, so it differs between
		// devices.
		setSwipeVelocityMin(preferences.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()));
		setTapToNextPrevious(preferences.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn()));
		// The default of 250 is passed to AutoScrollSpeed.get like any stored value.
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
		// Any setting other than NEVER turns auto refresh on.
		setLibraryAutoRefresh(libraryAutoRefreshResult != LibraryAutoRefresh.NEVER);
		// The provider and the last opened book are restored only on a cold start. On a
		// configuration change the current book fields are left as they are.
		if (isColdStart) {
			// Temporary values take precedence over the saved ones
			String savedProvider = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
			// The temporary provider key takes precedence over the saved one. An unknown type name
			// falls back to Provider.Type.DEFAULT.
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
			// The provider is initialised with properties read from the same preferences before
			// any file lookup is made through it.
			provider.init(getContext(), propertyValue);
			// The temporary folder and the temporary archive name each override their saved
			// counterparts separately. A temporary folder can therefore be paired with a saved
			// archive name, and the reverse.
			String filePath = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
			String fileName = filePath != null ? filePath : preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
			String archiveFileName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME,
					null);
			if (archiveFileName == null) {
				archiveFileName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME,
						null);
			}
			// isTemp becomes true only when the temporary file id is present. Whether the folder
			// or the provider came from temporary keys has no effect on it.
			boolean isTemp = false;
			// Without a saved folder nothing is restored, even if a file id or an archive name is
			// stored.
			if (fileName != null) {
				ProviderEntry folder = provider.getFile(fileName, getView());
				// The folder must still exist on the provider and be a folder. Otherwise the view
				// keeps its current content and no error is raised.
				if (folder != null && folder.isFolder()) {
					String currentFile = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
					isTemp = true;
					if (currentFile == null) {
						currentFile = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
						isTemp = false;
					}
					if (currentFile != null) {
						// When an archive name is set, the file id refers to an entry inside that
						// archive. Only the archive itself is checked against the provider.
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
						// With no file id but an archive name, the archive is opened with a null
						// file id.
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
		// Animation is stopped before the bitmaps are freed.
		stopAnimation();
		freeAllBitmap(true);
		freeAllMiniBitmap(true);
		// ImageCache is a process-wide singleton, so this empties the cache for every user of it,
		// not just this view.
		ImageCache.getInstance().clearCache();
		provider = null;
		folder = null;
		currentFile = null;
		archiveName = null;
		// The book fields are already null when the event fires, so listeners see the empty state.
		fireDefaultPageEvent(true);
	}

}
