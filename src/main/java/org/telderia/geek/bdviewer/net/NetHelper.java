/*
 * Rebuilds a prefix URL so that it keeps its scheme, user info, host and port but carries a new
 * path.
 */
package org.telderia.geek.bdviewer.net;

import java.net.URI;
import java.net.URISyntaxException;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class NetHelper {
	
	private static final Logger LOG = LoggerBuilder.getLogger(NetHelper.class.getName());

	public static String convertToValidFormatUrl(String prefixPath, String path) {
		String result = prefixPath;
		try {
			URI uri = new URI(result);
			String userInfo = uri.getUserInfo();
			String host = uri.getHost();
			String scheme = uri.getScheme();
			int port = uri.getPort();
			// This constructor quotes illegal path characters, so "a b" becomes "a%20b". The null
			// query and fragment drop any the prefix had.
			URI newUri = new URI(scheme, userInfo, host, port, path, null, null);
			result = newUri.toString();
		} catch (URISyntaxException e) {
			// On any URISyntaxException, the prefix comes back unchanged.
			LOG.error("Unable to format URL using prefix:"+prefixPath+" and path:"+path, e);
		}
		return result;
	}
	
}
