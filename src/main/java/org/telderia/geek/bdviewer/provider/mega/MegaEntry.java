/*
 * Wraps one MEGA node as a provider entry. Name, type and size come from the node, and paths come
 * from the MEGA API's path lookup. Every download, local path or local data request goes to the
 * owning MegaProvider with this entry as argument. A null node makes the accessors and download
 * methods return null, false or 0, and download then does nothing. Cache identity combines
 * getCacheModule (the parent path) with getCacheId (the node name). Listeners registered here are
 * called from notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.mega;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaNode;

import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

/**
 * Entry of a MEGA node
 * 
 */
public final class MegaEntry implements ProviderEntry {

  /**
   * Logger for this class
   */
  private static final Logger LOG = LoggerBuilder.getLogger(MegaEntry.class.getName());

  /**
   * Path separator
   */
  public static final String SEPARATOR = File.separator;

  /**
   * MEGA node of this entry
   */
  private final MegaNode file;

  /**
   * Content provider
   */
  private final MegaProvider provider;

  /**
   * Download listeners
   */
  private final List<DownloadListener> downloadListeners;

  /**
   * Constructor from a provider and a node
   * 
   * @param provider
   *          provider of this entry
   * @param f
   *          node associated to this library entry
   */
  public MegaEntry(final MegaProvider provider, final MegaNode f) {
    super();
    // Synchronized so that add, remove and the copy taken in notifyDownloadProgress do not
    // interleave.
    this.downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
    // May be null; the accessors below check for that before touching it.
    this.file = f;
    this.provider = provider;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#download(java.lang.String, android.app.ProgressDialog)
   */
  @Override
  public void download(final String providerFolder, final ProgressDialog progressDialog) {
    if (this.file != null) {
      // Unlike getLocalPath, no path comes back; the download only runs into the given folder with
      // the given dialog.
      this.provider.downloadFile(providerFolder, this, progressDialog, null, true);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath()
   */
  @Override
  public String getLocalPath() {
    // The cast picks the LibraryProgressItem overload, because a bare null would match both that
    // one and the ProgressDialog overload.
    return getLocalPath((LibraryProgressItem) null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath(android.app.ProgressDialog)
   */
  @Override
  public String getLocalPath(final ProgressDialog progressDialog) {
    if (this.file != null) {
      // Progress goes to the dialog only; getLocalPath(LibraryProgressItem) passes the opposite
      // pair.
      return this.provider.downloadFile(this, progressDialog, null);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPath(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
   */
  @Override
  public String getLocalPath(final LibraryProgressItem progress) {
    if (this.file != null) {
      return this.provider.downloadFile(this, null, progress);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForThumbnail()
   */
  @Override
  public String getLocalPathForThumbnail() {
    return getLocalPathForThumbnail(null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForThumbnail(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
   */
  @Override
  public String getLocalPathForThumbnail(final LibraryProgressItem progress) {
    if (this.file != null) {
      // The extra false argument is the only difference from getLocalPath(LibraryProgressItem).
      return this.provider.downloadFile(this, null, progress, false);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForCover()
   */
  @Override
  public String getLocalPathForCover() {
    // Covers reuse the thumbnail request, so both return the same result.
    return getLocalPathForThumbnail();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalPathForCover(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
   */
  @Override
  public String getLocalPathForCover(final LibraryProgressItem progress) {
    return getLocalPathForThumbnail(progress);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getName()
   */
  @Override
  public String getName() {
    if (this.file != null) {
      return this.file.getName();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getParent()
   */
  @Override
  public String getParent() {
    String parentPath = null;
    if (this.file != null) {
      MegaApiJava megaApi = MegaHelper.getMegaApi();
      // The node holds only its parent's handle, so the parent node is first looked up by handle
      // and only then asked for its path.
      parentPath = megaApi.getNodePath(megaApi.getNodeByHandle(this.file.getParentHandle()));
    }
    return parentPath;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getPath()
   */
  @Override
  public String getPath() {
    if (this.file != null) {
      // The path is computed by the API on each call, not stored in the entry.
      return MegaHelper.getMegaApi().getNodePath(this.file);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isFile()
   */
  @Override
  public boolean isFile() {
    if (this.file != null) {
      return this.file.isFile();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isFolder()
   */
  @Override
  public boolean isFolder() {
    if (this.file != null) {
      return this.file.isFolder();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isLocal()
   */
  @Override
  public boolean isLocal() {
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#isStream()
   */
  @Override
  public boolean isStream() {
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#compareTo(org.telderia.geek.bdviewer.provider.ProviderEntry)
   */
  @Override
  public int compareTo(final ProviderEntry another) {
    // Orders case-insensitively by full path, for example /Comics/a before /comics/B because a < b
    // once case is folded; an entry with a null path sorts after one that has a path.
    final String path = getPath();
    if (path != null) {
      final String anotherPath = another.getPath();
      if (anotherPath == null) {
        return -1;
      }
      return path.compareToIgnoreCase(anotherPath);
    }
    return 1;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getPrettyPath()
   */
  @Override
  public String getPrettyPath() {
    return getPath();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getSize()
   */
  @Override
  public long getSize() {
    // Folders report 0 even though the node exists.
    if ((this.file != null) && this.isFile()) {
      return this.file.getSize();
    }
    return 0L;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#cleanLocalData()
   */
  @Override
  public void cleanLocalData() {
    // Not guarded by the node check; the provider receives the entry whatever its node.
    this.provider.cleanLocalData(this);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#close()
   */
  @Override
  public void close() {
    // Nothing special
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#addDownloadListener(org.telderia.geek.bdviewer.provider.DownloadListener)
   */
  @Override
  public void addDownloadListener(final DownloadListener listener) {
    this.downloadListeners.add(listener);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#removeDownloadListener(org.telderia
   *      .geek.bdviewer.provider.DownloadListener)
   */
  @Override
  public void removeDownloadListener(final DownloadListener listener) {
    this.downloadListeners.remove(listener);
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#notifyDownloadProgress(int, int)
   */
  @Override
  public void notifyDownloadProgress(final int value, final int max) {
    // Duplicate the list to avoid modification during the notification
    final List<DownloadListener> toWork = new ArrayList<DownloadListener>(this.downloadListeners);
    // A listener that removes itself inside updateProgress changes only the shared list, not this
    // copy, so the loop still reaches every listener present when notification began.
    for (final DownloadListener listener : toWork) {
      listener.updateProgress(value, max);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getId()
   */
  @Override
  public String getId() {
    // The bare node name, without its folder; folder context enters cache keys only through
    // getCacheModule.
    return getName();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getCacheModule()
   */
  @Override
  public String getCacheModule() {
    // The parent's path from getParent, or null when the node is null.
    return getParent();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getCacheId()
   */
  @Override
  public String getCacheId() {
    return getName();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalData(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
   */
  @Override
  public byte[] getLocalData(final LibraryProgressItem progress) {
    if (this.file != null) {
      // Returns the content as bytes through the provider instead of a local file path.
      return this.provider.downloadData(this, progress);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.telderia.geek.bdviewer.provider.ProviderEntry#getLocalDataForThumbnail(org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem)
   */
  @Override
  public byte[] getLocalDataForThumbnail(final LibraryProgressItem progress) {
    if (this.file != null) {
      // Same as getLocalData but with the false flag that getLocalPathForThumbnail also passes.
      return this.provider.downloadData(this, progress, false);
    }
    return null;
  }

  /**
   * @return the MEGA node
   */
  public MegaNode getMegaNode() {
    // The wrapped node, possibly null.
    return this.file;
  }
}
