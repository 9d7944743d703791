package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.library.gui.LibraryList;

/**
 * Managing libraries from the program's start: the library list's actions (L5), refreshing all
 * libraries (L6), one library (L7), and the refresh that runs in the background while reading
 * (V18). Each refresh finds a folder's new comic and drops the one removed from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryManageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<ChallengerViewer> controller;

	private ChallengerViewer viewer;

	private File root;

	private LibrarySteps.Started<LibraryCollectionGridDialog> library;

	@Before
	public void addLibrary() throws Exception {
		LibrarySteps.resetDatabaseHelper();
		controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		viewer = controller.get();
		root = LibrarySteps.comics(folder.getRoot());
		library = LibrarySteps.addLocalLibrary(viewer, root);
	}

	@After
	public void forgetDatabase() {
		LibrarySteps.forgetDatabase();
	}

	@Test
	public void theLibraryListActivatesDeactivatesResetsAndDeletesALibrary() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		long libraryId = db.listOfLibrary(false).get(0).getId();

		// deactivate: the library stays, out of the library screens
		LibrarySteps.Started<LibraryList> list = manage();
		libraryAction(list, 0);
		assertEquals(Activity.RESULT_OK, list.returnResult());
		assertFalse(db.findLibrary(libraryId).isActive());
		assertTrue(db.listOfLibrary(true).isEmpty());

		// activate it again
		list = manage();
		libraryAction(list, 0);
		assertEquals(Activity.RESULT_OK, list.returnResult());
		assertTrue(db.findLibrary(libraryId).isActive());

		// reset: what was read is unread again
		Comic a1 = comic("Alpha/a1.cbz");
		db.updateComicRead(a1.getComicId(), true);
		list = manage();
		libraryAction(list, 3);
		LibrarySteps.confirm();
		assertFalse(db.findComic(a1.getComicId()).isAlreadyRead());

		// delete: the library and all it holds leave the database
		libraryAction(list, 2);
		LibrarySteps.confirm();
		assertNull(db.findLibrary(libraryId));
		assertTrue(db.listOfComic().isEmpty());
		assertTrue(db.listOfCollection().isEmpty());
		list.back();
		// the library screen, left with no library, goes back to the viewer
		assertEquals(Activity.RESULT_CANCELED, library.returnResult());
	}

	@Test
	public void refreshingAllLibrariesFindsANewFolderAndDropsARemovedOne() throws Exception {
		File gamma = new File(root, "Gamma");
		assertTrue(gamma.mkdir());
		TestFiles.cbz(gamma, "g1.cbz", 2);
		assertTrue(new File(root, "Beta/b1.cbz").delete() && new File(root, "Beta").delete());

		shadowOf(library.activity).clickMenuItem(R.id.refresh_library);

		assertTrue(AppStart.waitFor(() -> Arrays.asList("Alpha", "Gamma").equals(LibrarySteps.titles(library.activity.findViewById(R.id.gridview))), 10000));
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		assertNotNull(comic("Gamma/g1.cbz"));
		assertNull(comic("Beta/b1.cbz"));
		assertEquals(2, db.listOfCollection().size());
	}

	@Test
	public void refreshingOneLibraryFindsANewComicAndDropsARemovedOne() throws Exception {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// a2 read to its last page; a1 bookmarked and among the recent comics
		db.updateComicStat(viewer, comic("Alpha/a2.cbz").getPath(), "page03.png", 2, true, 3);
		Comic a1 = comic("Alpha/a1.cbz");
		db.insertBookmark(a1.getComicId(), new Bookmark(a1.getLibraryId(), a1.getCollectionId(), a1.getComicId(), "2", "page02.png", null));
		db.insertRecent(new Recent(a1.getLibraryId(), a1.getCollectionId(), a1.getComicId()));
		TestFiles.cbz(new File(root, "Alpha"), "a3.cbz", 1);
		assertTrue(new File(root, "Alpha/a1.cbz").delete());

		LibrarySteps.Started<LibraryList> list = manage();
		libraryAction(list, 1);
		assertEquals(Activity.RESULT_OK, list.returnResult());

		assertNotNull(comic("Alpha/a3.cbz"));
		assertNull(comic("Alpha/a1.cbz"));
		assertNotNull(comic("Beta/b1.cbz"));
		// what was read stays read; the bookmark and recent entry of the comic gone go with it
		Comic a2 = comic("Alpha/a2.cbz");
		assertTrue(a2.isAlreadyRead());
		assertEquals("page03.png", a2.getCurrentPage());
		assertTrue(db.listOfBookmark(a1.getComicId()).isEmpty());
		assertTrue(db.listOfRecent(10).isEmpty());
	}

	@Test
	public void readingRefreshesTheLocalLibraryInTheBackground() throws Exception {
		library.back();
		TestFiles.cbz(new File(root, "Beta"), "b2.cbz", 1);
		assertTrue(new File(root, "Alpha/a1.cbz").delete());

		// reading one of its comics, here one handed over by another app
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "Beta/b1.cbz"))));
		assertTrue(AppStart.waitForDocument(viewer));

		assertTrue(AppStart.waitFor(() -> comic("Beta/b2.cbz") != null && comic("Alpha/a1.cbz") == null, 20000));
		assertNotNull(comic("Alpha/a2.cbz"));
	}

	private LibrarySteps.Started<LibraryList> manage() {
		shadowOf(library.activity).clickMenuItem(R.id.manage_library);
		AppStart.idle();
		return LibrarySteps.next(library.activity, LibraryList.class);
	}

	/** Taps the library in the list, then the action at this position. */
	private static void libraryAction(LibrarySteps.Started<LibraryList> list, int action) {
		LibrarySteps.tapItem(list.activity.getListView(), 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
		AppStart.idle();
	}

	private Comic comic(String path) {
		return LibraryDBHelper.getInstance().findComic(new File(root, path).getPath(), "FILE");
	}
}
