package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.BookmarkItem;

/**
 * Bookmarks and covers while reading a library comic: adding a bookmark at the page shown
 * (V11), the bookmarks screen (V12), and a page of the gallery made the comic's or the
 * collection's cover (V9).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAndCoverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<ChallengerViewer> controller;

	private ChallengerViewer viewer;

	private File root;

	private Comic a2;

	@Before
	public void readALibraryComic() throws Exception {
		LibrarySteps.resetDatabaseHelper();
		controller = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		viewer = controller.get();
		root = LibrarySteps.comics(folder.getRoot());
		LibrarySteps.addLocalLibrary(viewer, root).back();
		File comic = new File(root, "Alpha/a2.cbz");
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(comic)));
		LibrarySteps.reads(viewer, comic);
		a2 = LibraryDBHelper.getInstance().findComic(comic.getPath(), "FILE");
	}

	@After
	public void forgetDatabase() {
		LibrarySteps.forgetDatabase();
	}

	@Test
	public void aBookmarkIsAddedThenRenamedOpenedAndDeletedFromItsScreen() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// V11: a bookmark on page 2, with that page as its picture
		goToPage(1);
		shadowOf(viewer).clickMenuItem(R.id.add_bookmark);
		List<Bookmark> bookmarks = db.listOfBookmark(a2.getComicId());
		assertEquals(1, bookmarks.size());
		Bookmark bookmark = bookmarks.get(0);
		assertEquals("page02.png", bookmark.getCurrentPage());
		assertTrue(LibrarySteps.centreIs(db.findBookmarkCover(bookmark.getBookmarkId()), Color.GREEN));

		// V12: renamed on the bookmarks screen of the comic read
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		LibrarySteps.Started<LibraryBookmarkGridDialog> screen = LibrarySteps.next(viewer, LibraryBookmarkGridDialog.class);
		LibrarySteps.longPressItem(LibrarySteps.grid(screen.activity, 1), 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppStart.idle();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.new_name)).setText("Start here");
		rename.findViewById(R.id.rename_button).performClick();
		AppStart.idle();
		assertEquals("Start here", db.findBookmark(bookmark.getBookmarkId()).getName());
		screen.back();

		// later, while another comic is read, the bookmark opened from the library
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "Beta/b1.cbz"))));
		LibrarySteps.reads(viewer, new File(root, "Beta/b1.cbz"));
		shadowOf(viewer).clickMenuItem(R.id.library);
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.next(viewer, LibraryCollectionGridDialog.class);
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 2), 0);
		LibrarySteps.Started<LibraryComicGridDialog> alpha = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);
		LibrarySteps.longPressItem(LibrarySteps.grid(alpha.activity, 2), 1);
		LibrarySteps.chooseAction(alpha.activity, R.string.menu_bookmark);
		screen = LibrarySteps.next(alpha.activity, LibraryBookmarkGridDialog.class);
		LibrarySteps.tapItem(LibrarySteps.grid(screen.activity, 1), 0);
		assertEquals(Activity.RESULT_OK, screen.returnResult());
		assertEquals(Activity.RESULT_OK, alpha.returnResult());
		assertEquals(Activity.RESULT_OK, library.returnResult());
		LibrarySteps.reads(viewer, new File(root, "Alpha/a2.cbz"));
		assertTrue(AppStart.waitFor(() -> reader().getCurrentPage() == 1, 10000));

		// and deleted
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		screen = LibrarySteps.next(viewer, LibraryBookmarkGridDialog.class);
		LibrarySteps.longPressItem(LibrarySteps.grid(screen.activity, 1), 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AppStart.idle();
		LibrarySteps.confirm();
		assertTrue(db.listOfBookmark(a2.getComicId()).isEmpty());
	}

	@Test
	public void aRenameLeftWithBackThenAnotherRenameNamesTheBookmarkChosenLast() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// bookmarks on pages 2 and 3, listed on the bookmarks screen
		goToPage(1);
		shadowOf(viewer).clickMenuItem(R.id.add_bookmark);
		goToPage(2);
		shadowOf(viewer).clickMenuItem(R.id.add_bookmark);
		shadowOf(viewer).clickMenuItem(R.id.bookmark);
		LibrarySteps.Started<LibraryBookmarkGridDialog> screen = LibrarySteps.next(viewer, LibraryBookmarkGridDialog.class);
		GridView grid = LibrarySteps.grid(screen.activity, 2);
		long first = ((BookmarkItem) grid.getItemAtPosition(0)).getBookmarkId();
		long second = ((BookmarkItem) grid.getItemAtPosition(1)).getBookmarkId();
		String firstName = db.findBookmark(first).getName();

		// the rename of the first one is left with the back key, the second one is renamed
		openRename(grid, 0).onBackPressed();
		AppStart.idle();
		Dialog rename = openRename(grid, 1);
		((EditText) rename.findViewById(R.id.new_name)).setText("Fight");
		rename.findViewById(R.id.rename_button).performClick();
		AppStart.idle();

		assertEquals("Fight", db.findBookmark(second).getName());
		assertEquals(firstName, db.findBookmark(first).getName());
	}

	@Test
	public void aPageOfTheGalleryBecomesTheComicsAndTheCollectionsCover() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// the gallery brought to page 2, whose page is green, and a long press on it
		Gallery pages = showPages();
		pages.setSelection(1);
		AppStart.idle();
		LibrarySteps.longPressItem(pages, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppStart.idle();
		assertTrue(LibrarySteps.centreIs(db.findComicCover(a2.getComicId()), Color.GREEN));
		// then page 3, blue, for the collection
		pages.setSelection(2);
		AppStart.idle();
		LibrarySteps.longPressItem(pages, 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AppStart.idle();
		assertTrue(LibrarySteps.centreIs(db.findCollectionCover(a2.getCollectionId()), Color.BLUE));
	}

	/** The rename dialog of the bookmark at this position, from its long-press actions. */
	private static Dialog openRename(GridView grid, int position) {
		LibrarySteps.longPressItem(grid, position);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppStart.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The reader's page gallery, shown from the menu once the reader has settled. */
	private Gallery showPages() {
		LibrarySteps.settle();
		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		AppStart.idle();
		Gallery pages = reader().getPageGallery();
		assertTrue(pages.isShown());
		return pages;
	}

	/** Goes to a page as a user does: a tap on it in the page gallery. */
	private void goToPage(int page) {
		LibrarySteps.tapItem(showPages(), page);
		assertTrue(AppStart.waitFor(() -> reader().getCurrentPage() == page && reader().isDocumentLoaded(), 10000));
	}

	/** The reader on screen now (a page change may have put a new one there). */
	private AbstractChallengerImageView reader() {
		return (AbstractChallengerImageView) viewer.getCurrentView();
	}
}
