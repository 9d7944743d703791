package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.BookView;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * How a file reaches the reader. The start reopens the last file as AutoLoad says, and
 * a file that another app hands over as content is copied to the cache first, when its type is
 * one the reader supports. (A file:// path is opened directly: StartTest, PageFormatsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartFileTest {

	/**
	 * Three solid-colour pages. Index 1 is the page readAndLeave stops at, so COLORS[1] is the
	 * colour expected once that comic is reopened.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Another app's files: one file, served as content with the given type. */
	public static final class SharedFiles extends ContentProvider {
		/**
		 * Both are filled in by share right after the provider is created, and getType and
		 * openFile read them on every call.
		 */
		File file;
		String type;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return type;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// A read-only descriptor on a real file, so the app reads the same bytes as the
				// file on disk.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (java.io.FileNotFoundException e) {
				// The override declares no checked exception, so a missing file comes out as an
				// unchecked one.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * The provider has no rows: query, insert, delete and update only answer null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The authority other.app.files is what share registers SharedFiles under, so a VIEW intent
	 * carrying this Uri reaches that provider.
	 */
	private static final Uri SHARED = Uri.parse("content://other.app.files/comics/42");

	private SharedFiles share(File file, String type) {
		SharedFiles provider = Robolectric.setupContentProvider(SharedFiles.class, SHARED.getAuthority());
		provider.file = file;
		provider.type = type;
		return provider;
	}

	/** Reads a comic at its second page, then leaves the app. */
	private File readAndLeave() throws Exception {
		// Opening pageName(1) directly, rather than the folder, makes the reader start at index 1
		// of three pages.
		File comic = Documents.folder(folder.getRoot(), "comic", COLORS);
		ActivityController<ChallengerViewer> first = Quiet.track(AppStart
				.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(comic, Documents.pageName(1))))));
		assertTrue(Screen.waitForPages(first.get(), 3, 1));
		// Runs the lifecycle to its end in Android's order, so the next launch starts a new
		// activity against the preferences this one left.
		first.pause().stop().destroy();
		return comic;
	}

	private static void setAutoLoad(AutoLoad mode) {
		// commit writes synchronously, unlike apply, so the mode is stored before the following
		// launch reads it.
		Preference.getPreference(RuntimeEnvironment.getApplication()).edit()
				.putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, mode.name()).commit();
	}

	@Test
	public void startReopensTheLastLocalFileAtItsPage() throws Exception {
		readAndLeave();
		setAutoLoad(AutoLoad.ONLY_LOCAL);

		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_MAIN))).get();

		// The folder is local, so ONLY_LOCAL reopens it: three pages, at the page left (index 1),
		// drawing green.
		assertTrue(Screen.waitForPages(viewer, 3, 1));
		assertTrue(Screen.shows(viewer, 0.5, 0.5, COLORS[1]));
	}

	@Test
	public void startWithAutoLoadNeverOffersTheLastFileOnTheHomeView() throws Exception {
		File comic = readAndLeave();
		setAutoLoad(AutoLoad.NEVER);

		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_MAIN))).get();

		assertTrue(Screen.showsText(viewer, viewer.getString(R.string.home_open_last_file)));
		// No document is loaded with NEVER: the home view only offers the last file.
		assertEquals(0, ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount());
		SharedPreferences preferences = Preference.getPreference(viewer);
		// The live folder key is cleared, while the .backup keys keep the folder path and the page
		// name (page index 1) that were read.
		assertNull(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null));
		assertEquals(comic.getPath(), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", null));
		assertEquals(Documents.pageName(1), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", null));
	}

	/**
	 * Sixty paragraphs, enough that a page of this chapter carries text well below the top quarter
	 * of the window. assertShowsChapter1 relies on that to tell the chapters apart.
	 */
	private static final String LONG_CHAPTER = "<p>Summer</p>".repeat(60);

	/** Reads harbour.epub past its first chapter, opened from its file. */
	private ActivityController<ChallengerViewer> readBookIntoChapter2() throws Exception {
		File harbour = Documents.epub(folder.getRoot(), "harbour.epub", "Harbour", "<p>Boats</p>", LONG_CHAPTER,
				"<p>Gulls</p>");
		ActivityController<ChallengerViewer> controller = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(harbour))));
		ChallengerViewer viewer = controller.get();
		assertTrue(AppStart.waitForDocument(viewer));
		// One DPAD_DOWN moves into the second chapter. Waiting until the saved book index reads
		// "1" (zero-based) makes sure that place is stored before another book is handed over.
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		SharedPreferences preferences = Preference.getPreference(viewer);
		assertTrue(Gestures.settleUntil(() -> "1".equals(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX, null)), 3000));
		return controller;
	}

	/** garden.epub: its first chapter is one short line, its second would fill the page. */
	private File garden() throws Exception {
		return Documents.epub(folder.getRoot(), "garden.epub", "Garden", "<p>Spring</p>", LONG_CHAPTER);
	}

	private static void assertShowsChapter1(ChallengerViewer viewer) {
		int height = viewer.getWindow().getDecorView().getHeight();
		// garden's first chapter is one short line, so its dark text ends above height / 4. The >
		// 0 test rejects -1, the value lastTextRow returns when no text is drawn yet.
		assertTrue("text down to row " + Screen.lastTextRow(viewer), AppStart.waitFor(() -> viewer.getCurrentView() instanceof BookView
				&& Screen.lastTextRow(viewer) > 0 && Screen.lastTextRow(viewer) < height / 4, 30000));
	}

	/**
	 * A book that another app hands over while another book is read past its first
	 * chapter starts at its own first chapter, not at the other book's place.
	 */
	@Test
	public void bookHandedOverStartsAtItsBeginningNotAtTheLastBooksPlace() throws Exception {
		ActivityController<ChallengerViewer> controller = readBookIntoChapter2();

		// newIntent delivers the VIEW intent to the running activity instead of launching a new
		// one, which is where the old book's place could leak in.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(garden())));

		assertShowsChapter1(controller.get());
	}

	/** The same, with the book handed over as content (a copy in the cache). */
	@Test
	public void bookHandedOverAsContentStartsAtItsBeginning() throws Exception {
		ActivityController<ChallengerViewer> controller = readBookIntoChapter2();
		// epub's own MIME type, so the hand-over is accepted and copied to the cache.
		share(garden(), "application/epub+zip");

		controller.newIntent(new Intent(Intent.ACTION_VIEW, SHARED));

		assertShowsChapter1(controller.get());
	}

	/** A comic handed over as content while another comic is read opens at its page 1. */
	@Test
	public void comicHandedOverAsContentToTheRunningAppIsOpened() throws Exception {
		File red = Documents.zip(folder.getRoot(), "red.cbz", Color.RED, Color.RED, Color.RED);
		ActivityController<ChallengerViewer> controller = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(red))));
		ChallengerViewer viewer = controller.get();
		assertTrue(Screen.waitForPages(viewer, 3, 0));
		// The red comic is read to its last page (index 2), so ending at index 0 below shows the
		// grey comic was opened fresh, not at the old place.
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(Screen.waitForPages(viewer, 3, 1));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(Screen.waitForPages(viewer, 3, 2));
		share(Documents.zip(folder.getRoot(), "grey.cbz", Color.GRAY, Color.GRAY, Color.GRAY), "application/x-cbz");

		controller.newIntent(new Intent(Intent.ACTION_VIEW, SHARED));

		assertTrue(Screen.waitForPages(viewer, 3, 0));
		// Grey at the centre tells the new comic apart from the all-red one.
		assertTrue(Screen.shows(viewer, 0.5, 0.5, Color.GRAY));
	}

	@Test
	public void sharedContentIsCopiedToTheCacheAndOpened() throws Exception {
		File cbz = Documents.zip(folder.getRoot(), "shared.cbz", COLORS);
		share(cbz, "application/x-cbz");

		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, SHARED))).get();

		assertTrue(Screen.waitForPages(viewer, 3, 0));
		assertTrue(Screen.shows(viewer, 0.5, 0.5, COLORS[0]));
		// read from a copy in <cache>/tmp, named after the type, kept under the temporary keys
		SharedPreferences preferences = Preference.getPreference(viewer);
		// The copy is expected in <cache>/tmp, recorded under the temporary keys with the FILE
		// provider, so the regular current-folder keys are left alone.
		File tmp = new File(viewer.getCacheDir(), "tmp");
		assertEquals(tmp.getPath(), preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null));
		assertEquals(Provider.Type.FILE.name(), preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null));
		String copy = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME, null);
		assertNotNull(copy);
		// The copy's name takes the .cbz extension matching application/x-cbz.
		assertTrue(copy, copy.endsWith(".cbz"));
		// A byte-for-byte comparison proves the whole content was copied, not just a header.
		assertArrayEquals(Files.readAllBytes(cbz.toPath()), Files.readAllBytes(new File(tmp, copy).toPath()));
	}

	@Test
	public void sharedContentOfAnUnsupportedTypeIsNotCopied() throws Exception {
		// text/plain is not a supported type, so the valid .cbz behind it must not be opened.
		share(Documents.zip(folder.getRoot(), "shared.cbz", COLORS), "text/plain");

		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, SHARED))).get();

		assertTrue(Screen.showsText(viewer, viewer.getString(R.string.home_open_local_file)));
		assertEquals(0, ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount());
		String[] copies = new File(viewer.getCacheDir(), "tmp").list();
		// null covers tmp never having been created, and an empty array covers it existing but
		// holding no copy.
		assertTrue(copies == null || copies.length == 0);
		assertNull(Preference.getPreference(viewer).getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null));
	}

}
