package org.telderia.geek.bdviewer.provider.dlna;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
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
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomAndroidUpnpServiceImpl;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Dlna provider implementation.<BR>
 * 
 */
public final class DlnaProvider implements Provider {

    /**
     * Class logger
     */
    private static final Logger LOG = LoggerBuilder.getLogger(DlnaProvider.class.getName());

    /**
     * Singleton.
     */
    private static final DlnaProvider INSTANCE = new DlnaProvider();

    /**
     * The prefix for all property value.
     */
    public static final String DLNA_PROPERTY_PREFIX = DlnaProvider.class.getName();

    /**
     * The upnp host property name.
     */
    public static final String DLNA_PROPERTY_HOST = DLNA_PROPERTY_PREFIX + ".host";

    /**
     * The upnp cache root property name.
     */
    public static final String DLNA_PROPERTY_CACHE_ROOT = DLNA_PROPERTY_PREFIX + ".cache.root";

    /**
     * The dlna protocol root.
     */
    static final String ROOT = "/";

    /**
     * The cache root directory of dlna.
     */
    private static final String DLNA_FOLDER = "Dlna";

    /**
     * The path formater.
     */
    static final PathFormater FORMATER = new PathFormater(DlnaEntry.SEPARATOR);

    /**
     * The content directory service name.
     */
    private static final String CONTENT_DIRECTORY_SERVICE_NAME = "ContentDirectory";

    /**
     * The download buffer size.
     */
    private static final int BUFFER_SIZE = 1024 * 10;

    /**
     * The maximum time (in millisecond) to wait for the android service
     * initialisation.
     */
    private static final long SERVICE_WAIT_MAX_DELAY = 30000;

    /**
     * The time (in millisecond) to sleep between each check on the android
     * service initialisation.
     */
    private static final long SERVICE_WAIT_STEP = 250;

    /**
     * The server identification string. This is a human readable value.
     */
    private String server;

    /**
     * The server cache root directory.
     */
    private String cacheRoot;

    /**
     * The server cache.
     */
    private final ProviderCache<DlnaEntry> cache = new ProviderCache<DlnaEntry>();

    /**
     * The upnp service.
     */
    private AndroidUpnpService service = null;

    /**
     * The service connection.
     */
    private ServiceConnection serviceConnection = null;

    /**
     * The activity that opened the service.
     */
    private Activity serviceActivity = null;

    /**
     * Wifi checker flag.
     */
    private boolean receiverRegistered = false;

    /**
     * Wifi broadcast receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                switch (state)
                {
                // Searching again when wifi returns lets devices reappear in the registry.
                case WifiManager.WIFI_STATE_ENABLED:
                    if (service != null)
                    {
                        service.getControlPoint().search();
                    }
                    break;
                // Listings built while wifi was up are dropped, so the next listing is fetched
                // from the server.
                case WifiManager.WIFI_STATE_DISABLED:
                    clearFolderCache();
                    break;
                default:
                    break;
                }
            }
        }

    };

    /**
     * Constructor.<BR>
     * Singleton : should not be called.
     */
    private DlnaProvider() {
        super();
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#init(android.content.Context,
     * org.telderia.geek.bdviewer.provider.property.PropertyProvider)
     */
    @Override
    public void init(final Context context, final PropertyProvider propertyProvider) {
        final String host = propertyProvider.getString(DLNA_PROPERTY_HOST);
        // The cached listings are dropped only when a non-null host differs from the current one.
        // A null host keeps the cache but still clears server.
        if (host != null && !host.equals(server))
        {
            cache.clearCache();
        }
        server = host;
        cacheRoot = propertyProvider.getString(DLNA_PROPERTY_CACHE_ROOT);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#preLoad(android.app.Activity)
     */
    @Override
    public void preLoad(final Activity activity) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The flag keeps the receiver from being registered twice across repeated preLoad calls.
        // It is cleared only in clean.
        if (!receiverRegistered) {
            try {
                activity.registerReceiver(receiver, filter);
                receiverRegistered = true;
            } catch (Exception e) {
                LOG.error("Unable to register receiver", e);
            }
        }
        // The service is bound only once. A new binding happens only after clean has reset the
        // connection and the service.
        if (serviceConnection == null && service == null)
        {
            serviceActivity = activity;
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder binder)
                {
                    // Starts device discovery as soon as the service connects, so getDevice can
                    // find the server in the registry.
                    service = (AndroidUpnpService) binder;
                    try
                    {
                        service.getControlPoint().search();
                    }
                    catch (Exception e)
                    {
                        LOG.error("Unable to search upnp devices", e);
                    }
                }

                @Override
                public void onServiceDisconnected(final ComponentName className)
                {
                    // Once this runs, getDevice waits again until a new connection arrives.
                    service = null;
                }
            };
            try
            {
                activity.bindService(new Intent(activity, CustomAndroidUpnpServiceImpl.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
            catch (Exception e)
            {
                LOG.error("Unable to bind service", e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#init(android.content.Context
     * , java.lang.String, android.content.SharedPreferences)
     */
    @Override
    public void init(final Context context, final String extra,
            final SharedPreferences preferences) {
        // The extra must split on a single space into exactly two parts, the encoded server and
        // the encoded cache root. Any other shape is ignored and nothing changes.
        if (extra != null) {
            final String[] properties = extra.split(" ");
            if (properties != null && properties.length == 2) {
                final String server = HistoryInfo.decodeExtra(properties[0]);
                if (server != null && !server.equals(this.server)) {
                    cache.clearCache();
                }
                this.server = server;
                this.cacheRoot = HistoryInfo.decodeExtra(properties[1]);
                // Writes the decoded values back so that later init(Context, PropertyProvider)
                // calls read the same server and cache root.
                if (preferences != null) {
                    final Editor e = preferences.edit();
                    e.putString(DLNA_PROPERTY_CACHE_ROOT, cacheRoot);
                    e.putString(DLNA_PROPERTY_HOST, this.server);
                    e.apply();
                }
            }
        }
    }

    /**
     * Provides the device for the given server.<BR>
     * 
     * @return the device, or null if not found.
     */
    private Device getDevice()
    {
        Device device = null;
        if (server != null) {
            long total = 0;
            // Waits for the upnp service bound in preLoad, checking every 250 ms for at most 30000
            // ms (120 checks), so this call can block its thread for up to half a minute. After an
            // interrupt the flag is set again, so each later sleep throws at once and the wait
            // ends almost immediately.
            while(service == null && SERVICE_WAIT_MAX_DELAY > total)
            {
                total = total + SERVICE_WAIT_STEP;
                try
                {
                    Thread.sleep(SERVICE_WAIT_STEP);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            if (service != null)
            {
                // Picks the first registered device whose display string equals the stored server
                // name. Null is returned if no device matches, or if the service never connected
                // or server is null.
                final Collection<Device> devices = service.getRegistry().getDevices();
                for (final Device current : devices)
                {
                    final String currentServer = current.getDisplayString();
                    if (server.equals(currentServer))
                    {
                        device = current;
                        break;
                    }
                }
            }
        }
        return device;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getFile(java.lang.String,
     * java.lang.String, android.view.View)
     */
    @Override
    public ProviderEntry getFile(final String currentPath, final String absolutePath,
            final View params) {
        // Gets the upnp path
        final String upnpPath = UpnpUrlHelper.getPath(currentPath, absolutePath);
        return getFile(upnpPath, params);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getFile(java.lang.String,
     * android.view.View)
     */
    @Override
    public DlnaEntry getFile(final String absolutePath, final View params) {
        DlnaEntry result = null;
        // The root is built directly with no DIDL object. Every other path is looked up in the
        // cache first, and on a miss by listing its parent folder and matching the name.
        if (ROOT.equals(absolutePath))
        {
            result = new DlnaEntry(this, null, ROOT);
        }
        else
        {
            final String fileName = getName(absolutePath);
            final String parentPath = getParent(absolutePath);
            final String formatedPath = FORMATER.formatPath(parentPath);
            result = cache.getEntryFromCache(absolutePath);
            // A null result means the path is not cached and no child of its parent has that name.
            if (result == null && formatedPath != null && fileName != null) {
                // Gets all files in the parent folder
                final CachedProviderEntry<DlnaEntry>[] files = getFiles(formatedPath, params);
                if (files != null)
                {
                    // Searches the file in the folder
                    for (final CachedProviderEntry<DlnaEntry> current : files)
                    {
                        if (current != null)
                        {
                            // Filter on file name
                            final String currentFileName = current.getName();
                            final DlnaEntry currentEntry = current.getWrapped();
                            if (fileName.equals(currentFileName))
                            {
                                result = currentEntry;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#getFiles(java.lang.String,
     * android.view.View)
     */
    @Override
    public CachedProviderEntry<DlnaEntry>[] getFiles(final String path, final View params) {
        List<CachedProviderEntry<DlnaEntry>> result = null;
        final String formatedPath = FORMATER.formatPath(path);
        // Tries to get a cache entry
        result = cache.getEntriesForFolderFromCache(formatedPath);
        if (result == null)
        {
            // NOT FOUND IN CACHE : EXTRACTS ALL FILES
            // Gets the device for the current server
            final Device device = getDevice();
            if (device != null)
            {
                // Gets the services
                Service browseService = null;
                final org.fourthline.cling.model.meta.Service[] services = device.getServices();
                for (final org.fourthline.cling.model.meta.Service currentService : services)
                {
                    final ServiceType currentServiceType = currentService.getServiceType();
                    if (CONTENT_DIRECTORY_SERVICE_NAME.equals(currentServiceType.getType()))
                    {
                        browseService = currentService;
                        break;
                    }
                }
                String folderId = null;
                final String upnpPath = UpnpUrlHelper.extractPath(path);
                // Gets the folder ID
                if (ROOT.equals(upnpPath)) {
                    // Gets the root folder ID
                    folderId = "0";
                }
                else
                {
                    // For any folder below the root, this resolves the folder through getFile,
                    // which lists its parent through getFiles. The recursion climbs one level at a
                    // time up to the root, and every level it lists is cached on the way.
                    final DlnaEntry folder = getFile(path, params);
                    if (folder != null)
                    {
                        folderId = folder.getDIDLObjectId();
                    }
                }
                // Browses only when the service and the folder are known
                if (browseService != null && folderId != null)
                {
                    // Browse all files
                    final List<CachedProviderEntry<DlnaEntry>> entries = new ArrayList<CachedProviderEntry<DlnaEntry>>();
                    // done[0] ends the wait and makes later replies ignored, done[1] marks a
                    // received listing. Both are guarded by entries.
                    final boolean[] done = new boolean[2];
                    // The Browse runs asynchronously on a control point thread. It asks for the
                    // direct children of folderId with all properties ("*"), starting at index 0,
                    // sorted by dc:title ascending.
                    service.getControlPoint().execute(
                            new Browse(browseService, folderId
                                    , BrowseFlag.DIRECT_CHILDREN, "*", 0L, null,
                                    new SortCriterion(true, "dc:title")) {
                                /*
                                 * (non-Javadoc)
                                 * 
                                 * @see
                                 * org.fourthline.cling.controlpoint.ActionCallback
                                 * #failure
                                 * (org.fourthline.cling.model.action.ActionInvocation
                                 * , org.fourthline.cling.model.message.UpnpResponse,
                                 * java.lang.String)
                                 */
                                @Override
                                public void failure(final ActionInvocation actionInvocation,
                                        final UpnpResponse operation, final String defaultMsg) {
                                    // Ends the caller's wait without a listing.
                                    synchronized (entries) {
                                        done[0] = true;
                                        entries.notifyAll();
                                    }
                                }

                                /*
                                 * (non-Javadoc)
                                 * 
                                 * @see
                                 * org.fourthline.cling.support.contentdirectory.callback
                                 * .Browse#updateStatus(org.fourthline.cling.support.
                                 * contentdirectory.callback.Browse.Status)
                                 */
                                @Override
                                public void updateStatus(final Status status) {
                                    // DO NOTHING
                                }

                                /*
                                 * (non-Javadoc)
                                 * 
                                 * @see
                                 * org.fourthline.cling.support.contentdirectory.callback
                                 * .Browse
                                 * #received(org.fourthline.cling.model.action.ActionInvocation
                                 * , org.fourthline.cling.support.model.DIDLContent)
                                 */
                                @Override
                                public void received(final ActionInvocation actionInvocation,
                                        final DIDLContent didl) {
                                    // Runs on the control point thread. The cache lock is held
                                    // while both loops fill the cache, so no reader sees the
                                    // folder half registered. Containers are added to the list
                                    // before items.
                                    synchronized (cache.getEntryForPathLock()) {
                                        final List<CachedProviderEntry<DlnaEntry>> browsed = new ArrayList<CachedProviderEntry<DlnaEntry>>();
                                        final List<Container> containers = didl.getContainers();
                                        for (final DIDLObject current : containers) {
                                            final DlnaEntry entry = new DlnaEntry(
                                                    DlnaProvider.this, current, path);
                                            // Adds entry to result
                                            final String currentPath = entry.getPath();
                                            final String formatedPath = FORMATER
                                                    .formatPath(currentPath);
                                            browsed.add(new CachedProviderEntry<DlnaEntry>(entry, formatedPath));
                                            // Puts entry in cache :
                                            cache.setEntryFromCache(formatedPath, entry);
                                        }
                                        final List<Item> items = didl.getItems();
                                        for (final DIDLObject current : items) {
                                            final DlnaEntry entry = new DlnaEntry(
                                                    DlnaProvider.this, current, path);
                                            // Adds entry to result
                                            final String currentPath = entry.getPath();
                                            final String formatedPath = FORMATER
                                                    .formatPath(currentPath);
                                            browsed.add(new CachedProviderEntry<DlnaEntry>(entry, formatedPath));
                                            // Puts entry in cache :
                                            cache.setEntryFromCache(formatedPath, entry);
                                        }
                                        // Hands the listing to the caller unless it already
                                        // stopped waiting, then wakes it.
                                        synchronized (entries) {
                                            if (!done[0]) {
                                                entries.addAll(browsed);
                                                done[0] = true;
                                                done[1] = true;
                                            }
                                            entries.notifyAll();
                                        }
                                    }
                                }
                            });
                    // The caller waits on the same list for at most one minute, or until received
                    // or failure ends the browse. Only a received listing is cached.
                    synchronized (entries) {
                        try
                        {
                            final long end = System.currentTimeMillis() + 1000 * 60;
                            long remaining = 1000 * 60;
                            while (!done[0] && remaining > 0)
                            {
                                entries.wait(remaining);
                                remaining = end - System.currentTimeMillis();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                        }
                        done[0] = true;
                    }
                    if (done[1])
                    {
                        // Puts entries in cache :
                        cache.setEntriesForFolderFromCache(formatedPath, entries);
                        result = entries;
                    }
                }
            }
        }
        // Transforms result
        @SuppressWarnings("unchecked")
        final CachedProviderEntry<DlnaEntry>[] localResult = (result != null
                ? result.toArray(new CachedProviderEntry[0])
                : null);
        return localResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#getFiles(java.lang.String,
     * org.telderia.geek.bdviewer.provider.ProviderEntryFilter, android.view.View)
     */
    @Override
    public ProviderEntry[] getFiles(final String path,
            final ProviderEntryFilter filter, final View params) {
        final ArrayList<CachedProviderEntry<DlnaEntry>> result = new ArrayList<CachedProviderEntry<DlnaEntry>>();
        // This never returns null. An unknown folder or one with no matches gives an empty array,
        // and filter must not be null.
        final CachedProviderEntry<DlnaEntry>[] files = getFiles(path, params);
        if (files != null) {
            for (final CachedProviderEntry<DlnaEntry> current : files) {
                if (filter.accept(current)) {
                    result.add(current);
                }
            }
        }
        final ProviderEntry[] localResult = result.toArray(new ProviderEntry[0]);
        return localResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getType()
     */
    @Override
    public Type getType() {
        return Type.UPNP;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#isHierarchical()
     */
    @Override
    public boolean isHierarchical() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#isLocal()
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getRoot()
     */
    @Override
    public String getRoot() {
        return ROOT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content .Intent,
     * org.telderia.geek.bdviewer.provider.ProviderEntry,
     * android.content.SharedPreferences)
     */
    @Override
    public void saveProperties(final Intent intent, final ProviderEntry entry,
            final SharedPreferences preferences) {
        final String selectedServer = intent.getStringExtra(DLNA_PROPERTY_HOST);
        final String newCacheRoot = intent.getStringExtra(DLNA_PROPERTY_CACHE_ROOT);
        // Edit shared properties
        final Editor editor = preferences.edit();
        editor.putString(DLNA_PROPERTY_CACHE_ROOT, newCacheRoot);
        editor.putString(DLNA_PROPERTY_HOST, selectedServer);
        editor.apply();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content
     * .SharedPreferences, org.telderia.geek.bdviewer.core.history.HistoryInfo)
     */
    @Override
    public void saveProperties(final SharedPreferences preferences,
            final HistoryInfo entry) {
        final String extra = getExtra(preferences);
        entry.setExtra(extra);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#saveProperties(android.content
     * .SharedPreferences, android.content.Intent)
     */
    @Override
    public void saveProperties(final SharedPreferences preferences,
            final Intent intent) {
        // Gets server and cache root
        final String selectedServer = preferences.getString(DLNA_PROPERTY_HOST, null);
        final String newCacheRoot = preferences.getString(DLNA_PROPERTY_CACHE_ROOT, null);
        // Fills result
        intent.putExtra(DLNA_PROPERTY_HOST, selectedServer);
        intent.putExtra(DLNA_PROPERTY_CACHE_ROOT, newCacheRoot);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getExtra(android.content.SharedPreferences)
     */
    @Override
    public String getExtra(final SharedPreferences prefs) {
        final String selectedServer = prefs.getString(DLNA_PROPERTY_HOST, null);
        String result;
        final String cacheRoot = prefs.getString(DLNA_PROPERTY_CACHE_ROOT, null);
        // The two encoded values are joined with a space, the two parts that
        // init(Context, String, SharedPreferences) reads back.
        result = HistoryInfo.encodeExtra(selectedServer);
        result += " " + HistoryInfo.encodeExtra(cacheRoot);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#shouldSortEntriesInBrowser()
     */
    @Override
    public boolean shouldSortEntriesInBrowser() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#cleanLocalData(org.telderia.geek
     * .bdviewer.provider.ProviderEntry)
     */
    @Override
    public void cleanLocalData(final ProviderEntry entry) {
        try {
            // Gets entry path
            final String entryPath = entry.getPath();
            // Gets the cache root folder
            final File rootProviderFolder = new File(cacheRoot + DlnaEntry.SEPARATOR
                    + DLNA_FOLDER);
            // Builds the same local paths that downloadFile uses, then deletes both the cached
            // file and its temporary file. Errors are only logged.
            if (!rootProviderFolder.exists()) {
                rootProviderFolder.mkdirs();
            }
            // Gets the parent folder
            final String localParentPath = getParent(entryPath);
            final File localParentFolder = checkInsideFolder(rootProviderFolder,
                    new File(rootProviderFolder, localParentPath));
            if (!localParentFolder.exists()) {
                localParentFolder.mkdirs();
            }
            String name = getName(entryPath);
            final String nameExtension = CoreHelper.getFileExtension(name);
            if ((nameExtension == null || nameExtension.length() == 0) && entry instanceof DlnaEntry) {
                name += "." + CoreHelper.getFileExtension(((DlnaEntry) entry).getUrl());
            }
            final File resultPdfFile = checkInsideFolder(rootProviderFolder,
                    new File(localParentFolder, name));
            final File tmpPdfFile = FileHelper.getTempFileForDownload(resultPdfFile);
            if (resultPdfFile.exists()) {
                resultPdfFile.delete();
            }
            if (tmpPdfFile.exists()) {
                tmpPdfFile.delete();
            }
        } catch (final Throwable e) {
            LOG.error("Unable to delete local file for entry : " + entry.getPath(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.telderia.geek.bdviewer.provider.Provider#clearFolderCache()
     */
    @Override
    public void clearFolderCache()
    {
        if (cache != null)
        {
            cache.clearCache();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getDbPath(java.lang.String, java.lang.String)
     */
    @Override
    public String getDbPath(String selectedServer, String path) {
        // selectedServer must not be null. With a '/' separator, "srv" and "a/b" give "srv/a/b",
        // and "srv/" with "a/b" gives the same string.
        return selectedServer + (selectedServer.endsWith(File.separator)? "" : File.separator) + path;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#getDbFileId(java.lang.String, java.lang.String)
     */
    @Override
    public String getDbFileId(String selectedServer, String path) {
        // Same rule as getDbPath, so the database path and the file id are equal for a given
        // server and path.
        return selectedServer + (selectedServer.endsWith(File.separator)? "" : File.separator) + path;
    }

    // ///////////////////////
    // Utility methods //
    // ///////////////////////

    /**
     * Gets the parent of the given path.<BR>
     * the result will be absolute (the first character is a '/'.<BR>
     * 
     * @param path
     *            the path.
     * @return the parent of the path.
     */
    private static String getParent(final String path) {
        int end;
        String result = DlnaEntry.SEPARATOR;
        if (path != null) {
            String localPath = path;
            // Gets file name
            if (localPath.length() > 0 && localPath.endsWith(DlnaEntry.SEPARATOR)) {
                localPath = localPath.substring(0, localPath.length() - 1);
            }
            end = localPath.lastIndexOf(DlnaEntry.SEPARATOR);
            if (end > 0) {
                result = localPath.substring(0, end + 1);
            }
        }
        return result;
    }

    /**
     * Checks that the given file is located inside the given folder.<BR>
     * 
     * @param folder
     *            the folder.
     * @param file
     *            the file.
     * @return the given file.
     * @throws IOException
     *             if the file is not located inside the folder.
     */
    private static File checkInsideFolder(final File folder, final File file) throws IOException {
        final String folderPath = folder.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // Canonical paths resolve ".." segments and symbolic links before the comparison.
        // Appending the separator stops a sibling such as ".../Dlna2" from matching the prefix
        // ".../Dlna". The folder itself is accepted.
        if (!filePath.equals(folderPath) && !filePath.startsWith(folderPath + File.separator)) {
            throw new IOException("Path is outside of the cache folder: " + file.getPath());
        }
        return file;
    }

    /**
     * Gets the file name of the given path.<BR>
     * 
     * @param path
     *            the path.
     * @return the file name of the path.
     */
    private static String getName(final String path) {
        int start;
        String result = DlnaEntry.SEPARATOR;
        if (path != null) {
            String localPath = path;
            // Gets file name
            if (localPath.length() > 0 && localPath.endsWith(DlnaEntry.SEPARATOR)) {
                localPath = localPath.substring(0, localPath.length() - 1);
            }
            start = localPath.lastIndexOf(DlnaEntry.SEPARATOR);
            // With a '/' separator, "/a/b/c/" gives "c" and "c" gives "c". A null path gives the
            // separator itself.
            if (start >= 0) {
                result = localPath.substring(start + 1);
            }
        }
        return result;
    }

    /**
     * Downloads the given file in the default cache root.<BR>
     * If file exists and the downloaded file is complete, nothing is done.
     * 
     * @param entry
     *            the entry to download.
     * @param dialog
     *            the progress dialog to use. May be null.
     * @param progress
     *            the progress bar to use. May be null.
     * @return the local file absolute path.
     */
    String downloadFile(final DlnaEntry entry, final ProgressDialog dialog,
            final LibraryProgressItem progress) {
        return downloadFile(entry, dialog, progress, true);
    }

    /**
     * Downloads the given file in the default cache root.<BR>
     * If file exists and the downloaded file is complete, nothing is done.
     * 
     * @param entry
     *            the entry to download.
     * @param dialog
     *            the progress dialog to use. May be null.
     * @param progress
     *            the progress bar to use. May be null.
     * @param showError
     *            the flag that indicates whether errors should be showed to
     *            user.
     * @return the local cached file absolute path.
     */
    String downloadFile(final DlnaEntry entry, final ProgressDialog dialog,
            final LibraryProgressItem progress, final boolean showError) {
        return downloadFile(cacheRoot, entry, dialog, progress, showError);
    }

    /**
     * Downloads the given file in the given cache root.<BR>
     * If file exists and the downloaded file is complete, nothing is done.
     * 
     * @param localCacheRoot
     *            the local cache root that should be used.
     * @param entry
     *            the entry to download.
     * @param dialog
     *            the progress dialog to use. May be null.
     * @param progress
     *            the progress bar to use. May be null.
     * @param showError
     *            the flag that indicates whether errors should be showed to
     *            user.
     * @return the local cached file absolute path.
     */
    String downloadFile(final String localCacheRoot, final DlnaEntry entry,
            final ProgressDialog dialog, final LibraryProgressItem progress,
            final boolean showError) {
        String result = null;
        // Gets error display bar
        View view = null;
        if (progress != null)
        {
            view = progress.getBar();
        }
        // Gets entry path
        final String entryPath = entry.getPath();
        // Creates download listener
        final DownloadListener downloadListener = new DownloadListener() {
            /*
             * (non-Javadoc)
             *
             * @see
             * org.telderia.geek.bdviewer.provider.DownloadListener
             * #updateProgress(int, int)
             */
            @Override
            public void updateProgress(final int current, final int total) {
                if (dialog != null) {
                    dialog.setMax(total);
                    dialog.setProgress(current);
                }
                if (progress != null)
                {
                    progress.updateProgress(current, total);
                }
            }
        };
        InputStream fileIs = null;
        OutputStream bufferOutputStream = null;
        File tmpPdfFile = null;
        try {
            // Gets the cache root folder
            final File rootProviderFolder = new File(localCacheRoot + File.separator
                    + DLNA_FOLDER);
            if (!rootProviderFolder.exists()) {
                rootProviderFolder.mkdirs();
            }
            // Gets the parent folder
            final String localParentPath = getParent(entryPath);
            // Both the parent folder and the final file are resolved canonically and rejected if
            // they fall outside the Dlna cache folder. The names come from the remote server.
            final File localParentFolder = checkInsideFolder(rootProviderFolder,
                    new File(rootProviderFolder, localParentPath));
            if (!localParentFolder.exists()) {
                localParentFolder.mkdirs();
            }
            String name = getName(entryPath);
            final String nameExtension = CoreHelper.getFileExtension(name);
            // Gets extension
            final String extension;
            // Gets file url
            final String fileUrl = entry.getUrl();
            // When the entry name has no extension, the extension of the file URL is appended, so
            // the local file still gets a typed name.
            if (nameExtension == null || nameExtension.length() == 0) {
                extension = CoreHelper.getFileExtension(fileUrl);
                name += "." + extension;
            }
            // Creates result
            final File resultFile = checkInsideFolder(rootProviderFolder,
                    new File(localParentFolder, name));
            tmpPdfFile = FileHelper.getTempFileForDownload(resultFile);
            entry.addDownloadListener(downloadListener);
            // Synchronize download
            final long estimatedSize = entry.getSize();
            // The lock on the entry makes downloads of the same entry run one at a time. A second
            // caller finds the finished file and skips the transfer.
            synchronized (entry) {
                // Checks that file is already downloaded
                if (!FileHelper.exists(resultFile) || resultFile.length() != estimatedSize) {
                    // Progress is reported in int units. The cast keeps only the low 32 bits of
                    // the reported size.
                    int estimatedSizeInt = (int) estimatedSize;
                    // Deletes tmp file
                    if (tmpPdfFile.exists()) {
                        tmpPdfFile.delete();
                    }
                    // Deletes existing result
                    if (FileHelper.exists(resultFile)) {
                        resultFile.delete();
                    }
                    entry.notifyDownloadProgress(0, estimatedSizeInt);
                    // Downloads the file
                    final HttpURLConnection urlConnection = (HttpURLConnection) new URL(
                            fileUrl).openConnection();
                    urlConnection.setReadTimeout(60000);
                    urlConnection.setConnectTimeout(60000);
                    // Set request method
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    // Sends request
                    urlConnection.connect();
                    fileIs = urlConnection.getInputStream();
                    // Bytes go to a temporary file first, so a partially transferred file never
                    // carries the final name.
                    bufferOutputStream = new FileOutputStream(tmpPdfFile);
                    // Writes result
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int length;
                    int total = 0;
                    while ((length = fileIs.read(buffer)) > 0) {
                        // add the data in the buffer to the output stream
                        total += length;
                        entry.notifyDownloadProgress(total, estimatedSizeInt);
                        bufferOutputStream.write(buffer, 0, length);
                    }
                    // close the output stream
                    bufferOutputStream.close();
                    // close the input stream
                    fileIs.close();
                    // Writes tmp to final file
                    tmpPdfFile.renameTo(resultFile);
                }
                result = resultFile.getAbsolutePath();
            }
        } catch (final Throwable e) {
            final String logErrorMessage = "Unable to download file: " + entryPath + " from Dlna.";
            LOG.error(logErrorMessage, e);
            if (showError) {
                final String toastMessage = logErrorMessage;
                CoreHelper.showErrorToast(view, toastMessage, e);
            }
        } finally {
            entry.removeDownloadListener(downloadListener);
            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
            if (bufferOutputStream != null) {
                try {
                    bufferOutputStream.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
            // The temporary file is removed under the entry lock, so the cleanup cannot race with
            // another download of the same entry.
            synchronized (entry) {
                if (tmpPdfFile != null && tmpPdfFile.exists()) {
                    tmpPdfFile.delete();
                }
            }
        }
        return result;
    }

    /**
     * Downloads the given file into a byte array.<BR>
     * 
     * @param entry
     *            the entry to download.
     * @param progress
     *            the progress bar to use. May be null.
     * @return the downloaded data, or null on error.
     */
    byte[] downloadData(final DlnaEntry entry, final LibraryProgressItem progress) {
        return downloadData(entry, progress, true);
    }

    /**
     * Downloads the given file into a byte array.<BR>
     * 
     * @param entry the entry to download.
     * @param progress the progress bar to use. May be null.
     * @param showMessage the flag that indicates whether messages should be showed to the
     * user.
     * @return the downloaded data, or null on error.
     */
    byte[] downloadData(final DlnaEntry entry, final LibraryProgressItem progress,
            final boolean showMessage) {
        InputStream fileIs = null;
        ByteArrayOutputStream bufferOutputStream = null;
        byte[] result = null;
        // Gets error display bar
        View view = null;
        if (progress != null)
        {
            view = progress.getBar();
        }
        // Gets entry path
        final String entryPath = entry.getPath();
        // Creates download listener
        final DownloadListener downloadListener = new DownloadListener() {
            /*
             * (non-Javadoc)
             *
             * @see
             * org.telderia.geek.bdviewer.provider.DownloadListener
             * #updateProgress(int, int)
             */
            @Override
            public void updateProgress(final int current, final int total) {
                if (progress != null)
                {
                    progress.updateProgress(current, total);
                }
            }
        };
        try {
            String name = getName(entryPath);
            final String nameExtension = CoreHelper.getFileExtension(name);
            // Gets extension
            final String fileUrl = entry.getUrl();
            String extension = null;
            if (nameExtension == null || nameExtension.length() == 0) {
                extension = CoreHelper.getFileExtension(fileUrl);
            }
            entry.addDownloadListener(downloadListener);
            // Synchronize download
            final long estimatedSize = entry.getSize();
            // The whole file is kept in memory. The buffer starts at 50000 bytes and grows as data
            // arrives, and nothing is written to the cache folder.
            synchronized (entry) {
                int estimatedSizeInt = (int) estimatedSize;
                entry.notifyDownloadProgress(0, estimatedSizeInt);
                // Downloads the file
                final HttpURLConnection urlConnection = (HttpURLConnection) new URL(fileUrl)
                        .openConnection();
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                // Set request method
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // Sends request
                urlConnection.connect();
                fileIs = urlConnection.getInputStream();
                bufferOutputStream = new ByteArrayOutputStream(50000);
                // Writes result
                // read this file into byte array
                final byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                int total = 0;
                while ((length = fileIs.read(buffer)) > 0) {
                    // add the data in the buffer to the output stream
                    total += length;
                    entry.notifyDownloadProgress(total, estimatedSizeInt);
                    bufferOutputStream.write(buffer, 0, length);
                }
                // The array is taken before the streams are closed. Any exception leaves result
                // null.
                result = bufferOutputStream.toByteArray();
                // close the output stream
                bufferOutputStream.close();
                // close the input stream
                fileIs.close();
            }
        } catch (final Throwable e) {
            final String logErrorMessage = "Unable to download file: " + entryPath + " from Dlna.";
            LOG.error(logErrorMessage, e);
            if (showMessage) {
                final String toastMessage = logErrorMessage;
                CoreHelper.showErrorToast(view, toastMessage, e);
            }
        } finally {
            entry.removeDownloadListener(downloadListener);
            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
            if (bufferOutputStream != null) {
                try {
                    bufferOutputStream.close();
                } catch (final Throwable e) {
                    LOG.error("Unable to close file.", e);
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.telderia.geek.bdviewer.provider.Provider#clean(android.content.Context)
     */
    @Override
    public void clean(Context context) {
        // Clears the server, the service and the activity so that the next preLoad registers and
        // binds again from scratch.
        if (server != null) {
            server = null;
        }
        service = null;
        if (serviceActivity != null)
        {
            if (receiverRegistered)
            {
                try
                {
                    serviceActivity.unregisterReceiver(receiver);
                    receiverRegistered = false;
                }
                catch (Exception e)
                {
                    LOG.error("Unable to unregister receiver", e);
                }
            }
            if (serviceConnection != null)
            {
                try
                {
                    serviceActivity.unbindService(serviceConnection);
                }
                catch (Exception e)
                {
                    LOG.error("Unable to unbind service", e);
                }
                // Reset even when unbinding fails, so a later preLoad is not blocked by a stale
                // connection.
                serviceConnection = null;
            }
            serviceActivity = null;
        }
    }

    /**
     * Provides access to singleton instance.
     *
     * @return The singleton instance.
     */
    public static DlnaProvider getInstance() {
        return INSTANCE;
    }

}
