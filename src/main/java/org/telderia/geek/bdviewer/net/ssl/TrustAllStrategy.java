/*
 * Answers false for every certificate chain, which under the HTTP client's trust strategy contract
 * leaves verification to the regular trust manager.
 */
package org.telderia.geek.bdviewer.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public final class TrustAllStrategy implements TrustStrategy {

	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		return false;
	}

}
