/*
 * Wraps one private preferences file, "xl_share_sp", behind typed getters and setters. Each put
 * commits immediately through an editor obtained once in the constructor. String sets are stored
 * natively from API level 11 and as a JSON array string below it, so getStringSet reads back in
 * the same mode putStringSet wrote.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用于存取SharedPreferences数据
 *
 */
public class PrefsHelper {

	private SharedPreferences prefs = null;
	/**
	 * Obtained once and reused for every put; commit after each change writes synchronously and
	 * returns only when done.
	 */
	private SharedPreferences.Editor editor = null;
	
	public PrefsHelper(Context context){
		prefs = context.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static PrefsHelper create(Context context){
		return new PrefsHelper(context);
	}
	
	public String getString(String key,String defValue){
		return prefs.getString(key, defValue);
	}
	
	public int getInt(String key,int defValue){
		return prefs.getInt(key, defValue);
	}
	
	public boolean getBoolean(String key,boolean defValue){
		return prefs.getBoolean(key, defValue);
	}
	
	public void putString(String key,String value){
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putInt(String key,int value){
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putBoolean(String key,boolean value){
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void putStringSet(String key, Set<String> values) {
		// Null or empty sets are ignored, so an existing stored value is left in place rather than
		// cleared.
		if (values == null || values.size() == 0)
			return;

		if (isStringSetSupported()) {
			editor.putStringSet(key, values);
			editor.commit();
		} else {
			// fallback to json compat mode (string set unsupported)
			JSONArray jsonArray = new JSONArray(values);
			editor.putString(key, jsonArray.toString());
			editor.commit();
		}
	}

	/**
	 * Returns a fresh copy, so callers may modify it without touching the stored set; returns null
	 * when the key is missing, has another type, or holds invalid JSON.
	 */
	public Set<String> getStringSet(String key) {
		if (isStringSetSupported()) {
			try {
				HashSet<String> resultSet = (HashSet<String>) prefs.getStringSet(key, null);
				if (resultSet != null) {
					return new HashSet<String>(resultSet);
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else {
			// fallback to json compat mode (string set unsupported)
			String jsonString = prefs.getString(key, null);
			if (jsonString != null) {
				Set<String> resultSet = new HashSet<String>();
				try {
					JSONArray jsonArray = new JSONArray(jsonString);
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						resultSet.add(jsonArray.getString(i));						
					}
					return resultSet;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	public static boolean isStringSetSupported() {
		return (Build.VERSION.SDK_INT >= 11);
	}
}
