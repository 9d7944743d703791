package org.telderia.geek.bdviewer.provider;

/**
 * Accepts only files that CompressedFileManager can open (archives and documents, by name).
 */
public final class CompressedFileManagerEntryFilter implements ProviderEntryFilter {

	@Override
	public boolean accept(final ProviderEntry entry) {
		return entry.isFile() && CompressedFileManager.isSupported(entry);
	}

	/**
	 * Folders are never chosen.
	 */
	@Override
	public boolean isFolderAccepted() {
		return false;
	}
}
