/*
 * Shake settings screen with three check boxes that show saved values on creation and store each
 * change immediately. The share and accept switches use the downloadSetting preferences file
 * through one editor held for the activity's life. The sound switch is stored through PrefsHelper
 * instead. One listener serves all three boxes and identifies the box by comparing references.
 */
package com.cyvolio.share.moreactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyvolio.share.R;
import com.cyvolio.share.util.PrefsHelper;

public class SwingActivity extends BackBaseActivity {
	private CheckBox mChbSwingToShare;
	private CheckBox mChbSwingToAccept;
	private CheckBox shakeVoiceTip;

	private SharedPreferences mSharedPreferences = null;
	/**
	 * One editor is reused for every change, and each put is followed by commit, which writes
	 * synchronously.
	 */
	private SharedPreferences.Editor mEditor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_swing);
		mSharedPreferences = getSharedPreferences("downloadSetting",
				Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();

		// 返回按钮
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);

		// 开启摇一摇发送功能
		mChbSwingToShare = (CheckBox) findViewById(R.id.chbSwingToShare);
		// 开启摇一摇接收功能
		mChbSwingToAccept = (CheckBox) findViewById(R.id.chbSwingToAccept);
		mChbSwingToShare.setOnCheckedChangeListener(mCheckedChangeListener);
		mChbSwingToAccept.setOnCheckedChangeListener(mCheckedChangeListener);
		// 开启传送提示声
		shakeVoiceTip = (CheckBox) findViewById(R.id.shakeVoiceTip);
		shakeVoiceTip.setOnCheckedChangeListener(mCheckedChangeListener);

		// The listeners are attached before this call. If a stored value differs from the layout's
		// initial state, restoring it fires the listener, which writes the same value back.
		initCheckBoxState();
	}

	private void initCheckBoxState() {
		// Both switches default to on when their key has never been written.
		boolean isSwingToShareCheck = mSharedPreferences.getBoolean(
				"allow_swing_to_share", true);
		boolean isSwingToAcceptCheck = mSharedPreferences.getBoolean(
				"allow_swing_to_accept", true);

		if (isSwingToShareCheck) {
			mChbSwingToShare.setChecked(true);
		} else {
			mChbSwingToShare.setChecked(false);
		}

		if (isSwingToAcceptCheck) {
			mChbSwingToAccept.setChecked(true);
		} else {
			mChbSwingToAccept.setChecked(false);
		}

		// 摇一摇提示开关
		shakeVoiceTip.setChecked(PrefsHelper.create(getApplicationContext())
				.getBoolean("shake_voice_open", true));
	}

	/**
	 * 设置开关接口
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Boxes are matched by reference, so any other button passed in changes nothing.
			if (buttonView == mChbSwingToShare) {
				if (isChecked) {
					mEditor.putBoolean("allow_swing_to_share", true);
				} else {
					mEditor.putBoolean("allow_swing_to_share", false);
				}
				mEditor.commit();
			} else if (buttonView == mChbSwingToAccept) {
				if (isChecked) {
					mEditor.putBoolean("allow_swing_to_accept", true);
				} else {
					mEditor.putBoolean("allow_swing_to_accept", false);
				}
				mEditor.commit();
			} else if (shakeVoiceTip == buttonView) {
				// 保存摇一摇提示开关的value
				PrefsHelper.create(getApplicationContext()).putBoolean(
						"shake_voice_open", isChecked);
			}
			
		}
	};
}
