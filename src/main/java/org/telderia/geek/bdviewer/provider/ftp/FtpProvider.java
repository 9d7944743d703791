package org.telderia.geek.bdviewer.provider.ftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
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
 * Provider of the files of an FTP server, read with commons-net's FTPClient. One control
 * connection is kept and shared; FTPClient is not thread-safe, so every command runs under
 * clientLock. Downloaded files go under the Ftp folder of the cache root.
 */
public final class FtpProvider implements Provider {

	private static final Logger LOG = LoggerBuilder.getLogger(FtpProvider.class.getName());

	private static final FtpProvider INSTANCE = new FtpProvider();

	/**
	 * Downloaded files live under this subfolder of the cache root.
	 */
	private static final String FTP_FOLDER = "Ftp";

	/**
	 * Keys carry the class name as prefix so they stay distinct from other providers' keys in the
	 * same preferences.
	 */
	public static final String FTP_PROPERTY_PREFIX = FtpProvider.class.getName();

	/** The server settings under those keys, in the preferences, the dialogs' intents and the history. */
	private static final ServerProperties PROPERTIES = new ServerProperties(FTP_PROPERTY_PREFIX);

	public static final String FTP_PROPERTY_HOST = PROPERTIES.host;

	public static final String FTP_PROPERTY_PATH = PROPERTIES.path;

	public static final String FTP_PROPERTY_PASSWORD = PROPERTIES.password;

	public static final String FTP_PROPERTY_LOGIN = PROPERTIES.login;

	public static final String FTP_PROPERTY_PORT = PROPERTIES.port;

	public static final String FTP_PROPERTY_CACHE_ROOT = PROPERTIES.cacheRoot;

	private static final int DEFAULT_PORT = FTP.DEFAULT_PORT;

	/** Login used when none is given. */
	private static final String ANONYMOUS_LOGIN = "anonymous";

	private static final String CONTROL_ENCODING = "UTF-8";

	/** Timeout for the connection, the commands and the transfers. */
	private static final int TIMEOUT = 60000;

	private static final String ROOT = "/";

	private static final String CURRENT_FOLDER = ".";

	private static final String PARENT_FOLDER = "..";

	static final PathFormater FORMATER = new PathFormater(FtpEntry.SEPARATOR);

	private String host;

	private int port = DEFAULT_PORT;

	private String login;

	private String password;

	private String cacheRoot;

	/** The open connection, or null. Only used under clientLock. */
	private FTPClient client;

	private final Object clientLock = new Object();

	private final ProviderCache<FtpEntry> cache = new ProviderCache<FtpEntry>();

	private FtpProvider() {
		// Do nothing.
	}

	public static FtpProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public Type getType() {
		return Type.FTP;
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
	 * Takes the server settings. A change of host, port or account drops the cached entries and
	 * the open connection, so the next command connects with the new settings.
	 */
	private void setConnection(final String newHost, final String newPort, final String newLogin,
			final String newPassword) {
		final int newPortValue = getPort(newPort);
		if (!CoreHelper.compare(host, newHost) || port != newPortValue || !CoreHelper.compare(login, newLogin)
				|| !CoreHelper.compare(password, newPassword)) {
			cache.clearCache();
			synchronized (clientLock) {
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
		if ((portValue != null) && (portValue.trim().length() > 0)) {
			try {
				result = Integer.parseInt(portValue.trim());
			} catch (final NumberFormatException e) {
				LOG.error("Invalid FTP port : " + portValue, e);
			}
		}
		return result;
	}

	@Override
	public void init(final Context context, final PropertyProvider properties) {
		setConnection(properties.getString(FTP_PROPERTY_HOST), properties.getString(FTP_PROPERTY_PORT),
				properties.getString(FTP_PROPERTY_LOGIN), properties.getString(FTP_PROPERTY_PASSWORD));
		cacheRoot = properties.getString(FTP_PROPERTY_CACHE_ROOT);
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
	 * Closes the connection, if any. Called under clientLock.
	 */
	private void disconnect() {
		final FTPClient current = client;
		client = null;
		if (current != null) {
			try {
				if (current.isConnected()) {
					current.disconnect();
				}
			} catch (final Throwable t) {
				LOG.error("Unable to close FTP connection.", t);
			}
		}
	}

	/**
	 * Returns the open connection, after checking it still answers, or opens a new one: connect,
	 * login (anonymous without login), passive mode and binary transfers. Called under clientLock.
	 */
	private FTPClient getClient() throws IOException {
		if ((client != null) && client.isConnected()) {
			try {
				if (client.sendNoOp()) {
					return client;
				}
			} catch (final IOException e) {
				LOG.warn("FTP connection lost, connecting again to " + host, e);
			}
		}
		disconnect();
		if ((host == null) || (host.length() == 0)) {
			throw new IOException("No FTP host.");
		}
		final FTPClient ftp = new FTPClient();
		ftp.setControlEncoding(CONTROL_ENCODING);
		ftp.setAutodetectUTF8(true);
		ftp.setConnectTimeout(TIMEOUT);
		ftp.setDefaultTimeout(TIMEOUT);
		ftp.setDataTimeout(TIMEOUT);
		try {
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new IOException("FTP server refused connection : " + ftp.getReplyString());
			}
			final String user = ((login == null) || (login.length() == 0)) ? ANONYMOUS_LOGIN : login;
			final String pass = (password == null) ? "" : password;
			if (!ftp.login(user, pass)) {
				throw new IOException("FTP login failed : " + ftp.getReplyString());
			}
			ftp.enterLocalPassiveMode();
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new IOException("FTP binary mode refused : " + ftp.getReplyString());
			}
			ftp.setSoTimeout(TIMEOUT);
		} catch (final IOException e) {
			try {
				if (ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (final IOException e2) {
				LOG.error("Unable to close FTP connection.", e2);
			}
			throw e;
		}
		client = ftp;
		return ftp;
	}

	/**
	 * The path with one separator between names and none at the end; an empty path is the root.
	 */
	private static String format(final String path) {
		final String formatted = FORMATER.formatPath(path);
		return (formatted.length() == 0) ? ROOT : formatted;
	}

	/**
	 * Parent folder of a formatted path, without trailing separator: "/a/b" gives "/a", "/a" and
	 * "/" give "/".
	 */
	private static String getParent(final String path) {
		String result = ROOT;
		if (path != null) {
			final String formatted = format(path);
			final int index = formatted.lastIndexOf(FtpEntry.SEPARATOR);
			if (index > 0) {
				result = formatted.substring(0, index);
			}
		}
		return result;
	}

	/**
	 * A symbolic link is neither file nor folder: it is replaced by what it points to, a folder
	 * when the server can enter it, else a file (sized when the server answers MLST). Called under
	 * clientLock.
	 */
	private static FTPFile resolveLink(final FTPClient ftp, final FTPFile file, final String path) throws IOException {
		if (!file.isSymbolicLink()) {
			return file;
		}
		final FTPFile resolved = new FTPFile();
		resolved.setName(file.getName());
		resolved.setTimestamp(file.getTimestamp());
		if (ftp.changeWorkingDirectory(path)) {
			resolved.setType(FTPFile.DIRECTORY_TYPE);
		} else {
			resolved.setType(FTPFile.FILE_TYPE);
			final FTPFile target = ftp.mlistFile(path);
			resolved.setSize(((target != null) && target.isFile()) ? target.getSize() : file.getSize());
		}
		return resolved;
	}

	@Override
	public ProviderEntry getFile(final String parentFolder, final String name, final View view) {
		return getFile(FORMATER.formatPath(parentFolder, name), view);
	}

	/**
	 * Finds the entry in the cache, else in the listing of its parent folder, else asks the server
	 * about the path itself (MLST, or entering it for a folder the parent of which can't be
	 * listed). Returns null for a path that does not exist.
	 */
	@Override
	public ProviderEntry getFile(final String path, final View view) {
		if (path == null) {
			return null;
		}
		final String filePath = format(path);
		FtpEntry entry = cache.getEntryFromCache(filePath);
		if ((entry == null) && ROOT.equals(filePath)) {
			final FTPFile root = new FTPFile();
			root.setName("");
			root.setType(FTPFile.DIRECTORY_TYPE);
			synchronized (cache.getEntryForPathLock()) {
				entry = cache.getEntryFromCache(filePath);
				if (entry == null) {
					entry = new FtpEntry(this, root, ROOT);
					cache.setEntryFromCache(filePath, entry);
				}
			}
		}
		if (entry == null) {
			// Listing the parent creates and caches the entries of that folder.
			getFiles(getParent(filePath), view);
			entry = cache.getEntryFromCache(filePath);
		}
		if (entry == null) {
			try {
				synchronized (clientLock) {
					final FTPClient ftp = getClient();
					FTPFile file = ftp.mlistFile(filePath);
					if ((file != null) && !file.isDirectory() && !file.isFile()) {
						file = resolveLink(ftp, file, filePath);
					}
					if ((file == null) && ftp.changeWorkingDirectory(filePath)) {
						file = new FTPFile();
						file.setType(FTPFile.DIRECTORY_TYPE);
					}
					if (file != null) {
						file.setName(FtpEntry.getName(filePath));
						synchronized (cache.getEntryForPathLock()) {
							entry = cache.getEntryFromCache(filePath);
							if (entry == null) {
								entry = new FtpEntry(this, file, getParent(filePath));
								cache.setEntryFromCache(filePath, entry);
							}
						}
					}
				}
			} catch (final Throwable t) {
				final String message = "Unable to get FTP file : " + filePath;
				LOG.error(message, t);
				CoreHelper.showErrorToast(view, message, t);
				synchronized (clientLock) {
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
		List<CachedProviderEntry<FtpEntry>> entries = cache.getEntriesForFolderFromCache(folder);
		if (entries == null) {
			entries = new ArrayList<CachedProviderEntry<FtpEntry>>();
			try {
				synchronized (clientLock) {
					final FTPClient ftp = getClient();
					final FTPFile[] files = ftp.listFiles(folder);
					final int max = (files != null) ? files.length : 0;
					for (int i = 0; i < max; i++) {
						final FTPFile file = files[i];
						if (file == null) {
							continue;
						}
						final String name = FtpEntry.getName(file.getName());
						if ((name.length() == 0) || CURRENT_FOLDER.equals(name) || PARENT_FOLDER.equals(name)) {
							continue;
						}
						// This key has the same form getFile builds, so entries listed here are
						// found again by that lookup.
						final String entryPath = FORMATER.formatPath(folder, name);
						FtpEntry entry = cache.getEntryFromCache(entryPath);
						if (entry == null) {
							final FTPFile resolved = resolveLink(ftp, file, entryPath);
							synchronized (cache.getEntryForPathLock()) {
								entry = cache.getEntryFromCache(entryPath);
								if (entry == null) {
									entry = new FtpEntry(this, resolved, folder);
									cache.setEntryFromCache(entryPath, entry);
								}
							}
						}
						entries.add(new CachedProviderEntry<FtpEntry>(entry, entryPath));
					}
				}
				cache.setEntriesForFolderFromCache(folder, entries);
			} catch (final Throwable t) {
				final String message = "Unable to list FTP files in : " + folder;
				LOG.error(message, t);
				CoreHelper.showErrorToast(view, message, t);
				synchronized (clientLock) {
					disconnect();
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
	 * The local copy of an entry: the server path rebuilt under the Ftp folder of the cache root.
	 */
	private static File getLocalFile(final String root, final String path, final boolean createFolders) {
		final File rootDirectory = new File(root + File.separator + FTP_FOLDER);
		final File parentDirectory = new File(rootDirectory, getParent(path));
		if (createFolders && !parentDirectory.exists()) {
			parentDirectory.mkdirs();
		}
		return new File(parentDirectory, FtpEntry.getName(path));
	}

	/**
	 * Opens the download stream of a file. Called under clientLock; the caller closes the stream
	 * and then calls completePendingCommand.
	 */
	private static InputStream openStream(final FTPClient ftp, final FtpEntry entry) throws IOException {
		final InputStream stream = ftp.retrieveFileStream(entry.getPath());
		if (stream == null) {
			throw new IOException("FTP download refused : " + ftp.getReplyString());
		}
		return stream;
	}

	/**
	 * Downloads a file into the cache, unless a copy of the same size is already there.
	 * 
	 * @param root
	 *            local folder where downloaded files are stored.
	 * @param entry
	 *            the file to download.
	 * @param dialog
	 *            progress dialog. Can be null.
	 * @param progressItem
	 *            progress bar. Can be null.
	 * @param showError
	 *            true to show an error toast on failure.
	 * @return the local path of the file, or null on failure.
	 */
	public String downloadFile(final String root, final FtpEntry entry, final ProgressDialog dialog,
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
			// Holding the entry's lock across the check, download and rename means a second caller
			// for the same entry waits, then finds the finished file and skips the download.
			synchronized (entry) {
				if (!FileHelper.exists(content) || (content.length() != entry.getSize())) {
					if (tempFile.exists()) {
						tempFile.delete();
					}
					if (content.exists()) {
						content.delete();
					}
					final int max = (int) entry.getSize();
					entry.notifyDownloadProgress(0, max);
					synchronized (clientLock) {
						InputStream input = null;
						FileOutputStream output = null;
						try {
							final FTPClient ftp = getClient();
							input = openStream(ftp, entry);
							output = new FileOutputStream(tempFile);
							FileHelper.copyWithProgress(input, output, entry, max);
							output.close();
							output = null;
							input.close();
							input = null;
							if (!ftp.completePendingCommand()) {
								throw new IOException("FTP download failed : " + ftp.getReplyString());
							}
						} catch (final Throwable t) {
							// The transfer state of the connection is unknown: start again with a
							// new one.
							CoreHelper.closeQuietly(input);
							CoreHelper.closeQuietly(output);
							disconnect();
							throw t;
						}
					}
					tempFile.renameTo(content);
				}
			}
			result = content.getAbsolutePath();
		} catch (final Throwable t) {
			final String message = "Unable to download file:" + entry.getPath() + " from FTP.";
			LOG.error(message, t);
			if (showError) {
				CoreHelper.showErrorToast(parent, message, t);
			}
		} finally {
			entry.removeDownloadListener(listener);
			synchronized (entry) {
				if ((tempFile != null) && tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		return result;
	}

	/**
	 * Downloads a file into the cache root given by the properties.
	 */
	public String downloadFile(final FtpEntry entry, final ProgressDialog dialog, final LibraryProgressItem progressItem) {
		return downloadFile(cacheRoot, entry, dialog, progressItem, true);
	}

	/**
	 * Downloads a file into the cache root given by the properties.
	 */
	public String downloadFile(final FtpEntry entry, final ProgressDialog dialog, final LibraryProgressItem progressItem,
			final boolean showError) {
		return downloadFile(cacheRoot, entry, dialog, progressItem, showError);
	}

	/**
	 * Downloads a file in memory.
	 */
	public byte[] downloadData(final FtpEntry entry, final LibraryProgressItem progressItem) {
		return downloadData(entry, progressItem, true);
	}

	/**
	 * Downloads a file in memory.
	 * 
	 * @return the content, or null on failure.
	 */
	public byte[] downloadData(final FtpEntry entry, final LibraryProgressItem progressItem, final boolean showError) {
		byte[] result = null;
		final View parent = (progressItem != null) ? progressItem.getBar() : null;
		final DownloadListener listener = new FtpProgressListener(this, progressItem);
		try {
			entry.addDownloadListener(listener);
			synchronized (entry) {
				final int max = (int) entry.getSize();
				entry.notifyDownloadProgress(0, max);
				synchronized (clientLock) {
					InputStream input = null;
					try {
						final FTPClient ftp = getClient();
						input = openStream(ftp, entry);
						final ByteArrayOutputStream output = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
						FileHelper.copyWithProgress(input, output, entry, max);
						input.close();
						input = null;
						if (!ftp.completePendingCommand()) {
							throw new IOException("FTP download failed : " + ftp.getReplyString());
						}
						result = output.toByteArray();
					} catch (final Throwable t) {
						CoreHelper.closeQuietly(input);
						disconnect();
						throw t;
					}
				}
			}
		} catch (final Throwable t) {
			final String message = "Unable to download file:" + entry.getPath() + " from FTP.";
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
