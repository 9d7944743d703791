/*
 * Provides one shared Dropbox client for the process. It is created from an access token that is
 * stored in shared preferences, picked up from a finished Dropbox sign-in, or obtained by starting
 * that sign-in. The client is built once, with long timeouts, automatic retries and an optional
 * HTTP proxy named by a system property. Later calls reuse it whatever token they pass.
 */
package org.telderia.geek.bdviewer.core.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public class DropboxHelper
{
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final String APP_KEY    = "YOUR_DROPBOX_APP_KEY";

	/**
	 * System property naming the proxy (host:port) through which the Dropbox API is reached;
	 * unset, the real service is reached directly.
	 */
	public static final String PROXY_PROPERTY = "dropbox.proxy";

	private static final Logger LOG = LoggerBuilder.getLogger(DropboxHelper.class.getName());
	
	private static DbxClientV2  sDbxClient;
	
	/**
	 * A saved token wins. Otherwise a token left by a completed AuthActivity sign-in is saved and
	 * used. With neither, the sign-in screen is launched and the current client is returned, which
	 * is null if none was built yet; in that case the context must be an Activity.
	 */
	public static DbxClientV2 getSession(final Context context)
	{		
		SharedPreferences sharedPreference =  Preference.getPreference(context);
		
		final String value = sharedPreference.getString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, null);
		
		if(value != null)
		{
			init(value);
		}
		else
		{			
			String token = Auth.getOAuth2Token();
			
			if(token != null)
			{
				SharedPreferences.Editor editor = sharedPreference.edit();
				editor.putString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, token);
				
				editor.apply();
				
				init(token);
			}
			else
			{			
    			Intent intent = AuthActivity.makeIntent(context, APP_KEY, null, null, null, "www.dropbox.com", "1");
    		    ((Activity)context).startActivityForResult(intent, 6);
			}
		}
		
	    return sDbxClient;
	}

	/**
	 * The text before the last colon becomes the host and the text after it the port; a value
	 * without a colon, or with a non-numeric port, throws.
	 */
	private static Proxy getProxy()
	{
		final String proxy = System.getProperty(PROXY_PROPERTY);
		if (proxy == null)
		{
			return Proxy.NO_PROXY;
		}
		final int colon = proxy.lastIndexOf(':');
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1))));
	}

	/**
	 * Only the first call builds the client; later calls keep it even if they pass a different
	 * token. Each build uses a random UUID as its client identifier.
	 */
	public static void init(final String accessToken)
    {
		if(sDbxClient == null)
		{	
		    StandardHttpRequestor.Config config = StandardHttpRequestor.Config
		                                    .builder()
		                                    .withConnectTimeout(2, TimeUnit.MINUTES)
		                                    .withReadTimeout(10, TimeUnit.MINUTES)
		                                    .withProxy(getProxy())
		                                    .build();
		    
		    StandardHttpRequestor requestor = new StandardHttpRequestor(config);
		    
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(UUID.randomUUID().toString())
	                                                .withAutoRetryEnabled(10)
	                                                .withHttpRequestor(requestor)
	                                                .build();
			
			LOG.info("Created DropBox request config with 10 retries and Connection timeout = 2 min and Read timeout = 10 min");
			
			sDbxClient = new DbxClientV2(requestConfig, accessToken);
		}
    }	
}
