/*
 * Entry for the top of the Dropbox tree. Having no metadata, it reports itself as a zero-size
 * folder named and located at /, with an empty parent. Each download, local-path and data method
 * here does nothing or returns null.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;

public final class DropboxRootEntry extends DropboxEntry {
	
	private final static Logger LOG = LoggerBuilder.getLogger(DropboxRootEntry.class.getName());
	
	public DropboxRootEntry(final DropboxProvider provider) {
		// Null metadata makes the inherited, non-overridden accessors take their null branch, e.g.
		// getLocalPathForThumbnail returns null.
		super(provider, null);
	}

	@Override
	public void download(String cacheRoot, ProgressDialog progress) {
	}

	@Override
	public String getLocalPath(ProgressDialog progress) {
		return null;
	}

	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		return null;
	}

	@Override
	public String getName() {
		return DropboxProvider.ROOT;
	}

	@Override
	public String getParent() {
		return DropboxProvider.EMPTY;
	}

	@Override
	public String getPath() {
		return DropboxProvider.ROOT;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	public String getPrettyPath() {
		return DropboxProvider.ROOT;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		return null;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		return null;
	}
}
