/*
 * Builds a Drive API client that gives every request long connect and read timeouts. It also
 * offers helpers to check Play services, stream a file's content and ask for the accounts
 * permission. getDriveService wraps the account credential in an initializer that runs the
 * credential's own setup first and then sets the timeouts. A system property can point the root
 * URL elsewhere.
 */
package org.telderia.geek.bdviewer.core.access;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class DriveHelper
{
	/**
	 * The read timeout of 600000 ms is ten minutes; the connect timeout below is two minutes.
	 */
	private static final int READ_TIMEOUT_IN_MS    = 600000;
    private static final int CONNECT_TIMEOUT_IN_MS = 120000;
    
	private static final Logger LOG = LoggerBuilder.getLogger(DriveHelper.class.getName());

	/**
	 * System property naming the root URL of the Drive API; unset, the real service.
	 */
	public static final String ROOT_URL_PROPERTY = "drive.root";

	public static Drive getDriveService(GoogleAccountCredential credential)
	{
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), new TimeoutSafeHttpRequestInitializer(credential))
				.setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL)).build();
	}

	public static boolean isGoogleDriveServiceAvailable(final Activity activity)
	{
		return GooglePlayServicesUtil
		        .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Returns the open response body, which the caller must close, or null when the file has no
	 * download URL. The request sets the same timeouts that the initializer already applies.
	 */
	public static InputStream downloadFile(Drive service, File file)
			throws IOException
	{
		String downloadUrl = file.getDownloadUrl();
		if (downloadUrl != null && downloadUrl.length() > 0)
		{
			HttpResponse resp = service.getRequestFactory()
				    .buildGetRequest(new GenericUrl(downloadUrl)).setConnectTimeout(CONNECT_TIMEOUT_IN_MS)
				    .setReadTimeout(READ_TIMEOUT_IN_MS)
				    .execute();
			
			return resp.getContent();
		}
		else
		{
			// The file doesn't have any content stored on Drive.
			return null;
		}
	}
	
	/**
	 * Returns true at once when GET_ACCOUNTS is already granted. Otherwise it starts the system
	 * permission request and returns false, and the answer reaches the activity's permission
	 * callback later under the given requestCode.
	 */
	public static boolean checkPermissionForAction(final Activity activity, final int requestCode)
	{
		boolean result = true;
		
		if((ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
   				!= PackageManager.PERMISSION_GRANTED))
		{
			result = false;
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.GET_ACCOUNTS }, requestCode);
		}
		
		return result;
	}
	
	private static class TimeoutSafeHttpRequestInitializer implements HttpRequestInitializer
	{
		private final HttpRequestInitializer base;

		public TimeoutSafeHttpRequestInitializer(HttpRequestInitializer base)
		{
			this.base = base;
		}

		@Override
		public void initialize(HttpRequest request) throws IOException
		{
			// The base initialization runs first, so these timeouts override any that the
			// credential sets.
			base.initialize(request);
			// Extend the default timeouts for long-running requests.
			request.setConnectTimeout(CONNECT_TIMEOUT_IN_MS);
			request.setReadTimeout(READ_TIMEOUT_IN_MS);
		}
	}	
}
