package com.cyvolio.share.view;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Full-screen popup holding a first-use guide. A guide swaps its texts and images in place and
 * then refreshes the window that is already shown.
 */
public class GuidePopupWindow extends PopupWindow {

	public GuidePopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	/**
	 * Shows the guide centred over the window that holds anchor, unless it is already shown.
	 */
	public void show(View anchor) {
		if (!isShowing()) {
			showAtLocation(anchor, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Lays out and redraws the changed content.
	 */
	public void refresh() {
		getContentView().requestLayout();
		update();
	}
}
