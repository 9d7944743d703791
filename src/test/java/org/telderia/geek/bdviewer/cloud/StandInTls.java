package org.telderia.geek.bdviewer.cloud;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import server.DropboxApiServer;

/**
 * The TLS identity of the HTTPS stand-in (Dropbox's API): a key and a self-signed certificate for
 * the API's host names, made once by the JDK's keytool. The Dropbox SDK trusts only the roots listed in its
 * resource com/dropbox/core/trusted-certs.raw; the test class path, which comes before the SDK's
 * jar, gets a copy of that resource that lists this certificate, as a test device would have the
 * stand-in's certificate installed.
 */
public final class StandInTls {

	private static final char[] PASSWORD = "stand-in".toCharArray();

	private static final String TRUST_RESOURCE = "com/dropbox/core/trusted-certs.raw";

	private static SSLContext context;

	private StandInTls() {
	}

	/** The server's TLS context; the first call makes the key and installs its certificate. */
	public static synchronized SSLContext serverContext() throws Exception {
		if (context == null) {
			File folder = Files.createTempDirectory("stand-in-tls").toFile();
			File keyStore = new File(folder, "server.p12");
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity",
					"2", "-alias", "server", "-dname", "CN=" + DropboxApiServer.HOSTS.get(0), "-ext",
					"san=dns:" + String.join(",dns:", DropboxApiServer.HOSTS), "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.redirectErrorStream(true).start();
			process.getInputStream().readAllBytes();
			if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
				throw new IOException("keytool failed");
			}
			trust(keyStore);
			context = DropboxApiServer.tls(keyStore, PASSWORD);
		}
		return context;
	}

	/** Writes the Dropbox SDK's list of trusted roots: each DER certificate after its length, then 0. */
	private static void trust(File keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, PASSWORD);
		}
		Certificate certificate = store.getCertificate("server");
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(list);
		byte[] der = certificate.getEncoded();
		out.writeShort(der.length);
		out.write(der);
		out.writeShort(0);
		File resource = new File(testClassPath(), TRUST_RESOURCE);
		resource.getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(resource)) {
			file.write(list.toByteArray());
		}
	}

	/** The test class path folder (the one holding robolectric.properties). */
	private static File testClassPath() throws URISyntaxException {
		URL properties = StandInTls.class.getClassLoader().getResource("robolectric.properties");
		return new File(properties.toURI()).getParentFile();
	}
}
