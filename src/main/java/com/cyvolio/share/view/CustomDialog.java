package com.cyvolio.share.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.cyvolio.share.R;

/**
 * Dialog whose body is built by AlertController from R.layout.alert_dialog: title, message,
 * custom view and up to three buttons.
 */
public class CustomDialog extends Dialog {
	private final AlertController alert;
	// false: the Back key does not close the dialog
	private boolean dismissible = true;

	public CustomDialog(Context context) {
		this(context, R.style.alert_dialog_them);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		alert = new AlertController(getContext(), this, getWindow());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alert.installContent();
	}

	public void setMessage(CharSequence message) {
		alert.setMessage(message);
	}

	public void setView(View view) {
		alert.setCustomView(view);
	}

	/** Side margin in px between the screen edge and the dialog. */
	public void setMargin(int margin) {
		alert.setDialogMargin(margin);
	}

	public void setTitleVisible(boolean visible) {
		alert.setShowTitle(visible);
	}

	public void setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
	}

	@Override
	public void onBackPressed() {
		if (dismissible) {
			super.onBackPressed();
		}
	}

	public void setDimEnabled(boolean enabled) {
		if (enabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	/** Moves the dialog y px away from the edge its gravity puts it at. */
	public void setOffsetY(int y) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.y = y;
		getWindow().setAttributes(lp);
	}

	/**
	 * Collects the dialog's parts and builds it in create(). setView keeps 20 px of side spacing
	 * around the view; setContentView puts it in the dialog body as it is.
	 */
	public static class AlertDialogBuilder {
		private final AlertController.Builder P;
		private int theme = R.style.alert_dialog_them;

		public AlertDialogBuilder(Context context) {
			P = new AlertController.Builder(context);
		}

		public AlertDialogBuilder setTitle(int titleId) {
			return setTitle(P.context.getText(titleId));
		}

		public AlertDialogBuilder setTitle(CharSequence title) {
			P.title = title;
			return this;
		}

		public AlertDialogBuilder setMessage(int messageId) {
			return setMessage(P.context.getText(messageId));
		}

		public AlertDialogBuilder setMessage(CharSequence message) {
			P.message = message;
			return this;
		}

		public AlertDialogBuilder setView(View view) {
			P.customView = view;
			P.viewSpacingSet = true;
			return this;
		}

		public AlertDialogBuilder setContentView(View view) {
			P.customView = view;
			P.viewSpacingSet = false;
			return this;
		}

		public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(P.context.getText(textId), listener);
		}

		public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			P.positiveButtonText = text;
			P.positiveButtonListener = listener;
			return this;
		}

		public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(P.context.getText(textId), listener);
		}

		public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			P.negativeButtonText = text;
			P.negativeButtonListener = listener;
			return this;
		}

		public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			P.keyListener = listener;
			return this;
		}

		public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			P.cancelListener = listener;
			return this;
		}

		public AlertDialogBuilder setGravity(int gravity) {
			P.gravity = gravity;
			return this;
		}

		/** The dialog theme, e.g. R.style.alert_dialog_them_down. */
		public AlertDialogBuilder setStyle(int theme) {
			this.theme = theme;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(P.context, theme);
			P.apply(dialog.alert);
			dialog.setCancelable(P.cancelable);
			dialog.setOnCancelListener(P.cancelListener);
			if (P.keyListener != null) {
				dialog.setOnKeyListener(P.keyListener);
			}
			return dialog;
		}
	}
}
