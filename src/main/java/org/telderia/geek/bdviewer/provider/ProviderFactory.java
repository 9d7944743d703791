/*
 * Maps each Provider.Type to the singleton returned by that provider's getInstance. It also runs
 * cache clearing, preloading and cleaning across all enum values. The bulk methods call
 * getProvider for each value of Provider.Type.values() and skip null results. preLoad and clean
 * catch each provider's exception separately and log it with the type. clearFolderCache does not
 * catch exceptions.
 */
package org.telderia.geek.bdviewer.provider;

import android.app.Activity;
import android.content.Context;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.dlna.DlnaProvider;
import org.telderia.geek.bdviewer.provider.drive.DriveProvider;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxProvider;
import org.telderia.geek.bdviewer.provider.file.FileProvider;
import org.telderia.geek.bdviewer.provider.ftp.FtpProvider;
import org.telderia.geek.bdviewer.provider.mega.MegaProvider;
import org.telderia.geek.bdviewer.provider.opds.OPDSProvider;
import org.telderia.geek.bdviewer.provider.samba.SambaProvider;
import org.telderia.geek.bdviewer.provider.sftp.SFtpProvider;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveProvider;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavProvider;

public final class ProviderFactory {

	private static final Logger LOG = LoggerBuilder
			.getLogger(ProviderFactory.class.getName());

	/**
	 * @param type
	 *            the Provider type we want to obtain
	 * @return the provider based on it's type.
	 */
	public static Provider getProvider(final Provider.Type type) {
		Provider returnValue = null;
		// Switching on a null type throws NullPointerException before any case is reached.
		switch (type) {
		case FILE:
			returnValue = FileProvider.getInstance();
			break;
		case WEBDAV:
			returnValue = WebDavProvider.getInstance();
			break;
		case SAMBA:
			returnValue = SambaProvider.getInstance();
			break;
		case SFTP:
			returnValue = SFtpProvider.getInstance();
			break;
		case FTP:
			returnValue = FtpProvider.getInstance();
			break;
		case DRIVE:
			returnValue = DriveProvider.getInstance();
			break;
		case UPNP:
			returnValue = DlnaProvider.getInstance();
			break;
		case OPDS:
			returnValue = OPDSProvider.getInstance();
			break;
		case UBOOQUITY:
			returnValue = UbooquityProvider.getInstance();
			break;
		case DROPBOX:
			returnValue = DropboxProvider.getInstance();
			break;
		case SKYDRIVE:
			returnValue = SkydriveProvider.getInstance();
			break;
		case MEGA:
			returnValue = MegaProvider.getInstance();
			break;
		// Reached only by a Type without a case; it logs and returns null, which the loops below
		// skip.
		default:
			LOG.error("Unable to find Provider for type : " + type);
			break;
		}
		return returnValue;
	}

	/**
	 * Clear the cached data of all providers.
	 */
	public static void clearFolderCache() {
		// Iterates every declared Type, so a new constant is covered here once getProvider has a
		// case for it.
		Provider.Type[] types = Provider.Type.values();
		for (Provider.Type type : types) {
			Provider provider = ProviderFactory.getProvider(type);
			if (null != provider) {
				// There is no try here, unlike preLoad and clean, so an exception from one
				// provider ends the loop.
				provider.clearFolderCache();
			}
		}
	}

	/**
	 * Preload all needed data needed by providers.
	 * 
	 * @param activity
	 *            the current activity
	 */
	public static void preLoad(final Activity activity) {
		Provider.Type[] types = Provider.Type.values();
		for (Provider.Type type : types) {
			Provider provider = ProviderFactory.getProvider(type);
			if (null != provider) {

				// Wrapped per provider, so one failure is logged with its type and later providers
				// still preload.
				try {
					provider.preLoad(activity);
				} catch (Exception e) {
					LOG.error("Error while preloading provider: " + type, e);
				}

			}
		}
	}

	/**
	 * Clean all temporary files.
	 * 
	 * @param context
	 *            the current Context
	 */
	public static void clean(final Context context) {
		Provider.Type[] types = Provider.Type.values();
		for (Provider.Type type : types) {
			Provider provider = ProviderFactory.getProvider(type);
			if (null != provider) {
				// Same per-provider isolation as preLoad: a failing clean is logged and the loop
				// continues.
				try {
					provider.clean(context);
				} catch (Exception e) {
					LOG.error("Error while cleaning provider: " + type, e);
				}
			}
		}
	}
}
