package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.provider.Provider;

/**
 * Told when a file is opened.
 */
public interface FileOperationListener {

	/**
	 * @param provider
	 *            the provider of the file.
	 * @param folderId
	 *            the folder of the file.
	 * @param name
	 *            the file.
	 * @param archiveFileName
	 *            the archive holding the file, or null.
	 */
	void onFileOpened(Provider provider, String folderId, String name, String archiveFileName);
}
