package org.telderia.geek.bdviewer.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileHelper contains method to check the existing of files.
 * 
 */
public final class FileHelper {

	/**
	 * Search an exact file on local storage.
	 * 
	 * @param file
	 *            the file to search for.
	 * @return true if the given file exists and is not empty.
	 */
	public static boolean exists(final File file) {
		// A zero-length file counts as absent. file must not be null.
		boolean returnValue = file.exists();
		if (returnValue) {
			if (file.length() <= 0) {
				returnValue = false;
			}
		}
		return returnValue;
	}

	/**
	 * Search an exact path file on local storage.
	 * 
	 * @param path
	 *            the file's path to search for.
	 * @return true if the given path exists and is not empty.
	 */
	public static boolean exists(final String path) {
		File file = new File(path);
		return exists(file);
	}
	
	/**
	 * @param originalFile the original file
	 * @return the temporary file associated with the given file.
	 */
	public static File getTempFileForDownload(final File originalFile) {
		// The temporary name is the full original path plus ".tmp", e.g. "/x/a.cbz" becomes
		// "/x/a.cbz.tmp".
		return new File (originalFile.getPath() + ".tmp" );
	}

	/** Deletes a downloaded or rendered file and the temporary file it is written through, where they exist. */
	public static void deleteWithTempFile(final File file) {
		final File tempFile = getTempFileForDownload(file);
		if (file.exists()) {
			file.delete();
		}
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/** Copies the stream, telling the entry how much of max it has read after each block. */
	public static void copyWithProgress(final InputStream input, final OutputStream output, final ProviderEntry entry,
			final int max) throws IOException {
		final byte[] buffer = new byte[10240];
		int count = 0;
		int read;
		while ((read = input.read(buffer)) > 0) {
			count += read;
			entry.notifyDownloadProgress(count, max);
			output.write(buffer, 0, read);
		}
	}
}
