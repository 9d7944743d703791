/*
 * Models one bookmark row: a saved page of a comic, tied to a library, a collection and a comic,
 * with an optional name and cover image. Package code builds instances from a query cursor with
 * fromCursor and turns them back into ContentValues, either for inserts with toContentValues or
 * for updates with toUpdateValues. The cover is kept apart from the other columns: it is left out
 * of ALL_COLUMNS, so a bookmark read through fromCursor has no cover until setCoverBytes is
 * called. Equality and hashing use the bookmark id, comic id, name and current page, and sorting
 * goes by name.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * Bookmark are used to store a specific page for a given comic
 */
public final class Bookmark implements BaseColumns, Comparable<Bookmark> {

    private static final Logger LOG = LoggerBuilder.getLogger(Bookmark.class.getName());

    // Table name
    static final String TABLE_NAME = "bookmark";

    // Column names
    static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
    static final String COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";
    static final String COLUMN_COMIC_ID_NAME = "COMIC_ID";
    static final String COLUMN_NAME_NAME = "NAME";
    static final String COLUMN_CURRENT_PAGE_NAME = "CURRENT_PAGE";
    static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    /**
     * The cover is stored in the same row but read through its own projection, ONLY_COVER_COLUMN,
     * and never through ALL_COLUMNS.
     */
    static final String COLUMN_COVER_NAME = "COVER";

    // Column types
    static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
    static final String COLUMN_COLLECTION_ID_TYPE = "INTEGER";
    static final String COLUMN_COMIC_ID_TYPE = "INTEGER";
    static final String COLUMN_NAME_TYPE = "TEXT";
    static final String COLUMN_CURRENT_PAGE_TYPE = "TEXT";
    static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final String COLUMN_COVER_TYPE = "BLOB";

    // Columns index
    static final int COLUMN_ID_INDEX = 0;
    /**
     * Indexes 0 to 6 follow the order of ALL_COLUMNS, so fromCursor reads the right values only
     * from a cursor queried with that projection.
     */
    static final int COLUMN_LIBRARY_ID_INDEX = 1;
    static final int COLUMN_COLLECTION_ID_INDEX = 2;
    static final int COLUMN_COMIC_ID_INDEX = 3;
    static final int COLUMN_NAME_INDEX = 4;
    static final int COLUMN_CURRENT_PAGE_INDEX = 5;
    static final int COLUMN_CREATION_DATE_INDEX = 6;
    /**
     * Zero because it indexes a cursor built from ONLY_COVER_COLUMN, where the cover is the only
     * column.
     */
    static final int COLUMN_COVER_INDEX = 0;

    // All columns name
    public static final String[] ONLY_ID_COLUMN = { Bookmark._ID };
    public static final String[] ONLY_COVER_COLUMN = { COLUMN_COVER_NAME };
    /**
     * COVER is not listed here, so full-row queries leave the blob out.
     */
    public static final String[] ALL_COLUMNS = { Bookmark._ID, COLUMN_LIBRARY_ID_NAME, COLUMN_COLLECTION_ID_NAME,
            COLUMN_COMIC_ID_NAME, COLUMN_NAME_NAME, COLUMN_CURRENT_PAGE_NAME, COLUMN_CREATION_DATE_NAME };

    // All columns joined and prefixed with the table alias
    public static final String ALL_COLUMNS_STRING = computeAllColumns("B.");

    /**
     * Joins ALL_COLUMNS with commas and prefixes each name with the given alias, so "B." gives
     * "B._id,B.LIBRARY_ID,B.COLLECTION_ID,B.COMIC_ID,B.NAME,B.CURRENT_PAGE,B.CREATION_DATE". Java
     * runs static initializers in textual order, so ALL_COLUMNS_STRING must stay declared after
     * ALL_COLUMNS or this loop would see a null array.
     */
    private static String computeAllColumns(String tableName) {
        StringBuffer allColumnBuffer = new StringBuffer();
        for (int i = 0, max = Bookmark.ALL_COLUMNS.length; i < max; ++i) {
            if (i != 0) {
                allColumnBuffer.append(",");
            }
            allColumnBuffer.append(tableName).append(Bookmark.ALL_COLUMNS[i]);
        }
        return allColumnBuffer.toString();
    }

    // Bookmarks id
    private long bookmarkId;
    // Library ID
    private final long libraryId;
    // Collection ID
    private final long collectionId;
    // Comic ID
    private final long comicId;
    // Bookmark name
    private String name;
    // Comic current page
    private final String currentPage;
    // Creation date
    private final Date creationDate;
    // Bookmark cover
    private byte[] coverBytes;

    // Basic Constructor
    public Bookmark(long id, long libraryId, long collectionId, long comicId, String name, String currentPage,
            long creationDate, byte[] coverBytes) {
        super();
        this.bookmarkId = id;
        this.libraryId = libraryId;
        this.collectionId = collectionId;
        this.comicId = comicId;
        this.name = name;
        this.currentPage = currentPage;
        // A creation date of 0 means none was given and the current time is used, so a row stored
        // with 0 is dated at the moment it is read.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
        this.coverBytes = coverBytes;
    }

    // Constructor with no ID
    public Bookmark(long libraryId, long collectionId, long comicId, String name, String currentPage, byte[] coverBytes) {
        // Passes -1 as the id because the bookmark has no row yet, and 0 as the creation date so
        // the main constructor takes the current time.
        this(-1, libraryId, collectionId, comicId, name, currentPage, 0, coverBytes);
    }

    // Create a Bookmark from a cursor
    static Bookmark fromCursor(Cursor cursor) {
        Bookmark result = null;
        // The cursor must already be positioned on a row, since every value is read by the fixed
        // index constants.
        final long colId = cursor.getLong(Bookmark.COLUMN_ID_INDEX);
        final long colLibraryId = cursor.getLong(Bookmark.COLUMN_LIBRARY_ID_INDEX);
        final long colCollectionId = cursor.getLong(Bookmark.COLUMN_COLLECTION_ID_INDEX);
        final long colComicId = cursor.getLong(Bookmark.COLUMN_COMIC_ID_INDEX);
        final String colName = cursor.getString(Bookmark.COLUMN_NAME_INDEX);
        final String colCurrentPage = cursor.getString(Bookmark.COLUMN_CURRENT_PAGE_INDEX);
        final long colCreationDate = cursor.getLong(Bookmark.COLUMN_CREATION_DATE_INDEX);
        // The cover is passed as null because ALL_COLUMNS has no cover column to read it from.
        result = new Bookmark(colId, colLibraryId, colCollectionId, colComicId, colName, colCurrentPage, colCreationDate,
                null);
        return result;
    }

    // Create a content values object from the Bookmark
    ContentValues toContentValues() {
        // The id is not written, but every other column is, including the cover, which may be
        // null.
        final ContentValues initialValues = new ContentValues();
        initialValues.put(Bookmark.COLUMN_LIBRARY_ID_NAME, libraryId);
        initialValues.put(Bookmark.COLUMN_COLLECTION_ID_NAME, collectionId);
        initialValues.put(Bookmark.COLUMN_COMIC_ID_NAME, comicId);
        initialValues.put(Bookmark.COLUMN_NAME_NAME, name);
        initialValues.put(Bookmark.COLUMN_CURRENT_PAGE_NAME, currentPage);
        initialValues.put(Bookmark.COLUMN_CREATION_DATE_NAME, creationDate.getTime());
        initialValues.put(Bookmark.COLUMN_COVER_NAME, coverBytes);
        return initialValues;
    }

    // Create content values for update
    ContentValues toUpdateValues() {
        // Only the name and the creation date are written, so an update never changes the ids, the
        // current page or the cover.
        final ContentValues updateValues = new ContentValues();
        updateValues.put(Bookmark.COLUMN_NAME_NAME, name);
        updateValues.put(Bookmark.COLUMN_CREATION_DATE_NAME, creationDate.getTime());
        return updateValues;
    }

    // Standard toString implementation
    @Override
    public String toString() {
        return "Bookmark [bookmarkId=" + bookmarkId + ", libraryId=" + libraryId + ", collectionId=" + collectionId
                + ", comicId=" + comicId + ", name=" + name + ", currentPage=" + currentPage + ", creationDate="
                + creationDate + "]";
    }

    // Hashcode implementation
    @Override
    public int hashCode() {
        // Use the fields compared in equals
        final int prime = 21;
        // Accumulates in a long and truncates to int only at the end. Example: id 1, comic 2, null
        // name and page gives 1, then 21+2=23, then 483, then 10143.
        long result = 0;
        result = (prime * result) + bookmarkId;
        result = (prime * result) + comicId;
        result = (prime * result) + (name != null ? name.hashCode() : 0);
        result = (prime * result) + (currentPage != null ? currentPage.hashCode() : 0);
        return (int) result;
    }

    // Equals implementation
    @Override
    public boolean equals(Object obj) {
        // Best case
        if (this == obj) {
            return true;
        }
        // Test null value
        if (obj == null) {
            return false;
        }
        // Test type
        if (obj instanceof Bookmark) {
            // Cast
            final org.telderia.geek.bdviewer.library.db.Bookmark other = (org.telderia.geek.bdviewer.library.db.Bookmark) obj;
            // Compare id
            if (other.bookmarkId != bookmarkId) {
                return false;
            }
            // Compare comic
            if (other.comicId != comicId) {
                return false;
            }
            // Compare name
            if (!CoreHelper.compare(other.name, name)) {
                return false;
            }
            // Compare Current page
            if (!CoreHelper.compare(other.currentPage, currentPage)) {
                return false;
            }
            // Library and collection ids are not compared, so two bookmarks with the same id,
            // comic, name and page are equal even when those ids differ; hashCode uses the same
            // four fields.
            return true;
        } else {
            return false;
        }
    }

    public long getBookmarkId() {
        return bookmarkId;
    }

    public long getComicId() {
        return comicId;
    }

    public byte[] getCover() {
        return coverBytes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private: it replaces the -1 set by the constructor without ID, while code outside
     * the package can only read the id.
     */
    void setBookmarkId(long id) {
        this.bookmarkId = id;
    }

    public void setCoverBytes(byte[] coverBytes) {
        this.coverBytes = coverBytes;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Sort by name
    @Override
    public int compareTo(Bookmark bookmark) {
        // Compares names ignoring case, and a named bookmark sorts before an unnamed one. A null
        // argument, or an argument without a name, yields -1; two unnamed bookmarks yield 0.
        int result = -1;
        if (bookmark != null && bookmark.getName() != null) {
            if (this.getName() != null) {
                // Both names are lowercased first, so "Zeta" against "alpha" compares "zeta" with
                // "alpha" and returns a positive value, putting alpha first.
                result = this.getName().toLowerCase().compareTo(bookmark.getName().toLowerCase());
            } else {
                result = +1;
            }
        } else if (bookmark != null && this.getName() == null) {
            result = 0;
        }
        return result;
    }
}
