package org.telderia.geek.bdviewer.provider;

/**
 * Accepts only stream entries (books whose pages are read one by one from a server).
 */
public final class StreamEntryFilter implements ProviderEntryFilter {

	@Override
	public boolean accept(final ProviderEntry entry) {
		return entry.isStream();
	}

	/**
	 * Folders are never chosen.
	 */
	@Override
	public boolean isFolderAccepted() {
		return false;
	}
}
