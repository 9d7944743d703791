/*
 * Represents one Google Drive item, or the root folder, as a ProviderEntry for browsing and the
 * library. The metadata constructor copies title, id, folder flag and size from the Drive file
 * model. The id-only constructor builds a parentless folder named root that has no model.
 * Download, local-path, data and cleanup calls are forwarded to the owning DriveProvider along
 * with this entry, and notifyDownloadProgress relays progress to the registered listeners. Names
 * drive the sorting and the readable paths built through the parent chain.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class DriveEntry implements ProviderEntry {
    /**
     * Google Drive marks folders with this MIME type; any other type is treated as a file.
     */
    private static final String             FOLDER_MIME        = "application/vnd.google-apps.folder";

    public  static final String                   CURRENT            = ".";
    public  static final String                   SEPARATOR          = "@@SEP@@";
    public  static final String                   PRETTY_SEPARATOR   = File.separator;

    private final com.google.api.services.drive.model.File file;
    private final String                    name;
    private final String                    id;
    private final ProviderEntry             parent;
    private final DriveProvider             provider;
    private final boolean                   isFolder;
    private final long                      size;

    /**
     * Synchronized so that listeners can be added and removed from any thread while downloads
     * report progress.
     */
    private final List<DownloadListener>    downloadListeners  = Collections.synchronizedList(new ArrayList<DownloadListener>());

    public DriveEntry(final DriveProvider provider, final com.google.api.services.drive.model.File file, final ProviderEntry parent) {
        this.file               = file;
        this.name               = file.getTitle();
        this.parent             = parent;
        this.id                 = file.getId();
        this.provider           = provider;
        this.isFolder           = FOLDER_MIME.equals(file.getMimeType());

        final Long fileSize = file.getFileSize();
        // A missing size becomes 0 instead of throwing a NullPointerException when the Long is
        // unboxed.
        this.size               = fileSize != null ? fileSize : 0;
    }

    /**
     * Root entry: with no Drive model, getDriveFile returns null, getParent returns null, and
     * getPrettyPath starts from the name root.
     */
    public DriveEntry(final DriveProvider provider, final String id) {
        this.file               = null;
        this.name               = "root";
        this.parent             = null;
        this.id                 = id;
        this.provider           = provider;
        this.isFolder           = true;
        this.size               = 0;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#close()
     */
    @Override
    public void close() {
        // do nothing
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getId()
     */
    @Override
    public String getId() {
       return this.id;
    }

    public com.google.api.services.drive.model.File getDriveFile() {
        return this.file;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getParent()
     */
    @Override
    public String getParent() {
        // Root entries, and entries built without a parent, report null.
        return this.parent == null ? null : this.parent.getId();
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getName()
     */
    @Override
    public String getName() {
       return this.name;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isFolder()
     */
    @Override
    public boolean isFolder() {
        return this.isFolder;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isFile()
     */
    @Override
    public boolean isFile() {
        return !this.isFolder;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#download(java.lang.String, android.app.ProgressDialog)
     */
    @Override
    public void download(final String targetFolder, final ProgressDialog pd) {
        // Copies into targetFolder through the provider's five-argument download, with no library
        // progress item and a true flag, unlike the getLocalPath variants.
        this.provider.downloadFile(targetFolder, this, pd, null, true);
    }

    @Override
    public int compareTo(final ProviderEntry pe) {
        // Case-insensitive ordering by name, so Abc sorts beside abc whether each is a folder or a
        // file.
        return this.getName().compareToIgnoreCase(pe.getName());
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath()
     */
    @Override
    public String getLocalPath() {
        // The cast picks the LibraryProgressItem overload; a bare null would match both
        // single-argument overloads and not compile.
        return getLocalPath((LibraryProgressItem) null);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath(android.app.ProgressDialog)
     */
    @Override
    public String getLocalPath(final ProgressDialog pd) {
        // Delegates to the provider with the dialog as the only progress target.
        return this.provider.downloadFile(this, pd, null);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
     */
    @Override
    public String getLocalPath(final LibraryProgressItem libraryProgressItem) {
        return this.provider.downloadFile(this, null, libraryProgressItem);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForThumbnail()
     */
    @Override
    public String getLocalPathForThumbnail() {
        return getLocalPathForThumbnail(null);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForThumbnail(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
     */
    @Override
    public String getLocalPathForThumbnail(final LibraryProgressItem libraryProgressItem) {
        // Same provider call as getLocalPath(LibraryProgressItem), with an extra false flag;
        // covers reuse this path.
        return this.provider.downloadFile(this, null, libraryProgressItem, false);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForCover()
     */
    @Override
    public String getLocalPathForCover() {
        // Covers use the thumbnail download, so both return the same result.
        return getLocalPathForThumbnail();
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForCover(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
     */
    @Override
    public String getLocalPathForCover(final LibraryProgressItem libraryProgressItem) {
        return getLocalPathForThumbnail(libraryProgressItem);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isLocal()
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getPrettyPath()
     */
    @Override
    public String getPrettyPath() {
        // Built recursively up the parent chain with the platform separator: root, then Comics,
        // then a.cbz gives root/Comics/a.cbz on Android.
        return (this.parent != null ? this.parent.getPrettyPath() + PRETTY_SEPARATOR : "") + this.getName();
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getPath()
     */
    @Override
    public String getPath() {
        // The path is the Drive id, the same as getId; the readable form is getPrettyPath.
        return this.id;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getSize()
     */
    @Override
    public long getSize() {
        // Folders always report 0; files report the Drive size, or 0 when Drive gave none.
        return isFile() ? this.size : 0;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#cleanLocalData()
     */
    @Override
    public void cleanLocalData() {
        // Local copies are handled by the provider, so cleanup is delegated to it.
        this.provider.cleanLocalData(this);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#addDownloadListener(org.telderia.geek.bdviewer.provider.DownloadListener)
     */
    @Override
    public void addDownloadListener(final DownloadListener listener) {
        this.downloadListeners.add(listener);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#removeDownloadListener(org.telderia.geek.bdviewer.provider.DownloadListener)
     */
    @Override
    public void removeDownloadListener(final DownloadListener listener) {
        this.downloadListeners.remove(listener);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#notifyDownloadProgress(int, int)
     */
    @Override
    public void notifyDownloadProgress(final int total, final int progress) {
        // Iterating a synchronized list needs external locking. The copy is taken through the
        // list's synchronized toArray, so listeners may add or remove themselves during
        // updateProgress without a ConcurrentModificationException.
        final List<DownloadListener> currentDownloadListener = new ArrayList<DownloadListener>(this.downloadListeners);

        for (final DownloadListener listener : currentDownloadListener) {
            listener.updateProgress(total, progress);
        }
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getCacheId()
     */
    @Override
    public String getCacheId() {
        return this.getId() + "@" + this.getName();
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getCacheModule()
     */
    @Override
    public String getCacheModule() {
        // Fixed cache module name shared by every Drive entry and paired with getCacheId.
        return "Drive";
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isStream()
     */
    @Override
    public boolean isStream() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalData(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
     */
    @Override
    public byte[] getLocalData(final LibraryProgressItem libraryProgressItem) {
        // Returns the content as bytes through the provider, rather than as a local file path.
        return this.provider.downloadData(this, libraryProgressItem);
    }

    /* (non-Javadoc)
     * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalDataForThumbnail(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
     */
    @Override
    public byte[] getLocalDataForThumbnail(final LibraryProgressItem libraryProgressItem) {
        // Thumbnail variant that passes false as the provider's third argument, mirroring
        // getLocalPathForThumbnail.
        return this.provider.downloadData(this, libraryProgressItem, false);
    }

}
