/*
 * Reads a zip archive in the format DatabaseXmlExporter writes and inserts its libraries,
 * collections, comics and bookmarks through LibraryDBHelper. importData streams the first zip
 * entry through an XML pull parser and handles each start tag in document order, keeping the last
 * library, collection and comic read as the parent for the tags that follow. Comics and bookmarks
 * are skipped unless they are newer than lastRefreshDate or their parent was newly inserted, a
 * flag that UpdateState carries down. Listeners hear the total comic count, one event per element
 * (null for a skipped comic or bookmark), then success or failure.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.telderia.geek.bdviewer.core.xml.XmlImporter;
import org.telderia.geek.bdviewer.core.xml.XmlImporterListener;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.provider.Provider;
import org.xmlpull.v1.XmlPullParser;

public final class DatabaseXmlImporter extends XmlImporter {
	public static interface DatabaseXmlImporterListener extends XmlImporterListener {
		public void onUpdateTotalComicCount(int comicCount);
		public void onComicImported(Comic comic);
		public void onCollectionImported(Collection collection);
		public void onLibraryImported(Library library);
		public void onBookmarkImported(Bookmark bookmark);
	}

	/**
	 * Pairs an entity with the flag its insert call returned, so children of a newly inserted
	 * parent are imported whatever their dates.
	 */
	public final static class UpdateState<T> {
		private final boolean isNew;
		private final T data;
		
		public UpdateState(T data, boolean isNew) {
			super();
			this.data = data;
			this.isNew = isNew;
		}
		
		public T getData() {
			return data;
		}
		
		public boolean isNew() {
			return isNew;
		}
	}

	private final File source;
	/**
	 * Threshold compared with the dump's creation and refresh dates to decide which comics and
	 * bookmarks are imported.
	 */
	private final long lastRefreshDate;
	private final LibraryDBHelper helper = LibraryDBHelper.getInstance();
	private final List<DatabaseXmlImporterListener> listeners = Collections.synchronizedList(new ArrayList<DatabaseXmlImporterListener>());
	private final Context context;
	
	public DatabaseXmlImporter(Context context, File source, long lastRefreshDate) {
		super();
		this.context = context;
		this.source = source;
		this.lastRefreshDate = lastRefreshDate;
	}

	public void addListener(DatabaseXmlImporterListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(XmlImporterListener listener) {
		this.listeners.remove(listener);
	}
	
	private void fireImportFinished(File file) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(XmlImporterListener listener : list) {
			listener.onImportFinished(file);
		}
	}
	
	private void fireImportFailed(Throwable t) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(XmlImporterListener listener : list) {
			listener.onImportFailed(t);
		}
	}
	
	private void fireBookmarkImported(Bookmark bookmark) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(DatabaseXmlImporterListener listener : list) {
			listener.onBookmarkImported(bookmark);
		}
	}
	
	private void fireComicImported(Comic comic) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(DatabaseXmlImporterListener listener : list) {
			listener.onComicImported(comic);
		}
	}
	
	private void fireCollectionImported(Collection collection) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(DatabaseXmlImporterListener listener : list) {
			listener.onCollectionImported(collection);
		}
	}
	
	private void fireLibraryImported(Library library) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(DatabaseXmlImporterListener listener : list) {
			listener.onLibraryImported(library);
		}
	}
	
	private void fireUpdateTotalComicCount(int comicCount) {
		List<DatabaseXmlImporterListener> list = new ArrayList<DatabaseXmlImporterListener>(this.listeners);
		for(DatabaseXmlImporterListener listener : list) {
			listener.onUpdateTotalComicCount(comicCount);
		}
	}
	
	@Override
	public void importData() {
		ZipInputStream zipinput = null;
		try {
			if(this.source.exists()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				zipinput = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
				// Only the first entry is read, since the exporter writes all of its XML there.
				zipinput.getNextEntry();
				// A null encoding makes the parser detect the encoding from the stream itself.
				parser.setInput(zipinput, null);
				
				parser.nextTag();
				// Throws if the first tag is not the root, and the catch below reports that as an
				// import failure.
				parser.require(XmlPullParser.START_TAG, null, "libraries");
				int comicCount = this.extractInt(parser, "comicCount");
				this.fireUpdateTotalComicCount(comicCount);
				
				// These hold the latest parent of each kind; because the loop reacts only to start
				// tags, nesting is inferred from order, so a bookmark attaches to the last comic
				// seen before it.
				Library library = null;
				Collection collection = null;
				Comic comic = null;
				boolean isNewColl = false;
				boolean isNewComic = false;
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("library".equals(tag)) {
							library = this.readLibrary(parser);
						} else if ("collection".equals(tag)) {
							UpdateState<Collection> collectionUpState = this.readCollection(library, parser);
							collection = collectionUpState.getData();
							isNewColl = collectionUpState.isNew();
						} else if ("comic".equals(tag)) {
							UpdateState<Comic> comicUpState = this.readComic(library, collection, isNewColl, parser);
							comic = comicUpState.getData();
							isNewComic = comicUpState.isNew();
						} else if ("bookmark".equals(tag)) {
							this.readBookmark(library, collection, comic, isNewComic, parser);
						}
					}
				}
				
				this.fireImportFinished(this.source);
			} else {
				// A missing source is reported through the failure callback without any exception
				// being thrown.
				this.fireImportFailed(new Throwable("Unable to import database because dump file does not exist: " + this.source.getPath()));
			}
		} catch(Throwable t) {
			this.fireImportFailed(t);
		} finally {
			// Closing the zip stream also closes the buffered and file streams beneath it, whether
			// the import succeeded or failed.
			if(zipinput != null) {
				try {
					zipinput.close();
				} catch(IOException e) {
					// Nothing more can be done with a stream that fails to close.
				}
			}
		}
	}
	
	private void readBookmark(Library library, Collection collection, Comic comic, boolean isNewComic, XmlPullParser parser) {
		// creation_date is read before the test because it helps decide whether the rest of the
		// element is read at all.
		long creationDate = this.extractLong(parser, "creation_date");
		// A bookmark is kept only under a comic imported in this run (comic is null when that
		// comic was skipped), and only if it is newer than lastRefreshDate or its comic is new.
		// For example, with lastRefreshDate 1000, a bookmark dated 1200 is inserted, while one
		// dated 900 is skipped unless isNewComic is true.
		if(comic != null && (this.lastRefreshDate < creationDate || isNewComic)) {
			String name = this.extractString(parser, "name");
			String currentPage = this.extractString(parser, "current_page");
			byte[] cover = this.extractBytes(parser, "cover");

			long comicId = comic.getComicId();
			// The bookmark is tied to the first of the collection's ids.
			Bookmark bookmark = new Bookmark(
				library.getId(),
				collection.getCollectionIds().get(0),
				comicId,
				name,
				currentPage,
				cover
			);
			this.helper.insertBookmark(comicId, bookmark);
			this.fireBookmarkImported(bookmark);
		} else {
			// Null still gives listeners one event per bookmark element.
			this.fireBookmarkImported(null);
		}
	}
	
	private Library readLibrary(XmlPullParser parser) throws Exception {
		String name = this.extractString(parser, "name");
		String path = this.extractString(parser, "path");
		// valueOf throws on a provider name the enum does not know, which fails the whole import.
		Provider.Type providerType = Provider.Type.valueOf(this.extractString(parser, "provider"));
		String providerExtra = unformatBase64(this.extractString(parser, "provider_extra"));
		String prettyPath = this.extractString(parser, "pretty_path");
		boolean active = this.extractBoolean(parser, "active");
		Library library = new Library(providerType, providerExtra, name, path, prettyPath, active);
		// Libraries have no date test and are always passed to insertLibrary.
		this.helper.insertLibrary(library);
		this.fireLibraryImported(library);
		return library;
	}
	
	private UpdateState<Collection> readCollection(Library library, XmlPullParser parser) throws Exception {
		String name = this.extractString(parser, "name");
		String path = this.extractString(parser, "path");
		long creationDate = this.extractLong(parser, "creation_date");
		long refreshDate = this.extractLong(parser, "refresh_date");
		byte[] cover = this.extractBytes(parser, "cover");
		Collection collection = new Collection(library.getId(), name, path, creationDate, refreshDate);
		boolean isNewColl;
		// A non-empty cover from the dump is attached to the collection; otherwise
		// CoverGeneration.NO is passed, and the returned flag says whether the collection was new.
		if(cover != null && cover.length > 0) {
			collection.setCoverBytes(cover);
			isNewColl = this.helper.insertCollection(collection, null, this.context, null, null, null);
		} else {
			isNewColl = this.helper.insertCollection(collection, null, this.context, null, CoverGeneration.NO, null);
		}
		this.fireCollectionImported(collection);
		return new UpdateState<Collection>(collection, isNewColl);
	}
	
	private UpdateState<Comic> readComic(Library library, Collection collection, boolean isNewColl, XmlPullParser parser) throws Exception {
		boolean isNewComic = false;
		Comic comic = null;
		long creationDate = this.extractLong(parser, "creation_date");
		long refreshDate = this.extractLong(parser, "refresh_date");
		// Example: with lastRefreshDate 1000, a comic with refresh 900 and creation 800 in an
		// existing collection fails all three tests, so it is returned as null and its bookmarks
		// are skipped too.
		if(this.lastRefreshDate < refreshDate || this.lastRefreshDate < creationDate || isNewColl) {
			String name = this.extractString(parser, "name");
			String path = this.extractString(parser, "path");
			String firstPage = this.extractString(parser, "first_page");
			int pageCount = this.extractInt(parser, "page_count");
			String currentPage = this.extractString(parser, "current_page");
			int currentPageIdx = this.extractInt(parser, "current_page_index");
			boolean already = this.extractBoolean(parser, "already_read");
			byte[] cover = this.extractBytes(parser, "cover");
			comic = new Comic(
				collection.getCollectionIds().get(0),
				collection.getLibraryId(),
				name,
				path,
				firstPage,
				pageCount,
				creationDate,
				refreshDate
			);
			// The cover is handled as for collections: the dumped bytes are attached if present,
			// otherwise CoverGeneration.NO is passed.
			if(cover != null && cover.length > 0) {
				comic.setCoverBytes(cover);
				isNewComic = this.helper.insertComic(comic, null, this.context, null, null, null);
			} else {
				isNewComic = this.helper.insertComic(comic, null, this.context, null, CoverGeneration.NO, null);
			}
			// The reading state (current page, its index and the read flag) is applied by path
			// after the insert, whether or not the comic was new.
			this.helper.updateComicStat(this.context, path, currentPage, currentPageIdx, already, pageCount);
			this.fireComicImported(comic);
		} else {
			this.fireComicImported(null);
		}
		// For a skipped comic this returns null data with the flag false.
		return new UpdateState<Comic>(comic, isNewComic);
	}
}
