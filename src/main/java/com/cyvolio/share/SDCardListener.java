/*
 * Listens for broadcasts and, when the media eject action arrives, shows a long toast warning that
 * offline download features may be unavailable.
 */
package com.cyvolio.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyvolio.share.util.CommonUtils;

public class SDCardListener extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			CommonUtils.showToast(context, "sd卡已拔出，离线下载的本地下载，离线空间功能可能不可用！", Toast.LENGTH_LONG);
		}
	}

}
