/*
 * Drives the library screens of a running viewer the way a user does, with taps, long presses and
 * action choices, then checks the database rows and the files on disk. Before each test the
 * database helper is reset, the app is launched, a comics tree is built in a temporary folder and
 * added as a local library, which leaves the collections screen open in `library`; after each test
 * the database is forgotten. Every test starts from that screen. `comic` finds a comic's row by
 * its path under the "FILE" type, and `group` reads an item from whatever grid the screen shows at
 * that moment.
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
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * The actions a long press offers on a collection (L8) and on a comic (L9) of a local library,
 * and the home screen shortcut made for a comic (X3).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryItemActionsTest {

	/**
	 * A new folder for each test, removed afterwards, so deleting or adding comic files never
	 * reaches beyond it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Root of the comics tree; every file checked on disk and every path looked up in the database
	 * is resolved against it.
	 */
	private File root;

	/**
	 * Kept so the shortcut test can pause, stop and destroy this first viewer before starting a
	 * second one from the shortcut.
	 */
	private ActivityController<ChallengerViewer> controller;

	/**
	 * The collections screen left open by adding the library; tests begin here and read its result
	 * or its grid.
	 */
	private LibrarySteps.Started<LibraryCollectionGridDialog> library;

	@Before
	public void addLibrary() throws Exception {
		LibrarySteps.resetDatabaseHelper();
		controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		root = LibrarySteps.comics(folder.getRoot());
		library = LibrarySteps.addLocalLibrary(controller.get(), root);
	}

	@After
	public void forgetDatabase() {
		LibrarySteps.forgetDatabase();
	}

	@Test
	public void collectionActionsMarkRefreshRemoveAndDelete() throws Exception {
		Activity screen = library.activity;
		LibraryDBHelper db = LibraryDBHelper.getInstance();

		// Position 0 is Alpha and position 1 is Beta, as the removal further down confirms; the
		// `2` becomes `1` once Beta has gone.
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 0);
		// a local library's collection offers no download
		assertEquals(Arrays.asList(screen.getString(R.string.collection_action_mark_all_read),
				screen.getString(R.string.collection_action_mark_all_not_read), screen.getString(R.string.library_action_refresh),
				screen.getString(R.string.library_action_remove), screen.getString(R.string.collection_action_delete)),
				LibrarySteps.actions());
		// Only Alpha's two comics become read; Beta's b1 stays unread, and Alpha's group counts as
		// read because all of its comics are.
		LibrarySteps.chooseAction(screen, R.string.collection_action_mark_all_read);
		assertTrue(comic("Alpha/a1.cbz").isAlreadyRead() && comic("Alpha/a2.cbz").isAlreadyRead());
		assertFalse(comic("Beta/b1.cbz").isAlreadyRead());
		assertTrue(group(screen, 0).isAlreadyRead());

		// Each action needs its own long press, since choosing one closes the action list.
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 0);
		LibrarySteps.chooseAction(screen, R.string.collection_action_mark_all_not_read);
		assertFalse(comic("Alpha/a1.cbz").isAlreadyRead() || comic("Alpha/a2.cbz").isAlreadyRead());
		assertFalse(group(screen, 0).isAlreadyRead());

		// refresh: the collection's folder gained a comic and lost another
		TestFiles.cbz(new File(root, "Alpha"), "a3.cbz", 1);
		// The file goes from disk only; the database still lists a1 until the refresh runs.
		assertTrue(new File(root, "Alpha/a1.cbz").delete());
		GridView before = LibrarySteps.grid(screen, 2);
		// The adapter shown before the refresh is kept so that the wait below ends only once a
		// different adapter is in place; otherwise the old grid would pass at once.
		Object shown = before.getAdapter();
		LibrarySteps.longPressItem(before, 0);
		LibrarySteps.chooseAction(screen, R.string.library_action_refresh);
		// once done, the screen lists the library again
		assertTrue(AppStart.waitFor(() -> {
			// The grid is looked up again on every poll because the refresh may put a new view on
			// screen.
			Object adapter = ((GridView) screen.findViewById(R.id.gridview)).getAdapter();
			// Done means a new non-null adapter and no dialog left showing.
			return adapter != null && adapter != shown && LibrarySteps.noDialogShown();
		}, 10000));
		// The refresh added a3, dropped a1 and kept a2.
		assertNotNull(comic("Alpha/a3.cbz"));
		assertNull(comic("Alpha/a1.cbz"));
		assertNotNull(comic("Alpha/a2.cbz"));

		// remove Beta from the library: its files stay
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 1);
		// Removal drops Beta's rows but leaves its file, so the grid is then expected to hold only
		// Alpha.
		LibrarySteps.chooseAction(screen, R.string.library_action_remove);
		assertEquals(Arrays.asList("Alpha"), LibrarySteps.titles(LibrarySteps.grid(screen, 1)));
		assertNull(comic("Beta/b1.cbz"));
		assertTrue(new File(root, "Beta/b1.cbz").exists());

		// delete Alpha's files
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 1), 0);
		LibrarySteps.chooseAction(screen, R.string.collection_action_delete);
		// Deletion asks for confirmation first; afterwards no collection or comic row is left,
		// since Beta had already been removed.
		LibrarySteps.confirm();
		assertFalse(new File(root, "Alpha/a2.cbz").exists() || new File(root, "Alpha/a3.cbz").exists());
		assertTrue(db.listOfCollection().isEmpty());
		assertTrue(db.listOfComic().isEmpty());
	}

	@Test
	public void comicActionsMarkShowBookmarksRemoveAndDelete() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// Tapping Alpha opens its comics screen, with a1 at position 0 and a2 at position 1.
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 2), 0);
		LibrarySteps.Started<LibraryComicGridDialog> alpha = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);
		Activity screen = alpha.activity;

		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 0);
		// No bookmark entry is offered yet; it appears only once a2 has a bookmark, further down.
		assertEquals(Arrays.asList(screen.getString(R.string.comic_action_mark_read),
				screen.getString(R.string.comic_action_mark_previous_read), screen.getString(R.string.comic_action_create_shortcut),
				screen.getString(R.string.library_action_remove), screen.getString(R.string.collection_action_delete)),
				LibrarySteps.actions());
		LibrarySteps.chooseAction(screen, R.string.comic_action_mark_read);
		assertTrue(comic("Alpha/a1.cbz").isAlreadyRead());
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 0);
		// Once a1 is read, the same long press offers "mark not read" in its place.
		LibrarySteps.chooseAction(screen, R.string.comic_action_mark_not_read);
		assertFalse(comic("Alpha/a1.cbz").isAlreadyRead());

		// the ones before a2 are read, a2 is not
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 1);
		// Chosen on a2, this marks the comic before it (a1) read and leaves a2 unread.
		LibrarySteps.chooseAction(screen, R.string.comic_action_mark_previous_read);
		assertTrue(comic("Alpha/a1.cbz").isAlreadyRead());
		assertFalse(comic("Alpha/a2.cbz").isAlreadyRead());

		// a comic with a bookmark offers its bookmarks screen
		Comic a2 = comic("Alpha/a2.cbz");
		// The bookmark is written straight to the database, so no reader has to be opened.
		db.insertBookmark(a2.getComicId(), new Bookmark(a2.getLibraryId(), a2.getCollectionId(), a2.getComicId(), "2", "page02.png", null));
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 1);
		LibrarySteps.chooseAction(screen, R.string.menu_bookmark);
		LibrarySteps.Started<LibraryBookmarkGridDialog> bookmarks = LibrarySteps.next(screen, LibraryBookmarkGridDialog.class);
		assertEquals(1, LibrarySteps.grid(bookmarks.activity, 1).getAdapter().getCount());
		bookmarks.back();

		// remove a2 from the library: its file stays
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 2), 1);
		LibrarySteps.chooseAction(screen, R.string.library_action_remove);
		assertNull(comic("Alpha/a2.cbz"));
		assertTrue(new File(root, "Alpha/a2.cbz").exists());

		// delete a1's file
		LibrarySteps.longPressItem(LibrarySteps.grid(screen, 1), 0);
		// After a2's removal one comic remains, so a1 is the only item, at position 0.
		LibrarySteps.chooseAction(screen, R.string.collection_action_delete);
		LibrarySteps.confirm();
		assertFalse(new File(root, "Alpha/a1.cbz").exists());
		assertNull(comic("Alpha/a1.cbz"));

		// back on the collections, Alpha counts no comic any more
		alpha.back();
		// Alpha's count falls to 0: a2 was removed and a1 deleted.
		assertEquals(0, group(library.activity, 0).getComicCount());
	}

	@Test
	public void aShortcutMadeForAComicOpensIt() {
		// Position 1 is Beta, whose only comic is b1.
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 2), 1);
		LibrarySteps.Started<LibraryComicGridDialog> beta = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);
		LibrarySteps.longPressItem(LibrarySteps.grid(beta.activity, 1), 0);
		LibrarySteps.chooseAction(beta.activity, R.string.comic_action_create_shortcut);

		// the launcher is asked to install a shortcut named after the comic, with its cover
		List<Intent> broadcasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is taken as the install request, since other broadcasts may have
		// come before it.
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("b1.cbz", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(LibrarySteps.centreIs((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON), Color.RED));

		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// tapped on the home screen once the app was closed, it starts the app on that comic
		beta.activity.finish();
		library.activity.finish();
		controller.pause().stop().destroy();
		ChallengerViewer started = AppStart.launch(shortcut).get();
		assertEquals(4, LibrarySteps.reads(started, new File(root, "Beta/b1.cbz")).getPageCount());
	}

	private Comic comic(String path) {
		// Returns null once the comic has been removed or dropped by a refresh, which the
		// assertions rely on.
		return LibraryDBHelper.getInstance().findComic(new File(root, path).getPath(), "FILE");
	}

	private static ComicGroup group(Activity screen, int position) {
		// Read from the grid shown now, so it reflects the state after a refresh or a return from
		// another screen.
		GridView grid = screen.findViewById(R.id.gridview);
		return (ComicGroup) grid.getAdapter().getItem(position);
	}
}
