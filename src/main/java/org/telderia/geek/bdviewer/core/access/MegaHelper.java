/*
 * Creates one shared MEGA API object on the first init and hands it out afterwards; getMegaApi
 * returns null until init has run.
 */
package org.telderia.geek.bdviewer.core.access;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public class MegaHelper
{
	private static final String APP_KEY    = "YOUR_MEGA_APP_KEY";
	private static final String USER_AGENT = "Mozilla/5.0";

	private static final Logger LOG = LoggerBuilder.getLogger(MegaHelper.class.getName());
	
	private static MegaApiJava megaApi;

	public static void init(Activity activity)
	{
		if(megaApi == null)
		{
			Application application = activity.getApplication();
			final PackageManager pm = application.getPackageManager();
			final String pkgName = application.getPackageName();
			String dataDir = null;
			
			try
			{
				// The SDK gets the app's private data directory, with a trailing slash, as its
				// base path; if the package lookup fails, null is passed instead.
				PackageInfo info = pm.getPackageInfo(pkgName, 0);
				
				dataDir = info.applicationInfo.dataDir+"/";
			}
			catch(PackageManager.NameNotFoundException e)
			{
				LOG.error("Unable to find package name", e);
			}

			megaApi = new MegaApiAndroid (APP_KEY, USER_AGENT, dataDir);
		}
	}

	public static MegaApiJava getMegaApi()
	{
		return megaApi;
	}
	
	/**
	 * Availability depends only on the Android version: API level 24 (N) or higher.
	 */
	public static boolean isMegaAvailable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
}
