/*
 * Picks an ArchiveProvider for a container file and forwards listing, lookup, preload and clean
 * calls to it. Every lookup walks the shared static ARCHIVE_PROVIDERS array in order and takes the
 * first match. Matching is first done by name. For fixed-header formats, getFiles then checks the
 * file's leading bytes and, if they disagree with the name, switches to whichever fixed-header
 * provider accepts those bytes. preLoad and clean reach every provider and only log each failure.
 */
package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.djvu.DjvuProvider;
import org.telderia.geek.bdviewer.provider.epubdoc.EpubProvider;
import org.telderia.geek.bdviewer.provider.pdf.PdfProvider;
import org.telderia.geek.bdviewer.provider.rar.RarProvider;
import org.telderia.geek.bdviewer.provider.sevenz.SevenZipProvider;
import org.telderia.geek.bdviewer.provider.tar.TarProvider;
import org.telderia.geek.bdviewer.provider.xps.XpsProvider;
import org.telderia.geek.bdviewer.provider.zip.ZipProvider;

public final class CompressedFileManager {

	private static final Logger LOG = LoggerBuilder
			.getLogger(CompressedFileManager.class.getName());

	/**
	 * Count of leading bytes getFiles reads and hands to isSupportedFile(byte[]); a read returning
	 * fewer than this leaves getFiles returning null.
	 */
	private static final int MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE = 5;

	/**
	 * One shared instance per format. Lookups take the first provider that accepts, so reordering
	 * changes which provider wins when two accept the same name or bytes.
	 */
	private static final ArchiveProvider[] ARCHIVE_PROVIDERS = {
			new ZipProvider(), new RarProvider(), new SevenZipProvider(),
			new PdfProvider(), new XpsProvider(), new EpubProvider(),
			new DjvuProvider(), new TarProvider() };

	/**
	 * Name-based check only: true as soon as any provider accepts the path; a null path gives
	 * false.
	 */
	public static boolean isSupported(final String localPath) {
		boolean returnValue = false;
		if (null != localPath) {
			for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
				if (provider.isSupportedFile(localPath)) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	public static boolean isSupported(final ProviderEntry pe) {
		boolean returnValue = false;
		if (null != pe) {
			returnValue = isSupported(pe.getName());
		}
		return returnValue;
	}

	/**
	 * Returns the first provider in array order whose name test accepts entry.getName(), or null.
	 * The entry must not be null, since getName is called without a check.
	 */
	public static ArchiveProvider getArchiveProvider(ProviderEntry entry) {
		ArchiveProvider returnValue = null;
		String localPath = entry.getName();
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			if (provider.isSupportedFile(localPath)) {
				returnValue = provider;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Content-based lookup that skips every provider without a fixed header. It returns the first
	 * fixed-header provider accepting the bytes, or null.
	 */
	public static ArchiveProvider getArchiveProvider(
			byte[] firstBytes) {
		ArchiveProvider returnValue = null;
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			if (provider.isFormatWithFixedHeader()) {
				if (provider.isSupportedFile((firstBytes))) {
					returnValue = provider;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Lists the entries of the archive stored at the entry's local path. The result is null when
	 * the entry is null or no provider matches its name. It is also null when the local path is
	 * null or not an existing regular file, when fewer than five bytes are read, or when reading
	 * throws.
	 */
	public static ProviderEntry[] getFiles(ProviderEntry entry, String extra) {
		ProviderEntry[] returnValue = null;
		if (null != entry) {
			ArchiveProvider provider = getArchiveProvider(entry);
			if (null != provider) {
				String localPath = entry.getLocalPath();
				if (null != localPath) {
					File f = new File(localPath);
					if (f.exists() && f.isFile()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(f);
							byte[] bytes = new byte[MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE];
							int length = fis.read(bytes);
							if (length >= MINIMUM_BYTE_DATA_TO_IDENTIFY_FILE) {
								// Name and content disagree here. For example, a name claimed by
								// one fixed-header provider whose bytes match a later fixed-header
								// provider is listed by that later one; if no provider accepts the
								// bytes, the result stays null.
								if (provider.isFormatWithFixedHeader()
										&& !provider.isSupportedFile(bytes)) {
									ArchiveProvider tempProvider = getArchiveProvider(bytes);
									if (null != tempProvider) {
										returnValue = tempProvider.getFiles(
												entry, extra);
									}
								} else {
									// Providers without a fixed header are taken on name alone, as
									// are fixed-header ones whose bytes confirm the name.
									returnValue = provider.getFiles(entry,
											extra);
								}
							}
						} catch (IOException e) {
							LOG.error("Unable to check file format of file:"
									+ localPath, e);
						} finally {
							// Closed in finally so the stream is released after a failed read too;
							// a failure to close is only logged.
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									LOG.error(
											"Unable to close file:" + localPath,
											e);
								}
							}
						}
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Fetches the whole listing through provider.getFiles and returns the first non-null entry
	 * whose getPath equals localPath. Any null argument, a null listing or no match gives null.
	 */
	public static ProviderEntry getFile(final ArchiveProvider provider,
			final ProviderEntry pe, final String extra, String localPath) {
		ProviderEntry returnValue = null;
		if (null != provider && null != pe && null != extra && null != localPath) {
			ProviderEntry[] files = provider.getFiles(pe, extra);
			if (null != files) {
				for (ProviderEntry file : files) {
					if (null != file && localPath.equals(file.getPath())) {
						returnValue = file;
						break;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Each provider runs inside its own try, so one failure is logged and the remaining providers
	 * still preload.
	 */
	public static void preLoad(Activity activity) {
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			try {
				provider.preLoad(activity);
			} catch (Exception e) {
				LOG.error("Error while preloading provider: " + provider, e);
			}
		}
	}

	/**
	 * Clean all temporary files.
	 * 
	 * @param context
	 *            the current Context
	 */
	public static void clean(final Context context) {
		// As in preLoad, an exception from one provider is logged and the loop goes on to the
		// next.
		for (ArchiveProvider provider : ARCHIVE_PROVIDERS) {
			try {
				provider.clean(context);
			} catch (Exception e) {
				LOG.error("Error while cleaning provider: " + provider, e);
			}
		}
	}
}
