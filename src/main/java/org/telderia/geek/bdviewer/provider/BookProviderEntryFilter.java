/*
 * Accepts only files whose name ends in .epub, in any case, while EPUB support is on; folders are
 * never accepted.
 */
package org.telderia.geek.bdviewer.provider;

public final class BookProviderEntryFilter implements ProviderEntryFilter {

	public boolean accept(ProviderEntry pEntry) {		
		String name = pEntry.getName();
		name = name.toLowerCase();
		return pEntry.isFile() && name.endsWith(BookFileManager.EPUB_EXTENSION) && BookFileManager.isEpubSupported;
	}

	public boolean isFolderAccepted() {
		return false;
	}

}
