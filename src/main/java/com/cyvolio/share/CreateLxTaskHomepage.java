/*
 * Menu for adding offline tasks: three rows open the BT task screen, the link-input screen or the
 * camera scanner, all with the same request code and a slide-in animation. When any of them
 * returns RESULT_OK with status ADD_TASK_SUCCESS, onActivityResult opens XlShareActivity with a
 * REFRESH_LX_SPACE extra.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CreateLxTaskHomepage extends Activity {
	/** 返回按钮 **/
	private TextView mBtnBack;

	/** 添加BT任务 **/
	private RelativeLayout mBtAdd;
	
	/** 二维码扫描 **/
	private RelativeLayout mBtQrcode;
	
	/** 链接输入 **/
	private RelativeLayout mBtInput;
	
	/**
	 * Shared by all three launches, so onActivityResult cannot tell which screen answered and
	 * treats them alike.
	 */
	private final int requestCode = 24;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
    private void initUI() {
		setContentView(R.layout.create_lx_task_homepage);
		mBtnBack = (TextView) findViewById(R.id.titlebar_left_img);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// overridePendingTransition right after finish sets the slide-out for this close;
				// the launches below use the reverse pair.
				overridePendingTransition(
						R.anim.translate_between_interface_left_in,
						R.anim.translate_between_interface_right_out);
			}
		});
		
		mBtAdd = (RelativeLayout) findViewById(R.id.layout_addbt);
		mBtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateLxTaskHomepage.this, CreateLxBtTask.class);
				startActivityForResult(intent, requestCode);
				overridePendingTransition(
						R.anim.translate_between_interface_right_in,
						R.anim.translate_between_interface_left_out);
			}
		});
		
		mBtInput = (RelativeLayout) findViewById(R.id.layout_input);
		mBtInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateLxTaskHomepage.this, CreateLxTask.class);
				startActivityForResult(intent, requestCode);
				overridePendingTransition(
						R.anim.translate_between_interface_right_in,
						R.anim.translate_between_interface_left_out);
			}
		});
		
		mBtQrcode = (RelativeLayout) findViewById(R.id.layout_addqrcode);
		mBtQrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateLxTaskHomepage.this, CameraActivity.class);
				startActivityForResult(intent, requestCode);
				overridePendingTransition(
						R.anim.translate_between_interface_right_in,
						R.anim.translate_between_interface_left_out);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Opens the offline space only when the child returned RESULT_OK and its extras carry
		// status ADD_TASK_SUCCESS; any other outcome leaves this menu as it is.
		if (requestCode == this.requestCode && resultCode == RESULT_OK
				&& data.getExtras().getString("status").equals("ADD_TASK_SUCCESS")) {
			// 若是创建任务成功，则跳转到离线空间
			Intent intent = new Intent(this, XlShareActivity.class);
			intent.putExtra("REFRESH_LX_SPACE", "REFRESH_LX_SPACE");
			startActivity(intent);
		}
	}

}
