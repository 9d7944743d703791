/*
 * Moves FTP connection settings between the dialog's text fields and stored state.
 * initPropertiesFromView splits the host field, which may carry a folder path, into host and path,
 * then ends the path with a separator. It puts these into the launching Intent with port, login,
 * password and the current cache root. initViewFromProperties rejoins the saved host and path into
 * the host field and fills only non-empty values, so host srv with path /comics/ shows as
 * srv/comics/ and parses back to the same pair.
 */
package org.telderia.geek.bdviewer.provider.ftp;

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

public class FtpDialog extends ProviderEntryDialog {
	private static final Logger LOG = LoggerBuilder.getLogger(FtpDialog.class.getName());

	public FtpDialog() {
		super(FtpProvider.getInstance());
	}

	private static final String FTP = "ftp://";

	public static final void initPropertiesFromView(final View dialogView, final SharedPreferences previousPassword, final Intent activityLaunchSource) {
		String host = getTextValue(dialogView, R.id.ftp_hostname);
		if ((host != null) && !host.startsWith(FTP)) {
			host = FTP + host;
		}
		String path = FtpEntry.SEPARATOR;
		try {
			final URI uri = new URI(host);
			host = uri.getHost();
			path = uri.getPath();
		} catch (final URISyntaxException e) {
			LOG.error("Error while parsing URI : " + host, e);
			final String rest = host.substring(FTP.length());
			final int slash = rest.indexOf(FtpEntry.SEPARATOR);
			host = (slash < 0) ? rest : rest.substring(0, slash);
			path = (slash < 0) ? FtpEntry.SEPARATOR : rest.substring(slash);
		}
		// Drops one character from a leading double separator, so //comics becomes /comics.
		if ((path != null) && path.startsWith(FtpEntry.SEPARATOR + FtpEntry.SEPARATOR)) {
			path = path.substring(1);
		}
		if ((path != null) && !path.endsWith(FtpEntry.SEPARATOR)) {
			path += FtpEntry.SEPARATOR;
		}
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_HOST, host);
		final String port = getTextValue(dialogView, R.id.ftp_port);
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_PORT, port);
		// The cache root comes from the preferences passed in, not from the dialog fields.
		final String cacheRoot = previousPassword.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_CACHE_ROOT, cacheRoot);
		final String login = getTextValue(dialogView, R.id.ftp_login);
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_LOGIN, login);
		final String password = getTextValue(dialogView, R.id.ftp_password);
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_PASSWORD, password);
		// The same normalised path is stored under both START_PATH and the provider's path key.
		activityLaunchSource.putExtra("START_PATH", path);
		activityLaunchSource.putExtra(FtpProvider.FTP_PROPERTY_PATH, path);
	}

	public static final void initViewFromProperties(final SharedPreferences settings, final View dialogView) {
		String hostName = settings.getString(FtpProvider.FTP_PROPERTY_HOST, null);
		if ((hostName != null) && (hostName.length() > 0)) {
			final String dialogDefaultRootSubfolderPath = settings.getString(FtpProvider.FTP_PROPERTY_PATH, null);
			if ((dialogDefaultRootSubfolderPath != null) && (dialogDefaultRootSubfolderPath.length() > 0)) {
				// A separator is inserted only when the saved path lacks a leading one, so comics/
				// and /comics/ both yield srv/comics/.
				if (dialogDefaultRootSubfolderPath.startsWith(FtpEntry.SEPARATOR)) {
					hostName += dialogDefaultRootSubfolderPath;
				} else {
					hostName += FtpEntry.SEPARATOR + dialogDefaultRootSubfolderPath;
				}
			}
			setTextValue(dialogView, R.id.ftp_hostname, hostName);
		}
		// Missing or empty values leave the field's current text as it is.
		final String port = settings.getString(FtpProvider.FTP_PROPERTY_PORT, null);
		if ((port != null) && (port.length() > 0)) {
			setTextValue(dialogView, R.id.ftp_port, port);
		}
		final String login = settings.getString(FtpProvider.FTP_PROPERTY_LOGIN, null);
		if ((login != null) && (login.length() > 0)) {
			setTextValue(dialogView, R.id.ftp_login, login);
		}
		final String password = settings.getString(FtpProvider.FTP_PROPERTY_PASSWORD, null);
		if ((password != null) && (password.length() > 0)) {
			setTextValue(dialogView, R.id.ftp_password, password);
		}
	}
}
