/*
 * Stand-in for the cloud (offline) task storage behind the VOD API and the download engine: per
 * user id a list of cloud tasks, each with its file bytes or, for a BT task, its sub-files. The
 * VOD service (VodService) answers from it and serves every file's bytes at its playUrl(); the
 * engine stand-in creates, lists and deletes tasks through it. Ids derive from the content: cid
 * is the SHA-1 and gcid the SHA-256 (first 40 hex digits) of the bytes.
 */
package com.cyvolio.share.stub;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudStore {
	/** A cloud task or a BT task's sub-file; states as the engine reports them (8 done). */
	public static class CloudTask {
		public long id;
		public String name, cid = "", gcid = "", url, infoHash;
		public long size;
		public int state = 8, index;
		public byte[] data;
		public final List<CloudTask> subFiles = new ArrayList<CloudTask>();

		/** The address the file's bytes are served at: /0/<gcid>/<cid>/<hex size>/<name>. */
		public String playUrl() {
			try {
				return "http://media.example:8080/0/" + gcid + "/" + cid + "/" + Long.toHexString(size).toUpperCase()
						+ "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static final Map<Long, List<CloudTask>> tasks = new HashMap<Long, List<CloudTask>>();
	private static long nextId = 1;

	/** A file task (not yet stored) named name, fetched from url, holding data. */
	public static CloudTask file(String name, String url, byte[] data) {
		CloudTask t = new CloudTask();
		t.name = name;
		t.url = url;
		t.data = data;
		t.size = data.length;
		t.cid = hex("SHA-1", data);
		t.gcid = hex("SHA-256", data).substring(0, 40);
		return t;
	}

	/** Stores a task for the user under a new id and returns it. */
	public static synchronized CloudTask add(long userId, CloudTask task) {
		task.id = nextId++;
		list(userId).add(task);
		return task;
	}

	/** The user's tasks, newest last (a copy). */
	public static synchronized List<CloudTask> tasks(long userId) {
		return new ArrayList<CloudTask>(list(userId));
	}

	public static synchronized CloudTask find(long userId, long id) {
		for (CloudTask t : list(userId))
			if (t.id == id)
				return t;
		return null;
	}

	public static synchronized boolean remove(long userId, long id) {
		return list(userId).remove(find(userId, id));
	}

	/** The task or sub-file of any user with this gcid (a play address names no user). */
	public static synchronized CloudTask byGcid(String gcid) {
		for (List<CloudTask> l : tasks.values())
			for (CloudTask t : l)
				for (CloudTask f : withSubFiles(t))
					if (f.gcid.equalsIgnoreCase(gcid) && f.data != null)
						return f;
		return null;
	}

	/** The user's task or sub-file fetched from url or served at it. */
	public static synchronized CloudTask byUrl(long userId, String url) {
		for (CloudTask t : list(userId))
			for (CloudTask f : withSubFiles(t))
				if (url.equals(f.url) || (f.data != null && url.equals(f.playUrl())))
					return f;
		String[] parts = url.split("/");
		return url.startsWith("http://media.example:8080/0/") && parts.length > 4 ? byGcid(parts[4]) : null;
	}

	/** The user's BT task with this info hash. */
	public static synchronized CloudTask byInfoHash(long userId, String hash) {
		for (CloudTask t : list(userId))
			if (t.infoHash != null && t.infoHash.equalsIgnoreCase(hash))
				return t;
		return null;
	}

	/** The BT task of any user with this info hash (a shared task names no user). */
	public static synchronized CloudTask anyByInfoHash(String hash) {
		for (long user : tasks.keySet())
			if (byInfoHash(user, hash) != null)
				return byInfoHash(user, hash);
		return null;
	}

	/** The BT task of the user holding this sub-file, or null. */
	static synchronized CloudTask parentOf(long userId, CloudTask sub) {
		for (CloudTask t : list(userId))
			if (t.subFiles.contains(sub))
				return t;
		return null;
	}

	/** The hash the app keys play records and positions by (the engine's getUrlHash). */
	public static String urlHash(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			long v = 0;
			for (int i = 0; i < 8; i++)
				v = v << 8 | (md5[i] & 0xff);
			return Long.toUnsignedString(v);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<CloudTask> list(long userId) {
		List<CloudTask> l = tasks.get(userId);
		if (l == null)
			tasks.put(userId, l = new ArrayList<CloudTask>());
		return l;
	}

	private static List<CloudTask> withSubFiles(CloudTask t) {
		List<CloudTask> all = new ArrayList<CloudTask>(t.subFiles);
		all.add(0, t);
		return all;
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
