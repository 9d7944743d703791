/*
 * Represents one file or folder on an FTP server, built from a listing record plus the path of the
 * directory it was listed in. Name, path, size and type come from that record, with separators
 * normalised. Every operation that needs bytes or a local copy is delegated to the owning
 * FtpProvider. Registered listeners receive download progress through notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class FtpEntry implements ProviderEntry {

	/**
	 * This is the local platform's File.separator, / on Android, used here as the separator of
	 * remote paths.
	 */
	public static final String SEPARATOR = File.separator;

	/**
	 * Synchronized so that add and remove calls from different threads do not corrupt the list.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

	private final FTPFile entry;

	private final String parent;

	private final FtpProvider provider;

	public FtpEntry(final FtpProvider provider, final FTPFile entry, final String aParent) {
		this.entry = entry;
		parent = aParent;
		this.provider = provider;
	}

	@Override
	public void addDownloadListener(final DownloadListener listener) {
		downloadListeners.add(listener);
	}

	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
	}

	@Override
	public void close() {
	}

	@Override
	public int compareTo(final ProviderEntry entry) {
		return getPath().compareToIgnoreCase(entry.getPath());
	}

	/**
	 * Does nothing when no listing record is held; otherwise the provider copies the file into
	 * where, with true as the final flag.
	 */
	@Override
	public void download(final String where, final ProgressDialog progress) {
		if (entry != null) {
			provider.downloadFile(where, this, progress, null, true);
		}
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public String getCacheModule() {
		return getParent();
	}

	@Override
	public String getId() {
		return getName();
	}

	@Override
	public String getName() {
		return getName(entry.getName());
	}

	/**
	 * Strips one trailing separator, then keeps the last segment: /a/b/ gives b, plain.cbz stays
	 * as is, and / gives an empty name.
	 */
	public static String getName(String name) {
		if ((name.length() > 0) && name.endsWith(SEPARATOR)) {
			name = name.substring(0, name.length() - 1);
		}
		final int idx = name.lastIndexOf(SEPARATOR);
		if (idx >= 0) {
			name = name.substring(idx + 1);
		}
		return name;
	}

	@Override
	public String getParent() {
		return parent;
	}

	/**
	 * The parent is made to start and end with a separator before the name is appended: parent
	 * comics and record x.cbz give /comics/x.cbz.
	 */
	@Override
	public String getPath() {
		String currentPath = parent;
		if (!currentPath.startsWith(SEPARATOR)) {
			currentPath = SEPARATOR + currentPath;
		}
		if (!currentPath.endsWith(SEPARATOR)) {
			currentPath += SEPARATOR;
		}
		currentPath += getName(entry.getName());
		return currentPath;
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	/**
	 * Folders report 0; the record's size is read only for files.
	 */
	@Override
	public long getSize() {
		long aSize = 0;
		if ((entry != null) && isFile()) {
			aSize = entry.getSize();
		}
		return aSize;
	}

	@Override
	public boolean isFile() {
		return entry.isFile();
	}

	@Override
	public boolean isFolder() {
		return entry.isDirectory();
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
	public void notifyDownloadProgress(final int progress, final int total) {
		// Iterates over a copy, so a listener can remove itself during its callback without a
		// ConcurrentModificationException.
		for (final DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
			listener.updateProgress(progress, total);
		}
	}

	@Override
	public void removeDownloadListener(final DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	@Override
	public byte[] getLocalData(final LibraryProgressItem progress) {
		return provider.downloadData(this, progress);
	}

	@Override
	public String getLocalPath() {
		// The cast selects the LibraryProgressItem overload; a bare null would be ambiguous
		// between the two single-argument versions.
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(final ProgressDialog progress) {
		return provider.downloadFile(this, progress, null);
	}

	@Override
	public String getLocalPath(final LibraryProgressItem progress) {
		return provider.downloadFile(this, null, progress);
	}

	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(final LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progress) {
		// Thumbnail and cover requests pass an extra false to the provider, unlike the full-data
		// and local-path calls.
		return provider.downloadData(this, progress, false);
	}

	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem progress) {
		return provider.downloadFile(this, null, progress, false);
	}
}
