package com.cyvolio.share.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser's WebView, with pause and resume hooks that the browser tab calls as it is hidden
 * and shown.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Restarts plugins, animations and media of this page. */
	public void resumeWebView() {
		onResume();
	}

	/** Stops plugins, animations and media of this page while it is not shown. */
	public void pauseWebView() {
		onPause();
	}
}
