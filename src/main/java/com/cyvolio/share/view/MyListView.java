package com.cyvolio.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-to-refresh list. Its header row is always the first row, so adapter positions are one less
 * than list positions. Pulling the first row down past the threshold, or startRefresh, shows the
 * header and runs the listener's onRefresh; onRefreshComplete hides it again.
 */
public class MyListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_THRESHOLD = 80;
	private final TextView headerText;
	private OnRefreshListener refreshListener;
	private boolean refreshEnabled = true;
	private boolean refreshing;
	private int firstVisibleItem;
	private float downY = -1;
	private String lastUpdate = "";

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setTextColor(0xff666666);
		headerText.setPadding(0, 20, 0, 20);
		headerText.setVisibility(View.GONE);
		header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Sets the adapter and stamps the header with the current time as the last update. */
	public void setAdapterWithTime(ListAdapter adapter) {
		setAdapter(adapter);
		stampTime();
	}

	public void setFirstVisibleItem(int firstVisibleItem) {
		this.firstVisibleItem = firstVisibleItem;
	}

	public void enableRefresh() {
		refreshEnabled = true;
	}

	public void disableRefresh() {
		refreshEnabled = false;
	}

	public void startRefresh() {
		if (!refreshEnabled || refreshing) {
			return;
		}
		refreshing = true;
		headerText.setText("正在刷新...");
		headerText.setVisibility(View.VISIBLE);
		setSelection(0);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		stampTime();
		headerText.setVisibility(View.GONE);
	}

	private void stampTime() {
		lastUpdate = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled && !refreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = firstVisibleItem == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && ev.getY() - downY > 0) {
					headerText.setText((ev.getY() - downY > PULL_THRESHOLD ? "松开刷新" : "下拉刷新") + "  最后更新: " + lastUpdate);
					headerText.setVisibility(View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downY >= 0 && ev.getY() - downY > PULL_THRESHOLD) {
					startRefresh();
				} else {
					headerText.setVisibility(View.GONE);
				}
				downY = -1;
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
