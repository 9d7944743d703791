package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

/**
 * Lists and extracts the pages of a compressed file or document (zip, rar, 7z, tar, pdf, djvu...).
 */
public interface ArchiveProvider {

	/**
	 * @param file
	 *            the archive.
	 * @param cacheDir
	 *            the folder where extracted data goes.
	 * @return the entries of the archive, or null.
	 */
	ProviderEntry[] getFiles(ProviderEntry file, String cacheDir);

	/**
	 * @return the entry of the archive whose path is the given one, or null.
	 */
	ProviderEntry getFile(ProviderEntry file, String cacheDir, String path);

	/** @return true if the file name has a supported extension. */
	boolean isSupportedFile(String path);

	/** @return true if the first bytes of a file are this format's header. */
	boolean isSupportedFile(byte[] header);

	/** @return true if the format can be recognised from its first bytes. */
	boolean isFormatWithFixedHeader();

	/** @return the name without the archive's extension. */
	String getNameWithoutExtension(String name);

	/**
	 * Loads what the provider needs (native libraries) before its first use.
	 */
	void preLoad(Activity activity);

	/**
	 * Deletes the provider's temporary files.
	 */
	void clean(Context context);
}
