package org.telderia.geek.bdviewer.provider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.telderia.geek.bdviewer.core.history.HistoryInfo;

/**
 * The settings of a server that a provider keeps under its own key prefix: host, port, login,
 * password, cache root and the folder shown, in the preferences, in the intents of its dialogs
 * and, encoded in that order, in the extra of the history.
 */
public final class ServerProperties {

	public final String host;

	public final String port;

	public final String login;

	public final String password;

	public final String cacheRoot;

	public final String path;

	/** The keys in the order of the extra's fields. */
	private final String[] keys;

	/**
	 * @param prefix the provider's class name, so that the keys stay distinct from other
	 *            providers' keys in the same preferences.
	 */
	public ServerProperties(final String prefix) {
		host = prefix + ".host";
		port = prefix + ".port";
		login = prefix + ".login";
		password = prefix + ".password";
		cacheRoot = prefix + ".cache.root";
		path = prefix + ".path";
		keys = new String[] { host, port, login, password, cacheRoot, path };
	}

	/**
	 * The values of an extra that holds encoded fields: host, port, login, password, cache root
	 * and an optional sixth start path, in the order getExtra writes them. They are stored in the
	 * preferences, when given, so that getExtra and saveProperties rebuild the same extra later.
	 * @return the six values (the path null when the extra has none), or null for no extra or any
	 *         other field count.
	 */
	public String[] read(final String extra, final SharedPreferences preferences) {
		if (extra == null) {
			return null;
		}
		final String[] parts = extra.split(HistoryInfo.EXTRA_SEPARATOR);
		if ((parts.length != 5) && (parts.length != 6)) {
			return null;
		}
		final String[] values = new String[keys.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = HistoryInfo.decodeExtra(parts[i]);
		}
		if (preferences != null) {
			final Editor editor = preferences.edit();
			for (int i = 0; i < keys.length; i++) {
				editor.putString(keys[i], values[i]);
			}
			editor.apply();
		}
		return values;
	}

	/** The stored settings as an extra, its fields in the order read takes them. */
	public String getExtra(final SharedPreferences preferences) {
		final StringBuilder extra = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				extra.append(HistoryInfo.EXTRA_SEPARATOR);
			}
			extra.append(HistoryInfo.encodeExtra(preferences.getString(keys[i], null)));
		}
		return extra.toString();
	}

	/** Puts the stored settings into the intent. */
	public void save(final SharedPreferences preferences, final Intent intent) {
		for (final String key : keys) {
			intent.putExtra(key, preferences.getString(key, null));
		}
	}

	/**
	 * Stores the settings of the intent. The stored path, shown again in the connection form, is
	 * the folder of the chosen entry, or the path of the intent when there is no entry (a library
	 * folder).
	 */
	public void save(final Intent intent, final ProviderEntry entry, final SharedPreferences preferences) {
		final Editor editor = preferences.edit();
		for (final String key : keys) {
			editor.putString(key, intent.getStringExtra(key));
		}
		if (entry != null) {
			editor.putString(path, entry.getParent());
		}
		editor.apply();
	}
}
