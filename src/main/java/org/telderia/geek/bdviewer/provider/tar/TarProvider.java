/*
 * Lists and names the image entries of a tar archive (".tar" or ".cbt") stored at a local path.
 * getFiles reads every entry header in one pass and sorts the entries in Windows Explorer filename
 * order. It then wraps each entry in a TarProviderEntry and keeps only those the image filter
 * accepts. Entry names are flattened by getEntryName so each can serve as a single file name;
 * TarProviderEntry uses the same helper for its name, id and cache file. Fetching a single file by
 * name is handed to CompressedFileManager.
 */
package org.telderia.geek.bdviewer.provider.tar;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class TarProvider implements ArchiveProvider{
	private static final Logger LOG = LoggerBuilder.getLogger(TarProvider.class.getName());
	private static final String[] SUPPORTED_EXTENSION= new String[]{".cbt",".tar"};
	private static final Comparator<TarArchiveEntry> COMPARATOR = new TarEntryComparator();
	private static final ProviderEntryFilter IMAGE_FILTER = new OnlyImageProviderEntryFilter(false);

	@Override
	public ProviderEntry[] getFiles(ProviderEntry externalProvider, String tempDir){
		// Stays null when the path is null, the file does not exist, or reading fails, so callers
		// get null rather than an empty array in those cases.
		ProviderEntry[] providerEntries=null;
		String localPath=externalProvider.getLocalPath();
		if(localPath!=null){
			File tarFile=new File(localPath);
			if(tarFile.exists()){
				//Open Archive
				try{
					BufferedInputStream in=new BufferedInputStream(new FileInputStream(tarFile));
					TarArchiveInputStream tarInputStream=new TarArchiveInputStream(in);
					// The inner finally closes the tar stream, and with it the file, even when
					// listing throws; the outer catch then only logs.
					try{
					//Load entries
					Enumeration<? extends TarArchiveEntry> entries=getEntries(tarInputStream);
					if(entries!=null){
						List<? extends TarArchiveEntry> list=Collections.list(entries);
						// The sort runs before the filter, so the returned images come out in
						// natural filename order, e.g. "page2" before "page10".
						Collections.sort(list, COMPARATOR);
						List<ProviderEntry> files=new ArrayList<ProviderEntry>();
						//Build files list
						for (TarArchiveEntry tarArchiveEntry : list) {
							if(tarArchiveEntry!=null){
								// Each entry keeps the archive path and cache directory so it can
								// reopen the archive and extract itself later.
								TarProviderEntry archiveEntry=new TarProviderEntry(tarFile.getName(),localPath,tarArchiveEntry, tempDir);
								//Add entry if it is accepted by the image filter
								if(IMAGE_FILTER.accept(archiveEntry)){
									files.add(archiveEntry);
								}
							}
						}
						providerEntries=files.toArray(new ProviderEntry[0]);
					}
					}finally{
						tarInputStream.close();
					}
				} catch (Throwable e) {
					LOG.error("Unable to open tar file : "+tarFile.getPath(),e);
				}
			}
		}
		
		return providerEntries;
	}

	/**
	 * Reads the whole archive sequentially, header by header; an empty archive gives an empty
	 * enumeration, not null.
	 */
	private Enumeration<? extends TarArchiveEntry> getEntries(TarArchiveInputStream tarInputStream) throws IOException {
		List<TarArchiveEntry> entries=new ArrayList<TarArchiveEntry>();
		TarArchiveEntry nextEntry=null;
	    while((nextEntry=tarInputStream.getNextTarEntry())!=null){
	    	entries.add(nextEntry);
	    }
	    return Collections.enumeration(entries);
	}

	@Override
	public boolean isFormatWithFixedHeader() {
		return false;
	}

	@Override
	public boolean isSupportedFile(byte[] b) {
		// Accepts any header bytes, so tar files are recognised only through
		// isSupportedFile(String).
		return true;
	}

	@Override
	public boolean isSupportedFile(String filename){
		// The match is case-insensitive and on the suffix only; "Comic.CBT" is supported,
		// "comic.tar.gz" is not.
		boolean supported=false;
		if(filename!=null){
			String lowerCase=filename.toLowerCase();
			for (String ext : SUPPORTED_EXTENSION) {
				if(lowerCase.endsWith(ext)){
					supported=true;
					break;
				}
			}
		}
		return supported;
	}

	@Override
	public void clean(Context ctx) {}

	@Override
	public void preLoad(Activity ctx) {}
	
	/**
	 * Replaces both '/' and '\' with "-C_V-" so nested paths become flat names, e.g.
	 * "ch1/page01.jpg" becomes "ch1-C_V-page01.jpg".
	 */
	static String getEntryName(TarArchiveEntry te) {
		String replace=te.getName().replaceAll("/", "-C_V-").replaceAll("\\\\", "-C_V-");
		return replace;
	}

	@Override
	public ProviderEntry getFile(ProviderEntry archive, String tempDir, String filename) {
		return CompressedFileManager.getFile(this,archive,tempDir,filename);
	}

	@Override
	public String getNameWithoutExtension(String name){
		// Strips only the first matching supported extension and keeps the original case, e.g.
		// "My.Comic.CBT" gives "My.Comic"; other names come back unchanged, and null stays null.
		String res=name;
		if(name!=null){
			String lowerCase=name.toLowerCase();
			for (String ext : SUPPORTED_EXTENSION) {
				if(lowerCase.endsWith(ext)){
					int lastIndexOf=lowerCase.lastIndexOf(ext);
					if(lastIndexOf!=-1){
						res=name.substring(0,lastIndexOf);
					}
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Orders entries by their full archive path; a null entry sorts after any non-null one.
	 */
	private static final class TarEntryComparator implements Comparator<TarArchiveEntry>{
		@Override
		public int compare(TarArchiveEntry object1,TarArchiveEntry object2){
			int comp=1;
			if(object2==null){
				comp=-1;
			}else if(object1!=null){
				String path1=object1.getName();
				String path2=object2.getName();
				comp=WindowsExplorerFilenameComparator.INSTANCE.compare(path1,path2);
			}
			return comp;
		}
	}
}
