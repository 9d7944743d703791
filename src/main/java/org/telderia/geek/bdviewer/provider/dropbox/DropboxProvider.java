/*
 * Singleton Dropbox provider that resolves paths, lists folders and downloads files through a
 * Dropbox v2 client. Entries are kept in a shared ProviderCache keyed by path. Either init
 * overload stores the cache root and obtains the client session; until a session exists, uncached
 * lookups return null and listings come back empty. Entries call back into downloadFile, which
 * mirrors the remote path under a Dropbox folder of the cache root via a temporary file, or into
 * downloadData, which reads straight into memory. Each transfer registers a listener on the entry
 * so progress reaches a dialog or progress item.
 */
package org.telderia.geek.bdviewer.provider.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ProgressOutputStream;
import org.telderia.geek.bdviewer.core.Timer;
import org.telderia.geek.bdviewer.core.access.DropboxHelper;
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

public final class DropboxProvider implements Provider {
	
	private final static Logger LOG = LoggerBuilder.getLogger(DropboxProvider.class.getName());
	
	/**
	 * Eagerly created single instance; the constructor is private and callers use getInstance.
	 */
	private static final DropboxProvider INSTANCE = new DropboxProvider();
	
	private static final String DROPBOX_FOLDER = "Dropbox";
	
	static final String EMPTY = "";

	static final String ROOT = "/";
		
    /**
     * Joins parent and file name for getFile(parent, filename).
     */
    final static PathFormater FORMATER = new PathFormater(DropboxEntry.SEPARATOR);
    
    /**
     * Shared by every entry: maps paths to entries and folder paths to listings, and supplies the
     * lock that guards entry creation.
     */
    private final ProviderCache<DropboxEntry> cache = new ProviderCache<>();

	/**
	 * Set by either init overload; the SharedPreferences overload decodes it from a history extra
	 * produced by getExtra.
	 */
	private String cacheRoot;
	
	/**
	 * Null until init obtains a session; lookups and listings skip remote calls while it is null.
	 */
	private DbxClientV2 dropboxApi;
	
	private DropboxProvider() {
	}

	@Override
	public ProviderEntry getFile(final String parent, final String filename, final View toastParent) {
		return getFile(FORMATER.formatPath(parent, filename), toastParent);
	}

	@Override
	public ProviderEntry getFile(String path, View toastParent) {
        DropboxEntry res = null;
        // Unlocked fast path; the locked re-check below ensures two threads resolving the same
        // path end up sharing one entry.
        res = cache.getEntryFromCache(path);
        if (res == null) {
        	if (dropboxApi != null) {
				try {
            		// Both / and the empty string denote the root, which has no metadata and gets
            		// a DropboxRootEntry.
            		final boolean root = ROOT.equals(path) || EMPTY.equals(path);
					
					final Timer timer1 = new Timer("get metadata of " + path).start();
					final Metadata metadata = root ? null : dropboxApi.files().getMetadata(path);
					timer1.stop();
					// A non-root path with no metadata returns null without caching anything.
					if (metadata == null && !root) {
						return null;
					}
                   
                    synchronized (cache.getEntryForPathLock()) {
                        res = cache.getEntryFromCache(path);
                        if (res == null) {
                        	res = root ? new DropboxRootEntry(this) : new DropboxEntry(this, metadata);
                            cache.setEntryFromCache(path, res);
                        }
					}
                } catch (final Exception e) {
                	// Any failure is logged and toasted, and res stays null with nothing cached.
                	final String errorMessage = "Unable to get dropbox file : " + path;
                	LOG.error(errorMessage, e);
                	CoreHelper.showErrorToast(toastParent, errorMessage, e);
                }
        	}
        }
        return res;
	}

	@Override
	public ProviderEntry[] getFiles(final String path, final View toastParent) {
        // When the cache already holds a listing for this path, it is returned without contacting
        // Dropbox.
        List<ProviderEntry> res = cache.getEntriesForFolderFromCache(path);
        if (res == null) {
        	res = new ArrayList<>();
        	if (dropboxApi != null) {
        		try {
        			// The API addresses the root as the empty string, so / is translated; the
        			// cache key below stays the original path.
        			final String cleanPath = ROOT.equals(path) ? EMPTY : path;
        			
        			final Timer timer1 = new Timer("get list of files in " + cleanPath).start();
					ListFolderResult result = dropboxApi.files().listFolder(cleanPath);
					timer1.stop();
                    boolean hasMore = true;
                    // Pages through the listing: each page's entries are added, then
                    // listFolderContinue with the cursor fetches the next page until hasMore is
                    // false.
                    while (hasMore) {
                    	for (Metadata entry : result.getEntries()) {
	                        if (entry != null) {
	                            final String metadataPath = entry.getPathDisplay();
	                            DropboxEntry entryToAdd;
	    						// Reuses an entry already created by getFile or an earlier
	    						// listing, so download listeners and the per-entry lock stay on
	    						// one object; new entries are keyed by display path.
	    						synchronized (cache.getEntryForPathLock()) {
	    	                        entryToAdd = cache.getEntryFromCache(metadataPath);
	    	                        if (entryToAdd == null) {
	    	    	                    entryToAdd = new DropboxEntry(this, entry);
	    	    	                    cache.setEntryFromCache(metadataPath, entryToAdd);
	    	    					}
	    						}
	    						
	    						res.add(new CachedProviderEntry(entryToAdd, metadataPath));
	    					}
                    	}

                    	hasMore = result.getHasMore();
	                    if (hasMore) {
	        				final Timer timer2 = new Timer("get next page of list of files in " + cleanPath).start();
	        				result = dropboxApi.files().listFolderContinue(result.getCursor());
	        				timer2.stop();
	                    }
                    }
                    // Only a listing that finished all pages is cached; on failure, the entries
                    // gathered so far are returned uncached.
                    cache.setEntriesForFolderFromCache(path, res);
				} catch (final Throwable t) {
					final String errorMessage = "Unable to list dropbox files in : " + path;
					LOG.error(errorMessage, t);
					CoreHelper.showErrorToast(toastParent, errorMessage, t);
				}
        	}
        }
        
        return res.toArray(new CachedProviderEntry[0]);
	}

	@Override
	public ProviderEntry[] getFiles(final String path, final ProviderEntryFilter filter, final View toastParent) {
		final List<ProviderEntry> res = new ArrayList<>();
		
		final ProviderEntry[] files = getFiles(path, toastParent);
		if (files != null) {
			for (final ProviderEntry entry : files) {
				// Filtering happens after the full listing, so the filtered call also benefits
				// from the folder cache.
				if (filter.accept(entry)) {
					res.add(entry);
				}
			}
		}

		return res.toArray(new ProviderEntry[0]);
	}

	@Override
	public Type getType() {
		return Type.DROPBOX;
	}

	@Override
	public void init(final Context context, final PropertyProvider propertyProvider) {
		cacheRoot = propertyProvider.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
		dropboxApi = DropboxHelper.getSession(context);
	}

    /**
     * Remote parent used as the cache subfolder, e.g. /comics/vol1.cbz gives /comics; a null path
     * falls back to the separator.
     */
    private String getParent(final String path) {
    	String res = DropboxEntry.SEPARATOR;
    	if (path != null) {
    		res = new File(path).getParent();
    	}
    	return res;
    }
    
    /**
     * Last path segment, e.g. vol1.cbz; a null path yields the separator.
     */
    private static String getName(final String path) {
    	String res = DropboxEntry.SEPARATOR;
    	if (path != null) {
    		res = new File(path).getName();
    	}
    	return res;
    }
    
    public String downloadFile(final String cacheRootParam, final DropboxEntry file, final ProgressDialog progress,
    		final LibraryProgressItem progressItem, final boolean showError) {
    	
    	String res = null;
    	
    	// Errors are toasted on the progress item's bar when one is given, otherwise with a null
    	// parent.
    	final View errorToastParent = progressItem != null ? progressItem.getBar() : null;
		
        // Forwards the entry's progress to whichever of the dialog and the progress item were
        // supplied.
        DownloadListener listener = new DownloadListener() {

			@Override
			public void updateProgress(final int currentProgress, final int maxProgress) {
				if (progress != null) {
					progress.setMax(maxProgress);
					progress.setProgress(currentProgress);
				}
				
				if (progressItem != null) {
					progressItem.updateProgress(currentProgress, maxProgress);
				}
			}
    	};
    	
        FileOutputStream fos = null;
        File temp = null;
        try {
            file.addDownloadListener(listener);
            // The local copy lives at cacheRoot/Dropbox/remote parent/name, e.g. /comics/vol1.cbz
            // under cache root /data/cache becomes /data/cache/Dropbox/comics/vol1.cbz.
            final File cacheDir = new File(cacheRootParam + File.separator + DROPBOX_FOLDER);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            final String path = file.getPath();
            final String parentPath = getParent(path);
            final String modulePath = parentPath;
            final File moduleDir = new File(cacheDir, modulePath);
            if (!moduleDir.exists()) {
                moduleDir.mkdirs();
            }
            final String name = getName(path);
            final File local = new File(moduleDir, name);
            temp = FileHelper.getTempFileForDownload(local);
            
			// Locking on the entry means concurrent downloads of the same item never write the
			// same temp file at once; a later caller waits and then finds the complete local copy.
			synchronized (file) {
				// download only when no complete local copy is present
                if (!FileHelper.exists(local) || local.length() != file.getSize()) {
                    // A copy whose length differs from the remote size counts as incomplete, so
                    // the stale temp and local files are removed before fetching again.
                    if (temp.exists()) {
                    	temp.delete();
                    }
                    if (FileHelper.exists(local)) {
                        local.delete();
                    }
                    
        			// Announces 0 of the total before any bytes arrive, so bars can set their
        			// maximum first.
        			final int totalBytesToDownload = (int) file.getSize();
        			file.notifyDownloadProgress(0, totalBytesToDownload);

        			fos = new FileOutputStream(temp);
        			final Timer timer1 = new Timer("download " + path).start();
					// Bytes go to the temp file; ProgressOutputStream reports each chunk, and the
					// entry rebroadcasts it to every listener.
					dropboxApi
						.files()
						.download(file.getPath())
						.download(new ProgressOutputStream(
							totalBytesToDownload,
							fos,
							new ProgressOutputStream.Listener() {
								
								@Override
								public void progress(final long currentBytes, final long totalBytesToDownload) {
									file.notifyDownloadProgress((int) currentBytes, (int) totalBytesToDownload); 
								}
							}));
					timer1.stop();
					// Closed before the rename so the content is complete on disk; closing again
					// in finally is harmless.
					fos.close();
					// The full file appears under its final name only after the transfer ends, so
					// a partial download never passes for a cached copy.
					temp.renameTo(local);
                }
                
                // Returned both after a fresh download and when a matching local copy already
                // existed.
                res = local.getAbsolutePath();
			}
        } catch (final Throwable t) {
        	// On failure res stays null, and the toast is shown only when showError is set.
        	final String errorMessage = "Unable to download file:" + file.getPath() + " from dropbox.";
        	LOG.error(errorMessage, t);
            if (showError) {
            	CoreHelper.showErrorToast(errorToastParent, errorMessage, t);
            }
        } finally {
            // Detaches this call's listener so later transfers of the entry don't update this
            // dialog or item.
            file.removeDownloadListener(listener);
            if (fos != null) {
                try {
					fos.close();
				} catch (final Throwable e) {
					LOG.error("Unable to close file.", e);
				}
            }
    		// Deletes a leftover temp file under the same entry lock, so it never removes a temp
    		// file that another download of this entry is still writing.
    		synchronized (file) {
                if (temp != null && temp.exists()) {
                	temp.delete();
                }
    		}
        }
        return res;
    }

	public String downloadFile(final DropboxEntry file, final ProgressDialog progress, final LibraryProgressItem progressItem) {
		// Uses the configured cacheRoot and shows errors.
		return downloadFile(cacheRoot, file, progress, progressItem, true);
	}

	public String downloadFile(final DropboxEntry file, final ProgressDialog progressDialog, final LibraryProgressItem progressItem, final boolean showError) {
		return downloadFile(cacheRoot, file, progressDialog, progressItem, showError);
	}

	public byte[] downloadData(final DropboxEntry file, final LibraryProgressItem progressItem) {
		return downloadData(cacheRoot, file, progressItem, true);
	}

	public byte[] downloadData(final DropboxEntry file, final LibraryProgressItem progressItem, final boolean showError) {
		return downloadData(cacheRoot, file, progressItem, showError);
	}
	
    /**
     * Downloads the whole file into memory and returns its bytes, or null on failure; nothing is
     * written to the cache directory.
     */
    public byte[] downloadData(final String cacheRootParam, final DropboxEntry file, final LibraryProgressItem progressItem,
    		final boolean showError) {
    	
    	byte[] res = null;
    	
    	final View errorToastParent = progressItem != null ? progressItem.getBar() : null;
		
        DownloadListener listener = new DownloadListener() {

			@Override
			public void updateProgress(final int currentProgress, final int maxProgress) {
				if (progressItem != null) {
					progressItem.updateProgress(currentProgress, maxProgress);
				}
			}
    	};
    	
        ByteArrayOutputStream baos = null;
        try {
            file.addDownloadListener(listener);
			// Holds the same per-entry lock as downloadFile, so these methods never transfer one
			// entry twice at the same time.
			synchronized (file) {

        		final int totalBytesToDownload = (int) file.getSize();
    			file.notifyDownloadProgress(0, totalBytesToDownload);

            	// 50000 is only the initial capacity; the buffer grows as bytes arrive.
            	baos = new ByteArrayOutputStream(50000);
    			final String path = file.getPath();
    			final Timer timer1 = new Timer("download " + path + " bytes").start();
				dropboxApi
					.files()
					.downloadBuilder(path)
					.download(new ProgressOutputStream(
						totalBytesToDownload,
						baos,
						new ProgressOutputStream.Listener() {
							
							@Override
							public void progress(final long currentBytes, final long totalBytesToDownload) {
								file.notifyDownloadProgress((int) currentBytes, (int) totalBytesToDownload); 
							}
						}));
				timer1.stop();
				res = baos.toByteArray();
				baos.close();
			}
        } catch (final Throwable t) {
        	final String errorMessage = "Unable to download file:" + file.getPath() + " from dropbox.";
        	LOG.error(errorMessage, t);
            if (showError) {
            	CoreHelper.showErrorToast(errorToastParent, errorMessage, t);
            }
        } finally {
            file.removeDownloadListener(listener);
            if (baos != null) {
                try {
					baos.close();
				} catch (final Throwable e) {
					LOG.error("Unable to close file.", e);
				}
            }
        }
        return res;
    }

	@Override
	public void preLoad(final Activity activity) {
	}

	@Override
	public void init(final Context context, final String extraProperties, final SharedPreferences prefProvider) {
        // Expects exactly one space-separated token, the encoded cache root produced by getExtra;
        // any other shape leaves cacheRoot unchanged.
        if (extraProperties != null) {
            final String[] extraSplit = extraProperties.split(" ");
            if (extraSplit != null && extraSplit.length == 1) {
                final String encodedCacheRoot = extraSplit[0];
                cacheRoot = HistoryInfo.decodeExtra(encodedCacheRoot);
            }
        }
        dropboxApi = DropboxHelper.getSession(context);
	}

	@Override
	public void saveProperties(final SharedPreferences prefProvider, final Intent intent) {
	}

	@Override
	public void saveProperties(final Intent intent, final ProviderEntry entry, final SharedPreferences prefProvider) {
	}

	@Override
	public void clean(final Context context) {
	}

	@Override
	public void saveProperties(final SharedPreferences prefProvider, final HistoryInfo info) {
		// The history extra carries the encoded cache root, so the second init overload can
		// restore it when the entry is reopened.
		info.setExtra(getExtra(prefProvider));
	}

	@Override
	public String getExtra(final SharedPreferences prefProvider) {
        return HistoryInfo.encodeExtra(cacheRoot);
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}

	@Override
	public boolean isHierarchical() {
		return true;
	}

	@Override
	public void cleanLocalData(final ProviderEntry file) {
        // Deletes the cached file and its temp counterpart at the same path downloadFile computes;
        // missing directories are created on the way, and failures are only logged.
        File moduleDir = null;
        File local = null;
        File temp = null;
        
        try {
        	final File cacheDir = new File(cacheRoot + DropboxEntry.SEPARATOR + DROPBOX_FOLDER);
            if (!cacheDir.exists()) {
            	cacheDir.mkdirs();
            }
            final String path = file.getPath();
            final String parentPath = getParent(path);
            final String modulePath = parentPath;
            moduleDir = new File(cacheDir, modulePath);
            if (!moduleDir.exists()) {
            	moduleDir.mkdirs();
            }
            final String name = getName(path);
            local = new File(moduleDir, name);
            temp = FileHelper.getTempFileForDownload(local);
            if (local.exists()) {
            	local.delete();
            }
            if (temp.exists()) {
		    	temp.delete();
            }
        } catch (final Throwable t) {
			LOG.error("Unable to delete local file for entry : " + file.getPath(), t);
		}
	}

	@Override
	public String getRoot() {
		return ROOT;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void clearFolderCache() {
		if (cache != null) {
			cache.clearCache();
		}
	}

	public static Provider getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDbPath(String parentPath, String name) {
		// Joins with exactly one separator, e.g. (/comics, a.cbz) and (/comics/, a.cbz) both give
		// /comics/a.cbz.
		return parentPath + (parentPath.endsWith(File.separator) ? "" : File.separator) + name;
	}

	@Override
	public String getDbFileId(String parentPath, String name) {
		// Same joining rule as getDbPath.
		return parentPath + (parentPath.endsWith(File.separator) ? "" : File.separator) + name;
	}
}
