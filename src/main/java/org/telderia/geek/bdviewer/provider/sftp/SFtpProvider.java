package org.telderia.geek.bdviewer.provider.sftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
import org.telderia.geek.bdviewer.provider.ServerProperties;
import org.telderia.geek.bdviewer.provider.cache.CachedProviderEntry;
import org.telderia.geek.bdviewer.provider.cache.ProviderCache;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Provider of the files of an SFTP server, read with JSch's ChannelSftp. One SSH session and one
 * SFTP channel are kept and shared; the channel is not thread-safe, so every command runs under
 * channelLock. Downloaded files go under the SFtp folder of the cache root.
 */
public final class SFtpProvider implements Provider {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerBuilder.getLogger(SFtpProvider.class.getName());

  /**
   * Unique instance.
   */
  private static final SFtpProvider INSTANCE = new SFtpProvider();

  /**
   * Downloaded files live under this subfolder of the cache root.
   */
  private static final String SFTP_FOLDER = "SFtp";

  /**
   * Keys carry the class name as prefix so they stay distinct from other providers' keys in the
   * same preferences.
   */
  public static final String SFTP_PROPERTY_PREFIX = SFtpProvider.class.getName();

  /** The server settings under those keys, in the preferences, the dialogs' intents and the history. */
  private static final ServerProperties PROPERTIES = new ServerProperties(SFTP_PROPERTY_PREFIX);

  public static final String SFTP_PROPERTY_HOST = PROPERTIES.host;

  public static final String SFTP_PROPERTY_PATH = PROPERTIES.path;

  public static final String SFTP_PROPERTY_PASSWORD = PROPERTIES.password;

  public static final String SFTP_PROPERTY_LOGIN = PROPERTIES.login;

  public static final String SFTP_PROPERTY_PORT = PROPERTIES.port;

  public static final String SFTP_PROPERTY_CACHE_ROOT = PROPERTIES.cacheRoot;

  /** SSH port used when none is given. */
  private static final int DEFAULT_PORT = 22;

  /** Timeout for the connection and the commands. */
  private static final int TIMEOUT = 60000;

  private static final String ROOT = "/";

  private static final String CURRENT_FOLDER = ".";

  private static final String PARENT_FOLDER = "..";

  private static final String SFTP_CHANNEL = "sftp";

  /**
   * Path formater, also used by SFtpEntry to build its path and name.
   */
  static final PathFormater FORMATER = new PathFormater(SFtpEntry.SEPARATOR);

  private String host;

  private int port = DEFAULT_PORT;

  private String login;

  private String password;

  private String cacheRoot;

  /** The open session, or null. Only used under channelLock. */
  private Session session;

  /** The open channel, or null. Only used under channelLock. */
  private ChannelSftp channel;

  private final Object channelLock = new Object();

  private final ProviderCache<SFtpEntry> cache = new ProviderCache<SFtpEntry>();

  /**
   * Unique constructor.
   */
  private SFtpProvider() {
    // Do nothing.
  }

  /**
   * Accessor on the unique instance.
   * @return the unique instance.
   */
  public static SFtpProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public Type getType() {
    return Type.SFTP;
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
  public boolean isHierarchical() {
    return true;
  }

  @Override
  public boolean shouldSortEntriesInBrowser() {
    return true;
  }

  @Override
  public void preLoad(final Activity activity) {
    // Nothing to do.
  }

  @Override
  public void clean(final Context context) {
    // Nothing to do.
  }

  @Override
  public void clearFolderCache() {
    cache.clearCache();
  }

  /**
   * Takes the server settings. A change of host, port or account drops the cached entries and the
   * open session, so the next command connects with the new settings.
   */
  private void setConnection(final String newHost, final String newPort, final String newLogin, final String newPassword) {
    final int newPortValue = getPort(newPort);
    if (!CoreHelper.compare(host, newHost) || port != newPortValue || !CoreHelper.compare(login, newLogin)
        || !CoreHelper.compare(password, newPassword)) {
      cache.clearCache();
      synchronized (channelLock) {
        disconnect();
        host = newHost;
        port = newPortValue;
        login = newLogin;
        password = newPassword;
      }
    }
  }

  private static int getPort(final String portValue) {
    int result = DEFAULT_PORT;
    if (portValue != null && portValue.trim().length() > 0) {
      try {
        result = Integer.parseInt(portValue.trim());
      } catch (final NumberFormatException e) {
        LOG.error("Invalid SFTP port : " + portValue, e);
      }
    }
    return result;
  }

  @Override
  public void init(final Context context, final PropertyProvider properties) {
    setConnection(properties.getString(SFTP_PROPERTY_HOST), properties.getString(SFTP_PROPERTY_PORT),
        properties.getString(SFTP_PROPERTY_LOGIN), properties.getString(SFTP_PROPERTY_PASSWORD));
    cacheRoot = properties.getString(SFTP_PROPERTY_CACHE_ROOT);
  }

  /**
   * Takes the settings of the extra, which ServerProperties.read reads; any other field count
   * leaves the provider unchanged.
   */
  @Override
  public void init(final Context context, final String extra, final SharedPreferences preferences) {
    final String[] values = PROPERTIES.read(extra, preferences);
    if (values != null) {
      setConnection(values[0], values[1], values[2], values[3]);
      cacheRoot = values[4];
    }
  }

  @Override
  public String getExtra(final SharedPreferences preferences) {
    return PROPERTIES.getExtra(preferences);
  }

  @Override
  public void saveProperties(final SharedPreferences preferences, final HistoryInfo history) {
    history.setExtra(getExtra(preferences));
  }

  @Override
  public void saveProperties(final SharedPreferences preferences, final Intent intent) {
    PROPERTIES.save(preferences, intent);
  }

  @Override
  public void saveProperties(final Intent intent, final ProviderEntry entry, final SharedPreferences preferences) {
    PROPERTIES.save(intent, entry, preferences);
  }

  /**
   * Closes the channel and the session, if any. Called under channelLock.
   */
  private void disconnect() {
    final ChannelSftp currentChannel = channel;
    final Session currentSession = session;
    channel = null;
    session = null;
    try {
      if (currentChannel != null) {
        currentChannel.disconnect();
      }
      if (currentSession != null) {
        currentSession.disconnect();
      }
    } catch (final Throwable t) {
      LOG.error("Unable to close SFTP connection.", t);
    }
  }

  /**
   * Returns the open channel, or opens a session with the login and password and an SFTP channel
   * on it. The app keeps no known hosts, so the server key is not checked. Called under
   * channelLock.
   */
  private ChannelSftp getChannel() throws JSchException {
    if (channel != null && channel.isConnected() && session != null && session.isConnected()) {
      return channel;
    }
    disconnect();
    if (host == null || host.length() == 0) {
      throw new JSchException("No SFTP host.");
    }
    final JSch jsch = new JSch();
    final Session newSession = jsch.getSession(login, host, port);
    try {
      if (password != null) {
        newSession.setPassword(password);
      }
      newSession.setConfig("StrictHostKeyChecking", "no");
      newSession.setTimeout(TIMEOUT);
      newSession.connect(TIMEOUT);
      final ChannelSftp newChannel = (ChannelSftp) newSession.openChannel(SFTP_CHANNEL);
      newChannel.connect(TIMEOUT);
      session = newSession;
      channel = newChannel;
    } catch (final JSchException e) {
      newSession.disconnect();
      throw e;
    }
    return channel;
  }

  /**
   * @return the home folder of the account on the server, or the root when it can't be read.
   */
  public String getHome() {
    String result = ROOT;
    try {
      synchronized (channelLock) {
        result = FORMATER.formatPath(getChannel().getHome());
      }
    } catch (final Throwable t) {
      LOG.error("Unable to read the SFTP home folder of " + host, t);
      synchronized (channelLock) {
        disconnect();
      }
    }
    return result;
  }

  /**
   * The path with one separator between names and none at the end; an empty path is the root.
   */
  private static String format(final String path) {
    final String formatted = FORMATER.formatPath(path);
    return (formatted.length() == 0) ? ROOT : formatted;
  }

  /**
   * Parent folder of a path, without trailing separator: "/a/b" gives "/a", "/a" and "/" give "/".
   */
  private static String getParent(final String path) {
    String result = ROOT;
    if (path != null) {
      final String formatted = format(path);
      final int index = formatted.lastIndexOf(SFtpEntry.SEPARATOR);
      if (index > 0) {
        result = formatted.substring(0, index);
      }
    }
    return result;
  }

  @Override
  public ProviderEntry getFile(final String parentFolder, final String name, final View view) {
    return getFile(FORMATER.formatPath(parentFolder, name), view);
  }

  /**
   * Finds the entry in the cache, else asks the server about it (stat, which follows links).
   * Returns null for a path that does not exist.
   */
  @Override
  public ProviderEntry getFile(final String path, final View view) {
    if (path == null) {
      return null;
    }
    final String filePath = format(path);
    SFtpEntry entry = cache.getEntryFromCache(filePath);
    if (entry == null) {
      try {
        final SftpATTRS attrs;
        synchronized (channelLock) {
          attrs = getChannel().stat(filePath);
        }
        // The root has an empty name, so that its path is the separator alone.
        final String name = ROOT.equals(filePath) ? "" : SFtpEntry.getName(filePath);
        synchronized (cache.getEntryForPathLock()) {
          entry = cache.getEntryFromCache(filePath);
          if (entry == null) {
            entry = new SFtpEntry(this, attrs, getParent(filePath), name);
            cache.setEntryFromCache(filePath, entry);
          }
        }
      } catch (final SftpException e) {
        // No such file: null, as for the other providers.
        LOG.error("Unable to get SFTP file : " + filePath, e);
      } catch (final Throwable t) {
        final String message = "Unable to get SFTP file : " + filePath;
        LOG.error(message, t);
        CoreHelper.showErrorToast(view, message, t);
        synchronized (channelLock) {
          disconnect();
        }
      }
    }
    return entry;
  }

  @Override
  public ProviderEntry[] getFiles(final String path, final View view) {
    final String folder = format(path);
    // A cached listing is returned unchanged until the cache is cleared.
    List<CachedProviderEntry<SFtpEntry>> entries = cache.getEntriesForFolderFromCache(folder);
    if (entries == null) {
      entries = new ArrayList<CachedProviderEntry<SFtpEntry>>();
      try {
        synchronized (channelLock) {
          final ChannelSftp sftp = getChannel();
          final Vector<?> files = sftp.ls(folder);
          final int max = (files != null) ? files.size() : 0;
          for (int i = 0; i < max; i++) {
            final ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) files.get(i);
            final String name = file.getFilename();
            if (name == null || name.length() == 0 || CURRENT_FOLDER.equals(name) || PARENT_FOLDER.equals(name)) {
              continue;
            }
            // This key has the same form getFile builds, so entries listed here are found again
            // by that lookup.
            final String entryPath = FORMATER.formatPath(folder, name);
            SFtpEntry entry = cache.getEntryFromCache(entryPath);
            if (entry == null) {
              SftpATTRS attrs = file.getAttrs();
              // A link is replaced by what it points to; a broken link stays as it is.
              if (attrs.isLink()) {
                try {
                  attrs = sftp.stat(entryPath);
                } catch (final SftpException e) {
                  LOG.warn("Unable to follow SFTP link : " + entryPath, e);
                }
              }
              synchronized (cache.getEntryForPathLock()) {
                entry = cache.getEntryFromCache(entryPath);
                if (entry == null) {
                  entry = new SFtpEntry(this, attrs, folder, name);
                  cache.setEntryFromCache(entryPath, entry);
                }
              }
            }
            entries.add(new CachedProviderEntry<SFtpEntry>(entry, entryPath));
          }
        }
        cache.setEntriesForFolderFromCache(folder, entries);
      } catch (final Throwable t) {
        final String message = "Unable to list SFTP files in : " + folder;
        LOG.error(message, t);
        CoreHelper.showErrorToast(view, message, t);
        if (!(t instanceof SftpException)) {
          synchronized (channelLock) {
            disconnect();
          }
        }
      }
    }
    // A new array on each call, so callers cannot alter the cached list through it.
    return entries.toArray(new ProviderEntry[0]);
  }

  @Override
  public ProviderEntry[] getFiles(final String path, final ProviderEntryFilter filter, final View view) {
    final List<ProviderEntry> result = new ArrayList<ProviderEntry>();
    final ProviderEntry[] entries = getFiles(path, view);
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
   * The local copy of an entry: the server path rebuilt under the SFtp folder of the cache root.
   */
  private static File getLocalFile(final String root, final String path, final boolean createFolders) {
    final File rootDirectory = new File(root + File.separator + SFTP_FOLDER);
    final File parentDirectory = new File(rootDirectory, getParent(path));
    if (createFolders && !parentDirectory.exists()) {
      parentDirectory.mkdirs();
    }
    return new File(parentDirectory, SFtpEntry.getName(path));
  }

  /**
   * Downloads a file into the cache, unless a copy of the same size is already there.
   * @param root local folder where downloaded files are stored.
   * @param entry the file to download.
   * @param dialog progress dialog. Can be null.
   * @param progressItem progress bar. Can be null.
   * @param showError true to show an error toast on failure.
   * @return the local path of the file, or null on failure.
   */
  public String downloadFile(final String root, final SFtpEntry entry, final ProgressDialog dialog,
      final LibraryProgressItem progressItem, final boolean showError) {
    String result = null;
    final View parent = (progressItem != null) ? progressItem.getBar() : null;
    final DownloadListener listener = new DownloadListener() {
      @Override
      public void updateProgress(final int progress, final int total) {
        if (dialog != null) {
          dialog.setMax(total);
          dialog.setProgress(progress);
        }
        if (progressItem != null) {
          progressItem.updateProgress(progress, total);
        }
      }
    };
    File tempFile = null;
    try {
      entry.addDownloadListener(listener);
      final File content = getLocalFile(root, entry.getPath(), true);
      tempFile = FileHelper.getTempFileForDownload(content);
      // Holding the entry's lock across the check, download and rename means a second caller for
      // the same entry waits, then finds the finished file and skips the download.
      synchronized (entry) {
        if (!FileHelper.exists(content) || content.length() != entry.getSize()) {
          if (tempFile.exists()) {
            tempFile.delete();
          }
          if (content.exists()) {
            content.delete();
          }
          final int max = (int) entry.getSize();
          entry.notifyDownloadProgress(0, max);
          synchronized (channelLock) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
              input = getChannel().get(entry.getPath());
              output = new FileOutputStream(tempFile);
              FileHelper.copyWithProgress(input, output, entry, max);
            } finally {
              CoreHelper.closeQuietly(output);
              CoreHelper.closeQuietly(input);
            }
          }
          tempFile.renameTo(content);
        }
      }
      result = content.getAbsolutePath();
    } catch (final Throwable t) {
      final String message = "Unable to download file:" + entry.getPath() + " from SFTP.";
      LOG.error(message, t);
      if (showError) {
        CoreHelper.showErrorToast(parent, message, t);
      }
    } finally {
      entry.removeDownloadListener(listener);
      synchronized (entry) {
        if (tempFile != null && tempFile.exists()) {
          tempFile.delete();
        }
      }
    }
    return result;
  }

  /**
   * Downloads a file into the cache root given by the properties.
   */
  public String downloadFile(final SFtpEntry entry, final ProgressDialog dialog, final LibraryProgressItem progressItem) {
    return downloadFile(cacheRoot, entry, dialog, progressItem, true);
  }

  /**
   * Downloads a file into the cache root given by the properties.
   */
  public String downloadFile(final SFtpEntry entry, final ProgressDialog dialog, final LibraryProgressItem progressItem,
      final boolean showError) {
    return downloadFile(cacheRoot, entry, dialog, progressItem, showError);
  }

  /**
   * Downloads a file in memory.
   */
  public byte[] downloadData(final SFtpEntry entry, final LibraryProgressItem progressItem) {
    return downloadData(entry, progressItem, true);
  }

  /**
   * Downloads a file in memory.
   * @return the content, or null on failure.
   */
  public byte[] downloadData(final SFtpEntry entry, final LibraryProgressItem progressItem, final boolean showError) {
    byte[] result = null;
    final View parent = (progressItem != null) ? progressItem.getBar() : null;
    final DownloadListener listener = new SFtpProgressListener(this, progressItem);
    try {
      entry.addDownloadListener(listener);
      synchronized (entry) {
        final int max = (int) entry.getSize();
        entry.notifyDownloadProgress(0, max);
        synchronized (channelLock) {
          InputStream input = null;
          try {
            input = getChannel().get(entry.getPath());
            final ByteArrayOutputStream output = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
            FileHelper.copyWithProgress(input, output, entry, max);
            result = output.toByteArray();
          } finally {
            CoreHelper.closeQuietly(input);
          }
        }
      }
    } catch (final Throwable t) {
      final String message = "Unable to download file:" + entry.getPath() + " from SFTP.";
      LOG.error(message, t);
      if (showError) {
        CoreHelper.showErrorToast(parent, message, t);
      }
    } finally {
      entry.removeDownloadListener(listener);
    }
    return result;
  }

  @Override
  public void cleanLocalData(final ProviderEntry entry) {
    try {
      FileHelper.deleteWithTempFile(getLocalFile(cacheRoot, entry.getPath(), false));
    } catch (final Throwable t) {
      LOG.error("Unable to delete local file for entry : " + entry.getPath(), t);
    }
  }

  @Override
  public String getDbPath(final String root, final String name) {
    return root + (root.endsWith(File.separator) ? "" : File.separator) + name;
  }

  @Override
  public String getDbFileId(final String root, final String name) {
    return root + (root.endsWith(File.separator) ? "" : File.separator) + name;
  }
}
