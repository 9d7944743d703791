/*
 * Represents one entry of a local tar archive and extracts its bytes on demand, either into a
 * cache file or into memory. Each extraction reopens the archive and skips forward header by
 * header to the wrapped entry, because a tar stream cannot seek. Cache files live at
 * cacheRoot/Tar/<archive file name>/<flattened entry name>. getLocalPath creates that file only
 * once, and cleanLocalData deletes it along with its temporary file. The thumbnail, cover and id
 * methods all resolve to the full extracted entry or its flattened name.
 */
package org.telderia.geek.bdviewer.provider.tar;

import android.app.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class TarProviderEntry implements ProviderEntry{
	private static final Logger LOG = LoggerBuilder.getLogger(TarProviderEntry.class.getName());
	public static final String SEPARATOR = File.separator;
	private static final String TAR_FOLDER = "Tar";
	/**
	 * Used as both the copy chunk size and the starting capacity of the in-memory buffer.
	 */
	private static final int BUFFER_SIZE = 10240;
	//State information
	private final String tarFileName;
	/**
	 * Path of the archive on disk, also used as the lock that serialises extractions sharing this
	 * path string instance.
	 */
	private final String filepath;
	//Archive Entry to wrap
	private final TarArchiveEntry entry;
	private final String cacheRoot;
	
	public TarProviderEntry(String tarFileName,String filepath, TarArchiveEntry entry, String cacheRoot) {
		this.tarFileName=tarFileName;
		this.filepath=filepath;
		this.entry=entry;
		this.cacheRoot=cacheRoot;
	}

	@Override
	public void removeDownloadListener(DownloadListener listener) {
	}
	
	@Override
	public String getLocalPath() {
		// The cast picks the LibraryProgressItem overload; a bare null would be ambiguous against
		// the ProgressDialog one.
		return getLocalPath((LibraryProgressItem)null);
	}

	@Override
	public String getLocalPath(ProgressDialog progress) {
		return getLocalPath();
	}
	
	@Override
	public String getLocalPath(LibraryProgressItem progress) {
		String path=null;
		FileOutputStream out=null;
		try{
			//Get local file path in cache
			File tar=new File(cacheRoot+SEPARATOR+TAR_FOLDER);
			if(!tar.exists()){
				tar.mkdirs();
			}
			String parent=getParent();
			File parentFile=new File(tar,parent);
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			
			String internalName=getInternalName();
			File destfile = new File(parentFile,internalName);
			//Untar the image
			if(!FileHelper.exists(destfile)){
				//Init local file
				File tempFile=FileHelper.getTempFileForDownload(destfile);
				out=new FileOutputStream(tempFile);
				extractEntryToStream(out);
				//Close output stream
				out.close();
				//Move temp file
				tempFile.renameTo(destfile);
			}
			path=destfile.getAbsolutePath();
		} catch (Throwable e) {
			LOG.error("Unable to untar file: "+getPath(),e);
			CoreHelper.forceMemoryGc();
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("Unable to close file",e);
				}
			}
		}
		return path;
	}
	
	/**
	 * Copies exactly entry.getSize() bytes. For example, a 25000-byte entry is read as 10240,
	 * 10240, then a capped read of 4520.
	 */
	private void extractEntryToStream(OutputStream out) throws Exception{
		//Read the entry
		long entrySize=entry.getSize();
		//Extract the file
		InputStream inputStream = null;
		byte data[] = new byte[BUFFER_SIZE];
        synchronized (filepath) {
    	    inputStream=getInputStream();
    		try{
        		long total=0;
    	        int count;
    	        while(total<entrySize){
	        	    int remaining=(int)(entrySize-total);
	        	    if(remaining<BUFFER_SIZE){
	        	    	count = inputStream.read(data, 0, remaining);
	        	    }else{
	        	    	count = inputStream.read(data);
	        	    }
    	            total+=count;
    	            out.write(data, 0, count);
    	        }
    	        inputStream.close();
    		}finally{
    			if(inputStream!=null){
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    					LOG.error("Unable to close tar file",e);
    				}
    			}
    		}
        }
	}
	
	/**
	 * Returns a stream positioned at the wrapped entry's data; the caller owns it and closing it
	 * closes the file.
	 */
	private InputStream getInputStream() throws Exception{
		TarArchiveInputStream inputStream=null;
		InputStream res=null;
		BufferedInputStream in=null;
        //Open tar file
		in = new BufferedInputStream(new FileInputStream(filepath));
		try{
		//Skip entries until the wrapped one is reached
		inputStream = new TarArchiveInputStream(in);
		TarArchiveEntry nextEntry=null;
		while((nextEntry=inputStream.getNextTarEntry())!=null && !nextEntry.equals(entry)){
		}
		}catch(Exception e){
			try {
				in.close();
			} catch (IOException ce) {
				LOG.error("Unable to close tar file",ce);
			}
			throw e;
		}
		res = inputStream;
		return res;
	}

	@Override
	public String getLocalPathForThumbnail(){
		return getLocalPathForThumbnail(null);
	}

	@Override
	public String getLocalPathForThumbnail(LibraryProgressItem cover) {
		// Thumbnails and covers are the full extracted entry; the progress argument is ignored.
		return getLocalPath();
	}
	@Override
	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	@Override
	public String getLocalPathForCover(LibraryProgressItem cover) {
		return getLocalPathForThumbnail(cover);
	}

	@Override
	public String getName() {
		// Name, internal name, path and id are all the flattened entry name, which also names the
		// cache file.
		return TarProvider.getEntryName(entry);
	}
	
	public String getInternalName() {
		return TarProvider.getEntryName(entry);
	}
	
	@Override
	public String getId() {
		return getName();
	}
	
	/**
	 * Last segment of the raw entry name, e.g. "ch1/page01.jpg" gives "page01.jpg".
	 */
	public String getOldId() {
		File file=new File(entry.getName());
		return file.getName();
	}

	@Override
	public String getPath() {
		return TarProvider.getEntryName(entry);
	}

	@Override
	public boolean isFile() {
		return entry.isFile();
	}
	
	@Override
	public boolean isFolder() {
		return entry.isDirectory();
	}
	
	@Override
	public boolean isStream() {
		return false;
	}
	
	@Override
	public boolean isLocal() {
		return true;
	}
	
	@Override
	public int compareTo(ProviderEntry another){
		return getPath().compareToIgnoreCase(another.getPath());
	}
	
	@Override
	public String getPrettyPath() {
		return getPath();
	}
	
	@Override
	public String getParent(){
		// The archive file name groups this entry's cache files and also serves as the cache
		// module.
		return tarFileName;
	}

	@Override
	public long getSize() {
		return entry.getSize();
	}

	@Override
	public void cleanLocalData(){
		try{
			File tar=new File(cacheRoot+SEPARATOR+TAR_FOLDER);
			if(!tar.exists()){
				tar.mkdirs();
			}
			
			String parent=getParent();
			File parentFile=new File(tar,parent);
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			
			String name=getName();
			File destfile = new File(parentFile,name);
			File tempFile=FileHelper.getTempFileForDownload(destfile);

			//Delete final
			if(destfile.exists()){
				destfile.delete();
			}
			
			//Delete temp file
			if(tempFile.exists()){
				tempFile.delete();
			}
		}catch(Throwable t){
			LOG.error("Unable to delete local file for entry : "+getName(),t);
		}
	}

	@Override
	public void download(String desDirectory, ProgressDialog progress) {	}

	@Override
	public void close() {}

	@Override
	public void addDownloadListener(DownloadListener listener) {	}
	@Override
	public void notifyDownloadProgress(int total, int downloaded) {}
	@Override
	public String getCacheModule() {
		return getParent();
	}
	@Override
	public String getCacheId() {
		return getName();
	}

	/**
	 * Extracts into memory without touching the cache; returns null if extraction fails.
	 */
	@Override
	public byte[] getLocalData(LibraryProgressItem progress) {
		byte[] res=null;
		try{
			//Init output buffer
			ByteArrayOutputStream out=new ByteArrayOutputStream(BUFFER_SIZE);
			//Untar the image
			extractEntryToStream(out);
			res=out.toByteArray();
			out.close();
		} catch (Throwable e) {
			LOG.error("Unable to untar file: "+getPath(),e);
			CoreHelper.forceMemoryGc();
		}
		return res;
	}

	@Override
	public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
		return getLocalData(progress);
	}

}
