/*
 * Moves WebDAV connection settings between the entry form and the app. initViewFromProperties
 * joins the saved host and path into one address field and fills port, login, password and the
 * secure checkbox. initPropertiesFromView does the reverse: it splits the typed address into a
 * host and a path that ends in the separator. It then puts those, the port, credentials, secure
 * flag and current cache path into the result Intent. Both static methods act only on the view,
 * preferences and Intent given.
 */
package org.telderia.geek.bdviewer.provider.webdav;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * WebDav Dialog.
 */
public class WebDavDialog extends ProviderEntryDialog {

	/** Logger. */
	private static final Logger LOG = LoggerBuilder.getLogger(WebDavDialog.class.getName());

	/**
	 * Constructor.
	 */
	public WebDavDialog() {
		super(WebDavProvider.getInstance());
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
	 * Initialise la zone d'édition en fonction d'une connexion déjà existante.
	 *
	 * @param pPrefs les préférences
	 * @param pV la vue.
	 */
	public static final void initViewFromProperties(final SharedPreferences pPrefs, final View pV) {

		String hostName = pPrefs.getString(WebDavProvider.WEBDAV_PROPERTY_HOST, null);
		// Without a saved host the address field is not set, even if a path is saved.
		if ((hostName!=null)&&(hostName.length()>0)) {
			final String path = pPrefs.getString(WebDavProvider.WEBDAV_PROPERTY_PATH, null);
			if ((path != null)&&(path.length()>0)) {
				// Host and path are joined by exactly one separator: host "nas" with path "books/"
				// or "/books/" both give "nas/books/".
				if (path.startsWith(WebDavEntry.SEPARATOR)) {
					hostName = hostName + path;
				} else {
					hostName = hostName + WebDavEntry.SEPARATOR + path;
				}
			}
			WebDavDialog.setTextValue(pV, R.id.webdav_hostname, hostName);
		}

		String value = pPrefs.getString(WebDavProvider.WEBDAV_PROPERTY_PORT, null);
		if ((value!=null)&&(value.length()>0)) {
			WebDavDialog.setTextValue(pV, R.id.webdav_port, value);
		}

		value = pPrefs.getString(WebDavProvider.WEBDAV_PROPERTY_LOGIN, null);
		if ((value!=null)&&(value.length()>0)) {
			WebDavDialog.setTextValue(pV, R.id.webdav_login, value);
		}
		value = pPrefs.getString(WebDavProvider.WEBDAV_PROPERTY_PASSWORD, null);
		if ((value!=null)&&(value.length()>0)) {
			WebDavDialog.setTextValue(pV, R.id.webdav_password, value);
		}
		// The secure checkbox is unchecked when no flag has been saved.
		WebDavDialog.setBooleanValue(pV, R.id.webdav_secure, pPrefs.getBoolean(WebDavProvider.WEBDAV_PROPERTY_SECURE, false));
	}

	/**
	 * Initialise les préférences application en fonction de la connexion demandée.
	 *
	 * @param pV la vue
	 * @param pPrefs les préférences
	 * @param pResult l'intent
	 */
	public static final void initPropertiesFromView(final View pV, final SharedPreferences pPrefs, final Intent pResult) {

		String value = WebDavDialog.getTextValue(pV, R.id.webdav_hostname);
		if ((value!=null)&&(!value.startsWith(WebDavDialog.HTTP))&&(!value.startsWith(WebDavDialog.HTTPS))) {
			value=WebDavDialog.HTTP+value;
		}

		// If parsing fails, host and path are split at the first separator after the scheme.
		String path = WebDavEntry.SEPARATOR;
		try {
			final URI u = new URI(value);

			value = u.getHost();
			path = u.getPath();
		} catch (final URISyntaxException e) {
			LOG.error("Error while parsing URI : " + value, e);
			final String rest = value.substring(value.indexOf("://") + 3);
			final int slash = rest.indexOf(WebDavEntry.SEPARATOR);
			value = (slash < 0) ? rest : rest.substring(0, slash);
			path = (slash < 0) ? WebDavEntry.SEPARATOR : rest.substring(slash);
		}
		if((path != null)&&(!path.endsWith(WebDavEntry.SEPARATOR))) {
			path += WebDavEntry.SEPARATOR;
		}

		// Only the bare host is stored; the scheme is not kept, and the secure flag comes from the
		// checkbox read at the end.
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_HOST, value);

		value = WebDavDialog.getTextValue(pV, R.id.webdav_port);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_PORT, value);

		final String root = pPrefs.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_CACHE_ROOT, root);

		value = WebDavDialog.getTextValue(pV, R.id.webdav_login);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_LOGIN, value);

		value = WebDavDialog.getTextValue(pV, R.id.webdav_password);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_PASSWORD, value);

		// The path goes under both START_PATH and the provider's path key, as in the Ubooquity
		// dialog.
		pResult.putExtra("START_PATH", path);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_PATH, path);

		final boolean secure = WebDavDialog.getBooleanValue(pV, R.id.webdav_secure);
		pResult.putExtra(WebDavProvider.WEBDAV_PROPERTY_SECURE, secure);
	}
}
