/*
 * Shows the comic library as an expandable list in which each group is a collection (or several
 * grouped collections) and each child is a comic, and hands the comic the user picks back to the
 * caller. Loading runs on an InitLibraryThread started from onPrepareDialog behind a progress
 * dialog, and refreshThreadRunning keeps it to one load at a time. The thread builds comicGroups
 * from the database or the LibraryCacheHelper cache, then derives filteredGroups by read-state
 * filter, search query and sort mode, and wraps them in a new ExpandableLibraryAdapter.
 * filteredGroups is shared state: click positions index into it, and quickAccess maps letters to
 * positions in it. Long clicks open action dialogs that change the database and the adapter
 * together. The refresh threads re-scan providers into the database, then call clean and
 * initLibrary to rebuild the list.
 */
package org.telderia.geek.bdviewer.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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
import org.telderia.geek.bdviewer.gui.CustomExpandableListActivity;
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
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.ShowAlphaQuickAccessInLibraryView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.ExpandableLibraryAdapter;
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
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

/**
 * The activity registers itself as the long-click listener of its own list, and it implements the
 * quit, soft quit, option, default back and home-view callbacks overridden near the end of the
 * class.
 */
public final class LibraryDialog extends CustomExpandableListActivity implements AdapterView.OnItemLongClickListener, QuitableActivity {

	private static final Logger LOG = LoggerBuilder.getLogger(CustomExpandableListActivity.class.getName());

	/**
	 * Name of the subfolder of the image processing cache folder that both refresh threads pass to
	 * the database helper for generated covers.
	 */
	private static final String COVER_FOLDER = "cover";

	/**
	 * Key used both as an intent extra (the collection to reveal after loading) and as a dialog
	 * argument, where it holds a long array of collection ids for the collection action dialog but
	 * a single long for the refresh dialogs.
	 */
	public static final String COLLECTION_ID_KEY = "collection";

	/**
	 * Key for a single comic id; it is read from the starting intent, put into comic action dialog
	 * arguments and passed to the bookmark screen.
	 */
	public static final String COMIC_ID_KEY = "comic";

	/**
	 * Dialog argument key carrying the library id from the collection refresh action to
	 * onPrepareDialog.
	 */
	private static final String LIBRARY_ID_KEY = "library";

	/**
	 * Dialog argument key that carries the cover size divisor from initLibrary to onPrepareDialog,
	 * which hands it to InitLibraryThread.
	 */
	private static final String COVER_SIZE = "coverSize";

	/**
	 * Second column of the suggestion cursor built in the query filter; the first column is
	 * BaseColumns._ID, which is why the suggestion click reads column index 1.
	 */
	private static final String TITLE_COLUMN = "title";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = Preference.getPreference(this);
		final boolean showKeepScreenOn = prefs.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
		if (showKeepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		final Intent intent = getIntent();
		// The default result is cancel, so leaving without picking a comic reports
		// RESULT_CANCELED; onChildClick and the bookmark result later replace it with RESULT_OK.
		setResult(RESULT_CANCELED, intent);
		// The trailing space lets InitLibraryThread append the library name directly; this static
		// string must be set before any load thread runs.
		LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";
		// The null check keeps a sort mode already set on this instance; a stored name that is not
		// a LibrarySortMode constant makes valueOf throw, and the catch falls back to the default.
		if (sortMode == null) {
			final String sortModeStr = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
			try {
				sortMode = LibrarySortMode.valueOf(sortModeStr);
			} catch (final Exception e) {
				sortMode = LibrarySortMode.DEFAULT;
			}
		}
		final boolean showAlphaQuickAccess = prefs.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
		// The layout with the letter index is only used when the preference is on and groups are
		// sorted by title, because quickAccess is only filled for title sorts.
		if (showAlphaQuickAccess && (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA)) {
			setContentView(R.layout.library);
		} else {
			setContentView(R.layout.library_no_quick_access);
		}

		final String defaultViewThemeStr = prefs.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme defaultViewTheme;
		try {
			// Any stored name that is not a constant falls back to the default theme; only the
			// colorful theme changes the action bar here.
			defaultViewTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultViewThemeStr);
		} catch (final Exception e) {
			defaultViewTheme = DefaultViewTheme.DEFAULT;
		}
		if (defaultViewTheme == DefaultViewTheme.COLORFUL) {
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_library)));
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
		initBackKeyAction();

		// Reset before reading extras: -1 means no menu item is to be triggered automatically, and
		// onActivityResult treats any other value as a request to close on cancel.
		this.autoAddLibraryType = -1;

		final String[] from = { TITLE_COLUMN };
		final int[] to = { android.R.id.text1 };
		// The adapter starts without a cursor; the query filter supplies a new MatrixCursor on
		// each search change through changeCursor.
		suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		String startingPath = null;
		String startingProvider = null;
		final Bundle extra = intent.getExtras();
		// Missing extras keep the -1 defaults, so no comic is revealed after loading and no
		// library is added automatically.
		if (extra != null) {
			comicId = extra.getLong(COMIC_ID_KEY, -1);
			collectionId = extra.getLong(COLLECTION_ID_KEY, -1);
			autoAddLibraryType = extra.getInt("triggerLibraryType", -1);
			startingPath = extra.getString("triggerLibraryPath");
			startingProvider = extra.getString("triggerLibraryProvider");
		}
		// Called for its side effect: it creates the helper if needed and opens it before any
		// query.
		getDbHelper();
		initListener();
		// Three start paths: with both a path and a provider name, LibraryList is opened to add
		// that location; with a menu id, the same code as a menu tap runs; otherwise the library
		// is loaded. In the first two paths nothing is loaded here, and onActivityResult loads the
		// list once the child activity returns.
		if (startingPath != null && startingProvider != null) {
			final Intent addIntent = new Intent(this, LibraryList.class);
			addIntent.putExtra("triggerLibraryPath", startingPath);
			addIntent.putExtra("triggerLibraryProvider", startingProvider);
			startActivityForResult(addIntent, REQUEST_ADD_LIBRARY);
		} else if (autoAddLibraryType != -1) {
			onOptionsItemSelected(autoAddLibraryType);
		} else {
			initLibrary();
		}
	}

	/**
	 * Initialise the back key action.
	 */
	public void initBackKeyAction() {
		// Turns the stored back key preference into an Action instance; this runs from onCreate
		// and again after the options screen returns so a changed preference takes effect.
		final SharedPreferences prefs = Preference.getPreference(LibraryDialog.this);
		final String backKeyActionStr = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY, LibraryBackKeyAction.DEFAULT.name());
		if (backKeyActionStr != null) {
			final LibraryBackKeyAction actionType = LibraryBackKeyAction.valueOf(backKeyActionStr);
			switch (actionType) {
			case NO:
				backKeyAction = new NoActionAction();
				break;
			case DEFAULT_BACK:
				backKeyAction = new DefaultBackKeyAction(this);
				break;
			case DISPLAY_OPTION:
				backKeyAction = new DisplayOptionAction(this);
				break;
			case QUIT:
				backKeyAction = new QuitAction(this);
				break;
			case SOFT_QUIT:
				backKeyAction = new SoftQuitAction(this);
				break;
			case SET_DEFAULT_VIEW:
				backKeyAction = new SetHomeViewAction(this);
				break;
			// A null action makes onBackPressed fall back to defaultBack.
			default:
				backKeyAction = null;
				break;
			}
		}
	}

	private void initListener() {
		// Only long clicks are registered here; plain child clicks arrive through the onChildClick
		// override.
		final ExpandableListView list = getExpandableListView();
		list.setOnItemLongClickListener(this);
	}

	/**
	 * Start a quick scroll on the library.
	 * 
	 * @param view
	 */
	public void quickScroll(final View view) {
		// Called by letter views in the quick access layout, whose tag holds the letter.
		// quickAccess maps that uppercase letter to the index of the first group starting with it,
		// and a letter with no group does nothing. For example, with groups "alpha", "Beta",
		// "bravo", tapping B selects position 1.
		final ExpandableListView list = getExpandableListView();
		final String key = (String) view.getTag();
		final Integer position = quickAccess.get(key);
		if (position != null) {
			list.setSelectionFromTop(position, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The id is an ExpandableListView packed position, so its type tells whether a comic row
		// or a group header was pressed, and the decoded indices point into filteredGroups, the
		// list the current adapter shows.
		final int cellType = ExpandableListView.getPackedPositionType(id);
		if (cellType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final int groupPos = ExpandableListView.getPackedPositionGroup(id);
			final int childPos = ExpandableListView.getPackedPositionChild(id);
			final ComicItem comic = filteredGroups.get(groupPos).getComic(childPos);
			final Bundle args = new Bundle();
			args.putLong(LibraryDialog.COMIC_ID_KEY, comic.getComicId());
			// The comic action dialog is built in onCreateDialog from the comic id passed here.
			CoreHelper.showDialog(this, DIALOG_COMIC_ACTION_OPTION, args);
		} else if (cellType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			final int groupPos = ExpandableListView.getPackedPositionGroup(id);
			final ComicGroup group = filteredGroups.get(groupPos);
			final Bundle args = new Bundle();
			// A grouped entry can span several collections, so all of its collection ids are
			// passed and the group actions apply to each of them.
			final long[] collectionIds = CoreHelper.convertToArray(group.getCollectionIds());
			args.putLongArray(COLLECTION_ID_KEY, collectionIds);
			CoreHelper.showDialog(this, DIALOG_COLLECTION_ACTION_OPTION, args);
		}
		// Returning true consumes the long press so no click is delivered for the same touch.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		// Reopens the database helper, which defaultBack and onChildClick close and null out, and
		// reloads only when nothing was loaded before.
		getDbHelper();
		if (comicGroups == null || comicGroups.isEmpty()) {
			initLibrary();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initLibrary() {
		// The compare-and-set lets only one load start; InitLibraryThread clears the flag in its
		// finally block, and calls made while a load runs are ignored.
		if (refreshThreadRunning.compareAndSet(false, true)) {
			final SharedPreferences prefs = Preference.getPreference(LibraryDialog.this);
			final float coverSize = prefs.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSizeEnum;
			try {
				// A stored size that LibraryCoverSize.get rejects falls back to the default size;
				// the chosen divisor travels to the loader in the dialog arguments.
				coverSizeEnum = LibraryCoverSize.get(coverSize);
			} catch (final Exception e1) {
				coverSizeEnum = LibraryCoverSize.DEFAULT;
			}
			final Bundle args = new Bundle();
			args.putFloat(COVER_SIZE, coverSizeEnum.getSize());
			// Showing the dialog runs onPrepareDialog, which creates and starts InitLibraryThread
			// without the empty-library check.
			CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, args);
		}
	}

	private void sortGroups(final List<ComicGroup> groups) {
		// Sorts the group list in place and then the comics inside each group with the comparator
		// that matches sortMode; a null list is ignored and an unknown mode leaves the order
		// unchanged.
		if (groups != null) {
			switch (sortMode) {
			case ALPHA:
				Collections.sort(groups, GROUP_TITLE_COMPARATOR);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_TITLE_COMPARATOR);
				}
				break;
			case INVERT_ALPHA:
				Collections.sort(groups, GROUP_TITLE_COMPARATOR_INVERTED);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_TITLE_COMPARATOR_INVERTED);
				}
				break;
			case CREATION:
				Collections.sort(groups, GROUP_CREATION_DATE_COMPARATOR);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_DATE_COMPARATOR);
				}
				break;
			case INVERT_CREATION:
				Collections.sort(groups, GROUP_CREATION_DATE_COMPARATOR_INVERTED);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_DATE_COMPARATOR_INVERTED);
				}
				break;
			// The refreshed modes order groups by the creation date of their comics, while the
			// comics inside use the same item date comparator as the creation modes.
			case REFRESHED:
				Collections.sort(groups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_DATE_COMPARATOR);
				}
				break;
			case INVERT_REFRESHED:
				Collections.sort(groups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_DATE_COMPARATOR_INVERTED);
				}
				break;
			case READ:
				Collections.sort(groups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_READ_DATE_COMPARATOR);
				}
				break;
			case INVERT_READ:
				Collections.sort(groups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED);
				for (final ComicGroup group : groups) {
					group.sort(ITEM_READ_DATE_COMPARATOR_INVERTED);
				}
				break;
			default:
				break;
			}
		}
	}

	private List<ComicGroup> filterGroup(final List<ComicGroup> groups) {
		// Keeps groups by their already-read state. ALL returns the same list object rather than a
		// copy, so sorting the result also reorders that list; the other modes build a new list
		// and give an empty one for null input.
		List<ComicGroup> ret;
		switch (filterMode) {
		case ALL:
			ret = groups;
			break;
		case ONLY_NOT_READ:
			if (groups != null) {
				ret = new ArrayList<>();
				for (final ComicGroup group : groups) {
					if (!group.isAlreadyRead()) {
						ret.add(group);
					}
				}
			} else {
				ret = new ArrayList<>();
			}
			break;
		case ONLY_READ:
			if (groups != null) {
				ret = new ArrayList<>();
				for (final ComicGroup group : groups) {
					if (group.isAlreadyRead()) {
						ret.add(group);
					}
				}
			} else {
				ret = new ArrayList<>();
			}
			break;
		default:
			ret = new ArrayList<>();
			break;
		}
		return ret;
	}

	private void sortComics(final ComicGroup group) {
		// Orders only the comics inside one group, using the same item comparator per mode as
		// sortGroups.
		switch (sortMode) {
		case ALPHA:
			group.sort(ITEM_TITLE_COMPARATOR);
			break;
		case INVERT_ALPHA:
			group.sort(ITEM_TITLE_COMPARATOR_INVERTED);
			break;
		case CREATION:
			group.sort(ITEM_DATE_COMPARATOR);
			break;
		case INVERT_CREATION:
			group.sort(ITEM_DATE_COMPARATOR_INVERTED);
			break;
		case REFRESHED:
			group.sort(ITEM_DATE_COMPARATOR);
			break;
		case INVERT_REFRESHED:
			group.sort(ITEM_DATE_COMPARATOR_INVERTED);
			break;
		case READ:
			group.sort(ITEM_READ_DATE_COMPARATOR);
			break;
		case INVERT_READ:
			group.sort(ITEM_READ_DATE_COMPARATOR_INVERTED);
			break;
		default:
			break;
		}
	}

	private List<Comic> filterComics(final List<Comic> comics) {
		// Applies the read filter to single comics while groups are built, so a group only holds
		// the comics that passed the filter at load time; changing the filter later through
		// filterGroup only drops whole groups.
		List<Comic> ret;
		switch (filterMode) {
		case ALL:
			ret = comics;
			break;
		case ONLY_NOT_READ:
			if (comics != null) {
				ret = new ArrayList<Comic>();
				for (final Comic comic : comics) {
					if (!comic.isAlreadyRead()) {
						ret.add(comic);
					}
				}
			} else {
				ret = new ArrayList<Comic>();
			}
			break;
		case ONLY_READ:
			if (comics != null) {
				ret = new ArrayList<Comic>();
				for (final Comic comic : comics) {
					if (comic.isAlreadyRead()) {
						ret.add(comic);
					}
				}
			} else {
				ret = new ArrayList<Comic>();
			}
			break;
		default:
			ret = new ArrayList<Comic>();
			break;
		}
		return ret;
	}

	private void clean() {
		// Without the cache each group is cleaned and the list dropped. With the cache,
		// comicGroups is the same list the cache holds, so it is kept for the next load.
		if (comicGroups != null) {
			if (!LibraryCacheHelper.isUseCache()) {
				for (final ComicGroup group : comicGroups) {
					group.clean();
				}
				comicGroups = new ArrayList<>();
			}
			filteredGroups = new ArrayList<>();
			// The filtered list and letter map are reset only when groups were loaded; the adapter
			// is closed and detached in every case.
			quickAccess.clear();
		}
		final ExpandableListAdapter oldAdapter = getExpandableListAdapter();
		closeAdapter(oldAdapter);
		setListAdapter(null);
	}

	private void generateQuickAccessMap(final List<ComicGroup> groups) {
		// Records the index of the first group for each uppercase initial and keeps earlier
		// entries, so callers clear the map first when rebuilding. The counter advances for every
		// group, including those with empty or null titles, so stored indices match list
		// positions; for "abc", "", "Bcd" the map becomes A to 0 and B to 2.
		if (groups != null) {
			int i = 0;
			for (final ComicGroup group : groups) {
				final String initial = group.getTitle();
				if (initial != null && initial.length() > 0) {
					final String letter = initial.substring(0, 1).toUpperCase();
					Integer index = quickAccess.get(letter);
					if (index == null) {
						quickAccess.put(letter, i);
					}
				}
				i++;
			}
		}
	}

	private void grayedOutInvalidQuickAccess() {
		// Disables letter views with no matching group and never enables any; callers inflate a
		// fresh layout before it runs, so every letter starts enabled.
		final LinearLayout quickAccessView = (LinearLayout) findViewById(R.id.library_indexed);
		if (quickAccessView != null) {
			final int childCount = quickAccessView.getChildCount();
			for (int current = 0; current < childCount; current++) {
				final View child = quickAccessView.getChildAt(current);
				if (child != null) {
					// Each child's tag must be the letter string used as a quickAccess key; a view
					// without a tag finds no entry and is disabled.
					final String text = (String) child.getTag();
					final Integer index = quickAccess.get(text);
					if (index == null) {
						child.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Request codes for onActivityResult: adding or managing libraries, the options screen, and
	 * the bookmark screen.
	 */
	private static final int REQUEST_ADD_LIBRARY = 0;
	private static final int REQUEST_OPTION = 1;
	private static final int REQUEST_BOOKMARK = 2;

	/**
	 * Each comparator takes a flag that gives the reversed order; every *_INVERTED field passes
	 * true.
	 */
	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR = new ComicGroupComicCreationDateComparator(false);

	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupComicCreationDateComparator(true);

	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_READ_DATE_COMPARATOR = new ComicGroupComicReadDateComparator(false);

	private static final Comparator<ComicGroup> GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED = new ComicGroupComicReadDateComparator(true);

	/**
	 * Ids for managed dialogs. The two progress ids share one loader and differ only in whether an
	 * empty result opens the library list.
	 */
	public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
	public static final int DIALOG_PROGRESS_NO_CHECK = 2;
	public static final int DIALOG_COLLECTION_ACTION_OPTION = 3;
	public static final int DIALOG_COMIC_ACTION_OPTION = 4;
	public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 5;
	public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 6;
	public static final int DIALOG_REFRESH_ALL_PROGRESS = 7;

	/**
	 * Uppercase first letter to the first matching index in filteredGroups; filled only when the
	 * quick access layout is in use, so a non-empty map also tells the remove and delete actions
	 * to rebuild it.
	 */
	private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

	/**
	 * Every group loaded from the database or the cache; search and filter changes start again
	 * from this list.
	 */
	private List<ComicGroup> comicGroups;

	/**
	 * The groups the current adapter shows; click positions and quickAccess indices refer to this
	 * list, so it must be replaced together with the adapter.
	 */
	private List<ComicGroup> filteredGroups;

	/**
	 * Last normalized search text: null until the search box first changes, then the empty string
	 * once it is cleared.
	 */
	private String currentQuery;
	private static List<ComicGroup> filteredGroupsCache;
	private static List<ComicGroup> comicGroupsCache;

	private final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR = new ComicGroupCreationDateComparator(false);

	private final Comparator<ComicGroup> GROUP_CREATION_DATE_COMPARATOR_INVERTED = new ComicGroupCreationDateComparator(true);

	private final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR = new ComicGroupTitleComparator(false);

	private final Comparator<ComicGroup> GROUP_TITLE_COMPARATOR_INVERTED = new ComicGroupTitleComparator(true);

	private final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);

	private final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);

	private final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR = new ComicItemReadDateComparator(false);

	private final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR_INVERTED = new ComicItemReadDateComparator(true);

	private final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);

	private final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);

	/**
	 * Static so the loader thread can read it; set in onCreate with a trailing space before the
	 * library name.
	 */
	private static String LOADING_ITEM_MSG;

	private LibraryDBHelper dbHelper;

	/**
	 * getDbHelper is called from the UI thread and from worker threads, so creating the shared
	 * helper is done under this lock.
	 */
	private final Object dbHelperLock = new Object();

	/**
	 * True while a library load is pending or running; set by initLibrary and cleared when
	 * InitLibraryThread ends.
	 */
	private final AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);

	/**
	 * Read from preferences in onCreate and by the loader; the sort dialog does not change it, so
	 * later searches and filter changes sort by this value.
	 */
	private LibrarySortMode sortMode = null;

	/**
	 * Null until the first load reads it from preferences; the filter dialog sets it afterwards.
	 */
	private LibraryFilterMode filterMode = null;

	/**
	 * Comic and collection to expand and select after loading; both must be set, and the loader
	 * resets them to -1 once the comic is selected.
	 */
	private long comicId = -1;

	private long collectionId = -1;

	/**
	 * Menu id given by the starting intent; when it is not -1, a cancelled child activity closes
	 * this one.
	 */
	private int autoAddLibraryType = -1;

	private static final int EXIT_WARN_DURATION = 3000;

	/**
	 * Starting 3000 ms in the past makes the first softQuit call show the warning, because the
	 * elapsed time is already at least EXIT_WARN_DURATION.
	 */
	private long lastBackTimestamp = System.currentTimeMillis() - EXIT_WARN_DURATION;

	/**
	 * Created on first use and reused so repeated presses show one toast.
	 */
	private Toast closeMessageToast = null;

	/**
	 * While the search view is expanded, back collapses it through the normal handling instead of
	 * running backKeyAction.
	 */
	private boolean searchViewExpanded;

	private SimpleCursorAdapter suggestionAdapter;

	private Action backKeyAction = null;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.library_menu, menu);
		final MenuItem searchItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(final MenuItem item) {
				searchViewExpanded = true;
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(final MenuItem item) {
				// Collapsing the search view clears the query with submit set, which fires
				// onQueryTextChange and restores the list filtered by read state only.
				if (currentQuery != null && item.getItemId() == R.id.search) {
					searchView.setQuery("", true);
					searchView.clearFocus();
				}
				searchViewExpanded = false;
				return true;
			}
		});
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionClick(final int position) {
				// Column 1 of the suggestion cursor is the title; returning true marks the click
				// as handled after the query text has been set and the keyboard focus removed.
				final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
				final String suggestion = cursor.getString(1);
				searchView.setQuery(suggestion, false);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onSuggestionSelect(final int position) {
				// Returning false leaves the default handling of suggestion selection to
				// SearchView.
				return false;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String newText) {
				// On the first call with empty text there is nothing to undo, so the rebuild is
				// skipped. Once any query has been stored (an empty string included), every change
				// is handled. That includes clearing the box, which brings back the list filtered
				// by read state because an empty query returns the groups unchanged.
				if (currentQuery != null || newText.length() != 0) {
					final String query = CoreHelper.normalize(newText);
					List<ComicGroup> groups;
					// a longer query only narrows the current result
					if (currentQuery != null && query.startsWith(currentQuery) && !query.equals(currentQuery)) {
						groups = filterComics(filteredGroups, query);
					} else {
						// A query that is not a strict extension of the last one restarts from the
						// read-filtered full list; typing "bat" after "ba" narrows the current
						// result, while "ba" after "bat" or "cat" after "bat" starts over.
						groups = filterComics(filterGroup(comicGroups), query);
					}
					currentQuery = query;
					// The new list is sorted by sortMode before updateListAdapter rebuilds the
					// layout and adapter around it.
					sortGroups(groups);
					filteredGroups = groups;
					updateListAdapter();
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				// Returning false leaves submit handling to SearchView; filtering already happened
				// as the text changed.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The Ubooquity entry is shown only when that provider is activated, and the Drive entry
		// only when the service is available on the device.
		menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
		menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean onOptionsItemSelected(int menuId) {
		// Shared by the menu, the automatic trigger in onCreate and displayOption, so it takes a
		// plain menu id.
		switch (menuId) {
		case R.id.add_library_ubooquity:
		case R.id.add_library_file:
		case R.id.add_library_webdav:
		case R.id.add_library_opds:
		case R.id.add_library_sftp:
		case R.id.add_library_ftp:
		case R.id.add_library_samba:
		case R.id.add_library_dropbox:
		case R.id.add_library_drive:
		case R.id.add_library_skydrive:
		case R.id.add_library_mega:
		case R.id.add_library_upnp:
			// Every add-library entry opens LibraryList with the tapped id as triggerMenuItem, and
			// the result comes back as REQUEST_ADD_LIBRARY, which reloads the list on RESULT_OK.
			final Intent addIntent = new Intent(this, LibraryList.class);
			addIntent.putExtra("triggerMenuItem", menuId);
			startActivityForResult(addIntent, REQUEST_ADD_LIBRARY);
			return true;
		case R.id.manage_library:
			// Manage opens the same screen without a trigger extra and shares the reload-on-OK
			// result path.
			final Intent manageIntent = new Intent(this, LibraryList.class);
			startActivityForResult(manageIntent, REQUEST_ADD_LIBRARY);
			return true;
		case R.id.refresh_library:
			// Refreshes every library; onPrepareDialog starts RefreshAllHierarchyInDBThread for
			// this dialog.
			CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
			return true;
		case R.id.sort_library:
			// size choice
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final SharedPreferences pref = Preference.getPreference(LibraryDialog.this);
			final float coverSize = pref.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
			LibraryCoverSize coverSizeEnum;
			try {
				coverSizeEnum = LibraryCoverSize.get(coverSize);
			} catch (final Exception e1) {
				coverSizeEnum = LibraryCoverSize.DEFAULT;
			}
			// The shorter screen side divided by the cover size factor gives the cover width, and
			// the height is one and a half times the width; for a 1080 by 1920 display and a
			// factor of 3, covers are 360 by 540.
			final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSizeEnum.getSize());
			final int coverHeight = coverWidth * 3 / 2;
			// end of size choice
			final Builder builder = new AlertDialog.Builder(LibraryDialog.this);
			builder.setItems(R.array.library_sort_options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Positions follow the sort options array: title, title reversed, group
					// creation date and reversed, last comic creation date and reversed, last read
					// date and reversed. Only filteredGroups is reordered here and sortMode stays
					// as it was.
					switch (which) {
					case 0:
						Collections.sort(filteredGroups, GROUP_TITLE_COMPARATOR);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_TITLE_COMPARATOR);
						}
						final SharedPreferences prefs = Preference.getPreference(LibraryDialog.this);
						final boolean showAlphaQuickAccess = prefs.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
						// The letter index appears only for ascending title order with no active
						// search; every other choice uses the layout without it.
						final boolean showQuickAccess = showAlphaQuickAccess && (currentQuery == null || currentQuery.length() == 0);
						if (showQuickAccess) {
							setContentView(R.layout.library);
						} else {
							setContentView(R.layout.library_no_quick_access);
						}
						// setContentView replaces the list view, so fast scroll and the adapter
						// have to be set on the new one.
						final ExpandableListView list = getExpandableListView();
						list.setFastScrollEnabled(showQuickAccess);
						list.setFastScrollAlwaysVisible(showQuickAccess);

						final ExpandableLibraryAdapter adapter = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						if (showQuickAccess) {
							generateQuickAccessMap(filteredGroups);
							grayedOutInvalidQuickAccess();
						} else {
							quickAccess.clear();
						}
						// The old adapter is closed before the new one is attached.
						final ExpandableListAdapter oldAdapter = getExpandableListAdapter();
						closeAdapter(oldAdapter);
						setListAdapter(adapter);
						break;
					case 1:
						Collections.sort(filteredGroups, GROUP_TITLE_COMPARATOR_INVERTED);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_TITLE_COMPARATOR_INVERTED);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterInverted = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter2 = getExpandableListAdapter();
						closeAdapter(oldAdapter2);
						setListAdapter(adapterInverted);
						break;
					case 2:
						Collections.sort(filteredGroups, GROUP_CREATION_DATE_COMPARATOR);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_DATE_COMPARATOR);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterCreationDate = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter3 = getExpandableListAdapter();
						closeAdapter(oldAdapter3);
						setListAdapter(adapterCreationDate);
						break;
					case 3:
						Collections.sort(filteredGroups, GROUP_CREATION_DATE_COMPARATOR_INVERTED);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_DATE_COMPARATOR_INVERTED);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterCreationDateInverted = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter4 = getExpandableListAdapter();
						closeAdapter(oldAdapter4);
						setListAdapter(adapterCreationDateInverted);
						break;
					case 4:
						Collections.sort(filteredGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_DATE_COMPARATOR);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterLastComicCreationDate = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter5 = getExpandableListAdapter();
						closeAdapter(oldAdapter5);
						setListAdapter(adapterLastComicCreationDate);
						break;
					case 5:
						Collections.sort(filteredGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_DATE_COMPARATOR_INVERTED);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterLastComicCreationDateInverted = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter6 = getExpandableListAdapter();
						closeAdapter(oldAdapter6);
						setListAdapter(adapterLastComicCreationDateInverted);
						break;
					case 6:
						Collections.sort(filteredGroups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_READ_DATE_COMPARATOR);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterReadDate = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter7 = getExpandableListAdapter();
						closeAdapter(oldAdapter7);
						setListAdapter(adapterReadDate);
						break;
					case 7:
						Collections.sort(filteredGroups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED);
						for (final ComicGroup group : filteredGroups) {
							group.sort(ITEM_READ_DATE_COMPARATOR_INVERTED);
						}
						setContentView(R.layout.library_no_quick_access);
						getExpandableListView().setFastScrollEnabled(false);

						final ExpandableLibraryAdapter adapterReadDateInverted = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
						final ExpandableListAdapter oldAdapter8 = getExpandableListAdapter();
						closeAdapter(oldAdapter8);
						setListAdapter(adapterReadDateInverted);
						break;
					default:
						break;
					}
				}
			});
			builder.show();
			return true;
		case R.id.filter_library:
			final Builder filterBuilder = new AlertDialog.Builder(LibraryDialog.this);
			// The filter dialog reuses comicGroups and applies the chosen read state.
			filterBuilder.setItems(R.array.library_filter_options, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Positions follow the filter options array: all, not read, read. Filtering
					// always starts from the full group list and keeps the current query.
					switch (which) {
					case 0:
						filterMode = LibraryFilterMode.ALL;
						filteredGroups = filterGroup(comicGroups);
						break;
					case 1:
						filterMode = LibraryFilterMode.ONLY_NOT_READ;
						filteredGroups = filterGroup(comicGroups);
						break;
					case 2:
						filterMode = LibraryFilterMode.ONLY_READ;
						filteredGroups = filterGroup(comicGroups);
						break;
					}
					// The last search text is applied again so the filter change keeps the search.
					if (currentQuery != null) {
						filteredGroups = filterComics(filteredGroups, currentQuery);
					}
					// Sorted by sortMode, not by any order picked in the sort dialog.
					sortGroups(filteredGroups);
					updateListAdapter();
				}
			});
			filterBuilder.show();
			return true;
		case R.id.option_option:
			final Intent optionIntent = new Intent(LibraryDialog.this, OptionPreference.class);
			// A custom result code is set on the calling intent before the options screen opens;
			// onActivityResult handles the return as REQUEST_OPTION.
			setResult(100001, getIntent());
			startActivityForResult(optionIntent, REQUEST_OPTION);
			return true;
		case R.id.quitter:
			quit();
			return true;
		case R.id.home_view:
			switchToDefaultView();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(item.getItemId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		// Managed dialogs are cached per id, so the action dialogs are built with the current
		// arguments, shown here and removed with removeDialog when closed, which lets the next
		// long press build them again. Progress dialogs are only set up here; their worker threads
		// start in onPrepareDialog each time they are shown.
		Dialog ret = null;

		switch (id) {
		case DIALOG_PROGRESS_CHECK_EMPTY:
		case DIALOG_PROGRESS_NO_CHECK:
			final ActivityProgressDialog activityProgressDialog = new ActivityProgressDialog(this);
			ret = activityProgressDialog;
			activityProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			activityProgressDialog.setTitle(R.string.library_menu_add_message);
			activityProgressDialog.setMessage("");
			break;
		case DIALOG_COLLECTION_ACTION_OPTION:
			final long[] actionCollectionIds = args.getLongArray(COLLECTION_ID_KEY);
			if (actionCollectionIds != null && actionCollectionIds.length > 0) {
				// The first collection decides the library, which in turn decides whether the
				// download action is offered.
				final long firstCollectionId = actionCollectionIds[0];
				final Collection firstCollection = getDbHelper().findCollection(firstCollectionId);
				final Library library = getDbHelper().findLibrary(firstCollection.getLibraryId());
				if (library != null) {
					// files can only be deleted if one of the collections is in a writable folder
					boolean isStubLibrary = true;
					// Offers file deletion if any listed collection folder exists and is writable.
					// With ids 5 and 7, a read-only 5 sets true and a writable 7 sets false and
					// stops; ids with no collection leave the value unchanged, so all-missing ids
					// keep it true.
					for (final long collectionId : actionCollectionIds) {
						final Collection collection = dbHelper.findCollection(collectionId);
						if (collection != null) {
							final String folder = collection.getPath();
							final File rootFile = new File(folder);
							if (rootFile.exists() && CoreHelper.canWriteFileInFolder(rootFile)) {
								isStubLibrary = false;
								break;
							} else {
								isStubLibrary = true;
							}
						}
					}
					final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);
					// Marks every listed collection in both the database and the in-memory
					// adapter, then redraws once.
					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_read, new Runnable() {
						@Override
						public void run() {
							final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (final long collectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(collectionId, true);
								adapter.setCollectionAlreadyRead(collectionId, true);
							}
							adapter.notifyDataSetChanged();
						}
					}));
					actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_not_read, new Runnable() {
						@Override
						public void run() {
							final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (final long collectionId : actionCollectionIds) {
								getDbHelper().updateCollectionRead(collectionId, false);
								adapter.setCollectionAlreadyRead(collectionId, false);
							}
							adapter.notifyDataSetChanged();
						}
					}));
					// Refreshes only the first listed collection; a local provider gets the dialog
					// without the download section, others the one with it.
					actionManager.add(new LibraryItemAction(R.string.library_action_refresh, new Runnable() {
						@Override
						public void run() {
							if (actionCollectionIds != null && actionCollectionIds.length > 0) {
								final Bundle args = new Bundle();
								final long collectionId = actionCollectionIds[0];
								final Collection collection = dbHelper.findCollection(collectionId);
								if (collection != null) {
									final long libraryId = collection.getLibraryId();
									final Library library = dbHelper.findLibrary(libraryId);
									if (library != null) {
										args.putLong(LIBRARY_ID_KEY, libraryId);
										args.putLong(COLLECTION_ID_KEY, collectionId);
										final Provider provider = ProviderFactory.getProvider(library.getProviderType());
										if (provider.isLocal()) {
											CoreHelper.showDialog(LibraryDialog.this, DIALOG_REFRESH_LOCAL_PROGRESS, args);
										} else {
											CoreHelper.showDialog(LibraryDialog.this, DIALOG_REFRESH_ONLINE_PROGRESS, args);
										}
									}
								}
							}
						}
					}));
					// Downloading is offered only for libraries whose provider is not FILE.
					if (library.getProviderType() != Provider.Type.FILE) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {

							@Override
							public void run() {
								final ExpandableListView listView = getExpandableListView();
								getDbHelper().downloadCollection(LibraryDialog.this, actionCollectionIds, listView);
							}
						}));
					}
					// Removes the collections from the database and the adapter without touching
					// files; the letter map is rebuilt only when the letter index was in use,
					// since an empty map marks a layout without it.
					actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
						@Override
						public void run() {
							final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							for (final long collectionId : actionCollectionIds) {
								getDbHelper().deleteCollection(collectionId);
								adapter.removeCollection(collectionId);
							}
							if (!quickAccess.isEmpty()) {
								quickAccess.clear();
								generateQuickAccessMap(filteredGroups);
								grayedOutInvalidQuickAccess();
							}
							adapter.notifyDataSetChanged();
						}
					}));
					// The delete action needs confirmation. For each collection whose folder
					// exists, it is removed from the adapter only if its files were deleted;
					// otherwise an error toast appears. Its database entry is deleted in every
					// case.
					if (!isStubLibrary) {
						actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
							@Override
							public void run() {
								final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
											for (final long collectionId : actionCollectionIds) {
												final Collection collection = getDbHelper().findCollection(collectionId);
												if (collection != null) {
													final String folderPath = collection.getPath();
													final File folder = new File(folderPath);
													if (folder.exists()) {
														if (getDbHelper().deleteCollectionFiles(collectionId)) {
															adapter.removeCollection(collectionId);
														} else {
															CoreHelper.showErrorToast(getExpandableListView(), "Collection " + collection.getName() + " was not correctly deleted !");
														}
													} else {
														CoreHelper.showErrorToast(getExpandableListView(), "Collection " + collection.getName() + " does not exist");
													}
												}
												getDbHelper().deleteCollection(collectionId);
											}
											if (!quickAccess.isEmpty()) {
												quickAccess.clear();
												generateQuickAccessMap(filteredGroups);
												grayedOutInvalidQuickAccess();
											}
											adapter.notifyDataSetChanged();
										}
									}
								};
								new AlertDialog.Builder(LibraryDialog.this).setMessage(R.string.confirmation).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
							}
						}));
					}
					// Titles appear in the order actions were added, and doAction runs the action
					// at the tapped index; the dialog is removed first so a later long press
					// rebuilds it.
					ret = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
							actionManager.doAction(which);
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							removeDialog(DIALOG_COLLECTION_ACTION_OPTION);
						}
					}).show();
				}
			}
			break;
		case DIALOG_COMIC_ACTION_OPTION:
			final long actionComicId = args.getLong(COMIC_ID_KEY);
			// Nothing is shown when the comic is no longer in the database; ret stays null in that
			// case.
			final Comic actionComic = getDbHelper().findComic(actionComicId);
			if (actionComic != null) {
				final Library library = getDbHelper().findLibrary(actionComic.getLibraryId());
				// Deleting files is offered only for FILE libraries whose comic path exists and is
				// writable; every other provider counts as a stub.
				boolean isStubLibrary = false;
				if (library.getProviderType() == Provider.Type.FILE) {
					final Comic comic = getDbHelper().findComic(actionComicId);
					final String folder = comic.getPath();
					final File rootFile = new File(folder);
					if (rootFile.exists() && CoreHelper.canWriteFileInFolder(rootFile)) {
						isStubLibrary = false;
					} else {
						isStubLibrary = true;
					}
				} else {
					isStubLibrary = true;
				}
				final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);
				// Only the toggle opposite to the comic's current read state is offered.
				if (actionComic.isAlreadyRead()) {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_not_read, new Runnable() {
						@Override
						public void run() {
							final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							getDbHelper().updateComicRead(actionComicId, false);
							adapter.setComicAlreadyRead(actionComic.getCollectionId(), actionComicId, false);
							adapter.notifyDataSetChanged();
						}
					}));
				} else {
					actionManager.add(new LibraryItemAction(R.string.comic_action_mark_read, new Runnable() {
						@Override
						public void run() {
							final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
							getDbHelper().updateComicRead(actionComicId, true);
							adapter.setComicAlreadyRead(actionComic.getCollectionId(), actionComicId, true);
							adapter.notifyDataSetChanged();
						}
					}));
				}
				// Marks as read every comic of the same collection that comes before the chosen
				// one in Comic's natural order. Sorted as c1, c2, c3 with c3 chosen, c1 and c2 are
				// marked and the loop stops at c3; choosing c1 changes nothing and skips the
				// redraw.
				actionManager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, new Runnable() {
					@Override
					public void run() {
						final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
						boolean hasChanged = false;
						final long collectionId = actionComic.getCollectionId();
						final Collection collection = getDbHelper().findCollection(collectionId);
						if (collection != null) {
							final List<Comic> comics = getDbHelper().listOfComic(collection);
							if (comics != null && comics.size() > 0) {
								Collections.sort(comics);
								for (final Comic comic : comics) {
									final long c = comic.getComicId();
									if (comic != null && c != actionComicId) {
										getDbHelper().updateComicRead(c, true);
										adapter.setComicAlreadyRead(comic.getCollectionId(), c, true);
										hasChanged = true;
									} else {
										break;
									}
								}
								if (hasChanged) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}));
				// Bookmarks are offered only when the comic has one; the bookmark screen returns
				// through REQUEST_BOOKMARK, whose result is passed on as this activity's result.
				if (getDbHelper().hasBookmark(actionComicId)) {
					actionManager.add(new LibraryItemAction(R.string.menu_bookmark, new Runnable() {
						@Override
						public void run() {
							final Intent bookmarkIntent = new Intent(LibraryDialog.this, LibraryBookmarkGridDialog.class);
							bookmarkIntent.putExtra(COMIC_ID_KEY, actionComicId);
							startActivityForResult(bookmarkIntent, REQUEST_BOOKMARK);
						}
					}));
				}

				Runnable createAction;
				// The shortcut uses the cover bitmap stored in the database as its icon.
				actionManager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, createAction = new Runnable() {
					@Override
					public void run() {
						final Bitmap icon = getDbHelper().findComicCover(actionComicId);
						CoreHelper.createComicShortcut(getApplicationContext(), actionComic, library.getProviderType(), icon);
					}
				}));
				if (library.getProviderType() != Provider.Type.FILE) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {

						@Override
						public void run() {
							final ExpandableListView listView = getExpandableListView();
							getDbHelper().downloadComic(LibraryDialog.this, actionComicId, listView);
						}
					}));
				}
				// Removes the comic from the database and the adapter; its file is left in place.
				actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
					@Override
					public void run() {
						final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
						getDbHelper().deleteComic(actionComicId);
						adapter.removeComic(actionComic.getCollectionId(), actionComicId);
						adapter.notifyDataSetChanged();
					}
				}));
				// Deletes the comic file after confirmation; the comic leaves the adapter only if
				// the deletion succeeded, and its database entry is deleted in every case.
				if (!isStubLibrary) {
					actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
						@Override
						public void run() {
							final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										final ExpandableLibraryAdapter adapter = (ExpandableLibraryAdapter) getExpandableListView().getExpandableListAdapter();
										final Comic comic = getDbHelper().findComic(actionComicId);
										final String comicPath = comic.getPath();
										File comicFile = new File(comicPath);
										if (comicFile.exists()) {
											if (getDbHelper().deleteComicFiles(actionComicId)) {
												adapter.removeComic(actionComic.getCollectionId(), actionComicId);
											} else {
												CoreHelper.showErrorToast(getExpandableListView(), "Comic " + comic.getName() + " was not correctly deleted !");
											}
										} else {
											CoreHelper.showErrorToast(getExpandableListView(), "Comic " + comic.getName() + " does not exist");
										}
										getDbHelper().deleteComic(actionComicId);
										adapter.notifyDataSetChanged();
									}
								}
							};
							new AlertDialog.Builder(LibraryDialog.this).setMessage(R.string.confirmation).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
						}
					}));
				}
				ret = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						removeDialog(DIALOG_COMIC_ACTION_OPTION);
						actionManager.doAction(which);
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						removeDialog(DIALOG_COMIC_ACTION_OPTION);
					}
				}).show();
			}
			break;
		case DIALOG_REFRESH_LOCAL_PROGRESS:
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			final AlertDialog.Builder builder2 = new Builder(LibraryDialog.this);
			final LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Online refreshes use the layout with the download section; the LibraryProgressDialog
			// created here only sets the initial indeterminate state of that view.
			final View view2 = inflater2.inflate(id == DIALOG_REFRESH_ONLINE_PROGRESS ? R.layout.library_import_progress_with_download : R.layout.library_import_progress, null);
			builder2.setView(view2);
			ret = builder2.create();
			final LibraryProgressDialog progress = new LibraryProgressDialog(this, view2);
			progress.setGlobalIndeterminate(true);
			progress.updateGlobalHeader("");
			progress.setDownloadIndeterminate(true);
			// Touching outside does not close the dialog, so only cancel and its button stop the
			// worker thread.
			ret.setCanceledOnTouchOutside(false);
			ret.setTitle(R.string.library_menu_search_message);
			break;
		case DIALOG_REFRESH_ALL_PROGRESS:
			final List<Library> onlineLibraries = getDbHelper().listOfNetworkLibrary(true);
			final AlertDialog.Builder alertBuilder = new Builder(LibraryDialog.this);
			final LayoutInflater alertInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// The download section is included only when at least one network library is listed.
			final int layoutId = (onlineLibraries != null) && (onlineLibraries.size() > 0) ? R.layout.library_import_progress_with_download : R.layout.library_import_progress;
			final View alertView = alertInflater.inflate(layoutId, null);
			alertBuilder.setView(alertView);
			ret = alertBuilder.create();
			final LibraryProgressDialog alertProgress = new LibraryProgressDialog(this, alertView);
			alertProgress.setGlobalIndeterminate(true);
			alertProgress.updateGlobalHeader("");
			alertProgress.setDownloadIndeterminate(true);
			ret.setCanceledOnTouchOutside(false);
			ret.setTitle(R.string.library_menu_search_message);
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		// Runs on every show of a managed dialog, so each show starts a new worker thread bound to
		// that dialog; the thread removes the dialog itself when it ends.
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case DIALOG_PROGRESS_NO_CHECK:
		case DIALOG_PROGRESS_CHECK_EMPTY:
			// Both progress ids run the same loader; only DIALOG_PROGRESS_CHECK_EMPTY makes it
			// open the library list when nothing loads.
			final boolean checkEmpty = (id == DIALOG_PROGRESS_CHECK_EMPTY);
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			final float coverSize = args.getFloat(COVER_SIZE);
			progressDialog.setIndeterminate(true);
			final InitLibraryThread thread = new InitLibraryThread(checkEmpty, coverSize);
			progressDialog.setTitle(R.string.library_menu_add_message);
			// Cancelling interrupts the loader, which checks the flag after each collection and
			// then shows what it has so far.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					thread.interrupt();
				}
			});
			thread.setDialog(progressDialog);
			thread.start();
			break;
		case DIALOG_REFRESH_LOCAL_PROGRESS:
		case DIALOG_REFRESH_ONLINE_PROGRESS:
			final long libraryId = args.getLong(LIBRARY_ID_KEY);
			final long collectionId = args.getLong(COLLECTION_ID_KEY);
			final Library library = getDbHelper().findLibrary(libraryId);
			// Refreshes one collection of a known library outside a transaction and removes
			// entries older than this refresh.
			final InsertComicsHierarchyInDBThread thread3 = new InsertComicsHierarchyInDBThread(false, true, library.getProviderType().name(), library.getPath(), libraryId, collectionId, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					thread3.interrupt();
					removeDialog(id);
				}

			});
			// The cancel button comes from the inflated progress layout and does the same as
			// cancelling the dialog.
			final Button button2 = (Button) dialog.findViewById(R.id.fdButtonCancel);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					thread3.interrupt();
					removeDialog(id);
				}
			});
			final LibraryProgressDialog progress2 = new LibraryProgressDialog(this, dialog);
			thread3.setProgressBar(dialog, progress2);
			thread3.start();
			break;
		case DIALOG_REFRESH_ALL_PROGRESS:
			final RefreshAllHierarchyInDBThread thread4 = new RefreshAllHierarchyInDBThread(false, true, id);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					thread4.interrupt();
					removeDialog(id);
				}

			});
			final Button button3 = (Button) dialog.findViewById(R.id.fdButtonCancel);
			button3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					thread4.interrupt();
					removeDialog(id);
				}
			});
			final LibraryProgressDialog progress3 = new LibraryProgressDialog(this, dialog);
			thread4.setProgressBar(dialog, progress3);
			thread4.start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case REQUEST_ADD_LIBRARY:
				getDbHelper();
				// After libraries were added or managed, the old groups and adapter are dropped
				// and a new load starts.
				clean();
				initLibrary();
				break;
			case REQUEST_OPTION:
				final SharedPreferences prefs = Preference.getPreference(this);
				initBackKeyAction();
				final String defaultDisplay = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
				LibraryDisplay defaultDisplayEnum;
				try {
					defaultDisplayEnum = LibraryDisplay.valueOf(defaultDisplay);
				} catch (final Exception e) {
					defaultDisplayEnum = LibraryDisplay.DEFAULT;
				}
				// When the preferred library display is no longer the list, this activity closes
				// with a custom result code.
				if (defaultDisplayEnum != LibraryDisplay.LIST) {
					setResult(100002);
					defaultBack();
				}
				break;
			case REQUEST_BOOKMARK:
				// The bookmark screen's result data is passed on unchanged.
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		} else if (resultCode == RESULT_CANCELED && autoAddLibraryType != -1) {
			defaultBack();
		} else if (comicGroups == null || comicGroups.isEmpty()) {
			getDbHelper();
			final List<Library> libList = dbHelper.listOfLibrary(true);
			if (libList == null || libList.isEmpty()) {
				defaultBack();
			} else {
				initLibrary();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long childId) {
		// groupPosition and childPosition index filteredGroups, which backs the current adapter.
		final ComicItem comic = filteredGroups.get(groupPosition).getComic(childPosition);
		final SharedPreferences pref = Preference.getPreference(LibraryDialog.this);
		final String autoLoadPropertyValue = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD, LibraryAutoLoad.DEFAULT.name());
		LibraryAutoLoad autoLoadProperty;
		try {
			autoLoadProperty = LibraryAutoLoad.valueOf(autoLoadPropertyValue);
		} catch (final Exception e) {
			autoLoadProperty = LibraryAutoLoad.DEFAULT;
		}
		final LibraryAutoLoad viewAutoLoadProperty = autoLoadProperty;
		final String comicPathFinal = comic.getPath();
		final Provider provider = ProviderFactory.getProvider(comic.getProviderType());
		// Finds the comic's file on a worker thread with a progress loop, then returns its path to
		// the caller and finishes.
		new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(this, false) {

			private String compressedArchivePathInternal = null;

			@Override
			protected ProviderEntry doInBackground(final Void... params) {
				provider.init(LibraryDialog.this, comic.getProviderExtra(), pref);
				final String compressedArchivePath = comic.getPageToLoad();
				String comicPath;
				String compressedArchivePathFinal;
				// With autoload off the comic opens at its first page and no inner path is passed
				// on.
				if (viewAutoLoadProperty == LibraryAutoLoad.NOTHING) {
					comicPath = comic.getFirstPage();
					compressedArchivePathFinal = null;
				} else {
					if (compressedArchivePath == null) {
						comicPath = comicPathFinal;
						compressedArchivePathFinal = compressedArchivePath;
					} else if (provider.isHierarchical()) {
						if (compressedArchivePath.startsWith(comicPathFinal)) {
							comicPath = compressedArchivePath;
							compressedArchivePathFinal = null;
						} else {
							comicPath = comicPathFinal;
							compressedArchivePathFinal = compressedArchivePath;
						}

					} else {
						// For other providers, a comic path that is a file keeps the page as the
						// inner path; otherwise the page path itself is opened.
						final ProviderEntry compressedFile = provider.getFile(comicPathFinal, v);
						if (compressedFile != null && compressedFile.isFile()) {
							comicPath = comicPathFinal;
							compressedArchivePathFinal = compressedArchivePath;
						} else {
							comicPath = compressedArchivePath;
							compressedArchivePathFinal = null;
						}
					}
					// For epub files the stored page is two space-separated integers saved as the
					// book index and position; "3 1200" stores 3 and 1200, and anything that fails
					// to parse is logged and ignored.
					if (comicPathFinal.toLowerCase().endsWith(".epub") || comic.getTitle().toLowerCase().endsWith(".epub")) {
						final String bookParameters = comic.getPageToLoad();
						if (bookParameters != null) {
							final String[] bookTokens = bookParameters.split(" ");
							if (bookTokens.length == 2) {
								try {
									final int index = Integer.parseInt(bookTokens[0]);
									final int position = Integer.parseInt(bookTokens[1]);
									final SharedPreferences.Editor editor = pref.edit();
									editor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, index);
									editor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, position);
									editor.apply();
								} catch (final Exception e) {
									LOG.error("Error while saving book paramters", e);
								}
							}
						}
					}
				}
				compressedArchivePathInternal = compressedArchivePathFinal;
				ProviderEntry ret = null;
				// Hierarchical providers and disabled autoload look up the chosen path directly.
				// Other providers check the comic path first and return it when it is not a
				// folder; a null lookup makes the result null.
				if (provider.isHierarchical() || viewAutoLoadProperty == LibraryAutoLoad.NOTHING) {
					ret = provider.getFile(comicPath, null);
				} else {
					final ProviderEntry test = provider.getFile(comicPathFinal, null);
					if (test != null) {
						if (test.isFolder()) {
							ret = provider.getFile(comicPath, null);
						} else {
							ret = test;
						}
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(final ProviderEntry result) {
				super.onPostExecute(result);
				if (result == null) {
					final String notFoundMsg = getString(R.string.library_file_not_found_message);
					CoreHelper.showErrorToast(v, notFoundMsg);
				} else {
					final Intent intent = getIntent();
					if (compressedArchivePathInternal != null) {
						intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePathInternal);
					}
					intent.putExtra("RESULT_PATH", result.getPath());
					intent.putExtra("DIALOG_PROVIDER", comic.getProviderType().name());
					// The provider writes its own settings into the result intent before it is
					// returned.
					provider.saveProperties(pref, intent);
					final ExpandableListAdapter oldAdapter = getExpandableListAdapter();
					closeAdapter(oldAdapter);
					if (dbHelper != null) {
						try {
							dbHelper.close();
						} catch (final Throwable e) {
							LOG.error("Error while closing db.", e);
						}
						dbHelper = null;
					}
					ChallengerViewer.cleanAutoloadProperties(pref);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}.executeInUIThread();
		return true;
	}

	/**
	 * Creates the shared helper once and calls open on every call, which is why lifecycle methods
	 * call it without using the result.
	 */
	private LibraryDBHelper getDbHelper() {
		synchronized (dbHelperLock) {
			LibraryDBHelper ret = dbHelper;
			if (ret == null) {
				ret = LibraryDBHelper.getInstance();
				dbHelper = ret;
			}
			ret.open();
			return ret;
		}
	}

	/**
	 * Accepts null and assumes any adapter set on this list is an ExpandableLibraryAdapter.
	 */
	private void closeAdapter(final ExpandableListAdapter oldAdapter) {
		final ExpandableLibraryAdapter libraryAdapter = (ExpandableLibraryAdapter) oldAdapter;
		if (libraryAdapter != null) {
			libraryAdapter.close();
		}
	}

	/**
	 * Loads the library groups off the UI thread and posts progress and the final adapter back
	 * through runOnUiThread; setDialog must be called before start because d is used for progress
	 * and dialog removal.
	 */
	private final class InitLibraryThread extends CustomThread {

		private final boolean checkEmpty;
		private final float coverSize;
		private ProgressDialog d;

		private InitLibraryThread(final boolean checkEmpty, final float coverSize) {
			this.checkEmpty = checkEmpty;
			this.coverSize = coverSize;
		}

		@Override
		public void run() {
			try {
				final ExpandableListView listView = getExpandableListView();
				List<ComicGroup> groups = new ArrayList<>();
				boolean isCanceled = false;
				final SharedPreferences prefs = Preference.getPreference(LibraryDialog.this);
				final String defaultCollectionGroupingStr = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, LibraryCollectionGrouping.DEFAULT.name());
				LibraryCollectionGrouping grouping;
				try {
					grouping = LibraryCollectionGrouping.valueOf(defaultCollectionGroupingStr);
				} catch (final Exception e) {
					grouping = LibraryCollectionGrouping.DEFAULT;
				}
				// Read-filter and sort mode are read once per instance from preferences; invalid
				// stored names fall back to their defaults.
				if (filterMode == null) {
					final String filterModeStr = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, LibraryFilterMode.DEFAULT.name());
					try {
						filterMode = LibraryFilterMode.valueOf(filterModeStr);
					} catch (final Exception e) {
						filterMode = LibraryFilterMode.DEFAULT;
					}
				}
				if (sortMode == null) {
					final String sortModeStr = prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
					try {
						sortMode = LibrarySortMode.valueOf(sortModeStr);
					} catch (final Exception e) {
						sortMode = LibrarySortMode.DEFAULT;
					}
				}
				// The database is read when the cache is off or empty; otherwise the cached groups
				// become comicGroups directly.
				if (!LibraryCacheHelper.isUseCache() || LibraryCacheHelper.getComicGroupsCache() == null) {
					final List<Library> libraries = getDbHelper().listOfLibrary(true);
					for (final Library library : libraries) {
						final Provider.Type providerType = library.getProviderType();
						final String providerExtra = library.getProviderExtra();
						List<Collection> collections = getDbHelper().listOfCollection(library);
						// Collections are merged according to the grouping preference before
						// groups are built, so one group can hold several collection ids.
						collections = LibraryProviderHelper.groupingCollection(grouping, library, collections);
						final int collectionNb = collections.size();
						// The progress bar restarts for each library with the number of its
						// collections as maximum.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								d.setIndeterminate(false);
								d.setProgress(0);
								d.setMax(collectionNb);
							}
						});
						final String currentLibraryName = library.getName();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								d.setMessage(LOADING_ITEM_MSG + currentLibraryName);
							}
						});
						for (final Collection collection : collections) {
							final List<Comic> comicsList = getDbHelper().listOfComic(collection);
							final int comicNb = comicsList.size();
							final Date refreshDate = collection.getCreationDate();
							final List<Long> collectionIds = collection.getCollectionIds();
							// The count given to the group is the unfiltered number of comics,
							// while only comics passing the read filter are added below.
							final ComicGroup group = new ComicGroup(collectionIds, collection.getName(), comicNb, refreshDate);
							groups.add(group);
							final List<Comic> filteredComics = filterComics(comicsList);
							for (final Comic comic : filteredComics) {
								final long comicId = comic.getComicId();
								final int currentPageIndex = comic.getCurrentPageIndex();
								final int pageCount = comic.getPageCount();
								final Date creationDate = comic.getCreationDate();
								String file = comic.getCurrentPage();
								final String firstPage = comic.getFirstPage();
								final Date readDate = comic.getLastReadDate();
								if (file == null) {
									file = firstPage;
								}
								// With prefix grouping, a grouped entry spanning several
								// collections titles each comic with its own collection name;
								// collections "Vol A" and "Vol B" grouped, comic "ch1" from "Vol
								// B", gives "Vol B - ch1". In every other case the title is just
								// the comic name.
								String comicTitle = collection.getName();
								if (collection.isGroupedCollection()) {
									if (grouping == LibraryCollectionGrouping.YES_WITH_PREFIX) {
										final long collectionId = comic.getCollectionId();
										final Collection c = getDbHelper().findCollection(collectionId);
										if (c != null) {
											comicTitle = c.getName();
										}
									}
								}
								if (collectionIds.size() > 1 && grouping == LibraryCollectionGrouping.YES_WITH_PREFIX) {
									comicTitle += " - " + comic.getName();
								} else {
									comicTitle = comic.getName();
								}
								final boolean hasBookmark = getDbHelper().hasBookmark(comicId);
								group.addComic(new ComicItem(comic.getComicId(), comicTitle, comic.getPath(), file, firstPage, currentPageIndex, pageCount, providerType, providerExtra, creationDate, readDate, comic.isAlreadyRead(), hasBookmark));
							}
							sortComics(group);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									d.incrementProgressBy(1);
								}
							});
							// Interruption is checked after each collection and again after each
							// library, so a cancel keeps the groups built so far.
							if (isInterrupted()) {
								isCanceled = true;
								break;
							}
						}
						if (isInterrupted()) {
							isCanceled = true;
							break;
						}
					}
					// Partial results become comicGroups, but only a complete load is stored in
					// the cache.
					comicGroups = groups;
					if (!isCanceled) {
						LibraryCacheHelper.setComicGroupsCache(groups);
					}
				} else {
					LibraryCacheHelper.clearReadStatus();
					groups = comicGroups = LibraryCacheHelper.getComicGroupsCache();
				}
				final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSize);
				final int coverHeight = coverWidth * 3 / 2;
				filteredGroups = filterGroup(groups);
				sortGroups(filteredGroups);
				final ExpandableLibraryAdapter adapter = new ExpandableLibraryAdapter(LibraryDialog.this, filteredGroups, coverWidth, coverHeight);
				// The letter map is filled only for title sorts; grayedOutInvalidQuickAccess runs
				// later on the UI thread because it touches views.
				if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
					generateQuickAccessMap(filteredGroups);
				} else {
					quickAccess.clear();
				}

				int groupPosition = -1;
				int childPosition = -1;
				// Searches for the comic to reveal and stops at the first group that holds its
				// collection id, even if the comic was filtered out there, leaving both positions
				// at -1.
				if (collectionId != -1 && comicId != -1) {
					final int size = filteredGroups.size();
					for (int i = 0; i < size; i++) {
						final ComicGroup group = filteredGroups.get(i);
						if (group != null && group.getCollectionIds() != null && group.getCollectionIds().contains(collectionId)) {
							final int comicSize = group.getComicCount();
							for (int j = 0; j < comicSize; j++) {
								final ComicItem item = group.getComic(j);
								if (item != null && item.getComicId() == comicId) {
									groupPosition = i;
									childPosition = j;
									break;
								}
							}
							break;
						}
					}
				}
				final int groupPositionFinal = groupPosition;
				final int childPositionFinal = childPosition;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA) {
							grayedOutInvalidQuickAccess();
						}
						final ExpandableListAdapter oldAdapter = getExpandableListAdapter();
						closeAdapter(oldAdapter);
						listView.setAdapter(adapter);
						try {
							if (groupPositionFinal != -1 && childPositionFinal != -1) {
								listView.expandGroup(groupPositionFinal);
								listView.setSelectedChild(groupPositionFinal, childPositionFinal, true);
								// The ids are cleared after selection so later reloads do not jump
								// to this comic again.
								comicId = -1;
								collectionId = -1;
							}
						} catch (final Exception e) {
							LOG.error("Unable to select current comics", e);
						}
					}
				});
				// The dialog is removed through its owner activity; checkEmpty decides which
				// dialog id to remove.
				final Activity ownerActivity = d.getOwnerActivity();
				if (ownerActivity != null) {
					if (checkEmpty) {
						ownerActivity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
					} else {
						ownerActivity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
					}
				}
				// With the empty check, a load that finds no groups opens the library list so one
				// can be added.
				if (checkEmpty) {
					if (groups == null || groups.isEmpty()) {
						final Intent intent = new Intent(LibraryDialog.this, LibraryList.class);
						startActivityForResult(intent, REQUEST_ADD_LIBRARY);
					}
				}
			} finally {
				// Clears the running flag even when loading throws, so initLibrary can start a
				// later load.
				refreshThreadRunning.compareAndSet(true, false);
			}
		}

		private void setDialog(final ProgressDialog dialog) {
			d = dialog;
		}
	}

	private List<ComicGroup> filterComics(final List<ComicGroup> comicGroups, final String newText) {
		// Filters groups whose comparison title contains the lowercased query, so "ba" matches
		// "Batman" and also "Abba". Suggestions are only built for queries longer than one
		// character; exact matches are left out, and the TreeSet sorts titles and drops
		// duplicates. An empty query returns the input list itself, and the suggestion cursor is
		// replaced on every call, empty when there are no suggestions.
		final boolean hasSuggestion = newText != null && newText.length() > 1;
		final String query = newText.toLowerCase();
		final MatrixCursor suggestions = new MatrixCursor(new String[] { BaseColumns._ID, TITLE_COLUMN });
		final Set<String> allSuggestions = new TreeSet<>();
		List<ComicGroup> result = comicGroups;
		if (query != null && query.length() != 0) {
			if (comicGroups != null) {
				result = new ArrayList<>();
				for (final ComicGroup group : comicGroups) {
					final String name = group.getTitleToCompare();
					if (name != null && name.contains(query)) {
						if (hasSuggestion) {
							if (!name.equals(query)) {
								allSuggestions.add(group.getTitle());
							}
						}
						result.add(group);
					}
				}
				if (hasSuggestion) {
					int id = 0;
					for (final String suggestion : allSuggestions) {
						// Suggestion rows get ids counting up from 0 in sorted title order.
						suggestions.addRow(new Object[] { id++, suggestion });
					}
				}
			} else {
				result = new ArrayList<>();
			}
		}
		suggestionAdapter.changeCursor(suggestions);
		return result;
	}

	private void updateListAdapter() {
		// Rebuilds the layout and adapter around filteredGroups, taking the cover size from
		// preferences with the same width and height rule as the sort dialog.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final SharedPreferences prefs = Preference.getPreference(this);
		final float coverSize = prefs.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
		LibraryCoverSize coverSizeEnum;
		try {
			coverSizeEnum = LibraryCoverSize.get(coverSize);
		} catch (final Exception e) {
			coverSizeEnum = LibraryCoverSize.DEFAULT;
		}
		final int coverWidth = (int) (Math.min(display.getWidth(), display.getHeight()) / coverSizeEnum.getSize());
		final int coverHeight = coverWidth * 3 / 2;
		// Comics in each group are sorted again by sortMode, since filtering may have built a new
		// list.
		for (final ComicGroup group : filteredGroups) {
			sortComics(group);
		}
		final boolean showAlphaQuickAccess = prefs.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
		// The letter index needs the preference, a title sort and no active search text.
		final boolean showQuickAccess = showAlphaQuickAccess && (sortMode == LibrarySortMode.ALPHA || sortMode == LibrarySortMode.INVERT_ALPHA)
				&& (currentQuery == null || currentQuery.length() == 0);
		if (showQuickAccess) {
			setContentView(R.layout.library);
		} else {
			setContentView(R.layout.library_no_quick_access);
		}
		final ExpandableListView list = getExpandableListView();
		list.setFastScrollEnabled(showQuickAccess);
		list.setFastScrollAlwaysVisible(showQuickAccess);
		final ExpandableLibraryAdapter adapter = new ExpandableLibraryAdapter(this, filteredGroups, coverWidth, coverHeight);
		if (showQuickAccess) {
			generateQuickAccessMap(filteredGroups);
			grayedOutInvalidQuickAccess();
		} else {
			quickAccess.clear();
		}
		final ExpandableListAdapter oldAdapter = getExpandableListAdapter();
		closeAdapter(oldAdapter);
		setListAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// While searching, back goes to the normal handling so the search view collapses;
		// otherwise the configured action runs, or defaultBack when none is set.
		if (searchViewExpanded) {
			super.onBackPressed();
		} else {
			if (backKeyAction != null) {
				backKeyAction.start();
			} else {
				defaultBack();
			}
		}
	}

	@Override
	public void quit() {
		// A custom result code is set on the calling intent before closing.
		setResult(100003, getIntent());
		defaultBack();
	}

	@Override
	public void softQuit() {
		// Two presses within 3000 ms quit. A press at 10000 ms shows the warning; the next at
		// 12000 ms quits because 2000 is under 3000, but one at 14000 ms only shows the warning
		// again.
		if (System.currentTimeMillis() - lastBackTimestamp < EXIT_WARN_DURATION) {
			quit();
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
		// Opens the options screen through the same path as the menu item.
		onOptionsItemSelected(R.id.option_option);
	}

	@Override
	public void defaultBack() {
		// Closes the adapter and database before finishing; it calls the base back handling
		// directly, so backKeyAction is not run again.
		final ExpandableListAdapter currentAdapter = getExpandableListAdapter();
		closeAdapter(currentAdapter);
		clean();
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (final Throwable e) {
				LOG.error("Error while closing db.", e);
			}
			dbHelper = null;
		}
		super.onBackPressed();
	}

	@Override
	public void switchToDefaultView() {
		// Like quit, but with the result code that asks for the default view.
		setResult(100005, getIntent());
		defaultBack();
	}

	/**
	 * Re-scans every library in the database through its provider, writes libraries, collections
	 * and comics with progress shown in the dialog, removes entries older than this run, then
	 * reloads the list on the UI thread.
	 */
	private final class RefreshAllHierarchyInDBThread extends CustomThread {

		private final int dialogId;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private LibraryProgressDialog progress;
		private Dialog dialog;

		public RefreshAllHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final int dialogId) {
			this.dialogId = dialogId;
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
		}

		/**
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Captured once before any write and passed to getComics and cleanLibrary, so every
			// step of one run uses the same instant.
			final long refreshDate = System.currentTimeMillis();
			final SQLiteDatabase db = getDbHelper().getDatabase();
			// A transaction is used only when requested; the constructor call in onPrepareDialog
			// passes false.
			if (inTransaction) {
				db.beginTransaction();
			}
			try {
				final SharedPreferences prefs = Preference.getPreference(LibraryDialog.this);
				final File imageProcessingCacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryDialog.this, prefs);
				final File coverFolder = new File(imageProcessingCacheFolder, LibraryDialog.COVER_FOLDER);
				CoverGeneration coverGeneration;
				try {
					coverGeneration = CoverGeneration.valueOf(prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name()));
				} catch (final Exception e) {
					coverGeneration = CoverGeneration.DEFAULT;
				}
				final List<Library> libraryList = getDbHelper().listOfLibrary(true);
				for (final Library library : libraryList) {
					if (isInterrupted()) {
						break;
					}
					final Provider.Type type = library.getProviderType();
					final Provider provider = ProviderFactory.getProvider(type);
					final String providerExtra = library.getProviderExtra();
					provider.init(LibraryDialog.this, providerExtra, prefs);
					// The library's refresh time is updated and saved before its collections are
					// listed.
					library.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertLibrary(library);
					final List<Collection> collections = LibraryProviderHelper.getCollections(library, LibraryDialog.this, LibraryDialog.this, progress);
					for (final Collection collection : collections) {
						if (isInterrupted()) {
							break;
						}
						if (collection != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.setTitle(R.string.library_menu_add_message);
								}
							});
							progress.updateGlobalProgress(0, 1);
							progress.setGlobalIndeterminate(false);
							progress.setDownloadIndeterminate(false);
							progress.updateCurrentProgress(0);
							progress.updateDownloadProgress(0);
							progress.updateGlobalHeader(collection.getName());
							collection.setRefreshDate(System.currentTimeMillis());
							// The collection is saved before its comics, which are then inserted
							// one by one with header and progress updates.
							getDbHelper().insertCollection(collection, provider, LibraryDialog.this, coverFolder, coverGeneration, progress.getDownloadProgressBar());
							final List<Comic> comicList = LibraryProviderHelper.getComics(library, collection, LibraryDialog.this, LibraryDialog.this, refreshDate, coverFolder, coverGeneration, progress);
							if (!comicList.isEmpty()) {
								final int total = comicList.size();
								int current = 0;
								for (final Comic comic : comicList) {
									if (isInterrupted()) {
										break;
									}
									progress.updateCurrentHeader(comic.getName());
									progress.updateDownloadHeader(comic.getName());
									progress.updateDownloadProgress(0);
									getDbHelper().insertComic(comic, provider, LibraryDialog.this, coverFolder, coverGeneration, progress.getDownloadProgressBar());
									progress.updateCurrentProgress(++current, total);
								}
							}
							progress.updateGlobalProgress(1, 1);
							if (!isInterrupted() && cleanOldEntries) {
								final List<Long> ids = collection.getCollectionIds();
								long currentCollectionId = -1;
								// Only the first id of a grouped collection is used for cleanup;
								// -1 means the collection has no ids and is skipped.
								if (ids.size() > 0) {
									currentCollectionId = ids.get(0);
								}
								if (currentCollectionId != -1) {
									// A collection that yields no comics is deleted; otherwise its
									// entries older than refreshDate are cleaned.
									if (comicList.isEmpty()) {
										getDbHelper().deleteCollection(currentCollectionId);
									} else {
										getDbHelper().cleanLibrary(library.getId(), currentCollectionId, refreshDate);
									}
								}
							}
						}
					}
					if (!isInterrupted() && cleanOldEntries) {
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
			// The dialog is removed even when cancelled, but the list is reloaded only when the
			// run was not interrupted.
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
		 * Must be called before start; the run uses both the dialog and the progress helper
		 * without checking them.
		 */
		public void setProgressBar(final Dialog dialog, final LibraryProgressDialog progress) {
			this.dialog = dialog;
			this.progress = progress;
		}
	}

	/**
	 * Refreshes one collection: resolves the provider by name, checks that the library path is a
	 * folder, saves the library and collection, inserts the collection's comics and removes stale
	 * entries before reloading the list.
	 */
	private final class InsertComicsHierarchyInDBThread extends CustomThread {

		private final int dialogId;
		private final boolean inTransaction;
		private final boolean cleanOldEntries;
		private final long selectedLibraryId;
		private final long selectedCollectionId;
		private LibraryProgressDialog progress;
		private Dialog dialog;
		private final String providerName;
		private final String filePath;

		public InsertComicsHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final String providerName, final String filePath, final long selectedLibraryId,
				final long selectedCollectionId, final int dialogId) {
			this.inTransaction = inTransaction;
			this.cleanOldEntries = cleanOldEntries;
			this.providerName = providerName;
			this.filePath = filePath;
			this.selectedLibraryId = selectedLibraryId;
			this.selectedCollectionId = selectedCollectionId;
			this.dialogId = dialogId;
		}

		/**
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			final long refreshDate = System.currentTimeMillis();
			Provider.Type type;
			try {
				// An unknown provider name falls back to the default provider type.
				type = Provider.Type.valueOf(providerName);
			} catch (final Exception e) {
				type = Provider.Type.DEFAULT;
			}
			final Provider provider = ProviderFactory.getProvider(type);
			// The folder cache is cleared so the listing reflects the current state of the source.
			provider.clearFolderCache();
			final SharedPreferences pref = Preference.getPreference(LibraryDialog.this);
			provider.init(LibraryDialog.this, PropertyProviderFactory.getProvider(pref));
			final GridView view = (GridView) findViewById(R.id.gridview);
			final ProviderEntry file = provider.getFile(filePath, view);
			// When the path is not a folder or cannot be found, nothing is written and the dialog
			// is only removed.
			if (file != null && file.isFolder()) {
				final SQLiteDatabase db = getDbHelper().getDatabase();
				if (inTransaction) {
					db.beginTransaction();
				}
				try {
					final File imageProcessingCacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryDialog.this, pref);
					final File coverFolder = new File(imageProcessingCacheFolder, LibraryDialog.COVER_FOLDER);
					CoverGeneration coverGeneration;
					try {
						coverGeneration = CoverGeneration.valueOf(pref.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name()));
					} catch (final Exception e) {
						coverGeneration = CoverGeneration.DEFAULT;
					}
					Library library;
					// Without a library id a new Library is built from the found folder; otherwise
					// the stored one is loaded and its refresh time updated.
					if (selectedLibraryId == -1) {
						final String providerExtra = provider.getExtra(pref);
						library = new Library(type, providerExtra, file.getName(), file.getPath(), file.getPrettyPath(), true);
					} else {
						library = getDbHelper().findLibrary(selectedLibraryId);
						library.setRefreshDate(System.currentTimeMillis());
					}
					getDbHelper().insertLibrary(library);
					final Collection collection = getDbHelper().findCollection(selectedCollectionId);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.setTitle(R.string.library_menu_add_message);
						}
					});
					progress.updateGlobalProgress(0, 1);
					progress.setGlobalIndeterminate(false);
					progress.setDownloadIndeterminate(false);
					progress.updateCurrentProgress(0);
					progress.updateDownloadProgress(0);
					progress.updateGlobalHeader(collection.getName());
					collection.setRefreshDate(System.currentTimeMillis());
					getDbHelper().insertCollection(collection, provider, LibraryDialog.this, coverFolder, coverGeneration, progress.getDownloadProgressBar());
					final List<Comic> comicList = LibraryProviderHelper.getComics(library, collection, LibraryDialog.this, LibraryDialog.this, refreshDate, coverFolder, coverGeneration, progress);
					if (!comicList.isEmpty()) {
						final int total = comicList.size();
						int current = 0;
						for (final Comic comic : comicList) {
							if (isInterrupted()) {
								break;
							}
							progress.updateCurrentHeader(comic.getName());
							progress.updateDownloadHeader(comic.getName());
							progress.updateDownloadProgress(0);
							getDbHelper().insertComic(comic, provider, LibraryDialog.this, coverFolder, coverGeneration, progress.getDownloadProgressBar());
							progress.updateCurrentProgress(++current, total);
						}
					}

					progress.updateGlobalProgress(1, 1);
					// Cleanup runs only when both ids are known; with an empty comic list the
					// collection itself is deleted.
					if (!isInterrupted() && cleanOldEntries) {
						final long libraryId = selectedLibraryId;
						final long currentCollectionId = selectedCollectionId;
						if (libraryId != -1 && currentCollectionId != -1) {
							if (comicList.isEmpty()) {
								getDbHelper().deleteCollection(currentCollectionId);
							} else {
								getDbHelper().cleanLibrary(libraryId, currentCollectionId, refreshDate);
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
				// The list is reloaded on the UI thread only when the run was not interrupted.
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
				removeDialog(dialogId);
			}
		}

		/**
		 * Must be called before start for the same reason as in the refresh-all thread.
		 */
		public void setProgressBar(final Dialog dialog, final LibraryProgressDialog progress) {
			this.dialog = dialog;
			this.progress = progress;
		}
	}
}
