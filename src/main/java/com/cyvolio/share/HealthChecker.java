package com.cyvolio.share;

import android.app.Activity;
import android.widget.Toast;

import com.cyvolio.share.util.CommonUtils;

/**
 * Start-up check of the main screen: downloads, screenshots and the temp files all live on the
 * SD card, so a missing card is reported at once.
 */
public class HealthChecker {
	private final Activity activity;

	public HealthChecker(Activity activity) {
		this.activity = activity;
	}

	public boolean check() {
		boolean ok = CommonUtils.isExternalStorageMounted();
		if (!ok) {
			CommonUtils.showToast(activity, "未检测到SD卡,请确认SD卡是否正常", Toast.LENGTH_LONG);
		}
		return ok;
	}
}
