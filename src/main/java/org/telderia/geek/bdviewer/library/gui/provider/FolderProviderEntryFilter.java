package org.telderia.geek.bdviewer.library.gui.provider;

import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * Keeps only folders, and lets a folder itself be chosen. The library's folder pickers list with
 * it, and the library scan uses it to walk the sub folders.
 */
public final class FolderProviderEntryFilter implements ProviderEntryFilter {

	/**
	 * Constructor.
	 */
	public FolderProviderEntryFilter() {
		// Nothing to do !
	}

	@Override
	public boolean accept(final ProviderEntry entry) {
		return entry != null && entry.isFolder();
	}

	@Override
	public boolean isFolderAccepted() {
		return true;
	}
}
