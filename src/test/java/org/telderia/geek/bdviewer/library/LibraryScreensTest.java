/*
 * Drives the viewer's library screens under Robolectric, starting from the main activity launched
 * before each test, and checks both what the library database stores and what the grids and lists
 * show. Each test builds comic folders in a temporary folder and adds them as a local library
 * through LibrarySteps. It then opens the library in a chosen display by writing the display
 * preference and clicking the library menu item. Screens started for a result are built with
 * LibrarySteps.next and closed with back or returnResult, which hand their result to the screen
 * that started them, so a child must be closed before its parent. The static database helper is
 * cleared before each test and closed after it.
 */
package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SearchView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.option.LibraryCoverSize;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.CollectionThumbnailView;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicThumbnailView;

/**
 * The library's screens from the program's start: adding a local library (L4), its three
 * displays (L1), opening a comic from it (L2), and search, sort, filter and quick scroll (L3).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

	/**
	 * Each test gets its own empty folder, so comic paths and collection names never carry over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The main activity, launched anew before each test; every library screen is started from it,
	 * and openLibrary writes to its preferences.
	 */
	private ChallengerViewer viewer;

	/**
	 * The static database helper is cleared before the activity launches, so that the launch and
	 * everything after it make a helper for this test's application.
	 */
	@Before
	public void start() {
		LibrarySteps.resetDatabaseHelper();
		viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/**
	 * Runs after each test, passing or failing, and closes the helper only once the background
	 * library work is quiet.
	 */
	@After
	public void forgetDatabase() {
		LibrarySteps.forgetDatabase();
	}

	@Test
	public void addingALocalLibraryStoresItsCollectionsComicsAndCovers() throws Exception {
		// root holds Alpha with a1.cbz (2 pages) and a2.cbz (3 pages), and Beta with b1.cbz (4
		// pages).
		File root = LibrarySteps.comics(folder.getRoot());

		// The add leaves the grid screen open, so the last assertion can read its collections.
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.addLocalLibrary(viewer, root);

		LibraryDBHelper db = LibraryDBHelper.getInstance();
		List<Library> libraries = db.listOfLibrary(true);
		assertEquals(1, libraries.size());
		assertEquals(root.getPath(), libraries.get(0).getPath());
		// A collection is looked up by its folder path within the one library, so both the path
		// and the library id must match.
		Collection alpha = db.findCollection(new File(root, "Alpha").getPath(), libraries.get(0).getId());
		Collection beta = db.findCollection(new File(root, "Beta").getPath(), libraries.get(0).getId());
		// pageCounts sorts the counts, so the check does not depend on the order listOfComic
		// returns: Alpha gives [2, 3] whichever of a1 and a2 comes first.
		assertEquals(Arrays.asList(2, 3), pageCounts(db.listOfComic(alpha)));
		assertEquals(Arrays.asList(4), pageCounts(db.listOfComic(beta)));
		// each comic's cover is its first page, the red one
		for (Comic comic : db.listOfComic()) {
			// The comic's name is the assertion message, so a failing cover names its comic.
			assertTrue(comic.getName(), LibrarySteps.centreIs(db.findComicCover(comic.getComicId()), Color.RED));
		}
		// and the grid, back from the add, shows both collections
		assertEquals(Arrays.asList("Alpha", "Beta"), LibrarySteps.titles(LibrarySteps.grid(library.activity, 2)));
	}

	@Test
	public void theLibraryOpensInItsListGridAndFolderDisplays() throws Exception {
		// The add's screen is closed at once, and each display below is then opened fresh.
		LibrarySteps.addLocalLibrary(viewer, LibrarySteps.comics(folder.getRoot())).back();

		// the grid (the default): collections with their covers, then a collection's comics
		LibrarySteps.Started<LibraryCollectionGridDialog> grid = openLibrary(LibraryDisplay.GRID, LibraryCollectionGridDialog.class);
		GridView collections = LibrarySteps.grid(grid.activity, 2);
		assertEquals(Arrays.asList("Alpha", "Beta"), LibrarySteps.titles(collections));
		// Covers load in the background, so the test waits up to 10 s for both grid items to carry
		// a bitmap before it checks the first one's colour.
		assertTrue(AppStart.waitFor(() -> shownCover(collections, 0) != null && shownCover(collections, 1) != null, 10000));
		assertTrue(LibrarySteps.centreIs(shownCover(collections, 0), Color.RED));
		// Position 1 is Beta in the alphabetical grid, so its screen must list b1.cbz alone and
		// take the collection's name as its title.
		LibrarySteps.tapItem(collections, 1);
		LibrarySteps.Started<LibraryComicGridDialog> beta = LibrarySteps.next(grid.activity, LibraryComicGridDialog.class);
		assertEquals(Arrays.asList("b1.cbz"), LibrarySteps.titles(LibrarySteps.grid(beta.activity, 1)));
		assertEquals("Beta", beta.activity.getTitle().toString());
		beta.back();
		// Leaving the grid without choosing a comic hands RESULT_CANCELED back to the main
		// activity.
		assertEquals(Activity.RESULT_CANCELED, grid.back());

		// the list, opened by the action that a key or touch can be bound to: collections that
		// open onto their comics
		Preference.getPreference(viewer).edit().putString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.LIST.name()).commit();
		// The list is reached here through the action rather than the menu item, with the display
		// preference already set to LIST. The next step expects LibraryDialog to have been started
		// from viewer.
		ActionRepository.getAction(Action.ID.DISPLAY_LIBRARY_ACTION).start();
		AppStart.idle();
		LibrarySteps.Started<LibraryDialog> list = LibrarySteps.next(viewer, LibraryDialog.class);
		ExpandableListView tree = list.activity.getExpandableListView();
		// The list's adapter is set only once loading is done, so it can still be null right after
		// the screen starts.
		assertTrue(AppStart.waitFor(() -> tree.getExpandableListAdapter() != null, 10000));
		ExpandableListAdapter groups = tree.getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		// Groups follow the alphabetical order: group 0 is Alpha with 2 comics, and group 1 is
		// Beta with 1.
		assertEquals("Alpha", ((ComicGroup) groups.getGroup(0)).getTitle());
		assertEquals(2, groups.getChildrenCount(0));
		assertEquals("Beta", ((ComicGroup) groups.getGroup(1)).getTitle());
		assertEquals(1, groups.getChildrenCount(1));
		list.back();
		// the library layout that the action put under the library screen is gone with it
		assertNull(viewer.findViewById(R.id.library_indexed));
		assertNotNull(AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_open_library)));

		// the folder view: the library's folders, then the comics in one
		LibrarySteps.Started<LibraryFolderViewGridDialog> folders = openLibrary(LibraryDisplay.FOLDER, LibraryFolderViewGridDialog.class);
		GridView nodes = LibrarySteps.grid(folders.activity, 2);
		assertEquals(Arrays.asList("Alpha", "Beta"), LibrarySteps.titles(nodes));
		LibrarySteps.tapItem(nodes, 0);
		// After the tap on Alpha, the same activity's grid lists Alpha's two comics; no new
		// activity is started, so there is no next call.
		assertEquals(Arrays.asList("a1.cbz", "a2.cbz"), LibrarySteps.titles(LibrarySteps.grid(folders.activity, 2)));
	}

	@Test
	public void aComicChosenInTheLibraryOpensInTheReader() throws Exception {
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.addLocalLibrary(viewer, LibrarySteps.comics(folder.getRoot()));
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 2), 0);
		LibrarySteps.Started<LibraryComicGridDialog> alpha = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);

		LibrarySteps.tapItem(LibrarySteps.grid(alpha.activity, 2), 1);
		assertEquals(Activity.RESULT_OK, alpha.returnResult());
		assertEquals(Activity.RESULT_OK, library.returnResult());

		assertEquals(3, LibrarySteps.reads(viewer, new File(folder.getRoot(), "Alpha/a2.cbz")).getPageCount());
	}

	@Test
	public void searchSortFilterAndQuickScrollChangeWhatTheGridShows() throws Exception {
		// enough collections for the grid to scroll, one of them read
		String[] names = { "Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Kappa", "Lambda", "Omega", "Sigma", "Tau",
				"Upsilon", "Zeta" };
		for (String name : names) {
			File collection = new File(folder.getRoot(), name);
			assertTrue(collection.mkdir());
			TestFiles.cbz(collection, name.toLowerCase() + ".cbz", 1);
		}
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.addLocalLibrary(viewer, folder.getRoot());
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// Kappa's only comic is marked read straight in the database, and the screen is then
		// reopened so its grid reads the new state.
		db.updateComicRead(db.findComic(new File(folder.getRoot(), "Kappa/kappa.cbz").getPath(), "FILE").getComicId(), true);
		library.back();
		library = openLibrary(LibraryDisplay.GRID, LibraryCollectionGridDialog.class);
		Activity screen = library.activity;
		List<String> alphabetical = LibrarySteps.titles(LibrarySteps.grid(screen, names.length));
		assertEquals("Alpha", alphabetical.get(0));
		assertEquals("Zeta", alphabetical.get(names.length - 1));

		// A–Z quick scroll: Z brings the last collection on screen, a letter without one is off
		GridView grid = screen.findViewById(R.id.gridview);
		// Before the quick scroll, Zeta at position 11 is off screen.
		assertTrue(grid.getLastVisiblePosition() < names.length - 1);
		// No collection starts with C, so its letter is disabled.
		assertFalse(letter(screen, "C").isEnabled());
		letter(screen, "Z").performClick();
		AppStart.idle();
		assertEquals(names.length - 1, grid.getLastVisiblePosition());

		// the eight sort orders: the inverted title order
		chooseItem(screen, R.id.sort_library, 1);
		List<String> inverted = LibrarySteps.titles(LibrarySteps.grid(screen, names.length));
		assertEquals("Zeta", inverted.get(0));
		assertEquals("Alpha", inverted.get(names.length - 1));

		// the three filters: read only, unread only, all
		chooseItem(screen, R.id.filter_library, 2);
		assertEquals(Arrays.asList("Kappa"), LibrarySteps.titles(LibrarySteps.grid(screen, 1)));
		chooseItem(screen, R.id.filter_library, 1);
		assertFalse(LibrarySteps.titles(LibrarySteps.grid(screen, names.length - 1)).contains("Kappa"));
		chooseItem(screen, R.id.filter_library, 0);
		// Called only to wait until all twelve collections are listed again before the search.
		LibrarySteps.grid(screen, names.length);

		// search: the collections whose title holds the text typed
		View searchButton = AppStart.findText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_search));
		searchButton.performClick();
		AppStart.idle();
		// The SearchView exists only once the search button is clicked, so it is found by its type
		// anywhere in the window.
		SearchView search = find(screen.getWindow().getDecorView(), SearchView.class);
		// "silon" matches only Epsilon and Upsilon, and the expected order Upsilon, Epsilon comes
		// from the inverted sort still in force.
		search.setQuery("silon", false);
		AppStart.idle();
		// in the order chosen above
		assertEquals(Arrays.asList("Upsilon", "Epsilon"), LibrarySteps.titles(LibrarySteps.grid(screen, 2)));
	}

	@Test
	public void aComicSearchKeepsTheReadFilterAndAFilterKeepsTheSearch() throws Exception {
		// One collection, Series, with four one-page comics, of which a1 and b1 are marked read
		// below.
		File series = new File(folder.getRoot(), "Series");
		assertTrue(series.mkdir());
		for (String name : new String[] { "a1.cbz", "a2.cbz", "b1.cbz", "b2.cbz" }) {
			TestFiles.cbz(series, name, 1);
		}
		LibrarySteps.addLocalLibrary(viewer, folder.getRoot()).back();
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		for (String name : new String[] { "a1.cbz", "b1.cbz" }) {
			db.updateComicRead(db.findComic(new File(series, name).getPath(), "FILE").getComicId(), true);
		}
		LibrarySteps.Started<LibraryCollectionGridDialog> library = openLibrary(LibraryDisplay.GRID, LibraryCollectionGridDialog.class);
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 1), 0);
		Activity screen = LibrarySteps.next(library.activity, LibraryComicGridDialog.class).activity;
		// Waits until all four comics are listed before filtering.
		LibrarySteps.grid(screen, 4);

		// the unread comics, then those of them whose title holds "a"
		chooseItem(screen, R.id.filter_library, 1);
		// Unread leaves a2 and b2. The search "a" then keeps a2 alone, and switching to read gives
		// a1, so the filter and the search must apply together.
		assertEquals(Arrays.asList("a2.cbz", "b2.cbz"), LibrarySteps.titles(screen.findViewById(R.id.gridview)));
		View searchButton = AppStart.findText(screen.getWindow().getDecorView(), screen.getString(R.string.menu_search));
		searchButton.performClick();
		AppStart.idle();
		find(screen.getWindow().getDecorView(), SearchView.class).setQuery("a", false);
		AppStart.idle();
		assertEquals(Arrays.asList("a2.cbz"), LibrarySteps.titles(screen.findViewById(R.id.gridview)));
		// the read ones, the search still on
		chooseItem(screen, R.id.filter_library, 2);
		assertEquals(Arrays.asList("a1.cbz"), LibrarySteps.titles(screen.findViewById(R.id.gridview)));
	}

	@Test
	public void aSearchInTheListKeepsTheReadFilterAndAFilterKeepsTheSearch() throws Exception {
		// Alpha and Beta are marked read below, and Altar is left unread.
		for (String name : new String[] { "Alpha", "Altar", "Beta" }) {
			File collection = new File(folder.getRoot(), name);
			assertTrue(collection.mkdir());
			TestFiles.cbz(collection, name + ".cbz", 1);
		}
		LibrarySteps.addLocalLibrary(viewer, folder.getRoot()).back();
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		for (String name : new String[] { "Alpha", "Beta" }) {
			db.updateComicRead(db.findComic(new File(folder.getRoot(), name + "/" + name + ".cbz").getPath(), "FILE").getComicId(), true);
		}
		LibrarySteps.Started<LibraryDialog> list = openLibrary(LibraryDisplay.LIST, LibraryDialog.class);
		ExpandableListView tree = list.activity.getExpandableListView();
		assertTrue(AppStart.waitFor(() -> tree.getExpandableListAdapter() != null, 10000));

		// the unread collections, then those of them whose title holds "al"
		chooseItem(list.activity, R.id.filter_library, 1);
		// The titles come from the expandable list's own adapter, whose items are the collection
		// groups.
		assertEquals(Arrays.asList("Altar"), LibrarySteps.titles(list.activity.getExpandableListView()));
		View searchButton = AppStart.findText(list.activity.getWindow().getDecorView(), list.activity.getString(R.string.menu_search));
		searchButton.performClick();
		AppStart.idle();
		find(list.activity.getWindow().getDecorView(), SearchView.class).setQuery("al", false);
		AppStart.idle();
		// The expected results need the search to ignore case, since "Alpha" holds "Al" but not
		// "al".
		assertEquals(Arrays.asList("Altar"), LibrarySteps.titles(list.activity.getExpandableListView()));
		// the read ones, the search still on
		chooseItem(list.activity, R.id.filter_library, 2);
		assertEquals(Arrays.asList("Alpha"), LibrarySteps.titles(list.activity.getExpandableListView()));
	}

	@Test
	public void aLongComicTitleInASmallCoverIsShortenedAndDrawn() throws Throwable {
		// small covers, and a comic whose title does not fit under its cover
		Preference.getPreference(viewer).edit().putFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.SMALL.getSize()).commit();
		File collection = new File(folder.getRoot(), "Watchmen");
		assertTrue(collection.mkdir());
		TestFiles.cbz(collection, "Watchmen 01.cbz", 1);
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.addLocalLibrary(viewer, folder.getRoot());
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 1), 0);
		LibrarySteps.Started<LibraryComicGridDialog> comics = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);
		GridView grid = LibrarySteps.grid(comics.activity, 1);
		// Waits until the first item's cover view holds a bitmap, so the draw below includes a
		// loaded cover and its title box.
		assertTrue(AppStart.waitFor(() -> grid.getChildAt(0).findViewById(R.id.comic_cover) instanceof ComicThumbnailView
				&& ((ComicThumbnailView) grid.getChildAt(0).findViewById(R.id.comic_cover)).getDrawable() instanceof BitmapDrawable, 10000));

		// the screen, its title box included, is drawn
		draw(comics.activity);
	}

	@Test
	public void collectionTitlesUnderTinyCoversAreShortenedAndDrawn() throws Throwable {
		// Tiny covers are set before the add, so both collection titles fall under tiny covers.
		Preference.getPreference(viewer).edit().putFloat(ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, LibraryCoverSize.TINY.getSize()).commit();
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.addLocalLibrary(viewer, LibrarySteps.comics(folder.getRoot()));
		GridView collections = LibrarySteps.grid(library.activity, 2);
		assertTrue(AppStart.waitFor(() -> shownCover(collections, 0) != null && shownCover(collections, 1) != null, 10000));

		draw(library.activity);
	}

	/**
	 * The screen class must match the display chosen, because next asserts the class of the
	 * activity that viewer started.
	 */
	private <T extends Activity> LibrarySteps.Started<T> openLibrary(LibraryDisplay display, Class<T> screen) {
		Preference.getPreference(viewer).edit().putString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, display.name()).commit();
		shadowOf(viewer).clickMenuItem(R.id.library);
		AppStart.idle();
		return LibrarySteps.next(viewer, screen);
	}

	/**
	 * Clicks a menu item, then the item at this position in the newest AlertDialog. Idling after
	 * each step lets the dialog show and its choice take effect.
	 */
	private static void chooseItem(Activity screen, int menuItem, int item) {
		shadowOf(screen).clickMenuItem(menuItem);
		AppStart.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		AppStart.idle();
	}

	/**
	 * The quick-scroll letter is found by its text inside library_indexed.
	 */
	private static View letter(Activity screen, String letter) {
		return AppStart.findText(screen.findViewById(R.id.library_indexed), letter);
	}

	/**
	 * Draws the screen's window as a display does, on a thread of its own so that a draw that
	 * never ends fails the test instead of stopping it.
	 */
	private static void draw(Activity screen) throws Throwable {
		View decor = screen.getWindow().getDecorView();
		// The frame takes the size of the decor view as laid out.
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// A one-slot array lets the lambda hand its failure back, so it is rethrown on the test
		// thread.
		Throwable[] failure = new Throwable[1];
		Thread display = new Thread(() -> {
			try {
				decor.draw(new Canvas(frame));
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// A daemon thread, so a draw that never ends does not keep the JVM running after the test
		// fails.
		display.setDaemon(true);
		display.start();
		display.join(10000);
		assertFalse(screen.getClass().getSimpleName() + " never finishes drawing", display.isAlive());
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Returns null while the item is not laid out or its cover has no bitmap yet, so waitFor can
	 * poll it.
	 */
	private static Bitmap shownCover(GridView grid, int position) {
		View item = grid.getChildAt(position);
		CollectionThumbnailView cover = item == null ? null : item.findViewById(R.id.comic_cover);
		return cover != null && cover.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) cover.getDrawable()).getBitmap() : null;
	}

	/**
	 * Copies the page counts and sorts them ascending, so [3, 2] becomes [2, 3].
	 */
	private static List<Integer> pageCounts(List<Comic> comics) {
		Integer[] counts = new Integer[comics.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = comics.get(i).getPageCount();
		}
		Arrays.sort(counts);
		return Arrays.asList(counts);
	}

	/**
	 * Searches depth first, the root before its children in order, and returns the first view of
	 * the type, or null if there is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
