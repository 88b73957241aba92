/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of the cloud
 * (offline) space. The signed-in user's cloud tasks live in CloudStore: a link task fetches its
 * file over HTTP, a .torrent is parsed for real (its files count as seeded when they lie beside it
 * and match the torrent's piece hashes), ed2k and magnet links give a task that waits for sources.
 * Deleting moves a task to the deleted list (state 64); renewing adds a term of days. Answers come
 * back through the engine's callbacks on its message thread, as the native side hands them there.
 */
package com.cyvolio.share.stub;

import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONObject;

class EngineCloud {
	static final int EXISTS = 102409, NO_TORRENT = 11, TERM = 30, BT = 5;
	private static final Pattern ED2K = Pattern.compile("ed2k://\\|file\\|([^|]+)\\|(\\d+)\\|([0-9a-fA-F]{32})\\|.*");
	private static final Pattern BTIH = Pattern.compile("[?&]xt=urn:btih:([0-9a-fA-F]{40}|[a-zA-Z2-7]{32})(&|$)");
	/** Days left for each task, by id; a task not listed has the full term. */
	private static final Map<Long, Integer> days = new HashMap<Long, Integer>();

	static int createLxBtTaskByInfoHash(DownloadEngine engine, String infoHash, String fileName, long fileSize) {
		CloudStore.CloudTask bt = CloudStore.anyByInfoHash(infoHash);
		if (bt == null)
			return NO_TORRENT;
		CloudStore.CloudTask t = copy(bt);
		t.name = fileName;
		return add(engine, t, t.url);
	}

	static int createLxTaskByCid(DownloadEngine engine, String cid, String gcid, String fileName, long fileSize) {
		CloudStore.CloudTask f = CloudStore.byGcid(gcid);
		return f == null ? -1 : add(engine, CloudStore.file(fileName, f.url, f.data), f.url);
	}

	/** Lists the live tasks newest first, then ends the list as the engine expects. */
	static int getAllLixianTasks(final DownloadEngine engine, int page_num, int page_size) {
		final List<CloudStore.CloudTask> list = new ArrayList<CloudStore.CloudTask>();
		for (CloudStore.CloudTask t : CloudStore.tasks(user()))
			if (t.state != 32 && t.state != 64)
				list.add(0, t);
		final List<CloudStore.CloudTask> page = list.subList(Math.min(list.size(), page_num * page_size),
				Math.min(list.size(), (page_num + 1) * page_size));
		EngineAccount.onEngineThread(engine, new Runnable() {
			@Override
			public void run() {
				for (CloudStore.CloudTask t : page) {
					TaskInfo i = info(t);
					engine.addLXTaskItem(i.mLxTaskId, i.live_time, i.mTaskState, i.mFileName, i.fileSize, i.cid, i.gcid,
							i.progress, i.task_type, i.sub_file_num, i.mUrl, i.file_suffix, i.cookie, i.orinUrl);
				}
				engine.getLxTaskListOver(0, true, list.size(), page.size(), 0);
			}
		});
		return 0;
	}

	/** Type 1 lists the expired tasks (state 32), type 0 the deleted ones (state 64). */
	static int getAllOverdueLixianTasks(DownloadEngine engine, int type) {
		List<TaskInfo> list = new ArrayList<TaskInfo>();
		for (CloudStore.CloudTask t : CloudStore.tasks(user()))
			if (t.state == (type == 0 ? 64 : 32))
				list.add(0, info(t));
		answer(engine, "getAllOverdueLxTasksCallBack", type, 0, list.toArray(new TaskInfo[0]));
		return 0;
	}

	/** clean removes the tasks for good; otherwise they move to the deleted list. */
	static int lixianDeletetasks(DownloadEngine engine, int size, long[] task_id_array, boolean clean) {
		int[] results = new int[size];
		for (int i = 0; i < size; i++)
			results[i] = clean ? removeForGood(task_id_array[i]) : delete(task_id_array[i]);
		answer(engine, "delLxTaskArrayCallBackNotify", size, task_id_array, results);
		return 0;
	}

	/** Checks the link at once (-1 when malformed); the task itself is answered later. */
	static int createLxTask(final DownloadEngine engine, final String url, String cookie, boolean isFromLX) {
		final Matcher ed2k = ED2K.matcher(url);
		String scheme = url.replaceFirst("://.*", "").toLowerCase();
		URI uri;
		try {
			uri = new URI(url.replace(" ", "%20"));
		} catch (Exception e) {
			uri = null;
		}
		final boolean http = uri != null && uri.getHost() != null && (scheme.equals("http") || scheme.equals("https"));
		boolean ftp = uri != null && uri.getHost() != null && scheme.equals("ftp");
		if (!http && !ftp && !ed2k.matches())
			return -1;
		final long user = user();
		new Thread(new Runnable() {
			@Override
			public void run() {
				CloudStore.CloudTask t;
				if (http) {
					t = fetch(url);
				} else {
					t = new CloudStore.CloudTask();
					t.url = url;
					t.state = 1;
					t.name = ed2k.matches() ? decode(ed2k.group(1)) : url.replaceFirst(".*/", "");
					t.size = ed2k.matches() ? Long.parseLong(ed2k.group(2)) : 0;
				}
				boolean exists = false;
				for (CloudStore.CloudTask o : CloudStore.tasks(user))
					exists |= o.state != 64 && (url.equals(o.url) || t.data != null && t.cid.equals(o.cid));
				if (exists)
					answer(engine, "createLxTaskCallBackNotify", EXISTS, 0L, url, 0);
				else
					created(engine, user, t, url);
			}
		}, "cloud-create").start();
		return 0;
	}

	static int createlxtaskbymagneturl(DownloadEngine engine, String magnetUrl, String savePath) {
		Matcher m = BTIH.matcher(magnetUrl);
		if (!magnetUrl.startsWith("magnet:?") || !m.find())
			return -1;
		CloudStore.CloudTask t = new CloudStore.CloudTask();
		t.url = magnetUrl;
		t.infoHash = m.group(1).toUpperCase();
		t.state = 1;
		Matcher dn = Pattern.compile("[?&]dn=([^&]*)").matcher(magnetUrl), xl = Pattern.compile("[?&]xl=(\\d+)").matcher(magnetUrl);
		t.name = dn.find() ? decode(dn.group(1)) : t.infoHash;
		t.size = xl.find() ? Long.parseLong(xl.group(1)) : 0;
		return add(engine, t, magnetUrl);
	}

	static int createlxtaskbytorrent(DownloadEngine engine, String torrentFilePath, String cookie) {
		Torrent tor = Torrent.read(torrentFilePath);
		if (tor == null)
			return NO_TORRENT;
		CloudStore.CloudTask t = new CloudStore.CloudTask();
		t.name = tor.name;
		t.url = torrentFilePath;
		t.infoHash = tor.infoHash;
		byte[][] seeds = tor.seeds(new File(torrentFilePath).getParentFile());
		t.state = seeds == null ? 1 : 8;
		for (int i = 0; i < tor.paths.size(); i++) {
			CloudStore.CloudTask f = seeds == null ? new CloudStore.CloudTask()
					: CloudStore.file(null, null, seeds[i]);
			f.name = tor.paths.get(i).replaceFirst(".*/", "");
			f.size = tor.sizes.get(i);
			f.index = i;
			f.state = t.state;
			t.size += f.size;
			t.subFiles.add(f);
		}
		return add(engine, t, torrentFilePath);
	}

	static int delTaskById(DownloadEngine engine, long taskId) {
		answer(engine, "delLxTaskCallBackNotify", delete(taskId), taskId);
		return 0;
	}

	static int deleteOverdueLxTaskById(DownloadEngine engine, long taskId) {
		answer(engine, "deleteOverdueLxTaskCallBack", removeForGood(taskId), taskId);
		return 0;
	}

	/** A BT task's sub-files through addBTTaskItem, then getBTTaskListOver. */
	static int getAllLixianBTTasks(final DownloadEngine engine, long task_id) {
		final CloudStore.CloudTask t = CloudStore.find(user(), task_id);
		EngineAccount.onEngineThread(engine, new Runnable() {
			@Override
			public void run() {
				if (t != null)
					for (CloudStore.CloudTask f : t.subFiles)
						engine.addBTTaskItem(t.id, f.index, f.index, f.state, f.name, f.size, f.cid, f.gcid,
								f.data == null ? 0 : 10000, 0, 0, f.data == null ? "" : f.playUrl(), suffix(f.name), "");
				engine.getBTTaskListOver(t != null && t.infoHash != null);
			}
		});
		return 0;
	}

	static int getLxBTTaskInfo(DownloadEngine engine, long lxTaskId) {
		answer(engine, "queryBtTaskFromServerCallBack", CloudStore.find(user(), lxTaskId) == null ? -1 : 0, lxTaskId);
		return 0;
	}

	/** The id of the user's task made from url (or served at it); 0 when there is none. */
	static long getLxTaskIdByUrl(DownloadEngine engine, int taskType, String url) {
		CloudStore.CloudTask t = CloudStore.byUrl(user(), url);
		return t == null ? 0 : t.id;
	}

	static TaskInfo getLxTaskInfo(DownloadEngine engine, long lxTaskId) {
		CloudStore.CloudTask t = CloudStore.find(user(), lxTaskId);
		return t == null ? null : info(t);
	}

	/** Writes dir/<gcid>.jpg from the screenshot the VOD API names for the file. */
	static int getLxscreenshot(DownloadEngine engine, String gcid, String dir) {
		try {
			JSONObject resp = new JSONObject(new String(get("http://api.example/req_screenshot?req_list=" + gcid),
					StandardCharsets.UTF_8)).getJSONObject("resp");
			BufferedImage shot = ImageIO.read(new URL(resp.getJSONArray("screenshot_list").getJSONObject(0)
					.getString("bigshot_url")));
			new File(dir).mkdirs();
			return ImageIO.write(shot, "jpg", new File(dir, gcid + ".jpg")) ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	static TorrentSeedInfo[] getTorrentSeedInfos(DownloadEngine engine, String torrentFilePath, int nBegType) {
		Torrent tor = Torrent.read(torrentFilePath);
		if (tor == null)
			return null;
		TorrentSeedInfo[] infos = new TorrentSeedInfo[tor.paths.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new TorrentSeedInfo();
			infos[i].mFileName = tor.paths.get(i);
			infos[i].mFileSize = tor.sizes.get(i);
		}
		return infos;
	}

	/** Renews a finished task by one term. */
	static int nativeDelayTask(DownloadEngine engine, long taskId) {
		CloudStore.CloudTask t = CloudStore.find(user(), taskId);
		int left = 0;
		if (t != null && t.state == 8)
			days.put(taskId, left = live(t) + TERM);
		answer(engine, "delayLxTaskCallBackNotify", left > 0 ? 0 : -1, left, taskId);
		return 0;
	}

	/** An expired or deleted task is created again under a new id; a live one already exists. */
	static int reDownloadLxTaskById(DownloadEngine engine, long taskId) {
		long user = user();
		CloudStore.CloudTask old = CloudStore.find(user, taskId);
		if (old == null)
			return -1;
		if (old.state != 32 && old.state != 64)
			return EXISTS;
		CloudStore.CloudTask t = CloudStore.add(user, copy(old));
		answer(engine, "reCreateLxTaskCallBackNotify", 0, taskId, t.id, type(t));
		return 0;
	}

	/** Adds the task unless the user holds a live one of the same link or torrent. */
	private static int add(DownloadEngine engine, CloudStore.CloudTask t, String url) {
		long user = user();
		for (CloudStore.CloudTask o : CloudStore.tasks(user))
			if (o.state != 64 && (url.equals(o.url) || t.infoHash != null && t.infoHash.equalsIgnoreCase(o.infoHash)
					|| t.data != null && t.cid.equals(o.cid)))
				return EXISTS;
		created(engine, user, t, url);
		return 0;
	}

	private static void created(DownloadEngine engine, long user, CloudStore.CloudTask t, String url) {
		CloudStore.add(user, t);
		answer(engine, "createLxTaskCallBackNotify", 0, t.id, url, type(t));
	}

	/** The cloud fetches the link, following redirects; one it cannot fetch is a failed task (16). */
	private static CloudStore.CloudTask fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			byte[] data;
			try (InputStream in = c.getInputStream()) {
				data = in.readAllBytes();
			}
			String name = decode(c.getURL().getPath().replaceFirst(".*/", ""));
			return CloudStore.file(name.isEmpty() ? c.getURL().getHost() : name, url, data);
		} catch (Exception e) {
			CloudStore.CloudTask t = new CloudStore.CloudTask();
			t.name = url.replaceFirst("[?#].*", "").replaceFirst(".*/", "");
			t.url = url;
			t.state = 16;
			return t;
		}
	}

	private static int delete(long id) {
		CloudStore.CloudTask t = CloudStore.find(user(), id);
		if (t == null)
			return -1;
		t.state = 64;
		return 0;
	}

	private static int removeForGood(long id) {
		return CloudStore.remove(user(), id) ? 0 : -1;
	}

	private static CloudStore.CloudTask copy(CloudStore.CloudTask o) {
		CloudStore.CloudTask t = new CloudStore.CloudTask();
		t.name = o.name;
		t.cid = o.cid;
		t.gcid = o.gcid;
		t.url = o.url;
		t.infoHash = o.infoHash;
		t.size = o.size;
		t.data = o.data;
		t.subFiles.addAll(o.subFiles);
		t.state = o.data != null || !o.subFiles.isEmpty() && o.subFiles.get(0).data != null ? 8 : 1;
		return t;
	}

	/** The task as addLXTaskItem and getLxTaskInfo give it; the file is fetched from its cloud copy. */
	private static TaskInfo info(CloudStore.CloudTask t) {
		TaskInfo i = new TaskInfo();
		i.mLxTaskId = t.id;
		i.live_time = live(t);
		i.mTaskState = t.state;
		i.mFileName = t.name;
		i.fileSize = t.size;
		i.cid = t.cid;
		i.gcid = t.gcid;
		i.progress = t.data != null || t.state == 8 ? 10000 : 0;
		i.task_type = type(t);
		i.sub_file_num = t.subFiles.size();
		i.mUrl = t.data != null ? t.playUrl() : t.url;
		i.file_suffix = suffix(t.name);
		i.cookie = "";
		i.orinUrl = t.url;
		return i;
	}

	private static int live(CloudStore.CloudTask t) {
		Integer d = days.get(t.id);
		return t.state == 32 ? 0 : d == null ? TERM : d;
	}

	private static int type(CloudStore.CloudTask t) {
		return t.infoHash != null ? BT : 0;
	}

	private static String suffix(String name) {
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static long user() {
		Accounts.Account a = EngineAccount.user();
		return a == null ? 0 : a.userId;
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Calls the engine's callback, private ones included, on its message thread. */
	private static void answer(final DownloadEngine engine, final String callback, final Object... args) {
		EngineAccount.onEngineThread(engine, new Runnable() {
			@Override
			public void run() {
				for (Method m : DownloadEngine.class.getDeclaredMethods())
					if (m.getName().equals(callback) && m.getParameterCount() == args.length) {
						try {
							m.setAccessible(true);
							m.invoke(engine, args);
						} catch (Exception e) {
							throw new IllegalStateException(callback, e);
						}
					}
			}
		});
	}

	/** A .torrent read with a small bencode reader; the info hash is the SHA-1 of the info dictionary. */
	static final class Torrent {
		String name, infoHash;
		long pieceLength;
		byte[] pieces;
		boolean single;
		final List<String> paths = new ArrayList<String>();
		final List<Long> sizes = new ArrayList<Long>();
		private byte[] b;
		private int p, infoStart, infoEnd;

		@SuppressWarnings("unchecked")
		static Torrent read(String path) {
			try {
				Torrent t = new Torrent();
				t.b = Files.readAllBytes(new File(path).toPath());
				Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) t.next()).get("info");
				t.infoHash = hex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(t.b, t.infoStart, t.infoEnd)));
				t.name = text(info.get("name"));
				t.pieceLength = (Long) info.get("piece length");
				t.pieces = (byte[]) info.get("pieces");
				List<Map<String, Object>> files = (List<Map<String, Object>>) info.get("files");
				if (t.single = files == null)
					files = Collections.singletonList(info);
				for (Map<String, Object> f : files) {
					StringBuilder p = new StringBuilder();
					for (Object part : f.containsKey("path") ? (List<Object>) f.get("path") : Collections.singletonList(info.get("name")))
						p.append(p.length() > 0 ? "/" : "").append(text(part));
					t.paths.add(p.toString());
					t.sizes.add((Long) f.get("length"));
				}
				return t.paths.isEmpty() ? null : t;
			} catch (Exception e) {
				return null;
			}
		}

		/** The files' bytes when they lie in dir as a client lays them out and match every piece. */
		byte[][] seeds(File dir) {
			try {
				byte[][] data = new byte[paths.size()][];
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (int i = 0; i < data.length; i++) {
					File f = single ? new File(dir, name) : new File(new File(dir, name), paths.get(i));
					data[i] = Files.readAllBytes(f.toPath());
					if (data[i].length != sizes.get(i))
						return null;
					all.write(data[i]);
				}
				byte[] bytes = all.toByteArray();
				for (int i = 0; i * 20 < pieces.length; i++) {
					byte[] piece = Arrays.copyOfRange(bytes, (int) (i * pieceLength), (int) Math.min(bytes.length, (i + 1) * pieceLength));
					if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(piece), Arrays.copyOfRange(pieces, i * 20, i * 20 + 20)))
						return null;
				}
				return data;
			} catch (Exception e) {
				return null;
			}
		}

		private Object next() {
			int start = p;
			switch (b[p]) {
			case 'i':
				while (b[++p] != 'e') {
				}
				return Long.parseLong(new String(b, start + 1, p++ - start - 1, StandardCharsets.US_ASCII));
			case 'l':
				List<Object> l = new ArrayList<Object>();
				for (p++; b[p] != 'e';)
					l.add(next());
				p++;
				return l;
			case 'd':
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				for (p++; b[p] != 'e';) {
					String key = text(next());
					int value = p;
					m.put(key, next());
					if (key.equals("info") && start == 0) {
						infoStart = value;
						infoEnd = p;
					}
				}
				p++;
				return m;
			default:
				while (b[p] != ':')
					p++;
				int n = Integer.parseInt(new String(b, start, p - start, StandardCharsets.US_ASCII));
				p += n + 1;
				return Arrays.copyOfRange(b, p - n, p);
			}
		}

		private static String text(Object bytes) {
			return new String((byte[]) bytes, StandardCharsets.UTF_8);
		}

		private static String hex(byte[] bytes) {
			StringBuilder sb = new StringBuilder();
			for (byte x : bytes)
				sb.append(String.format("%02X", x));
			return sb.toString();
		}
	}
}
