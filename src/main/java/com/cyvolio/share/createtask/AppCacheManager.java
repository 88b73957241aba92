/*
 * Keeps one lazily created instance whose constructor creates the Cache/Thumb folder under the
 * download root when it is missing or not a directory, and gives out the scan folder and the scan
 * result file name. The path constants are computed once, when the class loads, from
 * DownloadPaths.
 */
package com.cyvolio.share.createtask;

import java.io.File;

public class AppCacheManager {
	private static final String shareDir = DownloadPaths.getDownloadDir() + "xlshare/";
	private static final String appDir = shareDir + "app/";
	private static final String scanDir = DownloadPaths.getDownloadDir() + "scan/";

	private static AppCacheManager instance = null;

	private AppCacheManager() {
		ensureThumbDir();
	}

	public static AppCacheManager getInstance() {
		if (null == instance) {
			instance = new AppCacheManager();
		}
		return instance;
	}

	public String getScanDir() {
		return scanDir;
	}
	
	public String getScanResultFileName() {
		return "ScanResult.txt";
	}
	
	private void ensureThumbDir() {
		String path = DownloadPaths.getDownloadDir() + "Cache/Thumb/";
		File db = new File(path);
		if ((!db.exists()) || (!db.isDirectory())) {
			db.mkdirs();
		}
	}
}
