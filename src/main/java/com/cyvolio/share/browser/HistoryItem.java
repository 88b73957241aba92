/*
 * Holds a page title and URL pair, of which only the URL is read back.
 */
package com.cyvolio.share.browser;

public class HistoryItem implements Cloneable {
	private String title;
	private String url;

	public HistoryItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
