/*
 * Holds process-wide static settings and mutable state that other classes read and write directly,
 * with no locking: SDK levels, build-mode flags, storage paths, list type codes, preference key
 * names, and runtime flags, counters and byte totals.
 */
package com.cyvolio.share.util;

import android.os.Environment;

public class AppConfig {

	/**
	 * CrashHandler sends minSdkLevel with every crash report it uploads.
	 */
	public static int minSdkLevel = 19;
	public static int targetSdkLevel = 19;
	/**
	 * Ends with \r\n, so it is already a complete header line.
	 */
	public static String defaultCookie = "Cookie: userid=501\r\n";

	public static boolean debugEnabled = false;
	public static boolean testMode = false;
	public static boolean releaseMode = true;
	public static boolean verboseLog = false;

	public static String detailListAction = "lixian.detaillist.action";

	public static boolean offlineMode = false;

	/**
	 * Both paths are built once, when the class loads, from the external storage root, and end in
	 * "/" so a file name can be appended directly; ThumbnailCache reads localScreenshotDir plus
	 * the name and ".jpg".
	 */
	public static String tempDirPath = Environment.getExternalStorageDirectory().getPath() + "/LXDOWNLOAD/xlshare/temp/";
	public static String localScreenshotDir = Environment.getExternalStorageDirectory().getPath() + "/LXDOWNLOAD/localscreenshot/";

	public static boolean legacyMode = false;
	public static String typeSingle = "1";
	public static String typeMulti = "2";

	public static String logoutFlagKey = "log_out_flag";

	public static boolean isPaused = false;

	/** Set by DownloadFragment.openOrPlayTask from the type of the list it opens from. */
	public static int detailOpenMode = 0;
	/** The offline list reloads on resume while it is empty. */
	public static boolean lixianNeedRefresh = true;
	public static boolean shakeDisabled = false;

	public static boolean isLoggedIn = false;

	public static String fromWaveActivityKey = "isFromWaveActivity";

	public static boolean hasShownGuide = false;

	public static int screenHeight = 0;
	public static int screenWidth = 0;

	public static int errorCount = 0;

	public static boolean isFirstRun = false;

	public static int lastStatus = -1;

	public static int retryCount = 0;

	public static boolean isSyncing = false;
	public static boolean isDownloading = false;
	public static boolean isUploading = false;
	public static boolean isNetworkReady = false;

	public static long startTimeMs = 0;
	public static long lastCheckMs = 0;

	public static long totalBytes = 0;
	public static long downloadedBytes = 0;

}
