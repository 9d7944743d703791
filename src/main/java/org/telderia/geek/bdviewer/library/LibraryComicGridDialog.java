/*
 * Shows the comics of the collections whose IDs arrive in the launching intent as a cover grid,
 * and returns the chosen comic to the caller as the activity result. initLibrary shows a managed
 * progress dialog, and onPrepareDialog creates and starts the InitLibraryThread that fills the
 * grid. A collection refresh runs InsertComicsHierarchyInDBThread the same way, then reloads the
 * grid. The full list comicItems is narrowed by the read filter and the search query into
 * filteredItems, which sorting, the adapter, the quick-access map and the listeners all read. Read
 * changes, removals and refreshes are collected and returned as extras on back.
 */
package org.telderia.geek.bdviewer.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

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
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ActivityProgressDialog;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.LibraryAutoLoad;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryFilterMode;
import org.telderia.geek.bdviewer.gui.option.LibrarySortMode;
import org.telderia.geek.bdviewer.gui.option.ShowAlphaQuickAccessInLibraryView;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.library.gui.CollectionComic;
import org.telderia.geek.bdviewer.library.gui.CollectionComicRead;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.LibraryComicGridAdapter;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemAction;
import org.telderia.geek.bdviewer.library.gui.action.LibraryItemActionManager;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

/**
 * Dialog which allows to select a comic stored in the library to open it.
 */
public final class LibraryComicGridDialog extends CustomActivity
{

    /** {@link Logger} associated to this class. */
    private static final Logger LOG = LoggerBuilder.getLogger(LibraryComicGridDialog.class.getName());

    /**
     * Thread loading the comics of the displayed collections.
     *
     */
    private final class InitLibraryThread extends CustomThread
    {
        /** Indicates if we are checking for empty library. */
        private final boolean checkEmpty;

        /** Progress dialog. */
        private ProgressDialog dialog;

        /** Cover size. */
        private final float coverSize;

        /**
         * Constructor.
         * 
         * @param empty
         *            indicates if we are checking for empty library.
         * @param size
         *            cover size.
         */
        private InitLibraryThread(final boolean empty, final float size)
        {
            this.checkEmpty = empty;
            this.coverSize = size;
        }

        /**
         * Builds one ComicItem per stored comic of each listed collection while advancing the
         * progress dialog, then filters and sorts the items, builds the adapter and hands all view
         * work to the UI thread. Views are changed only inside runOnUiThread blocks, because this
         * method runs on the worker thread. When the load was started with the empty check and
         * nothing was found, it opens the library manager. The finally block clears
         * refreshThreadRunning whatever happens, so initLibrary can start the next load.
         */
        @Override
        public void run()
        {
            // try to get the library
            try
            {

                // The grid is looked up here but changed only inside runOnUiThread posts: fast
                // scroll, column width, adapter and selection.
                final GridView gridview = (GridView) findViewById(R.id.gridview);

                final SharedPreferences preference = Preference.getPreference(LibraryComicGridDialog.this);

                // The single preference instance read here also supplies the grouping, filter and
                // sort settings further down.
                final boolean showAlphaQuickAccess = preference.getBoolean(
                        ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                        ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());

                LibraryComicGridDialog.this.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        gridview.setFastScrollEnabled(showAlphaQuickAccess);
                        gridview.setFastScrollAlwaysVisible(showAlphaQuickAccess);
                    }
                });

                // A stored grouping name that is not a constant makes valueOf throw, and the catch
                // falls back to the default grouping rather than aborting the load.
                final String collectionGroupingString = preference.getString(
                        ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                        LibraryCollectionGrouping.DEFAULT.name());

                LibraryCollectionGrouping collectionGrouping = null;
                try
                {
                    collectionGrouping = LibraryCollectionGrouping.valueOf(collectionGroupingString);
                }
                catch (final Exception e)
                {
                    collectionGrouping = LibraryCollectionGrouping.DEFAULT;
                }

                // Holds the name of the first collection found in the database. It becomes the
                // activity title, and it stays null only if no listed collection exists, which
                // selects the generic library title.
                String tmpCollectionName = null;
                final List<ComicItem> comics = new ArrayList<ComicItem>();
                // Collections are read in intent order, so with several collections the items are
                // appended collection by collection before sorting rearranges them.
                for (long collectionId: LibraryComicGridDialog.this.collectionIds)
                {

                    // An ID with no collection row is skipped without a message, and the remaining
                    // IDs are still loaded.
                    final Collection collection = getDbHelper().findCollection(collectionId);

                    if (collection != null)
                    {

                        if(tmpCollectionName == null)
                        {
                            tmpCollectionName = collection.getName();
                        }


                        // we load it
                        final Library library = getDbHelper().findLibrary(collection.getLibraryId());

                        // get library properties
                        final Provider.Type providerTypeFinal = library.getProviderType();
                        // Provider type and extra are copied into every ComicItem, so a click can
                        // initialise the right provider without reading the library row again.
                        final String providerExtraFinal = library.getProviderExtra();

                        // The comics of this collection are read in one query; the list size
                        // becomes the progress maximum below.
                        final List<Comic> collectionComics = getDbHelper().listOfComic(collectionId);

                        // The bar is reset for each collection: with two collections of 12 and 5
                        // comics it runs 0 to 12, then restarts at 0 with a maximum of 5.
                        this.dialog.setIndeterminate(false);
                        this.dialog.setProgress(0);
                        this.dialog.setMax(collectionComics.size());

                        // The message text is changed on the UI thread, with the collection name
                        // appended to the prefix set in onCreate.
                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                InitLibraryThread.this.dialog.setMessage(LibraryComicGridDialog.LOADING_ITEM_MSG
                                        + collection.getName());
                            }
                        });

                        // Each comic is turned into a display item; interruption is checked after
                        // each one.
                        for (final Comic comic : collectionComics)
                        {
                            final long comicId = comic.getComicId();
                            final int currentPageIndex = comic.getCurrentPageIndex();
                            final int pageCount = comic.getPageCount();

                            final Date creationDate = comic.getCreationDate();
                            final String pageToLoad = comic.getCurrentPage();
                            final String firstPage = comic.getFirstPage();
                            final Date lastAccessDate = comic.getLastReadDate();
                            // The bookmark flag costs one database query per comic, so large
                            // collections make as many extra queries as they have comics.
                            final boolean boomarked = getDbHelper().hasBookmark(comicId);

                            // The page opened later is the stored current page when one exists,
                            // otherwise the first page: a comic never opened has no current page
                            // and so starts at its first page.
                            final String selectedPage = (pageToLoad != null) ? pageToLoad : firstPage;

                            String displayName = null;
                            // The collection name is prefixed only when more than one collection
                            // is shown and grouping is YES_WITH_PREFIX: collection "Saga" with
                            // comic "Tome 2" gives "Saga - Tome 2"; with a single collection it
                            // stays "Tome 2".
                            if(LibraryComicGridDialog.this.collectionIds.length > 1 && collectionGrouping == LibraryCollectionGrouping.YES_WITH_PREFIX)
                            {
                                displayName = collection.getName() + " - " + comic.getName();
                            }
                            else
                            {
                                displayName = comic.getName();
                            }

                            final ComicItem comicItem = new ComicItem(comicId, displayName, comic.getPath(),
                                    selectedPage, firstPage, currentPageIndex, pageCount, providerTypeFinal,
                                    providerExtraFinal, creationDate, lastAccessDate, comic.isAlreadyRead(), boomarked);

                            comics.add(comicItem);

                            // One step per comic added, so the bar reaches its maximum once every
                            // comic of this collection has been read.
                            this.dialog.incrementProgressBy(1);

                            // a stop has just been asked
                            if (isInterrupted())
                            {
                                // The break leaves only the loop over this collection's comics;
                                // the outer loop goes on to the next collection ID.
                                break;
                            }
                        }
                    }
                }

                // A final copy is needed so the anonymous Runnable can read the name chosen in the
                // loop.
                final String collectionName = tmpCollectionName;
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(collectionName != null)
                        {
                            LibraryComicGridDialog.this.setTitle(collectionName);
                        }
                        else
                        {
                            LibraryComicGridDialog.this.setTitle(R.string.library_dialog);
                        }
                    }
                });

                // Using the smaller of the two display sides gives the same column width in
                // portrait and landscape.
                final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                @SuppressWarnings("deprecation")
                final int originalScreenMinWidth = Math.min(display.getWidth(), display.getHeight());

                // Width is the smaller screen side times PADDING_RATIO divided by the cover size:
                // with a smaller side of 1080 and a size of 3, 1080 × 0.8958333 = 967.5, divided
                // by 3 is 322.5, cast to 322 pixels.
                final int coverResizeWidth = (int) (originalScreenMinWidth * LibraryComicGridDialog.PADDING_RATIO
                        / this.coverSize);

                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        gridview.setColumnWidth(coverResizeWidth);
                    }
                });

                final int coverThumbnailWidth = coverResizeWidth;
                // Thumbnails keep a 2:3 ratio: a width of 322 gives 322 × 3 / 2 = 483 in integer
                // arithmetic.
                final int coverThumbnailHeight = coverThumbnailWidth * 3 / 2;

                // comicItems keeps the complete unfiltered list; search and filter menus rebuild
                // filteredItems from it.
                LibraryComicGridDialog.this.comicItems = comics;

                // The filter mode is read from preferences only while unset, so a filter picked
                // from the menu survives later reloads in this activity.
                if (LibraryComicGridDialog.this.filterMode == null)
                {
                    final String filterModeName = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE,
                            LibraryFilterMode.DEFAULT.name());

                    try
                    {
                        LibraryComicGridDialog.this.filterMode = LibraryFilterMode.valueOf(filterModeName);
                    }
                    catch (final Exception e)
                    {
                        LibraryComicGridDialog.this.filterMode = LibraryFilterMode.DEFAULT;
                    }

                }
                // With the ALL filter, filterComics returns the same list object, so filteredItems
                // and comicItems then share one list and the sort below also reorders comicItems.
                LibraryComicGridDialog.this.filteredItems = filterComics(comics);

                // Same fallback as in onCreate: an unknown stored name gives the default sort
                // mode.
                if (LibraryComicGridDialog.this.sortMode == null)
                {
                    final String sortModeName = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE,
                            LibrarySortMode.DEFAULT.name());

                    try
                    {
                        LibraryComicGridDialog.this.sortMode = LibrarySortMode.valueOf(sortModeName);
                    }
                    catch (final Exception e)
                    {
                        LibraryComicGridDialog.this.sortMode = LibrarySortMode.DEFAULT;
                    }

                }
                // Sorting happens in place on filteredItems before the adapter and quick-access
                // map are built from it, so their positions agree.
                sortComics(LibraryComicGridDialog.this.filteredItems);

                int selectedComicIndex = -1;

                // comicId comes from the intent extras; -1 means no comic asked to be selected,
                // and the linear search leaves the index at -1 when the comic is filtered out.
                if (LibraryComicGridDialog.this.comicId != -1)
                {
                    final int size = LibraryComicGridDialog.this.filteredItems.size();
                    for (int i = 0; i < size; i++)
                    {
                        final ComicItem tmpComic = LibraryComicGridDialog.this.filteredItems.get(i);
                        if (tmpComic != null && tmpComic.getComicId() == LibraryComicGridDialog.this.comicId)
                        {
                            selectedComicIndex = i;
                            break;
                        }
                    }
                }

                final int selectedComicIndexFinal = selectedComicIndex;

                // The adapter is built on the worker thread and only attached to the grid on the
                // UI thread below.
                final LibraryComicGridAdapter adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this,
                        LibraryComicGridDialog.this.filteredItems, coverThumbnailWidth, coverThumbnailHeight);

                // in case of alpha sorting, generates map to provide a quick access to files
                if (LibraryComicGridDialog.this.sortMode == LibrarySortMode.ALPHA
                        || LibraryComicGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA)
                {

                    // The letter-to-position map is only meaningful for title order, so any other
                    // sort clears it and quickScroll then finds nothing.
                    generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
                }
                else
                {
                    LibraryComicGridDialog.this.quickAccess.clear();
                }

                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        // in case of alpha sorting, the invalid quick accesses are grayed out
                        if (LibraryComicGridDialog.this.sortMode == LibrarySortMode.ALPHA
                                || LibraryComicGridDialog.this.sortMode == LibrarySortMode.INVERT_ALPHA)
                        {

                            // Buttons whose letter has no entry in the map are disabled before the
                            // new adapter appears.
                            grayedOutInvalidQuickAccess();
                        }

                        // The old adapter is closed before it is replaced, which releases its
                        // resources rather than leaving them to the discarded adapter.
                        closeAdapter(gridview);
                        gridview.setAdapter(adapter);

                        if (selectedComicIndexFinal != -1)
                        {
                            try
                            {
                                gridview.setSelection(selectedComicIndexFinal);

                                // The requested comic is selected once; resetting comicId to -1
                                // keeps later reloads from jumping back to it. It is only reset
                                // when setSelection did not throw.
                                LibraryComicGridDialog.this.comicId = -1;
                            }
                            catch (final Exception exception)
                            {
                                LOG.error("Unable to select current comics", exception);
                            }
                        }

                    }

                });

                // release the dialog
                final Activity ownerActivity = this.dialog.getOwnerActivity();
                // The dialog removed is the one whose ID matches checkEmpty, mirroring the ID
                // onPrepareDialog read it from. Removing rather than dismissing makes the next
                // showDialog build it again through onCreateDialog.
                if (ownerActivity != null)
                {
                    if (this.checkEmpty)
                    {
                        ownerActivity.removeDialog(DIALOG_PROGRESS_CHECK_EMPTY);
                    }
                    else
                    {
                        ownerActivity.removeDialog(DIALOG_PROGRESS_NO_CHECK);
                    }
                }

                // if library is empty
                if (this.checkEmpty && comics.isEmpty())
                {
                    // we launch the library management
                    final Intent libraryIntent = new Intent(LibraryComicGridDialog.this, LibraryList.class);
                    // The library manager is started for REQUEST_ADD_LIBRARY; a RESULT_OK from it
                    // makes onActivityResult clean the grid and load again without the empty
                    // check.
                    startActivityForResult(libraryIntent, REQUEST_ADD_LIBRARY);
                }
            }
            finally
            {
                // Runs even when the load throws, so the flag set by initLibrary is always
                // released.
                LibraryComicGridDialog.this.refreshThreadRunning.compareAndSet(true, false);
            }
        }

        /**
         * Change the dialog linked to this action.
         * 
         * @param dialogArg
         *            new dialog.
         */
        private void setDialog(final ProgressDialog dialogArg)
        {
            // Must be called before start, since run uses the dialog without a null check;
            // onPrepareDialog does this.
            this.dialog = dialogArg;
        }
    }

    /**
     * Rescans one collection through its provider and rewrites the database: the library row and
     * collection row are saved, every listed comic is inserted with its cover, and unless
     * interrupted stale entries are cleaned, after which the grid is reloaded. setProgressBar must
     * be called before start because run drives both the dialog and the progress views. The
     * dialogId field decides which managed dialog run removes when it ends.
     */
    private final class InsertComicsHierarchyInDBThread extends CustomThread
    {
        /** Indicates if it has to be executed with transaction. */
        private final boolean inTransaction;

        /** Indicates if it has to clean old entries or not. */
        private final boolean cleanOldEntries;

        /** Provider name. */
        private final String providerName;

        /** File path. */
        private final String filePath;

        /** Selected library ID. */
        private final long selectedLibraryId;

        /** Selected collection ID. */
        private final long selectedCollectionId;

        /**
         * Progress dialog associated to this thread.
         */
        private Dialog progressDialog;

        /** Progress bar. */
        private LibraryProgressDialog progress;

        /** Associated dialog ID. */
        private final int dialogId;

        /**
         * Constructor.
         * 
         * @param executeInTransaction
         *            indicates if it has to be executed in a transaction
         * @param shouldCleanOldEntries
         *            indicates if it has to clean old entries or not
         * @param providerNameParameter
         *            provider name
         * @param filePathParameter
         *            file path
         * @param selectedLibraryIdParameter
         *            selected library ID
         * @param selectedCollectionIdParameter
         *            selected collection ID
         * @param dialogIdParameter
         *            associated dialog ID
         */
        public InsertComicsHierarchyInDBThread(final boolean executeInTransaction,
                final boolean shouldCleanOldEntries, final String providerNameParameter,
                final String filePathParameter, final long selectedLibraryIdParameter,
                final long selectedCollectionIdParameter, final int dialogIdParameter)
        {
            // onPrepareDialog creates this thread without a transaction and with cleaning enabled,
            // passing the IDs from the refresh bundle and its own dialog ID.
            this.inTransaction = executeInTransaction;
            this.cleanOldEntries = shouldCleanOldEntries;
            this.providerName = providerNameParameter;
            this.filePath = filePathParameter;
            this.selectedLibraryId = selectedLibraryIdParameter;
            this.selectedCollectionId = selectedCollectionIdParameter;
            this.dialogId = dialogIdParameter;
        }

        @Override
        public void run()
        {
            // The start time is taken once and given both to LibraryProviderHelper.getComics and
            // to cleanLibrary, so both calls see the same value for this run.
            final long currentTimeMillis = System.currentTimeMillis();

            Provider.Type type = null;
            try
            {
                // The type name comes from Provider.Type.name() in onPrepareDialog; any name that
                // valueOf rejects falls back to the default provider type.
                type = Provider.Type.valueOf(this.providerName);
            }
            catch (final Exception e)
            {
                type = Provider.Type.DEFAULT;
            }

            // initialize the provider
            final Provider provider = ProviderFactory.getProvider(type);
            // The provider's folder cache is cleared, then the provider is initialised with
            // properties built from the current preferences before any entry is read.
            provider.clearFolderCache();
            final SharedPreferences preference = Preference.getPreference(LibraryComicGridDialog.this);
            provider.init(LibraryComicGridDialog.this, PropertyProviderFactory.getProvider(preference));

            final GridView pGridView = (GridView) findViewById(R.id.gridview);

            // The library root path is resolved first; listing only goes on when it is an existing
            // folder.
            final ProviderEntry directory = provider.getFile(this.filePath, pGridView);

            // When the entry is missing or is not a folder, there are no database writes and no
            // reload; only the dialog is removed.
            if (directory != null && directory.isFolder())
            {

                // in case of a single transaction, we open it
                final SQLiteDatabase database = LibraryComicGridDialog.this.getDbHelper().getDatabase();

                // In transaction mode every insert and clean below is committed together; without
                // a commit the endTransaction in the finally block rolls them all back.
                if (this.inTransaction)
                {
                    database.beginTransaction();
                }

                try
                {

                    // Covers are written under a "cover" folder inside the viewer's cache folder.
                    final File cacheFolder = AbstractChallengerImageView.getCacheFolder(LibraryComicGridDialog.this,
                            preference);
                    final File coverFolder = new File(cacheFolder, LibraryComicGridDialog.COVER_FOLDER);
                    CoverGeneration coverGenerationMode = null;
                    try
                    {
                        // An unknown cover generation name falls back to the default mode, so a
                        // bad preference never stops the refresh.
                        final String coverGenerationModeName = preference.getString(
                                ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE,
                                CoverGeneration.DEFAULT.name());

                        coverGenerationMode = CoverGeneration.valueOf(coverGenerationModeName);
                    }
                    catch (final Exception e)
                    {
                        coverGenerationMode = CoverGeneration.DEFAULT;
                    }

                    Library library = null;

                    // An ID of -1 means a new library, built from the resolved folder entry;
                    // otherwise the stored library is reloaded and only its refresh date is
                    // updated. insertLibrary then saves it in either case.
                    if (this.selectedLibraryId == -1)
                    {
                        final String providerExtra = provider.getExtra(preference);

                        // first we "store" the library
                        library = new Library(type, providerExtra, directory.getName(), directory.getPath(),
                                directory.getPrettyPath(), true);
                    }
                    else
                    {
                        library = LibraryComicGridDialog.this.getDbHelper()
                                .findLibrary(this.selectedLibraryId);
                        library.setRefreshDate(System.currentTimeMillis());
                    }

                    LibraryComicGridDialog.this.getDbHelper().insertLibrary(library);

                    // get the collection
                    final Collection collection = LibraryComicGridDialog.this.getDbHelper()
                            .findCollection(this.selectedCollectionId);

                    // set the dialog title
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // The dialog title is set on the UI thread; progressDialog was given
                            // by setProgressBar before start.
                            InsertComicsHierarchyInDBThread.this.progressDialog.setTitle(R.string.library_menu_add_message);
                        }
                    });

                    // The progress views are reset before work starts: the global bar shows 0 of 1
                    // and the current and download bars start at zero with determinate style.
                    this.progress.updateGlobalProgress(0, 1);
                    this.progress.setGlobalIndeterminate(false);
                    this.progress.setDownloadIndeterminate(false);
                    this.progress.updateCurrentProgress(0);
                    this.progress.updateDownloadProgress(0);
                    this.progress.updateGlobalHeader(collection.getName());

                    // The collection gets a new refresh date before insertCollection stores it
                    // together with its cover.
                    collection.setRefreshDate(System.currentTimeMillis());

                    // insert collection details
                    LibraryComicGridDialog.this.getDbHelper().insertCollection(collection, provider,
                            LibraryComicGridDialog.this, coverFolder, coverGenerationMode,
                            this.progress.getDownloadProgressBar());

                    // list the comics of the collection
                    final List<Comic> comics = LibraryProviderHelper.getComics(library, collection,
                            LibraryComicGridDialog.this, LibraryComicGridDialog.this, currentTimeMillis, coverFolder,
                            coverGenerationMode, this.progress);

                    // Comics are inserted one by one with interruption checked first; with 4
                    // comics the current bar reads 3 of 4 after the third insert. An empty listing
                    // skips the loop.
                    if (!comics.isEmpty())
                    {
                        final int size = comics.size();
                        int count = 0;
                        for (final Comic comic : comics)
                        {
                            if (isInterrupted())
                            {
                                break;
                            }

                            this.progress.updateCurrentHeader(comic.getName());
                            this.progress.updateDownloadHeader(comic.getName());
                            this.progress.updateDownloadProgress(0);

                            LibraryComicGridDialog.this.getDbHelper().insertComic(comic, provider,
                                    LibraryComicGridDialog.this, coverFolder, coverGenerationMode,
                                    this.progress.getDownloadProgressBar());
                            count++;
                            this.progress.updateCurrentProgress(count, size);
                        }
                    }

                    // The global bar is set to 1 of 1 even after an interruption, so the dialog
                    // shows completion until it is removed.
                    this.progress.updateGlobalProgress(1, 1);

                    // Cleaning runs only without interruption, when cleaning is asked for and both
                    // IDs are real. An empty listing deletes the whole collection; otherwise
                    // cleanLibrary receives this run's start time.
                    if (!isInterrupted())
                    {
                        // clean old entries according to the current update ID
                        if (this.cleanOldEntries && this.selectedLibraryId != -1 && this.selectedCollectionId != -1)
                        {
                            if (comics.isEmpty())
                            {
                                LibraryComicGridDialog.this.getDbHelper().deleteCollection(
                                        this.selectedCollectionId);
                            }
                            else
                            {
                                LibraryComicGridDialog.this.getDbHelper().cleanLibrary(this.selectedLibraryId,
                                        this.selectedCollectionId, currentTimeMillis);
                            }
                        }
                    }

                    // The commit flag is set only when the thread was not interrupted, so a
                    // cancelled refresh rolls back its writes.
                    if (!isInterrupted() && this.inTransaction)
                    {

                        // if everything is ok, commit
                        database.setTransactionSuccessful();
                    }

                }
                finally
                {

                    // end of transaction
                    if (this.inTransaction)
                    {
                        // Ends the transaction whether the work succeeded, threw or was
                        // interrupted.
                        database.endTransaction();
                    }
                }

                // "close" the dialog
                removeDialog(this.dialogId);

                // finally, re-initalize the library
                if (!isInterrupted())
                {
                    // The reload is posted to the UI thread because clean and the dialog handling
                    // in initLibrary touch views. It is skipped on interruption, where the cancel
                    // listeners have already removed the dialog.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {

                            clean();
                            initLibrary(false);
                        }
                    });
                }
            }
            else
            {
                // A root that is missing or not a folder leaves the database untouched and only
                // removes the progress dialog.
                removeDialog(this.dialogId);
            }
        }

        /**
         * Sets the progress bar
         * 
         * @param dialog
         *            progress dialog
         * @param progressParameter
         *            progress bar
         */
        public void setProgressBar(final Dialog dialog, final LibraryProgressDialog progressParameter)
        {
            // Both references are used by run, so this call has to come before start.
            this.progressDialog = dialog;
            this.progress = progressParameter;
        }
    }

    /** Constant for check empty flag. */
    public static final int DIALOG_PROGRESS_CHECK_EMPTY = 1;

    /** Constant for no check empty flag. */
    public static final int DIALOG_PROGRESS_NO_CHECK = 2;

    /** Dialog ID for the action options. */
    public static final int DIALOG_ACTION_OPTION = 3;

    /** Dialog ID for the refresh online progress. */
    public static final int DIALOG_REFRESH_ONLINE_PROGRESS = 4;

    /** Dialog ID for the refresh local progress. */
    public static final int DIALOG_REFRESH_LOCAL_PROGRESS = 5;

    /** Message fragment during initialization of the view. */
    private static String LOADING_ITEM_MSG;

    /** Modified extra ID intent. */
    public static final String MODIFIED_COMICS_EXTRA_ID = "modifiedComics";

    /** Refreshed extra ID intent. */
    public static final String REFRESHED_COMICS_EXTRA_ID = "refreshedComics";

    /** Deleted extra ID intent. */
    public static final String DELETED_COMICS_EXTRA_ID = "deletedComics";

    /** Padding ratio for display libraries in the library view. */
    private static final float PADDING_RATIO = 0.8958333F; // 86.0f / 96.0f

    /** Collection ID key. */
    private static final String COLLECTION_ID_KEY = "collection";

    /** Library ID key. */
    private static final String LIBRARY_ID_KEY = "library";

    /** Comic ID key. */
    private static final String COMIC_ID_KEY = "comic";

    /**
     * Request code to indicate that you want to add a library to the library.
     */
    private static final int REQUEST_ADD_LIBRARY = 0;

    /**
     * Request code to indicate that you have selected a specific bookmark.
     */
    private static final int REQUEST_BOOKMARK = 1;

    /** Activity result code indicating that the library has been modified. */
    public static final int RESULT_MODIFIED = 10000001;

    /** Cover size parameter name in the bundle. */
    private static final String COVER_SIZE = "coverSize";

    /** Title column of the suggestion cursor. */
    private static final String TITLE_COLUMN = "title";

    /** Cover folder. */
    private static final String COVER_FOLDER = "cover";

    /** Comparator for comic items based on creation date. */
    private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR = new ComicItemDateComparator(false);

    /** Comparator for comic items based on creation date. */
    private static final Comparator<ComicItem> ITEM_DATE_COMPARATOR_INVERTED = new ComicItemDateComparator(true);

    /** Comparator for comic items based on read date. */
    private static final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR = new ComicItemReadDateComparator(false);

    /** Comparator for comic items based on read date. */
    private static final Comparator<ComicItem> ITEM_READ_DATE_COMPARATOR_INVERTED = new ComicItemReadDateComparator(
            true);

    /** Comparator for comic items based on title. */
    private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR = new ComicItemTitleComparator(false);

    /** Comparator for comic items based on title. */
    private static final Comparator<ComicItem> ITEM_TITLE_COMPARATOR_INVERTED = new ComicItemTitleComparator(true);

    /** Collection ID parameter name in the intent. */
    static final String COLLECTION_ID = "collectionId";

    /** Provider extra. */
    static final String PROVIDER_EXTRA = "providerExtra";

    /** Collection IDs currently displayed. */
    private long[] collectionIds;

    /** Map of quick access. */
    private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

    /** List of comics associated to this dialog. */
    private List<ComicItem> comicItems;

    /** Filtered list of comics displayed in this dialog. */
    private List<ComicItem> filteredItems;

    /** Comic item adapter to enable suggestions in search view. */
    private SimpleCursorAdapter suggestionAdapter;

    /** Current query. */
    private String currentQuery;

    /** DB helper. */
    private LibraryDBHelper dbHelper;

    /** Db helper lock. */
    private final Object dbHelperLock = new Object();

    /** Library thread is running. */
    private final AtomicBoolean refreshThreadRunning = new AtomicBoolean(false);

    /** Indicates if the search view is expanded. */
    private boolean searchViewExpanded;

    /** Sort mode. */
    private LibrarySortMode sortMode = null;

    /** Filter mode. */
    private LibraryFilterMode filterMode = null;

    /** Indicates if the collection has been refreshed. */
    private boolean refreshed;

    /** Indicates if comics have been modified. */
    private boolean modified;

    /** Current deleted identifiers. */
    private final Set<CollectionComic> deletedComics = new HashSet<CollectionComic>();

    /** Current modified identifiers. */
    private final Set<CollectionComicRead> modifiedComics = new HashSet<CollectionComicRead>();

    /** Current selected comic ID. */
    private long comicId = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Managed dialogs, the layout and the load all depend on the state set up here, and the
        // load starts at the end of the method.
        super.onCreate(savedInstanceState);
        final SharedPreferences preference = Preference.getPreference(this);

        // Keeps the screen awake while this activity is shown when the keep-screen-on preference
        // is set.
        if (preference.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
                KeepScreenOn.DEFAULT.isActive()))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The static prefix ends with a space because InitLibraryThread appends the collection
        // name to it directly.
        LibraryComicGridDialog.LOADING_ITEM_MSG = ChallengerViewer.getContext().getString(
                R.string.library_menu_load_message)
                + " ";

        // get information from associated intent
        final Intent intent = getIntent();
        // The IDs come from the COLLECTION_ID extra, and every load walks them in this order.
        this.collectionIds = intent.getLongArrayExtra(LibraryComicGridDialog.COLLECTION_ID);

        // The sort mode must be known before the layout is chosen, because only the alphabetical
        // sorts get the quick-access layout.
        if (this.sortMode == null)
        {
            final String sortModeName = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE,
                    LibrarySortMode.DEFAULT.name());

            try
            {
                this.sortMode = LibrarySortMode.valueOf(sortModeName);
            }
            catch (final Exception e)
            {
                this.sortMode = LibrarySortMode.DEFAULT;
            }

        }

        final boolean showAlphaQuickAccess = preference.getBoolean(
                ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());

        // The quick-access layout is used only when the preference is on and the sort is ALPHA or
        // INVERT_ALPHA; any other combination gets the plain grid layout.
        if(showAlphaQuickAccess && (this.sortMode == LibrarySortMode.ALPHA || this.sortMode == LibrarySortMode.INVERT_ALPHA)){
            setContentView(R.layout.library_grid);
        }
        else
        {
            setContentView(R.layout.library_grid_no_quick_access);
        }

        final GridView gridview = (GridView) findViewById(R.id.gridview);
        // Fast scroll follows the preference alone here, whatever the sort mode; InitLibraryThread
        // sets it again from the same preference.
        gridview.setFastScrollEnabled(showAlphaQuickAccess);
        gridview.setFastScrollAlwaysVisible(showAlphaQuickAccess);

        // These listeners must be attached again whenever setContentView replaces the grid, as the
        // sort menu and updateGridAdapter do.
        gridview.setOnItemClickListener(new ClickListener(gridview));
        gridview.setOnItemLongClickListener(new LongClickListener());

        final String defaultTheme = preference.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
                DefaultViewTheme.DEFAULT.name());

        DefaultViewTheme tmpTheme = null;
        try
        {
            // A theme name that valueOf rejects falls back to the default theme.
            tmpTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultTheme);
        }
        catch (final Exception exception)
        {
            tmpTheme = DefaultViewTheme.DEFAULT;
        }

        if (tmpTheme == DefaultViewTheme.COLORFUL)
        {

            final ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                // Only the COLORFUL theme recolours the action bar background with the library
                // menu colour.
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                        R.color.summer_menu_library)));
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }

        }

        // get the comic ID from the intent extras
        final Bundle bundle = intent.getExtras();
        if (bundle != null)
        {

            // The "comic" extra names a comic to scroll to after loading; -1 when missing.
            this.comicId = bundle.getLong(LibraryComicGridDialog.COMIC_ID_KEY, -1);
        }

        // Suggestion rows show the title column in a one-line list item; the adapter starts with
        // no cursor and filterComics(list, query) swaps cursors in later.
        final String[] from = new String[] { LibraryComicGridDialog.TITLE_COLUMN };
        final int[] to = new int[] { android.R.id.text1 };

        this.suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Opens the database before the first load so the worker thread finds the helper ready.
        getDbHelper();

        // The first load checks for an empty library and opens the library manager when nothing is
        // found.
        initLibrary(true);
    }

    public void quickScroll(View pView){

        // Called with a quick-access button; its tag is the letter key. A letter found in
        // quickAccess scrolls to that position, e.g. tag "B" mapped to 4 selects item 4, while a
        // letter with no entry does nothing. The tag has to be a String for the cast to work.
        GridView pGridView = (GridView) findViewById(R.id.gridview);

        String letter = (String)pView.getTag();
        Integer position = this.quickAccess.get(letter);
        if(position != null){
            pGridView.setSelection(position.intValue());
        }
    }

    @Override
    public void onRestart()
    {
        // onBackPressed and a successful click close the database helper, so it is fetched and
        // opened again here; the grid is reloaded only when nothing is loaded.
        super.onRestart();

        // get DB helper
        getDbHelper();

        if (this.comicItems == null || this.comicItems.isEmpty())
        {
            initLibrary(false);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Initializes the library
     * 
     * @param checkEmpty
     *            indicates if it has to check for empty library
     */
    private void initLibrary(final boolean checkEmpty)
    {
        // we start the search thread
        if (this.refreshThreadRunning.compareAndSet(false, true))
        {

            // The flag is set only if no load is running; a call made during a load is dropped and
            // does nothing. InitLibraryThread clears it in its finally block.
            final SharedPreferences preference = Preference.getPreference(LibraryComicGridDialog.this);
            // The stored size is mapped to a LibraryCoverSize; if get throws, the default size is
            // used. The resulting size travels in the bundle to onPrepareDialog.
            final float coverSize = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
                    LibraryCoverSize.DEFAULT.getSize());

            LibraryCoverSize libraryCoverSize = null;
            try
            {
                libraryCoverSize = LibraryCoverSize.get(coverSize);
            }
            catch (final Exception e)
            {
                libraryCoverSize = LibraryCoverSize.DEFAULT;
            }

            // we display a popup
            final Bundle bundle = new Bundle();
            bundle.putFloat(LibraryComicGridDialog.COVER_SIZE, libraryCoverSize.getSize());

            // The dialog ID carries the empty-check flag: onPrepareDialog turns
            // DIALOG_PROGRESS_CHECK_EMPTY back into true.
            if (checkEmpty)
            {
                CoreHelper.showDialog(this, LibraryComicGridDialog.DIALOG_PROGRESS_CHECK_EMPTY, bundle);
            }
            else
            {
                CoreHelper.showDialog(this, LibraryComicGridDialog.DIALOG_PROGRESS_NO_CHECK, bundle);
            }
        }

    }

    /**
     * This method sort comics depending on the current sort mode.
     * 
     * @param comics
     *            the comic list to sort.
     */
    private void sortComics(final List<ComicItem> comics)
    {
        // Sorts in place and ignores a null list. The REFRESHED modes use the same creation-date
        // comparators as the CREATION modes, so each pair gives the same order.
        if (null != comics)
        {

            switch (this.sortMode)
            {
                case ALPHA:
                    // Title order for ALPHA, matching the first-letter positions
                    // generateQuickAccessMap records.
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_TITLE_COMPARATOR);
                    break;

                case INVERT_ALPHA:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_TITLE_COMPARATOR_INVERTED);
                    break;

                case CREATION:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_DATE_COMPARATOR);
                    break;

                case INVERT_CREATION:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_DATE_COMPARATOR_INVERTED);
                    break;

                case REFRESHED:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_DATE_COMPARATOR);
                    break;

                case INVERT_REFRESHED:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_DATE_COMPARATOR_INVERTED);
                    break;

                case READ:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_READ_DATE_COMPARATOR);
                    break;

                case INVERT_READ:
                    Collections.sort(comics, LibraryComicGridDialog.ITEM_READ_DATE_COMPARATOR_INVERTED);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This method filter comics depending on the current filter mode.
     * 
     * @param comics
     *            the comic list to sort.
     * @return the comic list filtered according to the read flag.
     */
    private List<ComicItem> filterComics(final List<ComicItem> comics)
    {
        List<ComicItem> result = comics;

        // ALL returns the given list object itself, not a copy. The read filters build new lists
        // and turn a null input into an empty list, and any other mode yields an empty list.
        switch (this.filterMode)
        {

            case ALL:
                // No filter, we return directly all the entries
                break;

            case ONLY_READ:
                if (null != result)
                {
                    final List<ComicItem> readResult = new ArrayList<ComicItem>();
                    for (final ComicItem currentItem : result)
                    {
                        // Keeps only items whose read flag is set, in their original order.
                        if (currentItem.isAlreadyRead())
                        {
                            readResult.add(currentItem);
                        }
                    }
                    result = readResult;
                }
                else
                {
                    result = new ArrayList<ComicItem>();
                }
                break;

            case ONLY_NOT_READ:
                if (null != result)
                {
                    final List<ComicItem> notReadResult = new ArrayList<ComicItem>();
                    for (final ComicItem currentItem : result)
                    {
                        // Keeps only items whose read flag is clear, in their original order.
                        if (!currentItem.isAlreadyRead())
                        {
                            notReadResult.add(currentItem);
                        }
                    }
                    result = notReadResult;
                }
                else
                {
                    result = new ArrayList<ComicItem>();
                }
                break;

            default:
                result = new ArrayList<ComicItem>();
                break;
        }

        return result;
    }

    /**
     * Clean up current list of items.
     */
    private void clean()
    {

        // The lists are replaced only when a load has happened; the grid adapter is closed and
        // detached in every case, so this must run on the UI thread.
        if (this.comicItems != null)
        {
            this.comicItems = new ArrayList<ComicItem>();
            this.filteredItems = new ArrayList<ComicItem>();
            this.quickAccess.clear();
        }

        final GridView gridview = (GridView) findViewById(R.id.gridview);

        closeAdapter(gridview);
        gridview.setAdapter(null);
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args)
    {
        // Builds the managed dialogs. Both load IDs share one progress dialog. The refresh IDs get
        // an inflated layout; the LibraryProgressDialog created here only sets its start state and
        // onPrepareDialog wraps a new one. The action menu is shown here and returned, and it
        // stays null when the comic no longer exists.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_PROGRESS_CHECK_EMPTY:
            case DIALOG_PROGRESS_NO_CHECK:

                // Horizontal style lets the load thread show a count with setMax and setProgress
                // instead of a spinner only.
                dialog = new ActivityProgressDialog(this);
                ((ActivityProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setTitle(R.string.library_menu_add_message);
                ((ActivityProgressDialog) dialog).setMessage("");
                break;

            case DIALOG_REFRESH_ONLINE_PROGRESS:
                // The online variant inflates the layout with a download bar; the local one below
                // inflates the one without it.
                final AlertDialog.Builder refreshBuilder = new AlertDialog.Builder(this);
                final LayoutInflater inflaterRefresh = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layoutRefresh = inflaterRefresh.inflate(R.layout.library_import_progress_with_download, null);
                refreshBuilder.setView(layoutRefresh);
                dialog = refreshBuilder.create();

                // Starts with indeterminate global and download bars and an empty header until the
                // refresh thread sets real values.
                final LibraryProgressDialog refreshProgressDialog = new LibraryProgressDialog(this, layoutRefresh);
                refreshProgressDialog.setGlobalIndeterminate(true);
                refreshProgressDialog.updateGlobalHeader("");
                refreshProgressDialog.setDownloadIndeterminate(true);
                // Touching outside does not cancel the dialog; the back key still does, and the
                // cancel listener set in onPrepareDialog then interrupts the thread.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(R.string.library_menu_search_message);

                break;

            case DIALOG_REFRESH_LOCAL_PROGRESS:
                final AlertDialog.Builder refreshLocalBuilder = new AlertDialog.Builder(this);
                final LayoutInflater inflaterRefreshLocal = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layoutRefreshLocal = inflaterRefreshLocal.inflate(R.layout.library_import_progress, null);
                refreshLocalBuilder.setView(layoutRefreshLocal);
                dialog = refreshLocalBuilder.create();

                final LibraryProgressDialog refreshLocalProgressDialog = new LibraryProgressDialog(this,
                        layoutRefreshLocal);
                refreshLocalProgressDialog.setGlobalIndeterminate(true);
                refreshLocalProgressDialog.updateGlobalHeader("");
                refreshLocalProgressDialog.setDownloadIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(R.string.library_menu_search_message);

                break;
            case DIALOG_ACTION_OPTION:

                // The comic ID comes from the bundle built by the long-click listener.
                final long actionComicId = args.getLong(LibraryComicGridDialog.COMIC_ID_KEY);
                final Comic actionComic = getDbHelper().findComic(actionComicId);

                if (actionComic != null)
                {
                    final Library library = getDbHelper().findLibrary(actionComic.getLibraryId());
                    // Deleting files is offered only for a FILE provider whose comic path exists
                    // and whose folder is writable; every other case gets only database actions.
                    boolean deleteAllowed = false;

                    // if it a local file
                    if (library.getProviderType() == Provider.Type.FILE)
                    {
                        final String path = getDbHelper().findComic(actionComicId).getPath();
                        final File file = new File(path);

                        // if file is accessible
                        if (file.exists() && CoreHelper.canWriteFileInFolder(file))
                        {
                            deleteAllowed = true;
                        }
                    }

                    // Menu entries are added in this order: read toggle, mark previous read,
                    // bookmark if any, shortcut, download for non-file providers, remove, and
                    // delete if allowed. doAction receives the clicked position in that list.
                    final LibraryItemActionManager actionManager = new LibraryItemActionManager(this);

                    // Offers the opposite of the current read state, so only one of the two read
                    // actions is ever listed.
                    if (actionComic.isAlreadyRead())
                    {
                        actionManager.add(new LibraryItemAction(R.string.comic_action_mark_not_read,
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The grid and adapter are fetched when the action runs,
                                        // since a sort or search may have replaced the grid since
                                        // the menu was built.
                                        final GridView pGridView = (GridView) findViewById(R.id.gridview);

                                        final LibraryComicGridAdapter pAdapter = (LibraryComicGridAdapter) pGridView
                                                .getAdapter();

                                        final Comic selectedComic = getDbHelper().findComic(actionComicId);

                                        if (selectedComic != null)
                                        {
                                            // The change is recorded with its collection and new
                                            // flag before the database and adapter are updated;
                                            // onBackPressed returns these records as an extra.
                                            LibraryComicGridDialog.this.modifiedComics
                                                    .add(new CollectionComicRead(selectedComic.getCollectionId(),
                                                            actionComicId, false));

                                            getDbHelper().updateComicRead(actionComicId, false);
                                            pAdapter.setRead(actionComicId, false);
                                            pAdapter.notifyDataSetChanged();
                                        }

                                    }
                                }));
                    }
                    else
                    {
                        actionManager.add(new LibraryItemAction(R.string.comic_action_mark_read, new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                final GridView pGridView = (GridView) findViewById(R.id.gridview);

                                final LibraryComicGridAdapter pAdapter = (LibraryComicGridAdapter) pGridView
                                        .getAdapter();

                                final Comic selectedComic = getDbHelper().findComic(actionComicId);

                                if (selectedComic != null)
                                {
                                    // Same steps as marking unread, with the flag set to true.
                                    LibraryComicGridDialog.this.modifiedComics
                                            .add(new CollectionComicRead(selectedComic.getCollectionId(),
                                                    actionComicId, true));

                                    getDbHelper().updateComicRead(actionComicId, true);
                                    pAdapter.setRead(actionComicId, true);
                                    pAdapter.notifyDataSetChanged();
                                }
                            }
                        }));

                    }

                    // Sorts the collection's comics by Comic's natural order and marks each as
                    // read until the chosen comic is reached; that comic and any after it are left
                    // unchanged. For A, B, C, D with C chosen, A and B become read; choosing the
                    // first comic changes nothing.
                    actionManager.add(new LibraryItemAction(R.string.comic_action_mark_previous_read, new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            final GridView pGridView = (GridView) findViewById(R.id.gridview);

                            final LibraryComicGridAdapter pAdapter = (LibraryComicGridAdapter) pGridView
                                    .getAdapter();

                            final long collectionId = actionComic.getCollectionId();
                            final Collection collection = getDbHelper().findCollection(collectionId);

                            if (null != collection)
                            {
                                final List<Comic> comicList = getDbHelper().listOfComic(collection);
                                if (null != comicList && comicList.size() > 0)
                                {
                                    // The order comes from Comic's compareTo, which decides what
                                    // counts as a previous comic.
                                    Collections.sort(comicList);
                                    boolean updated = false;
                                    for (final Comic comic : comicList)
                                    {
                                        final long selectedComicId = comic.getComicId();
                                        if (null != comic && selectedComicId != actionComicId)
                                        {
                                            updated = true;

                                            LibraryComicGridDialog.this.modifiedComics
                                                    .add(new CollectionComicRead(comic.getCollectionId(),
                                                            selectedComicId, true));

                                            getDbHelper().updateComicRead(selectedComicId, true);
                                            pAdapter.setRead(selectedComicId, true);
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    // The grid is redrawn only if at least one comic changed.
                                    if (updated)
                                    {
                                        pAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }));

                    // add possibility to load a bookmark in case of bookmarks
                    if (getDbHelper().hasBookmark(actionComicId))
                    {
                        // Opens the bookmark grid for this comic; a RESULT_OK from it is passed on
                        // as this activity's result in onActivityResult.
                        actionManager.add(new LibraryItemAction(R.string.menu_bookmark, new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // launch bookmark selection
                                final Intent bookmarkIntent = new Intent(LibraryComicGridDialog.this,
                                        LibraryBookmarkGridDialog.class);
                                bookmarkIntent.putExtra(LibraryComicGridDialog.COMIC_ID_KEY, actionComicId);

                                startActivityForResult(bookmarkIntent, REQUEST_BOOKMARK);
                            }
                        }));

                    }

                    // add possibility to display the comic's shortcut on home page
                    actionManager.add(new LibraryItemAction(R.string.comic_action_create_shortcut, new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // The shortcut uses the cover stored in the database together with the
                            // library's provider type.
                            final Bitmap comicCover = getDbHelper().findComicCover(actionComicId);

                            CoreHelper.createComicShortcut(getApplicationContext(), actionComic, library
                                    .getProviderType(), comicCover);
                        }
                    }));

                    // in case of a non-local provider, you can download the book
                    if (library.getProviderType() != Provider.Type.FILE)
                    {

                        // add possibility to download a comic
                        actionManager.add(new LibraryItemAction(R.string.collection_action_download, new Runnable()
                        {

                            // Download is offered only for non-file providers; the grid is passed
                            // to the helper along with the comic ID.
                            @Override
                            public void run()
                            {
                                final GridView pGridView = (GridView) findViewById(R.id.gridview);
                                getDbHelper()
                                        .downloadComic(LibraryComicGridDialog.this, actionComicId, pGridView);
                            }

                        }));
                    }

                    // add possibility to remove a comic from the library
                    actionManager.add(new LibraryItemAction(R.string.library_action_remove, new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Takes the comic out of the adapter and the database but leaves its
                            // files on disk, records the removal and marks the activity modified
                            // so onBackPressed reports it. The quick-access map is rebuilt from
                            // filteredItems only while it is in use.
                            final GridView pGridView = (GridView) findViewById(R.id.gridview);

                            final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) pGridView
                                    .getAdapter();
                            adapter.removeComic(actionComicId);
                            final Comic comic = getDbHelper().findComic(actionComicId);
                            if (comic != null)
                            {
                                getDbHelper().deleteComic(actionComicId);
                                LibraryComicGridDialog.this.deletedComics.add(new CollectionComic(comic
                                        .getCollectionId(), actionComicId));
                            }
                            LibraryComicGridDialog.this.modified = true;
                            if (!LibraryComicGridDialog.this.quickAccess.isEmpty())
                            {
                                generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
                                grayedOutInvalidQuickAccess();
                            }
                            adapter.notifyDataSetChanged();

                        }

                    }));

                    // add possibility to delete a comic
                    if (deleteAllowed)
                    {
                        actionManager.add(new LibraryItemAction(R.string.collection_action_delete, new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // Asks for confirmation first; the listener deletes the comic's
                                // files and then its database row.
                                final GridView pGridView = (GridView) findViewById(R.id.gridview);

                                final DialogInterface.OnClickListener pConfirmListener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface pDialog, final int pWhich)
                                    {
                                        switch (pWhich)
                                        {

                                            // positive button
                                            default:
                                            // default sits before BUTTON_POSITIVE, so any button
                                            // other than the negative one runs the delete.
                                            case DialogInterface.BUTTON_POSITIVE:
                                                final Comic comic = getDbHelper().findComic(actionComicId);

                                                // local provider, delete file
                                                final String path = comic.getPath();
                                                final File file = new File(path);
                                                if (file.exists())
                                                {
                                                    // A file that cannot be fully deleted, or is already
                                                    // gone, only produces an error toast; the database
                                                    // row and the grid item are removed either way.
                                                    if(!getDbHelper().deleteComicFiles(actionComicId)){
                                                        CoreHelper.showErrorToast(
                                                                pGridView,
                                                                "Comic " + comic.getName()+" was not correctly deleted !");
                                                    }
                                                }
                                                else
                                                {
                                                    CoreHelper.showErrorToast(pGridView,
                                                            "Comic " + comic.getName() + " does not exist");
                                                }

                                                if (comic != null)
                                                {
                                                    getDbHelper().deleteComic(actionComicId);
                                                    LibraryComicGridDialog.this.deletedComics
                                                            .add(new CollectionComic(comic.getCollectionId(),
                                                                    actionComicId));
                                                }
                                                final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) pGridView
                                                        .getAdapter();
                                                adapter.removeComic(actionComicId);
                                                if (!LibraryComicGridDialog.this.quickAccess.isEmpty())
                                                {
                                                    generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
                                                    grayedOutInvalidQuickAccess();
                                                }
                                                adapter.notifyDataSetChanged();
                                                LibraryComicGridDialog.this.modified = true;

                                                break;

                                            // negative button
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                new AlertDialog.Builder(LibraryComicGridDialog.this)
                                        .setMessage(R.string.confirmation)
                                        .setPositiveButton(R.string.yes, pConfirmListener)
                                        .setNegativeButton(R.string.no, pConfirmListener).show();
                            }

                        }));
                    }

                    // The menu is built and shown here. Both choosing an item and cancelling
                    // remove the managed dialog, so the next long click builds a new one for its
                    // own comic. removeDialog runs before doAction.
                    dialog = new AlertDialog.Builder(this).setItems(actionManager.getTitles(),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface pDialog, final int pWhichAction)
                                {
                                    LibraryComicGridDialog.this.removeDialog(LibraryComicGridDialog.DIALOG_ACTION_OPTION);

                                    actionManager.doAction(pWhichAction);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface pDialog)
                        {
                            LibraryComicGridDialog.this.removeDialog(LibraryComicGridDialog.DIALOG_ACTION_OPTION);
                        }
                    }).show();
                }

                break;

        }

        // Null for an unknown ID or a comic that was not found.
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args)
    {
        // Runs each time a managed dialog is shown, so every display of a load or refresh dialog
        // starts a new worker thread bound to that dialog.
        super.onPrepareDialog(id, dialog, args);

        switch (id)
        {
            case DIALOG_PROGRESS_CHECK_EMPTY:
            case DIALOG_PROGRESS_NO_CHECK:

                ((ProgressDialog) dialog).setIndeterminate(true);
                // The empty-check flag is recovered from which of the two load IDs was shown.
                final boolean checkEmpty = id == DIALOG_PROGRESS_CHECK_EMPTY;

                // The cover size put into the bundle by initLibrary; the thread divides the screen
                // width by it.
                final float coverSize = args.getFloat(LibraryComicGridDialog.COVER_SIZE);

                final InitLibraryThread initLibraryThread = new InitLibraryThread(checkEmpty, coverSize);

                ((ProgressDialog) dialog).setTitle(R.string.library_menu_add_message);

                // Cancelling interrupts the load; the thread checks after each comic and stops
                // reading the current collection.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(final DialogInterface pIgnore)
                    {
                        initLibraryThread.interrupt();
                    }
                });

                // The dialog must be attached before start, since run updates it right away.
                initLibraryThread.setDialog((ProgressDialog) dialog);

                initLibraryThread.start();
                break;
            case DIALOG_REFRESH_ONLINE_PROGRESS:
            case DIALOG_REFRESH_LOCAL_PROGRESS:
                // IDs put into the bundle by the refresh menu item.
                final long libraryId = args.getLong(LibraryComicGridDialog.LIBRARY_ID_KEY);
                final long collectionId = args.getLong(LibraryComicGridDialog.COLLECTION_ID_KEY);

                // get the associated library
                final Library library = getDbHelper().findLibrary(libraryId);

                // The refresh runs without one transaction and with cleaning on; the type name is
                // parsed back to the enum inside run.
                final InsertComicsHierarchyInDBThread refreshComicsHierarchyInDBThread = new InsertComicsHierarchyInDBThread(
                        false, true, library.getProviderType().name(), library.getPath(), libraryId, collectionId, id);

                // Back-key cancel and the cancel button do the same thing: interrupt the thread
                // and remove the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(final DialogInterface pIgnore)
                    {
                        refreshComicsHierarchyInDBThread.interrupt();
                        removeDialog(id);
                    }
                });

                // The cancel button comes from the inflated progress layout of both refresh
                // variants.
                final Button cancelButton = (Button) dialog.findViewById(R.id.fdButtonCancel);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        refreshComicsHierarchyInDBThread.interrupt();
                        removeDialog(id);
                    }
                });

                // A new LibraryProgressDialog is built on the shown dialog and handed over before
                // start, as run requires.
                refreshComicsHierarchyInDBThread.setProgressBar(dialog, new LibraryProgressDialog(this, dialog));

                refreshComicsHierarchyInDBThread.start();

                // Marked as refreshed once the refresh starts, whether or not it finishes;
                // onBackPressed reports it and returns RESULT_MODIFIED.
                this.refreshed = true;
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflates the menu and connects the search view with its suggestions to the query
        // filtering.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_comic_menu, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Tracks whether the search field is open, which onBackPressed reads to decide whether to
        // end the activity.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item)
            {
                LibraryComicGridDialog.this.searchViewExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item)
            {
                // remove search results when search view is collapsed
                if (LibraryComicGridDialog.this.currentQuery != null && item.getItemId() == R.id.search)
                {
                    // Setting an empty query fires onQueryTextChange, which rebuilds the list from
                    // comicItems without a text filter.
                    searchView.setQuery("", true);
                    searchView.clearFocus();
                }

                LibraryComicGridDialog.this.searchViewExpanded = false;

                return true;
            }
        });

        // The suggestion adapter shares the cursor that filterComics(list, query) replaces on
        // every search.
        searchView.setSuggestionsAdapter(this.suggestionAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
        {

            @Override
            public boolean onSuggestionSelect(final int position)
            {
                return false;
            }

            @Override
            public boolean onSuggestionClick(final int position)
            {
                // Column 0 of the suggestion cursor is _id and column 1 the title, so the chosen
                // title is read from index 1.
                final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);

                final String text = cursor.getString(1);

                // Replaces the text without submitting; the text change still runs
                // onQueryTextChange, which filters on the full title.
                searchView.setQuery(text, false);

                searchView.clearFocus();

                return true;
            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(final String query)
            {
                // Returning false leaves submission to the search view's default handling;
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query)
            {
                // Skips work only when there was no earlier query and the new text is empty. After
                // any search currentQuery stays non-null, even when it is empty.
                boolean update = false;

                if (LibraryComicGridDialog.this.currentQuery != null || query.length() != 0)
                {
                    final String normalizedQuery = CoreHelper.normalize(query);
                    List<ComicItem> filterComics = null;
                    // When the new query extends the previous one, the already filtered list is
                    // narrowed. Otherwise the search restarts from comicItems filtered by read state.
                    // currentQuery holds the normalized text, so both sides of startsWith are normalized.
                    if (LibraryComicGridDialog.this.currentQuery != null
                            && normalizedQuery.startsWith(LibraryComicGridDialog.this.currentQuery)
                            && !normalizedQuery.equals(LibraryComicGridDialog.this.currentQuery))
                    {
                        // Going from "ba" to "bat" narrows the current filteredItems; going from
                        // "bat" to "ba" or to something new restarts from comicItems with the read
                        // filter applied.
                        filterComics = filterComics(LibraryComicGridDialog.this.filteredItems, normalizedQuery);
                    }
                    else
                    {
                        filterComics = filterComics(filterComics(LibraryComicGridDialog.this.comicItems), normalizedQuery);
                    }
                    // The stored query is the normalized text, so the next startsWith check
                    // compares normalized values.
                    LibraryComicGridDialog.this.currentQuery = normalizedQuery;

                    // Sorted before being stored, so the rebuilt grid shows the current sort
                    // order.
                    sortComics(filterComics);
                    LibraryComicGridDialog.this.filteredItems = filterComics;

                    update = true;

                }

                if (update)
                {
                    // Rebuilds the layout and adapter, and drops the quick-access layout while a
                    // query is active.
                    updateGridAdapter();
                }

                // we have finished
                return true;
            }
        });

        // Return true to display menu
        return true;
    }

    @Override
    public void onBackPressed()
    {
        final boolean mustInterrupt;

        // With the search field open, back goes to the default handling and the activity stays
        // open; otherwise the result is built and the activity ends.
        if (this.searchViewExpanded)
        {
            mustInterrupt = false;
        }
        else
        {
            mustInterrupt = true;

        }

        if (!mustInterrupt)
        {
            super.onBackPressed();
        }
        else
        {
            // Releases the adapter and lists before ending, since the activity is about to finish.
            final GridView gridview = (GridView) findViewById(R.id.gridview);
            closeAdapter(gridview);

            clean();
            final Intent intent = getIntent();

            // set if the collection has been modified or not
            if (this.modifiedComics.size() > 0)
            {
                // Read-flag changes are always returned when present, even when the result code
                // ends up RESULT_CANCELED.
                intent.putExtra(LibraryComicGridDialog.MODIFIED_COMICS_EXTRA_ID,
                        this.modifiedComics.toArray(new CollectionComicRead[0]));
            }

            // The refreshed flag is always put into the intent, true or false.
            intent.putExtra(LibraryComicGridDialog.REFRESHED_COMICS_EXTRA_ID, this.refreshed);

            // RESULT_MODIFIED is returned only after a removal, a deletion or a refresh; read-flag
            // changes alone give RESULT_CANCELED. Deleted comics are attached only in the modified
            // case.
            if (this.modified || this.refreshed)
            {
                if (this.deletedComics.size() > 0)
                {
                    intent.putExtra(LibraryComicGridDialog.DELETED_COMICS_EXTRA_ID,
                            this.deletedComics.toArray(new CollectionComic[0]));
                }
                // and set modified flag
                setResult(RESULT_MODIFIED, intent);
            }
            else
            {
                setResult(RESULT_CANCELED, intent);
            }

            // close db
            try
            {
                // Errors from closing are logged, not thrown; the field is cleared so getDbHelper
                // fetches a helper again if this activity comes back.
                this.dbHelper.close();
            }
            catch (final Throwable throwable)
            {
                LOG.error("Error while closing db.", throwable);
            }
            this.dbHelper = null;

            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // Handle item selection
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Choices 0, 1 and 2 map to ALL, ONLY_NOT_READ and ONLY_READ. The mode is not written
            // to preferences, so it lasts only while this activity exists. The active query is
            // applied again before sorting and rebuilding.
            case R.id.filter_library:
                // displays a list of filters
                final AlertDialog.Builder alertBuilderFilter = new AlertDialog.Builder(this);
                alertBuilderFilter.setItems(R.array.library_filter_options, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case 0:
                                LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ALL;
                                LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
                                break;
                            case 1:
                                LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ONLY_NOT_READ;
                                LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
                                break;
                            case 2:
                                LibraryComicGridDialog.this.filterMode = LibraryFilterMode.ONLY_READ;
                                LibraryComicGridDialog.this.filteredItems = filterComics(LibraryComicGridDialog.this.comicItems);
                                break;
                        }
                        if (LibraryComicGridDialog.this.currentQuery != null)
                        {
                            LibraryComicGridDialog.this.filteredItems = filterComics(
                                    LibraryComicGridDialog.this.filteredItems, LibraryComicGridDialog.this.currentQuery);
                        }
                        sortComics(LibraryComicGridDialog.this.filteredItems);

                        updateGridAdapter();
                    }
                });

                alertBuilderFilter.show();
                return true;

            // Only the first collection ID is refreshed; the local or online dialog is chosen by
            // the provider, so local providers get no download bar.
            case R.id.refresh_library:
                // We only take in account the first collection in case of multiple selection
                if (this.collectionIds != null && this.collectionIds.length > 0)
                {
                    final Bundle bundle = new Bundle();
                    final long selectedCollectionId = this.collectionIds[0];
                    final Collection selectedCollection = this.dbHelper.findCollection(selectedCollectionId);

                    if (selectedCollection != null)
                    {
                        // used to refresh the current display and define the library ID and collection ID
                        final long currentLibraryId = selectedCollection.getLibraryId();
                        final Library parentLibrary = this.dbHelper.findLibrary(currentLibraryId);
                        if (parentLibrary != null)
                        {
                            bundle.putLong(LibraryComicGridDialog.LIBRARY_ID_KEY, currentLibraryId);
                            bundle.putLong(LibraryComicGridDialog.COLLECTION_ID_KEY, selectedCollectionId);

                            final Provider currentProvider = ProviderFactory.getProvider(parentLibrary.getProviderType());

                            // in case of local provider, don't launch the download bar
                            if (currentProvider.isLocal())
                            {
                                // we display a popup
                                CoreHelper.showDialog(this, LibraryComicGridDialog.DIALOG_REFRESH_LOCAL_PROGRESS,
                                        bundle);
                            }
                            else
                            {
                                // we display a popup
                                CoreHelper.showDialog(this, LibraryComicGridDialog.DIALOG_REFRESH_ONLINE_PROGRESS,
                                        bundle);
                            }
                        }
                    }
                }
                return true;

            case R.id.sort_library:
                final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

                // Thumbnail size is worked out before the choices appear, the same way as in
                // InitLibraryThread: a smaller side of 1080 and size 3 gives 322 by 483.
                final int originalScreenMinWidth = Math.min(display.getWidth(), display.getHeight());

                final SharedPreferences preference = Preference.getPreference(this);
                final float coverSize = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE,
                        LibraryCoverSize.DEFAULT.getSize());

                LibraryCoverSize libraryCoverSize = null;
                try
                {
                    libraryCoverSize = LibraryCoverSize.get(coverSize);
                }
                catch (final Exception e)
                {
                    libraryCoverSize = LibraryCoverSize.DEFAULT;
                }

                final int coverResizeWidth = (int) (originalScreenMinWidth * LibraryComicGridDialog.PADDING_RATIO
                        / libraryCoverSize.getSize());

                final int coverThumbnailWidth = coverResizeWidth;
                final int coverThumbnailHeight = coverThumbnailWidth * 3 / 2;

                // displays a list of sort modes
                final AlertDialog.Builder alertBuilderSort = new AlertDialog.Builder(this);
                alertBuilderSort.setItems(R.array.library_sort_options, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Stays false except in the ALPHA case, so every other choice turns fast
                        // scroll off on the new grid.
                        boolean showAlphaQuickAccess = false;

                        // Positions come from the sort options array: 2 and 4 both give CREATION,
                        // 3 and 5 INVERT_CREATION, 6 READ and 7 INVERT_READ. The choice is not
                        // saved to preferences.
                        switch (which)
                        {

                            case 0:
                                // ALPHA
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.ALPHA;
                                // The list is sorted before the adapter is built on it; the old
                                // grid's adapter is closed before setContentView discards that
                                // grid.
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pAlphaAdapter = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                final boolean showAlphaQuickAccess1 = Preference.getPreference(LibraryComicGridDialog.this)
                                        .getBoolean(
                                                ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                                                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());
                                final boolean noCurrentQuery = LibraryComicGridDialog.this.currentQuery == null
                                        || LibraryComicGridDialog.this.currentQuery.length() == 0;

                                // The quick-access layout appears only when the preference is on
                                // and no search text is active.
                                showAlphaQuickAccess = showAlphaQuickAccess1 && noCurrentQuery;
                                closeAdapter((GridView) findViewById(R.id.gridview));
                                if(showAlphaQuickAccess){
                                    setContentView(R.layout.library_grid);
                                }
                                else
                                {
                                    setContentView(R.layout.library_grid_no_quick_access);
                                }
                                final GridView gridview = (GridView) findViewById(R.id.gridview);
                                final GridView finalGridView = gridview;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                // The new grid from setContentView has no listeners until they are
                                // attached here.
                                gridview.setOnItemClickListener(new ClickListener(gridview));
                                gridview.setOnItemLongClickListener(new LongClickListener());

                                if(showAlphaQuickAccess)
                                {
                                    // The map is rebuilt from the newly sorted list, so each
                                    // letter points to its first position in title order.
                                    generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
                                    grayedOutInvalidQuickAccess();
                                }
                                else
                                {
                                    LibraryComicGridDialog.this.quickAccess.clear();
                                }

                                closeAdapter(gridview);
                                gridview.setFastScrollEnabled(showAlphaQuickAccess);
                                gridview.setFastScrollAlwaysVisible(showAlphaQuickAccess);

                                gridview.setAdapter(pAlphaAdapter);
                                break;

                            case 1:
                                // Reverse title order always uses the plain layout, with no
                                // quick-access buttons.
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.INVERT_ALPHA;
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pAdapterInvertedAlpha = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                closeAdapter((GridView) findViewById(R.id.gridview));
                                setContentView(R.layout.library_grid_no_quick_access);

                                final GridView pInvertedAlphaGridView = (GridView) findViewById(R.id.gridview);
                                final GridView pInvertedAlphaFinalGridView = pInvertedAlphaGridView;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pInvertedAlphaFinalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                pInvertedAlphaGridView.setOnItemClickListener(new ClickListener(
                                        pInvertedAlphaGridView));
                                pInvertedAlphaGridView.setOnItemLongClickListener(new LongClickListener());

                                closeAdapter(pInvertedAlphaGridView);
                                pInvertedAlphaGridView.setFastScrollEnabled(showAlphaQuickAccess);

                                pInvertedAlphaGridView.setAdapter(pAdapterInvertedAlpha);
                                break;

                            case 2:
                            case 4:
                                // Both positions give creation order with the plain layout and
                                // fast scroll off.
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.CREATION;
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pCreationAdapter = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                closeAdapter((GridView) findViewById(R.id.gridview));
                                setContentView(R.layout.library_grid_no_quick_access);

                                final GridView pCreationGridView = (GridView) findViewById(R.id.gridview);
                                final GridView pCreationFinalGridView = pCreationGridView;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pCreationFinalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                pCreationGridView.setOnItemClickListener(new ClickListener(pCreationGridView));
                                pCreationGridView.setOnItemLongClickListener(new LongClickListener());

                                closeAdapter(pCreationGridView);

                                pCreationGridView.setFastScrollEnabled(showAlphaQuickAccess);

                                pCreationGridView.setAdapter(pCreationAdapter);
                                break;

                            case 3:
                            case 5:
                                // Both positions give reverse creation order with the plain
                                // layout.
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.INVERT_CREATION;
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pInvertedCreationAdapter = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                closeAdapter((GridView) findViewById(R.id.gridview));
                                setContentView(R.layout.library_grid_no_quick_access);

                                final GridView pInvertedCreationGridView = (GridView) findViewById(R.id.gridview);
                                final GridView pInvertedCreationFinalGridView = pInvertedCreationGridView;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pInvertedCreationFinalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                pInvertedCreationGridView.setOnItemClickListener(new ClickListener(
                                        pInvertedCreationGridView));
                                pInvertedCreationGridView.setOnItemLongClickListener(new LongClickListener());

                                closeAdapter(pInvertedCreationGridView);

                                pInvertedCreationGridView.setFastScrollEnabled(showAlphaQuickAccess);

                                pInvertedCreationGridView.setAdapter(pInvertedCreationAdapter);
                                break;

                            case 6:
                                // Sorts by last read date with the plain layout.
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.READ;
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pReadAdapter = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                closeAdapter((GridView) findViewById(R.id.gridview));
                                setContentView(R.layout.library_grid_no_quick_access);

                                final GridView pReadGridView = (GridView) findViewById(R.id.gridview);
                                final GridView pReadFinalGridView = pReadGridView;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pReadFinalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                pReadGridView.setOnItemClickListener(new ClickListener(pReadGridView));
                                pReadGridView.setOnItemLongClickListener(new LongClickListener());

                                closeAdapter(pReadGridView);

                                pReadGridView.setFastScrollEnabled(showAlphaQuickAccess);

                                pReadGridView.setAdapter(pReadAdapter);
                                break;

                            case 7:
                                // Reverse read-date order with the plain layout.
                                LibraryComicGridDialog.this.sortMode = LibrarySortMode.INVERT_READ;
                                LibraryComicGridDialog.this.sortComics(LibraryComicGridDialog.this.filteredItems);

                                final LibraryComicGridAdapter pInvertedReadAdapter = new LibraryComicGridAdapter(
                                        LibraryComicGridDialog.this, LibraryComicGridDialog.this.filteredItems,
                                        coverThumbnailWidth, coverThumbnailHeight);

                                closeAdapter((GridView) findViewById(R.id.gridview));
                                setContentView(R.layout.library_grid_no_quick_access);

                                final GridView pInvertedReadGridView = (GridView) findViewById(R.id.gridview);
                                final GridView pInvertedReadFinalGridView = pInvertedReadGridView;

                                // Set the width of the columns
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pInvertedReadFinalGridView.setColumnWidth(coverThumbnailWidth);
                                    }

                                });

                                pInvertedReadGridView.setOnItemClickListener(new ClickListener(
                                        pInvertedReadGridView));
                                pInvertedReadGridView.setOnItemLongClickListener(new LongClickListener());

                                closeAdapter(pInvertedReadGridView);

                                pInvertedReadGridView.setFastScrollEnabled(showAlphaQuickAccess);

                                pInvertedReadGridView.setAdapter(pInvertedReadAdapter);
                                break;
                        }
                    }
                });
                alertBuilderSort.show();
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // With RESULT_OK, a library added in the manager triggers a reload, and a chosen bookmark
        // is passed straight on as this activity's result before finishing.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {

                case REQUEST_ADD_LIBRARY:

                    // The helper may have been closed while the other activity ran, so it is
                    // fetched and opened again before reloading.
                    getDbHelper();

                    clean();
                    // initialize the library
                    initLibrary(false);

                    break;

                case REQUEST_BOOKMARK:

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
        else
        {
            // A modified result reloads the grid. Any other result reloads only when nothing is
            // loaded, and leaves the activity if the database holds no library.
            if (resultCode == RESULT_MODIFIED)
            {
                // we reload display
                initLibrary(false);
            }
            else
            {
                if (this.comicItems == null || this.comicItems.isEmpty())
                {

                    // we check if the library is empty
                    getDbHelper();
                    // getDbHelper just set the field, so the library list is read from the
                    // reopened helper.
                    final List<Library> libraries = this.dbHelper.listOfLibrary(true);

                    if (libraries == null || libraries.isEmpty())
                    {
                        // the library is empty, we go out
                        onBackPressed();
                    }
                    else
                    {
                        // else you can display the library again
                        initLibrary(false);
                    }
                }
            }
        }
    }

    /**
     * Provides click listener.
     * 
     */
    private final class ClickListener implements AdapterView.OnItemClickListener
    {

        /** Grid view. */
        private final GridView gridview;

        /**
         * Constructor.
         * 
         * @param gridviewParameter
         *            grid view.
         */
        private ClickListener(final GridView gridviewParameter)
        {
            // The grid is kept so its adapter can be closed once the chosen comic has been
            // resolved.
            this.gridview = gridviewParameter;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            final List<ComicItem> pFilteredItems = LibraryComicGridDialog.this.filteredItems;
            // Positions outside filteredItems are ignored, which covers a list replaced by a
            // search since the tap.
            if (pFilteredItems != null && position >= 0 && position < pFilteredItems.size())
            {
                final ComicItem comic = pFilteredItems.get(position);
                final SharedPreferences preference = Preference.getPreference(LibraryComicGridDialog.this);

                // An auto-load name that valueOf rejects falls back to the default mode.
                final String autoLoadName = preference.getString(ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD,
                        LibraryAutoLoad.DEFAULT.name());

                LibraryAutoLoad autoLoadValueTemp = null;
                try
                {
                    autoLoadValueTemp = LibraryAutoLoad.valueOf(autoLoadName);
                }
                catch (final Exception exception)
                {
                    autoLoadValueTemp = LibraryAutoLoad.DEFAULT;
                }

                final LibraryAutoLoad autoLoadFinal = autoLoadValueTemp;
                // The launching intent is filled with the result extras and returned as the
                // result.
                final Intent intent = getIntent();

                final String comicPathFinal = comic.getPath();

                final Provider.Type providerType = comic.getProviderType();
                final Provider provider = ProviderFactory.getProvider(providerType);

                new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry>(LibraryComicGridDialog.this, false)
                {

                    /** Compressed archive path. */
                    private String compressedArchivePathInternal = null;

                    @Override
                    protected ProviderEntry doInBackground(final Void... nothing)
                    {
                        // Runs in the background: it picks the path to open and the page inside
                        // it, then resolves the path through the provider; a null entry means
                        // failure.
                        provider.init(LibraryComicGridDialog.this, comic.getProviderExtra(), preference);
                        String selectedPage = comic.getPageToLoad();
                        String intentResult = null;

                        // check how you have to load the content of this comic
                        if (autoLoadFinal == LibraryAutoLoad.NOTHING)
                        {
                            // in this case, we only return the first page of the comic
                            intentResult = comic.getFirstPage();

                            /*
                             * In this case, we only reload current view without complete auto loaded.
                             */
                            selectedPage = null;
                        }
                        else
                        {

                            // A comic never opened has no page to load, so the comic path itself
                            // is opened.
                            if (selectedPage == null)
                            {
                                // it is the first time we load the comic, we select the comic path
                                intentResult = comicPathFinal;
                            }
                            else
                            {
                                // In case of hierarchical provider (folders in files), we compare selected page with current path, the first position of selected page
                                // should be current path
                                if (provider.isHierarchical())
                                {

                                    // For hierarchical providers a page under the comic path is
                                    // opened directly, e.g. "/books/A/p03.jpg" under "/books/A"; a
                                    // page outside it keeps the comic path and passes the page as
                                    // COMPRESSED_ARCHIVE_PATH.
                                    if (!selectedPage.startsWith(comicPathFinal))
                                    {
                                        intentResult = comicPathFinal;
                                    }
                                    else
                                    {
                                        intentResult = selectedPage;
                                        selectedPage = null;
                                    }
                                }
                                else
                                {

                                    // For other providers, a comic path that is a file means the
                                    // page lives inside it and is passed along; otherwise the
                                    // stored page itself is opened.
                                    final ProviderEntry currentFile = provider.getFile(comicPathFinal, view);
                                    // if the source file exists, the selected page is inside the selected
                                    // comic
                                    if (currentFile != null && currentFile.isFile())
                                    {
                                        intentResult = comicPathFinal;
                                    }
                                    else
                                    {
                                        intentResult = selectedPage;
                                        selectedPage = null;
                                    }
                                }
                            }

                            // if the path or title has an ePub extension, we decode information related to the page in the ePub
                            if (comicPathFinal.toLowerCase().endsWith(".epub")
                                    || comic.getTitle().toLowerCase().endsWith(".epub"))
                            {
                                final String selectedEpubPage = comic.getPageToLoad();
                                if (selectedEpubPage != null)
                                {
                                    final String[] bookSplit = selectedEpubPage.split(" ");
                                    if (bookSplit.length == 2)
                                    {
                                        try
                                        {
                                            final int entry = Integer.parseInt(bookSplit[0]);
                                            final int anchor = Integer.parseInt(bookSplit[1]);

                                            final SharedPreferences.Editor editor = preference.edit();
                                            editor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, entry);
                                            editor.putInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, anchor);
                                            editor.apply();
                                        }
                                        catch (final Exception e)
                                        {
                                            LOG.error("Error while saving book paramters", e);
                                        }
                                    }
                                }
                            }
                        }

                        // Holds the inner page still to open, or null when the page became the
                        // opened path or auto-load is off.
                        this.compressedArchivePathInternal = selectedPage;

                        // For non-hierarchical providers the comic path is resolved first: a
                        // missing entry fails, a folder leads to resolving the chosen path, and a
                        // file is itself the result.
                        if (!provider.isHierarchical() && autoLoadFinal != LibraryAutoLoad.NOTHING)
                        {
                            // in case of non hierarchical provider, we have to resolve content if required
                            final ProviderEntry sourceEntry = provider.getFile(comicPathFinal, null);

                            if (sourceEntry == null)
                            {
                                return null;
                            }
                            else
                            {
                                // if the source entry is a folder, the selected page is loaded, else the source entry itself
                                return sourceEntry.isFolder() ? provider.getFile(intentResult, null) : sourceEntry;
                            }

                        }
                        return provider.getFile(intentResult, null);
                    }

                    @Override
                    protected void onPostExecute(final ProviderEntry result)
                    {
                        // A null result only shows a toast and the activity stays open; otherwise
                        // the intent gets the path, provider name, optional inner page and
                        // provider properties.
                        super.onPostExecute(result);

                        // in case of failure
                        if (result == null)
                        {
                            final String message = getString(R.string.library_file_not_found_message);

                            CoreHelper.showErrorToast(view, message);
                        }
                        else
                        {
                            if (this.compressedArchivePathInternal != null)
                            {
                                intent.putExtra("COMPRESSED_ARCHIVE_PATH",
                                        this.compressedArchivePathInternal);
                            }

                            intent.putExtra("RESULT_PATH", result.getPath());
                            intent.putExtra("DIALOG_PROVIDER", providerType.name());
                            // save provider properties in the intent
                            provider.saveProperties(preference, intent);

                            // we have to release all the bitmap caches
                            closeAdapter(ClickListener.this.gridview);

                            // The helper is closed and cleared here because finish follows at once
                            // and onBackPressed will not run.
                            if (LibraryComicGridDialog.this.dbHelper != null)
                            {
                                try
                                {
                                    LibraryComicGridDialog.this.dbHelper.close();
                                }
                                catch (final Throwable throwable)
                                {
                                    LOG.error("Error while closing db.", throwable);
                                }
                                LibraryComicGridDialog.this.dbHelper = null;
                            }

                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }.executeInUIThread();

            }
        }
    }

    /**
     * Provides long click listener.
     * 
     */
    private final class LongClickListener implements AdapterView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            // No range check is made on the position, unlike the click listener.
            final ComicItem comic = LibraryComicGridDialog.this.filteredItems.get(position);

            // store comic ID in a bundle
            final Bundle bundle = new Bundle();
            // The action dialog reads the comic ID from this bundle to build its menu.
            bundle.putLong(LibraryComicGridDialog.COMIC_ID_KEY, comic.getComicId());

            CoreHelper.showDialog(LibraryComicGridDialog.this, LibraryComicGridDialog.DIALOG_ACTION_OPTION, bundle);
            return true;
        }
    }

    /**
     * Get singleton instance of db helper
     * 
     * @return singleton instance of db helper
     */
    private LibraryDBHelper getDbHelper()
    {
        // Fetches the shared helper once under a lock, since the load and refresh threads call
        // this too. open is called on every call, not only the first.
        LibraryDBHelper dbHelperTemp;
        synchronized (this.dbHelperLock)
        {
            dbHelperTemp = this.dbHelper;

            if (dbHelperTemp == null)
            {
                dbHelperTemp = LibraryDBHelper.getInstance();
                this.dbHelper = dbHelperTemp;
            }

            // we open it for this activity
            dbHelperTemp.open();
        }
        return dbHelperTemp;
    }

    /**
     * Close current {@link LibraryComicGridAdapter}, if any.
     * 
     * @param gridview
     *            grid view to get the current adapter.
     */
    private void closeAdapter(final GridView gridview)
    {
        // The cast expects a LibraryComicGridAdapter; a grid without an adapter is left unchanged.
        final LibraryComicGridAdapter adapter = (LibraryComicGridAdapter) gridview.getAdapter();
        if (adapter != null)
        {
            adapter.close();
        }
    }


    /**
     * This method generates the map allowing to have a quick access to items based on their start letter.
     * @param comics  the current comic list.
     */
    private void generateQuickAccessMap(final List<ComicItem> comics) {
        // Maps each upper-cased first character to the first position where it appears. Empty or
        // null titles add no entry but still count, so positions match the list: titles "alpha",
        // "Beta", "bravo", "", "Charlie" give A→0, B→1, C→4.
        this.quickAccess.clear();
        if (null != comics) {
            String firstLetter;
            int position     = 0;
            String title;
            String firstLetterUpperCase;
            for (final ComicItem currentItem : comics) {
                title = currentItem.getTitle();
                if (null != title && title.length() > 0) {
                    firstLetter = title.substring(0, 1);
                    firstLetterUpperCase = firstLetter.toUpperCase();
                    if(this.quickAccess.get(firstLetterUpperCase) == null) {
                        this.quickAccess.put(firstLetterUpperCase, Integer.valueOf(position));
                    }
                }
                position++;
            }
        }
    }

    /**
     * This method allows to gray out buttons corresponding to non-existing quick access (based on the found first letters).
     */
    private void grayedOutInvalidQuickAccess()
    {
        // Disables each child of the quick-access container whose tag has no entry in the map and
        // never enables any. Buttons start enabled only because each rebuild inflates a new
        // layout. Without the container, as in the plain layout, nothing happens.
        final LinearLayout container = (LinearLayout) findViewById(R.id.library_indexed);
        View currentLinearView;
        String currentLinearViewTag;
        if(null != container){

            for(int i = 0, l = container.getChildCount(); i < l ; i++)
            {
                currentLinearView = container.getChildAt(i);
                // The button exist
                if(null != currentLinearView){
                    currentLinearViewTag = (String)currentLinearView.getTag();
                    if(this.quickAccess.get(currentLinearViewTag) == null){
                        currentLinearView.setEnabled(false);
                    }
                }
            }
        }

    }

    /**
     * This method filters comics having they title containing the query.
     * @param comics the current comic list to sort
     * @param query the current query
     * @return the comic list filtered according to the given query (sub-string of lowercase titles).
     */
    private List<ComicItem> filterComics(final List<ComicItem> comics, final String query)
    {
        List<ComicItem> result = comics;

        // Suggestions are produced only for queries of two or more characters; a one-character
        // query still filters the list.
        final boolean enableSuggestion = query != null && query.length() > 1;
        final String lowerCaseQuery = query.toLowerCase();

        final MatrixCursor cursor = new MatrixCursor(new String[] {
            "_id",
            TITLE_COLUMN
        });

        int rowId = 0;
        final TreeSet<String> suggestionSet = new TreeSet<String>();

        // if no filter is provided, return directly comic items
        if (lowerCaseQuery == null || lowerCaseQuery.length() == 0)
        {
            suggestionSet.clear();
        }
        else if (null != result)
        {
            final List<ComicItem> titleResult = new ArrayList<ComicItem>();
            String currentItemTitle = null;
            for (final ComicItem currentItem : result)
            {
                // Matching uses each item's comparison title and a substring test against the
                // lower-cased query, so "bat" matches both "batman" and "acrobat".
                currentItemTitle = currentItem.getTitleToCompare();
                if (null != currentItemTitle && currentItemTitle.contains(lowerCaseQuery))
                {
                    // add suggestion
                    if (enableSuggestion && !(currentItemTitle.equals(lowerCaseQuery)))
                    {
                        suggestionSet.add(currentItem.getTitle());

                    }

                    titleResult.add(currentItem);

                }
            }

            result = titleResult;
        }
        else
        {
            result = new ArrayList<ComicItem>();
        }

        if (enableSuggestion)
        {
            for (String suggestion : suggestionSet)
            {
                // Row IDs run from 0 in the TreeSet's order, giving the cursor the _id column the
                // adapter needs.
                cursor.addRow(new Object[] { rowId++, suggestion });
            }
        }

        // The cursor is swapped on every call, even when empty, so old suggestions disappear;
        // changeCursor also closes the previous cursor.
        this.suggestionAdapter.changeCursor(cursor);
        return result;
    }


    /**
     * Updates the grid adapter
     */
    @SuppressWarnings("deprecation")
    private void updateGridAdapter()
    {
        // Rebuilds the whole grid for the current filteredItems: size from preferences, a new
        // adapter, the layout chosen by preference, sort mode and query, listeners, the
        // quick-access map and fast scroll.
        final SharedPreferences preference = Preference.getPreference(LibraryComicGridDialog.this);
        final float coverSize = preference.getFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.DEFAULT.getSize());

        LibraryCoverSize libraryCoverSize = null;
        try
        {
            libraryCoverSize = LibraryCoverSize.get(coverSize);
        }
        catch (final Exception e)
        {
            libraryCoverSize = LibraryCoverSize.DEFAULT;
        }

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        final int originalScreenMinWidth = Math.min(display.getWidth(), display.getHeight());

        // Same computation as in InitLibraryThread: a smaller side of 1080 and cover size 3 gives
        // a width of 322 and a height of 483.
        final int coverResizeWidth = (int) (originalScreenMinWidth * LibraryComicGridDialog.PADDING_RATIO
                / libraryCoverSize.getSize());

        final int coverThumbnailWidth = coverResizeWidth;
        final int coverThumbnailHeight = coverThumbnailWidth * 3 / 2;

        final LibraryComicGridAdapter adapter = new LibraryComicGridAdapter(LibraryComicGridDialog.this,
                LibraryComicGridDialog.this.filteredItems, coverThumbnailWidth, coverThumbnailHeight);

        final boolean showAlphaQuickAccess1 = preference.getBoolean(
                ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW,
                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive());

        // Quick access needs the preference, an alphabetical sort and no search text; a search in
        // progress switches to the plain layout.
        boolean showAlphaQuickAccess = showAlphaQuickAccess1 && (this.sortMode == LibrarySortMode.ALPHA || this.sortMode == LibrarySortMode.INVERT_ALPHA);
        showAlphaQuickAccess = showAlphaQuickAccess && (this.currentQuery == null || this.currentQuery.length() == 0);

        // The old grid's adapter is closed before setContentView replaces the grid, since the old
        // view is unreachable afterwards.
        closeAdapter((GridView) findViewById(R.id.gridview));
        if(showAlphaQuickAccess){
            setContentView(R.layout.library_grid);
        }
        else
        {
            setContentView(R.layout.library_grid_no_quick_access);
        }

        final GridView gridview = (GridView) findViewById(R.id.gridview);
        final GridView finalGridView = gridview;

        // Set the width of the columns
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finalGridView.setColumnWidth(coverThumbnailWidth);
            }

        });

        gridview.setOnItemClickListener(new ClickListener(gridview));
        gridview.setOnItemLongClickListener(new LongClickListener());

        if(showAlphaQuickAccess)
        {
            // Both steps run on the new layout, so disabled buttons follow only the current list.
            generateQuickAccessMap(LibraryComicGridDialog.this.filteredItems);
            grayedOutInvalidQuickAccess();
        }
        else
        {
            LibraryComicGridDialog.this.quickAccess.clear();
        }
        closeAdapter(gridview);
        gridview.setFastScrollEnabled(showAlphaQuickAccess);
        gridview.setFastScrollAlwaysVisible(showAlphaQuickAccess);

        // The adapter is attached last, after the column width and fast-scroll settings of the new
        // grid are in place.
        gridview.setAdapter(adapter);

    }

    @Override
    protected boolean isOverlayedTitle()
    {
        return false;
    }

}
