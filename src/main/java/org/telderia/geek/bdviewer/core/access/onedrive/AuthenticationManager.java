package org.telderia.geek.bdviewer.core.access.onedrive;

import android.app.Activity;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

/**
 * OneDrive sign-in through MSAL, shared by the whole process. It asks for the ServiceConstants
 * scopes, keeps the result, and gives its access token to each Graph request. The MSAL client is
 * built on the first sign-in; it reads the application's client id from the manifest meta-data
 * com.microsoft.identity.client.ClientId.
 */
public final class AuthenticationManager implements IAuthenticationProvider {

    private static final Logger LOG = LoggerBuilder.getLogger(AuthenticationManager.class.getName());

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String BEARER = "Bearer ";

    /**
     * Longest wait for a silent token renewal, in seconds.
     */
    private static final long RENEW_TIMEOUT = 30;

    private static AuthenticationManager instance;

    private PublicClientApplication publicClient;

    private AuthenticationResult authenticationResult;

    private AuthenticationManager() {
        super();
    }

    public static synchronized AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    /**
     * The MSAL client, which the sign-in activity's result is handed to. Null until
     * callAcquireToken has run.
     */
    public synchronized PublicClientApplication getPublicClient() {
        return this.publicClient;
    }

    /**
     * Signs in interactively from activity. The callback is told the result, the error or the
     * cancel; a result is also kept for the Graph requests.
     */
    public void callAcquireToken(final Activity activity, final MSALAuthenticationCallback callback) {
        final PublicClientApplication client;
        synchronized (this) {
            if (this.publicClient == null) {
                this.publicClient = new PublicClientApplication(activity.getApplicationContext());
            }
            client = this.publicClient;
        }
        client.acquireToken(activity, ServiceConstants.SCOPES, new AuthenticationCallback() {

            @Override
            public void onSuccess(final AuthenticationResult result) {
                synchronized (AuthenticationManager.this) {
                    AuthenticationManager.this.authenticationResult = result;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(final MsalException exception) {
                LOG.error("OneDrive sign-in failed", exception);
                callback.onError(exception);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Adds the bearer token of the signed-in account to a Graph request; nothing before a
     * sign-in.
     */
    @Override
    public void authenticateRequest(final IHttpRequest request) {
        final String token = getAccessToken();
        if (token != null) {
            request.addHeader(AUTHORIZATION_HEADER, BEARER + token);
        }
    }

    /**
     * The access token, renewed silently once it has expired. Graph requests are made off the
     * main thread, where the renewal can be waited for.
     */
    private String getAccessToken() {
        AuthenticationResult result;
        final PublicClientApplication client;
        synchronized (this) {
            result = this.authenticationResult;
            client = this.publicClient;
        }
        if (result == null) {
            return null;
        }
        final Date expiresOn = result.getExpiresOn();
        if (expiresOn != null && expiresOn.before(new Date()) && client != null && result.getAccount() != null) {
            final CountDownLatch renewed = new CountDownLatch(1);
            client.acquireTokenSilentAsync(ServiceConstants.SCOPES, result.getAccount(), new AuthenticationCallback() {

                @Override
                public void onSuccess(final AuthenticationResult newResult) {
                    synchronized (AuthenticationManager.this) {
                        AuthenticationManager.this.authenticationResult = newResult;
                    }
                    renewed.countDown();
                }

                @Override
                public void onError(final MsalException exception) {
                    LOG.error("Unable to renew the OneDrive token", exception);
                    renewed.countDown();
                }

                @Override
                public void onCancel() {
                    renewed.countDown();
                }
            });
            try {
                renewed.await(RENEW_TIMEOUT, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                result = this.authenticationResult;
            }
        }
        return result.getAccessToken();
    }
}
