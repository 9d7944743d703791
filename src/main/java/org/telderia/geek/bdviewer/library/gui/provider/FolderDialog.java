package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.file.FileDialog;

/**
 * Class managing a folder selection on the local storage.
 */
public final class FolderDialog extends FileDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public FolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.file.FileDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Only folders are listed, and the folder entered becomes the selection.
		return FolderDialog.FOLDER_FILTER;
	}
}
