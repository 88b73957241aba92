/*
 * Drives the "more" menu screen: it shows the login and offline-storage panel and the saved remote
 * device, and sends each tapped row to its own action. onResume refreshes the badge, device label
 * and login panel from shared AppConfig flags, DownloadEngine and RemoteDeviceStore. A
 * remote-device tap starts an asynchronous query whose answer comes back through deviceHandler and
 * then picks which remote screen to open. Logout runs on a worker thread and reports back through
 * logoutHandler, which updates the shared login state. Sharing copies a bundled image to external
 * storage once and hands it to a chooser.
 */
package com.cyvolio.share.moreactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.RemoteBindDeviceActivity;
import com.cyvolio.share.MenuFragment;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.remotedownload.RemoteDevice;
import com.cyvolio.share.remotedownload.RemoteDeviceActivity;
import com.cyvolio.share.remotedownload.RemoteDeviceStore;
import com.cyvolio.share.remotedownload.RemoteTaskActivity;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.update.UpdateChecker;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.ProgressDialog2;
import com.cyvolio.share.view.CustomDialog.AlertDialogBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends MenuFragment implements View.OnClickListener {

	/**
	 * Created in onCreate so that shareApp can cache sharepic.jpg here and reuse it on later
	 * shares.
	 */
	public static final String sharePath = CommonUtils.getExternalStoragePath() + "LXDOWNLOAD/share/";

	Logger log3 = new Logger(MoreFragment.class);

	/**
	 * These values match the literal what codes that logout sends and logoutHandler checks: 0
	 * carries the result and 1 shows the progress dialog.
	 */
	private final int MSG_LOGOUT_RESULT = 0;
	private final int MSG_SHOW_LOGOUT_PROGRESS = 1;

	private View rootView;

	private ProgressDialog2 progressDialog;
	private TextView loginInfoText;
	private RelativeLayout loginDetailLayout;
	private TextView loginDetailAccountText; // 当前帐号
	private TextView loginDetailInfoText; // 离线存储空间
	private RelativeLayout loadingLoginInfoLayout; // 加载离线存储的动画控件	

	private TextView remoteDefaultDeviceText; // 默认远程下载设备
	private TextView remoteParenText; // 远程下载 这个[]
	private TableRow swingRow;
	private TableRow helpRow;

	private TableRow settingRow;
	private TableRow updateRow;
	private TableRow aboutRow;
	private TableRow suggestRow;
	private TableRow exitRow;
	private TableRow loginRow;
	private TableRow shareRow;

	private TableRow remoteRow; // 远程设备

	private ImageView newRemoteIcon;
	private MemberInfo memberInfo;
	private ProgressDialog2 dialogHelper;
	private DownloadEngine downloadEngine;

	public MoreFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.more_main, container, false);

		initViews();
		return rootView;
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Without this flag the fragment never receives onPrepareOptionsMenu.
		setHasOptionsMenu(true);

		// refreshLoginState and logout both use this engine, so it must be set here, before
		// onResume runs.
		downloadEngine = DownloadEngine.getInstance(hostActivity);
		dialogHelper = new ProgressDialog2(hostActivity);
		CommonUtils.createDirectory(sharePath);

		// One dialog is shared by the remote-device query and by logout, so each of them dismisses
		// the same instance.
		progressDialog = new ProgressDialog2(hostActivity);

	}


	@Override
	public void onResume() {
		super.onResume();
		// offlineMode decides whether the new-function badge is shown; hideNewRemoteBadge clears
		// it after the first remote-device use, so later resumes hide the icon.
		if (AppConfig.offlineMode) {
			newRemoteIcon.setVisibility(View.VISIBLE);			
		}
		else{
			newRemoteIcon.setVisibility(View.GONE);	
		}
		refreshRemoteDeviceLabel();

		refreshLoginState();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Must run before onResume, whose refresh methods use these views; every row sends its clicks
	 * to this fragment's onClick.
	 */
	private void initViews() {
		loginInfoText = (TextView) rootView.findViewById(R.id.tvLoginInfo);
		loginDetailLayout = (RelativeLayout) rootView
				.findViewById(R.id.login_detail_info);
		loginDetailAccountText = (TextView) rootView
				.findViewById(R.id.tvLoginDetailAccout);
		loginDetailInfoText = (TextView) rootView
				.findViewById(R.id.tvLoginDetailInfo);
		loadingLoginInfoLayout = (RelativeLayout) rootView
				.findViewById(R.id.rlLoadingLoginInfo);
		remoteDefaultDeviceText = (TextView) rootView
				.findViewById(R.id.tvRemoteDefaultDevice);
		remoteParenText = (TextView) rootView
				.findViewById(R.id.tvRemoteKuohao);

		loginRow = (TableRow) rootView.findViewById(R.id.trLogin);
		loginRow.setOnClickListener(this);
		settingRow = (TableRow) rootView.findViewById(R.id.setting_row);
		settingRow.setOnClickListener(this);

		updateRow = (TableRow) rootView.findViewById(R.id.update_row);
		updateRow.setOnClickListener(this);
		aboutRow = (TableRow) rootView.findViewById(R.id.about_row);
		aboutRow.setOnClickListener(this);
		suggestRow = (TableRow) rootView.findViewById(R.id.suggest_row);
		suggestRow.setOnClickListener(this);

		swingRow = (TableRow) rootView.findViewById(R.id.trSwing);
		swingRow.setOnClickListener(this);
		remoteRow = (TableRow) rootView.findViewById(R.id.trRemote);
		remoteRow.setOnClickListener(this);

		shareRow = (TableRow) rootView.findViewById(R.id.trShare);
		shareRow.setOnClickListener(this);

		helpRow = (TableRow) rootView.findViewById(R.id.help_row);
		helpRow.setOnClickListener(this);

		exitRow = (TableRow) rootView.findViewById(R.id.exit_row);
		exitRow.setOnClickListener(this);
		rootView.findViewById(R.id.ivLoginOrLogout).setOnClickListener(this);
		
		newRemoteIcon = (ImageView) rootView.findViewById(R.id.ivNewRemote);

	}

	/**
	 * Used space is max_space minus available_space, clamped at zero. For example, max 10 GB with
	 * 12 GB reported available gives -2 GB, which is shown as 0. This relies on memberInfo having
	 * been set by refreshLoginState.
	 */
	private void showOfflineStorageInfo() {
		loginDetailInfoText.setVisibility(View.VISIBLE);
		loadingLoginInfoLayout.setVisibility(View.INVISIBLE);
		String totalMaxSpace = CommonUtils.formatFileSize(memberInfo.max_space, 2);
		long offlineStorageSpaceUsed = memberInfo.max_space
				- memberInfo.available_space;
		String usedSpaceString = CommonUtils.formatFileSize(offlineStorageSpaceUsed >= 0 ? //
				offlineStorageSpaceUsed : 0, 2);
		String offlineText = "离线存储空间：" + totalMaxSpace + " ,已使用" + usedSpaceString;
		loginDetailInfoText.setText(offlineText);
	}

	/**
	 * debugEnabled acts here as the logged-in flag, since a successful logout sets it false; when
	 * it is false only the login prompt is shown.
	 */
	private void refreshLoginState() {
		if (AppConfig.debugEnabled) {
			memberInfo = downloadEngine.getMemberInfoCache();

			loginInfoText.setVisibility(View.INVISIBLE);
			loginDetailLayout.setVisibility(View.VISIBLE);
			loginDetailInfoText.setVisibility(View.VISIBLE);

			// 显示昵称或者用户名
			if (memberInfo.isNickNameOk) {
				loginDetailAccountText.setText(memberInfo._nickname);
			} else {
				if (downloadEngine.getMemberInfo() == 0) {
					loginDetailAccountText.setText(memberInfo._nickname);
					memberInfo.isNickNameOk = true;
				} else {
					loginDetailAccountText.setText(memberInfo._username);
				}
			}

			// A positive quota shows the usage line; otherwise the unavailable text is chosen by
			// renewRequested.
			if (memberInfo.max_space > 0) {
				showOfflineStorageInfo();
			} else {
				if (downloadEngine.renewRequested) {
					loginDetailInfoText
							.setText(getString(R.string.lixian_space_unavailable_exp));
				} else {
					loginDetailInfoText
							.setText(getString(R.string.lixian_space_unavailable));
				}
			}
			
			loadingLoginInfoLayout.setVisibility(View.INVISIBLE);
		} else {
			loginInfoText.setVisibility(View.VISIBLE);
			loginDetailLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// When not logged in, both the login row and the login/logout icon broadcast
		// login_after_logout instead of acting; the exit row shows the logout dialog whatever the
		// login state.
		switch (view.getId()) {
		case R.id.trLogin:
			if (AppConfig.debugEnabled) {
				Intent intent = new Intent(hostActivity,
						MemberInfoActivity.class);
				startActivityWithTransition(intent);
			} else {
				hostActivity.sendBroadcast(new Intent("login_after_logout"));
			}
			break;
		case R.id.ivLoginOrLogout:
			if (AppConfig.debugEnabled) {
				log3.debug("showLogoutDialog click");
				showLogoutDialog();
			}
			else{
				hostActivity.sendBroadcast(new Intent("login_after_logout"));
			}
			break;
		case R.id.trRemote:
			queryRemoteDevices();
			break;
		case R.id.trSwing:
			startActivityWithTransition(new Intent(hostActivity, SwingActivity.class));
			break;
		case R.id.setting_row:
			startActivityWithTransition(new Intent(hostActivity, SettingActivity.class));
			break;

		case R.id.trShare:// share
			shareApp();
			break;
			
		case R.id.help_row:
			hostActivity.sendBroadcast(new Intent("help_form_setting"));
			break;

		case R.id.suggest_row:
			startActivityWithTransition(new Intent(hostActivity, SuggestActivity.class));
			break;
		case R.id.update_row:
			checkUpdate();
			break;
		case R.id.about_row:
			startActivityWithTransition(new Intent(hostActivity, AboutUsActivity.class));
			break;
		case R.id.exit_row:
			showLogoutDialog();
			break;
		default:
			break;

		}
	}
	
	/**
	 * Any nonzero connection state only shows an error toast and opens nothing. A saved device is
	 * kept only if its deviceId appears in the list; otherwise it is cleared and the device list
	 * opens. An empty list, as sent for code 10002, therefore always clears a saved device. With
	 * no saved device, a bound type of 0 opens the device list and any other type opens the bind
	 * screen with purpose 0.
	 */
	private void openRemoteTarget(List<RemoteDevice> list) {

		int deviceState = RemoteDeviceStore.getConnectionState();
		if (deviceState != 0) {
			// 显示错误信息并处理
			RemoteDeviceStore.showErrorToast(hostActivity, deviceState);
		} else {
			boolean hasDefaultDevice = RemoteDeviceStore.hasSavedDevice();
			Intent intent = new Intent();
			if (hasDefaultDevice) {
				RemoteDevice device = RemoteDeviceStore.loadSavedDevice();
				boolean found = false;
				for (RemoteDevice originDevice : list) {
					if (device.deviceId == originDevice.deviceId) {
						found = true;
						break;
					}
				}
				if (found) {
					intent.setClass(hostActivity, RemoteTaskActivity.class);
					intent.putExtra("device_id", device.deviceId);
					intent.putExtra("device_name", device.name);
				} else {
					intent.setClass(hostActivity, RemoteDeviceActivity.class);
					RemoteDeviceStore.clearDeviceInfo();
				}

			} else {
				if (RemoteControl.userBindedDeviceType == 0) {
					intent.setClass(hostActivity, RemoteDeviceActivity.class);
				} else {
					intent.setClass(hostActivity, RemoteBindDeviceActivity.class);
					intent.putExtra("launch_activity_purpose", 0);
				}
			}
			startActivity(intent);
			hideNewRemoteBadge();

			StatReporter.getInstance().reportRemoteUse(1);

		}
	}

	/**
	 * A return of 0 means the query started, and the progress dialog stays up until deviceHandler
	 * gets 10001 or 10002. The codes -100011 and -100012 show a toast, and any other code shows
	 * nothing.
	 */
	public void queryRemoteDevices() {
		StatReporter.getInstance().sendKeepAlive();

		RemoteControl r = RemoteControl.getInstance(hostActivity);
		r.setActivityHandler(deviceHandler);
		int ret = r.public_queryDevices();
		if (ret == 0) {
			// show progress dialog
			CommonUtils.showMessageDialog(progressDialog, getString(R.string.verify_user_bind));
		} else if (ret == -100011) {
			CommonUtils.showToast(hostActivity, "无可用网络", Toast.LENGTH_SHORT);
		} else if (ret == -100012) {
			CommonUtils.showToast(hostActivity, "登录态不可用，请重新登录", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Every message reaches openRemoteTarget, but only 10001 carries the device list in obj; any
	 * other what value is treated as an empty list.
	 */
	final Handler deviceHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 10001: 设备列表返回, 10002: 无需进度框
			if (msg.what == 10001 || msg.what == 10002) {
				CommonUtils.dismissMessageDialog(progressDialog);
			}
			List<RemoteDevice> list;
			if (msg.what == 10001) {
				list = (List<RemoteDevice>) msg.obj;
			} else {
				list = new ArrayList<RemoteDevice>();
			}

			openRemoteTarget(list);
		}
	};

	/**
	 * The two views are shown or hidden together, so the parenthesis never appears without a
	 * device name.
	 */
	private void refreshRemoteDeviceLabel() {
		if (RemoteDeviceStore.hasSavedDevice()) {
			RemoteDevice device = RemoteDeviceStore.loadSavedDevice();
			remoteParenText.setVisibility(View.VISIBLE);
			remoteDefaultDeviceText.setVisibility(View.VISIBLE);
			remoteDefaultDeviceText.setText("(" + device.name);
		} else {
			remoteDefaultDeviceText.setVisibility(View.INVISIBLE);
			remoteParenText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs only while offlineMode is set. It saves new_function as false and clears the flag, so
	 * the badge is hidden at most once per session. commit writes synchronously before the icon is
	 * hidden one second later.
	 */
	private void hideNewRemoteBadge(){
		if (AppConfig.offlineMode) {
			SharedPreferences sharedPreferences = hostActivity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("new_function", false);
			editor.commit();			
			AppConfig.offlineMode = false;
			
			//延迟隐藏
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					newRemoteIcon.setVisibility(View.INVISIBLE);	
				}
			}, 1000);
		}	
	}

	private void startActivityWithTransition(Intent intent) {
		startActivity(intent);
		hostActivity.overridePendingTransition(R.anim.translate_between_interface_right_in,
				R.anim.translate_between_interface_left_out);
	}

	/**
	 * The image is copied from assets only when the target is missing or is a directory. On an
	 * IOException the partial file is deleted, so the share falls back to plain text.
	 */
	private void shareApp() {
		String fileString = sharePath + "sharepic.jpg";
		File imageFile = new File(fileString);
		if (!imageFile.exists() || imageFile.isDirectory()) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				AssetManager am = getActivity().getAssets();
				is = am.open("sharepic.jpg");
				// Copies in 8 KB chunks; read returns -1 at end of stream, and only the n bytes
				// actually read are written.
				byte[] buffer = new byte[8192];

				fos = new FileOutputStream(imageFile);
				int n;
				while ((n = is.read(buffer)) != -1)
					fos.write(buffer, 0, n);
				is.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(fos);
				imageFile.delete();
			} finally {
				// These run on every exit path, so a stream left open after an early failure is
				// still closed.
				closeQuietly(is);
				closeQuietly(fos);
			}
		}
		Intent it = new Intent(Intent.ACTION_SEND);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null URI selects the text-only branch below, so a missing image never blocks sharing.
		Uri imageUri = imageFile.isFile() ? Uri.fromFile(imageFile) : null;
		String shareText = getString(R.string.share_to_friend_text);
		if (imageUri != null) {
			it.putExtra(Intent.EXTRA_STREAM, imageUri);
			it.setType("image/*");
			it.putExtra("sms_body", shareText);
		} else {
			it.setType("text/plain");
		}
		it.putExtra(Intent.EXTRA_TEXT, shareText);
		String subjectString = "分享给好友";
		it.putExtra(Intent.EXTRA_SUBJECT, subjectString);
		// Request code 1000 leads to onActivityResult, which reports the forward.
		startActivityForResult(Intent.createChooser(it, "请选择"), 1000);
	}

	/**
	 * Accepts null and swallows close failures, so cleanup in catch and finally cannot throw.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// 关闭失败时忽略
			}
		}
	}

	/**
	 * Reports a forward for every result, whatever the request code or result code, including a
	 * cancelled chooser.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		StatReporter.getInstance(hostActivity).reportForward();
	};


	
	/**
	 * The check runs only when CommonUtils.isDownloadServiceRunningFor returns true; otherwise the
	 * no-network toast is shown. setManualCheck marks the check as one the user asked for.
	 */
	private void checkUpdate() {
		log3.info("检查更新");
		// 当网络可用的时候进行检查更新.
		if (CommonUtils.isDownloadServiceRunningFor(hostActivity)) {
			UpdateChecker mUpdate = new UpdateChecker(hostActivity);
			mUpdate.setManualCheck(true);
			mUpdate.checkUpdate();
		} else {
			CommonUtils.showToast(hostActivity, "无可用网络", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Confirming dismisses the dialog first and then calls logout; cancel only dismisses.
	 */
	public void showLogoutDialog() {
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(hostActivity);
		dialogBuilder.setMessage(R.string.logout_info);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logout();
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.create().show();
	}

	/**
	 * arg1 carries the userLogout return code, where 0 means success. On success it clears the
	 * login flag and the offline task list, sets verboseLog and broadcasts login_after_logout. The
	 * dialog is dismissed on both outcomes.
	 */
	private Handler logoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Removing a pending message 1 keeps the progress dialog from appearing after a
				// logout that finished within one second.
				logoutHandler.removeMessages(1);
				if (msg.arg1 == 0) {
					// 成功注销之后改变debugEnabled
					AppConfig.debugEnabled = false;
					// 注销之后清空离线列表
					downloadEngine.getLixianTasks().clear();
					AppConfig.verboseLog = true;
					hostActivity.sendBroadcast(new Intent("login_after_logout"));
				} else {
					CommonUtils.showToast(hostActivity, "注销失败", 1000);
				}
				CommonUtils.dismissMessageDialog(progressDialog); // 关闭注销动画框
			} else if (msg.what == 1) {
				CommonUtils.showMessageDialog(progressDialog, "正在注销...");
			}
		}
	};
	private boolean logoutRunning = false;
	private void logout() {
		// A repeated confirm while the flag is set starts no second logout thread; the flag is set
		// before the thread starts and cleared inside the worker thread.
		if (!logoutRunning) {
			logoutRunning = true;
			// The progress dialog therefore appears only when logout takes longer than one second.
			logoutHandler.sendEmptyMessageDelayed(1, 1000);
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ret = downloadEngine.userLogout();
					// The engine's return code travels in arg1 so logoutHandler can tell success
					// from failure on the UI thread.
					logoutHandler.obtainMessage(0, ret, 0).sendToTarget();
					logoutRunning = false;
				}
			}).start();
		}
	}


	// 隐藏选项菜单的前三项
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// A menu with fewer than three items throws, and the throw is caught. Items hidden before
		// the throw stay hidden. With two items, index 1 is hidden, getItem(2) throws, and index 0
		// stays visible.
		log3.info("onPrepareOptionsMenu menu = " + menu);
		try {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
			menu.getItem(0).setVisible(false);
		} catch (IndexOutOfBoundsException e) {
			// 菜单项不足时忽略
		}
	}


}
