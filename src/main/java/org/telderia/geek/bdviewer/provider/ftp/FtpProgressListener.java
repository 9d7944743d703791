/*
 * Bridges FTP download progress callbacks to a library progress item: each update is forwarded
 * with its downloaded and total counts, and is dropped when no item was given.
 */
package org.telderia.geek.bdviewer.provider.ftp;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;

class FtpProgressListener implements DownloadListener {
	final FtpProvider provider;
	final LibraryProgressItem progress;

	FtpProgressListener(final FtpProvider provider, final LibraryProgressItem progressItem) {
		this.provider = provider;
		progress = progressItem;
	}

	@Override
	public void updateProgress(final int downloaded, final int total) {
		if (progress != null) {
			progress.updateProgress(downloaded, total);
		}
	}
}
