/*
 * Drives the viewer under Robolectric against a CatalogServer started fresh for each test. Each
 * server holds a root navigation feed, a Comics acquisition feed of two books, and three CBZ files
 * of 3, 2 and 1 pages. One test opens a book from the menu and checks its pages, that it was
 * downloaded once and that it was cached. One adds the Comics feed as a library and refreshes it
 * after the feed changes on the server. One checks the error toasts for a wrong password and for a
 * port with no listener. The server's served list shows which authenticated requests the app made.
 */
package org.telderia.geek.bdviewer.provider.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.OPDSFolderDialog;
import org.telderia.geek.bdviewer.provider.Browsing;
import org.telderia.geek.bdviewer.provider.LibraryContent;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * OPDS catalogues (P8, and L4 for them), against a catalogue served over HTTP on loopback behind
 * a login: a navigation feed leading to an acquisition feed of comics.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsSourceTest {

	/**
	 * The login of every connection. PASSWORD is the accepted one; the error test passes another
	 * password to get a 401.
	 */
	private static final String LOGIN = "reader";
	private static final String PASSWORD = "s3cret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CatalogServer server;

	private byte[] tintin;

	@Before
	public void startCatalogue() throws Exception {
		LibraryContent.newProcess();
		server = new CatalogServer(LOGIN, PASSWORD);
		server.putFeed("/opds/", CatalogServer.feed("urn:root", "Test catalogue",
				CatalogServer.link("self", CatalogServer.ATOM, "/opds/"),
				CatalogServer.navigation("urn:comics", "Comics", "comics")));
		server.putFeed("/opds/comics", comicsFeed());
		// These bytes are kept so that the length of the cached copy can be compared with them.
		tintin = Files.readAllBytes(TestFiles.cbz(folder.getRoot(), "tintin.cbz", 3).toPath());
		server.put("/files/tintin.cbz", "application/vnd.comicbook+zip", tintin);
		server.put("/files/asterix.cbz", "application/vnd.comicbook+zip",
				Files.readAllBytes(TestFiles.cbz(folder.getRoot(), "asterix.cbz", 2).toPath()));
		// This file is served from the start, but no feed lists it until the refresh test puts
		// SPIROU into the Comics feed.
		server.put("/files/spirou.cbz", "application/vnd.comicbook+zip",
				Files.readAllBytes(TestFiles.cbz(folder.getRoot(), "spirou.cbz", 1).toPath()));
	}

	/**
	 * A third book, left out of the first Comics feed and added only by the refresh test.
	 */
	private static final String SPIROU = CatalogServer.book("urn:spirou", "Spirou", "Franquin",
			CatalogServer.link("http://opds-spec.org/acquisition", "application/vnd.comicbook+zip", "/files/spirou.cbz"));

	/** The acquisition feed of the "Comics" entry, with two books and the given other ones. */
	private static String comicsFeed(final String... more) {
		// Two fixed books first, then the extra ones copied in after them, in the order given.
		final String[] books = new String[2 + more.length];
		books[0] = CatalogServer.book("urn:tintin", "Tintin", "Herge",
				CatalogServer.link("http://opds-spec.org/acquisition", "application/vnd.comicbook+zip", "/files/tintin.cbz"));
		books[1] = CatalogServer.book("urn:asterix", "Asterix", "Goscinny",
				CatalogServer.link("http://opds-spec.org/acquisition", "application/vnd.comicbook+zip", "/files/asterix.cbz"));
		System.arraycopy(more, 0, books, 2, more.length);
		// The up link leads back to the root feed.
		return CatalogServer.feed("urn:comics", "Comics", CatalogServer.link("up", CatalogServer.ATOM, "/opds/"), books);
	}

	@After
	public void stopCatalogue() {
		// Closing frees the port and the pool threads before the next test starts its own server.
		server.close();
	}

	/** Opens the connection dialog from the viewer's menu, and connects. */
	private static void connectFromMenu(final ChallengerViewer viewer, final String address, final String password) {
		shadowOf(viewer).clickMenuItem(R.id.open_opds);
		AppStart.idle();
		// Fills the connection dialog with the address, the fixed login and the given password.
		Browsing.connectOpds(address, LOGIN, password);
	}

	@Test
	public void comicChosenInTheCatalogueDownloadsAndShowsItsFirstPage() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		// The address is typed as host:port followed by the catalogue path, as a person would type
		// it.
		connectFromMenu(viewer, server.address() + "/opds/", PASSWORD);

		final OPDSDialog browser = Browsing.startNext(viewer, OPDSDialog.class).get();
		Browsing.tap(browser, "Comics");
		// The book is listed by its title with ".cbz" added.
		Browsing.tap(browser, "Tintin.cbz");
		Browsing.select(browser);
		Browsing.handBack(viewer, browser);

		assertTrue(AppStart.describeScreen(viewer), AppStart.waitForDocument(viewer));
		final AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(3, view.getPageCount());
		assertEquals(0, view.getCurrentPage());
		// downloaded once, into the cache
		assertEquals(1, Collections.frequency(server.served, "/files/tintin.cbz"));
		// The cached file has the same length as the bytes served, so the whole file arrived.
		assertEquals(tintin.length, Browsing.cached(viewer, "Opds", "Tintin.cbz").length());
		assertTrue(Browsing.waitForShownColour(viewer, TestFiles.PAGE_COLORS[0]));
	}

	@Test
	public void catalogueFeedAddedAsLibraryThenRefreshed() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_add_remote_library)).performClick();
		AppStart.idle();
		Browsing.chooseItem(viewer.getString(R.string.menu_library_opds));
		final LibraryCollectionGridDialog library = Browsing.startNext(viewer, LibraryCollectionGridDialog.class).get();
		final LibraryList libraries = Browsing.startNext(library, LibraryList.class).get();
		// Here the connection dialog opens from the library list, not from the viewer's menu.
		Browsing.connectOpds(server.address() + "/opds/", LOGIN, PASSWORD);
		final OPDSFolderDialog picker = Browsing.startNext(libraries, OPDSFolderDialog.class).get();
		Browsing.waitForRow(picker, "Comics");
		Browsing.select(picker);
		Browsing.handBack(libraries, picker);
		assertTrue(AppStart.waitFor(libraries::isFinishing, Browsing.WAIT));

		// Listed as the feed title followed by its books sorted by name, although the feed lists
		// Tintin before Asterix.
		assertEquals(Arrays.asList("Comics: Asterix.cbz, Tintin.cbz"), LibraryContent.of(Provider.Type.OPDS));

		// a new book in the catalogue comes into the library when it is refreshed
		server.putFeed("/opds/comics", comicsFeed(SPIROU));
		// The refresh reads the feed again, and Spirou is placed in sorted order between the other
		// two.
		LibraryContent.refreshFromManager(library);
		assertEquals(Arrays.asList("Comics: Asterix.cbz, Spirou.cbz, Tintin.cbz"), LibraryContent.of(Provider.Type.OPDS));
	}

	@Test
	public void wrongPasswordAndUnreachableHostEndInTheErrorMessage() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		// The root URL that the error message is expected to quote.
		final String root = server.url("/opds/");
		connectFromMenu(viewer, server.address() + "/opds/", "wrong");
		final OPDSDialog refused = Browsing.startNext(viewer, OPDSDialog.class).get();
		// The server refuses the wrong password, and its 401 status line ends up in the toast.
		assertEquals("ERROR : Unable to list OPDS feed: " + root + " : HTTP/1.1 401 Unauthorized",
				Browsing.waitForToast("ERROR"));
		assertEquals(Collections.emptyList(), Browsing.rows(refused));
		// served records only requests that passed the login, so no authenticated request reached
		// the Comics feed.
		assertFalse(server.served.contains("/opds/comics"));

		final String nowhere;
		// Binding port 0 and closing the socket at once leaves a port with no listener, so a
		// connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			nowhere = "127.0.0.1:" + closed.getLocalPort();
		}
		connectFromMenu(viewer, nowhere + "/opds/", PASSWORD);
		final OPDSDialog unreachable = Browsing.startNext(viewer, OPDSDialog.class).get();
		final String error = Browsing.waitForToast("ERROR : Unable to get OPDS entry: http://" + nowhere + "/opds/ : ");
		// The toast is waited for by its prefix, then checked again here. The part after the
		// prefix comes from the failed connection and must mention "refused".
		assertTrue(error, error.startsWith("ERROR : Unable to get OPDS entry: http://" + nowhere + "/opds/ : "));
		assertTrue(error, error.contains("refused"));
		// A failed connection leaves the browser dialog with no rows.
		assertEquals(Collections.emptyList(), Browsing.rows(unreachable));
	}

}
