package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.mega.MegaDialog;

/**
 * Class managing a folder selection on MEGA sharing.
 */
public final class MegaFolderDialog extends MegaDialog
{
	/**
	 * The file filter to apply;
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	
	/**
	 * Constructor.
	 */
	public MegaFolderDialog()
	{
		// Nothing to do !
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.mega.MegaDialog#getProviderEntryFilter()
	 */
	@Override
	protected ProviderEntryFilter getProviderEntryFilter()
	{
		// Every instance shares one static filter, so the MEGA listing is limited by
		// FolderProviderEntryFilter.
		return MegaFolderDialog.FOLDER_FILTER;
	}
}
