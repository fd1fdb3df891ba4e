/*
 * Imitates the EET receipt service over HTTPS on loopback. `start` loads a PKCS12 key store and
 * takes the last certificate of a key entry's chain as the CA for client certificates. It routes
 * every path to `handle`, which passes the raw body to `answer` and always replies with HTTP 200.
 * `answer` returns either a `Potvrzeni` with a FIK kept in memory per BKP for the life of the
 * process, or a `Chyba`.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the EET tax registration service (public EET v3 SOAP interface) that
 * TaskComm.EETOdeslatTrzbu posts receipts to. An HTTPS endpoint on a loopback port, any path.
 * It checks each request: SOAP envelope, the WS-Security BinarySecurityToken certificate (issued
 * by the CA at the end of the server key's chain), the XML signature over the Body (digest and
 * signature, verified with the JDK's XML signature API against that certificate), the required
 * Data attributes, PKP as a SHA256withRSA signature over the code string built from Data, and
 * BKP = SHA-1 of PKP. It answers Potvrzeni fik="..." (one FIK per BKP, new for a new receipt),
 * in verification mode Chyba kod="0", and Chyba kod="..." with a text for a bad request.
 * Keys: stubs/eet-keys.sh. Run: java stubs.EetServer [port [server.p12 [password]]].
 */
public class EetServer {
	static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
	static final String[] REQUIRED = {"dic_popl", "id_provoz", "id_pokl", "porad_cis", "dat_trzby", "celk_trzba", "rezim"};

	private static HttpsServer server;

	private final X509Certificate ca;
	private final Map<String, String> fiks = new ConcurrentHashMap<>();

	/** Error answered as Chyba kod. */
	static class EetError extends Exception {
		final int kod;
		EetError(int kod, String text) { super(text); this.kod = kod; }
	}

	EetServer(X509Certificate ca) {
		this.ca = ca;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		String ks = args.length > 1 ? args[1] : "stubs/data/eet-server.p12";
		String pwd = args.length > 2 ? args[2] : "eetserver";
		port = start(port, ks, pwd.toCharArray());
		System.out.println("EET stand-in on https://127.0.0.1:" + port + "/eet/services/EETServiceSOAP/v3");
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) and returns the port. */
	public static synchronized int start(int port, String keystorePath, char[] password) throws Exception {
		stop();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			ks.load(in, password);
		}
		X509Certificate ca = null;
		for (String alias : java.util.Collections.list(ks.aliases())) {
			Certificate[] chain = ks.getCertificateChain(alias);
			if (chain != null) ca = (X509Certificate) chain[chain.length - 1];
		}
		if (ca == null) throw new IllegalArgumentException("no key entry in " + keystorePath);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		EetServer eet = new EetServer(ca);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx));
		s.createContext("/", eet::handle);
		s.start();
		server = s;
		return s.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange ex) {
		try {
			byte[] req;
			try (InputStream in = ex.getRequestBody()) {
				req = in.readAllBytes();
			}
			byte[] resp = answer(req).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			ex.sendResponseHeaders(200, resp.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The SOAP answer for one request. */
	String answer(byte[] request) {
		String uuid = "";
		String bkp = "";
		try {
			Document doc;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			} catch (Exception e) {
				throw new EetError(2, "Kodovani XML neni platne: " + e.getMessage());
			}
			Element env = doc.getDocumentElement();
			Element body = child(env, NS_SOAP, "Body");
			Element trzba = body == null ? null : child(body, NS_EET, "Trzba");
			Element hlav = trzba == null ? null : child(trzba, NS_EET, "Hlavicka");
			Element data = trzba == null ? null : child(trzba, NS_EET, "Data");
			Element kody = trzba == null ? null : child(trzba, NS_EET, "KontrolniKody");
			if (!NS_SOAP.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName())
					|| hlav == null || data == null || kody == null)
				throw new EetError(3, "XML zprava nevyhovela kontrole XML schematu");
			uuid = hlav.getAttribute("uuid_zpravy");
			Element pkpEl = child(kody, NS_EET, "pkp");
			Element bkpEl = child(kody, NS_EET, "bkp");
			// Only the presence of these seven Data attributes is checked, and only `dic_popl`
			// gets a format check. The real service validates the whole message against its XML
			// schema and rejects a failing one with code 3.
			for (String a : REQUIRED) {
				if (!data.hasAttribute(a)) throw new EetError(3, "Chybi atribut " + a);
			}
			if (uuid.isEmpty() || !hlav.hasAttribute("dat_odesl") || !hlav.hasAttribute("prvni_zaslani")
					|| pkpEl == null || bkpEl == null)
				throw new EetError(3, "XML zprava nevyhovela kontrole XML schematu");
			bkp = bkpEl.getTextContent().trim();

			X509Certificate cert = checkSignature(doc, body);

			if (!data.getAttribute("dic_popl").matches("CZ[0-9]{8,10}"))
				throw new EetError(6, "DIC poplatnika ma chybnou strukturu");
			String kod = String.join("|", data.getAttribute("dic_popl"), data.getAttribute("id_provoz"),
					data.getAttribute("id_pokl"), data.getAttribute("porad_cis"),
					data.getAttribute("dat_trzby"), data.getAttribute("celk_trzba"));
			byte[] pkp = Base64.getDecoder().decode(pkpEl.getTextContent().trim());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(cert);
			sig.update(kod.getBytes(StandardCharsets.UTF_8));
			if (!sig.verify(pkp)) throw new EetError(4, "Neplatny podpisovy kod poplatnika (PKP)");
			if (!bkp.equalsIgnoreCase(bkpOf(pkp)))
				throw new EetError(5, "Neplatny bezpecnostni kod poplatnika (BKP)");

			if ("true".equals(hlav.getAttribute("overeni")))
				return response(uuid, bkp, "<eet:Chyba kod=\"0\" test=\"true\">Datovou zpravu evidovane trzby"
						+ " v overovacim modu se podarilo zpracovat</eet:Chyba>", false);
			String fik = fiks.computeIfAbsent(bkp.toUpperCase(),
					k -> UUID.randomUUID() + "-" + String.format("%02x", (int) (Math.random() * 256)));
			return response(uuid, bkp, "<eet:Potvrzeni fik=\"" + fik + "\" test=\"true\"/>", true);
		} catch (EetError e) {
			return response(uuid, bkp, "<eet:Chyba kod=\"" + e.kod + "\" test=\"true\">" + esc(e.getMessage())
					+ "</eet:Chyba>", false);
		} catch (Exception e) {
			return response(uuid, bkp, "<eet:Chyba kod=\"8\" test=\"true\">" + esc("" + e) + "</eet:Chyba>", false);
		}
	}

	/** Checks the token certificate and the signature over the Body; returns the certificate. */
	private X509Certificate checkSignature(Document doc, Element body) throws Exception {
		NodeList tokens = doc.getElementsByTagNameNS(NS_WSSE, "BinarySecurityToken");
		NodeList sigs = doc.getElementsByTagNameNS(NS_DS, "Signature");
		if (tokens.getLength() != 1 || sigs.getLength() != 1)
			throw new EetError(4, "Chybi BinarySecurityToken nebo Signature");
		X509Certificate cert;
		try {
			byte[] der = Base64.getMimeDecoder().decode(tokens.item(0).getTextContent().trim());
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			cert.checkValidity();
			// Client certificates are trusted only if signed by the CA taken from this server's
			// own key store, not by the authority the real service accepts.
			cert.verify(ca.getPublicKey());
		} catch (Exception e) {
			throw new EetError(4, "Neplatny certifikat: " + e.getMessage());
		}
		String bodyId = body.getAttributeNS(NS_WSU, "Id");
		if (bodyId.isEmpty()) throw new EetError(4, "Body nema wsu:Id");
		body.setIdAttributeNS(NS_WSU, "Id", true);
		DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sigs.item(0));
		XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
		if (xs.getSignedInfo().getReferences().size() != 1
				|| !("#" + bodyId).equals(((Reference) xs.getSignedInfo().getReferences().get(0)).getURI()))
			throw new EetError(4, "Podpis neodkazuje na Body");
		if (!xs.validate(vc)) throw new EetError(4, "Neplatny podpis SOAP zpravy");
		return cert;
	}

	static String bkpOf(byte[] pkp) throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-1").digest(pkp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < h.length; i++) {
			if (i > 0 && i % 4 == 0) sb.append('-');
			sb.append(String.format("%02X", h[i] & 0xFF));
		}
		return sb.toString();
	}

	private static Element child(Element parent, String ns, String name) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
				return (Element) n;
		}
		return null;
	}

	private static String response(String uuid, String bkp, String content, boolean ok) {
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"" + NS_SOAP + "\"><soapenv:Body>"
				+ "<eet:Odpoved xmlns:eet=\"" + NS_EET + "\"><eet:Hlavicka uuid_zpravy=\"" + esc(uuid) + "\""
				+ (bkp.isEmpty() ? "" : " bkp=\"" + esc(bkp) + "\"")
				+ (ok ? " dat_prij=\"" : " dat_odmit=\"") + now + "\"/>"
				+ content + "</eet:Odpoved></soapenv:Body></soapenv:Envelope>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
