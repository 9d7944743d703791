// Stand-in for the seekable input stream type of the J7Zip library (served by no registry this
// project can use): only what provider/sevenz/MyRandomAccessFile builds on.
package SevenZip;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can move its read position, read by SevenZip.Archive.SevenZip.Handler.
 */
public abstract class IInStream extends InputStream
{
	/**
	 * Moves the read position.
	 *
	 * @param offset the offset from the origin
	 * @param seekOrigin 0 for the start of the stream, 1 for the current position
	 * @return the new absolute position
	 * @throws IOException on a read error
	 */
	public abstract long Seek(long offset, int seekOrigin) throws IOException;
}
