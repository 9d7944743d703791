/*
 * Recognises RAR and CBR archives by extension or by leading bytes, and lists their image entries
 * as RarProviderEntry objects that share one ArchiveManager per archive. getEntryName flattens
 * entry names, and the nested comparator, which sorts the manager's headers, orders them by those
 * flattened names.
 */
package org.telderia.geek.bdviewer.provider.rar;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class RarProvider implements ArchiveProvider {

	private static final Logger LOG = LoggerBuilder.getLogger(RarProvider.class.getName());
	private static final String[] SUPPORTED_EXTENSION = {".cbr", ".rar"};
	private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);

	public void preLoad(final Activity activity) {
	}

	public RarProvider() {
	}

	/**
	 * Returns null when the entry has no local path, the file is missing, or the archive cannot be
	 * opened, is encrypted or throws. It returns an empty array when no entry passes the image
	 * filter. The counter i runs from 1 to n over all headers, and each entry resolves its number
	 * through the sorted list.
	 */
	public ProviderEntry[] getFiles(final ProviderEntry file, final String cacheDir) {
		ProviderEntry[] result = null;
		final String path = file.getLocalPath();
		if (path != null) {
			final File inputFile = new File(path);
			if (inputFile.exists()) {
				final ArchiveManager rarManager = new ArchiveManager(inputFile);
				Archive archive = null;
				try {
					archive = rarManager.getArchive();
					if (archive != null && !archive.isEncrypted()) {
						final List<FileHeader> fileHeaders = rarManager.getAllEntries();
						final List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
						int i = 0;
						for (FileHeader fileHeader : fileHeaders) {
							++i;
							if (fileHeader != null) {
								final RarProviderEntry rarProviderEntry = new RarProviderEntry(path, rarManager, cacheDir, i);
								if (IMAGE_FILTER.accept(rarProviderEntry)) {
									entries.add(rarProviderEntry);
								}
							}
						}
						result = entries.toArray(new ProviderEntry[0]);
					}
				} catch (Throwable e) {
					LOG.error("Unable to open rar file : " + inputFile.getPath(), e);
				} finally {
					// The returned entries share rarManager and read from this open archive later,
					// so it is closed only when the result is null or empty.
					if (archive != null && (result == null || result.length == 0)) {
						try {
							archive.close();
						} catch (Exception e) {
							LOG.error("Unable to close rar file : " + inputFile.getPath(), e);
						}
					}
				}
			}
		}

		return result;
	}

	static String getEntryName(final FileHeader fileHeader) {
		// The wide file name is used for Unicode file headers, otherwise the plain one. Replacing
		// both separators flattens nested paths, e.g. ch1/p01.jpg becomes ch1-C_V-p01.jpg, so each
		// entry maps to one file in the cache folder.
		String filename = (fileHeader.isFileHeader() && fileHeader.isUnicode()) ? fileHeader.getFileNameW() : fileHeader.getFileNameString();
		filename = filename.replaceAll("/", "-C_V-");
		filename = filename.replaceAll("\\\\", "-C_V-");
		return filename;
	}

	public boolean isSupportedFile(final String path) {
		boolean result = false;
		if (path != null) {
			final String lowerPath = path.toLowerCase();
			for (String ext : SUPPORTED_EXTENSION) {
				result = lowerPath.endsWith(ext);
				if (result) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Needs at least five bytes. Accepts the RAR marker at offset 0, or a second three-byte
	 * pattern at offsets 1 to 3; every constant is below 0x80, so sign extension of the bytes does
	 * not change the comparison.
	 */
	public boolean isSupportedFile(final byte[] data) {
		long l0 = data[0];
		long l1 = data[1];
		long l2 = data[2];
		long l3 = data[3];
		long l4 = data[4];
		return ((l0 == 0x52 && l1 == 0x61 && l2 == 0x72 && l3 == 0x21 && l4 == 0x1A)
				|| (l1 == 0x45 && l2 == 0x7E && l3 == 0x5E));
	}

	public ProviderEntry getFile(final ProviderEntry dir, final String cacheDir, final String filename) {
		return CompressedFileManager.getFile(this, dir, cacheDir, filename);
	}

	/**
	 * Removes only the first matching extension, ignoring case, e.g. Comic.CBR gives Comic; a path
	 * with no match, or null, comes back unchanged.
	 */
	public String getNameWithoutExtension(final String path) {
		String unExtractFilename = path;
		if (path != null) {
			String lowerPath = path.toLowerCase();
			for (String ext : SUPPORTED_EXTENSION) {
				if (lowerPath.endsWith(ext)) {
					final int index = lowerPath.lastIndexOf(ext);
					if (index != -1) {
						unExtractFilename = unExtractFilename.substring(0, index);
					}
					break;
				}
			}
		}
		return unExtractFilename;
	}

	public void clean(final Context context) {
	}

	/**
	 * Orders headers by flattened entry name using Windows-Explorer-style comparison; a null
	 * header sorts after any non-null one.
	 */
	static class RarEntryComparator implements Comparator<FileHeader> {

		public int compare(final FileHeader arg0, final FileHeader arg1) {
			int result;
			if (arg1 == null) {
				result = -1;
			} else {
				if (arg0 == null) {
					result = 1;
				} else {
					final String filename0 = getEntryName(arg0);
					final String filename1 = getEntryName(arg1);
					result = WindowsExplorerFilenameComparator.INSTANCE.compare(filename0, filename1);
				}
			}

			return result;
		}
	}

	public boolean isFormatWithFixedHeader() {
		return true;
	}
}
