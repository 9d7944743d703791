// Stand-in for the 7z archive reader of the J7Zip library (served by no registry this project
// can use): only the calls that provider/sevenz/SevenZipProvider makes. The 7z table of contents
// is read by commons-compress (SevenZFile, with org.tukaani xz for LZMA-packed headers).
package SevenZip.Archive.SevenZip;

import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZipEntry;
import SevenZip.IInStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads the entries of a 7z archive.
 */
public class Handler implements IInArchive
{
	private static final int OK = 0;
	private static final int NOT_READ = 1;
	private static final int SEEK_SET = 0;
	private static final int SEEK_CUR = 1;

	private final List<SevenZipEntry> entries = new ArrayList<SevenZipEntry>();

	@Override
	public int Open(IInStream stream) throws IOException
	{
		entries.clear();
		List<SevenZipEntry> read = new ArrayList<SevenZipEntry>();
		try
		{
			// Closing the SevenZFile closes only the channel view, never the caller's stream.
			try (SevenZFile archive = new SevenZFile(new StreamChannel(stream)))
			{
				for (SevenZArchiveEntry entry : archive.getEntries())
				{
					read.add(new SevenZipEntry(entry));
				}
			}
		}
		catch (IOException e)
		{
			// Not a 7z archive, or a damaged or encrypted one.
			return NOT_READ;
		}
		entries.addAll(read);
		return OK;
	}

	@Override
	public int size()
	{
		return entries.size();
	}

	@Override
	public SevenZipEntry getEntry(int index)
	{
		return entries.get(index);
	}

	/**
	 * Read-only channel over an IInStream. An IInStream can only seek from the start or from the
	 * current position, so the size is found by probing for the end of the stream.
	 */
	private static final class StreamChannel implements SeekableByteChannel
	{
		private final IInStream stream;
		private long size = -1;
		private boolean open = true;

		StreamChannel(IInStream stream)
		{
			this.stream = stream;
		}

		@Override
		public int read(ByteBuffer dst) throws IOException
		{
			ensureOpen();
			int len = dst.remaining();
			if (len == 0)
			{
				return 0;
			}
			byte[] buffer = new byte[len];
			int count = stream.read(buffer, 0, len);
			if (count > 0)
			{
				dst.put(buffer, 0, count);
			}
			return count;
		}

		@Override
		public long position() throws IOException
		{
			ensureOpen();
			return stream.Seek(0, SEEK_CUR);
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException
		{
			ensureOpen();
			stream.Seek(newPosition, SEEK_SET);
			return this;
		}

		@Override
		public long size() throws IOException
		{
			ensureOpen();
			if (size < 0)
			{
				long saved = stream.Seek(0, SEEK_CUR);
				// The smallest position at which nothing more can be read is the size: double up
				// to a position past the end, then halve the gap.
				long low = 0;
				long high = 1;
				while (hasByteAt(high - 1))
				{
					low = high;
					high *= 2;
				}
				while (low < high)
				{
					long middle = low + (high - low) / 2;
					if (hasByteAt(middle))
					{
						low = middle + 1;
					}
					else
					{
						high = middle;
					}
				}
				size = low;
				stream.Seek(saved, SEEK_SET);
			}
			return size;
		}

		private boolean hasByteAt(long position) throws IOException
		{
			stream.Seek(position, SEEK_SET);
			return stream.read() != -1;
		}

		@Override
		public int write(ByteBuffer src)
		{
			throw new NonWritableChannelException();
		}

		@Override
		public SeekableByteChannel truncate(long newSize)
		{
			throw new NonWritableChannelException();
		}

		@Override
		public boolean isOpen()
		{
			return open;
		}

		@Override
		public void close()
		{
			open = false;
		}

		private void ensureOpen() throws ClosedChannelException
		{
			if (!open)
			{
				throw new ClosedChannelException();
			}
		}
	}
}
