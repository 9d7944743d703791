/*
 * Maps the mix-library-folder-items option between a stored boolean and a labelled constant, with
 * NO as the default and toString giving the localized label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum MixLibraryFolderItems
{
	NO(false, R.string.option_library_folder_mix_items_no),
	MIX(true, R.string.option_library_folder_mix_items_mix);
	
	public static final MixLibraryFolderItems DEFAULT = NO;
	
	private final boolean mixItems;
	private final String text;
	
	private MixLibraryFolderItems(boolean aMixItems, int aId)
	{
		mixItems = aMixItems;
		// The label is resolved from resources once, while the enum class initialises.
		text = ChallengerViewer.getContext().getString(aId);
	}
	
	/**
	 * Scans values() for the constant whose flag equals the argument: false gives NO and true
	 * gives MIX, so with these two constants the trailing null is never reached.
	 */
	public static final MixLibraryFolderItems get(boolean aMixItems)
	{
		for(MixLibraryFolderItems mixItems : values())
		{
			if(mixItems.mixItems == aMixItems)
			{
				return mixItems;
			}
		}
		return null;
	}

	public boolean isMixItems()
	{
		return mixItems;
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
