/*
 * Stand-in for the document services the browser reads (BrowserFragment/PageLoader/XmlFetcher,
 * WebSuggestManager, SearchIndexManager, ForbiddenUrlManager): each address serves one XML
 * document in the format its parser reads, first the app's own bundled copy from src/main/assets,
 * replaced by a test's put. A 200 carries Last-Modified; a request whose If-Modified-Since is not
 * older than the document gets 304.
 */
package com.cyvolio.share.stub;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class NavigationService implements WebServices.Service {
	static final String[] HOSTS = { "sites.example", "suggest.example", "phone.example", "wireless.cloud.example",
			"m.netdisk.example" };
	/** Each address with the bundled asset it starts from. */
	private static final String[][] SEEDS = { { "sites.example/site_navigation.cxml", "site_navigation.xml" },
			{ "m.netdisk.example/nb/main_frame.cxml", "site_navigation.xml" },
			{ "suggest.example/web_suggest.cxml", "web_suggest.xml" },
			{ "phone.example/xml_mobile_n/search_index.cxml", "search_index.xml" },
			{ "wireless.cloud.example/forbidden_url.xml", "forbidden_url.xml" } };
	private static final Map<String, byte[]> docs = new HashMap<String, byte[]>();
	private static final Map<String, Long> modified = new HashMap<String, Long>();
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	/** Replaces the document at url (e.g. "http://sites.example/site_navigation.cxml"). */
	public static synchronized void put(String url, String xml) throws Exception {
		seed();
		String key = url.replaceFirst("^http://", "");
		Long before = modified.get(key);
		long now = System.currentTimeMillis() / 1000 * 1000;
		docs.put(key, xml.getBytes("UTF-8"));
		modified.put(key, before != null && now <= before ? before + 1000 : now);
	}

	@Override
	public void serve(WebServices.Request r) throws Exception {
		byte[] doc;
		long time;
		synchronized (NavigationService.class) {
			seed();
			doc = docs.get(r.host + r.path);
			time = doc == null ? 0 : modified.get(r.host + r.path);
		}
		if (doc == null) {
			r.reply(404, null, null);
			return;
		}
		try {
			String since = r.header("If-Modified-Since");
			if (since != null && Instant.from(HTTP_DATE.parse(since)).toEpochMilli() >= time) {
				r.reply(304, null, null);
				return;
			}
		} catch (Exception e) {
			// no usable date (the app sends "null" the first time): answer the document
		}
		r.setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(time)));
		r.reply(200, "text/xml; charset=utf-8", doc);
	}

	private static void seed() throws Exception {
		if (!docs.isEmpty())
			return;
		for (String[] seed : SEEDS) {
			File asset = new File("src/main/assets", seed[1]);
			if (asset.exists()) {
				docs.put(seed[0], Files.readAllBytes(asset.toPath()));
				modified.put(seed[0], asset.lastModified() / 1000 * 1000);
			}
		}
	}
}
