/*
 * Lets the app browse and download from a WebDAV server as a hierarchical provider. One of the two
 * init methods reads settings, either from a PropertyProvider or from a six-field history string.
 * It builds the http(s)://host:port prefix and an OkHttp-backed Sardine client, clearing the
 * folder cache when the prefix changes. getFiles lists a folder through that client, shares one
 * WebDavEntry per path through the ProviderCache and caches each complete folder listing; getFile
 * resolves a single path by listing its parent. downloadFile copies a remote file into a local
 * cache tree through a temp file, while downloadData reads it into memory, and both report
 * progress through listeners registered on the entry. Listing and downloading use clientWebDav and
 * urlPrefix, which stay null until an init method has run.
 */
package org.telderia.geek.bdviewer.provider.webdav;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.net.NetHelper;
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
 * Single shared instance reached through getInstance; the private constructor keeps every caller
 * on the same client, credentials and cache.
 */
final public class WebDavProvider implements Provider
{
  /**
   * Returned by getRoot; getFiles also keeps the listed folder's own entry when the listed path
   * equals this value.
   */
  private static final String ROOT = "/";

  private static final String LOCALHOST = "localhost";
  private static final String HTTPS_PREFIX = "https://";
  private static final String HTTP_PREFIX = "http://";

  /**
   * Used by getPort only when no port string is given, chosen by the secure flag.
   */
  private static final int DEFAULT_HTTP_PORT = 80;
  private static final int DEFAULT_HTTPS_PORT = 443;

  /**
   * Subfolder under cacheRoot that holds downloads; downloadFile and cleanLocalData both build
   * their file paths under it, so they must agree on it.
   */
  private static final String WEBDAV_FOLDER = "WebDav";
  /**
   * Chunk size for stream copies, 10240 bytes; a progress notification follows each chunk read.
   */
  private static final int BUFFER_SIZE = 10 * 1024;
  /**
   * Normalises paths before they are used as cache keys, so equivalent spellings of a folder map
   * to one cache slot.
   */
  static final PathFormater FORMATER = new PathFormater(WebDavEntry.SEPARATOR);
  /**
   * Each settings key is the fully qualified class name plus a suffix, for example
   * org.telderia.geek.bdviewer.provider.webdav.WebDavProvider.host.
   */
  public static final String WEBDAV_PROPERTY_PREFIX = WebDavProvider.class.getName();
  public static final String WEBDAV_PROPERTY_HOST = WEBDAV_PROPERTY_PREFIX + ".host";
  public static final String WEBDAV_PROPERTY_PATH = WEBDAV_PROPERTY_PREFIX + ".path";
  public static final String WEBDAV_PROPERTY_PASSWORD = WEBDAV_PROPERTY_PREFIX + ".password";
  public static final String WEBDAV_PROPERTY_LOGIN = WEBDAV_PROPERTY_PREFIX + ".login";
  public static final String WEBDAV_PROPERTY_PORT = WEBDAV_PROPERTY_PREFIX + ".port";
  public static final String WEBDAV_PROPERTY_SECURE = WEBDAV_PROPERTY_PREFIX + ".secure";
  public static final String WEBDAV_PROPERTY_CACHE_ROOT = WEBDAV_PROPERTY_PREFIX + ".cache.root";

  private static final Logger LOG = LoggerBuilder.getLogger(WebDavProvider.class.getName());
  /**
   * Login and password are kept between init calls so a change can be detected and the client
   * rebuilt.
   */
  private String login;
  private String password;
  private String urlPrefix;
  private Sardine clientWebDav;
  /**
   * Shared between listing threads; getFiles locks on its entry lock while it creates entries.
   */
  private final ProviderCache<WebDavEntry> cache = new ProviderCache<WebDavEntry>();
  /**
   * Local root for downloaded files, replaced on every init call.
   */
  private String cacheRoot;

  private static final WebDavProvider INSTANCE = new WebDavProvider();

  private WebDavProvider()
  {
  }

  public ProviderEntry getFile(String parentPath, String file, View progressBar)
  {
    // Adds a separator only when the parent lacks one, so "/a" + "b" and "/a/" + "b" both give
    // "/a/b".
    return getFile(parentPath + (parentPath.endsWith(WebDavEntry.SEPARATOR) ? "" : WebDavEntry.SEPARATOR) + file, progressBar);
  }

  /**
   * Looks in the cache first, then lists the parent and matches by name; for "/comics/x" that
   * means listing "/comics/" and searching for "x".
   */
  public ProviderEntry getFile(String path, View progressBar)
  {
    String name = getName(path);
    String parent = getParent(path);
    ProviderEntry entry = cache.getEntryFromCache(path);

    if (entry == null && parent != null && name != null)
    {
      ProviderEntry[] files = getFiles(parent, progressBar);

      if (files != null && files.length > 0)
      {
        for (ProviderEntry providerEntry : files)
        {
          if (providerEntry != null && name.equals(providerEntry.getName()))
          {
            entry = providerEntry;
            break;
          }
        }
      }
      else
      {
        files = getFiles(path, progressBar);

        if (files != null && files.length > 0)
        {
          entry = new WebDavEntry(this, name, parent, true, files.length, path);
        }
      }
    }

    return entry;
  }

  @Override
  public ProviderEntry[] getFiles(String path, View progressBar)
  {
    // The raw path builds the request URL, while the formatted path is only the cache key.
    String currentPath = path;
    path = FORMATER.formatPath(path);
    List<ProviderEntry> entries = cache.getEntriesForFolderFromCache(path);

    // A cached folder list is returned as is, with no request to the server.
    if (entries == null)
    {
      entries = new ArrayList<ProviderEntry>();

      try
      {
        String encodePath = NetHelper.convertToValidFormatUrl(urlPrefix, currentPath);
        List<DavResource> resources = clientWebDav.list(encodePath);

        for (DavResource resource : resources)
        {
          URI uri = resource.getHref();
          // A "+" is turned into "%2B" first because URLDecoder turns a bare "+" into a space;
          // "a+b" becomes "a%2Bb" and then decodes back to "a+b".
          String href = URLDecoder.decode(uri.toString().replace("+", "%2B"));
          boolean directory = resource.isDirectory();
          // getPath strips scheme and host from absolute hrefs, so every file path is
          // server-relative before the name is taken.
          String filePath = getPath(href);
          String name = getName(filePath);

          filePath = FORMATER.formatPath(filePath);
          currentPath = FORMATER.formatPath(currentPath);

          // A WebDAV listing includes the listed folder itself, which is dropped here except at
          // the root; there getName("/") returns "/", so that entry also passes the name check.
          if (!filePath.equals(currentPath) || ROOT.equals(currentPath))
          {
            if (name.length() > 0)
            {
              WebDavEntry entry;

              // Under this lock two threads listing the same folder end up sharing one WebDavEntry
              // per path, which matters because downloads synchronize on the entry and attach
              // listeners to it.
              synchronized (cache.getEntryForPathLock())
              {
                entry = cache.getEntryFromCache(filePath);

                if (entry == null)
                {
                  // The root's own entry keeps the path it has: parent and name would give "//".
                  if (href.startsWith(HTTP_PREFIX) || href.startsWith(HTTPS_PREFIX) || ROOT.equals(filePath))
                  {
                    entry = new WebDavEntry(this, name, currentPath, directory, resource.getContentLength().longValue(), uri.getPath());
                  }
                  else
                  {
                    entry = new WebDavEntry(this, name, currentPath, directory, resource.getContentLength().longValue());
                  }
                  cache.setEntryFromCache(filePath, entry);
                }
              }
              // Each result wraps the shared entry together with its formatted path, so callers
              // can reach the cached entry.
              entries.add(new CachedProviderEntry(entry, filePath));
            }
          }
        }
        // Only a listing that completes gets cached; after an exception the partial list is
        // returned uncached, so the next call asks the server again.
        cache.setEntriesForFolderFromCache(path, entries);
      }
      catch (Throwable t)
      {
        String msg = "Error while listing folder : " + currentPath + " in WebDav.";
        LOG.error(msg, t);
        CoreHelper.showErrorToast(progressBar, msg, t);
      }
    }
    return entries.toArray(new CachedProviderEntry[0]);
  }

  private static String getPath(String url)
  {
    String res = WebDavEntry.SEPARATOR;

    if (url != null)
    {
      String webDavUrl = url;

      if (webDavUrl.startsWith(HTTPS_PREFIX) || webDavUrl.startsWith(HTTP_PREFIX))
      {
        if (webDavUrl.startsWith(HTTPS_PREFIX))
        {
          webDavUrl = webDavUrl.substring(HTTPS_PREFIX.length());
        }
        else if (webDavUrl.startsWith(HTTP_PREFIX))
        {
          webDavUrl = webDavUrl.substring(HTTP_PREFIX.length());
        }
        int pos = webDavUrl.indexOf(WebDavEntry.SEPARATOR);

        if (pos != -1)
        {
          res = webDavUrl.substring(pos);
        }
      }
      else
      {
        res = webDavUrl;
      }
    }
    return res;
  }

  @Override
  public ProviderEntry[] getFiles(String path, ProviderEntryFilter providerEntryFilter,
      View progressBar)
  {
    // Filters the listing from getFiles, cached or fresh; providerEntryFilter must not be null
    // whenever the listing has entries.
    List<ProviderEntry> entries = new ArrayList<ProviderEntry>();
    ProviderEntry[] prEntries = getFiles(path, progressBar);

    if (prEntries != null)
    {
      for (ProviderEntry entry : prEntries)
      {
        if (providerEntryFilter.accept(entry))
        {
          entries.add(entry);
        }
      }
    }
    return entries.toArray(new ProviderEntry[0]);
  }

  @Override
  public Type getType()
  {
    return Type.WEBDAV;
  }

  @Override
  public void init(Context context, PropertyProvider propertyProvider)
  {
    String host = propertyProvider.getString(WEBDAV_PROPERTY_HOST);

    if (host == null)
    {
      host = LOCALHOST;
    }

    String oldLogin = login;
    login = propertyProvider.getString(WEBDAV_PROPERTY_LOGIN);

    String oldPassword = password;
    password = propertyProvider.getString(WEBDAV_PROPERTY_PASSWORD);

    boolean createClient = false;

    // On the first call the old values are null, so any configured login or password forces a
    // client to be created.
    if (!CoreHelper.compare(oldLogin, login) || !CoreHelper.compare(oldPassword, password))
    {
      createClient = true;
    }

    boolean secure = propertyProvider.getBoolean(WEBDAV_PROPERTY_SECURE, false);
    int port = getPort(propertyProvider.getString(WEBDAV_PROPERTY_PORT), secure);

    cacheRoot = propertyProvider.getString(WEBDAV_PROPERTY_CACHE_ROOT);

    String prefix = secure ? HTTPS_PREFIX + host : HTTP_PREFIX + host;

    prefix += ":" + port;

    // urlPrefix starts as null, so the first call always clears the cache and creates a client;
    // later calls do so only when the scheme, host or port changes.
    if (!prefix.equals(urlPrefix))
    {
      cache.clearCache();
      createClient = true;
    }

    urlPrefix = prefix;

    if (createClient)
    {
      clientWebDav = createSardine(secure, login, password);
    }
  }

  private Sardine createSardine(boolean selfSigned, String login, String password)
  {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    if (selfSigned)
    {
      final TrustManager[] trustManager = new X509TrustManager[] { new X509TrustManager()
                                         {
                                           @Override
                                           public void checkClientTrusted(
                                               java.security.cert.X509Certificate[] chain,
                                               String authType) throws CertificateException
                                           {
                                           }

                                           @Override
                                           public void checkServerTrusted(
                                               java.security.cert.X509Certificate[] chain,
                                               String authType) throws CertificateException
                                           {
                                           }

                                           @Override
                                           public java.security.cert.X509Certificate[] getAcceptedIssuers()
                                           {
                                             return new java.security.cert.X509Certificate[] {};
                                           }
                                         } };

      // Install the all-trusting trust manager
      try
      {
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManager, new SecureRandom());
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustManager[0]);
        builder.hostnameVerifier(new HostnameVerifier()
        {
          @Override
          public boolean verify(String hostname, SSLSession session)
          {
            return true;
          }
        });
      }
      catch (Exception e)
      {
        LOG.error("Unable to create self signed certificates validator", e);
      }
    }

    // Credentials are set once when the client is built, which is why both init methods build a
    // new client when login or password change.
    OkHttpClient client = builder.build();
    final OkHttpSardine clientWebDav = new OkHttpSardine(client);

    clientWebDav.setCredentials(login, password);
    return clientWebDav;
  }

  private static int getPort(String portStr, boolean secure)
  {
    int port;

    // A non-empty string is parsed as is, so a non-numeric port throws NumberFormatException out
    // of init; "8080" gives 8080, while an empty string gives 443 or 80.
    if (portStr != null && portStr.length() > 0)
    {
      port = Integer.parseInt(portStr);
    }
    else
    {

      if (secure)
      {
        port = DEFAULT_HTTPS_PORT;
      }
      else
      {
        port = DEFAULT_HTTP_PORT;
      }
    }
    return port;
  }

  private static String getParent(String path)
  {
    // The result always ends with the separator: "/a/b/c.cbz" gives "/a/b/", "/a/b/" gives "/a/",
    // and "/a" or null gives "/".
    String res = WebDavEntry.SEPARATOR;

    if (path != null)
    {
      String pth = path;

      if (pth.length() > 0 && pth.endsWith(WebDavEntry.SEPARATOR))
      {
        pth = pth.substring(0, pth.length() - 1);
      }

      int slash = pth.lastIndexOf(WebDavEntry.SEPARATOR);

      if (slash > 0)
      {
        res = pth.substring(0, slash + 1);
      }
    }
    return res;
  }

  private static String getName(String path)
  {
    // Absolute URLs are reduced to their path and handled again; "/a/b/" gives "b", while a string
    // without a separator, an unparsable URL or null gives "/".
    String res = WebDavEntry.SEPARATOR;

    if (path != null)
    {
      String pth = path;

      if (pth.startsWith(HTTPS_PREFIX) || pth.startsWith(HTTP_PREFIX))
      {
        try
        {
          res = getName(new URI(pth).getPath());
        }
        catch (URISyntaxException e)
        {
          LOG.error("Unable to retrieve name of folder: " + pth, e);
        }
      }
      else
      {
        if (pth.length() > 0 && pth.endsWith(WebDavEntry.SEPARATOR))
        {
          pth = pth.substring(0, pth.length() - 1);
        }
        int slash = pth.lastIndexOf(WebDavEntry.SEPARATOR);

        if (slash >= 0)
        {
          res = pth.substring(slash + 1);
        }
      }
    }
    return res;
  }

  @Override
  public void clean(Context context)
  {
  }

  @Override
  public String getRoot()
  {
    return ROOT;
  }

  String downloadFile(WebDavEntry entry, ProgressDialog progressDialog, LibraryProgressItem libraryProgressItem)
  {
    // Defaults countIt to true, so failures show a toast as well as being logged.
    return downloadFile(entry, progressDialog, libraryProgressItem, true);
  }

  String downloadFile(WebDavEntry entry, ProgressDialog progressDialog, LibraryProgressItem libraryProgressItem, boolean countIt)
  {
    // Uses the cacheRoot set by the last init call.
    return downloadFile(cacheRoot, entry, progressDialog, libraryProgressItem, countIt);
  }

  /**
   * Stores the file under cacheRoot/WebDav plus the entry's parent and name, so "/comics/a.cbz"
   * lands at <cacheRoot>/WebDav/comics/a.cbz. Returns its absolute path, or null if anything
   * throws.
   */
  String downloadFile(String cacheRoot, WebDavEntry entry, ProgressDialog progressDialog,
      LibraryProgressItem libraryProgressItem, boolean countIt)
  {
    String res = null;
    View progressBar = null;

    if (libraryProgressItem != null)
    {
      progressBar = libraryProgressItem.getBar();
    }

    String path = entry.getPath();
    // Forwards progress to the dialog and the library item; it is added to the entry only for this
    // call and removed in finally.
    DownloadListener listener = new DownloadListener()
    {
      @Override
      public void updateProgress(int currentValue, int maxValue)
      {
        if (progressDialog != null)
        {
          progressDialog.setMax(maxValue);
          progressDialog.setProgress(currentValue);
        }

        if (libraryProgressItem != null)
        {
          libraryProgressItem.updateProgress(currentValue, maxValue);
        }
      }
    };
    InputStream inputStream = null;
    OutputStream outputStream = null;

    File outputFile = null;
    File destFile = null;

    try
    {
      // Création du répertoire de cache si besoin
      final File parent = new File(cacheRoot + File.separator + WEBDAV_FOLDER);

      if (!parent.exists())
      {
        parent.mkdirs();
      }

      // Calcul des chemins
      String parentPath = getParent(path);
      File outputFolder = new File(parent, parentPath);

      if (!outputFolder.exists())
      {
        outputFolder.mkdirs();
      }

      String name = getName(path);
      destFile = new File(outputFolder, name);

      // The download is written to this temp file, and only the finished copy is moved to
      // destFile.
      outputFile = FileHelper.getTempFileForDownload(destFile);

      entry.addDownloadListener(listener);
      long size = entry.getSize();

      // Locking the entry serialises downloads of the same file: a second caller waits, finds a
      // file of the expected size and returns it with no new request.
      synchronized (entry)
      {
        // A local copy counts as complete only when its length equals the entry's size; any other
        // length triggers a full download.
        if (!FileHelper.exists(destFile) || destFile.length() != size)
        {
          // Leftovers from an earlier attempt are removed so the new copy starts from an empty
          // file.
          if (outputFile.exists())
          {
            outputFile.delete();
          }

          if (FileHelper.exists(destFile))
          {
            destFile.delete();
          }

          int max = (int)size;

          entry.notifyDownloadProgress(0, max);
          String encodePath = NetHelper.convertToValidFormatUrl(urlPrefix, path);
          inputStream = clientWebDav.get(encodePath);
          outputStream = new FileOutputStream(outputFile);

          int current = 0;
          byte[] buffer = new byte[BUFFER_SIZE];
          int length = 0;

          while ((length = inputStream.read(buffer)) > 0)
          {
            current += length;
            entry.notifyDownloadProgress(current, max);
            outputStream.write(buffer, 0, length);
          }
          // Streams are closed before the rename so the data is fully written when the file takes
          // its final name.
          outputStream.close();
          inputStream.close();

          outputFile.renameTo(destFile);
        }
        // Set whether the file was fetched now or already present.
        res = destFile.getAbsolutePath();
      }
    }
    catch (Throwable t)
    {
      String msg = "Unable to download file: " + path + " from webdav.";

      LOG.error(msg, t);

      // Every failure is logged, but the toast appears only when countIt is true.
      if (countIt)
      {
        CoreHelper.showErrorToast(progressBar, msg, t);
      }
    }
    finally
    {
      entry.removeDownloadListener(listener);

      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Throwable e)
        {
          LOG.error("Unable to close file.", e);
        }
      }

      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (Throwable e)
        {
          LOG.error("Unable to close file.", e);
        }
      }

      // Temp cleanup takes the entry lock so it cannot delete a temp file that another call on the
      // same entry is still writing.
      synchronized (entry)
      {
        if (outputFile != null && outputFile.exists())
        {
          outputFile.delete();
        }
      }
    }
    return res;
  }

  /**
   * Defaults countIt to true, like the downloadFile overloads.
   */
  byte[] downloadData(WebDavEntry entry, LibraryProgressItem libraryProgressItem)
  {
    return downloadData(entry, libraryProgressItem, true);
  }

  /**
   * Reads the whole file into memory with no disk cache, so every call hits the server; returns
   * null if anything throws. Its listener only updates the library item.
   */
  byte[] downloadData(WebDavEntry entry, LibraryProgressItem libraryProgressItem, boolean countIt)
  {
    byte[] res = null;
    InputStream inputStream = null;
    ByteArrayOutputStream outputStream = null;
    View progressBar = null;

    if (libraryProgressItem != null)
    {
      progressBar = libraryProgressItem.getBar();
    }

    String path = entry.getPath();
    DownloadListener listener = new DownloadListener()
    {
      @Override
      public void updateProgress(int currentValue, int maxValue)
      {
        if (libraryProgressItem != null)
        {
          libraryProgressItem.updateProgress(currentValue, maxValue);
        }
      }
    };

    try
    {
      entry.addDownloadListener(listener);
      long size = entry.getSize();

      // Holding the entry lock keeps this read from overlapping a downloadFile call on the same
      // entry.
      synchronized (entry)
      {
        int max = (int)size;

        entry.notifyDownloadProgress(0, max);
        String encodePath = NetHelper.convertToValidFormatUrl(urlPrefix, path);
        inputStream = clientWebDav.get(encodePath);
        // 50000 is only the starting capacity; the buffer grows to fit the file.
        outputStream = new ByteArrayOutputStream(50000);

        int current = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int length = 0;

        while ((length = inputStream.read(buffer)) > 0)
        {
          current += length;
          entry.notifyDownloadProgress(current, max);
          outputStream.write(buffer, 0, length);
        }
        // The array is copied before closing; closing a ByteArrayOutputStream does not discard its
        // contents.
        res = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
      }
    }
    catch (Throwable t)
    {
      String msg = "Unable to download file: " + path + " from webdav.";

      LOG.error(msg, t);

      if (countIt)
      {
        CoreHelper.showErrorToast(progressBar, msg, t);
      }
    }
    finally
    {
      entry.removeDownloadListener(listener);

      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Throwable e)
        {
          LOG.error("Unable to close file.", e);
        }
      }

      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (Throwable e)
        {
          LOG.error("Unable to close file.", e);
        }
      }
    }
    return res;
  }

  @Override
  public boolean isHierarchical()
  {
    return true;
  }

  @Override
  public boolean isLocal()
  {
    return false;
  }

  @Override
  public void preLoad(Activity activity)
  {
    // Nothing
  }

  @Override
  public boolean shouldSortEntriesInBrowser()
  {
    return true;
  }

  @Override
  public void clearFolderCache()
  {
    // Empties the same cache that init clears when the server prefix changes.
    if (cache != null)
    {
      cache.clearCache();
    }
  }

  @Override
  public String getDbPath(String parent, String name)
  {
    // Joins with the platform separator only when missing, so "/comics" + "a.cbz" gives
    // "/comics/a.cbz".
    return parent + (parent.endsWith(File.separator) ? "" : File.separator) + name;
  }

  public static WebDavProvider getInstance()
  {
    return INSTANCE;
  }

  /**
   * Copies the connection settings from the Intent extras into preferences; apply writes them
   * asynchronously.
   */
  @Override
  public void saveProperties(Intent intent, ProviderEntry selectedProviderEntry, SharedPreferences sharedPreferences)
  {
    String host = intent.getStringExtra(WEBDAV_PROPERTY_HOST);
    String login = intent.getStringExtra(WEBDAV_PROPERTY_LOGIN);
    String password = intent.getStringExtra(WEBDAV_PROPERTY_PASSWORD);
    String cacheRoot = intent.getStringExtra(WEBDAV_PROPERTY_CACHE_ROOT);
    boolean secure = intent.getBooleanExtra(WEBDAV_PROPERTY_SECURE, false);
    String port = intent.getStringExtra(WEBDAV_PROPERTY_PORT);

    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putString(WEBDAV_PROPERTY_CACHE_ROOT, cacheRoot);
    editor.putString(WEBDAV_PROPERTY_HOST, host);
    editor.putString(WEBDAV_PROPERTY_LOGIN, login);
    editor.putString(WEBDAV_PROPERTY_PASSWORD, password);
    editor.putBoolean(WEBDAV_PROPERTY_SECURE, secure);
    editor.putString(WEBDAV_PROPERTY_PORT, port);

    // The saved path is the selected entry's parent folder, URI-encoded, not the entry itself.
    if (selectedProviderEntry != null)
    {
      String path = Uri.encode(selectedProviderEntry.getParent());

      editor.putString(WEBDAV_PROPERTY_PATH, path);
    }

    editor.apply();
  }

  /**
   * Does the same as the PropertyProvider init, but reads its settings from the string getExtra
   * builds. Fields are split on single spaces and decoded; any count other than six leaves the
   * state unchanged.
   */
  @Override
  public void init(Context context, String extraData, SharedPreferences sharedPreferences)
  {
    if (extraData != null)
    {
      String[] extra = extraData.split(" ");

      if (extra != null)
      {
        if (extra.length == 6)
        {
          boolean createClient = false;

          String host = HistoryInfo.decodeExtra(extra[0]);
          String port = HistoryInfo.decodeExtra(extra[1]);

          String oldLogin = login;
          login = HistoryInfo.decodeExtra(extra[2]);
          if (!CoreHelper.compare(oldLogin, login))
          {
            createClient = true;
          }

          String oldPassword = password;
          password = HistoryInfo.decodeExtra(extra[3]);
          if (!CoreHelper.compare(oldPassword, password))
          {
            createClient = true;
          }

          cacheRoot = HistoryInfo.decodeExtra(extra[4]);
          // Boolean.valueOf is true only for "true", ignoring case; any other text means plain
          // http.
          boolean selfSigned = Boolean.valueOf(HistoryInfo.decodeExtra(extra[5]));
          int portInt = getPort(port, selfSigned);

          String prefix = selfSigned ? HTTPS_PREFIX + host : HTTP_PREFIX + host;

          prefix += ":" + portInt;

          if (!prefix.equals(urlPrefix))
          {
            cache.clearCache();
            createClient = true;
          }

          urlPrefix = prefix;

          if (createClient)
          {
            clientWebDav = createSardine(selfSigned, login, password);
          }

          // Writes the decoded settings back to preferences, with the port stored as the resolved
          // number, so an empty port is saved as "80" or "443".
          if (sharedPreferences != null)
          {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(WEBDAV_PROPERTY_CACHE_ROOT, cacheRoot);
            editor.putString(WEBDAV_PROPERTY_HOST, host);
            editor.putString(WEBDAV_PROPERTY_LOGIN, login);
            editor.putString(WEBDAV_PROPERTY_PASSWORD, password);
            editor.putBoolean(WEBDAV_PROPERTY_SECURE, selfSigned);
            editor.putString(WEBDAV_PROPERTY_PORT, Integer.toString(portInt));

            editor.apply();
          }
        }
      }
    }
  }

  @Override
  public void saveProperties(SharedPreferences sharedPreferences, HistoryInfo historyInfo)
  {
    // Stores the current settings in the history record, in the format init(Context, String,
    // SharedPreferences) parses.
    historyInfo.setExtra(getExtra(sharedPreferences));
  }

  @Override
  public String getExtra(SharedPreferences sharedPreferences)
  {
    String host = sharedPreferences.getString(WEBDAV_PROPERTY_HOST, null);
    String port = sharedPreferences.getString(WEBDAV_PROPERTY_PORT, null);
    String login = sharedPreferences.getString(WEBDAV_PROPERTY_LOGIN, null);
    String password = sharedPreferences.getString(WEBDAV_PROPERTY_PASSWORD, null);
    String cacheRoot = sharedPreferences.getString(WEBDAV_PROPERTY_CACHE_ROOT, null);
    boolean secure = sharedPreferences.getBoolean(WEBDAV_PROPERTY_SECURE, false);
    // Fields are joined by single spaces, so encodeExtra must keep spaces out of each field: the
    // parsing init splits on ' ' and needs exactly six parts.
    StringBuffer sb = new StringBuffer();

    sb.append(HistoryInfo.encodeExtra(host));// 0
    sb.append(' ');
    sb.append(HistoryInfo.encodeExtra(port));// 1
    sb.append(' ');
    sb.append(HistoryInfo.encodeExtra(login));// 2
    sb.append(' ');
    sb.append(HistoryInfo.encodeExtra(password));// 3
    sb.append(' ');
    sb.append(HistoryInfo.encodeExtra(cacheRoot));// 4
    sb.append(' ');
    sb.append(HistoryInfo.encodeExtra(String.valueOf(secure)));// 5

    return sb.toString();
  }

  /**
   * Reverse of the Intent-to-preferences saveProperties, except that the browsed path is not
   * copied.
   */
  @Override
  public void saveProperties(SharedPreferences sharedPreferences, Intent intent)
  {
    String host = sharedPreferences.getString(WEBDAV_PROPERTY_HOST, null);
    String login = sharedPreferences.getString(WEBDAV_PROPERTY_LOGIN, null);
    String password = sharedPreferences.getString(WEBDAV_PROPERTY_PASSWORD, null);
    String cacheRoot = sharedPreferences.getString(WEBDAV_PROPERTY_CACHE_ROOT, null);

    String port = sharedPreferences.getString(WEBDAV_PROPERTY_PORT, null);
    boolean secure = sharedPreferences.getBoolean(WEBDAV_PROPERTY_SECURE, false);

    intent.putExtra(WEBDAV_PROPERTY_CACHE_ROOT, cacheRoot);
    intent.putExtra(WEBDAV_PROPERTY_HOST, host);
    intent.putExtra(WEBDAV_PROPERTY_LOGIN, login);
    intent.putExtra(WEBDAV_PROPERTY_PASSWORD, password);
    intent.putExtra(WEBDAV_PROPERTY_PORT, port);
    intent.putExtra(WEBDAV_PROPERTY_SECURE, secure);
  }

  @Override
  public String getDbFileId(String parentPath, String childName)
  {
    // Same join as getDbPath, so database ids and paths use one format.
    String res = parentPath + (parentPath.endsWith(File.separator) ? "" : File.separator) + childName;

    return res;
  }

  /**
   * Rebuilds the final and temp paths the way downloadFile does and deletes both, so the next
   * download starts from nothing. Missing folders are created along the way, and errors are only
   * logged.
   */
  @Override
  public void cleanLocalData(ProviderEntry providerEntry)
  {
    try
    {
      String path = providerEntry.getPath();

      // Création du répertoire de cache si besoin
      final File parent = new File(cacheRoot + WebDavEntry.SEPARATOR + WEBDAV_FOLDER);

      if (!parent.exists())
      {
        parent.mkdirs();
      }

      // Calcul des chemins
      String parentPath = getParent(path);
      File outputFolder = new File(parent, parentPath);

      if (!outputFolder.exists())
      {
        outputFolder.mkdirs();
      }

      String name = getName(path);
      File destFile = new File(outputFolder, name);
      File tmpFile = FileHelper.getTempFileForDownload(destFile);

      if (destFile.exists())
      {
        destFile.delete();
      }

      if (tmpFile.exists())
      {
        tmpFile.delete();
      }
    }
    catch (Throwable t)
    {
      LOG.error("Unable to delete local file for entry : " + providerEntry.getPath(), t);
    }
  }
}
