/*
 * Shows the signed-in member's details from the DownloadEngine's cached MemberInfo: display name,
 * VIP badges, expiry text and used versus total offline space, drawn in onCreate and again in
 * onResume. Logout asks for confirmation, then calls the engine on a background thread;
 * mLogoutHandler shows a progress dialog only if the call runs past one second and, on success,
 * clears the offline tasks, broadcasts login_after_logout and closes the screen.
 */
package com.cyvolio.share.moreactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.share.R;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberInfoActivity extends BackBaseActivity {
	Logger log = new Logger(MemberInfoActivity.class);
	private DownloadEngine mDEngine;
	private MemberInfo mMemberInfo;
	private TextView mTvNickname;
	private TextView mTvExpireDate;  // vip 过期时间
	private ImageView mIvPlatinum;   // vip 类型
	private ImageView mIvWgold;   // vip 类型
	private ImageView mIv_year;   // vip 类型
	private ImageView mIv_platinum;   // vip 类型
	private TextView mTvCapacity; // 已使用空间大小/离线空间总大小
	private ImageView mIvLogout; // 注销按钮
	private RelativeLayout mRlShowSpace;
	private RelativeLayout mRlGetSpace;	
	private ProgressDialog2 mDialog;
	
	/**
	 * Message 0 redraws the info with the space panel; message 1 hides both space panels and
	 * reports a timeout.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// 显示获取到的空间信息
				showInfos(true);
			}else if(msg.what == 1){
				// 超时未获取到空间信息
				mRlShowSpace.setVisibility(View.GONE);
				mRlGetSpace.setVisibility(View.GONE);
				CommonUtils.showToast(MemberInfoActivity.this, "获取空间信息超时",1000);
			}
		}
	};
	private Handler mLogoutHandler  = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The result cancels the pending message 1, so a logout done within a second never
				// shows the dialog, while one taking two seconds shows it at one second and
				// dismisses it here.
				mLogoutHandler.removeMessages(1);
				// arg1 carries the engine's logout result, where 0 is success.
				if(msg.arg1 == 0){
					AppConfig.debugEnabled = false;
					// Empties the engine's offline task list so no tasks of the logged-out account
					// stay in it.
					mDEngine.getLixianTasks().clear();
					AppConfig.verboseLog = true;
					MemberInfoActivity.this.sendBroadcast(new Intent("login_after_logout"));	
					finish();
				}else{
					CommonUtils.showToast(MemberInfoActivity.this, "注销失败",1000);
				}
				// Dismissed on success and failure alike.
				CommonUtils.dismissMessageDialog(mDialog);
			}else if(msg.what==1){
				CommonUtils.showMessageDialog(mDialog, "正在注销...");
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_account_info);
		mBtnBack = (Button)findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);
		
		mDEngine = DownloadEngine.getInstance(this);
		// Fetched once; showInfos later reads and updates fields of this same object.
		mMemberInfo =mDEngine.getMemberInfoCache();
		mTvNickname = (TextView)findViewById(R.id.tvNickName);
		mRlShowSpace = (RelativeLayout)findViewById(R.id.rlShowSpace);
		mRlGetSpace = (RelativeLayout)findViewById(R.id.rlGetSpace);
		mDialog = new ProgressDialog2(this);
		mIvPlatinum = (ImageView)findViewById(R.id.ivPlatinum);
		mIv_year = (ImageView)findViewById(R.id.iv_year);
		mIvWgold = (ImageView)findViewById(R.id.ivWgold);
		mIv_platinum = (ImageView)findViewById(R.id.iv_platinum);
		mBtnBack = (Button)findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);
		mTvExpireDate = (TextView)findViewById(R.id.tvExpireDate);
		mTvCapacity = (TextView)findViewById(R.id.tvCapacity);
		mIvLogout = (ImageView)findViewById(R.id.ivLogout);
		mIvLogout.setOnClickListener(new View.OnClickListener() {
			// 注销
			@Override
			public void onClick(View v) {
				showLogoutDialog();								
			}
		});
		showInfos(true);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 更新用户的信息(昵称/会员状况/离线空间等)
		showInfos(true);
		log.info(mMemberInfo);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showInfos(boolean showSpace){
		// 获取昵称,尽量显示昵称,昵称没有就显示帐号
		if(mMemberInfo.isNickNameOk){
			mTvNickname.setText(mMemberInfo._nickname);
		}else {
			if(mDEngine.getMemberInfo() == 0){
				mTvNickname.setText(mMemberInfo._nickname);
				mMemberInfo.isNickNameOk = true;
			}else{
				mTvNickname.setText(mMemberInfo._username);
			}
		}
		
		// 获取vip
		if(mMemberInfo.is_year){
			mIv_year.setVisibility(View.VISIBLE);
		}else{
			mIv_year.setVisibility(View.GONE);
		}
		if(mMemberInfo.is_platinum){
			mIv_platinum.setVisibility(View.VISIBLE);
		}else{
			mIv_platinum.setVisibility(View.GONE);
		}
		
		// 获取过期时间
		if(mMemberInfo.isVip){
			// Pay type 3 shows a fixed label in place of an expiry date.
			if(mMemberInfo.payid==3){
				mTvExpireDate.setText("手机包月");			
			}else{
				mTvExpireDate.setText(this.getDateString(mMemberInfo.expire_date));				
			}
		}else {
			mTvExpireDate.setText(getString(R.string.offline_no_vip_tip));
		}
		// 获取离线空间
		if(mMemberInfo.max_space > 0){
			if(showSpace){
				mRlShowSpace.setVisibility(View.VISIBLE);
				mRlGetSpace.setVisibility(View.GONE);
				String mMaxspace = CommonUtils.formatFileSize(mMemberInfo.max_space,2);
				// Used space is max_space minus available_space, clamped at 0: a 10 GB maximum
				// with 4 GB available shows 6 GB used over 10 GB, and 3 GB available against a 2
				// GB maximum shows 0 used.
				long avaspace = mMemberInfo.max_space - mMemberInfo.available_space;
				String mAvaspace = CommonUtils.formatFileSize(avaspace >= 0 ? avaspace : 0,2);	
				mAvaspace += "/" + mMaxspace;
				mTvCapacity.setText(mAvaspace);			
			}else{
				mRlShowSpace.setVisibility(View.GONE);
				mRlGetSpace.setVisibility(View.VISIBLE);
			}
		}else {
			// With no space reported, the message depends on whether the engine has renewRequested
			// set.
			if(mDEngine.renewRequested){
				mTvCapacity.setText(R.string.lixian_space_unavailable2_exp);
			}else{
				mTvCapacity.setText(R.string.lixian_space_unavailable2);
			}
		}
	}
	
	public void showLogoutDialog() {
		CustomDialog.AlertDialogBuilder dialog = new CustomDialog.AlertDialogBuilder(this);
		dialog.setMessage(R.string.logout_info);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logoutAnsync();
			}
		});
		dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();	
	}
	
	private boolean isLogouting = false;
	
	private void logoutAnsync() {
		// Message 1 is queued before the thread starts, so the one-second delay runs from the tap.
		if(!isLogouting){
		mLogoutHandler.sendEmptyMessageDelayed(1, 1000);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is set and cleared on the worker; while it is true, a new tap starts
				// nothing.
				isLogouting = true;
				int result = mDEngine.userLogout();
				mLogoutHandler.obtainMessage(0, result, 0).sendToTarget();
				isLogouting = false;
					}
		}).start();
		}
	}
	
	/**
	 * Converts an eight-digit yyyyMMdd string to yyyy-MM-dd; text that fails to parse gives null.
	 */
	private String getDateString(String time){
		String dateTime = null;
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			Date date = oldFormat.parse(time);
		dateTime = newFormat.format(date);
		} catch (ParseException e) {
			dateTime = null;
		}
		
		return dateTime;
	}


}
