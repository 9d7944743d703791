/*
 * Presents a SkyDriveObject as a ProviderEntry. Names, parent, identity, type and size are read
 * from the wrapped object. Downloads, in-memory data and cache cleanup are delegated to
 * SkydriveProvider, which receives this entry. Most accessors tolerate a null object by returning
 * null, false or 0, but getId and getCacheId do not. Download listeners are stored in a
 * synchronized list and are notified from a snapshot copy.
 */
package org.telderia.geek.bdviewer.provider.skydrive;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

/**
 * Cette classe représente une entrée pour SkyDrive.
 * 
 * 
 */
public final class SkydriveEntry implements ProviderEntry {
  /**
   * Logger.
   */
  private final static Logger LOG = LoggerBuilder.getLogger(SkydriveEntry.class.getName());
  
  /**
   * Séparateur.
   */
  public final static String SEPARATOR = File.separator;
  /**
   * Fichier Skydrive.
   */
  private final SkyDriveObject file;
  /**
   * Provider.
   */
  private final SkydriveProvider provider;
  /**
   * Liste des listeners.
   */
  private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
  
  /**
   * Constructeur par défaut.
   * @param provider Provider
   * @param file Objet SkyDriveObject.
   */
  public SkydriveEntry(final SkydriveProvider provider, final SkyDriveObject file) {
    super();
    // The object may be null; most methods below check it before use.
    this.file = file;
    this.provider = provider;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void download(final String directory, final ProgressDialog progress) {
    if(file != null) {
      // This passes true as the extra argument, while the thumbnail methods use the four-argument
      // overload with false.
      provider.downloadFile(directory, this, progress, null, true);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Ne rien faire.
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPath() {
    // The cast chooses the LibraryProgressItem overload, because a bare null would be ambiguous
    // between the two single-argument getLocalPath methods.
    return getLocalPath((LibraryProgressItem)null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPath(final ProgressDialog progress) {
    String result = null;
    if(file != null) {
      result = provider.downloadFile(this, progress, null);
    }
    return result;
  }
  
  /**
   * Renvoyer le chemin local du fichier.
   * @param progressItem Item permettant de suivre la progression.
   * @return <code>String</code> représentant le chemin local du fichier téléchargé ou
   * <code>null</code>.
   */
  @Override
  public String getLocalPath(final LibraryProgressItem progressItem) {
    String result = null;
    if(file != null) {
      result = provider.downloadFile(this, null, progressItem);
    }
    return result;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPathForThumbnail() {
    return getLocalPathForThumbnail(null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPathForThumbnail(final LibraryProgressItem progress) {
    String result = null;
    if(file != null) {
      // Passing false is the only difference from the full-file request made by getLocalPath, so
      // the provider can treat thumbnail fetches separately.
      result = provider.downloadFile(this, null, progress, false);
    }
    return result;
  }

  @Override
  public String getLocalPathForCover() {
    // Covers reuse the thumbnail download instead of fetching the whole file.
    return getLocalPathForThumbnail();
  }

  @Override
  public String getLocalPathForCover(LibraryProgressItem progress) {
    return getLocalPathForThumbnail(progress);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    String result = null;
    if(file != null) {
      result = file.getName();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getParent() {
    String result = null;
    if(file != null) {
      result = file.getParentId();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath() {
    String result = null;
    if(file != null) {
      // The path is the object's id rather than a slash-separated location, so compareTo orders
      // entries by id.
      result = file.getId();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFile() {
    boolean result = false;
    if(file != null) {
      result = file.isFile();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFolder() {
    boolean result = false;
    if(file != null) {
      result = file.isFolder();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(final ProviderEntry another) {
    // An entry with a null path sorts after every other entry, and so does a null against a null.
    // For example, ids "a" versus null give -1, null versus "b" gives 1, and two nulls give 1.
    int result = 1;
    if(getPath() != null) {
      result = another.getPath() == null ? -1 : getPath().compareToIgnoreCase(another.getPath());
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPrettyPath() {
    String result = null;
    if(file != null) {
      // The name is shown because getPath returns an opaque id.
      result = file.getName();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize() {
    long result = 0;
    // Folders always report a size of 0.
    if(file != null && isFile()) {
      result = file.getSize();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanLocalData() {
    provider.cleanLocalData(this);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void addDownloadListener(final DownloadListener listener) {
    this.downloadListeners.add(listener);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void removeDownloadListener(final DownloadListener listener) {
    this.downloadListeners.remove(listener);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void notifyDownloadProgress(final int current, final int total) {
    // Iterating over a copy lets a listener add or remove itself during notification without
    // modifying the list being traversed.
    for (final DownloadListener downloadListener : new ArrayList<DownloadListener>(downloadListeners)) {
      downloadListener.updateProgress(current, total);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    // This accessor has no null check, so a null object throws a NullPointerException here and in
    // getCacheId.
    return this.file.getId();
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
  public boolean isStream() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCacheId() {
    return getId() + "@" + getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getLocalData(LibraryProgressItem progress) {
    byte[] result = null;
    if(file != null) {
      result = provider.downloadData(this, progress);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
    byte[] result = null;
    if(file != null) {
      result = provider.downloadData(this, progress, false);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCacheModule() {
    // Every entry uses the same fixed cache module, not its parent folder.
    return "SkyDrive";
  }

  /**
   * Renvoyer le fichier SkyDrive associé à l'entrée.
   * @return SkyDriveObject
   */
  public SkyDriveObject getSkydriveFile() {
    // Returns the wrapped object, which may be null.
    return this.file;
  }
}
