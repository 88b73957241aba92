/*
 * Walks the user through binding a remote download device. Several stacked RelativeLayouts are
 * toggled so that one is visible at a time, and the title follows the visible screen. Each bind
 * screen collects a six-character key, either typed in or returned by CameraActivity, and hands it
 * to RemoteDownloadManager. The manager reports back through mHandler, which dismisses the
 * progress dialog and then either forwards to a task activity or shows an error toast. The launch
 * purpose extra decides both the first screen and where a successful bind leads. Root view height
 * changes, treated as the soft keyboard showing or hiding, go through the same handler.
 */
package com.cyvolio.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.remotedownload.RemoteAddTaskActivity;
import com.cyvolio.share.remotedownload.RemoteDevice;
import com.cyvolio.share.remotedownload.RemoteDeviceStore;
import com.cyvolio.share.remotedownload.RemoteDownloadManager;
import com.cyvolio.share.remotedownload.RemoteTaskActivity;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.ProgressDialog2;
import com.cyvolio.share.view.ResizeRelativeLayout;

import java.util.List;

/**
 * The Handler is an anonymous inner subclass; onDestroy clears its queue so pending messages and
 * runnables do not run after the activity is gone.
 */
@SuppressLint("HandlerLeak")
public class RemoteBindDeviceActivity extends Activity {

	/**
	 * Screen indices. switchShowingLayout compares against them to show one screen, and viewsBack
	 * uses them to pick the parent screen.
	 */
	private final int LAYOUT_FIRST_TIP = 0;
	private final int LAYOUT_BIND_MAIN = 1;
	private final int LAYOUT_BIND_XUNLEI7 = 2;
	private final int LAYOUT_BIND_ROUTER = 3;
	private final int LAYOUT_BIND_BOX = 4;
	private final int LAYOUT_BIND_NAS = 5;
	private final int LAYOUT_BIND_BOX_MAIN = 6;

	/**
	 * Handed to onInputBoxShowing when the keyboard hides. -1 matches no layout index, so it can
	 * only select the branch that restores every icon.
	 */
	private final int SHOWVIEW_CAUSEOF_CANCEL_INPUT = -1;

	private Logger log = new Logger(RemoteBindDeviceActivity.class);
	private RemoteDownloadManager mRemoteControlManager;

	private RelativeLayout mRlIntroduce;
	private RelativeLayout mRlBindLayoutMain;
	private RelativeLayout mRlBindXunlei7;
	private RelativeLayout mRlBindRouter;
	private RelativeLayout mRlBindBox;
	private RelativeLayout mRlBindNas;
	private RelativeLayout mRlBindBoxChooser;

	private ImageView mIvBack;
	private TextView mTvTitle;

	private ImageView mIvBinderXunlei7;
	private ImageView mIvBinderRouter;
	private ImageView mIvBinderBox;
	private ImageView mIvBinderNas;

	private ImageView mIvBindRouter;
	private ImageView mIvBindBox;
	private ImageView mIvBindNas;

	private TextView mTvBindRouter;
	private TextView mTvBindBox;
	private TextView mTvBindNas;

	private EditText mEtBindRouter;
	private EditText mEtBindBox;
	private EditText mEtBindNas;
	private Button mBtnIntroduceOk;
	private Button mBtnBindXunlei7;
	private Button mBtnBindRouter;
	private Button mBtnBindBox;
	private Button mBtnBindBoxTdcode;
	private TextView mTvBindBoxViricode;
	private Button mBtnBindNas;

	private ResizeRelativeLayout mRootView;
	private InputMethodManager mInputMethodManager;
	private String task_url, task_name;
	private ProgressDialog2 mDialog;

	/**
	 * Read from launch_activity_purpose. 0 starts at the introduction and leads to
	 * RemoteTaskActivity after binding. 1 starts at the bind menu and forwards the pending task to
	 * RemoteAddTaskActivity. 2 starts at the bind menu and stays here after binding.
	 */
	private int mActivityStartType;
	/**
	 * Shares mHandler with the manager's result codes, which are in the 10000 range, so the value
	 * 1 does not collide with them.
	 */
	private final int MSG_UI_ROOTVIEW_RESIZE = 1;
	/**
	 * Values carried in arg1 of the resize message.
	 */
	private final int RESIZE_BIGGER = 0;
	private final int RESIZE_SMALLER = 1;
	
	/**
	 * The exact length bindDevice accepts; any other length is rejected with a toast before a
	 * request is sent.
	 */
	private final int BIND_KEY_LENTH = 6;
	
	/**
	 * Overwritten by showFirstLayout during onCreate; viewsBack and the keyboard handling read it.
	 */
	private int mCurrentShowingLayout = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch data must be read before showFirstLayout runs, because it picks the first
		// screen from mActivityStartType.
		getLaunchData();
		setContentView(R.layout.remote_bind_device_main);
		initViews();
		// The manager posts its results to mHandler, so result handling happens on the main
		// thread.
		mRemoteControlManager = new RemoteDownloadManager(this, mHandler);
		mDialog = new ProgressDialog2(this);
		showFirstLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mInputMethodManager is only assigned here. bindDevice checks it for null, while
		// hideInputAndEditTextContent assumes it is already set.
		mRemoteControlManager.setHandler(mHandler);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 matches the camera launch from the code button. The returned key goes
		// through the same bindDevice check, so it must also be six characters.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			String code = data.getStringExtra("device_verify_key");
			if (code != null) {
				bindDevice(mEtBindBox, code);
			} else {
				CommonUtils.showToast(this, getString(R.string.take_td_code_failed), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * If the intent has no extras, task_url and task_name stay null and are passed on as null in
	 * start type 1.
	 */
	private void getLaunchData() {
		Intent data = getIntent();
		mActivityStartType = data.getIntExtra("launch_activity_purpose", 0);
		Bundle b = data.getExtras();
		if (b != null) {
			task_url = b.getString("remote_task_url");
			task_name = b.getString("remote_task_name");
		}
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvBindRouter = (TextView) findViewById(R.id.tv_router);
		mTvBindBox = (TextView) findViewById(R.id.tv_box);
		mTvBindNas = (TextView) findViewById(R.id.tv_nas);

		mRootView = (ResizeRelativeLayout) findViewById(R.id.remote_bind_device_layout);
		mRlIntroduce = (RelativeLayout) findViewById(R.id.layout_remote_introduce);
		mRlBindLayoutMain = (RelativeLayout) findViewById(R.id.layout_bind_main);
		mRlBindXunlei7 = (RelativeLayout) findViewById(R.id.layout_bind_xunlei7);
		mRlBindRouter = (RelativeLayout) findViewById(R.id.layout_bind_router);
		mRlBindBox = (RelativeLayout) findViewById(R.id.layout_bind_box);
		mRlBindBoxChooser = (RelativeLayout) findViewById(R.id.layout_bind_box_chooser);
		mRlBindNas = (RelativeLayout) findViewById(R.id.layout_bind_nas);
		mIvBack = (ImageView) findViewById(R.id.btnBack);

		mIvBinderXunlei7 = (ImageView) findViewById(R.id.iv_remote_bind_xunlei7);
		mIvBinderRouter = (ImageView) findViewById(R.id.iv_remote_bind_router);
		mIvBinderBox = (ImageView) findViewById(R.id.iv_remote_bind_box);
		mIvBinderNas = (ImageView) findViewById(R.id.iv_remote_bind_nas);

		mIvBindRouter = (ImageView) findViewById(R.id.iv_router);
		mIvBindBox = (ImageView) findViewById(R.id.iv_box);
		mIvBindNas = (ImageView) findViewById(R.id.iv_nas);

		mEtBindRouter = (EditText) findViewById(R.id.et_bind_router);
		mEtBindBox = (EditText) findViewById(R.id.et_bind_box);
		mEtBindNas = (EditText) findViewById(R.id.et_bind_nas);
		mBtnIntroduceOk = (Button) findViewById(R.id.btn_introduce_ok);
		mBtnBindXunlei7 = (Button) findViewById(R.id.btn_bind_xunlei7_next);
		mBtnBindRouter = (Button) findViewById(R.id.btn_bind_router_next);
		mBtnBindBox = (Button) findViewById(R.id.btn_bind_box_next);
		mBtnBindBoxTdcode = (Button) findViewById(R.id.btn_bind_take_td_code);
		mTvBindBoxViricode = (TextView) findViewById(R.id.tv_bind_take_vericode);
		mBtnBindNas = (Button) findViewById(R.id.btn_bind_nas_next);

		mIvBack.setOnClickListener(mOnClickListener);
		mIvBinderXunlei7.setOnClickListener(mOnClickListener);
		mIvBinderRouter.setOnClickListener(mOnClickListener);
		mIvBinderBox.setOnClickListener(mOnClickListener);
		mIvBinderNas.setOnClickListener(mOnClickListener);

		mBtnIntroduceOk.setOnClickListener(mOnClickListener);
		mBtnBindXunlei7.setOnClickListener(mOnClickListener);
		mBtnBindRouter.setOnClickListener(mOnClickListener);
		mBtnBindBox.setOnClickListener(mOnClickListener);
		mBtnBindBoxTdcode.setOnClickListener(mOnClickListener);
		mTvBindBoxViricode.setOnClickListener(mOnClickListener);
		mBtnBindNas.setOnClickListener(mOnClickListener);
		mRootView.setOnSizeChangedListener(mOnSizeChangedListenner);
	}

	private void onInroduceOk() {
		switchShowingLayout(LAYOUT_BIND_MAIN);
	}

	/**
	 * Uses the device saved in RemoteDeviceStore first, then the first device the manager holds.
	 * If neither exists, it stays on the bind menu instead of leaving.
	 */
	private void enterRemoteTaskActivity() {
		if (RemoteDeviceStore.hasSavedDevice()) {
			RemoteDevice saved = RemoteDeviceStore.loadSavedDevice();
			Intent intent = new Intent(this, RemoteTaskActivity.class);
			intent.putExtra("device_id", saved.deviceId);
			intent.putExtra("device_name", saved.name);
			startActivity(intent);
			finish();
		} else {
			List<RemoteDevice> deviceList = mRemoteControlManager
					.getDevices();
			if (deviceList != null && deviceList.size() > 0) {
				RemoteDevice device = deviceList.get(0);
				Intent intent = new Intent(this, RemoteTaskActivity.class);
				intent.putExtra("device_id", device.deviceId);
				intent.putExtra("device_name", device.name);
				startActivity(intent);
				finish();
			} else {
				switchShowingLayout(LAYOUT_BIND_MAIN);
			}
		}
	}

	/**
	 * Start types 1 and 2 skip the introduction; 0 and any unknown value show it.
	 */
	private void showFirstLayout() {
		switch (mActivityStartType) {
		case 0:
			switchShowingLayout(LAYOUT_FIRST_TIP);
			break;
		case 1:
			switchShowingLayout(LAYOUT_BIND_MAIN);
			break;
		case 2:
			switchShowingLayout(LAYOUT_BIND_MAIN);
			break;

		default:
			switchShowingLayout(LAYOUT_FIRST_TIP);
			break;
		}
	}

	/**
	 * Carries id, name and type from the device object; the forwarding target depends on the start
	 * type.
	 */
	private void onBindDeviceSuccess(int deviceId, RemoteDevice device) {
		Intent intent = new Intent();
		intent.putExtra("device_id", device.deviceId);
		intent.putExtra("device_name", device.name);
		intent.putExtra("device_type", device.type);
		switch (mActivityStartType) {
		case 0:
			intent.setClass(this, RemoteTaskActivity.class);
			startActivity(intent);
			finish();
			break;
		case 1:
			intent.setClass(this, RemoteAddTaskActivity.class);
			intent.putExtra("launch_activity_purpose", 0);
			Bundle b = new Bundle();
			b.putString("remote_task_url", task_url);
			b.putString("remote_task_name", task_name);
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		// Type 2 falls through to default, so the activity stays open on its current screen.
		case 2:
			// do nothing;
		default:
			break;
		}
	}

	/**
	 * The key is re-checked here because it can come from a text field or from the camera result.
	 * For example, a trimmed input "ab12c" has length 5 and is rejected with a toast.
	 */
	private void bindDevice(final EditText edit , final String key) {
		
		if(key == null || key.length() != BIND_KEY_LENTH){// 再次队对输入框中的字符验证,
			CommonUtils.showToast(this, getString(R.string.bind_device_keylenth_error), Toast.LENGTH_SHORT);
			return;
		}
		if (mInputMethodManager != null) {
			if (edit != null && edit.getWindowToken() != null) {
				mInputMethodManager.hideSoftInputFromWindow(
						edit.getWindowToken(), 0);
			}
		}
		// The dialog and the request run 300 ms later on mHandler, after the keyboard was asked to
		// hide. onDestroy removes this runnable if the activity ends first.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				CommonUtils.showMessageDialog(mDialog,
						getString(R.string.binding_device));
				mRemoteControlManager.bindDevice(key);
			}
		}, 300);
	}

	/**
	 * Records the screen for viewsBack and for keyboard handling, then hides every other screen.
	 * The box entry screen and the box chooser share one title.
	 */
	private void switchShowingLayout(int layout) {
		mCurrentShowingLayout  = layout;
		mRlIntroduce.setVisibility(layout == LAYOUT_FIRST_TIP ? View.VISIBLE
				: View.GONE);
		mRlBindLayoutMain.setVisibility(layout == LAYOUT_BIND_MAIN ? View.VISIBLE
				: View.GONE);
		mRlBindXunlei7.setVisibility(layout == LAYOUT_BIND_XUNLEI7 ? View.VISIBLE
				: View.GONE);
		mRlBindRouter.setVisibility(layout == LAYOUT_BIND_ROUTER ? View.VISIBLE
				: View.GONE);
		mRlBindBox.setVisibility(layout == LAYOUT_BIND_BOX ? View.VISIBLE
				: View.GONE);
		mRlBindBoxChooser.setVisibility(layout == LAYOUT_BIND_BOX_MAIN ? View.VISIBLE
				: View.GONE);
		mRlBindNas.setVisibility(layout == LAYOUT_BIND_NAS ? View.VISIBLE
				: View.GONE);
		// Any value outside the known screens keeps this default title.
		int titleRes = R.string.remote_download;
		switch (layout) {
		case LAYOUT_FIRST_TIP:
			titleRes = R.string.remote_download;
			break;
		case LAYOUT_BIND_MAIN:
			titleRes = R.string.bind_device;
			break;
		case LAYOUT_BIND_XUNLEI7:
			titleRes = R.string.bind_xunlei7;
			break;
		case LAYOUT_BIND_BOX:
		case LAYOUT_BIND_BOX_MAIN:
			titleRes = R.string.bind_box;
			break;
		case LAYOUT_BIND_ROUTER:
			titleRes = R.string.bind_router;
			break;
		case LAYOUT_BIND_NAS:
			titleRes = R.string.bind_nas;
			break;
		}
		mTvTitle.setText(titleRes);
	}

	/**
	 * While the keyboard is up, hides the icon and label of the screen whose field is being
	 * edited. -1 brings back all three, and other screens are left unchanged.
	 */
	private void onInputBoxShowing(int layout) {
		switch (layout) {
		case SHOWVIEW_CAUSEOF_CANCEL_INPUT:
			mTvBindRouter.setVisibility(View.VISIBLE);
			mIvBindRouter.setVisibility(View.VISIBLE);
			mTvBindBox.setVisibility(View.VISIBLE);
			mIvBindBox.setVisibility(View.VISIBLE);
			mTvBindNas.setVisibility(View.VISIBLE);
			mIvBindNas.setVisibility(View.VISIBLE);
			break;

		case LAYOUT_BIND_ROUTER:
			mTvBindRouter.setVisibility(View.GONE);
			mIvBindRouter.setVisibility(View.GONE);
			break;

		case LAYOUT_BIND_BOX:
			mTvBindBox.setVisibility(View.GONE);
			mIvBindBox.setVisibility(View.GONE);
			break;

		case LAYOUT_BIND_NAS:
			mTvBindNas.setVisibility(View.GONE);
			mIvBindNas.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The introduction and the bind menu close the activity. Screens opened from the menu return
	 * to it, and the box entry screen returns to the box chooser. Each return also clears the
	 * typed keys.
	 */
	private void viewsBack() {
		switch (mCurrentShowingLayout) {
		case LAYOUT_FIRST_TIP:
		case LAYOUT_BIND_MAIN:
			finish();
			break;
		case LAYOUT_BIND_XUNLEI7:
		case LAYOUT_BIND_ROUTER:
		case LAYOUT_BIND_NAS:
		case LAYOUT_BIND_BOX_MAIN:
			switchShowingLayout(LAYOUT_BIND_MAIN);
			hideInputAndEditTextContent();
			break;
		case LAYOUT_BIND_BOX:
			switchShowingLayout(LAYOUT_BIND_BOX_MAIN);
			hideInputAndEditTextContent();
			break;

		default:
			break;
		}
	}

	/**
	 * 点击rl_main上的控件后，返回时需要把EditText内容设置为空。
	 */
	private void hideInputAndEditTextContent() {
		// peekDecorView can return null before a decor view exists, so the keyboard hide is
		// skipped in that case.
		View v =  getWindow().peekDecorView();
		if(v != null){
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
		}
		mEtBindRouter.setText("");
		mEtBindBox.setText("");
		mEtBindNas.setText("");
	}

	/**
	 * For error type 10000, codes 102 and 103 get the verification-code toast and any other code
	 * gets the generic bind failure toast. Type 10009 passes the code to RemoteDeviceStore, and
	 * unknown types are only logged.
	 */
	private void handleError(int error_type, int error_code) {
		log.error("error_type = " + error_type + " error_code = " + error_code);
		switch (error_type) {
		case 10000:// 绑定设备错误码
			if (error_code == 102 || error_code == 103) {
				CommonUtils.showToast(this, getString(R.string.error_tip_vericode_error), Toast.LENGTH_SHORT);
			}else{
				CommonUtils.showToast(this, getString(R.string.error_tip_bind_common_failed), Toast.LENGTH_SHORT);
			}
			break;

		case 10002:
			CommonUtils.showToast(this, getString(R.string.error_tip_bind_common_failed), Toast.LENGTH_SHORT);
			break;

		case 10008:
			CommonUtils.showToast(this, getString(R.string.error_tip_no_xunlei7_device), Toast.LENGTH_SHORT);
			break;
			
		case 10009:
			RemoteDeviceStore.showErrorToast(this, error_code);
			break;

		default:
			break;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// arg1 holds the result code; 0 is the only value treated as success.
			int type_result = msg.arg1;
			switch (msg.what) {
			// On success, it moves on to the task screen through enterRemoteTaskActivity;
			// otherwise it goes back to the bind menu.
			case 10007:
				CommonUtils.dismissMessageDialog(mDialog);
				if (type_result == 0) {
					enterRemoteTaskActivity();
				} else {
					switchShowingLayout(LAYOUT_BIND_MAIN);
				}
				break;
			// A success code without a device is still handled as an error. handleError then
			// receives type 10008 and code 0, which shows the no-device toast.
			case 10008:
				CommonUtils.dismissMessageDialog(mDialog);
				if (type_result == 0) {
					RemoteDevice device = (RemoteDevice) msg.obj;
					if (device != null) {
						onBindDeviceSuccess(device.deviceId, device);
					} else {
						handleError(msg.what, type_result);
					}
				} else {
					handleError(msg.what, type_result);
				}
				break;
			// Here the id passed on comes from arg2, while the device itself comes from obj.
			case 10000:
				CommonUtils.dismissMessageDialog(mDialog);
				if (type_result == 0) {
					RemoteDevice device = null;
					if (msg.obj != null) {
						device = (RemoteDevice) msg.obj;
					}
					if (device != null) {
						onBindDeviceSuccess(msg.arg2, device);
					} else {
						handleError(msg.what, type_result);
					}
				} else {
					handleError(msg.what, type_result);
				}
				break;
			// For this message, arg1 and arg2 carry the error type and code directly to
			// handleError.
			case 10004:
				CommonUtils.dismissMessageDialog(mDialog);
				handleError(msg.arg1, msg.arg2);
				break;
			// Growing means the keyboard closed, so all icons are restored. Shrinking hides the
			// icon of the current screen.
			case MSG_UI_ROOTVIEW_RESIZE: // 软键盘隐藏或显示事件
				if (msg.arg1 == RESIZE_BIGGER) {
					onInputBoxShowing(SHOWVIEW_CAUSEOF_CANCEL_INPUT);
				} else {
					onInputBoxShowing(mCurrentShowingLayout);
				}
				break;

			default:
				break;
			}
		};
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				viewsBack();
				break;

			case R.id.btn_introduce_ok:
				onInroduceOk();
				break;

			case R.id.iv_remote_bind_xunlei7:
				switchShowingLayout(LAYOUT_BIND_XUNLEI7);
				break;

			case R.id.iv_remote_bind_box:
				switchShowingLayout(LAYOUT_BIND_BOX_MAIN);
				break;

			case R.id.iv_remote_bind_router:
				switchShowingLayout(LAYOUT_BIND_ROUTER);
				break;

			case R.id.iv_remote_bind_nas:
				switchShowingLayout(LAYOUT_BIND_NAS);
				break;

			// This screen sends no key; it shows the progress dialog and asks the manager to query
			// with 13.
			case R.id.btn_bind_xunlei7_next:
				CommonUtils.showMessageDialog(mDialog,
						getString(R.string.binding_device));
				mRemoteControlManager
						.queryDevices(13);
				break;

			case R.id.btn_bind_box_next:
				String apkVersion = mEtBindBox.getText().toString().trim();
				bindDevice(mEtBindRouter , apkVersion);
				break;
			// Request code 3 is the one onActivityResult checks for the returned key.
			case R.id.btn_bind_take_td_code:
				Intent intent = new Intent(RemoteBindDeviceActivity.this,
						CameraActivity.class);
				intent.putExtra("launch_activity_purpose", 3);
				startActivityForResult(intent, 3);
				break;
			case R.id.tv_bind_take_vericode:
				switchShowingLayout(LAYOUT_BIND_BOX);
				break;
			case R.id.btn_bind_router_next:
				String vericodeRouter = mEtBindRouter.getText().toString()
						.trim();
				bindDevice(mEtBindRouter , vericodeRouter);
				break;
			case R.id.btn_bind_nas_next:
				String vericodeNas = mEtBindNas.getText().toString().trim();
				bindDevice(mEtBindRouter , vericodeNas);
				break;
			}
		}
	};
	private ResizeRelativeLayout.OnSizeChangedListener mOnSizeChangedListenner = new ResizeRelativeLayout.OnSizeChangedListener() {
		@Override
		public void onSizeChanged2(int w, int h, int oldw, int oldh) {
			// Equal heights count as growing, so any non-shrinking change restores the icons.
			int type = 0;
			if (h < oldh) { // 软键盘显示
				type = RESIZE_SMALLER;
			} else {// 软键盘隐藏
				type = RESIZE_BIGGER;
			}
			// Posted instead of handled directly, so the visibility changes run after the current
			// layout pass.
			mHandler.obtainMessage(MSG_UI_ROOTVIEW_RESIZE, type, 0)
					.sendToTarget();
		}
	};

	@Override
	public void onBackPressed() {
		viewsBack();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.translate_between_interface_left_in,
				R.anim.translate_between_interface_right_out);
	}

	@Override
	protected void onDestroy() {
		// Drops queued resize messages and any delayed bind runnable before the activity is torn
		// down.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
