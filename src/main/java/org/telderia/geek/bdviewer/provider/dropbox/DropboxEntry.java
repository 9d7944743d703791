/*
 * Wraps one Dropbox metadata record as a ProviderEntry. Name, path, parent and type come from the
 * metadata, while every download, local-path and cleanup request is handed to the owning
 * DropboxProvider. With null metadata, most accessors fall back to null, false or zero, and the
 * root subclass relies on this. During a transfer the provider registers a listener here and
 * pushes progress through notifyDownloadProgress, which fans it out to every registered listener.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import android.app.ProgressDialog;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public class DropboxEntry implements ProviderEntry {
	
	private final static Logger LOG = LoggerBuilder.getLogger(DropboxEntry.class.getName());
	
	public final static String SEPARATOR = File.separator;
	
	/**
	 * The provider adds and removes a listener around each transfer, so the list is wrapped for
	 * concurrent access.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
	
	private final Metadata file;
	
	private final DropboxProvider provider;

	public DropboxEntry(final DropboxProvider provider, final Metadata file) {
		this.file = file;
		this.provider = provider;
	}

	@Override
	public void download(String cacheRoot, ProgressDialog progress) {
		if (file != null) {
			// Uses the caller's cache root instead of the provider's configured one, and shows
			// errors.
			provider.downloadFile(cacheRoot, this, progress, null, true);
		}		
	}

	@Override
	public String getLocalPath() {
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(ProgressDialog progress) {
		return file != null ? provider.downloadFile(this, progress, null) : null;
	}

	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		return file != null ? provider.downloadFile(this, null, progress) : null;
	}

	@Override
	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem progress) {
		// Passes false for showError, so a failed thumbnail fetch is only logged, not toasted; it
		// still downloads the whole file.
		return file != null ? provider.downloadFile(this, null, progress, false) : null;
	}

	@Override
	public String getLocalPathForCover() {
		// Covers reuse the thumbnail path, so both go through the silent download.
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem progress) {
		return getLocalPathForThumbnail(progress);
	}

	@Override
	public String getName() {
		return file != null ? file.getName() : null;
	}

	@Override
	public String getParent() {
		String parent = null;
		if (file != null) {
			// The parent comes from the display-cased path, e.g. /Comics/Vol1.cbz gives /Comics;
			// an item directly under the root gives /, which is mapped to the empty string.
			parent = new File(file.getPathDisplay()).getParent();
			if (DropboxProvider.ROOT.equals(parent)) {
				parent = DropboxProvider.EMPTY;
			}
		}
		return parent;
	}

	@Override
	public String getPath() {
		// Lower-cased path, which the provider uses both to name the local cache file and to
		// request the download.
		return file != null ? file.getPathLower() : null;
	}

	@Override
	public boolean isFile() {
		return file != null ? file instanceof FileMetadata : false;
	}

	@Override
	public boolean isFolder() {
		return file != null ? file instanceof FolderMetadata : false;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public int compareTo(final ProviderEntry another) {
		final String path = getPath();
		// Case-insensitive ordering by path; an entry without a path sorts after the other entry.
		return path != null ? path.compareToIgnoreCase(another.getPath()) : 1;
	}

	@Override
	public String getPrettyPath() {
		return file != null ? file.getPathDisplay() : null;
	}

	@Override
	public long getSize() {
		// Folders report zero size.
		return file != null && isFile() ? ((FileMetadata) file).getSize() : 0;
	}

	@Override
	public void close() {}

	@Override
	public void cleanLocalData() {
		provider.cleanLocalData(this);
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
	public void notifyDownloadProgress(int currentProgress, int maxProgress) {
		// Iterates over a snapshot, so listeners can be removed during notification without
		// disturbing the loop.
		for (final DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
			listener.updateProgress(currentProgress, maxProgress);
		}
	}

	@Override
	public String getId() {
		return getName();
	}

	@Override
	public String getCacheModule() {
		// Cache module and id use the display-cased parent and name, whereas getPath is
		// lower-cased.
		return getParent();
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		return file != null ? provider.downloadData(this, progress) : null;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		// Same download as getLocalData, but with error toasts suppressed.
		return file != null ? provider.downloadData(this, progress, false) : null;
	}

	public Metadata getDropboxFile() {
		return file;
	}
}
