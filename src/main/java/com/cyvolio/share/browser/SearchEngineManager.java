/*
 * Builds the search engine list from string-array resources and tracks the default engine, whose
 * title is kept in the hosting Activity's private preferences. The constructor marks the engine
 * matching the saved title, getDefaultEngine supplies a fallback when none matched, and
 * setDefaultEngine re-marks the list and saves the new title.
 */
package com.cyvolio.share.browser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvolio.share.R;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineManager {
	Logger log = new Logger(SearchEngineManager.class);

	private Context context;

	public SearchEngineManager(Context context) {
		this.context = context;
		engines = new ArrayList<SearchEngineInfo>(10);
		// The cast means the context must be an Activity; with no saved title the default name is
		// btdigg.
		this.defaultEngineName = ((Activity) this.context).getPreferences(Context.MODE_PRIVATE).getString("default_engine_name", "btdigg");
		
		// engineResIds is already set because field initializers run before the constructor body.
		// Each array is read as title, icon number, page URL, so a non-numeric second entry throws
		// NumberFormatException.
		for (Integer resId : engineResIds) {
			String[] ss = context.getResources().getStringArray(resId);
			SearchEngineInfo se = new SearchEngineInfo(ss[0], Integer.parseInt(ss[1]), ss[2]);
			engines.add(se);
			if(se.getTitle().equals(defaultEngineName)){
				se.setDefaultFlag(true);
				defaultEngine = se;
			} else{
				se.setDefaultFlag(false);
			}
		}
	}

	private String defaultEngineName;

	private SearchEngineInfo defaultEngine;

	private List<SearchEngineInfo> engines;
	
	private Integer[] engineResIds = new Integer[] { 
			R.array.sinaweibo
	      , R.array.baidu
	      , R.array.google
	    };
			
	public List<SearchEngineInfo> getEngines() {
		return engines;
	}

	public SearchEngineInfo getDefaultEngine() {
		SearchEngineInfo engine;
		// The fallback is not stored, so each call decodes its bitmap again.
		if(null == defaultEngine){
			// fallback engine, built anew on each call
			engine = new SearchEngineInfo();
			engine.setTitle("btdigg");
			Bitmap favicon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.searchicon_weibo);
			engine.setSmallIcon(0);
			engine.setFavicon(favicon);
			engine.setPageUrl("http://btdigg.org/search?q={searchTerms}");
			engine.setEncode("GB2312");
		} else {
			engine = defaultEngine;
		}
		return engine;
	}
	
	/**
	 *  根据搜索引擎名来设置默认搜索引擎
	* @param title
	* @return  boolean 
	 */
	public boolean setDefaultEngine(String title){
		if (title != null && engines != null) {
			// With duplicate titles the last match wins. If none matches, every flag is cleared
			// but defaultEngine keeps its old value while the title is still saved.
			for (int index = 0, length = engines.size(); index < length; index++) {
				if (engines.get(index).getTitle().equals(title)) {
					engines.get(index).setDefaultFlag(true);
					defaultEngine = engines.get(index);
				} else {
					engines.get(index).setDefaultFlag(false);
				}
			}
			SharedPreferences.Editor editor =((Activity) context).getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("default_engine_name", title);
			editor.commit();
			this.defaultEngineName = title;
			return true;
		} else {
			return false;
		}
	}
}
