package com.cyvolio.share.createtask;

import android.net.Uri;

import java.io.File;

public class TorrentUtils {
	/**
	 * The file URI of a readable .torrent file, or null when the path names no such file.
	 */
	public static String getTorrentUri(String path) {
		File file = path == null ? null : new File(path);
		return file != null && file.isFile() && file.canRead() ? Uri.fromFile(file).toString() : null;
	}
}
