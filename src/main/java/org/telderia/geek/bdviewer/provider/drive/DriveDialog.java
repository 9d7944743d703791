/*
 * Gates entry to the Drive browser on a chosen Google account and a working Drive connection. init
 * reads the account name saved in preferences. Without one, it launches the account chooser and
 * waits for onActivityResult, which saves the pick, passes it to the provider through the intent
 * and reruns init. With an account, a background task probes the Drive root through the provider,
 * and only a successful probe reaches the parent dialog's init. A recoverable authorization error
 * instead launches Google's consent screen, whose result also reruns init or cancels the dialog.
 */
package org.telderia.geek.bdviewer.provider.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.CoreHelper.TaskResult;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.property.IntentPropertyWrapper;

public class DriveDialog extends ProviderEntryDialog {

    private static final       Logger LOG                      = LoggerBuilder.getLogger(DriveDialog.class.getName());
    /**
     * Request codes for startActivityForResult, so onActivityResult can tell the chooser's answer
     * from the authorization screen's.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    public  static final int REQUEST_AUTHORIZATION  = 2;

    public DriveDialog() {
        super(DriveProvider.getInstance());
    }

    @Override
    protected void init(final Bundle savedInstanceState) {

        // Credential for the full Drive scope; it supplies the account chooser intent and records
        // the selected account.
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE));

        final SharedPreferences settings = Preference.getPreference(this);
        final String accountName = settings.getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null);

        // No stored account: the chooser's answer arrives in onActivityResult, so init stops here
        // and the parent init is not called.
        if (accountName == null) {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            return;
        }

        credential.setSelectedAccountName(accountName);

        new AsyncTaskWithProgressLoop<Void, Void, TaskResult<Boolean>>(this, false) {

            @Override
            protected TaskResult<Boolean> doInBackground(final Void... params) {
                // Reading the root serves as the access check; any failure leaves the result
                // FALSE, so the parent init does not run.
                try {
                    ((DriveProvider) getProvider()).getRootNotSafe();
                } catch (final UserRecoverableAuthIOException authEx) {
                    LOG.error("UserRecoverableAuthIOException while checking access to Drive.", authEx);
                    // Asks the user to grant access; a granted result reruns init and this probe.
                    startActivityForResult(authEx.getIntent(), REQUEST_AUTHORIZATION);
                    return new TaskResult<>(Boolean.FALSE);
                } catch (final Exception ex) {
                    return new TaskResult<>(Boolean.FALSE, ex);
                }

                return new TaskResult<>(Boolean.TRUE);
            }

            @Override
            public void onPostExecute(final TaskResult<Boolean> result) {
                super.onPostExecute(result);

                final Exception ex = result.getException();
                if (ex != null) {
                    LOG.error("Unable to access to Drive", ex);
                    CoreHelper.showErrorToast(getListView(), "Unable to access to Drive", ex);
                }

                // Only a TRUE result reaches the parent init, with the state given to this init,
                // which is null on reruns from onActivityResult.
                if (result.getResult()) {
                    DriveDialog.super.init(savedInstanceState);
                }
            }

        }.executeInUIThread();
    }

    @Override
    public boolean checkPermission() {
        try {
            ((DriveProvider) getProvider()).getRootNotSafe();
            return true;
        } catch (final UserRecoverableAuthIOException ex) {
            LOG.error("UserRecoverableAuthIOException while checking access to Drive.", ex);
            startActivityForResult(ex.getIntent(), REQUEST_AUTHORIZATION);
        } catch (final Exception ex) {
            // nothing to do
        }

        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Intent ourIntent = getIntent();
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // The chosen name is saved for later runs and set on this activity's intent, so
                // the provider is reinitialized with it.
                if (resultCode == RESULT_OK && data != null) {
                    final String accountName = persistAccountName(data);
                    ourIntent.putExtra(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, accountName);

                    ((DriveProvider) getProvider()).init(this, new IntentPropertyWrapper(ourIntent));
                }

                // A successful pick reruns init, which now finds the saved name; cancelling the
                // chooser cancels the whole dialog.
                if (resultCode == RESULT_OK) {
                    init(null);
                } else {
                    setResult(Activity.RESULT_CANCELED, ourIntent);
                    finish();
                }

                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    init(null);
                } else {
                    setResult(Activity.RESULT_CANCELED, ourIntent);
                    finish();
                }
                break;
        }
    }

    private String persistAccountName(final Intent data) {
        // Only a non-null name is saved. apply updates the in-memory preferences at once, so the
        // init that follows can read the name, and writes to disk in the background. Returns the
        // name, possibly null.
        final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            final SharedPreferences.Editor editor = Preference.getPreference(this).edit();
            editor.putString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, accountName);

            editor.apply();
        }
        return accountName;
    }
}
