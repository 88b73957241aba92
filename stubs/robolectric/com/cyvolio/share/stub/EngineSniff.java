/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): resource sniffing. nativeGetUrl
 * fetches the page over HTTP on a thread of its own, as the native side does, reports each
 * downloadable link on it through addUrlList (name, size from a HEAD request, type as
 * FileTypeUtil.getFileType), then getUrlOver; isUrlDownloadable decides from the link alone.
 */
package com.cyvolio.share.stub;

import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.FileTypeUtil;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EngineSniff {
	private static final Pattern LINK = Pattern.compile("(?i)(?:href|src)\\s*=\\s*[\"']([^\"'<>]+)[\"']");
	private static final Set<String> FILES = new HashSet<String>(Arrays.asList("torrent", "apk", "exe", "msi", "zip",
			"rar", "7z", "iso", "gz", "bz2", "rmvb", "rm", "avi", "mkv", "mp4", "3gp", "flv", "f4v", "wmv", "mpg",
			"mpeg", "mov", "ts", "m4v", "mp3", "wma", "wav", "flac", "ape", "aac", "ogg", "pdf", "doc", "docx", "xls",
			"xlsx", "ppt", "pptx", "chm", "epub", "txt"));
	private static final AtomicInteger lastId = new AtomicInteger();

	static boolean isUrlDownloadable(DownloadEngine engine, String url) {
		if (url == null) {
			return false;
		}
		String link = url.trim().toLowerCase(Locale.US);
		if (link.startsWith("magnet:?") || link.startsWith("ed2k://") || link.startsWith("thunder://")) {
			return true;
		}
		if (!link.startsWith("http://") && !link.startsWith("https://") && !link.startsWith("ftp://")) {
			return false;
		}
		String path = link.replaceFirst("[?#].*$", "");
		path = path.substring(path.indexOf("//") + 2);
		String file = path.substring(path.lastIndexOf('/') + 1);
		int dot = file.lastIndexOf('.');
		return path.indexOf('/') > 0 && dot > 0 && FILES.contains(file.substring(dot + 1));
	}

	static int nativeGetUrl(final DownloadEngine engine, final String url) {
		final int id = lastId.incrementAndGet();
		new Thread(new Runnable() {
			public void run() {
				engine.getUrlOver(sniff(engine, url), url);
			}
		}, "sniff-" + id).start();
		return id;
	}

	private static boolean sniff(DownloadEngine engine, String pageUrl) {
		String page;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			String type = conn.getContentType();
			Matcher cs = Pattern.compile("(?i)charset=([\\w-]+)").matcher(type == null ? "" : type);
			page = new String(readAll(conn.getInputStream()), cs.find() ? cs.group(1) : "UTF-8");
			conn.disconnect();
		} catch (Exception e) {
			return false;
		}
		Set<String> links = new LinkedHashSet<String>();
		Matcher m = LINK.matcher(page);
		while (m.find()) {
			String link = m.group(1).trim().replace("&amp;", "&");
			try {
				if (!link.matches("^[a-zA-Z][\\w+.-]*:.*")) {
					link = URI.create(pageUrl).resolve(link.replace(" ", "%20")).toString();
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (isUrlDownloadable(engine, link) && links.add(link)) {
				engine.addUrlList(0, 0, 0, FileTypeUtil.getFileType(link), size(link), name(link), link);
			}
		}
		return true;
	}

	/** The file name a link gives: a magnet's dn, else its last path segment, decoded. */
	private static String name(String link) {
		try {
			if (link.toLowerCase(Locale.US).startsWith("magnet:")) {
				Matcher dn = Pattern.compile("[?&]dn=([^&]+)").matcher(link);
				return dn.find() ? URLDecoder.decode(dn.group(1), "UTF-8") : link;
			}
			String path = link.replaceFirst("[?#].*$", "");
			return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
		} catch (Exception e) {
			return link;
		}
	}

	/** Content-Length from a HEAD request for http links; 0 when unknown. */
	private static long size(String link) {
		if (!link.startsWith("http")) {
			return 0;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			long size = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLengthLong() : 0;
			conn.disconnect();
			return Math.max(size, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
