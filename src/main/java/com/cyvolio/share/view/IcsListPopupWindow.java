package com.cyvolio.share.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Drop-down list shown under an anchor view. The caller sets the anchor, the background, the items
 * and popupType, then calls buildList and show. A tap on an item reports its position together
 * with popupType, so one listener can serve several menus.
 */
public class IcsListPopupWindow {
	public interface OnPopupItemClickListener {
		void onPopupItemClick(AdapterView<?> parent, View view, int pos, long id, int type);
	}

	public int backgroundResId;
	public int popupType;
	private final Context context;
	private final PopupWindow popup;
	private final ListView list;
	private View anchor;
	private String[] items = new String[0];
	private OnPopupItemClickListener listener;

	public IcsListPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		list = new ListView(context, attrs);
		popup = new PopupWindow(list, (int) (160 * context.getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onPopupItemClick(parent, view, position, id, popupType);
				}
			}
		});
	}

	/** A modal popup takes focus, so back and outside touches close it. */
	public void setModal(boolean modal) {
		popup.setFocusable(modal);
	}

	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		this.listener = listener;
	}

	public void setAnchorView(View anchor) {
		this.anchor = anchor;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	public void buildList() {
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		if (backgroundResId != 0) {
			popup.setBackgroundDrawable(context.getResources().getDrawable(backgroundResId));
		} else {
			popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		}
	}

	public void show() {
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
