/*
 * Maps one row of the library table to an object and back. fromCursor reads a row by fixed column
 * positions that follow the order of ALL_COLUMNS, so a query must project ALL_COLUMNS in that
 * order. toContentValues writes every column except _id for an insert, while toUpdateValues writes
 * only the fields an update may change. Paths pass through LibraryDBHelper.formatPath on write and
 * unformatPath on read. A creation or refresh date of zero is replaced by the current time, and an
 * object built with the short constructor has id -1 until setLibraryId stores a row id.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.provider.Provider.Type;

public final class Library implements BaseColumns {

	final static String TABLE_NAME = "library";
	
	/**
	 * Each *_INDEX constant is the position of its column in ALL_COLUMNS, from _ID at 0 to
	 * REFRESH_DATE at 8; reordering ALL_COLUMNS without changing these indexes makes fromCursor
	 * read the wrong columns.
	 */
	static final int COLUMN_ID_INDEX = 0;
	
	static final String COLUMN_PROVIDER_TYPE_NAME = "PROVIDER";
	static final String COLUMN_PROVIDER_TYPE_TYPE = "TEXT";
	static final int COLUMN_PROVIDER_TYPE_INDEX = 1;
	
	static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
	static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
	static final int COLUMN_CREATION_DATE_INDEX = 7;
	
	static final String COLUMN_NAME_NAME = "NAME";
	static final String COLUMN_NAME_TYPE = "TEXT";
	static final int COLUMN_NAME_INDEX = 3;

	static final String COLUMN_PATH_NAME = "PATH";
	static final String COLUMN_PATH_TYPE = "TEXT";
	static final int COLUMN_PATH_INDEX = 4;

	static final String COLUMN_PRETTY_PATH_NAME = "PRETTY_PATH";
	static final String COLUMN_PRETTY_PATH_TYPE = "TEXT";
	static final int COLUMN_PRETTY_PATH_INDEX = 5;

	static final String COLUMN_PROVIDER_EXTRA_NAME = "PROVIDER_EXTRA";
	static final String COLUMN_PROVIDER_EXTRA_TYPE = "TEXT";
	static final int COLUMN_PROVIDER_EXTRA_INDEX = 2;

	static final String COLUMN_ACTIVE_NAME = "ACTIVE";
	static final String COLUMN_ACTIVE_TYPE = "INTEGER";
	static final int COLUMN_ACTIVE_INDEX = 6;
	
	static final String COLUMN_REFRESH_DATE_NAME = "REFRESH_DATE";
	static final String COLUMN_REFRESH_DATE_TYPE = "INTEGER";
	static final int COLUMN_REFRESH_DATE_INDEX = 8;
	
	/**
	 * Full list of columns for library table.
	 */
	public static final String[] ALL_COLUMNS = {_ID, COLUMN_PROVIDER_TYPE_NAME
		, COLUMN_PROVIDER_EXTRA_NAME, COLUMN_NAME_NAME, COLUMN_PATH_NAME
		, COLUMN_PRETTY_PATH_NAME, COLUMN_ACTIVE_NAME
		, COLUMN_CREATION_DATE_NAME, COLUMN_REFRESH_DATE_NAME};
	
	private final Type providerType;
	private final String name;
	private final String providerExtra;
	private final Date creationDate;
	private final String path;
	private final String prettyPath;
	/**
	 * Only active, refreshDate and id can change after construction, and toUpdateValues writes
	 * active and refreshDate back.
	 */
	private boolean active;
	private Date refreshDate;
	private long id;
	
	public Library(final Type providerType, final String providerExtra, final String name
			, final String path, final String prettyPath, final boolean active) {
		// Passes id -1 and zero for both dates, so a new library gets the current time as both its
		// creation and refresh date.
		this(-1, providerType, providerExtra, name, path, prettyPath, active, 0, 0);
	}
	
	public Library(final long id, final Type providerType, final String providerExtra, final String name
			, final String path, final String prettyPath, final boolean active
			, final long creationDate, final long refreshDate) {
		this.id = id;
		this.providerType = providerType;
		this.providerExtra = providerExtra;
		this.name = name;
		this.path = path;
		this.prettyPath = prettyPath;
		this.active = active;
		final long sdate;
		// Zero means no stored date. For example, 0 becomes the current time, while 1000 becomes
		// new Date(1000).
		if (creationDate == 0) {
			sdate = new Date().getTime();
		} else {
			sdate = creationDate;
		}
		this.creationDate = new Date(sdate);
		// Goes through setRefreshDate so the refresh date follows the same zero-means-now rule.
		setRefreshDate(refreshDate);
	}

	/**
	 * Builds "<provider type name> : <pretty path>"; a null provider type is written as the
	 * DEFAULT name, so the text never contains "null" for the type.
	 */
	public String getDescriptionInfo() {
		StringBuilder sb = new StringBuilder();
		if (providerType == null) {
			sb.append(Type.DEFAULT.name());
		} else {
			sb.append(providerType.name());
		}
		sb.append(" : ").append(prettyPath);
		return sb.toString();
	}

	/**
	 * Build a library from cursor.
	 * @param cursor a cursor to parse.
	 * @return a library built from cursor.
	 */
	static Library fromCursor(final Cursor cursor) {
		final long id = cursor.getLong(COLUMN_ID_INDEX);
		final Type providerType;
		{
			final String providerTypeStr = cursor.getString(COLUMN_PROVIDER_TYPE_INDEX);
			Type ptype;
			try {
				// Enum.valueOf throws on a null or unknown name, and any such exception falls back
				// to DEFAULT instead of failing the whole read.
				ptype = Type.valueOf(providerTypeStr);
			} catch (Exception e) {
				ptype = Type.DEFAULT;
			}
			providerType = ptype;
		}
		final String providerExtra = cursor.getString(COLUMN_PROVIDER_EXTRA_INDEX);
		final String name = cursor.getString(COLUMN_NAME_INDEX);
		final String path = LibraryDBHelper.unformatPath(cursor.getString(COLUMN_PATH_INDEX));
		final String prettyPath = cursor.getString(COLUMN_PRETTY_PATH_INDEX);
		// Any stored value above zero reads as active; 0 and negative values read as inactive.
		final boolean active = cursor.getInt(COLUMN_ACTIVE_INDEX) > 0;
		final long creationDate = cursor.getLong(COLUMN_CREATION_DATE_INDEX);
		final long refreshDate = cursor.getLong(COLUMN_REFRESH_DATE_INDEX);
		return new Library(id, providerType, providerExtra, name, path, prettyPath, active, creationDate, refreshDate);
	}
	
	/**
	 * Transform this library to a {@link ContentValues}.
	 * @return a {@link ContentValues}.
	 */
	ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		// Requires a non-null providerType, because name() is called on it directly.
		values.put(COLUMN_PROVIDER_TYPE_NAME, providerType.name());
		values.put(COLUMN_PROVIDER_EXTRA_NAME, providerExtra);
		values.put(COLUMN_NAME_NAME, name);
		values.put(COLUMN_PATH_NAME, LibraryDBHelper.formatPath(path));
		values.put(COLUMN_PRETTY_PATH_NAME, prettyPath);
		values.put(COLUMN_ACTIVE_NAME, active);
		values.put(COLUMN_CREATION_DATE_NAME, creationDate.getTime());
		values.put(COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());
		return values;
	}
	/**
	 * Leaves out provider type, path, pretty path and creation date, so an update keeps those
	 * columns as first stored.
	 */
	ContentValues toUpdateValues() {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_PROVIDER_EXTRA_NAME, providerExtra);
		values.put(COLUMN_NAME_NAME, name);
		values.put(COLUMN_ACTIVE_NAME, active);
		values.put(COLUMN_REFRESH_DATE_NAME, refreshDate.getTime());
		return values;
	}
	/**
	 * Zero stamps the current time, so setRefreshDate(0) marks the library as refreshed now.
	 */
	public void setRefreshDate(long refreshDate) {
		final long sdate;
		if (refreshDate == 0) {
			sdate = new Date().getTime();
		} else {
			sdate = refreshDate;
		}
		this.refreshDate = new Date(sdate);
	}
	
	@Override
	public int hashCode() {
		// Folds id, active and five reference fields with factor 21 in long arithmetic, then keeps
		// the low 32 bits; the dates are left out, as in equals, so equal objects hash alike. For
		// id 1 and active true the first two steps give 1*21+1 = 22.
		long result = id;
		result = result * 21 + (active ? 1 : 0);
		result = result * 21 + (providerType == null ? 0 : providerType.hashCode());
		result = result * 21 + (prettyPath == null ? 0 : prettyPath.hashCode());
		result = result * 21 + (providerExtra == null ? 0 : providerExtra.hashCode());
		result = result * 21 + (name == null ? 0 : name.hashCode());
		result = result * 21 + (path == null ? 0 : path.hashCode());
		return (int) result;
	}
	
	@Override
	public boolean equals(final Object other) {
		// Two libraries are equal when id, active, provider type (compared by identity, as enum
		// constants) and the four strings match; the dates are ignored.
		if (this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else if (other instanceof Library) {
			final Library o = (Library) other;
			if (o.id != id) return false;
			if (o.active != active) return false;
			if (o.providerType != providerType) return false;
			if (!CoreHelper.compare(o.prettyPath, prettyPath)) return false;
			if (!CoreHelper.compare(o.providerExtra, providerExtra)) return false;
			if (!CoreHelper.compare(o.name, name)) return false;
			if (!CoreHelper.compare(o.path, path)) return false;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Library [id=");
		builder.append(id);
		builder.append(", providerType=");
		builder.append(providerType);
		builder.append(", providerExtra=");
		builder.append(providerExtra);
		builder.append(", name=");
		builder.append(name);
		builder.append(", path=");
		builder.append(path);
		builder.append(", prettyPath=");
		builder.append(prettyPath);
		builder.append(", active=");
		builder.append(active);
		builder.append(", creationDate=");
		builder.append(creationDate);
		builder.append(", refreshDate=");
		builder.append(refreshDate);
		builder.append("]");
		return builder.toString();
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getPrettyPath() {
		return prettyPath;
	}
	
	public String getProviderExtra() {
		return providerExtra;
	}
	
	public Type getProviderType() {
		return providerType;
	}
	
	public Date getRefreshDate() {
		return refreshDate;
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Package-private, so only code in this package can assign the row id.
	 */
	void setLibraryId(long id) {
		this.id = id;
	}
	
	/**
	 * Active is part of equals and hashCode, so changing it while the object sits in a hash-based
	 * set or map leaves it under its old hash.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
