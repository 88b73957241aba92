package com.cyvolio.share.torrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a .torrent file on its own thread and reports to handler: 12345 with "size" (percent
 * done), 12346 on failure, 12347 with "fileFullPath" once the file is ready. A local path is
 * reported as it is. Nothing is reported after cancel().
 */
public class TorrentFetcher implements Runnable {

	private static final int MSG_PROGRESS = 12345;
	private static final int MSG_FAILED = 12346;
	private static final int MSG_DONE = 12347;

	private Logger logger = new Logger(TorrentFetcher.class);
	private Handler handler;
	private String source;
	private String saveDir;
	private String fileName;
	private volatile boolean canceled = false;

	/**
	 * @param saveDir directory to save into; empty means AppConfig.tempDirPath
	 */
	public TorrentFetcher(Handler handler, String urlOrLocalPath, String saveDir, String fileName) {
		this.handler = handler;
		this.source = urlOrLocalPath;
		this.saveDir = (saveDir == null || saveDir.equals("")) ? AppConfig.tempDirPath : saveDir;
		this.fileName = fileName;
	}

	public void cancel() {
		canceled = true;
	}

	public void run() {
		if (source == null || !source.startsWith("http")) {
			File local = new File(source == null ? "" : source);
			if (local.isFile()) {
				send(MSG_DONE, "fileFullPath", local.getAbsolutePath());
			} else {
				send(MSG_FAILED, null, null);
			}
			return;
		}
		File target = new File(saveDir, fileName);
		HttpURLConnection conn = null;
		try {
			target.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(source).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int n;
			try {
				while (!canceled && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						send(MSG_PROGRESS, "size", percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (canceled) {
				target.delete();
				return;
			}
			send(MSG_PROGRESS, "size", 100);
			send(MSG_DONE, "fileFullPath", target.getAbsolutePath());
		} catch (Exception e) {
			logger.warn("fetch " + source + " failed: " + e);
			target.delete();
			send(MSG_FAILED, null, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void send(int what, String key, Object value) {
		if (canceled || handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		if (value instanceof Integer) {
			data.putInt(key, (Integer) value);
		} else if (key != null) {
			data.putString(key, (String) value);
		}
		msg.setData(data);
		msg.sendToTarget();
	}
}
