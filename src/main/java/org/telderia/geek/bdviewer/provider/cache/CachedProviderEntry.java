/*
 * Wraps another provider entry and forwards every ProviderEntry call to it unchanged, adding only
 * a cache path string. ProviderCache reads that path when it evicts a folder list, and uses it as
 * the key to drop the matching entry from its per-path map. Callers that need the underlying type
 * get it back through getWrapped.
 */
package org.telderia.geek.bdviewer.provider.cache;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class CachedProviderEntry<T extends ProviderEntry> implements ProviderEntry {
	
	/**
	 * The delegate that receives every interface call; it is fixed for the life of this wrapper.
	 */
	private final T wrapped;
	
	/**
	 * Key under which ProviderCache removes this entry from its per-path map on eviction. It is
	 * package-private and not final, so code in this package can change it after construction.
	 */
	String cachePath;
	
	public CachedProviderEntry(final T pEntry, final String pCachePath) {
		wrapped = pEntry;
		cachePath = pCachePath;
	}

	@Override
	public int compareTo(final ProviderEntry pEntry) {
		// The argument is passed to the wrapped entry as is, without unwrapping it when it is
		// itself a CachedProviderEntry.
		return wrapped.compareTo(pEntry);
	}

	@Override
	public String getPath() {
		return wrapped.getPath();
	}

	@Override
	public String getPrettyPath() {
		return wrapped.getPrettyPath();
	}

	@Override
	public String getName() {
		return wrapped.getName();
	}

	@Override
	public String getParent() {
		return wrapped.getParent();
	}

	@Override
	public boolean isFolder() {
		return wrapped.isFolder();
	}

	@Override
	public boolean isFile() {
		return wrapped.isFile();
	}

	/**
	 * Download, progress and listener calls all reach the wrapped entry, so listeners registered
	 * through this wrapper and through the delegate share one registry.
	 */
	@Override
	public void download(final String pPath, final ProgressDialog pDialog) {
		wrapped.download(pPath, pDialog);
	}

	@Override
	public String getLocalPath() {
		return wrapped.getLocalPath();
	}

	@Override
	public String getLocalPath(final ProgressDialog pDialog) {
		return wrapped.getLocalPath(pDialog);
	}

	@Override
	public String getLocalPath(final LibraryProgressItem pItem) {
		return wrapped.getLocalPath(pItem);
	}

	@Override
	public String getLocalPathForThumbnail() {
		return wrapped.getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForThumbnail(final LibraryProgressItem pItem) {
		return wrapped.getLocalPathForThumbnail(pItem);
	}

	@Override
	public String getLocalPathForCover() {
		return wrapped.getLocalPathForCover();
	}

	@Override
	public String getLocalPathForCover(final LibraryProgressItem pItem) {
		return wrapped.getLocalPathForCover(pItem);
	}

	@Override
	public long getSize() {
		return wrapped.getSize();
	}

	@Override
	public void cleanLocalData() {
		wrapped.cleanLocalData();
	}

	@Override
	public boolean isLocal() {
		return wrapped.isLocal();
	}

	@Override
	public void addDownloadListener(final DownloadListener pListener) {
		wrapped.addDownloadListener(pListener);
	}

	@Override
	public void removeDownloadListener(final DownloadListener pListener) {
		wrapped.removeDownloadListener(pListener);
	}

	@Override
	public void notifyDownloadProgress(final int pCurrent, final int pMax) {
		wrapped.notifyDownloadProgress(pCurrent, pMax);
	}

	@Override
	public String getId() {
		return wrapped.getId();
	}

	@Override
	public String getCacheModule() {
		return wrapped.getCacheModule();
	}

	@Override
	public String getCacheId() {
		return wrapped.getCacheId();
	}

	/**
	 * Closing the wrapper closes the delegate, so the delegate should not be used after this.
	 */
	@Override
	public void close() {
		wrapped.close();
	}

	@Override
	public boolean isStream() {
		return wrapped.isStream();
	}

	@Override
	public byte[] getLocalData(final LibraryProgressItem pItem) {
		return wrapped.getLocalData(pItem);
	}

	@Override
	public byte[] getLocalDataForThumbnail(final LibraryProgressItem pItem) {
		return wrapped.getLocalDataForThumbnail(pItem);
	}

	/**
	 * Gives back the concrete entry type T without a cast.
	 */
	public T getWrapped() {
		return wrapped;
	}
	
	/**
	 * Returns the path given at construction or the last value assigned within the package.
	 */
	public String getCachePath() {
		return cachePath;
	}

}
