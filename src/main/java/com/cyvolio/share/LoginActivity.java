/*
 * Hosts a LoginView as the activity's whole content and passes on to it a registration result that
 * has 101 as both request and result code. Back is a full app exit: the download engine is
 * stopped, the activity finished, the application's exitApp called and the process killed.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.Logger;

public class LoginActivity extends Activity {
	LoginView mLoginFragment;
	Logger log = new Logger(LoginActivity.class);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginFragment = new LoginView(this);
		setContentView(mLoginFragment);
		log.logMessage("onCreate");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.logMessage("requestCode=" + requestCode + ",resultCode="
				+ resultCode);
		// Other request and result code pairs are ignored here.
		if (requestCode == 101
				&& resultCode == 101) {
			mLoginFragment.onRegisterResult(data);
		}
	}
	

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			DownloadEngine
					.getInstance(getApplicationContext())
					.stopEngineAndReply(new Handler(), 0);
			this.finish();
			XlShareApplication.instance.exitApp();
			Process.killProcess(Process.myPid());
			ret = true;
		} else
			ret = super.dispatchKeyEvent(event);
		return ret;
	}
}
