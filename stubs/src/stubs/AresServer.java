package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for ARES, the Czech register of economic subjects, whose XML services darv_std.cgi
 * (standard record: firm name, address, subject flags) and darv_bas.cgi (basic record with the DIC)
 * TaskAres calls by GET ...?ico=ICO&aktivni=false. It answers on a loopback port, reached as an
 * HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=port), for the companies in a UTF-8 data
 * file (stubs/data/ares.txt: ico;firm;city;district;street;house no.;orientation no.;ZIP;DIC),
 * in the are:/dtt:/D: prefixed XML that TaskAres reads; an unknown ICO gets an answer without a
 * record. Run: java stubs.AresServer [port [data file]].
 */
public final class AresServer {
	static final String NS_ARE = "http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_answer/v_1.0.1";
	static final String NS_DTT = "http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_datatypes/v_1.0.4";
	static final String NS_D = "http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_datatypes/v_1.0.3";

	private static HttpServer server;
	private static Map<String, String[]> firms = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get(args.length > 1 ? args[1] : "stubs/data/ares.txt"));
		System.out.println("ARES stand-in: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) and returns the port. */
	public static synchronized int start(int port, Path data) throws IOException {
		stop();
		Map<String, String[]> m = new HashMap<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split(";", -1);
			m.put(f[0], f);
		}
		firms = m;
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", AresServer::handle);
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

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String ico = "";
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith("ico=")) ico = URLDecoder.decode(p.substring(4), "UTF-8");
		String body;
		int status = 200;
		if (path.endsWith("/darv_std.cgi")) body = std(ico, firms.get(ico));
		else if (path.endsWith("/darv_bas.cgi")) body = bas(ico, firms.get(ico));
		else { status = 404; body = "<error>unknown service</error>"; }
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String std(String ico, String[] f) {
		StringBuilder sb = new StringBuilder(head(NS_DTT, "dtt"));
		if (f == null) return sb.append(notFound(ico)).toString();
		boolean hasDic = f.length > 8 && !f[8].isEmpty();
		sb.append("<are:Odpoved><are:Pocet_zaznamu>1</are:Pocet_zaznamu><are:Zaznam>")
			.append(el("are:ICO", ico)).append(el("are:Obchodni_firma", f[1]))
			.append("<are:Identifikace><are:Adresa_ARES>")
			.append(el("dtt:Nazev_obce", f[2])).append(el("dtt:Nazev_mestske_casti", f[3]))
			.append(el("dtt:Nazev_ulice", f[4])).append(el("dtt:Cislo_domovni", f[5]))
			.append(el("dtt:Cislo_orientacni", f[6])).append(el("dtt:PSC", f[7]))
			.append("</are:Adresa_ARES></are:Identifikace>")
			// the 6th flag says the subject is a VAT payer, so a darv_bas request has its DIC
			.append(el("are:Priznaky_subjektu", "NAAAA" + (hasDic ? "A" : "N") + "NNNNNNNNNNNNNNNNNNNNNNNN"))
			.append("</are:Zaznam></are:Odpoved></are:Ares_odpovedi>");
		return sb.toString();
	}

	private static String bas(String ico, String[] f) {
		StringBuilder sb = new StringBuilder(head(NS_D, "D"));
		if (f == null) return sb.append(notFound(ico)).toString();
		return sb.append("<are:Odpoved><D:PZA>1</D:PZA><D:VBAS>").append(el("D:ICO", ico))
			.append(el("D:OF", f[1])).append(f.length > 8 && !f[8].isEmpty() ? el("D:DIC", f[8]) : "")
			.append("</D:VBAS></are:Odpoved></are:Ares_odpovedi>").toString();
	}

	private static String head(String ns, String prefix) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<are:Ares_odpovedi xmlns:are=\"" + NS_ARE + "\" xmlns:" + prefix + "=\"" + ns + "\" odpoved_datum_cas=\"" + java.time.LocalDateTime.now().withNano(0) + "\">";
	}

	private static String notFound(String ico) {
		return "<are:Odpoved><are:Pocet_zaznamu>0</are:Pocet_zaznamu>"
			+ el("are:Error", "Chyba 71 - nenalezeno " + ico) + "</are:Odpoved></are:Ares_odpovedi>";
	}

	/** An element with escaped text; an empty value gives no element. */
	private static String el(String name, String text) {
		if (text == null || text.isEmpty()) return "";
		String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">";
	}
}
