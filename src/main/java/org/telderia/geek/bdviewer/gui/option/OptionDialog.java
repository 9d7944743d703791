/*
 * Shows the viewer's settings as an expandable list and lets the user change each one through a
 * small dialog. onCreate first copies every stored setting, the current file and the ten history
 * slots from SharedPreferences into the launching Intent (initProperties). It then builds the
 * option groups (initOption), whose history entries are read back from those same extras, so that
 * order must hold. A tapped item's dialog id goes to CoreHelper.showDialog, and onCreateDialog and
 * onPrepareDialog build the dialog for that id; each choice is written both to SharedPreferences
 * and into the Intent. Leaving with the back key, or picking a history entry, hands that Intent
 * back to the caller with RESULT_OK.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AboutDialog;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.CustomExpandableListActivity;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.ftp.FtpProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaProvider;
import org.telderia.geek.bdviewer.provider.sftp.SFtpProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavProvider;

/**
 * One Dialog to regroup all options of ChallengerViewer
 */
public final class OptionDialog extends CustomExpandableListActivity 
{
	/**
	 * Dialog ids carried by each Option and switched on in both onChildClick and onCreateDialog,
	 * so each must be unique. History entries get DIALOG_HISTORY_OFFSET plus their slot number,
	 * 1000 to 1009 for the ten slots. Fixed ids must therefore stay below 1000 to stay apart from
	 * them.
	 */
	public static final int DIALOG_HISTORY_OFFSET			  = 1000;
	public static final int DIALOG_THUMBNAIL_TYPE             = 1;
	public static final int DIALOG_BITMAP_SCALE               = 2;
	public static final int DIALOG_BITMAP_CACHE               = 3;
	public static final int DIALOG_SCROLLING_ORIENTATION      = 4;
	public static final int DIALOG_FITTING_TYPE               = 5;
	public static final int DIALOG_BORDER_TYPE                = 6;
	public static final int DIALOG_VELOCITY_TYPE              = 7;
	public static final int DIALOG_AUTOSCROLL_SPEED           = 8;
	public static final int DIALOG_ANIMATEDSCROLL_SPEED       = 9;
	public static final int DIALOG_SCREEN_BRIGHTNESS          = 10;
	public static final int DIALOG_BITMAP_FILTER              = 11;
	public static final int DIALOG_BITMAP_PER_PAGE            = 12;
	public static final int DIALOG_SCROLL_STEP                = 13;
	public static final int DIALOG_CACHE_LOCATION             = 14;
	public static final int DIALOG_ABOUT                      = 15;
	public static final int DIALOG_BITMAP_MEMORY_PROTECTION   = 16;
	public static final int DIALOG_TOGGLE_FULLSCREEN          = 17;
	public static final int DIALOG_AUTOLOAD                   = 18;
	public static final int DIALOG_LIBRARY_COVER_SIZE         = 19;
	public static final int DIALOG_LIBRARY_DISPLAY_MODE       = 20;
	public static final int DIALOG_NEXT_PAGE_AUTOLOAD         = 21;
	public static final int DIALOG_LIBRARY_AUTOLOAD           = 22;
	public static final int DIALOG_HISTORY_CLEAR              = 23;
	public static final int DIALOG_LOCK_ROTATION              = 24;
	public static final int DIALOG_LIBRARY_AUTOREFRESH        = 25;
	public static final int DIALOG_ALREADY_READ_OVERLAY       = 26;
	public static final int DIALOG_PREVIOUS_PAGE_AUTOLOAD     = 27;
	public static final int DIALOG_COMIC_VIEW_DISPLAY_MODE    = 28;
	public static final int DIALOG_KEEP_SCREEN_ON             = 29;
	public static final int DIALOG_COVER_GENERATION_MODE      = 30;
	public static final int DIALOG_THEME                      = 31;
	public static final int DIALOG_SWIPE                      = 32;
	public static final int DIALOG_PROGRESSBAR_SIZE           = 33;
	public static final int DIALOG_CLEAR_CACHE                = 34;
	public static final int DIALOG_LIBRARY_COLLECTION_GROUPING= 35;
	public static final int DIALOG_BORDER_CROPPING            = 36;
	public static final int DIALOG_READING_ORIENTATION        = 37;
	public static final int DIALOG_SHOW_MENU                  = 38;
	public static final int DIALOG_COMIC_BACK_KEY_ACTION      = 39;	
	public static final int DIALOG_COMIC_LONG_PRESS_ACTION    = 40;	
	public static final int DIALOG_COMIC_DOUBLE_PRESS_ACTION  = 41;	
	public static final int DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE  = 42;	
	public static final int DIALOG_BOOK_BACK_KEY_ACTION       = 43;	
	public static final int DIALOG_BOOK_LONG_PRESS_ACTION     = 44;	
	public static final int DIALOG_BOOK_DOUBLE_PRESS_ACTION   = 45;	
	public static final int DIALOG_COMICS_INFO_FORMAT_TYPE    = 46;	
	public static final int DIALOG_PAGE_NUMBER_POSITION       = 47;	
	public static final int DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE = 48;	
	public static final int DIALOG_LIBRARY_TEXT_TYPE          = 49;	
	public static final int DIALOG_TAP_TO_NEXT_PREVIOUS       = 50;		
	public static final int DIALOG_HIGH_RES_BITMAP_RANGE      = 51;	
	public static final int DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION = 52;	
	public static final int DIALOG_RESTORE_DEFAULT            = 53;		
	public static final int DIALOG_VOLUME_BUTTON_ACTION       = 54;		
	public static final int DIALOG_LIBRARY_BACK_KEY_ACTION    = 55;	
	public static final int DIALOG_ROTATE_DOUBLE_PAGES        = 56;		
	public static final int DIALOG_AGGRESSIVE_CACHE           = 57;		
	public static final int DIALOG_DEFAULT_VIEW_THEME         = 58;	
	public static final int DIALOG_SCALE_FILTER               = 59;	
	public static final int DIALOG_UPSCALE_SMALL_IMAGE        = 60;	
	public static final int DIALOG_FILE_CACHE                 = 61;	
	public static final int DIALOG_KILL_PROCESS               = 62;
	/**
	 * Speed reached at 100 percent on the autoscroll seek bar. A stored speed s shows as
	 * round(s*100/750), so the default 250 shows as 33, and position 33 maps back to 33*750/100 =
	 * 247 with integer division.
	 */
	private static final long MAX_AUTOSCROLL_VALUE        = 750l;
	/**
	 * Top of the brightness scale kept in preferences. The window brightness is this value divided
	 * by 255, so 255 gives 1.0 and 128 gives about 0.50.
	 */
	private static final int  MAX_BRIGHTNESS_VALUE        = 255;
	
	private static final Logger LOG = LoggerBuilder.getLogger(OptionDialog.class.getName());

	/**
	 * Chosen once in onCreate from the current file's extension; initOption passes it to
	 * filterOptionItems to decide which groups and options are listed.
	 */
	private OptionEnvironment environment;
	/**
	 * The filtered groups handed to the adapter. onChildClick indexes this list with the list
	 * view's group and child positions, so it must always be the very list the current adapter
	 * shows; initOption replaces both together.
	 */
	private ArrayList<OptionGroup> optionGroups;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Initialize environment
		SharedPreferences preferences = Preference.getPreference(this);
		// The temporary file id wins over the regular one. When neither is stored, environment
		// becomes ALL. An id ending in .epub in any letter case, such as Story.EPUB, selects
		// BOOKS; any other id, such as vol1.cbz, selects COMICS.
		String currFileId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
		if (currFileId == null)
		{
			currFileId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
		}
		if(currFileId != null)
		{
			if(currFileId.toLowerCase().endsWith(".epub"))
			{
				environment = OptionEnvironment.BOOKS;
			}
			else
			{
				environment = OptionEnvironment.COMICS;
			}
		}
		else
		{
			environment = OptionEnvironment.ALL;
		}
		
		setContentView(R.layout.options);

		DefaultViewTheme defaultViewTheme;
		// A stored theme name that matches no constant makes Enum.valueOf throw
		// IllegalArgumentException, which falls back to DEFAULT instead of stopping the activity
		// from starting.
		String defaultTheme = Preference.getPreference(this).getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		try
		{
			defaultViewTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultTheme);
		}
		catch(Exception e)
		{
			defaultViewTheme = DefaultViewTheme.DEFAULT;
		}
		// Only the COLORFUL theme tints the action bar with the options colour. getActionBar
		// returns null when the window has no action bar, hence the check.
		if (defaultViewTheme == DefaultViewTheme.COLORFUL) 
		{
			ActionBar bar = getActionBar();
			if (bar != null) 
			{
				bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_options)));
		        
		        bar.setDisplayShowTitleEnabled(false);
		        bar.setDisplayShowTitleEnabled(true);
			}
		}
		
		// initProperties must run before initOption, because the history entries that initOption
		// lists are read from the Intent extras that initProperties fills.
		initProperties();
		
		initOption();
	}

	/**
	 * Builds the full, unfiltered catalogue of option groups in display order, each option tagged
	 * with the environment it applies to and the dialog id it opens. It then filters that
	 * catalogue for the current environment and installs it in the list view. It is called again
	 * after the cache or history is cleared, so the list is rebuilt from the current Intent
	 * extras; each call creates a new adapter and replaces optionGroups.
	 */
	private void initOption()
	{
		ExpandableListView listView = getExpandableListView();

		// Create all option group
		ArrayList<OptionGroup> groups = new ArrayList<OptionGroup>();

		// History group
		OptionGroup historyGroup = new OptionGroup(R.string.option_group_history, R.string.help_option_group_history, OptionEnvironment.ALL);
		// The history group lists the recently opened files first, followed by the entry that
		// clears them.
		groups.add(historyGroup);

		// Add each option in history group
		addHistoryOptionItems(historyGroup);

		// Add history items
		Option clearHistory = new OptionUsingResourceId(R.string.option_history_clear, R.string.help_history_clear, DIALOG_HISTORY_CLEAR, OptionEnvironment.ALL);
		// Added after the file entries, so clearing history is always the last item of this group.
		historyGroup.addOption(clearHistory);
		
		// Display
		OptionGroup displayGroup = new OptionGroup(R.string.option_group_display, R.string.help_option_group_display, OptionEnvironment.ALL);
		groups.add(displayGroup);

		// Add each option in display group
		Option comicViewDisplayMode = new OptionUsingResourceId(R.string.option_comic_view_display, R.string.help_comic_view_display, DIALOG_COMIC_VIEW_DISPLAY_MODE, OptionEnvironment.COMICS);
		displayGroup.addOption(comicViewDisplayMode);
		Option scrollingOrientation = new OptionUsingResourceId(R.string.option_scrolling_orientation, R.string.help_scrolling_orientation, DIALOG_SCROLLING_ORIENTATION, OptionEnvironment.COMICS);
		displayGroup.addOption(scrollingOrientation);
		Option fittingType = new OptionUsingResourceId(R.string.option_fitting_type, R.string.help_fitting_type, DIALOG_FITTING_TYPE, OptionEnvironment.COMICS);
		displayGroup.addOption(fittingType);
		Option readingOrientation = new OptionUsingResourceId(R.string.option_reading_orientation, R.string.help_reading_orientation, DIALOG_READING_ORIENTATION, OptionEnvironment.COMICS);
		displayGroup.addOption(readingOrientation);

		Option thumbnail = new OptionUsingResourceId(R.string.option_thumbnail_type, R.string.help_thumbnail_type, DIALOG_THUMBNAIL_TYPE, OptionEnvironment.COMICS);
		displayGroup.addOption(thumbnail);
		Option borderCropping = new OptionUsingResourceId(R.string.option_border_cropping, R.string.help_border_cropping, DIALOG_BORDER_CROPPING, OptionEnvironment.COMICS);
		displayGroup.addOption(borderCropping);
		Option borderType = new OptionUsingResourceId(R.string.option_border_type, R.string.help_border_type, DIALOG_BORDER_TYPE, OptionEnvironment.COMICS);
		displayGroup.addOption(borderType);
		Option pageNumberType = new OptionUsingResourceId(R.string.option_page_number_type, R.string.help_page_number_type, DIALOG_COMICS_INFO_FORMAT_TYPE, OptionEnvironment.COMICS);
		displayGroup.addOption(pageNumberType);
		
		// Bitmaps per page, double-page rotation, page autoloading, the already-read overlay and
		// the progress bar size all sit in the display group.
		Option bitmapPerPage = new OptionUsingResourceId(R.string.option_bitmap_per_page, R.string.help_bitmap_per_page, DIALOG_BITMAP_PER_PAGE, OptionEnvironment.COMICS);
		displayGroup.addOption(bitmapPerPage);
		Option rotateDoublePages = new OptionUsingResourceId(R.string.option_rotate_double_pages, R.string.help_rotate_double_pages, DIALOG_ROTATE_DOUBLE_PAGES, OptionEnvironment.COMICS);
		displayGroup.addOption(rotateDoublePages);
		Option nextPageAutoload = new OptionUsingResourceId(R.string.option_nextpage_autoload, R.string.help_nextpage_autoload, DIALOG_NEXT_PAGE_AUTOLOAD, OptionEnvironment.COMICS);
		displayGroup.addOption(nextPageAutoload);
		Option previousPageAutoload = new OptionUsingResourceId(R.string.option_previouspage_autoload, R.string.help_previouspage_autoload, DIALOG_PREVIOUS_PAGE_AUTOLOAD, OptionEnvironment.COMICS);
		displayGroup.addOption(previousPageAutoload);
		Option alreadyReadOverlay = new OptionUsingResourceId(R.string.option_already_read_overlay_type, R.string.help_already_read_overlay_type, DIALOG_ALREADY_READ_OVERLAY, OptionEnvironment.COMICS);
		displayGroup.addOption(alreadyReadOverlay);		
		Option progressBarSize = new OptionUsingResourceId(R.string.option_progressbar_size, R.string.help_progressbar_size, DIALOG_PROGRESSBAR_SIZE, OptionEnvironment.COMICS);
		displayGroup.addOption(progressBarSize);

		// Library group
		OptionGroup libraryGroup = new OptionGroup(R.string.option_group_library, R.string.help_option_group_library, OptionEnvironment.ALL);
		groups.add(libraryGroup);

		// Add each option in library group
		Option libraryDisplay = new OptionUsingResourceId(R.string.option_library_display, R.string.help_library_display, DIALOG_LIBRARY_DISPLAY_MODE, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryDisplay);
		Option libraryCoverSize = new OptionUsingResourceId(R.string.option_library_cover_size, R.string.help_library_cover_size, DIALOG_LIBRARY_COVER_SIZE, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryCoverSize);
		Option libraryCoverGeneration = new OptionUsingResourceId(R.string.option_library_cover_generation, R.string.help_library_cover_generation, DIALOG_COVER_GENERATION_MODE, OptionEnvironment.COMICS);
		libraryGroup.addOption(libraryCoverGeneration);
		Option libraryAutoload = new OptionUsingResourceId(R.string.option_library_autoload, R.string.help_library_autoload, DIALOG_LIBRARY_AUTOLOAD, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryAutoload);
		Option libraryAutorefresh = new OptionUsingResourceId(R.string.option_library_autorefresh, R.string.help_option_library_autorefresh, DIALOG_LIBRARY_AUTOREFRESH, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryAutorefresh);
		Option libraryCollectionGrouping = new OptionUsingResourceId(R.string.option_library_collection_grouping, R.string.help_library_collection_grouping, DIALOG_LIBRARY_COLLECTION_GROUPING, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryCollectionGrouping);
		Option libraryGridItemDisplayMode = new OptionUsingResourceId(R.string.option_library_grid_item_display, R.string.help_library_grid_item_display, DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryGridItemDisplayMode);
		Option libraryTextType = new OptionUsingResourceId(R.string.option_library_text_type, R.string.help_library_text_type, DIALOG_LIBRARY_TEXT_TYPE, OptionEnvironment.ALL);
		libraryGroup.addOption(libraryTextType);
		
		// Animation group
		OptionGroup animationGroup = new OptionGroup(R.string.option_group_animation, R.string.help_option_group_animation, OptionEnvironment.ALL);
		groups.add(animationGroup);
		Option velocityType = new OptionUsingResourceId(R.string.option_velocity_type, R.string.help_velocity_type, DIALOG_VELOCITY_TYPE, OptionEnvironment.COMICS);
		animationGroup.addOption(velocityType);
		Option tapToNextPrevious = new OptionUsingResourceId(R.string.option_tap_to_next_previous, R.string.help_tap_to_next_previous, DIALOG_TAP_TO_NEXT_PREVIOUS, OptionEnvironment.COMICS);
		animationGroup.addOption(tapToNextPrevious);		
		Option swipe = new OptionUsingResourceId(R.string.option_swipe, R.string.help_swipe, DIALOG_SWIPE, OptionEnvironment.COMICS);
		animationGroup.addOption(swipe);
		Option autoscrollType = new OptionUsingResourceId(R.string.option_autoscroll_type, R.string.help_autoscroll_type, DIALOG_AUTOSCROLL_SPEED, OptionEnvironment.COMICS);
		animationGroup.addOption(autoscrollType);
		Option animatedscrollType = new OptionUsingResourceId(R.string.option_animatedscroll_type, R.string.help_animatedscroll_type, DIALOG_ANIMATEDSCROLL_SPEED, OptionEnvironment.COMICS);
		animationGroup.addOption(animatedscrollType);
		Option scrollStep = new OptionUsingResourceId(R.string.option_scroll_step, R.string.help_scroll_step, DIALOG_SCROLL_STEP, OptionEnvironment.COMICS);
		animationGroup.addOption(scrollStep);

		// Performance group
		OptionGroup performanceGroup = new OptionGroup(R.string.option_group_performance, R.string.help_option_group_performance, OptionEnvironment.ALL);
		groups.add(performanceGroup);
		// Only the bitmap memory protection option in this group is tagged ALL; the other five are
		// tagged COMICS.
		Option imageScale = new OptionUsingResourceId(R.string.option_image_scale, R.string.help_image_size, DIALOG_BITMAP_SCALE, OptionEnvironment.COMICS);
		performanceGroup.addOption(imageScale);
		Option bitmapFilterType = new OptionUsingResourceId(R.string.option_bitmap_filter_type, R.string.help_bitmap_filter_type, DIALOG_BITMAP_FILTER, OptionEnvironment.COMICS);
		performanceGroup.addOption(bitmapFilterType);
		Option upscaleSmallImage = new OptionUsingResourceId(R.string.option_upscale_small_image, R.string.help_upscale_small_image, DIALOG_UPSCALE_SMALL_IMAGE, OptionEnvironment.COMICS);
		performanceGroup.addOption(upscaleSmallImage);
		Option scaleFilter = new OptionUsingResourceId(R.string.option_scale_filter, R.string.help_scale_filter, DIALOG_SCALE_FILTER, OptionEnvironment.COMICS);
		performanceGroup.addOption(scaleFilter);
		Option sizeMemoryProtection = new OptionUsingResourceId(R.string.option_bitmap_size_memory_protection, R.string.help_bitmap_size_memory_protection, DIALOG_BITMAP_MEMORY_PROTECTION, OptionEnvironment.ALL);
		performanceGroup.addOption(sizeMemoryProtection);
		Option highResBitmapRange = new OptionUsingResourceId(R.string.option_high_res_bitmap_range, R.string.help_high_res_bitmap_range, DIALOG_HIGH_RES_BITMAP_RANGE, OptionEnvironment.COMICS);
		performanceGroup.addOption(highResBitmapRange);
		
		// Cache group
		OptionGroup cacheGroup = new OptionGroup(R.string.option_group_cache, R.string.help_option_group_cache, OptionEnvironment.ALL);
		groups.add(cacheGroup);
		Option aggressiveCache = new OptionUsingResourceId(R.string.option_aggressive_cache, R.string.help_aggressive_cache, DIALOG_AGGRESSIVE_CACHE, OptionEnvironment.ALL);
		cacheGroup.addOption(aggressiveCache);
		Option fileCache = new OptionUsingResourceId(R.string.option_file_cache, R.string.help_file_cache, DIALOG_FILE_CACHE, OptionEnvironment.ALL);
		cacheGroup.addOption(fileCache);
		Option fileCacheSize = new OptionUsingResourceId(R.string.option_file_cache_size, R.string.help_cache_size, DIALOG_BITMAP_CACHE, OptionEnvironment.ALL);
		cacheGroup.addOption(fileCacheSize);
		Option cacheLocation = new OptionUsingResourceId(R.string.option_file_cache_location, R.string.help_cache_location, DIALOG_CACHE_LOCATION, OptionEnvironment.ALL);
		cacheGroup.addOption(cacheLocation);
		Option clearFileCache = new OptionUsingResourceId(R.string.option_clear_file_cache, R.string.help_clear_cache, DIALOG_CLEAR_CACHE, OptionEnvironment.ALL);
		cacheGroup.addOption(clearFileCache);
		
		// System group
		OptionGroup systemGroup = new OptionGroup(R.string.option_group_system, R.string.help_option_group_system, OptionEnvironment.ALL);
		groups.add(systemGroup);

		// Add each option in system group
		Option theme = new OptionUsingResourceId(R.string.option_theme, R.string.help_theme, DIALOG_THEME, OptionEnvironment.ALL);
		systemGroup.addOption(theme);	
		Option defaultViewTheme = new OptionUsingResourceId(R.string.option_default_view_theme, R.string.help_default_view_theme, DIALOG_DEFAULT_VIEW_THEME, OptionEnvironment.ALL);
		systemGroup.addOption(defaultViewTheme);
		Option homeViewActionBackKey = new OptionUsingResourceId(R.string.option_home_view_back_key_action, R.string.help_home_view_back_key_action, DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION, OptionEnvironment.ALL);
		systemGroup.addOption(homeViewActionBackKey);
		// Press and back-key actions come in a comic set tagged COMICS and a book set tagged
		// BOOKS, while the home-view and library back-key actions are tagged ALL.
		Option comicActionLongPress = new OptionUsingResourceId(R.string.option_comics_long_press_action, R.string.help_comics_long_press_action, DIALOG_COMIC_LONG_PRESS_ACTION, OptionEnvironment.COMICS);
		systemGroup.addOption(comicActionLongPress);
		Option comicActionBackKey = new OptionUsingResourceId(R.string.option_comics_back_key_action, R.string.help_comics_back_key_action, DIALOG_COMIC_BACK_KEY_ACTION, OptionEnvironment.COMICS);
		systemGroup.addOption(comicActionBackKey);
		Option comicActionDoublePress = new OptionUsingResourceId(R.string.option_comics_double_press_action, R.string.help_comics_double_press_action, DIALOG_COMIC_DOUBLE_PRESS_ACTION, OptionEnvironment.COMICS);
		systemGroup.addOption(comicActionDoublePress);
		Option doubleTapZoomScale = new OptionUsingResourceId(R.string.option_double_tap_zoom_scale, R.string.help_double_tap_zoom_scale, DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE, OptionEnvironment.COMICS);
		systemGroup.addOption(doubleTapZoomScale);
		Option booksActionLongPress = new OptionUsingResourceId(R.string.option_books_long_press_action, R.string.help_books_long_press_action, DIALOG_BOOK_LONG_PRESS_ACTION, OptionEnvironment.BOOKS);
		systemGroup.addOption(booksActionLongPress);
		Option booksActionBackKey = new OptionUsingResourceId(R.string.option_books_back_key_action, R.string.help_books_back_key_action, DIALOG_BOOK_BACK_KEY_ACTION, OptionEnvironment.BOOKS);
		systemGroup.addOption(booksActionBackKey);
		Option booksActionDoublePress = new OptionUsingResourceId(R.string.option_books_double_press_action, R.string.help_books_double_press_action, DIALOG_BOOK_DOUBLE_PRESS_ACTION, OptionEnvironment.BOOKS);
		systemGroup.addOption(booksActionDoublePress);
		Option libraryActionBackKey = new OptionUsingResourceId(R.string.option_library_back_key_action, R.string.help_library_back_key_action, DIALOG_LIBRARY_BACK_KEY_ACTION, OptionEnvironment.ALL);
		systemGroup.addOption(libraryActionBackKey);
		Option volumeButtonAction = new OptionUsingResourceId(R.string.option_volume_button_action, R.string.help_volume_button_action, DIALOG_VOLUME_BUTTON_ACTION, OptionEnvironment.ALL);
		systemGroup.addOption(volumeButtonAction);
		Option lockRotation = new OptionUsingResourceId(R.string.option_lock_rotation, R.string.help_lock_rotation, DIALOG_LOCK_ROTATION, OptionEnvironment.ALL);
		systemGroup.addOption(lockRotation);
		Option autoload = new OptionUsingResourceId(R.string.option_autoload, R.string.help_option_autoload, DIALOG_AUTOLOAD, OptionEnvironment.ALL);
		systemGroup.addOption(autoload);
		Option screenBrightness = new OptionUsingResourceId(R.string.option_screen_brightness_type, R.string.help_screen_brightness_type, DIALOG_SCREEN_BRIGHTNESS, OptionEnvironment.ALL);
		systemGroup.addOption(screenBrightness);
		Option keepScreenOn = new OptionUsingResourceId(R.string.option_keep_screen_on, R.string.help_keep_screen_on, DIALOG_KEEP_SCREEN_ON, OptionEnvironment.ALL);
		systemGroup.addOption(keepScreenOn);
		Option toggleFullscreen = new OptionUsingResourceId(R.string.option_toggle_fullscreen, R.string.help_toggle_fullscreen, DIALOG_TOGGLE_FULLSCREEN, OptionEnvironment.ALL);
		systemGroup.addOption(toggleFullscreen);
		Option showMenu = new OptionUsingResourceId(R.string.option_show_menu, R.string.help_show_menu, DIALOG_SHOW_MENU, OptionEnvironment.ALL);
		systemGroup.addOption(showMenu);		
		Option killProcess = new OptionUsingResourceId(R.string.option_kill_process, R.string.help_kill_process, DIALOG_KILL_PROCESS, OptionEnvironment.ALL);
		systemGroup.addOption(killProcess);	
		// Once confirmed, restoring defaults clears every key in these preferences, not just the
		// options listed here; see onCreateDialog.
		Option restoreDefault = new OptionUsingResourceId(R.string.option_reset_option_default, R.string.help_reset_option_default, DIALOG_RESTORE_DEFAULT, OptionEnvironment.ALL);
		systemGroup.addOption(restoreDefault);
		Option about = new OptionUsingResourceId(R.string.option_about, R.string.help_about, DIALOG_ABOUT, OptionEnvironment.ALL);
		systemGroup.addOption(about);
	
		// Filtering yields new group objects, so the groups built above serve only as a template.
		// The filtered list is kept in optionGroups so that clicks resolve against exactly what
		// the adapter shows.
		optionGroups = filterOptionItems(groups, environment);
		// fill expandable list view
		ExpandableOptionAdapter adapter = new ExpandableOptionAdapter(this, optionGroups);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);

	}
	
	/**
	 * Returns a new list that holds, for every group whose environment matches, a clone of that
	 * group filled with clones of its matching options. The input groups are only read here, so
	 * their options are not altered.
	 */
	private ArrayList<OptionGroup> filterOptionItems(ArrayList<OptionGroup> groups, OptionEnvironment optionEnv)
	{
		ArrayList<OptionGroup> res = new ArrayList<OptionGroup>();
		
		for(OptionGroup group: groups)
		{
			if(group.matchEnvironment(optionEnv))
			{
				OptionGroup clonedGroup = (OptionGroup) group.clone();
				int optionGroupCount = group.getOptionCount();
				for(int i = 0; i < optionGroupCount; i++)
				{
					Option opt = group.getOption(i);
					if(opt.matchEnvironment(optionEnv))
					{
						// Options are cloned too, so the listed options are separate instances
						// from the ones in the template groups.
						clonedGroup.addOption((Option)opt.clone());
					}
				}
				// A group whose clone ends up with no options is dropped, so a matching group with
				// no matching options leaves no empty header.
				if(clonedGroup.getOptionCount() > 0)
				{
					res.add(clonedGroup);
				}
			}
		}
		
		return res;
	}

	/**
	 * Scans the ten history slots stored as Intent extras, with the slot number appended to each
	 * key (PROPERTY_PROVIDER + 0 up to + 9). A slot is listed only when it has a provider, a
	 * folder, and a file or an archive name.
	 */
	private void addHistoryOptionItems(OptionGroup historyGroup)
	{
		Intent intent = getIntent();
		// histNo counts only listed slots, so labels run 1, 2, 3 without gaps, while the dialog id
		// keeps the real slot. If slots 0 and 2 are filled, the labels are 1 and 2 and the ids are
		// 1000 and 1002.
		int histNo = 1;
		for (int i = 0; i < 10; i++)
		{
			String provider = intent.getStringExtra(ChallengerViewer.PROPERTY_PROVIDER + i);
			String folder = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i);
			String file = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i);
			String archive = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i);

			if (provider != null && folder != null && (file != null || archive != null))
			{
				// The short label prefers the file name and falls back to the archive name.
				String shortTitle = (file != null ? file : archive);
				// Provider P, folder /comics, archive a.cbz and file p1.jpg give P :
				// /comics/a.cbz/p1.jpg. With no file the title ends at /comics/a.cbz; with no
				// archive the file follows the folder directly, as /comics/p1.jpg.
				String longTitle = provider + " : " + folder + File.separator + (archive != null ? archive + (file != null ? File.separator : "") : "") + (file != null ? file : "");
				OptionUsingString archiveOption = new OptionUsingString(histNo + " : " + shortTitle, longTitle, i + DIALOG_HISTORY_OFFSET, OptionEnvironment.ALL);
				historyGroup.addOption(archiveOption);
				histNo++;
			}
		}
	}

	/**
	 * Copies every setting from the stored preferences into the launching Intent, using each
	 * setting's DEFAULT when nothing is stored. The Intent returned as this activity's result then
	 * carries a complete set of settings even if the user changes nothing. Enum settings travel as
	 * constant names, and numeric and boolean ones as their own types; these must match the types
	 * the dialogs later write under the same keys.
	 */
	private void initProperties()
	{
		SharedPreferences preferences = Preference.getPreference(this);
		PropertyProvider provider = PropertyProviderFactory.getProvider(preferences);
		Intent intent = getIntent();

		// Reads go through PropertyProvider rather than SharedPreferences directly. Each pair of
		// lines reads a key and republishes it in the Intent under the same key.
		float scale = provider.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_SCALE, scale);
		long cacheSize = provider.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, CacheSize.DEFAULT.getSize());
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, cacheSize);
		String thumbnailType = provider.getString(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, ThumbNailType.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, thumbnailType);
		String scrollingOrientation = provider.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, scrollingOrientation);
		String fittingType = provider.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_FITTING_TYPE, fittingType);
		String borderCropping = provider.getString(ChallengerViewer.PROPERTY_BORDER_CROPPING, BorderCropping.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BORDER_CROPPING, borderCropping);
		String borderType = provider.getString(ChallengerViewer.PROPERTY_BORDER_TYPE, Border.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BORDER_TYPE, borderType);
		String pageNumberType = provider.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, ComicsInfoFormat.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, pageNumberType);
		String libraryTextType = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, libraryTextType);
		String pageNumberPosition = provider.getString(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, PageNumberPosition.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, pageNumberPosition);
		String velocityType = provider.getString(ChallengerViewer.PROPERTY_VELOCITY_TYPE, Velocity.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_VELOCITY_TYPE, velocityType);
		float libraryCoverSize = provider.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, libraryCoverSize);
		String libraryDisplayMode = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, libraryDisplayMode);
		String libraryGridItemDisplayMode = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, LibraryGridItemDisplay.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, libraryGridItemDisplayMode);
		String highResBitmapRange = provider.getString(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, HighResolutionBitmapRange.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, highResBitmapRange);
		String libraryAutoload = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, libraryAutoload);
		String autoloadMode = provider.getString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, autoloadMode);
		String libraryAutorefresh = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, LibraryAutoRefresh.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, libraryAutorefresh);
		String nextPageAutoload = provider.getString(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, NextPageAutoLoad.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, nextPageAutoload);
		String previousPageAutoload = provider.getString(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, PreviousPageAutoLoad.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, previousPageAutoload);
		String comicViewDisplayMode = provider.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, ComicViewDisplay.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, comicViewDisplayMode);
		String libraryCoverGenerationMode = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, libraryCoverGenerationMode);
		String progressBarSize = provider.getString(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, ProgressBarSize.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, progressBarSize);
		String libraryCollectionGrouping = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, LibraryCollectionGrouping.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, libraryCollectionGrouping);
		String comicActionLongPress = provider.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, ComicLongPressAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, comicActionLongPress);
		String comicActionDoublePress = provider.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, ComicDoublePressAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, comicActionDoublePress);
		String comicActionBackKey = provider.getString(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, ComicBackKeyAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, comicActionBackKey);
		String bookActionLongPress = provider.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, BookLongPressAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, bookActionLongPress);
		String bookActionDoublePress = provider.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, BookDoublePressAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, bookActionDoublePress);
		String bookActionBackKey = provider.getString(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, BookBackKeyAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, bookActionBackKey);		
		String libraryActionBackKey = provider.getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, LibraryBackKeyAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, libraryActionBackKey);		
		String rotateDoublePages = provider.getString(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, RotateDoublePages.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, rotateDoublePages);				
		String homeViewActionBackKey = provider.getString(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, DefaultViewBackKeyAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, homeViewActionBackKey);		
		String volumeButtonAction = provider.getString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, VolumeButtonAction.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, volumeButtonAction);
		float doubleTapZoomScale = provider.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, DoubleTapZoomScale.DEFAULT.getScale());
		intent.putExtra(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, doubleTapZoomScale);
		String readingOrientation = provider.getString(ChallengerViewer.PROPERTY_READING_ORIENTATION, ReadingOrientation.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_READING_ORIENTATION, readingOrientation);
		String showMenu = provider.getString(ChallengerViewer.PROPERTY_SHOW_MENU, ShowMenu.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_SHOW_MENU, showMenu);

		// The current provider, folder, file, archive and extra are read without a default and
		// copied into the Intent under their own keys.
		String provid = provider.getString(ChallengerViewer.PROPERTY_PROVIDER);
		String folder = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER);
		String filename = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID);
		String compressedfilename = provider.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
		String extra = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA);

		intent.putExtra(ChallengerViewer.PROPERTY_PROVIDER, provid);
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, filename);
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedfilename);
		intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA, extra);

		// Each of the four network provider singletons is handed both the preferences and the
		// Intent, so each can place its own properties alongside the ones copied here.
		FtpProvider.getInstance().saveProperties(preferences, intent);
		WebDavProvider.getInstance().saveProperties(preferences, intent);
		SFtpProvider.getInstance().saveProperties(preferences, intent);
		SambaProvider.getInstance().saveProperties(preferences, intent);

		// The ten history slots are copied key by key; addHistoryOptionItems and onChildClick
		// later read them from the Intent, not from preferences.
		for (int i = 0; i < 10; i++)
		{
			String p = provider.getString(ChallengerViewer.PROPERTY_PROVIDER + i);
			String f = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i);
			String fi = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i);
			String c = provider.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i);
			String e = provider.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i);
			intent.putExtra(ChallengerViewer.PROPERTY_PROVIDER + i, p);
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i, f);
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i, fi);
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i, c);
			intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i, e);

		}

		// -1 remains when the system brightness setting cannot be read; it is used only when no
		// brightness is stored.
		int systemBrightness = -1;
		try
		{
			systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Exception e)
		{
			LOG.error("Unable to find screen brightness level", e);
		}
		int screenBrightness = provider.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, systemBrightness);
		intent.putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, screenBrightness);
		// The autoscroll speed defaults to 250 here and in onPrepareDialog; seek-bar positions map
		// to speeds through MAX_AUTOSCROLL_VALUE.
		long autoscrollSpeed = provider.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250);
		intent.putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, autoscrollSpeed);
		long animatedscrollSpeed = provider.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, AnimatedScrollSpeed.DEFAULT
				.getSpeedInPxlPerSec());
		intent.putExtra(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, animatedscrollSpeed);
		boolean filterActive = provider.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, BitmapFilter.DEFAULT.isActive());
		intent.putExtra(ChallengerViewer.PROPERTY_FILTER_ACTIVE, filterActive);
		boolean alreadyReadOverlayActive = provider.getBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
		intent.putExtra(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, alreadyReadOverlayActive);
		String bitmapPerPageStyle = provider.getString(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, bitmapPerPageStyle);
		String scrollStep = provider.getString(ChallengerViewer.PROPERTY_SCROLLING_STEP, ScrollStep.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_SCROLLING_STEP, scrollStep);
		String lockOrientation = provider.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, lockOrientation);
		String theme = provider.getString(ChallengerViewer.PROPERTY_THEME, Theme.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_THEME, theme);
		boolean fullscreen = provider.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
		intent.putExtra(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, fullscreen);
		boolean keepScreenOn = provider.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
		intent.putExtra(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, keepScreenOn);
		boolean killProcess = provider.getBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, KillProcess.DEFAULT.shouldKill());
		intent.putExtra(ChallengerViewer.PROPERTY_KILL_PROCESS, killProcess);
		boolean fileCache = provider.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive());
		intent.putExtra(ChallengerViewer.PROPERTY_FILE_CACHE, fileCache);
		boolean swipe = provider.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn());
		intent.putExtra(ChallengerViewer.PROPERTY_SWIPE, swipe);
		boolean tapToNextPrevious = provider.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
		intent.putExtra(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, tapToNextPrevious);
		String cacheLocation = provider.getString(ChallengerViewer.PROPERTY_CACHE_LOCATION, CacheLocation.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_CACHE_LOCATION, cacheLocation);
		String defaultViewTheme = provider.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, defaultViewTheme);
		String scaleFilter = provider.getString(ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_SCALE_FILTER, scaleFilter);
		String upscaleSmallImage = provider.getString(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, UpscaleSmallImage.DEFAULT.name());
		intent.putExtra(ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, upscaleSmallImage);
	}

	/**
	 * Resolves the tapped child to its Option through optionGroups and acts on its dialog id. Most
	 * ids open a dialog through CoreHelper.showDialog. Clearing the cache or history, and the
	 * about screen, are handled inline. Ids from DIALOG_HISTORY_OFFSET up reopen a history entry.
	 * Every path returns true, which marks the click as consumed.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		OptionGroup group = optionGroups.get(groupPosition);
		Option option = group.getOption(childPosition);
		final int dialogToLaunch = option.getDialogId();
		switch (dialogToLaunch)
		{
			case DIALOG_THEME:
			case DIALOG_DEFAULT_VIEW_THEME:
			case DIALOG_BITMAP_SCALE:
			case DIALOG_BITMAP_CACHE:
			case DIALOG_TOGGLE_FULLSCREEN:
			case DIALOG_LOCK_ROTATION:
			case DIALOG_SCROLLING_ORIENTATION:
			case DIALOG_FITTING_TYPE:
			case DIALOG_THUMBNAIL_TYPE:
			case DIALOG_AUTOLOAD:
			case DIALOG_SCREEN_BRIGHTNESS:
			case DIALOG_BITMAP_PER_PAGE:
			case DIALOG_NEXT_PAGE_AUTOLOAD:
			case DIALOG_PREVIOUS_PAGE_AUTOLOAD:
			case DIALOG_COMIC_VIEW_DISPLAY_MODE:
			case DIALOG_ALREADY_READ_OVERLAY:
			case DIALOG_AUTOSCROLL_SPEED:
			case DIALOG_BITMAP_MEMORY_PROTECTION:
			case DIALOG_ANIMATEDSCROLL_SPEED:
			case DIALOG_SCROLL_STEP:
			case DIALOG_CACHE_LOCATION:
			case DIALOG_BORDER_TYPE:
			case DIALOG_FILE_CACHE:
			case DIALOG_VELOCITY_TYPE:
			case DIALOG_LIBRARY_DISPLAY_MODE:
			case DIALOG_LIBRARY_COVER_SIZE:
			case DIALOG_BITMAP_FILTER:
			case DIALOG_SCALE_FILTER:
			case DIALOG_UPSCALE_SMALL_IMAGE:
			case DIALOG_LIBRARY_AUTOLOAD:
			case DIALOG_LIBRARY_AUTOREFRESH:
			case DIALOG_COVER_GENERATION_MODE:
			case DIALOG_LIBRARY_COLLECTION_GROUPING:
			case DIALOG_PROGRESSBAR_SIZE:
			case DIALOG_SWIPE:
			case DIALOG_BORDER_CROPPING:
			case DIALOG_READING_ORIENTATION:
			case DIALOG_SHOW_MENU:
			case DIALOG_COMIC_LONG_PRESS_ACTION:
			case DIALOG_COMIC_BACK_KEY_ACTION:
			case DIALOG_COMIC_DOUBLE_PRESS_ACTION:
			case DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE:
			case DIALOG_BOOK_LONG_PRESS_ACTION:
			case DIALOG_BOOK_BACK_KEY_ACTION:
			case DIALOG_BOOK_DOUBLE_PRESS_ACTION:
			case DIALOG_COMICS_INFO_FORMAT_TYPE:
			case DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE:
			case DIALOG_LIBRARY_TEXT_TYPE:
			case DIALOG_TAP_TO_NEXT_PREVIOUS:
			case DIALOG_HIGH_RES_BITMAP_RANGE:
			case DIALOG_RESTORE_DEFAULT:
			case DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION:
			case DIALOG_LIBRARY_BACK_KEY_ACTION:
			case DIALOG_ROTATE_DOUBLE_PAGES:
			case DIALOG_AGGRESSIVE_CACHE:
			case DIALOG_KILL_PROCESS:
			{
				CoreHelper.showDialog(this, dialogToLaunch);
				return true;
			}
			case DIALOG_KEEP_SCREEN_ON:
			case DIALOG_VOLUME_BUTTON_ACTION:
			{
				CoreHelper.showDialog(this, dialogToLaunch);
				return true;
			}
			case DIALOG_CLEAR_CACHE:
			{
				// The cache is cleared on a separate thread, while the list is rebuilt and the
				// toast shown without waiting for that thread to finish.
				new CustomThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						AbstractChallengerImageView.clearCache();
					}
				}).start();
				initOption();
				CoreHelper.showToast(getExpandableListView(), R.string.cache_cleared_msg);
				return true;
			}
			case DIALOG_HISTORY_CLEAR:
			{
				// Clear specific key
				SharedPreferences preferences = Preference.getPreference(this);
				// For each of the ten slots, the five history keys are removed from the stored
				// preferences (Editor.putString with null acts as remove) and from the Intent. The
				// rebuilt list therefore shows no history, and the returned Intent carries none.
				Editor edit = preferences.edit();

				Intent intent = getIntent();
				for (int i = 0; i < 10; i++)
				{
					edit.putString(ChallengerViewer.PROPERTY_PROVIDER + i, null);
					intent.removeExtra(ChallengerViewer.PROPERTY_PROVIDER + i);
					edit.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i, null);
					intent.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i);
					edit.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i, null);
					intent.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i);
					edit.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i, null);
					intent.removeExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i);
					edit.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i, null);
					intent.removeExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i);
				}
				// apply() commits asynchronously. initOption reads the Intent, which is already
				// updated, so the rebuild does not depend on the write finishing.
				edit.apply();
				initOption();
				return true;
			}
			case DIALOG_ABOUT:
			{
				// About opens as its own activity rather than as a managed dialog.
				startActivity(new Intent(this, AboutDialog.class));
				return true;
			}
		}
		// Any id from 1000 up that no case above matched is treated as a history slot: id 1003
		// reopens slot 3 by reading its five extras from the Intent.
		if (dialogToLaunch >= DIALOG_HISTORY_OFFSET)
		{
			final Intent intent = getIntent();
			final int fileNo = dialogToLaunch - DIALOG_HISTORY_OFFSET;
			final String providerName = intent.getStringExtra(ChallengerViewer.PROPERTY_PROVIDER + fileNo);
			final String folder = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER + fileNo);
			final String file = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + fileNo);
			final String compressedFilename = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + fileNo);
			final String extra = intent.getStringExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + fileNo);
			final HistoryInfo historyInfo = new HistoryInfo(providerName, folder, file, compressedFilename);
			historyInfo.setExtra(extra);
			new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false)
			{
				@Override
				protected Void doInBackground(Void[] params)
				{
					Provider.Type type;
					try
					{
						// A stored provider name that is unknown or null makes valueOf throw, and
						// the default provider type is used instead.
						type = Provider.Type.valueOf(providerName);
					}
					catch (Exception e)
					{
						type = Provider.Type.DEFAULT;
					}
					// The provider is initialised with the slot's extra before the current-file
					// keys are overwritten and passed to saveProperties.
					Provider provider = ProviderFactory.getProvider(type);
					String extra = historyInfo.getExtra();
					SharedPreferences preferences = Preference.getPreference(OptionDialog.this);
					provider.init(OptionDialog.this, extra, preferences);

					// The chosen slot becomes the current provider, folder, file and archive in
					// the Intent. Only the slot's extra is left out of these keys; it was used
					// only to initialise the provider.
					intent.putExtra(ChallengerViewer.PROPERTY_PROVIDER, providerName);
					intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
					intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, file);
					intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedFilename);
					provider.saveProperties(preferences, intent);
					// The result is set and the activity finished from inside the task, after
					// saveProperties has run with the updated Intent.
					OptionDialog.this.setResult(Activity.RESULT_OK, intent);
					OptionDialog.this.finish();
					return null;
				}
			}.executeInUIThread();
		}
		return true;
	}

	/**
	 * Runs each time a managed dialog is shown, unlike onCreateDialog, so it places the two seek
	 * bars at the stored values and captures the value to revert to for this showing. Only the
	 * autoscroll and brightness ids are handled here.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		final SharedPreferences preferences = Preference.getPreference(this);

		switch (id)
		{
			case DIALOG_AUTOSCROLL_SPEED:
			{
				SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.autoscroll);
				long speed = preferences.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250);
				// The stored speed becomes a percentage rounded to the nearest whole number: 250
				// gives round(33.3) = 33, and 750 gives 100. The result is raised to at least 1.
				int progress = Math.round(speed * 100.0f / MAX_AUTOSCROLL_VALUE);
				progress = (int) Math.max(progress, 1);
				seekBar.setProgress(progress);
				Button restoreButton = (Button) dialog.findViewById(R.id.autoscroll_restore);
				// The button with id autoscroll_cancel reverts. Seek-bar moves are already saved
				// live by onCreateDialog's listener, so this writes back the speed captured when
				// the dialog was shown, then closes the dialog.
				Button applyButton = (Button) dialog.findViewById(R.id.autoscroll_cancel);
				final long oldSpeed = preferences.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250);
				final SeekBar seek = seekBar;
				restoreButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Restore only moves the seek bar back to the captured speed, here with
						// integer division: 250*100/750 = 33.
						long v2 = oldSpeed * 100 / MAX_AUTOSCROLL_VALUE;
						long old = Math.max(v2, 1);
						seek.setProgress((int) old);
					}
				});
				final Dialog diag = dialog;
				applyButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The captured speed, raised to at least 1, is written to both the Intent
						// and preferences.
						long old = Math.max(oldSpeed, 1);
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, old);
						Editor edit = preferences.edit();
						edit.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, old);
						edit.apply();
						CoreHelper.dismissDialog(diag);
					}
				});
				break;
			}
			case DIALOG_SCREEN_BRIGHTNESS:
			{
				SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.screen_brightness);
				try
				{
					// Settings.System.getInt without a default throws SettingNotFoundException
					// when the setting is absent; the catch below handles that case.
					int systemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					int brightness = preferences.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, systemBrightness);
					// With no stored value the system brightness is used: 128 becomes round(50.2)
					// = 50 percent, raised to at least 1.
					int progress = Math.round(brightness * 100.0f / MAX_BRIGHTNESS_VALUE);
					progress = (int) Math.max(progress, 1);
					seekBar.setProgress(progress);
					Button restoreButton = (Button) dialog.findViewById(R.id.screen_brightness_restore);
					Button applyButton = (Button) dialog.findViewById(R.id.screen_brightness_cancel);
					final int oldBrightness = preferences.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, systemBrightness);
					final SeekBar seek = seekBar;
					restoreButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Integer division again: 128*100/255 = 50.
							int old = Math.max(oldBrightness * 100 / MAX_BRIGHTNESS_VALUE, 1);
							seek.setProgress(old);
						}
					});
					final Dialog diag = dialog;
					applyButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							int old = Math.max(oldBrightness, 1);
							Intent intent = getIntent();
							intent.putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, old);
							Editor edit = preferences.edit();
							edit.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, old);
							edit.apply();
							// Reverting also resets the window brightness, undoing the live
							// preview applied by the seek bar; 128 gives 128/255, about 0.50.
							WindowManager.LayoutParams attrs = getWindow().getAttributes();
							attrs.screenBrightness = old / (float) (MAX_BRIGHTNESS_VALUE);
							getWindow().setAttributes(attrs);
							CoreHelper.dismissDialog(diag);
						}
					});
				}
				catch (Settings.SettingNotFoundException e)
				{
					// Without a readable system brightness the bar is parked at 50 and both
					// buttons are disabled, so this showing has no value to revert to.
					seekBar.setProgress(50);
					Button restoreButton = (Button) dialog.findViewById(R.id.screen_brightness_restore);
					Button applyButton = (Button) dialog.findViewById(R.id.screen_brightness_cancel);
					restoreButton.setEnabled(false);
					applyButton.setEnabled(false);
					LOG.error("Unable to find screen brightness level", e);
				}
				break;
			}
		}
	}

	/**
	 * Under the platform's managed-dialog scheme this runs once per id, and the dialog is then
	 * reused, so a list dialog's checked row reflects the value stored when it was first built.
	 * Each list dialog writes the picked value under one key to both the Intent and preferences,
	 * then dismisses itself. Enum-name settings go through createStringOptionDialogBuilder;
	 * numeric and boolean ones are built inline by matching each constant's value against the
	 * stored one. Ids with no case return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		final SharedPreferences preferences = Preference.getPreference(this);
		final PropertyProvider provider = PropertyProviderFactory.getProvider(preferences);
		switch (id)
		{
			case DIALOG_THUMBNAIL_TYPE:
			{
				dialog = createStringOptionDialogBuilder(ThumbNailType.values(), ThumbNailType.DEFAULT, ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, R.string.thumbnail_type_input).create();
				break;
			}
			case DIALOG_BITMAP_SCALE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.image_size_input);
				final BitmapScale[] values = BitmapScale.values();
				int len = values.length;
				// The stored scale falls back to the default constant's scale, the same fallback
				// initProperties uses.
				float currentSize = provider.getFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, BitmapScale.DEFAULT.getScale());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					BitmapScale v = values[i];
					items[i] = v.toString();
					// The checked row is found by exact float equality through Float.compare, so a
					// stored 1.5f checks only a constant whose scale is exactly 1.5f. A value
					// matching no constant leaves sz at -1, and no row is checked.
					if (Float.compare(v.getScale(), currentSize) == 0)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						BitmapScale v = values[index];
						Intent intent = getIntent();
						// The scale is written as a float extra and a float preference, the same
						// types initProperties uses for this key.
						intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_SCALE, v.getScale());
						Editor edit = preferences.edit();
						edit.putFloat(ChallengerViewer.PROPERTY_CURRENT_SCALE, v.getScale());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_BITMAP_CACHE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.cache_size_input);
				final CacheSize[] values = CacheSize.values();
				int len = values.length;
				// The fallback here is 100 * 1024 * 1024 = 104857600; only a constant whose size
				// equals the stored long exactly gets its row checked.
				long currentSize = provider.getLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, 100 * 1024 * 1024);
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					CacheSize v = values[i];
					items[i] = v.toString();
					if (v.getSize() == currentSize)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						CacheSize v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, v.getSize());
						Editor edit = preferences.edit();
						edit.putLong(ChallengerViewer.PROPERTY_CURRENT_CACHE_SIZE, v.getSize());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_SCROLLING_ORIENTATION:
			{
				dialog = createStringOptionDialogBuilder(ScrollingOrientation.values(), ScrollingOrientation.DEFAULT, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, R.string.scrolling_orientation_input).create();
				break;
			}
			case DIALOG_FITTING_TYPE:
			{
				dialog = createStringOptionDialogBuilder(FittingType.values(), FittingType.DEFAULT, ChallengerViewer.PROPERTY_FITTING_TYPE, R.string.fitting_type_input).create();
				break;
			}
			case DIALOG_BORDER_TYPE:
			{
				dialog = createStringOptionDialogBuilder(Border.values(), Border.DEFAULT, ChallengerViewer.PROPERTY_BORDER_TYPE, R.string.border_type_input).create();
				break;
			}
			case DIALOG_VELOCITY_TYPE:
			{
				dialog = createStringOptionDialogBuilder(Velocity.values(), Velocity.DEFAULT, ChallengerViewer.PROPERTY_VELOCITY_TYPE, R.string.velocity_type_input).create();
				break;
			}
			case DIALOG_AUTOSCROLL_SPEED:
			{
				// Custom dialog whose seek bar saves every move at once; its apply button only
				// closes it, and reverting is wired in onPrepareDialog.
				dialog = new Dialog(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.autoscroll_changer, null);
				dialog.setContentView(view);
				dialog.setTitle(R.string.autoscroll_type_input);
				TextView title = (TextView) view.findViewById(R.id.autoscroll_value);
				SeekBar seek = (SeekBar) view.findViewById(R.id.autoscroll);
				seek.setOnSeekBarChangeListener(new SeekBarToTextListener(title)
				{
					@Override
					public void doUpdate(SeekBar seekBar, int p)
					{
						// The seek position p is scaled back to a speed with integer arithmetic: p
						// = 33 gives 33*750/100 = 247. p = 0 gives 0, which is raised to 1, so the
						// stored speed is never below 1.
						long value = (p * MAX_AUTOSCROLL_VALUE) / 100;
						long speed = Math.max(value, 1);
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, speed);
						Editor edit = preferences.edit();
						edit.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, speed);
						edit.apply();
					}
				});

				final Dialog diag = dialog;
				Button applyButton = (Button) dialog.findViewById(R.id.autoscroll_apply);
				applyButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CoreHelper.dismissDialog(diag);
					}
				});

				break;
			}
			case DIALOG_ANIMATEDSCROLL_SPEED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.animatedscroll_type_input);
				final AnimatedScrollSpeed values[] = AnimatedScrollSpeed.values();
				int len = values.length;
				long speed = provider.getLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, AnimatedScrollSpeed.DEFAULT
						.getSpeedInPxlPerSec());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					AnimatedScrollSpeed v = values[i];
					items[i] = v.toString();
					// Only a stored speed equal to a constant's pixels per second checks its row.
					if (v.getSpeedInPxlPerSec() == speed)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						AnimatedScrollSpeed v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, v.getSpeedInPxlPerSec());
						Editor edit = preferences.edit();
						edit.putLong(ChallengerViewer.PROPERTY_ANIMATEDSCROLL_SPEED, v.getSpeedInPxlPerSec());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_SCREEN_BRIGHTNESS:
			{
				// Uses the same live-update scheme as autoscroll, and also changes the window
				// brightness on every move, so the effect shows while dragging.
				dialog = new Dialog(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.luminosity_changer, null);
				dialog.setContentView(view);
				dialog.setTitle(R.string.screen_brightness_type_input);
				TextView title = (TextView) view.findViewById(R.id.screen_brightness_value);
				SeekBar seek = (SeekBar) view.findViewById(R.id.screen_brightness);
				seek.setOnSeekBarChangeListener(new SeekBarToTextListener(title)
				{
					@Override
					public void doUpdate(SeekBar seekBar, int p)
					{
						// p = 50 gives 50*255/100 = 127, a window brightness of 127/255, about
						// 0.50. p = 0 is raised to 1, so this path never sets a brightness of 0.
						int value = (p * MAX_BRIGHTNESS_VALUE) / 100;
						int brightness = Math.max(value, 1);
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, brightness);
						Editor edit = preferences.edit();
						edit.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, brightness);
						edit.apply();
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.screenBrightness = brightness / (float) (MAX_BRIGHTNESS_VALUE);
						getWindow().setAttributes(attrs);
					}
				});

				final Dialog diag = dialog;
				Button applyButton = (Button) dialog.findViewById(R.id.screen_brightness_apply);
				applyButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CoreHelper.dismissDialog(diag);
					}
				});

				break;
			}
			case DIALOG_BITMAP_FILTER:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.bitmap_filter_type_input);
				final BitmapFilter values[] = BitmapFilter.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, BitmapFilter.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					BitmapFilter v = values[i];
					items[i] = v.toString();
					// Boolean settings check the row whose flag equals the stored flag; if several
					// constants share that flag, the last one in values wins.
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						BitmapFilter v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_FILTER_ACTIVE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_SCALE_FILTER:
			{
				dialog = createStringOptionDialogBuilder(ScaleFilter.values(), ScaleFilter.DEFAULT, ChallengerViewer.PROPERTY_SCALE_FILTER, R.string.scale_filter_input).create();
				break;
			}
			case DIALOG_UPSCALE_SMALL_IMAGE:
			{
				dialog = createStringOptionDialogBuilder(UpscaleSmallImage.values(), UpscaleSmallImage.DEFAULT, ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, R.string.upscale_small_image_input).create();
				break;
			}
			case DIALOG_BITMAP_PER_PAGE:
			{
				dialog = createStringOptionDialogBuilder(BitmapPerPage.values(), BitmapPerPage.DEFAULT, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, R.string.bitmap_per_page_input).create();
				break;
			}
			case DIALOG_SCROLL_STEP:
			{
				dialog = createStringOptionDialogBuilder(ScrollStep.values(), ScrollStep.DEFAULT, ChallengerViewer.PROPERTY_SCROLLING_STEP, R.string.scroll_step_input).create();
				break;
			}
			case DIALOG_LOCK_ROTATION:
			{
				dialog = createStringOptionDialogBuilder(LockOrientation.values(), LockOrientation.DEFAULT, ChallengerViewer.PROPERTY_LOCK_ORIENTATION, R.string.lock_orientation_input).create();
				break;
			}
			case DIALOG_THEME:
			{
				// Only the constants returned by valuesForCurrentSDK are offered, so a stored
				// theme outside that list leaves no row checked.
				dialog = createStringOptionDialogBuilder(Theme.valuesForCurrentSDK(), Theme.DEFAULT, ChallengerViewer.PROPERTY_THEME, R.string.theme_input).create();
				break;
			}
			case DIALOG_DEFAULT_VIEW_THEME:
			{
				dialog = createStringOptionDialogBuilder(DefaultViewTheme.values(), DefaultViewTheme.DEFAULT, ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, R.string.default_view_theme_input).create();
				break;
			}
			case DIALOG_CACHE_LOCATION:
			{
				dialog = createStringOptionDialogBuilder(CacheLocation.values(), CacheLocation.DEFAULT, ChallengerViewer.PROPERTY_CACHE_LOCATION, R.string.cache_location_input).create();
				break;
			}
			case DIALOG_ALREADY_READ_OVERLAY:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.already_read_overlay_type_input);
				final AlreadyReadOverlay values[] = AlreadyReadOverlay.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					AlreadyReadOverlay v = values[i];
					items[i] = v.toString();
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						AlreadyReadOverlay v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_BITMAP_MEMORY_PROTECTION:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.bitmap_memory_protection_input);
				final BitmapSizeMemoryProtection values[] = BitmapSizeMemoryProtection.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, BitmapSizeMemoryProtection.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					BitmapSizeMemoryProtection v = values[i];
					items[i] = v.toString();
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						BitmapSizeMemoryProtection v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_TOGGLE_FULLSCREEN:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.toggle_fullscreen_input);
				final ToggleFullscreen values[] = ToggleFullscreen.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT.isFullscreen());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					ToggleFullscreen v = values[i];
					items[i] = v.toString();
					if (v.isFullscreen() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						ToggleFullscreen v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, v.isFullscreen());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, v.isFullscreen());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_KEEP_SCREEN_ON:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.keep_screen_on_input);
				final KeepScreenOn values[] = KeepScreenOn.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					KeepScreenOn v = values[i];
					items[i] = v.toString();
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						KeepScreenOn v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_KILL_PROCESS:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.kill_process_input);
				final KillProcess values[] = KillProcess.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, KillProcess.DEFAULT.shouldKill());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					KillProcess v = values[i];
					items[i] = v.toString();
					if (v.shouldKill() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						KillProcess v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_KILL_PROCESS, v.shouldKill());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_KILL_PROCESS, v.shouldKill());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_FILE_CACHE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.file_cache_input);
				final FileCache values[] = FileCache.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, FileCache.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					FileCache v = values[i];
					items[i] = v.toString();
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						FileCache v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_FILE_CACHE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_FILE_CACHE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_AUTOLOAD:
			{
				dialog = createStringOptionDialogBuilder(AutoLoad.values(), AutoLoad.DEFAULT, ChallengerViewer.PROPERTY_AUTOLOAD_MODE, R.string.autoload_input).create();
				break;
			}
			case DIALOG_LIBRARY_COVER_SIZE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.library_cover_size_input);
				final LibraryCoverSize[] values = LibraryCoverSize.values();
				int len = values.length;
				// Cover size is a float matched with Float.compare, like the bitmap scale above.
				float currentSize = provider.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					LibraryCoverSize v = values[i];
					items[i] = v.toString();
					if (Float.compare(v.getSize(), currentSize) == 0)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						LibraryCoverSize v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, v.getSize());
						Editor edit = preferences.edit();
						edit.putFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, v.getSize());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_LIBRARY_DISPLAY_MODE:
			{
				dialog = createStringOptionDialogBuilder(LibraryDisplay.values(), LibraryDisplay.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, R.string.library_display_mode_input).create();
				break;
			}
			case DIALOG_NEXT_PAGE_AUTOLOAD:
			{
				dialog = createStringOptionDialogBuilder(NextPageAutoLoad.values(), NextPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, R.string.next_page_autoload_input).create();
				break;
			}
			case DIALOG_PREVIOUS_PAGE_AUTOLOAD:
			{
				dialog = createStringOptionDialogBuilder(PreviousPageAutoLoad.values(), PreviousPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, R.string.previous_page_autoload_input).create();
				break;
			}
			case DIALOG_LIBRARY_AUTOLOAD:
			{
				dialog = createStringOptionDialogBuilder(LibraryAutoLoad.values(), LibraryAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, R.string.library_autoload_input).create();
				break;
			}
			case DIALOG_LIBRARY_AUTOREFRESH:
			{
				dialog = createStringOptionDialogBuilder(LibraryAutoRefresh.values(), LibraryAutoRefresh.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, R.string.library_autorefresh_input).create();
				break;
			}
			case DIALOG_COMIC_VIEW_DISPLAY_MODE:
			{
				dialog = createStringOptionDialogBuilder(ComicViewDisplay.values(), ComicViewDisplay.DEFAULT, ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, R.string.comic_view_display_mode_input).create();
				break;
			}
			case DIALOG_COVER_GENERATION_MODE:
			{
				dialog = createStringOptionDialogBuilder(CoverGeneration.values(), CoverGeneration.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, R.string.library_cover_generation_input).create();
				break;
			}
			case DIALOG_LIBRARY_COLLECTION_GROUPING:
			{
				dialog = createStringOptionDialogBuilder(LibraryCollectionGrouping.values(), LibraryCollectionGrouping.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, R.string.library_collection_grouping_input).create();
				break;
			}
			case DIALOG_ROTATE_DOUBLE_PAGES:
			{
				dialog = createStringOptionDialogBuilder(RotateDoublePages.values(), RotateDoublePages.DEFAULT, ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, R.string.rotate_double_pages_input).create();
				break;
			}
			case DIALOG_AGGRESSIVE_CACHE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.aggressive_cache_input);
				final AggressiveCache values[] = AggressiveCache.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, AggressiveCache.DEFAULT.isActive());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					AggressiveCache v = values[i];
					items[i] = v.toString();
					if (v.isActive() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						AggressiveCache v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, v.isActive());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_AGGRESSIVE_CACHE, v.isActive());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_PROGRESSBAR_SIZE:
			{
				dialog = createStringOptionDialogBuilder(ProgressBarSize.values(), ProgressBarSize.DEFAULT, ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, R.string.progressbar_size_input).create();
				break;
			}
			case DIALOG_SWIPE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.swipe_input);
				final Swipe values[] = Swipe.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_SWIPE, Swipe.DEFAULT.isOn());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					Swipe v = values[i];
					items[i] = v.toString();
					if (v.isOn() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						Swipe v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_SWIPE, v.isOn());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_SWIPE, v.isOn());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_TAP_TO_NEXT_PREVIOUS:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tap_to_next_previous_input);
				final TapToNextPrevious values[] = TapToNextPrevious.values();
				int len = values.length;
				boolean active = provider.getBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, TapToNextPrevious.DEFAULT.isOn());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					TapToNextPrevious v = values[i];
					items[i] = v.toString();
					if (v.isOn() == active)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						TapToNextPrevious v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, v.isOn());
						Editor edit = preferences.edit();
						edit.putBoolean(ChallengerViewer.PROPERTY_TAP_TO_NEXT_PREVIOUS, v.isOn());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_BORDER_CROPPING:
			{
				dialog = createStringOptionDialogBuilder(BorderCropping.values(), BorderCropping.DEFAULT, ChallengerViewer.PROPERTY_BORDER_CROPPING, R.string.border_cropping_input).create();
				break;
			}
			case DIALOG_READING_ORIENTATION:
			{
				dialog = createStringOptionDialogBuilder(ReadingOrientation.values(), ReadingOrientation.DEFAULT, ChallengerViewer.PROPERTY_READING_ORIENTATION, R.string.reading_orientation_input).create();
				break;
			}
			case DIALOG_SHOW_MENU:
			{
				dialog = createStringOptionDialogBuilder(ShowMenu.values(), ShowMenu.DEFAULT, ChallengerViewer.PROPERTY_SHOW_MENU, R.string.show_menu_input).create();
				break;
			}
			case DIALOG_COMIC_LONG_PRESS_ACTION:
			{
				dialog = createStringOptionDialogBuilder(ComicLongPressAction.values(), ComicLongPressAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_LONG_PRESS, R.string.comics_long_press_action_input).create();
				break;
			}
			case DIALOG_COMIC_DOUBLE_PRESS_ACTION:
			{
				dialog = createStringOptionDialogBuilder(ComicDoublePressAction.values(), ComicDoublePressAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, R.string.comics_double_press_action_input).create();
				break;
			}
			case DIALOG_COMIC_DOUBLE_PRESS_ZOOM_SCALE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.double_tap_zoom_scale_input);
				final DoubleTapZoomScale[] values = DoubleTapZoomScale.values();
				int len = values.length;
				// The zoom scale is a float matched exactly against each constant's scale.
				float currentSize = provider.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, DoubleTapZoomScale.DEFAULT.getScale());
				int sz = -1;
				String[] items = new String[len];
				for (int i = 0; i < len; i++)
				{
					DoubleTapZoomScale v = values[i];
					items[i] = v.toString();
					if (Float.compare(v.getScale(), currentSize) == 0)
					{
						sz = i;
					}
				}
				builder.setSingleChoiceItems(items, sz, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						DoubleTapZoomScale v = values[index];
						Intent intent = getIntent();
						intent.putExtra(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, v.getScale());
						Editor edit = preferences.edit();
						edit.putFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, v.getScale());
						edit.apply();
						CoreHelper.dismissDialog(dialog);
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_COMIC_BACK_KEY_ACTION:
			{
				dialog = createStringOptionDialogBuilder(ComicBackKeyAction.values(), ComicBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_COMIC_ACTION_BACK_KEY, R.string.comics_back_key_action_input).create();
				break;
			}
			case DIALOG_BOOK_LONG_PRESS_ACTION:
			{
				dialog = createStringOptionDialogBuilder(BookLongPressAction.values(), BookLongPressAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, R.string.books_long_press_action_input).create();
				break;
			}
			case DIALOG_BOOK_DOUBLE_PRESS_ACTION:
			{
				dialog = createStringOptionDialogBuilder(BookDoublePressAction.values(), BookDoublePressAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, R.string.books_double_press_action_input).create();
				break;
			}
			case DIALOG_BOOK_BACK_KEY_ACTION:
			{
				dialog = createStringOptionDialogBuilder(BookBackKeyAction.values(), BookBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, R.string.books_back_key_action_input).create();
				break;
			}
			case DIALOG_COMICS_INFO_FORMAT_TYPE:
			{
				dialog = createStringOptionDialogBuilder(ComicsInfoFormat.values(), ComicsInfoFormat.DEFAULT, ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, R.string.page_number_type_input).create();
				break;
			}
			case DIALOG_PAGE_NUMBER_POSITION:
			{
				dialog = createStringOptionDialogBuilder(PageNumberPosition.values(), PageNumberPosition.DEFAULT, ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, R.string.page_number_position_input).create();
				break;
			}
			case DIALOG_LIBRARY_GRID_ITEM_DISPLAY_MODE:
			{
				dialog = createStringOptionDialogBuilder(LibraryGridItemDisplay.values(), LibraryGridItemDisplay.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, R.string.library_grid_item_display_input).create();
				break;
			}
			case DIALOG_LIBRARY_TEXT_TYPE:
			{
				dialog = createStringOptionDialogBuilder(LibraryText.values(), LibraryText.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, R.string.library_text_type_input).create();
				break;
			}
			case DIALOG_HIGH_RES_BITMAP_RANGE:
			{
				dialog = createStringOptionDialogBuilder(HighResolutionBitmapRange.values(), HighResolutionBitmapRange.DEFAULT, ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, R.string.high_res_bitmap_range_input).create();
				break;
			}
			case DIALOG_DEFAULT_VIEW_BACK_KEY_ACTION:
			{
				dialog = createStringOptionDialogBuilder(DefaultViewBackKeyAction.values(), DefaultViewBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY, R.string.home_view_back_key_action_input).create();
				break;
			}
			case DIALOG_LIBRARY_BACK_KEY_ACTION:
			{
				dialog = createStringOptionDialogBuilder(LibraryBackKeyAction.values(), LibraryBackKeyAction.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, R.string.library_back_key_action_input).create();
				break;
			}
			case DIALOG_VOLUME_BUTTON_ACTION:
			{
				dialog = createStringOptionDialogBuilder(VolumeButtonAction.values(), VolumeButtonAction.DEFAULT, ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, R.string.volume_button_action_input).create();
				break;
			}
			case DIALOG_RESTORE_DEFAULT:
			{
				// The confirmation is built and shown right here instead of being returned, so
				// dialog stays null for this id. On yes, every key in these preferences is
				// cleared, including history and the current file; the Intent extras are not
				// touched here.
				OnClickListener listener = new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Editor edit = preferences.edit();
							edit.clear();
							edit.apply();

							CoreHelper.showToast(OptionDialog.this, R.string.reset_option_default_done);
						}
					}
				};

				new AlertDialog.Builder(this).setMessage(R.string.confirmation).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
				break;
			}
		}

		return dialog;
	}

	/**
	 * Back hands over the Intent as the RESULT_OK result and closes. The Intent holds every
	 * setting copied in onCreate plus any changes made in the dialogs. Other keys get default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				return true;
			}
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	/**
	 * Builds a single-choice list for an enum-valued setting. Rows show each constant's toString,
	 * while the stored value and the Intent extra use name(). Picking a row writes that name under
	 * property to both the Intent and preferences, then dismisses the dialog; the caller calls
	 * create() on the returned builder.
	 */
	private AlertDialog.Builder createStringOptionDialogBuilder(final Enum<?>[] values, Enum<?> defaultValue, final String property, int resourceTitle)
	{
		final SharedPreferences preferences = Preference.getPreference(this);
		PropertyProvider provider = PropertyProviderFactory.getProvider(preferences);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resourceTitle);
		int len = values.length;
		// The default's name is used when nothing is stored, so the DEFAULT row is checked then,
		// provided DEFAULT is among values.
		String currentOption = provider.getString(property, defaultValue.name());
		int sz = -1;
		String[] items = new String[len];
		for (int i = 0; i < len; i++)
		{
			Enum<?> v = values[i];
			items[i] = v.toString();
			// Matching is by name, so a stored name that no longer matches any constant leaves sz
			// at -1 and no row checked.
			if (v.name().equals(currentOption))
			{
				sz = i;
			}
		}
		builder.setSingleChoiceItems(items, sz, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int index)
			{
				// index is the row's position in items, which mirrors values one to one.
				Enum<?> v = values[index];
				Intent intent = getIntent();
				intent.putExtra(property, v.name());
				Editor edit = preferences.edit();
				edit.putString(property, v.name());
				edit.apply();
				CoreHelper.dismissDialog(dialog);
			}
		});
		return builder;
	}
}
