/*
 * Models a comic collection row of a library, with a name, a path, creation and refresh dates and
 * an optional cover. One instance can stand for several collection rows at once: it holds a list
 * of collection ids, and isGroupedCollection is true when that list has more than one entry.
 * fromCursor and the two ContentValues builders convert between rows and objects, passing the path
 * through LibraryDBHelper.unformatPath when reading and formatPath when writing. The cover takes
 * no part in these conversions; it is set with setCoverBytes or read from a cover file on demand.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Represent the collection data
 */
public final class Collection implements BaseColumns {

    // Table name
    static final String TABLE_NAME = "collection";

    // Columns names
    static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
    static final String COLUMN_NAME_NAME = "NAME";
    static final String COLUMN_PATH_NAME = "PATH";
    static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
    static final String COLUMN_REFRESH_DATE_NAME = "REFRESH_DATE";
    static final String COLUMN_COVER_NAME = "COVER";

    // Columns types
    static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
    static final String COLUMN_NAME_TYPE = "TEXT";
    static final String COLUMN_PATH_TYPE = "TEXT";
    static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
    static final String COLUMN_REFRESH_DATE_TYPE = "INTEGER";
    static final String COLUMN_COVER_TYPE = "BLOB";

    // Column index
    static final int COLUMN_ID_INDEX = 0;
    /**
     * Indexes follow the order of ALL_COLUMNS, so fromCursor works only on cursors queried with
     * that projection.
     */
    static final int COLUMN_LIBRARY_ID_INDEX = 1;
    static final int COLUMN_NAME_INDEX = 2;
    static final int COLUMN_PATH_INDEX = 3;
    static final int COLUMN_CREATION_DATE_INDEX = 4;
    static final int COLUMN_REFRESH_DATE_INDEX = 5;
    /**
     * Zero because it indexes a cursor built from ONLY_COVER_COLUMN, where the cover is the only
     * column.
     */
    static final int COLUMN_COVER_INDEX = 0;

    // All columns names
    public static final String[] ONLY_COVER_COLUMN = { Collection.COLUMN_COVER_NAME };
    /**
     * COVER is left out, so full-row queries do not load the blob.
     */
    public static final String[] ALL_COLUMNS = { Collection._ID, Collection.COLUMN_LIBRARY_ID_NAME,
            Collection.COLUMN_NAME_NAME, Collection.COLUMN_PATH_NAME, Collection.COLUMN_CREATION_DATE_NAME,
            Collection.COLUMN_REFRESH_DATE_NAME };

    // Collection IDs (several for a grouped collection)
    private List<Long> collectionIds;
    // Library ID
    private final long libraryId;
    // Collection cover
    private byte[] coverBytes;
    // Collection name
    private final String name;
    // collection path
    private final String path;
    // The creation date
    private final Date creationDate;
    // The refresh date
    private Date refreshDate;

    // Basic Constructor
    public Collection(List<Long> collectionIds, long libraryId, String name, String path, long creationDate,
            long refreshDate) {
        super();
        // The list is stored as given; hashCode and equals call methods on it, so it must not be
        // null when those run.
        this.collectionIds = collectionIds;
        this.libraryId = libraryId;
        this.name = name;
        this.path = path;
        // A date of 0 for either field means the current time is used.
        this.creationDate = creationDate == 0 ? new Date() : new Date(creationDate);
        this.refreshDate = refreshDate == 0 ? new Date() : new Date(refreshDate);
    }

    // Constructor with a single collection ID
    public Collection(long collectionId, long libraryId, String name, String path, long creationDate, long refreshDate) {
        // singletonList gives an unmodifiable list holding one id, so ids are changed by replacing
        // the whole list through setCollectionIds rather than by adding to it.
        this(Collections.singletonList(collectionId), libraryId, name, path, creationDate, refreshDate);
    }

    // Constructor without ID
    public Collection(long libraryId, String name, String path, long creationDate, long refreshDate) {
        // Uses -1 as the id, so the list is [-1] and the collection is not grouped.
        this(-1, libraryId, name, path, creationDate, refreshDate);
    }

    public boolean isGroupedCollection() {
        // Example: ids [4, 7] give true, while [4] or a null list give false.
        return (collectionIds != null) && (collectionIds.size() > 1);
    }

    // Create a Collection from a cursor
    static Collection fromCursor(Cursor cursor) {
        Collection result = null;
        final long colId = cursor.getLong(Collection.COLUMN_ID_INDEX);
        final long colLibraryId = cursor.getLong(Collection.COLUMN_LIBRARY_ID_INDEX);
        final String colName = cursor.getString(Collection.COLUMN_NAME_INDEX);
        // Apply the unformatted path
        final String tmpPath = cursor.getString(Collection.COLUMN_PATH_INDEX);
        // The stored path is passed through unformatPath here, paired with formatPath, which
        // toContentValues and toUpdateValues apply when writing.
        final String colPath = LibraryDBHelper.unformatPath(tmpPath);
        final long colCreationDate = cursor.getLong(Collection.COLUMN_CREATION_DATE_INDEX);
        final long colRefreshDate = cursor.getLong(Collection.COLUMN_REFRESH_DATE_INDEX);
        // Built with the single-ID constructor, so a collection read from a row is never grouped
        // until setCollectionIds gives it more ids.
        result = new Collection(colId, colLibraryId, colName, colPath, colCreationDate, colRefreshDate);
        return result;
    }

    // Create Content values object from collection
    ContentValues toContentValues() {
        // Neither the collection ids nor the cover are written; an insert carries only the library
        // id, name, formatted path and both dates.
        final ContentValues initialValues = new ContentValues();
        initialValues.put(Collection.COLUMN_LIBRARY_ID_NAME, libraryId);
        initialValues.put(Collection.COLUMN_NAME_NAME, name);
        // Get the formatted path before setting it
        initialValues.put(Collection.COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
        initialValues.put(Collection.COLUMN_CREATION_DATE_NAME, creationDate.getTime());
        initialValues.put(Collection.COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());
        return initialValues;
    }

    // Create Content values object for update
    ContentValues toUpdateValues() {
        // An update writes the name, formatted path and refresh date, leaving the library id and
        // creation date as stored.
        final ContentValues updateValues = new ContentValues();
        updateValues.put(Collection.COLUMN_NAME_NAME, name);
        // Get the formatted path before setting it
        updateValues.put(Collection.COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
        updateValues.put(Collection.COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());
        return updateValues;
    }

    // Set the refresh date
    public void setRefreshDate(long refreshDate) {
        // As in the constructor, 0 means the current time.
        this.refreshDate = refreshDate == 0 ? new Date() : new Date(refreshDate);
    }

    public byte[] getCoverFromCoverFile(Provider provider, Context context, ProviderEntry providerEntry,
            LibraryProgressItem libraryProgressItem) {
        byte[] result;
        // A cover already held wins; only when it is null is CoverHelper asked to read the cover
        // file, and that result is not kept in coverBytes, so each such call reads it again.
        if (coverBytes == null) {
            result = CoverHelper.getCoverFromCoverFile(provider, context, providerEntry, libraryProgressItem);
        } else {
            result = coverBytes;
        }
        return result;
    }

    // Hashcode implementation
    @Override
    public int hashCode() {
        // Use the fields compared in equals
        final int prime = 21;
        long result = 0;
        // List hashing depends on element order, matching equals; a null collectionIds throws a
        // NullPointerException here.
        result = (prime * result) + collectionIds.hashCode();
        result = (prime * result) + libraryId;
        result = (prime * result) + (name != null ? name.hashCode() : 0);
        result = (prime * result) + (path != null ? path.hashCode() : 0);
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
        if (obj instanceof Collection) {
            // Cast
            final org.telderia.geek.bdviewer.library.db.Collection other = (org.telderia.geek.bdviewer.library.db.Collection) obj;
            // Compare collection id
            if (!other.collectionIds.equals(collectionIds)) {
                return false;
            }
            // Compare library
            if (other.libraryId != libraryId) {
                return false;
            }
            // Compare name
            if (!CoreHelper.compare(other.name, name)) {
                return false;
            }
            // Compare path
            if (!CoreHelper.compare(other.path, path)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    // Standard toString implementation
    @Override
    public String toString() {
        return "Collection [collectionIds=" + collectionIds + ", libraryId=" + libraryId + ", name=" + name + ", path="
                + path + ", creationDate=" + creationDate + ", refreshDate=" + refreshDate + "]";
    }

    public List<Long> getCollectionIds() {
        return collectionIds;
    }

    // Only the stored cover is returned
    public byte[] getCover(Provider provider, Context context, File tempDir, CoverGeneration coverGeneration,
            LibraryProgressItem libraryProgressItem) {
        // None of the parameters are used; the result is only the bytes set by setCoverBytes, null
        // until then.
        return coverBytes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public long getLibraryId() {
        return libraryId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Date getRefreshDate() {
        return refreshDate;
    }

    /**
     * Package-private, so only code in this package can swap in a new id list, for example to hold
     * several ids.
     */
    void setCollectionIds(List<Long> collectionIds) {
        this.collectionIds = collectionIds;
    }

    public void setCoverBytes(byte[] coverBytes) {
        this.coverBytes = coverBytes;
    }
}
