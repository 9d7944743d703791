package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.BookView;
import org.telderia.geek.bdviewer.gui.option.EpubRenderer;

/**
 * The pages of every format the reader opens are decoded and drawn, each from a file
 * made for the test whose pages are solid colours. The file is handed over by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PageFormatsTest {

	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ChallengerViewer open(File file) {
		return Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))).get();
	}

	/**
	 * The reader holds the pages, in the order of their numbers, and shows the given one: it fills
	 * the middle of the screen, and the next page starts at the bottom.
	 */
	private static void assertPages(ChallengerViewer viewer, int shown, int... colors) {
		assertTrue(colors.length + " pages, at page " + (shown + 1) + "? " + AppStart.describeScreen(viewer),
				Screen.waitForPages(viewer, colors.length, shown));
		assertShows(viewer, 0.5, 0.5, colors[shown]);
		if (shown + 1 < colors.length) {
			assertShows(viewer, 0.125, 0.97, colors[shown + 1]);
		}
	}

	private static void assertShows(ChallengerViewer viewer, double x, double y, int color) {
		assertTrue("not " + Screen.name(color) + " but " + Screen.name(Screen.at(viewer, x, y)) + " at " + x + "," + y,
				Screen.shows(viewer, x, y, color));
	}

	@Test
	public void imageInAFolderOpensAmongItsSiblingsAtItsOwnPage() throws Exception {
		File comic = Documents.folder(folder.getRoot(), "comic", COLORS);

		ChallengerViewer viewer = open(new File(comic, Documents.pageName(1)));

		assertPages(viewer, 1, COLORS);
	}

	@Test
	public void zipPagesAreDrawn() throws Exception {
		assertPages(open(Documents.zip(folder.getRoot(), "comic.zip", COLORS)), 0, COLORS);
	}

	@Test
	public void rarPagesAreDrawn() throws Exception {
		assertPages(open(Documents.rar(folder.getRoot(), "comic.cbr", COLORS)), 0, COLORS);
	}

	@Test
	public void sevenZipPagesAreDrawn() throws Exception {
		assertPages(open(Documents.sevenZip(folder.getRoot(), "comic.cb7", COLORS)), 0, COLORS);
	}

	@Test
	public void tarPagesAreDrawn() throws Exception {
		assertPages(open(Documents.tar(folder.getRoot(), "comic.cbt", COLORS)), 0, COLORS);
	}

	@Test
	public void pdfPagesAreRendered() throws Exception {
		assertPages(open(Documents.pdf(folder.getRoot(), "comic.pdf", COLORS)), 0, COLORS);
	}

	/**
	 * DjVu pages whose zoomed size is rounded are drawn whole, their mark in the top left corner; the
	 * page is taller than the screen, so the second is looked at after a page turn.
	 */
	@Test
	public void djvuPagesAreRendered() throws Exception {
		ChallengerViewer viewer = open(Documents.djvu(folder.getRoot(), "comic.djvu", COLORS));

		assertTrue(Screen.waitForPages(viewer, COLORS.length, 0));
		assertShows(viewer, 0.5, 0.5, Color.RED);
		assertShows(viewer, 0.1, 0.1, Color.WHITE);
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(Screen.waitForPages(viewer, COLORS.length, 1));
		assertShows(viewer, 0.5, 0.5, Color.GREEN);
	}

	/** XPS has no renderer here: its stand-in document is one blank page, which is drawn. */
	@Test
	public void xpsOpensAsADocument() throws Exception {
		File xps = Documents.zip(folder.getRoot(), "paper.xps", Color.BLACK);

		assertPages(open(xps), 0, Color.WHITE);
	}

	/** Under the classic renderer an EPUB is a paged document (its stand-in: one blank page). */
	@Test
	public void epubOpensAsADocumentUnderTheClassicRenderer() throws Exception {
		Preference.getPreference(RuntimeEnvironment.getApplication()).edit()
				.putString(ChallengerViewer.PROPERTY_BOOK_RENDERER, EpubRenderer.CLASSIC.name()).commit();
		File epub = Documents.epub(folder.getRoot(), "book.epub", "Book", "<p>Text</p>");

		assertPages(open(epub), 0, Color.WHITE);
	}

	/** Under the default renderer an EPUB goes to the book view, which lays its text out. */
	@Test
	public void epubTextIsLaidOutInTheBookView() throws Exception {
		File epub = Documents.epub(folder.getRoot(), "book.epub", "Book",
				"<h1>One</h1><p>The first chapter.</p>", "<p>The second chapter.</p>");

		ChallengerViewer viewer = open(epub);

		assertTrue(AppStart.waitFor(() -> viewer.getCurrentView() instanceof BookView
				&& viewer.getCurrentView().isDocumentLoaded(), 30000));
		// the first page holds the two short lines of the first chapter, dark on white, and no more
		int lastTextRow = Screen.lastTextRow(viewer);
		assertTrue("no text drawn", lastTextRow > 0);
		assertTrue("text down to row " + lastTextRow, lastTextRow < viewer.getWindow().getDecorView().getHeight() / 4);
		assertTrue(Screen.near(Screen.at(viewer, 0.5, 0.5), Color.WHITE));
	}

	/** Both zip readers fail on a cut archive: the book has no pages, and the home view shows. */
	@Test
	public void damagedArchiveLeavesTheReaderForTheHomeView() throws Exception {
		File cbz = Documents.zip(folder.getRoot(), "cut.cbz", COLORS);
		byte[] data = Files.readAllBytes(cbz.toPath());
		Files.write(cbz.toPath(), Arrays.copyOf(data, data.length / 2));

		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz)))).get();

		// the opening is over once it is in the history; what it shows is settled just after
		SharedPreferences preferences = Preference.getPreference(viewer);
		assertTrue(AppStart.waitFor(() -> "cut.cbz".equals(preferences.getString(
				ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + "0", null)), 30000));
		AppStart.waitFor(() -> false, 300);
		assertEquals(0, ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount());
		assertTrue(Screen.showsText(viewer, viewer.getString(R.string.home_open_local_file)));
	}

}
