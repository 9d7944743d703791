package org.telderia.geek.bdviewer.provider.sftp;

import android.app.ProgressDialog;

import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ftp.FtpEntry;

/**
 * Cette classe représente une entrée pour le protocole SFTP.
 * 
 * 
 */
public final class SFtpEntry implements ProviderEntry {
  /**
   * Séparateur.
   */
  public final static String SEPARATOR = File.separator;
  /**
   * Objet représentant les informations ssh.
   */
  private final SftpATTRS attr;
  /**
   * Nom de l'entrée.
   */
  private final String name;
  /**
   * Dossier parent.
   */
  private final String parent;
  /**
   * Provider.
   */
  private final SFtpProvider provider;
  /**
   * Liste des listeners.
   */
  private final List<DownloadListener> downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
  
  /**
   * Constructeur par défaut.
   * @param provider Provider
   * @param attr Informations SSH.
   * @param parent Dossier parent.
   * @param name Nom du fichier.
   */
  public SFtpEntry(final SFtpProvider provider, final SftpATTRS attr, final String parent, final String name) {
    super();
    this.attr = attr;
    this.name = name;
    this.parent = parent;
    this.provider = provider;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void download(final String directory, final ProgressDialog progress) {
    // Entries without SFTP attributes have nothing to download, so the call is skipped.
    if(attr != null) {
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
    // The cast selects the LibraryProgressItem overload; a bare null would be ambiguous between it
    // and the ProgressDialog overload.
    return getLocalPath((LibraryProgressItem)null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPath(final ProgressDialog progress) {
    return provider.downloadFile(this, progress, null);
  }
  
  /**
   * Renvoyer le chemin local du fichier.
   * @param progressItem Item permettant de suivre la progression.
   * @return <code>String</code> représentant le chemin local du fichier téléchargé ou
   * <code>null</code>.
   */
  @Override
  public String getLocalPath(final LibraryProgressItem progressItem) {
    return provider.downloadFile(this, null, progressItem);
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
    // The thumbnail variant passes false as the extra flag of downloadFile; full downloads use the
    // shorter overload.
    return provider.downloadFile(this, null, progress, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return getName(name);
  }

  /**
   * Renvoyer le nom de l'entrée.
   * @param entryName Nom de l'entrée avec son chemin complet.
   * @return <code>String</code>.
   */
  static String getName(final String entryName) {
    String result = entryName;
    // This searches for FtpEntry.SEPARATOR, not this class's SEPARATOR, so it must match what
    // FORMATER.formatPath produces.
    final String separator = FtpEntry.SEPARATOR;
    // Reformater le path.
    result = SFtpProvider.FORMATER.formatPath(result);
    // Récupérer la partie nom du fichier.
    final int lastSeparator = result.lastIndexOf(separator);
    if(lastSeparator >= 0) {
      // For example, dir/sub/book.cbz gives book.cbz. Text without a separator is returned whole,
      // and a path ending in the separator gives an empty name.
      result = result.substring(lastSeparator + 1);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath() {
    return SFtpProvider.FORMATER.formatPath(parent, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFile() {
    return !isFolder();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFolder() {
    return attr.isDir();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(final ProviderEntry another) {
    // Ordering compares full paths and ignores case.
    return getPath().compareToIgnoreCase(another.getPath());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPrettyPath() {
    return getPath();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize() {
    long result = 0;
    // Folders and entries without attributes report a size of 0.
    if(attr != null && isFile()) {
      result = attr.getSize();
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
    // Listeners are notified from a copy, so a listener can add or remove itself during
    // notification without a ConcurrentModificationException. Iterating a synchronized list
    // directly would also need manual locking.
    for (final DownloadListener downloadListener : new ArrayList<DownloadListener>(downloadListeners)) {
      downloadListener.updateProgress(current, total);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    // Both the id and the cache id are the bare file name. Entries with the same name in different
    // folders are told apart only through getCacheModule, which returns the parent.
    return getName();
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
  public String getParent() {
    return parent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCacheId() {
    return getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCacheModule() {
    return getParent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPathForCover() {
    return getLocalPathForThumbnail();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocalPathForCover(LibraryProgressItem progress) {
    return getLocalPathForThumbnail(progress);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getLocalData(LibraryProgressItem progress) {
    return provider.downloadData(this, progress);
  }
  

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getLocalDataForThumbnail(LibraryProgressItem progress) {
    return provider.downloadData(this, progress, false);
  }

}
