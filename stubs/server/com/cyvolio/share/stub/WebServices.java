/*
 * Stand-in for the web services the app calls (test scope). One JDK HTTP server listens on
 * 127.0.0.1 port 80 and 8080 (the VOD host media.example:8080); stubs/hosts maps every *.example
 * host the code names to 127.0.0.1, so the code's URLs stay as they are. Each request goes to the
 * service registered for its Host header; every request is recorded so a test can read what the
 * app sent. Files, error statuses and redirects that a test registers are served on any host.
 */
package com.cyvolio.share.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebServices {
	public interface Service {
		void serve(Request r) throws Exception;
	}

	/** One request as the app sent it, with the means to answer it. */
	public static class Request {
		public final String method, host, path, query;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, String> headers = new HashMap<String, String>();
		public final byte[] body;
		final HttpExchange exchange;

		Request(HttpExchange ex) throws Exception {
			exchange = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			URI uri = ex.getRequestURI();
			path = uri.getRawPath();
			query = uri.getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			for (String name : ex.getRequestHeaders().keySet())
				headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
			body = readAll(ex.getRequestBody());
		}

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** A value of the Cookie header, e.g. cookie("userid"); null when absent. */
		public String cookie(String name) {
			String all = header("Cookie");
			for (String part : (all == null ? "" : all).split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0 && part.substring(0, eq).trim().equals(name))
					return part.substring(eq + 1).trim();
			}
			return null;
		}

		/** Form fields of a url-encoded POST body. */
		public Map<String, String> form() throws Exception {
			Map<String, String> m = new HashMap<String, String>();
			for (String pair : text().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return m;
		}

		public String text() throws Exception {
			return new String(body, "UTF-8");
		}

		public void setHeader(String name, String value) {
			exchange.getResponseHeaders().set(name, value);
		}

		public void reply(int status, String type, byte[] data) throws Exception {
			if (type != null)
				setHeader("Content-Type", type);
			if (data == null || method.equals("HEAD")) {
				if (data != null)
					setHeader("Content-Length", Integer.toString(data.length));
				exchange.sendResponseHeaders(status, -1);
			} else {
				exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
				exchange.getResponseBody().write(data);
			}
		}

		public void reply(String type, String text) throws Exception {
			reply(200, type + "; charset=utf-8", text.getBytes("UTF-8"));
		}

		public void json(JSONObject json) throws Exception {
			reply("application/json", json.toString());
		}
	}

	private static final String STOP_PATH = "/__webservices/stop";
	private static HttpServer[] servers;
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static final Map<String, Object[]> files = new HashMap<String, Object[]>();
	private static final List<Request> requests = new ArrayList<Request>();

	static {
		register(new UpdateService(), "update.example");
		register(new VipFreeService(), "vip-free.example");
		register(new StrategyService(), "share-strategy.example");
		register(new ShareApiService(), "share-api.example");
		register(new VodService(), "api.example", "media.example");
		register(new NavigationService(), NavigationService.HOSTS);
		register(new StatService(), "stat.vod.example", "pgv.stats.example", "crashreport.example");
		register(new RegisterService(), "register.example");
		register(new ScanPortalService(), "scan.example");
	}

	public static synchronized void start() {
		if (servers != null)
			return;
		try {
			servers = new HttpServer[] { bind(80), bind(8080) };
		} catch (Exception e) {
			throw new IllegalStateException("web services stand-in cannot listen", e);
		}
	}

	public static synchronized void stop() {
		if (servers != null)
			for (HttpServer s : servers)
				s.stop(0);
		servers = null;
	}

	/** Routes the given hosts to a service; a later call for a host replaces the earlier one. */
	public static synchronized void register(Service service, String... hosts) {
		for (String host : hosts)
			services.put(host, service);
	}

	/** Serves data at the url (any host, the path without query) with its Content-Length. */
	public static synchronized void putFile(String url, byte[] data) {
		files.put(key(url), new Object[] { 200, data });
	}

	/** Answers the url with the status and no body, e.g. 500 for a failing download. */
	public static synchronized void putStatus(String url, int status) {
		files.put(key(url), new Object[] { status, null });
	}

	/** Answers the url with a 302 to location. */
	public static synchronized void putRedirect(String url, String location) {
		files.put(key(url), new Object[] { 302, null, location });
	}

	/** Requests recorded for a host (e.g. "stat.vod.example"), oldest first. */
	public static synchronized List<Request> requests(String host) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : requests)
			if (r.host.equals(host))
				list.add(r);
		return list;
	}

	private static String key(String url) {
		URI uri = URI.create(url);
		return uri.getHost().toLowerCase() + uri.getRawPath();
	}

	/*
	 * A second Robolectric sandbox loads these classes afresh; its start() finds the ports taken
	 * by the first sandbox's server, asks that one to stop, and binds again with its own state.
	 */
	private static HttpServer bind(int port) throws Exception {
		for (int attempt = 0;; attempt++) {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				s.createContext("/", WebServices::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "web-services");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				return s;
			} catch (BindException e) {
				if (attempt == 10)
					throw e;
				if (attempt == 0)
					stopOther(port);
				Thread.sleep(200);
			}
		}
	}

	private static void stopOther(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + STOP_PATH).openConnection();
			c.getResponseCode();
			c.disconnect();
		} catch (Exception e) {
			// nothing of ours listens there
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			Request r = new Request(ex);
			if (r.path.equals(STOP_PATH)) {
				r.reply(200, null, null);
				new Thread(WebServices::stop).start();
				return;
			}
			Object[] file;
			Service service;
			synchronized (WebServices.class) {
				requests.add(r);
				file = files.get(r.host + r.path);
				service = services.get(r.host);
			}
			if (file != null) {
				if (file.length > 2)
					r.setHeader("Location", (String) file[2]);
				r.reply((Integer) file[0], file[1] == null ? null : "application/octet-stream", (byte[]) file[1]);
			} else if (service != null) {
				service.serve(r);
			} else {
				r.reply(404, null, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// the answer was already under way
			}
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The user id a request names, from its userid parameter or cookie; 0 when none. */
	static long userId(Request r) {
		String id = r.params.get("userid");
		if (id == null)
			id = r.cookie("userid");
		try {
			return id == null ? 0 : Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
