/*
 * Builds a PropertyProvider over either an Intent's extras or SharedPreferences, so callers read
 * settings through one interface whatever their source.
 */
package org.telderia.geek.bdviewer.provider.property;

import android.content.Intent;
import android.content.SharedPreferences;

public final class PropertyProviderFactory {

	public static PropertyProvider getProvider(final Intent intent) {
		return new IntentPropertyWrapper(intent);
	}

	public static PropertyProvider getProvider(final SharedPreferences preference) {
		return new SharedPreferencesPropertyWrapper(preference);
	}

}
