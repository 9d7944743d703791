/*
 * Lists the image pages of a .7z or .cb7 archive. getFiles opens the archive at the parent's local
 * path through the Handler reading a MyRandomAccessFile, and collects every entry by index. It
 * sorts them in Windows Explorer filename order and wraps each in a SevenZipProviderEntry, keeping
 * only those the image filter accepts. Those wrappers share one native extractor and the archive
 * path for their later extraction. Any failure is logged and gives null, and the opened file is
 * closed in every case.
 */
package org.telderia.geek.bdviewer.provider.sevenz;

import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZip.Handler;
import SevenZip.Archive.SevenZipEntry;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

/**
 * Provider for cb7/7z file
 */
public final class SevenZipProvider implements ArchiveProvider
{
	private static final Logger LOG =  LoggerBuilder.getLogger(SevenZipProvider.class.getName());
	
	/** List of supported extension */
	private static final String[] SUPPORTED_EXTENSION = new String[]{ ".cb7", ".7z" };
	
	/** Comparator to sort entries in archive */
	private static final Comparator<SevenZipEntry> COMPARATOR = new SevenZipEntryComparator();

    /** Provider filter to use */
	private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);
	
	/**
	 * Shared by every entry, and its extract method is synchronized, so native extractions through
	 * this provider run one at a time.
	 */
	private static final Andro7za jni = new Andro7za();
	
	@Override
	public boolean isSupportedFile(final String filename) 
	{
		boolean result = false;
		if (filename != null) 
		{
			// Get the file name and transform it in lower case
			final String lowername = filename.toLowerCase();
			// Find the extension in the lower case name
			for (String ext : SUPPORTED_EXTENSION) 
			{
				if (lowername.endsWith(ext)) 
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public boolean isSupportedFile(final byte[] header) 
	{
		// The caller must supply at least two bytes, since both indexes are read without a length
		// check.
		return ((header[0] == '7') && (header[1] == 'z'));
	}

	@Override
	public boolean isFormatWithFixedHeader() 
	{
		return true;
	}
	
	@Override
	public ProviderEntry getFile(final ProviderEntry parent, String cacheRoot, String name)
	{
		return CompressedFileManager.getFile(this, parent, cacheRoot, name);
	}
	
	@Override
	public ProviderEntry[] getFiles(final ProviderEntry parent, String cacheRoot)
	{
		// Stays null when the path is null, the file is missing, Open returns nonzero or anything
		// throws, so callers must handle null rather than an empty array.
		ProviderEntry[] result = null;
		final String path = parent.getLocalPath();
		if (path != null) 
		{
			final File file = new File(path);
			if (file.exists()) 
			{
				final IInArchive archive = new Handler();
				MyRandomAccessFile zipfile = null;
				try {
					zipfile = new MyRandomAccessFile(path, "r");
					// A return of 0 means the archive opened; any other code skips listing and
					// leaves result null.
					if (archive.Open(zipfile) == 0)
					{
						final Enumeration<? extends SevenZipEntry> myEnum = getEntries(archive);
						if (myEnum != null) {
							List<? extends SevenZipEntry> list = Collections.list(myEnum);
							Collections.sort(list, COMPARATOR);
							List<ProviderEntry> resultList = new ArrayList<ProviderEntry>();
							for (SevenZipEntry entry : list) {
								if (entry != null) {
									// Every entry receives the same path String instance, and
									// extraction synchronizes on it, so entries from one listing
									// never extract concurrently.
									SevenZipProviderEntry t7zfile = new SevenZipProviderEntry(jni, file.getName(), path, entry, cacheRoot);
							    	if (IMAGE_FILTER.accept(t7zfile)) {
							    		resultList.add(t7zfile);
							    	}
								}
							}
							
							// An archive with no accepted entries yields an empty array, not null.
							result = resultList.toArray(new ProviderEntry[0]);
						}
					}
				} catch (Throwable e) {
					LOG.error("Unable to open 7z file : " + file.getPath(), e);
				} finally {
					if (zipfile != null) {
						try {
							zipfile.close();
						} catch (IOException e) {
							LOG.error("Unable to close file: " + path, e);
						}
					}
				}
			}
		}
		return result;
	}
	
	private Enumeration<? extends SevenZipEntry> getEntries(final IInArchive archive) throws IOException 
	{
		final List<SevenZipEntry> list = new ArrayList<SevenZipEntry>();
		// size() is re-evaluated on each pass, and each entry is fetched by its index, preserving
		// archive order before sorting.
		for (int fileIdx = 0; fileIdx < archive.size(); fileIdx++) {
			list.add((SevenZipEntry)archive.getEntry(fileIdx));
		}
		return Collections.enumeration(list);
	}

	@Override
	public void preLoad(final Activity activity)
	{
		// Nothing to do in this method
	}

	@Override
	public String getNameWithoutExtension(String name) 
	{
		if (name != null) {
			// Get the file name and transform it in lower case
			final String lowername = name.toLowerCase();
			final int length = SUPPORTED_EXTENSION.length;
			for (int i=0;i<length;i++)
			{
				if (lowername.endsWith(SUPPORTED_EXTENSION[i])) 
				{
					// After endsWith matched, this finds where the suffix starts in the
					// lower-cased name, and that index cuts the original name, so "Vol1.CB7" gives
					// position 4 and returns "Vol1" with its case kept.
					final int pos = lowername.lastIndexOf(SUPPORTED_EXTENSION[i]);
					if (pos != -1) {
						name = name.substring(0, pos);
					}
					break;
				}
			}
		}
		return name;
	}
	
	/**
	 * Sorts 7z entries by name in the Windows Explorer order, null entries last.
	 */
	private static final class SevenZipEntryComparator implements Comparator<SevenZipEntry> 
	{
		@Override
		public int compare(SevenZipEntry o1, SevenZipEntry o2) 
		{
			int res = 0;
			// Non-null entries sort before null ones, and two non-null entries are ordered by name
			// alone.
			if (o2 == null) 
			{
				res = -1;
			} 
			else if (o1 != null) 
			{
				final String n1 = o1.getName();
				final String n2 = o2.getName();
				res = WindowsExplorerFilenameComparator.INSTANCE.compare(n1, n2);
			} 
			else 
			{
				res = 1;
			}
			return res;
		}		
	}

	@Override
	public void clean(final Context ctx)
	{
	    // Nothing to do in this method
	}

    static String getEntryName(final SevenZipEntry entry)
    {
    	String name = entry.getName();
		// Both separator kinds become the same marker, flattening a nested entry into one cache
		// filename, so "ch1/p01.jpg" becomes "ch1-C_V-p01.jpg"; the regex "\\\\" matches a single
		// backslash.
		name = name.replaceAll("/", "-C_V-");
		name = name.replaceAll("\\\\", "-C_V-");
		return name;
    }
}
