package org.telderia.geek.bdviewer.provider.sevenz;

import SevenZip.Archive.SevenZipEntry;

import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * 7z Provider entry of a folder or a file
 */
public final class SevenZipProviderEntry implements ProviderEntry
{
	private static final Logger LOG = LoggerBuilder.getLogger(SevenZipProviderEntry.class.getName());
	private static final String SEVEN_ZIP_FOLDER = "7z";
	/** Subdirectory of the cache directory into which 7za extracts, apart from cached pages */
	private static final String EXTRACT_FOLDER = ".7za-extract";
	/**
	 * 10240 bytes, used both as the copy buffer and as the initial in-memory capacity.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	
	public static final String SEPARATOR = File.separator;

	/** Archive file from which the file is extracted */
	private final String sevenZipFileName;
	
	private final String filepath;

	/** Original name of 7z entry */
	private final SevenZipEntry entry;
	
	private final String cacheRoot;
	
	private final Andro7za jni;
	
	/**
	 * Constructs a new instance of SevenZipProviderEntry to represent the 7z entry.
	 * 
	 * @param jni the native 7za extractor
	 * @param sevenZipFileName the name of the 7z file from which this entry is extracted
	 * @param filepath the path of the 7z file
	 * @param entry the 7z entry
	 * @param cacheRoot the root folder of the extraction cache
	 */
	public SevenZipProviderEntry(final Andro7za jni, final String sevenZipFileName, String filepath, final SevenZipEntry entry, String cacheRoot)
	{
		this.jni = jni;
		this.sevenZipFileName = sevenZipFileName;
		this.filepath = filepath;
		this.entry = entry;
		this.cacheRoot = cacheRoot;
	}

	@Override
	public String getId() 
	{
		return getName();
	}

	/**
	 * Last component of the raw entry name, e.g. "ch1/p01.jpg" gives "p01.jpg", whereas getId
	 * gives "ch1-C_V-p01.jpg".
	 */
	public String getOldId() 
	{
		final File internalFile = new File(entry.getName());
		return internalFile.getName();
	}
	
	/**
	 * Extracts the entry into memory on every call and ignores any cached file. Returns null on
	 * any failure.
	 */
	@Override
	public byte[] getLocalData(LibraryProgressItem item)
	{
        byte[] data = null;
		
		try {
			File sevenZipDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
	        if (!sevenZipDir.exists()) {
	        	sevenZipDir.mkdirs();
	        }		
	
	        // Cache layout is cacheRoot/7z/<archive file name>/.
	        File dir = new File(sevenZipDir, getParent());
	        if (!dir.exists()) {
	        	dir.mkdirs();
	        }
	
			final ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);
			
			try {
				extractEntryToStream(os, dir);
				data = os.toByteArray();
			} catch (Throwable e) {
				LOG.error("Unable to un7z file: " + getPath(), e);
				// Failure may come from memory exhaustion (native code 8), so memory is reclaimed
				// before returning null.
				CoreHelper.forceMemoryGc();
			} finally {
				try {
					os.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		} catch (Throwable e) {
			LOG.error("Unable to un7z file: " + getPath(), e);
			CoreHelper.forceMemoryGc();
		}
				
		return data;
	}

	@Override
	public String getLocalPath() 
	{
		// The cast selects the LibraryProgressItem overload. A bare null would be ambiguous with
		// the ProgressDialog one and would not compile.
		return getLocalPath((LibraryProgressItem)null);
	}
	
	@Override
	public String getLocalPath(ProgressDialog dialog) 
	{
		return getLocalPath();
	}
	
	@Override
	public String getLocalPath(LibraryProgressItem item) 
	{
		String absolutePath = null;

		OutputStream os = null;
		try {
			File sevenZipDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
            if (!sevenZipDir.exists()) {
            	sevenZipDir.mkdirs();
            }		

            File dir = new File(sevenZipDir, getParent());
            if (!dir.exists()) {
            	dir.mkdirs();
            }

            final String internalName = getInternalName();
            File localFile = new File(dir, internalName);
            // Extraction runs only when no cached file exists. It writes to a temp file that is
            // renamed once complete, so an interrupted run never leaves a partial file under the
            // final name.
            if (!FileHelper.exists(localFile)) {
            	
            	// Get temp file
            	File localTempFile = FileHelper.getTempFileForDownload(localFile);

            	os = new FileOutputStream(localTempFile);
        		extractEntryToStream(os, dir);
        		
        		// Close stream before to rename the file
            	os.close();            	

            	// Then finally rename the file
            	localTempFile.renameTo(localFile);
            }
            absolutePath = localFile.getAbsolutePath();
		} catch (Throwable e) {
			LOG.error("Unable to un7z file: " + getPath(), e);
			CoreHelper.forceMemoryGc();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOG.error("Unable to close file", e);
				}
			}
		}

		return absolutePath;
	}
    
    /**
     * 7za writes the entry under its own name into a subdirectory of dir, so cached pages in
     * dir are never overwritten. That file is then copied to os and
     * deleted. The lock on filepath spans extract, copy and delete, but only between entries
     * holding the same String instance, as entries from one getFiles call do.
     */
    private void extractEntryToStream(OutputStream os, File dir) throws Exception
    {
		// Get the size of the entry 
        long totalBytes = entry.getSize(); 

		// Extract size bytes
		byte buf[] = new byte[BUFFER_SIZE];
		synchronized(filepath)
		{
			FileInputStream fis = null;
			File tempFile = null;
			try {
				final File extractDir = new File(dir, EXTRACT_FOLDER);
				if (!extractDir.exists()) {
					extractDir.mkdirs();
				}
				tempFile = new File(extractDir, entry.getName());
				// Checked before extraction, so a name such as "../x.jpg" that resolves outside
				// the extraction directory is rejected and nothing is extracted.
				if (!isInsideDirectory(extractDir, tempFile)) {
					throw new RuntimeException("Invalid 7z entry name: " + entry.getName());
				}
				
				int res = jni.extract(new File(filepath), extractDir, entry.getName());
				// Only 2 and 8 count as failure. Any other code goes on, and opening the file then
				// throws if it was not written.
				if (res == 2) {
					throw new RuntimeException("Unable to extract 7z file, code=" + res);
				} else if (res == 8) {
					throw new RuntimeException("Unable to extract 7z file because OutOfMemory, code=" + res);
				}
				
				fis = new FileInputStream(tempFile);

				long bytesCopied = 0L;
				while (bytesCopied < totalBytes) 
				{
					final int count;
					// Each read is capped at the remaining bytes, so no more than getSize() bytes
					// are written. A size of 0 copies nothing.
					int nbReadBytes = (int)(totalBytes - bytesCopied);
					if (nbReadBytes < buf.length) {
						count = fis.read(buf, 0, nbReadBytes);
					} else {
						count = fis.read(buf);
					}
					
					os.write(buf, 0, count);
					bytesCopied += count;
				}		
				
				fis.close();
				// Reached only after a full copy. On an exception the extracted file stays in the
				// extraction directory.
				tempFile.delete();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LOG.error("Unable to close 7z file", e);
					}
				}
			}
		}
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/cache/a"
     * from matching "/cache/ab/x".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException
    {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
    }

	@Override
	public String getLocalPathForThumbnail()
	{
		return getLocalPathForThumbnail(null);
	}
	
	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem item) 
	{
		return getLocalData(item);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem item)
	{		
		// The thumbnail is read from the whole extracted file
		return getLocalPath();
	}
	
	@Override
	public String getLocalPathForCover()
	{
		return getLocalPathForThumbnail();
	}
	

	@Override
	public String getLocalPathForCover(LibraryProgressItem item)
	{
		return getLocalPathForThumbnail(item);
	}
	
	/**
	 * Archive file name, also used as the cache subdirectory and cache module.
	 */
	@Override
	public String getParent() 
	{
		return sevenZipFileName;
	}

	@Override
	public String getName()
	{
		return SevenZipProvider.getEntryName(entry);
	}
	
	@Override
	public String getCacheModule() 
	{
		return getParent();
	}
	
	@Override
	public String getCacheId() 
	{
		return getName();
	}
	
	@Override
	public boolean isLocal() 
	{
		return true;
	}
	
	public String getInternalName()
	{
		return SevenZipProvider.getEntryName(entry);
	}

	@Override
	public String getPath() 
	{
		return SevenZipProvider.getEntryName(entry);
	}

	@Override
	public boolean isFile() 
	{
		return !entry.isDirectory();
	}

	@Override
	public boolean isFolder() 
	{
		return entry.isDirectory();
	}

	@Override
	public boolean isStream() 
	{
		return false;
	}

	/**
	 * Case-insensitive order of flattened paths, which is not the order the provider sorts entries
	 * in.
	 */
	@Override
	public int compareTo(ProviderEntry another) 
	{
		return getPath().compareToIgnoreCase(another.getPath());
	}

	@Override
	public String getPrettyPath() 
	{
		return getPath();
	}

	@Override
	public void download(String username, ProgressDialog dlg) 
	{
		// Nothing to do in this method
	}

	@Override
	public long getSize()
	{
		return entry.getSize();
	}

	@Override
	public void addDownloadListener(DownloadListener downloadListener) 
	{
		// Nothing to do in this method
	}
	
	@Override
	public void removeDownloadListener(DownloadListener downloadListener)
	{
		// Nothing to do in this method
	}
	
	@Override
	public void notifyDownloadProgress(int currentPart, int maxPart) 
	{
		// Nothing to do in this method
	}
	
	@Override
	public void close()
	{
		// Nothing to do in this method
	}

	/**
	 * Deletes both the cached file and any leftover temp file from an interrupted extraction.
	 * Creates the cache directories if they are missing.
	 */
	@Override
	public void cleanLocalData() 
	{
		try {
			File sevenZipDir = new File(cacheRoot + SEPARATOR + SEVEN_ZIP_FOLDER);
	        if (!sevenZipDir.exists()) {
	        	sevenZipDir.mkdirs();
	        }		

	        File dir = new File(sevenZipDir, getParent());
	        if (!dir.exists()) {
	        	dir.mkdirs();
	        }
	        
	        // Same value as getInternalName, so this matches the file that getLocalPath wrote.
	        String name = getName();
            File localFile = new File(dir, name);

            File tempFile = FileHelper.getTempFileForDownload(localFile);
            if (localFile.exists()) {
            	localFile.delete();
        	}
            if (tempFile.exists()) {
            	tempFile.delete();
        	}
            
		} catch (Throwable e) {
			LOG.error("Unable to delete local file for entry : " + getName(), e);
		}
	}
}
