/*
 * Reads SharedPreferences values through the PropertyProvider interface, handing each typed read
 * to the matching SharedPreferences getter together with the caller's default.
 */
package org.telderia.geek.bdviewer.provider.property;

import android.content.SharedPreferences;

public final class SharedPreferencesPropertyWrapper implements PropertyProvider {
	private final SharedPreferences preference;

	public SharedPreferencesPropertyWrapper(final SharedPreferences preference) {
		this.preference = preference;
	}

	public String getString(final String key, final String defaultValue) {
		return preference.getString(key, defaultValue);
	}

	/**
	 * Null is the default here, so a missing key yields null, as the one-argument form of the
	 * Intent-backed wrapper does.
	 */
	public String getString(final String key) {
		return preference.getString(key, null);
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		return preference.getBoolean(key, defaultValue);
	}

	public float getFloat(final String key, final float defaultValue) {
		return preference.getFloat(key, defaultValue);
	}

	public long getLong(final String key, final long defaultValue) {
		return preference.getLong(key, defaultValue);
	}

	public int getInt(final String key, final int defaultValue) {
		return preference.getInt(key, defaultValue);
	}

}
