package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the back-office data exchange server that the app's TaskComm talks to over TCP.
 * It speaks TaskComm's protocol: handshake (0), convert for download (80), open (60), length (69),
 * read (63, each reply one zlib stream), write (64), close (62), delete (65), convert upload (81)
 * and custom command 3 (DocKUhrade). It serves the .dat tables and the point-of-sale certificate
 * ("#_" + name) from a data folder, stores uploaded files in an output folder, carries the
 * document numbers of an uploaded SrvFrom<hhc>.xml into the next DocNumber.dat, and answers
 * DocKUhrade from the open documents in DocKUhrade.dat. A thread per connection; EOF ends it.
 * An optional overlay folder (stubs/data-eet: a point of sale and an eetUrl) is read before the
 * data folder; "#_" + name is served as the file name.
 */
public final class BackOffice {

	static final Charset CP1250 = Charset.forName("windows-1250");
	static final String DOC_NUMBER = "DocNumber.dat";

	private static ServerSocket server;
	private static Thread acceptor;
	private static final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	/** args: port, data folder, output folder[, overlay folder] */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: BackOffice <port> <dataDir> <outDir> [overlayDir]");
			System.exit(2);
		}
		int port = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]),
				args.length > 3 ? Paths.get(args[3]) : null);
		System.out.println("BackOffice listening on 127.0.0.1:" + port);
		acceptor.join();
	}

	/** Starts listening on loopback; port 0 takes a free port. Returns the port. */
	public static synchronized int start(int port, Path dataDir, Path outDir) throws IOException {
		return start(port, dataDir, outDir, null);
	}

	/** As above; files in overlayDir (may be null) are served before those of dataDir. */
	public static synchronized int start(int port, Path dataDir, Path outDir, Path overlayDir) throws IOException {
		stop();
		Files.createDirectories(outDir);
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server = ss;
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					clients.add(s);
					Thread t = new Thread(new Session(s, dataDir, outDir, overlayDir), "BackOffice-session");
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException ex) {
				// server socket closed by stop()
			}
		}, "BackOffice");
		acceptor.setDaemon(true);
		acceptor.start();
		return ss.getLocalPort();
	}

	/** Stops listening and closes every open session. */
	public static synchronized void stop() {
		if (server == null) return;
		try {server.close();} catch (IOException ex) {}
		server = null;
		try {acceptor.join(5000);} catch (InterruptedException ex) {} //the socket is released when accept returns
		for (Socket s : clients) {
			try {s.close();} catch (IOException ex) {}
		}
		clients.clear();
	}

	/** One client connection. */
	static final class Session implements Runnable {
		final Socket sock;
		final Path data, out, overlay;
		DataInputStream in;
		DataOutputStream os;
		String hhc = "";
		byte[] rdData; //file open for reading
		int rdPos;
		OutputStream wr; //file open for writing

		Session(Socket sock, Path data, Path out, Path overlay) {
			this.sock = sock;
			this.data = data;
			this.out = out;
			this.overlay = overlay;
		}

		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				os = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				for (int cmd; (cmd = in.read()) >= 0; ) {
					command(cmd);
					os.flush();
				}
			} catch (IOException ex) {
				// EOF inside a request or a closed socket ends the session
			} finally {
				try {closeFile();} catch (IOException ex) {}
				try {sock.close();} catch (IOException ex) {}
				clients.remove(sock);
			}
		}

		void command(int cmd) throws IOException {
			switch (cmd) {
			case 0: { //handshake "<hhcNo>|AND-<serial>"
				String[] p = readStr().split("\\|AND-", 2);
				if (p.length == 2 && !p[0].isEmpty() && !p[1].isEmpty()) {
					hhc = p[0];
					os.write(1);
				} else {
					os.write(255);
					writeInt(0);
				}
				break;
			}
			case 80: //convert for download: the tables are taken from the data folder as they are
				reply(Files.isDirectory(data));
				break;
			case 60: {
				int mode = readInt();
				reply(open(readStr(), mode));
				break;
			}
			case 69:
				if (rdData == null) {
					reply(false);
				} else {
					os.write(1);
					writeInt(rdData.length);
				}
				break;
			case 63: {
				int n = Math.min(readInt(), rdData == null ? 0 : rdData.length - rdPos);
				if (n <= 0) {
					reply(false);
					break;
				}
				byte[] z = deflate(rdData, rdPos, n);
				rdPos += n;
				os.write(1);
				writeInt(z.length);
				os.write(z);
				break;
			}
			case 64: {
				int n = readInt();
				if (n < 0) throw new IOException("bad length");
				byte[] b = new byte[n];
				in.readFully(b);
				if (wr == null) {
					reply(false);
					break;
				}
				wr.write(b);
				os.write(1);
				writeInt(n);
				break;
			}
			case 62:
				closeFile();
				os.write(1);
				break;
			case 65: {
				Path f = file(out, readStr());
				if (f != null && Files.deleteIfExists(f)) {
					os.write(1);
				} else {
					os.write(255);
					writeInt(0);
				}
				break;
			}
			case 81: //1 = SrvFrom<hhc>.xml, 0 = MoneyFrom<hhc>.xml
				if (in.readUnsignedByte() == 1) {
					reply(convertServerData());
				} else {
					reply(parse(out.resolve("MoneyFrom" + hhc + ".xml")) != null);
				}
				break;
			case 3: { //custom command: text + NUL
				int n = readInt();
				if (n < 0) throw new IOException("bad length");
				byte[] b = new byte[n];
				in.readFully(b);
				String[] p = new String(b, StandardCharsets.ISO_8859_1).replace("\0", "").split("\\|", -1);
				if (p.length != 3 || !p[0].equals("DocKUhrade")) {
					reply(false);
					break;
				}
				byte[] x = docKUhrade(p[1].equals("1") ? "1" : "3", p[2]);
				os.write(1);
				writeInt(x.length);
				os.write(x);
				break;
			}
			default: //unknown request: its length is unknown, so the session ends
				throw new IOException("unknown command " + cmd);
			}
		}

		boolean open(String name, int mode) throws IOException {
			closeFile();
			if (mode == 0) {
				if (name.startsWith("#_")) name = name.substring(2); //certifikat prodejniho mista
				Path f = overlay == null ? null : file(overlay, name);
				if (f == null || !Files.isRegularFile(f)) f = file(data, name);
				if (name.equals(DOC_NUMBER) && Files.isRegularFile(out.resolve(DOC_NUMBER))) f = out.resolve(DOC_NUMBER);
				if (f == null || !Files.isRegularFile(f)) return false;
				rdData = Files.readAllBytes(f);
				rdPos = 0;
				return true;
			}
			if (mode == 4097) { //modeCreate|modeWrite
				Path f = file(out, name);
				if (f == null) return false;
				wr = new BufferedOutputStream(Files.newOutputStream(f));
				return true;
			}
			return false;
		}

		void closeFile() throws IOException {
			rdData = null;
			if (wr != null) {
				OutputStream w = wr;
				wr = null;
				w.close();
			}
		}

		/**
		 * Reads the document numbers (Rada: Typ, Cislo) of the uploaded SrvFrom<hhc>.xml and
		 * writes DocNumber.dat with those lastNo values into the output folder; it is served
		 * instead of the data folder's one from then on.
		 */
		boolean convertServerData() {
			Document doc = parse(out.resolve("SrvFrom" + hhc + ".xml"));
			if (doc == null) return false;
			Map<String,String> lastNo = new HashMap<>();
			NodeList l = doc.getElementsByTagName("Rada");
			for (int i = 0; i < l.getLength(); i++) {
				Element r = (Element) l.item(i);
				lastNo.put(text(r, "Typ"), text(r, "Cislo"));
			}
			synchronized (BackOffice.class) {
				try {
					List<String> lines = new ArrayList<>(Files.readAllLines(data.resolve(DOC_NUMBER), CP1250));
					List<String> cols = Arrays.asList(lines.get(1).toLowerCase().split(";"));
					int iType = cols.indexOf("type"), iNo = cols.indexOf("lastno");
					for (int i = 2; i < lines.size(); i++) {
						String[] v = lines.get(i).split(";", -1);
						String no = lastNo.get(v[iType]);
						if (no != null && no.matches("\\d+")) {
							v[iNo] = no;
							lines.set(i, String.join(";", v));
						}
					}
					Files.write(out.resolve(DOC_NUMBER), (String.join("\r\n", lines) + "\r\n").getBytes(CP1250));
					return true;
				} catch (IOException | RuntimeException ex) {
					return false;
				}
			}
		}

		/**
		 * Open documents of the customer: rows of DocKUhrade.dat (count line, header of Doklad
		 * attribute names plus GUID, rows) with that GUID and TypDokladu, as Doklad elements.
		 * Dates dd.MM.yyyy go out as yyyy-MM-ddT00:00:00. No document gives an empty reply.
		 */
		byte[] docKUhrade(String type, String guid) throws IOException {
			Path f = data.resolve("DocKUhrade.dat");
			if (!Files.isRegularFile(f)) return new byte[0];
			List<String> lines = Files.readAllLines(f, CP1250);
			String[] cols = lines.get(1).split(";");
			List<String> names = Arrays.asList(cols);
			int iGuid = names.indexOf("GUID"), iType = names.indexOf("TypDokladu");
			StringBuilder sb = new StringBuilder();
			for (String line : lines.subList(2, lines.size())) {
				String[] v = line.split(";", -1);
				if (!v[iGuid].equalsIgnoreCase(guid) || !v[iType].equals(type)) continue;
				sb.append("<Doklad");
				for (int i = 0; i < cols.length; i++) {
					if (i == iGuid) continue;
					String s = v[i];
					if (cols[i].startsWith("Datum") && s.length() == 10) {
						s = s.substring(6) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2) + "T00:00:00";
					}
					sb.append(' ').append(cols[i]).append("=\"").append(esc(s)).append('"');
				}
				sb.append("/>\n");
			}
			if (sb.length() == 0) return new byte[0];
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SeznamDokladu>\n" + sb + "</SeznamDokladu>\n";
			return xml.getBytes(StandardCharsets.US_ASCII);
		}

		String readStr() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.readUnsignedByte()) != 0; ) sb.append((char) c);
			return sb.toString();
		}

		int readInt() throws IOException {
			int v = 0;
			for (int i = 0; i < 4; i++) v |= in.readUnsignedByte() << (8 * i);
			return v;
		}

		void writeInt(int v) throws IOException {
			for (int i = 0; i < 4; i++) os.write(v >> (8 * i));
		}

		void reply(boolean ok) throws IOException {
			os.write(ok ? 1 : 255);
		}
	}

	/** A plain file name inside dir, or null for anything that leaves it. */
	static Path file(Path dir, String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("..")) return null;
		return dir.resolve(name);
	}

	/** One complete zlib stream (header, deflate data, Adler-32) holding exactly these bytes. */
	static byte[] deflate(byte[] b, int off, int len) {
		Deflater d = new Deflater();
		d.setInput(b, off, len);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		return z.toByteArray();
	}

	static Document parse(Path f) {
		if (!Files.isRegularFile(f)) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
		} catch (Exception ex) {
			return null;
		}
	}

	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
	}

	/** XML attribute text in ASCII: markup characters and non-ASCII as character references. */
	static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '&' || c == '<' || c == '>' || c == '"' || c > 126) sb.append("&#").append((int) c).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}
}
