package org.telderia.geek.bdviewer.cloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

/**
 * Stand-in for Google Play Services' availability check, which Play Services itself answers on a
 * device (core/access/DriveHelper asks it). Here Play Services counts as available when the device
 * has its package, com.google.android.gms, installed, as a test does with the package manager.
 */
@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class PlayServicesShadow {

	public static final String PACKAGE = "com.google.android.gms";

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
