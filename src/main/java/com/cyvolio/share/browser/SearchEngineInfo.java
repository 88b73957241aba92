/*
 * Plain holder for one search engine's title, small-icon number, page URL, favicon, text encoding
 * and default flag, filled by constructors and setters.
 */
package com.cyvolio.share.browser;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

public class SearchEngineInfo {
	
	public SearchEngineInfo() {
	}
	/**
	 * Built from the external storage directory each time an instance is created, before any
	 * constructor body runs; toString reports it.
	 */
	private String sdcardPath = Environment.getExternalStorageDirectory()
			.getPath() + "/LXDOWNLOAD/search/";
	private int id = -1;
	private String title;
	private String icon;
	private String iconLocalPath;
	private Bitmap favicon;
	private String pageUrl;
	private String encode;
	private boolean defaultFlag;
	private int smallIcon;

	/**
	 * Logs the icon number under the tag index; the no-argument constructor leaves title, URL and
	 * icon at their defaults of null and 0.
	 */
	public SearchEngineInfo(String title,int smallIcon,String pageUrl){
		this.title = title;
		this.pageUrl = pageUrl;
		Log.d("index", smallIcon+"");
		this.smallIcon = smallIcon;
	}
	
	
	
	/**
	 * Logs each read under the tag index before returning the value.
	 */
	public int getSmallIcon() {
		Log.d("index", "getSmall_icon="+smallIcon);
		return smallIcon;
	}



	public void setSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;
	}



	public void setFavicon(Bitmap bitmap) {
		this.favicon = bitmap;
	}

	public void setDefaultFlag(boolean flag) {
		this.defaultFlag = flag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	@Override
	public String toString() {
		return "SearchEngineInfo [sdcardpath=" + sdcardPath + ", id=" + id
				+ ", title=" + title + ", icon=" + icon + ", icon_local_path="
				+ iconLocalPath + ", favo=" + favicon + ", page_url="
				+ pageUrl + ", encode=" + encode + ", isDefaultEngine="
				+ defaultFlag + "]";
	}

}
