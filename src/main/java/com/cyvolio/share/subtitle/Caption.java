/*
 * Holds one subtitle entry: start and end times plus text. toContentValues flattens these into
 * start and end millisecond columns and a content column, so both times must be set first.
 */
package com.cyvolio.share.subtitle;

import android.content.ContentValues;

public class Caption {

	public SubtitleTime start;//开始时间
	public SubtitleTime end;//结束时间
	public String content = "";//字幕内容
	
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("start", start.milliseconds);
		values.put("end", end.milliseconds);
		values.put("content", content);
		return values;
	}
	
	public String toString() {
		return "Caption [start=" + start.milliseconds + ", end="
				+ end.milliseconds + ", content=" + content + "]";
	}
	
}
