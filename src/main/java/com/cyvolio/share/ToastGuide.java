/*
 * Drives a step-by-step help overlay plus a few standalone hints. One inflated layout and its
 * full-screen popup are reused: each guide method rewrites the text, images and button label and
 * records the current step in type. The next button's listener reads type to advance LXTASK to
 * DOWNLOAD to BROWSER to SHAKE, then broadcasts the shake intent and records in preferences that
 * help was shown. showTaskTip or showQuantityTip must open the popup first, because the middle
 * steps only refresh it, while the remote hint and the two shake dialogs build fresh views on each
 * call.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.GuidePopupWindow;

public class ToastGuide {
	enum ToastType {LXTASK, DOWNLOAD, BROWSER, SHAKE, REMOTE, QUANTITY}
	Logger log = new Logger(ToastGuide.class);
	
	/**
	 * Current guide step, read by the next-button listener; it stays BROWSER until a show method
	 * sets it.
	 */
	ToastType type = ToastType.BROWSER;
	private GuidePopupWindow popup;
	private GuidePopupWindow remotePopup;
	Activity activity;
	private View tipView;
	private TextView tipText;
	private TextView tipSubText;
	private ImageView tipImage;
	private Button nextButton;
	private ImageView headImage;
	
	
	public ToastGuide(Activity act) {
		this.activity = act;
		initPopup();
	}

	private void initPopup() {
		// Builds the view, its field references and the listener only once, so later use keeps the
		// same popup.
		if(popup == null) {
			tipView = LayoutInflater.from(activity).inflate(R.layout.lx_toast_view, null);
			tipText = (TextView) tipView.findViewById(R.id.showtext);
			tipSubText = (TextView)tipView.findViewById(R.id.showtext2);
			tipImage = (ImageView) tipView.findViewById(R.id.showImage);
			nextButton = (Button) tipView.findViewById(R.id.showNextBtn);
			headImage = (ImageView)tipView.findViewById(R.id.lx_toast_head_imageView1);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	// Each press advances one step; for example, after showTaskTip sets LXTASK,
		        	// three presses reach SHAKE and a fourth broadcasts and closes the guide.
		        	switch(type) {
		        	case LXTASK:
		        		showDownloadTip();
		        		break;
		        	case DOWNLOAD:
		        		showBrowserTip();
		        		break;
		        	case BROWSER:
		        		showShakeTip();
		        		break;
		        	case SHAKE:
		        		activity.sendBroadcast(new Intent("com.cyvolio.share.ACTION_MSG_TRIGGER_SWING"));
		        		markHelpShown();
		        		break;
		        	case QUANTITY:
		        		markHelpShown();
		        		break;
		        	}		        
		        }
			});
			// Width and height are FILL_PARENT so the overlay spans its parent.
			popup = new GuidePopupWindow(tipView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		}
		
		if(popup.isShowing()) {
			popup.dismiss();
		}
	}
	
	public void showTaskTip(View v){
		type = ToastType.LXTASK;
		tipText.setText(R.string.lx_toast_select_task);
		nextButton.setText(R.string.next_step);
		tipImage.setImageResource(R.drawable.lx_toast_img1);
		headImage.setImageResource(R.drawable.lx_toast_bigimg1);
		// The sub-text is hidden on each guide step because showQuantityTip may have left it
		// visible.
		tipSubText.setVisibility(View.GONE);
		popup.show(v);
	}
	
	final void showDownloadTip() {
		type = ToastType.DOWNLOAD;
		tipText.setText(R.string.lx_toast_add_url);
		nextButton.setText(R.string.next_step);
		tipImage.setImageResource(R.drawable.lx_toast_img2);
		headImage.setImageResource(R.drawable.lx_toast_bigimg2);
		tipSubText.setVisibility(View.GONE);
		// Uses refresh rather than show, so this step expects the popup already opened by
		// showTaskTip.
		popup.refresh();
	}
	
	final void showBrowserTip() {
		type = ToastType.BROWSER;
		tipText.setText(R.string.lx_browser_toast);
		nextButton.setText(R.string.next_step);
		tipImage.setImageResource(R.drawable.lx_toast_img3);
		headImage.setImageResource(R.drawable.lx_toast_bigimg3);
		tipSubText.setVisibility(View.GONE);
		popup.refresh();
	}

	final void showShakeTip() {
		type = ToastType.SHAKE;
		tipText.setText(R.string.lx_toast_shake_aaa);
		nextButton.setText(R.string.i_know);
		tipImage.setImageResource(R.drawable.lx_toast_img4);
		headImage.setImageResource(R.drawable.toast_background);
		tipSubText.setVisibility(View.GONE);
		popup.refresh();
	}
	
	final void markHelpShown() {
		// Both endings of the guide pass through here, storing show_lx_help as true and closing
		// the overlay.
		PrefsHelper.create(activity).putBoolean("show_lx_help", true);
		popup.dismiss();
	}
	
	
	public void  showShakeDialog(boolean isCancel) {
		// Inflates a new layout on each call, so every invocation builds a separate dialog.
		ViewGroup shakeView = (ViewGroup) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_shake_toast, null, true);
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(activity);
        builder.setView(shakeView);
		final CustomDialog dialog = builder.create();
		shakeView.findViewById(R.id.I_know_button1).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(
							View v) {
						dialog.dismiss();
					}
				});
		dialog.setCanceledOnTouchOutside(true);
		// The dialog is built but not shown while the activity is finishing or lacks window focus.
		if (activity.isFinishing() || !activity.hasWindowFocus())
			  return;
		dialog.show();
	}
	
	public void showRemoteTip(View v) {
		View remoteLXLayout = LayoutInflater.from(activity).inflate(R.layout.remote_lixian_operate_toast, null);
		ImageView remoteTip = (ImageView) remoteLXLayout.findViewById(R.id.iv_remote_toast);

		remoteTip.setAlpha(255);
		remoteTip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the image stores show_lx_remote_help and dismisses whichever popup the
				// field holds at that moment.
				PrefsHelper.create(activity).putBoolean("show_lx_remote_help", true);
				remotePopup.dismiss();
			}
		});	
		// A previous remote popup still on screen is dismissed before the field is replaced.
		if(remotePopup != null && remotePopup.isShowing()) {
			remotePopup.dismiss();
		}
		remotePopup = new GuidePopupWindow(remoteLXLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		remotePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	public void showQuantityTip(View v) {
		type = ToastType.QUANTITY;
		tipText.setText(R.string.are_you_know_how_do);
		// Unlike the other steps this one shows the sub-text; the next press hits the QUANTITY
		// case, which only marks help shown.
		tipSubText.setVisibility(View.VISIBLE);
		tipSubText.setText(R.string.are_you_know_how_do_toast);
		nextButton.setText(R.string.i_know);
		tipImage.setImageResource(R.drawable.lixian_toast_changan);
		headImage.setImageResource(R.drawable.toast_background);
		popup.show(v);
	}
	
	/**
	 * Shaking in multi-select with no task selected only reminds how sharing works.
	 */
	public void showNoSelectionTip() {
		CommonUtils.showToast(activity, activity.getString(R.string.are_you_know_how_do_toast), Toast.LENGTH_SHORT);
	}

	public void showShakeToast() {
		ViewGroup shakeView = (ViewGroup) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shake_toast, null, true);
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(activity);
        builder.setView(shakeView);
        // Anchored at the top with its own style, no dimming and a Y offset of 20, unlike the
        // default placement used by showShakeDialog.
        builder.setGravity(Gravity.TOP).setStyle(R.style.alert_dialog_them_down);
		final CustomDialog dialog = builder.create();
		dialog.setDimEnabled(false);
		dialog.setOffsetY(20);
		shakeView.findViewById(R.id.I_know_button1).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(
							View v) {
						dialog.dismiss();
					}
				});
		dialog.setCanceledOnTouchOutside(true);
		if (activity.isFinishing() || !activity.hasWindowFocus())
			  return;
		dialog.show();
	}
}
