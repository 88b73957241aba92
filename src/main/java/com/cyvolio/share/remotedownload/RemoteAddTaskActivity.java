/*
 * Asks a remote device to create a download task for the URL and name passed in the launching
 * intent. onCreate reads those values and the target device, wires the buttons and creates a
 * RemoteDownloadManager that reports back through mHandler. The device comes from saved storage or
 * intent extras and can be replaced by picking one in RemoteDeviceActivity, whose result refreshes
 * the shown name and icon. Pressing start calls createTask; results come back as handler messages
 * driving a progress dialog, toasts, a stats report and, on success, finishing with RESULT_OK.
 */
package com.cyvolio.share.remotedownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.ProgressDialog2;

import java.text.MessageFormat;

public class RemoteAddTaskActivity extends Activity {

	private Logger log = new Logger(RemoteAddTaskActivity.class);

	/**
	 * The literal "null" marks an absent value; if extras exist but lack the key, getString
	 * replaces it with a real null.
	 */
	private String mCreateUrl = "null";
	private String mCreateName = "null";

	private RemoteDownloadManager mRemoteControlManager;

	private ImageView mIvBack;
	private ImageView mIvDeviceIcon;
	private TextView mTvTitle;
	private TextView mTvCurrentDevice;
	private Button mBtnModifyDevice;
	private Button mBtnStartDownload;

	/**
	 * Replaced by loadSavedDevice for purpose 1, otherwise filled field by field from extras or
	 * the picker result.
	 */
	private RemoteDevice mRemoteDevice = new RemoteDevice();

	private ProgressDialog2 mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_add_task);
		getInitData(this.getIntent());
		initViews();
		mRemoteControlManager = new RemoteDownloadManager(this, mHandler);
	}

	private void getInitData(Intent intent) {
		Bundle bundle = intent.getExtras();
		// Purpose defaults to 1, which loads the saved device; 0 takes the device from extras,
		// with -1 when the id or type is absent. Any other value keeps the empty RemoteDevice.
		int launchPurpose = intent.getIntExtra("launch_activity_purpose", 1);
		if (bundle != null) {
			mCreateUrl = bundle.getString("remote_task_url");
			mCreateName = bundle.getString("remote_task_name");
		}
		if (launchPurpose == 1) {
			mRemoteDevice = RemoteDeviceStore.loadSavedDevice();
		} else if (launchPurpose == 0) {
			mRemoteDevice.deviceId = intent.getIntExtra("device_id", -1);
			mRemoteDevice.type = intent.getIntExtra("device_type", -1);
			String deviceName = intent.getStringExtra("device_name");
			mRemoteDevice.name = (deviceName != null ? deviceName : "null");
		}
	}

	private void initViews() {
		mIvBack = (ImageView) this.findViewById(R.id.btnBack);
		mIvDeviceIcon = (ImageView) this.findViewById(R.id.iv_devce_icon);
		mTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		mTvCurrentDevice = (TextView) this.findViewById(R.id.tv_current_device);
		mBtnModifyDevice = (Button) this.findViewById(R.id.btn_device_modify);
		mBtnStartDownload = (Button) this.findViewById(R.id.btn_start_remote_download);
		
		mIvBack.setOnClickListener(mOnClickListener);
		mBtnModifyDevice.setOnClickListener(mOnClickListener);
		mBtnStartDownload.setOnClickListener(mOnClickListener);
		
		// Formats the title resource with the count 1.
		String text = MessageFormat.format(getString(R.string.remote_add_task_title), 1);
		mTvTitle.setText(text);
		mDialog = new ProgressDialog2(this);
		
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10004:
				if (msg.arg1 == 10009) {
					RemoteDeviceStore.showErrorToast(RemoteAddTaskActivity.this, msg.arg2);
				}
				break;
			// arg1 carries an error code where 0 means success; the dialog is dismissed first and
			// the stats report is sent on success and failure alike.
			case 10006:
				CommonUtils.dismissMessageDialog(mDialog);
				int errorCode = msg.arg1;
				if (errorCode == 0) {
					CommonUtils.showToast(RemoteAddTaskActivity.this, 
							getString(R.string.remote_create_task_success),
							Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					finish();
				} else {
					handleTaskCreateError(errorCode);
				}
				StatReporter.getInstance().reportFriendTask(mCreateName, mCreateUrl, mRemoteDevice.deviceId, errorCode);
				break;
			// These two show the progress dialog with the login and creating texts; it stays up
			// until the result message dismisses it.
			case 100:
				CommonUtils.showMessageDialog(mDialog, getString(R.string.remote_logining_device));
				break;
			case 101:
				CommonUtils.showMessageDialog(mDialog, getString(R.string.remote_creating_task));
				break;
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btn_device_modify:
				Intent intent = new Intent(RemoteAddTaskActivity.this, RemoteDeviceActivity.class);
				// Request code 10 is the one matched in onActivityResult.
				intent.putExtra("remote_start_for_choose_device", 10);
				startActivityForResult(intent, 10);
				break;
			case R.id.btn_start_remote_download:
				// -1 means no device has been chosen, the value set when the id extra is absent.
				if (mRemoteDevice.deviceId != -1) {
					mRemoteControlManager.createTask(mRemoteDevice.deviceId, mCreateUrl, mCreateName);
				} else {
					CommonUtils.showToast(RemoteAddTaskActivity.this, 
							getString(R.string.please_chose_a_device), Toast.LENGTH_SHORT);
				}
			default:
				break;
			}
		}
	};

	private void handleTaskCreateError(int error_code) {
		log.debug("error_code = " + error_code);
		String msg = "";
		// Each known code gets a fixed message and any other code the generic failure string; 104
		// also clears the stored device info.
		switch (error_code) {
		case 202:
			msg = "远程任务已经存在";
			break;
		case 203:
			msg = "远程任务已在等待创建中";
			break;
		case 201:
			msg = "URL不正确，创建任务失败";
			break;
		case 104:
			msg = "检测到设备已经解绑，创建任务失败";
			RemoteDeviceStore.clearDeviceInfo();
			break;
		case 204:
			msg = "设备磁盘空间不足，创建任务失败";
			break;
		case 205:
			msg = "设备存储路径错误，创建任务失败";
			break;
		case 206:
			msg = "普通任务过多，创建任务失败";
			break;
		case 207:
			msg = "BT种子错误，创建任务失败";
			break;
		case 208:
			msg = "BT种子文件过大，创建任务失败";
			break;
		case 209:
			msg = "无法下载该类型BT任务";
			break;
		case 210:
			msg = "BT任务个数过多，创建任务失败";
			break;
		case 211:
			msg = "BT任务中没有需要下载的子任务";
			break;
		default:
			msg = getString(R.string.error_tip_create_remotetast_common_failed);
			break;
		}
		CommonUtils.showToast(RemoteAddTaskActivity.this, msg, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches this activity's handler on every resume and redraws the device row.
		mRemoteControlManager.setHandler(mHandler);
		refreshUIDeviceData();
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10:
			if (resultCode == RESULT_OK) {
				// The name may be null if the extra is absent; null does not equal "null", so the
				// no-device text is not shown in that case.
				mRemoteDevice.deviceId = data.getIntExtra("device_id", -1);
				mRemoteDevice.type = data.getIntExtra("device_type", -1);
				mRemoteDevice.name = data.getStringExtra("device_name");
				refreshUIDeviceData();
			}
			break;
		default:
			break;
		}
	}
	
	private void refreshUIDeviceData() {
		if ("null".equals(mRemoteDevice.name)) {
			mTvCurrentDevice.setText(getString(R.string.remote_no_device));
		} else {
			mTvCurrentDevice.setText(mRemoteDevice.name);
		}
		// Type 1 shows the computer icon; every other type shows the router icon.
		switch(mRemoteDevice.type) {
		case 1:
			mIvDeviceIcon.setImageResource(R.drawable.computer_icon);
			break;
		case 2:
		case 5:
		case 6:
			mIvDeviceIcon.setImageResource(R.drawable.router_icon);
			break;
		default:
			mIvDeviceIcon.setImageResource(R.drawable.router_icon);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes through finish so the back key gets the same slide-out transition as the back
		// button.
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition has to follow finish for the exit animation to apply.
		overridePendingTransition(R.anim.translate_between_interface_left_in, R.anim.translate_between_interface_right_out);
	}

}
