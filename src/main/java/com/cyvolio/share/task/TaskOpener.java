package com.cyvolio.share.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.widget.Toast;

import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.FileOpener;

/**
 * Opens an offline task's file that is not on the device: fetches task.mUrl with the task's
 * cookie into AppConfig.tempDirPath under the task's file name, then opens it with FileOpener.
 */
public class TaskOpener {
	private final Activity activity;

	public TaskOpener(Activity activity) {
		this.activity = activity;
	}

	public void open(final TaskInfo task) {
		Toast.makeText(activity, "正在获取文件...", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				final File file = new File(AppConfig.tempDirPath, task.mFileName);
				final boolean ok = fetch(task, file);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							new FileOpener().openFile(activity, file.getPath());
						} else {
							Toast.makeText(activity, "文件获取失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	private boolean fetch(TaskInfo task, File file) {
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(task.mUrl).openConnection();
			if (task.cookie != null) {
				conn.setRequestProperty("Cookie", task.cookie);
			}
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
