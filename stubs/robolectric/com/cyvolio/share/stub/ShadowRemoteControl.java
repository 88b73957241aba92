/*
 * Stand-in for the remote-control native library behind RemoteControl, which cannot be had here.
 * Registered in robolectric.properties. It asks RemoteService for the signed-in user's devices
 * and tasks (the user whose session the engine stand-in holds) and answers through RemoteControl's
 * private callbacks. Each answer runs on the RemoteControl thread: it is handed there through
 * sendMessage, as the native side does, and sendMessageHandler runs it.
 */
package com.cyvolio.share.stub;

import com.cyvolio.share.remotedownload.LiXianChannel;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.remotedownload.RemoteDevice;
import com.cyvolio.share.remotedownload.RemoteTask;
import com.cyvolio.share.remotedownload.VipChannel;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(RemoteControl.class)
public class ShadowRemoteControl {
	@RealObject
	private RemoteControl control;

	private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();
	private static int nextCallback = 1;

	private static long user() {
		Accounts.Account a = EngineAccount.user();
		return a == null ? 0 : a.userId;
	}

	private static boolean member() {
		Accounts.Account a = EngineAccount.user();
		return a != null && a.vipExpire != null
				&& a.vipExpire.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) >= 0;
	}

	/** Queues the answer for the RemoteControl thread. */
	private int later(Runnable answer) {
		int id;
		synchronized (ShadowRemoteControl.class) {
			id = nextCallback++;
			pending.put(id, answer);
		}
		control.sendMessage(id, 0);
		return 0;
	}

	private void call(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> type = a instanceof Integer ? int.class : a instanceof Long ? long.class : a.getClass();
			params[i] = ClassParameter.from((Class<Object>) type, a);
		}
		ReflectionHelpers.callInstanceMethod(control, method, params);
	}

	@Implementation
	protected static int sendMessageHandler(int callBack, int userData) {
		Runnable answer;
		synchronized (ShadowRemoteControl.class) {
			answer = pending.remove(callBack);
		}
		if (answer != null)
			answer.run();
		return 0;
	}

	@Implementation
	protected int init(RemoteControl c) {
		return 0;
	}

	@Implementation
	protected int uninit() {
		synchronized (ShadowRemoteControl.class) {
			pending.clear();
		}
		return 0;
	}

	@Implementation
	protected int logout() {
		return 0;
	}

	@Implementation
	protected int queryDevices() {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				List<RemoteService.Device> list = RemoteService.devicesOf(user);
				if (list.isEmpty()) {
					call("GetDeviceFailedCallBack", 1005);
					return;
				}
				for (int i = 0; i < list.size(); i++)
					call("jniAddDeviceItem", device(list.get(i)), i);
				call("GetDeviceSuccessCallBack");
			}
		});
	}

	private static RemoteDevice device(RemoteService.Device d) {
		RemoteDevice r = new RemoteDevice(d.id, d.type, d.name, String.format("%016X", d.code.hashCode()), d.online);
		r.status = d.online;
		r.lastLoginTime = d.lastLogin;
		r.localIp = "";
		r.defaultDownloadPath = d.paths.get(0);
		return r;
	}

	@Implementation
	protected int bindDevice(final String code) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				int error = RemoteService.bind(user, code);
				RemoteService.Device d = RemoteService.byCode(code);
				call("bindDeviceCallBack", error, error == 0 ? d.id : -1, error == 0 ? d.type : 0, error == 0 ? d.name : "");
			}
		});
	}

	@Implementation
	protected int deleteDevice(final int deviceId) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				call("deleteDeviceCallBack", deviceId, RemoteService.unbind(user, deviceId));
			}
		});
	}

	@Implementation
	protected int renameDevice(final int deviceId, final String name) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				call("renameDeviceCallBack", deviceId, RemoteService.rename(user, deviceId, name));
			}
		});
	}

	/** A device id the library never listed is refused at once. */
	@Implementation
	protected int login(final int deviceId) {
		if (deviceId < 0)
			return -1;
		final long user = user();
		return later(new Runnable() {
			public void run() {
				int error = RemoteService.login(user, deviceId);
				call("loginCallBack", error == 0 ? RemoteService.paths(user, deviceId).size() : 0, deviceId, error);
			}
		});
	}

	@Implementation
	protected int getControlPaths(final int deviceId, final int num) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				List<String> paths = RemoteService.paths(user, deviceId);
				if (paths == null) {
					call("getDownloadPathsCallBack", RemoteService.UNBOUND);
					return;
				}
				for (int i = 0; i < paths.size() && i < num; i++)
					call("controlPathsCallBack", paths.get(i));
				call("getDownloadPathsCallBack", 0);
			}
		});
	}

	@Implementation
	protected int queryTasks(final int deviceId) {
		if (deviceId < 0)
			return -1;
		final long user = user();
		final boolean member = member();
		return later(new Runnable() {
			public void run() {
				List<RemoteService.Task> tasks = new ArrayList<RemoteService.Task>();
				int error = RemoteService.tasks(user, deviceId, tasks);
				if (error != 0) {
					call("getRemoteTasksFailed", error);
					return;
				}
				for (RemoteService.Task t : tasks)
					call("addRemoteTaskItem", task(t, member));
				call("addRemoteTaskSuccess");
			}
		});
	}

	private static RemoteTask task(RemoteService.Task t, boolean member) {
		VipChannel vip = new VipChannel();
		vip.isOpened = t.vipOpened;
		vip.isAvailable = member && (t.state == RemoteService.RUNNING || t.state == RemoteService.WAITING);
		LiXianChannel lx = new LiXianChannel();
		lx.state = t.lxState;
		return new RemoteTask(t.id, t.state, 0, t.name, t.path, 0, 0, 0, 0, 0, 0, vip, lx);
	}

	@Implementation
	protected int createTask(final int deviceId, int taskType, final String path, final String name, final String url,
			final boolean needsetPath, final boolean needsetName) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				try {
					String u = URLDecoder.decode(url, "UTF-8");
					String n = needsetName ? URLDecoder.decode(name, "UTF-8") : null;
					call("createTaskCallBack", RemoteService.createTask(user, deviceId, u, n, needsetPath ? path : null));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private int action(final long taskId, final int action) {
		final long user = user();
		return later(new Runnable() {
			public void run() {
				call("taskActionCallBack", taskId, action, RemoteService.taskAction(user, taskId, action));
			}
		});
	}

	@Implementation
	protected int pauseTask(long taskId) {
		return action(taskId, 1);
	}

	@Implementation
	protected int resumeTask(long taskId) {
		return action(taskId, 2);
	}

	@Implementation
	protected int destroyTask(long taskId, boolean deleteTmpFile) {
		return action(taskId, 3);
	}

	private int channel(final long taskId, final boolean vip) {
		final long user = user();
		final boolean member = member();
		return later(new Runnable() {
			public void run() {
				call(vip ? "openVipChannelCallBack" : "openLxChannelCallBack", taskId,
						RemoteService.openChannel(user, member, taskId, vip));
			}
		});
	}

	@Implementation
	protected int openVipChannel(long taskId) {
		return channel(taskId, true);
	}

	@Implementation
	protected int openLxChannel(long taskId) {
		return channel(taskId, false);
	}
}
