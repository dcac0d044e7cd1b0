package com.renralia.securedata.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the certificates at a path the ones that HTTPS connections of this JVM trust.
 */
public class TruststoreInitializer
{
	/**
	 * Load the certificates at path, one file or a folder of PEM or DER files, and make an SSL
	 * context that trusts them the default for HTTPS connections.
	 * @param path The certificate file or folder.
	 * @throws GeneralSecurityException if a certificate cannot be read or the context made.
	 * @throws IOException if a file cannot be read.
	 */
	public static void initTrustStoreFromPath(String path) throws GeneralSecurityException, IOException
	{
		File location = new File(path);
		File[] files = location.isDirectory() ? location.listFiles() : new File[] { location };
		if (files == null) {
			throw new IOException("Cannot read the trust store path: " + path);
		}

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (File file : files) {
			if (file.isFile()) {
				InputStream in = new FileInputStream(file);
				try {
					int n = 0;
					for (Certificate certificate : factory.generateCertificates(in)) {
						trustStore.setCertificateEntry(file.getName() + "-" + n++, certificate);
					}
				} finally {
					in.close();
				}
			}
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
