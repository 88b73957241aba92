/*
 * Replaces the default uncaught-exception handler with a single instance that, for a throwable
 * with a message, shows a Toast, gathers package, platform, network and Build fields plus stack
 * traces into one Properties set, and saves it as a crash-*.cr file. Three seconds later it exits
 * the app and kills the process. install must run first: it stores the Context that every later
 * step uses and keeps the previous handler as a fallback. sendCrashReports later uploads saved
 * files oldest first and deletes each one.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.update.AppVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并进行自定义处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 安装此Crash处理类
	 * 
	 * @param pContext
	 */
	public void install(Context pContext) {
		context = pContext;
		// The previous handler is read before this one is set; reading it afterwards would capture
		// this handler itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread pThread, Throwable pException) {
		// 如果未捕获,则交给系统处理,否则用户自己处理异常
		if (!handleException(pException) && defaultHandler != null) {
			defaultHandler.uncaughtException(pThread, pException);
		} else {
			// 等待3秒
			try {
				// Gives the Toast thread time to show its message before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				logger.log(e);
			}
			// 结束应用程序
			XlShareApplication.instance.exitApp();
			// 停止进程
			android.os.Process.killProcess(android.os.Process.myPid());
			// 退出程序
			System.exit(10);
		}
	}

	/**
	 * 自定义异常处理
	 * 
	 * @param pException
	 * @return true: 异常为null或已被处理 false:表示未捕获
	 */
	private boolean handleException(Throwable pException) {
		if (pException == null) {
			logger.log("handleException --- ex==null");
			// A null throwable counts as handled, so it still leads to shutdown.
			return true;
		}
		final String msg = pException.getLocalizedMessage();
		if (msg == null) {
			// A throwable with no localized message is neither shown nor saved.
			return false;
		}
		// 打印到控制台
		pException.printStackTrace();
		// 显示Toast提示
		new Thread() {

			public void run() {
				// Toast needs a Looper on the calling thread, so this new thread prepares one and
				// loops to keep the message alive.
				Looper.prepare();
				Toast.makeText(context, "很抱歉,程序出现异常,即将退出,请联系我们反馈问题", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		// Must come before writeCrashReport, which stores crashProperties as filled here.
		collectDeviceInfo(context);
		// 保存日志文件
		writeCrashReport(pException);
		return true;
	}

	private Context context;
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;
	// CrashHandler实例
	private static CrashHandler instance;
	// 用来存储设备信息和异常信息
	private Properties crashProperties = new Properties();

	Logger logger = new Logger(CrashHandler.class);

	String crashLogDir = CommonUtils.getStorageRootPath() + "LXDOWNLOAD/LOG/";
	private String reportUrl = "http://crashreport.example/cgi-bin/error_report";

	private CrashHandler() {

	}

	public void sendCrashReports() {
		sendPendingReports(context);
	}

	/**
	 * 发送备份的日志
	 * 
	 * @param pContext
	 */
	private void sendPendingReports(Context pContext) {
		// 获取崩溃文件列表
		String[] crFiles = listCrashFiles(pContext);
		if (crFiles != null && crFiles.length > 0) {
			// 按文件名排序
			TreeSet<String> sortedFiles = new TreeSet<String>();
			// The TreeSet sorts the names; each embeds a yyyy-MM-dd_HH-mm-ss stamp, so lexical
			// order is chronological.
			sortedFiles.addAll(Arrays.asList(crFiles));
			for (String fileName : sortedFiles) {
				File singleFile = new File(crashLogDir + fileName);
				uploadReport(singleFile);
				// Each file is deleted once uploadReport returns, so a later call does not send it
				// again.
				singleFile.delete();
			}
		}
	}

	private void uploadReport(File file) {
		CommonUtils.uploadFile(file, reportUrl, AppConfig.minSdkLevel, AppVersion.getVersionName(context), DownloadEngine.getInstance(context).getPeerId());
	}

	// 查找日志文件
	private String[] listCrashFiles(Context pContext) {
		File dir = new File(crashLogDir);
		// File.list returns null when the directory does not exist; sendPendingReports checks for
		// that.
		return dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".cr") && name.startsWith("crash-");
			}
		});
	}

	/**
	 * 保存日志到SDCard中
	 * 
	 * @param pThrowable
	 * @return 返回文件名称, 失败时为null
	 */
	private String writeCrashReport(Throwable pThrowable) {
		Throwable cause2 = pThrowable;
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		pThrowable.printStackTrace(printWriter);
		// Appends the trace of each nested cause in turn until getCause returns null.
		while ((cause2 = cause2.getCause()) != null) {
			cause2.printStackTrace(printWriter);
		}
		// 关闭PrintWriter
		String result = stackTrace.toString();
		printWriter.close();
		crashProperties.put("EXEPTION", pThrowable.getLocalizedMessage());
		crashProperties.put("STACK_TRACE", result);
		// 保存文件
		String crashFileName = null;
		FileOutputStream trace = null;
		try {
			// Names have one-second resolution, so two reports in the same second share a file
			// name.
			crashFileName = "crash-" + DateUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss") + ".cr";
			new File(crashLogDir).mkdirs();
			trace = new FileOutputStream(new File(crashLogDir + crashFileName));
			crashProperties.store(trace, "");
			trace.flush();
			trace.close();
		} catch (Exception e) {
			// A null return marks a failed write.
			crashFileName = null;
			logger.error("an error occured while writing report file..." + e);
		} finally {
			if (trace != null) {
				try {
					trace.close();
				} catch (Exception e) {
					logger.log(e);
				}
			}
		}
		return crashFileName;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param context
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// Properties rejects null values, so a missing versionName is stored as "not set".
				crashProperties.put("versionName", pi.versionName == null ? "not set" : pi.versionName);
				crashProperties.put("versionCode", "" + pi.versionCode);
				// 添加平台信息
				crashProperties.put("version_sdk", "" + Build.VERSION.SDK);
				crashProperties.put("version_release", "" + Build.VERSION.RELEASE);
				crashProperties.put("version_sdk_int", "" + Build.VERSION.SDK_INT);
				// 添加网络状况
				if (CommonUtils.isWifiConnected(context)) {
					crashProperties.put("net_type", "WIFI");
				} else if (CommonUtils.isMobileConnected(context)) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					crashProperties.put("net_type", "GPRS");
					crashProperties.put("net_info", info.toString());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			logger.log("Error while collect package info" + e);
		}
		// 使用反射来收集设备信息.在Build类中包含各种设备信息,
		// 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				crashProperties.put(field.getName(), "" + field.get(null));
				logger.log(field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				logger.log("Error while collect crash info" + e);
			}
		}
	}
}
