/*
 * Wraps one DLNA content-directory object as a provider entry; a null object stands for the server
 * root. Paths are built by joining the parent path given to the constructor with the display name,
 * and file names get the extension of the first resource URL. Every transfer, cache lookup and
 * cleanup is handed to the owning DlnaProvider, with this entry passed in. Listeners added here
 * are called back through notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.dlna;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DlnaEntry implements ProviderEntry {

	private static final Logger LOG = LoggerBuilder.getLogger(DlnaEntry.class.getName());

	/** path separator **/
	public static final String SEPARATOR = File.separator;

	private final DlnaProvider provider;
	private final DIDLObject item;

	private final String parentPath;

	/**
	 * Synchronized so listeners can be added or removed from other threads while a download
	 * reports progress.
	 */
	private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());

	public DlnaEntry(DlnaProvider p, DIDLObject d, String path)
	{
		this.provider = p;
		this.item = d;

		this.parentPath = path;
	}

	/**
	 * A null object is the root and reports id "0", the same object id that the device test browse
	 * in DeviceBrowseTaskFragment starts from.
	 */
	String getDIDLObjectId()
	{
		if (this.item != null)
		{
			return this.item.getId();
		}
		return "0";
	}

	@Override
	public String getName()
	{
		if (this.item != null)
		{
			// Folders show the title alone; for a file titled "Vol1" whose URL extension helper
			// yields "cbz", the name becomes "Vol1.cbz".
			return this.item.getTitle() + (isFile() ? "." + CoreHelper.getFileExtension(getUrl()) : "");
		}
		return "root";
	}

	/**
	 * Only files can have a URL; folders, the root and files without any resource give null.
	 */
	String getUrl()
	{
		if (isFile())
		{
			Res r = this.item.getFirstResource();
			if (r != null)
			{
				return r.getValue();
			}
		}
		return null;
	}

	@Override
	public String getParent()
	{
		// Derived from the built path, so "/Server/Vol1.cbz" gives "/Server"; for the root path
		// "/" java.io.File returns null.
		String path = getPath();
		File f = new File(path);
		return f.getParent();
	}

	@Override
	public boolean isFolder()
	{
		if (this.item != null)
		{
			return (this.item instanceof Container);
		}
		// The root counts as a folder and never as a file.
		return true;
	}

	@Override
	public boolean isFile()
	{
		if (this.item != null)
		{
			return !(this.item instanceof Container);
		}
		return false;
	}

	public String getDownloadPath()
	{
		// Uses the first resource URL when there is one, else the built path; the root gives "/".
		if (this.item != null)
		{
			Res r = this.item.getFirstResource();
			if (r != null)
			{
				return r.getValue();
			}
			return getPath();
		}
		return "/";
	}

	@Override
	public String getPath()
	{
		if (this.item != null)
		{
			// Adds a separator only when missing: parent "/Server" or "/Server/" with name
			// "Vol1.cbz" both give "/Server/Vol1.cbz".
			return this.parentPath + (this.parentPath.endsWith(SEPARATOR) ? "" : SEPARATOR) + getName();
		}
		return "/";
	}

	@Override
	public int compareTo(ProviderEntry entry)
	{
		// Entries sort by full path ignoring case, so folders and files of one parent stay grouped
		// by name.
		return getPath().compareToIgnoreCase(entry.getPath());
	}

	@Override
	public void download(final String directory, final ProgressDialog progressDialog)
	{
		this.provider.downloadFile(directory, this, progressDialog, null, true);
	}

	@Override
	public String getLocalPath()
	{
		// The cast picks the LibraryProgressItem overload; a bare null would match both
		// single-argument overloads.
		return getLocalPath((LibraryProgressItem) null);
	}

	@Override
	public String getLocalPath(ProgressDialog progressDialog)
	{
		return this.provider.downloadFile(this, progressDialog, null);
	}

	@Override
	public String getLocalPath(LibraryProgressItem libraryProgressItem)
	{
		return this.provider.downloadFile(this, null, libraryProgressItem);
	}

	@Override
	public String getLocalPathForThumbnail()
	{
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem libraryProgressItem)
	{
		// Thumbnail and cover both pass false as the last argument to the provider download.
		return this.provider.downloadFile(this, null, libraryProgressItem, false);
	}

	@Override
	public String getLocalPathForCover()
	{
		return getLocalPathForCover(null);
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem libraryProgressItem)
	{
		return this.provider.downloadFile(this, null, libraryProgressItem, false);
	}

	@Override
	public String getPrettyPath()
	{
		return getPath();
	}

	@Override
	public long getSize()
	{
		// Size comes from the first resource; folders, the root, and files with no resource or no
		// declared size give 0.
		if (isFile())
		{
			Res r = this.item.getFirstResource();
			if (r != null)
			{
				Long l = r.getSize();
				if (l != null)
				{
					return l;
				}
			}
		}
		return 0L;
	}

	@Override
	public void cleanLocalData()
	{
		this.provider.cleanLocalData(this);
	}

	@Override
	public void addDownloadListener(DownloadListener listener)
	{
		this.downloadListeners.add(listener);
	}

	@Override
	public void removeDownloadListener(DownloadListener listener)
	{
		this.downloadListeners.remove(listener);
	}

	@Override
	public void notifyDownloadProgress(int cur, int tot)
	{
		// Listeners are called on a snapshot, so one can remove itself during the callback and the
		// list lock is not held while they run.
		List<DownloadListener> list = new ArrayList<DownloadListener>(this.downloadListeners);
		for (DownloadListener listener : list)
		{
			listener.updateProgress(cur, tot);
		}
	}

	@Override
	public String getId() {
		// Id and cache id are the name alone; the cache module is the parent path, which separates
		// same-named entries in different folders.
		return getName();
	}

	@Override
	public String getCacheModule() {
		return getParent();
	}

	@Override
	public String getCacheId() {
		return getName();
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progressItem) {
		return provider.downloadData(this, progressItem);
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progressItem) {
		return provider.downloadData(this, progressItem, false);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isStream() {
		return false;
	}

	@Override
	public boolean isLocal() {
		return false;
	}
}
