/*
 * Represents one comic row of the comic table and converts it to and from the database. fromCursor
 * builds an instance from a cursor read with ALL_COLUMNS, and toContentValues and toUpdateValues
 * produce the values for an insert and for a refresh update. Covers are kept apart from the row
 * data. getCover and getCoverFromCoverFile return cover bytes already held, or build a small JPEG
 * thumbnail: either from the first page entry, looking inside an archive when needed, or through
 * CoverHelper from a separate cover file. Instances sort by name with a Windows Explorer style
 * comparator, and equality uses ids, page count, first page, name and path.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class Comic implements BaseColumns, Comparable<Comic> {

	private static final Logger LOG = LoggerBuilder.getLogger(Comic.class.getName());

	/**
	 * Initial capacity of the stream that receives the JPEG encoding; a ByteArrayOutputStream
	 * grows past it when a thumbnail is larger.
	 */
	public static final int BITMAP_COMPRESSION_BUFFER_SIZE = 10000;
	public static final int BITMAP_COMPRESSION_QUALITY = 90;
	/**
	 * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used by both cover encodings here
	 * and in CoverHelper.
	 */
	public static final int COVER_COMPRESSION_QUALITY = 25;

	/**
	 * Each *_INDEX gives the position of its column in ALL_COLUMNS, and fromCursor relies on that,
	 * so reordering ALL_COLUMNS means renumbering these. COLUMN_COVER_INDEX is 0 because it refers
	 * to the ONLY_COVER_COLUMN projection instead.
	 */
	static final int COLUMN_ALREADY_READ_INDEX = 12;
	static final String COLUMN_ALREADY_READ_NAME = "ALREADY_READ";
	static final String COLUMN_ALREADY_READ_TYPE = "INTEGER";
	static final int COLUMN_COLLECTION_ID_INDEX = 2;
	static final String COLUMN_COLLECTION_ID_NAME = "COLLECTION_ID";
	static final String COLUMN_COLLECTION_ID_TYPE = "INTEGER";
	static final int COLUMN_COVER_INDEX = 0;
	static final String COLUMN_COVER_NAME = "COVER";
	static final String COLUMN_COVER_TYPE = "BLOB";
	static final int COLUMN_CREATION_DATE_INDEX = 8;
	static final String COLUMN_CREATION_DATE_NAME = "CREATION_DATE";
	static final String COLUMN_CREATION_DATE_TYPE = "INTEGER";
	/**
	 * Beware the similar names: COLUMN_CURRENT_PAGE_INDEX is the position (7) of the CURRENT_PAGE
	 * text column, while COLUMN_CURRENT_PAGE_INDEX_INDEX is the position (11) of the
	 * CURRENT_PAGE_INDEX integer column.
	 */
	static final int COLUMN_CURRENT_PAGE_INDEX = 7;
	static final int COLUMN_CURRENT_PAGE_INDEX_INDEX = 11;
	static final String COLUMN_CURRENT_PAGE_INDEX_NAME = "CURRENT_PAGE_INDEX";
	static final String COLUMN_CURRENT_PAGE_INDEX_TYPE = "INTEGER";
	static final String COLUMN_CURRENT_PAGE_NAME = "CURRENT_PAGE";
	static final String COLUMN_CURRENT_PAGE_TYPE = "TEXT";
	static final int COLUMN_FIRST_PAGE_INDEX = 5;
	static final String COLUMN_FIRST_PAGE_NAME = "FIRST_PAGE";
	static final String COLUMN_FIRST_PAGE_TYPE = "TEXT";
	static final int COLUMN_ID_INDEX = 0;
	static final int COLUMN_LAST_READ_DATE_INDEX = 10;
	static final String COLUMN_LAST_READ_DATE_NAME = "LAST_READ_DATE";
	static final String COLUMN_LAST_READ_DATE_TYPE = "INTEGER";
	static final int COLUMN_LIBRARY_ID_INDEX = 1;
	static final String COLUMN_LIBRARY_ID_NAME = "LIBRARY_ID";
	static final String COLUMN_LIBRARY_ID_TYPE = "INTEGER";
	static final int COLUMN_NAME_INDEX = 3;
	static final String COLUMN_NAME_NAME = "NAME";
	static final String COLUMN_NAME_TYPE = "TEXT";
	static final int COLUMN_PAGE_COUNT_INDEX = 6;
	static final String COLUMN_PAGE_COUNT_NAME = "PAGE_COUNT";
	static final String COLUMN_PAGE_COUNT_TYPE = "INTEGER";
	static final int COLUMN_PATH_INDEX = 4;
	static final String COLUMN_PATH_NAME = "PATH";
	static final String COLUMN_PATH_TYPE = "TEXT";
	static final int COLUMN_REFRESH_DATE_INDEX = 9;
	static final String COLUMN_REFRESH_DATE_NAME = "REFRESH_DATE";
	static final String COLUMN_REFRESH_DATE_TYPE = "INTEGER";

	static final String TABLE_NAME = "comic";

	public static final String[] ONLY_ID_COLUMN = new String[] { _ID };
	public static final String[] ONLY_COVER_COLUMN = new String[] { COLUMN_COVER_NAME };
	public static final String[] ALL_COLUMNS = { _ID, COLUMN_LIBRARY_ID_NAME, COLUMN_COLLECTION_ID_NAME,
					COLUMN_NAME_NAME, COLUMN_PATH_NAME, COLUMN_FIRST_PAGE_NAME, COLUMN_PAGE_COUNT_NAME,
					COLUMN_CURRENT_PAGE_NAME, COLUMN_CREATION_DATE_NAME, COLUMN_REFRESH_DATE_NAME,
					COLUMN_LAST_READ_DATE_NAME, COLUMN_CURRENT_PAGE_INDEX_NAME, COLUMN_ALREADY_READ_NAME };
	/**
	 * Gives "C._id,C.LIBRARY_ID,...,C.ALREADY_READ" for queries where the comic table carries the
	 * alias C. It must stay declared after ALL_COLUMNS, because static fields initialize in order
	 * and computeAllColumns reads that array.
	 */
	public static final String ALL_COLUMNS_STRING = computeAllColumns("C.");

	/**
	 * Puts the given string before each ALL_COLUMNS name and a comma before every name but the
	 * first, so the list has no trailing separator.
	 */
	private static String computeAllColumns(final String suffix) {
		final StringBuffer res = new StringBuffer();
		for (int i = 0, l = ALL_COLUMNS.length; i < l; i++) {
			if (i != 0) {
				res.append(",");
			}
			res.append(suffix).append(ALL_COLUMNS[i]);
		}
		return res.toString();
	}

	/**
	 * Expects a row fetched with the ALL_COLUMNS projection. The stored path goes through
	 * LibraryDBHelper.unformatPath, mirroring formatPath in toContentValues. ALREADY_READ counts
	 * as true for any positive value. Cover bytes are not read here and stay null.
	 */
	static Comic fromCursor(final Cursor cursor) {
		// @formatter:off
		return new Comic(
			cursor.getLong(COLUMN_ID_INDEX),
			cursor.getLong(COLUMN_COLLECTION_ID_INDEX),
			cursor.getLong(COLUMN_LIBRARY_ID_INDEX),
			cursor.getString(COLUMN_NAME_INDEX),
			LibraryDBHelper.unformatPath(cursor.getString(COLUMN_PATH_INDEX)),
			cursor.getString(COLUMN_FIRST_PAGE_INDEX),
			cursor.getInt(COLUMN_CURRENT_PAGE_INDEX_INDEX),
			cursor.getInt(COLUMN_PAGE_COUNT_INDEX),
			cursor.getString(COLUMN_CURRENT_PAGE_INDEX),
			cursor.getLong(COLUMN_CREATION_DATE_INDEX),
			cursor.getLong(COLUMN_REFRESH_DATE_INDEX),
			cursor.getLong(COLUMN_LAST_READ_DATE_INDEX),
			cursor.getInt(COLUMN_ALREADY_READ_INDEX) > 0,
			null);
		// @formatter:on
	}

	/**
	 * Stays -1 for a comic built with the short constructor until setComicId is called.
	 */
	private long comicId;
	private final long collectionId;
	private final long libraryId;
	private String name;
	private final String path;
	private final String firstPage;
	private final int currentPageIndex;
	private final int pageCount;
	private final String currentPage;
	private final Date creationDate;
	private Date refreshDate;
	private final Date lastReadDate;
	private boolean isAlreadyRead;
	/**
	 * Cover JPEG bytes when already known; when set, getCover and getCoverFromCoverFile return
	 * them without decoding anything.
	 */
	private byte[] coverBytes;

	/**
	 * Builds a comic not yet stored: id -1, current page index 1, no current page, no last read
	 * date and not read.
	 */
	public Comic(final long collectionId, final long libraryId, final String name, final String path,
					final String firstPage, final int pageCount, final long creationDate, final long refreshDate) {
		this(-1, collectionId, libraryId, name, path, firstPage, 1, pageCount, null, creationDate, refreshDate, 0,
						false, null);
	}

	// @formatter:off
	public Comic(final long comicId, final long collectionId, final long libraryId, final String name,
					final String path, final String firstPage, final int currentPageIndex, final int pageCount,
					final String currentPage, final long creationDate, final long refreshDate,
					final long lastReadDate, final boolean isAlreadyRead, final byte[] coverBytes) {
	// @formatter:on
		this.comicId = comicId;
		this.collectionId = collectionId;
		this.libraryId = libraryId;
		this.name = name;
		this.path = path;
		this.firstPage = firstPage;
		this.currentPageIndex = currentPageIndex;
		this.pageCount = pageCount;
		this.currentPage = currentPage;
		// A value of 0 means unset. Creation and refresh dates fall back to the time of
		// construction, whereas a last read date of 0 stays null.
		this.creationDate = creationDate == 0L ? new Date() : new Date(creationDate);
		this.refreshDate = refreshDate == 0L ? new Date() : new Date(refreshDate);
		this.lastReadDate = lastReadDate == 0 ? null : new Date(lastReadDate);
		this.isAlreadyRead = isAlreadyRead;
		this.coverBytes = coverBytes;
	}

	/**
	 * Values for an insert. The id is left out, and current page index, last read date, read flag
	 * and cover are not written here.
	 */
	ContentValues toContentValues() {
		final ContentValues res = new ContentValues();
		res.put(COLUMN_COLLECTION_ID_NAME, this.collectionId);
		res.put(COLUMN_LIBRARY_ID_NAME, this.libraryId);
		res.put(COLUMN_NAME_NAME, this.name);
		res.put(COLUMN_PATH_NAME, LibraryDBHelper.formatPath(this.path));
		res.put(COLUMN_FIRST_PAGE_NAME, this.firstPage);
		res.put(COLUMN_PAGE_COUNT_NAME, this.pageCount);
		res.put(COLUMN_CURRENT_PAGE_NAME, this.currentPage);
		res.put(COLUMN_CREATION_DATE_NAME, this.creationDate.getTime());
		res.put(COLUMN_REFRESH_DATE_NAME, this.refreshDate.getTime());
		return res;
	}

	/**
	 * Values for refreshing an existing row. Only name, first page, page count and refresh date
	 * are written, which leaves reading progress and the read flag as stored.
	 */
	ContentValues toUpdateValues() {
		final ContentValues res = new ContentValues();
		res.put(COLUMN_NAME_NAME, this.name);
		res.put(COLUMN_FIRST_PAGE_NAME, this.firstPage);
		res.put(COLUMN_PAGE_COUNT_NAME, this.pageCount);
		res.put(COLUMN_REFRESH_DATE_NAME, this.refreshDate.getTime());
		return res;
	}

	/**
	 * Returns the held cover bytes, or builds a thumbnail from the first page when coverGeneration
	 * is USE_FILE_IF_EXIST, ONLY_FILE_IF_EXIST or GENERATE. For any other mode it returns the held
	 * bytes, which may be null. Built bytes are returned but not stored in coverBytes.
	 */
	public byte[] getCover(Provider provider, final Context context, final File svgLibraryCacheDir,
					final CoverGeneration coverGeneration, LibraryProgressItem item) {
		byte[] result = this.coverBytes;
		if ((result == null) && ((coverGeneration == CoverGeneration.USE_FILE_IF_EXIST)
						|| (coverGeneration == CoverGeneration.ONLY_FILE_IF_EXIST)
						|| (coverGeneration == CoverGeneration.GENERATE))) {
			ProviderEntry file = null;
			ProviderEntry archive = null;
			Bitmap cover = null;
			try {
				// The progress item's bar, if any, is handed to the provider while it fetches the
				// entry.
				View bar = item != null ? item.getBar() : null;
				file = provider.getFile(firstPage, bar);
				if (file != null) {
					boolean isCompressed = CompressedFileManager.isSupported(file);
					// ONLY_FILE_IF_EXIST never opens archives: for a compressed first page no
					// cover is built and the result stays null.
					if ((!isCompressed)
									|| ((isCompressed)
													&& (coverGeneration != CoverGeneration.ONLY_FILE_IF_EXIST))) {
						if (isCompressed) {
							// on recupere le premier fichier de l'archive
							file.getLocalPathForCover(item);
							// The archive is first made available locally through
							// getLocalPathForCover, with progress on the item, before its entries
							// are listed. They are sorted with the Windows Explorer style
							// comparator, and the first one becomes the cover source.
							ProviderEntry[] allFiles = CompressedFileManager.getFiles(file,
											svgLibraryCacheDir.getAbsolutePath());
							if ((allFiles != null) && (allFiles.length > 0)) {
								Arrays.sort(allFiles, WindowsExplorerFilenameComparator.INSTANCE);
								// The archive is kept so the finally block cleans and closes it as
								// well as the inner entry.
								archive = file;
								file = allFiles[0];
							}
						}
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						// The thumbnail is sized from the shorter screen side: on a 720x1280
						// display maxSize is 720, imageHeight 240 and imageWidth 360, a 3:2 ratio.
						int maxSize = Math.min(display.getWidth(), display.getHeight());
						int imageHeight = maxSize / 3;
						int imageWidth = (imageHeight * 3) / 2;

						// Ebook entries supply their own cover bitmap, which is decoded to the
						// thumbnail size and then recycled. Other entries are decoded only when
						// their local path is an image file.
						if (BookFileManager.isSupported(file)) {
							// cas particulier du fichier ebook
							Bitmap cov = BookFileManager.getCover(file);
							if (cov != null) {
								cover = BitmapDecoderHelper.decode(cov, imageHeight, imageWidth, 1,
												FittingType.FIT_TO_SCREEN, BorderCropping.NO, RotateDoublePages.NO,
												ScaleFilter.ANDROID_INTERNAL, null);
								ImageCache.getInstance().recycleBitmap(cov);
							}
						} else {
							// Entries taken from an archive are fetched with null instead of the
							// progress item; plain files report progress on it.
							String localPathForCover = file.getLocalPathForCover(isCompressed ? null : item);
							if (OnlyImageProviderEntryFilter.isImageFile(localPathForCover)) {
								cover = BitmapDecoderHelper.decode(localPathForCover, imageHeight, imageWidth, 1,
												FittingType.FIT_TO_SCREEN, BorderCropping.NO, RotateDoublePages.NO,
												ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, null);
							}
						}
					}
				}
				// The bitmap is encoded as JPEG at COVER_COMPRESSION_QUALITY and recycled through
				// ImageCache once its bytes are taken.
				if (cover != null) {
					// from bitmap to JPEG bytes
					ByteArrayOutputStream stream = new ByteArrayOutputStream(BITMAP_COMPRESSION_BUFFER_SIZE);
					cover.compress(Bitmap.CompressFormat.JPEG, COVER_COMPRESSION_QUALITY, stream);
					result = stream.toByteArray();
					ImageCache.getInstance().recycleBitmap(cover);
				}
			} catch (Throwable t) {
				// Any Throwable is logged and swallowed, so a failing entry yields no new cover
				// instead of an exception.
				LOG.error("Unable to extract cover for comic : " + this.path, t);
			} finally {
				// Both the decoded entry and, when one was opened, the enclosing archive get their
				// local data cleaned and are closed, whether or not decoding succeeded.
				if (file != null) {
					file.cleanLocalData();
					file.close();
				}
				if (archive != null) {
					archive.cleanLocalData();
					archive.close();
				}
			}
		}
		return result;
	}

	/**
	 * Charge la cover depuis un fichier. Si aucune cover existe, alors la fonction retourne null.
	 */
	public byte[] getCoverFromCoverFile(Provider provider, final Context context, ProviderEntry coverProvider,
					LibraryProgressItem libraryProgressItem) {
		// Held cover bytes win. Otherwise CoverHelper decodes the separate cover entry, and as
		// with getCover the new bytes are not stored here.
		byte[] result = this.coverBytes;
		if (result == null) {
			result = CoverHelper.getCoverFromCoverFile(provider, context, coverProvider, libraryProgressItem);
		}
		return result;
	}

	@Override
	public int compareTo(final Comic another) {
		int result;
		// A null other or null other name puts this first. A null name of our own puts this last.
		// Two null names are equal.
		if ((another == null) || (another.getName() == null)) {
			result = ((another != null) && (this.getName() == null)) ? 0 : -1;
		} else if (this.getName() == null) {
			result = 1;
		} else {
			result = WindowsExplorerFilenameComparator.INSTANCE.compare(this.getName(), another.getName());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, multiplying by 21 between each in a long
		// and truncating to int at the end. setName and setComicId change the hash, so a comic
		// should not be mutated while it sits in a hash-based collection.
		long result = this.comicId;
		result *= 21;
		result += this.collectionId;
		result *= 21;
		result += this.libraryId;
		result *= 21;
		result += this.pageCount;
		result *= 21;
		result += (this.firstPage == null ? 0 : this.firstPage.hashCode());
		result *= 21;
		result += (this.name == null ? 0 : this.name.hashCode());
		result *= 21;
		result += (this.path == null ? 0 : this.path.hashCode());
		return (int) result;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (obj instanceof Comic) {
			// Reading progress, dates, the read flag and cover bytes are not compared, so two
			// comics differing only in those are equal.
			final Comic other = (Comic) obj;
			if (other.comicId != this.comicId) {
				result = false;
			} else if (other.collectionId != this.collectionId) {
				result = false;
			} else if (other.libraryId != this.libraryId) {
				result = false;
			} else if (other.pageCount != this.pageCount) {
				result = false;
			} else if (!CoreHelper.compare(other.firstPage, this.firstPage)) {
				result = false;
			} else if (!CoreHelper.compare(other.name, this.name)) {
				result = false;
			} else {
				result = CoreHelper.compare(other.path, this.path);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public String toString() {
		return "Comic [comicId=" + this.comicId + ", collectionId=" + this.collectionId + ", libraryId="
						+ this.libraryId + ", name=" + this.name + ", path=" + this.path + ", firstPage="
						+ this.firstPage + ", currentPageIndex=" + this.currentPageIndex + ", pageCount="
						+ this.pageCount + ", currentPage=" + this.currentPage + ", creationDate=" + this.creationDate
						+ ", refreshDate=" + this.refreshDate + ", lastReadDate=" + this.lastReadDate
						+ ", isAlreadyRead=" + this.isAlreadyRead + "]";
	}

	public long getCollectionId() {
		return this.collectionId;
	}

	public long getComicId() {
		return this.comicId;
	}

	public Date getCreationDate() {
		return this.creationDate;
	}

	public String getCurrentPage() {
		return this.currentPage;
	}

	public int getCurrentPageIndex() {
		return this.currentPageIndex;
	}

	public String getFirstPage() {
		return this.firstPage;
	}

	public Date getLastReadDate() {
		return this.lastReadDate;
	}

	public long getLibraryId() {
		return this.libraryId;
	}

	public String getName() {
		return this.name;
	}

	public int getPageCount() {
		return this.pageCount;
	}

	public String getPath() {
		return this.path;
	}

	public Date getRefreshDate() {
		return this.refreshDate;
	}

	public boolean isAlreadyRead() {
		return this.isAlreadyRead;
	}

	public void setAlreadyRead(final boolean isAlreadyRead) {
		this.isAlreadyRead = isAlreadyRead;
	}

	/**
	 * Package-private, so only code in this package assigns the id.
	 */
	void setComicId(long comicId) {
		this.comicId = comicId;
	}

	public void setCoverBytes(byte[] coverBytes) {
		this.coverBytes = coverBytes;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Reaches the database only through toUpdateValues or toContentValues.
	 */
	public void setRefreshDate(final Date refreshDate) {
		this.refreshDate = refreshDate;
	}
}
