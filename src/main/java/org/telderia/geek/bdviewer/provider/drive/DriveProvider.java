/*
 * Singleton provider that lets the viewer browse a Google Drive account and fetch its files for
 * reading. getFile turns a Drive file id into a DriveEntry by fetching its metadata and,
 * recursively, its first parent, and memoizes each result in a shared ProviderCache. getFiles
 * lists a folder's non-trashed subfolders and supported image and document files, page by page,
 * and wraps each child. One of the init overloads must run first to set the account, cache root
 * and Drive service. downloadFile copies content into the local cache folder, downloadData reads
 * it into memory, and both report progress through the entry's listeners while holding the entry's
 * lock.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Timer;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.PathFormater;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.cache.CachedProviderEntry;
import org.telderia.geek.bdviewer.provider.cache.ProviderCache;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * The private constructor and the single INSTANCE mean every caller shares one Drive service, one
 * entry cache and one cached root id.
 */
public final class DriveProvider implements Provider{

	/**
	 * cleanLocalData and downloadFile both build the local copy path as cacheRoot/Drive/cacheId,
	 * so they must use this same subfolder for cleanup to find downloads.
	 */
	static final String DRIVE_FOLDER = "Drive";
	private static final DriveProvider INSTANCE = new DriveProvider();
	private static final Logger LOG = LoggerBuilder.getLogger(DriveProvider.class.getName());
	/**
	 * Copy buffer of 10 KiB; progress is reported once per read into it.
	 */
	private static final int BUFFER_SIZE = 10*1024;

	private String accountName;
	private Drive service;
	private String cacheRoot;
	/**
	 * Holds resolved entries by file id (the root entry under a null key) and folder listings, so
	 * repeat browsing avoids Drive requests until clearFolderCache.
	 */
	private final ProviderCache<DriveEntry> cache = new ProviderCache<DriveEntry>();
	/**
	 * Filled lazily from the About resource by getRootNotSafe and reset by clearFolderCache.
	 */
	private String rootId = null;
	
    /**
     * Turns a folder id into the key getFiles uses to look up a cached listing.
     */
    static final PathFormater FORMATER = new PathFormater("@@SEP@@");

	/**
	 * Every clause repeats trashed = false, so only non-trashed children match; a file passes on
	 * either its MIME type or its extension, and folders pass so the browser can descend into
	 * them.
	 */
	private static final String ARCHIVE_FILTER_QUERY = "(trashed = false and mimeType='application/vnd.google-apps.folder')"
			+ " or (trashed = false and mimeType='image/png')"
			+ " or (trashed = false and fileExtension='png')"
			+ " or (trashed = false and mimeType='image/jpeg')"
			+ " or (trashed = false and fileExtension='jpeg')"
			+ " or (trashed = false and fileExtension='jpg')"
			+ " or (trashed = false and mimeType='image/gif')"
			+ " or (trashed = false and fileExtension='gif')"
			+ " or (trashed = false and mimeType='image/bmp')"
			+ " or (trashed = false and fileExtension='bmp')"
			+ " or (trashed = false and mimeType='application/pdf')"
			+ " or (trashed = false and fileExtension='pdf')"
			+ " or (trashed = false and mimeType='application/x-tar')"
			+ " or (trashed = false and fileExtension='tar')"
			+ " or (trashed = false and fileExtension='cbt')"
			+ " or (trashed = false and mimeType='application/x-7z-compressed')"
			+ " or (trashed = false and fileExtension='7z')"
			+ " or (trashed = false and fileExtension='cb7')"
			+ " or (trashed = false and mimeType='application/zip')"
			+ " or (trashed = false and fileExtension='zip')"
			+ " or (trashed = false and mimeType='application/rar')"
			+ " or (trashed = false and fileExtension='rar')"
			+ " or (trashed = false and mimeType='application/x-rar')"
			+ " or (trashed = false and fileExtension='cbr')"
			+ " or (trashed = false and mimeType='application/x-cbz')"
			+ " or (trashed = false and fileExtension='cbz')"
			+ " or (trashed = false and mimeType='application/x-cbr')"
			+ " or (trashed = false and mimeType='application/epub+zip')"
			+ " or (trashed = false and fileExtension='epub')"
			+ " or (trashed = false and mimeType='image/x.djvu')"
			+ " or (trashed = false and fileExtension='djvu')";

	/**
	 * getFiles sends this query, which also accepts webp images.
	 */
	private static final String ARCHIVE_FILTER_QUERY_WITH_WEBP = ARCHIVE_FILTER_QUERY
			+ " or (trashed = false and mimeType='image/webp')"
			+ " or (trashed = false and fileExtension='webp')";

	private DriveProvider() {
	}

	/**
	 * A null or "../" selection means going back, so the parent is resolved; otherwise the
	 * selection is tried first, falling back to the parent when Drive cannot resolve it and
	 * getFile returns null.
	 */
	@Override
	public ProviderEntry getFile(String parentFileId, String selectedFileId, android.view.View bar) {
		if (selectedFileId == null || "../".equals(selectedFileId)){
			return getFile(parentFileId, bar);
		}
		ProviderEntry file = getFile(selectedFileId, bar);
		if (file == null){
			file = getFile(parentFileId, bar);
		}
		return file;
	}

	@Override
	public DriveEntry getFile(String fileId, final android.view.View bar) {
		// A cache hit returns at once, including the root entry cached under the null id.
		DriveEntry file = (DriveEntry)cache.getEntryFromCache(fileId);
		if (file == null){
			if (fileId != null){
				File toget = null;
				try {
					// Any failure, including a null service before init, is logged and leaves
					// toget null, so null is returned and nothing is cached, letting a later call
					// retry.
					toget = service.files().get(fileId).execute();
				} catch (Throwable e){
					LOG.error("Unable to find file: " + fileId + " on Drive", e);
				}
				if (toget != null){
					DriveEntry parent = null;
					List<ParentReference> ret = toget.getParents();
					if (ret != null){
						java.lang.String parentFile = null;
						// Only the first parent is followed; the recursive getFile walks up the
						// ancestors, caching each, so an uncached file three levels deep costs up
						// to four get requests the first time and none afterwards.
						if (!ret.isEmpty()){
							ParentReference pref = ret.get(0);
							parentFile = pref.getId();
						}
						if (parentFile != null){
							parent = getFile(parentFile, bar);
						}
					}
					file = new DriveEntry(this, toget, parent);
					cache.setEntryFromCache(fileId, file);
				}
			} else {
				// A null id stands for the Drive root; if getRoot fails, the entry is built with a
				// null root id and is still cached.
				file = new DriveEntry(this, getRoot());
				cache.setEntryFromCache(fileId, file); 
			}
		}
		return file;
	}

	@Override
	public ProviderEntry[] getFiles(String folderId, android.view.View bar) {
		// A cached listing is returned as it is, without contacting Drive.
		List<ProviderEntry> ret = cache.getEntriesForFolderFromCache(FORMATER.formatPath(folderId));
		if (ret == null){
			ret = new ArrayList<ProviderEntry>();
			List<ChildReference> items = new ArrayList<ChildReference>();
			// Stays true only if every page was fetched; a failed listing still returns the
			// children gathered so far but is not cached, so the next call lists again.
			boolean listed = true;
			try {
				//check if we can read the folder via Drive
				Drive.Children.List request;
				if (folderId == null){
					String root = getRoot();
					request = service.children().list(root).setQ(ARCHIVE_FILTER_QUERY_WITH_WEBP);
				} else {
					request = service.children().list(folderId).setQ(ARCHIVE_FILTER_QUERY_WITH_WEBP);
				}
				// Each response adds its items and its next-page token; a null token, or a null
				// response, ends the loop. Example: pages returning tokens "a", then "b", then
				// null take three requests.
				do {
					ChildList children = request.execute();
					java.lang.String nextPageToken = null;
					if (children != null){
						items.addAll(children.getItems());
						nextPageToken = children.getNextPageToken();
						if (nextPageToken != null && nextPageToken.length() > 0){
							request.setPageToken(nextPageToken);
						}
					}
					if (nextPageToken == null){
						//finished ...
						break;
					}
				} while (true);
			} catch (Throwable e){
				LOG.error("Unable to list files in : " + folderId + " on Drive", e);
				listed = false;
			}
			// Each child costs one metadata request unless already cached; children whose lookup
			// fails are left out.
			for (ChildReference entry : items){
				DriveEntry prov = getFile(entry.getId(), bar);
				if (prov != null){
					ret.add(new CachedProviderEntry(prov, entry.getId()));
				}
			}
			if (listed){
				cache.setEntriesForFolderFromCache(folderId, ret);
			}
		}
		return ret.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(String folderId, ProviderEntryFilter filter, android.view.View bar) {
		List<ProviderEntry> ret = new ArrayList<ProviderEntry>();
		ProviderEntry[] entries = getFiles(folderId, bar);
		if (entries != null){
			for (ProviderEntry entry : entries){
				if (filter.accept(entry) == true){
					ret.add(entry);
				}
			}
		}
		return ret.toArray(new ProviderEntry[0]);
	}

	@Override
	public Type getType() {
		return Type.DRIVE;
	}

	@Override
	public void preLoad(Activity activity) {

	}

	@Override
	public void init(Context activity, PropertyProvider preferences) {
        cacheRoot = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
        accountName = preferences.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);
        GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
        cred.setSelectedAccountName(accountName);
        service = DriveHelper.getDriveService(cred);
	}

	@Override
	public void saveProperties(SharedPreferences preferences, Intent i) {

	}

	@Override
	public void init(Context activity, String extra, SharedPreferences preferences) {
		if (extra != null){
			String[] vals = extra.split(" ");
			if (vals != null && vals.length == 2){
				accountName = HistoryInfo.decodeExtra(vals[0]);
				cacheRoot = HistoryInfo.decodeExtra(vals[1]);
			}
		}
        GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
        cred.setSelectedAccountName(accountName);
        service = DriveHelper.getDriveService(cred);
	}

	@Override
	public void saveProperties(SharedPreferences preferences, HistoryInfo infos) {
		// Keeps the account and cache root in the history record so a later init from the extra
		// can rebuild the service.
		infos.setExtra(getExtra(preferences));
	}

	@Override
	public void saveProperties(Intent i, ProviderEntry entry, SharedPreferences preferences) {

	}

	@Override
	public String getExtra(SharedPreferences preferences) {
		// The preferences argument is not read; the extra is built only from the current fields.
		return HistoryInfo.encodeExtra(accountName) + " " + HistoryInfo.encodeExtra(cacheRoot);
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}

	@Override
	public void cleanLocalData(ProviderEntry entry) {
		try {
			// Errors here, such as a null entry or cacheRoot, are logged and not rethrown, so
			// cleanup never stops the caller.
			String id = entry.getCacheId();
			// Local copies live under the cache root in the Drive subfolder, named by cache id as
			// the download names them. The folder is created on demand.
			java.io.File localDocDir = new java.io.File(cacheRoot +java.io.File.separator + DRIVE_FOLDER);
			if (localDocDir.exists() == false){
				localDocDir.mkdirs();
			}
			java.io.File destinationFile = new java.io.File(localDocDir, id);
			java.io.File tmpLocalFile = FileHelper.getTempFileForDownload(destinationFile);
			if (destinationFile.exists() == true){
				destinationFile.delete();
			}
			if (tmpLocalFile.exists() == true){
				tmpLocalFile.delete();
			}
		} catch (Throwable e){
			LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
		}
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void clearFolderCache() {
		// Dropping rootId too makes the next getRoot ask Drive again, which matters after the
		// account changes.
		if (cache != null){
			cache.clearCache();
		}
		rootId = null;
	}

	@Override
	public void clean(Context context) {
		
	}

	@Override
	public String getRoot() {
		String ret = null;
		try {
			ret = getRootNotSafe();
		} catch (Throwable e){
			LOG.error("Unable to find root folder of Drive", e);
		}
		return ret;
	}

	public String getRootNotSafe() throws Exception {
		// With no service yet, null is returned without being memoized, so a call after init still
		// fetches the root; a null About response also leaves rootId null for a later retry.
		if (rootId == null) {
			if (service == null){
				return null;
			}
			About about = service.about().get().execute();
			if (about != null) {
				rootId = about.getRootFolderId();
			}
		}
		return rootId;
	}

	@Override
	public String getDbFileId(String currentProviderPath, String fileId) {
		return fileId;
	}
	
	@Override
	public String getDbPath(String currentProviderPath, String path) {
		return path;
	}

	@Override
	public boolean isHierarchical(){
		return false;
	}

	/**
	 * Convenience overloads: show errors by default and use the cacheRoot field set at init.
	 */
	String downloadFile(final DriveEntry entry, final ProgressDialog dialog, final LibraryProgressItem progress){
		return downloadFile(entry, dialog, progress, true);
	}

	String downloadFile(DriveEntry entry, final ProgressDialog dialog, final LibraryProgressItem progress, boolean showError){
		return downloadFile(cacheRoot, entry, dialog, progress, showError);
	}

	/**
	 * Returns the absolute path of the local copy, or null when the download fails.
	 */
	String downloadFile(String cacheRoot, DriveEntry entry, final ProgressDialog dialog, final LibraryProgressItem progress, boolean showError){
		String carchiveCanonicalPath = null;
		InputStream carchiveIs = null;
		OutputStream carchiveOs = null;
		android.view.View bar = null;
		if (progress != null){
			bar = progress.getBar();
		}
		String path = entry.getPath();
		java.io.File tmpLocalFile = null;
		// Forwards progress to the dialog and the library item; it is registered on the entry only
		// for this call and removed in finally.
		final DownloadListener listener = new DownloadListener(){
			@Override
			public void updateProgress(int progressVal, int max){
				if (dialog != null){
					dialog.setMax(max);
					dialog.setProgress(progressVal);
				}
				if (progress != null){
					progress.updateProgress(progressVal, max);
				}
			}
		};
		try {
			java.io.File localDocDir = new java.io.File(cacheRoot +java.io.File.separator + DRIVE_FOLDER);
			if (localDocDir.exists() == false){
				localDocDir.mkdirs();
			}
			String id = entry.getCacheId();
			final java.io.File destinationFile = new java.io.File(localDocDir, id);
			tmpLocalFile = FileHelper.getTempFileForDownload(destinationFile);
			entry.addDownloadListener(listener);
			long srcLength = entry.getSize();
			// Locking on the entry makes concurrent downloads of the same file wait; the second
			// caller then finds a copy of full length and skips fetching.
			synchronized (entry) {
				// download only when no complete local copy exists
				if (FileHelper.exists(destinationFile) == false
						|| destinationFile.length() != srcLength) {
					if (tmpLocalFile.exists()) {
						tmpLocalFile.delete();
					}
					if (FileHelper.exists(destinationFile)) {
						destinationFile.delete();
					}
					int len = (int) srcLength;
					entry.notifyDownloadProgress(0, len);
					Timer timer = new Timer("download " + path).start();
					carchiveIs = DriveHelper.downloadFile(service, entry.getDriveFile());
					// Bytes go to a temp file and are renamed into place at the end, so a partial
					// file never sits under the final name; a failed transfer leaves only the temp
					// file, which finally deletes.
					carchiveOs = new FileOutputStream(tmpLocalFile);
					byte[] buffer = new byte[BUFFER_SIZE];
					int readed = 0;
					int readIndex = 0;
					// readIndex is the running byte total. Example: a 25,000-byte file read in
					// full 10,240-byte chunks reports 10,240, 20,480 and 25,000 out of 25,000.
					while ((readed = carchiveIs.read(buffer)) > 0) {
						readIndex += readed;
						entry.notifyDownloadProgress(readIndex, len);
						carchiveOs.write(buffer, 0, readed);
					}
					timer.stop();
					carchiveOs.close();
					carchiveIs.close();
					tmpLocalFile.renameTo(destinationFile);
				}
			}
			// The path is returned whether the file was just fetched or was already cached.
			carchiveCanonicalPath = destinationFile.getAbsolutePath();
		} catch (Throwable e){
			String msg = "Unable to download file: " + path + " from drive.";
			LOG.error(msg, e);
			if (showError == true){
				CoreHelper.showErrorToast(bar, msg, e);
			}
		} finally {
			entry.removeDownloadListener(listener);
			if (carchiveIs != null){
				try {
					carchiveIs.close();
				} catch (Throwable e){
					LOG.error("Unable to close file.", e);
				}
			}
			if (carchiveOs != null){
				try {
					carchiveOs.close();
				} catch (Throwable e){
					LOG.error("Unable to close file.", e);
				}
			}
			// The temp file is removed under the same lock, so it cannot be deleted while another
			// download of this entry is writing it.
			synchronized (entry) {
				if (tmpLocalFile != null && tmpLocalFile.exists() == true) {
					tmpLocalFile.delete();
				}
			}
		}
		return carchiveCanonicalPath;
	}

	/**
	 * Unlike downloadFile, the whole file is read into memory on every call, with no local cache
	 * check.
	 */
	byte[] downloadData(DriveEntry entry, LibraryProgressItem progress){
		return downloadData(entry, progress, true);
	}

	byte[] downloadData(DriveEntry entry, final LibraryProgressItem progress, boolean showError){
		ByteArrayOutputStream carchiveOs = null;
		InputStream carchiveIs = null;
		byte[] carchiveBytes = null;
		android.view.View bar = null;
		if (progress != null){
			bar = progress.getBar();
		}
		String path = entry.getPath();
		final DownloadListener listener = new DownloadListener(){
			@Override
			public void updateProgress(int progressVal, int max){
				if (progress != null){
					progress.updateProgress(progressVal, max);
				}
			}
		};
		try {
			entry.addDownloadListener(listener);
			long srcLength = entry.getSize();
			synchronized (entry) {
				int len = (int) srcLength;
				entry.notifyDownloadProgress(0, len);
				Timer timer = new Timer("download " + path + " bytes").start();
				carchiveIs = DriveHelper.downloadFile(service, entry.getDriveFile());
				// 50,000 bytes is only the starting capacity; the stream grows as data arrives.
				carchiveOs = new ByteArrayOutputStream(50000);
				byte[] buffer = new byte[BUFFER_SIZE];
				int readed = 0;
				int readIndex = 0;
				while ((readed = carchiveIs.read(buffer)) > 0) {
					readIndex += readed;
					entry.notifyDownloadProgress(readIndex, len);
					carchiveOs.write(buffer, 0, readed);
				}
				timer.stop();
				// The bytes are taken before closing; on any failure the method returns null.
				carchiveBytes = carchiveOs.toByteArray();
				carchiveOs.close();
				carchiveIs.close();
			}
		} catch (Throwable e){
			String msg = "Unable to download file: " + path + " from drive.";
			LOG.error(msg, e);
			if (showError == true){
				CoreHelper.showErrorToast(bar, msg, e);
			}
		} finally {
			entry.removeDownloadListener(listener);
			if (carchiveIs != null){
				try {
					carchiveIs.close();
				} catch (Throwable e){
					LOG.error("Unable to close file.", e);
				}
			}
			if (carchiveOs != null){
				try {
					carchiveOs.close();
				} catch (Throwable e){
					LOG.error("Unable to close file.", e);
				}
			}
		}
		return carchiveBytes;
	}

	/**
	 * Returns the one shared provider.
	 */
	public static DriveProvider getInstance(){
		return INSTANCE;
	}

}
