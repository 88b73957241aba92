/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): cloud play (VOD). cloadVodtask
 * asks the cloud store (CloudStore) for a file's play addresses, the stored original and the 480P /
 * 720P copies the media host holds at versionUrl(file, lines) (a test puts them there with
 * WebServices.putFile; this stand-in transcodes nothing), and answers through
 * cloudVodtaskCallBackNotify on the engine's thread. A VOD task (createvodtask) fetches its address
 * into the play folder; getlocalurl hands the player that local copy once it is complete.
 */
package com.cyvolio.share.stub;

import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.util.ReflectionHelpers;

public class EngineVod {
	/** resultCode for a file the cloud does not hold, and for a caller not signed in. */
	static final int NOT_FOUND = 404, NOT_SIGNED_IN = 3;
	/** VOD task ids start here, apart from local download task ids. */
	private static final int FIRST_ID = 1000001;
	private static final Map<Integer, VodTask> tasks = new HashMap<Integer, VodTask>();
	private static int nextId = FIRST_ID;
	private static String playPath = System.getProperty("java.io.tmpdir");

	static {
		EngineLocal.otherTasks = EngineVod::gettaskrunningstatus;
	}

	/** A VOD task: its address fetched into file, with the bytes done and the speed so far. */
	private static class VodTask {
		String url;
		File file;
		volatile long done, size;
		volatile int speed;
		volatile boolean complete, stopped;
	}

	/** Where the media host serves the copy of cloud file f transcoded to 480 or 720 lines. */
	public static String versionUrl(CloudStore.CloudTask f, int lines) {
		return f.playUrl().replaceFirst(":8080/0/", ":8080/" + lines + "/");
	}

	/*
	 * After errorCode come (url, size) for SD (the original), HD (none here), 480 and 720; the rest
	 * echoes the request.
	 */
	static int cloadVodtask(final DownloadEngine engine, int customType, int original, final String dialogName, final String serialNo, final long fileSize, int transcodingScheme, final int bandWidth, final long fileType, final String playHashValue, final String vipSid, final String vipType, final String additional, final long checkFlag) {
		final Accounts.Account user = EngineAccount.user();
		new Thread(new Runnable() {
			@Override
			public void run() {
				CloudStore.CloudTask f = user == null ? null : CloudStore.byGcid(serialNo);
				final int result = user == null ? NOT_SIGNED_IN : f == null ? NOT_FOUND : 0;
				final String sd = f == null ? "" : f.playUrl();
				final long sdSize = f == null ? 0 : f.size;
				final long size480 = f == null ? 0 : contentLength(versionUrl(f, 480));
				final long size720 = f == null ? 0 : contentLength(versionUrl(f, 720));
				final String url480 = size480 > 0 ? versionUrl(f, 480) : "";
				final String url720 = size720 > 0 ? versionUrl(f, 720) : "";
				EngineAccount.onEngineThread(engine, new Runnable() {
					@Override
					public void run() {
						engine.cloudVodtaskCallBackNotify(result, sd, sdSize, "", 0, url480, size480, url720, size720,
								fileType, bandWidth, fileSize, dialogName, serialNo, playHashValue, vipSid, vipType,
								additional, checkFlag);
					}
				});
			}
		}, "engine-cloud-vod").start();
		return 0;
	}

	/** The size the media host gives for url, or 0 when it holds nothing there. */
	private static long contentLength(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("HEAD");
			long size = c.getResponseCode() == 200 ? c.getContentLengthLong() : 0;
			c.disconnect();
			return Math.max(size, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Creates the task, sets the engine's mTaskId to it and starts fetching vodUrl. */
	static int createvodtask(DownloadEngine engine, String vodUrl, String userCookie, boolean useVipRes) {
		final VodTask t = new VodTask();
		final int id;
		synchronized (EngineVod.class) {
			id = nextId++;
			tasks.put(id, t);
			t.url = vodUrl;
			t.file = new File(playPath, "vod" + id);
		}
		ReflectionHelpers.setField(engine, "mTaskId", id);
		// The engine is handed a header line, "Cookie: userid=...\r\n".
		final String cookie = userCookie == null ? "" : userCookie.replaceFirst("^Cookie:", "").trim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(t, cookie);
			}
		}, "engine-vod-" + id).start();
		return 0;
	}

	private static void fetch(VodTask t, String cookie) {
		long start = System.currentTimeMillis();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(t.url).openConnection();
			c.setRequestProperty("Cookie", cookie);
			if (c.getResponseCode() != 200)
				return;
			t.size = c.getContentLengthLong();
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(t.file);
			byte[] buf = new byte[16384];
			for (int n; !t.stopped && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				t.done += n;
				t.speed = (int) (t.done * 1000 / Math.max(1, System.currentTimeMillis() - start));
			}
			out.close();
			in.close();
			t.complete = !t.stopped;
		} catch (Exception e) {
			// the task stays incomplete, as a failed fetch leaves it
		}
	}

	/** The local copy of the task's media once it is complete, else null. */
	static synchronized String getlocalurl(DownloadEngine engine, int taskId) {
		VodTask t = tasks.get(taskId);
		return t != null && t.complete ? t.file.getPath() : null;
	}

	static int destroyvodtask(DownloadEngine engine, int taskId) {
		VodTask t;
		synchronized (EngineVod.class) {
			t = tasks.remove(taskId);
		}
		if (t == null)
			return -1;
		t.stopped = true;
		t.file.delete();
		return 0;
	}

	/** Answers gettaskrunningstatus for VOD tasks: mTaskInfo gets their progress and bytes per second. */
	static synchronized int gettaskrunningstatus(DownloadEngine engine, int taskId) {
		VodTask t = tasks.get(taskId);
		if (t == null)
			return -1;
		TaskInfo info = engine.mTaskInfo;
		info.mTaskId = taskId;
		info.downloadedSize = t.done;
		info.fileSize = t.size;
		info.mTaskState = t.complete ? 3 : 1;
		info.mDownloadSpeed = t.complete ? 0 : t.speed;
		return 0;
	}

	static String getUrlHashByUrl(DownloadEngine engine, String url, int length) {
		return CloudStore.urlHash(url);
	}

	static synchronized int setkankanpath(DownloadEngine engine, String path) {
		playPath = path;
		new File(path).mkdirs();
		return 0;
	}

	/** The host the task's media came from, or "" for an unknown task. */
	static synchronized String getVodFinalServerHost(DownloadEngine engine, long taskId) {
		VodTask t = tasks.get((int) taskId);
		return t == null ? "" : URI.create(t.url).getHost();
	}

	static synchronized int uiNotifyStartPlay(DownloadEngine engine, long taskId) {
		return tasks.containsKey((int) taskId) ? 0 : -1;
	}
}
