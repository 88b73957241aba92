/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area, i.e.
 * start-up and shutdown, the sign-in service (accounts of Accounts, one current session per
 * account as the service keeps it), member info and space, the cloud login, statistics reports.
 * Every account signs in as an unpaid member unless a test's own Accounts.setVip call sets one.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EngineAccount {
	/** Cloud space of every account, as the service grants it. */
	static final long SPACE = 5L << 30;
	private static final SecureRandom random = new SecureRandom();
	/** The sign-in service's side: the current session of each signed-in account name. */
	private static final Map<String, String> sessions = new HashMap<String, String>();
	/** Native callbacks waiting for the engine's message thread, by the id handed to sendMessage. */
	private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();
	private static int nextCallback = 1;
	private static String deviceId = "";
	/** The download limit setnettype was last given; 0 means no network. */
	private static int netType = -1;
	private static Accounts.Account user;
	private static String session;

	/** Another device signs in with this account: the service replaces the account's session. */
	public static synchronized void signInElsewhere(String name) {
		sessions.put(Accounts.find(name).name, newSession());
	}

	/** The account signed in on this device, or null. */
	static synchronized Accounts.Account user() {
		return user;
	}

	/** Runs work on the engine's message thread, the way the native side hands its callbacks there. */
	static synchronized void onEngineThread(DownloadEngine engine, Runnable work) {
		int id = nextCallback++;
		pending.put(id, work);
		engine.sendMessage(id, 0);
	}

	static void sendMessageHandler(int callBack, int userData) {
		Runnable work;
		synchronized (EngineAccount.class) {
			work = pending.remove(callBack);
		}
		if (work != null)
			work.run();
	}

	static String geterrorinfo(DownloadEngine engine, int errorCode) {
		switch (errorCode) {
		case 13:
			return "SD卡错误";
		case 1928:
			return "不支持文件大于4G";
		case 3173:
			return "磁盘空间不足";
		case 102409:
			return "任务已存在";
		case 102416:
			return "文件已存在";
		default:
			return "错误码" + errorCode;
		}
	}

	/** The engine's peer id: 16 hex digits derived from the device id given to init. */
	static String getpeerid(DownloadEngine engine) {
		try {
			StringBuilder id = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(deviceId.getBytes("UTF-8")))
				id.append(String.format("%02X", b));
			return id.substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int init(DownloadEngine self, Context context, DownloadEngine engine, String basePath, String appVer, int appId, String deviceModel, String deviceId, int screenWidth, int screenHeight) {
		EngineAccount.deviceId = String.valueOf(deviceId);
		new File(basePath).mkdirs();
		return 0;
	}

	static int initIDs() {
		return 0;
	}

	static synchronized int uninit(DownloadEngine engine) {
		pending.clear();
		return 0;
	}

	static int setnettype(DownloadEngine engine, int nettype) {
		netType = nettype;
		return 0;
	}

	/**
	 * Signs in on the engine's own thread and answers through loginCallBackNotify(event, error, 0):
	 * event 1 with 1726 without network, 2 for an unknown account, 3 for a wrong password.
	 */
	static int userLogin(final DownloadEngine engine, final String userName, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Accounts.Account a = Accounts.find(userName);
				int error = netType == 0 ? 1726 : a == null ? 2 : !a.password.equals(password) ? 3 : 0;
				if (error == 0) {
					synchronized (EngineAccount.class) {
						user = a;
						session = newSession();
						sessions.put(a.name, session);
					}
				}
				engine.loginCallBackNotify(error == 0 ? 0 : 1, error, 0);
			}
		}, "engine-login").start();
		return 0;
	}

	static synchronized int userLogout(DownloadEngine engine) {
		if (user == null)
			return -1;
		if (session.equals(sessions.get(user.name)))
			sessions.remove(user.name);
		user = null;
		session = null;
		MemberInfo m = engine.memberInfo;
		m.userid = 0;
		m._username = m._nickname = m.session_id = m.expire_date = null;
		m.isVip = m.isExp = m.isNickNameOk = false;
		m.max_space = m.available_space = 0;
		return 0;
	}

	/** Fills memberInfo from the signed-in account; a membership only where Accounts has one. */
	static int getMemberInfo(DownloadEngine engine) {
		synchronized (EngineAccount.class) {
			if (user == null)
				return -1;
			MemberInfo m = engine.memberInfo;
			m.userid = user.userId;
			m._username = user.name;
			m._nickname = user.nickname;
			m.session_id = session;
			m.session_id_len = session.length();
			// The native side fills every string field; an unpaid member has an empty expiry date.
			m.expire_date = user.vipExpire == null ? "" : user.vipExpire;
			m.isExp = user.vipExpire != null && user.vipExpire.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) < 0;
			m.isVip = user.vipExpire != null && !m.isExp;
			m.is_platinum = false;
			m.is_year = false;
			m.payid = 0;
		}
		return getMemberSpace(engine);
	}

	/** The account's cloud space, less what its cloud tasks take. */
	static int getMemberSpace(DownloadEngine engine) {
		Accounts.Account a = user();
		if (a == null)
			return -1;
		long used = 0;
		for (CloudStore.CloudTask t : CloudStore.tasks(a.userId))
			used += t.size;
		engine.memberInfo.max_space = SPACE;
		engine.memberInfo.available_space = Math.max(0, SPACE - used);
		return 0;
	}

	/** Checks the session with the service; a replaced one answers event 3, a timed-out one event 4. */
	static synchronized int keepMemberAlive(final DownloadEngine engine) {
		if (user == null)
			return -1;
		String current = sessions.get(user.name);
		if (current == null || !current.equals(session)) {
			final int event = current == null ? 4 : 3;
			user = null;
			session = null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					engine.loginCallBackNotify(event, 0, 0);
				}
			}, "engine-keepalive").start();
		}
		return 0;
	}

	/** The cloud login: answers getMemberSpaceAfterLixianLoginCallback on the engine's thread. */
	static synchronized int lixianLogin(final DownloadEngine engine) {
		if (user == null)
			return -1;
		onEngineThread(engine, new Runnable() {
			@Override
			public void run() {
				engine.getMemberSpaceAfterLixianLoginCallback(user() == null ? -1 : 0);
			}
		});
		return 0;
	}

	/** Sends the report: an HTTP GET of the URL; 0 when the server accepts it. */
	static int statisticsReport(DownloadEngine engine, String custom_data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(custom_data).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			int status = c.getResponseCode();
			c.getInputStream().close();
			c.disconnect();
			return status / 100 == 2 ? 0 : status;
		} catch (Exception e) {
			return -1;
		}
	}

	private static String newSession() {
		return Long.toHexString(random.nextLong()).toUpperCase();
	}
}
