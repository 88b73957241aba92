package com.cyvolio.share.player.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.cyvolio.share.R;

/**
 * A prompt that appears when loading or buffering lasts longer than TIP_DELAY ms and offers to
 * leave the player. It may be built before the activity is created: the dialog itself is made
 * only when it shows.
 */
public class PlayerTipDialog {
	public interface PlayerTipDialogListener {
		public void onExit();
	}

	private static final int TIP_DELAY = 15000;
	private PlayerTipDialogListener listener;
	private Activity activity;
	private Dialog dialog;
	private Handler handler = new Handler();
	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
				return;
			}
			dialog = new AlertDialog.Builder(activity).setMessage(R.string.player_tip_slow)
					.setPositiveButton(R.string.menu_item_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							listener.onExit();
						}
					}).setNegativeButton(R.string.player_tip_wait, null).create();
			dialog.show();
		}
	};

	public PlayerTipDialog(PlayerTipDialogListener listener, Activity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	/** Arms the prompt; a later hideTip before the delay keeps it from showing. */
	public void showTip() {
		handler.removeCallbacks(showRunnable);
		handler.postDelayed(showRunnable, TIP_DELAY);
	}

	/** Closes the prompt if it shows; with cancelPending it also disarms one that is waiting. */
	public void hideTip(boolean cancelPending) {
		if (cancelPending) {
			handler.removeCallbacks(showRunnable);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void release() {
		hideTip(true);
		dialog = null;
	}
}
