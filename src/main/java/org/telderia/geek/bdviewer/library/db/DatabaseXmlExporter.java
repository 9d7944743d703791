/*
 * Writes the library database to a zip file with one entry, "dump", which holds an XML tree of
 * libraries, collections, comics and bookmarks. exportData uses the export mode to pick which data
 * to export and writes a root element that carries the comic count. It then walks each library
 * down through its collections, comics and bookmarks with the overloaded exportXml methods,
 * writing each start tag before the element's children and its end tag after them. In each nested
 * method the same mode decides whether cover bytes are looked up. Listeners first hear the total
 * count, then one event per element once its subtree is written, and finally success or failure.
 */
package org.telderia.geek.bdviewer.library.db;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.telderia.geek.bdviewer.core.xml.XmlExporter;
import org.telderia.geek.bdviewer.core.xml.XmlExporterListener;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;

/**
 * The attribute helpers appendXml and formatBase64 are inherited from XmlExporter.
 */
public final class DatabaseXmlExporter extends XmlExporter {
	/**
	 * Callbacks run on the thread that calls exportData; onComicExported fires once per comic
	 * written, so together with onUpdateTotalComicCount it gives a progress fraction.
	 */
	public static interface DatabaseXmlExporterListener extends XmlExporterListener {
		public void onUpdateTotalComicCount(int comicCount);
		public void onComicExported(Comic comic);
		public void onCollectionExported(Collection collection);
		public void onLibraryExported(Library library);
		public void onBookmarkExported(Bookmark bookmark);
	}

	private final LibraryExportMode exportMode;
	private final File output;
	private final LibraryDBHelper helper = LibraryDBHelper.getInstance();
	/**
	 * Synchronized so listeners can be added or removed from another thread during an export; each
	 * fire method iterates over a copy of this list.
	 */
	private final List<DatabaseXmlExporterListener> listeners = Collections.synchronizedList(new ArrayList<DatabaseXmlExporterListener>());
	
	public DatabaseXmlExporter(LibraryExportMode exportMode, File output) {
		super();
		this.exportMode = exportMode;
		this.output = output;
	}
	
	public void addListener(DatabaseXmlExporterListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Takes the base listener type; removal matches by equals, so a listener that was never added
	 * is simply not found.
	 */
	public void removeListener(XmlExporterListener listener) {
		this.listeners.remove(listener);
	}
	
	private void fireExportFinished(File file) {
		// The snapshot lets a listener remove itself inside its callback without disturbing this
		// loop, and the same pattern repeats in every fire method.
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(XmlExporterListener listener : list) {
			listener.onExportFinished(file);
		}
	}
	
	private void fireExportFailed(Throwable t) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(XmlExporterListener listener : list) {
			listener.onExportFailed(t);
		}
	}
	
	private void fireBookmarkExported(Bookmark bookmark) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(DatabaseXmlExporterListener listener : list) {
			listener.onBookmarkExported(bookmark);
		}
	}
	
	private void fireComicExported(Comic comic) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(DatabaseXmlExporterListener listener : list) {
			listener.onComicExported(comic);
		}
	}
	
	private void fireCollectionExported(Collection collection) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(DatabaseXmlExporterListener listener : list) {
			listener.onCollectionExported(collection);
		}
	}
	
	private void fireLibraryExported(Library library) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(DatabaseXmlExporterListener listener : list) {
			listener.onLibraryExported(library);
		}
	}
	
	private void fireUpdateTotalComicCount(int comicCount) {
		List<DatabaseXmlExporterListener> list = new ArrayList<DatabaseXmlExporterListener>(this.listeners);
		for(DatabaseXmlExporterListener listener : list) {
			listener.onUpdateTotalComicCount(comicCount);
		}
	}
	
	@Override
	public void exportData() {
		FileOutputStream fileoutput = null;
		try {
			int comicCount = 0;
			fileoutput = new FileOutputStream(output);
			BufferedOutputStream bufferedoutput = new BufferedOutputStream(fileoutput);
			ZipOutputStream zipoutput = new ZipOutputStream(bufferedoutput);
			// The WITH and WITHOUT COVER variants of a mode count the same comics, because the
			// suffix matters only for cover lookups further down; the ACTIVE variants pass true,
			// and any other mode leaves the count at zero.
			switch(exportMode) {
				case ALL_WITH_COVER:
				case ALL_WITHOUT_COVER:
					comicCount = this.helper.getComicCount(false);
					break;
				case ACTIVE_WITH_COVER:
				case ACTIVE_WITHOUT_COVER:
					comicCount = this.helper.getComicCount(true);
					break;
				case LOCAL_WITH_COVER:
				case LOCAL_WITHOUT_COVER:
					comicCount = this.helper.getLocalComicCount(false);
					break;
				case LOCAL_ACTIVE_WITH_COVER:
				case LOCAL_ACTIVE_WITHOUT_COVER:
					comicCount = this.helper.getLocalComicCount(true);
					break;
				case NETWORK_WITH_COVER:
				case NETWORK_WITHOUT_COVER:
					comicCount = this.helper.getNetworkComicCount(false);
					break;
				case NETWORK_ACTIVE_WITH_COVER:
				case NETWORK_ACTIVE_WITHOUT_COVER:
					comicCount = this.helper.getNetworkComicCount(true);
					break;
				default:
					// nop
					break;
			}
			this.fireUpdateTotalComicCount(comicCount);
			// All the XML goes into this single entry, and the importer reads it as the first
			// entry of the archive.
			ZipEntry entry = new ZipEntry("dump");
			zipoutput.putNextEntry(entry);
			StringBuilder buff = new StringBuilder();
			buff.append("\t<libraries ");
			// The root carries the comic count so a reader can size its progress before it meets
			// any library.
			appendXml(buff, "comicCount", comicCount);
			buff.append(">\n");
			// getBytes() with no argument encodes with the platform default charset, and every
			// write in this class does the same.
			zipoutput.write(buff.toString().getBytes());
			List<Library> libraries = null;
			// Mirrors the count switch above, with the cover suffix again ignored when choosing
			// which libraries to export.
			switch(exportMode) {
				case ALL_WITH_COVER:
				case ALL_WITHOUT_COVER:
					libraries = this.helper.listOfLibrary();
					break;
				case ACTIVE_WITH_COVER:
				case ACTIVE_WITHOUT_COVER:
					libraries = this.helper.listOfLibrary(true);
					break;
				case LOCAL_WITH_COVER:
				case LOCAL_WITHOUT_COVER:
					libraries = this.helper.listOfLocalLibrary(false);
					break;
				case LOCAL_ACTIVE_WITH_COVER:
				case LOCAL_ACTIVE_WITHOUT_COVER:
					libraries = this.helper.listOfLocalLibrary(true);
					break;
				case NETWORK_WITH_COVER:
				case NETWORK_WITHOUT_COVER:
					libraries = this.helper.listOfNetworkLibrary(false);
					break;
				case NETWORK_ACTIVE_WITH_COVER:
				case NETWORK_ACTIVE_WITHOUT_COVER:
					libraries = this.helper.listOfNetworkLibrary(true);
					break;
				default:
					// nop
					break;
			}
			for(Library library : libraries) {
				exportXml(zipoutput, library, exportMode);
			}
			zipoutput.write(("</libraries>\n").getBytes());
			// Closing the zip stream finishes the archive and also closes the buffered and file
			// streams beneath it.
			zipoutput.close();
			// Cleared so that a failure raised after this point, such as from a listener, does not
			// close the stream again or delete the completed file.
			fileoutput = null;
			this.fireExportFinished(output);
		} catch(Throwable t) {
			// A non-null stream here means the archive was never finished, so the raw file stream
			// is closed and the partial file is deleted before the failure is reported.
			if(fileoutput != null) {
				try {
					fileoutput.close();
				} catch(IOException e) {
					// nop
				}
				output.delete();
			}
			this.fireExportFailed(t);
		}
	}
	
	/**
	 * Writes the library start tag, then every collection the helper lists for this library, then
	 * the end tag; provider_extra goes through formatBase64 before it becomes an attribute.
	 */
	private void exportXml(ZipOutputStream zipoutput, Library library, LibraryExportMode exportMode) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append("\t<library ");
		appendXml(buff, "name", library.getName());
		appendXml(buff, "path", library.getPath());
		appendXml(buff, "provider", library.getProviderType());
		appendXml(buff, "provider_extra", formatBase64(library.getProviderExtra()));
		appendXml(buff, "pretty_path", library.getPrettyPath());
		appendXml(buff, "active", library.isActive());
		appendXml(buff, "creation_date", library.getCreationDate());
		appendXml(buff, "refresh_date", library.getRefreshDate());
		buff.append(">\n");
		zipoutput.write(buff.toString().getBytes());
		List<Collection> colls = this.helper.listOfCollection(library);
		for(Collection collection : colls) {
			this.exportXml(zipoutput, collection, exportMode);
		}
		zipoutput.write(("\t</library>\n").getBytes());
		
		// Fired only after the whole subtree is written, so listeners get events children first:
		// bookmarks, then their comic, then the collection, then the library.
		this.fireLibraryExported(library);
	}

	private void exportXml(ZipOutputStream zipoutput, Collection collection, LibraryExportMode exportMode) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append("\t\t<collection ");
		appendXml(buff, "name", collection.getName());
		appendXml(buff, "path", collection.getPath());
		appendXml(buff, "creation_date", collection.getCreationDate());
		appendXml(buff, "refresh_date", collection.getRefreshDate());
		// In cover modes each of the collection's ids is tried in order and the first non-null
		// cover is kept; for example, with ids [5, 9] where 5 has no cover, the cover of 9 is
		// stored. In other modes, or when no id yields a cover, null is passed to appendXml.
		byte[] cover = null;
		switch(exportMode) {
			case ALL_WITH_COVER:
			case ACTIVE_WITH_COVER:
			case LOCAL_WITH_COVER:
			case LOCAL_ACTIVE_WITH_COVER:
			case NETWORK_WITH_COVER:
			case NETWORK_ACTIVE_WITH_COVER:
				if(collection.getCollectionIds() != null) {
					for(Long id : collection.getCollectionIds()) {
						cover = this.helper.findCollectionCoverData(id);
						if(cover != null) {
							break;
						}
					}
				}
				break;
			default:
				// nothing
				break;
		}
		appendXml(buff, "cover", cover);
		buff.append(">\n");
		zipoutput.write(buff.toString().getBytes());
		
		// Comics are written inside the collection element, before its end tag.
		List<Comic> comics = this.helper.listOfComic(collection);
		for(Comic comic : comics) {
			this.exportXml(zipoutput, comic, exportMode);
		}
		
		zipoutput.write(("\t\t</collection>\n").getBytes());
		
		this.fireCollectionExported(collection);
	}

	private void exportXml(ZipOutputStream zipoutput, Comic comic, LibraryExportMode exportMode) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append("\t\t\t<comic ");
		appendXml(buff, "name", comic.getName());
		appendXml(buff, "path", comic.getPath());
		appendXml(buff, "first_page", comic.getFirstPage());
		appendXml(buff, "page_count", comic.getPageCount());
		appendXml(buff, "current_page", comic.getCurrentPage());
		appendXml(buff, "creation_date", comic.getCreationDate());
		appendXml(buff, "refresh_date", comic.getRefreshDate());
		appendXml(buff, "last_read_date", comic.getLastReadDate());
		appendXml(buff, "current_page_index", comic.getCurrentPageIndex());
		appendXml(buff, "already_read", comic.isAlreadyRead());
		byte[] cover = null;
		switch(exportMode) {
			case ALL_WITH_COVER:
			case ACTIVE_WITH_COVER:
			case LOCAL_WITH_COVER:
			case LOCAL_ACTIVE_WITH_COVER:
			case NETWORK_WITH_COVER:
			case NETWORK_ACTIVE_WITH_COVER:
				// The cover is fetched by comic id, and only in the six cover modes.
				cover = this.helper.findComicCoverData(comic.getComicId());
				break;
			default:
				// nothing
				break;
		}
		appendXml(buff, "cover", cover);
		buff.append(">\n");
		zipoutput.write(buff.toString().getBytes());

		// Bookmarks are listed by comic id and nested inside the comic element.
		List<Bookmark> bookmarks = this.helper.listOfBookmark(comic.getComicId());
		for(Bookmark bookmark : bookmarks) {
			this.exportXml(zipoutput, bookmark, exportMode);
		}
		
		zipoutput.write(("\t\t\t</comic>\n").getBytes());
		
		this.fireComicExported(comic);
	}

	private void exportXml(ZipOutputStream zipoutput, Bookmark bookmark, LibraryExportMode exportMode) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append("\t\t\t<bookmark ");
		appendXml(buff, "name", bookmark.getName());
		appendXml(buff, "current_page", bookmark.getCurrentPage());
		appendXml(buff, "creation_date", bookmark.getCreationDate());
		byte[] cover = null;
		switch(exportMode) {
			case ALL_WITH_COVER:
			case ACTIVE_WITH_COVER:
			case LOCAL_WITH_COVER:
			case LOCAL_ACTIVE_WITH_COVER:
			case NETWORK_WITH_COVER:
			case NETWORK_ACTIVE_WITH_COVER:
				cover = this.helper.findBookmarkCoverData(bookmark.getBookmarkId());
				break;
			default:
				// nothing
				break;
		}
		appendXml(buff, "cover", cover);
		// Self-closing, because a bookmark has no child elements.
		buff.append("/>\n");
		zipoutput.write(buff.toString().getBytes());
		
		this.fireBookmarkExported(bookmark);
	}
}
