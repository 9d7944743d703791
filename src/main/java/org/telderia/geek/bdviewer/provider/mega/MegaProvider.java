/*
 * Exposes Mega cloud storage as a Provider: it resolves paths to entries, lists folders, logs in,
 * and downloads files either into a local cache folder or into memory. Paths are looked up in the
 * Mega SDK node tree and wrapped in MegaEntry objects kept in one shared ProviderCache, so while
 * cached, every lookup of a path yields the same entry object, and downloads lock on that object.
 * One of the init methods must run first: it logs in, fetches the node tree on a background thread
 * and sets the cache root that the short downloadFile overloads use. Each download starts an
 * asynchronous SDK transfer and blocks the caller on a monitor until the finish callback fires, so
 * it will not wait on the main thread. Credentials and the cache root move between
 * SharedPreferences, Intent extras and a space-separated history string.
 */
package org.telderia.geek.bdviewer.provider.mega;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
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
 * Process-wide singleton reached through getInstance; its cache and cacheRoot are shared by every
 * caller.
 */
public final class MegaProvider implements Provider {

	/** The Constant BUFFER_SIZE. */
	private static final int BUFFER_SIZE = 1024 * 10;
	
	/** The Constant MEGA_FOLDER. */
	static final String MEGA_FOLDER = "Mega";
	
	/** The Constant LOG. */
	private static final Logger LOG = LoggerBuilder.getLogger(MegaProvider.class.getName());
	
	/** The Constant INSTANCE. */
	private static final MegaProvider INSTANCE = new MegaProvider();
	
	/** The Constant FORMATER. */
	static final PathFormater FORMATER = new PathFormater(MegaEntry.SEPARATOR);

    /** The Constant MEGA_PROPERTY_PREFIX. */
    public static final String MEGA_PROPERTY_PREFIX = MegaProvider.class.getName();

    /** The Constant MEGA_PROPERTY_PASSWORD. */
    public static final String MEGA_PROPERTY_PASSWORD = MEGA_PROPERTY_PREFIX + ".password";

    /** The Constant MEGA_PROPERTY_LOGIN. */
    public static final String MEGA_PROPERTY_LOGIN = MEGA_PROPERTY_PREFIX + ".login";

    /** The Constant MEGA_PROPERTY_CACHE_ROOT. */
    public static final String MEGA_PROPERTY_CACHE_ROOT = MEGA_PROPERTY_PREFIX + ".cache.root";
	
	/** The cache root. */
	private String cacheRoot;

	/** The cache. */
	private final ProviderCache<MegaEntry> cache;
	
	/**
	 * Private, so INSTANCE is the only object; the cache lives as long as that instance.
	 */
	private MegaProvider() {
		this.cache = new ProviderCache<MegaEntry>();
	}
	
	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getFile(java.lang.String, java.lang.String, android.view.View)
	 */
	@Override
	public ProviderEntry getFile(String parent, String path, View view) {
		// A null path or "../" resolves the parent folder itself instead of a child.
		if(path == null || "../".equals(path)) {
			return getFile(parent, view);
		}
		else {
			// Joins parent and child with exactly one separator, e.g. parent "/Comics" or
			// "/Comics/" with path "a.cbz" both give "/Comics/a.cbz"; a null parent uses the path
			// alone.
			String p = parent == null ? path : parent + 
					(parent.endsWith(File.separator) ? "" : File.separator)+ path;
			ProviderEntry e = getFile(p, view);
			// getFile returns null when Mega has no node at the joined path or the lookup failed,
			// so the caller falls back to the parent entry rather than getting null.
			if (e == null) {
				return getFile(parent, view);
			} else {
				return e;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getFile(java.lang.String, android.view.View)
	 */
	@Override
	public ProviderEntry getFile(String path, View view) {
		// Fast path without locking; a cached entry is returned without asking the SDK.
		MegaEntry res = cache.getEntryFromCache(path);

        if (res == null) {
			try {
				MegaNode node;
				// The SDK root is fetched directly for "/"; any other path goes through
				// getNodeByPath, which gives null for an unknown path and leaves res null.
				if ("/".equals(path)) {
                    node = MegaHelper.getMegaApi().getRootNode();
                } else {
					node = MegaHelper.getMegaApi().getNodeByPath(path);
				}

				if (node != null) {
					// The node lookup runs outside the lock; the cache is checked again under it
					// so that two threads resolving the same path store and return one MegaEntry,
					// which matters because downloads synchronize on the entry.
					synchronized (cache.getEntryForPathLock()) {
						res = cache.getEntryFromCache(path);

						if (res == null) {
							res = new MegaEntry(MegaProvider.this, node);

							cache.setEntryFromCache(path, res);
						}
					}
				}
			}
			catch (Exception e) {
				// On failure the error is logged and shown on the given view, and null is returned
				// because res was never set.
				String error = "Unable to get mega file : "+path;
				LOG.error(error, e);
				CoreHelper.showErrorToast(view, error, e);
			}
		}

		return res;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getFiles(java.lang.String, android.view.View)
	 */
	@Override
	public ProviderEntry[] getFiles(String path, View view) {
        // A folder listing already cached is returned as-is, without contacting Mega.
        List<CachedProviderEntry> res = cache.getEntriesForFolderFromCache(path);

        if (res == null) {
            res = new ArrayList<CachedProviderEntry>();

			try {
				MegaApiJava api = MegaHelper.getMegaApi();
				// Children come from the node at path; an error here, including an unresolved
				// path, lands in the catch below.
				for (MegaNode child : api.getChildren(api.getNodeByPath(path))) {
					if (child != null) {
						// Each child is keyed by the path the SDK reports for it, so that a later
						// getFile for that path reuses the same entry.
						String p = MegaHelper.getMegaApi().getNodePath(child);
						MegaEntry e;
						// Same double-check pattern as getFile: one MegaEntry per path, shared
						// between listings and single lookups.
						synchronized (cache.getEntryForPathLock()) {
                            e = cache.getEntryFromCache(p);
                            if (e == null) {
                                e = new MegaEntry(MegaProvider.this, child);
                                cache.setEntryFromCache(p, e);
                            }
						}
						res.add(new CachedProviderEntry(e, p));
					}
				}
			} catch (Throwable e) {
				String error = "Unable to list mega files in : " + path;
				LOG.error(error, e);
				CoreHelper.showErrorToast(view, error, e);
				// On failure the entries gathered so far are returned but not stored as the folder
				// listing, so the next call asks Mega again.
				return res.toArray(new CachedProviderEntry[0]);
			}

            // Only a complete listing is cached. Later calls return it without asking Mega again
            // until clearFolderCache.
            cache.setEntriesForFolderFromCache(path, res);
		}

		return res.toArray(new CachedProviderEntry[0]);
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getFiles(java.lang.String, org.telderia.geek.bdviewer.provider.ProviderEntryFilter, android.view.View)
	 */
	@Override
	public ProviderEntry[] getFiles(String path, ProviderEntryFilter filter, View view) {
		// The filter runs over the full, possibly cached listing; the cached list itself is left
		// unfiltered.
		List<ProviderEntry> res = new ArrayList<ProviderEntry>();
		ProviderEntry[] entries = getFiles(path, view);
		if(entries != null) {
    		for (ProviderEntry entry : entries) {
    			if(filter.accept(entry)) {
    				res.add(entry);
    			}
    		}
    	}
		return res.toArray(new ProviderEntry[0]);
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getType()
	 */
	@Override
	public Type getType() {
		return Type.MEGA;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#init(android.content.Context, org.telderia.geek.bdviewer.provider.property.PropertyProvider)
	 */
	@Override
	public void init(final Context context, PropertyProvider provider) {
        // Credentials come from the PropertyProvider under the class-prefixed keys, e.g. "<class
        // name>.login".
        final String login = provider.getString(MEGA_PROPERTY_LOGIN);
        final String password = provider.getString(MEGA_PROPERTY_PASSWORD);

        final MegaApiJava megaApi = MegaHelper.getMegaApi();

        final String currentEmail = megaApi.getMyEmail();
        // A session for another account is logged out first; a matching email means the current
        // session is kept.
        if (currentEmail != null && !currentEmail.equals(login) && megaApi.isLoggedIn() != 0) {
            LOG.info("Already logged: " + currentEmail);
            megaApi.logout();
        }
        // Logs in only when there is no session email or it differs from the configured login, so
        // a repeat init for the same account does no network work.
        if (currentEmail == null || !currentEmail.equals(login)) {
            loginAndFetchData(context, login, password, megaApi);
        }
		// Set after loginAndFetchData returns, which may block the caller until login and node
		// fetch finish.
		cacheRoot = provider.getString(MEGA_PROPERTY_CACHE_ROOT);
	}

	/**
	 * Download mega file.
	 *
	 * @param root the root
	 * @param entry the entry
	 * @param progressDialog the progress dialog
	 * @param libraryProgressItem the library progress item
	 * @param displayError display error in view if exists.
	 * @return the string
	 */
	public String downloadFile(String root, final MegaEntry entry, final ProgressDialog progressDialog, 
			final LibraryProgressItem libraryProgressItem, final boolean displayError) {
		// Errors are shown on the progress bar view when one is given; otherwise the view is null.
		View errorView = null;
		if(libraryProgressItem != null) {
			errorView = libraryProgressItem.getBar();
		}
		String res = null;
		File destFile = null;
		File tempFile = null;
		
		// Forwards the entry's progress notifications to whichever of the dialog and library item
		// are present; max is set before progress so the value fits the range.
		DownloadListener listener = new DownloadListener() {
			
			@Override
			public void updateProgress(int currentProgress, int maxProgress) {
				if(progressDialog != null) {
				    progressDialog.setMax(maxProgress);
					progressDialog.setProgress(currentProgress);
				}
				if(libraryProgressItem != null) {
					libraryProgressItem.updateProgress(currentProgress, maxProgress);
				}
			}
		};
		
		try {
			// Registered before any progress is reported and removed in finally, on success and
			// failure alike.
			entry.addDownloadListener(listener);
			
			// Local copies live at <root>/Mega/<entry parent>/<entry name>; missing folders are
			// created.
			File parentFile = new File(root+File.separator+MEGA_FOLDER);
			
			if(!parentFile.exists()) {
				parentFile.mkdirs();
			}

            String name = entry.getName();
            String parent = entry.getParent();
			File parentDir = new File(parentFile, parent);
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			destFile = new File(parentDir, name);
			// The transfer writes to a separate temp file, and only a finished transfer is renamed
			// to destFile.
			tempFile = FileHelper.getTempFileForDownload(destFile);
			// Locking on the shared entry serializes downloads of the same file across threads; a
			// second caller waits, then finds the finished file and skips the transfer.
			synchronized (entry) {
				// An existing local file is reused only if its length equals the entry size, e.g.
				// a 5242880-byte entry with a 5242880-byte local file returns its path at once;
				// any other length triggers a fresh download.
				if(!FileHelper.exists(destFile) || destFile.length() != entry.getSize()) {
					if(tempFile.exists()) {
						tempFile.delete();
					}
                    if (FileHelper.exists(destFile)) {
                        destFile.delete();
                    }
					// The long size is narrowed to int for progress reporting.
					int size = (int) entry.getSize();
					entry.notifyDownloadProgress(0, size);
					
					// Monitor and flags shared with the transfer callback, which runs on an SDK
					// thread.
					final Object waitDownload = new Object();
					final AtomicBoolean downloadFinished = new AtomicBoolean(false);
					final AtomicBoolean downloadFailed = new AtomicBoolean(false);
					MegaNode megaNode = entry.getMegaNode();
					final String tempFilePath = tempFile.getAbsolutePath();
					final File tempFileFinal = tempFile;
					final int sizeFinal = size;
					MegaHelper.getMegaApi().startDownload(megaNode, tempFilePath, new MegaTransferListenerInterface() {
						// Sums the per-update deltas into a running byte count, e.g. deltas 4096
						// and 4096 report 8192 of the total.
						private int currentDelta = 0;
						
						@Override
						public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
							currentDelta += transfer.getDeltaSize();
							entry.notifyDownloadProgress((int) currentDelta, sizeFinal);
						}
						
						@Override
						public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
						}
						
						@Override
						public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
						}
						
						@Override
						public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
							// A failed transfer is logged and flagged. Progress is still set to
							// full and the waiter is released; the caller then skips the rename.
							if(e != null && e.getErrorCode() != MegaError.API_OK) {
								downloadFailed.set(true);
								LOG.error("Error while downloading file "+tempFileFinal.getAbsolutePath()+
										" : "+e.getErrorString(), new RuntimeException());
							}
							entry.notifyDownloadProgress(sizeFinal, sizeFinal);
							synchronized (waitDownload) {
								downloadFinished.set(true);
								waitDownload.notify();
							}
						}
						
						@Override
						public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] data) {
							return false;
						}
					});
					// The transfer is already started, but the main thread must not block, so the
					// method returns null without waiting; the finally block still runs.
					if(Looper.myLooper() == Looper.getMainLooper()) {
						LOG.error("Wrong thread", new RuntimeException());
						return null;
					}
					else {
						synchronized (waitDownload) {
							// The flag is read under the monitor so that a finish arriving before
							// wait() is not missed and the thread does not sleep forever.
							if(!downloadFinished.get()) {
								waitDownload.wait();
							}
						}
						// Throwing sends a failed transfer to the catch, so res stays null and the
						// temp file is deleted in finally.
						if(downloadFailed.get()) {
							throw new RuntimeException("Transfer failed");
						}
						// Only reached after a successful transfer; the temp file becomes the
						// final cached file.
						tempFile.renameTo(destFile);
					}
				}
			}
			// Also reached when the local file was already complete, so cached files return their
			// path without a transfer.
			res = destFile.getAbsolutePath();
		}
		catch(Throwable e) {
			String error = "Unable to download file:"+entry.getPath()+" from mega.";
			LOG.error(error, e);
			if(displayError) {
				// Errors are always logged; the toast appears only when displayError is true.
				CoreHelper.showErrorToast(errorView, error, e);
			}
		}
		finally{
			// Removes only this call's listener; listeners of other callers on the same entry stay
			// registered.
			entry.removeDownloadListener(listener);
			
			// Under the entry lock so that the leftover temp file is not deleted while another
			// call is downloading into it.
			synchronized(entry) {
				if(tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		return res;
	}
	
	/**
	 * Download mega file.
	 *
	 * @param entry the entry
	 * @param progressDialog the progress dialog
	 * @param libraryProgressItem the library progress item
	 * @return the string
	 */
	public String downloadFile(MegaEntry entry, ProgressDialog progressDialog, 
			LibraryProgressItem libraryProgressItem) {
		// Uses the cacheRoot set by init and always shows errors.
		return downloadFile(cacheRoot, entry, progressDialog, libraryProgressItem, true);
	}

	/**
	 * Download mega file.
	 *
	 * @param entry the entry
	 * @param progressDialog the progress dialog
	 * @param libraryProgressItem the library progress item
	 * @param displayError display error in view
	 * @return the string
	 */
	public String downloadFile(MegaEntry entry, ProgressDialog progressDialog, 
			LibraryProgressItem libraryProgressItem, boolean displayError) {
		// Same as above, with the caller choosing whether errors are shown.
		return downloadFile(cacheRoot, entry, progressDialog, libraryProgressItem, displayError);
	}

	/**
	 * Download data.
	 *
	 * @param entry the entry
	 * @param libraryProgressItem the library progress item
	 * @return the byte[]
	 */
	public byte[] downloadData(final MegaEntry entry, final LibraryProgressItem libraryProgressItem) {
		// Shows errors by default.
		return downloadData(entry, libraryProgressItem, true);
	}

	/**
	 * Download data.
	 *
	 * @param entry the entry
	 * @param libraryProgressItem the library progress item
	 * @param displayError the display error
	 * @return the byte[]
	 */
	public byte[] downloadData(final MegaEntry entry, final LibraryProgressItem libraryProgressItem, final boolean displayError) {
		byte[] res = null;
		View view = null;
		if(libraryProgressItem != null) {
		    view = libraryProgressItem.getBar();
		}
		
		DownloadListener listener = new DownloadListener() {
			
			@Override
			public void updateProgress(int currentProgress, int maxProgress) {
				if(libraryProgressItem != null) {
					libraryProgressItem.updateProgress(currentProgress, maxProgress);
				}
			}
		};
		
		try {
			entry.addDownloadListener(listener);
			
			// Held for the whole transfer, so in-memory and file downloads of the same entry run
			// one at a time.
			synchronized (entry) {
				// The buffer is sized from the entry size narrowed to int, and the whole file is
				// held in memory.
				int size = (int) entry.getSize();
				res = new byte[size];
				entry.notifyDownloadProgress(0, size);
				
				final Object waitDownload = new Object();
				final AtomicBoolean downloadFinished = new AtomicBoolean(false);
				final AtomicBoolean downloadFailed = new AtomicBoolean(false);
				
				MegaNode megaNode = entry.getMegaNode();
				
				final byte[] resFinal = res;
				final int sizeFinal = size;
				// Streams bytes from offset 0 for size bytes; the data arrives in onTransferData
				// chunks rather than in a file.
				MegaHelper.getMegaApi().startStreaming(megaNode, 0, size, new MegaTransferListenerInterface() {
					private int indexRes = 0;
					
					@Override
					public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] data) {
						// Chunks are appended in arrival order, e.g. two 8192-byte chunks fill
						// offsets 0 to 16383 and leave indexRes at 16384.
						System.arraycopy(data, 0, resFinal, indexRes, data.length);
						indexRes += data.length;
						
						entry.notifyDownloadProgress(indexRes, sizeFinal);
						return false;
					}
					
					@Override
					public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
						
					}
					
					@Override
					public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
						
					}
					
					@Override
					public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
						
					}
					
					@Override
					public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
						// A failure is only flagged here; it is logged by the catch once the
						// waiting thread throws.
						if(e != null && e.getErrorCode() != MegaError.API_OK) {
							downloadFailed.set(true);
						}
						entry.notifyDownloadProgress(sizeFinal, sizeFinal);
						
						synchronized (waitDownload) {
							downloadFinished.set(true);
							waitDownload.notify();
						}
					}
				});
				
				// On the main thread nothing is waited for and null is returned, even though the
				// stream was started.
				if(Looper.myLooper() == Looper.getMainLooper()) {
					LOG.error("Wrong thread", new RuntimeException());
					
					res = null;
				}
				else {
					// Same missed-notify guard as in downloadFile.
					synchronized (waitDownload) {
						if(!downloadFinished.get()) {
							waitDownload.wait();
						}
					}
					if(downloadFailed.get()) {
						// Cleared so that a partly filled buffer is never returned.
						res = null;
						throw new RuntimeException("Transfer failed");
					}
				}
			}
		}
		catch(Throwable e) {
			String error = "Unable to download data file:"+entry.getPath()+" from mega.";
			LOG.error(error, e);
			if(displayError) {
				CoreHelper.showErrorToast(view, error, e);
			}
		}
		finally {
			entry.removeDownloadListener(listener);
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content.Intent, org.telderia.geek.bdviewer.provider.ProviderEntry, android.content.SharedPreferences)
	 */
	@Override
	public void saveProperties(Intent intent, ProviderEntry entry, SharedPreferences sharedPreferences) {
        // Copies the three settings from Intent extras into preferences; a missing extra is stored
        // as null.
        String login = intent.getStringExtra(MEGA_PROPERTY_LOGIN);
        String password = intent.getStringExtra(MEGA_PROPERTY_PASSWORD);
        String root = intent.getStringExtra(MEGA_PROPERTY_CACHE_ROOT);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(MEGA_PROPERTY_CACHE_ROOT, root);
        editor.putString(MEGA_PROPERTY_LOGIN, login);
        editor.putString(MEGA_PROPERTY_PASSWORD, password);

        // apply writes the preferences asynchronously.
        editor.apply();
	}

    /* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#init(android.content.Context, java.lang.String, android.content.SharedPreferences)
	 */
	@Override
	public void init(final Context context, String extra, SharedPreferences sharedPreferences) {
		// Expects the string from getExtra: three encoded tokens separated by single spaces. A
		// null extra or any other token count changes nothing, cacheRoot included.
		if(extra != null) {
			String[] values = extra.split(" ");
    		if(values != null && values.length == 3) {
				String login = HistoryInfo.decodeExtra(values[0]);
				String password = HistoryInfo.decodeExtra(values[1]);
				cacheRoot = HistoryInfo.decodeExtra(values[2]);

                // Preferences are optional; without them the decoded values are used only for this
                // login and cacheRoot.
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(MEGA_PROPERTY_CACHE_ROOT, cacheRoot);
                    editor.putString(MEGA_PROPERTY_LOGIN, login);
                    editor.putString(MEGA_PROPERTY_PASSWORD, password);

                    editor.apply();
                }

				// Same switch-account and login rules as init(Context, PropertyProvider).
				final MegaApiJava megaApi = MegaHelper.getMegaApi();

                final String currentEmail = megaApi.getMyEmail();
                if (currentEmail != null && !currentEmail.equals(login) && megaApi.isLoggedIn() != 0) {
                    LOG.info("Already logged: " + currentEmail);
                    megaApi.logout();
                }
                if (currentEmail == null || !currentEmail.equals(login)) {
                    loginAndFetchData(context, login, password, megaApi);
                }
			}
    	}
	}

    /**
     * Login and fetch data.
     *
     * @param context the context
     * @param login the login
     * @param password the password
     * @param megaApi the mega api
     */
    private void loginAndFetchData(final Context context, final String login, final String password,
                                  final MegaApiJava megaApi) {
        // Lets the calling thread wait for the background login; loginFinished guards against a
        // notify that comes before the wait.
        final Object waitLogin = new Object();
        final AtomicBoolean loginFinished = new AtomicBoolean(false);
        // Login runs on its own thread, and the SDK reports through the listener callbacks below.
        new Thread() {
            public void run() {
                try {
                    megaApi.login(login, password, new MegaRequestListenerInterface() {
                        @Override
                        public void onRequestStart(MegaApiJava api, MegaRequest request) {
                            LOG.info("LOGIN onRequestStart: " + request.getRequestString());
                        }

                        @SuppressWarnings("boxing")
                        @Override
                        public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
                            LOG.info("LOGIN onRequestUpdate: " + request.getRequestString());
                        }

                        @SuppressWarnings("boxing")
                        @Override
                        public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
                            LOG.info("LOGIN onRequestFinish: " + request.getRequestString());
                            // A successful login goes on to fetch the node tree, and the waiter is
                            // released only when that fetch finishes, so paths resolve once init
                            // returns.
                            if (e.getErrorCode() == MegaError.API_OK) {
                                api.fetchNodes(new MegaRequestListenerInterface() {
                                    @Override
                                    public void onRequestStart(MegaApiJava fetchApi, MegaRequest fetchRequest) {
                                        LOG.info("FETCH_NODES onRequestStart: " + fetchRequest.getRequestString());
                                    }

                                    @SuppressWarnings("boxing")
                                    @Override
                                    public void onRequestUpdate(MegaApiJava fetchApi, MegaRequest fetchRequest) {
                                        LOG.info("FETCH_NODES onRequestUpdate: " + fetchRequest.getRequestString());
                                    }

                                    @SuppressWarnings("boxing")
                                    @Override
                                    public void onRequestFinish(MegaApiJava fetchApi, MegaRequest fetchRequest, MegaError e1) {
                                        LOG.info("FETCH_NODES onRequestFinish: " + fetchRequest.getRequestString());

                                        // A failed node fetch is reported with the SDK's error
                                        // text, but the waiter is still released.
                                        if (e1.getErrorCode() != MegaError.API_OK) {
                                            Toast.makeText(context, e1.getErrorString(), Toast.LENGTH_LONG).show();
                                        }
                                        synchronized (waitLogin) {
                                            loginFinished.set(true);
                                            waitLogin.notify();
                                        }
                                    }

                                    @SuppressWarnings("boxing")
                                    @Override
                                    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
                                        LOG.info("FETCH_NODES onRequestTemporaryError: "
                                                + request.getRequestString());
                                    }
                                });

                            } else {
                                String message = e.getErrorString();
                                // API_ENOENT is shown as an invalid email/password message instead
                                // of the SDK text.
                                if (e.getErrorCode() == MegaError.API_ENOENT) {
                                    message = "Invalid email/password";
                                }

                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                // A failed login releases the waiter as well, so init returns and
                                // the toast reports the cause.
                                synchronized (waitLogin) {
                                    loginFinished.set(true);
                                    waitLogin.notify();
                                }
                            }
                        }

                        @SuppressWarnings("boxing")
                        @Override
                        public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
                            LOG.info("onRequestTemporaryError: " + request.getRequestString());
                        }
                    });
                } catch (Throwable e) {
                    LOG.error("Error while login", e);
                }
            }
        }.start();
        // Waits only while there is no session and no file system yet; otherwise the method
        // returns at once and login continues in the background.
        if (megaApi.isLoggedIn() == 0 && !megaApi.isFilesystemAvailable()) {
            synchronized (waitLogin) {
                // Skips the wait when the callback already finished before this thread took the
                // monitor.
                if (!loginFinished.get()) {
                    try {
                        waitLogin.wait();
                    } catch (InterruptedException e) {
                        LOG.error("Error while waiting login", e);
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content.SharedPreferences, org.telderia.geek.bdviewer.core.history.HistoryInfo)
	 */
	@Override
	public void saveProperties(SharedPreferences sharedPreferences, HistoryInfo historyInfo) {
		// The history record stores the same three-token string that init(Context, String,
		// SharedPreferences) decodes.
		String preferencesExtra = getExtra(sharedPreferences);
        historyInfo.setExtra(preferencesExtra);
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getExtra(android.content.SharedPreferences)
	 */
	@Override
	public String getExtra(SharedPreferences sharedPreferences) {
		String login = sharedPreferences.getString(MEGA_PROPERTY_LOGIN, null);
        String password = sharedPreferences.getString(MEGA_PROPERTY_PASSWORD, null);
        String root = sharedPreferences.getString(MEGA_PROPERTY_CACHE_ROOT, null);
		
		// Builds "<login> <password> <root>", each passed through HistoryInfo.encodeExtra; null
		// preferences go to encodeExtra as null.
		StringBuilder sb = new StringBuilder();
		sb.append(HistoryInfo.encodeExtra(login));
		sb.append(" ");
		sb.append(HistoryInfo.encodeExtra(password));
		sb.append(" ");
		sb.append(HistoryInfo.encodeExtra(root));
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content.SharedPreferences, android.content.Intent)
	 */
	@Override
	public void saveProperties(SharedPreferences sharedPreferences, Intent intent) {
		// Reverse of saveProperties(Intent, ...): copies the three preferences into Intent extras
		// under the same keys.
		String login = sharedPreferences.getString(MEGA_PROPERTY_LOGIN, null);
        String password = sharedPreferences.getString(MEGA_PROPERTY_PASSWORD, null);
        String root = sharedPreferences.getString(MEGA_PROPERTY_CACHE_ROOT, null);

        intent.putExtra(MEGA_PROPERTY_CACHE_ROOT, root);
        intent.putExtra(MEGA_PROPERTY_LOGIN, login);
        intent.putExtra(MEGA_PROPERTY_PASSWORD, password);
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#clean(android.content.Context)
	 */
	@Override
	public void clean(Context context) {
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#cleanLocalData(org.telderia.geek.bdviewer.provider.ProviderEntry)
	 */
	@Override
	public void cleanLocalData(ProviderEntry entry) {
		try {
			String path = entry.getPath();
			// Targets <cacheRoot>/Mega/<entry path> and the matching temp file; errors are logged
			// and never thrown.
			File parentFile = new File(cacheRoot+MegaEntry.SEPARATOR+MEGA_FOLDER);
			
			if(!parentFile.exists()) {
				parentFile.mkdirs();
			}
			File file = new File(parentFile, path);
			File downFile = FileHelper.getTempFileForDownload(file);
			if(file.exists()) {
				file.delete();
			}
			if(downFile.exists()) {
				downFile.delete();
			}
		}
		catch(Throwable e) {
			LOG.error("Unable to delete local file for entry : "+entry.getPath(), e);
		}
		
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#clearFolderCache()
	 */
	@Override
	public void clearFolderCache() {
		// Drops all cached entries and folder listings, so the next getFile or getFiles asks Mega
		// again and builds new MegaEntry objects.
		if(cache != null){
			cache.clearCache();
		}
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getRoot()
	 */
	@Override
	public String getRoot() {
		MegaApiJava megaApi = MegaHelper.getMegaApi();
		// The root path is whatever the SDK reports for its root node.
		return megaApi.getNodePath(megaApi.getRootNode());
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getDbPath(java.lang.String, java.lang.String)
	 */
	@Override
	public String getDbPath(String parent, String fileName) {
		// Same single-separator join as getFile, e.g. "/Comics" and "a.cbz" give "/Comics/a.cbz";
		// a null parent throws.
		return parent + 
				(parent.endsWith(File.separator) ? "" : File.separator)+ fileName;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#getDbFileId(java.lang.String, java.lang.String)
	 */
	@Override
	public String getDbFileId(String parent, String fileName) {
		// Identical to getDbPath, so the stored id of a file is its joined Mega path.
		return parent + 
				(parent.endsWith(File.separator) ? "" : File.separator)+ fileName;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#preLoad(android.app.Activity)
	 */
	@Override
	public void preLoad(Activity activity) {
		// The SDK is set up only when MegaHelper reports Mega as available; otherwise nothing is
		// done.
		if(MegaHelper.isMegaAvailable()) {
			MegaHelper.init(activity);
		}
	}
	
	/**
	 * Gets the single instance of MegaProvider.
	 *
	 * @return single instance of MegaProvider
	 */
	public static MegaProvider getInstance() {
		return INSTANCE;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#isLocal()
	 */
	@Override
	public boolean isLocal() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.telderia.geek.bdviewer.provider.Provider#isHierarchical()
	 */
	@Override
	public boolean isHierarchical() {
		return true;
	}

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.Provider#shouldSortEntriesInBrowser()
     */
    @Override
    public boolean shouldSortEntriesInBrowser() {
        return true;
    }

	/**
	 * Returns the live shared cache, so changes made by callers are seen by getFile and getFiles.
	 */
	public ProviderCache<MegaEntry> getCache() {
		return cache;
	}
}
