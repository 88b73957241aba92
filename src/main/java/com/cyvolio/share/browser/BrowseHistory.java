/*
 * Keeps an ordered list of visited pages with a cursor into it, like a back and forward stack.
 * addItem either moves the cursor to an entry with the same URL or drops everything after the
 * cursor before appending. goBack and goForward step the cursor and return the URL stored there.
 */
package com.cyvolio.share.browser;

import com.cyvolio.share.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowseHistory implements Serializable, Cloneable {
	Logger log = new Logger(BrowseHistory.class);
	int capacity = 30;
	private ArrayList<HistoryItem> items = new ArrayList<HistoryItem>(capacity);
	/**
	 * -1 means there is no current entry; getItem returns null for it and for any other
	 * out-of-range index.
	 */
	private int currentIndex = -1;
	private boolean loaded;

	public synchronized HistoryItem getCurrent() {
		return getItem(currentIndex);
	}

	public String goForward() {
		++currentIndex;
		return getCurrent().getUrl();
	}

	public String goBack() {
		--currentIndex;
		return getCurrent().getUrl();
	}

	public synchronized int getCurrentIndex() {
		log.debug("getCurrentIndex=" + currentIndex);
		return currentIndex;
	}

	public synchronized HistoryItem getItem(int index) {
		if (index < 0 || index >= size()) {
			return null;
		} else {
			return items.get(index);
		}
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void markLoaded() {
		loaded = true;
	}

	public synchronized void addItem(String url, String title) {
		log.debug("addHistoryItem url=" + url);
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			if (items.get(i).getUrl().equals(url)) {
				currentIndex = i;
				return;
			}
		}
		// Example: with 5 entries and the cursor at 2, the cursor moves to 3, entries 4 and 3 are
		// removed, and the new page is appended as entry 3; with the cursor already at 4 nothing
		// is removed.
		++currentIndex;
		int itemsSize = items.size();
		// 从当前位置开始截掉后面的记录
		if (currentIndex != itemsSize) {
			for (int i = itemsSize - 1; i >= currentIndex; i--) {
				HistoryItem item = items.remove(i);
			}
		}
		items.add(new HistoryItem(title, url));
	}

	public synchronized void clear() {
		items.clear();
		currentIndex = -1;
		loaded = false;
	}
}
