/*
 * Moves Ubooquity connection settings between the entry form and the app. initViewFromProperties
 * fills the URL, login and password fields from saved preferences. initPropertiesFromView reads
 * the same fields back into the result Intent, adds a scheme to the URL if none is given, and adds
 * the current cache path. Both methods are static and act only on the view, preferences and Intent
 * passed in.
 */
package org.telderia.geek.bdviewer.provider.ubooquity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URLDecoder;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * Ubooquity Dialog.
 */
public class UbooquityDialog extends ProviderEntryDialog {

	/** Logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(UbooquityDialog.class.getName());

	/**
	 * Constructor.
	 */
	public UbooquityDialog() {
		// Binds the dialog to the single shared provider instance, whose property keys the static
		// methods below use.
		super(UbooquityProvider.getInstance());
	}

	/**
	 * HTTP Prefix.
	 */
	private static final String HTTP = "http://";

	/**
	 * HTTPS Prefix.
	 */
	private static final String HTTPS = "https://";

	/**
	 * OPDS Prefix.
	 */
	private static final String OPDS = "opds://";

	/**
	 * Initialise la zone d'édition en fonction d'une connexion déjà existante.
	 *
	 * @param pPrefs les préférences
	 * @param pV la vue.
	 */
	public static final void initViewFromProperties(final SharedPreferences pPrefs, final View pV) {

		String value = pPrefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_PATH, null);
		// The saved URL is URL-decoded before display, so "%20" shows as a space; null skips
		// decoding, which cannot take a null string.
		UbooquityDialog.setTextValue(pV, R.id.opds_url, value!=null?URLDecoder.decode(value):value);

		value = pPrefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_LOGIN, null);
		// Login and password are set only when a non-empty value is saved; otherwise the field is
		// left as it is.
		if ((value!=null)&&(value.length()>0)) {
			UbooquityDialog.setTextValue(pV, R.id.opds_login, value);
		}
		value = pPrefs.getString(UbooquityProvider.UBOOQUITY_PROPERTY_PASSWORD, null);
		if ((value!=null)&&(value.length()>0)) {
			UbooquityDialog.setTextValue(pV, R.id.opds_password, value);
		}

	}

	/**
	 * Initialise les préférences application en fonction de la connexion demandée.
	 *
	 * @param pV la vue
	 * @param pPrefs les préférences
	 * @param pResult l'intent
	 */
	public static final void initPropertiesFromView(final View pV, final SharedPreferences pPrefs, final Intent pResult) {
		String path = UbooquityDialog.getTextValue(pV, R.id.opds_url);

		if ((path!=null)&&(!path.startsWith(UbooquityDialog.HTTP))&&(!path.startsWith(UbooquityDialog.OPDS))&&(!path.startsWith(UbooquityDialog.HTTPS))) {
			path=UbooquityDialog.HTTP+path;
		}

		// The cache root comes from the app's current cache path preference, not from the form.
		final String root = pPrefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		pResult.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_CACHE_ROOT, root);

		// The same URL goes under the generic START_PATH key and the provider's path key.
		pResult.putExtra("START_PATH", path);
		pResult.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_PATH, path);

		// Login and password are copied as read, even if empty; nothing checks them here.
		final String login = UbooquityDialog.getTextValue(pV, R.id.opds_login);
		pResult.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_LOGIN, login);

		final String password = UbooquityDialog.getTextValue(pV, R.id.opds_password);
		pResult.putExtra(UbooquityProvider.UBOOQUITY_PROPERTY_PASSWORD, password);

	}
}
