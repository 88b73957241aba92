/*
 * Static helpers for a player screen: progress dialogs that exit the activity on Back, claiming
 * and releasing audio focus, a full-screen keep-on window, a bright-screen wake lock, and keyguard
 * checks. The audio manager and the wake lock sit in static fields shared by all callers.
 * abandonAudioFocus releases what requestAudioFocus obtained, and releaseWakeLock releases what
 * acquireWakeLock took.
 */
package com.cyvolio.share.playback.lifecycle;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyvolio.share.BasePlayActivity;
import com.cyvolio.share.R;
import com.cyvolio.share.util.CommonUtils;

public class PlaybackHelper {

	private static AudioManager audioManager;

	private static long startTimeMillis = System.currentTimeMillis();
	private static long lastTimeMillis = System.currentTimeMillis();
	private static PowerManager powerManager = null;
	private static PowerManager.WakeLock wakeLock = null;
	private static ContentResolver contentResolver = null;

	/**
	 * A null dialog is ignored, and any exception from dismiss is printed and swallowed.
	 */
	public static void dismissDialog(Dialog progDialog) {
		try {
			if (null != progDialog) {
				progDialog.dismiss();
				CommonUtils.logWithTag("PlayerActivity", "Dismiss dialog At create kankan task ready");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the dialog even if show() threw; returns null only if creation failed.
	 */
	public static ProgressDialog showProgressDialog(String message, BasePlayActivity activity) {
		ProgressDialog progDialog = null;
		try {
			progDialog = createProgressDialog(message, activity);
			CommonUtils.logWithTag("PlayerActivity",
					"show dialog:\u6b63\u5728\u4e3a\u60a8\u5207\u6362\u5f71\u7247... , dialog : " + progDialog);
			progDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progDialog;
	}

	public static ProgressDialog createProgressDialog(String message, final BasePlayActivity activity) {
		ProgressDialog progDialog = null;
		progDialog = new ProgressDialog(activity);
		// Back on key down exits the activity and closes the dialog. Returning false also lets the
		// dialog handle the key itself, and setCancelable(true) below lets that cancel it.
		progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					activity.exit();
					dialog.dismiss();
				}
				return false;
			}
		});
		progDialog.setTitle(R.string.context_menu_title);
		progDialog.setMessage(message);
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		return progDialog;
	}

	/**
	 * 申请音频焦点，通知音频服务，当前的视频为主要音频
	 */
	public static void requestAudioFocus(Context context) {
		// A pause command is broadcast first so that another music player stops before focus is
		// requested.
		context.sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			// 当然了，这里可以不监听音频焦点的改变
			CommonUtils.logWithTag("PlayerActivity", "Request audio focus");
			// Permanent focus is requested for the music stream. A refusal is only logged, and the
			// setting below is written anyway.
			int ret = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				CommonUtils.logWithTag("PlayerActivity", "request audio focus fail. " + ret);
			}
			// Marks this player in the headsetowner system setting; abandonAudioFocus resets it to
			// empty.
			Settings.System.putString(context.getContentResolver(), "headsetowner", "PlayerActivity");
		}
	}

	/**
	 * 通知音频服务，放弃焦点
	 */
	public static void abandonAudioFocus(Context context) {
		if (audioManager != null) {
			CommonUtils.logWithTag("PlayerActivity", "Abandon audio focus  start ");
			audioManager.abandonAudioFocus(audioFocusListener);// 放弃焦点
			// Clearing the manager makes a second abandon call a no-op and makes the next request
			// look it up again.
			audioManager = null;// 废弃
			Settings.System.putString(context.getContentResolver(), "headsetowner", "");
			CommonUtils.logWithTag("PlayerActivity", "Abandon audio focus end");
		}
	}

	/**
	 * Every focus change is received and ignored; the one shared instance lets the request and
	 * abandon calls refer to the same listener.
	 */
	public final static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
			}
		}
	};

	/**
	 * Full screen, and the screen stays on while the player window shows.
	 */
	public static void setupWindow(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Each call creates a new wake lock and replaces the stored one.
	 */
	public static void initWakeLock(Context context) {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");
		return;
	}

	public static void acquireWakeLock(Context context) {
		// powerManager also serves as the "already created" flag, so the lock is created lazily on
		// first acquire.
		if (powerManager == null)
			initWakeLock(context);
		// Wake locks are reference-counted by default, so each acquire needs its own release.
		wakeLock.acquire();
	}

	public static void releaseWakeLock() {
		// If nothing was ever acquired, no release happens and the case is only logged.
		if (powerManager == null)
			CommonUtils.logMessage("null == mPowerManager");
		else {
			wakeLock.release();
			CommonUtils.logMessage("mWakeLock.release()");
		}
	}

	/**
	 * Returns whether the keyguard is currently locked.
	 *
	 * @return true if the keyguard is currently locked, false otherwise.
	 */
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean result = keyguardManager.inKeyguardRestrictedInputMode();
		return result;
	}

	/**
	 * Blocks the calling thread and checks once per second until the keyguard is unlocked; an
	 * interrupt is printed and the loop continues.
	 */
	public static void waitForKeyguardUnlock(Context context) {
		while (isKeyguardLocked(context)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
}
