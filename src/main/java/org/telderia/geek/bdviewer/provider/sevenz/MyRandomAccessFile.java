/*
 * Adapts a RandomAccessFile to the IInStream type so the 7z archive reader can seek and read
 * within an archive on disk. Reads and close forward to the wrapped file, and close nulls the
 * field, so any later call throws NullPointerException.
 */
package org.telderia.geek.bdviewer.provider.sevenz;

import SevenZip.IInStream;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MyRandomAccessFile extends IInStream
{ 
        RandomAccessFile _file; 
  
        MyRandomAccessFile(String filename, String mode) throws IOException
        { 
                super();
                _file = new RandomAccessFile(filename, mode);
        }

        /**
         * Origin 0 seeks absolutely and origin 1 seeks relative to the current pointer; any other
         * origin leaves the pointer where it is. Either way the new position is returned, so at
         * position 100, Seek(20, 1) moves to 120 and returns 120.
         */
        public long Seek(long offset, int seekOrigin) throws IOException
        {
                // 0: from the start of the file, 1: from the current position
                if (seekOrigin == 0)
                {
                        _file.seek(offset);
                }
                else if (seekOrigin == 1)
                {
                        _file.seek(offset + _file.getFilePointer());
                }
                return _file.getFilePointer();
        }

        public int read() throws IOException
        {
                return _file.read();
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
                return _file.read(b, off, len);
        }

        public int read(byte[] buffer, int len) throws IOException
        {
                return _file.read(buffer, 0, len);
        }

        public void close() throws IOException
        {
                _file.close();
                _file = null;
        }
}
