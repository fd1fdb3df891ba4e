package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network printer (a raw TCP print port, as TaskPrint's IP port type opens it):
 * listens on loopback and stores every byte it receives, all connections in one buffer, so that a
 * test can read what the printer would have printed. It interprets nothing.
 */
public final class PrinterSink {

	private static ServerSocket server;
	private static final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private static int open;

	/** args: port (0 = a free one); prints the size of each job received. */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
		System.out.println("PrinterSink listening on 127.0.0.1:" + port);
		int n = 0;
		while (true) {
			Thread.sleep(500);
			byte[] b = received();
			if (b.length != n) System.out.println("received " + (b.length - n) + " bytes, " + b.length + " in all");
			n = b.length;
		}
	}

	/** Starts listening on loopback with an empty buffer; port 0 takes a free port. Returns the port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		synchronized (data) {
			data.reset();
		}
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server = ss;
		Thread t = new Thread(() -> {
			try {
				while (true) receive(ss.accept());
			} catch (IOException ex) {
				// closed by stop()
			}
		}, "PrinterSink");
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	public static synchronized void stop() {
		if (server != null) try {
			server.close();
		} catch (IOException ex) {
			// already closed
		}
		server = null;
	}

	/** The bytes received so far; waits (at most 5 s) for open connections to end first. */
	public static byte[] received() throws InterruptedException {
		synchronized (data) {
			long end = System.currentTimeMillis() + 5000;
			while (open > 0 && System.currentTimeMillis() < end) data.wait(50);
			return data.toByteArray();
		}
	}

	private static void receive(final Socket s) {
		synchronized (data) {
			open++;
		}
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (InputStream in = s.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0; ) synchronized (data) {
					data.write(buf, 0, n);
				}
			} catch (IOException ex) {
				// the printer side keeps what came before the error
			} finally {
				synchronized (data) {
					open--;
					data.notifyAll();
				}
			}
		}, "PrinterSink-job");
		t.setDaemon(true);
		t.start();
	}
}
