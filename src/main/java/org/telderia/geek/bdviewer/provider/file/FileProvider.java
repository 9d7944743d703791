/*
 * Exposes the local file system as a hierarchical, local provider through one shared instance.
 * Lookup and listing build java.io.File objects from the given paths and pass them to the wrap
 * helpers. These turn existing files into FileEntry objects and drop missing ones, or return null
 * for them. Database ids and paths are joined path strings. The lifecycle, cache and property
 * hooks are empty, except that history saving records the fixed extra string.
 */
package org.telderia.geek.bdviewer.provider.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.history.HistoryInfo;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;

public final class FileProvider implements Provider {
	/**
	 * Property keys are namespaced by this class's fully qualified name, so the cache root key is
	 * that name followed by .cache.root.
	 */
	public static final String FILE_PROPERTY_PREFIX = FileProvider.class.getName();
	public static final String FILE_PROPERTY_CACHE_ROOT = FILE_PROPERTY_PREFIX + ".cache.root";
	private static final String ROOT = "/";
	public static final String SOURCE_ROOT = "/";
	public static final String SOURCE_CARTE_SD = "/sdcard";
	/**
	 * Created eagerly with the class; the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static final FileProvider INSTANCE = new FileProvider();

	private FileProvider() {
	}

	@Override
	public void clean(final Context context) {
	}

	@Override
	public void cleanLocalData(final ProviderEntry fileEntry) {
	}

	@Override
	public void clearFolderCache() {
	}

	/**
	 * Inserts a separator only when fullPath lacks a trailing one: /books + a.cbz and /books/ +
	 * a.cbz both give /books/a.cbz. getDbPath follows the same rule with the title.
	 */
	@Override
	public String getDbFileId(final String fullPath, final String entryName) {
		return fullPath + (fullPath.endsWith(File.separator) ? "" : File.separator) + entryName;
	}

	@Override
	public String getDbPath(final String fullPath, final String title) {
		return fullPath + (fullPath.endsWith(File.separator) ? "" : File.separator) + title;
	}

	/**
	 * Yields null, not an entry, when the file does not exist; a single File argument selects the
	 * non-varargs wrap overload.
	 */
	@Override
	public ProviderEntry getFile(final String path, final String name, final View view) {
		return wrap(new File(path, name));
	}

	@Override
	public ProviderEntry getFile(final String fileBrowserValue, final View view) {
		return wrap(new File(fileBrowserValue));
	}

	/**
	 * listFiles yields null for a non-directory or an I/O error, and wrap turns that into an empty
	 * array; the File[] result selects the varargs overload.
	 */
	@Override
	public ProviderEntry[] getFiles(final String path, final View view) {
		return wrap(new File(path).listFiles());
	}

	@Override
	public ProviderEntry[] getFiles(final String path, final ProviderEntryFilter filter, final View view) {
		return wrap(new File(path).listFiles(new FileFilterWrapper(filter)));
	}

	/**
	 * Returns the same constant whatever the preferences hold; the history saveProperties stores
	 * it as the record's extra.
	 */
	@Override
	public String getExtra(final SharedPreferences preferences) {
		return "???";
	}

	public static FileProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public String getRoot() {
		return ROOT;
	}

	@Override
	public Type getType() {
		return Type.FILE;
	}

	@Override
	public void init(final Context context, final PropertyProvider propertyProvider) {
	}

	@Override
	public void init(final Context context, final String password, final SharedPreferences previousPassword) {
	}

	@Override
	public boolean isHierarchical() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void preLoad(final Activity activity) {
	}

	@Override
	public void saveProperties(final Intent intent, final ProviderEntry entry, final SharedPreferences preferences) {
	}

	@Override
	public void saveProperties(final SharedPreferences preferences, final HistoryInfo historyInfo) {
		historyInfo.setExtra(getExtra(preferences));
	}

	@Override
	public void saveProperties(final SharedPreferences preferences, final Intent intent) {
	}

	/**
	 * Keeps only the files that still exist when wrapped, in listing order.
	 */
	private static ProviderEntry[] wrap(final File... files) {
		final int len = (files != null) ? files.length : 0;
		final List<ProviderEntry> br = new ArrayList<ProviderEntry>(len);
		for (int i = 0; i < len; i++) {
			final File f = files[i];
			if (f.exists()) {
				br.add(new FileEntry(f));
			}
		}
		return br.toArray(new ProviderEntry[0]);
	}

	private static ProviderEntry wrap(final File file) {
		return file.exists() ? new FileEntry(file) : null;
	}

	@Override
	public boolean shouldSortEntriesInBrowser() {
		return true;
	}
}
