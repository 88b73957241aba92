package com.cyvolio.share.util;

import android.util.Log;

/**
 * Per-class log writer over android.util.Log; the tag is the simple name of the owning class.
 */
public class Logger {
	private final String tag;

	public Logger(Class<?> cls) {
		this.tag = cls.getSimpleName();
	}

	public void debug(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void info(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void log(Object msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public void warn(Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void error(Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void logMessage(String msg) {
		debug(msg);
	}

	public void write(String msg) {
		info(msg);
	}
}
