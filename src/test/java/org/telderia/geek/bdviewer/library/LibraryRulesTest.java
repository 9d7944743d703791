/*
 * Checks rules of the library layer directly on a `LibraryDBHelper` built on the application
 * context, with no screens involved. Each test gets a new helper in `database` and closes it in
 * `close`. `collection` and `comic` insert rows, and the one library row is created by the first
 * `collection` call, then shared by everything else inserted in that test. `item` and `group`
 * build in-memory `ComicItem` and `ComicGroup` objects whose dates are whole days after the epoch,
 * with day 0 meaning no date. `sorted` sorts a copy, so each comparator sees the same starting
 * order.
 */
package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewCollectionNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.FolderViewRootNode;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupComicReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicGroupTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.ComicItemTitleComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeComicCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeComicReadDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeCreationDateComparator;
import org.telderia.geek.bdviewer.library.gui.sort.FolderViewNodeTitleComparator;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * The rules the library's screens rest on: the next and previous comic of a collection, the read
 * state kept in the database, and the orders of the sort comparators.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	private LibraryDBHelper db;

	private Context context;

	@Before
	public void database() {
		context = RuntimeEnvironment.getApplication();
		ChallengerViewer.setContext(context);
		db = new LibraryDBHelper(context);
	}

	@After
	public void close() {
		// Closed after every test; the next test builds its own helper in `database`.
		db.close();
	}

	@Test
	public void nextAndPreviousComicFollowTheNumbersInTheNamesWithinTheCollection() {
		// Inserted out of order (10, then 1, then 2), so next and previous must come from the
		// numbers in the names, not from insertion order; Issue 11 sits in another collection.
		Collection series = collection("/comics/Series");
		Comic issue10 = comic(series, "Issue 10.cbz");
		Comic issue1 = comic(series, "Issue 1.cbz");
		Comic issue2 = comic(series, "Issue 2.cbz");
		comic(collection("/comics/Other"), "Issue 11.cbz");

		// 1 → 2 → 10 follows the numbers; a plain text order would put "Issue 10" before "Issue
		// 2".
		assertEquals(issue2.getComicId(), db.getNextComic(issue1.getComicId()));
		assertEquals(issue10.getComicId(), db.getNextComic(issue2.getComicId()));
		// the last one of the collection has no next, even with another collection after it
		assertEquals(-1, db.getNextComic(issue10.getComicId()));
		// Previous runs the same chain backwards, and the first comic has none (-1).
		assertEquals(issue2.getComicId(), db.getPreviousComic(issue10.getComicId()));
		assertEquals(-1, db.getPreviousComic(issue1.getComicId()));
		// the same found from the open file's path, as the reader asks
		assertEquals(issue10.getComicId(), db.getNextComic(issue2.getPath(), "FILE"));
		assertEquals(issue1.getComicId(), db.getPreviousComic(issue2.getPath(), "FILE"));
		// The same path under "WEBDAV" matches no comic, which gives -1.
		assertEquals(-1, db.getNextComic(issue2.getPath(), "WEBDAV"));
	}

	@Test
	public void readingProgressAndReadMarksAreKept() {
		Collection series = collection("/comics/Series");
		Comic first = comic(series, "Issue 1.cbz");
		Comic second = comic(series, "Issue 2.cbz");

		// reading: the page reached is kept; the last page marks the comic read
		db.updateComicStat(context, first.getPath(), "page02.png", 1, false, 3);
		// Index 1 of a 3-page comic, flagged false, keeps the page but leaves the comic unread,
		// and sets a read date.
		Comic read = db.findComic(first.getComicId());
		assertEquals("page02.png", read.getCurrentPage());
		assertEquals(1, read.getCurrentPageIndex());
		assertFalse(read.isAlreadyRead());
		assertNotNullDate(read.getLastReadDate());
		// Index 2 is the last of 3 pages; with the flag true the comic becomes read.
		db.updateComicStat(context, first.getPath(), "page03.png", 2, true, 3);
		assertTrue(db.findComic(first.getComicId()).isAlreadyRead());
		// reading it again from the start does not make it unread
		db.updateComicStat(context, first.getPath(), "page01.png", 0, false, 3);
		// Going back to index 0 with the flag false leaves the read mark set.
		assertTrue(db.findComic(first.getComicId()).isAlreadyRead());

		// marked unread, it forgets its page and opens at the start again
		db.updateComicRead(first.getComicId(), false);
		assertFalse(db.findComic(first.getComicId()).isAlreadyRead());
		// Once marked unread, the stored page is cleared to null.
		assertNull(db.findComic(first.getComicId()).getCurrentPage());

		// a whole collection marked read
		db.updateCollectionRead(series.getCollectionIds().get(0), true);
		// Marking the collection read, by its first id, reaches both of its comics.
		assertTrue(db.findComic(first.getComicId()).isAlreadyRead() && db.findComic(second.getComicId()).isAlreadyRead());

		// a group is read when all its comics are, and counts those read
		ComicGroup group = new ComicGroup(series.getCollectionIds(), "Series", 2, new Date());
		group.addComic(item(first.getComicId(), "Issue 1", 0, 0, true));
		group.addComic(item(second.getComicId(), "Issue 2", 0, 0, false));
		// One comic read out of two: the group is not read, and it counts 1 read.
		assertFalse(group.isAlreadyRead());
		assertEquals(1, group.getReadComicCount());
		group.setAlreadyRead(true);
		// `setAlreadyRead` sets the group's read state directly.
		assertTrue(group.isAlreadyRead());
	}

	@Test
	public void sortComparatorsOrderGroupsAndComicsBothWays() {
		// items: title, created (day), read (day, 0 = never)
		ComicItem b = item(1, "b 2", 3, 5, false);
		// Read day 0 becomes a null date, so `a` has never been read.
		ComicItem a = item(2, "A 10", 1, 0, false);
		ComicItem c = item(3, "c 1", 3, 9, false);
		List<ComicItem> items = Arrays.asList(b, a, c);
		// titles: numbers in names count, case is ignored
		assertEquals(Arrays.asList(a, b, c), sorted(items, new ComicItemTitleComparator(false)));
		// Inverted gives the exact reverse.
		assertEquals(Arrays.asList(c, b, a), sorted(items, new ComicItemTitleComparator(true)));
		// created: newest first, a tie by title; inverted oldest first
		assertEquals(Arrays.asList(b, c, a), sorted(items, new ComicItemDateComparator(false)));
		// `b` and `c` were both created on day 3 and `a` on day 1. Newest first gives b, c, a, the
		// tie going to the title b; inverted gives a, b, c, and the tie still comes out as b
		// before c.
		assertEquals(Arrays.asList(a, b, c), sorted(items, new ComicItemDateComparator(true)));
		// read: latest first, never read last; inverted never read first
		assertEquals(Arrays.asList(c, b, a), sorted(items, new ComicItemReadDateComparator(false)));
		// Read days are c 9 and b 5, and `a` was never read. Latest first gives c, b, a; inverted
		// puts the never-read `a` first.
		assertEquals(Arrays.asList(a, b, c), sorted(items, new ComicItemReadDateComparator(true)));

		// groups: title, created, their last comic created, their last comic read
		ComicGroup alpha = group("Alpha", 2, item(10, "x", 8, 0, false));
		// Beta was created on day 5, and its comics were created on days 4 and 6 and read on days
		// 7 and 2.
		ComicGroup beta = group("beta", 5, item(11, "y", 4, 7, false), item(12, "z", 6, 2, false));
		ComicGroup gamma = group("Gamma", 1, item(13, "w", 9, 3, false));
		List<ComicGroup> groups = Arrays.asList(gamma, beta, alpha);
		assertEquals(Arrays.asList(alpha, beta, gamma), sorted(groups, new ComicGroupTitleComparator(false)));
		assertEquals(Arrays.asList(gamma, beta, alpha), sorted(groups, new ComicGroupTitleComparator(true)));
		// Group creation days are beta 5, Alpha 2, Gamma 1, so newest first gives beta, Alpha,
		// Gamma.
		assertEquals(Arrays.asList(beta, alpha, gamma), sorted(groups, new ComicGroupCreationDateComparator(false)));
		assertEquals(Arrays.asList(gamma, alpha, beta), sorted(groups, new ComicGroupCreationDateComparator(true)));
		// The latest comic creation days are Gamma 9, Alpha 8, beta 6 (the greater of 4 and 6).
		assertEquals(Arrays.asList(gamma, alpha, beta), sorted(groups, new ComicGroupComicCreationDateComparator(false)));
		assertEquals(Arrays.asList(beta, alpha, gamma), sorted(groups, new ComicGroupComicCreationDateComparator(true)));
		// beta's latest read is 7, the greater of 7 and 2, so it leads; Gamma follows with 3, and
		// Alpha, never read, comes last.
		assertEquals(Arrays.asList(beta, gamma, alpha), sorted(groups, new ComicGroupComicReadDateComparator(false)));
		assertEquals(Arrays.asList(alpha, gamma, beta), sorted(groups, new ComicGroupComicReadDateComparator(true)));

		// the folder view orders its folders the same way
		FolderViewNode root = new FolderViewRootNode();
		// Each node wraps one of the groups above, so the node comparators must repeat the group
		// orders.
		FolderViewNode alphaNode = new FolderViewCollectionNode(root, alpha);
		FolderViewNode betaNode = new FolderViewCollectionNode(root, beta);
		FolderViewNode gammaNode = new FolderViewCollectionNode(root, gamma);
		List<FolderViewNode> nodes = Arrays.asList(gammaNode, betaNode, alphaNode);
		assertEquals(Arrays.asList(alphaNode, betaNode, gammaNode), sorted(nodes, new FolderViewNodeTitleComparator(false)));
		assertEquals(Arrays.asList(gammaNode, betaNode, alphaNode), sorted(nodes, new FolderViewNodeTitleComparator(true)));
		assertEquals(Arrays.asList(betaNode, alphaNode, gammaNode), sorted(nodes, new FolderViewNodeCreationDateComparator(false)));
		assertEquals(Arrays.asList(gammaNode, alphaNode, betaNode), sorted(nodes, new FolderViewNodeComicCreationDateComparator(false)));
		assertEquals(Arrays.asList(betaNode, gammaNode, alphaNode), sorted(nodes, new FolderViewNodeComicReadDateComparator(false)));
		assertEquals(Arrays.asList(alphaNode, gammaNode, betaNode), sorted(nodes, new FolderViewNodeComicReadDateComparator(true)));
	}

	private static void assertNotNullDate(Date date) {
		// A null date and the epoch itself both fail.
		assertTrue(date != null && date.getTime() > 0);
	}

	private static <T> List<T> sorted(List<T> list, Comparator<T> comparator) {
		// The input list is left in its given order, so the next assertion starts from the same
		// arrangement.
		List<T> copy = new ArrayList<>(list);
		Collections.sort(copy, comparator);
		return copy;
	}

	private static Date day(int day) {
		// Day 3 becomes 3 × 86400000 = 259200000 ms after the epoch; the `L` makes the
		// multiplication long.
		return day == 0 ? null : new Date(86400000L * day);
	}

	private static ComicItem item(long id, String title, int created, int read, boolean alreadyRead) {
		// The title, prefixed with "/", is used for both path arguments, under the FILE type.
		return new ComicItem(id, title, "/" + title, null, "/" + title, 0, 1, Provider.Type.FILE, null, day(created), day(read), alreadyRead, false);
	}

	private static ComicGroup group(String title, int created, ComicItem... comics) {
		// The collection id is the title's length, so "Alpha" gets 5; the comic count is the
		// number of items passed.
		ComicGroup group = new ComicGroup(Collections.singletonList((long) title.length()), title, comics.length, day(created));
		for (ComicItem comic : comics) {
			group.addComic(comic);
		}
		return group;
	}

	/**
	 * JUnit makes a new instance for each test, so this starts out null in every test.
	 */
	private Library library;

	private Collection collection(String path) {
		if (library == null) {
			// The id read from this object after the insert is then used for every collection and
			// comic of the test.
			library = new Library(Provider.Type.FILE, null, "comics", "/comics", "/comics", true);
			db.insertLibrary(library);
		}
		// The name is the text after the last slash, so "/comics/Series" gives "Series".
		Collection collection = new Collection(library.getId(), path.substring(path.lastIndexOf('/') + 1), path, 0, 0);
		db.insertCollection(collection, ProviderFactory.getProvider(Provider.Type.FILE), context, null, CoverGeneration.NO, null);
		return collection;
	}

	private Comic comic(Collection collection, String name) {
		// For example, "/comics/Series" and "Issue 2.cbz" give "/comics/Series/Issue 2.cbz", which
		// is passed as both paths.
		String path = collection.getPath() + "/" + name;
		// The comic is tied to the collection's first id and to the shared library's id.
		Comic comic = new Comic(collection.getCollectionIds().get(0), library.getId(), name, path, path, 3, 0, 0);
		db.insertComic(comic, ProviderFactory.getProvider(Provider.Type.FILE), context, null, CoverGeneration.NO, null);
		return comic;
	}
}
