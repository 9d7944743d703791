package org.telderia.geek.bdviewer.provider;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;

/**
 * A file or folder offered by a provider (local disk, network share, cloud, archive).
 * Remote entries are copied to a local file before they are read.
 */
public interface ProviderEntry extends Comparable<ProviderEntry> {

	/** @return the full path of the entry in its provider. */
	String getPath();

	/** @return the path as shown to the user. */
	String getPrettyPath();

	/** @return the name of the entry. */
	String getName();

	/** @return the path of the parent folder. */
	String getParent();

	/** @return an id unique in its provider. */
	String getId();

	/** @return the id of the entry in the cache. */
	String getCacheId();

	/** @return the cache module (folder) the entry belongs to. */
	String getCacheModule();

	/** @return true for a folder. */
	boolean isFolder();

	/** @return true for a file. */
	boolean isFile();

	/** @return true if the entry can be read without a download. */
	boolean isLocal();

	/** @return true if the entry is read as a stream. */
	boolean isStream();

	/** @return the size in bytes. */
	long getSize();

	/**
	 * Copies the entry into the given local folder.
	 */
	void download(String path, ProgressDialog progressDialog);

	/** @return a local path of the entry's content, downloading it if needed. */
	String getLocalPath();

	/** @return a local path of the entry's content, downloading it if needed. */
	String getLocalPath(ProgressDialog progressDialog);

	/** @return a local path of the entry's content, downloading it if needed. */
	String getLocalPath(LibraryProgressItem progressItem);

	/** @return a local path to build a thumbnail from. */
	String getLocalPathForThumbnail();

	/** @return a local path to build a thumbnail from. */
	String getLocalPathForThumbnail(LibraryProgressItem progressItem);

	/** @return a local path to build a cover from. */
	String getLocalPathForCover();

	/** @return a local path to build a cover from. */
	String getLocalPathForCover(LibraryProgressItem progressItem);

	/** @return the entry's content. */
	byte[] getLocalData(LibraryProgressItem progressItem);

	/** @return the content to build a thumbnail from. */
	byte[] getLocalDataForThumbnail(LibraryProgressItem progressItem);

	/**
	 * Deletes the local copies made for this entry.
	 */
	void cleanLocalData();

	/**
	 * Releases the resources held by this entry.
	 */
	void close();

	void addDownloadListener(DownloadListener listener);

	void removeDownloadListener(DownloadListener listener);

	/**
	 * Tells every download listener about the progress.
	 */
	void notifyDownloadProgress(int value, int max);
}
