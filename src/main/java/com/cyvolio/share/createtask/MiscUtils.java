/*
 * Static helpers for debug logging, toasts through CommonUtils, the external storage path that
 * DownloadPaths builds on, and turning a byte count into a short size string with a unit letter.
 */
package com.cyvolio.share.createtask;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyvolio.share.util.CommonUtils;

import java.math.BigDecimal;
import java.util.List;

public class MiscUtils {

	static List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
	static int processCount = 0;

	private static AlertDialog.Builder dialogBuilder = null;

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	private static String cachedPath = null;

	public static String getStoragePath() {
		String path = Environment.getExternalStorageDirectory().getPath();
		// The trailing slash lets callers append folder names directly.
		if (null != path && !path.endsWith("/"))
			path += "/";
		return path;
	}

	public static void showToast(Context context, String message, int duration) {
		CommonUtils.showToast(context, message, duration);
	}

	// exmaple: formatSize(1235464, 1);
	public static String formatSize(long bytes, int fraction) {
		double value = bytes;

		// cat counts how many times the value divides by 1000, but the divisor chosen below is the
		// matching power of 1024.
		int cat = 0;
		// 0 -> B; 1 -> K; 2 -> M; 3 -> G
		while ((bytes / 1000) > 0) {
			bytes /= 1000;
			cat++;
		}

		String suffix = null;
		int divider = 1;
		switch (cat) {
		case 0:
			suffix = "B";
			divider = 1;
			break;
		case 1:
			suffix = "K";
			divider = 1024;
			break;
		case 2:
			suffix = "M";
			divider = 1024 * 1024;
			break;
		case 3:
			suffix = "G";
			divider = 1024 * 1024 * 1024;
			break;
		// Four or more thousand-steps still use G, so larger sizes print as big G values.
		case 4:
			suffix = "G";
			divider = 1024 * 1024 * 1024;
			break;
		default:
			suffix = "G";
			divider = 1024 * 1024 * 1024;
			break;
		}

		// Rounding mode 4 is ROUND_HALF_UP; e.g. formatSize(1235464, 1) gives cat 2, and 1235464 /
		// 1048576 ≈ 1.178 rounds to 1.2, giving "1.2M".
		String str = Double.toString(new BigDecimal(value).divide(new BigDecimal(divider), fraction, 4).doubleValue());
		if (0 == fraction) {
			int idx = str.indexOf('.');
			if (-1 == idx)
				return str + suffix;
			else
				return str.substring(0, idx) + suffix;
		} else {
			// With a nonzero fraction, B drops every decimal and K keeps exactly one digit after
			// the point; M and G keep Double.toString's digits unchanged.
			if (suffix.equals("B")) {
				str = str.substring(0, str.indexOf('.'));
			} else if (suffix.equals("K")) {
				int idx = str.indexOf('.');
				if (-1 != idx)
					str = str.substring(0, idx + 2);
				else
					str += ".0";
			}
			return str + suffix;
		}
	}
}
