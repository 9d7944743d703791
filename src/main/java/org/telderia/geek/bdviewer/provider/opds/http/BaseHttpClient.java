/*
 * Builds Apache HttpClient instances for fetching remote OPDS data and sends GET requests through
 * them. Each call to getHttpClient or createHttpClient makes a fresh DefaultHttpClient with
 * 30-second timeouts, the http, opds and https schemes, an NTLM-Digest-Basic preference, and
 * credentials when a login is set. Credentials are read only when a client is built, so
 * setAuthorization must come before client creation to take effect. connect builds the request
 * with createRequest, which adds the Host and User-Agent headers, and executes it on the client it
 * is given.
 */
package org.telderia.geek.bdviewer.provider.opds.http;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;

/**
 * Le client HTTP de base, permet la récupération de données distante.
 *
 */
public class BaseHttpClient {
    /**
     * Le loger.
     */
    private static final Logger LOG = LoggerBuilder.getLogger(BaseHttpClient.class.getName());

    /**
     * Le login d'authentification si besoin.
     */
    private String login = null;

    /**
     * Le mot de passe d'authentification si besoin.
     */
    private String password = null;

    /**
     * The user agent identifier.
     */
    private final String userAgent;

    public BaseHttpClient(final String userAgent) {
        this.userAgent = userAgent;
    }

    protected AbstractHttpClient createHttpClient() {
        AbstractHttpClient httpClient = new DefaultHttpClient();

        //Timeout added to avoid infinite waits of the server
        final HttpParams httpParameters = httpClient.getParams();
        // 30000 ms serves as both the socket read timeout and the connection timeout, so a stalled
        // server makes the call fail instead of blocking forever.
        Integer timeoutConnection = 30000;
        httpParameters.setParameter("http.socket.timeout", timeoutConnection);
        httpParameters.setParameter("http.connection.timeout", timeoutConnection);

        //register the supported schemes
        SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // URIs with the opds scheme go over plain sockets on port 80, exactly like http.
        schemeRegistry.register(new Scheme("opds", PlainSocketFactory.getSocketFactory(), 80));
        // createDefaultSecureSocketFactory falls back to the library default factory when its own
        // cannot be built, so the https registration still gets a factory.
        schemeRegistry.register(new Scheme("https", createDefaultSecureSocketFactory(), 443));

        //preferred authentication schemes
        java.util.List<String> authSchemes = new java.util.ArrayList<String>();
        authSchemes.add(AuthPolicy.NTLM);
        authSchemes.add(AuthPolicy.DIGEST);
        authSchemes.add(AuthPolicy.BASIC);
        // When a server offers several challenges, NTLM is tried first, then Digest, then Basic.
        httpClient.getParams().setParameter("http.auth.target-scheme-pref", authSchemes);

        //Login and password if defined
        if (login != null) {
            // We set the credentials of the server
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.NTLM), new NTCredentials(login, password, "", ""));
            // Together with the NTLM entry above, the same login and password are registered for
            // NTLM, Basic and Digest for any host, port and realm. The NT credentials use an empty
            // workstation and domain. With no login, the client carries no credentials at all.
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.BASIC), new UsernamePasswordCredentials(login, password));
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthPolicy.DIGEST), new UsernamePasswordCredentials(login, password));
        }
        return httpClient;
    }

    /**
     * Returns a new client on every call and caches nothing. Settings changed afterwards only
     * affect clients created later.
     */
    public HttpClient getHttpClient() {
        return createHttpClient();
    }

    public void close() {

    }

    @Override
    protected void finalize() {
        close();
    }

    protected HttpGet createRequest(final URI uri, final Header... headers) {
        HttpGet request = new HttpGet(uri);
        request.setHeader("Host", uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
        request.setHeader("User-Agent", this.userAgent);
        if (LengthUtils.isNotEmpty(headers)) {
            for (Header header : headers) {
                // setHeader replaces any header of the same name, so caller headers override the
                // defaults. For example, a passed User-Agent wins over the constructor's value.
                request.setHeader(header);
            }
        }
        return request;
    }

    protected HttpResponse connect(final AbstractHttpClient httpClient,
            final AtomicReference<URI> url, final Header... headers)
            throws IOException, URISyntaxException, OPDSException {
        // The URI is read from the reference at call time, so whatever the reference holds at that
        // moment is requested.
        HttpGet request = createRequest(url.get(), headers);
        return httpClient.execute(request);
    }

    /**
     * SSL socket factory backed by its own TLS context using the platform trust managers.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * This context, not the one the superclass builds from the truststore argument, creates
         * every socket below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(final KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);

            // No key managers are given, so no client certificate is offered, and the default
            // SecureRandom is used.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(final Socket socket, final String host,
                final int port, final boolean autoClose) throws IOException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // On layered sockets, the superclass hostname verifier checks the server certificate
            // against the requested host and throws an IOException on a mismatch.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Renvoie un SSLSocketFactory.
     * @return a SSLSocketFactory
     */
    protected static SSLSocketFactory createDefaultSecureSocketFactory() {
        SSLSocketFactory sf = null;
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and null password gives an empty but initialized key
            // store for the superclass constructor. Trust itself comes from the platform trust
            // managers.
            trusted.load(null, null);
            sf = new MySSLSocketFactory(trusted);
        } catch (Exception e) {
            LOG.error("Unable to create SSLSocketFactory, will use default one", e);
            // Any failure, from a missing algorithm to a key store error, is logged and replaced
            // by the library's default factory.
            sf = SSLSocketFactory.getSocketFactory();
        }
        return sf;
    }

    /**
     * Définie le login et le mot de passe pour l'authentification.
     * @param _login Le login.
     * @param _password le mot de passe.
     */
    public void setAuthorization(final String _login, final String _password) {
        // The values are only stored here and apply to clients created after this call.
        this.login = _login;
        this.password = _password;
    }


}
