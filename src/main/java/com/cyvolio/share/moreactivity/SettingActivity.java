/*
 * Settings screen that loads stored download options into its widgets and writes each change back.
 * The check boxes save through PrefsHelper in one shared onCheckedChanged. The task-count spinner
 * and the speed-limit dialog send their values to the DownloadEngine instance, and the format
 * spinner stores a string preference. onCreate looks up every view before showLimitSpeed and
 * initCheckBoxState fill them, then posts a runnable that creates the cache directory and measures
 * it. onResume refreshes the path, task count and format each time the screen comes back. Cache
 * clearing deletes on a worker thread and reports through mHandler, which redraws the size.
 */
package com.cyvolio.share.moreactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvolio.share.R;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.CustomDialog;

import java.io.File;

public class SettingActivity extends BackBaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	Logger log = new Logger(SettingActivity.class);
	private CheckBox mCbOnlyWifiDownload;
	private CheckBox mCbVoiceTip;
	private Spinner mSpinner;
	private Button mBtnModifyPath;
	private TextView mTvDownloadPath;
	private Button mBtnModifyDownloadSpeed;
	private TextView mTvDownloadSpeed;
	private DownloadEngine mEngine;
	private Spinner mDownloadFormatSpinner;
	private PrefsHelper mXLSharePrefence;
	private File mCacheFile;
	private TextView mTvCache;
	private Button mBtnClearCache;
	private ArrayAdapter<String> mDownloadFormatAdapter;
	private ArrayAdapter<CharSequence> mAdapter;
	private CheckBox mCbSpeedUp;

	/**
	 * Message codes sent from the cache-clearing thread to mHandler, where handleMessage compares
	 * msg.what against them.
	 */
	private final int CLEAR_CACHE_OK = 0;
	private final int CLEAR_CACHE_FAIL = 1;
	private ProgressDialog mPb;

	/**
	 * Set once in onCreate from the free-stage check or the member's VIP flag. When false,
	 * initCheckBoxState forces the speed-up box off and makes each click show the failure dialog.
	 */
	private boolean isSpeedUPAvailable = false;

	/**
	 * Order matters: the format spinner's position indexes this array, and onResume selects
	 * position 1 for any stored value other than the first entry.
	 */
	private String[] downloadFormat = { "flv", "mp4" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_setting);
		mXLSharePrefence = PrefsHelper.create(getApplicationContext());
		// 若Wifi断开时，是否自动停止下载
		mCbOnlyWifiDownload = (CheckBox) findViewById(R.id.chbNoWifiAutoStop);
		mCbOnlyWifiDownload.setOnCheckedChangeListener(this);

		// 语音提示
		mCbVoiceTip = (CheckBox) findViewById(R.id.chbDownloadVoiceTip);
		mCbVoiceTip.setOnCheckedChangeListener(this);

		// 后台下载加速
		mCbSpeedUp = (CheckBox) findViewById(R.id.chbSpeedUp);
		mCbSpeedUp.setOnCheckedChangeListener(this);

		// 返回按钮
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);

		// 下载引擎
		mEngine = DownloadEngine.getInstance(this);

		// 初始化后台下载判断
		isSpeedUPAvailable = FreeStrategyManager.isActiveStage()
				|| mEngine.memberInfo.isVip;

		// 设置同时下载任务数
		mAdapter = ArrayAdapter.createFromResource(this, R.array.nums,
				android.R.layout.simple_spinner_item);
		mAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
		mSpinner = (Spinner) findViewById(R.id.spinnerNum);
		mSpinner.setAdapter(mAdapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Spinner positions start at zero while the engine's task count starts at one, so
				// position 0 sets one task. onResume subtracts one to turn the count back into a
				// position.
				mEngine.setDownloadNum(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		// 下载视频格式设置
		mDownloadFormatAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, downloadFormat);
		mDownloadFormatAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
		mDownloadFormatSpinner = (Spinner) findViewById(R.id.spinnerDownload_format);
		mDownloadFormatSpinner.setAdapter(mDownloadFormatAdapter);
		// Each selection stores the chosen string under the downloat_format key, which onResume
		// reads to restore the spinner.
		mDownloadFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 存储选择的下载视频格式
				PrefsHelper.create(getApplicationContext()).putString(
						"downloat_format", downloadFormat[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// 重设下载路径
		mBtnModifyPath = (Button) findViewById(R.id.btnDownPath);
		mBtnModifyPath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// FileSelectActivity opens only when external storage is mounted. Otherwise a
				// toast reports that no SD card was found and nothing else changes.
				if (CommonUtils.isExternalStorageMounted()) {
					Intent intent = new Intent(SettingActivity.this,
							FileSelectActivity.class);
					startActivity(intent);
					overridePendingTransition(
							R.anim.translate_between_interface_right_in,
							R.anim.translate_between_interface_left_out);
				} else {
					CommonUtils.showToast(SettingActivity.this, "未检测到SD卡！",
							1000);
				}
			}
		});
		mTvDownloadPath = (TextView) findViewById(R.id.tvDownPath);

		// 限速下载
		mBtnModifyDownloadSpeed = (Button) findViewById(R.id.btnDownSpeed);
		mBtnModifyDownloadSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLimitSpeed();
			}
		});
		mTvDownloadSpeed = (TextView) findViewById(R.id.tvDownSpeed);

		// Both calls run after every view they touch has been looked up, and initCheckBoxState
		// also relies on isSpeedUPAvailable, which is set above.
		showLimitSpeed();

		initCheckBoxState();
		// 初始化ProgressDialog
		mPb = new ProgressDialog(this);
		// 清理缓存
		mTvCache = (TextView) findViewById(R.id.tvCache);
		mBtnClearCache = (Button) findViewById(R.id.btnClearCache);
		mBtnClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showClearCacheDialog();
			}
		});
		// mCacheFile is assigned only inside this posted runnable, after onCreate returns.
		// showClearCacheDialog and cacheShow read it, so they depend on this having run.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mCacheFile = new File(AppConfig.tempDirPath);
				try {
					// A missing directory is created so the size shown starts from an existing
					// folder. A thrown exception is only printed, and cacheShow still runs.
					if (mCacheFile.exists() == false) {
						mCacheFile.mkdir();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				cacheShow();
			}
		});
	}

	// 显示当前下载限速值
	private void showLimitSpeed() {
		// Both -1 and 0 display as no limit, because setLimitSpeed turns an entered 0 into -1
		// before passing it to the engine. Example: 200 displays 当前限速：200KB/S.
		int iSpeed = mEngine.getlimitdownloadspeed();
		if (iSpeed == -1 || iSpeed == 0) {
			mTvDownloadSpeed
					.setText(getString(R.string.now_no_limit_speed));
		} else {
			mTvDownloadSpeed.setText("当前限速：" + iSpeed + "KB/S");
		}
	}

	private void setLimitSpeed() {
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(SettingActivity.this);
		builder.setTitle("本地下载限速设置");
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_set_limit_speed, null);

		final EditText editText = (EditText) view.findViewById(R.id.editTextSpeed);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String result = editText.getText().toString().trim();
				// -100 stays when parsing fails, so empty or non-numeric text takes the same
				// branch as a typed negative number. Example: "abc" keeps -100 and shows the
				// integer prompt, "0" becomes -1, and "150" is passed as 150.
				int iSpeed = -100;
				try {
					iSpeed = Integer.parseInt(result);
				} catch (Exception e) {
				}
				if (iSpeed < 0) {
					CommonUtils.showToast(SettingActivity.this,
							"请输入正确的整数", 1000);
				} else {
					if (iSpeed == 0) {
						iSpeed = -1;
					}
					// The label is refreshed and limit_speed is stored only when the engine
					// returns 0. Any other return leaves both unchanged and shows a failure toast.
					int iRet = mEngine.limitdownloadspeed(iSpeed);
					if (iRet == 0) {
						showLimitSpeed();
						PrefsHelper.create(SettingActivity.this).putInt("limit_speed",iSpeed);
						CommonUtils.showToast(SettingActivity.this,
								"本地下载限速设置成功",
								1000);
					} else {
						CommonUtils.showToast(SettingActivity.this,
								"本地下载限速设置失败",
								1000);
					}
					// dismiss is called for any accepted number, whether the engine succeeded or
					// not. It is not called for invalid input.
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume so that a path picked in FileSelectActivity appears on return. The
		// engine's task count is turned back into a zero-based spinner position.
		mTvDownloadPath.setText(mEngine.getDownloadPath());
		mSpinner.setSelection(mEngine.getDownloadNum() - 1);
		// 从本地配置获取视频格式
		String format = PrefsHelper.create(getApplicationContext())
				.getString("downloat_format", downloadFormat[0]);
		// Any stored format other than the first entry, including an unknown string, selects
		// position 1.
		mDownloadFormatSpinner.setSelection(format.equals(downloadFormat[0]) ? 0
				: 1);
	}

	// 初始化Checkbox的状态
	private void initCheckBoxState() {
		// 初始化下载语音提示开关状态
		mCbVoiceTip.setChecked(mXLSharePrefence.getBoolean("download_sound",
				false));
		// 初始化wifi开关
		mCbOnlyWifiDownload.setOnCheckedChangeListener(null);
		mCbOnlyWifiDownload.setChecked(mXLSharePrefence.getBoolean(
				"only_wifi_down", true));
		mCbOnlyWifiDownload.setOnCheckedChangeListener(this);

		// The listeners are registered before this runs. So setChecked here can fire
		// onCheckedChanged, which writes the same value back. The Wi-Fi box is set with its
		// listener detached, so opening this screen sends no stop broadcast.
		if (isSpeedUPAvailable) {
			// 初始化后台下载加速
			mCbSpeedUp.setChecked(mXLSharePrefence.getBoolean(
					"local_download_speedup", true));
			// Writing the box's state back saves the default true on first use, so the key exists
			// even when no change event fired.
			mXLSharePrefence.putBoolean("local_download_speedup",
					mCbSpeedUp.isChecked());
		} else {
			// 强制设置后台下载为关
			mCbSpeedUp.setChecked(false);
			mXLSharePrefence.putBoolean("local_download_speedup", false);
			// 点击时保持未勾选，并弹出提示对话框
			mCbSpeedUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCbSpeedUp.setChecked(false);
					showFailedDialog();
				}
			});
		}
	}

	private void showFailedDialog() {
		ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.setting_speedup_failed_dialog, null, true);
		CustomDialog.AlertDialogBuilder adb = new CustomDialog.AlertDialogBuilder(SettingActivity.this);
		adb.setView(viewGroup);
		adb.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomDialog cd = adb.create();
		// A touch outside the dialog does not close it. The button closes it.
		cd.setCanceledOnTouchOutside(false);
		cd.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// One listener serves all three boxes and tells them apart by view id. Each box writes
		// only its own key, and other ids do nothing.
		switch (buttonView.getId()) {
		case R.id.chbNoWifiAutoStop:
			mXLSharePrefence.putBoolean("only_wifi_down", isChecked);
			// Turning the Wi-Fi-only option on while a mobile connection is active broadcasts
			// stop_local_download. Turning it off only stores the value.
			if (isChecked && CommonUtils.isMobileConnected(SettingActivity.this)) {
				Intent intent = new Intent("stop_local_download");
				SettingActivity.this.sendBroadcast(intent);
			}
			break;
		case R.id.chbDownloadVoiceTip:
			mXLSharePrefence.putBoolean("download_sound", isChecked);
			break;
		case R.id.chbSpeedUp:
			mXLSharePrefence.putBoolean("local_download_speedup", isChecked);
			break;
		default:
			break;
		}
	}

	public void showClearCacheDialog() {
		// A size of 0 covers both an empty folder and a path that is not a directory. In either
		// case only a toast appears and no dialog is built.
		if (getFilesSize(mCacheFile) == 0) {
			CommonUtils.showToast(SettingActivity.this, "当前无缓存",
					1000);
		} else {
			final CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(SettingActivity.this);
			builder.setMessage(R.string.clear_cache_info);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonUtils.showLoadingDialog(mPb);
					// The deletion runs on a worker thread after the loading dialog is shown. Its
					// result returns as a message, and the handler closes the dialog.
					new Thread(new Runnable() {

						@Override
						public void run() {
							int message = deleteFileCache(mCacheFile) ? CLEAR_CACHE_OK
									: CLEAR_CACHE_FAIL;
							mHandler.obtainMessage(message).sendToTarget();
						}
					}).start();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed before the result is handled. cacheShow runs for
			// every message, so the size label updates even after a delete that failed partway.
			CommonUtils.dismissProgressDialog(mPb);
			super.handleMessage(msg);
			switch (msg.what) {
			case CLEAR_CACHE_OK:
				CommonUtils.showToast(SettingActivity.this, "缓存清除成功",
						1000);
				break;
			case CLEAR_CACHE_FAIL:
				CommonUtils.showToast(SettingActivity.this, "缓存清除失败",
						1000);
				break;
			}
			cacheShow();
		}
	};

	public void cacheShow() {
		long size = getFilesSize(mCacheFile);
		// A size of 0 displays 0KB directly. Any other size is formatted by CommonUtils with
		// precision 2.
		if (size == 0) {
			mTvCache.setText("0KB");
		} else {
			mTvCache.setText(CommonUtils.formatFileSizeWithPrecision(size, 2));
		}
	}

	/**
	 * 递归求取目录下所有文件的总大小
	 * 
	 * @param file 目录
	 */
	public long getFilesSize(File file) {
		long size = 0;
		// Only directories are walked, so a plain file or missing path returns 0. Nested folders
		// add their totals by recursion. Example: a folder holding a 3-byte file and a subfolder
		// with a 5-byte file returns 8.
		if (file.isDirectory()) {
			File[] flist = file.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isFile()) {
					size = size + flist[i].length();
				} else if (flist[i].isDirectory()) {
					size = size + getFilesSize(flist[i]);
				}
			}
		}
		return size;
	}

	/**
	 * 清空缓存
	 * 
	 * @param file 缓存目录
	 */
	public boolean deleteFileCache(File file) {
		boolean flag = false;
		// 不存在或不是目录时返回false
		if (!file.exists() || !file.isDirectory()) {
			return flag;
		}
		// 空目录视为清空成功
		flag = true;
		// 删除文件夹下的所有文件
		File[] tmps = file.listFiles();
		// The loop stops at the first failed delete and leaves later entries in place. flag then
		// reports false.
		for (int i = 0; i < tmps.length; i++) {
			if (tmps[i].isFile()) {
				flag = tmps[i].delete();
				if (flag == false) {
					break;
				}
			} else if (tmps[i].isDirectory()) {
				// A subfolder is emptied recursively before it is removed, because File.delete
				// removes only empty directories. The top directory passed in is emptied but never
				// deleted.
				flag = deleteFileCache(tmps[i]);
				if (flag == false) {
					break;
				}
				flag = tmps[i].delete();
			}
		}
		return flag;
	}
}
