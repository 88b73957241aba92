/*
 * Runs the splash screen and picks the next screen. onCreate starts a background HandlerThread and
 * posts INIT_IS_FIRST_OPEN to loadingCompleteHandler, which compares the stored version with the
 * installed one and sends the outcome to AsyncMessageHandler. That background handler obtains the
 * DownloadEngine and then takes one of two routes. On install or upgrade it runs setup steps and
 * moves to FirstUseFlipActivity. Otherwise it uploads pending reports and either heads to
 * LoginActivity or, with auto-login on, tries a saved login whose outcome arrives in callBack and
 * possibly openExpVipActionResult, with SWITCH_TO_LOGIN_VIEW as a 2-second fallback.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;

import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.update.AppVersion;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.CrashHandler;
import com.cyvolio.share.util.ExpVipAction;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;

import java.io.File;

public class LoadingActivity extends Activity
		implements
			AccountManager.LoginHelperCallback,
			ExpVipAction.ExpVipActionListener {
	Logger log = new Logger(LoadingActivity.class);

	/**
	 * 跳转到LoginActivity
	 */
	private static final int GOTO_XLSHAREACTIVITY = 0x1;

	/**
	 * 跳转到帮助界面
	 */
	private static final int GOTO_FLIPACTIVITY = 0x2;

	/**
	 * 初始化DownloadEngine
	 */
	private static final int INIT_DOWNLOAD_ENGINE = 0x3;

	/**
	 * 切换到登录view
	 */
	private static final int SWITCH_TO_LOGIN_VIEW = 0x4;

	private DownloadEngine dEngine;

	private AccountManager loginHelper;

	public static final String CURRENT_VERSION = "current_version";

	private static final int LOAD_FINISH = 0x0;
	/**
	 * 第一次打开
	 */
	private static final int INIT_IS_FIRST_OPEN = 0x5;

	private PrefsHelper mXLSharePrefence;

	/**
	 * Set in INIT_IS_FIRST_OPEN and sent as arg1 of INIT_DOWNLOAD_ENGINE. If the stored version is
	 * higher than the installed one, neither branch assigns it and it keeps its initial 0.
	 */
	private int intall_state = 0; // 0:版本未变 1:首次安装或版本更新

	/**
	 * Default download folder built in onCreate; checkContainTask uses it when no downloadPath is
	 * saved in the downloadSetting preferences.
	 */
	private String orinPath;
	private AsyncMessageHandler asyncThreadHandler;

	/**
	 * 扫描下载目录：删除.cfg文件，把已下载完成的文件加入下载引擎
	 */
	private boolean checkContainTask() {
		// The scan runs on its own thread, so the method returns false at once, before any file is
		// looked at. It reads dEngine, which its single caller assigns just before calling it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				log.logMessage("checkContainTask=" + false);
				String downloadPath = getSharedPreferences("downloadSetting",
						MODE_PRIVATE).getString("downloadPath", orinPath);
				File dir = new File(downloadPath);
				try {
					if (dir.isDirectory()) {
						File[] files = dir.listFiles();
						if (files != null && files.length > 0) {
							for (int i = 0; i < files.length; i++) {
								String name = files[i].getName();
								log.logMessage("checkContainTask="
										+ files[i].getName());
								// Files ending in .cfg are deleted. Files that neither end in .td
								// nor carry the temp marker in their name are registered with the
								// engine as local tasks, using their folder, name and size. The
								// rest are left alone.
								if (name.endsWith(".cfg")) {
									log.logMessage("checkContainTask delete file="
											+ name);
									files[i].delete();
								} else if (!name.endsWith(".td")
										&& !name.contains("xunlei_share_temp")) {
									dEngine.addLocalFileTask(files[i].getParent(),
											name, files[i].length());
								}
							}
						}
					}
				} catch (SecurityException e) {
					// 无权限读取下载目录时忽略
				}
				log.logMessage("checkContainTask=" + false);
			}
		}).start();
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		orinPath = CommonUtils.getExternalStoragePath() + "LXDOWNLOAD/"
				+ "DOWNLOAD/";

		// The DownloadEngine lookup and the report uploads run on this looper rather than the main
		// thread; onDestroy quits it.
		HandlerThread handlerThread = new HandlerThread("handler_thread");
		handlerThread.start();
		asyncThreadHandler = new AsyncMessageHandler(handlerThread.getLooper());

		// loadingCompleteHandler is created without a looper argument while the activity is
		// constructed, so it runs on the main thread; the version check starts after onCreate
		// returns.
		loadingCompleteHandler.obtainMessage(INIT_IS_FIRST_OPEN).sendToTarget();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// dEngine stays null until the background handler assigns it, so a Back press early in
			// loading skips the engine stop but still exits the process.
			if (dEngine != null) {
				dEngine.stopEngineAndReply(new Handler(), 0);
			}

			this.finish();
			XlShareApplication.instance.exitApp();
			Process.killProcess(Process.myPid());
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * 创建快捷方式
	 */
	private void addShortcut() {
		// Sends the launcher a broadcast asking for a home-screen icon that opens LoadingActivity,
		// with duplicate set to false. It is called only when installState is 1.
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		String title = getString(R.string.app_name);

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
				LoadingActivity.this, R.drawable.icon);

		Intent intent = new Intent(LoadingActivity.this, LoadingActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setClassName("com.cyvolio.share", LoadingActivity.class.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutIntent.putExtra("duplicate", false);

		sendBroadcast(shortcutIntent);
	}

	private class AsyncMessageHandler extends Handler {
		public AsyncMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INIT_DOWNLOAD_ENGINE :
					log.logMessage("Before INIT_DOWNLOAD_ENGINE");
					dEngine = DownloadEngine
							.getInstance(getApplicationContext());
					log.logMessage("After INIT_DOWNLOAD_ENGINE");

					final int installState = msg.arg1;
					if (installState == 1) {
						if (dEngine != null) {
							StatReporter.getInstance(
									getApplicationContext()).reportShareAz();
						}

						addShortcut();
						final int version = msg.arg2;
						// arg2 is the previously stored version, where 0 means none was stored.
						// With stored 0 and installed 12 the download folder is scanned; an
						// upgrade from 11 to 12 skips the scan. Either way the walkthrough opens
						// 300 ms later.
						if (version == 0) {
							checkContainTask();
						}

						loadingCompleteHandler.sendEmptyMessageDelayed(
								GOTO_FLIPACTIVITY, 300);
					} else {
						StatReporter.getInstance(getApplicationContext())
								.uploadPendingStats();
						CrashHandler.getInstance().sendCrashReports();
						PrefsHelper prefsHelper = PrefsHelper
								.create(getApplicationContext());
						boolean isAutoLogin = prefsHelper.getBoolean(
								"auto_login", false);
						log.logMessage("isAutoLogin=" + isAutoLogin);
						// The auto-login work is posted to the main thread. A login is attempted
						// only when both a saved account and a saved password exist, but
						// SWITCH_TO_LOGIN_VIEW is queued in both cases.
						if (isAutoLogin) {
							loadingCompleteHandler.post(new Runnable() {

								@Override
								public void run() {
									loginHelper = AccountManager.getInstance(
											getApplicationContext());
									final String account = loginHelper
											.getSavedAccount();
									final String pwd = loginHelper
											.getSavedPassword();

									if (account != null && pwd != null) {
										loginHelper.addCallback(
												LoadingActivity.this);
										loginHelper.login(account, pwd);
									}
									loadingCompleteHandler
											.sendEmptyMessageDelayed(
													SWITCH_TO_LOGIN_VIEW, 2000);

								}
							});
						} else {
							loadingCompleteHandler
									.sendEmptyMessageDelayed(
											GOTO_XLSHAREACTIVITY, 800);
						}
					}
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		log.logMessage("onDestroy=\u9500\u6bc1Looper");
		// Ends the HandlerThread started in onCreate; messages still queued for it are dropped.
		asyncThreadHandler.getLooper().quit();
		log.logMessage("onDestroy=\u9500\u6bc1Looper\u6210\u529f");
		super.onDestroy();
	}

	private Handler loadingCompleteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			final Intent intent = new Intent();
			switch (msg.what) {
				case GOTO_XLSHAREACTIVITY :
					intent.setClass(LoadingActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(
							R.anim.translate_between_interface_right_in,
							R.anim.translate_between_interface_left_out);
					break;
				case GOTO_FLIPACTIVITY :
					intent.setClass(LoadingActivity.this,
							FirstUseFlipActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(
							R.anim.translate_between_interface_right_in,
							R.anim.translate_between_interface_left_out);
					break;
				case SWITCH_TO_LOGIN_VIEW :
					// Fallback for auto-login: LoginActivity opens only if the login has not
					// reached LOGINED by now; when it has, this message does nothing.
					if (loginHelper.loginState != AccountManager.LoginState.LOGINED) {
						loginHelper.removeCallback(LoadingActivity.this);
						intent.setClass(LoadingActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(
								R.anim.translate_between_interface_right_in,
								R.anim.translate_between_interface_left_out);
					}
					break;
				case INIT_IS_FIRST_OPEN : {
					log.logMessage("INIT_IS_FIRST_OPEN");
					mXLSharePrefence = PrefsHelper
							.create(getApplicationContext());
					int versionCode = AppVersion
							.getVersionCode(getApplicationContext());
					int oldVersion = mXLSharePrefence.getInt(CURRENT_VERSION,
							0);
					// Example: stored 11 and installed 12 gives state 1 and stores 12, while
					// stored 12 gives state 0. A stored value above the installed one matches
					// neither branch, leaving intall_state and AppConfig.isNetworkReady unchanged.
					if (oldVersion == versionCode) {
						intall_state = 0;
						AppConfig.isNetworkReady = false;
					} else if (oldVersion < versionCode) {
						intall_state = 1;
						mXLSharePrefence.putInt(CURRENT_VERSION, versionCode);
						AppConfig.isNetworkReady = true;
					}
					asyncThreadHandler
							.obtainMessage(
									LoadingActivity.INIT_DOWNLOAD_ENGINE,
									intall_state, oldVersion)
							.sendToTarget();
					break;
				}
			}
		}
	};

	@Override
	public void callBack(int login_state, int customError) {
		// Cancels the pending fallback so it cannot open LoginActivity after this result, and
		// unregisters this activity from loginHelper.
		loadingCompleteHandler.removeMessages(SWITCH_TO_LOGIN_VIEW);
		loginHelper.removeCallback(this);
		// Codes 0, -200 and -201 go on to the member check; any other code returns the user to
		// LoginActivity.
		if (customError == 0
				|| customError == -200
				|| customError == -201) {

			// A valid member record starts ExpVipAction with its user id and session, whose
			// outcome arrives in openExpVipActionResult. Otherwise XlShareActivity opens directly.
			if (loginHelper.isMemberValid(dEngine.memberInfo)) {

				new ExpVipAction(LoadingActivity.this, this)
						.startExpVipAction(dEngine.memberInfo.userid,
								dEngine.memberInfo.session_id);

			} else {
				startActivity(
						new Intent(LoadingActivity.this, XlShareActivity.class));
				finish();
				overridePendingTransition(
						R.anim.translate_between_interface_right_in,
						R.anim.translate_between_interface_left_out);
			}
		} else {
			Intent intent = new Intent(LoadingActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(
					R.anim.translate_between_interface_right_in,
					R.anim.translate_between_interface_left_out);
		}
	}

	@Override
	public void openExpVipActionResult(int result) {
		// Results 0 and 2 open XlShareActivity; any other result logs the user out of the engine
		// before returning to LoginActivity.
		if (result == 0 || result == 2) {
			startActivity(
					new Intent(LoadingActivity.this, XlShareActivity.class));
			finish();
			overridePendingTransition(
					R.anim.translate_between_interface_right_in,
					R.anim.translate_between_interface_left_out);
		} else {
			dEngine.userLogout();
			startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
			finish();
			overridePendingTransition(
					R.anim.translate_between_interface_right_in,
					R.anim.translate_between_interface_left_out);
		}
	}
}
