/*
 * Returns the external storage directory path, adding a trailing slash when it lacks one.
 */
package com.cyvolio.share.createtask;

import android.os.Environment;

public abstract class PathUtils {
	public static String getStoragePath() {
		String path = Environment.getExternalStorageDirectory().getPath();
		if (null != path && !path.endsWith("/"))
			path += "/";

		return path;
	}

}
