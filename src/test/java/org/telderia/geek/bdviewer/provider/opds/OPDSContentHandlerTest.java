/*
 * Builds Atom strings with CatalogServer's helpers and runs them through OPDSContentHandler into a
 * Feed whose own URI and base URI are BASE. The tests then check the children, books, facets and
 * paging links that result. Relative hrefs are expected to be resolved: a bare name against BASE,
 * and a path starting with "/" against the host root. The streams flag turns page-stream reading
 * on or off. A page that is not a feed must raise OPDSException with the base in its message.
 */
package org.telderia.geek.bdviewer.provider.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

/**
 * How an OPDS (Atom) feed becomes the model that the OPDS and Ubooquity sources list: navigation
 * entries, acquisition entries, page streams and the links of the feed itself.
 */
public class OPDSContentHandlerTest {

	/**
	 * Ends with a slash, so "comics" resolves under /opds/, while "/files/…" replaces the whole
	 * path.
	 */
	private static final String BASE = "http://127.0.0.1:8080/opds/";

	private static final String ACQUISITION = "http://opds-spec.org/acquisition";

	private static final String STREAM = "http://vaemendis.net/opds-pse/stream";

	/**
	 * The handler fills feed in place, and that same object is returned.
	 */
	private static Feed parse(final String xml, final boolean streams) throws OPDSException {
		final Feed feed = new Feed(BASE, BASE);
		new OPDSContentHandler(feed, new ExtentedEntryBuilder(), streams).parse(xml);
		return feed;
	}

	/**
	 * Turns each feed into "title -> uri", with "null" when it has no link, so that a whole list
	 * can be compared as one string.
	 */
	private static List<String> titlesAndLinks(final List<Feed> feeds) {
		final List<String> res = new ArrayList<String>();
		for (final Feed feed : feeds) {
			res.add(feed.title + " -> " + (feed.link == null ? null : feed.link.uri));
		}
		return res;
	}

	@Test
	public void navigationEntriesBecomeSubFeedsAndTheFeedsOwnLinksItsPages() throws Exception {
		// A root feed with self, start, next and facet links, plus three entries: one plain
		// navigation entry, one with two feed links, and one with only an HTML link.
		final Feed feed = parse(CatalogServer.feed("urn:root", "Root",
				CatalogServer.link("self", CatalogServer.ATOM, "/opds/")
						+ CatalogServer.link("start", CatalogServer.ATOM, "/opds/")
						+ CatalogServer.link("next", CatalogServer.ATOM, "?page=2")
						+ CatalogServer.link("http://opds-spec.org/facet", CatalogServer.ATOM, "/opds/new"),
				CatalogServer.navigation("urn:comics", "Comics", "comics"),
				// an entry with two feed links: its own (subsection) and another view of it
				"<entry><id>urn:manga</id><title>Manga</title><content type=\"text\">All manga</content>"
						+ CatalogServer.link("http://opds-spec.org/sort/popular", CatalogServer.ATOM, "manga?sort=top")
						+ CatalogServer.link("subsection", CatalogServer.ATOM, "http://127.0.0.1:8080/manga/")
						+ CatalogServer.link("up", CatalogServer.ATOM, "/opds/") + "</entry>",
				// an entry that leads nowhere is left out
				"<entry><id>urn:about</id><title>About</title>" + CatalogServer.link("alternate", "text/html", "about.html")
						+ "</entry>"), false);

		assertTrue(feed.books.isEmpty());
		// The About entry has no feed link, so only Comics and Manga remain.
		assertEquals(2, feed.children.size());
		assertEquals("[Comics -> http://127.0.0.1:8080/opds/comics]", titlesAndLinks(feed.children.subList(0, 1)).toString());
		// the entry's own link became its first facet, named after its content
		final Feed manga = feed.children.get(1);
		// With two feed links, Manga gets no link of its own. Both links become facets: the
		// subsection first, titled by the content text, then the sort link, titled by its rel.
		assertNull(manga.link);
		assertEquals("[All manga -> http://127.0.0.1:8080/manga/, http://opds-spec.org/sort/popular -> http://127.0.0.1:8080/opds/manga?sort=top]",
				titlesAndLinks(manga.facets).toString());
		// "?page=2" is resolved against BASE, which keeps the /opds/ path and adds the query.
		assertEquals("http://127.0.0.1:8080/opds/?page=2", feed.next.link.uri);
		// The feed has no previous link, so prev stays null.
		assertNull(feed.prev);
		// The feed-level facet link has no title, so its title is its resolved href, the same as
		// its link.
		assertEquals("[http://127.0.0.1:8080/opds/new -> http://127.0.0.1:8080/opds/new]", titlesAndLinks(feed.facets).toString());
	}

	@Test
	public void acquisitionEntriesBecomeBooksWithTheirFilesCoverAndPageStream() throws Exception {
		// An empty links argument: this feed has no links of its own.
		final String xml = CatalogServer.feed("urn:comics", "Comics", "",
				CatalogServer.book("urn:tintin", "Tintin", "Herge",
						CatalogServer.link(ACQUISITION, "application/vnd.comicbook+zip", "/files/tintin.cbz")
								+ CatalogServer.link(ACQUISITION + "/open-access", "application/pdf", "tintin.pdf")
								// a format that the viewer does not read
								+ CatalogServer.link(ACQUISITION, "text/plain", "tintin.txt")
								+ CatalogServer.link("http://opds-spec.org/image/thumbnail", "image/png", "/covers/tintin.png")
								+ "<link rel=\"" + STREAM + "\" type=\"image/jpeg\" pse:count=\"24\""
								+ " href=\"/reader/7?page={pageNumber}&amp;width={maxWidth}\"/>"));

		final Feed plain = parse(xml, false);
		assertTrue(plain.children.isEmpty());
		assertEquals(1, plain.books.size());
		final Book book = plain.books.get(0);
		assertEquals("Tintin", book.title);
		assertEquals("Herge", book.author.name);
		assertEquals("http://127.0.0.1:8080/covers/tintin.png", book.thumbnail.uri);
		// The text/plain acquisition is still kept as a download, but with a null bookType, since
		// it matches no known type.
		assertEquals(3, book.downloads.size());
		assertEquals("http://127.0.0.1:8080/files/tintin.cbz", book.downloads.get(0).uri);
		assertEquals(OPDSBookType.CBZ, book.downloads.get(0).bookType);
		// The open-access rel counts as an acquisition too. Its relative href "tintin.pdf"
		// resolves under /opds/.
		assertEquals("http://127.0.0.1:8080/opds/tintin.pdf", book.downloads.get(1).uri);
		assertEquals(OPDSBookType.PDF, book.downloads.get(1).bookType);
		assertNull(book.downloads.get(2).bookType);
		// without page streaming (OPDS), the stream link is not read
		assertTrue(book.streams.isEmpty());

		// with it (Ubooquity), the stream becomes a folder of 24 pages in the app's own form
		final StreamDownloadLink stream = parse(xml, true).books.get(0).streams.get(0);
		assertEquals(24, stream.pageCount);
		// The parser rewrites {pageNumber} and {maxWidth} as _pageNumber_ and _maxWidth_, turns
		// &amp; back into &, and adds the count (24) and the stream type as extra parameters.
		assertEquals("http://127.0.0.1:8080/reader/7?page=_pageNumber_&width=_maxWidth_&count=24&streamtype=image/jpeg",
				stream.uri);
		assertEquals(OPDSStreamType.JPEG, stream.streamType);
		// Both values are read back from the URI alone, so the URI can stand for a folder of pages
		// without the parsed Book.
		assertTrue(StreamDownloadLink.isFolder(stream.uri));
		assertEquals(24, StreamDownloadLink.getPageCount(stream.uri));
		// Filling page 3 and width 800 puts the numbers in place of the placeholders and keeps the
		// extra parameters.
		assertEquals("http://127.0.0.1:8080/reader/7?page=3&width=800&count=24&streamtype=image/jpeg",
				StreamDownloadLink.getPagePath(stream.uri, 3, 800));
		// Removing the app's own parameters leaves the URL that is actually requested from the
		// server.
		assertEquals("http://127.0.0.1:8080/reader/7?page=3&width=800",
				StreamDownloadLink.removeInternalParam(StreamDownloadLink.getPagePath(stream.uri, 3, 800)));
	}

	@Test
	public void aPageThatIsNoFeedIsAnError() {
		try {
			// An HTML page, not even closed, is rejected, and the message names the base URI of
			// the feed.
			parse("<html><body>Login</body>", false);
			fail("parsed");
		} catch (final OPDSException e) {
			assertEquals("Invalid OPDS feed: " + BASE, e.getMessage());
		}
	}
}
