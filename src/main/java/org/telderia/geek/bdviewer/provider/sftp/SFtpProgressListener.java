package org.telderia.geek.bdviewer.provider.sftp;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;

/**
 * This forwards download progress to an optional LibraryProgressItem. When no item is given,
 * updates do nothing.
 */
class SFtpProgressListener implements DownloadListener {
  /**
   * Provider .
   */
  final SFtpProvider provider;
  /**
   * Item de suivi de la progression.
   */
  final LibraryProgressItem progress;
  
  /**
   * Constructeur par défaut.
   * @param sftpProvider Provider.
   * @param progress Item de suivi de la progression.
   */
  SFtpProgressListener(final SFtpProvider sftpProvider, final LibraryProgressItem progress) {
    this.provider = sftpProvider;
    this.progress = progress;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateProgress(final int current, final int total) {
    final LibraryProgressItem localProgressItem = this.progress;
    // The item may be null when the download was started without progress tracking.
    if(localProgressItem != null) {
      localProgressItem.updateProgress(current, total);
    }
  }
}
