/*
 * Holds one navigation site entry (name, URL, category type, icon references, flags) and turns it
 * into ContentValues for a database row. The full constructor derives the drawable resource from
 * the type through getIconRes, while the short one takes the resource as given. saveIcon builds a
 * file path from the entry name under the folder held in sdcardPath and creates a file there.
 * equals compares names only.
 */
package com.cyvolio.share.model;

import android.content.ContentValues;
import android.os.Environment;
import android.util.Log;

import com.cyvolio.share.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SiteNavigation implements Serializable {
	
	private int id = 0;             	// 数据库本身的id
	private int index = 0;				// 排序序号
	private int type = 0;				// 网址类型
	private String name = null;			// 网址名称
	private String iconString = null;	// 远程图标
	private String iconLocalPath = null;// 本地图标路径
	private int icon = 0;				// 图标资源id，与type有关
	private int isWeb = 0;				// 是否是网址
	private int isDel = 0;
	private boolean isShow = false;		// 界面中是否显示
	private String url = null;			// 网址
	/**
	 * Resolved from the external storage directory when each instance is built; as a non-transient
	 * field it is serialized along with the object.
	 */
	private String sdcardPath = Environment.getExternalStorageDirectory().getPath() + "/LXDOWNLOAD/xlshare/" ;
	
	public SiteNavigation() {
		
	}
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public int getIsWeb() {
		return isWeb;
	}

	public int getIsDel() {
		return isDel;
	}

	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}

	/**
	 * The icon resource is computed from type rather than passed in: type 3 gives the movie
	 * selector, and an unlisted type such as 0 gives the default background selector.
	 */
	public SiteNavigation(int id, int index, int type, String name, String icon, String localIcon,
			String url, int isWeb, int isDel) {
		this.id = id;
		this.index = index;
		this.type = type;
		this.name = name;
		this.iconString = icon;
		this.iconLocalPath = localIcon;
		this.icon = getIconRes(type);
		this.url = url;
		this.isWeb = isWeb;
		this.isDel = isDel;
	}
	
	/**
	 * Leaves id and index at 0 and both icon strings null, so toContentValues writes p_index 0 and
	 * null icon columns for entries built here.
	 */
	public SiteNavigation(int type, String name, int icon, String url, int isWeb, int isDel) {
		this.type = type;
		this.name = name;
		this.icon = icon;
		this.url = url;
		this.isWeb = isWeb;
		this.isDel = isDel;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	
	/**
	 * Two entries are equal when their names match, whatever their URL or type.
	 */
	@Override
    public boolean equals(Object object) {
		boolean isEqual = false;
		SiteNavigation site = (SiteNavigation) object;
		if (site.name.equals(this.name)) {
			isEqual = true;
		}
		return isEqual;
    }
	
	public int getId() {
		return id;
	}
	
	/**
	 * 根据 type 大分类获取 默认图标的资源ID
	 */
	public int getIconRes(int type) {
		int icon = 0;
		switch (type) {
		case 1: //软件
			icon = R.drawable.suggest_apk_selector;
			break;
		case 2: //游戏
			icon = R.drawable.suggest_game_selector;			
			break;
		case 3: //电影
			icon = R.drawable.suggest_movie_selector;
			break;
		case 4: //电视剧
			icon = R.drawable.suggest_series_selector;
			break;
		case 5: //动漫
			icon = R.drawable.suggest_cartoon_selector;
			break;
		default:
			icon = R.drawable.website_item_defaultbkg_selector;
			break;
		}
		return icon;
		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconString(String icon) {
		this.iconString = icon;
	}

	public int getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setIconLocalPath(String path) {
		this.iconLocalPath = path;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "SiteNavigation [id=" + id + ", index=" + index + ", name="
				+ name + ", iconString=" + iconString + ", iconLocalPath=" + iconLocalPath
				 + ", icon=" + icon + ", url=" + url + ", isweb="
				+ isWeb + ", isdel=" + isDel + ", is_show=" + isShow + ", sdcardpath=" + sdcardPath + "]";
	}
	
	/**
	 * 在外部存储创建图标文件
	 * @return png文件存储路径
	 */
	public String saveIcon() {
		String path = null;
		// Strips slashes so the name cannot add directory levels to the path.
		String fileName = name.replace("/", "").replace("//", "");
		// A name longer than 30 characters keeps only its first 29, so a 31-character name becomes
		// 29 characters while a 30-character one stays whole.
		if (fileName.length() > 30) {
			fileName = fileName.substring(0, 29);
		}
		try {
			// Spaces become '+' and non-ASCII characters become %XX sequences; if encoding throws,
			// the unencoded name is kept.
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		path = sdcardPath+ fileName + ".png";
		Log.d("path","path=" + path);
		File dir = new File(sdcardPath);
		// The folder chain is made on first use; if it still cannot exist, createNewFile throws an
		// IOException below and the method returns null.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(path);
		try {
			// Opening the stream truncates any existing file of that name, so a non-null result
			// points to a file of zero length.
			file.createNewFile();
			FileOutputStream fileOutput = new FileOutputStream(file);
			if (fileOutput != null) {
				fileOutput.flush();
				fileOutput.close();				
			} else {
				path = null;
			}
		} catch (IOException e) {
			path = null;
		}
		return path;
	}
	/**
	 * The id, icon resource and isShow flag are not written; index goes to the p_index column.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("name", name);
		values.put("p_index", index);
		values.put("local_icon", iconLocalPath);
		values.put("web_icon", iconString);
		values.put("url", url);
		values.put("isweb", isWeb);
		values.put("isdel", isDel);
		return values;
	}
}
