/*
 * Base for secondary screens: records whether the screen was opened from a menu, finishes when
 * mBtnBack or the back key is pressed, and plays a left-in, right-out transition on every finish.
 */
package com.cyvolio.share.moreactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.cyvolio.share.R;

public class BackBaseActivity extends Activity implements View.OnClickListener {
	protected Button mBtnBack;
	public boolean mIsFromMenu = false; // 判断是否从菜单中启动
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFromMenu = this.getIntent().getBooleanExtra("isFromMenu", false);
	}
	
	@Override
	protected void onNewIntent(Intent t) {
		super.onNewIntent(t);
		// Refreshes the flag when a running instance receives a new intent.
		mIsFromMenu = t.getBooleanExtra("isFromMenu", false);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			this.finishKeyboard();
			finish();
		}
	}

	/**
	 * Empty hook that onClick runs before finish; a subclass may override it.
	 */
	public void finishKeyboard(){

	};
	
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.translate_between_interface_left_in,
				R.anim.translate_between_interface_right_out);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back triggers finish; the event still goes on to the default
		// dispatch.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
		}
		return super.dispatchKeyEvent(event);
	}
	
}
