/*
 * Shows the app version name on the about screen and closes on the back button through the click
 * handling inherited from BackBaseActivity.
 */
package com.cyvolio.share.moreactivity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.share.R;
import com.cyvolio.share.update.AppVersion;

/**
 * 关于我们
 */
public class AboutUsActivity extends BackBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		TextView tvVersion=(TextView)findViewById(R.id.packege_name);
		tvVersion.setText(getVersion());
		// The base onClick matches the clicked view against mBtnBack, so this field must be set
		// for the button to close the screen.
		mBtnBack = (Button)findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);
	}

	public String getVersion() {
		return AppVersion.getVersionName(this);
	}

}
