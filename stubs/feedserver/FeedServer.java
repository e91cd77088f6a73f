/*
 * Stand-in for the app's JSON feed servers, which can't be reached here. A static file server on
 * 127.0.0.1 serves a folder that holds one sub-folder per host name, and a JVM-wide https handler
 * sends each URL of the feed hosts (and of any host with a folder there) to it; every other host
 * goes to the JDK's own handler. A missing file answers 404.
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class FeedServer {
	public static final List<String> HOSTS = Arrays.asList("content-store.example", "question-bank.example",
			"content-bucket.example", "articles.example", "mg-daily-ca.s3.amazonaws.com", "wordfeed.example");

	private static HttpServer server;

	/** Serves root, one sub-folder per host, until stop; the https redirect is set up once. */
	public static synchronized void serve(final File root) throws IOException {
		stop();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// System properties, not fields: the handler is JVM-wide and outlives this class's loader.
		System.setProperty("feedserver.root", root.getAbsolutePath());
		System.setProperty("feedserver.port", String.valueOf(server.getAddress().getPort()));
		if (System.getProperty("feedserver.installed") == null) {
			final URL jdkHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					String host = u.getHost();
					if (!HOSTS.contains(host) && !new File(System.getProperty("feedserver.root"), host).isDirectory())
						return new URL(jdkHttps, u.toExternalForm()).openConnection();
					return new URL("http", "127.0.0.1", Integer.getInteger("feedserver.port"), "/" + host + u.getFile())
							.openConnection();
				}
			});
			System.setProperty("feedserver.installed", "true");
		}
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}
}
