package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;

/**
 * Class managing a folder selection on Dropbox.
 */
public final class DropboxFolderDialog extends DropboxDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public DropboxFolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Only folders are listed, and the folder entered becomes the selection.
		return DropboxFolderDialog.FOLDER_FILTER;
	}
}
