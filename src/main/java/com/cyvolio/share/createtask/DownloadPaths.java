/*
 * Builds the download root by appending TDDOWNLOAD/ to the storage path from MiscUtils, which
 * already ends with a slash.
 */
package com.cyvolio.share.createtask;

public class DownloadPaths {
	public static String getDownloadDir() {
		return MiscUtils.getStoragePath() + "TDDOWNLOAD/";
	}
}
