/*
 * Shows the comic library as a grid of collection groups. The groups are loaded from the library
 * database on a worker thread, filtered by read state and search text, and sorted by a chosen
 * mode. onCreate reads preferences and calls initLibrary, which shows a progress dialog. That
 * dialog's onPrepareDialog starts InitLibraryThread, which builds comicGroups, derives
 * filteredGroups through filterComics and sortComics, and gives a LibraryCollectionGridAdapter to
 * the GridView on the UI thread. Search, sort and filter actions rebuild filteredGroups and swap
 * the content view, while the refresh threads rescan providers into the database and then reload
 * through clean and initLibrary. refreshThreadRunning allows one load at a time, and dbHelper is
 * shared through getDbHelper under dbHelperLock.
 */
package org.telderia.geek.bdviewer.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.telderia.geek.bdviewer.library.gui.CollectionComic;
import org.telderia.geek.bdviewer.library.gui.CollectionComicRead;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.LibraryCollectionGridAdapter;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.Provider.Type;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

/**
 * Implements QuitableActivity so that the back-key Action objects and menu items can call quit,
 * softQuit, displayOption, defaultBack and switchToDefaultView on this screen.
 */
public final class LibraryCollectionGridDialog extends CustomActivity implements QuitableActivity {
    private static final Logger LOG = LoggerBuilder.getLogger(LibraryCollectionGridDialog.class.getName());

    /**
     * Dialog ids are passed to CoreHelper.showDialog and dispatched by onCreateDialog and
     * onPrepareDialog. The two progress ids build the same dialog. They differ only in whether
     * InitLibraryThread opens LibraryList when no group was loaded.
     */
    public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;
    public static final int DIALOG_PROGRESS_NO_CHECK = 2;
    public static final int DIALOG_ACTION_OPTION = 3;
    /**
     * Each refresh id selects a layout in onCreateDialog and a worker thread in onPrepareDialog.
     * The thread later removes the dialog by that same id, so the ids must stay distinct.
     */
    public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 5;
    public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 4;
    public static final int DIALOG_REFRESH_ALL_PROGRESS = 6;

    /**
     * Request codes for startActivityForResult. onActivityResult reads them only when the result
     * code is RESULT_OK; every other result code is handled without looking at the request.
     */
    private static final int REQUEST_ADD_LIBRARY = 0;
    private static final int REQUEST_DISPLAY_COMIC = 1;
    private static final int REQUEST_OPTION = 2;

    /**
     * Scales the screen's short side before dividing by the cover size to get the column width,
     * and the height is 3/2 of the width. Example: a 720 px short side and a size of 4 give
     * (int)(720 * 0.8958333 / 4) = 161 px wide and 161 * 3 / 2 = 241 px high.
     */
    private static final float PADDING_RATIO = 0.8958333f;
    /**
     * Bundle keys shared by the code that shows a dialog and by onCreateDialog and
     * onPrepareDialog, which read the values back from the same bundle.
     */
    private static final String LIBRARY_ID_KEY = "library";
    private static final String COVER_SIZE = "coverSize";
    private static final String COLLECTION_IDS_KEY = "collection";

    /**
     * One comparator per sort mode. The constructor flag builds the inverted order used by the
     * INVERT_ modes, and sortComics picks one of them from sortMode.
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
     * Orders the comics inside a group. It is used when InitLibraryThread builds each group and
     * when the adapter reloads a group's comic list after a refresh.
     */
    private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);

    /**
     * Column read by the suggestion adapter, which maps it to text1. filterComics writes matching
     * titles into a cursor with this column.
     */
    private static final String TITLE_COLUMN = "title";

    /**
     * Subfolder of the image cache folder, handed to the database insert calls of both refresh
     * threads for cover output.
     */
    private static final String COVER_FOLDER = "cover";

    /**
     * Window used by softQuit: a second softQuit within this many milliseconds of the previous one
     * quits.
     */
    private static final int EXIT_WARN_DURATION = 3000; // 3 seconds
    /**
     * Set in onCreate from a string resource followed by a space. InitLibraryThread shows it in
     * front of each library name while loading.
     */
    private static String LOADING_ITEM_MSG;

    /**
     * Always reach it through getDbHelper, which fetches and opens it on demand. defaultBack and
     * the display-comic result close it and set it to null, and the next getDbHelper call reopens
     * it.
     */
    private LibraryDBHelper dbHelper;
    /**
     * All groups loaded by InitLibraryThread, before filtering. filteredGroups is the list the
     * grid shows, and click positions index into it.
     */
    private List<ComicGroup> comicGroups;
    private List<ComicGroup> filteredGroups;
    /**
     * Maps an upper-cased first letter to the grid position of the first group with that letter.
     * It is filled only for alphabetical sorts while the letter bar is in use.
     */
    private final Map<String, Integer> quickAccess = new HashMap<>();
    /**
     * True while the search action view is open. onBackPressed then lets the platform collapse it
     * instead of running backKeyAction.
     */
    private boolean searchViewExpanded;
    /**
     * Last normalized search text, or null before any query. onQueryTextChange compares new text
     * with it to decide whether to narrow filteredGroups or to restart from comicGroups.
     */
    private String currentQuery;
    /**
     * Feeds the SearchView's suggestion list. filterComics(list, text) replaces its cursor on
     * every call.
     */
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * Guards the lazy set-up in getDbHelper, which both the UI thread and the worker threads call.
     */
    private final Object dbHelperLock = new Object();
    /**
     * initLibrary sets it before showing the load dialog, and InitLibraryThread resets it in its
     * finally block. A second initLibrary during a load therefore only makes the grid visible.
     */
    private final AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);
    /**
     * Null means the mode has not been read from preferences yet. onCreate loads sortMode and
     * InitLibraryThread loads filterMode. Both are read from preferences only while null, so a
     * user's choice from the menus survives later reloads.
     */
    private LibrarySortMode sortMode = null;
    private LibraryFilterMode filterMode = null;
    /**
     * A comic to reopen, taken from the launch intent, with -1 meaning none. InitLibraryThread
     * opens it once, when both ids are found in filteredGroups, and then resets both to -1.
     */
    private long comicId = -1L;
    private long collectionId = -1L;
    /**
     * A menu item id from the launch intent, replayed as a menu click in onCreate, with -1 meaning
     * none. When it is set, a RESULT_CANCELED result leaves this screen through defaultBack.
     */
    private int autoAddLibraryType = -1;

    /**
     * Starts EXIT_WARN_DURATION in the past, so the gap at the first softQuit is at least the full
     * window and that first call shows the warning instead of quitting.
     */
    private long lastBackTimestamp = System.currentTimeMillis() - EXIT_WARN_DURATION;
    private Toast closeMessageToast = null;
    private Action backKeyAction = null;
    /**
     * Grouping in force when the activity was created. If it differs after the options screen
     * returns, the cache is cleared and the screen is left with result 100002.
     */
    private LibraryCollectionGrouping originalCollectionGrouping = null;

    /**
     * Reads display preferences, picks a layout, wires the grid and the suggestion adapter, and
     * then takes one of three start paths: forward a library path to LibraryList, replay a menu
     * item id, or load the library.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preference = Preference.getPreference(this);

        final String collectionGroupingMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING, LibraryCollectionGrouping.DEFAULT.name());
        try {
            // valueOf throws for a stored name that is not a constant, and for a null name, so an
            // unreadable preference falls back to DEFAULT. The same pattern recurs for the other
            // enum preferences below.
            this.originalCollectionGrouping = LibraryCollectionGrouping.valueOf(collectionGroupingMode);
        } catch (final Exception e) {
            this.originalCollectionGrouping = LibraryCollectionGrouping.DEFAULT;
        }

        final boolean keepScreenOn = preference.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE, KeepScreenOn.DEFAULT.isActive());
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        final Intent resultIntent = getIntent();
        // The caller receives RESULT_CANCELED with the launch intent unless a later path replaces
        // it: quit, switchToDefaultView, options, or choosing a comic.
        setResult(RESULT_CANCELED, resultIntent);

        LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(R.string.library_menu_load_message) + " ";

        // on part de clair, puisque c'est le seul vrai état possible
        if (this.sortMode == null) {
            // sortMode is always null at this point in onCreate, so the stored sort mode is loaded
            // here on every creation.
            final String defaultSortMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
            try {
                this.sortMode = LibrarySortMode.valueOf(defaultSortMode);
            } catch (final Exception e) {
                this.sortMode = LibrarySortMode.DEFAULT;
            }
        }

        final boolean showQuickAccess = preference.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
        // The layout with the letter bar is used only when the preference is on and the sort is
        // alphabetical in either direction, because quickAccess positions are generated only for
        // those modes.
        if (showQuickAccess && (this.sortMode == LibrarySortMode.ALPHA || this.sortMode == LibrarySortMode.INVERT_ALPHA)) {
            setContentView(R.layout.library_grid);
        } else {
            setContentView(R.layout.library_grid_no_quick_access);
        }
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        // Fast scroll follows the preference alone here, whatever the sort mode. InitLibraryThread
        // sets it again the same way.
        gridview.setFastScrollEnabled(showQuickAccess);
        gridview.setFastScrollAlwaysVisible(showQuickAccess);

        // Click opens a group's comics, and a long click opens the action dialog. Every later
        // content-view swap must set these two listeners again on the new grid.
        gridview.setOnItemClickListener(new LibraryCollectionGridDialog.ClickListener());
        gridview.setOnItemLongClickListener(new LibraryCollectionGridDialog.LongClickListener());

        final String defaultViewTheme = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
        DefaultViewTheme theme;
        try {
            theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultViewTheme);
        } catch (final Exception e) {
            theme = DefaultViewTheme.DEFAULT;
        }

        // The colorful theme only recolors the action bar, and only when an action bar exists.
        if (theme == DefaultViewTheme.COLORFUL) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_library)));
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        // Runs before any path that may need the back key, including the auto-add path that can
        // call defaultBack.
        initBackKeyAction();

        autoAddLibraryType = -1;

        final String[] from = {TITLE_COLUMN};
        final int[] to = {android.R.id.text1};

        // Starts with no cursor; filterComics installs one with changeCursor.
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor it holds.
        suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        String libraryPath = null;
        String provider = null;

        //Possibility to auto load data because another app was called
        final Bundle extra = resultIntent.getExtras();
        // Extras are read only on a fresh start. After a recreation savedInstanceState is
        // non-null, so the auto-open and auto-add requests are not replayed.
        if (extra != null && savedInstanceState == null) {
            this.comicId = extra.getLong("comic", -1);
            this.collectionId = extra.getLong("collection", -1);
            this.autoAddLibraryType = extra.getInt("triggerLibraryType", -1);
            libraryPath = extra.getString("triggerLibraryPath");
            provider = extra.getString("triggerLibraryProvider");
        }

        // Opens the database before any of the start paths below queries it.
        getDbHelper();

        // Forwarding needs both the path and the provider. LibraryList receives them as extras,
        // and its result returns under REQUEST_ADD_LIBRARY, which reloads the grid on RESULT_OK.
        if (libraryPath != null && provider != null) {
            final Intent intent = new Intent(this, LibraryList.class);
            intent.putExtra("triggerLibraryPath", libraryPath);
            intent.putExtra("triggerLibraryProvider", provider);
            startActivityForResult(intent, REQUEST_ADD_LIBRARY);
        } else if (this.autoAddLibraryType != -1) {
            // The stored id goes through the same switch as a menu click. An id that matches no
            // case returns false, and nothing is loaded on this path.
            onOptionsItemSelected(this.autoAddLibraryType);
        } else {
            initLibrary();
        }
    }

    /**
     * Maps the stored back-key preference to an Action that onBackPressed runs. It is called from
     * onCreate and again when the options screen returns, so a changed preference applies without
     * recreating the screen.
     */
    public void initBackKeyAction() {
        final String defaultBackKeyAction = Preference.getPreference(this).getString(ChallengerViewer.PROPERTY_LIBRARY_ACTION_BACK_KEY,
                LibraryBackKeyAction.DEFAULT.name());
        if (defaultBackKeyAction != null) {
            final LibraryBackKeyAction backKeyActionEnabled = LibraryBackKeyAction.valueOf(defaultBackKeyAction);
            switch (backKeyActionEnabled) {
            case DEFAULT_BACK:
                this.backKeyAction = new DefaultBackKeyAction(this);
                break;
            case SOFT_QUIT:
                this.backKeyAction = new SoftQuitAction(this);
                break;
            case QUIT:
                this.backKeyAction = new QuitAction(this);
                break;
            case DISPLAY_OPTION:
                this.backKeyAction = new DisplayOptionAction(this);
                break;
            case SET_DEFAULT_VIEW:
                this.backKeyAction = new SetHomeViewAction(this);
                break;
            case NO:
                this.backKeyAction = new NoActionAction();
                break;
            default:
                // With a null backKeyAction, onBackPressed falls through to defaultBack.
                this.backKeyAction = null;
                break;
            }
        }
    }

    /**
     * Takes a view whose tag is a letter key and scrolls the grid to the first group starting with
     * that letter. A letter missing from quickAccess does nothing; grayedOutInvalidQuickAccess
     * disables such views.
     */
    public void quickScroll(final View view) {
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        final String key = (String) view.getTag();
        final Integer scroll = this.quickAccess.get(key);
        if (scroll != null) {
            gridview.setSelection(scroll);
        }
    }

    /**
     * Reopens the database, which defaultBack may have closed. It reloads only when nothing is
     * loaded, so returning from another screen keeps the current grid and scroll position.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        getDbHelper();

        if (this.comicGroups == null || this.comicGroups.isEmpty()) {
            initLibrary();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts a load only when none is running: compareAndSet flips the flag atomically. The cover
     * size travels in the dialog bundle so onPrepareDialog can pass it to InitLibraryThread. If a
     * load is already running, the grid is just made visible again.
     */
    private void initLibrary() {
        if (this.refreshThreadRunning.compareAndSet(false, true)) {
            final float rawCoverSize = Preference.getPreference(this).getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
            LibraryCoverSize coverSize;
            try {
                // LibraryCoverSize.get may throw for a stored size it does not know, and DEFAULT
                // is used then.
                coverSize = LibraryCoverSize.get(rawCoverSize);
            } catch (final Exception e) {
                coverSize = LibraryCoverSize.DEFAULT;
            }
            final Bundle bundle = new Bundle();
            bundle.putFloat(LibraryCollectionGridDialog.COVER_SIZE, coverSize.getSize());
            // Always uses the no-check id, so this path never opens LibraryList when the result is
            // empty.
            CoreHelper.showDialog(this, DIALOG_PROGRESS_NO_CHECK, bundle);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final GridView gridview = (GridView) findViewById(R.id.gridview);
                    gridview.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sorts the given list in place by sortMode and ignores a null list. With filterMode ALL,
     * filterComics returns comicGroups itself, so sorting filteredGroups then also reorders
     * comicGroups.
     */
    private void sortComics(final List<ComicGroup> comicGroups) {
        if (comicGroups != null) {
            switch (this.sortMode) {
            case ALPHA:
                Collections.sort(comicGroups, GROUP_TITLE_COMPARATOR);
                break;
            case INVERT_ALPHA:
                Collections.sort(comicGroups, GROUP_TITLE_COMPARATOR_INVERTED);
                break;
            case CREATION:
                Collections.sort(comicGroups, GROUP_CREATION_DATE_COMPARATOR);
                break;
            case INVERT_CREATION:
                Collections.sort(comicGroups, GROUP_CREATION_DATE_COMPARATOR_INVERTED);
                break;
            case REFRESHED:
                Collections.sort(comicGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR);
                break;
            case INVERT_REFRESHED:
                Collections.sort(comicGroups, GROUP_LAST_COMIC_CREATION_DATE_COMPARATOR_INVERTED);
                break;
            case READ:
                Collections.sort(comicGroups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR);
                break;
            case INVERT_READ:
                Collections.sort(comicGroups, GROUP_LAST_COMIC_READ_DATE_COMPARATOR_INVERTED);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies filterMode. ALL returns the input list object unchanged, including null. The two
     * read-state modes build new lists and turn a null input into an empty list. Any mode not
     * listed also yields an empty list. filterMode must be set first, which InitLibraryThread
     * does.
     */
    private List<ComicGroup> filterComics(final List<ComicGroup> comicGroups) {
        switch (this.filterMode) {
        case ALL:
            return comicGroups;
        case ONLY_NOT_READ:
            if (comicGroups != null) {
                final List<ComicGroup> filteredList = new ArrayList<>();
                for (final ComicGroup comic : comicGroups) {
                    if (!comic.isAlreadyRead()) {
                        filteredList.add(comic);
                    }
                }
                return filteredList;
            } else {
                return new ArrayList<>();
            }
        case ONLY_READ:
            if (comicGroups != null) {
                final List<ComicGroup> filteredList = new ArrayList<>();
                for (final ComicGroup comic : comicGroups) {
                    if (comic.isAlreadyRead()) {
                        filteredList.add(comic);
                    }
                }
                return filteredList;
            } else {
                return new ArrayList<>();
            }
        default:
            return new ArrayList<>();
        }

    }

    private void clean() {
        if (this.comicGroups != null) {
            // With the cache on, the groups are left intact, because InitLibraryThread reuses the
            // same objects from LibraryCacheHelper. Only with the cache off are they cleaned and
            // dropped.
            if (!LibraryCacheHelper.isUseCache()) {
                for (final ComicGroup comicGroup : this.comicGroups) {
                    comicGroup.clean();
                }
                this.comicGroups = new ArrayList<>();
            }
            this.filteredGroups = new ArrayList<>();
            this.quickAccess.clear();
        }

        // The adapter is closed and detached even when comicGroups is null, so this is valid
        // before any load finished.
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        closeAdapter(gridview);
        gridview.setAdapter(null);
    }

    /**
     * Builds a dialog the first time its id is shown. The platform then reuses the dialog and
     * calls onPrepareDialog on every show, which is why worker threads start there and not here.
     * The action dialog is shown at once and removed on use, so each long press rebuilds it for
     * its own collections.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle bundle) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRESS_CHECK_EMPTY:
        case DIALOG_PROGRESS_NO_CHECK:
            dialog = new ActivityProgressDialog(this);
            ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(R.string.library_menu_add_message);
            ((ProgressDialog) dialog).setMessage("");
            break;
        case DIALOG_ACTION_OPTION: {
            // The ids come from the long-pressed group. The first id finds the library, whose
            // provider type decides whether the download entry is offered.
            final long[] collectionIds = bundle.getLongArray(LibraryCollectionGridDialog.COLLECTION_IDS_KEY);
            if (collectionIds != null && collectionIds.length > 0) {
                final Collection collection = getDbHelper().findCollection(collectionIds[0]);
                final Library library = getDbHelper().findLibrary(collection.getLibraryId());
                if (library != null) {
                    // la suppression des fichiers n'est proposée que si au moins une collection est modifiable
                    boolean noWritableCollection = true;
                    // Stops at the first collection whose path exists and whose folder is
                    // writable. File deletion is offered only if one such collection is found.
                    for (final long colId : collectionIds) {
                        final Collection col2 = this.dbHelper.findCollection(colId);
                        if (col2 != null) {
                            final String path = col2.getPath();
                            final File file = new File(path);
                            if (file.exists() && CoreHelper.canWriteFileInFolder(file)) {
                                noWritableCollection = false;
                                break;
                            }
                        }
                    }
                    // Entries are added in display order, and getTitles and doAction use the same
                    // index. The conditional download and delete entries therefore shift the
                    // position of the entries after them.
                    final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

                    // Each id is written to the database and mirrored in the adapter, so the grid
                    // updates with one notifyDataSetChanged and no reload.
                    actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_read, new Runnable() {
                        @Override
                        public void run() {
                            final GridView gridview = (GridView) findViewById(R.id.gridview);
                            final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                            for (final long collectionId : collectionIds) {
                                getDbHelper().updateCollectionRead(collectionId, true);
                                adapter.setRead(collectionId, true);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }));
                    actionManager.add(new LibraryItemAction(R.string.collection_action_mark_all_not_read, new Runnable() {
                        @Override
                        public void run() {
                            final GridView gridview = (GridView) findViewById(R.id.gridview);
                            final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                            for (final long collectionId : collectionIds) {
                                getDbHelper().updateCollectionRead(collectionId, false);
                                adapter.setRead(collectionId, false);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }));
                    // Puts the library id and all collection ids in a bundle and picks the local
                    // or online progress dialog from the provider. onPrepareDialog then starts
                    // InsertComicsHierarchyInDBThread with those values.
                    actionManager.add(new LibraryItemAction(R.string.library_action_refresh, new Runnable() {
                        @Override
                        public void run() {
                            if (collectionIds != null && collectionIds.length > 0) {
                                final Bundle bundle = new Bundle();
                                final long collectionId = collectionIds[0];
                                final Collection collection2 = LibraryCollectionGridDialog.this.dbHelper.findCollection(collectionId);
                                if (collection2 != null) {
                                    final long libraryId = collection2.getLibraryId();
                                    final Library lib = LibraryCollectionGridDialog.this.dbHelper.findLibrary(libraryId);
                                    if (lib != null) {
                                        bundle.putLong(LIBRARY_ID_KEY, libraryId);
                                        bundle.putLongArray(COLLECTION_IDS_KEY, collectionIds);

                                        final Provider provider = ProviderFactory.getProvider(lib.getProviderType());
                                        final boolean isLocal = provider.isLocal();

                                        if (isLocal) {
                                            CoreHelper.showDialog(LibraryCollectionGridDialog.this, DIALOG_REFRESH_LOCAL_PROGRESS, bundle);
                                        } else {
                                            CoreHelper.showDialog(LibraryCollectionGridDialog.this, DIALOG_REFRESH_ONLINE_PROGRESS, bundle);
                                        }
                                    }
                                }
                            }
                        }
                    }));
                    // Download is offered for every provider type except FILE.
                    if (library.getProviderType() != Type.FILE) {
                        actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable() {
                            @Override
                            public void run() {
                                final GridView gridview = (GridView) findViewById(R.id.gridview);
                                getDbHelper().downloadCollection(LibraryCollectionGridDialog.this, collectionIds, gridview);
                            }
                        }));
                    }
                    // Removes database entries and grid cells only; files on disk stay.
                    // quickAccess is regenerated from filteredGroups only when it was in use, that
                    // is, when it was non-empty.
                    actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable() {
                        @Override
                        public void run() {
                            final GridView gridview = (GridView) findViewById(R.id.gridview);
                            final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                            for (final long collectionId : collectionIds) {
                                getDbHelper().deleteCollection(collectionId);
                                adapter.removeCollection(collectionId);
                            }
                            if (!LibraryCollectionGridDialog.this.quickAccess.isEmpty()) {
                                LibraryCollectionGridDialog.this.quickAccess.clear();
                                generateQuickAccessMap(LibraryCollectionGridDialog.this.filteredGroups);
                                grayedOutInvalidQuickAccess();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }));
                    // Asks for confirmation first. On yes, each collection's files are deleted
                    // when its path exists, and an error toast shows on failure or when the path
                    // is missing. The database entry and grid cell are removed in every case.
                    if (!noWritableCollection) {
                        actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable() {
                            @Override
                            public void run() {
                                final GridView gridview = (GridView) findViewById(R.id.gridview);
                                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                                            for (final long collectionId : collectionIds) {
                                                final Collection collection = getDbHelper().findCollection(collectionId);
                                                if (collection != null) {
                                                    final String path = collection.getPath();
                                                    final File file = new File(path);
                                                    if (file.exists()) {
                                                        final boolean deleted = getDbHelper().deleteCollectionFiles(collectionId);
                                                        if (!deleted) {
                                                            CoreHelper.showErrorToast(gridview, "Collection " + collection.getName()
                                                                    + " was not correctly deleted !");
                                                        }
                                                    } else {
                                                        CoreHelper.showErrorToast(gridview, "Collection " + collection.getName() + " does not exist");
                                                    }
                                                }
                                                getDbHelper().deleteCollection(collectionId);
                                                adapter.removeCollection(collectionId);
                                            }
                                            if (!LibraryCollectionGridDialog.this.quickAccess.isEmpty()) {
                                                LibraryCollectionGridDialog.this.quickAccess.clear();
                                                generateQuickAccessMap(LibraryCollectionGridDialog.this.filteredGroups);
                                                grayedOutInvalidQuickAccess();
                                            }
                                            adapter.notifyDataSetChanged();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                        }
                                    }
                                };
                                final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryCollectionGridDialog.this);
                                builder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, dialogClickListener)
                                        .setNegativeButton(R.string.no, dialogClickListener).show();
                            }
                        }));
                    }

                    // A selection removes the dialog before running the action, and cancelling
                    // removes it too. The next long press therefore goes through onCreateDialog
                    // again with fresh ids.
                    dialog = new AlertDialog.Builder(this).setItems(actionManager.getTitles(), new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int item) {
                            removeDialog(DIALOG_ACTION_OPTION);
                            actionManager.doAction(item);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            removeDialog(DIALOG_ACTION_OPTION);
                        }
                    }).show();
                }
            }
        }
            break;
        // Layout with a download bar. Both bars start indeterminate, and this
        // LibraryProgressDialog only sets that first state; onPrepareDialog wraps the dialog in a
        // new one that it hands to the thread.
        case DIALOG_REFRESH_ONLINE_PROGRESS: {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.library_import_progress_with_download, null);
            builder.setView(view);
            dialog = builder.create();
            final LibraryProgressDialog progress = new LibraryProgressDialog(this, view);
            progress.setGlobalIndeterminate(true);
            progress.updateGlobalHeader("");
            progress.setDownloadIndeterminate(true);
        }
            // Touching outside does not dismiss it. Only the back key or the cancel button stops
            // the refresh, and both interrupt the thread.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.library_menu_search_message);
            break;
        // Same as the online case, but with the layout that has no download bar.
        case DIALOG_REFRESH_LOCAL_PROGRESS: {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.library_import_progress, null);
            builder.setView(view);
            dialog = builder.create();
            final LibraryProgressDialog progress = new LibraryProgressDialog(this, view);
            progress.setGlobalIndeterminate(true);
            progress.updateGlobalHeader("");
            progress.setDownloadIndeterminate(true);
        }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.library_menu_search_message);
            break;
        case DIALOG_REFRESH_ALL_PROGRESS: {
            // The download bar is included when at least one library is returned by
            // listOfNetworkLibrary.
            final List<Library> networkLibs = getDbHelper().listOfNetworkLibrary(true);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate((networkLibs != null && networkLibs.size() > 0 ? R.layout.library_import_progress_with_download
                    : R.layout.library_import_progress), null);
            builder.setView(view);
            dialog = builder.create();
            final LibraryProgressDialog progress = new LibraryProgressDialog(this, view);
            progress.setGlobalIndeterminate(true);
            progress.updateGlobalHeader("");
            progress.setDownloadIndeterminate(true);
        }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.library_menu_search_message);
            break;
        }
        return dialog;
    }

    /**
     * Called on every show of a managed dialog, so each show starts a new worker thread bound to
     * that dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
        case DIALOG_PROGRESS_CHECK_EMPTY:
        case DIALOG_PROGRESS_NO_CHECK:
            final ProgressDialog progressDialog = (ProgressDialog) dialog;
            // Read from the bundle built in initLibrary, so every load uses the cover size current
            // at call time.
            final float coverSize = args.getFloat(COVER_SIZE);

            progressDialog.setIndeterminate(true);

            // The check-empty id makes the thread open LibraryList when no group was loaded; the
            // no-check id never does.
            final InitLibraryThread initLibraryThread = new LibraryCollectionGridDialog.InitLibraryThread(id == DIALOG_PROGRESS_CHECK_EMPTY, coverSize);
            progressDialog.setTitle(R.string.library_menu_add_message);
            // Cancelling interrupts the thread. It checks isInterrupted after each collection and
            // then leaves its partial groups out of the cache.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    initLibraryThread.interrupt();
                }
            });
            // The dialog must be attached before start, because run uses it for progress at once.
            initLibraryThread.setDialog(progressDialog);
            initLibraryThread.start();
            break;
        case DIALOG_REFRESH_ALL_PROGRESS: {
            // No transaction, and stale entries are cleaned after each collection and each
            // library.
            final RefreshAllHierarchyInDBThread t = new RefreshAllHierarchyInDBThread(false, true, id);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    t.interrupt();
                    removeDialog(id);
                }
            });
            // The cancel button lives in the inflated layout. It and the back key both interrupt
            // the thread and remove the dialog. The thread stops at its next isInterrupted check
            // and then skips the reload.
            final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    t.interrupt();
                    removeDialog(id);
                }
            });
            // The dialog and a new progress wrapper around it are handed over before start, since
            // run uses both.
            t.setProgressBar(dialog, new LibraryProgressDialog(this, dialog));
            t.start();
        }
            break;
        case DIALOG_REFRESH_LOCAL_PROGRESS:
        case DIALOG_REFRESH_ONLINE_PROGRESS: {
            // Both ids were put in the bundle by the refresh action of the long-press dialog.
            final long libraryId = args.getLong(LIBRARY_ID_KEY);
            final long[] collectionIds = args.getLongArray(COLLECTION_IDS_KEY);
            final Library lib = getDbHelper().findLibrary(libraryId);
            // The provider type is passed by name, and the thread converts it back with
            // Type.valueOf, falling back to DEFAULT.
            final InsertComicsHierarchyInDBThread t = new InsertComicsHierarchyInDBThread(false, true, lib.getProviderType().name(), lib.getPath(), libraryId,
                    collectionIds, id);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    t.interrupt();
                    removeDialog(id);
                }
            });
            final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    t.interrupt();
                    removeDialog(id);
                }
            });
            t.setProgressBar(dialog, new LibraryProgressDialog(this, dialog));
            t.start();

        }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.library_menu, menu);

        // The search item's action view is a SearchView, which needs the expand, suggestion and
        // query listeners set below.
        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Clearing with submit true sends an empty text to onQueryTextChange, so
                // collapsing the search restores the grid filtered by read state only.
                if (LibraryCollectionGridDialog.this.currentQuery != null) {
                    if (item.getItemId() == R.id.search) {
                        searchView.setQuery("", true);
                        searchView.clearFocus();
                    }
                }
                LibraryCollectionGridDialog.this.searchViewExpanded = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // Tracked so that onBackPressed collapses the search instead of running the
                // back-key action.
                LibraryCollectionGridDialog.this.searchViewExpanded = true;
                return true;
            }
        });

        // The adapter's cursor is replaced by filterComics on each query, so suggestions follow
        // the latest text.
        searchView.setSuggestionsAdapter(this.suggestionAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(final int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(final int position) {
                // Column 1 is the title, because the suggestion cursor's columns are _id then
                // title. Setting the query without submit still calls onQueryTextChange, which
                // filters the grid.
                final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                final String query = cursor.getString(1);
                searchView.setQuery(query, false);
                searchView.clearFocus();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The only call skipped is an empty text while no query was ever made, such as the
                // initial callback. An emptied query still runs, and it restores the list filtered
                // by read state.
                if (!(LibraryCollectionGridDialog.this.currentQuery == null && text.length() == 0)) {
                    // The normalized text is what gets matched and what is stored in currentQuery,
                    // so later comparisons use the same form.
                    text = CoreHelper.normalize(text);
                    List<ComicGroup> filteredComicGroups;
                    // si une nouvelle query est lancé, mais qui correspond à un
                    // filtrage supplémentaire d'une recherche existante
                    if (LibraryCollectionGridDialog.this.currentQuery == null || !text.startsWith(LibraryCollectionGridDialog.this.currentQuery)
                            || text.equals(LibraryCollectionGridDialog.this.currentQuery)) {
                        // Restarts from comicGroups filtered by read state when there is no
                        // earlier query, when the text does not extend it, or when it is
                        // unchanged. Example: "ast" after "as" narrows the current filteredGroups,
                        // while "a" after "as" restarts from all groups.
                        filteredComicGroups = filterComics(filterComics(LibraryCollectionGridDialog.this.comicGroups), text);
                    } else {
                        filteredComicGroups = filterComics(LibraryCollectionGridDialog.this.filteredGroups, text);
                    }

                    // The query is stored before sorting and the adapter rebuild, because
                    // updateGridAdapter reads currentQuery to decide whether the letter bar shows.
                    LibraryCollectionGridDialog.this.currentQuery = text;
                    sortComics(filteredComicGroups);
                    LibraryCollectionGridDialog.this.filteredGroups = filteredComicGroups;
                    updateGridAdapter();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Both add-library entries follow checks made each time the menu is prepared: a provider
        // flag and a service availability test.
        menu.findItem(R.id.add_library_ubooquity).setVisible(UbooquityProvider.ACTIVATED);
        menu.findItem(R.id.add_library_drive).setVisible(DriveHelper.isGoogleDriveServiceAvailable(this));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // An open search view takes the back key first. The platform collapses it, and the
        // collapse listener clears the query.
        if (this.searchViewExpanded) {
            super.onBackPressed();
        } else if (this.backKeyAction != null) {
            this.backKeyAction.start();
        } else {
            defaultBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return onOptionsItemSelected(item.getItemId());
    }

    /**
     * Shared by menu clicks and by onCreate's auto-add path, which passes an item id from the
     * launch intent. Returns false for an id it does not handle.
     */
    private boolean onOptionsItemSelected(final int itemId) {
        final Intent intent;
        Intent resultData;
        switch (itemId) {
        case R.id.home_view:
            switchToDefaultView();
            return true;
        case R.id.manage_library:
            startActivityForResult(new Intent(this, LibraryList.class), REQUEST_ADD_LIBRARY);
            return true;
        case R.id.add_library_file:
        case R.id.add_library_ftp:
        case R.id.add_library_sftp:
        case R.id.add_library_webdav:
        case R.id.add_library_ubooquity:
        case R.id.add_library_samba:
        case R.id.add_library_dropbox:
        case R.id.add_library_opds:
        case R.id.add_library_skydrive:
        case R.id.add_library_drive:
        case R.id.add_library_mega:
        case R.id.add_library_upnp:
            // Every add-library entry opens LibraryList with the chosen id as triggerMenuItem. The
            // result returns under REQUEST_ADD_LIBRARY and reloads the grid on RESULT_OK.
            resultData = new Intent(this, LibraryList.class);
            resultData.putExtra("triggerMenuItem", itemId);
            startActivityForResult(resultData, REQUEST_ADD_LIBRARY);
            return true;
        case R.id.refresh_library:
            // Opens the refresh-all progress dialog, whose onPrepareDialog starts
            // RefreshAllHierarchyInDBThread over every library.
            CoreHelper.showDialog(this, DIALOG_REFRESH_ALL_PROGRESS);
            return true;
        case R.id.option_option:
            intent = new Intent(this, OptionPreference.class);
            // Result 100001 is set before the options screen opens. When options returns
            // RESULT_OK, a display or grouping change replaces it with 100002.
            setResult(100001, getIntent());
            startActivityForResult(intent, REQUEST_OPTION);
            return true;
        case R.id.quitter:
            quit();
            return true;
        case R.id.sort_library: {
            final Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
            final float rawCoverSize = Preference.getPreference(this).getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
            LibraryCoverSize coverSize;
            try {
                coverSize = LibraryCoverSize.get(rawCoverSize);
            } catch (final Exception e) {
                coverSize = LibraryCoverSize.DEFAULT;
            }
            // Uses the same width and 3/2 height formula as updateGridAdapter, computed once so
            // every sort choice below shares the size.
            final int width = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / coverSize.getSize());
            final int height = width * 3 / 2;
            // Item indexes 0 to 7 follow the order of library_sort_options. Each case sets
            // sortMode, sorts filteredGroups in place, and replaces the content view with a new
            // grid and adapter.
            new AlertDialog.Builder(this).setItems(R.array.library_sort_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case 0: { // alpha
                        // Only this case can show the letter bar, and only when the preference is
                        // on and no query is active.
                        final List<ComicGroup> groups = filteredGroups;
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.ALPHA;
                        sortComics(groups);
                        final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups, width, height);
                        boolean displayTouchScreen = false;
                        final SharedPreferences preference = Preference.getPreference(LibraryCollectionGridDialog.this);
                        displayTouchScreen = preference.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive())
                                && (LibraryCollectionGridDialog.this.currentQuery == null || LibraryCollectionGridDialog.this.currentQuery.length() == 0);
                        // The old adapter is closed while its grid is still in the layout. After
                        // setContentView, findViewById returns the new grid.
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        if (displayTouchScreen) {
                            setContentView(R.layout.library_grid);
                        } else {
                            setContentView(R.layout.library_grid_no_quick_access);
                        }
                        final GridView gridview = (GridView) findViewById(R.id.gridview);
                        // The click runs on the UI thread, so runOnUiThread executes this at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview.setColumnWidth(width);
                            }
                        });
                        // A grid created by setContentView has no listeners, so click and long
                        // click are wired again.
                        gridview.setOnItemClickListener(new ClickListener());
                        gridview.setOnItemLongClickListener(new LongClickListener());
                        if (displayTouchScreen) {
                            // The map is cleared before regeneration, because
                            // generateQuickAccessMap only adds letters that are missing.
                            LibraryCollectionGridDialog.this.quickAccess.clear();
                            generateQuickAccessMap(groups);
                            grayedOutInvalidQuickAccess();
                        } else {
                            LibraryCollectionGridDialog.this.quickAccess.clear();
                        }
                        // The new grid has no adapter yet, so this closeAdapter call finds nothing
                        // to close.
                        closeAdapter(gridview);
                        gridview.setFastScrollEnabled(displayTouchScreen);
                        gridview.setFastScrollAlwaysVisible(displayTouchScreen);
                        gridview.setAdapter(adapter);
                    }
                        break;
                    // Cases 1 to 7 share one pattern: the layout without the letter bar, fast
                    // scroll off, and quickAccess left as it was.
                    case 1: // invert alpha
                        final List<ComicGroup> groups1 = filteredGroups;
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.INVERT_ALPHA;
                        sortComics(groups1);
                        final LibraryCollectionGridAdapter adapter1 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups1, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview1 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview1.setColumnWidth(width);
                            }
                        });
                        gridview1.setOnItemClickListener(new ClickListener());
                        gridview1.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview1);
                        gridview1.setFastScrollEnabled(false);
                        gridview1.setAdapter(adapter1);
                        break;
                    case 2: // creation
                        final List<ComicGroup> groups2 = filteredGroups;
                        // Orders groups by their own creation date through
                        // GROUP_CREATION_DATE_COMPARATOR.
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.CREATION;
                        sortComics(groups2);
                        final LibraryCollectionGridAdapter adapter2 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups2, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview2 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview2.setColumnWidth(width);
                            }
                        });
                        gridview2.setOnItemClickListener(new ClickListener());
                        gridview2.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview2);
                        gridview2.setFastScrollEnabled(false);
                        gridview2.setAdapter(adapter2);
                        break;
                    case 3: // invert creation
                        final List<ComicGroup> groups3 = filteredGroups;
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.INVERT_CREATION;
                        sortComics(groups3);
                        final LibraryCollectionGridAdapter adapter3 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups3, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview3 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview3.setColumnWidth(width);
                            }
                        });
                        gridview3.setOnItemClickListener(new ClickListener());
                        gridview3.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview3);
                        gridview3.setFastScrollEnabled(false);
                        gridview3.setAdapter(adapter3);
                        break;
                    case 4: // refreshed
                        final List<ComicGroup> groups4 = filteredGroups;
                        // Orders groups with the comparator built on their comics' creation dates.
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.REFRESHED;
                        sortComics(groups4);
                        final LibraryCollectionGridAdapter adapter4 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups4, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview4 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview4.setColumnWidth(width);
                            }
                        });
                        gridview4.setOnItemClickListener(new ClickListener());
                        gridview4.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview4);
                        gridview4.setFastScrollEnabled(false);
                        gridview4.setAdapter(adapter4);
                        break;
                    case 5: // invert refreshed
                        final List<ComicGroup> groups5 = filteredGroups;
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.INVERT_REFRESHED;
                        sortComics(groups5);
                        final LibraryCollectionGridAdapter adapter5 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups5, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview5 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview5.setColumnWidth(width);
                            }
                        });
                        gridview5.setOnItemClickListener(new ClickListener());
                        gridview5.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview5);
                        gridview5.setFastScrollEnabled(false);
                        gridview5.setAdapter(adapter5);
                        break;
                    case 6: // read
                        final List<ComicGroup> groups6 = filteredGroups;
                        // Orders groups with the comparator built on their comics' last read
                        // dates.
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.READ;
                        sortComics(groups6);
                        final LibraryCollectionGridAdapter adapter6 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups6, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview6 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview6.setColumnWidth(width);
                            }
                        });
                        gridview6.setOnItemClickListener(new ClickListener());
                        gridview6.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview6);
                        gridview6.setFastScrollEnabled(false);
                        gridview6.setAdapter(adapter6);
                        break;
                    case 7: // invert read
                        final List<ComicGroup> groups7 = filteredGroups;
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.INVERT_READ;
                        sortComics(groups7);
                        final LibraryCollectionGridAdapter adapter7 = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, groups7, width, height);
                        closeAdapter((GridView) findViewById(R.id.gridview));
                        setContentView(R.layout.library_grid_no_quick_access);
                        final GridView gridview7 = (GridView) findViewById(R.id.gridview);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridview7.setColumnWidth(width);
                            }
                        });
                        gridview7.setOnItemClickListener(new ClickListener());
                        gridview7.setOnItemLongClickListener(new LongClickListener());
                        closeAdapter(gridview7);
                        gridview7.setFastScrollEnabled(false);
                        gridview7.setAdapter(adapter7);
                        break;
                    }
                }
            }).show();
        }
            return true;
        case R.id.filter_library: {
            // Item indexes follow library_filter_options: all, not read, read. An index outside
            // these keeps the current mode and list but still reapplies the query and sort.
            new AlertDialog.Builder(this).setItems(R.array.library_filter_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case 0: // all
                        LibraryCollectionGridDialog.this.filterMode = LibraryFilterMode.ALL;
                        // Filtering restarts from the full comicGroups, keeps the current query,
                        // then re-sorts with the current sortMode.
                        LibraryCollectionGridDialog.this.filteredGroups = filterComics(LibraryCollectionGridDialog.this.comicGroups);
                        break;
                    case 1: // only not read
                        LibraryCollectionGridDialog.this.filterMode = LibraryFilterMode.ONLY_NOT_READ;
                        LibraryCollectionGridDialog.this.filteredGroups = filterComics(LibraryCollectionGridDialog.this.comicGroups);
                        break;
                    case 2: // only read
                        LibraryCollectionGridDialog.this.filterMode = LibraryFilterMode.ONLY_READ;
                        LibraryCollectionGridDialog.this.filteredGroups = filterComics(LibraryCollectionGridDialog.this.comicGroups);
                        break;
                    }
                    // Reapplies the current query. An empty query, as left after collapsing the
                    // search, keeps the list and only resets the suggestion cursor.
                    if (LibraryCollectionGridDialog.this.currentQuery != null) {
                        LibraryCollectionGridDialog.this.filteredGroups = filterComics(
                                LibraryCollectionGridDialog.this.filteredGroups, LibraryCollectionGridDialog.this.currentQuery);
                    }
                    sortComics(LibraryCollectionGridDialog.this.filteredGroups);
                    // Rebuilds the content view so the letter bar and quickAccess match the new
                    // list.
                    updateGridAdapter();
                }
            }).show();
        }
            return true;
        default:
            return false;
        }
    }

    /**
     * Dispatches on the result code first. The request code is read only for RESULT_OK. For
     * 10000001 and RESULT_CANCELED, the current adapter is patched from the returned extras when
     * groups are loaded; otherwise the library is reloaded, or the screen is left when no library
     * exists.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // notre action a retourné quelque chose d'interessant

        switch (resultCode) {

        case Activity.RESULT_OK:
            switch (requestCode) {
            // A library was added or changed, so the grid is cleared and rebuilt from the
            // database.
            case REQUEST_ADD_LIBRARY:
                getDbHelper();
                clean();
                initLibrary();
                break;
            // A comic was chosen. Its paths and provider name are copied onto this activity's own
            // launch intent, which then becomes the result.
            case REQUEST_DISPLAY_COMIC:
                final Intent intent = getIntent();
                intent.putExtra("RESULT_PATH", data.getStringExtra("RESULT_PATH"));
                intent.putExtra("COMPRESSED_ARCHIVE_PATH", data.getStringExtra("COMPRESSED_ARCHIVE_PATH"));

                final String providerName = data.getStringExtra("DIALOG_PROVIDER");
                intent.putExtra("DIALOG_PROVIDER", providerName);

                // Provider set-up runs in the background. onPostExecute then closes the adapter
                // and the database and finishes with RESULT_OK and the filled intent.
                new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false) {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        Type type;
                        try {
                            type = Type.valueOf(providerName);
                        } catch (final Exception e) {
                            type = Type.DEFAULT;
                        }
                        final String providerExtra = data.getStringExtra("providerExtra");
                        final Provider provider = ProviderFactory.getProvider(type);
                        final SharedPreferences preference = Preference.getPreference(LibraryCollectionGridDialog.this);
                        // The provider is initialized with the comic's extra before saveProperties
                        // receives both the preferences and the result intent. Autoload properties
                        // are then cleared from the same preferences.
                        provider.init(LibraryCollectionGridDialog.this, providerExtra, preference);

                        provider.saveProperties(preference, intent);

                        ChallengerViewer.cleanAutoloadProperties(preference);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        super.onPostExecute(result);
                        final GridView gridview = (GridView) findViewById(R.id.gridview);
                        closeAdapter(gridview);
                        clean();
                        setResult(Activity.RESULT_OK, intent);
                        if (LibraryCollectionGridDialog.this.dbHelper != null) {
                            try {
                                LibraryCollectionGridDialog.this.dbHelper.close();
                            } catch (final Throwable t) {
                                LOG.error("Error while closing db.", t);
                            }
                            // Setting the field to null lets a later getDbHelper fetch and open
                            // the helper again.
                            LibraryCollectionGridDialog.this.dbHelper = null;
                        }
                        finish();
                    }
                }.executeInUIThread();
                break;
            // Reloads the back-key action first. When the display mode is no longer GRID or the
            // grouping changed since onCreate, the cache is cleared and the screen is left with
            // result 100002.
            case REQUEST_OPTION:
                final SharedPreferences preference = Preference.getPreference(this);

                initBackKeyAction();

                final String displayMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
                LibraryDisplay emode;
                try {
                    emode = LibraryDisplay.valueOf(displayMode);
                } catch (final Exception e) {
                    emode = LibraryDisplay.DEFAULT;
                }
                final String collectionGroupingMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                        LibraryCollectionGrouping.DEFAULT.name());
                LibraryCollectionGrouping gmode;
                try {
                    gmode = LibraryCollectionGrouping.valueOf(collectionGroupingMode);
                } catch (final Exception e) {
                    gmode = LibraryCollectionGrouping.DEFAULT;
                }

                if (emode != LibraryDisplay.GRID || this.originalCollectionGrouping != gmode) {
                    LibraryCacheHelper.clear();
                    setResult(100002);
                    defaultBack();
                }
                break;
            }

            break;

        case 10000001: {
            final List<ComicGroup> localComicGroups = this.comicGroups;
            // Nothing can be patched without loaded groups or result data, so the library is
            // reloaded, or the screen is left when no library exists.
            if (localComicGroups == null || localComicGroups.isEmpty() || data == null) {
                getDbHelper();
                final List<Library> libraries = this.dbHelper.listOfLibrary(true);
                if (libraries == null || libraries.isEmpty()) {
                    defaultBack();
                } else {
                    initLibrary();
                }
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final GridView gridview = (GridView) findViewById(R.id.gridview);
                        final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                        if (adapter != null && data != null) {
                            final Object[] deletedComics = (Object[]) data.getSerializableExtra("deletedComics");
                            if (deletedComics != null) {
                                // The extras arrive as Object[]. Arrays.copyOf with the target
                                // array class builds a typed array and throws ArrayStoreException
                                // if an element has another type.
                                for (final CollectionComic comic : Arrays.copyOf(deletedComics, deletedComics.length, CollectionComic[].class)) {
                                    adapter.removeComic(comic.getCollectionId(), comic.getComicId());
                                }
                            }
                            final Object[] modifiedComics = (Object[]) data.getSerializableExtra("modifiedComics");
                            if (modifiedComics != null) {
                                for (final CollectionComicRead comic : Arrays.copyOf(modifiedComics, modifiedComics.length, CollectionComicRead[].class)) {
                                    final long collectionId = comic.getCollectionId();
                                    adapter.setComicRead(collectionId, comic.getComicId(), comic.isRead());
                                    adapter.clearReadStatus(collectionId);
                                }
                            }
                            final long[] collectionIds = data.getLongArrayExtra("collectionId");
                            if (collectionIds != null) {
                                // With refreshedComics set, the comic lists of these collections
                                // are reloaded from the database and ordered by title.
                                final boolean refresh = data.getBooleanExtra("refreshedComics", false);
                                if (refresh) {
                                    adapter.updateComicsList(getDbHelper().listOfComic(collectionIds), ITEM_TITLE_COMPARATOR, getDbHelper());
                                }
                                // Read status is cleared for every returned collection, not only
                                // for those with changed comics.
                                for (final long id : collectionIds) {
                                    adapter.clearReadStatus(id);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Shows the grid again, since InitLibraryThread hides it before
                        // auto-opening a comic.
                        gridview.setVisibility(View.VISIBLE);
                    }
                });
            }
            break;
        }
        case RESULT_CANCELED: {
            // When this screen was started to auto-add a library, cancelling that flow leaves this
            // screen as well.
            if (this.autoAddLibraryType != -1) {
                defaultBack();
            } else {
                final List<ComicGroup> localComicGroups = this.comicGroups;
                if (localComicGroups == null || localComicGroups.isEmpty()) {
                    getDbHelper();
                    final List<Library> libraries = this.dbHelper.listOfLibrary(true);
                    if (libraries == null || libraries.isEmpty()) {
                        defaultBack();
                    } else {
                        initLibrary();
                    }
                } else {
                    // Same patching as the 10000001 case, but without deletions or reloaded comic
                    // lists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final GridView gridview = (GridView) findViewById(R.id.gridview);
                            final LibraryCollectionGridAdapter adapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
                            if (adapter != null && data != null) {
                                final Object[] modifiedComics = (Object[]) data.getSerializableExtra("modifiedComics");
                                if (modifiedComics != null) {
                                    for (final CollectionComicRead comic : Arrays
                                            .copyOf(modifiedComics, modifiedComics.length, CollectionComicRead[].class)) {
                                        final long collectionId = comic.getCollectionId();
                                        adapter.setComicRead(collectionId, comic.getComicId(), comic.isRead());
                                        adapter.clearReadStatus(collectionId);
                                    }
                                }
                                final long[] collectionIds = data.getLongArrayExtra("collectionId");
                                if (collectionIds != null) {
                                    for (final long id : collectionIds) {
                                        adapter.clearReadStatus(id);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                            gridview.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Fetches the shared LibraryDBHelper instance once per field lifetime and calls open on every
     * call, including after defaultBack closed it and set the field to null. The lock keeps
     * threads from racing on the field.
     */
    private LibraryDBHelper getDbHelper() {
        LibraryDBHelper helper;
        synchronized (this.dbHelperLock) {
            helper = this.dbHelper;
            if (helper == null) {
                helper = LibraryDBHelper.getInstance();
                this.dbHelper = helper;
            }
            helper.open();
        }
        return helper;
    }

    /**
     * Closes whatever adapter the grid holds, if any. Call it before each adapter swap or layout
     * replacement. The cast holds because every adapter this class sets on the grid is a
     * LibraryCollectionGridAdapter.
     */
    private void closeAdapter(final GridView gridview) {
        final LibraryCollectionGridAdapter previousAdapter = (LibraryCollectionGridAdapter) gridview.getAdapter();
        if (previousAdapter != null) {
            previousAdapter.close();
        }
    }

    /**
     * Records, for each upper-cased first letter, the index of the first group that has it; later
     * groups with the same letter keep that index. Groups with a null or empty title still advance
     * the index. Example: Alpha, anchor, Beta give A to 0 and B to 2.
     */
    private void generateQuickAccessMap(final List<ComicGroup> comicGroups) {
        if (comicGroups != null) {
            int i = 0;
            for (final ComicGroup book : comicGroups) {
                final String title = book.getTitle();
                if (title != null && title.length() > 0) {
                    final String ch = title.substring(0, 1).toUpperCase();
                    if (this.quickAccess.get(ch) == null) {
                        this.quickAccess.put(ch, i);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Disables each letter view whose tag has no entry in quickAccess. The no-bar layout has no
     * such container, and then nothing happens. Views are never re-enabled here, but each layout
     * swap inflates fresh views.
     */
    private void grayedOutInvalidQuickAccess() {
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.library_indexed);
        if (linearLayout != null) {
            final int childCount = linearLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View view = linearLayout.getChildAt(i);
                if (view != null) {
                    final String tag = (String) view.getTag();
                    if (this.quickAccess.get(tag) == null) {
                        view.setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public void quit() {
        final Intent resultIntent = getIntent();
        // Result 100003 with the launch intent, then the common exit path.
        setResult(100003, resultIntent);
        defaultBack();
    }

    @Override
    public void softQuit() {
        // Example: a call at 0 ms shows the toast and records 0. A call at 2500 ms is within 3000,
        // so quit runs. A call at 3500 ms instead shows the toast again and records the new time.
        if (System.currentTimeMillis() - this.lastBackTimestamp < EXIT_WARN_DURATION) {
            quit();
        } else {
            this.lastBackTimestamp = System.currentTimeMillis();
            // The toast is created once and reused, so repeated calls show the same instance.
            if (this.closeMessageToast == null) {
                this.closeMessageToast = Toast.makeText(this, R.string.exit_warn, Toast.LENGTH_SHORT);
            }
            this.closeMessageToast.show();
        }
    }

    @Override
    public void displayOption() {
        // Goes through the menu dispatch, so the result code 100001 is set the same way as for a
        // menu click.
        onOptionsItemSelected(R.id.option_option);
    }

    /**
     * Exit path shared by quit, switchToDefaultView, the back key and several results. It closes
     * the adapter, clears data, closes the database and sets the field to null, then runs the
     * platform's back behaviour, which finishes this activity.
     */
    @Override
    public void defaultBack() {
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        closeAdapter(gridview);
        clean();
        if (this.dbHelper != null) {
            try {
                this.dbHelper.close();
            } catch (final Throwable t) {
                LOG.error("Error while exiting app.", t);
            }
            this.dbHelper = null;
        }
        super.onBackPressed();
    }

    @Override
    public void switchToDefaultView() {
        final Intent resultIntent = getIntent();
        // Result 100005 with the launch intent, then the common exit path.
        setResult(100005, resultIntent);
        defaultBack();
    }

    /**
     * @param comicGroups
     *            : les groupes à filtrer
     * @param constraint
     *            : une chaine de caractères, requete faite à travers le titre de
     *            chaque comic
     * @return la liste des groupes vérifiant la requête en paramètre, ou la liste
     *         d'origine si la requête est vide
     */
    private List<ComicGroup> filterComics(List<ComicGroup> comicGroups, String constraint) {
        // Suggestions are built only for queries longer than one character, and titles whose
        // compare form equals the query are left out.
        final boolean autoSuggestionEnabled = constraint != null && constraint.length() > 1;
        constraint = constraint.toLowerCase();

        final String[] columns = new String[]{ "_id", TITLE_COLUMN };
        final MatrixCursor suggestions = new MatrixCursor(columns);
        // The TreeSet sorts suggestion titles and drops duplicates, so two groups with the same
        // title give one row.
        final TreeSet<String> sortedSuggestions = new TreeSet<>();

        if (constraint != null && constraint.length() != 0) {
            if (comicGroups != null) {
                final List<ComicGroup> values = new ArrayList<>();
                for (final ComicGroup value : comicGroups) {
                    final String titleToCompare = value.getTitleToCompare();
                    // Matching is a substring test of the lower-cased query against each group's
                    // getTitleToCompare value; groups with no compare title never match.
                    if (titleToCompare != null && titleToCompare.contains(constraint)) {
                        if (autoSuggestionEnabled && !titleToCompare.equals(constraint)) {
                            sortedSuggestions.add(value.getTitle());
                        }
                        values.add(value);

                    }
                }

                if (autoSuggestionEnabled) {
                    int i = 0;
                    for (final String suggestion : sortedSuggestions) {
                        // Row ids count from 0 in sorted title order. The _id column is required
                        // because CursorAdapter needs it.
                        suggestions.addRow(new Object[]{ i, suggestion });
                        i++;
                    }
                }

                comicGroups = values;
            } else {
                comicGroups = new ArrayList<>();
            }
        }

        // The cursor is replaced on every call, including for an empty query, which clears the
        // suggestion list.
        this.suggestionAdapter.changeCursor(suggestions);

        return comicGroups;
    }

    /**
     * Rebuilds the grid from filteredGroups after a search or filter change, replacing the whole
     * content view so the chosen layout matches: the letter bar shows only with the preference on,
     * an alphabetical sort in either direction, and no active query.
     */
    private void updateGridAdapter() {
        final SharedPreferences preference = Preference.getPreference(this);
        final float rawCoverSize = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());
        LibraryCoverSize coverSize;
        try {
            coverSize = LibraryCoverSize.get(rawCoverSize);
        } catch (final Exception e) {
            coverSize = LibraryCoverSize.DEFAULT;
        }
        final Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
        // Same width formula as the sort dialog, with the height kept at 3/2 of the width.
        final int width = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / coverSize.getSize());
        final int height = width * 3 / 2;
        final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(this, this.filteredGroups, width, height);
        final boolean showQuickAccess = preference.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive())
                && (this.sortMode == LibrarySortMode.ALPHA || this.sortMode == LibrarySortMode.INVERT_ALPHA)
                && (this.currentQuery == null || this.currentQuery.length() == 0);
        // The old adapter is closed before setContentView discards its grid.
        closeAdapter((GridView) findViewById(R.id.gridview));
        if (showQuickAccess) {
            setContentView(R.layout.library_grid);
        } else {
            setContentView(R.layout.library_grid_no_quick_access);
        }
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gridview.setColumnWidth(width);
            }
        });
        gridview.setOnItemClickListener(new ClickListener());
        gridview.setOnItemLongClickListener(new LongClickListener());
        // The map is cleared before regeneration, because generateQuickAccessMap only adds missing
        // letters.
        if (showQuickAccess) {
            this.quickAccess.clear();
            generateQuickAccessMap(this.filteredGroups);
            grayedOutInvalidQuickAccess();
        } else {
            this.quickAccess.clear();
        }
        closeAdapter(gridview);
        gridview.setFastScrollEnabled(showQuickAccess);
        gridview.setFastScrollAlwaysVisible(showQuickAccess);
        gridview.setAdapter(adapter);
    }

    @Override
    protected boolean isOverlayedTitle() {
        return false;
    }

    /**
     * Opens the comic grid for the clicked group's collection ids, and the result returns under
     * REQUEST_DISPLAY_COMIC. Positions outside filteredGroups are ignored.
     */
    private final class ClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long line) {
            final List<ComicGroup> comicsInGrid = LibraryCollectionGridDialog.this.filteredGroups;
            if (comicsInGrid != null && position >= 0 && position < comicsInGrid.size()) {
                final ComicGroup group = comicsInGrid.get(position);
                final Intent intent = new Intent(LibraryCollectionGridDialog.this, LibraryComicGridDialog.class);
                intent.putExtra("collectionId", CoreHelper.convertToArray(group.getCollectionIds()));
                LibraryCollectionGridDialog.this.startActivityForResult(intent, REQUEST_DISPLAY_COMIC);
            }
        }
    }

    /**
     * Sends the pressed group's collection ids to the action dialog through a bundle. Returning
     * true consumes the press so no click follows.
     */
    private final class LongClickListener implements OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long line) {
            final ComicGroup group = LibraryCollectionGridDialog.this.filteredGroups.get(position);
            final Bundle bundle = new Bundle();
            bundle.putLongArray(LibraryCollectionGridDialog.COLLECTION_IDS_KEY, CoreHelper.convertToArray(group.getCollectionIds()));
            CoreHelper.showDialog(LibraryCollectionGridDialog.this, DIALOG_ACTION_OPTION, bundle);
            return true;
        }
    }

    /**
     * Loads groups off the UI thread and posts view changes with runOnUiThread. It then applies
     * the filter and sort and hands the adapter to the grid. setDialog must be called before
     * start, because run uses the dialog without a check.
     */
    private final class InitLibraryThread extends CustomThread {
        private final boolean checkEmpty;
        private final float coverSize;
        private ProgressDialog dialog;

        private InitLibraryThread(final boolean checkEmpty, final float coverSize) {
            super();
            this.checkEmpty = checkEmpty;
            this.coverSize = coverSize;
        }

        @Override
        public void run() {
            try {
                final GridView gridview = (GridView) findViewById(R.id.gridview);

                final SharedPreferences preference = Preference.getPreference(LibraryCollectionGridDialog.this);
                final boolean displayTouchScreen = preference.getBoolean(ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                        ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridview.setFastScrollEnabled(displayTouchScreen);
                        gridview.setFastScrollAlwaysVisible(displayTouchScreen);
                    }
                });
                List<ComicGroup> groups = new ArrayList<>();

                final String collectionGroupingMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                        LibraryCollectionGrouping.DEFAULT.name());
                LibraryCollectionGrouping gmode;
                try {
                    gmode = LibraryCollectionGrouping.valueOf(collectionGroupingMode);
                } catch (final Exception e) {
                    gmode = LibraryCollectionGrouping.DEFAULT;
                }

                // Rebuilds from the database when the cache is off or empty. Otherwise it reuses
                // the cached groups after clearing their read status.
                if (!LibraryCacheHelper.isUseCache() || LibraryCacheHelper.getComicGroupsCache() == null) {
                    final List<Library> libraries = getDbHelper().listOfLibrary(true);
                    boolean interrupted = false;
                    // The label lets an interrupt inside the collection loop leave both loops at
                    // once.
                    mainLoop: for (final Library library : libraries) {
                        final Type providerType = library.getProviderType();
                        final String providerExtra = library.getProviderExtra();
                        List<Collection> collections = getDbHelper().listOfCollection(library);
                        // Each collection returned by groupingCollection becomes one ComicGroup
                        // that carries its list of collection ids.
                        collections = LibraryProviderHelper.groupingCollection(gmode, library, collections);
                        // Progress is per library: it restarts at 0 out of that library's
                        // collection count.
                        this.dialog.setIndeterminate(false);
                        this.dialog.setProgress(0);
                        this.dialog.setMax(collections.size());

                        final String libraryName = library.getName();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InitLibraryThread.this.dialog.setMessage(LOADING_ITEM_MSG + libraryName);
                            }
                        });

                        for (final Collection collection : collections) {
                            // liste des comics
                            final List<Comic> comics = getDbHelper().listOfComic(collection);

                            final int bookCount = comics.size();
                            final Date collectionCreation = collection.getCreationDate();
                            final List<Long> collectionIds = collection.getCollectionIds();
                            final ComicGroup group = new ComicGroup(collectionIds, collection.getName(), bookCount, collectionCreation);
                            groups.add(group);

                            for (final Comic comic : comics) {
                                final long comicId = comic.getComicId();
                                final int currentPageIndex = comic.getCurrentPageIndex();
                                final int pageCount = comic.getPageCount();
                                final Date creationDate = comic.getCreationDate();
                                final String currentPagePath = comic.getCurrentPage();
                                final String firstPath = comic.getFirstPage();
                                final Date lastReadDate = comic.getLastReadDate();
                                final boolean hasBookmark = getDbHelper().hasBookmark(comicId);
                                // Joins the collection and comic names directly, with no separator
                                // added here.
                                final String comicPrettyPath = collection.getName() + comic.getName();
                                final String path = comic.getPath();
                                // The thumbnail uses the current page when there is one, otherwise
                                // the first page.
                                final String thumbnailPath = (currentPagePath == null ? firstPath : currentPagePath);
                                group.addComic(new ComicItem(comicId, comicPrettyPath, path, thumbnailPath, firstPath, currentPageIndex, pageCount, providerType,
                                        providerExtra, creationDate, lastReadDate, comic.isAlreadyRead(), hasBookmark));
                            }
                            group.sort(ITEM_TITLE_COMPARATOR);

                            this.dialog.incrementProgressBy(1);
                            // The interrupt check runs after each finished collection. The partial
                            // list still becomes comicGroups but is not written to the cache.
                            if (isInterrupted()) {
                                interrupted = true;
                                break mainLoop;
                            }
                        }
                        if (isInterrupted()) {
                            interrupted = true;
                            break;
                        }
                    }
                    LibraryCollectionGridDialog.this.comicGroups = groups;
                    if (!interrupted) {
                        LibraryCacheHelper.setComicGroupsCache(groups);
                    }
                } else {
                    LibraryCacheHelper.clearReadStatus();
                    // Sets comicGroups and the local list to the same cached object, so clean
                    // keeps it while the cache is on.
                    groups = LibraryCollectionGridDialog.this.comicGroups = LibraryCacheHelper.getComicGroupsCache();
                }

                // affichage

                final Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
                // Uses the cover size carried in from the dialog bundle, not a fresh preference
                // read.
                final int width = (int) (Math.min(display.getWidth(), display.getHeight()) * PADDING_RATIO / this.coverSize);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridview.setColumnWidth(width);
                    }
                });

                final int height = width * 3 / 2;

                // filterMode is loaded from preferences only on the first load. Later reloads keep
                // the mode chosen from the menu.
                if (LibraryCollectionGridDialog.this.filterMode == null) {
                    final String filterMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE, LibraryFilterMode.DEFAULT.name());
                    try {
                        LibraryCollectionGridDialog.this.filterMode = LibraryFilterMode.valueOf(filterMode);
                    } catch (final Exception e) {
                        LibraryCollectionGridDialog.this.filterMode = LibraryFilterMode.DEFAULT;
                    }
                }
                LibraryCollectionGridDialog.this.filteredGroups = filterComics(groups);
                if (LibraryCollectionGridDialog.this.sortMode == null) {
                    final String defaultSortMode = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE, LibrarySortMode.DEFAULT.name());
                    try {
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.valueOf(defaultSortMode);
                    } catch (final Exception e) {
                        LibraryCollectionGridDialog.this.sortMode = LibrarySortMode.DEFAULT;
                    }
                }

                sortComics(LibraryCollectionGridDialog.this.filteredGroups);
                final LibraryCollectionGridAdapter adapter = new LibraryCollectionGridAdapter(LibraryCollectionGridDialog.this, LibraryCollectionGridDialog.this.filteredGroups, width, height);

                // quickAccess is generated here, before the adapter is set, and the letter views
                // are grayed out on the UI thread.
                if (LibraryCollectionGridDialog.this.sortMode == LibrarySortMode.ALPHA || LibraryCollectionGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA) {
                    generateQuickAccessMap(LibraryCollectionGridDialog.this.filteredGroups);
                } else {
                    LibraryCollectionGridDialog.this.quickAccess.clear();
                }

                int selectedCollectionIndex = -1;
                int selectedComicIndex = -1;

                ComicGroup comicGroup = null;
                // Auto-open needs both ids. The loop finds the first filtered group that contains
                // collectionId, then the comic's index in it. If either is missing, nothing opens
                // and both ids stay set.
                if (LibraryCollectionGridDialog.this.collectionId != -1 && LibraryCollectionGridDialog.this.comicId != -1) {
                    for (int c = 0, csize = LibraryCollectionGridDialog.this.filteredGroups.size(); c < csize; c++) {
                        comicGroup = LibraryCollectionGridDialog.this.filteredGroups.get(c);
                        if (comicGroup != null) {
                            final List<Long> collectionIds = comicGroup.getCollectionIds();
                            if (collectionIds != null && collectionIds.contains(LibraryCollectionGridDialog.this.collectionId)) {
                                selectedCollectionIndex = c;
                                break;
                            } else {
                                // Reset so that a group which does not match is not taken as found
                                // after the loop ends.
                                comicGroup = null;
                            }
                        }
                    }

                    if (comicGroup != null) {
                        for (int c = 0, csize = comicGroup.getComicCount(); c < csize; c++) {
                            final ComicItem comic = comicGroup.getComic(c);
                            if (comic != null && comic.getComicId() == LibraryCollectionGridDialog.this.comicId) {
                                selectedComicIndex = c;
                                break;
                            }
                        }
                    }
                }

                final int selectedCollectionIndexFinal = selectedCollectionIndex;
                final int selectedComicIndexFinal = selectedComicIndex;
                final ComicGroup selectedComicGroupFinal = comicGroup;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (LibraryCollectionGridDialog.this.sortMode == LibrarySortMode.ALPHA || LibraryCollectionGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA) {
                            grayedOutInvalidQuickAccess();
                        }
                        // The grid is hidden while the comic screen opens on top. onActivityResult
                        // makes it visible again.
                        if (selectedCollectionIndexFinal != -1 && selectedComicIndexFinal != -1) {
                            gridview.setVisibility(View.INVISIBLE);
                        }
                        closeAdapter(gridview);
                        gridview.setAdapter(adapter);
                        try {
                            if (selectedCollectionIndexFinal != -1 && selectedComicIndexFinal != -1) {
                                gridview.setSelection(selectedCollectionIndexFinal);
                                final Intent intent = new Intent(LibraryCollectionGridDialog.this, LibraryComicGridDialog.class);
                                intent.putExtra("collectionId", CoreHelper.convertToArray(selectedComicGroupFinal.getCollectionIds()));
                                intent.putExtra("comic", LibraryCollectionGridDialog.this.comicId);
                                // Cleared before the screen starts, so a later reload does not
                                // open the same comic again.
                                LibraryCollectionGridDialog.this.comicId = -1;
                                LibraryCollectionGridDialog.this.collectionId = -1;
                                LibraryCollectionGridDialog.this.startActivityForResult(intent, REQUEST_DISPLAY_COMIC);
                            }
                        } catch (final Exception e) {
                            LOG.error("Unable to select current comics", e);
                        }
                    }
                });

                // Removes the managed dialog by the same id that started this thread, through the
                // activity that owns it.
                final Activity activity = this.dialog.getOwnerActivity();
                if (activity != null) {
                    if (this.checkEmpty) {
                        activity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
                    } else {
                        activity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
                    }
                }
                // With the check-empty id and nothing loaded, the user is sent to LibraryList. Its
                // result returns under REQUEST_ADD_LIBRARY.
                if (this.checkEmpty) {
                    // cas particulier où c'est le premier affichage de l'écran.
                    // Comme on n'a aucune librairie de définie, on passe réellement par l'initialisation des librairie.
                    if (groups == null || groups.isEmpty()) {
                        final Intent intent = new Intent(LibraryCollectionGridDialog.this, LibraryList.class);
                        LibraryCollectionGridDialog.this.startActivityForResult(intent, REQUEST_ADD_LIBRARY);
                    }
                }
            } finally {
                // Resets the flag even after an exception, so a later initLibrary can start a new
                // load.
                LibraryCollectionGridDialog.this.refreshThreadRunning.compareAndSet(true, false);
            }
        }

        private void setDialog(final ProgressDialog dialog) {
            this.dialog = dialog;
        }
    };

    /**
     * Rescans the long-pressed collections of one library through its provider, writing the
     * library, collections and comics to the database, then reloads the grid. When
     * selectedLibraryId is -1, a new Library is built from the provider entry instead of being
     * looked up.
     */
    private final class InsertComicsHierarchyInDBThread extends CustomThread {
        private final boolean inTransaction;
        private final boolean cleanOldEntries;
        private final String providerName;
        private final String filePath;
        private final long selectedLibraryId;
        private final long[] selectedCollectionIds;
        private final int dialogId;
        private LibraryProgressDialog progress;
        private Dialog progressDialog;

        public InsertComicsHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final String providerName, final String filePath,
                final long selectedLibraryId, final long[] selectedCollectionIds, final int dialogId) {
            super();
            this.inTransaction = inTransaction;
            this.cleanOldEntries = cleanOldEntries;
            this.providerName = providerName;
            this.filePath = filePath;
            this.selectedLibraryId = selectedLibraryId;
            this.selectedCollectionIds = selectedCollectionIds;
            this.dialogId = dialogId;
        }

        @Override
        public void run() {

            // One timestamp for the whole scan, passed both to getComics and to cleanLibrary.
            final long nowMs = System.currentTimeMillis();
            Type type;
            try {
                type = Type.valueOf(this.providerName);
            } catch (final Exception e) {
                type = Type.DEFAULT;
            }
            final Provider provider = ProviderFactory.getProvider(type);
            // The provider's folder cache is cleared before the provider is initialized from the
            // stored properties and the root path is read.
            provider.clearFolderCache();
            final SharedPreferences preferences = Preference.getPreference(LibraryCollectionGridDialog.this);
            provider.init(LibraryCollectionGridDialog.this, PropertyProviderFactory.getProvider(preferences));

            final GridView gridview = (GridView) findViewById(R.id.gridview);
            // Only a folder root is scanned. A missing entry or a plain file just removes the
            // dialog, with no reload.
            final ProviderEntry entryFile = provider.getFile(this.filePath, gridview);
            if (entryFile != null) {
                if (entryFile.isFolder()) {
                    // insertion dans la base de toute l'arborescence
                    final SQLiteDatabase db = getDbHelper().getDatabase();
                    // The transaction is used only when inTransaction is set. The callers in this
                    // class pass false.
                    if (this.inTransaction) {
                        db.beginTransaction();
                    }
                    try {
                        final File cacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryCollectionGridDialog.this, preferences);
                        final File coverFolder = new File(cacheFolder, COVER_FOLDER);

                        CoverGeneration coverGeneration;
                        try {
                            coverGeneration = CoverGeneration.valueOf(
                                    preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name()));
                        } catch (final Exception e) {
                            coverGeneration = CoverGeneration.DEFAULT;
                        }

                        Library library;
                        if (this.selectedLibraryId == -1) {
                            final String providerExtra = provider.getExtra(preferences);
                            library = new Library(type, providerExtra, entryFile.getName(), entryFile.getPath(), entryFile.getPrettyPath(), true);
                        } else {
                            library = getDbHelper().findLibrary(this.selectedLibraryId);
                            // An existing library gets a new refresh date and is written back
                            // through insertLibrary like a new one.
                            library.setRefreshDate(System.currentTimeMillis());
                        }
                        getDbHelper().insertLibrary(library);

                        {
                            for (final long collectionId : this.selectedCollectionIds) {
                                final Collection collection = getDbHelper().findCollection(collectionId);
                                if (collection != null) {

                                    // The title change is posted to the UI thread, while the
                                    // progress calls are made directly from this thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InsertComicsHierarchyInDBThread.this.progressDialog.setTitle(R.string.library_menu_add_message);
                                        }
                                    });
                                    // Each collection restarts the bars: global at 0 of 1, current
                                    // and download at 0, and the header shows the collection name.
                                    this.progress.updateGlobalProgress(0, 1);
                                    this.progress.setGlobalIndeterminate(false);
                                    this.progress.setDownloadIndeterminate(false);
                                    this.progress.updateCurrentProgress(0);
                                    this.progress.updateDownloadProgress(0);
                                    this.progress.updateGlobalHeader(collection.getName());

                                    collection.setRefreshDate(System.currentTimeMillis());
                                    getDbHelper().insertCollection(collection, provider, LibraryCollectionGridDialog.this, coverFolder, coverGeneration,
                                            this.progress.getDownloadProgressBar());

                                    final List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryCollectionGridDialog.this,
                                            LibraryCollectionGridDialog.this, nowMs, coverFolder, coverGeneration, this.progress);
                                    if (!comics.isEmpty()) {
                                        int i = 0;
                                        final int finalSize = comics.size();
                                        // Checked before each comic, so an interrupt stops inserts
                                        // mid-collection.
                                        comicloop: for (final Comic comic : comics) {
                                            if (isInterrupted()) {
                                                break comicloop;
                                            }
                                            this.progress.updateCurrentHeader(comic.getName());
                                            this.progress.updateDownloadHeader(comic.getName());
                                            this.progress.updateDownloadProgress(0);

                                            getDbHelper().insertComic(comic, provider, LibraryCollectionGridDialog.this, coverFolder, coverGeneration,
                                                    this.progress.getDownloadProgressBar());

                                            // Example: with 4 comics the current bar goes 1/4,
                                            // 2/4, 3/4, 4/4.
                                            this.progress.updateCurrentProgress(++i, finalSize);
                                        }
                                    }
                                    this.progress.updateGlobalProgress(1, 1);

                                    // Cleanup needs a known library id and runs only when the scan
                                    // was not interrupted. An empty scan deletes the collection;
                                    // otherwise cleanLibrary receives the scan time.
                                    if (!isInterrupted() && this.cleanOldEntries && this.selectedLibraryId != -1 && collectionId != -1) {
                                        if (comics.isEmpty()) {
                                            getDbHelper().deleteCollection(collectionId);
                                        } else {
                                            getDbHelper().cleanLibrary(this.selectedLibraryId, collectionId, nowMs);
                                        }
                                    }
                                }
                            }
                        }

                        // Without setTransactionSuccessful, endTransaction rolls the work back, so
                        // an interrupted transactional run keeps nothing.
                        if (!isInterrupted() && this.inTransaction) {
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        if (this.inTransaction) {
                            db.endTransaction();
                        }
                    }
                    // The dialog is removed after any transaction ends. The reload is posted to
                    // the UI thread because clean and initLibrary touch views, and it is skipped
                    // when interrupted.
                    removeDialog(this.dialogId);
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
                    removeDialog(this.dialogId);
                }
            } else {
                removeDialog(this.dialogId);
            }
        }

        public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
            this.progressDialog = progressDialog;
            this.progress = progress;
        }
    }

    /**
     * Rescans every stored library through its provider. Collections come from getCollections,
     * each collection and its comics are inserted, and stale entries are cleaned per collection
     * and then per library before the grid reloads.
     */
    private final class RefreshAllHierarchyInDBThread extends CustomThread {
        private final boolean inTransaction;
        private final boolean cleanOldEntries;
        private final int dialogId;
        private LibraryProgressDialog progress;
        private Dialog progressDialog;

        public RefreshAllHierarchyInDBThread(final boolean inTransaction, final boolean cleanOldEntries, final int dialogId) {
            super();
            this.inTransaction = inTransaction;
            this.cleanOldEntries = cleanOldEntries;
            this.dialogId = dialogId;
        }

        @Override
        public void run() {
            final long nowMs = System.currentTimeMillis();
            // insertion dans la base de toute l'arborescence
            final SQLiteDatabase db = getDbHelper().getDatabase();
            // The transaction is used only when inTransaction is set. The caller in this class
            // passes false.
            if (this.inTransaction) {
                db.beginTransaction();
            }
            try {
                final SharedPreferences preferences = Preference.getPreference(LibraryCollectionGridDialog.this);
                final File cacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryCollectionGridDialog.this, preferences);
                final File coverFolder = new File(cacheFolder, COVER_FOLDER);
                CoverGeneration coverGeneration;

                try {
                    coverGeneration = CoverGeneration.valueOf(
                            preferences.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name()));
                } catch (final Exception e) {
                    coverGeneration = CoverGeneration.DEFAULT;
                }
                final List<Library> libraries = getDbHelper().listOfLibrary(true);
                // The interrupt check runs before each library and before each collection. Comics
                // stop at the check inside the comic loop.
                for (final Library library : libraries) {
                    if (isInterrupted()) {
                        break;
                    }
                    final Type libType = library.getProviderType();
                    final Provider provider = ProviderFactory.getProvider(libType);

                    final String providerExtra = library.getProviderExtra();
                    // Each library initializes its own provider with that library's stored extra
                    // before its collections are listed.
                    provider.init(LibraryCollectionGridDialog.this, providerExtra, preferences);
                    library.setRefreshDate(System.currentTimeMillis());
                    getDbHelper().insertLibrary(library);
                    final List<Collection> collections = LibraryProviderHelper.getCollections(library, LibraryCollectionGridDialog.this, LibraryCollectionGridDialog.this, this.progress);
                    for (final Collection collection : collections) {
                        if (isInterrupted()) {
                            break;
                        }
                        if (collection != null) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RefreshAllHierarchyInDBThread.this.progressDialog.setTitle(R.string.library_menu_add_message);
                                }
                            });
                            this.progress.updateGlobalProgress(0, 1);
                            this.progress.setGlobalIndeterminate(false);
                            this.progress.setDownloadIndeterminate(false);
                            this.progress.updateCurrentProgress(0);
                            this.progress.updateDownloadProgress(0);
                            this.progress.updateGlobalHeader(collection.getName());

                            collection.setRefreshDate(System.currentTimeMillis());
                            getDbHelper().insertCollection(collection, provider, LibraryCollectionGridDialog.this, coverFolder, coverGeneration, this.progress.getDownloadProgressBar());

                            final List<Comic> comics = LibraryProviderHelper.getComics(library, collection, LibraryCollectionGridDialog.this, LibraryCollectionGridDialog.this, nowMs, coverFolder,
                                    coverGeneration, this.progress);
                            if (!comics.isEmpty()) {
                                int i = 0;
                                final int finalSize = comics.size();
                                comicloop: for (final Comic comic : comics) {
                                    if (isInterrupted()) {
                                        break comicloop;
                                    }
                                    this.progress.updateCurrentHeader(comic.getName());
                                    this.progress.updateDownloadHeader(comic.getName());
                                    this.progress.updateDownloadProgress(0);

                                    getDbHelper().insertComic(comic, provider, LibraryCollectionGridDialog.this, coverFolder, coverGeneration, this.progress.getDownloadProgressBar());

                                    this.progress.updateCurrentProgress(++i, finalSize);
                                }
                            }
                            this.progress.updateGlobalProgress(1, 1);

                            if (!isInterrupted() && this.cleanOldEntries) {
                                // Cleanup uses the first of the collection's ids. A collection
                                // with no ids skips it.
                                final List<Long> collectionIds = collection.getCollectionIds();
                                long collectionId = -1;
                                if (collectionIds.size() > 0) {
                                    collectionId = collectionIds.get(0);
                                }
                                if (collectionId != -1) {
                                    if (comics.isEmpty()) {
                                        getDbHelper().deleteCollection(collectionId);
                                    } else {
                                        getDbHelper().cleanLibrary(library.getId(), collectionId, nowMs);
                                    }
                                }
                            }
                        }
                    }

                    // After its collections, the whole library is cleaned against the scan time,
                    // unless interrupted.
                    if (!isInterrupted() && this.cleanOldEntries) {
                        getDbHelper().cleanLibrary(library.getId(), nowMs);
                    }

                    if (!isInterrupted() && this.inTransaction) {
                        db.setTransactionSuccessful();
                    }
                }
            } finally {
                if (this.inTransaction) {
                    db.endTransaction();
                }
            }
            // The dialog is removed whether or not the run was interrupted. Only an uninterrupted
            // run clears and reloads the grid on the UI thread.
            removeDialog(this.dialogId);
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

        public void setProgressBar(final Dialog progressDialog, final LibraryProgressDialog progress) {
            this.progressDialog = progressDialog;
            this.progress = progress;
        }
    };
}
