package org.telderia.geek.bdviewer.library.db;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * A library database for the export and import tests: local and network libraries, active and
 * not, with collections, comics in several reading states, bookmarks and covers. The snapshot
 * lists what an export carries, in an order that does not depend on the database's ids.
 */
public final class LibrarySample {

	private LibrarySample() {
	}

	/**
	 * Closes the database and deletes its file, so that the next use creates it anew. The file is
	 * the one of the helper, which Robolectric keeps from the test that first used it.
	 */
	public static void dropDatabase() {
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		helper.getLibraryCount();
		File file = new File(helper.getDatabase().getPath());
		helper.close();
		SQLiteDatabase.deleteDatabase(file);
	}

	/** Fills the database with four libraries, one of each kind. */
	public static void fill(Context context) {
		// a network library keeps its connection as Base64 text that runs over several lines
		String connection = HistoryInfo.encodeExtra("user=reader;password=p@ss\"word<&>;domain=HOME;share=comics;"
				+ "server=nas.local;port=445;timeout=30000");
		library(context, Provider.Type.FILE, null, "Local", "/storage/comics", true, 0);
		library(context, Provider.Type.FILE, null, "Old local", "/storage/old", false, 1);
		library(context, Provider.Type.SAMBA, connection, "Nas", "smb://nas.local/comics", true, 2);
		library(context, Provider.Type.FTP, HistoryInfo.encodeExtra("user=anonymous"), "Ftp", "ftp://files.local/pub", false, 3);
	}

	private static void library(Context context, Provider.Type type, String extra, String name, String path, boolean active, int seed) {
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		Library library = new Library(type, extra, name, path, path.replace("/", " > "), active);
		helper.insertLibrary(library);
		for (int c = 0; c < 2; c++) {
			String collectionPath = path + "/Series " + c + " 'n\" 100%+";
			Collection collection = new Collection(library.getId(), "Series " + c, collectionPath, 1000000L * (seed + 1) + c,
					2000000L * (seed + 1) + c);
			collection.setCoverBytes(c == 0 ? TestFiles.page(30, 40, TestFiles.PAGE_COLORS[seed]) : null);
			helper.insertCollection(collection, null, context, null, null, null);
			long collectionId = collection.getCollectionIds().get(0);
			for (int i = 0; i < 2; i++) {
				String comicPath = collectionPath + "/Issue " + i + ".cbz";
				Comic comic = new Comic(collectionId, library.getId(), "Issue " + i, comicPath, "page01.png", 5 + i,
						3000000L * (seed + 1) + i, 4000000L * (seed + 1) + i);
				comic.setCoverBytes(TestFiles.page(20, 30 + i, TestFiles.PAGE_COLORS[(seed + i) % 4]));
				helper.insertComic(comic, null, context, null, null, null);
				// the first comic is finished, the second one read up to its third page
				helper.updateComicStat(context, comicPath, i == 0 ? "page05.png" : "page03.png", i == 0 ? 5 : 3, i == 0, 5 + i);
				if (i == 1) {
					Bookmark bookmark = new Bookmark(library.getId(), collectionId, comic.getComicId(), "Fight", "page02.png",
							TestFiles.page(10, 10, TestFiles.PAGE_COLORS[seed]));
					helper.insertBookmark(comic.getComicId(), bookmark);
					helper.insertBookmark(comic.getComicId(),
							new Bookmark(library.getId(), collectionId, comic.getComicId(), "End", "page04.png", null));
				}
			}
		}
	}

	/**
	 * What the database holds, one line per library, collection, comic and bookmark, each under
	 * its parent, sorted by name. Covers show as a digest of their bytes.
	 */
	public static List<String> snapshot() {
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		List<String> lines = new ArrayList<>();
		List<Library> libraries = helper.listOfLibrary();
		libraries.sort(Comparator.comparing(Library::getName));
		for (Library library : libraries) {
			lines.add("library " + library.getName() + " | " + library.getPath() + " | " + library.getProviderType() + " | "
					+ library.getProviderExtra() + " | " + library.getPrettyPath() + " | active=" + library.isActive());
			List<Collection> collections = helper.listOfCollection(library);
			collections.sort(Comparator.comparing(Collection::getName));
			for (Collection collection : collections) {
				long collectionId = collection.getCollectionIds().get(0);
				lines.add("  collection " + collection.getName() + " | " + collection.getPath() + " | "
						+ collection.getCreationDate().getTime() + " | " + collection.getRefreshDate().getTime() + " | cover "
						+ digest(helper.findCollectionCoverData(collectionId)));
				List<Comic> comics = helper.listOfComic(collectionId);
				comics.sort(Comparator.comparing(Comic::getName));
				for (Comic comic : comics) {
					lines.add("    comic " + comic.getName() + " | " + comic.getPath() + " | " + comic.getFirstPage() + " | "
							+ comic.getPageCount() + " | at " + comic.getCurrentPage() + " (" + comic.getCurrentPageIndex() + ") | read="
							+ comic.isAlreadyRead() + " | " + comic.getCreationDate().getTime() + " | " + comic.getRefreshDate().getTime()
							+ " | cover " + digest(helper.findComicCoverData(comic.getComicId())));
					List<Bookmark> bookmarks = helper.listOfBookmark(comic.getComicId());
					bookmarks.sort(Comparator.comparing(Bookmark::getName));
					for (Bookmark bookmark : bookmarks) {
						lines.add("      bookmark " + bookmark.getName() + " | " + bookmark.getCurrentPage() + " | cover "
								+ digest(helper.findBookmarkCoverData(bookmark.getBookmarkId())));
					}
				}
			}
		}
		return lines;
	}

	private static String digest(byte[] bytes) {
		return bytes == null ? "none" : bytes.length + ":" + Integer.toHexString(Arrays.hashCode(bytes));
	}

}
