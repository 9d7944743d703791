/*
 * Exposes a remote SkyDrive store through the Provider interface as a single shared instance.
 * Lookups and folder listings go through SkydriveHelper and are kept in a ProviderCache keyed by
 * object id. New SkydriveEntry objects are created under the cache's path lock, so concurrent
 * callers end up sharing one entry per key. Content is downloaded either into a file under
 * cacheRoot/SkyDrive/<parent>/<name>, written to a temp file and renamed when done, or into a byte
 * array, with progress passed to listeners registered on the entry. Either init overload sets
 * cacheRoot, which the downloadFile overloads without a root and cleanLocalData depend on, and
 * getExtra stores it in history extras.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.cache.CachedProviderEntry;
import org.telderia.geek.bdviewer.provider.cache.ProviderCache;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

/**
 * Skydrive provider class
 * 
 */
public final class SkydriveProvider implements Provider {

    /** Logger. */
    private static final Logger    LOG             = LoggerBuilder.getLogger(SkydriveProvider.class
                                                           .getName());
    /** Current root prefix. */
    public static final String     ROOT            = "/";
    /** Folder where skydrive files are saved. */
    static final String            SKYDRIVE_FOLDER = "SkyDrive";
    /** Buffer size for download. */
    private static final int       BUFFER_SIZE     = 10240;
    /** Unique instance. */
    private static final SkydriveProvider INSTANCE        = new SkydriveProvider();

    /**
     * Create a new instance.
     * 
     */
    private SkydriveProvider() {
        // The constructor is private, so INSTANCE, returned by getInstance, is the only instance
        // and its cache and cacheRoot are shared by every caller.
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry getFile(final String ancestorId, final String file, final View view) {
        ProviderEntry result;
        // A named file other than "../" is tried first and the ancestor is used only when that
        // lookup yields null; a null file or "../" resolves straight to the ancestor id, which is
        // how going up a level is handled.
        if ((file != null) && (!"../".equals(file))) {
            result = getFile(file, view);
            if (result == null) {
                result = getFile(ancestorId, view);
            }
        } else {
            result = getFile(ancestorId, view);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final Context context, final PropertyProvider properties) {
        // Only the current cache path is read here; the context is not used.
        this.cacheRoot = properties.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoad(final Activity activity) {
        // Nothing to do
    }

    /** Cache of already get files. */
    private final ProviderCache<SkydriveEntry> cache = new ProviderCache<SkydriveEntry>();

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry getFile(final String file, final View view) {
        // A cache hit returns at once without any remote call; after a failed lookup the method
        // returns null once the error has been logged and toasted.
        SkydriveEntry result = this.cache.getEntryFromCache(file);

        if (result == null) {
            try {
                final SkyDriveObject object = SkydriveHelper.find(file);
                if (object != null) {
                    // The second read under the lock means two threads that both missed the cache
                    // and both called find still end up with the same stored entry; the later
                    // thread's SkyDriveObject is simply dropped.
                    synchronized (this.cache.getEntryForPathLock()) {
                        /*
                         * Try to get entry again
                         */
                        result = this.cache.getEntryFromCache(file);
                        if (result == null) {
                            result = new SkydriveEntry(this, object);
                            this.cache.setEntryFromCache(file, result);
                        }
                    }
                }
            } catch (final Exception e) {
                final String message = "Unable to get skydrive file : " + file;
                LOG.error(message, e);
                CoreHelper.showErrorToast(view, message, e);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry[] getFiles(final String ancestor, final View view) {
        // A cached folder list is returned as it is; a fresh listing is built, wrapped and stored
        // only when no list is cached for this ancestor.
        List<ProviderEntry> result = this.cache.getEntriesForFolderFromCache(ancestor);
        if (result == null) {
            result = new ArrayList<ProviderEntry>();
            try {
                for (final SkyDriveObject object : SkydriveHelper.list(ancestor)) {
                    if (object != null) {
                        SkydriveEntry entry = null;
                        // Entries are keyed by the object's id, so a later getFile with that id is
                        // served from the same cached SkydriveEntry.
                        final String path = object.getId();
                        // This is the same lock getFile uses, so listing and single lookups cannot
                        // create two entries for one id.
                        synchronized (this.cache.getEntryForPathLock()) {
                            entry = this.cache.getEntryFromCache(path);
                            if (entry == null) {
                                entry = new SkydriveEntry(this, object);
                                this.cache.setEntryFromCache(path, entry);
                            }
                        }
                        // Each listed item is returned as a CachedProviderEntry that pairs the
                        // shared entry with its id.
                        result.add(new CachedProviderEntry(entry, path));
                    }
                }
                // The folder list is stored only once the listing completes, so a failed listing
                // is not cached.
                this.cache.setEntriesForFolderFromCache(ancestor, result);
            } catch (final Throwable e) {
                final String message = "Unable to list skydrive files in : " + ancestor;
                LOG.error(message, e);
                CoreHelper.showErrorToast(view, message, e);
            }
        }
        // If listing fails partway, the entries added before the failure are still returned but,
        // unlike a complete listing, they are not cached, so the next call lists again.
        return result.toArray(new CachedProviderEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProviderEntry[] getFiles(final String ancestor, final ProviderEntryFilter filter,
            final View view) {
        // Filtering runs on the full, possibly cached, listing and keeps the entries in listing
        // order.
        final List<ProviderEntry> result = new ArrayList<ProviderEntry>();
        final ProviderEntry[] entries = getFiles(ancestor, view);
        if (entries != null) {
            for (final ProviderEntry entry : entries) {
                if (filter.accept(entry)) {
                    result.add(entry);
                }
            }
        }
        return result.toArray(new ProviderEntry[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return Type.SKYDRIVE;
    }

    /**
     * Get parent file.
     * 
     * @param file
     *            Child file.
     * @return Parent file.
     */
    private String getParent(final String file) {
        // A null file gives the separator; otherwise java.io.File supplies the parent, e.g.
        // "/x/a.cbz" gives "/x", while a bare "a.cbz" gives null.
        String result = SkydriveEntry.SEPARATOR;
        if (file != null) {
            result = new File(file).getParent();
        }
        return result;
    }

    /**
     * Get name of a file.
     * 
     * @param file
     *            File.
     * @return Name.
     */
    private static String getName(final String file) {
        String result;
        if (file == null) {
            result = SkydriveEntry.SEPARATOR;
        } else {
            // Only the last path segment is kept, e.g. "/x/a.cbz" gives "a.cbz".
            result = new File(file).getName();
        }
        return result;
    }

    /**
     * Download a file.
     * 
     * @param cacheRoot
     *            Cache root.
     * @param entry
     *            File to download.
     * @param progressDialog
     *            Progress indicator.
     * @param progress
     *            Progress bar.
     * @param showError
     *            <code>true</code> to show errors,<code>false</code> if not.
     * @return Path of the downloaded file if it has been downloaded, <code>null</code> otherwise.
     */
    public String downloadFile(final String cacheRoot, final SkydriveEntry entry,
            final ProgressDialog progressDialog, final LibraryProgressItem progress,
            final boolean showError) {
        String result = null;
        FileOutputStream out = null;
        InputStream input = null;
        // Error toasts are anchored on the progress item's bar; with no progress item the view
        // passed to showErrorToast is null.
        final View view = progress != null ? progress.getBar() : null;
        File temp = null;
        // The listener forwards every progress step to the dialog and to the progress item,
        // whichever are present; it is registered on the entry only for the length of this call
        // and removed in the finally block.
        final DownloadListener listener = new DownloadListener() {

            /**
             * {@inheritDoc}
             */
            public void updateProgress(final int current, final int total) {
                if (progressDialog != null) {
                    progressDialog.setMax(total);
                    progressDialog.setProgress(current);
                }
                if (progress != null) {
                    progress.updateProgress(current, total);
                }
            }
        };
        try {
            entry.addDownloadListener(listener);
            // Example: cacheRoot "/sdcard/cache", parent "/Comics" and name "a.cbz" give
            // /sdcard/cache/SkyDrive/Comics/a.cbz, with the missing folders created first.
            final File root = new File(cacheRoot + File.separator + SKYDRIVE_FOLDER);
            if (!root.exists()) {
                root.mkdirs();
            }

            final String name = entry.getName();
            final String parent = entry.getParent();
            final File parentFile = new File(root, parent);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            final File resultFile = new File(parentFile, name);
            temp = FileHelper.getTempFileForDownload(resultFile);

            // Locking on the entry serializes downloadFile and downloadData for the same entry, so
            // a second caller waits and then sees the file the first one finished.
            synchronized (entry) {
                /*
                 * Do not download file if it not need to. A file musn't be downloaded if it already exists and have the same size as the one on skydrive.
                 */
                if (!FileHelper.exists(resultFile) || (resultFile.length() != entry.getSize())) {
                    if (temp.exists()) {
                        temp.delete();
                    }
                    if (FileHelper.exists(resultFile)) {
                        resultFile.delete();
                    }

                    // The remote size is cast to int and used as the progress total, starting from
                    // 0 before any bytes arrive.
                    final int total = (int) entry.getSize();
                    entry.notifyDownloadProgress(0, total);
                    input = SkydriveHelper.getInputStream(entry.getPath());
                    out = new FileOutputStream(temp);
                    final byte[] data = new byte[BUFFER_SIZE];
                    int current = 0;
                    int len;
                    // The loop ends once read returns 0 or -1, and each chunk is reported as a
                    // running byte count before it is written.
                    while ((len = input.read(data)) > 0) {
                        current += len;
                        entry.notifyDownloadProgress(current, total);
                        out.write(data, 0, len);
                    }
                    // The streams are closed before the rename so the temp file is complete; the
                    // real file name only appears after the whole copy has succeeded.
                    out.close();
                    input.close();
                    temp.renameTo(resultFile);
                }
            }
            // The path is returned both after a download and when the existing file was kept;
            // after any exception the result stays null.
            result = resultFile.getAbsolutePath();
        } catch (final Throwable e) {
            final String message = "Unable to download file:" + entry.getPath() + " from skydrive.";
            LOG.error(message, e);
            if (showError) {
                CoreHelper.showErrorToast(view, message, e);
            }
        } finally {
            // The streams are closed again here to cover failures in the try block; on the normal
            // path they are already closed, and a second close of a FileOutputStream has no
            // effect.
            entry.removeDownloadListener(listener);
            if (out != null) {
                try {
                    out.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close stream.", e);
                }
            }
            // The temp file is deleted under the entry lock so this cleanup cannot remove a temp
            // file that a concurrent download of the same entry is writing; after a successful
            // rename it no longer exists.
            synchronized (entry) {
                if ((temp != null) && (temp.exists())) {
                    temp.delete();
                }
            }
        }
        return result;
    }

    /**
     * Download a file.
     * 
     * @param entry
     *            File to download.
     * @param progressDialog
     *            Progress indicator.
     * @param progress
     *            Progress bar.
     * @return Path of the downloaded file if it has been downloaded, <code>null</code> otherwise.
     */
    public String downloadFile(final SkydriveEntry entry, final ProgressDialog progressDialog,
            final LibraryProgressItem progress) {
        // This overload uses the cacheRoot set by init and always shows errors.
        return downloadFile(this.cacheRoot, entry, progressDialog, progress, true);
    }

    /**
     * Download a file.
     * 
     * @param entry
     *            File to download.
     * @param progressDialog
     *            Progress indicator.
     * @param progress
     *            Progress bar.
     * @param showError
     *            <code>true</code> to show errors,<code>false</code> if not.
     * @return Path of the downloaded file if it has been downloaded, <code>null</code> otherwise.
     */
    public String downloadFile(final SkydriveEntry entry, final ProgressDialog progressDialog,
            final LibraryProgressItem progress, final boolean showError) {
        return downloadFile(this.cacheRoot, entry, progressDialog, progress, showError);
    }

    /**
     * Download a file in memory.
     * 
     * @param entry
     *            File to download.
     * @param progress
     *            Progress bar.
     * @return Content of the file if it has been downloaded, <code>null</code> otherwise.
     */
    public byte[] downloadData(final SkydriveEntry entry, final LibraryProgressItem progress) {
        // This overload always shows errors.
        return downloadData(entry, progress, true);
    }

    /**
     * Download a file in memory.
     * 
     * @param entry
     *            File to download.
     * @param progress
     *            Progress bar.
     * @param showError
     *            <code>true</code> to show errors,<code>false</code> if not.
     * @return Content of the file if it has been downloaded, <code>null</code> otherwise.
     */
    public byte[] downloadData(final SkydriveEntry entry, final LibraryProgressItem progress,
            final boolean showError) {
        byte[] result = null;
        ByteArrayOutputStream out = null;
        InputStream in = null;
        final View view = progress != null ? progress.getBar() : null;
        final DownloadListener listener = new DownloadListener() {

            /**
             * {@inheritDoc}
             */
            public void updateProgress(final int current, final int total) {
                if (progress != null) {
                    progress.updateProgress(current, total);
                }
            }
        };
        try {
            entry.addDownloadListener(listener);
            // The in-memory download shares the per-entry lock with downloadFile, but it makes no
            // size check and always fetches the full content.
            synchronized (entry) {
                final int total = (int) entry.getSize();
                entry.notifyDownloadProgress(0, total);
                in = SkydriveHelper.getInputStream(entry.getPath());
                // 50000 bytes is only the starting capacity; the buffer grows to hold the whole
                // file.
                out = new ByteArrayOutputStream(50000);
                final byte[] data = new byte[BUFFER_SIZE];
                int current = 0;
                int len;
                while ((len = in.read(data)) > 0) {
                    current += len;
                    entry.notifyDownloadProgress(current, total);
                    out.write(data, 0, len);
                }
                // The bytes are taken before the streams are closed; on any failure result stays
                // null and the caller receives null.
                result = out.toByteArray();
                out.close();
                in.close();
            }
        } catch (final Throwable e) {
            final String message = "Unable to download file:" + entry.getPath() + " from skydrive.";
            LOG.error(message, e);
            if (showError) {
                CoreHelper.showErrorToast(view, message, e);
            }
        } finally {
            entry.removeDownloadListener(listener);
            if (out != null) {
                try {
                    out.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close stream.", e);
                }
            }
        }
        return result;
    }

    /**
     * Current cache root.
     */
    private String cacheRoot;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final Context context, final String extra, final SharedPreferences properties) {
        // The extra must split on spaces into exactly one token, which is decoded as the cache
        // root; otherwise cacheRoot keeps its earlier value.
        if (extra != null) {
            final String[] values = extra.split(" ");
            if ((values != null) && (values.length == 1)) {
                this.cacheRoot = HistoryInfo.decodeExtra(values[0]);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveProperties(final Intent intent, final ProviderEntry entry,
            final SharedPreferences properties) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveProperties(final SharedPreferences properties, final Intent intent) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveProperties(final SharedPreferences properties, final HistoryInfo history) {
        // The history extra is the encoded cacheRoot, which init(context, extra, properties)
        // decodes again when the history entry is reopened.
        history.setExtra(getExtra(properties));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtra(final SharedPreferences properties) {
        String result = null;

        // Only cacheRoot is encoded; the preferences argument is not read.
        result = HistoryInfo.encodeExtra(this.cacheRoot);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHierarchical() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRoot() {
        return ROOT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean(final Context context) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDbPath(final String path, final String book) {
        // The book value serves as both the database path and the file id, and the path argument
        // is ignored.
        return book;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDbFileId(final String path, final String book) {
        return book;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearFolderCache() {
        if (this.cache != null) {
            this.cache.clearCache();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldSortEntriesInBrowser() {
        // Entries are sorted by the browser, since the listing is returned in the order
        // SkydriveHelper yields it.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanLocalData(final ProviderEntry entry) {
        try {
	        final String path = entry.getPath();
	        // For a SkydriveEntry the file is located the same way downloadFile builds it, from
	        // parent and name under the SkyDrive folder; any other entry is located by its path
	        // under that folder.
	        final File root = new File(this.cacheRoot+SkydriveEntry.SEPARATOR+ SKYDRIVE_FOLDER);
	        if (!root.exists()) {
	            root.mkdirs();
	        }
	        final File data;
	        if (entry instanceof SkydriveEntry) {
	            final SkydriveEntry skydriveEntry = (SkydriveEntry) entry;
	            data = new File(new File(root, skydriveEntry.getParent()), skydriveEntry.getName());
	        } else {
	            data = new File(root, path);
	        }
	        // The temp file is removed as well, so leftovers from an interrupted download are
	        // cleared too; failures here are only logged, never toasted.
	        final File tmp = FileHelper.getTempFileForDownload(data);
	        if (data.exists()) {
	        	data.delete();
	        }
	        if (tmp.exists()) {
	        	tmp.delete();
	        }
        } catch(final Throwable e) {
        	LOG.error("Unable to delete local file for entry : "+entry.getPath(), e);
        }
    }

    /**
     * Get unique instance.
     * 
     * @return Unique instance.
     */
    public static Provider getInstance() {
        // Callers receive the instance through the Provider interface.
        return INSTANCE;
    }
}
