/*
 * Stand-in for the release origin and its download mirrors, which cannot be had here: an HTTPS
 * file server on 127.0.0.1:443 that serves one folder per host name, taken from the Host header
 * (localhost for the origin, mirror.localhost for a mirror). A missing file answers 404; a status
 * set in advance for one host and path answers that status instead. Its certificate is the
 * keystore that the build makes and the test JVM trusts (javax.net.ssl.trustStore).
 */
package com.syvora.game.origin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OriginServer implements AutoCloseable {
	private final HttpsServer server;
	private final Path root;
	private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
	/** Host and path of every request, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public OriginServer(Path root) throws Exception {
		this.root = root;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(input, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::serve);
		server.start();
	}

	/** Answers status for host and path from now on, instead of the file. */
	public void answer(String host, String path, int status) {
		statuses.put(host + path, status);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":[0-9]+$", "");
		String path = exchange.getRequestURI().getPath();
		requests.add(host + path);
		Path file = root.resolve(host).resolve(path.substring(1)).normalize();
		Integer status = statuses.get(host + path);
		if (status == null && (!file.startsWith(root.resolve(host)) || !Files.isRegularFile(file))) {
			status = 404;
		}
		if (status != null) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
