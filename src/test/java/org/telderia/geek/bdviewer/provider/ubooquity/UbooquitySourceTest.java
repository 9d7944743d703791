/*
 * Tests the app against a CatalogServer on loopback that needs LOGIN and PASSWORD, with a root
 * feed linking to one "Comics" folder that holds comic 7. Each comic's pages are served by one
 * shared function that draws the page number and width asked for. Every test gets a new server and
 * a new LibraryContent state before it runs, and the server is closed after it. One test reads a
 * comic page by page from the menu. The other adds the folder as a library, then changes the feed
 * and refreshes.
 */
package org.telderia.geek.bdviewer.provider.ubooquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import org.telderia.geek.bdviewer.library.gui.provider.UbooquityFolderDialog;
import org.telderia.geek.bdviewer.provider.Browsing;
import org.telderia.geek.bdviewer.provider.LibraryContent;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.opds.CatalogServer;

/**
 * Ubooquity servers (P9), against a server on loopback that answers what the app asks of one:
 * its OPDS comics catalogue behind a login, whose books also come page by page (OPDS page
 * streaming), each page an image made at the width asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class UbooquitySourceTest {

	private static final String LOGIN = "ubooquity";
	private static final String PASSWORD = "p4ges";

	/**
	 * Used both as the pse:count in each comic's feed entry and as the limit in the page function:
	 * any page index of PAGES or more gets null instead of an image.
	 */
	private static final int PAGES = 3;

	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		LibraryContent.newProcess();
		server = new CatalogServer(LOGIN, PASSWORD);
		server.putFeed("/opds-comics/", CatalogServer.feed("urn:ubooquity", "Ubooquity", "",
				CatalogServer.navigation("urn:folder:1", "Comics", "/opds-comics/folder/1")));
		server.putFeed("/opds-comics/folder/1", CatalogServer.feed("urn:folder:1", "Comics", "", comic(7, "Tintin")));
		// page N (from 0) at the width asked for, in its own colour
		final java.util.function.Function<String, byte[]> pages = query -> {
			// Both patterns are greedy, so each keeps only the digits after its key. For example,
			// "page=1&width=600" gives page 1 and width 600, and so a 600 by 800 image (600 * 4 /
			// 3) in the second page colour.
			final int page = Integer.parseInt(query.replaceAll(".*page=(\\d+).*", "$1"));
			final int width = Integer.parseInt(query.replaceAll(".*width=(\\d+).*", "$1"));
			return page < PAGES ? TestFiles.page(width, width * 4 / 3, TestFiles.PAGE_COLORS[page]) : null;
		};
		// Comic 8 gets its pages from the same function, so when the second test later adds it to
		// the folder feed, its pages are already served.
		server.put("/opds-comics/comicreader/7", "image/png", pages);
		server.put("/opds-comics/comicreader/8", "image/png", pages);
	}

	/** A comic of the server: its file, and its pages one by one. */
	private static String comic(final int id, final String title) {
		// The stream href is a template with {pageNumber} and {maxWidth} for the app to fill in.
		// Its "&amp;" is escaped XML, so the request the server records reads "?page=0&width=...",
		// as the first test checks.
		return CatalogServer.book("urn:comic:" + id, title, "Herge",
				CatalogServer.link("http://opds-spec.org/acquisition", "application/x-cbz", "/opds-comics/comics/" + id + "/" + title + ".cbz")
						+ "<link rel=\"http://vaemendis.net/opds-pse/stream\" type=\"image/png\" pse:count=\"" + PAGES
						+ "\" href=\"/opds-comics/comicreader/" + id + "?page={pageNumber}&amp;width={maxWidth}\"/>");
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void comicReadPageByPageFromTheMenu() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(R.id.open_ubooquity);
		AppStart.idle();
		Browsing.connectOpds(server.address() + "/opds-comics/", LOGIN, PASSWORD);

		final UbooquityDialog browser = Browsing.startNext(viewer, UbooquityDialog.class).get();
		Browsing.tap(browser, "Comics");
		Browsing.waitForRow(browser, "Tintin.cbz");
		Browsing.tap(browser, "Tintin");
		// "1.png" is the first streamed page. The assertions below expect page 0 to be current and
		// a request for page=0.
		Browsing.tap(browser, "1.png");
		Browsing.select(browser);
		Browsing.handBack(viewer, browser);

		assertTrue(AppStart.waitForDocument(viewer));
		final AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(PAGES, view.getPageCount());
		assertEquals(0, view.getCurrentPage());
		assertTrue(Browsing.waitForShownColour(viewer, TestFiles.PAGE_COLORS[0]));
		// the page shown was asked for at the width of the screen
		final int width = Math.max(viewer.getResources().getDisplayMetrics().widthPixels,
				viewer.getResources().getDisplayMetrics().heightPixels);
		// The expected width is the larger screen side, whichever way the screen is turned. On a
		// 480 by 800 screen this expects "/opds-comics/comicreader/7?page=0&width=800".
		assertTrue(server.served.toString(), server.served.contains("/opds-comics/comicreader/7?page=0&width=" + width));
		// The fetched page must also be cached under the Ubooquity provider, not empty.
		assertTrue(Browsing.cached(viewer, "Ubooquity", "1.png").length() > 0);
	}

	@Test
	public void serverFolderAddedAsLibraryThenRefreshed() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_add_remote_library)).performClick();
		AppStart.idle();
		Browsing.chooseItem(viewer.getString(R.string.menu_library_ubooquity));
		final LibraryCollectionGridDialog library = Browsing.startNext(viewer, LibraryCollectionGridDialog.class).get();
		final LibraryList libraries = Browsing.startNext(library, LibraryList.class).get();
		Browsing.connectOpds(server.address() + "/opds-comics/", LOGIN, PASSWORD);
		final UbooquityFolderDialog picker = Browsing.startNext(libraries, UbooquityFolderDialog.class).get();
		Browsing.waitForRow(picker, "Comics");
		Browsing.select(picker);
		Browsing.handBack(libraries, picker);
		assertTrue(AppStart.waitFor(libraries::isFinishing, Browsing.WAIT));
		// Each library entry reads as "folder: comic titles".
		assertEquals(Arrays.asList("Comics: Tintin"), LibraryContent.of(Provider.Type.UBOOQUITY));

		// a comic new on the server comes into the library when it is refreshed
		server.putFeed("/opds-comics/folder/1", CatalogServer.feed("urn:folder:1", "Comics", "", comic(7, "Tintin"),
				comic(8, "Spirou")));
		// After the refresh the titles come alphabetically, "Spirou, Tintin", even though Spirou
		// comes after Tintin in the new feed.
		LibraryContent.refreshFromManager(library);
		assertEquals(Arrays.asList("Comics: Spirou, Tintin"), LibraryContent.of(Provider.Type.UBOOQUITY));
	}
}
