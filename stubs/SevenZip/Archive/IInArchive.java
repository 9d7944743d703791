// Stand-in for the archive reader interface of the J7Zip library (served by no registry this
// project can use): only the calls that provider/sevenz/SevenZipProvider makes.
package SevenZip.Archive;

import SevenZip.IInStream;

import java.io.IOException;

/**
 * An archive whose table of contents is read from a stream.
 */
public interface IInArchive
{
	/**
	 * Reads the table of contents. The stream stays open and is the caller's to close; the
	 * entries can be read after that.
	 *
	 * @return 0 when read, 1 when the stream is no archive of this kind or a damaged one
	 */
	int Open(IInStream stream) throws IOException;

	/**
	 * @return the number of entries, 0 before a successful Open
	 */
	int size();

	/**
	 * @param index from 0 to size() - 1
	 * @return the entry at that index, in archive order
	 */
	SevenZipEntry getEntry(int index);
}
