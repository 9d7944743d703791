package org.telderia.geek.bdviewer.cloud;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import server.DriveApiServer;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.core.access.DriveHelper;

/**
 * A device with Google Play Services, the contacts permission that the app asks for Drive, and a
 * Google account signed in with a Drive token; Drive itself is the stand-in of its API, on a
 * folder of the test.
 */
public abstract class DriveCloudTest extends CloudTest {

	protected static final String ACCOUNT = "reader@example.com";

	protected static final String TOKEN = "drive-access-token";

	protected DriveApiServer server;

	protected File cloud;

	@Before
	public void googleDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = PlayServicesShadow.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(playServices);
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		signInAccount(TOKEN);

		this.cloud = this.folder.newFolder("drive");
		this.server = DriveApiServer.start(this.cloud, TOKEN);
		System.setProperty(DriveHelper.ROOT_URL_PROPERTY, this.server.getRootUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty(DriveHelper.ROOT_URL_PROPERTY);
		this.server.stop();
	}

	/** The device's Google account, holding this token for Drive. */
	protected static void signInAccount(String token) {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(ACCOUNT, GoogleAuthShadow.ACCOUNT_TYPE);
		shadowOf(accounts).addAccount(account);
		// the scope as the app's credential asks for it
		String scope = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
				Collections.singleton(DriveScopes.DRIVE)).getScope();
		accounts.setAuthToken(account, scope, token);
	}

	/** The user picks the device's account in the account chooser that the screen opened. */
	protected static void pickAccount(Activity screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME,
				ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleAuthShadow.ACCOUNT_TYPE));
		AppStart.idle();
	}
}
