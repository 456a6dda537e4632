/*
 * Stand-in for the app's two servers (the video server and the app server), which cannot be had here.
 * A small static-file HTTP server: it serves a folder by the request path, with Content-Length, and
 * answers "Range: bytes=N-" with 206 and the rest of the file; a test may turn either off, as some
 * servers do. A run reaches it through the JVM's http.proxyHost/http.proxyPort settings, so the
 * app's URLs stay as written.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class StubServer {
	private final HttpServer server;
	/** The paths asked for, with the Range header when there was one. */
	public final List<String> requests = new ArrayList<String>();
	/** Off: Range is ignored (200 and the whole file), or the body comes chunked with no Content-Length. */
	public boolean ranges = true, lengths = true;

	/** Starts serving root on a free port of 127.0.0.1 and points the JVM's http proxy at it. */
	public StubServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(File root, HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		File file = new File(root, exchange.getRequestURI().getPath());
		synchronized (requests) {
			requests.add(exchange.getRequestURI().getPath() + (range == null ? "" : " " + range));
		}
		if (!ranges) {
			range = null;
		}
		try {
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			long from = 0;
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				from = Long.parseLong(range.substring(6, range.length() - 1));
			}
			if (from >= file.length() && from > 0) {
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, lengths ? file.length() - from : 0);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				in.seek(from);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
		} catch (IOException hungUp) {
			// the client may hang up early (the size check reads only the length)
		} finally {
			exchange.close();
		}
	}
}
