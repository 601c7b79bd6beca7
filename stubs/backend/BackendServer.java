/*
 * Stand-in for the game's server (grid, news, tracker, push registration, S2S templates...) and
 * the https services the code names (YouTube sign-in and API, receipts). It listens on 127.0.0.1
 * port 80, and on port 443 with the certificate in the keystore that the system property
 * backend.keystore names; it answers each request with the file of the served folder at the
 * request's path (a trailing slash dropped; 404 when there is none), and records and prints every
 * request: method, path with query, and body.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

	/** Every request so far, as "METHOD /path?query body". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private static HttpServer server;
	private static HttpsServer secureServer;

	private final File folder;

	private BackendServer(File folder) {
		this.folder = folder;
	}

	public static synchronized void start(File folder) throws IOException {
		stop();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", new BackendServer(folder));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String keystore = System.getProperty("backend.keystore");
		if (keystore != null) {
			try {
				KeyStore keys = KeyStore.getInstance("PKCS12");
				keys.load(new FileInputStream(keystore), "changeit".toCharArray());
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, "changeit".toCharArray());
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(keyManagers.getKeyManagers(), null, null);
				secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				secureServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
				secureServer.createContext("/", new BackendServer(folder));
				secureServer.setExecutor(Executors.newCachedThreadPool());
				secureServer.start();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (secureServer != null) {
			secureServer.stop(0);
			secureServer = null;
		}
		requests.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ (body.size() > 0 ? " " + body.toString("UTF-8") : "");
		requests.add(request);
		System.out.println("Backend " + request);

		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		File file = new File(folder, path);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, content.length > 0 ? content.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}
}
