package org.telderia.geek.bdviewer.provider.samba;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.telderia.geek.bdviewer.core.CoreHelper;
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
 * Provider of samba files.
 */
public final class SambaProvider implements Provider {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerBuilder.getLogger(SambaProvider.class.getName());

  /**
   * Unique instance of samba provider.
   */
  private static final SambaProvider INSTANCE = new SambaProvider();

  /**
   * Subfolder of the cache root under which downloaded files mirror their remote folder structure,
   * used by both downloadFile and cleanLocalData.
   */
  private static final String SAMBA_FOLDER = "Samba";

  /**
   * Every settings key is the fully qualified class name plus a suffix, and the same keys are used
   * for preferences, Intent extras and PropertyProvider lookups.
   */
  public static final String SAMBA_PROPERTY_PREFIX = SambaProvider.class.getName();

  public static final String SAMBA_PROPERTY_HOST = SAMBA_PROPERTY_PREFIX + ".host";
  
  public static final String SAMBA_PROPERTY_DOMAIN = SAMBA_PROPERTY_PREFIX + ".domain";

  public static final String SAMBA_PROPERTY_PASSWORD = SAMBA_PROPERTY_PREFIX + ".password";

  public static final String SAMBA_PROPERTY_LOGIN = SAMBA_PROPERTY_PREFIX + ".login";

  public static final String SAMBA_PROPERTY_PORT = SAMBA_PROPERTY_PREFIX + ".port";

  /**
   * Local folder that receives downloads; read in both init methods and copied between preferences
   * and intents together with the connection settings.
   */
  public static final String SAMBA_PROPERTY_CACHE_ROOT = SAMBA_PROPERTY_PREFIX + ".cache.root";

  /** Size of the buffer read/write */
  private static final int BUFFER_SIZE = 10240;

  /** Prefix of samba urls. */
  private static final String URL_PREFIX = "smb://";

  /** Timeout for samba connection */
  private static final int TIMEOUT = 60000;

  /** String used to separate login from host. */
  private static final String LOGIN_HOST_SEPARATOR = "@";

  /** String for root */
  private static final String ROOT = "/";
  
  /** String used to separate login from password. */
  private static final String LOGIN_PASSWORD_SEPARATOR = ":";

  /** String used to separate domain from login. */
  private static final String DOMAIN_SEPARATOR = ";";

  /** Path formater. */
  static final PathFormater FORMATER = new PathFormater(SambaEntry.SEPARATOR);

  /** Prefix for all samba urls. */
  private String urlPrefix;

  /** Indicate if we want an anonymous login. */
  private boolean anonymous = false;

  /** Cache path for downloaded files. */
  private String cacheRoot;

  /** Cache of entries. */
  private final ProviderCache<SambaEntry> cache = new ProviderCache<SambaEntry>();

  /**
   * Unique constructor.
   */
  private SambaProvider() {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType() {
    return Type.SAMBA;
  }

  /**
   * Retrieves parent samba folder of the file as given in parameter.
   * @param pFile file to get parent path of.
   * @return parent samba folder of the file as given in parameter.
   */
  private String getParent(String pFile) {
    // A null path yields the separator itself. Otherwise a trailing separator is dropped and the
    // text is cut just after the last remaining separator. Writing the separator as /,
    // "share/dir/a.cbz" gives "share/dir/", while "/a.cbz" has its last separator at index 0,
    // fails the > 0 test and gives "/".
    String lReturn = SambaEntry.SEPARATOR;
    if (pFile != null) {
      String lFile = pFile;
      if (lFile.length() > 0 && lFile.endsWith(SambaEntry.SEPARATOR)) {
        lFile = lFile.substring(0, lFile.length() - 1);
      }
      int lLastIndex = lFile.lastIndexOf(SambaEntry.SEPARATOR);
      if (lLastIndex > 0) {
        lReturn = lFile.substring(0, lLastIndex + 1);
      }
      if (lReturn.startsWith(urlPrefix)) {
        lReturn = lReturn.substring(urlPrefix.length());
      }
    }
    return lReturn;
  }

  /**
   * Retrieves filename.
   * @param pFile file to retrieve filename of.
   * @return filename
   */
  public static String getName(String pFile) {
    // Returns the last path segment after dropping one trailing separator. Writing the separator
    // as /, "share/dir/" gives "dir", a path with no separator is returned whole, and null gives
    // the separator.
    String lReturn = SambaEntry.SEPARATOR;
    if (pFile != null) {
      String lFile = pFile;
      if (lFile.length() > 0 && lFile.endsWith(SambaEntry.SEPARATOR)) {
        lFile = lFile.substring(0, lFile.length() - 1);
      }
      int lLastIndex = lFile.lastIndexOf(SambaEntry.SEPARATOR);
      if (lLastIndex >= 0) {
        lReturn = lFile.substring(lLastIndex + 1);
      } else {
        lReturn = lFile;
      }
    }
    return lReturn;
  }

  /**
   * Download a file from provider.
   * @param pCacheRoot local folder where downloaded files are stored.
   * @param pEntry entry corresponding to file to download.
   * @param pDialog progress dialog. Can be null.
   * @param pProgressBar progress bar. Can be null.
   * @param pShowError indicate if we need to display an error toast in case of error.
   * @return local path of the file.
   */
  public String downloadFile(String pCacheRoot, SambaEntry pEntry, final ProgressDialog pDialog, final LibraryProgressItem pProgressBar, boolean pShowError) {
    String lReturn = null;
    View lParent = (pProgressBar != null) ? pProgressBar.getBar() : null;
    // Forwards each progress event to the dialog (maximum and current value) and to the list
    // progress item. It is registered on the entry only for this call and removed in finally, so
    // later downloads of the same entry do not update these widgets.
    DownloadListener lDownloadListener = new DownloadListener() {
      @Override
      public void updateProgress(int pProgress, int pTotal) {
        if (pDialog != null) {
          pDialog.setMax(pTotal);
          pDialog.setProgress(pProgress);
        }
        if (pProgressBar != null) {
          pProgressBar.updateProgress(pProgress, pTotal);
        }
      }
    };
    SmbFileInputStream lIs = null;
    FileOutputStream lFos = null;
    File     lTempFile = null;
    try {
      pEntry.addDownloadListener(lDownloadListener);
      // Check if file already exists in local cache.
      File lRootDirectory = new File(pCacheRoot + File.separator + SAMBA_FOLDER);
      if (!lRootDirectory.exists()) {
        lRootDirectory.mkdirs();
      }
      // Create all directories needed to download the file.
      String lPath = pEntry.getPath();
      // Mirroring the remote parent path under the cache root keeps files with the same name in
      // different remote folders from overwriting each other.
      String lParentSambaPath = getParent(lPath);
      File   lParentDir       = new File(lRootDirectory , lParentSambaPath);
      if (!lParentDir.exists()) {
        lParentDir.mkdirs();
      }
      String lName            = getName(lPath);
      File   lContent         = new File(lParentDir , lName);
      // Data is written to this temporary file and renamed only after the full copy, so the final
      // path never holds a half-written download.
      lTempFile               = FileHelper.getTempFileForDownload(lContent);

      // Both download methods lock on the entry, so concurrent downloads of one entry run one
      // after another. A second caller then finds the finished file with the right length and
      // skips the transfer.
      synchronized (pEntry) {
        // A local copy whose length equals the remote size counts as a cache hit. A missing copy
        // or one of a different length is deleted together with any leftover temporary file and
        // downloaded again.
        if (!FileHelper.exists(lContent) ||
            (FileHelper.exists(lContent) && lContent.length() != pEntry.getSize())) {
          if (lTempFile.exists()) {
            lTempFile.delete();
          }
          if (FileHelper.exists(lContent)) {
            lContent.delete();
          }
          int lByteCount = 0;
          // Total number of bytes to download
          int lMax = (int) pEntry.getSize();
          pEntry.notifyDownloadProgress(0, lMax);
          lIs = new SmbFileInputStream(pEntry.getSmbFile());
          lFos = new FileOutputStream(lTempFile);
          byte[] lBuffer = new byte[BUFFER_SIZE];
          int nRead;
          // Reading stops when read returns 0 or -1. Listeners get the running total before each
          // chunk is written; for a 25000-byte file and a 10240-byte buffer the calls are 0,
          // 10240, 20480 and 25000 against a total of 25000.
          while ((nRead = lIs.read(lBuffer)) > 0) {
            lByteCount += nRead;
            pEntry.notifyDownloadProgress(lByteCount, lMax);
            lFos.write(lBuffer, 0, nRead);
          }
          // Streams are closed before the rename so the file is complete on disk. The finally
          // block closes them again and only logs any error from doing so.
          lFos.close();
          lIs.close();
          // Then rename the temporary file.
          lTempFile.renameTo(lContent);
        }
      }
      // The local path is returned both after a fresh download and on a cache hit. Any failure
      // leaves it null.
      lReturn = lContent.getAbsolutePath();
    } catch (Throwable aT) {
      // Every Throwable ends here: it is always logged and shown as a toast only when pShowError
      // is set, anchored to the progress bar view when there is one.
      String lMessage = "Unable to download file:" + pEntry.getPath() + " from samba.";
      LOG.error(lMessage, aT);
      if (pShowError) {
        CoreHelper.showErrorToast(lParent, lMessage, aT);
      }
    } finally {
      pEntry.removeDownloadListener(lDownloadListener);
      if (lIs != null) {
        try {
          lIs.close();
        } catch (Throwable aT) {
          LOG.error("Unable to close file.", aT);
        }
      }
      if (lFos != null) {
        try {
          lFos.close();
        } catch (Throwable aT) {
          LOG.error("Unable to close file.", aT);
        }
      }
      // The leftover temporary file is deleted under the entry lock so that this cleanup cannot
      // remove a file another thread is still writing for the same entry.
      synchronized (pEntry) {
        if (lTempFile != null && lTempFile.exists()) {
          lTempFile.delete();
        }
      }
    }
    return lReturn;
  }

  /**
   * Download an entry in memory.
   * @param pEntry entry to download in memory.
   * @param pProgressBar progress bar. Can be null.
   */
  public byte[] downloadData(SambaEntry pEntry, final LibraryProgressItem pProgressBar) {
    // Shows an error toast on failure.
    return downloadData(pEntry, pProgressBar, true);
  }

  /**
   * Download an entry in memory.
   * @param pEntry entry to download in memory.
   * @param pProgressBar progress bar. Can be null.
   */
  public byte[] downloadData(SambaEntry pEntry, final LibraryProgressItem pProgressBar, boolean pShowError) {
    // Uses the same chunked read and progress notifications as downloadFile but collects the bytes
    // in memory without touching the disk cache, and returns null on any failure.
    byte[] lReturn = null;
    View lParent = (pProgressBar != null) ? pProgressBar.getBar() : null;
    DownloadListener lDownloadListener = new DownloadListener() {
      @Override
      public void updateProgress(int pProgress, int pTotal) {
        if (pProgressBar != null) {
          pProgressBar.updateProgress(pProgress, pTotal);
        }
      }
    };
    SmbFileInputStream lIs = null;
    ByteArrayOutputStream lFos = null;
    try {
      pEntry.addDownloadListener(lDownloadListener);
      // Locking on the entry makes an in-memory read wait for any file download of the same entry,
      // and the reverse.
      synchronized (pEntry) {
        int lByteCount = 0;
        // Total number of bytes to download
        int lMax = (int) pEntry.getSize();
        pEntry.notifyDownloadProgress(0, lMax);
        lIs = new SmbFileInputStream(pEntry.getSmbFile());
        // 50000 is only the initial capacity; the stream grows as needed for larger files.
        lFos = new ByteArrayOutputStream(50000);
        byte[] lBuffer = new byte[BUFFER_SIZE];
        int nRead;
        while ((nRead = lIs.read(lBuffer)) > 0) {
          lByteCount += nRead;
          pEntry.notifyDownloadProgress(lByteCount, lMax);
          lFos.write(lBuffer, 0, nRead);
        }
        // The byte array is taken before closing the streams so a failure while closing cannot
        // lose the data already read.
        lReturn = lFos.toByteArray();
        lFos.close();
        lIs.close();
      }
    } catch (Throwable aT) {
      String lMessage = "Unable to download file:" + pEntry.getPath() + " from samba.";
      LOG.error(lMessage, aT);
      if (pShowError) {
        CoreHelper.showErrorToast(lParent, lMessage, aT);
      }
    } finally {
      pEntry.removeDownloadListener(lDownloadListener);
      if (lIs != null) {
        try {
          lIs.close();
        } catch (Throwable aT) {
          LOG.error("Unable to close file.", aT);
        }
      }
      if (lFos != null) {
        try {
          lFos.close();
        } catch (Throwable aT) {
          LOG.error("Unable to close file.", aT);
        }
      }
    }
    return lReturn;
  }
  /**
   * Download a file from samba.
   * @param pEntry entry corresponding to file to download.
   * @param pDialog progress dialog. Can be null.
   * @param pProgressBar progress bar. Can be null.
   * @return local path of the file.
   */
  public String downloadFile(SambaEntry pEntry, ProgressDialog pDialog, LibraryProgressItem pProgressBar) {
    // Uses the cache root set by the last init call and shows an error toast on failure.
    return downloadFile(cacheRoot, pEntry, pDialog, pProgressBar, true);
  }

  /**
   * Download a file from samba.
   * @param pEntry entry corresponding to file to download.
   * @param pDialog progress dialog. Can be null.
   * @param pProgressBar progress bar. Can be null.
   * @param pShowError indicate if we need to display an error toast in case of error.
   * @return local path of the file.
   */
  public String downloadFile(SambaEntry pEntry, ProgressDialog pDialog, LibraryProgressItem pProgressBar, boolean pShowError) {
    return downloadFile(cacheRoot, pEntry, pDialog, pProgressBar, pShowError);
  }

  @Override
  public ProviderEntry getFile(String pParentFolder, String pPath, View pParent) {
    // Joins the parent folder and relative path with the provider's separator, then goes through
    // the cached single-entry lookup.
    return getFile(FORMATER.formatPath(pParentFolder, pPath), pParent);
  }

  /**
   * Builds the prefix of url.
   * @param pLogin login of user.
   * @param pPassword password.
   * @param pHost name of the host.
   * @param pPort port of the host. Can be null.
   * @param pDomain domain of the user. Can be null.
   * @return name of url prefix.
   */
  private static String buildPrefix(String pLogin, String pPassword, String pHost, String pPort, String pDomain) {
    StringBuffer lStb = new StringBuffer(URL_PREFIX);
    if (pDomain != null && pDomain.length() > 0) {
      lStb.append(pDomain).append(DOMAIN_SEPARATOR);
    }
    if (pLogin != null && pLogin.length() > 0) {
      lStb.append(pLogin);
      if (pPassword != null && pPassword.length() > 0) {
        lStb.append(LOGIN_PASSWORD_SEPARATOR);
        // Only the password is URL-encoded, so characters such as @ or : inside it do not split
        // the URL; the login and domain are appended as given.
        lStb.append(URLEncoder.encode(pPassword));
      }
    }
    if (pLogin != null && pLogin.length() > 0) {
      lStb.append(LOGIN_HOST_SEPARATOR);
    }
    lStb.append(pHost);
    if (pPort != null && pPort.length() > 0) {
      lStb.append(":").append(pPort);
    }
    return lStb.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Context pContext, PropertyProvider pProperties) {
    String lLogin    = pProperties.getString(SAMBA_PROPERTY_LOGIN);
    String lPassword = pProperties.getString(SAMBA_PROPERTY_PASSWORD);
    String lPrefix   = buildPrefix(lLogin,
        lPassword,
        pProperties.getString(SAMBA_PROPERTY_HOST),
        pProperties.getString(SAMBA_PROPERTY_PORT),
        pProperties.getString(SAMBA_PROPERTY_DOMAIN));
    // The cache is cleared whenever any part of the prefix changes, including login, password,
    // port or domain, because cached entries were built against the old prefix.
    if (!lPrefix.equals(urlPrefix)) {
      // Clear cache only if host has changed.
      cache.clearCache();
    }
    urlPrefix = lPrefix;
    // Anonymous mode applies only when both login and password are empty. It makes getFile and
    // getFiles pass NTLM authentication with an empty user name instead of relying on credentials
    // in the URL.
    anonymous = (lLogin == null || lLogin.length() == 0) && (lPassword == null || lPassword.length() == 0);
    cacheRoot = pProperties.getString(SAMBA_PROPERTY_CACHE_ROOT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clean(Context pContext) {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProviderEntry getFile(String pPath, View pParent) {
    // Checks the cache first. On a miss it builds an SmbFile relative to the prefix, applies the
    // 60-second timeouts and checks over the network that the file exists. A path that does not
    // exist, or any error, returns null, and errors also show a toast.
    SambaEntry lReturn = null;
    lReturn = cache.getEntryFromCache(pPath);
    if (lReturn == null) {
      // File not found in cache, create it.
      SmbFile lFile = null;
      try {
        if (anonymous) {
          NtlmPasswordAuthentication lAuth = new NtlmPasswordAuthentication("", null, null);
          lFile = new SmbFile(urlPrefix, pPath, lAuth);
        } else {
          lFile = new SmbFile(urlPrefix, pPath);
        }
        lFile.setConnectTimeout(TIMEOUT);
        lFile.setReadTimeout(TIMEOUT);
        // Paths that do not exist are never cached, so each lookup of them goes back to the
        // network.
        if (lFile.exists()) {
          Object lCreationLock = cache.getEntryForPathLock();
          synchronized (lCreationLock) {
            // The second lookup under the cache's creation lock keeps two threads that both missed
            // from creating two entries for one path, so every caller gets the same SambaEntry.
            lReturn = cache.getEntryFromCache(pPath);
            if (lReturn == null) {
              lReturn = new SambaEntry(this, lFile);
              cache.setEntryFromCache(pPath, lReturn);
            }
          }
        }
      } catch (Exception aE) {
        String lMessage = "Unable to create samba file : " + pPath;
        LOG.error(lMessage, aE);
        CoreHelper.showErrorToast(pParent, lMessage, aE);
      }
    }
    return lReturn;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProviderEntry[] getFiles(String pPath, View pParent) {
    // A folder listing is cached per path. On a miss the folder is listed over the network and
    // each child is wrapped with its formatted path.
    List<CachedProviderEntry> lReturn = cache.getEntriesForFolderFromCache(pPath);
    if (lReturn == null) {
      lReturn = new ArrayList<CachedProviderEntry>();

      try {
        // Get files of directory.
        SmbFile lDir = null;
        if (pPath.startsWith(urlPrefix)) {
          if (anonymous) {
            NtlmPasswordAuthentication lAuth = new NtlmPasswordAuthentication("", null, null);
            lDir = new SmbFile(pPath, lAuth);
          } else {
            lDir = new SmbFile(pPath);
          }
        } else {
          if (anonymous) {
            NtlmPasswordAuthentication lAuth = new NtlmPasswordAuthentication("", null, null);
            lDir = new SmbFile(urlPrefix, pPath, lAuth);
          } else {
            lDir = new SmbFile(urlPrefix, pPath);
          }
        }
        lDir.setConnectTimeout(TIMEOUT);
        lDir.setReadTimeout(TIMEOUT);
        SmbFile lFiles[] = lDir.listFiles();
        // A null listing is treated as an empty folder, which is then cached as empty.
        final int max = (lFiles != null) ? lFiles.length : 0;
        SambaEntry lEntry = null;
        for (int i = 0; i < max; i++) {
          String lEntryPath;
          Object lCreationLock = cache.getEntryForPathLock();
          // The lookup and creation of each child run under the shared creation lock, so an entry
          // already made by getFile for the same path is reused rather than replaced.
          synchronized (lCreationLock) {
            SmbFile lFile = lFiles[i];
            lFile.setConnectTimeout(TIMEOUT);
            lFile.setReadTimeout(TIMEOUT);
            lEntryPath = FORMATER.formatPath(pPath, lFile.getName());
            lEntry = cache.getEntryFromCache(lEntryPath);
            if (lEntry == null) {
              lEntry = new SambaEntry(this, lFile);
              cache.setEntryFromCache(lEntryPath, lEntry);
            }
          }
          lReturn.add(new CachedProviderEntry(lEntry, lEntryPath));
        }
        // The listing is cached only after every child has been added. If an error stops the loop,
        // the entries gathered so far are still returned but not cached, so the next call lists
        // again.
        cache.setEntriesForFolderFromCache(pPath, lReturn);
      } catch (Throwable aT) {
        String lErrorMessage = "Unable to list samba files in : " + pPath;
        LOG.error(lErrorMessage, aT);
        CoreHelper.showErrorToast(pParent, lErrorMessage, aT);
      }
    }
    return lReturn.toArray(new CachedProviderEntry[0]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProviderEntry[] getFiles(String pPath, ProviderEntryFilter pFilter, View pParent) {
    // Filters the cached listing, keeping the order of the entries that pFilter accepts.
    List<ProviderEntry> lReturn = new ArrayList<ProviderEntry>();
    ProviderEntry[] lEntries = getFiles(pPath, pParent);
    if (lEntries != null) {
      for (ProviderEntry lEntry : lEntries) {
        if (pFilter.accept(lEntry)) {
          lReturn.add(lEntry);
        }
      }
    }
    return lReturn.toArray(new ProviderEntry[0]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHierarchical() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preLoad(Activity pParent) {
    // Nothing to do.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Context pContext, String pExtra, SharedPreferences pPreferences) {
    // Expects host, port, login, password, cache root and an optional domain, separated by spaces
    // and each decoded with HistoryInfo. This is the layout getExtra produces. Any other field
    // count is ignored and leaves the current settings untouched.
    if (pExtra != null) {
      String[] lParts = pExtra.split(" ");
      if (lParts != null && (lParts.length == 5 || lParts.length == 6)) {
        String lHost     = HistoryInfo.decodeExtra(lParts[0]);
        String lPort     = HistoryInfo.decodeExtra(lParts[1]);
        String lLogin    = HistoryInfo.decodeExtra(lParts[2]);
        String lPassword = HistoryInfo.decodeExtra(lParts[3]);
        String lDomain   = null;
        if (lParts.length == 6) {
          lDomain = HistoryInfo.decodeExtra(lParts[5]);
        }
        String lPrefix = buildPrefix(lLogin, lPassword, lHost, lPort, lDomain);
        if (!lPrefix.equals(urlPrefix)) {
          // Clear cache only if host has changed.
          cache.clearCache();
        }
        urlPrefix = lPrefix;
        anonymous = (lLogin == null || lLogin.length() == 0) && (lPassword == null || lPassword.length() == 0);
        cacheRoot = HistoryInfo.decodeExtra(lParts[4]);
        // The decoded values are saved to preferences so that later getExtra and saveProperties
        // calls work with the connection just restored.
        if (pPreferences != null) {
          Editor lEditor = pPreferences.edit();
          lEditor.putString(SAMBA_PROPERTY_CACHE_ROOT, cacheRoot);
          lEditor.putString(SAMBA_PROPERTY_HOST, lHost);
          lEditor.putString(SAMBA_PROPERTY_DOMAIN, lDomain);
          lEditor.putString(SAMBA_PROPERTY_LOGIN, lLogin);
          lEditor.putString(SAMBA_PROPERTY_PASSWORD, lPassword);
          lEditor.putString(SAMBA_PROPERTY_PORT, lPort);
          lEditor.apply();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtra(SharedPreferences pPreferences) {
    // Always writes six encoded fields in the order the history init splits them: host, port,
    // login, password, cache root, domain. The cache root comes before the domain so that
    // five-field strings still decode.
    String lReturn = null;
    String lHost = pPreferences.getString(SAMBA_PROPERTY_HOST, null);
    String lPort = pPreferences.getString(SAMBA_PROPERTY_PORT, null);
    String lLogin = pPreferences.getString(SAMBA_PROPERTY_LOGIN, null);
    String lPassword = pPreferences.getString(SAMBA_PROPERTY_PASSWORD, null);
    String lCacheRoot = pPreferences.getString(SAMBA_PROPERTY_CACHE_ROOT, null);
    String lDomain = pPreferences.getString(SAMBA_PROPERTY_DOMAIN, null);
    lReturn = HistoryInfo.encodeExtra(lHost) + " " +
            HistoryInfo.encodeExtra(lPort) + " " +
            HistoryInfo.encodeExtra(lLogin) + " " +
            HistoryInfo.encodeExtra(lPassword) + " " +
            HistoryInfo.encodeExtra(lCacheRoot) + " " +
            HistoryInfo.encodeExtra(lDomain);
    return lReturn;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveProperties(SharedPreferences pPreferences, HistoryInfo pHistory) {
    // Stores the current connection settings in the history record as the six-field extra string.
    pHistory.setExtra(getExtra(pPreferences));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveProperties(SharedPreferences pPreferences, Intent pData) {
    // Copies the six connection settings from preferences into the Intent under the same keys; the
    // Intent-to-preferences saveProperties overload reads them back.
    String lHost = pPreferences.getString(SAMBA_PROPERTY_HOST, null);
    String lDomain = pPreferences.getString(SAMBA_PROPERTY_DOMAIN, null);
    String lLogin = pPreferences.getString(SAMBA_PROPERTY_LOGIN, null);
    String lPassword = pPreferences.getString(SAMBA_PROPERTY_PASSWORD, null);
    String lCacheRoot = pPreferences.getString(SAMBA_PROPERTY_CACHE_ROOT, null);
    String lPort = pPreferences.getString(SAMBA_PROPERTY_PORT, null);
    pData.putExtra(SAMBA_PROPERTY_CACHE_ROOT, lCacheRoot);
    pData.putExtra(SAMBA_PROPERTY_HOST, lHost);
    pData.putExtra(SAMBA_PROPERTY_DOMAIN, lDomain);
    pData.putExtra(SAMBA_PROPERTY_LOGIN, lLogin);
    pData.putExtra(SAMBA_PROPERTY_PASSWORD, lPassword);
    pData.putExtra(SAMBA_PROPERTY_PORT, lPort);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void saveProperties(Intent pIntent, ProviderEntry pEntry, SharedPreferences pPreferences) {
    // Writes the six settings carried by the Intent back into preferences. A missing extra is
    // stored as null for its key.
    String lHost = pIntent.getStringExtra(SAMBA_PROPERTY_HOST);
    String lDomain = pIntent.getStringExtra(SAMBA_PROPERTY_DOMAIN);
    String lLogin = pIntent.getStringExtra(SAMBA_PROPERTY_LOGIN);
    String lPassword = pIntent.getStringExtra(SAMBA_PROPERTY_PASSWORD);
    String lCacheRoot = pIntent.getStringExtra(SAMBA_PROPERTY_CACHE_ROOT);
    String lPort = pIntent.getStringExtra(SAMBA_PROPERTY_PORT);
    Editor lEditor = pPreferences.edit();
    lEditor.putString(SAMBA_PROPERTY_CACHE_ROOT, lCacheRoot);
    lEditor.putString(SAMBA_PROPERTY_HOST, lHost);
    lEditor.putString(SAMBA_PROPERTY_DOMAIN, lDomain);
    lEditor.putString(SAMBA_PROPERTY_LOGIN, lLogin);
    lEditor.putString(SAMBA_PROPERTY_PASSWORD, lPassword);
    lEditor.putString(SAMBA_PROPERTY_PORT, lPort);
    lEditor.apply();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldSortEntriesInBrowser() {
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanLocalData(ProviderEntry pEntry) {
    try {
      // Locates the cached copy the same way downloadFile does, then deletes both it and any
      // leftover temporary file. Errors are only logged.
      File lRootDirectory = new File(cacheRoot + SambaEntry.SEPARATOR + SAMBA_FOLDER);
      if (!lRootDirectory.exists()) {
        lRootDirectory.mkdirs();
      }
      String lPath = pEntry.getPath();
      String lParentSambaPath = getParent(lPath);
      File   lParentDir       = new File(lRootDirectory , lParentSambaPath);
      if (!lParentDir.exists()) {
        lParentDir.mkdirs();
      }
      String lName            = getName(lPath);
      File   lContent         = new File(lParentDir , lName);
      File   lTempFile        = FileHelper.getTempFileForDownload(lContent);
      if (lContent.exists()) {
        lContent.delete();
      }
      if (lTempFile.exists()) {
        lTempFile.delete();
      }
    } catch (Throwable aThrow) {
      LOG.error("Unable to delete local file for entry : " + pEntry.getPath(), aThrow);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearFolderCache() {
    // Empties the shared entry cache, the same call both init methods make when the prefix
    // changes.
    if (cache != null) {
      cache.clearCache();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRoot() {
    // Browsing starts at "/", relative to the share URL prefix.
    return ROOT;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDbPath(String pRoot, String pName) {
    // Adds File.separator only when the root does not already end with one, so "/a" and "/a/" both
    // give "/a/b" for name "b".
    return pRoot + (pRoot.endsWith(File.separator) ? "" : File.separator) + pName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDbFileId(String pRoot, String pName) {
    // Uses the same joining rule as getDbPath, so the id and the path of one file are identical.
    return pRoot + (pRoot.endsWith(File.separator) ? "" : File.separator) + pName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLocal() {
    return false;
  }

  /**
   * Accessor on the unique instance of samba provider.
   * @return Unique instance of samba provider.
   */
  public static Provider getInstance() {
    // Every caller shares this instance, and with it one URL prefix, one anonymous flag, one cache
    // root and one entry cache.
    return INSTANCE;
  }
}
