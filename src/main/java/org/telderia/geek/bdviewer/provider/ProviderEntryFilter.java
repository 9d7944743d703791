package org.telderia.geek.bdviewer.provider;

/**
 * Chooses which provider entries a listing keeps.
 */
public interface ProviderEntryFilter {

	/**
	 * @param entry
	 *            the entry.
	 * @return true if the entry should be kept.
	 */
	boolean accept(ProviderEntry entry);

	/**
	 * @return true if a folder itself can be chosen (not only opened).
	 */
	boolean isFolderAccepted();
}
