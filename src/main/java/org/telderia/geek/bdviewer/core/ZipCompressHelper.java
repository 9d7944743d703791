/*
 * Packs a fixed list of file paths into one zip archive, streaming each file through a 2048-byte
 * buffer into its own entry. Each entry is named after the text following the last '/' of its
 * path, and a path without '/' is used whole. Any exception stops the run and is only logged, so
 * the caller gets no failure signal and the archive may hold only the first files.
 */
package org.telderia.geek.bdviewer.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public class ZipCompressHelper
{
	private static final Logger LOG = LoggerBuilder.getLogger(ZipCompressHelper.class);
	
	private static final int BUFFER = 2048;
	
	private final String[] _files;
	private final String   _zipFile;

	public ZipCompressHelper(final String[] files, final String zipFile)
	{
		_files = files;
		_zipFile = zipFile;
	}

	/**
	 * Zip files to the target zip file
	 */
	public void zip()
	{
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try
		{
			FileOutputStream dest = new FileOutputStream(_zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.length; i++)
			{
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);

				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
				}
				
				origin.close();
			}

			// Closing here finishes the archive; the finally block closes again quietly, and also
			// closes the last input if a failure left it open.
			out.close();
		}
		catch (Exception e)
		{
			LOG.error("Unable to create zip", e);
		}
		finally
		{
			CoreHelper.closeQuietly(origin);
			CoreHelper.closeQuietly(out);
		}
	}
}
