package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

/**
 * Common contract for local and remote document sources, obtained through ProviderFactory.
 */
public interface Provider {

	/**
	 * ProviderFactory iterates values() for preload, clean and cache clearing, so a new constant
	 * needs a matching case in ProviderFactory.getProvider or it is logged and skipped.
	 */
	enum Type {
		/**
		 * Adding constants changes values() order and ordinal numbers, which the factory loops
		 * follow.
		 */
		FILE, WEBDAV, SAMBA, SFTP, FTP, DRIVE, UPNP, OPDS, UBOOQUITY, DROPBOX, SKYDRIVE, MEGA;
		/**
		 * Used where no type has been chosen; it points at the local FILE source. Per the
		 * constants below, a download wait polls in 500-unit steps up to 5000, at most ten steps.
		 */
		public static final Type DEFAULT = FILE;

	}

	/**
	 * Unique id separator.
	 */
	String UNIQUE_SEPARATOR = "-C_V-";

	/**
	 * JPG_BUFFER_SIZE the buffer size used to write in JPG file.
	 */
	int JPG_BUFFER_SIZE = 50000;

	/**
	 * Delay that represent one step in waiting for end of file download.
	 */
	long PROVIDER_DOWNLOAD_WAIT_STEP = 500;

	/**
	 * Timeout to wait for file download synchronization.
	 */
	long PROVIDER_DOWNLOAD_WAIT_TIMEOUT = 5000;

	/**
	 * @return the Provider type.
	 */
	Type getType();

	/**
	 * @return the provider root path.
	 */
	String getRoot();

	/**
	 * @return true if the provider is local.
	 */
	boolean isLocal();

	/**
	 * @return true if the provider is hierarchical.
	 */
	boolean isHierarchical();

	/**
	 * @return false if the files must not be sorted in the browser (as it was
	 *         read).
	 */
	boolean shouldSortEntriesInBrowser();

	/**
	 * Initialisation method.
	 * 
	 * @param context
	 *            the context
	 * @param uri
	 *            the uri
	 * @param pref
	 *            The preference where to save properties
	 */
	void init(final Context context, final String uri,
			final SharedPreferences pref);

	/**
	 * Initialisation method.
	 * 
	 * @param context
	 *            the context
	 * @param propertyProvider
	 *            property of the provider
	 */
	void init(final Context context, final PropertyProvider propertyProvider);

	/**
	 * Pre load ressources.
	 * 
	 * @param context
	 *            the current Activity
	 */
	void preLoad(final Activity context);

	/**
	 * Clean all local cached data from such provider.
	 * 
	 * @param context
	 *            the current Context
	 */
	void clean(final Context context);

	/**
	 * Clear folder cache data.
	 */
	void clearFolderCache();

	/**
	 * @param entry
	 *            the downloaded entity file
	 */
	void cleanLocalData(final ProviderEntry entry);

	/**
	 * Get file.
	 * 
	 * @param pe
	 *            the file to download
	 * @return the downloaded entity file
	 */
	ProviderEntry getFile(final String parentFolder, final String pe,
			final View view);

	/**
	 * Get file.
	 * 
	 * @param pe
	 *            the file to download
	 * @return the downloaded entity file
	 */
	ProviderEntry getFile(final String pe, final View view);
	
	/**
	 * @param pe
	 *            the parent entry
	 * @return the files associated to a such entry.
	 */
	ProviderEntry[] getFiles(final String pe, final View view);

	/**
	 * @param pe
	 *            the parent entry
	 * @param pef
	 *            the entry filter to remove unwanted providerEntry.
	 * @return the files associated to a such entry.
	 */
	ProviderEntry[] getFiles(final String pe,
			final ProviderEntryFilter pef, final View view);

	/**
	 * Save properties from properties Activities.
	 * 
	 * @param prop
	 *            the properties
	 * @param intent
	 *            the intent to store the properties in.
	 */
	void saveProperties(final SharedPreferences prop, final Intent intent);

	/**
	 * Save properties from history information's.
	 * 
	 * @param prop
	 *            the properties
	 * @param historyInfo
	 *            the history information's
	 */
	void saveProperties(final SharedPreferences prop,
			final HistoryInfo historyInfo);

	/**
	 * Save properties for the given entry.
	 * 
	 * @param intent
	 *            the intent to store the properties in.
	 * @param pe
	 *            the ProviderEntry where to put the property.
	 * @param prop
	 *            the properties
	 */
	void saveProperties(final Intent intent, final ProviderEntry pe,
			final SharedPreferences prop);

	/**
	 * Get extra data from properties.
	 * 
	 * @param prop
	 *            relevant properties.
	 * @return the extra data needed by the provider.
	 */
	String getExtra(final SharedPreferences prop);

	/**
	 * @param extra
	 *            the extra information associated to provider (e.g. WebDAV
	 *            server)
	 * @param path
	 *            the database path
	 * @return the concrete DataBase path used in Provider.
	 */
	String getDbPath(final String extra, final String path);

	/**
	 * @param extra
	 *            the extra information associated to provider (e.g. WebDAV
	 *            server)
	 * @param path
	 *            the database path
	 * @return the concrete DataBase Id used in Provider.
	 */
	String getDbFileId(final String extra, final String path);
}
