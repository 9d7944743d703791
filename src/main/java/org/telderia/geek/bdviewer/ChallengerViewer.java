/*
 * The main activity of a comic and book reader. It obtains storage access, then through
 * onCreateCore and onNewIntent copies or records the file named by the launch intent and builds a
 * ProtectedFrameLayout driven by a ViewSwitcher. Files chosen in child activities come back
 * through onActivityResult, which writes provider and file keys to SharedPreferences and asks the
 * ViewSwitcher to open them. activityRank counts children started for a result, so onStop only
 * cleans providers when none is pending. PageListener callbacks at a book's first or last page
 * preload, open or offer the neighbouring library issue, following the autoload preferences. The
 * state these paths share is a set of preference keys built on the class-name prefix, each with a
 * ".backup" twin that keeps the last file once autoload clears the live keys.
 */
package org.telderia.geek.bdviewer;

import static org.telderia.geek.bdviewer.provider.Provider.Type.FILE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Arrays;
import java.util.Date;

import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.telderia.geek.bdviewer.core.ActionHelper;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.TransitionHelper;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.OverviewController;
import org.telderia.geek.bdviewer.gui.PageListener;
import org.telderia.geek.bdviewer.gui.ProtectedFrameLayout;
import org.telderia.geek.bdviewer.gui.QuitableActivity;
import org.telderia.geek.bdviewer.gui.ViewSwitcher;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.DefaultBackKeyAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookBackKeyActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookDoublePressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayBookLongPressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicBackKeyActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicDoublePressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayComicLongPressActionsListAction;
import org.telderia.geek.bdviewer.gui.action.DisplayLibraryAction;
import org.telderia.geek.bdviewer.gui.action.DisplayOptionAction;
import org.telderia.geek.bdviewer.gui.action.GotoAction;
import org.telderia.geek.bdviewer.gui.action.LoadOtherComicIssueActivity;
import org.telderia.geek.bdviewer.gui.action.NoActionAction;
import org.telderia.geek.bdviewer.gui.action.OpenDriveAction;
import org.telderia.geek.bdviewer.gui.action.OpenDropBoxAction;
import org.telderia.geek.bdviewer.gui.action.OpenFtpAction;
import org.telderia.geek.bdviewer.gui.action.OpenLocalAction;
import org.telderia.geek.bdviewer.gui.action.OpenMegaAction;
import org.telderia.geek.bdviewer.gui.action.OpenNetworkAction;
import org.telderia.geek.bdviewer.gui.action.OpenOpdsAction;
import org.telderia.geek.bdviewer.gui.action.OpenSFtpAction;
import org.telderia.geek.bdviewer.gui.action.OpenSambaAction;
import org.telderia.geek.bdviewer.gui.action.OpenSkydriveAction;
import org.telderia.geek.bdviewer.gui.action.OpenUPnPAction;
import org.telderia.geek.bdviewer.gui.action.OpenUbooquityAction;
import org.telderia.geek.bdviewer.gui.action.OpenWebdavAction;
import org.telderia.geek.bdviewer.gui.action.QuitAction;
import org.telderia.geek.bdviewer.gui.action.SetHomeViewAction;
import org.telderia.geek.bdviewer.gui.action.SoftQuitAction;
import org.telderia.geek.bdviewer.gui.action.ToggleFullscreenAction;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.drawable.SmartBitmap;
import org.telderia.geek.bdviewer.gui.gallery.GalleryBitmapAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryCollectionAdapter;
import org.telderia.geek.bdviewer.gui.gallery.GalleryLibraryComicAdapter;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
import org.telderia.geek.bdviewer.gui.option.DefaultViewBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.EpubRenderer;
import org.telderia.geek.bdviewer.gui.option.KillProcess;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryDefaultSelection;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LockOrientation;
import org.telderia.geek.bdviewer.gui.option.NextPageAutoLoad;
import org.telderia.geek.bdviewer.gui.option.NoLimitResolution;
import org.telderia.geek.bdviewer.gui.option.OptionAdvanceMode;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.PreviousPageAutoLoad;
import org.telderia.geek.bdviewer.gui.option.ToggleFullscreen;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadHomeScreenTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLastFileIfLocalTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLastFileTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.AutoloadLibraryTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.PhoneTemplate;
import org.telderia.geek.bdviewer.gui.option.wizard.TabletTemplate;
import org.telderia.geek.bdviewer.library.LibraryBookmarkGridDialog;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.LibraryDialog;
import org.telderia.geek.bdviewer.library.LibraryFolderViewGridDialog;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.SupportedMime;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFileActivity;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;
import org.telderia.geek.bdviewer.provider.file.FileDialog;
import org.telderia.geek.bdviewer.provider.ftp.FtpDialog;
import org.telderia.geek.bdviewer.provider.mega.MegaDialog;
import org.telderia.geek.bdviewer.provider.opds.OPDSDialog;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.samba.SambaDialog;
import org.telderia.geek.bdviewer.provider.sftp.SFtpDialog;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;
import org.seamless.util.logging.LoggingUtil;

public final class ChallengerViewer extends CustomActivity implements
		PageListener, OverviewController, QuitableActivity {
	/**
	 * Request codes for startActivityForResult and requestPermissions. onActivityResult treats
	 * REQUEST_OPEN_FILE, REQUEST_NEXT_COMIC_ISSUE and REQUEST_PREVIOUS_COMIC_ISSUE the same way,
	 * so any of them opens the returned file. REQUEST_RELOAD_LAST_OPENED is passed only by
	 * openLastFile's direct call, and the storage and contact codes are routed in
	 * onRequestPermissionsResult and onActivityResult.
	 */
	public static final int REQUEST_OPEN_FILE = 1;
	public static final int REQUEST_OPTION = 2;
	public static final int REQUEST_NEXT_COMIC_ISSUE = 3;
	public static final int REQUEST_PREVIOUS_COMIC_ISSUE = 4;
	public static final int REQUEST_RELOAD_LAST_OPENED = 5;
	public static final int REQUEST_DROPBOX_AUTHENTICATION = 6;
	public static final int REQUEST_SHARE_COVER = 7;
	public static final int REQUEST_STORAGE_PERMISSION = 8;
	public static final int REQUEST_CONTACT_PERMISSION_DRIVE_FILE = 9;
	public static final int REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY = 10;
	public static final int REQUEST_APP_STORAGE_ACCESS_REQUEST_CODE = 11;
	/**
	 * Result codes returned by child activities. onActivityResult turns RESULT_OPTION_CHANGED and
	 * RESULT_LIBRARY_CHANGED into RESULT_OK with REQUEST_OPTION, so both reload options, and only
	 * the library one reopens the library afterwards. A new result code has to be handled there
	 * too, or it is ignored.
	 */
	public static final int RESULT_OPTION_CHANGED = 100001;
	public static final int RESULT_LIBRARY_CHANGED = 100002;
	public static final int RESULT_MUST_EXIT = 100003;
	public static final int RESULT_ADD_LIBRARY = 100004;
	public static final int RESULT_SWITCH_TO_HOME = 100005;
	/**
	 * Managed dialog ids, each one more than the previous, starting at 1: DIALOG_SAMBA_OPTION is
	 * 2, DIALOG_WEBDAV_OPTION is 3, and so on. An id added at the end leaves the others unchanged.
	 * An id inserted in the middle shifts every later value.
	 */
	public static final int DIALOG_WIZARD_PHONE_TABLET = 1;
	public static final int DIALOG_SAMBA_OPTION = DIALOG_WIZARD_PHONE_TABLET + 1;
	public static final int DIALOG_WEBDAV_OPTION = DIALOG_SAMBA_OPTION + 1;
	public static final int DIALOG_SFTP_OPTION = DIALOG_WEBDAV_OPTION + 1;
	public static final int DIALOG_FTP_OPTION = DIALOG_SFTP_OPTION + 1;
	public static final int DIALOG_COLOR_OPTION = DIALOG_FTP_OPTION + 1;
	public static final int DIALOG_COMIC_DOUBLE_PRESS_ACTION_LIST = DIALOG_COLOR_OPTION + 1;
	public static final int DIALOG_COMIC_LONG_PRESS_ACTION_LIST = DIALOG_COMIC_DOUBLE_PRESS_ACTION_LIST + 1;
	public static final int DIALOG_COMIC_BACK_KEY_ACTION_LIST = DIALOG_COMIC_LONG_PRESS_ACTION_LIST + 1;
	public static final int DIALOG_BOOK_DOUBLE_PRESS_ACTION_LIST = DIALOG_COMIC_BACK_KEY_ACTION_LIST + 1;
	public static final int DIALOG_BOOK_LONG_PRESS_ACTION_LIST = DIALOG_BOOK_DOUBLE_PRESS_ACTION_LIST + 1;
	public static final int DIALOG_BOOK_BACK_KEY_ACTION_LIST = DIALOG_BOOK_LONG_PRESS_ACTION_LIST + 1;
	public static final int DIALOG_OPEN_OTHER = DIALOG_BOOK_BACK_KEY_ACTION_LIST + 1;
	public static final int DIALOG_SET_COMIC_COVER = DIALOG_OPEN_OTHER + 1;
	public static final int DIALOG_OPDS_OPTION = DIALOG_SET_COMIC_COVER + 1;
	public static final int DIALOG_UBOOQUITY_OPTION = DIALOG_OPDS_OPTION + 1;
	public static final int DIALOG_ADD_LIBRARY_OTHER = DIALOG_UBOOQUITY_OPTION + 1;
	public static final int DIALOG_WIZARD_AUTOLOAD = DIALOG_ADD_LIBRARY_OTHER + 1;
	public static final int DIALOG_MEGA_OPTION = DIALOG_WIZARD_AUTOLOAD + 1;
	public static final int DIALOG_STORAGE_FULL_ACCESS = DIALOG_MEGA_OPTION + 1;

	public static final String SOURCE_ROOT = "/";

	/**
	 * Upper bound in milliseconds for onActivityResult's wait on viewInitLock when the current
	 * view has not been published yet.
	 */
	private static final int VIEW_INIT_MAX_DELAY = 10000;

	/**
	 * Intent scheme that onNewIntent accepts alongside SCHEME_FILE. Both schemes go through the
	 * same check: an existing path is used as is, anything else is copied through the content
	 * resolver.
	 */
	private static final String CONTENT_FILE = "content";

	private static final Logger LOG = LoggerBuilder
			.getLogger(ChallengerViewer.class.getName());

	/**
	 * Default cache size limit : 100mo
	 */
	public static final long DEFAULT_CACHE_SIZE = 100 * 1024 * 1024;
	private static final long MEGA_OCTETS = 1024 * 1024;

	private static final String SCHEME_FILE = "file";

	/**
	 * Window of sibling entries that prepareComic fetches around the target entry of a folder. The
	 * range runs from index - PREVIOUS_ISSUE_PRELOAD_COUNT inclusive to index +
	 * NEXT_ISSUE_PRELOAD_COUNT exclusive, clamped to the array. For index 5 in a folder of 7
	 * entries this gives entries 2 to 6.
	 */
	private static final int PREVIOUS_ISSUE_PRELOAD_COUNT = 3;
	private static final int NEXT_ISSUE_PRELOAD_COUNT = 3;

	/**
	 * Every property key below is this fully qualified class name plus a suffix. Renaming or
	 * moving the class changes every key, and values already stored under the old keys would no
	 * longer be read.
	 */
	public static final String CHALLENGER_VIEWER_PROPERTY_PREFIX = ChallengerViewer.class
			.getName();
	/**
	 * Holds the date string written by disclamerOk. showStartupDialog treats a missing value as a
	 * first launch and shows the setup wizard.
	 */
	private static final String PROPERTY_DISCLAMER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".disclamer";

	public static final String PROPERTY_CURRENT_FILE_EXTRA = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.extra";
	/**
	 * Live keys for the file being read. cleanAutoloadProperties copies each non-null value to the
	 * same key plus ".backup" before removing it. getDefaultView and openLastFile read those
	 * backups, so the home screen can still offer the last file.
	 */
	public static final String PROPERTY_CURRENT_FOLDER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.folder";
	public static final String PROPERTY_CURRENT_FILE_ID = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.filename";
	/**
	 * Temp keys describe a copy that onNewIntent made from a content intent. The temp folder is
	 * read before the live folder, and onNewIntent removes all temp keys on any intent that made
	 * no copy.
	 */
	public static final String PROPERTY_CURRENT_TEMP_FOLDER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.temp.folder";
	public static final String PROPERTY_CURRENT_FILE_TEMP_ID = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.temp.filename";
	public static final String PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.temp.compressedArchiveFilename";
	public static final String PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.compressedArchiveFilename";
	/**
	 * Book place of the current file. cleanAutoloadProperties moves it to its ".backup" keys and
	 * openLastFile moves it back when every live key is empty.
	 */
	public static final String PROPERTY_CURRENT_BOOK_INDEX = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.book.index";
	public static final String PROPERTY_CURRENT_BOOK_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.book.position";
	/**
	 * Written as ints by loadComicFile when a library EPUB's current page holds an "index
	 * position" pair, for example "3 1520" gives index 3 and position 1520.
	 */
	public static final String PROPERTY_LIBRARY_BOOK_INDEX = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.book.index";
	public static final String PROPERTY_LIBRARY_BOOK_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.book.position";
	/**
	 * Cache path handed as an intent extra to the local file chooser and to several remote
	 * browsers. Those callers pass it only when it is set, except the local chooser, which always
	 * passes the value, null included.
	 */
	public static final String PROPERTY_CURRENT_CACHE_PATH = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.cache.path";
	public static final String PROPERTY_CURRENT_CACHE_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.cache.size";
	public static final String PROPERTY_FILE_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.fileCache";
	public static final String PROPERTY_AGGRESSIVE_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.cache.aggressive";
	public static final String PROPERTY_CURRENT_SCALE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.scale";
	public static final String PROPERTY_THUMBNAIL_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.thumbnail.type";
	public static final String PROPERTY_SCROLLING_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.scrolling.orientation";
	public static final String PROPERTY_FITTING_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.fitting.type";
	public static final String PROPERTY_BORDER_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.border.type";
	public static final String PROPERTY_PAGE_NUMBER_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.type";
	public static final String PROPERTY_PAGE_NUMBER_TIMEOUT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.timeout";
	public static final String PROPERTY_PAGE_NUMBER_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.page.number.position";
	public static final String PROPERTY_COMICS_TITLE_POSITION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.comics.title.position";
	public static final String PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.comics.title.onFirstPage";
	public static final String PROPERTY_BORDER_CROPPING = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.border.cropping";
	public static final String PROPERTY_ROTATE_DOUBLE_PAGES = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.doublepages.rotate";
	public static final String PROPERTY_VELOCITY_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.velocity.type";
	public static final String PROPERTY_SWIPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.swipe";
	public static final String PROPERTY_SWIPE_VELOCITY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.swipe.velocity";
	public static final String PROPERTY_TAP_TO_NEXT_PREVIOUS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.tapToNextPrevious";
	public static final String PROPERTY_AUTOSCROLL_SPEED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.autoscroll.speed";
	public static final String PROPERTY_ANIMATEDSCROLL_SPEED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.animatedscroll.speed";
	public static final String PROPERTY_SCREEN_BRIGHTNESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.screen.brightness";
	public static final String PROPERTY_GAMMA = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.gamma";
	public static final String PROPERTY_BRIGHTNESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.brightness";
	public static final String PROPERTY_CONTRAST = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.contrast";
	public static final String PROPERTY_COLOR_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.color.active";
	public static final String PROPERTY_FILTER_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.filter.active";
	public static final String PROPERTY_SCALE_FILTER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.scaleFilter";
	public static final String PROPERTY_UPSCALE_SMALL_IMAGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.upscaleSmallImage";
	public static final String PROPERTY_BITMAP_PER_PAGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapPerPage";
	public static final String PROPERTY_SCROLLING_STEP = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.scroll.step";
	public static final String PROPERTY_CACHE_LOCATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.cache.location";
	/**
	 * Name of a Provider.Type constant. checkAutoloadPreference uses PROPERTY_PROVIDER_TEMP when
	 * present and this key otherwise, falling back to Provider.Type.DEFAULT when the name does not
	 * parse. A successful open in onActivityResult removes the temp key and rewrites this one.
	 */
	public static final String PROPERTY_PROVIDER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.provider";
	public static final String PROPERTY_PROVIDER_TEMP = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.temp.provider";
	public static final String PROPERTY_BITMAP_STAT_COUNT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.count";
	public static final String PROPERTY_BITMAP_STAT_CUMULATED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.cumulated";
	public static final String PROPERTY_PDF_BITMAP_STAT_COUNT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".pdf.bitmapStat.count";
	public static final String PROPERTY_PDF_BITMAP_STAT_CUMULATED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".pdf.bitmapStat.cumulated";
	public static final String PROPERTY_DJVU_BITMAP_STAT_COUNT = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".djvu.bitmapStat.count";
	public static final String PROPERTY_DJVU_BITMAP_STAT_CUMULATED = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".djvu.bitmapStat.cumulated";
	public static final String PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.bitmapStat.active";
	public static final String PROPERTY_FULLSCREEN_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.fullscreen.mode";
	public static final String PROPERTY_NAVIGATION_BAR_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.navigationBar.hidden";
	/**
	 * AutoLoad constant name read by checkAutoloadPreference to decide whether the last file's
	 * live keys survive a start, and by LauncherView to decide whether the library opens on first
	 * initialisation.
	 */
	public static final String PROPERTY_AUTOLOAD_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.autoload.mode";
	public static final String PROPERTY_LIBRARY_COVER_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.cover.size";
	public static final String PROPERTY_LIBRARY_DEFAULT_SELECTION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.default.selection";
	public static final String PROPERTY_LIBRARY_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.display.mode";
	public static final String PROPERTY_LIBRARY_TEXT_TYPE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.text.type";
	public static final String PROPERTY_LIBRARY_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.autoload";
	public static final String PROPERTY_LIBRARY_AUTOREFRESH = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.autorefresh";
	public static final String PROPERTY_NEXT_PAGE_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".next.page.autoload";
	public static final String PROPERTY_PREVIOUS_PAGE_AUTOLOAD = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".previous.page.autoload";
	public static final String PROPERTY_LOCK_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".orientation.lock";
	public static final String PROPERTY_COMIC_VIEW_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".comic.display.mode";
	public static final String PROPERTY_ALREADY_READ_OVERLAY_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.alreadyReadOverlay.active";
	public static final String PROPERTY_KEEP_SCREEN_ON_ACTIVE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".current.screen.keepOn";
	/**
	 * Boolean read by MyScreenBroadcastReceiver. When true and no on-top display is flagged,
	 * turning the screen off finishes the activity and exits the process.
	 */
	public static final String PROPERTY_KILL_PROCESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".killProcess";
	public static final String PROPERTY_LIBRARY_COVER_GENERATION_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.cover.generationMode";
	public static final String PROPERTY_LIBRARY_EXPORT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.export.Mode";
	public static final String PROPERTY_LIBRARY_SORT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.sort.Mode";
	public static final String PROPERTY_LIBRARY_FILTER_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.filter.Mode";
	public static final String PROPERTY_THEME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".theme";
	public static final String PROPERTY_DEFAULT_VIEW_THEME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".home.theme";
	public static final String PROPERTY_PROGRESSBAR_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".progressbar.size";
	public static final String PROPERTY_LIBRARY_COLLECTION_GROUPING = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.collection.grouping";
	public static final String PROPERTY_COMIC_ACTION_LONG_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.longPress";
	public static final String PROPERTY_COMIC_ACTION_DOUBLE_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.doublePress";
	public static final String PROPERTY_BOOK_ACTION_LONG_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.longPress";
	public static final String PROPERTY_BOOK_ACTION_DOUBLE_PRESS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.doublePress";
	public static final String PROPERTY_COMIC_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.backKey";
	public static final String PROPERTY_BOOK_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.action.backKey";
	public static final String PROPERTY_LIBRARY_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.action.backKey";
	/**
	 * DefaultViewBackKeyAction constant name. onActivityResult maps it through ActionRepository to
	 * the action that runs when back is pressed on the home view.
	 */
	public static final String PROPERTY_HOME_VIEW_ACTION_BACK_KEY = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".home.action.backKey";
	public static final String PROPERTY_READING_ORIENTATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".reading.orientation";
	public static final String PROPERTY_SHOW_MENU = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".menu.show";

	public static final String PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.doubleTapZoom.scale";
	public static final String PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.grid.item.display.mode";
	public static final String PROPERTY_LIBRARY_FOLDER_MIX_ITEMS = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".library.folder.item.mix";
	/**
	 * Account name forwarded to DriveDialog by drive_connect, only when a value is stored.
	 */
	public static final String PROPERTY_DRIVE_ACCOUNT_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".drive.account.name";
	public static final String PROPERTY_DRIVE_REFRESH_DATE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".drive.refresh.date";
	public static final String PROPERTY_DROPBOX_ACCESS_SECRET = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".dropbox.accessSecret";
	public static final String PROPERTY_MEMORY_CACHE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".memory.cache";
	public static final String PROPERTY_MEMORY_RECYCLE_BITMAP = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".memory.recycleBitmap";
	public static final String PROPERTY_HIGH_RES_BITMAP_RANGE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".highResBitmapRange";
	/**
	 * Set to the BASIC mode's isAdvance value by showStartupDialog on a first launch, before the
	 * wizard appears.
	 */
	public static final String PROPERTY_OPTION_ADVANCED_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".option.advancedMode";
	public static final String PROPERTY_VOLUME_BUTTON_ACTION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".action.volumeButton";
	public static final String PROPERTY_BOOK_NIGHT_MODE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.nightMode";
	public static final String PROPERTY_HARDWARE_ACCELERATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".hardwareAcceleration";
	/**
	 * NoLimitResolution constant name. onNewIntent sets the static
	 * BitmapDecoderHelper.noLimitResolution to true only for NO_LIMIT, and to false for every
	 * other value, including an unparsable one, which falls back to DEFAULT.
	 */
	public static final String PROPERTY_NO_LIMIT_RESOLUTION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".noLimitResolution";
	public static final String PROPERTY_BITMAP_MEMORY_OPTIMIZATION = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".bitmapMemoryOptimization";
	public static final String PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".showAlphaQuickAccessInLibraryView";
	public static final String PROPERTY_BOOK_TEXT_SIZE = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.textSize";
	/**
	 * EpubRenderer constant name. Every renderer except CLASSIC sets
	 * BookFileManager.isEpubSupported in onNewIntent, and loadComicFile checks that flag before
	 * treating a .epub entry as a book.
	 */
	public static final String PROPERTY_BOOK_RENDERER = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".book.renderer";

	/**
	 * Intent extras naming a library comic by path and provider. onNewIntent treats the start as
	 * coming from a widget only when both are present, then looks the comic up with
	 * LibraryDBHelper.findComic.
	 */
	public final static String SHORTCUT_PATH_PARAMETER_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".shortcut.path";
	public final static String SHORTCUT_PROVIDER_PARAMETER_NAME = CHALLENGER_VIEWER_PROPERTY_PREFIX
			+ ".shortcut.provider";

	/**
	 * Subfolder of the cache folder that receives copies of content-scheme files. It is created if
	 * missing and emptied with CoreHelper.cleanFolder before each new copy is written.
	 */
	private static final String TMP_FOLDER_NAME = "tmp";
	private static final String TMP_FILE_PREFIX = "ccv";

	/**
	 * Milliseconds within which a second softQuit call exits. With a first call at time T, a
	 * second at T + 1200 quits, while one at T + 4000 only shows the warning again and restarts
	 * the window.
	 */
	private static final int EXIT_WARN_DURATION = 3000;

	/**
	 * Static flag set through setOnTopDisplay. While true, the screen-off receiver does not kill
	 * the process even when PROPERTY_KILL_PROCESS is on.
	 */
	private static boolean isOnTopDisplay = false;

	/**
	 * Background threads from onPrepareFirstPage and onPrepareLastPage. Each new call interrupts
	 * the thread still held in its field before starting a replacement, and clean interrupts both.
	 */
	private Thread prepareFirstPageThread;
	private Thread prepareLastPageThread;

	/**
	 * Root frame holding the reading views and the home view. It becomes the content view again
	 * after the LauncherView, the wizards and every child activity result, and a new one is built
	 * on each onNewIntent.
	 */
	private ViewGroup viewGroup;

	/**
	 * Home-screen layout from getDefaultView. onDefaultPage adds it to viewGroup with a fade-in
	 * and removes it after a fade-out.
	 */
	private View defaultView;

	/**
	 * Chooses and holds the current ChallengerView and supplies menus, back-key actions and the
	 * overview gallery. It stays null until onNewIntent runs, which is why nearly every callback
	 * checks it first.
	 */
	private ViewSwitcher viewSwitcher;

	/**
	 * Monitor linking the startup task in onNewIntent and onActivityResult. The task assigns
	 * challengerView and installs the LauncherView while holding it, then calls notifyAll.
	 * onActivityResult waits on it when the current view has no View yet.
	 */
	private final Object viewInitLock = new Object();

	/**
	 * View most recently returned by viewSwitcher.getView or viewSwitcher.open. onNewIntent,
	 * loadPreference and onActivityResult replace it, and menu commands and comic loading read it.
	 */
	private ChallengerView challengerView;

	/**
	 * Set only inside onDefaultPage's UI-thread runnable. It hides page-related menu items, routes
	 * the back key to the home action, blocks configuration forwarding and forces a reload when
	 * options change.
	 */
	private boolean homeViewDisplayed = false;

	/**
	 * Number of child activity currently opened.
	 */
	private int activityRank = 0;

	/**
	 * Starts true, so setFullscreenMode(true) on a first load changes nothing. Window flags are
	 * touched only when a requested value differs from this field.
	 */
	private boolean fullscreenMode = true;

	/**
	 * Starts true and is set false by a file or content intent, by REQUEST_RELOAD_LAST_OPENED and
	 * after every open-file result, and never set back to true here. Several methods declare a
	 * local enum named autoloadMode that hides this field, so inside them it is reached only as
	 * this.autoloadMode or activity.autoloadMode.
	 */
	private boolean autoloadMode = true;

	/**
	 * Installs a logging handler and a process-wide uncaught-exception logger, then gates setup
	 * behind storage access. From Android R on, all-files access is required and asked for through
	 * DIALOG_STORAGE_FULL_ACCESS. Before R, WRITE_EXTERNAL_STORAGE is requested. onCreateCore runs
	 * here only when access is already held; otherwise it runs later from onActivityResult or
	 * onRequestPermissionsResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
		// Stored before anything else so getContext and getGlobalApplicationContext work for code
		// reached during setup.
		contextActivity = this;
		// The handler only logs. Once it is installed as the default handler, the handler that was
		// installed before it is no longer called for uncaught exceptions on any thread.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				LOG.error("Uncaught Exception", throwable);
			}
		});

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
				// onCreateCore is not called on this path. The dialog's grant button opens the
				// system settings screen, and setup resumes in onActivityResult under
				// REQUEST_APP_STORAGE_ACCESS_REQUEST_CODE.
				runOnUiThread(() -> CoreHelper.showDialog(ChallengerViewer.this, DIALOG_STORAGE_FULL_ACCESS));
			} else {
				onCreateCore(savedInstanceState);
			}
		} else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {// Permission has not been granted yet. Request it directly.
			// The answer arrives in onRequestPermissionsResult, which calls onCreateCore with the
			// intent's extras in place of savedInstanceState.
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							REQUEST_STORAGE_PERMISSION);
		} else {
			onCreateCore(savedInstanceState);
		}
	}

	/**
	 * Common tail of every startup route: onCreate, the permission callback and the all-files
	 * settings result. It can run more than once on one activity, so it unregisters an existing
	 * screen receiver before registering a new one.
	 */
	private void onCreateCore(Bundle savedInstanceState) {
		// init existing activity providers instead of recreate them
		ProviderFactory.preLoad(this);
		CompressedFileManager.preLoad(this);

		// create thread pool
		SmartBitmap.initExecutorServices();

		Intent intent = getIntent();
		// onNewIntent reads this flag back. When onCreateCore is reached from a permission
		// callback, the argument is getIntent().getExtras(), so the flag is true only if the
		// intent carried no extras at that point.
		intent.putExtra("isFirstInitialisation", savedInstanceState == null);

		if (screenBroadcastReceiver != null) {
			unregisterReceiver(screenBroadcastReceiver);
		}
		screenBroadcastReceiver = new MyScreenBroadcastReceiver();
		registerReceiver(screenBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// The launch intent goes through the same onNewIntent path as later intents, so first
		// starts and re-deliveries share one setup.
		onNewIntent(intent);
	}

	/**
	 * Unregistering is wrapped so that any error is logged and super.onDestroy still runs. quit
	 * and the screen receiver null the field after their own unregister, so the guard skips a
	 * receiver that is already gone.
	 */
	@Override
	public void onDestroy() {
		try {
			if(this.screenBroadcastReceiver != null) {
				this.unregisterReceiver(this.screenBroadcastReceiver);
				screenBroadcastReceiver = null;
			}
		} catch (Throwable e) {
			LOG.error("Unable to unregistered screen broadcast receiver", e);
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the activity's state for an intent, either from onCreateCore or from the system. It
	 * sets the global EPUB and resolution flags, then copies or records any file URI. Next it
	 * builds a new frame, home view and ViewSwitcher. Finally it shows the home page at once, or
	 * resolves the file to reopen on a background task before installing a LauncherView.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// initialize properties
		SharedPreferences preference = Preference.getPreference(this);

		// initialize properties
		EpubRenderer epubRenderer;
		// Each enum preference is stored by constant name. An unknown or removed name throws in
		// valueOf and falls back to DEFAULT, so a stale stored value cannot stop startup. The same
		// pattern repeats for every enum preference in this class.
		String epubRendererStr = preference.getString(PROPERTY_BOOK_RENDERER,
				EpubRenderer.DEFAULT.name());
		try {
			epubRenderer = EpubRenderer.valueOf(epubRendererStr);
		} catch (Exception e) {
			epubRenderer = EpubRenderer.DEFAULT;
		}
		// update EPUB support
		BookFileManager.isEpubSupported = epubRenderer != EpubRenderer.CLASSIC;

		// initialize properties
		NoLimitResolution noLimitResolution;
		String noLimitResolutionStr = preference.getString(
				PROPERTY_NO_LIMIT_RESOLUTION, NoLimitResolution.DEFAULT.name());
		try {
			noLimitResolution = NoLimitResolution.valueOf(noLimitResolutionStr);
		} catch (Exception e) {
			noLimitResolution = NoLimitResolution.DEFAULT;
		}
		// Static flag read by the bitmap decoder. It is rewritten on every intent, so an option
		// change takes effect on the next onNewIntent.
		BitmapDecoderHelper.noLimitResolution = noLimitResolution == NoLimitResolution.NO_LIMIT;

		// Runs before this intent's file is recorded, so when it clears the live file keys it
		// clears only the previous file's keys, never those written below.
		checkAutoloadPreference(preference);
		File tmpFile = null;
		boolean isTmpFileCreated = false;
		String scheme = intent.getScheme();
		// A URI of either scheme turns autoloading off for the rest of this activity's life. A
		// path that exists on disk is used directly and recorded further down. Any other path is
		// read through the content resolver into a temp file.
		if (SCHEME_FILE.equals(scheme) || CONTENT_FILE.equals(scheme)) {
			Uri intentData = intent.getData();

			// A content URI's path is checked on disk as well. When it does not name an existing
			// file, the data is read through getContentResolver().openInputStream instead.
			tmpFile = new File(intentData.getPath());
			autoloadMode = false;
			if (!tmpFile.exists()) {
				FileOutputStream out = null;
				InputStream in = null;

				try {
					// An unknown or unsupported MIME type yields null. Nothing is copied, tmpFile
					// becomes null, and isTmpFileCreated stays false, so the temp keys are cleared
					// below and the intent opens nothing.
					SupportedMime supportedMime = SupportedMime.getSupportedMime(getContentResolver().getType(intentData));
					if (supportedMime == null) {
						// not supported
						tmpFile = null;
					} else {
						File cacheFolder = AbstractChallengerImageView
								.getCacheFolder(this, preference);

						in = getContentResolver().openInputStream(intentData);

						File tmp = new File(cacheFolder, TMP_FOLDER_NAME);
						if (!tmp.exists()) {
							tmp.mkdir();
						}
						// Earlier copies are removed first, so the temp folder does not grow by
						// one file for each shared document.
						CoreHelper.cleanFolder(tmp);
						// The copy is named with the TMP_FILE_PREFIX prefix and the extension of
						// the detected MIME type, in the emptied tmp folder.
						tmpFile = File.createTempFile(TMP_FILE_PREFIX,
								supportedMime.getExtension(), tmp);
						out = new FileOutputStream(tmpFile);
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						byte[] buffer = new byte[1024];
						int len;
						while ((len = in.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
						// Set only after the whole stream has been written. A failure part-way
						// leaves it false and nulls tmpFile in the catch, so no half-written copy
						// is recorded.
						isTmpFileCreated = true;

						// The copy is recorded under the temp keys with the FILE provider, and the
						// temp folder then wins when filePath is read below. The live archive name
						// and book place belong to another file, so the copy opens at its beginning.
						Editor editor = preference.edit();
						editor.putString(PROPERTY_CURRENT_FILE_TEMP_ID,
								tmpFile.getName());
						editor.putString(PROPERTY_CURRENT_TEMP_FOLDER,
								tmpFile.getParent());
						editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
						editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
						AbstractChallengerImageView.cleanBookPositionPreference(preference);
						editor.putString(PROPERTY_PROVIDER_TEMP, FILE.name());
						editor.apply();
					}
				} catch (Throwable t) {
					LOG.error("Unable to open IntentData : " + intentData, t);
					tmpFile = null;
				} finally {
					// Both streams are closed whether or not the copy succeeded. Errors from
					// closing are logged only.
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (Throwable t) {
						LOG.error("Unable to close IntentData : " + intentData,
								t);
					}
				}
			}
		}
		// The temp folder is read ahead of the live folder later, so every intent that made no
		// copy clears the temp keys. This covers a direct file path, an unsupported type, a failed
		// copy and a plain launch, and stops a stale copy from an earlier intent being reopened.
		if (!isTmpFileCreated) {
			Editor editor = preference.edit();
			editor.remove(PROPERTY_CURRENT_FILE_TEMP_ID);
			editor.remove(PROPERTY_CURRENT_TEMP_FOLDER);
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
			editor.remove(PROPERTY_PROVIDER_TEMP);
			editor.apply();

		}
		// Side effect on a first launch: showStartupDialog shows the phone or tablet wizard and
		// returns true. LauncherView then shows a black view instead of the frame until a wizard
		// step sets the content.
		final boolean showStartupDialog = showStartupDialog();

		// Registers the action objects with this instance before any view exists, so back-key
		// actions and action-list dialogs can look them up by id.
		initActions();

		// A new frame on each intent. The views of any earlier intent are no longer attached to
		// the content.
		viewGroup = new ProtectedFrameLayout(this);

		// A file path that exists as it is becomes the current file directly, in both the live and
		// the .backup keys, with the FILE provider. A book other than the current one starts at its
		// beginning.
		if (tmpFile != null && tmpFile.exists() && !isTmpFileCreated) {
			SharedPreferences.Editor editor = preference.edit();
			// The saved book place is cleared only when the name or the folder differs from the
			// current file. Reopening /a/x.cbz while /a/x.cbz is current keeps the saved place,
			// while /b/x.cbz clears it.
			if (!tmpFile.getName().equals(preference.getString(PROPERTY_CURRENT_FILE_ID, null))
					|| !tmpFile.getParent().equals(preference.getString(PROPERTY_CURRENT_FOLDER, null))) {
				AbstractChallengerImageView.cleanBookPositionPreference(preference);
			}
			editor.putString(PROPERTY_CURRENT_FOLDER, tmpFile.getParent());
			editor.putString(PROPERTY_CURRENT_FILE_ID, tmpFile.getName());
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);

			editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", tmpFile.getParent());
			editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", tmpFile.getName());
			editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");

			editor.putString(PROPERTY_PROVIDER, FILE.name());
			editor.apply();
		}

		// Called after the block above so the ".backup" keys it reads already name the file just
		// recorded, and the home layout offers that file.
		defaultView = getDefaultView();

		viewSwitcher = new ViewSwitcher(this, viewGroup);
		// Temp folder first, then the current folder. If both are null on a non-first
		// initialisation and no widget or shortcut names a comic, there is nothing to restore and
		// the home page is set up without a background task.
		String filePath = preference.getString(PROPERTY_CURRENT_TEMP_FOLDER,
				null);
		if (filePath == null) {
			filePath = preference.getString(PROPERTY_CURRENT_FOLDER, null);
		}

		String shortcutPath = intent
				.getStringExtra(SHORTCUT_PATH_PARAMETER_NAME);
		String shortcutProvider = intent
				.getStringExtra(SHORTCUT_PROVIDER_PARAMETER_NAME);

		// to avoid any replay on this intent parameter
		intent.removeExtra(SHORTCUT_PATH_PARAMETER_NAME);
		intent.removeExtra(SHORTCUT_PROVIDER_PARAMETER_NAME);

		// Both extras are needed. A shortcut that carries only a path is treated as a plain start.
		final boolean startFromWidget = shortcutPath != null
				&& shortcutProvider != null;

		// An intent delivered by the system without passing through onCreateCore lacks this extra
		// and counts as not first.
		final boolean isFirstInitialisation = intent.getBooleanExtra("isFirstInitialisation", false);
		if (filePath == null && !isFirstInitialisation && !startFromWidget) {
			challengerView = viewSwitcher.getView(null, preference);
			challengerView.setDefaultPage();
			// LauncherView's first draw replaces it with viewGroup, or a black view while the
			// wizard shows, then runs loadPreference(true).
			setContentView(new LauncherView(this, viewGroup, isFirstInitialisation, showStartupDialog, null, startFromWidget));
		} else {

			// Runs the widget lookup and the provider resolution off the UI thread. loadComicFile
			// writes the comic into the current-file keys first, so the getFileToManage call that
			// follows reads that comic instead of the previous file.
			new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
				@Override
				protected ProviderEntry doInBackground(Void... params) {
					if (startFromWidget) {
						// A null result means the shortcut's comic is not in the library. The
						// start then goes on with whatever the preference keys already hold.
						Comic comic = LibraryDBHelper.getInstance().findComic(shortcutPath, shortcutProvider);
						if (comic != null) {
							loadComicFile(comic);
						}
					}
					return viewSwitcher.getFileToManage(preference);
				}

				@Override protected void onPostExecute(ProviderEntry fileToManage) {
					super.onPostExecute(fileToManage);
					// Holding the lock while the view is assigned and the LauncherView installed,
					// then calling notifyAll, lets an onActivityResult that found no view yet
					// continue with this one.
					synchronized(viewInitLock) {
						challengerView = viewSwitcher.getView(null, preference);
						if (fileToManage == null) {
							challengerView.setDefaultPage();
						}
						setContentView(new LauncherView(ChallengerViewer.this, viewGroup, isFirstInitialisation, showStartupDialog, fileToManage, startFromWidget));
						viewInitLock.notifyAll();
					}
				}
			}.executeInUIThread();
		}
	}

    /**
     * Inflates the home layout of the saved DefaultViewTheme. The "with previous item" variant is
     * chosen when a provider is stored and at least one of the backup folder, file id or archive
     * keys is set. A stored provider with only a backup folder picks it, while no stored provider
     * picks the plain variant even if backups exist.
     */
    private View getDefaultView() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SharedPreferences preference = Preference.getPreference(this);
		String providerProperty = preference.getString(PROPERTY_PROVIDER, null);
		String folder = preference.getString(PROPERTY_CURRENT_FOLDER + ".backup", null);
		String id = preference.getString(PROPERTY_CURRENT_FILE_ID + ".backup", null);
		String archive = preference.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", null);

		boolean hasFileToManage =  providerProperty != null && (folder != null || id != null || archive != null);

		String themePref = preference.getString(PROPERTY_DEFAULT_VIEW_THEME,
				DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme theme;
		try {
			// DefaultViewTheme.valueOf(Class, String) is Enum.valueOf. An unknown theme name falls
			// back to DEFAULT.
			theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, themePref);
		} catch (Exception e) {
			theme = DefaultViewTheme.DEFAULT;
		}

		if (hasFileToManage) {
			return li.inflate(theme.getLayoutIdWithPreviousItem(), null);
		} else {
			return li.inflate(theme.getLayoutIdWithoutPreviousItem(), null);
		}
	}

    /**
     * Decides whether the last file's live keys survive this start. They are moved to ".backup"
     * and removed when the activity's autoloadMode field is true and the AutoLoad setting is
     * neither EVERYTIME nor ONLY_LOCAL with a FILE provider. ONLY_LOCAL with a FILE provider keeps
     * them, ONLY_LOCAL with any other provider clears them, and so does every other non-EVERYTIME
     * mode. When the field is false nothing is touched.
     */
    private void checkAutoloadPreference(SharedPreferences preference) {
		// initialize properties
		AutoLoad autoloadMode;
		String autoloadModeStr = preference.getString(PROPERTY_AUTOLOAD_MODE,
				AutoLoad.DEFAULT.name());
		try {
			autoloadMode = AutoLoad.valueOf(autoloadModeStr);
		} catch (Exception e) {
			autoloadMode = AutoLoad.DEFAULT;
		}
		// A content copy records its provider under the temp key, so that key, when present,
		// decides whether the file counts as local.
		final String providerType = preference.getString(PROPERTY_PROVIDER_TEMP,
				null);
		String currentProviderKey;
		if (providerType == null) {
			currentProviderKey = preference.getString(PROPERTY_PROVIDER,
					Provider.Type.DEFAULT.name());
		} else {
			currentProviderKey = providerType;
		}

		Provider.Type currentProviderType;
		try {
			currentProviderType = Provider.Type.valueOf(currentProviderKey);
		} catch (Exception e) {
			currentProviderType = Provider.Type.DEFAULT;
		}
		final Provider currentProvider = ProviderFactory
				.getProvider(currentProviderType);
		PropertyProviderFactory.getProvider(preference);
		if (this.autoloadMode && autoloadMode != AutoLoad.EVERYTIME
				&& (autoloadMode != AutoLoad.ONLY_LOCAL || currentProvider
						.getType() != Provider.Type.FILE)) {
			cleanAutoloadProperties(preference);
		}
	}

	/**
	 * Moves each live file key that has a value into its ".backup" twin, then removes the live and
	 * temp keys, all in one editor and one apply. Autoload then finds nothing to reopen, while the
	 * home view and openLastFile can still restore the file. A null live value leaves its backup
	 * as it was. PROPERTY_PROVIDER is not touched, so getDefaultView still sees a provider.
	 */
	public static void cleanAutoloadProperties(SharedPreferences preference) {
		Editor editor = preference.edit();
		editor.remove(PROPERTY_CURRENT_TEMP_FOLDER);
		String value = preference.getString(PROPERTY_CURRENT_FOLDER, null);
		if (value != null) {
			editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", value);
		}
		editor.remove(PROPERTY_CURRENT_FOLDER);
		editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME);
		value = preference.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
		if (value != null) {
			editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", value);
		}		editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
		editor.remove(PROPERTY_CURRENT_FILE_TEMP_ID);
		value = preference.getString(PROPERTY_CURRENT_FILE_ID, null);
		if (value != null) {
			editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", value);
		}
		editor.remove(PROPERTY_CURRENT_FILE_ID);
		value = preference.getString(PROPERTY_CURRENT_BOOK_INDEX, null);
		if (value != null) {
			editor.putString(PROPERTY_CURRENT_BOOK_INDEX + ".backup", value);
		}
		editor.remove(PROPERTY_CURRENT_BOOK_INDEX);
		value = preference.getString(PROPERTY_CURRENT_BOOK_POSITION, null);
		if (value != null) {
			editor.putString(PROPERTY_CURRENT_BOOK_POSITION + ".backup", value);
		}
		editor.remove(PROPERTY_CURRENT_BOOK_POSITION);
		editor.apply();
	}

	/**
	 * Registers every action with this activity. Dialogs, the back key, the home view and
	 * onActivityResult later find them by id through ActionRepository. It runs on each
	 * onNewIntent.
	 */
	private void initActions() {
		ActionRepository.addAction(new NoActionAction());
		ActionRepository.addAction(new SetHomeViewAction(this));
		ActionRepository.addAction(new OpenLocalAction(this));
		ActionRepository.addAction(new OpenNetworkAction(this));
		ActionRepository.addAction(new OpenWebdavAction(this));
		ActionRepository.addAction(new OpenSambaAction(this));
		ActionRepository.addAction(new OpenSFtpAction(this));
		ActionRepository.addAction(new OpenFtpAction(this));
		ActionRepository.addAction(new OpenDropBoxAction(this));
		ActionRepository.addAction(new OpenDriveAction(this));
		ActionRepository.addAction(new OpenSkydriveAction(this));
		ActionRepository.addAction(new OpenUPnPAction(this));
		ActionRepository.addAction(new OpenMegaAction(this));
		ActionRepository.addAction(new OpenOpdsAction(this));
		ActionRepository.addAction(new OpenUbooquityAction(this));
		ActionRepository.addAction(new QuitAction(this));
		ActionRepository.addAction(new SoftQuitAction(this));
		ActionRepository.addAction(new ToggleFullscreenAction(this));
		ActionRepository.addAction(new GotoAction(this));
		ActionRepository.addAction(new DisplayLibraryAction(this));
		ActionRepository.addAction(new DisplayOptionAction(this));
		ActionRepository
				.addAction(new DisplayComicBackKeyActionsListAction(this));
		ActionRepository
				.addAction(new DisplayComicDoublePressActionsListAction(this));
		ActionRepository
				.addAction(new DisplayComicLongPressActionsListAction(this));
		ActionRepository
				.addAction(new DisplayBookBackKeyActionsListAction(this));
		ActionRepository
				.addAction(new DisplayBookDoublePressActionsListAction(this));
		ActionRepository
				.addAction(new DisplayBookLongPressActionsListAction(this));
		ActionRepository.addAction(new DefaultBackKeyAction(this));
	}

	/**
	 * Wires the overview of a ChallengerImageView. The page gallery and the seek bar mirror each
	 * other. Releasing the bar or clicking a page jumps to that page and reloads preferences when
	 * the page changed. Clicks in the comic or collection gallery open another comic in the
	 * background.
	 */
	public void initGalleryListener(final ChallengerImageView challengerImageView) {
		final SeekBar pageSeekBar = challengerImageView.getPageSeekBar();

		final Gallery comicPageGallery = challengerImageView.getComicGallery();
		final Gallery page = challengerImageView.getPageGallery();

		if (page != null) {
			page.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					if (pageSeekBar != null) {
						pageSeekBar.setProgress(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			page.setOnItemClickListener((parent, view, position, id) -> {
				hideGallery();
				// setCurrentPage returning false means no change, and the preference reload is
				// skipped.
				if (challengerImageView.setCurrentPage(position, false)) {
					loadPreference(true);
				}
			});

			if (comicPageGallery != null) {
				// Offers DIALOG_SET_COMIC_COVER only when the comic gallery has a current comic
				// (id not -1) and the selected page item can be cached. Otherwise false is
				// returned and the long press is left unconsumed.
				page.setOnItemLongClickListener((parent, view, position, id) -> {
					ChallengerView view1 = viewSwitcher.getCurrentView();
					if (view1 != null && view1 instanceof ChallengerImageView) {
						if (comicPageGallery != null && page != null) {
							GalleryLibraryComicAdapter adapter = (GalleryLibraryComicAdapter) comicPageGallery
									.getAdapter();
							if (adapter != null && adapter.getCurrentComicId() != -1) {
								GalleryBitmapAdapter pageAdapter = (GalleryBitmapAdapter) page
										.getAdapter();
								DrawableItem item = (DrawableItem) pageAdapter
										.getCoverItem(page
												.getSelectedItemPosition());
								if (item != null && item.isCacheable()) {
									CoreHelper.showDialog(ChallengerViewer.this,
											DIALOG_SET_COMIC_COVER);
									return true;
								}
							}
						}
					}
					return false;
				});
			}
		}
		if (comicPageGallery != null) {
			// The clicked item's id is passed to openComic as a comic id. The lookup goes through
			// the database and the provider, so it runs in a background task.
			comicPageGallery.setOnItemClickListener((parent, view, position, id) -> {
				hideGallery();

				new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false) {
					@Override
					protected Void doInBackground(Void... params) {
						openComic(id);
						return null;
					}
				}.executeInUIThread();
			});
		}
		final Gallery collection = challengerImageView.getCollectionGallery();
		if (collection != null) {
			// Same handling as the comic gallery: the clicked collection item's id goes to
			// openComic in a background task.
			collection.setOnItemClickListener((parent, view, position, id) -> {
				hideGallery();
				new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false) {
					@Override
					protected Void doInBackground(Void... params) {
						openComic(id);
						return null;
					}
				}.executeInUIThread();
			});
		}
		if (pageSeekBar != null) {
			pageSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (seekBar != null) {
								hideGallery();
								int page = seekBar.getProgress();
								if (challengerImageView.setCurrentPage(page, false)) {
									loadPreference(true);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// setProgress from the page gallery fires this callback with fromUser
							// false. Checking the flag keeps the gallery and the bar from driving
							// each other in a loop.
							if (seekBar != null && fromUser) {
								page.setSelection(progress);
							}
						}
					});

		}
	}

    /**
     * Detects a first launch by the missing disclaimer key. Until the wizard dialog has been
     * dismissed once, which writes the key through disclamerOk, every start shows the wizard again
     * and sets the option mode to basic.
     */
    private boolean showStartupDialog() {
		SharedPreferences preference = Preference.getPreference(this);
		String disclamerProperty = preference.getString(PROPERTY_DISCLAMER, null);
		if (disclamerProperty == null) {
			Editor editor = preference.edit();
			editor.putBoolean(PROPERTY_OPTION_ADVANCED_MODE, OptionAdvanceMode.BASIC.isAdvance());
			editor.apply();
			runOnUiThread(() -> CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WIZARD_PHONE_TABLET));
			return true;
		}
		return false;
	}

    /**
     * Only the presence of the stored date is checked later; its text is not parsed.
     */
    private void disclamerOk() {
		SharedPreferences preference = Preference.getPreference(this);
		SharedPreferences.Editor editor = preference.edit();
		Date date = new Date();
		editor.putString(PROPERTY_DISCLAMER, date.toString());
		editor.apply();
	}

	/**
	 * Static context set by onCreate or setContext. getGlobalApplicationContext dereferences it,
	 * so it must not be called before one of them has run.
	 */
	private static Context contextActivity = null;

	public static Context getGlobalApplicationContext() {
		return contextActivity.getApplicationContext();

	}

	/**
	 * Pauses the views and closes the library database helper. getInstance may return null here,
	 * hence the check.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (viewSwitcher != null) {
			viewSwitcher.pause();
		}
		LibraryDBHelper libraryDBHelper = LibraryDBHelper.getInstance();
		if(libraryDBHelper != null) {
			libraryDBHelper.close();
		}
	}

	/**
	 * Views resume before super.onResume, the reverse of onPause, which pauses them after super.
	 */
	@Override
	public void onResume() {
		if (viewSwitcher != null) {
			viewSwitcher.resume();
		}
		super.onResume();
	}

	/**
	 * Providers and archive managers are cleaned only when activityRank is 0 or less, meaning no
	 * child started for a result is still open. Opening the file chooser raises the count to 1, so
	 * the onStop it causes keeps provider state. The returning result brings the count back to 0.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (activityRank <= 0) {
			ProviderFactory.clean(this);
			CompressedFileManager.clean(this);
		}
		if (viewSwitcher != null) {
			viewSwitcher.stop();
		}
		LibraryDBHelper libraryDBHelper = LibraryDBHelper.getInstance();
		if(libraryDBHelper != null) {
			libraryDBHelper.close();
		}
	}

	/**
	 * Views start before super.onStart.
	 */
	@Override
	public void onStart() {
		if (viewSwitcher != null) {
			viewSwitcher.start();
		}
		super.onStart();
	}

	/**
	 * Mirrors onCreateCore after a stop. It reinstalls the logging handler, preloads the providers
	 * and archive managers that onStop may have cleaned, and replaces the screen-off receiver
	 * before restarting the views.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				LOG.error("Uncaught Exception", throwable);
			}
		});
		// init existing activity properties instead of recreate them
		ProviderFactory.preLoad(this);
		CompressedFileManager.preLoad(this);
		if(screenBroadcastReceiver!=null){
			this.unregisterReceiver(this.screenBroadcastReceiver);
		}
		screenBroadcastReceiver = new MyScreenBroadcastReceiver();
		registerReceiver(screenBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		if ( viewSwitcher != null) {
			viewSwitcher.restart();
		}
	}

	/**
	 * Applies the orientation lock and fullscreen flag, then chains tasks. A background
	 * getFileToManage is followed on the UI thread by getView and
	 * loadPreferenceInMainThreadBefore. The view's loadPreference then runs in the background.
	 * Back on the UI thread, loadPreferenceInMainThreadAfter runs only on success, a failure is
	 * logged and shown as a toast, and the menu is rebuilt in both cases. loadFile is passed
	 * through to the view.
	 */
	private void loadPreference(final boolean loadFile) {
		final SharedPreferences preference = Preference
				.getPreference(ChallengerViewer.this);

		String lockOrientationPref = preference
				.getString(PROPERTY_LOCK_ORIENTATION,
						LockOrientation.DEFAULT.name());
		LockOrientation lockOrientation;
		try {
			lockOrientation = LockOrientation.valueOf(lockOrientationPref);
		} catch (Exception e) {
			lockOrientation = LockOrientation.DEFAULT;
		}

		CoreHelper.setLockOrientation(this, lockOrientation);
		boolean fullscreen = preference.getBoolean(PROPERTY_FULLSCREEN_MODE,
				ToggleFullscreen.DEFAULT.isFullscreen());
		setFullscreenMode(fullscreen);

		new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {
			@Override
			protected ProviderEntry doInBackground(Void... params) {
				return viewSwitcher.getFileToManage(preference);
			}
			@Override protected void onPostExecute(ProviderEntry fileToManage) {
				super.onPostExecute(fileToManage);
				challengerView = viewSwitcher.getView(fileToManage, preference);
				challengerView.loadPreferenceInMainThreadBefore(preference, autoloadMode, getWindowManager());
				new AsyncTaskWithProgressLoop<Void, Void, Exception>(
						ChallengerViewer.this, false) {

					@Override
					protected Exception doInBackground(Void... params) {
						// The exception is returned instead of thrown so that the UI-thread step
						// can report it next to the view.
						try {
							challengerView.loadPreference(preference, autoloadMode, loadFile, getWindowManager());
							return null;
						} catch (Exception e) {
							return e;
						}
					}

					@Override
					protected void onPostExecute(Exception ex) {
						super.onPostExecute(ex);
						if(ex == null) {
							challengerView.loadPreferenceInMainThreadAfter(preference, autoloadMode, getWindowManager());
						}
						if (ex != null) {
							LOG.error("Unable to restore settings", ex);
							CoreHelper
							.showErrorToast(
									challengerView.getView(),
									"Unable to restore settings",
									ex);
						}
						ChallengerViewer.this.invalidateOptionsMenu();
					}
				}.executeInUIThread();
			}
		}.executeInUIThread();
	}

	/**
	 * Touches the window only when the value differs from the field. The field starts true, so a
	 * first load with fullscreen on does nothing, and one with it off switches the flags and
	 * stores false.
	 */
	private void setFullscreenMode(boolean fullscreen) {
		if (this.fullscreenMode != fullscreen) {
			setFullscreenMode(this, fullscreen);
			this.fullscreenMode = fullscreen;
		}
	}

	/**
	 * Sets one flag and clears the opposite one, so FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN
	 * are never both set. It is static so other activities can apply the same mode.
	 */
	public static void setFullscreenMode(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * The menu resource comes from the current view, and -1 means none. true is returned even when
	 * nothing was inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (viewSwitcher != null) {
			int menuRId = viewSwitcher.getMenuResourceId();
			if (menuRId != -1) {
				inflater.inflate(menuRId, menu);
			}
		}
		return true;
	}

	/**
	 * Opening the menu hides the overview gallery first. On the home view, items that need an open
	 * page are hidden. findItem can return null because the current view's menu may not contain
	 * them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		hideGallery();
		if (viewSwitcher != null) {
			viewSwitcher.prepareOptionsMenu(menu);
		}
		if (homeViewDisplayed) {
			// default view
			// hide all not relevant menu
			MenuItem item = menu.findItem(R.id.goto_option);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.color);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.bookmark);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.share_cover);
			if (item != null) {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A help toast still showing is cancelled before the command runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (helpMessageToast != null) {
			Toast toast = helpMessageToast;
			helpMessageToast = null;
			toast.cancel();
		}

		return onOptionsItemSelected(item.getItemId());
	}

	/**
	 * Dispatches a command by menu id without a MenuItem, so page-end handlers, home-view buttons
	 * and background tasks can trigger menu commands. It returns true for handled ids and false
	 * for any other.
	 */
	public boolean onOptionsItemSelected(int itemId) {
		Intent intent;
		switch (itemId) {
		case R.id.add_bookmark:
			LibraryDBHelper libraryDBHelper = LibraryDBHelper.getInstance();
			// An id of -1 means the current file is not in the library. Nothing is stored and no
			// toast is shown.
			long comicId = challengerView.getCurrentComicId();
			if (comicId != -1) {
				Bookmark bookmark = challengerView.getCurrentBookmark();
				if (bookmark != null) {
					libraryDBHelper.insertBookmark(comicId, bookmark);
					invalidateOptionsMenu();
					CoreHelper.showToast(this, R.string.bookmark_added_message);
				}
			}
			return true;

		// The chosen bookmark returns under REQUEST_OPEN_FILE and is opened through the normal
		// open-file branch of onActivityResult.
		case R.id.bookmark:
			intent = new Intent(this, LibraryBookmarkGridDialog.class);
			long id = challengerView.getCurrentComicId();
			if (id != -1) {
				intent.putExtra("comic", id);
			}
			startActivityForResult(intent, REQUEST_OPEN_FILE);
			return true;
		case R.id.color:
			CoreHelper.showDialog(this, DIALOG_COLOR_OPTION);
			return true;
		case R.id.goto_option:
			this.showGallery();
			return true;
		case R.id.library:
			final SharedPreferences preference = Preference
					.getPreference(ChallengerViewer.this);
			String displayModePref = preference.getString(
					PROPERTY_LIBRARY_DISPLAY_MODE,
					LibraryDisplay.DEFAULT.name());
			LibraryDisplay displayMode;
			try {
				displayMode = LibraryDisplay.valueOf(displayModePref);
			} catch (Exception e) {
				displayMode = LibraryDisplay.DEFAULT;
			}

			intent = null;
			// LIST, GRID and FOLDER each map to their own library activity.
			switch (displayMode) {
			case LIST:
				intent = new Intent(this, LibraryDialog.class);
				break;
			case GRID:
				intent = new Intent(this, LibraryCollectionGridDialog.class);
				break;
			case FOLDER:
				intent = new Intent(this, LibraryFolderViewGridDialog.class);
				break;
			default:
			}

			String defaultSelectionPref = preference.getString(
					PROPERTY_LIBRARY_DEFAULT_SELECTION,
					LibraryDefaultSelection.DEFAULT.name());
			LibraryDefaultSelection librayDefaultSelection;
			try {
				librayDefaultSelection = LibraryDefaultSelection
						.valueOf(defaultSelectionPref);
			} catch (Exception e) {
				librayDefaultSelection = LibraryDefaultSelection.DEFAULT;
			}

			// With SELECT_CURRENT the library opens on the current comic and collection. An id of
			// -1 is left out of the extras.
			if (librayDefaultSelection == LibraryDefaultSelection.SELECT_CURRENT
					&& challengerView != null) {
				long currentComicId = challengerView.getCurrentComicId();
				long collectionId = challengerView.getCurrentCollectionId();
				if (currentComicId != -1) {
					intent.putExtra("comic", currentComicId);
				}
				if (collectionId != -1) {
					intent.putExtra("collection", collectionId);
				}
			}

			startActivityForResult(intent, REQUEST_OPEN_FILE);
			return true;
		case R.id.option_option:
			startActivityForResult(new Intent(this, OptionPreference.class),
					REQUEST_OPTION);
			return true;
		// quit cleans up and navigates back, finish ends the activity, and killProcess exits the
		// VM, so nothing placed after it runs.
		case R.id.quitter:
			this.quit();
			finish();
			killProcess();
			return true;
		case R.id.share_cover:
			this.shareCover();
			return true;
		// The chooser starts in the current live folder and receives the cache path. Either may be
		// null.
		case R.id.open:
			Intent fileChooser = new Intent(this, FileDialog.class);
			SharedPreferences pref = Preference.getPreference(this);
			fileChooser.putExtra("START_PATH", pref.getString(
					PROPERTY_CURRENT_FOLDER, null));
			fileChooser.putExtra(PROPERTY_CURRENT_CACHE_PATH, pref.getString(
					PROPERTY_CURRENT_CACHE_PATH, null));
			startActivityForResult(fileChooser, REQUEST_OPEN_FILE);
			return true;
		case R.id.open_samba:
			CoreHelper.showDialog(this, DIALOG_SAMBA_OPTION);
			return true;
		case R.id.open_webdav:
			CoreHelper.showDialog(this, DIALOG_WEBDAV_OPTION);
			return true;
		case R.id.open_opds:
			CoreHelper.showDialog(this, DIALOG_OPDS_OPTION);
			return true;
		case R.id.open_ubooquity:
			CoreHelper.showDialog(this, DIALOG_UBOOQUITY_OPTION);
			return true;
		case R.id.open_sftp:
			CoreHelper.showDialog(this, DIALOG_SFTP_OPTION);
			return true;
		case R.id.open_ftp:
			CoreHelper.showDialog(this, DIALOG_FTP_OPTION);
			return true;
		case R.id.open_mega:
			CoreHelper.showDialog(this, DIALOG_MEGA_OPTION);
			return true;
		// These remote sources have no settings dialog of their own, so their browser activity is
		// started directly.
		case R.id.open_dropbox:
			dropbox_connect();
			return true;
		case R.id.open_skydrive:
			skydrive_connect();
			return true;
		case R.id.open_drive:
			drive_connect();
			return true;
		case R.id.open_upnp:
			upnp_connect();
			return true;

		default:
			return false;
		}
	}

	private void shareCover() {
		if (viewSwitcher != null) {
			viewSwitcher.shareCover();
		}
	}

	/**
	 * The null checks here and in the neighbouring delegates cover callbacks that arrive before
	 * onNewIntent has built the switcher.
	 */
	private void hideGallery() {
		if (viewSwitcher != null) {
			viewSwitcher.hideGallery();
		}
	}

	public void showGallery() {
		if (viewSwitcher != null) {
			viewSwitcher.showGallery();
		}
	}

	/**
	 * A key goes to the view only while the overview gallery is hidden or absent. Otherwise it
	 * falls through to the default Activity handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		View galleryView = null;
		if (viewSwitcher != null) {
			galleryView = viewSwitcher.getGalleryView();
		}
		if (viewSwitcher != null
				&& ((galleryView == null || !galleryView.isShown()) && viewSwitcher
				.onKeyUp(keyCode, event))) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Uses the same condition as onKeyUp, so the down and up events of one key reach the same
	 * handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		View galleryView = null;
		if (viewSwitcher != null) {
			galleryView = viewSwitcher.getGalleryView();
		}
		if (viewSwitcher != null
				&& (galleryView == null || !galleryView.isShown())
				&& viewSwitcher.onKeyDown(keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Puts the current view on its home page and installs viewGroup as content, replacing a
	 * LauncherView or the black wizard view.
	 */
	@Override
	public void switchToDefaultView() {
		if (challengerView != null && viewGroup != null) {
			challengerView.setDefaultPage();
			setContentView(viewGroup);
		}
	}

	/**
	 * Double-press for quit support.
	 */
	private long lastBackTimestamp = System.currentTimeMillis()
			- EXIT_WARN_DURATION;
	/**
	 * Created once and reused for each exit warning. clean cancels it and nulls the field.
	 */
	private Toast closeMessageToast = null;
	private final Thread helpMessageThread = null;
	private Toast helpMessageToast = null;
	/**
	 * At most one receiver is registered at a time. Each path that unregisters it also nulls the
	 * field, so later checks do not unregister it twice.
	 */
	private MyScreenBroadcastReceiver screenBroadcastReceiver = null;

	/**
	 * The back key first closes an open overview gallery. On the home view it starts the home
	 * back-key action, otherwise the current view's back-key action. super.onBackPressed is not
	 * called here, so the activity is left only through quit.
	 */
	@Override
	public void onBackPressed() {
		View galleryView = null;
		if (viewSwitcher != null) {
			galleryView = viewSwitcher.getGalleryView();
		}
		if (galleryView != null && galleryView.isShown()) {
			hideGallery();
		} else if (homeViewDisplayed) {
			Action action = null;
			if (viewSwitcher != null) {
				action = viewSwitcher.getDefaultViewBackKeyAction();
			}
			if (action != null) {
				action.start();
			}
		} else {
			Action action = null;
			if (viewSwitcher != null) {
				action = viewSwitcher.getBackKeyAction();
			}
			if (action != null) {
				action.start();
			}
		}
	}

	/**
	 * Double-press exit. lastBackTimestamp starts EXIT_WARN_DURATION ms in the past, so the first
	 * call always shows the warning and records its time. A call within 3000 ms of that quits. An
	 * open gallery is closed instead, and the timestamp is left as it was.
	 */
	@Override
	public void softQuit() {
		View galleryView = null;
		if (viewSwitcher != null) {
			galleryView = viewSwitcher.getGalleryView();
		}
		if (galleryView != null && galleryView.isShown()) {
			hideGallery();
		} else if (System.currentTimeMillis() - lastBackTimestamp < EXIT_WARN_DURATION) {
			quit();
		} else {
			lastBackTimestamp = System.currentTimeMillis();
			if (closeMessageToast == null) {
				closeMessageToast = Toast.makeText(this, R.string.exit_warn,
						Toast.LENGTH_SHORT);
			}
			closeMessageToast.show();
		}
	}

	/**
	 * An open gallery is closed instead of quitting. Otherwise the method cleans up, drops the
	 * screen receiver and leaves through super.onBackPressed, whose errors are only logged.
	 */
	@Override
	public void quit() {
		View galleryView = null;
		if (viewSwitcher != null) {
			galleryView = viewSwitcher.getGalleryView();
		}
		if (galleryView != null && galleryView.isShown()) {
			hideGallery();
		} else {
			clean();
			if (screenBroadcastReceiver != null) {
				unregisterReceiver(screenBroadcastReceiver);
				screenBroadcastReceiver = null;
			}
			try {
				super.onBackPressed();
			} catch (Throwable t) {
				LOG.error("Error while exiting app.", t);
			}
		}
	}

	/**
	 * Stops the current view and clears its content, cancels both toasts and interrupts the
	 * preload threads. It also stops the SmartBitmap pool started in onCreateCore and empties the
	 * provider folder cache. The shared cover file is only used to decide whether cover images are
	 * removed from the media provider; the file itself is not deleted here.
	 */
	private void clean() {
		File tempFileToDelte = null;
		if (viewSwitcher != null) {
			ChallengerView currentView = viewSwitcher.getCurrentView();
			if (currentView != null) {
				tempFileToDelte = currentView.getSharedCoverFile();
				currentView.clear();
				currentView.stopAll();
			}
		}

		if (closeMessageToast != null) {
			Toast toast = closeMessageToast;
			closeMessageToast = null;
			toast.cancel();
		}

		if (helpMessageToast != null) {
			Toast toast = helpMessageToast;
			helpMessageToast = null;
			toast.cancel();
		}

		if (prepareLastPageThread != null) {
			// The field is cleared before the interrupt so the interrupted thread is no longer
			// referenced.
			Thread tmpThread = this.prepareLastPageThread;
			this.prepareLastPageThread = null;
			tmpThread.interrupt();
		}
		if (prepareFirstPageThread != null) {
			Thread tmpThread = this.prepareFirstPageThread;
			this.prepareFirstPageThread = null;
			tmpThread.interrupt();
		}

		// stop thread pool
		SmartBitmap.stopExecutorServices();

		ProviderFactory.clearFolderCache();

		if (tempFileToDelte != null) {
			int count = ActionHelper
					.deleteCoverImageFromMediaProvider(getContentResolver());
			LOG.info("Delete " + count + " shared cover media");
		}
	}

	/**
	 * Runs each time a managed dialog is shown, after onCreateDialog built it. It refreshes the
	 * remote-source dialogs and the colour dialog from the saved values. Errors are logged so a
	 * missing view does not stop the dialog from showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			switch (id) {
			case DIALOG_WIZARD_PHONE_TABLET:
				// Dismissing the phone or tablet wizard in any way records the disclaimer date,
				// which ends first-launch detection.
				dialog.setOnDismissListener(dialog1 -> disclamerOk());
				break;
			case DIALOG_COLOR_OPTION:
				SharedPreferences preference = Preference
						.getPreference(this);
				// Each colour value is stored as a float; its default is the parameter's default
				// divided by its step. Progress is value × step − min, and the label recomputes
				// (progress + min) ÷ step, which gives the stored value back when the product is
				// whole. With step 2 and min 10, a stored 8 becomes progress 6 and the label shows
				// 8.0.
				float contrastInit = preference
						.getFloat(
								PROPERTY_CONTRAST,
								(int) (ColorParam.CONTRAST.getDefault()
										/ ColorParam.CONTRAST.getStep()));
				contrastInit = contrastInit * ColorParam.CONTRAST.getStep()
						- ColorParam.CONTRAST.getMin();

				float brightnessInit = preference
						.getFloat(
								PROPERTY_BRIGHTNESS,
								(int) (ColorParam.BRIGHTNESS.getDefault()
										/ ColorParam.BRIGHTNESS.getStep()));
				brightnessInit = brightnessInit * ColorParam.BRIGHTNESS.getStep()
						- ColorParam.BRIGHTNESS.getMin();

				float gammaInit = preference
						.getFloat(
								PROPERTY_GAMMA,
								(int) (ColorParam.GAMMA.getDefault()
										/ ColorParam.GAMMA.getStep()));
				gammaInit = gammaInit * ColorParam.GAMMA.getStep()
						- ColorParam.GAMMA.getMin();

				boolean colorActiveInit = preference.getBoolean(
						PROPERTY_COLOR_ACTIVE, false);
				View layout = dialog
						.findViewById(R.id.color_changer_layout);
				CheckBox colorActive = (CheckBox) layout
						.findViewById(R.id.color_active);
				colorActive.setChecked(colorActiveInit);

				SeekBar contrast = (SeekBar) layout.findViewById(R.id.contrast);
				contrast.setProgress((int) (contrastInit));
				SeekBar brightness = (SeekBar) layout
						.findViewById(R.id.brightness);
				brightness.setProgress((int) (brightnessInit));
				SeekBar gamma = (SeekBar) layout.findViewById(R.id.gamma);
				gamma.setProgress((int) (gammaInit));
				TextView gammaTv = (TextView) layout
						.findViewById(R.id.gamma_value);
				TextView contrastTv = (TextView) layout
						.findViewById(R.id.contrast_value);
				TextView brightnessTv = (TextView) layout
						.findViewById(R.id.brightness_value);
				float contrastFloat = (contrast.getProgress() + ColorParam.CONTRAST
						.getMin()) / ColorParam.CONTRAST.getStep();
				float brightnessFloat = (brightness.getProgress() + ColorParam.BRIGHTNESS
						.getMin()) / ColorParam.BRIGHTNESS.getStep();
				float gammaFloat = (gamma.getProgress() + ColorParam.GAMMA
						.getMin()) / ColorParam.GAMMA.getStep();
				gammaTv.setText(String
						.valueOf(gammaFloat));
				contrastTv.setText(String.valueOf(contrastFloat));
				brightnessTv.setText(String.valueOf(brightnessFloat));

				// A dim amount of 0 leaves the page behind the colour dialog undarkened.
				Window dialogWindow = dialog.getWindow();
				if(dialogWindow != null) {
					dialogWindow.setDimAmount(0f);
				}
				break;
			case DIALOG_SAMBA_OPTION:
				SambaDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.samba_layout_root));
				break;
			case DIALOG_WEBDAV_OPTION:
				WebDavDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.webdav_layout_root));
				break;
			case DIALOG_OPDS_OPTION:
				OPDSDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.opds_layout_root));
				break;
			case DIALOG_UBOOQUITY_OPTION:
				// The Ubooquity dialog is inflated from the OPDS layout in onCreateDialog, hence
				// the OPDS root id.
				UbooquityDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.opds_layout_root));
				break;
			case DIALOG_FTP_OPTION:
				FtpDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.ftp_layout_root));
				break;
			case DIALOG_SFTP_OPTION:
				SFtpDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.sftp_layout_root));
				break;
			case DIALOG_MEGA_OPTION:
				MegaDialog.initViewFromProperties(
						Preference.getPreference(ChallengerViewer.this),
						dialog.findViewById(R.id.mega_layout_root));
				break;
			default:
			}
		} catch (Exception e) {
			LOG.error("Unable to prepare dialog: " + id, e);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Configuration changes reach the reading views only when the home view is not displayed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (viewSwitcher != null && !homeViewDisplayed) {
			viewSwitcher.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds each managed dialog. The Activity keeps a dialog per id after the first build, except
	 * those that removeDialog drops: the colour and set-cover dialogs. Unknown ids and any
	 * exception give null, and exceptions are logged.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		try {
			switch (id) {
			case DIALOG_WIZARD_PHONE_TABLET:
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = li.inflate(R.layout.wizard_phone_tablet, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.template_wizard_title);
				builder.setView(layout);
				builder.setCancelable(true);
				// Cancelling the first wizard still moves on to the autoload wizard. The template
				// buttons, through selectTabletConfiguration and selectTelConfiguration, reach the
				// same dialog after applying their template.
				builder.setOnCancelListener(dialogInterface -> CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WIZARD_AUTOLOAD));
				return builder.create();
			case DIALOG_SAMBA_OPTION:
				LayoutInflater li1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutSamba = li1.inflate(R.layout.samba,
						(ViewGroup) findViewById(R.id.samba_layout_root));
				Button validateSamba = (Button) layoutSamba
						.findViewById(R.id.samba_connect);
				validateSamba
						.setOnClickListener(v -> samba_connect(layoutSamba));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.samba_config_dialog);
				dialog.setContentView(layoutSamba);
				break;
			case DIALOG_WEBDAV_OPTION:
				LayoutInflater li2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutWebDav = li2
						.inflate(R.layout.webdav,
								(ViewGroup) findViewById(R.id.webdav_layout_root));
				Button validateWebDav = (Button) layoutWebDav
						.findViewById(R.id.webdav_connect);
				validateWebDav
						.setOnClickListener(v -> webdav_connect(layoutWebDav));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.webdav_config_dialog);
				dialog.setContentView(layoutWebDav);
				break;
			case DIALOG_OPDS_OPTION:
				LayoutInflater li3 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutOPDS = li3.inflate(R.layout.opds,
						(ViewGroup) findViewById(R.id.opds_layout_root));
				Button validateOPDS = (Button) layoutOPDS
						.findViewById(R.id.opds_connect);
				validateOPDS
						.setOnClickListener(v -> opds_connect(layoutOPDS));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.opds_config_dialog);
				dialog.setContentView(layoutOPDS);
				break;
			case DIALOG_UBOOQUITY_OPTION:
				LayoutInflater li31 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutUbooquity = li31.inflate(R.layout.opds,
						(ViewGroup) findViewById(R.id.opds_layout_root));
				Button validateUbooquity = (Button) layoutUbooquity
						.findViewById(R.id.opds_connect);
				validateUbooquity
						.setOnClickListener(v -> ubooquity_connect(layoutUbooquity));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.ubooquity_config_dialog);
				dialog.setContentView(layoutUbooquity);
				break;
			case DIALOG_SFTP_OPTION:
				LayoutInflater li4 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutSFtp = li4.inflate(R.layout.sftp,
						(ViewGroup) findViewById(R.id.sftp_layout_root));
				Button validateSFtp = (Button) layoutSFtp
						.findViewById(R.id.sftp_connect);
				validateSFtp.setOnClickListener(v -> sftp_connect(layoutSFtp));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.sftp_config_dialog);
				dialog.setContentView(layoutSFtp);
				break;
			case DIALOG_MEGA_OPTION:
				LayoutInflater li41 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutMega = li41.inflate(R.layout.mega,
						(ViewGroup) findViewById(R.id.mega_layout_root));
				Button validateMega = (Button) layoutMega
						.findViewById(R.id.mega_connect);
				validateMega.setOnClickListener(v -> mega_connect(layoutMega));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.mega_config_dialog);
				dialog.setContentView(layoutMega);
				break;
			case DIALOG_FTP_OPTION:
				LayoutInflater li5 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layoutFTP = li5.inflate(R.layout.ftp,
						(ViewGroup) findViewById(R.id.ftp_layout_root));
				Button validateFtp = (Button) layoutFTP
						.findViewById(R.id.ftp_connect);
				validateFtp.setOnClickListener(v -> ftp_connect(layoutFTP));

				dialog = new Dialog(this);
				dialog.setTitle(R.string.ftp_config_dialog);
				dialog.setContentView(layoutFTP);
				break;
			case DIALOG_COLOR_OPTION:
				final LayoutInflater li6 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final SharedPreferences preference = Preference
						.getPreference(this);

				dialog = viewSwitcher.getUpdateColorDialog(this, li6, preference);
				// The dialog keeps the values it was built with for Restore and Cancel, so it is
				// built again for each opening, with the values saved by then.
				dialog.setOnDismissListener(dialogInterface -> removeDialog(DIALOG_COLOR_OPTION));
				break;
			case DIALOG_COMIC_DOUBLE_PRESS_ACTION_LIST:
				// The list shows the ITEM enum's toString values in declaration order, so the
				// tapped index picks the ITEM at the same position. The dialog is dismissed and
				// the action registered under that item's id is started, if any. The five lists
				// that follow work the same way over their own enums.
				AlertDialog.Builder builderDPAL = new AlertDialog.Builder(this);
				builderDPAL.setTitle(R.string.list_actions);
				final DisplayComicDoublePressActionsListAction.ITEM[] itemDPAL = DisplayComicDoublePressActionsListAction.ITEM
						.values();
				String[] namesDPAL = new String[itemDPAL.length];
				int countDPAL = 0;
				for (DisplayComicDoublePressActionsListAction.ITEM item : itemDPAL) {
					namesDPAL[countDPAL++] = item.toString();
				}
				builderDPAL.setItems(namesDPAL,
						(dialogInterface, which) -> {
							final DisplayComicDoublePressActionsListAction.ITEM item1 = itemDPAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderDPAL.create();
			case DIALOG_BOOK_DOUBLE_PRESS_ACTION_LIST:
				// Book double-press list, built from DisplayBookDoublePressActionsListAction.ITEM
				// in the same way.
				AlertDialog.Builder builderBDPAL = new AlertDialog.Builder(this);
				builderBDPAL.setTitle(R.string.list_actions);
				final DisplayBookDoublePressActionsListAction.ITEM[] itemBDPAL = DisplayBookDoublePressActionsListAction.ITEM
						.values();
				String[] namesBDPAL = new String[itemBDPAL.length];
				int countBDPAL = 0;
				for (DisplayBookDoublePressActionsListAction.ITEM item : itemBDPAL) {
					namesBDPAL[countBDPAL++] = item.toString();
				}
				builderBDPAL.setItems(namesBDPAL,
						(dialogInterface, which) -> {
							final DisplayBookDoublePressActionsListAction.ITEM item1 = itemBDPAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderBDPAL.create();
			case DIALOG_COMIC_LONG_PRESS_ACTION_LIST:
				// Comic long-press list, from DisplayComicLongPressActionsListAction.ITEM.
				AlertDialog.Builder builderLPAL = new AlertDialog.Builder(this);
				builderLPAL.setTitle(R.string.list_actions);
				final DisplayComicLongPressActionsListAction.ITEM[] itemLPAL = DisplayComicLongPressActionsListAction.ITEM
						.values();
				String[] namesLPAL = new String[itemLPAL.length];
				int countLPAL = 0;
				for (DisplayComicLongPressActionsListAction.ITEM item : itemLPAL) {
					namesLPAL[countLPAL++] = item.toString();
				}
				builderLPAL.setItems(namesLPAL,
						(dialogInterface, which) -> {
							final DisplayComicLongPressActionsListAction.ITEM item1 = itemLPAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderLPAL.create();
			case DIALOG_BOOK_LONG_PRESS_ACTION_LIST:
				// Book long-press list, from DisplayBookLongPressActionsListAction.ITEM.
				AlertDialog.Builder builderBLPAL = new AlertDialog.Builder(this);
				builderBLPAL.setTitle(R.string.list_actions);
				final DisplayBookLongPressActionsListAction.ITEM[] itemBLPAL = DisplayBookLongPressActionsListAction.ITEM
						.values();
				String[] namesBLPAL = new String[itemBLPAL.length];
				int countBLPAL = 0;
				for (DisplayBookLongPressActionsListAction.ITEM item : itemBLPAL) {
					namesBLPAL[countBLPAL++] = item.toString();
				}
				builderBLPAL.setItems(namesBLPAL,
						(dialogInterface, which) -> {
							final DisplayBookLongPressActionsListAction.ITEM item1 = itemBLPAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderBLPAL.create();
			case DIALOG_COMIC_BACK_KEY_ACTION_LIST:
				// Comic back-key list, from DisplayComicBackKeyActionsListAction.ITEM.
				AlertDialog.Builder builderBKCAL = new AlertDialog.Builder(this);
				builderBKCAL.setTitle(R.string.list_actions);
				final DisplayComicBackKeyActionsListAction.ITEM[] itemBKCAL = DisplayComicBackKeyActionsListAction.ITEM
						.values();
				String[] namesBKCAL = new String[itemBKCAL.length];
				int countBKCAL = 0;
				for (DisplayComicBackKeyActionsListAction.ITEM item : itemBKCAL) {
					namesBKCAL[countBKCAL++] = item.toString();
				}
				builderBKCAL.setItems(namesBKCAL,
						(dialogInterface, which) -> {
							final DisplayComicBackKeyActionsListAction.ITEM item1 = itemBKCAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderBKCAL.create();
			case DIALOG_BOOK_BACK_KEY_ACTION_LIST:
				// Book back-key list, from DisplayBookBackKeyActionsListAction.ITEM.
				AlertDialog.Builder builderBKBAL = new AlertDialog.Builder(this);
				builderBKBAL.setTitle(R.string.list_actions);
				final DisplayBookBackKeyActionsListAction.ITEM[] itemBKBAL = DisplayBookBackKeyActionsListAction.ITEM
						.values();
				String[] namesBKBAL = new String[itemBKBAL.length];
				int countBKBAL = 0;
				for (DisplayBookBackKeyActionsListAction.ITEM item : itemBKBAL) {
					namesBKBAL[countBKBAL++] = item.toString();
				}
				builderBKBAL.setItems(namesBKBAL,
						(dialogInterface, which) -> {
							final DisplayBookBackKeyActionsListAction.ITEM item1 = itemBKBAL[which];
							CoreHelper.dismissDialog(dialogInterface);
							Action action = ActionRepository
									.getAction(item1.getId());
							if (action != null) {
								action.start();
							}
						});
				return builderBKBAL.create();
			case DIALOG_OPEN_OTHER:
				AlertDialog.Builder openOtherBuilder = new AlertDialog.Builder(this);
				openOtherBuilder.setTitle(R.string.action_open_other);
				boolean isDriveActiv = DriveHelper.isGoogleDriveServiceAvailable(this);
				boolean isMegaActive = MegaHelper.isMegaAvailable();
				// Eight fixed entries plus one for each enabled option. Indices 0–6 are fixed.
				// UbooquityProvider.ACTIVATED takes 7, the UPnP entry sits at 7 plus that flag,
				// the isMegaActive entry follows it, and the isDriveActiv entry comes last. With
				// all three enabled the size is 11 (7, 8, 9, 10); with none it is 8 and UPnP is 7.
				// The click switch below decodes the same layout, so the two must change together.
				String [] choiceArray = new String[8 + (isDriveActiv? 1 : 0) + (isMegaActive? 1 : 0) + (UbooquityProvider.ACTIVATED? 1 : 0)];
				choiceArray[0] = getContext().getString(R.string.menu_open_webdav);
				choiceArray[1] = getContext().getString(R.string.menu_open_samba);
				choiceArray[2] = getContext().getString(R.string.menu_open_sftp);
				choiceArray[3] = getContext().getString(R.string.menu_open_ftp);
				choiceArray[4] = getContext().getString(R.string.menu_open_dropbox);
				choiceArray[5] = getContext().getString(R.string.menu_open_skydrive);
				choiceArray[6] = getContext().getString(R.string.menu_open_opds);
				if(UbooquityProvider.ACTIVATED) {
					choiceArray[7] = getContext().getString(R.string.menu_open_ubooquity);
				}
				choiceArray[7 + (UbooquityProvider.ACTIVATED?1:0)] = getContext().getString(R.string.menu_open_upnp);
				if(isMegaActive) {
					choiceArray[8 + (UbooquityProvider.ACTIVATED?1:0)] = getContext().getString(R.string.menu_open_mega);
				}
				if(isDriveActiv) {
					choiceArray[8 + (UbooquityProvider.ACTIVATED?1:0) + (isMegaActive ? 1 : 0)] = getContext().getString(R.string.menu_open_drive);
				}
				openOtherBuilder.setItems(choiceArray,
						(dialogInterface, which) -> {
							CoreHelper.dismissDialog(dialogInterface);
							// Decodes the index with the same flags used to build the array. With
							// only isMegaActive enabled the size is 9, and index 8 opens
							// DIALOG_MEGA_OPTION.
							switch (which) {
							case 0:
								CoreHelper.showDialog(ChallengerViewer.this,
										DIALOG_WEBDAV_OPTION);
								break;
							case 1:
								CoreHelper.showDialog(ChallengerViewer.this,
										DIALOG_SAMBA_OPTION);
								break;
							case 2:
								CoreHelper.showDialog(ChallengerViewer.this,
										DIALOG_SFTP_OPTION);
								break;
							case 3:
								CoreHelper.showDialog(ChallengerViewer.this,
										DIALOG_FTP_OPTION);
								break;
							case 4:
								dropbox_connect();
								break;
							case 5:
								skydrive_connect();
								break;
							case 6:
								CoreHelper.showDialog(ChallengerViewer.this,
										DIALOG_OPDS_OPTION);
								break;
							case 7:
								if(UbooquityProvider.ACTIVATED) {
									CoreHelper.showDialog(ChallengerViewer.this,
											DIALOG_UBOOQUITY_OPTION);
								} else {
									upnp_connect();
								}
								break;
							case 8:
								if(UbooquityProvider.ACTIVATED) {
									upnp_connect();
								} else {
									if(isMegaActive) {
										CoreHelper.showDialog(ChallengerViewer.this,
												DIALOG_MEGA_OPTION);
									} else {
										drive_connect();
									}
								}
								break;
							case 9:
								if(UbooquityProvider.ACTIVATED) {
									if (isMegaActive) {
										CoreHelper.showDialog(ChallengerViewer.this,
												DIALOG_MEGA_OPTION);
									} else {
										drive_connect();
									}
								} else {
									drive_connect();
								}
								break;
							case 10:
								drive_connect();
								break;
							default:break;
							}
						});
				return openOtherBuilder.create();
			case DIALOG_ADD_LIBRARY_OTHER:
				AlertDialog.Builder addLibraryOtherBuilder = new AlertDialog.Builder(this);
				addLibraryOtherBuilder.setTitle(R.string.library_menu_add_other);
				boolean activate = DriveHelper.isGoogleDriveServiceAvailable(this);
				boolean megaActivate = MegaHelper.isMegaAvailable();
				// Same layout as DIALOG_OPEN_OTHER, for adding a library: indices 0–6 fixed, then
				// the flagged entries in the same order.
				String [] items = new String[8 + (activate? 1 : 0) + (UbooquityProvider.ACTIVATED? 1 : 0) + (megaActivate? 1 : 0)];
				items[0] = getContext().getString(R.string.menu_library_webdav);
				items[1] = getContext().getString(R.string.menu_library_samba);
				items[2] = getContext().getString(R.string.menu_library_sftp);
				items[3] = getContext().getString(R.string.menu_library_ftp);
				items[4] = getContext().getString(R.string.menu_library_dropbox);
				items[5] = getContext().getString(R.string.menu_library_skydrive);
				items[6] = getContext().getString(R.string.menu_library_opds);
				if(UbooquityProvider.ACTIVATED) {
					items[7] = getContext().getString(R.string.menu_library_ubooquity);
				}
				items[7 + (UbooquityProvider.ACTIVATED?1:0)] = getContext().getString(R.string.menu_library_upnp);
				if(megaActivate) {
					items[8 + (UbooquityProvider.ACTIVATED?1:0)] = getContext().getString(R.string.menu_library_mega);
				}
				if(activate) {
					items[8 + (UbooquityProvider.ACTIVATED?1:0) + (megaActivate ? 1 : 0)] = getContext().getString(R.string.menu_library_drive);
				}
				addLibraryOtherBuilder.setItems(items,
						(dialogInterface, which) -> {
							CoreHelper.dismissDialog(dialogInterface);
							switch (which) {
							case 0:
								addLibrary(R.id.add_library_webdav, null, null);
								break;
							case 1:
								addLibrary(R.id.add_library_samba, null, null);
								break;
							case 2:
								addLibrary(R.id.add_library_sftp, null, null);
								break;
							case 3:
								addLibrary(R.id.add_library_ftp, null, null);
								break;
							case 4:
								addLibrary(R.id.add_library_dropbox, null, null);
								break;
							case 5:
								addLibrary(R.id.add_library_skydrive, null, null);
								break;
							case 6:
								addLibrary(R.id.add_library_opds, null, null);
								break;
							case 7:
								if(UbooquityProvider.ACTIVATED) {
									addLibrary(R.id.add_library_ubooquity, null, null);
								} else {
									addLibrary(R.id.add_library_upnp, null, null);
								}
								break;
							case 8:
								if(UbooquityProvider.ACTIVATED) {
									addLibrary(R.id.add_library_upnp, null, null);
								} else {
									if(megaActivate) {
										addLibrary(R.id.add_library_mega, null, null);
									} else {
										// The drive entry checks permission first with
										// REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY.
										// onRequestPermissionsResult calls addLibrary for the
										// drive type under that request code.
										if(DriveHelper.checkPermissionForAction(ChallengerViewer.this, REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY)) {
											addLibrary(R.id.add_library_drive, null, null);
										}
									}
								}
								break;
							case 9:
								if(UbooquityProvider.ACTIVATED) {
									if(megaActivate) {
										addLibrary(R.id.add_library_mega, null, null);
									} else {
										if(DriveHelper.checkPermissionForAction(ChallengerViewer.this, REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY)) {
											addLibrary(R.id.add_library_drive, null, null);
										}
									}
								} else {
									if(DriveHelper.checkPermissionForAction(ChallengerViewer.this, REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY)) {
										addLibrary(R.id.add_library_drive, null, null);
									}
								}
								break;
							case 10:
								if(DriveHelper.checkPermissionForAction(ChallengerViewer.this, REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY)) {
									addLibrary(R.id.add_library_drive, null, null);
								}
								break;
							default:break;
							}
						});
				return addLibraryOtherBuilder.create();
			case DIALOG_SET_COMIC_COVER:
				// Choice 0 sets the selected page as the current comic's cover through the comic
				// adapter. Choice 1 sets it as that comic's cover in the collection adapter. The
				// dialog is removed after a choice or a cancel, so it is built again with fresh
				// state next time.
				return new AlertDialog.Builder(this)
						.setItems(
								R.array.goto_page_actions,
								(dialog1, which) -> {
									switch (which) {
										case 0:
											ChallengerView viewToDefine = viewSwitcher.getCurrentView();
											if (viewToDefine instanceof ChallengerImageView) {
												ChallengerImageView view =
														(ChallengerImageView) viewToDefine;
												final Gallery comicGallery = view
														.getComicGallery();
												final Gallery page1 = view
														.getPageGallery();
												if (comicGallery != null
														&& page1 != null) {
													GalleryLibraryComicAdapter adapter = (GalleryLibraryComicAdapter) comicGallery
															.getAdapter();
													if (adapter != null
															&& adapter.getCurrentComicId() != -1) {
														GalleryBitmapAdapter pageAdapter = (GalleryBitmapAdapter) page1
																.getAdapter();
														DrawableItem item = (DrawableItem) pageAdapter
																.getCoverItem(page1
																		.getSelectedItemPosition());
														if (item != null) {
															Bitmap bitmapToCache = item
																	.getBitmapToCache();
															if (bitmapToCache != null) {
																adapter.updateCover(bitmapToCache);
															}
														}
													}
												}
											}
											break;
										case 1:
											ChallengerView viewToDefine1 = viewSwitcher
													.getCurrentView();
											if (viewToDefine1 instanceof ChallengerImageView) {
												ChallengerImageView view =
														(ChallengerImageView) viewToDefine1;
												final Gallery collections = view
														.getCollectionGallery();
												final Gallery comics = view
														.getComicGallery();
												final Gallery page1 = view
														.getPageGallery();
												if (collections != null
														&& page1 != null) {
													GalleryLibraryCollectionAdapter colllectionAdapter = (GalleryLibraryCollectionAdapter) collections
															.getAdapter();
													GalleryLibraryComicAdapter comicAdapter = (GalleryLibraryComicAdapter) comics
															.getAdapter();
													if (comicAdapter != null
															&& colllectionAdapter != null) {
														long comicToUpdateId = comicAdapter
																.getCurrentComicId();
														if (comicToUpdateId != -1) {
															GalleryBitmapAdapter pageAdapter = (GalleryBitmapAdapter) page1
																	.getAdapter();
															DrawableItem item = (DrawableItem) pageAdapter
																	.getCoverItem(page1
																			.getSelectedItemPosition());
															if (item != null) {
																Bitmap bitmapToCache = item
																		.getBitmapToCache();
																if (bitmapToCache != null) {
																	colllectionAdapter
																			.updateCover(
																					comicToUpdateId,
																					bitmapToCache);
																}
															}
														}
													}
												}
											}
											break;
									}
									removeDialog(DIALOG_SET_COMIC_COVER);
								})
						.setOnCancelListener(dialog12 -> removeDialog(DIALOG_SET_COMIC_COVER)).show();
			case DIALOG_WIZARD_AUTOLOAD:
				LayoutInflater liWA = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				View layoutWA = liWA.inflate(R.layout.wizard_autoload_method, null);
				AlertDialog.Builder builderWA = new AlertDialog.Builder(this);
				builderWA.setTitle(R.string.template_wizard_title);
				builderWA.setView(layoutWA);
				builderWA.setCancelable(true);
				// Cancelling the autoload wizard installs viewGroup, as the select handlers do
				// after applying their template, which replaces the black startup view.
				builderWA.setOnCancelListener(dialogInterface -> setContentView(viewGroup));
				return builderWA.create();
			case DIALOG_STORAGE_FULL_ACCESS:
				LayoutInflater liStorageFullAccess = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layoutStorageFullAccess = liStorageFullAccess.inflate(R.layout.permission_prompt, null);
				AlertDialog.Builder storageFullAccessBuilder = new AlertDialog.Builder(this);
				storageFullAccessBuilder.setTitle(R.string.external_storage_permission);
				storageFullAccessBuilder.setView(layoutStorageFullAccess);
				storageFullAccessBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				// Opens the system all-files-access screen for this package. The result returns
				// under REQUEST_APP_STORAGE_ACCESS_REQUEST_CODE, and the negative button quits.
				storageFullAccessBuilder.setPositiveButton(R.string.grant, (dialog1, which) -> {
					Uri uri = Uri.parse("package:org.telderia.geek.bdviewer");
					ChallengerViewer.this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), REQUEST_APP_STORAGE_ACCESS_REQUEST_CODE);
				});
				storageFullAccessBuilder.setNegativeButton(R.string.cancel, (dialog1, which) -> ChallengerViewer.this.quit());
				return storageFullAccessBuilder.create();
			default:
			}
		} catch (Exception e) {
			LOG.error("Unable to create dialog: " + id, e);
		}
		return dialog;
	}

	/**
	 * Copies the dialog fields into preferences and the intent, then starts the browser for
	 * REQUEST_OPEN_FILE. The file picked there returns through onActivityResult's open-file
	 * branch. The other view-taking connect methods do the same for their source.
	 */
	public void samba_connect(View view) {
		Intent intent = new Intent(this, SambaDialog.class);
		SambaDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_SAMBA_OPTION);
	}

	public void webdav_connect(View view) {
		Intent intent = new Intent(this, WebDavDialog.class);
		WebDavDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_WEBDAV_OPTION);
	}

	public void opds_connect(View view) {
		Intent intent = new Intent(this, OPDSDialog.class);
		OPDSDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_OPDS_OPTION);
	}

	public void ubooquity_connect(View view) {
		Intent intent = new Intent(this, UbooquityDialog.class);
		UbooquityDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_UBOOQUITY_OPTION);
	}

	public void sftp_connect(View view) {
		Intent intent = new Intent(this, SFtpDialog.class);
		SFtpDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_SFTP_OPTION);
	}

	public void ftp_connect(View view) {
		Intent intent = new Intent(this, FtpDialog.class);
		FtpDialog.initPropertiesFromView(view, Preference.getPreference(this),
				intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_FTP_OPTION);
	}

	/**
	 * Starts the browser directly and passes the cache path only when one is stored.
	 */
	public void skydrive_connect() {
		SharedPreferences pref = Preference.getPreference(this);
		Intent fileChooser = new Intent(this, SkydriveDialog.class);
		String value = pref.getString(PROPERTY_CURRENT_CACHE_PATH, null);
		if (value != null) {
			fileChooser.putExtra(PROPERTY_CURRENT_CACHE_PATH, value);
		}
		startActivityForResult(fileChooser, REQUEST_OPEN_FILE);
	}

	public void dropbox_connect() {
		SharedPreferences pref = Preference.getPreference(this);
		Intent fileChooser = new Intent(this, DropboxDialog.class);
		String value = pref.getString(PROPERTY_CURRENT_CACHE_PATH, null);
		if (value != null) {
			fileChooser.putExtra(PROPERTY_CURRENT_CACHE_PATH, value);
		}
		startActivityForResult(fileChooser, REQUEST_OPEN_FILE);
	}

	/**
	 * Does nothing until DriveHelper.checkPermissionForAction returns true. The permission
	 * callback for REQUEST_CONTACT_PERMISSION_DRIVE_FILE calls this method again.
	 */
	public void drive_connect() {
		if(DriveHelper.checkPermissionForAction(this, REQUEST_CONTACT_PERMISSION_DRIVE_FILE)) {
			SharedPreferences pref = Preference.getPreference(this);
			Intent fileChooser = new Intent(this, DriveDialog.class);
			String value = pref.getString(PROPERTY_DRIVE_ACCOUNT_NAME, null);
			if (value != null) {
				fileChooser.putExtra(PROPERTY_DRIVE_ACCOUNT_NAME, value);
			}
			value = pref.getString(PROPERTY_CURRENT_CACHE_PATH, null);
			if (value != null) {
				fileChooser.putExtra(PROPERTY_CURRENT_CACHE_PATH, value);
			}
			startActivityForResult(fileChooser, REQUEST_OPEN_FILE);
		}
	}
	public void mega_connect(View view) {
		Intent intent = new Intent(this, MegaDialog.class);
		MegaDialog.initPropertiesFromView(view,
				Preference.getPreference(this), intent);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
		CoreHelper.dismissDialog(this, DIALOG_MEGA_OPTION);
	}

	public void upnp_connect() {
		Intent intent = new Intent(this, UpnpFileActivity.class);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
	}

	/**
	 * grantResults is not read: each request code simply resumes its step. The storage code runs
	 * onCreateCore with the intent's extras, and the two contact codes retry the drive open or the
	 * drive library add.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
		switch (requestCode) {
		case REQUEST_STORAGE_PERMISSION:
			onCreateCore(getIntent().getExtras());
			break;
		case REQUEST_CONTACT_PERMISSION_DRIVE_FILE:
			drive_connect();
            break;
        case REQUEST_CONTACT_PERMISSION_DRIVE_LIBRARY:
            addLibrary(R.id.add_library_drive, null, null);
            break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decremented for every result, matching the increment in startActivityForResult.
		// openLastFile increments before its direct call so that call leaves the count unchanged.
		activityRank--;

		// Result of the all-files-access screen. When access is still missing the activity
		// finishes. Otherwise the setup deferred from onCreate runs now.
		if (requestCode == REQUEST_APP_STORAGE_ACCESS_REQUEST_CODE) {
			if (!Environment.isExternalStorageManager()) {
				finish();
				return;
			}
			onCreateCore(getIntent().getExtras());
		}
		// Every return from a child reinstalls the frame as content.
		setContentView(viewGroup);
		// The temporary cover file is deleted once the share activity has returned.
		if (requestCode == REQUEST_SHARE_COVER) {
			// clean temp
			File tempFileToDelte = viewSwitcher.getSharedCoverFile();
			if (tempFileToDelte != null) {
				tempFileToDelte.delete();
			}
		}

		// The child asked to add its current location as a library. The library activity opens
		// with type 0 and the returned path and provider.
		if (resultCode == RESULT_ADD_LIBRARY && data != null) {
			addLibrary(0, data.getStringExtra("RESULT_PATH"), data.getStringExtra("DIALOG_PROVIDER"));
		}

		if (resultCode == RESULT_MUST_EXIT) {
			quit();
		}

		if (resultCode == RESULT_SWITCH_TO_HOME) {
			switchToDefaultView();
		}

		// Captured before the result code is rewritten below, since the rewrite erases the
		// difference between options and library changes.
		final boolean publicLibraryChanged = resultCode == RESULT_LIBRARY_CHANGED;

		if (resultCode == RESULT_OPTION_CHANGED || resultCode == RESULT_LIBRARY_CHANGED) {
			resultCode = RESULT_OK;
			requestCode = REQUEST_OPTION;
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Falls through to REQUEST_OPTION after turning autoload off. oldFirstPage then forces
			// loadFile true for both loadPreference and applyOption, even on the home view.
			case REQUEST_RELOAD_LAST_OPENED:
				autoloadMode = false;
			case REQUEST_OPTION:
				final SharedPreferences preference = Preference
						.getPreference(ChallengerViewer.this);

				final String defaultViewBackKeyActionStr = preference
						.getString(PROPERTY_HOME_VIEW_ACTION_BACK_KEY, null);
				if (defaultViewBackKeyActionStr != null
						&& viewSwitcher != null) {
					// The stored name is mapped to its action so the home back key follows the new
					// option.
					DefaultViewBackKeyAction defaultViewBackKeyAction = DefaultViewBackKeyAction
							.valueOf(defaultViewBackKeyActionStr);
					Action action = ActionRepository
							.getAction(defaultViewBackKeyAction.getId());
					viewSwitcher.setDefaultViewBackKeyAction(action);
				}

				String lockOrientationPref = preference
						.getString(PROPERTY_LOCK_ORIENTATION,
								LockOrientation.DEFAULT.name());

				LockOrientation lockOrientation;
				try {
					lockOrientation = LockOrientation.valueOf(lockOrientationPref);
				} catch (Exception e) {
					lockOrientation = LockOrientation.DEFAULT;
				}

				CoreHelper.setLockOrientation(ChallengerViewer.this,
						lockOrientation);
				boolean fullscreen = preference.getBoolean(
						PROPERTY_FULLSCREEN_MODE, ToggleFullscreen.DEFAULT
								.isFullscreen());
				setFullscreenMode(fullscreen);
				// Screen brightness is reapplied with the other window-level options.
				CustomActivity.setScreenBrightness(this);

				final boolean oldFirstPage = requestCode == REQUEST_RELOAD_LAST_OPENED;
				final boolean restartLibrary = publicLibraryChanged;
				new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(ChallengerViewer.this, false){
					@Override
					protected ProviderEntry doInBackground(Void... params) {
						return viewSwitcher.getFileToManage(preference);
					}
					@Override protected void onPostExecute(ProviderEntry fileToManage) {
						super.onPostExecute(fileToManage);
						int needReloadFileMask = 0;
						// Preferences are reloaded only when getFileToManage returns something
						// that hasChanged rejects or the home view is showing. needReloadFileMask
						// is 1 in that case and 0 otherwise, and is passed to applyOption.
						if(viewSwitcher.hasChanged(fileToManage, preference) || homeViewDisplayed) {
							needReloadFileMask = 1;
							// loadFile is true for a reload of the last file. Otherwise it is true
							// while reading and false on the home view.
							ChallengerViewer.this.loadPreference(oldFirstPage ? true : !homeViewDisplayed);
						}
						final int needReloadFileMaskFinal = needReloadFileMask;
						new AsyncTaskWithProgressLoop<Void, Void, Void>(
								ChallengerViewer.this, false) {

							@Override
							protected Void doInBackground(Void... params) {
								viewSwitcher.applyOption(preference, oldFirstPage ? true : !homeViewDisplayed, needReloadFileMaskFinal);
								// A library change reopens the library once the options have been
								// applied.
								if (restartLibrary) {
									ChallengerViewer.this.onOptionsItemSelected(R.id.library);
								}
								return null;
							}
						}.executeInUIThread();
					}
				}.executeInUIThread();
				break;
			// The three open codes share this branch. The child supplies RESULT_PATH,
			// COMPRESSED_ARCHIVE_PATH and DIALOG_PROVIDER, and a missing or unknown provider name
			// falls back to Provider.Type.DEFAULT.
			case REQUEST_OPEN_FILE:
			case REQUEST_NEXT_COMIC_ISSUE:
			case REQUEST_PREVIOUS_COMIC_ISSUE:
				Provider.Type type;
				String fileName = data
						.getStringExtra("RESULT_PATH");
				String compressedArchivePath = data
						.getStringExtra("COMPRESSED_ARCHIVE_PATH");
				String providerTypeProperty = data
						.getStringExtra("DIALOG_PROVIDER");
				try {
					type = Provider.Type.valueOf(providerTypeProperty);
				} catch (Exception e) {
					type = Provider.Type.DEFAULT;
				}
				final Provider provider = ProviderFactory.getProvider(type);
				SharedPreferences filePreference = Preference
						.getPreference(ChallengerViewer.this);
				// A result can arrive before onNewIntent has built the switcher. A minimal frame,
				// home view and switcher are then built here so the file has somewhere to open.
				if (viewSwitcher == null) {
					viewGroup = new ProtectedFrameLayout(this);
					defaultView = getDefaultView();
					viewSwitcher = new ViewSwitcher(this, viewGroup);
					challengerView = viewSwitcher.getView(null, filePreference);
					challengerView.setDefaultPage();
					setContentView(viewGroup);
				}
				ChallengerView currentView = viewSwitcher.getCurrentView();
				if (currentView == null) {
					currentView = viewSwitcher.getView(null, filePreference);
				}
				View view;
				// The startup task in onNewIntent may not have published the view yet. Off the
				// main thread, wait at most VIEW_INIT_MAX_DELAY (10 s) for its notifyAll; on the
				// main thread its notifier cannot run, so no wait is made. On interrupt the
				// interrupt flag is restored and the open goes on.
				synchronized(viewInitLock) {

					if (currentView != null) {
						view = currentView.getView();
						if (view == null && Looper.myLooper() != Looper.getMainLooper()) {
							try {
								viewInitLock.wait(VIEW_INIT_MAX_DELAY);
							} catch (InterruptedException e) {
								LOG.error("Error while waiting for view initialization",e);
								Thread.currentThread().interrupt();
							}
						}
					} else {
						view = null;
					}
				}

				// The current view's View is read again here, since the wait above may have let
				// the startup task publish it.
				ProviderEntry file = provider.getFile(fileName, currentView != null ? currentView.getView() : view);
				// A null entry opens nothing, but the menu is still rebuilt and autoload still
				// switched off below.
				if (file != null) {
					// The provider stores its own extras first. The type is recorded and the temp
					// provider dropped. The previous file's live keys move to ".backup" just
					// before the switcher opens the new one.
					provider.saveProperties(data, file, filePreference);

					Editor editor = filePreference.edit();
					editor.remove(PROPERTY_PROVIDER_TEMP);
					editor.putString(PROPERTY_PROVIDER, type.name());
					editor.apply();
					cleanAutoloadProperties(filePreference);
					challengerView = viewSwitcher.open(provider,
							file, compressedArchivePath,
							filePreference, this.autoloadMode, getWindowManager());
				}
				invalidateOptionsMenu();
				// Any open-file result, even one that opened nothing, ends autoloading.
				this.autoloadMode = false;
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			LOG.warn("file not selected");
		}
	}

	/**
	 * Preloads the previous issue when the first page is reached, on a new CustomThread. Any
	 * earlier preload thread is interrupted and replaced. The PreviousPageAutoLoad preference is
	 * read on that thread.
	 */
	@Override
	public void onPrepareFirstPage(final long comicId, final String referencePath) {
		if (prepareFirstPageThread != null) {
			final Thread tmpThread = this.prepareFirstPageThread;
			this.prepareFirstPageThread = null;
			tmpThread.interrupt();
		}
		this.prepareFirstPageThread = new CustomThread() {
			@Override
			public void run() {
				String autoloadPreviousPagePref = Preference
						.getPreference(ChallengerViewer.this).getString(
								PROPERTY_PREVIOUS_PAGE_AUTOLOAD,
								PreviousPageAutoLoad.DEFAULT.name());
				PreviousPageAutoLoad autoloadPreviousPage;
				try {
					autoloadPreviousPage = PreviousPageAutoLoad
							.valueOf(autoloadPreviousPagePref);
				} catch (Exception e) {
					autoloadPreviousPage = PreviousPageAutoLoad.DEFAULT;
				}
				onPrepareFirstPage(autoloadPreviousPage, comicId, referencePath);
			}
		};
		prepareFirstPageThread.start();
	}

	/**
	 * Only PREVIOUS and PREVIOUS_LOCAL preload. referencePath is compared with the FILE type name,
	 * so PREVIOUS_LOCAL acts only for that provider. An issue id of -1 means there is no previous
	 * issue. prepareComic runs in a progress task.
	 */
	private void onPrepareFirstPage(PreviousPageAutoLoad value, long comicId, String referencePath) {
		switch (value) {
		default:
			// do nothing
			break;
		case PREVIOUS_LOCAL:
			if(FILE.name().equals(referencePath)) {
				final long previousIssueId = viewSwitcher.getPreviousIssueId(
						comicId, referencePath);
				if (previousIssueId != -1) {
					new AsyncTaskWithProgressLoop<Void, Void, Void>(ChallengerViewer.this, false) {
						@Override
						protected Void doInBackground(Void... params) {
							prepareComic(previousIssueId);
							return null;
						}
					}.executeInUIThread();
				}
			}
			break;
		case PREVIOUS:
			final long previousIssueId = viewSwitcher.getPreviousIssueId(
					comicId, referencePath);
			if (previousIssueId != -1) {
				new AsyncTaskWithProgressLoop<Void, Void, Void>(ChallengerViewer.this, false) {
					@Override
					protected Void doInBackground(Void... params) {
						prepareComic(previousIssueId);
						return null;
					}
				}.executeInUIThread();
			}
			break;
		}
	}
	/**
	 * Resolves the PreviousPageAutoLoad preference, falling back to DEFAULT, and dispatches on it.
	 */
	@Override
	public void onFirstPage(final long comicId, final String referencePath) {
		String autoloadPreviousPagePref = Preference
				.getPreference(ChallengerViewer.this).getString(
						PROPERTY_PREVIOUS_PAGE_AUTOLOAD,
						PreviousPageAutoLoad.DEFAULT.name());
		PreviousPageAutoLoad autoloadPreviousPage;
		try {
			autoloadPreviousPage = PreviousPageAutoLoad
					.valueOf(autoloadPreviousPagePref);
		} catch (Exception e) {
			autoloadPreviousPage = PreviousPageAutoLoad.DEFAULT;
		}
		onFirstPage(autoloadPreviousPage, comicId, referencePath);
	}

	/**
	 * PREVIOUS_LOCAL becomes PREVIOUS for the FILE provider and ASK otherwise. PREVIOUS opens the
	 * previous issue, or falls back to ASK when the id is -1. LIBRARY opens the library, ASK shows
	 * the choice list, and any other value does nothing. Each recursive call passes PREVIOUS or
	 * ASK, so it ends within two steps.
	 */
	public void onFirstPage(final PreviousPageAutoLoad value, final long comicId, final String referencePath) {
		switch (value) {
		default:
			break;
		case PREVIOUS_LOCAL:
			if(FILE.name().equals(referencePath)) {
				onFirstPage(PreviousPageAutoLoad.PREVIOUS, comicId, referencePath);
				break;
			} else {
				onFirstPage(PreviousPageAutoLoad.ASK, comicId, referencePath);
			}
			break;
		case PREVIOUS:
			final long previousIssueId = viewSwitcher.getPreviousIssueId(
					comicId, referencePath);
			if (previousIssueId != -1) {
				new AsyncTaskWithProgressLoop<Void, Void, Void>(ChallengerViewer.this, false) {
					@Override
					protected Void doInBackground(Void... params) {
						openComic(previousIssueId);
						return null;
					}
				}.executeInUIThread();
			} else {
				onFirstPage(PreviousPageAutoLoad.ASK, comicId, referencePath);
			}
			break;
		case LIBRARY:
			onOptionsItemSelected(R.id.library);
			break;
		case ASK:
			this.showFirstPageOptions(comicId, referencePath);
			break;
		}
	}

	/**
	 * Chooses the list by whether a previous issue exists. Without one, the list has no first
	 * entry and which is shifted up by one, so tapping its first item (0) becomes 1 and opens the
	 * library. The later indices open the local chooser and the WebDAV, Samba, SFTP and FTP
	 * sources.
	 */
	private void showFirstPageOptions(final long comicId, final String referencePath) {
		long previousIssueIdTmp = viewSwitcher.getPreviousIssueId(
				comicId, referencePath);
		final boolean hasPreviousIssue = previousIssueIdTmp != -1;
		final int arrayId;
		if (hasPreviousIssue) {
			arrayId = R.array.previouspage_autoload_ask_values_with_previous;
		} else {
			arrayId = R.array.nextpage_autoload_ask_values;
		}
		new AlertDialog.Builder(this).setItems(arrayId,
				(dialog, which) -> {
					if (!hasPreviousIssue) {
						which++;
					}
					switch (which) {
					case 0:
						onFirstPage(PreviousPageAutoLoad.PREVIOUS, comicId, referencePath);
						break;
					case 1:
						onFirstPage(PreviousPageAutoLoad.LIBRARY, comicId, referencePath);
						break;
					case 2:
						onOptionsItemSelected(R.id.open);
						break;
					case 3:
						onOptionsItemSelected(R.id.open_webdav);
						break;
					case 4:
						onOptionsItemSelected(R.id.open_samba);
						break;
					case 5:
						onOptionsItemSelected(R.id.open_sftp);
						break;
					case 6:
						onOptionsItemSelected(R.id.open_ftp);
						break;
					}
				}).show();
	}

	/**
	 * Warms the files of a comic before it is opened. The target is chosen as in openComic:
	 * NOTHING uses the first page, a current page outside the comic folder on a hierarchical
	 * provider uses the folder, and otherwise the current page. A file is handled only when the
	 * view's file cache is active or the provider is not local. Then the sorted parent folder is
	 * listed and getLocalPath is called over a window around the entry, keeping only its side
	 * effects.
	 */
	private void prepareComic(final long comicId) {
		if (comicId != -1) {
			LibraryDBHelper helper = LibraryDBHelper.getInstance();
			Comic comic = helper.findComic(comicId);
			if (comic != null) {
				Library library = helper.findLibrary(comic.getLibraryId());
				Provider.Type providerType = library.getProviderType();
				String providerProperty = library.getProviderExtra();

				SharedPreferences preference = Preference
						.getPreference(ChallengerViewer.this);
				String autoloadPref = preference.getString(
						PROPERTY_LIBRARY_AUTOLOAD,
						LibraryAutoLoad.DEFAULT.name());
				LibraryAutoLoad autoloadMode;
				try {
					autoloadMode = LibraryAutoLoad.valueOf(autoloadPref);
				} catch (Exception e) {
					autoloadMode = LibraryAutoLoad.DEFAULT;
				}
				String currentPageStr = comic.getCurrentPage();
				if(currentPageStr == null) {
					currentPageStr = comic.getFirstPage();
				}
				String currentFolderStr = comic.getPath();

				Provider currentProvider = ProviderFactory
						.getProvider(providerType);
				currentProvider.init(ChallengerViewer.this, providerProperty,
						preference);
				String filePath;
				if (autoloadMode == LibraryAutoLoad.NOTHING) {
					filePath = comic.getFirstPage();
				} else if (currentPageStr == null
						|| (!currentPageStr.startsWith(currentFolderStr) && currentProvider.isHierarchical())) {
					filePath = currentFolderStr;
				} else {
					filePath = currentPageStr;
				}

				ProviderEntry fileToLoad = currentProvider.getFile(
						filePath, challengerView.getView());
				if (fileToLoad != null && fileToLoad.isFile()
						&& (challengerView.isFileCacheActive()
								|| !currentProvider.isLocal())) {
					String fileToLoadPath = fileToLoad.getPath();
					ProviderEntry[] folderContent = currentProvider.getFiles(fileToLoad.getParent(), challengerView.getView());
					// Sorted with WindowsExplorerFilenameComparator, so the neighbours in the
					// window follow that name order.
					Arrays.sort(folderContent, WindowsExplorerFilenameComparator.INSTANCE);

					int index = -1;
					int size = folderContent.length;
					boolean isCompressedEntry = false;
					for (int i = 0; i < size; i++) {
						ProviderEntry content = folderContent[i];
						if (content != null && fileToLoadPath.equals(content.getPath())) {
							index = i;
							isCompressedEntry = CompressedFileManager.isSupported(content);
							break;
						}
					}
					if (index != -1) {
						int fromIndex;
						int toIndex;
						// A supported archive is warmed alone, as one entry from index to index +
						// 1. Any other entry uses the PREVIOUS_ISSUE_PRELOAD_COUNT and
						// NEXT_ISSUE_PRELOAD_COUNT window. For index 1 in 10 entries that window
						// runs from max(−2, 0) = 0 to 4, so entries 0 to 3.
						if(isCompressedEntry) {
							fromIndex = index;
							toIndex = index + 1;
						} else {
							fromIndex = index - PREVIOUS_ISSUE_PRELOAD_COUNT;
							toIndex = index + NEXT_ISSUE_PRELOAD_COUNT;
						}
						fromIndex = Math.max(fromIndex, 0);
						toIndex = Math.min(toIndex, size);
						for (int i = fromIndex; i < toIndex; i++) {
							folderContent[i].getLocalPath();
						}
					}
				}
			}
		}
	}

	/**
	 * An id of -1 or a comic missing from the database opens nothing.
	 */
	private void openComic(final long comicId) {
		if (comicId != -1) {
			LibraryDBHelper helper = LibraryDBHelper.getInstance();
			Comic comic = helper.findComic(comicId);
			if (comic != null) {
				openComic(comic);
			}
		}
	}

    /**
     * Turns a library comic into a file and archive entry, then opens it through
     * LoadOtherComicIssueActivity with REQUEST_PREVIOUS_COMIC_ISSUE. Every caller, next issue
     * included, uses that code, and onActivityResult handles it like the other open codes. Nothing
     * starts when the resolved target is not a file.
     */
    private void openComic(final Comic comic) {
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		Library library = helper.findLibrary(comic.getLibraryId());
		Provider.Type providerType = library.getProviderType();
		String providerProperty = library.getProviderExtra();

		SharedPreferences preference = Preference
				.getPreference(ChallengerViewer.this);
		String autoloadPref = preference.getString(
				PROPERTY_LIBRARY_AUTOLOAD,
				LibraryAutoLoad.DEFAULT.name());
		LibraryAutoLoad autoloadMode;
		try {
			autoloadMode = LibraryAutoLoad.valueOf(autoloadPref);
		} catch (Exception e) {
			autoloadMode = LibraryAutoLoad.DEFAULT;
		}
		String currentPageStr = comic.getCurrentPage();
		if(currentPageStr == null) {
			currentPageStr = comic.getFirstPage();
		}
		String currentFolderStr = comic.getPath();

		Provider currentProvider = ProviderFactory
				.getProvider(providerType);
		currentProvider.init(ChallengerViewer.this, providerProperty,
				preference);
		String filePath;
		String compressedArchivePath = null;
		if (autoloadMode == LibraryAutoLoad.NOTHING) {
			filePath = comic.getFirstPage();
		} else if (currentPageStr != null ) {
			// On a hierarchical provider, a current page outside the comic folder is an entry
			// inside the archive at that path. Folder /comics/a.cbz with current page p07.jpg
			// opens /comics/a.cbz at entry p07.jpg.
			if(currentProvider.isHierarchical()) {
				if (currentPageStr.startsWith(currentFolderStr)) {
					filePath = currentPageStr;
				} else {
					compressedArchivePath = currentPageStr;
					filePath = currentFolderStr;
				}
			} else {
				// On a non-hierarchical provider the comic path is fetched instead. If it is a
				// file, it is the archive and the current page is its entry. Otherwise the current
				// page is opened directly.
				ProviderEntry fileToLoad = currentProvider.getFile(currentFolderStr, challengerView.getView());
				if (fileToLoad == null || !fileToLoad.isFile()) {
					filePath = currentPageStr;
				} else {
					compressedArchivePath = currentPageStr;
					filePath = currentFolderStr;
				}
			}
		} else {
			filePath = currentFolderStr;
		}

		ProviderEntry fileToLoad = currentProvider.getFile(
				filePath, challengerView.getView());
		boolean isFile = fileToLoad != null && fileToLoad.isFile();

		if (isFile) {

			Editor editor = preference.edit();
			// These plain keys carry the same names as the extras that onActivityResult reads from
			// a child's result.
			editor.putString("COMPRESSED_ARCHIVE_PATH", compressedArchivePath);
			editor.putString("RESULT_PATH", filePath);
			editor.putString("DIALOG_PROVIDER", providerType.name());
			editor.apply();

			Intent intent = new Intent(this,
					LoadOtherComicIssueActivity.class);
			startActivityForResult(intent, REQUEST_PREVIOUS_COMIC_ISSUE);
		}

	}

	/**
	 * Called from onNewIntent's background task for a widget start. It resolves the comic as
	 * openComic does, but writes it directly into the live and ".backup" current-file keys, so
	 * getFileToManage picks it up. An EPUB, with EPUB support on, also stores its saved book
	 * place. A plain file clears the archive key. An archive entry stores the entry path as the
	 * file id and the archive's id as the archive name.
	 */
	private void loadComicFile(final Comic comic) {
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		Library library = helper.findLibrary(comic.getLibraryId());
		Provider.Type providerType = library.getProviderType();
		String providerProperty = library.getProviderExtra();

		SharedPreferences preference = Preference
				.getPreference(ChallengerViewer.this);
		String autoloadPref = preference.getString(
				PROPERTY_LIBRARY_AUTOLOAD,
				LibraryAutoLoad.DEFAULT.name());
		LibraryAutoLoad autoloadMode;
		try {
			autoloadMode = LibraryAutoLoad.valueOf(autoloadPref);
		} catch (Exception e) {
			autoloadMode = LibraryAutoLoad.DEFAULT;
		}
		String currentPageStr = comic.getCurrentPage();
		if(currentPageStr == null) {
			currentPageStr = comic.getFirstPage();
		}
		String currentFolderStr = comic.getPath();

		Provider currentProvider = ProviderFactory
				.getProvider(providerType);

		currentProvider.init(ChallengerViewer.this, providerProperty,
				preference);
		String filePath;
		// A snapshot of the view, which can still be null at startup. The provider calls then
		// receive a null View.
		final ChallengerView currentView = challengerView;
		View view;
		if(currentView != null) {
			view = currentView.getView();
		} else {
			view = null;
		}
		String compressedArchivePath = null;
		if (autoloadMode == LibraryAutoLoad.NOTHING) {
			filePath = comic.getFirstPage();
		} else if (currentPageStr != null ) {
			if(currentProvider.isHierarchical()) {
				if (currentPageStr.startsWith(currentFolderStr)) {
					filePath = currentPageStr;
				} else {
					compressedArchivePath = currentPageStr;
					filePath = currentFolderStr;
				}
			} else {
				ProviderEntry fileToLoad = currentProvider.getFile(currentFolderStr, view);
				if (fileToLoad == null || !fileToLoad.isFile()) {
					filePath = currentPageStr;
				} else {
					compressedArchivePath = currentPageStr;
					filePath = currentFolderStr;
				}
			}
		} else {
			filePath = currentFolderStr;
		}

		ProviderEntry fileToLoad = currentProvider.getFile(
				filePath, view);
		if (fileToLoad != null ) {

			Editor editor = preference.edit();
			String fileToLoadName = fileToLoad.getName();
			// The book place comes from the comic's raw current page, not the first-page fallback.
			// Only a string of exactly two space-separated ints, such as "3 1520", is stored. A
			// parse error is logged and the book opens without a saved place.
			if (fileToLoadName != null && fileToLoadName.toLowerCase().endsWith(".epub") && BookFileManager.isEpubSupported) {
				editor.putString(PROPERTY_CURRENT_FILE_ID, fileToLoad.getId());
				editor.putString(PROPERTY_CURRENT_FOLDER, fileToLoad.getParent());
				editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);

				editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", fileToLoad.getId());
				editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", fileToLoad.getParent());
				editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");

				editor.putString(PROPERTY_PROVIDER, providerType.name());
				String currentPage = comic.getCurrentPage();
				if(currentPage != null) {
					String[] indexAndPosition = currentPage.split(" ");
					if(indexAndPosition.length == 2) {
						try {
							int index = Integer.parseInt(indexAndPosition[0]);
							int position = Integer.parseInt(indexAndPosition[1]);
							Editor bookPositionEditor = preference.edit();
							bookPositionEditor.putInt(PROPERTY_LIBRARY_BOOK_INDEX, index);
							bookPositionEditor.putInt(PROPERTY_LIBRARY_BOOK_POSITION, position);
							bookPositionEditor.apply();
						} catch(Exception e) {
							LOG.error("Unable to get current book position", e);
						}
					}
				}
			} else {
				if(compressedArchivePath == null) {
					editor.putString(PROPERTY_CURRENT_FILE_ID, fileToLoad.getId());
					editor.putString(PROPERTY_CURRENT_FOLDER, fileToLoad.getParent());
					editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);

					editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", fileToLoad.getId());
					editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", fileToLoad.getParent());
					editor.remove(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");

					editor.putString(PROPERTY_PROVIDER, providerType.name());
				} else {
					editor.putString(PROPERTY_CURRENT_FILE_ID, compressedArchivePath);
					editor.putString(PROPERTY_CURRENT_FOLDER, fileToLoad.getParent());
					editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, fileToLoad.getId());

					editor.putString(PROPERTY_CURRENT_FILE_ID + ".backup", compressedArchivePath);
					editor.putString(PROPERTY_CURRENT_FOLDER + ".backup", fileToLoad.getParent());
					editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", fileToLoad.getId());

					editor.putString(PROPERTY_PROVIDER, providerType.name());
				}

			}

			editor.apply();
		}
	}

	/**
	 * Preloads the next issue when the last page is reached, on a new CustomThread that interrupts
	 * any earlier one. Unlike the first-page path, prepareComic runs directly on this thread.
	 */
	@Override
	public void onPrepareLastPage(final long comicId, final String referencePath) {
		if (prepareLastPageThread != null) {
			final Thread tmpThread = this.prepareLastPageThread;
			this.prepareLastPageThread = null;
			tmpThread.interrupt();
		}
		this.prepareLastPageThread = new CustomThread() {
			@Override
			public void run() {
				String autoloadNextPagePref = Preference
						.getPreference(ChallengerViewer.this).getString(
								PROPERTY_NEXT_PAGE_AUTOLOAD,
								NextPageAutoLoad.DEFAULT.name());
				NextPageAutoLoad autoloadNextPage;
				try {
					autoloadNextPage = NextPageAutoLoad
							.valueOf(autoloadNextPagePref);
				} catch (Exception e) {
					autoloadNextPage = NextPageAutoLoad.DEFAULT;
				}
				onPrepareLastPage(autoloadNextPage, comicId, referencePath);
			}
		};
		prepareLastPageThread.start();
	}

	/**
	 * Only NEXT and NEXT_LOCAL preload, and NEXT_LOCAL only for the FILE provider. An id of -1
	 * means there is no next issue.
	 */
	private void onPrepareLastPage(NextPageAutoLoad value, long comicId, String referencePath) {
		switch (value) {
		default:
			// do nothing
			break;
		case NEXT_LOCAL:
			if(FILE.name().equals(referencePath)) {
				final long nextIssueId = viewSwitcher.getNextIssueId(
						comicId, referencePath);
				if (nextIssueId != -1) {
					prepareComic(nextIssueId);
				}
			}
			break;
		case NEXT:
			final long nextIssueId = viewSwitcher.getNextIssueId(
					comicId, referencePath);
			if (nextIssueId != -1) {
				prepareComic(nextIssueId);
			}
			break;
		}
	}
	/**
	 * Resolves the NextPageAutoLoad preference, falling back to DEFAULT, and dispatches on it.
	 */
	@Override
	public void onLastPage(final long comicId, final String referencePath) {
		String autoloadNextPagePref = Preference
				.getPreference(ChallengerViewer.this).getString(
						PROPERTY_NEXT_PAGE_AUTOLOAD,
						NextPageAutoLoad.DEFAULT.name());
		NextPageAutoLoad autoloadNextPage;
		try {
			autoloadNextPage = NextPageAutoLoad.valueOf(autoloadNextPagePref);
		} catch (Exception e) {
			autoloadNextPage = NextPageAutoLoad.DEFAULT;
		}
		onLastPage(autoloadNextPage, comicId, referencePath);
	}

	/**
	 * Mirrors onFirstPage for the next issue. NEXT_LOCAL becomes NEXT for FILE and ASK otherwise,
	 * and NEXT without a next issue falls back to ASK.
	 */
	public void onLastPage(final NextPageAutoLoad value, final long comicId, final String referencePath) {
		switch (value) {
		default:
			// do nothing
			break;
		case NEXT_LOCAL:
			if(FILE.name().equals(referencePath)) {
				onLastPage(NextPageAutoLoad.NEXT, comicId, referencePath);
				break;
			} else {
				onLastPage(NextPageAutoLoad.ASK, comicId, referencePath);
			}
			break;
		case NEXT:
			final long nextIssueId = viewSwitcher.getNextIssueId(
					comicId, referencePath);
			if (nextIssueId != -1) {
				new AsyncTaskWithProgressLoop<Void, Void, Void>(ChallengerViewer.this, false) {
					@Override
					protected Void doInBackground(Void... params) {
						openComic(nextIssueId);
						return null;
					}
				}.executeInUIThread();
			} else {
				onLastPage(NextPageAutoLoad.ASK, comicId, referencePath);
			}
			break;
		case LIBRARY:
			onOptionsItemSelected(R.id.library);
			break;
		case ASK:
			this.showLastPageOptions(comicId, referencePath);
			break;
		}
	}

	/**
	 * With a next issue the list gains a first entry. Without one, which is shifted up by one so
	 * the later choices keep their meaning: library, local chooser, then the WebDAV, Samba, SFTP
	 * and FTP sources.
	 */
	private void showLastPageOptions(final long comicId, final String referencePath) {
		long nextIssueIdTmp = viewSwitcher.getNextIssueId(
				comicId, referencePath);
		final boolean hasNextIssue = nextIssueIdTmp != -1;
		final int arrayId;
		if (hasNextIssue) {
			arrayId = R.array.nextpage_autoload_ask_values_with_next;
		} else {
			arrayId = R.array.nextpage_autoload_ask_values;
		}
		new AlertDialog.Builder(this).setItems(arrayId,
				(dialogInterface, which) -> {
					if (!hasNextIssue) {
						which++;
					}
					switch (which) {
					case 0:
						onLastPage(NextPageAutoLoad.NEXT, comicId, referencePath);
						break;
					case 1:
						onLastPage(NextPageAutoLoad.LIBRARY, comicId, referencePath);
						break;
					case 2:
						onOptionsItemSelected(R.id.open);
						break;
					case 3:
						onOptionsItemSelected(R.id.open_webdav);
						break;
					case 4:
						onOptionsItemSelected(R.id.open_samba);
						break;
					case 5:
						onOptionsItemSelected(R.id.open_sftp);
						break;
					case 6:
						onOptionsItemSelected(R.id.open_ftp);
						break;
					}
				}).show();
	}

	/**
	 * First wizard step: applies the device template, closes the dialog and opens the autoload
	 * wizard. selectTelConfiguration does the same with the phone template.
	 */
	public void selectTabletConfiguration(View view) {
		new TabletTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_PHONE_TABLET);
		CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WIZARD_AUTOLOAD);
	}

	public void selectTelConfiguration(View view) {
		new PhoneTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_PHONE_TABLET);
		CoreHelper.showDialog(ChallengerViewer.this, DIALOG_WIZARD_AUTOLOAD);
	}

	/**
	 * Second wizard step: applies the autoload template, closes the dialog and installs viewGroup,
	 * replacing the black view shown while the wizard was open. The three select methods that
	 * follow differ only in the template they apply.
	 */
	public void selectAutoloadHomeScreen(View view) {
		new AutoloadHomeScreenTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		ChallengerViewer.this.setContentView(viewGroup);
	}

	public void selectAutoloadLastFile(View view) {
		new AutoloadLastFileTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		ChallengerViewer.this.setContentView(viewGroup);
	}

	public void selectAutoloadLastFileIfLocal(View view) {
		new AutoloadLastFileIfLocalTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		ChallengerViewer.this.setContentView(viewGroup);
	}

	public void selectAutoloadLibrary(View view) {
		new AutoloadLibraryTemplate().applyConfiguration(this);
		CoreHelper.dismissDialog(this, DIALOG_WIZARD_AUTOLOAD);
		ChallengerViewer.this.setContentView(viewGroup);
	}

	/**
	 * May be called from any thread, so the change is posted to the UI thread, where
	 * homeViewDisplayed is also updated. The home view is added with a fade-in only when it has no
	 * parent yet. It is removed in the fade-out's completion callback. The menu is rebuilt either
	 * way.
	 */
	@Override
	public void onDefaultPage(final boolean onHomeView) {
		if(viewGroup != null && defaultView != null) {
			runOnUiThread(() -> {
				homeViewDisplayed = onHomeView;
				if (onHomeView) {
					if (defaultView.getParent() == null) {
						TransitionHelper.fadeInTransition(ChallengerViewer.this, defaultView);
						viewGroup.addView(defaultView);
					}
				} else {
					TransitionHelper.fadeOutTransition(ChallengerViewer.this,
							viewGroup, defaultView, () -> viewGroup.removeView(defaultView));
				}
				invalidateOptionsMenu();
			});
		}
	}

	@Override
	protected boolean isOverlayedTitle() {
		return true;
	}

	/**
	 * Home-layout button handlers. They take a View so a layout can name them as click handlers.
	 */
	public void openLocalFile(View view) {
		onOptionsItemSelected(R.id.open);
	}

	public void openRemoteFile(View view) {
		CoreHelper.showDialog(this, DIALOG_OPEN_OTHER);
	}

	/**
	 * Opens the library activity for the current display mode, with extras telling it which kind
	 * of library to add. An idType of 0 with a path and provider comes from RESULT_ADD_LIBRARY. A
	 * menu id with null path and provider comes from the add buttons and dialogs.
	 */
	private void addLibrary(final int idType, final String path, final String provider) {
		SharedPreferences preference = Preference
				.getPreference(ChallengerViewer.this);

		String displayModePref = preference.getString(
				PROPERTY_LIBRARY_DISPLAY_MODE,
				LibraryDisplay.DEFAULT.name());
		LibraryDisplay displayMode;
		try {
			displayMode = LibraryDisplay.valueOf(displayModePref);
		} catch (Exception e) {
			displayMode = LibraryDisplay.DEFAULT;
		}

		Intent intent = null;
		switch (displayMode) {
		case LIST:
			intent = new Intent(this,
					LibraryDialog.class);
			break;
		case GRID:
			intent = new Intent(this,
					LibraryCollectionGridDialog.class);
			break;
		case FOLDER:
			intent = new Intent(this,
					LibraryFolderViewGridDialog.class);
			break;
		default:
		}
		intent.putExtra("triggerLibraryType",
				idType);
		intent.putExtra("triggerLibraryPath",
				path);
		intent.putExtra("triggerLibraryProvider",
				provider);
		startActivityForResult(intent, REQUEST_OPEN_FILE);

	}
	public void addLocalLibrary(View view) {
		addLibrary(R.id.add_library_file, null, null);
	}

	public void addRemoteLibrary(View view) {
		CoreHelper.showDialog(this, DIALOG_ADD_LIBRARY_OTHER);
	}

	public void openLibrary(View view) {
		onOptionsItemSelected(R.id.library);
	}

	/**
	 * On the home view, when every live key is empty, the ".backup" values are copied back first.
	 * putString with null removes a key, so missing backups stay missing. The method then raises
	 * activityRank and calls onActivityResult with REQUEST_RELOAD_LAST_OPENED, which reloads with
	 * autoload off and loadFile forced.
	 */
	public void openLastFile(View view) {
		if(isDefaultPageDisplayed()) {
			SharedPreferences preference = Preference.getPreference(this);
			String currentFolderStr = preference.getString(PROPERTY_CURRENT_FOLDER, null);
			String currentFileStr = preference.getString(PROPERTY_CURRENT_FILE_ID, null);
			String compressedArchivePathStr = preference.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			String currentBookIndex = preference.getString(PROPERTY_CURRENT_BOOK_INDEX, null);
			String currentBookPosition = preference.getString(PROPERTY_CURRENT_BOOK_POSITION, null);
			if(currentFolderStr == null && currentFileStr == null && compressedArchivePathStr == null && currentBookIndex == null && currentBookPosition == null) {
				currentFolderStr = preference.getString(PROPERTY_CURRENT_FOLDER + ".backup", null);
				currentFileStr = preference.getString(PROPERTY_CURRENT_FILE_ID + ".backup", null);
				compressedArchivePathStr = preference.getString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup", null);
				currentBookIndex = preference.getString(PROPERTY_CURRENT_BOOK_INDEX + ".backup", null);
				currentBookPosition = preference.getString(PROPERTY_CURRENT_BOOK_POSITION + ".backup", null);

				Editor editor = preference.edit();
				editor.putString(PROPERTY_CURRENT_FOLDER, currentFolderStr);
				editor.putString(PROPERTY_CURRENT_FILE_ID, currentFileStr);
				editor.putString(PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, compressedArchivePathStr);
				editor.putString(PROPERTY_CURRENT_BOOK_INDEX, currentBookIndex);
				editor.putString(PROPERTY_CURRENT_BOOK_POSITION, currentBookPosition);
				editor.apply();
			}
		}
		this.activityRank ++;
		this.onActivityResult(REQUEST_RELOAD_LAST_OPENED, RESULT_OK, this.getIntent());
	}

	@Override
	public boolean isDefaultPageDisplayed() {
		return homeViewDisplayed;
	}

	@Override
	public void hideOverview() {
		this.hideGallery();
	}

	@Override
	public void displayOption() {
		startActivityForResult(new Intent(this, OptionPreference.class),
				REQUEST_OPTION);
	}

	/**
	 * Every child started for a result through this class is counted here, the connect methods and
	 * dialogs included, and onActivityResult subtracts one on return.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.activityRank ++;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void defaultBack() {
		this.quit();
	}

	/**
	 * Exits the VM after running pending finalizers. Callers call finish first.
	 */
	private void killProcess() {
		System.runFinalization();
		System.exit(0);
	}


	/**
	 * One-shot startup view. Its first onDraw has a real Canvas, from which it reads the maximum
	 * bitmap size into BitmapDecoderHelper. It then replaces itself with viewGroup, or with a
	 * black view while the wizard is pending, runs loadPreference(true), and on a first
	 * initialisation may open the library. The fileToManage argument is not stored.
	 */
	private static final class LauncherView extends View {
		private final ChallengerViewer activity;
		private final ViewGroup group;
		private final boolean isFirstInitialisation;
		private final boolean showStartupDialog;
		private final boolean startFromWidget;

		public LauncherView(ChallengerViewer activity, ViewGroup group, boolean isFirstInitialisation, boolean showStartupDialog, ProviderEntry fileToManage, boolean startFromWidget) {
			super(activity);
			this.activity = activity;
			this.group = group;
			this.isFirstInitialisation = isFirstInitialisation;
			this.showStartupDialog = showStartupDialog;
			this.startFromWidget = startFromWidget;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			ThreadHelper.setCurrentThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// The texture limits are stored before loadPreference below starts any page decoding.
			final int maxTextureHeight = canvas.getMaximumBitmapHeight();
			final int maxTextureWidth = canvas.getMaximumBitmapWidth();
			BitmapDecoderHelper.MAX_TEXTURE_HEIGHT = maxTextureHeight;
			BitmapDecoderHelper.MAX_TEXTURE_WIDTH = maxTextureWidth;

			if (showStartupDialog) {
				View view = new View(activity);
				view.setBackgroundColor(Color.BLACK);
				activity.setContentView(view);
			} else {
				activity.setContentView(group);
			}

			activity.loadPreference(true);

			if (isFirstInitialisation) {
				final SharedPreferences preference = Preference.getPreference(activity);
				String autoloadPref = preference.getString(PROPERTY_AUTOLOAD_MODE, AutoLoad.DEFAULT.name());
				AutoLoad autoloadMode;
				try {
					autoloadMode = AutoLoad.valueOf(autoloadPref);
				} catch (Exception e) {
					autoloadMode = AutoLoad.DEFAULT;
				}
				// The library opens only on a first initialisation that did not come from a
				// widget, while the activity's autoloadMode field is still true and the AutoLoad
				// setting is LIBRARY. The local autoloadMode here is the enum value, not that
				// field.
				if(!startFromWidget) {
					if (activity.autoloadMode) {
						if (autoloadMode == AutoLoad.LIBRARY) {
							activity.onOptionsItemSelected(R.id.library);
						}
					}
				}
			}
		}
	}

	/**
	 * Inner receiver for screen-off broadcasts. When PROPERTY_KILL_PROCESS is on and no on-top
	 * display is flagged, it unregisters itself, nulls the field, finishes the activity and exits
	 * the process.
	 */
	private class MyScreenBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				final SharedPreferences pref = Preference.getPreference(context);
				boolean killProcess = pref.getBoolean(PROPERTY_KILL_PROCESS, KillProcess.DEFAULT.shouldKill());
				if(killProcess && !isOnTopDisplay){
					ChallengerViewer.this.unregisterReceiver(this);
					screenBroadcastReceiver = null;
					ChallengerViewer.this.finish();
					killProcess();
				}
			}

		}

	}

	/**
	 * Returns the raw static context, which is null until onCreate or setContext has run.
	 */
	public static Context getContext() {
		return contextActivity;
	}

	public static void setContext(Context context) {
		contextActivity = context;
	}

	public static void setOnTopDisplay(boolean isOnTopDisplay) {
		ChallengerViewer.isOnTopDisplay = isOnTopDisplay;
	}

	/**
	 * Returns the field last assigned in this class, which can differ from
	 * viewSwitcher.getCurrentView() until one of the assignments catches up.
	 */
	public ChallengerView getCurrentView() {
		return challengerView;
	}

}
