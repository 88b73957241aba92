package com.cyvolio.share;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task description answered by the scan-code portal: {"returnInt":0,"data":{"url":...,"name":...}}.
 * A reply without data or url fails with JSONException, which callers show as a failed scan.
 */
public class LxTaskInfo {
	public String url;
	public String name = "";

	public static LxTaskInfo fromJson(JSONObject json) throws JSONException {
		JSONObject data = json.getJSONObject("data");
		LxTaskInfo info = new LxTaskInfo();
		info.url = data.getString("url");
		info.name = data.optString("name", "");
		return info;
	}
}
