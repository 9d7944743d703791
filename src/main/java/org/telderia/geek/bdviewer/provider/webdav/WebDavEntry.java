/*
 * Describes one file or folder on a WebDAV server as a provider entry and delegates every transfer
 * to its owning WebDavProvider. Local paths, thumbnails, covers, raw data and cache cleanup all
 * call back into the provider with this entry. Entries sort by path, ignoring case. The cache keys
 * split an entry into its parent (module) and name (id). Download listeners live in a synchronized
 * list and are notified from a snapshot copy.
 */
package org.telderia.geek.bdviewer.provider.webdav;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Represent a WebDav entity.
 */
public final class WebDavEntry implements ProviderEntry {

	/** Le nom du dossier courant. */
	public static final String CURRENT = ".";

	/** Path separator. */
	public static final String SEPARATOR = File.separator;

	/** Name. */
	private final String name;

	/** Parent. */
	private final String parent;

	/** Path. */
	private final String path;

	/** Is a folder. */
	private final boolean isFolder;

	/** Size. */
	private final long size;

	/**
	 * The provider.
	 */
	private final WebDavProvider provider;

	/**
	 * List of download listeners.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

	/**
	 * Constructor.
	 *
	 * @param pProvider provider
	 * @param pName name.
	 * @param pParent parent
	 * @param pIsFolder is a folder ?
	 * @param pSize size
	 */
	public WebDavEntry(final WebDavProvider pProvider, final String pName, final String pParent, final boolean pIsFolder, final long pSize) {
		// The path is parent, separator and name, plus a trailing separator for folders: parent
		// "/books" and folder "Tintin" give "/books/Tintin/", while parent "/books/" and file
		// "a.cbz" give "/books/a.cbz". pParent and pName must not be null, since both are tested
		// with endsWith.
		this(pProvider, pName, pParent, pIsFolder, pSize, pParent + (pParent.endsWith(WebDavEntry.SEPARATOR)?"":WebDavEntry.SEPARATOR) + pName + (((pIsFolder)&&(!pName.endsWith(WebDavEntry.SEPARATOR)))?WebDavEntry.SEPARATOR:""));
	}

	/**
	 * Constructor.
	 *
	 * @param pProvider the owner provider
	 * @param pName name.
	 * @param pParent parent
	 * @param pIsFolder is a folder ?
	 * @param pSize size
	 * @param pPath path
	 */
	public WebDavEntry(final WebDavProvider pProvider, final String pName, final String pParent, final boolean pIsFolder, final long pSize, final String pPath) {
		// Stores the path as given, without checking it against parent and name.
		super();
		this.name = pName;
		this.parent = pParent;
		this.isFolder = pIsFolder;
		this.path = pPath;
		this.size = pSize;
		this.provider = pProvider;
	}

	@Override
	public int compareTo(final ProviderEntry pOther) {
		// Ordering uses the full path ignoring case, so entries of one folder sort by name and
		// "/b/A.cbz" ties with "/b/a.cbz".
		return this.getPath().compareToIgnoreCase(pOther.getPath());
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public void download(final String pExt, final ProgressDialog pProgressDialog) {
		// Calls the provider overload that takes the extension, passing no library progress item.
		this.provider.downloadFile(pExt, this, pProgressDialog, null, true);
	}

	@Override
	public void close(){
		// Nothing to release.
	}

	@Override
	public String getLocalPath(final LibraryProgressItem pHandler){
		// The getLocalPath overloads differ only in which progress reporter they pass; the other
		// one is null.
		return this.provider.downloadFile(this, null, pHandler);
	}

	@Override
	public String getLocalPath() {
		return this.getLocalPath((LibraryProgressItem)null);
	}

	@Override
	public String getLocalPath(final ProgressDialog pProgressDialog) {
		return this.provider.downloadFile(this, pProgressDialog, null);
	}

	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem pHandler) {
		// Thumbnails use the same provider method with a false flag; both cover methods delegate
		// here, so covers and thumbnails go through the same call.
		return this.provider.downloadFile(this, null, pHandler, false);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return this.getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForCover(final LibraryProgressItem pHandler) {
		return this.getLocalPathForThumbnail(pHandler);
	}

	@Override
	public String getLocalPathForCover() {
		return this.getLocalPathForThumbnail();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isFolder() {
		return this.isFolder;
	}

	@Override
	public boolean isFile() {
		return !this.isFolder;
	}

	@Override
	public String getParent() {
		return this.parent;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public String getPrettyPath() {
		return this.getPath();
	}

	@Override
	public long getSize() {
		// Folders report size 0, whatever size was passed to the constructor.
		if (this.isFile()) {
			return size;
		}

		return 0;
	}

	@Override
	public void cleanLocalData() {
		this.provider.cleanLocalData(this);
	}

	@Override
	public void addDownloadListener(final DownloadListener pL) {
		this.downloadListeners.add(pL);
	}

	@Override
	public void removeDownloadListener(final DownloadListener pL) {
		this.downloadListeners.remove(pL);
	}

	@Override
	public void notifyDownloadProgress(final int pProgress, final int pMaxProgress) {
		// Iterating a copy lets a listener remove itself inside updateProgress without disturbing
		// the loop; a listener added during a notification is reached only from the next call.
		final List<DownloadListener> list = new ArrayList<DownloadListener>(this.downloadListeners);
		for(final DownloadListener l : list) {
			l.updateProgress(pProgress, pMaxProgress);
		}
	}

	@Override
	public String getId() {
		// The id and cache id are the bare name; the parent path, used as cache module, is what
		// tells apart same-named entries in different folders.
		return this.getName();
	}

	@Override
	public String getCacheModule() {
		return this.getParent();
	}

	@Override
	public String getCacheId() {
		return this.getName();
	}

	@Override
	public byte[] getLocalData(final LibraryProgressItem pProgress) {
		return this.provider.downloadData(this, pProgress);
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem pProgress) {
		// As with getLocalPathForThumbnail, the thumbnail data call adds a false flag to the plain
		// data download.
		return this.provider.downloadData(this, pProgress, false);
	}
}
