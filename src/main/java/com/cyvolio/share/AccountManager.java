/*
 * Keeps the app-wide login state, reads back stored credentials, and turns login results from the
 * download engine into listener calls, state changes, toasts, statistics and broadcasts. The
 * single instance is built on the first getInstance call and registers its handler with the
 * DownloadEngine, so results arrive as messages and are routed to handleLoginResult. login either
 * answers at once when already logged in or marks the state LOGINING and hands the credentials to
 * the engine. handleLoginResult then moves loginState to LOGINED or back to COMMON, after it has
 * called every listener added through addCallback.
 */
package com.cyvolio.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.service.CdnClient;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.CryptoUtil;
import com.cyvolio.share.util.DateUtil;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {

	/**
	 * Must match the preferences name LoginView writes to, or the saved credentials read here will
	 * not be found.
	 */
	private static final String ACCOUNT_PREF = "ACOUNT_PREFERENCES";
	private static AccountManager instance = null;
	private Logger log = new Logger(AccountManager.class);
	/**
	 * Changed only through the synchronized add and remove methods; handleLoginResult walks a copy
	 * of it.
	 */
	private List<LoginHelperCallback> callbacks;
	private SharedPreferences preferences = null;
	/**
	 * Package-private so LoginView can read it and reset it to COMMON directly.
	 */
	LoginState loginState;
	/**
	 * Both timestamps are handed to StatReporter, so the report covers the span from login start
	 * to result.
	 */
	private long loginStartTime = 0;
	private long lastLoginTime = 0;

	/**
	 * Listeners only ever receive msgtype 0 or 1, together with the raw result code, before any
	 * normalization.
	 */
	interface LoginHelperCallback {
		void callBack(int msgtype, int result);
	}
	public enum LoginState {
		COMMON, LOGINING, LOGINED
	}

	private DownloadEngine downloadEngine;

	/**
	 * The handler registered here is what ties engine login results to this instance.
	 */
	private AccountManager(Context p_context) {
		this.callbacks = new ArrayList<LoginHelperCallback>(10);
		this.context = p_context;
		downloadEngine = DownloadEngine.getInstance(this.context);
		downloadEngine.setLoginHandler(handler);
		loginState = LoginState.COMMON;
		preferences = this.context.getSharedPreferences(ACCOUNT_PREF,
				Context.MODE_PRIVATE);
	}

	/**
	 * Duplicates are ignored, so the repeated registrations LoginView makes still give one call
	 * per result.
	 */
	public synchronized void addCallback(LoginHelperCallback paramCallback) {
		if (!this.callbacks.contains(paramCallback))
			this.callbacks.add(paramCallback);
	}

	public synchronized void removeCallback(LoginHelperCallback paramCallback) {
		this.callbacks.remove(paramCallback);
	}

	/**
	 * Only the context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static synchronized AccountManager getInstance(Context p_context) {
		if (instance == null) {
			instance = new AccountManager(p_context);
		}
		return instance;
	}

	/**
	 * The next getInstance builds a new manager, which registers its own handler with the engine.
	 */
	public static void resetInstance() {
		instance = null;
	}

	/**
	 * 获取上一次保存的账号
	 */
	public String getSavedAccount() {
		String account = null;
		String saveAccount = "";

		// The ACCOUNT_MD5 fallback is read only when ACCOUNT exists but fails to decrypt. A
		// missing ACCOUNT, or failure of both decryptions, returns null.
		saveAccount = preferences.getString("ACCOUNT", null);
		if (saveAccount != null) {
			try {
				account = CryptoUtil.decrypt(saveAccount);
			} catch (Exception e) {
				e.printStackTrace();
				log.error("decryptString wrong");
				saveAccount = preferences.getString("ACCOUNT_MD5", null);
				if (saveAccount != null) {
					try {
						account = CryptoUtil.decryptWithMd5Key(saveAccount);
					} catch (Exception ex) {
						log.error("decryptStringMD5 wrong");
						ex.printStackTrace();
					}

				}
			}
		}
		return account;
	}

	/**
	 * 获取上次保存的密码
	 */
	public String getSavedPassword() {
		String password = null;
		String savePassword = "";

		// Uses the same two-step fallback as getSavedAccount, with PASSWORD_MD5 as the second
		// source.
		savePassword = preferences.getString("PASSWORD", null);
		if (savePassword != null) {
			try {
				password = CryptoUtil.decrypt(savePassword);
			} catch (Exception e) {
				log.error("decryptString wrong");
				savePassword = preferences.getString("PASSWORD_MD5", null);
				if (savePassword != null) {
					try {
						password = CryptoUtil.decryptWithMd5Key(savePassword);
					} catch (Exception ex) {
						log.error("decryptStringMD5 wrong");
					}

				}
			}
		}

		return password;
	}

	private Context context;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the manager, so
	 * handleLoginResult runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what 104 is handled: arg1 carries the msgtype and arg2 the result code.
			case 104: {
				int msgtype = msg.arg1;
				int Type = msg.arg2;
				handleLoginResult(msgtype, Type);
				return;
			}
			}
		}
	};

	public void login(String account, String password) {
		loginStartTime = System.currentTimeMillis();
		// When already logged in the engine is not called; listeners get success (0, 0)
		// synchronously on the caller's thread.
		if(loginState == LoginState.LOGINED){
			log.debug("userhasLoginloginFull=" + account);
			handleLoginResult(0, 0);
		}else{
			loginState = LoginState.LOGINING;
			log.debug("loginFull=" + account);
			downloadEngine.userLogin(account, password);
		}
		
	}

	public void handleLoginResult(int msgtype, int parm1) {
		switch (msgtype) {
		case 0:
		case 1:
			// 通知模块
			if (callbacks != null) {
				// A copy is walked, since listeners remove themselves from callbacks in callBack.
				for (LoginHelperCallback callback : new ArrayList<LoginHelperCallback>(callbacks)) {
					callback.callBack(msgtype, parm1);
				}
			}
			
			if(msgtype == 0){
				// 登陆的时候需要清空缓存管理器
				VodClient.getInstance().reset();
				// Codes 0, -200 and -201 all count as success and are rewritten to 0, so the stat
				// report and the check below both see 0. For example, msgtype 0 with -200 gives
				// LOGINED and reports 0. Other codes with msgtype 0 leave loginState as it was.
				if(parm1 == 0 || parm1 == -200 || parm1 == -201){
					loginState = LoginState.LOGINED;
					parm1 = 0;
				}
			}else if(msgtype == 1){
				loginState = LoginState.COMMON;
				if(parm1 == -1){
					CommonUtils.showToast(context,"登录失败,网络连接超时",Toast.LENGTH_LONG);
				}else if(parm1 == 2){
					CommonUtils.showToast(context,"帐号不存在",Toast.LENGTH_LONG);
				}else if(parm1 == 3){
					CommonUtils.showToast(context,"帐号或密码错误,请重新输入",Toast.LENGTH_LONG);
				}else if(parm1 == 1726){
					CommonUtils.showToast(context,"无网络连接,登录失败",Toast.LENGTH_LONG);
				}else if(parm1 == 7){
					CommonUtils.showToast(context,"账号被锁定",Toast.LENGTH_LONG);
				}else{
					CommonUtils.showToast(context,"服务器忙,请稍后重试",Toast.LENGTH_LONG);
				}
			}
			// These flags give the reported level: platinum VIP gives 2, other VIP gives 1,
			// non-VIP gives 0. is_platinum counts only when isVip is set.
			boolean is_vip = false;
			boolean is_platinum = false;
			boolean is_year = false;
			if (downloadEngine.memberInfo.isVip) {
				is_vip = true;
				if (downloadEngine.memberInfo.is_platinum) {
					is_platinum = true;
				} else {
					is_platinum = false;
				}
			} else {
				is_vip = false;
				is_platinum = false;
			}
			if (downloadEngine.memberInfo.is_year) {
				is_year = true;
			} else {
				is_year = false;
			}
			lastLoginTime = System.currentTimeMillis();
			// 登陆统计,没网络也记录
			StatReporter.getInstance(context).reportDownload(parm1,
					is_vip ? (is_platinum ? 2 : 1) : 0, is_year ? 1 : 0,
					loginStartTime, lastLoginTime);
			// Runs only for success codes; it starts a device query with a Handler on the current
			// thread and reports the CDN for the user id.
			if(parm1 == 0 || parm1 == -200 || parm1 == -201){
				// 登陆成功
				RemoteControl rdc = RemoteControl.getInstance(context);
				Handler temp_handle = new Handler();
				rdc.setActivityHandler(temp_handle);
				rdc.public_queryDevices();
				// 上报CDN
				CdnClient cdnClient = new CdnClient();
				cdnClient.checkAndReportCdn(downloadEngine.memberInfo.userid);
			}
			break;
		// Codes 3 and 4 skip the listeners: they reset the state and broadcast a message, stored
		// under the same key as the action name.
		case 3: {
			loginState = LoginState.COMMON;
			Intent logoutBroadcast = new Intent("com.cyvolio.share.ACTION_LOGIN_CALLBACK");
			logoutBroadcast.putExtra(
					"com.cyvolio.share.ACTION_LOGIN_CALLBACK",
					"您的帐号在其它地方登录!");
			XlShareApplication.appContext.sendBroadcast(logoutBroadcast);
			break;
		}
		case 4: {
			loginState = LoginState.COMMON;
			Intent logoutBroadcast = new Intent("com.cyvolio.share.ACTION_LOGIN_CALLBACK");
			logoutBroadcast.putExtra(
					"com.cyvolio.share.ACTION_LOGIN_CALLBACK",
					"您的登录已超时,请重新登录!");
			XlShareApplication.appContext.sendBroadcast(logoutBroadcast);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Non-VIP members always pass; a VIP passes only when DateUtil.isRecentDate accepts the expiry
	 * date.
	 */
	public boolean isMemberValid(MemberInfo memberInfo) {
		if (!memberInfo.isVip) {
			return true;
		}
		if (DateUtil.isRecentDate(memberInfo.expire_date)) {
			return true;
		}
		return false;
	}
}
