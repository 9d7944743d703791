package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;

/**
 * Class managing a folder selection on Google Drive.
 */
public final class DriveFolderDialog extends DriveDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public DriveFolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.drive.DriveDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Only folders are listed, and the folder entered becomes the selection.
		return DriveFolderDialog.FOLDER_FILTER;
	}
}
