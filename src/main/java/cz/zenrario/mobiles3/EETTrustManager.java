/*
 * Builds an X509 trust manager that accepts server chains trusted either by the platform's default
 * trust store or by the CA certificates found in the key-entry chains of a given keystore. The
 * constructor copies those CA certificates into an in-memory keystore and wraps them in a second
 * trust manager. Server checks try that local manager first and fall back to the default one.
 * Client checks use only the default manager, and the accepted issuers combine both managers.
 */
package cz.zenrario.mobiles3;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Duveryhodne jsou systemove autority a navic certifikaty autorit z retezcu klicu
 * v PKCS#12 prodejniho mista.
 */
class EETTrustManager implements X509TrustManager {
	private X509TrustManager defaultTm;
	private X509TrustManager localTm;	// null, pokud PKCS#12 nenese zadnou autoritu

	EETTrustManager(KeyStore keystore) throws Exception {
		// Initialising the factory with a null keystore makes it use the platform's default trust
		// store.
		defaultTm = getX509(null);

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls creates an empty keystore, which must be loaded before
		// setCertificateEntry can be called.
		ks.load(null, null);
		int n = 0;
		for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements(); ) {
			String alias = e.nextElement();
			if (!keystore.isKeyEntry(alias)) continue;
			java.security.cert.Certificate[] chain = keystore.getCertificateChain(alias);
			if (chain == null) continue;
			for (java.security.cert.Certificate c : chain) {
				// jen certifikaty autorit (basicConstraints CA)
				if (c instanceof X509Certificate && ((X509Certificate) c).getBasicConstraints() >= 0)
					ks.setCertificateEntry("ca" + (n++), c);
			}
		}
		// Only built when at least one CA was copied; otherwise localTm stays null and every check
		// goes to defaultTm.
		if (n > 0) localTm = getX509(ks);
	}

	private static X509TrustManager getX509(KeyStore ks) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// Returns the first X509TrustManager the factory offers.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		throw new Exception("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTm.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A failure here is swallowed, so the default manager decides and its exception is the one
		// the caller sees.
		if (localTm != null) {
			try {
				localTm.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				// zkusime systemove autority
			}
		}
		defaultTm.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> list = new ArrayList<X509Certificate>(Arrays.asList(defaultTm.getAcceptedIssuers()));
		if (localTm != null) list.addAll(Arrays.asList(localTm.getAcceptedIssuers()));
		return list.toArray(new X509Certificate[list.size()]);
	}
}
