package org.telderia.geek.bdviewer.provider.sevenz;

import android.util.Log;

import java.io.File;

public final class Andro7za
{
	private static final String JNI_TAG = "7zaJNI";

	/**
	 * Load the C shared library. 
	 */
	static 
	{		        
		System.loadLibrary("7za");
	}
	
	/**
	 * Returns the native result code, or 2 without calling native code when the archive is missing
	 * or destDir is not a directory. Synchronized, so one instance runs one extraction at a time.
	 */
	public synchronized int extract(File zipfile, File destDir, String name)
	{
		int result = -1;
		if (zipfile.exists() && destDir.isDirectory()) {
			String filepath = zipfile.getAbsolutePath();
			// The native side takes the destination as the 7za "-o" switch with no space, e.g.
			// "-o/cache/7z/book.cb7".
			String dstpath = "-o" + destDir.getAbsolutePath();	

			Log.d(JNI_TAG,"Call a7za_extract()");
			// Call the native function here
			result = a7za_extract(filepath, dstpath, name);
			Log.d(JNI_TAG,"a7za_extract() return code " + result);	

			return result;
		}
		return 2;
	}

	/**
	 * Native 7za extraction of one archive entry.
	 * 
	 * @param zipfile the compressed archive file path.
	 * @param dstpath the "-o" option with the directory where to extract the entry.
	 * @param name the name of the entry to extract.
	 * @return the result code of the extraction (2 if 7za fails, 8 if it fails because OutOfMemory).
	 */
	public native int a7za_extract(String zipfile, String dstpath, String name);
}
