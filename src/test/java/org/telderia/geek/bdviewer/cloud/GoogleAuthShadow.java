package org.telderia.geek.bdviewer.cloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Stand-in for the Google sign-in behind GoogleAccountCredential (GoogleAuthUtil, served by Play
 * Services on a device), which core/access/DriveHelper's Drive client gets its tokens from. The
 * token of an account for a scope is the one the device's account manager holds for it
 * (AccountManager.peekAuthToken, type "com.google"), as a test puts it there; clearing a token
 * invalidates it there.
 */
@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class GoogleAuthShadow {

	public static final String ACCOUNT_TYPE = "com.google";

	@Implementation
	protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		String token = accountName == null ? null
				: AccountManager.get(context).peekAuthToken(new Account(accountName, ACCOUNT_TYPE), scope);
		if (token == null) {
			throw new GoogleAuthException("BadAuthentication");
		}
		return token;
	}

	@Implementation
	protected static void clearToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
	}
}
