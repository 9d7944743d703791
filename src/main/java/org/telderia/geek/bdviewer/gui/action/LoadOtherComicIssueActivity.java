/*
 * Finishes immediately with RESULT_OK and shows no screen of its own. onCreate reads three saved
 * preference strings and resolves the provider type, falling back to DEFAULT on any parse failure.
 * It passes the prefs and launching intent to that provider's saveProperties, then returns the
 * same intent carrying the three values as extras under their preference keys.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.CustomActivity;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

public final class LoadOtherComicIssueActivity extends CustomActivity{

	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = Preference.getPreference(this);
		final String resultPath = prefs.getString("RESULT_PATH", null);
		final String dialogProviderValue = prefs.getString("DIALOG_PROVIDER", null);
		final String compressedArchivePath = prefs.getString("COMPRESSED_ARCHIVE_PATH", null);
		Provider.Type type = null;
		try {
			type = Provider.Type.valueOf(dialogProviderValue);
		} catch(final Exception ex) {
			type = Provider.Type.DEFAULT;
		}
		final Provider provider = ProviderFactory.getProvider(type);
		final Intent intent = getIntent();
		provider.saveProperties(prefs, intent);
		intent.putExtra("RESULT_PATH", resultPath);
		intent.putExtra("DIALOG_PROVIDER", dialogProviderValue);
		intent.putExtra("COMPRESSED_ARCHIVE_PATH", compressedArchivePath);
		setResult(RESULT_OK, intent);
		finish();
	}
}
