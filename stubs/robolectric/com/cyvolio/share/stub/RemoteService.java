/*
 * Stand-in for the remote-download service that the remote-control library (see
 * ShadowRemoteControl) talks to: the devices that exist, each showing its activation code until a
 * user binds it, and each device's download tasks. It answers with the codes the app's screens
 * know. Channels follow membership: only a member's tasks may open them.
 */
package com.cyvolio.share.stub;

import java.util.ArrayList;
import java.util.List;

public class RemoteService {
	static final int OK = 0, OFFLINE = 101, BAD_CODE = 102, UNBOUND = 104, TOO_MANY = 62, BOUND_ELSEWHERE = 63;
	static final int BAD_URL = 201, EXISTS = 202, WAITING_CREATE = 203, NO_TASK = 301, RUNNING_ALREADY = 303;
	static final int NO_CHANNEL = 107572, CHANNEL_OPEN = 107573, LX_DONE = 2;
	/** States as RemoteTask names them. */
	static final int WAITING = 0, RUNNING = 1, PAUSED = 2, FAILED = 4;
	static final int MAX_DEVICES = 8;

	public static class Device {
		public final int id, type;
		public final String code;
		public String name;
		public boolean online = true;
		/** User id of the owner; 0 while unbound. */
		public long owner;
		public long lastLogin;
		public final List<String> paths = new ArrayList<String>();
		public final List<Task> tasks = new ArrayList<Task>();

		Device(int id, String code, int type, String name) {
			this.id = id;
			this.code = code;
			this.type = type;
			this.name = name;
		}
	}

	public static class Task {
		public final long id;
		public final String url, name, path;
		public int state;
		public boolean vipOpened;
		public int lxState;

		Task(long id, String url, String name, String path, int state) {
			this.id = id;
			this.url = url;
			this.name = name;
			this.path = path;
			this.state = state;
		}
	}

	private static final List<Device> devices = new ArrayList<Device>();
	private static int nextDevice = 1;
	private static long nextTask = 1;

	public static synchronized void reset() {
		devices.clear();
	}

	/** A device switched on and showing its activation code, not bound to anyone yet. */
	public static synchronized Device offer(String code, int type, String name) {
		Device d = new Device(nextDevice++, code, type, name);
		d.paths.add(type == 1 ? "C:\\TDDOWNLOAD\\" : "/mnt/sda1/downloads/");
		d.paths.add(type == 1 ? "D:\\Downloads\\" : "/mnt/sda1/movies/");
		devices.add(d);
		return d;
	}

	public static synchronized Device find(int id) {
		for (Device d : devices)
			if (d.id == id)
				return d;
		return null;
	}

	/** The user's devices in the order they were made. */
	static synchronized List<Device> devicesOf(long user) {
		List<Device> list = new ArrayList<Device>();
		for (Device d : devices)
			if (user != 0 && d.owner == user)
				list.add(d);
		return list;
	}

	/** Binds the device showing this code to the user; the device is then found by find. */
	static synchronized int bind(long user, String code) {
		Device d = byCode(code);
		if (d == null || user == 0)
			return BAD_CODE;
		if (d.owner == user)
			return OK;
		if (d.owner != 0)
			return BOUND_ELSEWHERE;
		if (devicesOf(user).size() >= MAX_DEVICES)
			return TOO_MANY;
		d.owner = user;
		return OK;
	}

	static synchronized Device byCode(String code) {
		for (Device d : devices)
			if (d.code.equalsIgnoreCase(code))
				return d;
		return null;
	}

	private static Device owned(long user, int id) {
		Device d = find(id);
		return d != null && user != 0 && d.owner == user ? d : null;
	}

	static synchronized int login(long user, int id) {
		Device d = owned(user, id);
		if (d == null)
			return UNBOUND;
		if (!d.online)
			return OFFLINE;
		d.lastLogin = System.currentTimeMillis() / 1000;
		return OK;
	}

	/** The device's download paths, or null when the user has no such device. */
	static synchronized List<String> paths(long user, int id) {
		Device d = owned(user, id);
		return d == null ? null : new ArrayList<String>(d.paths);
	}

	/** Fills out with copies of the device's tasks, as last known for an offline device. */
	static synchronized int tasks(long user, int id, List<Task> out) {
		Device d = owned(user, id);
		if (d == null)
			return UNBOUND;
		for (Task t : d.tasks) {
			Task c = new Task(t.id, t.url, t.name, t.path, t.state);
			c.vipOpened = t.vipOpened;
			c.lxState = t.lxState;
			out.add(c);
		}
		return OK;
	}

	/**
	 * Adds a task for the link; an offline device gets it when it next comes online. A null name
	 * is taken from the link, a null path is the device's first path.
	 */
	public static synchronized int createTask(long user, int id, String url, String name, String path) {
		Device d = owned(user, id);
		if (d == null)
			return UNBOUND;
		if (url == null || !url.matches("(?i)(https?|ftp|magnet|ed2k|thunder):.+"))
			return BAD_URL;
		for (Task t : d.tasks)
			if (t.url.equals(url))
				return t.state == WAITING && !d.online ? WAITING_CREATE : EXISTS;
		if (name == null || name.isEmpty())
			name = url.replaceAll("[?#].*$", "").replaceAll("^.*[/:=]", "");
		d.tasks.add(new Task(nextTask++, url, name, path != null ? path : d.paths.get(0), d.online ? RUNNING : WAITING));
		return OK;
	}

	private static Task task(long user, long taskId) {
		for (Device d : devicesOf(user))
			for (Task t : d.tasks)
				if (t.id == taskId)
					return t;
		return null;
	}

	private static Device deviceOf(Task t) {
		for (Device d : devices)
			if (d.tasks.contains(t))
				return d;
		return null;
	}

	/** action 1 pause, 2 resume, 3 delete, as the library reports them. */
	static synchronized int taskAction(long user, long taskId, int action) {
		Task t = task(user, taskId);
		if (t == null)
			return NO_TASK;
		if (!deviceOf(t).online)
			return OFFLINE;
		if (action == 1 && (t.state == RUNNING || t.state == WAITING))
			t.state = PAUSED;
		else if (action == 2 && (t.state == RUNNING || t.state == WAITING))
			return RUNNING_ALREADY;
		else if (action == 2 && (t.state == PAUSED || t.state == FAILED))
			t.state = RUNNING;
		else if (action == 3)
			deviceOf(t).tasks.remove(t);
		return OK;
	}

	/** Opens the high-speed (vip) or the cloud (lx) channel of a member's task. */
	static synchronized int openChannel(long user, boolean member, long taskId, boolean vip) {
		Task t = task(user, taskId);
		if (t == null)
			return NO_TASK;
		if (!member)
			return NO_CHANNEL;
		if (vip) {
			if (t.vipOpened)
				return CHANNEL_OPEN;
			t.vipOpened = true;
			return OK;
		}
		if (t.lxState != 0)
			return LX_DONE;
		t.lxState = 3;
		return OK;
	}

	static synchronized int unbind(long user, int id) {
		Device d = owned(user, id);
		if (d == null)
			return UNBOUND;
		d.owner = 0;
		d.tasks.clear();
		return OK;
	}

	static synchronized int rename(long user, int id, String name) {
		Device d = owned(user, id);
		if (d == null)
			return UNBOUND;
		d.name = name;
		return OK;
	}
}
