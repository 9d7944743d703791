package org.telderia.geek.bdviewer.provider.property;

/**
 * Typed read access to a set of key/value properties (intent extras or shared preferences).
 */
public interface PropertyProvider {

	String getString(String key, String defaultValue);

	/** @return the value, or null when the key is absent. */
	String getString(String key);

	boolean getBoolean(String key, boolean defaultValue);

	float getFloat(String key, float defaultValue);

	long getLong(String key, long defaultValue);

	int getInt(String key, int defaultValue);
}
