package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog;

/**
 * Class managing a folder selection on an Ubooquity server.
 */
public final class UbooquityFolderDialog extends UbooquityDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public UbooquityFolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.ubooquity.UbooquityDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Only folders are listed, and the folder entered becomes the selection.
		return UbooquityFolderDialog.FOLDER_FILTER;
	}
}
