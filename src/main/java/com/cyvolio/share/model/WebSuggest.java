/*
 * Carries one suggested website (name, URL, category, small and big icon references, added flag)
 * between a database row and the app, turning the stored integer flag into a boolean and back.
 */
package com.cyvolio.share.model;

import android.content.ContentValues;

public class WebSuggest {
	
	private int id;
	private String name;
	private String url;
	private int classification;
	private String smallIcon;
	private String bigIcon;
	private boolean hasAdd;
	public WebSuggest() {
	}
	public WebSuggest(int id, String name, String url, int classification,
			String small_icon, String big_icon, int hasAdd) {
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.classification = classification;
		this.smallIcon = small_icon;
		this.bigIcon = big_icon;
		// Only 1 means added; 0, 2 or any other value reads as not added.
		this.hasAdd = (hasAdd == 1) ? true : false;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getClassification() {
		return classification;
	}
	public void setClassification(int classification) {
		this.classification = classification;
	}
	public String getSmallIcon() {
		return smallIcon;
	}
	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}
	public String getBigIcon() {
		return bigIcon;
	}
	public void setBigIcon(String bigIcon) {
		this.bigIcon = bigIcon;
	}
	public boolean isHasAdd() {
		return hasAdd;
	}
	public void setHasAdd(boolean hasAdd) {
		this.hasAdd = hasAdd;
	}
	
	/**
	 * 获取相应的contentValues 数据
	 * @return 对应网址的 contentValues 数据
	 */
	public ContentValues toContentValues() {
		// The id is not written; the category goes under the key classfication exactly as spelled,
		// and hasAdd is stored back as 1 or 0, mirroring the constructor.
		ContentValues cv = new ContentValues();
		cv.put("big_icon", bigIcon);
		cv.put("classfication", classification);
		cv.put("has_add", hasAdd ? 1 : 0);
		cv.put("name", name);
		cv.put("small_icon", smallIcon);
		cv.put("url", url);
		return cv;
	}
	@Override
	public String toString() {
		return "WebSuggest [name=" + name + ", url=" + url + ", classification="
				+ classification + ", small_icon=" + smallIcon + ", big_icon="
				+ bigIcon + ", hasAdd=" + hasAdd + "]";
	}
	
}
