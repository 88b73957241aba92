package com.cyvolio.share;

import android.net.Uri;

/**
 * Recognises the http links of the scan-code portal, whose page answers a JSON task description
 * (see LxTaskInfo) when asked with an Accept: application/json header. parse returns null for any
 * other link, so callers fall back to resolving the link as a plain http address.
 */
public class XunleiScanCodeParser {
	public static final String PORTAL_HOST = "scan.example";

	public final String url;

	private XunleiScanCodeParser(String url) {
		this.url = url;
	}

	public static XunleiScanCodeParser parse(String url) {
		if (url == null) {
			return null;
		}
		String host = Uri.parse(url.trim()).getHost();
		return PORTAL_HOST.equalsIgnoreCase(host) ? new XunleiScanCodeParser(url.trim()) : null;
	}
}
