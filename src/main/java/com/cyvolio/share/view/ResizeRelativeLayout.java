package com.cyvolio.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells a listener when its size changes, e.g. when the soft keyboard shows
 * or hides.
 */
public class ResizeRelativeLayout extends RelativeLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged2(int w, int h, int oldw, int oldh);
	}

	private OnSizeChangedListener mListener;

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged2(w, h, oldw, oldh);
		}
	}
}
