/*
 * Stores and queries the comic library in a SQLite database with the tables library, collection,
 * comic, recent and bookmark. It also keeps the cached view objects from LibraryCacheHelper in
 * step with each write. Each method that runs a query, insert, update or delete first takes the
 * class-wide read/write lock and calls open() to get the connection lazily. Writers that call
 * finders or other writers rely on the lock being reentrant and on a writer being allowed to take
 * the read lock. Paths go through formatPath before any comparison, and a path lookup that finds
 * nothing retries with a trailing separator. Many writes notify the registered LibraryDBListener
 * objects through the fire methods, and covers are kept as JPEG blobs that are decoded on demand.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.regex.Pattern;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener.EventType;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * Instances share the static lock and listener list, but each one has its own open-helper and
 * connection field. getInstance supplies the shared instance, bound to the global application
 * context.
 */
public final class LibraryDBHelper {

	public static final String DB_TYPE_TEXT = "TEXT";
	public static final String DB_TYPE_INTEGER = "INTEGER";
	public static final String DB_TYPE_BLOB = "BLOB";

	/**
	 * Number of newest recent rows that purgeRecent keeps. Twice this value is the row count that
	 * a purge must exceed.
	 */
	private static final int MAX_RECENT_ITEMS_COUNT = 64;

	private static final Logger LOG = LoggerBuilder
			.getLogger(LibraryDBHelper.class.getName());

	private final static ReplacePattern PATH_MAPPING[] = new ReplacePattern[] {
			new ReplacePattern("\\+", "@@PLU@@"),
			new ReplacePattern("\\\\", "@@SLA@@"),
			new ReplacePattern("\\\"", "@@DST@@"),
			new ReplacePattern("%", "@@PCT@@"),
			new ReplacePattern("'", "@@STR@@") };

	/**
	 * Static, so every instance and thread share one reader/writer lock: readers run concurrently,
	 * and a writer excludes everyone. Because it is reentrant, a writer can call finders (read
	 * lock) and nested writers such as purgeRecent without deadlock. A thread holding only the
	 * read lock cannot upgrade it, so it must not call a writer.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The fire methods iterate this list inside synchronized(listeners), which a synchronized list
	 * requires for iteration. The same monitor also blocks add and remove while a notification is
	 * running.
	 */
	private static final List<LibraryDBListener> listeners = Collections
			.synchronizedList(new ArrayList<LibraryDBListener>());
	private final LibraryOpenHelper dbOpenHelper;
	/**
	 * Null until open() first runs. After close() it still refers to the closed database, which is
	 * why open() also checks isOpen.
	 */
	private SQLiteDatabase database;

	private static LibraryDBHelper instance = null;

	/**
	 * Builds the shared instance on the first call. The method is synchronized so that two threads
	 * cannot each create an instance.
	 */
	public static synchronized LibraryDBHelper getInstance() {
		if (instance == null)
			instance = new LibraryDBHelper(
					ChallengerViewer.getGlobalApplicationContext());
		return instance;
	}

	/**
	 * Only creates the open-helper; no database is opened until a method calls open().
	 */
	public LibraryDBHelper(Context context) {
		dbOpenHelper = new LibraryOpenHelper(context);
	}

	/**
	 * Takes no lock itself; callers invoke it while holding the read or write lock. It reopens
	 * when the field is null or the connection has been closed, for example after close().
	 */
	public void open() {
		if (database == null || !database.isOpen()) {
			database = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Taking the write lock ensures no reader or writer is mid-query while the open-helper closes
	 * the connection. The next locked call reopens it through open().
	 */
	public void close() {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		dbOpenHelper.close();
		writeLock.unlock();
	}

	/**
	 * The list is static, so a registration applies to all instances and lasts until
	 * removeLibraryDBListener is called.
	 */
	public static void addLibraryDBListener(LibraryDBListener listener) {
		listeners.add(listener);
	}

	public static void removeLibraryDBListener(LibraryDBListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Clears the whole library cache before notifying, for every event type. Listeners run on the
	 * calling thread, which during inserts, deletes and resets still holds the write lock.
	 */
	private static void fireLibraryChanged(EventType eventType, long libraryId) {
		synchronized (listeners) {
			LibraryCacheHelper.clear();
			for (LibraryDBListener listener : listeners) {
				listener.libraryChanged(eventType, libraryId);
			}
		}
	}

	/**
	 * Unlike fireLibraryChanged, the cache is cleared only for INSERT; UPDATE and DELETE leave it
	 * untouched.
	 */
	private static void fireCollectionChanged(EventType eventType,
			long libraryId, long collectionId) {
		synchronized (listeners) {
			if (eventType == EventType.INSERT)
				LibraryCacheHelper.clear();
			for (LibraryDBListener listener : listeners) {
				listener.collectionChanged(eventType, libraryId, collectionId);
			}
		}
	}

	/**
	 * Same cache rule as fireCollectionChanged: only INSERT clears the cache before listeners run.
	 */
	private static void fireComicChanged(EventType eventType, long libraryId,
			long collectionId, long comicId) {
		synchronized (listeners) {
			if (eventType == EventType.INSERT)
				LibraryCacheHelper.clear();
			for (LibraryDBListener listener : listeners) {
				listener.comicChanged(eventType, libraryId, collectionId,
						comicId);
			}
		}
	}

	/**
	 * Upserts a library keyed by formatted path and provider type name. On a match, the caller's
	 * object takes the stored id, and the row is rewritten only when the update values differ. The
	 * UPDATE event further requires the two objects to differ by equals. Otherwise a new row is
	 * inserted, and its row id (-1 if SQLite's insert fails) becomes the library id.
	 */
	public void insertLibrary(Library library) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final String path = formatPath(library.getPath());
		// The enum name is the text compared against the PROVIDER column with LIKE.
		final String providerType = library.getProviderType().name();
		final Library existingLibrary = findLibrary(path, providerType);
		if (existingLibrary != null) {
			final ContentValues libraryContentValues = library
					.toUpdateValues();
			// The stored id is copied whether or not anything changed, so on this path the caller
			// always gets the existing id back.
			library.setLibraryId(existingLibrary.getId());
			if (!existingLibrary.toUpdateValues().equals(
					libraryContentValues)) {
				// Matches by path and provider with LIKE rather than by _id, so every row with
				// that path and provider is updated.
				database.update("library",
						libraryContentValues, "PATH LIKE \""
								+ path + "\"" + " AND PROVIDER LIKE  \""
								+ providerType + "\"", null);
				if (!existingLibrary.equals(library))
					fireLibraryChanged(EventType.UPDATE, library.getId());
			}
		} else {
			final ContentValues libraryContentValues = library
					.toContentValues();
			library.setLibraryId(database.insert(
					"library", null,
					libraryContentValues));
			fireLibraryChanged(EventType.INSERT, library.getId());
		}
		writeLock.unlock();
	}

	public boolean insertCollection(Collection collection, Provider provider,
			Context context, File coverTempDirectory, CoverGeneration coverGeneration,
			LibraryProgressItem libraryProgressItem) {
		boolean inserted = false;
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
		final List<Long> collectionIds = collection.getCollectionIds();
		// Grouped collections are never written: the method takes and releases the lock and
		// returns false.
		if (!collection.isGroupedCollection()) {
			// This is the id the caller's collection carried before it was replaced by the stored
			// ids. The UPDATE event below reports the stored id instead.
			final Long id = collectionIds.get(0);
			open();
			final String path = formatPath(collection.getPath());
			final long libraryId = collection.getLibraryId();
			final Collection existingCollection = findCollection(path,
					libraryId);
			if (existingCollection != null) {
				ContentValues collectionContentValues = collection.toUpdateValues();
				// The caller's collection adopts the stored ids first, so both the update and the
				// UPDATE event target the stored row.
				collection.setCollectionIds(existingCollection.getCollectionIds());
				if (!existingCollection.toUpdateValues().equals(
						collectionContentValues)) {
					database.update(
							"collection",
							collectionContentValues, "_id = ?",
							new String[] { String.valueOf(existingCollection.getCollectionIds().get(0)) });
					if (!existingCollection.equals(collection))
						fireCollectionChanged(EventType.UPDATE,
								collection.getLibraryId(), collection.getCollectionIds().get(0));
				}
			} else {
				ContentValues collectionContentValues = collection.toContentValues();
				// A cover is generated only for new rows, and the work runs while the write lock
				// is held. The collection's own cover bytes are then set to null, and the bytes go
				// straight into the COVER column of the insert.
				byte[] bytes = collection.getCover(provider, context, coverTempDirectory, coverGeneration, libraryProgressItem);
				collection.setCoverBytes(null);
				collectionContentValues.put("COVER", bytes);
				final long databaseId = database.insert(
						"collection", null,
						collectionContentValues);
				// The id list becomes a one-element list holding the new row id (-1 if the insert
				// failed).
				collection.setCollectionIds(Collections.singletonList(databaseId));
				fireCollectionChanged(EventType.INSERT,
						collection.getLibraryId(), databaseId);
				// True only on the insert path, never for an update or an unchanged row.
				inserted = true;
			}
		}
		} finally {
			// Releasing in finally frees the lock even when cover generation or the insert throws.
			writeLock.unlock();
		}
		return inserted;
	}

	/**
	 * Same upsert as insertCollection, but for one comic keyed by formatted path within its
	 * collection. An existing row is updated by _id and keeps its stored cover. A new row gets a
	 * generated cover. Returns true only when a row was inserted.
	 */
	public boolean insertComic(Comic comic, Provider provider,
			Context context, File coverTempDirectory, CoverGeneration coverGeneration,
			LibraryProgressItem libraryProgressItem) {
		boolean inserted = false;
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final String path = formatPath(comic.getPath());
		final long collectionId = comic.getCollectionId();
		final Comic existingComic = findComic(path, collectionId);
		if (existingComic != null) {
			final ContentValues comicContentValues = comic.toUpdateValues();
			// Copied before the comparison, so both the caller and any UPDATE event carry the
			// stored id.
			comic.setComicId(existingComic.getComicId());
			if (!existingComic.toUpdateValues().equals(comicContentValues)) {
				database.update("comic",
						comicContentValues, "_id = ?",
						new String[] { String.valueOf(existingComic.getComicId()) });
				if (!existingComic.equals(comic)) {
					fireComicChanged(EventType.UPDATE, comic.getLibraryId(),
							comic.getCollectionId(), comic.getComicId());
				}
			}
		} else {
			final ContentValues comicContentValues = comic.toContentValues();
			final byte[] bytes = comic.getCover(provider, context, coverTempDirectory, coverGeneration, libraryProgressItem);
			comic.setCoverBytes(null);
			comicContentValues.put("COVER", bytes);
			final long id = database.insert("comic",
					null, comicContentValues);
			comic.setComicId(id);
			fireComicChanged(EventType.INSERT, comic.getLibraryId(),
					comic.getCollectionId(), comic.getComicId());
			inserted = true;
		}
		writeLock.unlock();
		return inserted;
	}

	/**
	 * Records that a comic was opened, in three steps. It stamps the cached view objects with the
	 * current date, then sets the comic row's LAST_READ_DATE. Finally it inserts or updates the
	 * recent row for the comic, keyed by COMIC_ID.
	 */
	public void insertRecent(Recent recent) {

		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final long comicId = recent.getComicId();
		final long collectionId = recent.getCollectionId();
		final ComicItem comicItem = LibraryCacheHelper.getComicItem(
				collectionId, comicId);
		if (comicItem != null)
			comicItem.setLastReadDate(new Date());
		final FolderViewNode folderViewComicNode = LibraryCacheHelper
				.getFolderViewComicNode(collectionId, comicId);
		if (folderViewComicNode != null)
			folderViewComicNode.setLastReadDate(new Date());
		final ComicGroup comicGroup = LibraryCacheHelper
				.getComicGroup(collectionId);
		// The comic's group gets the date forced to now, while the groups under the collection's
		// folder node are reset instead.
		if (comicGroup != null)
			comicGroup.forceLastComicReadDate(new Date());
		FolderViewNode folderViewCollectionNode = LibraryCacheHelper.getFolderViewCollectionNode(collectionId);
		if(folderViewCollectionNode != null) {
			List<ComicGroup> comicGroups = folderViewCollectionNode.getComicGroups();
			if(comicGroups != null) {
				for (ComicGroup forEachComicGroup : comicGroups) {
					if(forEachComicGroup != null)
						forEachComicGroup.resetLastComicReadDate();
				}
			}
		}
		final ContentValues comicContentValues = new ContentValues();
		// The stored millisecond time is a separate clock reading from the Date objects above, so
		// the database and the cache can differ by a few milliseconds.
		comicContentValues.put("LAST_READ_DATE",
				System.currentTimeMillis());
		database.update("comic", comicContentValues,
				"_id = " + comicId, null);
		// Looked up inside the same write lock as the insert below, so no other writer can add a
		// recent row for this comic in between.
		final Recent existingRecent = findRecent(comicId);
		if (existingRecent != null) {
			final ContentValues recentContentValues = recent.toUpdateValues();
			recent.setRecentId(existingRecent.getRecentId());
			if (!existingRecent.toUpdateValues().equals(recentContentValues)) {
				database.update(
						"recent",
						recentContentValues,
						"COMIC_ID = \"" + recent.getComicId() + "\"", null);
			}
		} else {
			final ContentValues recentContentValues = recent.toContentValues();
			recent.setRecentId(database.insert(
					"recent", null, recentContentValues));
			// Trimming runs only after an insert, because an update never grows the table.
			// purgeRecent takes the write lock again, which works because this thread already
			// holds it.
			purgeRecent();
		}
		writeLock.unlock();
	}

	/**
	 * Upserts a bookmark keyed by comic id and page text. The cache is marked bookmarked only when
	 * the comic had no bookmark before this call.
	 */
	public void insertBookmark(long comicId, Bookmark bookmark) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final Bookmark existingBookmark = findBookmark(comicId,
				bookmark.getCurrentPage());
		// Must run before the insert below. Read afterwards, the list could never be empty, so the
		// first bookmark would never be detected.
		final List<Bookmark> listOfBookmark = listOfBookmark(comicId);
		if (existingBookmark != null) {
			final ContentValues bookmarkContentValues = bookmark
					.toUpdateValues();
			bookmark.setBookmarkId(existingBookmark.getBookmarkId());
			// An update matches by page text and comic id rather than by _id, mirroring
			// findBookmark's lookup and its quote doubling.
			if (!existingBookmark.toUpdateValues().equals(
					bookmarkContentValues))
				database.update("bookmark",
						bookmarkContentValues,
						"CURRENT_PAGE LIKE \""
								+ String.valueOf(bookmark.getCurrentPage()).replace("\"", "\"\"")
								+ "\" AND COMIC_ID = " + comicId, null);
		} else {
			final ContentValues bookmarkContentValues = bookmark
					.toContentValues();
			bookmark.setBookmarkId(database.insert(
					"bookmark", null,
					bookmarkContentValues));
		}
		// Only a first bookmark touches the cache, and only the comic's entries reached through
		// its collection id.
		if (listOfBookmark == null || listOfBookmark.isEmpty()) {
			final Comic comic = findComic(comicId);
			if (comic != null) {
				final long collectionId = comic.getCollectionId();
				final ComicItem comicItem = LibraryCacheHelper.getComicItem(
						collectionId, comicId);
				if (comicItem != null)
					comicItem.setBookmarked(true);
				final FolderViewNode folderViewComicNode = LibraryCacheHelper
						.getFolderViewComicNode(collectionId, comicId);
				if (folderViewComicNode != null) {
					final ComicItem node = folderViewComicNode.getComicItem();
					if (node != null)
						node.setBookmarked(true);
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Counts comics by fetching one column per joined row and taking the cursor's row count.
	 * Comics whose library row is missing are therefore not counted. activeOnly keeps only
	 * libraries with ACTIVE = 1. A counting error yields 0 through getSafeCursorCount.
	 */
	public int getComicCount(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String sql;
		if (activeOnly)
			sql = "SELECT C.LIBRARY_ID FROM comic C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND L.ACTIVE = 1";
		else
			sql = "SELECT C.LIBRARY_ID FROM comic C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id";
		final Cursor cursor = database.rawQuery(sql,
				null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Number of bookmark rows for the comic; 0 when there are none or when counting fails.
	 */
	public int getBookmarkCount(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String sql = "SELECT B._id FROM bookmark B WHERE B.COMIC_ID = " + comicId;
		final Cursor cursor = database.rawQuery(sql,
				null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Like getComicCount, but only for libraries whose PROVIDER matches the FILE provider type
	 * name.
	 */
	public int getLocalComicCount(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String sql = "SELECT C.LIBRARY_ID FROM comic C, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND L.PROVIDER LIKE \""
				+ Provider.Type.FILE.name() + "\"";
		final Cursor cursor;
		if (activeOnly)
			cursor = database.rawQuery(sql + " AND L.ACTIVE = 1", null);
		else
			cursor = database.rawQuery(sql, null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Complement of getLocalComicCount: libraries with any provider other than FILE. Both compare
	 * with LIKE, which SQLite applies to ASCII letters without regard to case.
	 */
	public int getNetworkComicCount(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String sql = "SELECT C.LIBRARY_ID FROM comic C, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND L.PROVIDER NOT LIKE \""
				+ Provider.Type.FILE.name() + "\"";
		final Cursor cursor;
		if (activeOnly)
			cursor = database.rawQuery(sql + " AND L.ACTIVE = 1", null);
		else
			cursor = database.rawQuery(sql, null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * First recent row for the comic, or null. Null also covers a failed query, a count error or a
	 * failed move.
	 */
	public Recent findRecent(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("recent",
				Recent.ALL_COLUMNS, "COMIC_ID = "
						+ comicId, null, null, null, null);
		final Recent result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Recent.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Bookmark by row id, or null when absent.
	 */
	public Bookmark findBookmark(long bookmarkId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("bookmark",
				Bookmark.ALL_COLUMNS, "_id = " + bookmarkId, null, null, null, null);
		final Bookmark result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Bookmark.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Comic by row id with all columns, or null when absent.
	 */
	public Comic findComic(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("comic",
				Comic.ALL_COLUMNS, "_id = " + comicId, null, null, null, null);
		final Comic result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Comic.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Looks up a comic by path within libraries of one provider type; the join also requires the
	 * comic's collection row to exist. If the exact path finds nothing and does not end with the
	 * separator, the query is retried with one appended. For example, /comics/A is retried as
	 * /comics/A/, which matches a folder comic stored with the trailing separator.
	 */
	public Comic findComic(String comicPath, String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formatedPath = formatPath(comicPath);
		final String sql = "SELECT " + Comic.ALL_COLUMNS_STRING
				+ " FROM comic C, collection D, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND C.COLLECTION_ID =  D._id"
				+ " AND C.PATH LIKE \"" + formatedPath
				+ "\" AND L.PROVIDER LIKE \"" + providerType + "\"";
		Cursor cursor = database.rawQuery(sql, null);
		// The retry is skipped for a null path or one that already ends with the separator, so at
		// most two queries run.
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formatedPath != null
				&& !formatedPath.endsWith(File.separator)) {
			safeClose(cursor);
			final String sql2 = "SELECT " + Comic.ALL_COLUMNS_STRING
					+ " FROM comic C, collection D, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND C.COLLECTION_ID =  D._id"
					+ " AND C.PATH LIKE \"" + formatedPath
					+ File.separator + "\"" + " AND L.PROVIDER LIKE \""
					+ providerType + "\"";
			cursor = database.rawQuery(sql2, null);
		}
		final Comic result;

		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Comic.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Every comic row whose path matches, across all collections and libraries, using the same
	 * trailing-separator retry. Returns an empty list when nothing matches.
	 */
	public List<Comic> findComics(String path) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Comic> result = new ArrayList<Comic>();
		final String formatedPath = formatPath(path);
		Cursor cursor = database.query(
				"comic",
				Comic.ALL_COLUMNS,
				"PATH LIKE \"" + formatedPath + "\"", null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formatedPath != null
				&& !formatedPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query(
					"comic",
					Comic.ALL_COLUMNS,
					"PATH LIKE \"" + formatedPath + File.separator + "\"", null,
					null, null, null);
		}
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Comic comic = Comic.fromCursor(cursor);
					result.add(comic);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Same lookup and result as findComics(String); updateComicStat uses this one to find every
	 * row it refreshes in the cache.
	 */
	public List<Comic> listOfComic(String path) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formatedPath = formatPath(path);
		final List<Comic> result = new ArrayList<Comic>();
		Cursor cursor = database.query(
				"comic",
				Comic.ALL_COLUMNS,
				"PATH LIKE \"" + formatedPath + "\"", null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formatedPath != null
				&& !formatedPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query(
					"comic",
					Comic.ALL_COLUMNS,
					"PATH LIKE \"" + formatedPath + File.separator + "\"", null,
					null, null, null);
		}
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Comic comic = Comic.fromCursor(cursor);
					result.add(comic);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * One comic by path inside a single collection, with the trailing-separator retry. insertComic
	 * uses it to choose between update and insert.
	 */
	public Comic findComic(String path, long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formatedPath = formatPath(path);
		Cursor cursor = database.query(
				"comic",
				Comic.ALL_COLUMNS,
				"PATH LIKE \"" + formatedPath + "\"" + " AND COLLECTION_ID = "
						+ collectionId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formatedPath != null
				&& !formatedPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("comic",
					Comic.ALL_COLUMNS, "PATH LIKE \"" + formatedPath + File.separator
							+ "\"" + " AND COLLECTION_ID = "
							+ collectionId, null, null, null, null);
		}
		final Comic result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Comic.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * All bookmarks of a comic in query order; an empty list when none exist.
	 */
	public List<Bookmark> listOfBookmark(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Bookmark> result = new ArrayList<Bookmark>();
		final Cursor cursor = database.query("bookmark",
				Bookmark.ALL_COLUMNS, "COMIC_ID = "
						+ comicId, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (cursor != null) {
					final int size2 = getSafeCursorCount(cursor);
					if (size2 > 0) {
						while (safeMoveToNext(cursor)) {
							final Bookmark bookmark = Bookmark
									.fromCursor(cursor);
							result.add(bookmark);
						}
					}
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * The subquery picks the row ids of the maxItemCount newest entries by CREATION_DATE, and the
	 * outer query orders them newest first. With maxItemCount 0 the list is empty; in SQLite a
	 * negative limit means no limit.
	 */
	public List<Recent> listOfRecent(int maxItemCount) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Recent> result = new ArrayList<Recent>();
		final Cursor cursor = database
				.query("recent",
						Recent.ALL_COLUMNS,
						"ROWID IN (select ROWID "
								+ " from recent order by CREATION_DATE DESC LIMIT "
								+ maxItemCount + ")", null, null, null,
						"CREATION_DATE DESC");
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (cursor != null) {
					final int size2 = getSafeCursorCount(cursor);
					if (size2 > 0) {
						while (safeMoveToNext(cursor)) {
							final Recent recent = Recent.fromCursor(cursor);
							result.add(recent);
						}
					}
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * The page text is matched with LIKE inside a double-quoted literal. Embedded double quotes
	 * are doubled so the literal stays closed: the page x"y becomes "x""y". A null page becomes
	 * the text null through String.valueOf.
	 */
	public Bookmark findBookmark(long comicId, String currentPage) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("bookmark",
				Bookmark.ALL_COLUMNS, "CURRENT_PAGE LIKE \""
						+ String.valueOf(currentPage).replace("\"", "\"\"")
						+ "\"" + " AND COMIC_ID = " + comicId,
				null, null, null, null);
		final Bookmark result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Bookmark.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Reads only the id column and reports whether at least one row for the comic can be reached.
	 */
	public boolean hasBookmark(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("bookmark",
				Bookmark.ONLY_ID_COLUMN, "COMIC_ID = " + comicId, null, null, null, null);
		final boolean result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				result = safeMoveToNext(cursor);
			} else {
				result = false;
			}
			safeClose(cursor);
		} else {
			result = false;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * True only when the collection row exists and its COVER blob is non-null. A zero-length blob
	 * still counts as a cover.
	 */
	public boolean hasCollectionCover(long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query(
				"collection",
				Collection.ONLY_COVER_COLUMN,
				"_id = " + collectionId,
				null, null, null, null);
		boolean result = false;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					final byte[] cover = cursor.getBlob(0);
					if (cover != null)
						result = true;
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Takes no lock itself; the read happens in findCollectionCoverData. Any Throwable during
	 * decoding, including an out-of-memory error, is logged and turned into null. The decoding
	 * options are released in finally on both paths.
	 */
	public Bitmap findCollectionCover(long collectionId) {
		final Bitmap result;
		final byte[] bytes = findCollectionCoverData(collectionId);
		if (bytes != null) {
			BitmapFactory.Options option = BitmapDecoderHelper.getDecodingOption(0, 0);
			try {
				result = BitmapDecoderHelper.decodeByteArray(
					bytes, 0, bytes.length, option);
			} catch (Throwable t) {
				LOG.error("Error while decoding cover for collection Id : "
						+ collectionId, t);
				return null;
			}
			finally {
				BitmapDecoderHelper.clearDecodingOption(option);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Raw COVER bytes of the collection; null when there is no row or no cover.
	 */
	byte[] findCollectionCoverData(long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query(
				"collection",
				Collection.ONLY_COVER_COLUMN,
				"_id = " + collectionId,
				null, null, null, null);
		final byte[] result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = cursor.getBlob(0);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Same rule as hasCollectionCover, applied to a comic row.
	 */
	public boolean hasComicCover(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("comic",
				Comic.ONLY_COVER_COLUMN, "_id = " + comicId, null, null, null, null);
		boolean result = false;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					final byte[] cover = cursor.getBlob(0);
					if (cover != null)
						result = true;
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Comic counterpart of findCollectionCover: null when no bytes are stored or when decoding
	 * fails, and a failure is logged.
	 */
	public Bitmap findComicCover(long comicId) {
		final Bitmap result;
		final byte[] bytes = findComicCoverData(comicId);
		if (bytes != null) {
			BitmapFactory.Options option = BitmapDecoderHelper.getDecodingOption(0, 0);
			try {
				result = BitmapDecoderHelper.decodeByteArray(bytes, 0,
					bytes.length, option);
			} catch (Throwable t) {
				LOG.error("Error while decoding cover for comic Id : " + comicId,
						t);
				return null;
			}
			finally {
				BitmapDecoderHelper.clearDecodingOption(option);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Raw COVER bytes of the comic; null when there is no row or no cover.
	 */
	byte[] findComicCoverData(long comicId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("comic",
				Comic.ONLY_COVER_COLUMN, "_id = " + comicId, null, null, null, null);
		final byte[] result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = cursor.getBlob(0);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Bookmark counterpart of findCollectionCover: null when no bytes are stored or when decoding
	 * fails.
	 */
	public Bitmap findBookmarkCover(long bookmarkId) {
		final Bitmap result;
		final byte[] bytes = findBookmarkCoverData(bookmarkId);
		if (bytes != null) {
			BitmapFactory.Options option = BitmapDecoderHelper.getDecodingOption(0, 0);
			try {
				result = BitmapDecoderHelper.decodeByteArray(bytes, 0,
					bytes.length, option);
			} catch (Throwable t) {
				LOG.error("Error while decoding cover for bookmark Id : "
						+ bookmarkId, t);
				return null;
			}
			finally {
				BitmapDecoderHelper.clearDecodingOption(option);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Raw COVER bytes of the bookmark; null when there is no row or no cover.
	 */
	byte[] findBookmarkCoverData(long bookmarkId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("bookmark",
				Bookmark.ONLY_COVER_COLUMN, "_id = " + bookmarkId, null, null, null, null);
		final byte[] result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = cursor.getBlob(0);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * A collection by path within one library, with the trailing-separator retry. insertCollection
	 * uses it to detect an existing row.
	 */
	public Collection findCollection(String path, long libraryId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formattedPath = formatPath(path);
		Cursor cursor = database.query(
				"collection",
				Collection.ALL_COLUMNS,
				"PATH LIKE \"" + formattedPath
						+ "\"" + " AND LIBRARY_ID = " + libraryId, null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query("collection",
					Collection.ALL_COLUMNS, "PATH LIKE \"" + formattedPath + File.separator
							+ "\"" + " AND LIBRARY_ID = "
							+ libraryId, null, null, null, null);
		}
		final Collection result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Collection.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Collection by row id, or null when absent.
	 */
	public Collection findCollection(long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query(
				"collection",
				Collection.ALL_COLUMNS,
				"_id = " + collectionId,
				null, null, null, null);
		final Collection result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Collection.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * A library by path and provider type name, both compared with LIKE, with the
	 * trailing-separator retry. insertLibrary uses it to detect an existing row.
	 */
	public Library findLibrary(String path, String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formattedPath = formatPath(path);
		Cursor cursor = database.query(
				"library",
				Library.ALL_COLUMNS,
				"PATH LIKE \"" + formattedPath + "\"" + " AND PROVIDER LIKE \""
						+ providerType + "\"", null, null, null, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			safeClose(cursor);
			cursor = database.query(
					"library",
					Library.ALL_COLUMNS,
					"PATH LIKE \"" + formattedPath + File.separator + "\""
							+ " AND PROVIDER LIKE \"" + providerType + "\"", null, null,
					null, null);
		}
		final Library result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Library.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Removes the rows of a library whose REFRESH_DATE is before timestamp; a row whose date
	 * equals timestamp survives, since the test is strictly less than. Recent and bookmark rows go
	 * first because their subqueries take comic ids from the comic table, which would no longer
	 * hold those comics after the comic delete. All five deletes share one transaction, so a
	 * failure rolls them all back.
	 */
	public void cleanLibrary(long libraryId, long timestamp) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deletedCount = 0;
		int deletedCountCollection = 0;
		int deletedCountComic = 0;
		database.beginTransaction();
		try {
			// recent
			database.delete("recent",
					"COMIC_ID IN (SELECT _id FROM comic WHERE LIBRARY_ID = "
							+ libraryId + " AND REFRESH_DATE < "
							+ timestamp + ")", null);
			// bookmark
			database.delete("bookmark",
					"COMIC_ID IN (SELECT _id FROM comic WHERE LIBRARY_ID = "
							+ libraryId + " AND REFRESH_DATE < "
							+ timestamp + ")", null);
			// comics
			deletedCountComic = database.delete("comic",
					"LIBRARY_ID = " + libraryId
							+ " AND REFRESH_DATE < " + timestamp, null);
			// collections
			deletedCountCollection = database.delete(
					"collection",
					"LIBRARY_ID = " + libraryId
							+ " AND REFRESH_DATE < " + timestamp, null);
			// library
			deletedCount = database.delete("library",
					"_id = " + libraryId
							+ " AND REFRESH_DATE < " + timestamp, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// A deleted library is announced with DELETE, which also clears the cache. When only
		// collections or comics were removed, the cache is cleared without notifying listeners.
		// Both happen after the transaction ends, while the write lock is still held.
		if (deletedCount > 0)
			fireLibraryChanged(EventType.DELETE, libraryId);
		else if (deletedCountCollection > 0 || deletedCountComic > 0)
			LibraryCacheHelper.clear();
		writeLock.unlock();
	}

	/**
	 * Same cleanup, limited to one collection's comics and the collection row itself. The library
	 * row is still tested only on its own REFRESH_DATE, independent of collectionId.
	 */
	public void cleanLibrary(long libraryId, long collectionId, long timestamp) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deletedCount = 0;
		int deletedCountCollection = 0;
		int deletedCountComic = 0;
		database.beginTransaction();
		try {
			// recent
			database.delete("recent",
					"COMIC_ID IN (SELECT _id FROM comic WHERE COLLECTION_ID = "
							+ collectionId + " AND REFRESH_DATE < "
							+ timestamp + ")", null);
			// bookmark
			database.delete("bookmark",
					"COMIC_ID IN (SELECT _id FROM comic WHERE COLLECTION_ID = "
							+ collectionId + " AND REFRESH_DATE < "
							+ timestamp + ")", null);
			// comics
			deletedCountComic = database.delete("comic",
					"LIBRARY_ID = " + libraryId
					+ " AND COLLECTION_ID = " + collectionId
					+ " AND REFRESH_DATE < " + timestamp,
					null);
			// collections
			deletedCountCollection = database.delete(
					"collection",
					"LIBRARY_ID = " + libraryId + " AND _id = " + collectionId
					+ " AND REFRESH_DATE < " + timestamp,
					null);
			// library
			deletedCount = database.delete("library",
					"_id = " + libraryId
					+ " AND REFRESH_DATE < " + timestamp,
					null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (deletedCount > 0)
			fireLibraryChanged(EventType.DELETE, libraryId);
		else if (deletedCountCollection > 0 || deletedCountComic > 0)
			LibraryCacheHelper.clear();
		writeLock.unlock();
	}

	/**
	 * Collections of one library, selected by its id.
	 */
	public List<Collection> listOfCollection(Library library) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Collection> result = new ArrayList<Collection>();
		final long libraryId = library.getId();
		final Cursor cursor = database.query(
				"collection", Collection.ALL_COLUMNS,
				"LIBRARY_ID = " + libraryId, null,
				null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Collection collection = Collection.fromCursor(cursor);
					result.add(collection);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	public List<Comic> listOfComic(Collection collection) {
		return listOfComic(collection.getCollectionIds());
	}

	/**
	 * Runs one locked query per id and concatenates the results in id order; a null list gives an
	 * empty result. Each query takes and releases the read lock separately, so writes can happen
	 * between ids.
	 */
	public List<Comic> listOfComic(final List<Long> collectionIds) {
		final List<Comic> comics = new ArrayList<Comic>();
		if (collectionIds != null) {
			for (Long id : collectionIds) {
				comics.addAll(listOfComic(id));
			}
		}
		return comics;
	}

	/**
	 * Array form of the same per-id concatenation.
	 */
	public List<Comic> listOfComic(final long[] collectionIds) {
		final List<Comic> comics = new ArrayList<Comic>();
		if (collectionIds != null) {
			for (long id : collectionIds) {
				comics.addAll(listOfComic(id));
			}
		}
		return comics;
	}

	/**
	 * All comics of one collection in query order. The next/previous lookups sort this list
	 * themselves.
	 */
	public List<Comic> listOfComic(long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Comic> result = new ArrayList<Comic>();
		final Cursor cursor = database.query("comic",
				Comic.ALL_COLUMNS, "COLLECTION_ID = " + collectionId, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Comic comic = Comic.fromCursor(cursor);
					result.add(comic);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Only the _id column of each comic in the collection.
	 */
	public List<Long> listOfComicId(long collectionId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Long> result = new ArrayList<Long>();
		final Cursor cursor = database.query("comic",
				new String[] { "_id" },
				"COLLECTION_ID = " + collectionId,
				null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final long id = cursor.getLong(0);
					result.add(id);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * activeOnly adds ACTIVE = 1; otherwise a null selection returns every library.
	 */
	public List<Library> listOfLibrary(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Library> result = new ArrayList<Library>();
		final String selection;
		if (activeOnly)
			selection = "ACTIVE = 1";
		else
			selection = null;
		final Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Library library = Library.fromCursor(cursor);
					result.add(library);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Libraries whose provider is FILE, optionally only the active ones.
	 */
	public List<Library> listOfLocalLibrary(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Library> result = new ArrayList<Library>();
		final String selection;
		if (activeOnly)
			selection = "ACTIVE = 1" + " AND PROVIDER LIKE '"
					+ Provider.Type.FILE.name() + "'";
		else
			selection = "PROVIDER LIKE '"
					+ Provider.Type.FILE.name() + "'";
		final Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Library library = Library.fromCursor(cursor);
					result.add(library);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Libraries with any provider other than FILE, optionally only the active ones.
	 */
	public List<Library> listOfNetworkLibrary(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Library> result = new ArrayList<Library>();
		final String selection;
		if (activeOnly)
			selection = "ACTIVE = 1" + " AND PROVIDER NOT LIKE '"
					+ Provider.Type.FILE.name() + "'";
		else
			selection = "PROVIDER NOT LIKE '"
					+ Provider.Type.FILE.name() + "'";
		final Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Library library = Library.fromCursor(cursor);
					result.add(library);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Collections are joined to their library so that activeOnly can filter on the library's
	 * ACTIVE flag. Collections without a library row are left out in both cases.
	 */
	public List<Collection> listOfCollection(boolean activeOnly) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Collection> result = new ArrayList<Collection>();
		final String sql;
		if (activeOnly)
			sql = "SELECT C.* FROM collection C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND L.ACTIVE = 1";
		else
			sql = "SELECT C.* FROM collection C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id";
		final Cursor cursor = database.rawQuery(sql,
				null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Collection collection = Collection.fromCursor(cursor);
					result.add(collection);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Deletes a library and everything keyed to it, children first: recent and bookmark rows by
	 * their own LIBRARY_ID, then comics, collections and the library row. The DELETE event fires
	 * even when no library row matched. The returned count covers only the library table.
	 */
	public int deleteLibrary(long libraryId) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deletedCount;
		// One transaction covers all five deletes, so a failure part-way leaves every table as it
		// was.
		database.beginTransaction();
		try {
			// recent
			database.delete("recent",
					"LIBRARY_ID = " + libraryId, null);
			// bookmark
			database.delete("bookmark",
					"LIBRARY_ID = " + libraryId, null);
			// comics
			database.delete("comic",
					"LIBRARY_ID = " + libraryId, null);
			// collections
			database.delete("collection",
					"LIBRARY_ID = " + libraryId, null);
			// library
			deletedCount = database.delete("library",
					"_id = " + libraryId, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		fireLibraryChanged(EventType.DELETE, libraryId);
		writeLock.unlock();
		return deletedCount;
	}

	/**
	 * Marks every comic of the library unread and clears its page position inside a transaction.
	 * It then fires UPDATE, which clears the cache, and returns the number of comic rows updated.
	 */
	public int resetLibrary(long libraryId) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int updatedCount;

		database.beginTransaction();
		try {

			final ContentValues values = new ContentValues();
			values.put("ALREADY_READ", 0);
			values.putNull("CURRENT_PAGE");
			values.putNull("CURRENT_PAGE_INDEX");
			updatedCount = database.update("comic",
					values, "LIBRARY_ID = " + libraryId, null);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		fireLibraryChanged(EventType.UPDATE, libraryId);
		writeLock.unlock();
		return updatedCount;
	}

	/**
	 * Deletes files on disk only; no database row is removed. The result is false if any comic's
	 * files could not be deleted, and stays true when the collection is not found or has no
	 * comics. The collection directory is removed last with File.delete, which succeeds only on an
	 * empty directory, and that outcome does not affect the result.
	 */
	public boolean deleteCollectionFiles(long collectionId) {
		boolean result = true;
		final Collection collection = findCollection(collectionId);
		if (collection != null) {
			final List<Comic> comics = listOfComic(collectionId);
			if (comics != null) {
				for (Comic comic : comics) {
					if (!deleteComicFiles(comic))
						result = false;
				}
			}
			final String path = collection.getPath();
			if (path != null) {
				final File file = new File(path);
				if (file.exists() && file.isDirectory())
					file.delete();
			}
		}
		return result;
	}

	/**
	 * False when the comic row is missing or when its files could not be deleted.
	 */
	public boolean deleteComicFiles(long comicId) {
		final Comic comic = findComic(comicId);
		boolean result = false;
		if (comic != null)
			result = deleteComicFiles(comic);
		return result;
	}

	/**
	 * A plain file goes through CoreHelper.deleteComicsFile and a directory through
	 * deleteComicsFolder. A null path, or a path that does not exist, yields false.
	 */
	private boolean deleteComicFiles(Comic comic) {
		boolean result = false;
		if (comic != null) {
			final String comicPath = comic.getPath();
			if (comicPath != null) {
				File file = new File(comicPath);
				if (file.exists()) {
					if (file.isFile()) {
						result = CoreHelper.deleteComicsFile(file);
					} else if (file.isDirectory()) {
						result = CoreHelper.deleteComicsFolder(file);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes a collection with its comics, bookmarks and recent rows in one transaction. Returns
	 * 0, or the number of collection rows deleted. The DELETE event fires inside the transaction,
	 * before it commits, while the write lock is held.
	 */
	public int deleteCollection(long collectionId) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deletedCount = 0;
		database.beginTransaction();
		try {
			// Read inside the transaction so the library id for the event is known before the rows
			// are gone.
			final Collection collection = findCollection(collectionId);
			if (collection != null) {
				// recent
				database.delete("recent",
						"COLLECTION_ID = " + collectionId, null);
				// bookmark
				database.delete("bookmark",
						"COLLECTION_ID = " + collectionId, null);
				// comics
				database.delete("comic",
						"COLLECTION_ID = " + collectionId, null);
				// collections
				deletedCount = database.delete(
						"collection",
						"_id = " + collectionId, null);
				fireCollectionChanged(EventType.DELETE,
						collection.getLibraryId(), collectionId);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		writeLock.unlock();
		return deletedCount;
	}

	/**
	 * Deletes the comic row, then its bookmarks and recent rows, as three separate statements
	 * without a transaction. The comic is read first to get the library and collection ids for the
	 * DELETE event. An unknown id changes nothing and returns 0.
	 */
	public int deleteComic(long comicId) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int deletedCount = 0;
		final Comic comic = findComic(comicId);
		if (comic != null) {
			// comic
			deletedCount = database.delete("comic",
					"_id = " + comicId, null);
			// bookmark
			database.delete("bookmark",
					"COMIC_ID = " + comicId, null);
			// recent
			database.delete("recent",
					"COMIC_ID = " + comicId, null);
			fireComicChanged(EventType.DELETE, comic.getLibraryId(),
					comic.getCollectionId(), comicId);
		}
		writeLock.unlock();
		return deletedCount;
	}

	/**
	 * The bookmark is read before the delete so its comic id is still available. Afterwards, if
	 * the comic has no bookmarks left, the cached items are marked as not bookmarked. Returns the
	 * number of rows deleted.
	 */
	public int deleteBookmark(long bookmarkId) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final Bookmark bookmark = findBookmark(bookmarkId);
		int result = database.delete("bookmark",
				"_id = " + bookmarkId, null);
		if (bookmark != null) {
			final long comicId = bookmark.getComicId();
			final List<Bookmark> listOfBookmark = listOfBookmark(comicId);
			if (listOfBookmark == null || listOfBookmark.isEmpty()) {
				final Comic comic = findComic(comicId);
				if (comic != null) {
					final long collectionId = comic.getCollectionId();
					final ComicItem comicItem = LibraryCacheHelper.getComicItem(
							collectionId, comicId);
					if (comicItem != null)
						comicItem.setBookmarked(false);
					final FolderViewNode folderViewComicNode = LibraryCacheHelper
							.getFolderViewComicNode(collectionId, comicId);
					if (folderViewComicNode != null) {
						final ComicItem node = folderViewComicNode
								.getComicItem();
						if (node != null)
							node.setBookmarked(false);
					}
				}
			}
		}
		writeLock.unlock();
		return result;
	}

	/**
	 * Counts recent rows by fetching every id. Past the threshold, it deletes all rows outside the
	 * newest MAX_RECENT_ITEMS_COUNT. Returns the number deleted, or 0 when no purge ran.
	 */
	public int purgeRecent() {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		int result = 0;
		final Cursor cursor = database.query("recent",
				new String[] { "_id" }, null, null,
				null, null, null);
		final int size;
		if (cursor != null) {
			size = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			size = 0;
		}
		// purge only once the table holds twice the number of kept items
		if (size > MAX_RECENT_ITEMS_COUNT * 2) {
			// Example: with 129 rows the 64 newest by CREATION_DATE are kept and 65 are removed;
			// at 128 rows nothing is removed.
			result = database
					.delete("recent",
							"ROWID NOT IN (select ROWID "
									+ " from recent order by CREATION_DATE DESC LIMIT "
									+ MAX_RECENT_ITEMS_COUNT + ")", null);
		}
		writeLock.unlock();
		return result;
	}

	/**
	 * Starts a separate download task for each comic of each collection found; unknown collection
	 * ids are skipped. The database reads run on the calling thread.
	 */
	public void downloadCollection(final Activity activity,
			final long[] collectionIds, final View view) {
		for (long collectionId : collectionIds) {
			final Collection collection = findCollection(collectionId);
			if (collection != null) {
				List<Comic> list = listOfComic(collection);
				if (list != null) {
					for (Comic comic : list) {
						downloadComic(activity, comic, view);
					}
				}
			}
		}
	}

	/**
	 * A comic id that is not found starts no task, since downloadComic ignores a null comic.
	 */
	public void downloadComic(final Activity activity, final long comicId,
			final View view) {
		final Comic comic = findComic(comicId);
		downloadComic(activity, comic, view);
	}

	/**
	 * Does nothing for a null comic or a missing library. Otherwise an async task resolves the
	 * provider and the entries to fetch in the background. onPostExecute then downloads them into
	 * the comics download folder and reports the outcome with a toast.
	 */
	public void downloadComic(final Activity activity, final Comic comic,
			final View view) {
		if (comic != null) {
			final Library library = findLibrary(comic.getLibraryId());
			if (library != null) {
				final AsyncTaskWithProgressLoop<Void, Void, ProviderEntry[]> task = new AsyncTaskWithProgressLoop<Void, Void, ProviderEntry[]>(
						activity, false) {
					// Assigned in doInBackground and kept on the task instance.
					private Provider provider = null;

					@Override
					protected ProviderEntry[] doInBackground(Void... params) {
						provider = ProviderFactory.getProvider(library
								.getProviderType());
						provider.init(activity, library.getProviderExtra(),
								null);
						final String first = comic.getFirstPage();
						final String path = comic.getPath();
						ProviderEntry[] entries = null;
						// If the comic's path is a compressed file that CompressedFileManager
						// supports, only the entry named by the comic's first page is fetched.
						// Otherwise the path is listed as a folder and its entries are sorted with
						// WindowsExplorerFilenameComparator.
						if (CompressedFileManager.isSupported(provider
								.getFile(path, view))) {
							entries = new ProviderEntry[] { provider.getFile(
									first, view) };
						} else {
							entries = provider.getFiles(path, view);
							if (entries != null) {
								Arrays.sort(entries,
										WindowsExplorerFilenameComparator.INSTANCE);
							}
						}
						return entries;
					}

					@Override
					protected void onPostExecute(ProviderEntry[] entries) {
						super.onPostExecute(entries);
						final String os = CoreHelper.getComicsDownloadFolder();
						// A null or empty entry array means nothing was resolved, so only the
						// failure toast is shown.
						if (entries != null && entries.length > 0) {
							CoreHelper.downloadFiles(activity, os,
									comic.getName(), entries, new Runnable() {
										@Override
										public void run() {
											CoreHelper.showToast(view,
													comic.getName()
															+ " downloaded in "
															+ os);
										}
									});
						} else {
							CoreHelper.showToast(view, "Unable to download "
									+ comic.getName() + " in " + os);
						}
					}
				};
				task.executeInUIThread();
			}
		}
	}

	/**
	 * Library by row id, or null when absent.
	 */
	public Library findLibrary(long libraryId) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, "_id = " + libraryId, null, null, null, null);
		final Library result;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Library.fromCursor(cursor);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			safeClose(cursor);
		} else {
			result = null;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Stores a scaled JPEG cover for a collection, unless one exists and override is false; a null
	 * or recycled bitmap is ignored. The target box is a third of the smaller screen side wide and
	 * one and a half times that high. On a 1080 by 1920 display, for example, 1080 / 3 gives 360
	 * wide by 540 high. The result is compressed at JPEG quality 25 and written only when
	 * non-empty.
	 */
	public void updateCollectionCover(final Context context,
			long collectionId, Bitmap bitmap, boolean override) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		// hasCollectionCover takes the read lock while this thread holds the write lock, which the
		// reentrant lock permits.
		if (bitmap != null && !bitmap.isRecycled()
				&& (override || !hasCollectionCover(collectionId))) {
			final Display defaultDisplay = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			final int mincover = Math.min(defaultDisplay.getWidth(),
					defaultDisplay.getHeight()) / 3;
			// The parameter is replaced by the scaled bitmap; a null result skips the write.
			bitmap = BitmapDecoderHelper.decode(bitmap, mincover,
					(mincover * 3) / 2, 1f, FittingType.FIT_TO_SCREEN,
					BorderCropping.NO, RotateDoublePages.NO,
					ScaleFilter.ANDROID_INTERNAL, null);
			if (bitmap != null) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						10000);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 25,
						byteArrayOutputStream);
				byte[] coverBytes = byteArrayOutputStream.toByteArray();
				if (coverBytes != null && coverBytes.length > 0) {
					final ContentValues values = new ContentValues();
					values.put("COVER", coverBytes);
					database.update("collection", values,
							"_id = " + collectionId, null);
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Comic counterpart of updateCollectionCover, with the same size rule, JPEG quality and
	 * override test against hasComicCover.
	 */
	public void updateComicCover(final Context context, long comicId,
			Bitmap bitmap, boolean override) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		if (bitmap != null && !bitmap.isRecycled()
				&& (override || !hasComicCover(comicId))) {
			final Display defaultDisplay = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			final int mincover = Math.min(defaultDisplay.getWidth(),
					defaultDisplay.getHeight()) / 3;
			bitmap = BitmapDecoderHelper.decode(bitmap, mincover,
					(mincover * 3) / 2, 1f, FittingType.FIT_TO_SCREEN,
					BorderCropping.NO, RotateDoublePages.NO,
					ScaleFilter.ANDROID_INTERNAL, null);
			if (bitmap != null) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						10000);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 25,
						byteArrayOutputStream);
				final byte[] coverBytes = byteArrayOutputStream.toByteArray();
				if (coverBytes != null && coverBytes.length > 0) {
					final ContentValues values = new ContentValues();
					values.put("COVER", coverBytes);
					database.update("comic", values,
							"_id = " + comicId,
							null);
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Gives every comic row matching the path a cover, skipping rows that already have one. The
	 * bitmap variable is replaced by the scaled result at the first comic that needs a cover.
	 * Later comics in the loop therefore scale that result rather than the original bitmap.
	 */
	public void updateComicCover(final Context context, final String comicPath,
			Bitmap bitmap) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		if (bitmap != null && !bitmap.isRecycled()) {
			final List<Comic> comics = findComics(comicPath);
			if (comics != null && !comics.isEmpty()) {
				for (Comic comic : comics) {
					final long comicId = comic.getComicId();
					if (!hasComicCover(comicId)) {
						final Display defaultDisplay = ((WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay();
						final int mincover = Math.min(
								defaultDisplay.getWidth(),
								defaultDisplay.getHeight()) / 3;
						bitmap = BitmapDecoderHelper.decode(bitmap, mincover,
								(mincover * 3) / 2, 1f,
								FittingType.FIT_TO_SCREEN, BorderCropping.NO,
								RotateDoublePages.NO,
								ScaleFilter.ANDROID_INTERNAL, null);
						if (bitmap != null) {
							final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
									10000);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 25,
									byteArrayOutputStream);
							byte[] coverBytes = byteArrayOutputStream
									.toByteArray();
							if (coverBytes != null && coverBytes.length > 0) {
								ContentValues values = new ContentValues();
								values.put("COVER",
										coverBytes);
								database.update("comic",
										values,
										"_id = " + comicId, null);
							}
						}
					}
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Saves reading progress for every comic row matching the path. The cached items get the page,
	 * index, count and date. The rows get the same values through one update by path, with the
	 * trailing-separator retry. A false alreadyRead never clears the read flag, in the cache or in
	 * the database, because the flag is written only when true.
	 */
	public void updateComicStat(Context context, String comicPath,
			String currentPage, int currentPageIndex, boolean alreadyRead,
			int pageCount) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final List<Comic> list = listOfComic(comicPath);
		if (list != null && !list.isEmpty()) {
			for (Comic comic : list) {
				if (comic != null) {
					long comicId = comic.getComicId();
					final long collectionId = comic.getCollectionId();
					final ComicItem comicItem = LibraryCacheHelper
							.getComicItem(collectionId, comicId);
					if (comicItem != null) {
						if (alreadyRead)
							comicItem.setAlreadyRead(alreadyRead);
						comicItem.setPageCount(pageCount);
						comicItem.setCurrentPageIndex(currentPageIndex);
						comicItem.setPageToLoad(currentPage);
						comicItem.setLastReadDate(new Date());
					}
					final FolderViewNode folderViewComicNode = LibraryCacheHelper
							.getFolderViewComicNode(collectionId, comicId);
					if (folderViewComicNode != null) {
						if (alreadyRead)
							folderViewComicNode.setAlreadyRead(alreadyRead);
						folderViewComicNode.setPageCount(pageCount);
						folderViewComicNode.setCurrentPageIndex(currentPageIndex);
						folderViewComicNode.setPageToLoad(currentPage);
						folderViewComicNode.setLastReadDate(new Date());
					}
				}
			}
		}
		final ContentValues values = new ContentValues();
		final String formattedPath = formatPath(comicPath);
		values.put("CURRENT_PAGE", currentPage);
		values.put("CURRENT_PAGE_INDEX", currentPageIndex);
		values.put("PAGE_COUNT", pageCount);
		if (alreadyRead)
			values.put("ALREADY_READ", 1);
		values.put("LAST_READ_DATE",
				System.currentTimeMillis());
		int updated = database.update("comic", values,
				"PATH LIKE \"" + formattedPath + "\"", null);
		// The retry with a trailing separator runs only when the exact path updated no row.
		if (updated == 0 && formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			updated = database.update("comic", values,
					"PATH LIKE \"" + formattedPath + File.separator + "\"", null);
		}
		writeLock.unlock();
	}

	/**
	 * Sets or clears one comic's read flag. Clearing also nulls the stored page position and, in
	 * the cache, resets the index to 0 and the page to the first page. The comic is read after the
	 * update only to find its collection for the cache lookups.
	 */
	public void updateComicRead(long comicId, boolean alreadyRead) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();

		final ContentValues values = new ContentValues();
		values.put("ALREADY_READ",
				alreadyRead ? 1 : 0);
		if (!alreadyRead) {
			values.putNull("CURRENT_PAGE");
			values.putNull("CURRENT_PAGE_INDEX");
		}
		database.update("comic", values,
				"_id = " + comicId, null);
		final Comic comic = findComic(comicId);
		if (comic != null) {
			final ComicItem comicItem = LibraryCacheHelper.getComicItem(
					comic.getCollectionId(), comicId);
			if (comicItem != null) {
				comicItem.setAlreadyRead(alreadyRead);
				if (!alreadyRead) {
					comicItem.setCurrentPageIndex(0);
					comicItem.setPageToLoad(comicItem.getFirstPage());
				}
			}
			final FolderViewNode folderViewComicNode = LibraryCacheHelper
					.getFolderViewComicNode(comic.getCollectionId(), comicId);
			if (folderViewComicNode != null) {
				folderViewComicNode.setAlreadyRead(alreadyRead);
				if (!alreadyRead) {
					folderViewComicNode.setCurrentPageIndex(0);
					folderViewComicNode.setPageToLoad(folderViewComicNode
							.getFirstPage());
				}
			}
		}
		writeLock.unlock();
	}

	/**
	 * Applies the same flag rule to every comic of the collection, one update per comic. It then
	 * updates the collection's cached group and folder node. No listener is notified.
	 */
	public void updateCollectionRead(long collectionId, boolean alreadyRead) {
		final WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		open();
		final List<Comic> comics = listOfComic(collectionId);
		for (Comic comic : comics) {
			if (comic != null) {
				final ContentValues values = new ContentValues();
				values.put("ALREADY_READ",
						alreadyRead ? 1 : 0);
				if (!alreadyRead) {
					values.putNull("CURRENT_PAGE");
					values.putNull("CURRENT_PAGE_INDEX");
				}
				database.update("comic", values,
						"_id = " + comic.getComicId(), null);
			}
		}
		final ComicGroup comicGroup = LibraryCacheHelper
				.getComicGroup(collectionId);
		if (comicGroup != null) {
			comicGroup.setAlreadyRead(alreadyRead);
		}
		final FolderViewNode folderViewCollectionNode = LibraryCacheHelper
				.getFolderViewCollectionNode(collectionId);
		if (folderViewCollectionNode != null) {
			folderViewCollectionNode.setAlreadyRead(alreadyRead);
		}
		writeLock.unlock();
	}

	/**
	 * Finds the comic after the given one in its collection. The path gives the collection id, and
	 * that collection's comics are sorted by the Comic ordering. The entry whose formatted path
	 * equals the given one, with or without a trailing separator, yields the id of the following
	 * entry. Example: with sorted A, B, C, the path of B returns C's id, and the path of C returns
	 * -1.
	 */
	public long getNextComic(String comicPath, String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formattedPath = formatPath(comicPath);
		final String sql = "SELECT C.COLLECTION_ID FROM comic C, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \"" + formattedPath
				+ "\" AND L.PROVIDER LIKE \"" + providerType + "\"";
		Cursor cursor = database.rawQuery(sql, null);
		long result = -1;
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			safeClose(cursor);
			final String sql2 = "SELECT C.COLLECTION_ID FROM comic C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \""
					+ formattedPath + File.separator + "\""
					+ " AND L.PROVIDER LIKE \"" + providerType + "\"";
			cursor = database.rawQuery(sql2, null);
		}
		long collectionId = -1;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor))
					collectionId = cursor.getLong(0);
			}
			safeClose(cursor);
		}
		if (collectionId != -1) {
			final List<Comic> list = listOfComic(collectionId);
			Collections.sort(list);
			// The bound size - 1 guarantees list.get(i + 1) exists; the last comic is never
			// matched.
			for (int i = 0, size_1 = list.size(); i < size_1 - 1; i++) {
				Comic comic = list.get(i);
				if (comic != null) {
					final String cPath = formatPath(comic.getPath());
					// Stored paths are formatted before the comparison, so both sides use the same
					// tokens.
					if (formattedPath.equals(cPath)
							|| (formattedPath + File.separator).equals(cPath)) {
						comic = list.get(i + 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Id-based variant: returns -1 for an unknown comic or for the last one in the sorted
	 * collection. Takes no lock itself; findComic and listOfComic each lock separately.
	 */
	public long getNextComic(long comicId) {
		long result = -1;
		final Comic comic = findComic(comicId);
		if (comic != null) {
			final long collectionId = comic.getCollectionId();
			if (collectionId != -1) {
				final List<Comic> list = listOfComic(collectionId);
				Collections.sort(list);
				for (int i = 0, size = list.size(); i < size - 1; i++) {
					final Comic c = list.get(i);
					if (c != null && c.getComicId() == comicId) {
						final Comic nc = list.get(i + 1);
						if (nc != null)
							return nc.getComicId();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of getNextComic(String, String). The loop starts at 1 so that list.get(i - 1) exists,
	 * and the first comic in sorted order yields -1.
	 */
	public long getPreviousComic(String comicPath, String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formattedPath = formatPath(comicPath);
		final String sql = "SELECT C.COLLECTION_ID FROM comic C, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \"" + formattedPath
				+ "\" AND L.PROVIDER LIKE \"" + providerType + "\"";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			safeClose(cursor);
			final String sql2 = "SELECT C.COLLECTION_ID FROM comic C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \""
					+ formattedPath + File.separator + "\""
					+ " AND L.PROVIDER LIKE \"" + providerType + "\"";
			cursor = database.rawQuery(sql2, null);
		}
		long collectionId = -1;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor))
					collectionId = cursor.getLong(0);
			}
			safeClose(cursor);
		}
		long result = -1;
		if (collectionId != -1) {
			final List<Comic> list = listOfComic(collectionId);
			Collections.sort(list);
			for (int i = 1, size = list.size(); i < size; i++) {
				Comic comic = list.get(i);
				if (comic != null) {
					final String cPath = formatPath(comic.getPath());
					if (formattedPath.equals(cPath)
							|| (formattedPath + File.separator).equals(cPath)) {
						comic = list.get(i - 1);
						if (comic != null) {
							result = comic.getComicId();
							break;
						}
					}
				}
			}
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Id-based previous lookup: returns -1 for an unknown comic or for the first one in the sorted
	 * collection.
	 */
	public long getPreviousComic(long comicId) {
		final Comic comic = findComic(comicId);
		long result = -1;
		if (comic != null) {
			final long collectionId = comic.getCollectionId();
			if (collectionId != -1) {
				final List<Comic> list = listOfComic(collectionId);
				Collections.sort(list);
				for (int i = 1, size = list.size(); i < size; i++) {
					final Comic cc = list.get(i);
					if (cc != null && cc.getComicId() == comicId) {
						final Comic c = list.get(i - 1);
						if (c != null)
							return c.getComicId();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Library id of the first comic matching the path and provider, with the trailing-separator
	 * retry; -1 when none matches.
	 */
	public long getLibraryIdFromComicPath(String comicPath, String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formattedPath = formatPath(comicPath);
		final String sql = "SELECT C.LIBRARY_ID FROM comic C, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \"" + formattedPath
				+ "\" AND L.PROVIDER LIKE \"" + providerType + "\"";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formattedPath != null
				&& !formattedPath.endsWith(File.separator)) {
			safeClose(cursor);
			final String sql2 = "SELECT C.LIBRARY_ID FROM comic C, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND C.PATH LIKE \""
					+ formattedPath + File.separator + "\""
					+ " AND L.PROVIDER LIKE \"" + providerType + "\"";
			cursor = database.rawQuery(sql2, null);
		}
		long result = -1;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor))
					result = cursor.getLong(0);
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Whole collection row of the first comic matching the path and provider, with the
	 * trailing-separator retry; null when none matches.
	 */
	public Collection getCollectionFromComicPath(String comicPath,
			String providerType) {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final String formatedPath = formatPath(comicPath);
		final String sql = "SELECT D.* FROM comic C, collection D, library L"
				+ " WHERE C.LIBRARY_ID =  L._id AND C.COLLECTION_ID =  D._id"
				+ " AND C.PATH LIKE \"" + formatedPath
				+ "\" AND L.PROVIDER LIKE \"" + providerType + "\"";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null && getSafeCursorCount(cursor) == 0
				&& formatedPath != null
				&& !formatedPath.endsWith(File.separator)) {
			safeClose(cursor);
			final String sql2 = "SELECT D.* FROM comic C, collection D, library L"
					+ " WHERE C.LIBRARY_ID =  L._id AND C.COLLECTION_ID =  D._id"
					+ " AND C.PATH LIKE \""
					+ formatedPath + File.separator + "\""
					+ " AND L.PROVIDER LIKE \"" + providerType + "\"";
			cursor = database.rawQuery(sql2, null);
		}
		Collection result = null;
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				if (safeMoveToNext(cursor)) {
					result = Collection.fromCursor(cursor);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Every library with all columns, the same rows as listOfLibrary(false).
	 */
	public List<Library> listOfLibrary() {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Library> result = new ArrayList<Library>();
		final Cursor cursor = database.query("library",
				Library.ALL_COLUMNS, null, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Library library = Library.fromCursor(cursor);
					result.add(library);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Counts library rows by cursor size; 0 when the count fails.
	 */
	public int getLibraryCount() {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query("library",
				new String[] { "_id" }, null,
				null, null, null, null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Every collection row with all columns, with no library join.
	 */
	public List<Collection> listOfCollection() {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Collection> result = new ArrayList<Collection>();
		final Cursor cursor = database.query(
				"collection", Collection.ALL_COLUMNS,
				null, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Collection collection = Collection.fromCursor(cursor);
					result.add(collection);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Counts collection rows by cursor size; 0 when the count fails.
	 */
	public int getCollectionCount() {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final Cursor cursor = database.query(
				"collection",
				new String[] { "_id" }, null,
				null, null, null, null);
		final int result;
		if (cursor != null) {
			result = getSafeCursorCount(cursor);
			safeClose(cursor);
		} else {
			result = 0;
		}
		readLock.unlock();
		return result;
	}

	/**
	 * Every comic row with all columns.
	 */
	public List<Comic> listOfComic() {
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		open();
		final List<Comic> result = new ArrayList<Comic>();
		final Cursor cursor = database.query("comic",
				Comic.ALL_COLUMNS, null, null, null, null, null);
		if (cursor != null) {
			final int size = getSafeCursorCount(cursor);
			if (size > 0) {
				while (safeMoveToNext(cursor)) {
					final Comic comic = Comic.fromCursor(cursor);
					result.add(comic);
				}
			}
			safeClose(cursor);
		}
		readLock.unlock();
		return result;
	}

	/**
	 * A cursor failure is logged and counted as 0 instead of propagating, so callers treat the
	 * result as empty.
	 */
	private static int getSafeCursorCount(Cursor cursor) {
		int result = 0;
		try {
			result = cursor.getCount();
		} catch (Throwable t) {
			LOG.error("Unable to get Cursor count.", t);
		}
		return result;
	}

	/**
	 * Logs the failure and returns false, which ends the callers' read loops as if the rows had
	 * run out.
	 */
	private static boolean safeMoveToNext(Cursor cursor) {
		boolean result = false;
		try {
			result = cursor.moveToNext();
		} catch (Throwable t) {
			LOG.error("Unable to go to Cursor next.", t);
		}
		return result;
	}

	/**
	 * Close errors are logged and swallowed, so the caller still reaches its unlock.
	 */
	private static void safeClose(Cursor cursor) {
		try {
			cursor.close();
		} catch (Throwable t) {
			LOG.error("Unable to close cursor.", t);
		}
	}

	/**
	 * Holds one mapping in both directions. format replaces the character pattern with the token.
	 * unformat compiles the token as a pattern and replaces it with the original regex text.
	 */
	private static class ReplacePattern {
		Pattern patternFormat;
		Pattern patternUnformat;
		String regexp;
		String replaceText;

		private ReplacePattern(String regex, String replace) {
			patternFormat = Pattern.compile(regex);
			patternUnformat = Pattern.compile(replace);
			regexp = regex;
			replaceText = replace;
		}

		private synchronized String format(String fromString) {
			return patternFormat.matcher(fromString).replaceAll(replaceText);
		}

		private synchronized String unformat(String fromString) {
			return patternUnformat.matcher(fromString).replaceAll(regexp);
		}

	}

	public static String formatPath(String string) {
		if (string != null) {
			for (ReplacePattern replacePattern : PATH_MAPPING) {
				string = replacePattern.format(string);
			}
		}
		return string;
	}

	public static String unformatPath(String string) {
		if (string != null) {
			for (ReplacePattern replacePattern : PATH_MAPPING) {
				string = replacePattern.unformat(string);
			}
		}
		return string;
	}

	/**
	 * Returns the field without calling open() or taking the lock. It is null before the first
	 * locked call and refers to a closed database after close().
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}
}
