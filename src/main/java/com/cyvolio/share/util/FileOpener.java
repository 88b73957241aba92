package com.cyvolio.share.util;

import java.io.File;
import java.util.Locale;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

/**
 * Hands a local file, or the folder that holds it, to whatever app on the device views it.
 */
public class FileOpener {

	public void openFile(Context context, String path) {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		view(context, Uri.fromFile(file), type == null ? "*/*" : type);
	}

	/**
	 * path is the full path of a file; the folder holding it is opened.
	 */
	public void openDirectory(Context context, String path) {
		File file = new File(path);
		view(context, Uri.fromFile(file.isDirectory() ? file : file.getParentFile()), "resource/folder");
	}

	private void view(Context context, Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_LONG).show();
		}
	}
}
