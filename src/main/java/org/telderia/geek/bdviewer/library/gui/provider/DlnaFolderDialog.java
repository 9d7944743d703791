package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.dlna.DlnaDialog;

/**
 * Class managing a folder selection on a UPnP / DLNA media server.
 */
public final class DlnaFolderDialog extends DlnaDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public DlnaFolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.dlna.DlnaDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Only folders are listed, and the folder entered becomes the selection.
		return DlnaFolderDialog.FOLDER_FILTER;
	}
}
