/*
 * Reads typed values from an Android Intent's extras through the PropertyProvider interface,
 * returning the caller's default when an extra is absent.
 */
package org.telderia.geek.bdviewer.provider.property;

import android.content.Intent;

public final class IntentPropertyWrapper implements PropertyProvider {
	private final Intent intent;

	public IntentPropertyWrapper(final Intent intent) {
		this.intent = intent;
	}

	/**
	 * Falls back only when the extra is missing or null, because the one-argument getString below
	 * has no default of its own.
	 */
	public String getString(final String key, final String defaultValue) {
		final String result = getString(key);
		return (result != null) ? result : defaultValue;
	}

	public String getString(final String key) {
		return intent.getStringExtra(key);
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		return intent.getBooleanExtra(key, defaultValue);
	}

	public float getFloat(final String key, final float defaultValue) {
		return intent.getFloatExtra(key, defaultValue);
	}

	public long getLong(final String key, final long defaultValue) {
		return intent.getLongExtra(key, defaultValue);
	}

	public int getInt(final String key, final int defaultValue) {
		return intent.getIntExtra(key, defaultValue);
	}
}
