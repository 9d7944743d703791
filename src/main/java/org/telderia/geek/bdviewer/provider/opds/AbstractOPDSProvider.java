package org.telderia.geek.bdviewer.provider.opds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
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
import org.telderia.geek.bdviewer.provider.opds.exception.HttpRequestFailed;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Provider of an OPDS catalog. Paths are the absolute URLs of the catalog: feeds are folders,
 * listed in the order of the feed (previous page, facets, sub feeds, books, next page), and each
 * readable acquisition link of a book is a file. When the subclass supports page streaming, a
 * book's streaming link is a stream folder whose files are its pages. Downloads are kept under
 * the cache root, in the subclass's folder.
 */
public abstract class AbstractOPDSProvider implements Provider {

    private static final Logger LOG = LoggerBuilder.getLogger(AbstractOPDSProvider.class.getName());

    private static final int BUFFER_SIZE = 10 * 1024;

    private static final String SCHEME_SEPARATOR = "://";

    private static final String URL_SEPARATOR = "/";

    private static final String PARENT_PATH = "../";

    /**
     * Added to a book's name for the local copy of its thumbnail.
     */
    private static final String THUMBNAIL_SUFFIX = ".thumb";

    private final ProviderCache<OPDSEntry> cache = new ProviderCache<OPDSEntry>();

    /**
     * Feeds met so far, by the URL they are listed under, so that a feed keeps its parents.
     */
    private final Map<String, Feed> feeds = Collections.synchronizedMap(new HashMap<String, Feed>());

    /**
     * Held while a feed is read.
     */
    private final Object feedLock = new Object();

    private AbstractOPDSClient client;
    private String rootPath;
    private String login;
    private String password;
    private String cacheRoot;

    protected AbstractOPDSProvider() {
        super();
    }

    /**
     * @return a new client of the catalog
     */
    protected abstract AbstractOPDSClient createOPDSClient();

    /**
     * @return name of the folder of the cache root holding this provider's downloads
     */
    protected abstract String getOPDSFolder();

    protected abstract String getPropertyCacheRoot();

    protected abstract String getPropertyLogin();

    protected abstract String getPropertyPassword();

    /**
     * @return key of the catalog URL, stored URL-encoded in the preferences
     */
    protected abstract String getPropertyPath();

    /**
     * @return true when books are also offered page by page through their streaming links
     */
    protected abstract boolean isSupportStream();

    @Override
    public String getRoot() {
        return this.rootPath;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isHierarchical() {
        return false;
    }

    /**
     * Feeds are shown in their own order.
     */
    @Override
    public boolean shouldSortEntriesInBrowser() {
        return false;
    }

    @Override
    public void init(final Context context, final PropertyProvider propertyProvider) {
        configure(decodePath(propertyProvider.getString(getPropertyPath())), propertyProvider.getString(getPropertyLogin()),
                propertyProvider.getString(getPropertyPassword()), propertyProvider.getString(getPropertyCacheRoot()));
    }

    /**
     * extra holds the four encoded fields that getExtra writes: catalog URL, login, password and
     * cache root. Any other field count is ignored.
     */
    @Override
    public void init(final Context context, final String extra, final SharedPreferences sharedPreferences) {
        if (extra != null) {
            final String[] values = extra.split(HistoryInfo.EXTRA_SEPARATOR);
            if (values.length == 4) {
                final String path = HistoryInfo.decodeExtra(values[0]);
                final String log = HistoryInfo.decodeExtra(values[1]);
                final String pass = HistoryInfo.decodeExtra(values[2]);
                final String root = HistoryInfo.decodeExtra(values[3]);
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(getPropertyPath(), encodePath(path));
                    editor.putString(getPropertyLogin(), log);
                    editor.putString(getPropertyPassword(), pass);
                    editor.putString(getPropertyCacheRoot(), root);
                    editor.apply();
                }
                configure(path, log, pass, root);
            }
        }
    }

    /**
     * A new catalog, login or password gives a new client and empties the caches.
     */
    private synchronized void configure(final String path, final String newLogin, final String newPassword,
            final String newCacheRoot) {
        // An empty login field means no authentication.
        final String log = newLogin != null && newLogin.length() > 0 ? newLogin : null;
        if (this.client == null || !CoreHelper.compare(path, this.rootPath) || !CoreHelper.compare(log, this.login)
                || !CoreHelper.compare(newPassword, this.password)) {
            this.login = log;
            this.password = newPassword;
            this.client = null;
            clearFolderCache();
        }
        this.rootPath = path;
        this.cacheRoot = newCacheRoot;
    }

    private synchronized AbstractOPDSClient getClient() {
        if (this.client == null) {
            this.client = createOPDSClient();
            this.client.setAuthorization(this.login, this.password);
        }
        return this.client;
    }

    @Override
    public void preLoad(final Activity activity) {
        // Nothing to prepare
    }

    @Override
    public void clean(final Context context) {
        // Nothing to release
    }

    @Override
    public void clearFolderCache() {
        this.cache.clearCache();
        this.feeds.clear();
    }

    @Override
    public ProviderEntry getFile(final String path, final View view) {
        if (path == null) {
            return null;
        }
        OPDSEntry entry = this.cache.getEntryFromCache(path);
        if (entry == null) {
            try {
                final OPDSEntry created = createEntry(path);
                if (created != null) {
                    synchronized (this.cache.getEntryForPathLock()) {
                        entry = this.cache.getEntryFromCache(path);
                        if (entry == null) {
                            entry = created;
                            this.cache.setEntryFromCache(path, entry);
                        }
                    }
                }
            } catch (final Throwable e) {
                final String error = "Unable to get OPDS entry: " + path;
                LOG.error(error, e);
                CoreHelper.showErrorToast(view, error, e);
            }
        }
        return entry;
    }

    /**
     * path is the URL of an entry, or a name in the listing of parent. Unknown entries are looked
     * for in the listing of parent.
     */
    @Override
    public ProviderEntry getFile(final String parent, final String path, final View view) {
        if (path == null || PARENT_PATH.equals(path)) {
            return getFile(parent, view);
        }
        final boolean isUrl = path.contains(SCHEME_SEPARATOR);
        if (parent == null || (isUrl && this.cache.getEntryFromCache(path) != null)) {
            return getFile(path, view);
        }
        for (final ProviderEntry child : getFiles(parent, view)) {
            if (path.equals(child.getPath()) || path.equals(child.getName())) {
                return child;
            }
        }
        return isUrl ? getFile(path, view) : null;
    }

    /**
     * Entry of a URL not met in a listing: a stream folder or page when the URL says so, a book
     * when its extension or the type the server answers with is a book type, a feed otherwise.
     */
    private OPDSEntry createEntry(final String path) throws Exception {
        if (isSupportStream() && StreamDownloadLink.isFolder(path)) {
            return new OPDSEntry(this, path, null, getUrlName(path), null, true, 0, 0, true);
        }
        // A page carries the page count this provider adds; a feed paged with ?page= does not.
        if (isSupportStream() && StreamDownloadLink.match(path) && StreamDownloadLink.getPageCount(path) > 0) {
            final String folder = StreamDownloadLink.getStreamPath(path);
            return newPageEntry(folder, StreamDownloadLink.getPageIndex(path), StreamDownloadLink.getPageCount(path),
                    getStreamType(folder), getDisplayWidth());
        }
        Feed feed = this.feeds.get(path);
        if (feed == null) {
            OPDSBookType type = OPDSBookType.getByExtension(path);
            if (type == null) {
                type = OPDSBookType.getByMimeType(getContentType(path));
            }
            if (type != null) {
                return new OPDSEntry(this, path, null, type.addExtension(getUrlName(path)), null, false, 0, 0, false);
            }
            feed = new Feed(path, path, this.login, this.password);
            this.feeds.put(path, feed);
        }
        return new OPDSEntry(this, feed);
    }

    /**
     * Content type the server gives for a URL, without reading the content; null when it gives
     * none.
     */
    private String getContentType(final String url) throws Exception {
        final HttpClient http = getClient().getHttpClient();
        final HttpGet request = new HttpGet(new URI(url));
        try {
            final HttpResponse response = http.execute(request);
            final HttpEntity entity = response.getEntity();
            final Header header = entity != null ? entity.getContentType() : null;
            return header != null ? header.getValue() : null;
        } finally {
            request.abort();
            HttpClientUtils.closeQuietly(http);
        }
    }

    @Override
    public ProviderEntry[] getFiles(final String path, final View view) {
        List<CachedProviderEntry<OPDSEntry>> res = this.cache.getEntriesForFolderFromCache(path);
        if (res == null) {
            try {
                final List<OPDSEntry> entries = isSupportStream() && StreamDownloadLink.isFolder(path) ? listPages(path)
                        : readFeed(path);
                res = new ArrayList<CachedProviderEntry<OPDSEntry>>();
                for (final OPDSEntry created : entries) {
                    final String key = created.getPath();
                    OPDSEntry entry;
                    // An entry already handed out is kept, so that downloads of one URL share it.
                    synchronized (this.cache.getEntryForPathLock()) {
                        entry = this.cache.getEntryFromCache(key);
                        if (entry == null) {
                            entry = created;
                            this.cache.setEntryFromCache(key, entry);
                        }
                    }
                    res.add(new CachedProviderEntry<OPDSEntry>(entry, key));
                }
                // Only a successful listing is kept.
                this.cache.setEntriesForFolderFromCache(path, res);
            } catch (final Throwable e) {
                final String error = "Unable to list OPDS feed: " + path;
                LOG.error(error, e);
                CoreHelper.showErrorToast(view, error, e);
                return new ProviderEntry[0];
            }
        }
        return res.toArray(new CachedProviderEntry[0]);
    }

    @Override
    public ProviderEntry[] getFiles(final String path, final ProviderEntryFilter filter, final View view) {
        final List<ProviderEntry> res = new ArrayList<ProviderEntry>();
        for (final ProviderEntry entry : getFiles(path, view)) {
            if (filter.accept(entry)) {
                res.add(entry);
            }
        }
        return res.toArray(new ProviderEntry[0]);
    }

    /**
     * Entries of the feed listed under url. Feeds are read one at a time, since reading one fills
     * its Feed again.
     */
    private List<OPDSEntry> readFeed(final String url) throws Exception {
        synchronized (this.feedLock) {
            return listFeed(loadFeed(url));
        }
    }

    /**
     * Reads the feed listed under url, and remembers the feeds it leads to.
     */
    private Feed loadFeed(final String url) throws Exception {
        Feed feed = this.feeds.get(url);
        if (feed == null) {
            feed = new Feed(url, url, this.login, this.password);
        }
        feed = getClient().check(feed);
        this.feeds.put(url, feed);
        remember(feed.next);
        remember(feed.prev);
        for (final Feed facet : feed.facets) {
            remember(facet);
        }
        for (final Feed child : feed.children) {
            remember(child);
            for (final Feed facet : child.facets) {
                remember(facet);
            }
        }
        return feed;
    }

    private void remember(final Feed feed) {
        if (feed != null && feed.link != null) {
            this.feeds.put(feed.link.uri, feed);
        }
    }

    /**
     * Entries of a feed: previous page, facets, sub feeds (or their facets when they were split
     * into facets), the books in a format the viewer reads, their page streams, next page.
     */
    private List<OPDSEntry> listFeed(final Feed feed) {
        final List<OPDSEntry> res = new ArrayList<OPDSEntry>();
        if (feed.prev != null) {
            res.add(new OPDSEntry(this, feed.prev));
        }
        for (final Feed facet : feed.facets) {
            res.add(new OPDSEntry(this, facet));
        }
        for (final Feed child : feed.children) {
            if (child.link != null) {
                res.add(new OPDSEntry(this, child));
            }
            for (final Feed facet : child.facets) {
                if (facet.link != null) {
                    res.add(new OPDSEntry(this, facet));
                }
            }
        }
        for (final Book book : feed.books) {
            if (book.downloads != null) {
                for (final BookDownloadLink link : book.downloads) {
                    if (link.bookType != null) {
                        res.add(new OPDSEntry(this, book, link, 0, 0));
                    }
                }
            }
            if (isSupportStream() && book.streams != null) {
                for (final StreamDownloadLink link : book.streams) {
                    if (link.pageCount > 0) {
                        res.add(new OPDSEntry(this, book, link, 0));
                    }
                }
            }
        }
        if (feed.next != null) {
            res.add(new OPDSEntry(this, feed.next));
        }
        return res;
    }

    /**
     * Pages of a stream folder, from the page count and image type its URL carries.
     */
    private List<OPDSEntry> listPages(final String folder) {
        final List<OPDSEntry> res = new ArrayList<OPDSEntry>();
        final int count = StreamDownloadLink.getPageCount(folder);
        final OPDSStreamType type = getStreamType(folder);
        final int width = getDisplayWidth();
        for (int i = 0; i < count; i++) {
            res.add(newPageEntry(folder, i, count, type, width));
        }
        return res;
    }

    /**
     * Page index (from 0) of a stream folder, named by its number from 1, zero-padded so that
     * names sort in page order: "07.jpg" for index 6 of 35.
     */
    private OPDSEntry newPageEntry(final String folder, final int index, final int count, final OPDSStreamType type,
            final int width) {
        final int digits = String.valueOf(Math.max(count, index + 1)).length();
        final String name = type.addExtension(String.format(Locale.ROOT, "%0" + digits + "d", index + 1));
        return new OPDSEntry(this, StreamDownloadLink.getPagePath(folder, index, width), null, name, null, false, 0, 0,
                true);
    }

    /**
     * Image type a stream URL carries; JPG when it carries none that is known.
     */
    private static OPDSStreamType getStreamType(final String path) {
        final String mime = StreamDownloadLink.getStreamType(path);
        OPDSStreamType type = mime != null ? OPDSStreamType.getByMimeType(mime) : null;
        if (type == null) {
            type = OPDSStreamType.JPG;
        }
        return type;
    }

    /**
     * The longer side of the screen, the width asked for a page.
     */
    private static int getDisplayWidth() {
        final Display display = ((WindowManager) ChallengerViewer.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * Last segment of a URL's path, decoded: "http://h/a/Tintin%201?x=2" gives "Tintin 1".
     */
    private static String getUrlName(final String url) {
        String p = url;
        final int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        while (p.endsWith(URL_SEPARATOR)) {
            p = p.substring(0, p.length() - 1);
        }
        return Uri.decode(p.substring(p.lastIndexOf(URL_SEPARATOR) + 1));
    }

    public String downloadFile(final OPDSEntry entry, final boolean thumbnail, final ProgressDialog progressDialog,
            final LibraryProgressItem libraryProgressItem) {
        return downloadFile(this.cacheRoot, entry, thumbnail, progressDialog, libraryProgressItem, true);
    }

    public String downloadFile(final OPDSEntry entry, final boolean thumbnail, final ProgressDialog progressDialog,
            final LibraryProgressItem libraryProgressItem, final boolean displayError) {
        return downloadFile(this.cacheRoot, entry, thumbnail, progressDialog, libraryProgressItem, displayError);
    }

    /**
     * Downloads a book, a page or, with thumbnail, the thumbnail of a book or a page under root,
     * unless a complete copy is already there. Without a thumbnail link the file itself stands as
     * its thumbnail.
     *
     * @return the local path, or null for a folder or on failure
     */
    public String downloadFile(final String root, final OPDSEntry entry, final boolean thumbnail,
            final ProgressDialog progressDialog, final LibraryProgressItem libraryProgressItem, final boolean displayError) {
        String url = thumbnail ? entry.getThumbnailPath() : null;
        final boolean isThumbnail = url != null;
        if (!isThumbnail) {
            if (entry.isFolder()) {
                return null;
            }
            url = entry.getPath();
        }
        final View errorView = libraryProgressItem != null ? libraryProgressItem.getBar() : null;
        final DownloadListener listener = new DialogProgressListener(this, progressDialog, libraryProgressItem);
        String res = null;
        File tempFile = null;
        try {
            entry.addDownloadListener(listener);
            final File destFile = getLocalFile(root, entry, isThumbnail ? url : null);
            final File parentDir = destFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            tempFile = FileHelper.getTempFileForDownload(destFile);
            final long size = isThumbnail ? entry.getThumbnailSize() : entry.getSize();
            // Downloads of one entry share its files, so they are made one at a time.
            synchronized (entry) {
                // An unknown size (0) trusts any complete copy.
                if (!FileHelper.exists(destFile) || (size > 0 && destFile.length() != size)) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    final OutputStream out = new FileOutputStream(tempFile);
                    try {
                        fetch(entry, url, size, out);
                    } finally {
                        out.close();
                    }
                    if (!tempFile.renameTo(destFile)) {
                        throw new IOException("Unable to rename " + tempFile);
                    }
                }
            }
            res = destFile.getAbsolutePath();
        } catch (final Throwable e) {
            final String error = "Unable to download file: " + url + " from OPDS.";
            LOG.error(error, e);
            if (displayError) {
                CoreHelper.showErrorToast(errorView, error, e);
            }
        } finally {
            entry.removeDownloadListener(listener);
            synchronized (entry) {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
        return res;
    }

    public byte[] downloadData(final OPDSEntry entry, final boolean thumbnail, final LibraryProgressItem libraryProgressItem) {
        return downloadData(entry, thumbnail, libraryProgressItem, true);
    }

    /**
     * Same as downloadFile, into memory and with no local copy.
     *
     * @return the content, or null for a folder or on failure
     */
    public byte[] downloadData(final OPDSEntry entry, final boolean thumbnail, final LibraryProgressItem libraryProgressItem,
            final boolean displayError) {
        String url = thumbnail ? entry.getThumbnailPath() : null;
        final boolean isThumbnail = url != null;
        if (!isThumbnail) {
            if (entry.isFolder()) {
                return null;
            }
            url = entry.getPath();
        }
        final View errorView = libraryProgressItem != null ? libraryProgressItem.getBar() : null;
        final DownloadListener listener = new DialogProgressListener(this, null, libraryProgressItem);
        byte[] res = null;
        try {
            entry.addDownloadListener(listener);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(JPG_BUFFER_SIZE);
            fetch(entry, url, isThumbnail ? entry.getThumbnailSize() : entry.getSize(), out);
            res = out.toByteArray();
        } catch (final Throwable e) {
            final String error = "Unable to download data: " + url + " from OPDS.";
            LOG.error(error, e);
            if (displayError) {
                CoreHelper.showErrorToast(errorView, error, e);
            }
        } finally {
            entry.removeDownloadListener(listener);
        }
        return res;
    }

    /**
     * Writes the content of url to out, reporting the progress to the entry's listeners. The
     * parameters this provider adds to stream URLs are not sent.
     */
    private void fetch(final OPDSEntry entry, final String url, final long size, final OutputStream out)
            throws Exception {
        final String target = entry.isStream() ? StreamDownloadLink.removeInternalParam(url) : url;
        final HttpClient http = getClient().getHttpClient();
        final HttpGet request = new HttpGet(new URI(target));
        try {
            final HttpResponse response = http.execute(request);
            final StatusLine line = response.getStatusLine();
            if (line.getStatusCode() != HttpStatus.SC_OK) {
                throw new HttpRequestFailed(line);
            }
            final HttpEntity entity = response.getEntity();
            final int max = (int) Math.max(size > 0 ? size : entity.getContentLength(), 0);
            entry.notifyDownloadProgress(0, max);
            final InputStream in = entity.getContent();
            try {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int current = 0;
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                    current += length;
                    entry.notifyDownloadProgress(current, Math.max(max, current));
                }
            } finally {
                in.close();
            }
        } finally {
            HttpClientUtils.closeQuietly(http);
        }
    }

    /**
     * Local copy of an entry: root/folder of the provider/digest of the parent URL/name, with
     * ".thumb" and an image extension added for a thumbnail.
     */
    private File getLocalFile(final String root, final ProviderEntry entry, final String thumbnailUrl) {
        final File folder = new File(root + File.separator + getOPDSFolder(), digest(entry.getParent()));
        // Titles may hold characters that file names cannot.
        String name = String.valueOf(entry.getName()).replaceAll("[\\\\/:*?\"<>|]", "_");
        if (thumbnailUrl != null) {
            OPDSStreamType type = OPDSStreamType.getByExtension(getUrlName(thumbnailUrl));
            if (type == null) {
                type = OPDSStreamType.JPG;
            }
            name = type.addExtension(name + THUMBNAIL_SUFFIX);
        }
        return new File(folder, name);
    }

    /**
     * Hexadecimal MD5 of a text, a folder name for a URL.
     */
    private static String digest(final String text) {
        try {
            final byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (final byte b : hash) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (final Exception e) {
            return Integer.toHexString(String.valueOf(text).hashCode());
        }
    }

    /**
     * Deletes the local copies of an entry and of its thumbnail.
     */
    @Override
    public void cleanLocalData(final ProviderEntry entry) {
        try {
            final List<File> files = new ArrayList<File>();
            files.add(getLocalFile(this.cacheRoot, entry, null));
            if (entry instanceof OPDSEntry && ((OPDSEntry) entry).getThumbnailPath() != null) {
                files.add(getLocalFile(this.cacheRoot, entry, ((OPDSEntry) entry).getThumbnailPath()));
            }
            for (final File file : files) {
                FileHelper.deleteWithTempFile(file);
            }
        } catch (final Throwable e) {
            LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
        }
    }

    /**
     * Entries are named by their URLs, so a URL is its own path.
     */
    @Override
    public String getDbPath(final String parent, final String fileName) {
        return join(parent, fileName);
    }

    @Override
    public String getDbFileId(final String parent, final String fileName) {
        return join(parent, fileName);
    }

    private static String join(final String parent, final String fileName) {
        if (parent == null || (fileName != null && fileName.contains(SCHEME_SEPARATOR))) {
            return fileName;
        }
        return parent + (parent.endsWith(URL_SEPARATOR) ? "" : URL_SEPARATOR) + fileName;
    }

    @Override
    public void saveProperties(final Intent intent, final ProviderEntry entry, final SharedPreferences sharedPreferences) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getPropertyPath(), encodePath(intent.getStringExtra(getPropertyPath())));
        editor.putString(getPropertyLogin(), intent.getStringExtra(getPropertyLogin()));
        editor.putString(getPropertyPassword(), intent.getStringExtra(getPropertyPassword()));
        editor.putString(getPropertyCacheRoot(), intent.getStringExtra(getPropertyCacheRoot()));
        editor.apply();
    }

    @Override
    public void saveProperties(final SharedPreferences sharedPreferences, final Intent intent) {
        intent.putExtra(getPropertyPath(), decodePath(sharedPreferences.getString(getPropertyPath(), null)));
        intent.putExtra(getPropertyLogin(), sharedPreferences.getString(getPropertyLogin(), null));
        intent.putExtra(getPropertyPassword(), sharedPreferences.getString(getPropertyPassword(), null));
        intent.putExtra(getPropertyCacheRoot(), sharedPreferences.getString(getPropertyCacheRoot(), null));
    }

    @Override
    public void saveProperties(final SharedPreferences sharedPreferences, final HistoryInfo historyInfo) {
        historyInfo.setExtra(getExtra(sharedPreferences));
    }

    /**
     * Catalog URL, login, password and cache root, as init(Context, String, SharedPreferences)
     * reads them.
     */
    @Override
    public String getExtra(final SharedPreferences sharedPreferences) {
        return HistoryInfo.encodeExtra(decodePath(sharedPreferences.getString(getPropertyPath(), null)))
                + HistoryInfo.EXTRA_SEPARATOR + HistoryInfo.encodeExtra(sharedPreferences.getString(getPropertyLogin(), null))
                + HistoryInfo.EXTRA_SEPARATOR + HistoryInfo.encodeExtra(sharedPreferences.getString(getPropertyPassword(), null))
                + HistoryInfo.EXTRA_SEPARATOR + HistoryInfo.encodeExtra(sharedPreferences.getString(getPropertyCacheRoot(), null));
    }

    /**
     * The catalog URL as the preferences keep it, URL-encoded (the dialogs decode it to show it).
     */
    private static String encodePath(final String path) {
        return path != null ? Uri.encode(path) : null;
    }

    /**
     * The catalog URL from the preferences (encoded) or from a dialog's intent (as typed): an
     * encoded URL has no "://".
     */
    private static String decodePath(final String path) {
        return path != null && !path.contains(SCHEME_SEPARATOR) ? Uri.decode(path) : path;
    }
}
