/*
 * Forwards download progress to a progress dialog and to a library progress item, either of which
 * may be null.
 */
package org.telderia.geek.bdviewer.provider.opds;

import android.app.ProgressDialog;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;

/**
 * Progress listener for a dialog
 */
final class DialogProgressListener implements DownloadListener {
    final AbstractOPDSProvider provider;
    final ProgressDialog dialog;
    final LibraryProgressItem progress;
    
    /**
     * Constructeur
     * @param dialog
     */
    DialogProgressListener(final AbstractOPDSProvider provider, final ProgressDialog dialog, final LibraryProgressItem progress){
        this.provider = provider;
        this.dialog = dialog;
        this.progress = progress;
    }
    
    /**
     * {@inheritDoc}
     * @see org.telderia.geek.bdviewer.provider.DownloadListener#updateProgress(int, int)
     */
    @Override
    public void updateProgress(final int count, final int max){
        if(this.dialog != null){
            // The max is set before the progress so the count is applied against the new range.
            this.dialog.setMax(max);
                this.dialog.setProgress(count);
        }
        if(this.progress != null){
            this.progress.updateProgress(count, max);
        }
    }
}
