package org.telderia.geek.bdviewer.cloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * The device's accounts, as the Google sign-in stand-in sees them: on a device every context's
 * AccountManager reaches the one account service, where Robolectric gives each context an account
 * manager of its own; here AccountManager.get answers with the application's one.
 */
@Implements(AccountManager.class)
public class DeviceAccountsShadow extends ShadowAccountManager {

	@Implementation
	protected static AccountManager get(Context context) {
		return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
	}
}
