/*
 * Receives the outcome of an MSAL authentication: the result on success, the exception on failure,
 * or a notice that the user cancelled.
 */
package org.telderia.geek.bdviewer.core.access.onedrive;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

public interface MSALAuthenticationCallback {

    void onSuccess(final AuthenticationResult authenticationResult);
    void onError(final MsalException exception);
    void onCancel();
}
