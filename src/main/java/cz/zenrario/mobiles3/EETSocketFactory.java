/*
 * Wraps another SSLSocketFactory. Every createSocket variant passes the delegate's socket through
 * enableTls, and the cipher-suite queries go straight to the delegate. enableTls enables whichever
 * of TLSv1.2 and TLSv1.1 the socket supports. If the socket then has no enabled cipher suites, it
 * takes the default suites of the default SSLContext.
 */
package cz.zenrario.mobiles3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Obal SSLSocketFactory, ktery na kazdem soketu zapne TLSv1.2 (a TLSv1.1, je-li podporovan);
 * starsi Android je podporuje, ale nezapina.
 */
class EETSocketFactory extends SSLSocketFactory {
	/**
	 * Protocols are enabled in this order, filtered by what the socket supports.
	 */
	private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.1"};
	private final SSLSocketFactory delegate;

	EETSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	private Socket enableTls(Socket s) throws IOException {
		// Sockets that are not SSLSockets are returned unchanged.
		if (s instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) s;
			List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
			List<String> enabled = new ArrayList<String>();
			for (String p : PROTOCOLS) {
				if (supported.contains(p)) enabled.add(p);
			}
			// If neither protocol is supported, the delegate's protocol setting stays as it was.
			if (!enabled.isEmpty()) ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
			// kontext TLSv1.1 muze mit prazdnou vychozi sadu sifer (TLSv1.1 zakazano), pak se vezme
			// vychozi sada systemu
			if (ssl.getEnabledCipherSuites().length == 0) {
				try {
					ssl.setEnabledCipherSuites(SSLContext.getDefault().getSocketFactory().getDefaultCipherSuites());
				} catch (NoSuchAlgorithmException e) {
					// NoSuchAlgorithmException is wrapped so that callers see only the IOException
					// that createSocket declares.
					throw new IOException(e);
				}
			}
		}
		return s;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This variant layers SSL over an existing socket, s, and still passes through enableTls.
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}
}
