// Stand-in for the 7z archive entry class of the J7Zip library (served by no registry this
// project can use): only the calls that provider/sevenz/SevenZipProvider and
// SevenZipProviderEntry make. Wraps an entry read by commons-compress.
package SevenZip.Archive;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

/**
 * One file or folder of a 7z archive.
 */
public class SevenZipEntry
{
	private final SevenZArchiveEntry entry;

	public SevenZipEntry(SevenZArchiveEntry entry)
	{
		this.entry = entry;
	}

	/**
	 * @return the path inside the archive, with "/" between folders
	 */
	public String getName()
	{
		return entry.getName();
	}

	/**
	 * @return the uncompressed size in bytes
	 */
	public long getSize()
	{
		return entry.getSize();
	}

	public boolean isDirectory()
	{
		return entry.isDirectory();
	}
}
