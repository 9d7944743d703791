package org.telderia.geek.bdviewer.cloud;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.microsoft.identity.client.AuthenticationActivity;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;

/**
 * Stand-in for MSAL's interactive sign-in (PublicClientApplication), behind
 * core/access/onedrive/AuthenticationManager, whose Microsoft account service can't be had here.
 * acquireToken opens MSAL's sign-in activity for a result, as MSAL does; the result handed back
 * through handleInteractiveRequestRedirect ends the sign-in: RESULT_OK gives the account that the
 * test signed in with (signIn), anything else a cancel.
 */
@Implements(value = PublicClientApplication.class, isInAndroidSdk = false)
public class MsalShadow {

	/** MSAL's request code for the interactive sign-in. */
	public static final int REQUEST_CODE = 1001;

	/** The access token the user gets by signing in, null when the sign-in is refused. */
	private static String token;

	private static AuthenticationCallback pending;

	/** What signing in gives: an access token valid for an hour. */
	public static void signIn(String accessToken) {
		token = accessToken;
	}

	@Resetter
	public static void reset() {
		token = null;
		pending = null;
	}

	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
		pending = callback;
		activity.startActivityForResult(new Intent(activity, AuthenticationActivity.class), REQUEST_CODE);
	}

	@Implementation
	protected void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
		AuthenticationCallback callback = pending;
		if (requestCode != REQUEST_CODE || callback == null) {
			return;
		}
		pending = null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			callback.onSuccess(result(token));
		} else {
			callback.onCancel();
		}
	}

	/** The result MSAL makes of a sign-in: its cache records (from MSAL's "common" library). */
	private static AuthenticationResult result(String accessToken) {
		try {
			ClassLoader loader = MsalShadow.class.getClassLoader();
			Object account = Class.forName("com.microsoft.identity.common.internal.dto.AccountRecord", true, loader)
					.getConstructor().newInstance();
			call(account, "setHomeAccountId", "uid.utid");
			call(account, "setRealm", "utid");
			call(account, "setUsername", "reader@example.com");
			call(account, "setEnvironment", "login.example");
			call(account, "setAuthorityType", "MSSTS");
			Object access = Class.forName("com.microsoft.identity.common.internal.dto.AccessTokenRecord", true, loader)
					.getConstructor().newInstance();
			call(access, "setSecret", accessToken);
			call(access, "setExpiresOn", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 3600));
			Object idToken = Class.forName("com.microsoft.identity.common.internal.dto.IdTokenRecord", true, loader)
					.getConstructor().newInstance();
			Class<?> recordClass = Class.forName("com.microsoft.identity.common.internal.cache.CacheRecord", true, loader);
			Object record = recordClass.getConstructor().newInstance();
			recordClass.getMethod("setAccount", account.getClass()).invoke(record, account);
			recordClass.getMethod("setAccessToken", access.getClass()).invoke(record, access);
			recordClass.getMethod("setIdToken", idToken.getClass()).invoke(record, idToken);
			Class<?> cacheRecord = Class.forName("com.microsoft.identity.common.internal.cache.ICacheRecord", true, loader);
			return (AuthenticationResult) AuthenticationResult.class.getConstructor(cacheRecord).newInstance(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void call(Object target, String setter, String value) throws ReflectiveOperationException {
		target.getClass().getMethod(setter, String.class).invoke(target, value);
	}
}
