// Stand-in for the app's backend, which cannot be had: the server itself (http and https, routing by path).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which cannot be had: a small working server on this machine.
 * http on port 80 and https on 443 (certificate in keystore.p12) of the address that stubs/hosts
 * gives every host name of the app's URLs (127.0.0.1). Requests are routed by path, whatever the host. State
 * lives in memory in a {@link Store}, seeded from seed.json; each area adds its routes in its own
 * class.
 */
public final class Backend {

	/** Answers one call: the body to send, computed from the request and the state. */
	public interface Route {
		String answer(Req req, Store store) throws Exception;
	}

	/** One request: its path and its form or query parameters. */
	public static final class Req {
		public final String path;
		final Map<String, List<String>> params = new LinkedHashMap<>();

		Req(String path) {
			this.path = path;
		}

		/** The first value of a parameter, or null when it was not sent. */
		public String get(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0);
		}

		/** A 1-based page number parameter, 1 when absent or not a number. */
		public int page(String name) {
			String v = get(name);
			return v != null && v.matches("\\d+") && !v.equals("0") ? Integer.parseInt(v) : 1;
		}
	}

	/** Rows per page of every paged list; AutoListView's page size. */
	public static final int PAGE = 15;

	private static Backend running;

	private final Map<String, Route> routes = new HashMap<>();
	private volatile Store store;

	private Backend() throws IOException {
		reset();
		Accounts.register(this);
		Mails.register(this);
		Targets.register(this);
		Tasks.register(this);
		Exams.register(this);
		Checks.register(this);
		Home.register(this);
	}

	/** Starts the server once per JVM and gives it back with its state fresh from the seed. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			Backend b = new Backend();
			// The address that stubs/hosts gives the app's hosts.
			InetAddress here = InetAddress.getByName("www.app-server.example");
			HttpServer http = HttpServer.create(new InetSocketAddress(here, 80), 50);
			http.createContext("/", b::handle);
			http.setExecutor(Executors.newSingleThreadExecutor());
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			https.createContext("/", b::handle);
			https.setExecutor(Executors.newSingleThreadExecutor());
			https.start();
			running = b;
		}
		running.reset();
		return running;
	}

	/** Throws the state away and loads the seed again. */
	public void reset() throws IOException {
		store = new Store(new String(Files.readAllBytes(new File(Store.DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
	}

	public Store store() {
		return store;
	}

	/** Registers the answer of one path. */
	public void on(String path, Route route) {
		routes.put(path, route);
	}

	private static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(Store.DIR, "keystore.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] body;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/upload/")) {
				File f = new File(new File(Store.DIR, "upload"), path.substring(8));
				if (f.isFile() && f.getParentFile().getName().equals("upload")) {
					body = Files.readAllBytes(f.toPath());
				} else {
					status = 404;
					body = new byte[0];
				}
			} else {
				Req req = new Req(path);
				parse(req, ex.getRequestURI().getRawQuery());
				parse(req, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Route route = routes.get(path);
				if (route == null || store.failing.contains(path)) {
					status = route == null ? 404 : 500;
					body = new byte[0];
				} else {
					String text;
					synchronized (this) {
						text = route.answer(req, store);
					}
					body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(Req req, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			req.params.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
	}
}
