/*
 * Presents one local file or directory as a provider entry by answering each query straight from a
 * java.io.File. Every local-path variant, including cover and thumbnail, resolves to the file's
 * absolute path, so nothing is copied or downloaded. The download and listener hooks do nothing.
 * Data is read fully into memory on request, and ordering, identity and cache keys derive from the
 * file's name, parent and absolute path.
 */
package org.telderia.geek.bdviewer.provider.file;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class FileEntry implements ProviderEntry {
	private static final Logger LOG = LoggerBuilder.getLogger(FileEntry.class.getName());
	/**
	 * Each query below reads the file system through this at call time, so results reflect the
	 * disk as it is now, not at construction.
	 */
	private final File file;

	public FileEntry(final File file) {
		this.file = file;
	}

	@Override
	public void addDownloadListener(final DownloadListener listener) {
	}

	@Override
	public void cleanLocalData() {
	}

	@Override
	public void close() {
	}

	/**
	 * Case-insensitive order on absolute paths, so /a/B.cbz and /a/b.cbz compare as equal (0).
	 */
	@Override
	public int compareTo(final ProviderEntry entry) {
		return getPath().compareToIgnoreCase(entry.getPath());
	}

	@Override
	public void download(final String where, final ProgressDialog progress) {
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
	public String getLocalPath() {
		// The cast picks the LibraryProgressItem overload; a bare null would match both
		// single-argument versions and not compile.
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(final ProgressDialog progress) {
		return file.getAbsolutePath();
	}

	@Override
	public String getLocalPath(final LibraryProgressItem progress) {
		return file.getAbsolutePath();
	}

	/**
	 * Reads the whole file into memory through CoreHelper.readAll; if opening or reading fails it
	 * logs and returns null.
	 */
	@Override
	public byte[] getLocalData(final LibraryProgressItem progressItem) {
		byte[] result = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			result = CoreHelper.readAll(is);
		} catch (final IOException e) {
			LOG.error("Unable to read file", e);
		} finally {
			// The stream is closed even after a failure; an error on close is only logged and does
			// not discard data already read.
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					LOG.error("Unable to read file", e);
				}
			}
		}
		return result;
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

	/**
	 * Thumbnail and cover both resolve to the file itself, with no separate image file.
	 */
	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem progress) {
		return getLocalPath();
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem progress) {
		return getLocalData(progress);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getParent() {
		return file.getParent();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public String getPrettyPath() {
		return getPath();
	}

	/**
	 * Directories and missing paths report 0, because the length is read only when isFile holds.
	 */
	@Override
	public long getSize() {
		long length = 0;
		if ((file != null) && isFile()) {
			length = file.length();
		}
		return length;
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean isFolder() {
		return file.isDirectory();
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public void notifyDownloadProgress(final int total, final int count) {
	}

	@Override
	public void removeDownloadListener(final DownloadListener listener) {
	}

}
