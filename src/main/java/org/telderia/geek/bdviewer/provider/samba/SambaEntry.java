/*
 * Represents one remote file or folder on an SMB share as a ProviderEntry by wrapping a jcifs
 * SmbFile together with its SambaProvider. Questions about name, path, type and size go straight
 * to the SmbFile. Every request for a local path or local bytes is delegated to one of the
 * provider's download methods, which receives this entry back. A null SmbFile is tolerated
 * throughout: queries then return null, false or 0, and no download starts. Download listeners
 * registered here are called back through notifyDownloadProgress.
 */
package org.telderia.geek.bdviewer.provider.samba;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class SambaEntry implements ProviderEntry {
   /**
    * Logger definition.
    */
   private static final Logger LOG = LoggerBuilder.getLogger(SambaEntry.class.getName());

   /**
    * Separator for Samba
    */
   public static final String SEPARATOR = File.separator;

   /**
    * File.
    */
   private final SmbFile file;

   /**
    * Container.
    */
   private final SambaProvider provider;

   /**
    * The list of listener for the download action.
    */
   private final List<DownloadListener> downloadListeners;

   public SambaEntry(final SambaProvider pProvider, final SmbFile pFile) {
      super();
      // The synchronized list keeps add and remove consistent when they run alongside one another,
      // and notification iterates over a snapshot of it.
      this.downloadListeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
      this.file = pFile;
      this.provider = pProvider;
   }

   @Override
   public void download(final String pRootCache, final ProgressDialog pProgressDialog) {
      // With a null file nothing is downloaded; otherwise the provider fills pRootCache for this
      // entry.
      if (this.file != null) {
         this.provider.downloadFile(pRootCache, this, pProgressDialog, null, true);
      }
   }

   @Override
   public String getLocalPath() {
      // The cast selects the LibraryProgressItem overload, because a bare null would match both
      // one-argument overloads and fail to compile.
      return getLocalPath((LibraryProgressItem) null);
   }

   @Override
   public String getLocalPath(final ProgressDialog pProgressDialog) {
      return this.file != null ? this.provider.downloadFile(this, pProgressDialog, null) : null;
   }

   @Override
   public String getLocalPath(final LibraryProgressItem pProgressDialog) {
      return this.file != null ? this.provider.downloadFile(this, null, pProgressDialog) : null;
   }

   @Override
   public String getLocalPathForThumbnail() {
      return getLocalPathForThumbnail(null);
   }

   @Override
   public String getLocalPathForThumbnail(final LibraryProgressItem pProgressDialog) {
      // This differs from getLocalPath(LibraryProgressItem) only by the trailing false passed to
      // the provider.
      return this.file != null ? this.provider.downloadFile(this, null, pProgressDialog, false) : null;
   }

   @Override
   public String getLocalPathForCover() {
      // Covers reuse the thumbnail download path, so no separate cover fetch exists for Samba
      // entries.
      return getLocalPathForThumbnail();
   }

   @Override
   public String getLocalPathForCover(final LibraryProgressItem pProgressDialog) {
      return getLocalPathForThumbnail(pProgressDialog);
   }

   @Override
   public String getName() {
      String entryName = null;

      if (this.file != null) {
         // The raw SmbFile name is passed through SambaProvider.getName before it is returned.
         entryName = SambaProvider.getName(this.file.getName());
      }

      return entryName;
   }

   @Override
   public String getParent() {
      String entrtyParent = null;

      if (this.file != null) {
         entrtyParent = this.file.getParent();
      }

      return entrtyParent;
   }

   @Override
   public String getPath() {
      String entrtyPath = null;

      if (this.file != null) {
         entrtyPath = this.file.getPath();
      }

      return entrtyPath;
   }

   @Override
   public boolean isFile() {
      boolean isFile = false;

      if (this.file != null) {
         try {
            // An SmbException here is logged and reported as false, so a failed check looks the
            // same as a folder or a missing file.
            isFile = this.file.isFile();
         } catch (SmbException e) {
            LOG.error("Unable to check isFile()", e);
         }
      }

      return isFile;
   }

   @Override
   public boolean isFolder() {
      boolean isFolder = false;

      if (this.file != null) {
         try {
            isFolder = this.file.isDirectory();
         } catch (SmbException e) {
            LOG.error("Unable to check isDirectory()", e);
         }
      }

      return isFolder;
   }

   @Override
   public int compareTo(final ProviderEntry pEntry) {
      // The default of 1 makes an entry without a path sort after the other entry. Otherwise paths
      // are compared ignoring case, so "/A" against "/a" gives 0.
      int codeComparison = 1;
      final String entryPath = getPath();

      if (entryPath != null) {
         codeComparison = entryPath.compareToIgnoreCase(pEntry.getPath());
      }

      return codeComparison;
   }

   @Override
   public void close() {
      // nothing to do
   }

   /**
    * Getter of file.
    * 
    * @return SmbFile
    */
   public SmbFile getSmbFile() {
      return this.file;
   }

   @Override
   public String getPrettyPath() {
      // Returns the UNC form of the location rather than the path string returned by getPath.
      return this.file != null ? this.file.getUncPath() : null;
   }

   @Override
   public long getSize() {
      long size = 0;

      // Because isFile() is checked first, folders report 0. A failed length query also leaves 0,
      // so 0 does not prove that a file is empty.
      if ((this.file != null) && isFile()) {
         try {
            size = this.file.length();
         } catch (SmbException e) {
            LOG.error("Unable to retrieve size of entry", e);
         }
      }

      return size;
   }

   @Override
   public boolean isLocal() {
      return false;
   }

   @Override
   public void cleanLocalData() {
      this.provider.cleanLocalData(this);
   }

   @Override
   public boolean isStream() {
      return false;
   }

   @Override
   public void addDownloadListener(final DownloadListener pListener) {
      this.downloadListeners.add(pListener);
   }

   @Override
   public void removeDownloadListener(final DownloadListener pListener) {
      this.downloadListeners.remove(pListener);
   }

   @Override
   public void notifyDownloadProgress(final int pValue, final int pMaxValue) {
      // Create a new list to avoid problem if the original list is updated
      // while the process is running.
      final List<DownloadListener> processingList = new ArrayList<DownloadListener>(this.downloadListeners);

      for (final DownloadListener lListener : processingList) {
         lListener.updateProgress(pValue, pMaxValue);
      }
   }

   @Override
   public String getId() {
      // The id and the cache id are both the entry's name, and the cache module is the parent.
      // Cached data is therefore keyed by folder plus name.
      return getName();
   }

   @Override
   public String getCacheModule() {
      return getParent();
   }

   @Override
   public String getCacheId() {
      return getName();
   }

   @Override
   public byte[] getLocalData(final LibraryProgressItem pProgress) {
      // The plain data download, with no trailing flag, mirrors getLocalPath(LibraryProgressItem),
      // but it returns bytes instead of a local path.
      return this.file != null ? this.provider.downloadData(this, pProgress) : null;
   }

   @Override
   public byte[] getLocalDataForThumbnail(final LibraryProgressItem pProgress) {
      // As with getLocalPathForThumbnail, the only difference from getLocalData is the trailing
      // false passed to the provider.
      return this.file != null ? this.provider.downloadData(this, pProgress, false) : null;
   }
}
