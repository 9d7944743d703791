/*
 * Shows the comic library as a folder tree in a grid. A background InitLibraryThread builds a tree
 * of FolderViewNodes from the library database, or reuses a cached root. setCurrentNode then turns
 * the chosen node's child collections and comics into filtered, sorted lists and hands them to a
 * FolderViewNodeGridAdapter. Tapping a collection goes down into it, back goes up and restores the
 * saved scroll position, and tapping a comic resolves its file through its provider and finishes
 * with that path in the result intent. Long presses open action menus whose runnables change the
 * database and the adapter in place. The refresh threads rescan providers, rewrite the database,
 * then clean and reload the tree on the UI thread.
 */
package org.telderia.geek.bdviewer.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.QuitableActivity;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.DefaultBackKeyAction;
import org.telderia.geek.bdviewer.gui.action.DisplayOptionAction;
import org.telderia.geek.bdviewer.gui.action.NoActionAction;
import org.telderia.geek.bdviewer.gui.action.QuitAction;
import org.telderia.geek.bdviewer.gui.action.SetHomeViewAction;
import org.telderia.geek.bdviewer.gui.action.SoftQuitAction;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.gui.option.MixLibraryFolderItems;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.ShowAlphaQuickAccessInLibraryView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewCollectionNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewNodeGridAdapter;
import org.telderia.geek.bdviewer.library.gui.FolderViewRootNode;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeComicReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

/**
 * Implements QuitableActivity, whose callbacks (quit, softQuit, displayOption, defaultBack and
 * switchToDefaultView) are defined further down; each back-key Action built in initBackKeyAction
 * is constructed with this activity.
 */
public final class LibraryFolderViewGridDialog extends CustomActivity implements QuitableActivity {

	/**
	 * Logger for this class
	 */
	private static final Logger LOG = LoggerBuilder.getLogger(LibraryFolderViewGridDialog.class.getName());

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 * REQUEST_ADD_LIBRARY is shared by every add-library menu entry, manage_library, the trigger
	 * path in onCreate and the empty-library check in InitLibraryThread, so all of them reload the
	 * same way on RESULT_OK.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;
	private static final int REQUEST_DISPLAY_COMIC = 1;
	private static final int REQUEST_OPTION = 2;
	private static final int REQUEST_BOOKMARK = 3;

	/**
	 * Ids handled by onCreateDialog and onPrepareDialog. The two progress ids build the same
	 * ProgressDialog and differ only in whether InitLibraryThread opens LibraryList when the
	 * loaded root has no children; the three refresh ids each start a worker thread when the
	 * dialog is prepared.
	 */
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
	public static final int DIALOG_PROGRESS_NO_CHECK = 2;
	public static final int DIALOG_COLLECTION_ACTION_OPTION = 3;
	public static final int DIALOG_COMIC_ACTION_OPTION = 4;
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 5;
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 6;
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 7;

	/**
	 * Set in onCreate from a string resource with a trailing space, so InitLibraryThread can
	 * append the library name directly when it updates the progress message.
	 */
	private static String LOADING_ITEM_MSG;

	/**
	 * Keys for the Bundles passed from the long-click listener to onCreateDialog, and from the
	 * refresh action to onPrepareDialog. COMIC_ID_KEY and COLLECTION_IDS_KEY are also read from
	 * the launching intent's extras, where COLLECTION_IDS_KEY holds a single long rather than the
	 * long array used in dialog bundles.
	 */
	private static final String PATH_KEY = "path";
	private static final String COMIC_ID_KEY = "comic";
	private static final String COLLECTION_IDS_KEY = "collection";
	private static final String LIBRARY_ID_KEY = "library";
	/**
	 * Column of the suggestion MatrixCursor that the SimpleCursorAdapter maps to text1; the
	 * cursor's other column is "_id", so the title is at index 1.
	 */
	private static final String TITLE_COLUMN = "title";
	/**
	 * Name of the subfolder, under the image cache folder, that both refresh threads pass to
	 * insertCollection and insertComic as the cover folder.
	 */
	private static final String COVER_FOLDER = "cover";
	/**
	 * Carries the resolved cover size from initLibrary to onPrepareDialog, which hands it to
	 * InitLibraryThread and on to setCurrentNode for the column width.
	 */
	private static final String COVER_SIZE = "coverSize";

	/**
	 * getDbHelper synchronizes on this lock while it fetches and opens the shared helper, because
	 * the helper is reached from the UI thread as well as from the init and refresh threads.
	 */
	private final Object dbHelperLock = new Object();
	private LibraryDBHelper dbHelper;
	/**
	 * Set to true by initLibrary and reset in InitLibraryThread's finally block, so a call to
	 * initLibrary during a load shows no second progress dialog and starts no second thread.
	 */
	private final AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);

	/**
	 * Unfiltered copies of the current node's collection and comic children, saved by
	 * setCurrentNode. The filter menu and any widening search query start again from these lists,
	 * so they must never be sorted or filtered in place.
	 */
	private List<FolderViewNode> comicGroups;
	private List<FolderViewNode> comicItems;

	/**
	 * What the grid shows when items are not mixed. setCurrentNode, the filter menu and the search
	 * listener replace these lists, and sortComics reorders them in place.
	 */
	private List<FolderViewNode> filteredGroups;
	private List<FolderViewNode> filteredItems;

	/**
	 * root starts as the whole tree; InitLibraryThread may replace it with a preselected
	 * collection node. currentNode is the node on screen, assigned at the end of setCurrentNode,
	 * and its parent chain drives back navigation.
	 */
	private FolderViewNode root;
	private FolderViewNode currentNode;

	/**
	 * sortMode and filterMode stay null until setCurrentNode reads the preference once. After
	 * that, the sort and filter dialogs change only these fields and never write the preference,
	 * so a choice lasts only for this activity.
	 */
	private LibrarySortMode sortMode = null;
	private LibraryFilterMode filterMode = null;
	/**
	 * Read again from the preference by setCurrentNode, updateGridAdapter and sort choice 0. The
	 * REQUEST_OPTION branch compares the stored value with the preference to decide whether a full
	 * reload is needed.
	 */
	private boolean mixItems = false;
	/**
	 * -1 means unset. Both come from the launching intent or are set by the comic actions.
	 * InitLibraryThread uses them to open that comic's collection and scroll to the comic, then
	 * resets both to -1.
	 */
	private long comicId = -1;
	private long collectionId = -1;
	/**
	 * Path of the node on screen, saved by the collection actions. InitLibraryThread reopens the
	 * node at this path when collectionId is unset and then clears it; clean() also resets it to
	 * null.
	 */
	private String[] selectedItemPath = null;
	/**
	 * Maps a node to the grid's first visible position, saved when the user goes down into a
	 * child. When the user goes back up, the child's entry is removed and the parent's entry
	 * restores the scroll.
	 */
	private final Map<FolderViewNode, Integer> previousScrollPositionIndexPerNode = new HashMap<FolderViewNode, Integer>();

	/**
	 * Backs the SearchView suggestions. It starts with a null cursor, and each call to
	 * filterComicGroups with a query, or to updateSuggestions, swaps in a fresh MatrixCursor
	 * through changeCursor.
	 */
	private SimpleCursorAdapter suggestionAdapter;
	/**
	 * Normalized text of the last search. It stays null until the first change worth filtering. It
	 * decides whether a new query can narrow the already filtered lists, and the filter menu
	 * applies it again.
	 */
	private String currentQuery;
	/**
	 * Menu item id from the "triggerLibraryType" extra. When it is set, onCreate runs that menu
	 * action instead of loading the library, and a cancelled result then leaves through
	 * defaultBack.
	 */
	private int autoAddLibraryType = -1;

	/**
	 * Tracked through the action-expand listener so that back, while the search view is open, goes
	 * to the superclass handling rather than to folder navigation.
	 */
	private boolean searchViewExpanded;

	/**
	 * The shorter screen side is multiplied by this ratio and then divided by the cover size to
	 * get the column width. Example: a shorter side of 1080 px gives about 967.5, and a size of 3
	 * gives a 322 px column.
	 */
	private static final float PADDING_RATIO = 0.8958333F;

	// //////////////////////////////////////// QuitableActivity implementation

	private static final int EXIT_WARN_DURATION = 3000;
	/**
	 * Starts EXIT_WARN_DURATION in the past, so the first softQuit sees an elapsed time of at
	 * least 3000 ms and shows the warning instead of quitting.
	 */
	private long lastBackTimestamp = System.currentTimeMillis() - EXIT_WARN_DURATION;
	/**
	 * Created on first use and kept, so repeated warnings show the same Toast instance again.
	 */
	private Toast closeMessageToast = null;
	/**
	 * Applied by back only at the top of the tree. A null value makes onBackPressed(Action) call
	 * defaultBack.
	 */
	private Action backKeyAction = null;

	// //////////////////////////////////////////////// Comparators

	private static final Comparator<FolderViewNode> FOLDER_CREATION_DATE_COMPARATOR = new FolderViewNodeCreationDateComparator(false);
	/**
	 * Comparators on whole FolderViewNodes, used only when items are mixed, so collections and
	 * comics interleave. The constructor flag true gives the reversed order of each pair.
	 */
	private static final Comparator<FolderViewNode> FOLDER_CREATION_DATE_COMPARATOR_INVERTED = new FolderViewNodeCreationDateComparator(true);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR = new FolderViewNodeComicCreationDateComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new FolderViewNodeComicCreationDateComparator(true);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_READ_DATE_COMPARATOR = new FolderViewNodeComicReadDateComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED = new FolderViewNodeComicReadDateComparator(true);
	private static final Comparator<FolderViewNode> FOLDER_TITLE_COMPARATOR = new FolderViewNodeTitleComparator(false);
	private static final Comparator<FolderViewNode> FOLDER_TITLE_COMPARATOR_INVERTED = new FolderViewNodeTitleComparator(true);

	/**
	 * Collection comparators that ComparatorWrapper applies to ComicGroups. The LAST_COMIC
	 * variants order by the dates of the comics inside a collection rather than by the
	 * collection's own creation date.
	 */
	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR = new ComicGroupCreationDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupCreationDateComparator(true);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR = new ComicGroupComicCreationDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupComicCreationDateComparator(true);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_READ_DATE_COMPARATOR = new ComicGroupComicReadDateComparator(false);
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED = new ComicGroupComicReadDateComparator(true);
	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR = new ComicGroupTitleComparator(false);
	private static final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR_INVERTED = new ComicGroupTitleComparator(true);

	/**
	 * Comic comparators paired with the group comparators in sortComics. ITEM_TITLE_COMPARATOR
	 * also sorts each group's contents, in setCurrentNode and in InitLibraryThread.
	 */
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);
	private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);
	private static final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR = new ComicItemReadDateComparator(false);
	private static final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR_INVERTED = new ComicItemReadDateComparator(true);
	private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);

	// //////////////////////////////////////////////// Life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preference = Preference.getPreference(this);
		// The keep-screen-on preference is applied as a window flag before the layout is set, and
		// stays for the life of the window.
		if (preference.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		Intent resultIntent = getIntent();
		// Reports cancel by default, with the launching intent, so leaving without a choice
		// returns RESULT_CANCELED. Later paths overwrite this with RESULT_OK or custom codes, and
		// ClickListener fills this same intent object with the chosen file's extras.
		setResult(Activity.RESULT_CANCELED, resultIntent);
		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";

		// The grid listeners are attached to this layout's grid; the sort dialog inflates the
		// layout again and has to attach new listeners to the new GridView.
		setContentView(R.layout.library_grid_no_quick_access);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		OnItemClickListener clickListener = new ClickListener(gridView);
		gridView.setOnItemClickListener(clickListener);
		gridView.setOnItemLongClickListener(new LongClickListener());

		// Calculate background color
		String defaultThemeString = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme libraryDefaultViewTheme;
		// An unknown or outdated theme name makes Enum.valueOf throw IllegalArgumentException,
		// which is caught here so that DEFAULT is used.
		try {
			libraryDefaultViewTheme = Enum.valueOf(DefaultViewTheme.class, defaultThemeString);
		} catch (Exception e) {
			libraryDefaultViewTheme = DefaultViewTheme.DEFAULT;
		}
		if (libraryDefaultViewTheme == DefaultViewTheme.COLORFUL) {
			// Set custom color for image library
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_library)));
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}

		initBackKeyAction();

		autoAddLibraryType = -1;
		String[] columns = new String[] { TITLE_COLUMN };
		int[] to = new int[] { android.R.id.text1 };

		// The adapter starts with no cursor and maps TITLE_COLUMN to text1 of the platform's
		// simple list row; the search listeners supply cursors later.
		suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, columns, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		String libraryPath = null;
		String libraryProvider = null;
		Bundle bundle = resultIntent.getExtras();
		if (bundle != null) {
			// Every extra has a -1 or null default, so a plain launch leaves comicId and
			// collectionId unset and autoAddLibraryType inactive.
			comicId = bundle.getLong(COMIC_ID_KEY, -1);
			collectionId = bundle.getLong(COLLECTION_IDS_KEY, -1);
			autoAddLibraryType = bundle.getInt("triggerLibraryType", -1);
			libraryPath = bundle.getString("triggerLibraryPath");
			libraryProvider = bundle.getString("triggerLibraryProvider");
		}
		// The helper is opened before any branch, so the add-library paths and the
		// InitLibraryThread started by initLibrary both find it ready.
		getDbHelper();
		// There are three start paths. With both trigger extras, LibraryList opens with them; with
		// a trigger type, that menu action runs as if chosen; otherwise the library loads. On the
		// first two paths the grid stays empty until onActivityResult reloads.
		if (libraryPath != null && libraryProvider != null) {
			Intent libraryListIntent = new Intent(this, LibraryList.class);
			libraryListIntent.putExtra("triggerLibraryPath", libraryPath);
			libraryListIntent.putExtra("triggerLibraryProvider", libraryProvider);
			startActivityForResult(libraryListIntent, REQUEST_ADD_LIBRARY);
		} else if (autoAddLibraryType != -1) {
			onOptionsItemSelected(autoAddLibraryType);
		} else {
			initLibrary();
		}
	}

	/**
	 * Maps the stored LibraryBackKeyAction name to an Action bound to this activity. onCreate
	 * calls it, and so does the REQUEST_OPTION result, so a changed preference takes effect
	 * without restarting; the default branch leaves null, which makes back fall through to
	 * defaultBack.
	 */
	public void initBackKeyAction() {
		String backKeyActionString = Preference.getPreference(this).getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, LibraryBackKeyAction.DEFAULT.name());
		if (backKeyActionString != null) {
			LibraryBackKeyAction libraryActionBackKey = LibraryBackKeyAction.valueOf(backKeyActionString);
			switch (libraryActionBackKey) {
			case DEFAULT_BACK:
				backKeyAction = new DefaultBackKeyAction(this);
				break;
			case SOFT_QUIT:
				backKeyAction = new SoftQuitAction(this);
				break;
			case SET_DEFAULT_VIEW:
				backKeyAction = new SetHomeViewAction(this);
				break;
			case NO:
				backKeyAction = new NoActionAction();
				break;
			case DISPLAY_OPTION:
				backKeyAction = new DisplayOptionAction(this);
				break;
			case QUIT:
				backKeyAction = new QuitAction(this);
				break;
			default:
				backKeyAction = null;
			}
		}
	}

	@Override
	public void onRestart() {
		// The library reloads only when both child lists are null or empty. Returning from another
		// activity with content on screen keeps the current node and scroll position untouched.
		super.onRestart();
		getDbHelper();
		if ((comicGroups == null || comicGroups.isEmpty()) && (comicItems == null || comicItems.isEmpty())) {
			// Refresh library entries
			initLibrary();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// //////////////////////////////////////////////// Library management

	private void initLibrary() {
		// A load starts only when compareAndSet succeeds. The cover size falls back to DEFAULT
		// when the stored coefficient is not accepted by LibraryCoverSize.get. Showing
		// DIALOG_PROGRESS_NO_CHECK makes onPrepareDialog create and start the InitLibraryThread,
		// so this method returns before the load finishes.
		if (refreshThreadRunning.compareAndSet(false, true)) {
			SharedPreferences preference = Preference.getPreference(this);
			float sizeCoef = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize libraryCoverSize;
			try {
				libraryCoverSize = LibraryCoverSize.get(sizeCoef);
			} catch (Exception e) {
				libraryCoverSize = LibraryCoverSize.DEFAULT;
			}
			Bundle bundle = new Bundle();
			bundle.putFloat(COVER_SIZE, libraryCoverSize.getSize());
			CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, bundle);
		}
	}

	/**
	 * The position indexes the adapter's own list. In mixed mode that is the combined list;
	 * otherwise the adapter resolves it across its groups and items.
	 */
	private FolderViewNode getNode(int position) {
		GridView gridView = (GridView) findViewById(R.id.gridview);
		return (FolderViewNode) gridView.getAdapter().getItem(position);
	}

	/**
	 * Makes node the displayed folder. It is called from InitLibraryThread as well as from UI
	 * listeners, so title, menu, column width and adapter changes are posted with runOnUiThread
	 * while list work stays on the caller's thread. node must be non-null, because its children
	 * are read unconditionally below.
	 */
	private void setCurrentNode(float size, final FolderViewCollectionNode node) {
		SharedPreferences preference = Preference.getPreference(this);
		final GridView finalGridView = (GridView) findViewById(R.id.gridview);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The root, and a node without a title, both get the generic library title; any
				// other node shows its own title.
				if (node != null && !node.isRoot()) {
					String s = node.getTitle();
					if (s != null) {
						LibraryFolderViewGridDialog.this.setTitle(s);
					} else {
						LibraryFolderViewGridDialog.this.setTitle(R.string.library_dialog);
					}
				} else {
					LibraryFolderViewGridDialog.this.setTitle(R.string.library_dialog);
				}
			}
		});
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LibraryFolderViewGridDialog.this.invalidateOptionsMenu();
			}
		});

		// Sorts the contents of each child group by title, whatever sortMode is.
		Comparator<FolderViewNode> comparator = new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR);

		// Copies the node's child lists, so the sorting and filtering below never reorder the tree
		// itself.
		List<FolderViewNode> items = new ArrayList<FolderViewNode>(node.getComicChilds());
		List<FolderViewNode> groups = new ArrayList<FolderViewNode>(node.getCollectionChilds());
		for (FolderViewNode group : groups) {
			group.sort(comparator);
		}
		// filterMode is read only the first time; later calls keep the value chosen in the filter
		// dialog.
		if (filterMode == null) {
			String filterModeString = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, LibraryFilterMode.DEFAULT.name());
			try {
				filterMode = Enum.valueOf(LibraryFilterMode.class, filterModeString);
			} catch (Exception e) {
				filterMode = LibraryFilterMode.DEFAULT;
			}
		}

		// filterComicGroups returns its input list itself for ALL. Copying the result into a new
		// list keeps filteredGroups separate from groups, so the in-place sort below cannot
		// reorder comicGroups.
		filteredGroups = new ArrayList<FolderViewNode>();
		List<FolderViewNode> tmpFilteredGroups = filterComicGroups(groups);
		if (tmpFilteredGroups != null) {
			filteredGroups.addAll(tmpFilteredGroups);
		}

		filteredItems = new ArrayList<FolderViewNode>();
		List<FolderViewNode> tmpFilteredItems = filterComicItems(items);
		if (tmpFilteredItems != null) {
			filteredItems.addAll(tmpFilteredItems);
		}

		// Grid size
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Example: a 1080x1920 display and a cover size of 3 give (int)(1080 * 0.8958333 / 3) =
		// 322 px per column.
		int imageWidth = (int) ((Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO) / size);

		// Effect only works with GridView width
		final int finalImageWidth = imageWidth;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finalGridView.setColumnWidth(finalImageWidth);
			}
		});
		// Covers are 3:2 tall with integer division: a 322 px width gives 483 px.
		final int finalImageHeight = imageWidth * 3 / 2;
		// saving current data
		comicGroups = groups;
		comicItems = items;
		// sortMode, like filterMode, is read from the preference only once.
		if (sortMode == null) {
			String sortModeString = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
			try {
				sortMode = Enum.valueOf(LibrarySortMode.class, sortModeString);
			} catch (Exception e) {
				sortMode = LibrarySortMode.DEFAULT;
			}
		}
		mixItems = preference.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());
		// When mixing, groups and items are merged and sorted together, and the adapter gets the
		// combined list plus an empty second list. Otherwise each list is sorted on its own with
		// collections first, and the adapter shows groups before comics.
		if (mixItems) {
			final List<FolderViewNode> mixed = mixFolderViewNode();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FolderViewNodeGridAdapter adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, mixed, //
							new ArrayList<FolderViewNode>(), finalImageWidth, finalImageHeight);
					// The old adapter is closed before it is replaced, whichever branch builds the
					// new one.
					closeAdapter(finalGridView);
					finalGridView.setAdapter(adapter);
				}
			});
		} else {
			sortComics(filteredGroups);
			sortComics(filteredItems);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FolderViewNodeGridAdapter adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, //
							filteredItems, finalImageWidth, finalImageHeight);
					closeAdapter(finalGridView);
					finalGridView.setAdapter(adapter);
				}
			});
		}
		// Assigned last. Callers that run on the UI thread read currentNode right after this
		// returns, for example to look up the parent's saved scroll position.
		currentNode = node;
	}

	/**
	 * Builds a new list of the filtered groups followed by the filtered items, skipping a null
	 * list, and then reorders it with the folder-level comparator for sortMode.
	 */
	private List<FolderViewNode> mixFolderViewNode() {
		List<FolderViewNode> mixedList = new ArrayList<FolderViewNode>();
		if (filteredGroups != null) {
			mixedList.addAll(filteredGroups);
		}
		if (filteredItems != null) {
			mixedList.addAll(filteredItems);
		}
		sortMixedComics(mixedList);
		return mixedList;
	}

	/**
	 * Sorts in place and ignores a null list. Each mode pairs a collection comparator with a comic
	 * comparator through ComparatorWrapper, which always puts collections before comics. sortMode
	 * must already be set, since a switch on a null enum throws NullPointerException.
	 */
	private void sortComics(List<FolderViewNode> comics) {
		if (comics != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(comics, new ComparatorWrapper(GROUP_TITLE_COMPARATOR, ITEM_TITLE_COMPARATOR));
				break;
			case INVERT_ALPHA:
				Collections.sort(comics, new ComparatorWrapper(GROUP_TITLE_COMPARATOR_INVERTED, ITEM_TITLE_COMPARATOR_INVERTED));
				break;
			case CREATION:
				Collections.sort(comics, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
				break;
			case INVERT_CREATION:
				Collections.sort(comics, new ComparatorWrapper(GROUP_CREATION_DATE_COMPARATOR_INVERTED, ITEM_DATE_COMPARATOR_INVERTED));
				break;
			case REFRESHED:
				// REFRESHED orders collections by their comics' creation dates, but orders loose
				// comics by the same creation date as CREATION.
				Collections.sort(comics, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR, ITEM_DATE_COMPARATOR));
				break;
			case INVERT_REFRESHED:
				Collections.sort(comics, new ComparatorWrapper(GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED, ITEM_DATE_COMPARATOR_INVERTED));
				break;
			case READ:
				Collections.sort(comics, new ComparatorWrapper(GROUP_LAST_COMIC_READ_DATE_COMPARATOR, ITEM_READ_DATE_COMPARATOR));
				break;
			case INVERT_READ:
				Collections.sort(comics, new ComparatorWrapper(GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED, ITEM_READ_DATE_COMPARATOR_INVERTED));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the comparators on whole FolderViewNodes, so collections and comics are compared with
	 * each other and can interleave; a null list is left alone.
	 */
	private void sortMixedComics(List<FolderViewNode> comics) {
		if (comics != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(comics, FOLDER_TITLE_COMPARATOR);
				break;
			case INVERT_ALPHA:
				Collections.sort(comics, FOLDER_TITLE_COMPARATOR_INVERTED);
				break;
			case CREATION:
				Collections.sort(comics, FOLDER_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_CREATION:
				Collections.sort(comics, FOLDER_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			case REFRESHED:
				Collections.sort(comics, FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR);
				break;
			case INVERT_REFRESHED:
				Collections.sort(comics, FOLDER_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
				break;
			case READ:
				Collections.sort(comics, FOLDER_LAST_COMIC_READ_DATE_COMPARATOR);
				break;
			case INVERT_READ:
				Collections.sort(comics, FOLDER_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For ALL it returns the input list itself, which may be null. The two read filters return a
	 * new list, which is empty for null input. Example: five comics with two read give three nodes
	 * under ONLY_NOT_READ. filterMode must be set before the call.
	 */
	private List<FolderViewNode> filterComicItems(List<FolderViewNode> comics) {
		List<FolderViewNode> newComics = null;
		switch (filterMode) {
		case ALL:
			newComics = comics;
			break;
		case ONLY_NOT_READ:
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					if (!comic.isAlreadyRead()) {
						newComics.add(comic);
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
			break;
		case ONLY_READ:
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					if (comic.isAlreadyRead()) {
						newComics.add(comic);
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
			break;
		default:
			newComics = new ArrayList<FolderViewNode>();
			break;
		}
		return newComics;
	}

	/**
	 * The same read-state rule applied to collection nodes, through each node's isAlreadyRead; for
	 * ALL the input list itself comes back.
	 */
	private List<FolderViewNode> filterComicGroups(List<FolderViewNode> comics) {
		List<FolderViewNode> newComics = null;
		switch (filterMode) {
		case ALL:
			newComics = comics;
			break;
		case ONLY_NOT_READ:
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					if (!comic.isAlreadyRead()) {
						newComics.add(comic);
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
			break;
		case ONLY_READ:
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					if (comic.isAlreadyRead()) {
						newComics.add(comic);
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
			break;
		default:
			newComics = new ArrayList<FolderViewNode>();
			break;
		}
		return newComics;
	}

	/**
	 * Calls clean() on each collection node, and on no comic node, then swaps the child lists for
	 * empty ones when they existed. It also resets the preselection fields and detaches the
	 * adapter after closing it. Because it touches the grid, the refresh threads reach it through
	 * runOnUiThread.
	 */
	private void clean() {
		if (comicGroups != null) {
			for (FolderViewNode child : comicGroups) {
				child.clean();
			}
			comicGroups = new ArrayList<FolderViewNode>();
			filteredGroups = new ArrayList<FolderViewNode>();
		}
		if (comicItems != null) {
			comicItems = new ArrayList<FolderViewNode>();
			filteredItems = new ArrayList<FolderViewNode>();
		}
		comicId = -1;
		collectionId = -1;
		selectedItemPath = null;
		GridView gridView = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridView);
		gridView.setAdapter(null);
	}

	// //////////////////////////////////////////////// Event processing

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {
		// Menus are built from the bundle of the triggering long press. Their click and cancel
		// listeners call removeDialog, so the next long press builds a fresh menu for the new item
		// instead of reusing this cached one.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			// The progress ids only build a horizontal ProgressDialog with an empty message;
			// onPrepareDialog makes it indeterminate and starts the loading thread.
			dialog = new ActivityProgressDialog(this);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle(R.string.library_menu_add_message);
			((ProgressDialog) dialog).setMessage("");
			break;
		case DIALOG_COLLECTION_ACTION_OPTION:
			// The ids come from the long-pressed folder node. The first collection decides which
			// library, and therefore which provider type, the menu is built for.
			final long[] collectionIds = bundle.getLongArray(COLLECTION_IDS_KEY);
			if (collectionIds != null && collectionIds.length > 0) {
				long firstCollectionId = collectionIds[0];
				Collection firstCollection = getDbHelper().findCollection(firstCollectionId);
				final long libaryId = firstCollection.getLibraryId();
				final Library library = getDbHelper().findLibrary(libaryId);
				if (library != null) {
					// The delete-with-files entry is offered when at least one selected collection
					// folder exists on disk and CoreHelper.canWriteFileInFolder accepts it.
					boolean cannotDelete = true;
					for (long collectionId : collectionIds) {
						Collection collection = dbHelper.findCollection(collectionId);
						if (collection != null) {
							String path = collection.getPath();
							File file = new File(path);
							if (file.exists() && CoreHelper.canWriteFileInFolder(file)) {
								cannotDelete = false;
								break;
							}
						}
					}
					// Entries are added in display order. The menu is built from
					// manager.getTitles(), and a tap calls manager.doAction with the same index,
					// so adding or removing an entry shifts every later index.
					final LibraryItemActionManager manager = new LibraryItemActionManager(this);
					// Mark as read
					Runnable markAllReadAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long collectionId : collectionIds) {
								// Writes the read flag to the database for each id and applies the
								// same flag in the adapter, so notifyDataSetChanged redraws the
								// grid without rebuilding the tree.
								getDbHelper().updateCollectionRead(collectionId, true);
								adapter.setCollectionAlreadyRead(collectionId, true);
							}
							// Saves the displayed node's path, which InitLibraryThread uses to
							// reopen this node after a reload.
							selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					};
					manager.add(new LibraryItemAction(R.string.collection_action_mark_all_read, markAllReadAction));
					// Mark as not read
					Runnable markAllNotReadAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long collectionId : collectionIds) {
								getDbHelper().updateCollectionRead(collectionId, false);
								adapter.setCollectionAlreadyRead(collectionId, false);
							}
							selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					};
					manager.add(new LibraryItemAction(R.string.collection_action_mark_all_not_read, markAllNotReadAction));
					// Refresh
					Runnable refreshAction = new Runnable() {

						@Override
						public void run() {
							// Builds a new bundle with the library id, the collection ids and the
							// displayed path. It shows the local or online progress dialog
							// according to provider.isLocal(), and onPrepareDialog then starts
							// InsertComicsHierarchyInDBThread with that bundle.
							if (collectionIds != null && collectionIds.length > 0) {
								Bundle refreshBundle = new Bundle();
								long firstCollectionId = collectionIds[0];
								Collection firstCollection = dbHelper.findCollection(firstCollectionId);
								if (firstCollection != null) {
									long libaryId = firstCollection.getLibraryId();
									Library library = dbHelper.findLibrary(libaryId);
									if (library != null) {
										refreshBundle.putLong(LIBRARY_ID_KEY, libaryId);
										refreshBundle.putLongArray(COLLECTION_IDS_KEY, collectionIds);
										refreshBundle.putString(PATH_KEY, bundle.getString(PATH_KEY));

										Provider provider = ProviderFactory.getProvider(library.getProviderType());
										if (provider.isLocal()) {
											CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_REFRESH_LOCAL_PROGRESS, refreshBundle);
										} else {
											CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_REFRESH_ONLINE_PROGRESS, refreshBundle);
										}
									}
								}
							}
						}
					};
					LibraryItemAction refreshLibraryItemAction = new LibraryItemAction(R.string.library_action_refresh, refreshAction);
					manager.add(refreshLibraryItemAction);
					// Download
					if (library.getProviderType() != Provider.Type.FILE) {
						Runnable downloadAction = new Runnable() {

							@Override
							public void run() {
								GridView gridview = (GridView) findViewById(R.id.gridview);
								getDbHelper().downloadCollection(LibraryFolderViewGridDialog.this, collectionIds, gridview);
							}
						};
						manager.add(new LibraryItemAction(R.string.collection_action_download, downloadAction));
					}
					// Delete entries
					Runnable deleteAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							for (long collectionId : collectionIds) {
								// Removes the database entries and the grid cells only; files on
								// disk are left alone.
								getDbHelper().deleteCollection(collectionId);
								adapter.removeCollection(collectionId);
							}
							selectedItemPath = currentNode.getPath();
							adapter.notifyDataSetChanged();
						}
					};
					manager.add(new LibraryItemAction(R.string.library_action_remove, deleteAction));
					// Delete entries and files
					if (!cannotDelete) {
						Runnable confirmDeleteAction = new Runnable() {

							@Override
							public void run() {
								DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										if (whichButton == DialogInterface.BUTTON_POSITIVE) {
											GridView gridView = (GridView) findViewById(R.id.gridview);
											FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridView.getAdapter();
											for (long collectionId : collectionIds) {
												Collection collection = getDbHelper().findCollection(collectionId);
												if (collection != null) {
													String path = collection.getPath();
													File file = new File(path);
													if (file.exists()) {
														// delete the file
														if (!getDbHelper().deleteCollectionFiles(collectionId)) {
															CoreHelper.showErrorToast(gridView, "Collection " + collection.getName() + " was not correctly deleted !");
														} else {
															adapter.removeCollection(collectionId);
														}
													} else {
														CoreHelper.showErrorToast(gridView, "Collection " + collection.getName() + " does not exist");
													}
												}
												getDbHelper().deleteCollection(collectionId);
											}
											selectedItemPath = currentNode.getPath();
											adapter.notifyDataSetChanged();
										}
									}
								};
								AlertDialog.Builder confirm = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
								confirm.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dcl).setNegativeButton(R.string.no, dcl).show();
							}
						};
						manager.add(new LibraryItemAction(R.string.collection_action_delete, confirmDeleteAction));
					}
					// The menu is shown here and also returned, so the platform tracks it under
					// this id until one of the listeners removes it.
					dialog = new AlertDialog.Builder(this).setItems(manager.getTitles(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
							manager.doAction(which);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
						}
					}).show();
				}
			}
			break;
		case DIALOG_COMIC_ACTION_OPTION:
			// This local comicId hides the field. The runnables below therefore write the field as
			// LibraryFolderViewGridDialog.this.comicId, while a bare collectionId still refers to
			// the field.
			final long comicId = bundle.getLong(COMIC_ID_KEY);
			final Comic comic = getDbHelper().findComic(comicId);
			if (comic != null) {
				final Library library = getDbHelper().findLibrary(comic.getLibraryId());
				// Deleting files is offered only for FILE libraries, and only when the comic's
				// path exists and CoreHelper.canWriteFileInFolder accepts it; other provider types
				// never get the entry.
				boolean cannotDelete = false;
				if (library.getProviderType() == Provider.Type.FILE) {
					String path = getDbHelper().findComic(comicId).getPath();
					File file = new File(path);
					if (!file.exists() || !CoreHelper.canWriteFileInFolder(file)) {
						cannotDelete = true;
					}
				} else {
					cannotDelete = true;
				}
				final LibraryItemActionManager manager = new LibraryItemActionManager(this);
				// Only the opposite of the comic's current read state is offered.
				if (comic.isAlreadyRead()) {
					Runnable markNotReadAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							getDbHelper().updateComicRead(comicId, false);
							// Recording the comic's collection and id lets a later reload reopen
							// this collection and scroll back to the comic.
							collectionId = comic.getCollectionId();
							LibraryFolderViewGridDialog.this.comicId = comic.getComicId();
							adapter.setComicAlreadyRead(comicId, false);
							adapter.notifyDataSetChanged();
						}
					};
					manager.add(new LibraryItemAction(R.string.comic_action_mark_not_read, markNotReadAction));
				} else {
					Runnable markReadAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
							getDbHelper().updateComicRead(comicId, true);
							collectionId = comic.getCollectionId();
							LibraryFolderViewGridDialog.this.comicId = comic.getComicId();
							adapter.setComicAlreadyRead(comicId, true);
							adapter.notifyDataSetChanged();
						}
					};
					manager.add(new LibraryItemAction(R.string.comic_action_mark_read, markReadAction));
				}
				// Mark all previous comic as read
				Runnable markPreviousReadAction = new Runnable() {

					@Override
					public void run() {
						GridView gridview = (GridView) findViewById(R.id.gridview);
						FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
						boolean marked = false;

						// Uses the collection's comics in their natural Comic order and marks
						// every comic before the long-pressed one, stopping when it is reached.
						// Example: for A, B, C, D with C pressed, A and B are marked. If the
						// pressed comic is not in the list, every comic is marked.
						long collectionId = comic.getCollectionId();
						Collection collection = getDbHelper().findCollection(collectionId);
						if (collection != null) {
							List<Comic> comics = getDbHelper().listOfComic(collection);
							if (comics != null && comics.size() > 0) {
								Collections.sort(comics);

								for (Comic comic : comics) {
									long currentComicId = comic.getComicId();
									if (comic != null && currentComicId != comicId) {
										getDbHelper().updateComicRead(currentComicId, true);
										adapter.setComicAlreadyRead(currentComicId, true);
										marked = true;
									} else {
										break;
									}
								}
								if (marked) {
									// After the loop, comic again means the long-pressed comic,
									// whose collection and id are recorded for a later reload.
									LibraryFolderViewGridDialog.this.collectionId = comic.getCollectionId();
									LibraryFolderViewGridDialog.this.comicId = comic.getComicId();
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				};
				manager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, markPreviousReadAction));

				// The bookmark entry appears only when the comic has bookmarks. A RESULT_OK from
				// LibraryBookmarkGridDialog is passed up unchanged and this activity finishes.
				if (getDbHelper().hasBookmark(comicId)) {
					Runnable openBookmarkAction = new Runnable() {

						@Override
						public void run() {
							Intent bookmarkIntent = new Intent(LibraryFolderViewGridDialog.this, LibraryBookmarkGridDialog.class);
							bookmarkIntent.putExtra(COMIC_ID_KEY, comicId);
							startActivityForResult(bookmarkIntent, REQUEST_BOOKMARK);
						}
					};
					manager.add(new LibraryItemAction(R.string.menu_bookmark, openBookmarkAction));
				}
				Runnable createShortcutAction = new Runnable() {

					@Override
					public void run() {
						// The shortcut uses the cover stored in the database and the library's
						// provider type.
						Bitmap cover = getDbHelper().findComicCover(comicId);
						CoreHelper.createComicShortcut(getApplicationContext(), comic, library.getProviderType(), cover);
					}
				};
				manager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, createShortcutAction));

				// Download
				if (library.getProviderType() != Provider.Type.FILE) {
					Runnable downloadComicAction = new Runnable() {

						@Override
						public void run() {
							GridView gridview = (GridView) findViewById(R.id.gridview);
							getDbHelper().downloadComic(LibraryFolderViewGridDialog.this, comicId, gridview);
						}
					};
					manager.add(new LibraryItemAction(R.string.collection_action_download, downloadComicAction));
				}
				// Remove
				Runnable removeComicAction = new Runnable() {

					@Override
					public void run() {
						GridView gridview = (GridView) findViewById(R.id.gridview);
						FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridview.getAdapter();
						// Removes the database entry and the grid cell; the comic's file is kept.
						getDbHelper().deleteComic(comicId);
						adapter.removeComic(comicId);
						collectionId = comic.getCollectionId();
						LibraryFolderViewGridDialog.this.comicId = comic.getComicId();
						adapter.notifyDataSetChanged();
					}
				};
				manager.add(new LibraryItemAction(R.string.library_action_remove, removeComicAction));
				// After confirmation: a missing file shows a toast; a failed deletion shows a
				// toast and keeps the cell; a success removes the cell. The database entry is
				// deleted in every case.
				if (!cannotDelete) {
					// Remove file
					Runnable deleteComicAction = new Runnable() {

						@Override
						public void run() {
							final GridView gridView = (GridView) findViewById(R.id.gridview);
							DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									if (whichButton == DialogInterface.BUTTON_POSITIVE) {
										GridView gridView = (GridView) findViewById(R.id.gridview);
										FolderViewNodeGridAdapter adapter = (FolderViewNodeGridAdapter) gridView.getAdapter();
										Comic comicToDelete = getDbHelper().findComic(comicId);
										String path = comicToDelete.getPath();
										File file = new File(path);
										if (file.exists()) {
											// Delete the file
											if (!getDbHelper().deleteComicFiles(comicId)) {
												CoreHelper.showErrorToast(gridView, "Comic " + comicToDelete.getName() + " was not correctly deleted !");
											} else {
												adapter.removeComic(comicId);
											}
										} else {
											CoreHelper.showErrorToast(gridView, "Comic " + comicToDelete.getName() + " does not exist");
										}
										getDbHelper().deleteComic(comicId);
										collectionId = comic.getCollectionId();
										LibraryFolderViewGridDialog.this.comicId = comic.getComicId();
										adapter.notifyDataSetChanged();
									}
								}
							};
							AlertDialog.Builder confirm = new AlertDialog.Builder(LibraryFolderViewGridDialog.this);
							confirm.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dcl).setNegativeButton(R.string.no, dcl).show();
						}
					};
					manager.add(new LibraryItemAction(R.string.collection_action_delete, deleteComicAction));
				}
				// Built and shown the same way as the collection menu, so any tap or cancel
				// discards it.
				dialog = new AlertDialog.Builder(this).setItems(manager.getTitles(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_COMIC_ACTION_OPTION);
						manager.doAction(which);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_COMIC_ACTION_OPTION);
					}
				}).show();
			}
			break;
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			// The online layout has an extra download progress section. The LibraryProgressDialog
			// made here only sets the inflated views to their starting indeterminate state;
			// onPrepareDialog wraps the dialog in a new one for the thread.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater dialogInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView = dialogInflater.inflate(R.layout.library_import_progress_with_download, null);
			builder.setView(dialogView);
			dialog = builder.create();
			final LibraryProgressDialog onlineProgressDialog = new LibraryProgressDialog(this, dialogView);
			onlineProgressDialog.setGlobalIndeterminate(true);
			onlineProgressDialog.updateGlobalHeader("");
			onlineProgressDialog.setDownloadIndeterminate(true);
			// All three refresh dialogs ignore touches outside them; they close through cancel,
			// the cancel button, or the thread calling removeDialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			LayoutInflater dialogInflater2 = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView2 = dialogInflater2.inflate(R.layout.library_import_progress, null);
			localBuilder.setView(dialogView2);
			dialog = localBuilder.create();
			LibraryProgressDialog localProgressDialog = new LibraryProgressDialog(this, dialogView2);
			localProgressDialog.setGlobalIndeterminate(true);
			localProgressDialog.updateGlobalHeader("");
			localProgressDialog.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		case DIALOG_REFRESH_ALL_PROGRESS:
			// The download layout is used only when at least one network library exists; otherwise
			// the plain import layout is enough.
			List<Library> webLibraries = getDbHelper().listOfNetworkLibrary(true);
			AlertDialog.Builder allBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = null;
			if (webLibraries != null && webLibraries.size() > 0) {
				view = inflater.inflate(R.layout.library_import_progress_with_download, null);
			} else {
				view = inflater.inflate(R.layout.library_import_progress, null);
			}
			allBuilder.setView(view);
			dialog = allBuilder.create();
			LibraryProgressDialog allProgressDialog = new LibraryProgressDialog(this, view);
			allProgressDialog.setGlobalIndeterminate(true);
			allProgressDialog.updateGlobalHeader("");
			allProgressDialog.setDownloadIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitle(R.string.library_menu_search_message);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
		// Runs each time a dialog is shown, and this is where the worker threads start. Every show
		// of a progress or refresh id starts a new thread bound to that dialog, and cancelling the
		// dialog interrupts it.
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			float size = args.getFloat(COVER_SIZE);
			progressDialog.setIndeterminate(true);

			// The same dialog serves both progress ids; only the id tells the thread whether to
			// open LibraryList when the root has no children.
			boolean checkIfEmpty = id == DIALOG_PROGRESS_CHECK_EMPTY;
			final InitLibraryThread initLibraryThread = new InitLibraryThread(checkIfEmpty, size);
			progressDialog.setTitle(R.string.library_menu_add_message);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// The thread checks isInterrupted after each collection and each library, so
					// the load stops at the next check.
					initLibraryThread.interrupt();
				}
			});
			initLibraryThread.setDialog(progressDialog);
			initLibraryThread.start();
			break;
		case DIALOG_COLLECTION_ACTION_OPTION:
			break;
		case DIALOG_COMIC_ACTION_OPTION:
			break;
		case DIALOG_REFRESH_ONLINE_PROGRESS:
		case DIALOG_REFRESH_LOCAL_PROGRESS:
			long libraryId = args.getLong(LIBRARY_ID_KEY);
			final long[] collectionIds = args.getLongArray(COLLECTION_IDS_KEY);
			String path = args.getString(PATH_KEY);
			// A trailing slash is added. Example: "Series/Vol" becomes "Series/Vol/", and the
			// thread appends it to the library path.
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			Library library = getDbHelper().findLibrary(libraryId);
			Provider provider = ProviderFactory.getProvider(library.getProviderType());
			// The thread gets no transaction, cleaning of old entries, the provider name, the
			// library root path, the selected collection ids and the folder to rescan. It also
			// gets the dialog id, so it can remove the dialog itself when done.
			final InsertComicsHierarchyInDBThread refreshThread = new InsertComicsHierarchyInDBThread(false, true, library.getProviderType().name(), //
					library.getPath(), libraryId, collectionIds, path, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					refreshThread.interrupt();
					removeDialog(id);
				}
			});

			// Both refresh layouts have a cancel button with this id; it interrupts the thread and
			// removes the dialog, the same as cancelling.
			Button fdb = (Button) dialog.findViewById(R.id.fdButtonCancel);
			fdb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshThread.interrupt();
					removeDialog(id);
				}
			});
			refreshThread.setProgressBar(dialog, new LibraryProgressDialog(this, dialog));
			refreshThread.start();
			break;
		case DIALOG_REFRESH_ALL_PROGRESS:
			// The refresh-all thread reads currentNode itself to choose what to rescan, so it
			// needs no bundle.
			final RefreshAllHierarchyInDBThread refreshAllThread = new RefreshAllHierarchyInDBThread(false, true, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					refreshAllThread.interrupt();
					removeDialog(id);
				}
			});
			Button allFdb = (Button) dialog.findViewById(R.id.fdButtonCancel);
			allFdb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshAllThread.interrupt();
					removeDialog(id);
				}
			});
			refreshAllThread.setProgressBar(dialog, new LibraryProgressDialog(this, dialog));
			refreshAllThread.start();
			break;
		default:
			break;
		}
	}

	// Menu management

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.library_menu, menu);
		MenuItem search = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) search.getActionView();
		search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Recorded so that back closes the search instead of moving up the tree.
				searchViewExpanded = true;
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (currentQuery != null) {
					if (item.getItemId() == R.id.search) {
						// Setting an empty query fires onQueryTextChange, which filters the read
						// filtered lists with "" and so restores the grid without the search.
						searchView.setQuery("", true);
						searchView.clearFocus();
					}
				}
				// Cleared after any reset query has run, so back navigation works again once the
				// search view is closed.
				searchViewExpanded = false;
				return true;
			}
		});
		if (searchView != null) {
			searchView.setSuggestionsAdapter(suggestionAdapter);
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

				@Override
				public boolean onSuggestionSelect(int position) {
					// Returning false leaves selection by keyboard or focus to the default
					// handling.
					return false;
				}

				@Override
				public boolean onSuggestionClick(int position) {
					CursorAdapter adapter = searchView.getSuggestionsAdapter();
					Cursor cursor = (Cursor) adapter.getItem(position);
					// Index 1 is TITLE_COLUMN, since index 0 is "_id". Setting the query without
					// submitting still fires onQueryTextChange, which filters on the suggestion.
					String suggestion = cursor.getString(1);
					searchView.setQuery(suggestion, false);
					searchView.clearFocus();
					return true;
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// False keeps the default submit handling; filtering has already happened as
					// the text changed.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Skips the empty change that arrives before anything was typed, so opening
					// the search view leaves the grid as it is.
					if (!(currentQuery == null && newText.length() == 0)) {
						List<FolderViewNode> localFilteredComicGroups = null;
						List<FolderViewNode> localFilteredComicItems = null;
						String newQuery = CoreHelper.normalize(newText);
						// Narrowing search: when the new query only extends the previous one
						// ("bat" after "ba"), filtering the already filtered lists gives the same
						// result with less work. Any other change, such as deleting a character,
						// restarts from comicGroups and comicItems filtered by read state.
						if (currentQuery != null && newQuery.startsWith(currentQuery) && !newQuery.equals(currentQuery)) {
							localFilteredComicGroups = filterComicGroups(filteredGroups, newQuery);
							localFilteredComicItems = filterComicItems(filteredItems, newQuery);
						} else {
							localFilteredComicGroups = filterComicGroups(filterComicGroups(comicGroups), newQuery);
							localFilteredComicItems = filterComicItems(filterComicItems(comicItems), newQuery);
						}
						// Stored only after filtering, so the next change is compared with this
						// query.
						currentQuery = newQuery;
						sortComics(localFilteredComicGroups);
						sortComics(localFilteredComicItems);
						// Replaces the cursor that filterComicGroups just installed. The
						// suggestions shown are lowercase titles of the remaining groups and items
						// that start with the query.
						updateSuggestions(localFilteredComicGroups, localFilteredComicItems, newQuery);
						// The narrowed lists become the displayed ones, and the next narrowing
						// query and the filter dialog start from them.
						filteredGroups = localFilteredComicGroups;
						filteredItems = localFilteredComicItems;
						// Rebuilds the adapter and reattaches the grid listeners; this listener
						// runs on the UI thread, as updateGridAdapter needs.
						updateGridAdapter();
					}
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The two entries depend on runtime conditions: the first on a provider flag, the second
		// on DriveHelper reporting its service available. The check runs each time the menu is
		// prepared, for example after invalidateOptionsMenu in setCurrentNode.
		menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// While the search view is open, back goes to the superclass handling instead of folder
		// navigation.
		if (searchViewExpanded) {
			super.onBackPressed();
		} else {
			onBackPressed(backKeyAction);
		}
	}

	private void onBackPressed(Action actionToApply) {
		// A node without a parent is the top: the given action runs, or defaultBack when the
		// action is null. Otherwise the parent is displayed and its cover size is taken again from
		// the preference.
		FolderViewNode parent = currentNode != null ? currentNode.getParent() : null;
		if (parent == null) {
			// At the top level, apply the back key action
			if (actionToApply != null) {
				actionToApply.start();
			} else {
				defaultBack();
			}
		} else {
			// Otherwise go up to the parent node
			SharedPreferences preference = Preference.getPreference(this);
			float sizeCoef = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize libraryCoverSize;
			try {
				libraryCoverSize = LibraryCoverSize.get(sizeCoef);
			} catch (Exception e) {
				libraryCoverSize = LibraryCoverSize.DEFAULT;
			}
			// The child's saved position is dropped because the user is leaving it; going down
			// into it again starts from the top.
			previousScrollPositionIndexPerNode.remove(currentNode);
			setCurrentNode(libraryCoverSize.getSize(), (FolderViewCollectionNode) parent);
			GridView gridview = (GridView) findViewById(R.id.gridview);
			// This runs on the UI thread, where runOnUiThread runs its runnable at once, so the
			// parent's adapter is already in place when setSelection scrolls to the saved index.
			Integer previousScrollPositionIndex = previousScrollPositionIndexPerNode.get(currentNode);
			if (previousScrollPositionIndex != null) {
				gridview.setSelection(previousScrollPositionIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return onOptionsItemSelected(id);
	}

	/**
	 * The int form is also called by onCreate for a trigger type and by displayOption, neither of
	 * which has a MenuItem. It returns false for ids it does not handle.
	 */
	private boolean onOptionsItemSelected(int id) {
		Intent intent;
		switch (id) {
		case R.id.add_library_ftp:
		case R.id.add_library_file:
		case R.id.add_library_ubooquity:
		case R.id.add_library_dropbox:
		case R.id.add_library_opds:
		case R.id.add_library_mega:
		case R.id.add_library_drive:
		case R.id.add_library_sftp:
		case R.id.add_library_webdav:
		case R.id.add_library_upnp:
		case R.id.add_library_skydrive:
		case R.id.add_library_samba:
			// Every add-library entry opens LibraryList with the chosen menu id under
			// "triggerMenuItem"; on RESULT_OK the REQUEST_ADD_LIBRARY branch cleans and reloads.
			intent = new Intent(this, LibraryList.class);
			intent.putExtra("triggerMenuItem", id);
			startActivityForResult(intent, REQUEST_ADD_LIBRARY);
			return true;
		case R.id.refresh_library:
			CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
			return true;
		case R.id.option_option:
			intent = new Intent(this, OptionPreference.class);
			// Sets a custom result code before the options open, so it is the result if this
			// activity finishes while the options are in front.
			setResult(100001, getIntent());
			startActivityForResult(intent, REQUEST_OPTION);
			return true;
		case R.id.manage_library:
			intent = new Intent(this, LibraryList.class);
			startActivityForResult(intent, REQUEST_ADD_LIBRARY);
			return true;
		case R.id.quitter:
			setResult(100003, getIntent());
			// Walks currentNode up to the root before quitting; currentNode must be set, as
			// getParent is called on it at once.
			while (currentNode.getParent() != null) {
				currentNode = currentNode.getParent();
			}
			quit();
			return true;
		case R.id.home_view:
			switchToDefaultView();
			return true;
		case android.R.id.home:
			// The home button climbs one level like back, but at the top it passes null, so
			// defaultBack runs instead of the configured back-key action.
			onBackPressed(null);
			return true;
		case R.id.filter_library:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.library_filter_options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Items 0, 1 and 2 map to ALL, ONLY_NOT_READ and ONLY_READ, following the
					// order of the filter options array. Each starts again from the unfiltered
					// lists.
					switch (which) {
					case 0:
						filterMode = LibraryFilterMode.ALL;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					case 1:
						filterMode = LibraryFilterMode.ONLY_NOT_READ;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					case 2:
						filterMode = LibraryFilterMode.ONLY_READ;
						filteredGroups = filterComicGroups(comicGroups);
						filteredItems = filterComicItems(comicItems);
						break;
					default:
						break;
					}
					// An active search is applied again after the read filter, so switching
					// filters keeps the query. This call also replaces the suggestion cursor.
					if (currentQuery != null) {
						filteredGroups = filterComicGroups(filteredGroups, currentQuery);
						filteredItems = filterComicItems(filteredItems, currentQuery);
					}
					sortComics(filteredGroups);
					sortComics(filteredItems);
					updateGridAdapter();
				}
			});
			builder.show();
			return true;
		case R.id.sort_library:
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			final SharedPreferences preferences = Preference.getPreference(LibraryFolderViewGridDialog.this);
			float sizeCoef = preferences.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize libraryCoverSize;
			try {
				libraryCoverSize = LibraryCoverSize.get(sizeCoef);
			} catch (Exception e) {
				libraryCoverSize = LibraryCoverSize.DEFAULT;
			}
			// The size is computed when the menu item is chosen and captured by the dialog
			// listener, so the width stays fixed while the dialog is open.
			final int imageWidth = (int) ((Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO) / libraryCoverSize.getSize());
			final int imageHeight = imageWidth * 3 / 2;

			AlertDialog.Builder sBuilder = new AlertDialog.Builder(this);
			sBuilder.setItems(R.array.library_sort_options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					FolderViewNodeGridAdapter adapter;
					// Each choice sets sortMode, sorts the filtered lists and inflates the layout
					// again. The new GridView needs its own column width, click listeners and
					// adapter. Only choice 0 checks mixItems; the other choices always build the
					// adapter from separate groups and items.
					switch (which) {
					case 0:
						sortMode = LibrarySortMode.ALPHA;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						mixItems = preferences.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());
						if (mixItems) {
							List<FolderViewNode> list = mixFolderViewNode();
							adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, list, new ArrayList<FolderViewNode>(), imageWidth, //
									imageHeight);
						} else {
							adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						}
						// The adapter of the old grid is closed before setContentView replaces the
						// view. The closeAdapter call on the new grid finds no adapter and does
						// nothing.
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView.setColumnWidth(imageWidth);
							}
						});
						gridView.setOnItemClickListener(new ClickListener(gridView));
						gridView.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView);
						gridView.setAdapter(adapter);
						break;
					case 1:
						sortMode = LibrarySortMode.INVERT_ALPHA;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView1 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView1.setColumnWidth(imageWidth);
							}
						});
						gridView1.setOnItemClickListener(new ClickListener(gridView1));
						gridView1.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView1);
						gridView1.setAdapter(adapter);
						break;
					case 2:
						sortMode = LibrarySortMode.CREATION;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView2 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView2.setColumnWidth(imageWidth);
							}
						});
						gridView2.setOnItemClickListener(new ClickListener(gridView2));
						gridView2.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView2);
						gridView2.setAdapter(adapter);
						break;
					case 3:
						sortMode = LibrarySortMode.INVERT_CREATION;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView3 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView3.setColumnWidth(imageWidth);
							}
						});
						gridView3.setOnItemClickListener(new ClickListener(gridView3));
						gridView3.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView3);
						gridView3.setAdapter(adapter);
						break;
					case 4:
						sortMode = LibrarySortMode.REFRESHED;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView4 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView4.setColumnWidth(imageWidth);
							}
						});
						gridView4.setOnItemClickListener(new ClickListener(gridView4));
						gridView4.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView4);
						gridView4.setAdapter(adapter);
						break;
					case 5:
						sortMode = LibrarySortMode.INVERT_REFRESHED;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView5 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView5.setColumnWidth(imageWidth);
							}
						});
						gridView5.setOnItemClickListener(new ClickListener(gridView5));
						gridView5.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView5);
						gridView5.setAdapter(adapter);
						break;
					case 6:
						sortMode = LibrarySortMode.READ;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView6 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView6.setColumnWidth(imageWidth);
							}
						});
						gridView6.setOnItemClickListener(new ClickListener(gridView6));
						gridView6.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView6);
						gridView6.setAdapter(adapter);
						break;
					case 7:
						sortMode = LibrarySortMode.INVERT_READ;
						sortComics(filteredGroups);
						sortComics(filteredItems);
						adapter = new FolderViewNodeGridAdapter(LibraryFolderViewGridDialog.this, filteredGroups, filteredItems, imageWidth, imageHeight);
						closeAdapter((GridView) findViewById(R.id.gridview));
						setContentView(R.layout.library_grid_no_quick_access);
						final GridView gridView7 = (GridView) findViewById(R.id.gridview);
						// Effect only works with GridView width
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								gridView7.setColumnWidth(imageWidth);
							}
						});
						gridView7.setOnItemClickListener(new ClickListener(gridView7));
						gridView7.setOnItemLongClickListener(new LongClickListener());
						closeAdapter(gridView7);
						gridView7.setAdapter(adapter);
						break;
					default:
						break;
					}
				}
			});
			sBuilder.show();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The switch goes first on resultCode and then on requestCode, so a cancel from any child
		// activity goes through the same empty-library check.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_ADD_LIBRARY:
				getDbHelper();
				// After libraries change, the tree is thrown away and rebuilt from the database.
				clean();
				initLibrary();
				break;
			case REQUEST_DISPLAY_COMIC:
				final Intent locaIntent = getIntent();
				// Copies the chosen file's extras into this activity's own intent, which is then
				// returned as the RESULT_OK result.
				locaIntent.putExtra("RESULT_PATH", data.getStringExtra("RESULT_PATH"));
				locaIntent.putExtra("COMPRESSED_ARCHIVE_PATH", data.getStringExtra("COMPRESSED_ARCHIVE_PATH"));
				final String providerName = data.getStringExtra("DIALOG_PROVIDER");
				locaIntent.putExtra("DIALOG_PROVIDER", providerName);
				new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false) {

					@Override
					protected Void doInBackground(Void... params) {
						Provider.Type currentType;
						try {
							// A provider name that is missing or unknown falls back to
							// Provider.Type.DEFAULT.
							currentType = Provider.Type.valueOf(providerName);
						} catch (Exception e) {
							currentType = Provider.Type.DEFAULT;
						}
						String providerExtra = data.getStringExtra("providerExtra");
						Provider currentProvider = ProviderFactory.getProvider(currentType);
						SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
						// The provider is initialized with its extra and saves its properties into
						// the returned intent off the UI thread. Autoload properties are then
						// cleared from the preferences.
						currentProvider.init(LibraryFolderViewGridDialog.this, providerExtra, preference);
						currentProvider.saveProperties(preference, locaIntent);
						ChallengerViewer.cleanAutoloadProperties(preference);
						return null;
					}

					@Override
					protected void onPostExecute(Void success) {
						super.onPostExecute(success);
						GridView gridView = (GridView) findViewById(R.id.gridview);
						closeAdapter(gridView);
						clean();
						// The view is torn down and the database closed on the UI thread before
						// finishing with RESULT_OK.
						setResult(Activity.RESULT_OK, getIntent());
						if (dbHelper != null) {
							try {
								dbHelper.close();
							} catch (Throwable t) {
								LOG.error("Error while closing db.", t);
							}
							dbHelper = null;
						}
						finish();
					}
				}.executeInUIThread();
				break;
			case REQUEST_OPTION:
				SharedPreferences preference = Preference.getPreference(this);
				// The back key is rebound first, so a changed back-key preference applies at once.
				initBackKeyAction();
				// Test if current mode is folder
				String libraryDisplayString = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
				LibraryDisplay libraryDisplay;
				try {
					libraryDisplay = Enum.valueOf(LibraryDisplay.class, libraryDisplayString);
				} catch (Exception e) {
					libraryDisplay = LibraryDisplay.DEFAULT;
				}
				// When the display mode is no longer FOLDER, this activity sets a custom result
				// code, climbs to the root and leaves through defaultBack.
				if (libraryDisplay != LibraryDisplay.FOLDER) {
					setResult(100002);
					while (currentNode.getParent() != null) {
						currentNode = currentNode.getParent();
					}
					defaultBack();
				}
				boolean newMixItems = preference.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());
				// A change to the mix setting reloads the tree so the adapters are rebuilt in the
				// new layout.
				if (newMixItems != mixItems) {
					getDbHelper();
					clean();
					initLibrary();
				}
				break;
			case REQUEST_BOOKMARK:
				// The bookmark result is passed up unchanged to the caller.
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
			break;
		case Activity.RESULT_CANCELED:
			// A cancelled auto-add leaves at once. Otherwise, when nothing is on screen, the
			// library reloads if the database holds libraries and leaves otherwise; cancelling the
			// first add-library screen with no library therefore closes this view.
			if (autoAddLibraryType != -1) {
				defaultBack();
			} else {
				if (comicGroups == null || comicGroups.isEmpty()) {
					if (comicItems == null || comicItems.isEmpty()) {
						getDbHelper();
						List<Library> libraries = dbHelper.listOfLibrary(true);
						if (libraries != null && !libraries.isEmpty()) {
							initLibrary();
						} else {
							defaultBack();
						}
					}
				}
			}
			break;
		// A custom result code: reload if libraries exist, otherwise leave, whatever is on screen.
		case 10000001:
			getDbHelper();
			List<Library> libraryList = dbHelper.listOfLibrary(true);
			if (libraryList != null && !libraryList.isEmpty()) {
				initLibrary();
			} else {
				defaultBack();
			}
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////// Tool methods

	private LibraryDBHelper getDbHelper() {
		// Returns the shared helper and calls open() on every call. defaultBack and the finish
		// paths close it and null the field, so the next call fetches and opens it again.
		synchronized (dbHelperLock) {
			LibraryDBHelper dbHelper = this.dbHelper;
			if (dbHelper == null) {
				dbHelper = LibraryDBHelper.getInstance();
				this.dbHelper = dbHelper;
			}
			dbHelper.open();
			return dbHelper;
		}
	}

	/**
	 * The grid must hold a FolderViewNodeGridAdapter or no adapter; with none set, nothing is
	 * closed.
	 */
	private void closeAdapter(GridView gridView) {
		FolderViewNodeGridAdapter existingAdapter = (FolderViewNodeGridAdapter) gridView.getAdapter();
		if (existingAdapter != null) {
			existingAdapter.close();
		}
	}

	// //////////////////////////////////////////////// QuitableActivity
	// implementation

	@Override
	public void quit() {
		// A custom result code is set before the common teardown in defaultBack.
		setResult(100003, getIntent());
		defaultBack();
	}

	@Override
	public void softQuit() {
		// Quits when less than 3000 ms have passed since the last warning. Example: a warning at
		// t=0 followed by a second press at t=2500 quits; a press at t=4000 shows the toast again
		// and restarts the window.
		if ((System.currentTimeMillis() - lastBackTimestamp) < EXIT_WARN_DURATION) {
			quit();
			return;
		} else {
			lastBackTimestamp = System.currentTimeMillis();
			if (closeMessageToast == null) {
				closeMessageToast = Toast.makeText(this, R.string.exit_warn, Toast.LENGTH_SHORT);
			}
			closeMessageToast.show();
		}
	}

	@Override
	public void displayOption() {
		// Opens the options exactly as the menu entry does, custom result code included.
		onOptionsItemSelected(R.id.option_option);
	}

	@Override
	public void defaultBack() {
		// Teardown before leaving: close the adapter, clear the lists and preselection, and close
		// and release the database helper. A close failure is logged so that back still proceeds.
		GridView gridView = (GridView) findViewById(R.id.gridview);
		closeAdapter(gridView);
		clean();
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (Throwable t) {
				LOG.error("Error while closing db helper.", t);
			}
			dbHelper = null;
		}
		super.onBackPressed();
	}

	@Override
	public void switchToDefaultView() {
		// A custom result code is set, then the activity leaves through defaultBack.
		setResult(100005, getIntent());
		defaultBack();
	}

	// //////////////////////////////////////////////// Search

	private List<FolderViewNode> filterComicGroups(List<FolderViewNode> comics, String query) {
		// Keeps nodes whose getTitleToCompare contains the lowercased query, so a match may occur
		// anywhere in the title. An empty query returns the input list unchanged and installs an
		// empty cursor. query must be non-null, since toLowerCase is called first.
		boolean showSuggestions = query != null && query.length() > 1;
		String lowerQuery = query.toLowerCase();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", TITLE_COLUMN });
		TreeSet<String> suggestions = new TreeSet<String>();
		List<FolderViewNode> newComics = comics;
		if (lowerQuery != null && lowerQuery.length() != 0) {
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					String titleToCompare = comic.getTitleToCompare();
					if (titleToCompare != null && titleToCompare.contains(lowerQuery)) {
						// Suggestions need a query of at least two characters and leave out a
						// title equal to the query. The TreeSet keeps them sorted without
						// duplicates. Example: "ba" with Batman, Bamboo and ba suggests Bamboo and
						// Batman.
						if (showSuggestions && !titleToCompare.equals(lowerQuery)) {
							suggestions.add(comic.getTitle());
						}
						newComics.add(comic);
					}
				}
				if (showSuggestions) {
					int i = 0;
					for (String suggestion : suggestions) {
						cursor.addRow(new Object[] { i, suggestion });
						i++;
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
		}
		suggestionAdapter.changeCursor(cursor);
		return newComics;
	}

	/**
	 * The same substring match as filterComicGroups, but without building suggestions; an empty
	 * query returns the input list itself.
	 */
	private List<FolderViewNode> filterComicItems(List<FolderViewNode> comics, String query) {
		String lowerQuery = query.toLowerCase();
		new MatrixCursor(new String[] { "_id", TITLE_COLUMN });
		List<FolderViewNode> newComics = comics;
		if (lowerQuery != null && lowerQuery.length() != 0) {
			if (comics != null) {
				newComics = new ArrayList<FolderViewNode>();
				for (FolderViewNode comic : comics) {
					String titleToCompare = comic.getTitleToCompare();
					if (titleToCompare != null && titleToCompare.contains(lowerQuery)) {
						newComics.add(comic);
					}
				}
			} else {
				newComics = new ArrayList<FolderViewNode>();
			}
		}
		return newComics;
	}

	/**
	 * Suggests lowercased titles that start with the query, so a title that only contains it is
	 * not offered. Example: for "bat", "Batman" gives "batman", "Combat" is skipped, and "Bat" is
	 * left out as equal. Titles from groups and from items share one sorted set.
	 */
	private void updateSuggestions(List<FolderViewNode> groups, List<FolderViewNode> items, String query) {
		String lowerQuery = query.toLowerCase();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", TITLE_COLUMN });
		TreeSet<String> suggestions = new TreeSet<String>();
		if (groups != null) {
			for (FolderViewNode node : groups) {
				String title = node.getTitle();
				String lowerTitle = title != null ? title.toLowerCase() : null;
				if (lowerTitle != null && lowerTitle.startsWith(lowerQuery) && !lowerTitle.equals(lowerQuery)) {
					suggestions.add(lowerTitle);
				}
			}
		}
		if (items != null) {
			for (FolderViewNode node : items) {
				String title = node.getTitle();
				String lowerTitle = title != null ? title.toLowerCase() : null;
				if (lowerTitle != null && lowerTitle.startsWith(lowerQuery) && !lowerTitle.equals(lowerQuery)) {
					suggestions.add(lowerTitle);
				}
			}
		}
		int i = 0;
		for (String suggestion : suggestions) {
			cursor.addRow(new Object[] { i, suggestion });
			i++;
		}
		suggestionAdapter.changeCursor(cursor);
	}

	/**
	 * Rebuilds the adapter from the current filtered lists, with the cover size, the width and the
	 * mix setting read again from preferences. It calls the grid directly, so callers must be on
	 * the UI thread; the search and filter listeners are.
	 */
	private void updateGridAdapter() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		SharedPreferences preference = Preference.getPreference(this);
		float sizeCoef = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize libraryCoverSize;
		try {
			libraryCoverSize = LibraryCoverSize.get(sizeCoef);
		} catch (Exception e) {
			libraryCoverSize = LibraryCoverSize.DEFAULT;
		}
		final int imageWidth = (int) ((Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO) / libraryCoverSize.getSize());
		int imageHeight = imageWidth * 3 / 2;
		FolderViewNodeGridAdapter adapter;
		mixItems = preference.getBoolean(ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, MixLibraryFolderItems.DEFAULT.isMixItems());
		if (mixItems) {
			List<FolderViewNode> list = mixFolderViewNode();
			adapter = new FolderViewNodeGridAdapter(this, list, new ArrayList<FolderViewNode>(), imageWidth, imageHeight);
		} else {
			adapter = new FolderViewNodeGridAdapter(this, filteredGroups, filteredItems, imageWidth, imageHeight);
		}
		final GridView gridView = (GridView) findViewById(R.id.gridview);
		// Effect only works with GridView width
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				gridView.setColumnWidth(imageWidth);
			}
		});
		// New listener instances are attached each time so that ClickListener holds the grid
		// currently shown.
		gridView.setOnItemClickListener(new ClickListener(gridView));
		gridView.setOnItemLongClickListener(new LongClickListener());
		closeAdapter(gridView);
		gridView.setAdapter(adapter);
	}

	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}

	// //////////////////////////////////////////////// Threads

	private final class RefreshAllHierarchyInDBThread extends CustomThread {

		/**
		 * Rescans every library and rewrites its collections and comics in the database, then
		 * reloads the tree. setProgressBar must be called before start, because run uses
		 * progressDialog and progress without checks.
		 */
		private Dialog progressDialog;
		private LibraryProgressDialog progress;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private final int dialogId;

		/**
		 * inTransaction wraps the scan in a single database transaction. cleanOldEntries removes
		 * entries the scan did not refresh. dialogId is the dialog the thread removes at the end.
		 */
		public RefreshAllHierarchyInDBThread(boolean inTransaction, boolean cleanOldEntries, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.dialogId = dialogId;
		}

		@Override
		public void run() {
			// One timestamp taken before the scan is given both to getComics and to the
			// cleanLibrary calls, so both sides of the cleanup use the same value.
			long refreshDate = System.currentTimeMillis();
			SQLiteDatabase db = getDbHelper().getDatabase();
			// onPrepareDialog creates this thread with inTransaction false, so no transaction is
			// begun, and the finally block ends one only when it was begun.
			if (inTransaction) {
				db.beginTransaction();
			}
			try {
				SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
				File cacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryFolderViewGridDialog.this, preference);
				File coverFolder = new File(cacheFolder, COVER_FOLDER);
				CoverGeneration coverGenerationMode;
				try {
					coverGenerationMode = Enum.valueOf(CoverGeneration.class, preference.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, //
							CoverGeneration.DEFAULT.name()));
				} catch (Exception e) {
					coverGenerationMode = CoverGeneration.DEFAULT;
				}
				List<Library> libraries = getDbHelper().listOfLibrary(true);
				// Interruption is checked before each library, each collection and each comic, so
				// a cancel stops at the next of these steps.
				for (Library library : libraries) {
					if (isInterrupted()) {
						break;
					}
					Provider provider = ProviderFactory.getProvider(library.getProviderType());
					provider.init(LibraryFolderViewGridDialog.this, library.getProviderExtra(), preference);
					library.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertLibrary(library);
					List<Long> collectionIds = null;
					boolean searchAllCollection;
					// Below the root, only the displayed node's collections are rescanned, and
					// only those that belong to the library in hand. Example: node collections 4
					// and 7 in library 1 and 9 in library 2 give 4 and 7 for library 1 and 9 for
					// library 2. At the root the provider lists every collection.
					if (currentNode != null && !currentNode.isRoot()) {
						collectionIds = currentNode.getCollectionIds();
					}
					searchAllCollection = collectionIds == null || collectionIds.size() == 0;

					List<Collection> collections;
					if (searchAllCollection) {
						collections = LibraryProviderHelper.getCollections(library, LibraryFolderViewGridDialog.this, //
								LibraryFolderViewGridDialog.this, progress);
					} else {
						collections = new ArrayList<Collection>(collectionIds.size());
						for (Long collectionId : collectionIds) {
							Collection collection = getDbHelper().findCollection(collectionId);
							if (collection != null) {
								collections.add(collection);
							}
						}
					}
					// Select only collections that are contained in the current library
					if (!searchAllCollection) {
						List<Collection> tmpCollections = new ArrayList<Collection>();
						for (Collection collection : collections) {
							if (collection != null && collection.getLibraryId() == library.getId()) {
								tmpCollections.add(collection);
							}
						}
						collections = tmpCollections;
					}

					for (Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							// The progress views are reset for each collection, with the
							// collection name as the header; comic progress then counts from 0 to
							// the number of comics.
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							getDbHelper().insertCollection(collection, provider, LibraryFolderViewGridDialog.this, coverFolder, coverGenerationMode, //
									progress.getDownloadProgressBar());
							// listing comics
							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryFolderViewGridDialog.this,
									LibraryFolderViewGridDialog.this, refreshDate, coverFolder, coverGenerationMode, progress);
							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int i = 0;
								for (Comic comic : comics) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
									progress.updateDownloadHeader(comic.getName());
									progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryFolderViewGridDialog.this, coverFolder, coverGenerationMode, //
											progress.getDownloadProgressBar());
									progress.updateCurrentProgress(++i, comicCount);
								}
							}
							progress.updateGlobalProgress(1, 1);
							// cleaning entries and files that no longer exist
							if (!isInterrupted() && cleanOldEntries) {
								// The collection's first id is used for cleanup: a scan that found
								// no comics deletes that collection, otherwise cleanLibrary runs
								// for it. With no ids, no cleanup is done.
								List<Long> ids = collection.getCollectionIds();
								long parentId = -1;
								if (ids.size() > 0) {
									parentId = ids.get(0);
								}
								if (parentId != -1) {
									if (comics.isEmpty()) {
										getDbHelper().deleteCollection(parentId);
									} else {
										getDbHelper().cleanLibrary(library.getId(), parentId, refreshDate);
									}
								}
							}
						}
					}
					// Clean libraries that no longer exist
					if (!isInterrupted() && cleanOldEntries && searchAllCollection) {
						getDbHelper().cleanLibrary(library.getId(), refreshDate);
					}
					if (!isInterrupted() && inTransaction) {
						db.setTransactionSuccessful();
					}
				}
			} finally {
				if (inTransaction) {
					db.endTransaction();
				}
			}
			// The dialog is removed in every case, but the tree is cleaned and reloaded on the UI
			// thread only when the scan was not interrupted.
			removeDialog(dialogId);
			if (!isInterrupted()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						clean();
						initLibrary();
					}
				});
			}
		}

		/**
		 * Binds the dialog, used for title updates posted to the UI thread, and the progress
		 * wrapper, whose bars the database inserts update.
		 */
		public void setProgressBar(final Dialog dialog, LibraryProgressDialog progress) {
			progressDialog = dialog;
			this.progress = progress;
		}

	}

	/**
	 * Refreshes one library from a start folder. It resolves the library root and the folder,
	 * records the library, and inserts any collections found under the folder. It then rescans the
	 * union of those collections and the selected ones, and finally reloads the tree.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {

		private Dialog progressDialog;
		private LibraryProgressDialog progress;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private final String providerName;
		private final String libraryPath;
		private final long selectedLibraryId;
		private final long[] selectedCollectionIds;
		private final String folderPath;
		private final int dialogId;

		public InsertComicsHierarchyInDBThread(boolean inTransaction, boolean cleanOldEntries, String providerName, String libraryPath, //
				long selectedLibraryId, long[] selectedCollectionIds, String folderPath, int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.libraryPath = libraryPath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionIds = selectedCollectionIds;
			this.folderPath = folderPath;
			this.dialogId = dialogId;
		}

		@Override
		public void run() {
			// One timestamp for the whole refresh, shared by getComics and cleanLibrary.
			long refreshDate = System.currentTimeMillis();
			Provider.Type providerType;
			try {
				// A provider name that is unknown falls back to Provider.Type.DEFAULT.
				providerType = Provider.Type.valueOf(providerName);
			} catch (Exception e) {
				providerType = Provider.Type.DEFAULT;
			}
			Provider provider = ProviderFactory.getProvider(providerType);
			provider.clearFolderCache();
			SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
			provider.init(LibraryFolderViewGridDialog.this, PropertyProviderFactory.getProvider(preference));
			GridView gridview = (GridView) findViewById(R.id.gridview);
			// The library root must resolve to a folder; otherwise the dialog is removed and
			// nothing is scanned or reloaded.
			ProviderEntry rootFile = provider.getFile(libraryPath, gridview);
			if (rootFile != null && rootFile.isFolder()) {
				ProviderEntry refreshPathFile = null;
				try {
					// A hierarchical provider with a folder path starts from libraryPath plus that
					// folder, adding a slash only when needed. Example: "/sdcard/Comics" and
					// "Series/Vol/" give "/sdcard/Comics/Series/Vol/". Other cases start from the
					// library root.
					if (provider.isHierarchical() && folderPath != null && folderPath.length() > 0) {
						String path = libraryPath + (libraryPath.endsWith("/") ? "" : "/") + folderPath;
						refreshPathFile = provider.getFile(path, gridview);
					} else {
						refreshPathFile = provider.getFile(libraryPath, gridview);
					}
				} catch (Throwable t) {
					// An error occurred while getting the folder, there should not be any entries cleaning
					LOG.error("Unable to find refresh start path", t);
				}
				SQLiteDatabase db = getDbHelper().getDatabase();
				if (inTransaction) {
					db.beginTransaction();
				}
				try {
					File cacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryFolderViewGridDialog.this, preference);
					File coverFolder = new File(cacheFolder, COVER_FOLDER);
					CoverGeneration coverGenerationMode;
					try {
						coverGenerationMode = Enum.valueOf(CoverGeneration.class, preference.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, //
								CoverGeneration.DEFAULT.name()));
					} catch (Exception e) {
						coverGenerationMode = CoverGeneration.DEFAULT;
					}
					Library library;
					// -1 means a new library built from the root entry; otherwise the stored
					// library is loaded and its refresh date updated. insertLibrary runs in both
					// cases.
					if (selectedLibraryId == -1) {
						String providerExtra = provider.getExtra(preference);
						library = new Library(providerType, providerExtra, rootFile.getName(), rootFile.getPath(), rootFile.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					getDbHelper().insertLibrary(library);
					// The set starts with the selected ids, so a collection that is both selected
					// and found under the folder is scanned only once.
					Set<Long> collectionIds = new HashSet<Long>(selectedCollectionIds != null ? selectedCollectionIds.length : 0);
					for (long id : selectedCollectionIds) {
						collectionIds.add(id);
					}
					// When the start folder resolves, collections found under it are inserted and
					// their ids added. When it does not, only the selected collections are
					// rescanned.
					if (refreshPathFile != null && refreshPathFile.isFolder()) {
						String providerPath = refreshPathFile.getPath();
						// Insert new collection and comics in DB
						List<Collection> listOfCollections = LibraryProviderHelper.getCollections(library, provider, providerPath, //
								LibraryFolderViewGridDialog.this, LibraryFolderViewGridDialog.this, progress);
						for (Collection collection : listOfCollections) {
							if (isInterrupted()) {
								break;
							}
							if (collection != null) {
								getDbHelper().insertCollection(collection, provider, LibraryFolderViewGridDialog.this, coverFolder, coverGenerationMode, //
										progress.getDownloadProgressBar());
								List<Long> ids = collection.getCollectionIds();
								if (ids != null) {
									collectionIds.addAll(ids);
								}
							}
						}
					}
					// Each collection goes through the same steps as in the refresh-all thread:
					// reset the progress, insert the collection, list its comics, insert each
					// comic, then clean up.
					for (long collectionId : collectionIds) {
						if (isInterrupted()) {
							break;
						}
						Collection collection = getDbHelper().findCollection(collectionId);
						if (collection != null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.setTitle(R.string.library_menu_add_message);
								}
							});
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							getDbHelper().insertCollection(collection, provider, LibraryFolderViewGridDialog.this, coverFolder, coverGenerationMode, //
									progress.getDownloadProgressBar());
							List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryFolderViewGridDialog.this, //
									LibraryFolderViewGridDialog.this, refreshDate, coverFolder, coverGenerationMode, progress);
							if (!comics.isEmpty()) {
								int comicCount = comics.size();
								int i = 0;
								for (Comic comic : comics) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
									progress.updateDownloadHeader(comic.getName());
									progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryFolderViewGridDialog.this, coverFolder, coverGenerationMode, //
											progress.getDownloadProgressBar());
									progress.updateCurrentProgress(++i, comicCount);
								}
							}
							progress.updateGlobalProgress(1, 1);
							// Cleaning entries and files that no longer exist
							if (!isInterrupted() && cleanOldEntries && selectedLibraryId != -1 && collectionId != -1) {
								if (comics.isEmpty()) {
									getDbHelper().deleteCollection(collectionId);
								} else {
									getDbHelper().cleanLibrary(selectedLibraryId, collectionId, refreshDate);
								}
							}
						}
					}
					if (!isInterrupted() && inTransaction) {
						db.setTransactionSuccessful();
					}
				} finally {
					if (inTransaction) {
						db.endTransaction();
					}
				}
				// As in the refresh-all thread, the dialog is always removed and the tree is
				// reloaded only when the scan was not interrupted.
				removeDialog(dialogId);
				if (!isInterrupted()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clean();
							initLibrary();
						}
					});
				}
			} else {
				// The library root did not resolve to a folder, so only the dialog goes away.
				removeDialog(dialogId);
			}
		}

		public void setProgressBar(final Dialog dialog, LibraryProgressDialog progress) {
			progressDialog = dialog;
			this.progress = progress;
		}

	}

	// //////////////////////////////////////////////// ClickListener

	private final class ClickListener implements OnItemClickListener {
		/**
		 * The grid this listener was attached to, used to save the scroll position and to close
		 * the adapter before finishing.
		 */
		private final GridView gridview;

		private ClickListener(GridView gridview) {
			this.gridview = gridview;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// The node comes from the adapter at the tapped position; a null node is ignored.
			final FolderViewNode node = getNode(position);
			if (node != null) {
				if (node.isComic()) {
					final ComicItem comic = node.getComicItem();
					final SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
					String autoLoadString = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
					LibraryAutoLoad autoLoad;
					try {
						autoLoad = Enum.valueOf(LibraryAutoLoad.class, autoLoadString);
					} catch (Exception e) {
						autoLoad = LibraryAutoLoad.DEFAULT;
					}
					// The result extras go into this activity's own launching intent, which
					// becomes the RESULT_OK result.
					final Intent intent = getIntent();
					final String comicPathFinal = comic.getPath();
					final Provider.Type providerType = comic.getProviderType();
					final Provider provider = ProviderFactory.getProvider(providerType);
					final LibraryAutoLoad autoloadFinal = autoLoad;
					new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryFolderViewGridDialog.this, false) {

						private String compressedArchivePathInternal = null;

						@Override
						protected ProviderEntry doInBackground(Void... params) {
							provider.init(LibraryFolderViewGridDialog.this, comic.getProviderExtra(), preference);
							// Decides what to open. With NOTHING it opens the first page and
							// passes no archive path. Without a saved page it opens the comic.
							// Otherwise the saved page either replaces the comic path, or is kept
							// as the path inside the archive while the comic itself is opened.
							String stringPath = comic.getPageToLoad();
							String path;
							if (autoloadFinal == LibraryAutoLoad.NOTHING) {
								path = comic.getFirstPage();
								stringPath = null;
							} else {
								if (stringPath == null) {
									path = comicPathFinal;
								} else {
									// Test that the page to load in the comic is not the comic itself (for books for example)
									if (provider.isHierarchical()) {
										// For a hierarchical provider, a saved page under the
										// comic's path is opened directly. A saved page elsewhere
										// means the comic is opened and the page is kept as the
										// path inside it.
										if (!stringPath.startsWith(comicPathFinal)) {
											path = comicPathFinal;
										} else {
											path = stringPath;
											stringPath = null;
										}
									} else {
										// Check whether the comic itself is a file
										ProviderEntry pageFile = provider.getFile(comicPathFinal, view);
										if (pageFile != null && pageFile.isFile()) {
											path = comicPathFinal;
										} else {
											path = stringPath;
											stringPath = null;
										}
									}
									// Retrieve the page number for the epub file
									if (comicPathFinal.toLowerCase().endsWith(".epub") || comic.getTitle().toLowerCase().endsWith(".epub")) {
										String pageToLoadString = comic.getPageToLoad();
										if (pageToLoadString != null) {
											String[] parts = pageToLoadString.split(" ");
											if (parts.length == 2) {
												try {
													int bookIndex = Integer.parseInt(parts[0]);
													int imagePosition = Integer.parseInt(parts[1]);
													Editor propertyEditor = preference.edit();
													propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, bookIndex);
													propertyEditor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, imagePosition);
													propertyEditor.apply();
												} catch (Exception e) {
													LOG.error("Error while saving book paramters", e);
												}
											}
										}
									}
								}
							}
							// Whatever stringPath is still set becomes the path inside the archive
							// sent with the result.
							compressedArchivePathInternal = stringPath;
							// For a non-hierarchical provider with autoload on, the comic entry is
							// resolved first. Missing gives null and the error toast; a folder
							// gives the chosen path inside it; a file gives the comic itself.
							if (!provider.isHierarchical() && autoloadFinal != LibraryAutoLoad.NOTHING) {
								ProviderEntry comicFile = provider.getFile(comicPathFinal, null);
								if (comicFile == null) {
									return null;
								} else if (comicFile.isFolder()) {
									ProviderEntry file = provider.getFile(path, null);
									return file;
								} else {
									return comicFile;
								}
							} else {
								return provider.getFile(path, null);
							}
						}

						@Override
						protected void onPostExecute(ProviderEntry file) {
							super.onPostExecute(file);
							// A missing file only shows a toast, and the activity stays open.
							if (file == null) {
								String msgErrorFileNotExist = LibraryFolderViewGridDialog.this.getString(R.string.library_file_not_found_message);
								CoreHelper.showErrorToast(view, msgErrorFileNotExist);
							} else {
								if (compressedArchivePathInternal != null) {
									intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePathInternal);
								}
								intent.putExtra("RESULT_PATH", file.getPath());
								intent.putExtra("DIALOG_PROVIDER", providerType.name());
								// The provider writes its properties into the same intent before
								// the adapter and database are closed and the activity finishes.
								provider.saveProperties(preference, intent);
								closeAdapter(gridview);
								if (dbHelper != null) {
									try {
										dbHelper.close();
									} catch (Throwable t) {
										LOG.error("Error while closing db.", t);
									}
									dbHelper = null;
								}
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}
					}.executeInUIThread();
				} else if (node.isCollection()) {
					SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
					float sizeCoef = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
					LibraryCoverSize libraryCoverSize;
					try {
						libraryCoverSize = LibraryCoverSize.get(sizeCoef);
					} catch (Exception e) {
						libraryCoverSize = LibraryCoverSize.DEFAULT;
					}
					// The current node's first visible position is saved before switching, so
					// going back can restore it.
					previousScrollPositionIndexPerNode.put(currentNode, gridview.getFirstVisiblePosition());
					setCurrentNode(libraryCoverSize.getSize(), (FolderViewCollectionNode) node);
				}
			}
		}
	}

	// //////////////////////////////////////////////// LongClickListener

	private final class LongClickListener implements OnItemLongClickListener {
		/**
		 * A comic opens its action menu with its id. A collection passes its path joined with "/"
		 * and all its collection ids. Returning true consumes the long press, so no click follows.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			FolderViewNode node = getNode(position);
			if (node.isComic()) {
				Bundle bundle = new Bundle();
				bundle.putLong(COMIC_ID_KEY, node.getComicItem().getComicId());
				CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_COMIC_ACTION_OPTION, bundle);
			} else if (node.isCollection()) {
				String pathToDisplay = CoreHelper.join(node.getPath(), "/");
				Bundle bundle = new Bundle();
				bundle.putString(PATH_KEY, pathToDisplay);
				bundle.putLongArray(COLLECTION_IDS_KEY, CoreHelper.convertToArray(node.getCollectionIds()));
				CoreHelper.showDialog(LibraryFolderViewGridDialog.this, DIALOG_COLLECTION_ACTION_OPTION, bundle);
			}
			return true;
		}
	}

	// //////////////////////////////////////////////

	private static final class ComparatorWrapper implements Comparator<FolderViewNode> {

		/**
		 * Orders nodes with collections before comics. Two collections are compared by the first
		 * ComicGroup each holds under the group comparator. Two comics are compared by the item
		 * comparator.
		 */
		private final Comparator<ComicGroup> comicGroupComparator;
		private final Comparator<ComicItem> comicItemComparator;

		public ComparatorWrapper(Comparator<ComicGroup> comicGroupComparator, Comparator<ComicItem> comicItemComparator) {
			this.comicGroupComparator = comicGroupComparator;
			this.comicItemComparator = comicItemComparator;
		}

		@Override
		public int compare(FolderViewNode node1, FolderViewNode node2) {
			boolean isCollection1 = node1.isCollection();
			boolean isCollection2 = node2.isCollection();
			if (isCollection1 && !isCollection2) {
				return -1;
			}
			if (!isCollection1 && isCollection2) {
				return 1;
			}
			// Each node's group list is sorted in place and its first element is used, so every
			// collection node must have at least one group. Example with title order: a folder
			// with X and B against a folder with C compares B with C, so the first folder comes
			// first.
			if (isCollection1 && isCollection2) {
				List<ComicGroup> children1 = node1.getComicGroups();
				Collections.sort(children1, comicGroupComparator);
				List<ComicGroup> children2 = node2.getComicGroups();
				Collections.sort(children2, comicGroupComparator);
				ComicGroup c1 = children1.get(0);
				ComicGroup c2 = children2.get(0);
				return comicGroupComparator.compare(c1, c2);
			}
			ComicItem c1 = node1.getComicItem();
			ComicItem c2 = node2.getComicItem();
			return comicItemComparator.compare(c1, c2);
		}
	}

	// //////////////////////////////////////////////// INIT Thread

	private final class InitLibraryThread extends CustomThread {
		/**
		 * checkEmpty decides whether an empty root opens LibraryList. coverSize sets the column
		 * width. dialog must be set through setDialog before start, as run uses it without checks.
		 */
		private final boolean checkEmpty;
		private final float coverSize;
		private ProgressDialog dialog;

		private InitLibraryThread(boolean checkEmpty, float coverSize) {
			this.checkEmpty = checkEmpty;
			this.coverSize = coverSize;
		}

		@Override
		public void run() {
			// The finally block releases refreshThreadRunning even when the load throws, so a
			// later initLibrary can start a new load.
			try {
				final GridView gridview = (GridView) findViewById(R.id.gridview);
				SharedPreferences preference = Preference.getPreference(LibraryFolderViewGridDialog.this);
				final boolean showAlphaQuickAccess = preference.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, //
						ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						gridview.setFastScrollEnabled(showAlphaQuickAccess);
						gridview.setFastScrollAlwaysVisible(showAlphaQuickAccess);
					}
				});
				// Test if we can use the cache
				if (LibraryCacheHelper.isUseCache() && LibraryCacheHelper.getRootCache() != null) {
					LibraryCacheHelper.clearReadStatus();
					root = LibraryCacheHelper.getRootCache();
				} else {
					boolean cancelled = false;
					root = new FolderViewRootNode();
					List<Library> libraries = getDbHelper().listOfLibrary(true);
					for (Library library : libraries) {
						Provider.Type providerType = library.getProviderType();
						String providerExtra = library.getProviderExtra();
						List<Collection> collections = getDbHelper().listOfCollection(library);
						int i = 0;

						// Progress is reset for each library, with its maximum set to that
						// library's number of collections and one step taken per collection.
						dialog.setIndeterminate(false);
						dialog.setProgress(i);
						dialog.setMax(collections.size());

						final String libraryName = library.getName();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.setMessage(LOADING_ITEM_MSG + libraryName);
							}
						});

						for (Collection collection : collections) {
							List<Comic> comics = getDbHelper().listOfComic(collection);
							int size = comics.size();
							Date creationDate = collection.getCreationDate();
							List<Long> collectionIds = collection.getCollectionIds();
							ComicGroup newGroup = new ComicGroup(collectionIds, collection.getName(), size, creationDate);
							String collectionPath = collection.getPath();
							String[] pathElements = null;
							// Collection paths become relative to the library. Example: library
							// "/sdcard/Comics" and collection "/sdcard/Comics/Series/Vol1" give
							// "/Series/Vol1", then "Series/Vol1", then the elements Series and
							// Vol1. A collection without a path, and its comics, are not added to
							// the tree.
							if (collectionPath != null) {
								String libraryPath = library.getPath();
								String path = collectionPath;
								if (libraryPath != null && path.startsWith(libraryPath)) {
									path = path.substring(libraryPath.length());
								}
								if (path != null && path.length() > 1 && path.startsWith("/")) {
									path = path.substring(1);
								}
								pathElements = path.split("/");
								root.addChild(pathElements, newGroup);
							}

							for (Comic comic : comics) {
								long comicId = comic.getComicId();
								int currentPageNumber = comic.getCurrentPageIndex();
								int pageCount = comic.getPageCount();
								Date creationDate2 = comic.getCreationDate();
								String currentPage = comic.getCurrentPage();
								String firstPage = comic.getFirstPage();
								Date lastReadDate = comic.getLastReadDate();
								// A comic never opened uses its first page as the current page.
								if (currentPage == null) {
									currentPage = firstPage;
								}
								boolean hasBookmark = getDbHelper().hasBookmark(comicId);
								ComicItem item = new ComicItem(comic.getComicId(), comic.getName(), comic.getPath(), currentPage, firstPage, //
										currentPageNumber, pageCount, providerType, providerExtra, creationDate2, lastReadDate, //
										comic.isAlreadyRead(), hasBookmark);
								if (collectionPath != null) {
									root.addChild(pathElements, item);
								}
								newGroup.addComic(item);
							}
							// Each group's comics are sorted by title once the group is filled.
							newGroup.sort(ITEM_TITLE_COMPARATOR);
							dialog.incrementProgressBy(1);
							// Interruption is checked after each collection; the check after the
							// inner loop then stops the outer loop too.
							if (isInterrupted()) {
								cancelled = true;
								break;
							}
						}
						if (isInterrupted()) {
							cancelled = true;
							break;
						}
					}
					if (!cancelled) {
						LibraryCacheHelper.setRootCache(root);
					}
				}
				root.getComicCount();
				root.getReadComicCount();
				root.isAlreadyRead();
				// With a preselected collection, its path is followed from the root, and a
				// collection node found there replaces root. A path that does not resolve keeps
				// the full tree.
				if (collectionId != -1) {
					Collection collection = getDbHelper().findCollection(collectionId);
					if (collection != null) {
						Library library = getDbHelper().findLibrary(collection.getLibraryId());
						if (library != null) {
							String collectionPath = collection.getPath();
							if (collectionPath != null) {
								String libraryPath = library.getPath();
								String path = collectionPath;
								if (libraryPath != null && path.startsWith(libraryPath)) {
									path = path.substring(libraryPath.length());
								}
								if (path != null && path.length() > 1 && path.startsWith("/")) {
									path = path.substring(1);
								}
								String[] pathElements = path.split("/");
								FolderViewNode node = root;
								for (String e : pathElements) {
									node = node.getChild(e);
									if (node == null) {
										break;
									}
								}
								if (node != null && node.isCollection()) {
									root = node;
								}
							}
						}
					}
				} else if (selectedItemPath != null) {
					// Without a preselected collection, a saved path is followed the same way and
					// then cleared, so it is used only once.
					FolderViewNode node = root;
					for (String e : selectedItemPath) {
						node = node.getChild(e);
						if (node == null) {
							break;
						}
					}
					if (node != null && node.isCollection()) {
						root = node;
					}
					selectedItemPath = null;
				}
				// The progress dialog is removed through its owner activity, under the id this
				// thread was started for.
				Activity activity = dialog.getOwnerActivity();
				if (activity != null) {
					if (checkEmpty) {
						activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}
				// The root or the preselected node is displayed from this thread; setCurrentNode
				// posts the view changes to the UI thread.
				setCurrentNode(coverSize, (FolderViewCollectionNode) root);
				// The scroll target is the comic's index in filteredItems plus the number of
				// groups. Example: 4 groups and the comic at index 2 give grid position 6.
				if (collectionId != -1 && comicId != -1) {
					if (filteredItems != null) {
						int size = filteredItems.size();
						for (int i = 0; i < size; i++) {
							FolderViewNode node = filteredItems.get(i);
							if (node != null) {
								ComicItem item = node.getComicItem();
								if (item != null && item.getComicId() == comicId) {
									final int comicPosition = i;
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Groups are displayed before the comics
											gridview.setSelection(comicPosition + (filteredGroups != null ? filteredGroups.size() : 0));
										}
									});
								}
							}
						}
					}
				}
				// Reset after use, so later reloads open at the root.
				comicId = -1;
				collectionId = -1;
				// Check if library is empty
				if (checkEmpty && root.getChilds().isEmpty()) {
					// If it is the case, display choice dialog
					Intent intent = new Intent(LibraryFolderViewGridDialog.this, LibraryList.class);
					startActivityForResult(intent, REQUEST_ADD_LIBRARY);
				}
			} finally {
				// compareAndSet from true releases the flag that initLibrary set.
				refreshThreadRunning.compareAndSet(true, false);
			}
		}

		/**
		 * Called by onPrepareDialog before start; the thread updates this dialog's progress and
		 * removes it when loading finishes.
		 */
		private void setDialog(ProgressDialog dialog) {
			this.dialog = dialog;
		}
	}

}
