package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * Entity used to store a recent collection
 * 
 */
public final class Recent implements BaseColumns, Comparable<Recent> {

	private static final Logger LOG = LoggerBuilder.getLogger(Recent.class.getName());

	// ===========================================================
	// Constants
	// ===========================================================
	public static final String[] ONLY_ID_COLUMN = { BaseColumns._ID };

	static final String TABLE_NAME = "recent";

	static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";

	static final String COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";

	static final String COLUMN_COMIC_ID_NAME = "COMIC_ID";

	static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";

	static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";

	static final String COLUMN_COLLECTION_ID_TYPE = "INTEGER";

	static final String COLUMN_COMIC_ID_TYPE = "INTEGER";

	static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";

	public static final String[] ALL_COLUMNS = { _ID, COLUMN_LIBRARY_ID_NAME, COLUMN_COLLECTION_ID_NAME, COLUMN_COMIC_ID_NAME, COLUMN_CREATION_DATE_NAME };

	/**
	 * Must stay below ALL_COLUMNS, because static fields initialise in source order and
	 * ALL_COLUMNS would otherwise still be null here. The result is
	 * "R._id,R.LIBRARY_ID,R.COLLECTION_ID,R.COMIC_ID,R.CREATION_DATE".
	 */
	public static final String ALL_COLUMNS_STRING = computeAllColumns("R.");

	/**
	 * These positions must match the order of ALL_COLUMNS. fromCursor reads by position, so the
	 * cursor has to be queried with exactly that column order.
	 */
	static final int COLUMN_ID_INDEX = 0;

	static final int COLUMN_LIBRARY_ID_INDEX = 1;

	static final int COLUMN_COLLECTION_ID_INDEX = 2;

	static final int COLUMN_COMIC_ID_INDEX = 3;

	static final int COLUMN_CREATION_DATE_INDEX = 4;

	/**
	 * Joins every column with the given alias prefix and a comma between them, with no trailing
	 * comma.
	 */
	private static String computeAllColumns(final String tableAlias) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, t = ALL_COLUMNS.length; i < t; i++) {
			if (i != 0) {
				result.append(",");
			}
			result.append(tableAlias).append(ALL_COLUMNS[i]);
		}
		return result.toString();
	}

	// ===========================================================
	// Fields
	// ===========================================================

	/** Unique identifier. */
	private final long libraryId;

	/** Unique identifier. */
	private final long collectionId;

	/** Unique identifier. */
	private final long comicId;

	/** Unique identifier. */
	private long recentId;

	/** Creation date. */
	private final Date creationDate;

	// ===========================================================
	// Constructorss
	// ===========================================================
	/**
	 * Constructor for DB query.
	 * 
	 * @param theRecentId
	 *            The unique identifier of the recent entry.
	 * @param theLibraryId
	 *            The unique identifier of the library.
	 * @param theCollectionId
	 *            The unique identifier of the collection.
	 * @param theComicId
	 *            The unique identifier of the comic.
	 * @param theCreationDate
	 *            The creation date of the recent entry.
	 */
	public Recent(final long theRecentId, final long theLibraryId, final long theCollectionId, final long theComicId, final long theCreationDate) {
		recentId = theRecentId;
		libraryId = theLibraryId;
		collectionId = theCollectionId;
		comicId = theComicId;
		// A creation date of 0 is read as "now", so a stored 0 comes back as the load time rather
		// than the epoch. creationDate is therefore never null.
		creationDate = theCreationDate == 0 ? new Date() : new Date(theCreationDate);
	}

	/**
	 * Constructor used for insertion into database.
	 * 
	 * @param theLibraryId
	 *            The unique identifier of the library.
	 * @param theCollectionId
	 *            The unique identifier of the collection.
	 * @param theComicId
	 *            The unique identifier of the comic.
	 */
	public Recent(final long theLibraryId, final long theCollectionId, final long theComicId) {
		// -1 marks an entry not yet inserted. The real id comes later through setRecentId, and the
		// creation date is stamped with the current time.
		this(-1, theLibraryId, theCollectionId, theComicId, 0);
	}

	// ===========================================================
	// Methods
	// ===========================================================
	static Recent fromCursor(final Cursor cursor) {
		// Expects a cursor positioned on a row whose columns follow ALL_COLUMNS order.
		return new Recent(cursor.getLong(COLUMN_ID_INDEX), cursor.getLong(COLUMN_LIBRARY_ID_INDEX), cursor.getLong(COLUMN_COLLECTION_ID_INDEX), cursor.getLong(COLUMN_COMIC_ID_INDEX),
				cursor.getLong(COLUMN_CREATION_DATE_INDEX));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		// Equality looks only at recentId and comicId. Library, collection and date are ignored,
		// so two unsaved entries (-1) for the same comic are equal.
		boolean result = this == obj;
		if (!result && obj != null && obj instanceof Recent) {
			Recent other = (Recent) obj;
			result = other.getRecentId() == this.getRecentId() && other.getComicId() == this.getComicId();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Built from the same two fields as equals to stay consistent with it. For example,
		// recentId 2 and comicId 3 give (2*21+3)*21 = 945, truncated to int.
		long result = this.getRecentId();
		result *= 21;
		result += this.getComicId();
		result *= 21;
		return (int) result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Recent [recentId=" + this.recentId + ", libraryId=" + this.libraryId + ", collectionId=" + this.collectionId + ", comicId=" + this.comicId + ", creationDate=" + this.creationDate
				+ "]";
	}

	/**
	 * Construct the content value to use for insertion.
	 * 
	 * @return the content value to use for insertion.
	 */
	/*package*/ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_LIBRARY_ID_NAME, this.libraryId);
		values.put(COLUMN_COLLECTION_ID_NAME, this.collectionId);
		values.put(COLUMN_COMIC_ID_NAME, this.comicId);
		// Stored as epoch milliseconds in the INTEGER column.
		values.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());
		return values;
	}

	/**
	 * Construct the content value to use for update.
	 * 
	 * @return the content value to use for update.
	 */
	/*package*/ContentValues toUpdateValues() {
		final ContentValues values = new ContentValues();
		// An update only refreshes the creation date; the ids of the entry are left unchanged.
		values.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());
		return values;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Recent another) {
		int result;
		// Sorts by ascending creation date. A null argument or a null date on either side puts
		// that entry after the other; two null dates are equal.
		if (another == null || another.getCreationDate() == null) {
			result = (another != null && this.getCreationDate() == null) ? 0 : -1;
		} else if (this.getCreationDate() != null) {
			result = this.getCreationDate().compareTo(another.getCreationDate());
		} else {
			result = 1;
		}
		return result;
	}

	// ===========================================================
	// Accessors
	// ===========================================================

	/**
	 * @return the recentId
	 */
	public long getRecentId() {
		return recentId;
	}

	/**
	 * Set the id.
	 *
	 * @param recentId The id to set.
	 */
	/*package*/void setRecentId(final long recentId) {
		this.recentId = recentId;
	}

	/**
	 * Return the collectionId.
	 * 
	 * @return the collectionId
	 */
	public long getCollectionId() {
		return collectionId;
	}

	/**
	 * Return the comicId.
	 * 
	 * @return the comicId
	 */
	public long getComicId() {
		return comicId;
	}

	/**
	 * Return the creationDate.
	 * 
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

}
