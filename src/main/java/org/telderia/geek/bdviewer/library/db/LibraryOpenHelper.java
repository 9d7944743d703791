/*
 * Creates and migrates the SQLite database that holds libraries, collections, comics, bookmarks
 * and recent entries. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is below DATABASE_VERSION. onUpgrade runs, in order, every step whose threshold is above
 * the old version, so a version 1 file passes through all six steps. getWritableDatabase first
 * tries the standard helper. If that throws SQLiteException, it opens the file in the app's
 * databases folder itself and repeats the version check in a transaction. As a last resort it
 * returns super.getReadableDatabase().
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class LibraryOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CCV_Library.db";
	/**
	 * Raising this needs a matching oldVersion step in onUpgrade and the same change in the create
	 * statements, because a new install runs only onCreate.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String LIBRARY_TABLE_NAME = "library";
	private static final String LIBRARY_TABLE_CREATE =
				"CREATE TABLE " + LIBRARY_TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"PROVIDER TEXT, " +
				"PROVIDER_EXTRA TEXT, " +
				"NAME TEXT, " +
				"PATH TEXT NOT NULL, " +
				"PRETTY_PATH TEXT NOT NULL, " +
				"ACTIVE INTEGER, " +
				"CREATION_DATE INTEGER, " +
				"REFRESH_DATE INTEGER" +
				");";

	private static final String COLLECTION_TABLE_NAME = "collection";
	private static final String COLLECTION_TABLE_CREATE =
				"CREATE TABLE " + COLLECTION_TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"LIBRARY_ID INTEGER, " +
				"NAME TEXT, " +
				"PATH TEXT NOT NULL, " +
				"CREATION_DATE INTEGER, " +
				"REFRESH_DATE INTEGER, " +
				"COVER BLOB" +
				");";
	private static final String COLLECTION_TABLE_INDEX_ON_LIBRARY =
			"CREATE INDEX collection_index_library_id ON " + COLLECTION_TABLE_NAME + "(LIBRARY_ID);";

	private static final String COMIC_TABLE_NAME = "comic";
	private static final String COMIC_TABLE_CREATE =
				"CREATE TABLE " + COMIC_TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"LIBRARY_ID INTEGER, " +
				"COLLECTION_ID INTEGER, " +
				"NAME TEXT, " +
				"PATH TEXT NOT NULL, " +
				"FIRST_PAGE TEXT, " +
				"PAGE_COUNT INTEGER, " +
				"CURRENT_PAGE TEXT, " +
				"CREATION_DATE INTEGER, " +
				"REFRESH_DATE INTEGER, " +
				"COVER BLOB, " +
				"LAST_READ_DATE INTEGER, " +
				"CURRENT_PAGE_INDEX INTEGER, " +
				"ALREADY_READ INTEGER" +
				");";
	private static final String COMIC_TABLE_INDEX_ON_LIBRARY =
			"CREATE INDEX comic_index_library_id ON " + COMIC_TABLE_NAME + "(LIBRARY_ID);";
	private static final String COMIC_TABLE_INDEX_ON_COLLECTION =
			"CREATE INDEX comic_index_collection_id ON " + COMIC_TABLE_NAME + "(COLLECTION_ID);";

	private static final String BOOKMARK_TABLE_NAME = "bookmark";
	private static final String BOOKMARK_TABLE_CREATE =
				"CREATE TABLE " + BOOKMARK_TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"LIBRARY_ID INTEGER, " +
				"COLLECTION_ID INTEGER, " +
				"COMIC_ID INTEGER, " +
				"NAME TEXT, " +
				"CURRENT_PAGE TEXT, " +
				"CREATION_DATE INTEGER, " +
				"COVER BLOB" +
				");";
	private static final String BOOKMARK_TABLE_INDEX_ON_LIBRARY =
			"CREATE INDEX bookmark_index_library_id ON " + BOOKMARK_TABLE_NAME + "(LIBRARY_ID);";
	private static final String BOOKMARK_TABLE_INDEX_ON_COLLECTION =
			"CREATE INDEX bookmark_index_collection_id ON " + BOOKMARK_TABLE_NAME + "(COLLECTION_ID);";
	private static final String BOOKMARK_TABLE_INDEX_ON_COMIC =
			"CREATE INDEX bookmark_index_comic_id ON " + BOOKMARK_TABLE_NAME + "(COMIC_ID);";

	private static final String RECENT_TABLE_NAME = "recent";
	private static final String RECENT_TABLE_CREATE =
				"CREATE TABLE " + RECENT_TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"LIBRARY_ID INTEGER, " +
				"COLLECTION_ID INTEGER, " +
				"COMIC_ID INTEGER, " +
				"CREATION_DATE INTEGER" +
				");";
	private static final Logger LOG = LoggerBuilder.getLogger(LibraryOpenHelper.class.getName());
	private final Context context;
	
	public LibraryOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Tables come before indexes because each index names its table. The create statements
		// already hold every column added by upgrade steps, so a fresh database needs no upgrade.
		db.execSQL(LIBRARY_TABLE_CREATE);
		db.execSQL(COLLECTION_TABLE_CREATE);
		db.execSQL(COMIC_TABLE_CREATE);
		db.execSQL(BOOKMARK_TABLE_CREATE);
		db.execSQL(RECENT_TABLE_CREATE);
		db.execSQL(COLLECTION_TABLE_INDEX_ON_LIBRARY);
		db.execSQL(COMIC_TABLE_INDEX_ON_LIBRARY);
		db.execSQL(COMIC_TABLE_INDEX_ON_COLLECTION);
		db.execSQL(BOOKMARK_TABLE_INDEX_ON_LIBRARY);
		db.execSQL(BOOKMARK_TABLE_INDEX_ON_COLLECTION);
		db.execSQL(BOOKMARK_TABLE_INDEX_ON_COMIC);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
		// Steps are cumulative rather than exclusive: an old version of 4 runs the steps for 5, 6
		// and 7 in that order.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN CURRENT_PAGE_INDEX INTEGER");
			db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN LAST_READ_DATE INTEGER");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE " + COMIC_TABLE_NAME + " ADD COLUMN ALREADY_READ INTEGER");
			// Marks comics whose saved page index has reached the page count as read; rows where
			// either value is NULL fail the comparison and keep ALREADY_READ NULL.
			db.execSQL("UPDATE " + COMIC_TABLE_NAME + " SET ALREADY_READ = 1 WHERE CURRENT_PAGE_INDEX >= PAGE_COUNT");
		}
		if (oldVersion < 4) {
			// The bookmark table gets no indexes here; step 6 adds them for every upgraded
			// database.
			db.execSQL(BOOKMARK_TABLE_CREATE);
		}
		if (oldVersion < 5) {
			db.execSQL(RECENT_TABLE_CREATE);
		}
		if (oldVersion < 6) {
			db.execSQL(COLLECTION_TABLE_INDEX_ON_LIBRARY);
			db.execSQL(COMIC_TABLE_INDEX_ON_LIBRARY);
			db.execSQL(COMIC_TABLE_INDEX_ON_COLLECTION);
			db.execSQL(BOOKMARK_TABLE_INDEX_ON_LIBRARY);
			db.execSQL(BOOKMARK_TABLE_INDEX_ON_COLLECTION);
			db.execSQL(BOOKMARK_TABLE_INDEX_ON_COMIC);
		}
		// Collections gain the COVER column that onCreate already includes for new installs.
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE " + COLLECTION_TABLE_NAME + " ADD COLUMN COVER BLOB");
		}
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (SQLiteException e) {
			try {
				// Open the database file directly inside the app's databases folder
				LOG.warn("Unable to find database. Will use alternate method.", e);
				// Locks the helper so two threads cannot open and migrate the file at the same
				// time.
				synchronized (this) {
					// Derives the databases folder from the files folder by text replacement; for
					// example, /data/data/pkg/files becomes /data/data/pkg/databases.
					String dbPath = context.getFilesDir().getAbsolutePath().replace("files", "databases");
					File dbFolder = new File(dbPath);
					// The result is ignored; if the folder still does not exist, openDatabase
					// throws SQLiteException and the catch below takes over.
					dbFolder.mkdirs();
					db = SQLiteDatabase.openDatabase(dbPath + File.separator + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
					// Follows the helper's own order: configure first, then check the version,
					// then onOpen.
					onConfigure(db);
					// A new file reports version 0, which selects onCreate below.
					final int version = db.getVersion();
					if (version != DATABASE_VERSION) {
						// Schema changes and setVersion share one transaction, so a failing step
						// rolls back and leaves the old version number in place.
						db.beginTransaction();
						try {
							if (version == 0) {
								onCreate(db);
							} else {
								if (version > DATABASE_VERSION) {
									// This class does not override onDowngrade, and the base
									// method throws SQLiteException, so a file from a newer
									// version ends in the fallback below.
									onDowngrade(db, version, DATABASE_VERSION);
								} else {
									onUpgrade(db, version, DATABASE_VERSION);
								}
							}
							db.setVersion(DATABASE_VERSION);
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
					onOpen(db);
				}
			} catch (SQLiteException e1) {
				LOG.error("Unable to open database in write mode. Fallback to read-only mode.", e1);
				// Closes a handle that was opened before the failure, so it is not left open
				// during the fallback.
				if (db != null) {
					db.close();
				}
				// An exception from this call is not caught here and reaches the caller.
				return super.getReadableDatabase();
			}
		}
		return db;
	}

}
