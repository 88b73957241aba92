/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area, local
 * download tasks. Each running task is a real HTTP download (java.net) on its own thread into
 * <folder>/<name>.td, with its settings beside it in <name>.cfg; when done the .td is renamed to the
 * name. The task list is kept in download_tasks.json in the app's files folder, so getAllTasks
 * reports it after a restart. Task ids count up from 1; an id this area did not make is answered by
 * otherTasks (the VOD area's play tasks) or refused with 102434. States as the Java side reads them:
 * 0 waiting, 1 running, 2 paused, 3 done, 4 failed.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import android.os.Handler;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntBiFunction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

class EngineLocal {
	static final int INVALID_TASK_ID = 102434, TASK_EXISTS = 102409, FILE_EXISTS = 102416, NO_ACCESS = 13,
			NO_SPACE = 3173, CREATE_FAILED = 107, WRITE_FAILED = 108;

	/** Answers gettaskrunningstatus for task ids another area made (EngineVod sets it). */
	static volatile ToIntBiFunction<DownloadEngine, Integer> otherTasks;

	static final class Task {
		int id, from, error;
		volatile int state;
		String url, dir, name, cookie, cid, gcid, oGcid, server;
		boolean fromLX;
		volatile long size, done, speed;
		volatile Thread worker;

		File file(String suffix) {
			return new File(dir, name + suffix);
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("id", id).put("state", state).put("url", url).put("dir", dir).put("name", name)
					.put("cookie", cookie).put("cid", cid).put("gcid", gcid).put("o_gcid", oGcid).put("server", server)
					.put("fromLX", fromLX).put("from", from).put("size", size).put("done", done);
		}

		static Task of(JSONObject o) {
			Task t = new Task();
			t.id = o.optInt("id");
			t.state = o.optInt("state");
			t.url = o.optString("url", null);
			t.dir = o.optString("dir", null);
			t.name = o.optString("name", null);
			t.cookie = o.optString("cookie", null);
			t.cid = o.optString("cid", null);
			t.gcid = o.optString("gcid", null);
			t.oGcid = o.optString("o_gcid", null);
			t.server = o.optString("server", null);
			t.fromLX = o.optBoolean("fromLX");
			t.from = o.optInt("from");
			t.size = o.optLong("size");
			t.done = o.optLong("done");
			return t;
		}
	}

	private static DownloadEngine owner;
	private static final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	private static int nextId = 1, downloadNum = 1, limitKb = -1;
	private static long nextSlot;

	/** The folder setdownloadpath accepted: where a task made without one goes. */
	private static String downloadPath;

	/** The task list of this engine; a new engine (a restart) reloads the saved list. */
	private static synchronized Map<Integer, Task> tasks(DownloadEngine engine) {
		if (engine != owner) {
			for (Task t : tasks.values())
				stop(t);
			tasks.clear();
			owner = engine;
			nextId = 1;
			try {
				JSONArray saved = new JSONArray(new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8));
				for (int i = 0; i < saved.length(); i++) {
					Task t = Task.of(saved.getJSONObject(i));
					if (t.state != 3) {
						t.state = t.state == 4 ? 4 : 2;
						t.done = t.file(".td").length();
					}
					tasks.put(t.id, t);
					nextId = Math.max(nextId, t.id + 1);
				}
			} catch (Exception e) {
				// no saved list yet
			}
		}
		return tasks;
	}

	private static File store() {
		Context context = ReflectionHelpers.getField(owner, "mContext");
		return new File(context.getFilesDir(), "download_tasks.json");
	}

	private static synchronized void save() {
		try {
			JSONArray list = new JSONArray();
			for (Task t : tasks.values())
				list.put(t.json());
			store().getParentFile().mkdirs();
			Files.write(store().toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Runs a callback on the engine's message thread, as the Java side expects its callbacks. */
	private static void post(DownloadEngine engine, Runnable r) {
		Handler h = ReflectionHelpers.getField(engine, "mMessageHandler");
		if (h == null || !h.post(r))
			r.run();
	}

	private static void changed(DownloadEngine engine, Task t) {
		save();
		final int id = t.id, state = t.state, error = t.error;
		final String name = t.name, dir = t.dir;
		post(engine, () -> engine.taskStateChangedNotify(id, state, error, name, dir));
	}

	static int addCfgTask(DownloadEngine engine, String path) {
		try {
			File cfg = new File(path);
			Task t = Task.of(new JSONObject(new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8)));
			t.dir = cfg.getParent();
			t.name = cfg.getName().replaceFirst("\\.cfg$", "");
			t.state = 2;
			t.done = t.file(".td").length();
			return add(engine, t);
		} catch (Exception e) {
			return NO_ACCESS;
		}
	}

	static int addFileTask(DownloadEngine engine, String path, String name, long fileSize) {
		Task t = new Task();
		t.dir = path;
		t.name = name;
		t.size = t.done = fileSize;
		t.state = 3;
		return add(engine, t);
	}

	private static synchronized int add(DownloadEngine engine, Task t) {
		for (Task o : tasks(engine).values())
			if (new File(o.dir, o.name).equals(new File(t.dir, t.name)))
				return TASK_EXISTS;
		t.id = nextId++;
		tasks.put(t.id, t);
		ReflectionHelpers.setField(engine, "mTaskId", t.id);
		save();
		return 0;
	}

	static int createtaskbycid(DownloadEngine engine, long fileSize, String gcid, String cid, String path, String localFileName, String cookie, String url, boolean isFromLX, int from) {
		return create(engine, url, path, localFileName, cookie, fileSize, gcid, null, cid, isFromLX, from);
	}

	static int createtaskbyurl(DownloadEngine engine, String url, String path, String localFileName, String cookie, boolean useProxyServer, boolean startpos, long filesize, String o_gcid, int from, String cid) {
		return create(engine, url, path, localFileName, cookie, filesize, null, o_gcid, cid, false, from);
	}

	private static synchronized int create(DownloadEngine engine, String url, String dir, String name, String cookie,
			long size, String gcid, String oGcid, String cid, boolean fromLX, int from) {
		if (dir == null)
			dir = downloadPath;
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs() || !folder.canWrite())
			return NO_ACCESS;
		if (new File(folder, name).exists())
			return FILE_EXISTS;
		if (size > folder.getUsableSpace())
			return NO_SPACE;
		Task t = new Task();
		t.url = url;
		t.dir = dir;
		t.name = name;
		t.cookie = cookie;
		t.size = size;
		t.gcid = gcid;
		t.oGcid = oGcid;
		t.cid = cid;
		t.fromLX = fromLX;
		t.from = from;
		int ret = add(engine, t);
		if (ret == 0)
			schedule(engine);
		return ret;
	}

	static synchronized int destroytask(DownloadEngine engine, int taskId, boolean deleteFile) {
		Task t = tasks(engine).remove(taskId);
		if (t == null)
			return INVALID_TASK_ID;
		stop(t);
		t.file(".td").delete();
		t.file(".cfg").delete();
		if (deleteFile)
			t.file("").delete();
		save();
		schedule(engine);
		return 0;
	}

	static synchronized int getAllTasks(DownloadEngine engine) {
		// addTaskItem puts each entry at the head, so the oldest goes first and the newest ends on top.
		for (Task t : tasks(engine).values())
			engine.addTaskItem(t.id, t.state, t.name, t.dir, t.url, t.done, t.size, t.cid, t.cookie, t.fromLX,
					t.server != null, TaskInfo.ETT_URL, t.gcid, t.oGcid, t.from);
		return 0;
	}

	static int gettaskrunningstatus(DownloadEngine engine, int taskId) {
		Task t;
		synchronized (EngineLocal.class) {
			t = tasks(engine).get(taskId);
		}
		if (t == null) {
			ToIntBiFunction<DownloadEngine, Integer> others = otherTasks;
			return others != null ? others.applyAsInt(engine, taskId) : INVALID_TASK_ID;
		}
		TaskInfo info = engine.mTaskInfo;
		info.mTaskId = t.id;
		info.mTaskState = t.state;
		info.downloadedSize = t.done;
		info.fileSize = t.size;
		info.mDownloadSpeed = (int) (t.state == 1 ? t.speed : 0);
		info.mDownloadSpeedFromLX = t.server != null ? info.mDownloadSpeed : 0;
		return 0;
	}

	static synchronized int pausetask(DownloadEngine engine, int taskId) {
		Task t = tasks(engine).get(taskId);
		if (t == null)
			return INVALID_TASK_ID;
		if (t.state == 2)
			return 0;
		if (t.state != 0 && t.state != 1)
			return -1;
		stop(t);
		t.state = 2;
		changed(engine, t);
		schedule(engine);
		return 0;
	}

	static synchronized int resumetask(DownloadEngine engine, int taskId) {
		Task t = tasks(engine).get(taskId);
		if (t == null)
			return INVALID_TASK_ID;
		if (t.state != 2 && t.state != 4)
			return t.state == 3 ? -1 : 0;
		if (t.size - t.done > new File(t.dir).getUsableSpace())
			return NO_SPACE;
		t.state = 0;
		t.error = 0;
		changed(engine, t);
		schedule(engine);
		return 0;
	}

	static synchronized int setdownloadnum(DownloadEngine engine, int num) {
		if (num < 1)
			return -1;
		tasks(engine);
		downloadNum = num;
		schedule(engine);
		return 0;
	}

	static synchronized int setdownloadpath(DownloadEngine engine, String path) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
			return NO_ACCESS;
		downloadPath = path;
		return 0;
	}

	static synchronized int addServerResource(DownloadEngine engine, int taskId, String url, String cookie) {
		Task t = tasks(engine).get(taskId);
		if (t == null)
			return INVALID_TASK_ID;
		t.server = url;
		save();
		return 0;
	}

	static synchronized int getlimitdownloadspeed(DownloadEngine engine) {
		return limitKb;
	}

	/** The limit in KB/s for all downloads together; -1 or 0 means none. */
	static synchronized int limitdownloadspeed(DownloadEngine engine, int speedType) {
		if (speedType < -1)
			return -1;
		limitKb = speedType;
		return 0;
	}

	/**
	 * Asks for high-speed traffic of the member's flux allowance. The flux account is a billing
	 * service: this stand-in has no allowance to give and answers 107541 (not enough flux), on the
	 * message thread, which has the Looper the callback needs.
	 */
	static int takeOffFluxFormHighSpeed(DownloadEngine engine, long lxTaskId, long fileId, String reqUrl, String cookie, int taskId) {
		final long size;
		synchronized (EngineLocal.class) {
			Task t = tasks(engine).get(taskId);
			if (t == null)
				return INVALID_TASK_ID;
			size = t.size;
		}
		post(engine, () -> engine.jniCall_takeOffFluxFormHighSpeedCallBack(107541, 0L, size, reqUrl, cookie, taskId,
				fileId, lxTaskId));
		return 0;
	}

	/** Starts waiting tasks, oldest first, while fewer than downloadNum run. */
	private static synchronized void schedule(DownloadEngine engine) {
		int running = 0;
		for (Task t : tasks.values())
			if (t.state == 1)
				running++;
		for (Task t : tasks.values()) {
			if (t.state != 0)
				continue;
			if (running++ >= downloadNum)
				break;
			t.state = 1;
			Thread worker = new Thread(() -> download(engine, t), "download-" + t.id);
			worker.setDaemon(true);
			t.worker = worker;
			writeCfg(t);
			changed(engine, t);
			worker.start();
		}
	}

	private static void writeCfg(Task t) {
		try {
			Files.write(t.file(".cfg").toPath(), t.json().toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// the download itself reports a folder it cannot write
		}
	}

	private static void stop(Task t) {
		if (t.worker != null)
			t.worker.interrupt();
		t.worker = null;
		t.speed = 0;
	}

	private static synchronized boolean ended(DownloadEngine engine, Task t, int state, int error) {
		if (t.worker != Thread.currentThread())
			return false;
		t.worker = null;
		t.speed = 0;
		t.state = state;
		t.error = error;
		if (state == 3)
			t.file(".cfg").delete();
		changed(engine, t);
		schedule(engine);
		return true;
	}

	private static void download(DownloadEngine engine, Task t) {
		Thread me = Thread.currentThread();
		File td = t.file(".td");
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(t.url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (t.cookie != null && !t.cookie.isEmpty()) {
				if (t.cookie.contains(": ")) {
					for (String line : t.cookie.split("\r\n")) {
						int colon = line.indexOf(": ");
						if (colon > 0)
							c.setRequestProperty(line.substring(0, colon), line.substring(colon + 2));
					}
				} else {
					c.setRequestProperty("Cookie", t.cookie);
				}
			}
			long have = td.length();
			if (have > 0)
				c.setRequestProperty("Range", "bytes=" + have + "-");
			int code = c.getResponseCode();
			if (code >= 400) {
				ended(engine, t, 4, code);
				return;
			}
			if (code != 206)
				have = 0;
			long length = c.getContentLengthLong();
			if (length >= 0) {
				t.size = have + length;
				save();
			}
			t.done = have;
			OutputStream out;
			try {
				out = new FileOutputStream(td, have > 0);
			} catch (FileNotFoundException e) {
				ended(engine, t, 4, CREATE_FAILED);
				return;
			}
			long mark = System.currentTimeMillis(), markDone = have;
			try (InputStream in = c.getInputStream(); OutputStream o = out) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					if (t.worker != me)
						return;
					try {
						o.write(buf, 0, n);
					} catch (IOException e) {
						ended(engine, t, 4, WRITE_FAILED);
						return;
					}
					t.done += n;
					long now = System.currentTimeMillis();
					if (now - mark >= 500) {
						t.speed = (t.done - markDone) * 1000 / (now - mark);
						mark = now;
						markDone = t.done;
					}
					throttle(n);
				}
			}
			synchronized (EngineLocal.class) {
				if (t.worker != me)
					return;
				if (length >= 0 && t.done < t.size || !td.renameTo(t.file(""))) {
					ended(engine, t, 4, t.done < t.size ? -1 : WRITE_FAILED);
					return;
				}
				t.size = t.done;
				ended(engine, t, 3, 0);
			}
		} catch (InterruptedException e) {
			// paused or removed
		} catch (IOException e) {
			ended(engine, t, 4, -1);
		}
	}

	/** Holds all downloads together to limitKb by giving each chunk its time slot. */
	private static void throttle(int bytes) throws InterruptedException {
		long wait;
		synchronized (EngineLocal.class) {
			if (limitKb <= 0)
				return;
			long now = System.nanoTime();
			nextSlot = Math.max(nextSlot, now) + bytes * 1000000000L / (limitKb * 1024L);
			wait = nextSlot - now;
		}
		if (wait > 0)
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
	}
}
