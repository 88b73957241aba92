/*
 * Builds the body of an alert dialog window from values stored on the controller before the window
 * content exists. Builder.apply copies its public fields into the controller's setters.
 * installContent then inflates the alert layout, sizes the window and runs setupView, which fills
 * the message, button, title and custom panels from those stored fields. setupView reads the
 * fields once, so setters other than setTitle, setMessage, setIconId and setIcon only take effect
 * if they are called before installContent. A button click sends that button's stored Message,
 * then queues a message with what 1 to ButtonHandler, which dismisses the dialog.
 */
package com.cyvolio.share.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.share.R;

import java.lang.ref.WeakReference;

public class AlertController {
	private boolean showTitle;
	private final Context context;
	private final DialogInterface dialog;
	private final Window window;

	private CharSequence title;

	private View customTitleView;

	private CharSequence message;
	private ListView listView;
	private View customView;

	/**
	 * Applied as padding on the custom frame only while viewSpacingSet is true; setCustomView
	 * clears that flag and setViewWithPadding sets it.
	 */
	private int viewSpacingLeft;
	private int viewSpacingTop;
	private int viewSpacingRight;
	private int viewSpacingBottom;
	private boolean viewSpacingSet = false;

	private Button positiveButton;
	private CharSequence positiveButtonText;
	/**
	 * Kept as a template: each click sends a copy made with Message.obtain, so the stored message
	 * is never consumed and the button can be pressed again.
	 */
	private Message positiveButtonMessage;
	private Button negativeButton;
	private CharSequence negativeButtonText;
	private Message negativeButtonMessage;
	private Button neutralButton;
	private CharSequence neutralButtonText;
	private Message neutralButtonMessage;

	private Drawable icon;
	/**
	 * -1 means no icon id was given; a positive value is a drawable resource, and 0 hides the
	 * icon.
	 */
	private int iconId = -1;
	/**
	 * -1 means no list row is checked; setupListAdapter only checks rows at index 0 or above.
	 */
	private int checkedItem = -1;
	/**
	 * Pixels removed from each side of the display width, so a 1080 px wide display gives a 1080 -
	 * 2 * 30 = 1020 px dialog.
	 */
	private int dialogMargin = 30;
	private int gravity = Gravity.CENTER;
	private boolean customFrameVisible = true;

	private ListAdapter adapter;

	private Handler handler;
	private ImageView iconView;
	private TextView titleView;
	private TextView messageView;

	private View contentView;
	private FrameLayout customFrameLayout;

	public AlertController(Context paramContext,
			DialogInterface dialogInterface, Window window) {
		this.context = paramContext;
		this.dialog = dialogInterface;
		this.window = window;
		// A Handler built with no Looper binds to the current thread's Looper, so the controller
		// must be created on a thread that has one.
		handler = new ButtonHandler(dialogInterface);

	}

	public void setDialogMargin(int dialogMargin) {
		this.dialogMargin = dialogMargin;
	}

	public void setCustomFrameVisible(boolean customFrameVisible) {
		this.customFrameVisible = customFrameVisible;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view is matched by identity against the three buttons. A button with no
			// stored message still reaches the dismiss step below.
			Message message = null;
			if (v == positiveButton && positiveButtonMessage != null) {
				message = Message.obtain(positiveButtonMessage);
			} else if (v == negativeButton && negativeButtonMessage != null) {
				message = Message.obtain(negativeButtonMessage);
			} else if (v == neutralButton && neutralButtonMessage != null) {
				message = Message.obtain(neutralButtonMessage);
			}
			if (message != null) {
				message.sendToTarget();
			}
			// Post a message so we dismiss after the above handlers are executed
			handler.obtainMessage(1 /* BUTTON_DELAYED_PRESS */, dialog)
					.sendToTarget();
		}
	};

	/**
	 * Searches depth first, scanning each group's children from last to first, and stops at the
	 * first view that reports itself as a text editor.
	 */
	static boolean canTextInput(View v) {
		if (v.onCheckIsTextEditor()) {
			return true;
		}

		if (!(v instanceof ViewGroup)) {
			return false;
		}

		ViewGroup vg = (ViewGroup) v;
		int i = vg.getChildCount();
		while (i > 0) {
			i--;
			v = vg.getChildAt(i);
			if (canTextInput(v)) {
				return true;
			}
		}

		return false;
	}

	public void installContent() {

		// Window.requestFeature must be called before setContentView below, or the platform
		// throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		// When nothing in the dialog can take text, FLAG_ALT_FOCUSABLE_IM stops the focusable
		// dialog from interacting with the input method.
		if (customView == null || !canTextInput(customView)) {
			window.setFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		contentView = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog, null);
		window.setContentView(contentView);

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// The width is worked out once, at install time, from the display width minus dialogMargin
		// on both sides.
		layoutParams.width = window.getWindowManager().getDefaultDisplay()
				.getWidth()
				- dialogMargin * 2;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = gravity;
		
		// Must run after setContentView, because every panel in setupView is looked up through
		// window.findViewById.
		setupView();
		window.getDecorView();
	}

	/**
	 * Before installContent, or when setupTitle found an empty title, titleView is null and the
	 * text is only stored for setupTitle to use.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setCustomTitle(View customTitleView) {
		this.customTitleView = customTitleView;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	public void setCustomView(View view) {
		customView = view;
		viewSpacingSet = false;
	}

	public void setViewWithPadding(View view, int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom) {
		customView = view;
		viewSpacingSet = true;
		viewSpacingLeft = paddingLeft;
		viewSpacingTop = paddingTop;
		viewSpacingRight = paddingRight;
		viewSpacingBottom = paddingBottom;
	}

	/**
	 * With no Message given, the listener is wrapped in a handler message whose what is the button
	 * constant, so ButtonHandler can dispatch it. A supplied Message takes priority over the
	 * listener, and with neither the button only dismisses. Any other value for whichButton
	 * throws.
	 */
	public void setButton(int whichButton, CharSequence text,
			DialogInterface.OnClickListener listener, Message msg) {

		if (msg == null && listener != null) {
			msg = handler.obtainMessage(whichButton, listener);
		}

		switch (whichButton) {

		case DialogInterface.BUTTON_POSITIVE:
			positiveButtonText = text;
			positiveButtonMessage = msg;
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			negativeButtonText = text;
			negativeButtonMessage = msg;
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			neutralButtonText = text;
			neutralButtonMessage = msg;
			break;

		default:
			throw new IllegalArgumentException("Button does not exist");
		}
	}

	/**
	 * The view is changed only once setupTitle has found iconView. A positive id sets the image
	 * and 0 hides the view; negative ids leave the view as it is.
	 */
	public void setIconId(int iconId) {
		this.iconId = iconId;
		if (iconView != null)
			if (iconId > 0) {
				iconView.setImageResource(this.iconId);
			} else if (iconId == 0)
				iconView.setVisibility(View.GONE);
	}

	/**
	 * A null drawable is stored but never pushed to the view, so it cannot clear an icon that is
	 * already shown.
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		if ((iconView != null) && (this.icon != null))
			iconView.setImageDrawable(icon);
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/**
	 * Order matters: setupMessage may place listView into the content panel before the custom
	 * panel's weight is adjusted below. Titles and buttons report back whether they are shown, and
	 * the divider and panel visibility depend on that.
	 */
	private void setupView() {

		LinearLayout linearLayout = (LinearLayout) window
				.findViewById(R.id.contentPanel);
		setupMessage(linearLayout);

		boolean hasButtons = setupButtons();

		LinearLayout topPanel = (LinearLayout) window
				.findViewById(R.id.topPanel);
		boolean hasTitle = setupTitle(topPanel);

		setupCustomFrameLayout();

		View buttonPanel = window.findViewById(R.id.buttonPanel);
		if (!hasButtons) {
			buttonPanel.setVisibility(View.GONE);
		}

		FrameLayout customPanel = null;
		if (customView != null) {
			customPanel = (FrameLayout) window.findViewById(R.id.customPanel);
			FrameLayout customFrame = (FrameLayout) window
					.findViewById(R.id.custom);
			customFrame.addView(customView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			if (viewSpacingSet)
				customFrame.setPadding(viewSpacingLeft, viewSpacingTop,
						viewSpacingRight, viewSpacingBottom);

			// The content panel holding the list gets weight 1 in setupMessage; a weight of 0 here
			// leaves the remaining height to the list.
			if (listView != null)
				((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0.0F;
		} else {
			window.findViewById(R.id.customPanel).setVisibility(View.GONE);
		}

		// The divider is shown only when a title sits above a message or a custom view.
		if ((hasTitle) && ((message != null) || (customView != null))) {
			window.findViewById(R.id.titleDivider).setVisibility(View.VISIBLE);
		}

		setupListAdapter(topPanel, linearLayout, customPanel, hasButtons,
				null, hasTitle, buttonPanel);
	}

	private void setupCustomFrameLayout() {
		customFrameLayout = (FrameLayout) window
				.findViewById(R.id.customFrameLayout);
		
		if (!customFrameVisible) {
			customFrameLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns whether the title area stays visible. A custom title view fills the top panel's
	 * width at wrap-content height (-1, -2) and replaces the template. Otherwise a non-empty title
	 * shows the default icon, which iconId > 0 overrides first and then icon. When iconId is 0 and
	 * there is no drawable, the icon is hidden and its padding moves to the title text. An empty
	 * or null title hides the template, the icon and the whole top panel.
	 */
	private boolean setupTitle(LinearLayout linearlayout) {
		boolean flag;
		if (customTitleView != null) {
			flag = true;
			android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(
					-1, -2);
			linearlayout.addView(customTitleView, layoutparams);
			window.findViewById(R.id.title_template).setVisibility(View.GONE);

		} else {
			flag = !TextUtils.isEmpty(title);

			iconView = (ImageView) window.findViewById(R.id.icon);
			if (flag) {
				titleView = (TextView) window.findViewById(R.id.alertTitle);
				titleView.setText(title);
				iconView.setImageResource(R.drawable.a);
				if (iconId > 0)
					iconView.setImageResource(iconId);
				else if (icon != null)
					iconView.setImageDrawable(icon);
				else if (iconId == 0) {
					titleView.setPadding(iconView.getPaddingLeft(),
							iconView.getPaddingTop(),
							iconView.getPaddingRight(),
							iconView.getPaddingBottom());
					iconView.setVisibility(View.GONE);
				}
			} else {
				window.findViewById(R.id.title_template).setVisibility(View.GONE);
				iconView.setVisibility(View.GONE);
				linearlayout.setVisibility(View.GONE);
				flag = false;
			}

		}

		return flag;
	}

	/**
	 * Nothing happens if the layout has no message view. Without a message, a list takes the
	 * content panel at height 0 with weight 1, so it shares the leftover vertical space; with no
	 * list, the panel is hidden.
	 */
	private void setupMessage(LinearLayout linearLayout) {
		messageView = (TextView) window.findViewById(R.id.message);
		if (messageView != null)
			if (message != null)
				messageView.setText(message);
			else {
				messageView.setVisibility(View.GONE);
				if (listView != null) {
					linearLayout.addView(listView, new LinearLayout.LayoutParams(-1, -1));
					
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
				} else {
					linearLayout.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Each visible button sets one bit in whichButtons, and every button gets the shared click
	 * listener even when hidden. Exactly one bit set, for example only the negative button giving
	 * 2, centres that lone button. Two or three buttons keep the layout's own arrangement.
	 */
	private boolean setupButtons() {
		int BIT_BUTTON_POSITIVE = 1;
        int BIT_BUTTON_NEGATIVE = 2;
        int BIT_BUTTON_NEUTRAL = 4;
        int whichButtons = 0;
        positiveButton = (Button) window.findViewById(R.id.button1);
        positiveButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(positiveButtonText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveButtonText);
            positiveButton.setVisibility(View.VISIBLE);

            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
        }

        negativeButton = (Button) window.findViewById(R.id.button2);
        negativeButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(negativeButtonText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setVisibility(View.VISIBLE);

            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
        }

        neutralButton = (Button) window.findViewById(R.id.button3);
        neutralButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(neutralButtonText)) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setText(neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);

            whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
        }
        
        if (whichButtons == BIT_BUTTON_POSITIVE) {
            setupSingleButton(positiveButton);
        } else if (whichButtons == BIT_BUTTON_NEGATIVE) {
            setupSingleButton(negativeButton);
        } else if (whichButtons == BIT_BUTTON_NEUTRAL) {
            setupSingleButton(neutralButton);
        }
        
        return whichButtons != 0;
	}
	
	 /**
	  * The cast assumes the button sits in a LinearLayout. The button is centred at weight 0.5 and
	  * the two spacer views are shown on either side of it.
	  */
	 private void setupSingleButton(Button button) {
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
	        params.gravity = Gravity.CENTER_HORIZONTAL;
	        params.weight = 0.5f;
	        button.setLayoutParams(params);
	        
	        window.findViewById(R.id.leftSpacer).setVisibility(View.VISIBLE);
	        window.findViewById(R.id.rightSpacer).setVisibility(View.VISIBLE);
	    }

	/**
	 * Does nothing unless both listView and adapter exist. After binding, it checks and scrolls to
	 * checkedItem when that is 0 or more.
	 */
	private void setupListAdapter(LinearLayout topLayout, LinearLayout topLayout2,
			View view, boolean paramBoolean1, TypedArray paramTypedArray,
			boolean paramBoolean2, View view2) {
		if ((listView == null) || (adapter == null))
			return;
		listView.setAdapter(adapter);
		if (checkedItem > -1) {
			listView.setItemChecked(checkedItem, true);
			listView.setSelection(checkedItem);
		}

	}

	/**
	 * Holds dialog settings as public fields; apply pushes them into a controller through its
	 * setters.
	 */
	public static class Builder {
		public boolean cancelable;
		public int checkedItem;
		public int viewSpacingTop;
		public int viewSpacingLeft;
		public int viewSpacingBottom;
		public int viewSpacingRight;
		public boolean forceInverseBackground;
		public int gravity;
		public int listLayout;
		public boolean cancelableFlag;
		public int iconId;
		public final Context context;
		public Drawable icon;
		public View customView;
		public View customTitleView;
		public boolean viewSpacingSet;
		public ListAdapter adapter;
		public Cursor cursor;
		public final LayoutInflater inflater;
		public DialogInterface.OnCancelListener cancelListener;
		public DialogInterface.OnKeyListener keyListener;
		public DialogInterface.OnClickListener neutralButtonListener;
		public DialogInterface.OnClickListener negativeButtonListener;
		public DialogInterface.OnClickListener positiveButtonListener;
		public CharSequence message;
		public CharSequence[] items;
		public CharSequence title;
		public CharSequence positiveButtonText;
		public CharSequence negativeButtonText;
		public CharSequence neutralButtonText;
		public int listItemLayout;
		/**
		 * With iconId at -1, apply skips setIconId. The 20 px side spacing is used only when
		 * viewSpacingSet is later made true. The string key is the standard layout inflater
		 * service name.
		 */
		public Builder(Context paramContext) {

			this.iconId = -1;

			this.viewSpacingLeft = 20;
			this.viewSpacingRight = 20;

			this.viewSpacingSet = false;

			this.checkedItem = -1;
			this.cancelableFlag = true;

			this.listItemLayout = 0;
			this.context = paramContext;
			this.cancelable = true;
			inflater = (LayoutInflater) paramContext
					.getSystemService("layout_inflater");

		}

		/**
		 * A custom title takes precedence, so title, icon and iconId are skipped when one is set.
		 * iconId 0 passes the >= 0 check and hides the icon. A gravity of 0 keeps the controller's
		 * CENTER default, and buttons are set only for non-null texts. Call this before
		 * installContent, because setupView reads the stored values once.
		 */
		public void apply(AlertController alertController) {
			if (customTitleView != null)
				alertController.setCustomTitle(customTitleView);
			else {
				if (title != null) {
					alertController.setTitle(title);
				}
				if (icon != null)
					alertController.setIcon(icon);
				if (iconId >= 0) {
					alertController.setIconId(iconId);
				}
			}

			if (gravity != 0)
				alertController.setGravity(gravity);

			if (message != null) {
				alertController.setMessage(message);
			}

			// The frame is looked up in setupView; before installContent there is no content yet.
			if (listLayout != 0 && alertController.contentView != null) {
				alertController.setupCustomFrameLayout();
			}

			if (positiveButtonText != null)
				alertController.setButton(DialogInterface.BUTTON_POSITIVE,
						positiveButtonText, positiveButtonListener,
						(Message) null);

			if (negativeButtonText != null)
				alertController.setButton(DialogInterface.BUTTON_NEGATIVE,
						negativeButtonText, negativeButtonListener,
						(Message) null);

			if (neutralButtonText != null) {
				alertController.setButton(DialogInterface.BUTTON_NEUTRAL,
						neutralButtonText, neutralButtonListener,
						(Message) null);
			}
			// forceInverseBackground is forwarded as setShowTitle(true).
			if (forceInverseBackground)
				alertController.setShowTitle(true);

			if ((items != null) || (cursor != null) || (adapter != null)) {
				applyListAdapter(alertController);
			}

			// Padding goes to the custom frame only when viewSpacingSet is true; otherwise
			// setCustomView clears any earlier spacing.
			if (customView != null) {
				if (viewSpacingSet) {
					alertController.setViewWithPadding(customView,
							viewSpacingLeft, viewSpacingTop,
							viewSpacingRight, viewSpacingBottom);
				} else {
					alertController.setCustomView(customView);
				}
			}
		}

		private void applyListAdapter(AlertController alertController) {

		}
	}

	/**
	 * Holds the dialog weakly, so queued messages do not keep it alive; if it has been collected,
	 * listeners receive null. The button constants are negative, so they never clash with the
	 * dismiss code 1. The dismiss case takes its dialog from msg.obj rather than from the weak
	 * reference.
	 */
	private static final class ButtonHandler extends Handler {
		private WeakReference<DialogInterface> dialogRef;

		public ButtonHandler(DialogInterface dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(
						dialogRef.get(), msg.what);
				break;

			case 1: /* BUTTON_DELAYED_PRESS */
				((DialogInterface) msg.obj).dismiss();
				break;
			}
		}
	}

	/**
	 * Both constructors turn recycleOnMeasure on after the ListView superclass constructor runs.
	 */
	public static class RecycleListView extends ListView {
		boolean recycleOnMeasure;

		public RecycleListView(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
			recycleOnMeasure = true;
		}

		public RecycleListView(Context context, AttributeSet attributeSet,
				int style) {
			super(context, attributeSet, style);
			recycleOnMeasure = true;
		}
	}

}
