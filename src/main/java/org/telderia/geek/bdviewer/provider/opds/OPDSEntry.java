/*
 * Represents one node of an OPDS catalog as a ProviderEntry: a feed becomes a folder, a book
 * download link becomes a file with a size, and a stream link becomes a folder flagged as a
 * stream. The entry holds only URLs and metadata. Download, local-path and cache-cleanup requests
 * are handed to the owning AbstractOPDSProvider with this entry as the argument. The sort key and
 * id both come from getPath, and the cache module is the parent feed's URL.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

public final class OPDSEntry implements ProviderEntry {

    public static final String SEPARATOR = File.separator;

    private final String url;
    private final String thumbnailUrl;
    private final String title;
    private final boolean folder;
    private final Feed parent;
    private final AbstractOPDSProvider provider;
    private final long size;
    private final long thumbNailSize;
    private final boolean isStream;
    /**
     * Synchronized so listeners can be added or removed from other threads while a download
     * reports progress.
     */
    private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

    public OPDSEntry(AbstractOPDSProvider provider, String url, String thumbnailUrl, String title, Feed parent, boolean isFolder, long size, long thumbNailSize, boolean isStream) {
        super();
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.folder = isFolder;
        this.parent = parent;
        this.provider = provider;
        this.size = size;
        this.thumbNailSize = thumbNailSize;
        this.isStream = isStream;
    }

    public OPDSEntry(AbstractOPDSProvider provider, Feed feed) {
	// A feed with no link yields an entry whose url, and therefore its path and id, is null.
	this(provider, feed.link == null ? null : feed.link.uri, null, feed.title, feed.parent, true, 0, 0, false);
    }

    public OPDSEntry(AbstractOPDSProvider provider, Book book, BookDownloadLink downloadLink, long size, long thumbNailSize) {
	// The file name gets the link's book-type extension through addExtension; the caller supplies
	// the size.
	this(provider, downloadLink.uri, book.thumbnail == null ? null : book.thumbnail.uri, downloadLink.bookType.addExtension(book.title), book.parent, false, size, thumbNailSize, false);
    }

    public OPDSEntry(AbstractOPDSProvider provider, Book book, StreamDownloadLink downloadLink, long thumbNailSize) {
	// Stream links are built as folders with size 0, so isStream() && isFile() is false for
	// entries made here.
	this(provider, downloadLink.uri, book.thumbnail == null ? null : book.thumbnail.uri, book.title, book.parent, true, 0, thumbNailSize, true);
    }

    @Override
    public int compareTo(ProviderEntry another) {
	String path = getPath();
	String otherPath = another.getPath();
	if (path == null || otherPath == null)
	    return path == null ? (otherPath == null ? 0 : -1) : 1;
	return path.compareToIgnoreCase(otherPath);
    }

    @Override
    public String getPath() {
	// A scaled path replaces the raw URL only for an entry made by the full constructor with
	// isFolder false and isStream true.
	if (isStream() && isFile())
	    return StreamDownloadLink.getScaledPath(url);

	return url;
    }

    public String getThumbnailPath() {
	if (thumbnailUrl != null) {
	    return thumbnailUrl;
	} else if (isStream() && isFile()) {
	    String path = getPath();
	    return StreamDownloadLink.getThumbnailPath(path);
	}

	return null;
    }

    @Override
    public String getPrettyPath() {
        return getPath();
    }

    @Override
    public String getId() {
	return getPath();
    }

    @Override
    public String getParent() {
	// When there is no linked parent feed, the entry's own path is used instead, trimmed by
	// getStreamPath when it matches the stream link pattern.
	String result = parent == null || parent.link == null ? null : parent.link.uri;
	if (result == null) {
	    String path = getPath();
	    if (StreamDownloadLink.match(path))
		path = StreamDownloadLink.getStreamPath(path);

	    result = path;
	}

	return result;
    }

    @Override
    public String getLocalPath() {
	return getLocalPath((LibraryProgressItem) null);
    }

    @Override
    public String getLocalPath(ProgressDialog progressDialog) {
	return provider.downloadFile(this, false, progressDialog, null);
    }

    @Override
    public String getLocalPath(LibraryProgressItem libraryProgressItem) {
	return provider.downloadFile(this, false, null, libraryProgressItem);
    }

    @Override
    public String getLocalPathForThumbnail() {
	return getLocalPathForThumbnail(null);
    }

    @Override
    public String getLocalPathForThumbnail(LibraryProgressItem libraryProgressItem) {
	// Thumbnail requests pass true for the thumbnail flag and use the provider overload that takes
	// one more false argument.
	return provider.downloadFile(this, true, null, libraryProgressItem, false);
    }

    @Override
    public String getLocalPathForCover() {
	// Covers have no separate source; the thumbnail download is reused.
	return getLocalPathForThumbnail();
    }

    @Override
    public String getLocalPathForCover(LibraryProgressItem libraryProgressItem) {
        return getLocalPathForThumbnail(libraryProgressItem);
    }

    @Override
    public void close() {
	// Nothing to close
    }

    @Override
    public String getName() {
	return title;
    }

    @Override
    public long getSize() {
	return size;
    }

    public long getThumbnailSize() {
	return thumbNailSize;
    }

    @Override
    public boolean isFile() {
	return !folder;
    }

    @Override
    public boolean isFolder() {
	return folder;
    }

    @Override
    public boolean isLocal() {
	return false;
    }

    @Override
    public void download(String fileName, ProgressDialog progressDialog) {
	provider.downloadFile(fileName, this, false, progressDialog, null, true);
    }

    @Override
    public boolean isStream() {
	return isStream;
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
	downloadListeners.add(listener);
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
	downloadListeners.remove(listener);
    }

    @Override
    public void notifyDownloadProgress(int current, int total) {
	// Iterates a snapshot copy so a listener can remove itself inside updateProgress without
	// disturbing the loop.
	for (DownloadListener l : new ArrayList<DownloadListener>(downloadListeners))
	    l.updateProgress(current, total);
    }

    @Override
    public String getCacheModule() {
	// The cache module and cache id are the parent URL and the title, so two entries of one feed
	// with the same title return equal cache keys.
	return getParent();
    }

    @Override
    public String getCacheId() {
	return getName();
    }

    @Override
    public void cleanLocalData() {
	provider.cleanLocalData(this);
    }

    @Override
    public byte[] getLocalData(LibraryProgressItem libraryProgressItem) {
	return provider.downloadData(this, false, libraryProgressItem);
    }

    @Override
    public byte[] getLocalDataForThumbnail(LibraryProgressItem libraryProgressItem) {
	return provider.downloadData(this, true, libraryProgressItem, false);
    }
}
