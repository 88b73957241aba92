/*
 * Turns app events into statistics URLs and queues them on one background HandlerThread, which
 * passes each one to DownloadEngine.statisticsReport after a short delay that changes from call to
 * call. Most report methods build a query on pgvBaseUrl with an event key in u, numbered fields u1
 * to uN and a random rd. The *Stat methods instead build a query on statUrl with named fields, and
 * both kinds end in sendReport. The same thread runs keep-alive pings, one delayed and debounced,
 * the other repeating every interval. StatReporter is a lazily created singleton whose thread
 * lives until release, while uploadPendingStats separately drains stored entries from
 * DatabaseHelper with blocking HTTP GETs.
 */
package com.cyvolio.share.provider.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.update.AppVersion;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatReporter {
	/**
	 * The pgv report methods append "?u=..." directly to this value, so their query follows the
	 * trailing slash.
	 */
	String pgvBaseUrl = "http://pgv.stats.example/";
	/**
	 * Already ends in "?", so the stat builders append their first parameter "p=" with no leading
	 * "&".
	 */
	String statUrl = "http://stat.vod.example/stat/s.gif?" ;
	String clientName = "AndroidVod" ;
	/**
	 * Sent as the literal text "null" for stat fields the client has no value for, such as p, d,
	 * gdl, link and flashversion.
	 */
	String nullValue = "null" ;
	Logger logger = new Logger(StatReporter.class);
	/**
	 * Filled from Build.VERSION.RELEASE in the constructor and sent as one of the numbered pgv
	 * fields in many reports.
	 */
	String osVersion;
	


	/**
	 * The one shared reporter: getInstance creates it and release clears it, so the next
	 * getInstance starts a new reporter with a new thread.
	 */
	private static StatReporter instance;

	/**
	 * Set to null by release, after which sendReport skips the queue and reports on the caller's
	 * thread.
	 */
	private Handler reportHandler;
	private ReportThread reportThread;
	/**
	 * Device ID from TelephonyManager, or a fixed fallback string when that returns null; sent as
	 * u3 in most pgv reports.
	 */
	public String imei;
	/**
	 * These three are compile-time constants, which is what lets ReportThread use them as case
	 * labels; each queued message's what value picks one branch there.
	 */
	private final int statWhat = 0;// 上报统计消息number
	public final int delayedKeepAliveWhat = 10;// 延迟拨测保活
	public final int keepAliveWhat = 11;// 定时拨测保活
	private Context context;
	private DownloadEngine downloadEngine;

	/**
	 * Delay in ms for the next queued report. sendReport advances it to 400, 600, 200, 400 and so
	 * on, so three reports queued at the same moment run in the order third, first, second.
	 */
	private int retryDelay = 200;
	/**
	 * Build.MODEL with spaces turned into '-', e.g. "ABC 12" becomes "ABC-12", so it sits in the
	 * query without encoding.
	 */
	public String deviceModel;

	/**
	 * 上报线程
	 * 
	 */
	class ReportThread extends HandlerThread implements Handler.Callback {

		// 拨测保活间隔 10分钟
		private final int keepAliveInterval = 1000 * 60 * 10;

		public ReportThread(String threadName) {
			super(threadName);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the HandlerThread's looper, so the statistics call and the keep-alive pings
			// never block whoever called sendReport or the keep-alive methods.
			switch (msg.what) {
			case statWhat:
				// obj is the trimmed URL that sendReport attached. The int that statisticsReport
				// returns is dropped, so a queued report is not retried here.
				String url = (String) msg.obj;
				logger.debug("connection url="+ url);
				downloadEngine.statisticsReport(url);
				break;

			case delayedKeepAliveWhat:
				// One-off ping. scheduleKeepAlive replaces any pending copy of this message, so it
				// fires only once, 10 s after the last call in a run of calls.
				DownloadEngine.getInstance(XlShareApplication.appContext)
						.keepMemberAlive();
				break;
			case keepAliveWhat:
				// Pings and then reposts itself after keepAliveInterval (1000 * 60 * 10 = 600000
				// ms). This forms a loop that lasts until cancelKeepAlive removes the pending
				// message or the looper quits.
				DownloadEngine.getInstance(XlShareApplication.appContext)
						.keepMemberAlive();
				reportHandler.sendEmptyMessageDelayed(keepAliveWhat,
						keepAliveInterval);
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well; the plain Handler
			// built in the constructor does nothing there.
			return false;
		}

	}

	private StatReporter(Context context) {
		// this.context comes from XlShareApplication.appContext, not from the argument; the
		// argument is passed only to DownloadEngine.getInstance below.
		this.context = XlShareApplication.appContext;
		
		// "phone" is the value of Context.TELEPHONY_SERVICE, so the cast to TelephonyManager
		// matches what getSystemService returns.
		imei = ((TelephonyManager) this.context.getSystemService("phone")).getDeviceId();
		if (imei == null) {
			imei = "00000000000";
		}
		
		downloadEngine = DownloadEngine.getInstance(context);
		osVersion = android.os.Build.VERSION.RELEASE;
		deviceModel = android.os.Build.MODEL.replace(" ", "-");

		// start must come before getLooper, which waits until the thread has prepared its looper.
		// The Handler then posts to that looper with ReportThread as callback, so every message
		// ends up in handleMessage on the worker thread.
		reportThread = new ReportThread("TongJiShangBao-Thread");
		reportThread.start();
		reportHandler = new Handler(reportThread.getLooper(), reportThread);
	}

	public static StatReporter getInstance(Context context) {
		// Once an instance exists, the context passed to later calls is ignored.
		if (instance == null) {
			instance = new StatReporter(context);
		}
		return instance;
	}

	public static StatReporter getInstance() {
		if (instance == null) {
			// Passes null as the context; the constructor still takes this.context from the
			// application.
			instance = new StatReporter(null);
		}
		return instance;
	}

	public void release() {
		// The handler is cleared first so that later report calls take sendReport's direct path
		// rather than posting to a quitting looper. Quitting the looper drops reports still
		// waiting in the queue, and clearing instance lets getInstance build a fresh reporter.
		reportHandler = null;
		reportThread.getLooper().quit();
		instance = null;
	}

	public boolean uploadPendingStats() {
		// Does nothing unless CommonUtils.isDownloadServiceRunningFor(context) returns true; the
		// method returns true either way.
		if (CommonUtils.isDownloadServiceRunningFor(context)) {
			DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
			// Reads stored entries, passing 1000 as the argument, and requests each one in turn on
			// the caller's thread, so this call blocks for the whole batch.
			ArrayList<DatabaseHelper.StatisticEntry> pendings = mDatabaseHelper
					.getStatistics(1000);
			int size = pendings.size();
			for (int i = 0; i < size; i++) {
				DatabaseHelper.StatisticEntry pending = pendings.get(i);

				boolean ok = requestUrl(pending.url);
				// Only entries whose GET returned 200, 204 or 304 are deleted; failed entries stay
				// stored for a later call.
				if (ok) {
					mDatabaseHelper.deleteStatistic(pending.id);
				}
			}
			mDatabaseHelper.close();
		}
		return true;
	}
	public boolean reportOnline(int onlineCount) {
		// u6 carries this timestamp in ms, and rd is a fresh random int, so two otherwise
		// identical reports still differ in their URL.
		long reportTime = System.currentTimeMillis();
		
		String url = pgvBaseUrl
		+ "?u=pgv_base_online"
		+ "&u1=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u2=" + AppVersion.getVersionName(context)
		+ "&u3=" + osVersion
		+ "&u4=" + CommonUtils.getPartnerId(context)
		+ "&u5=" + onlineCount
		+ "&u6=" + reportTime
		
		+ "&rd=" + new Random().nextInt();
		
		// sendReport's result only says whether the message was queued (or, after release, whether
		// the direct call returned 0), not whether the server got it.
		return sendReport(url);
	}
	
	public boolean reportShareAz() {
		long reportTime = System.currentTimeMillis();
		
		// u5 is the userid from DownloadEngine's cached member info, and u8 is the network type
		// string from CommonUtils.
		String url = pgvBaseUrl
		+ "?u=xl_share_az"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + CommonUtils.getPartnerId(context)
		+ "&u5=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u6=" + osVersion
		+ "&u7=" + reportTime
		+ "&u8=" + CommonUtils.getNetworkType(context)
		+ "&u9=" + deviceModel
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportShareQuick(long fileId, long taskId, int status) {
		
		// status goes in u7, ahead of the file and task ids; unlike reportShareAz, this event
		// carries no timestamp field.
		String url = pgvBaseUrl
		+ "?u=xl_share_qd"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + CommonUtils.getPartnerId(context)
		+ "&u5=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u6=" + osVersion
		+ "&u7=" + status
		+ "&u8=" + fileId
		+ "&u9=" + taskId
		+ "&u10=" + CommonUtils.getNetworkType(context)
		+ "&u11=" + deviceModel
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportDownload(int autoRetry, int execStop, int fail, long filesize, long downsize) {
		// Slot positions are per event: here the userid is u4 and the partner id u6, while
		// reportShareAz puts them in u5 and u4.
		String url = pgvBaseUrl
		+ "?u=xl_share_dl"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + filesize
		+ "&u6=" + CommonUtils.getPartnerId(context)
		+ "&u7=" + autoRetry
		+ "&u8=" + execStop
		+ "&u9=" + fail
		+ "&u10=" + CommonUtils.getNetworkType(context)
		+ "&u11=" + deviceModel
		+ "&u12=" + downsize
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportLxydb(long fid, long taskId, String hash, String name, int stype, int from_view, int isattempt, int failcode, 
			long filesize, int addnum, long enddowntime, long downbytes, int defn, int downtype, int islr, int id) {
		
		// A null hash is sent as "0" instead of the text "null" that string concatenation would
		// produce.
		if (hash == null) {
			hash = "0";
		}
		
		// A null name becomes "", then it is trimmed and its spaces become '-', e.g. " my clip "
		// is sent as "my-clip"; other characters are appended unencoded.
		name = (name != null ? name.toString().trim() : "");
		name = name.replace(" ", "-");
		
		// u23 is 0 while AppConfig.isUploading is true and 1 otherwise.
		String url = pgvBaseUrl
		+ "?u=xl_share_lxydb"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + fid
		+ "&u6=" + taskId
		+ "&u7=" + hash
		+ "&u8=" + CommonUtils.getPartnerId(context)
		+ "&u9=" + name
		+ "&u10=" + stype
		+ "&u11=" + CommonUtils.getNetworkType(context)
		+ "&u12=" + deviceModel
		+ "&u13=" + from_view
		+ "&u14=" + isattempt
		+ "&u15=" + failcode
		+ "&u16=" + filesize
		+ "&u17=" + addnum
		+ "&u18=" + enddowntime
		+ "&u19=" + downbytes
		+ "&u20=" + defn
		+ "&u21=" + downtype
		+ "&u22=" + islr
		+ "&u23=" + (AppConfig.isUploading ? 0 : 1)
		+ "&u24=" + id
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportRegister(long id, String name, int failcode) {
		// u4 here is the id argument, not the cached userid, and name is appended exactly as
		// given, unlike in reportLxydb.
		String url = pgvBaseUrl
		+ "?u=xl_share_zc"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + id
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + CommonUtils.getPartnerId(context)
		+ "&u7=" + name
		+ "&u8=" + osVersion
		+ "&u9=" + CommonUtils.getNetworkType(context)
		+ "&u10=" + deviceModel
		+ "&u11=" + failcode
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportForward() {
		// u7 is always the constant 0 for this event.
		String url = pgvBaseUrl
		+ "?u=xl_share_forward"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + 0
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportBdbf(long taskid, long fid, String name, String hash, long filesize, int stype) {
		// name is appended raw, while hash is trimmed with its spaces swapped for '-', and a null
		// hash is sent as an empty value.
		String url = pgvBaseUrl
		+ "?u=xl_share_bdbf"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + taskid
		+ "&u6=" + fid
		+ "&u7=" + name
		+ "&u8=" + CommonUtils.getPartnerId(context)
		+ "&u9=" + stype
		+ "&u10=" + filesize
		+ "&u11=" + (hash != null ? hash.toString().trim() : "").replace(" ", "-")
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportBuffer(String gcid, int islocal, String vod, int bufferfirst, int bufferout) {
		// u11 uses the same inverted flag as reportLxydb: 0 while uploading, 1 otherwise.
		String url = pgvBaseUrl
		+ "?u=xl_share_huanchong"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" + deviceModel
		+ "&u9=" + gcid
		+ "&u10=" + islocal
		+ "&u11=" + (AppConfig.isUploading ? 0 : 1)
		+ "&u12=" + vod
		+ "&u13=" + bufferfirst
		+ "&u14=" + bufferout
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}

	public boolean reportBufferRecv(String gcid, int islocal, String vod, long buffersus) {
		// Same fields as reportBuffer up to u12; u13 carries buffersus in place of the two buffer
		// counts.
		String url = pgvBaseUrl
		+ "?u=xl_share_shouhuanchong"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" + deviceModel
		+ "&u9=" + gcid
		+ "&u10=" + islocal
		+ "&u11=" + (AppConfig.isUploading ? 0 : 1)
		+ "&u12=" + vod
		+ "&u13=" + buffersus
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportPlaySpeed(String gcid, float playspeed) {
		// The float is appended through Java's float-to-string conversion, e.g. 1.5f is sent as
		// "1.5".
		String url = pgvBaseUrl
		+ "?u=xl_share_playspeed"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" + deviceModel
		+ "&u9=" + gcid
		+ "&u10=" + playspeed
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}

	
	public boolean reportTranscode(int defn, int code, String os) {
		// os is a caller-supplied string in u11, separate from the device's osVersion in u6.
		String url = pgvBaseUrl
		+ "?u=xl_share_hqzhuanma"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" + deviceModel
		+ "&u9=" + defn
		+ "&u10=" + code
		+ "&u11=" + os
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportPartnerEvent(String eventName, int eventValue, String eventLabel, int extraValue) {
		// eventName becomes the u key itself, and eventLabel is appended unencoded.
		String url = pgvBaseUrl
		+ "?u=" + eventName
		+ "&u1=" + AppVersion.getVersionName(context)
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + CommonUtils.getPartnerId(context)
		+ "&u6=" + osVersion
		+ "&u7=" + eventValue
		+ "&u8=" + eventLabel
		+ "&u9=" + System.currentTimeMillis()
		+ "&u10=" + CommonUtils.getNetworkType(context)
		+ "&u11=" + deviceModel
		+ "&u12=" + extraValue
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportFileEvent(String eventName, String u5, String u6, String u7, int u8, int u10, String name,
			long u15, String u13, String u11, int u12) {
		// Parameters are named after the slot they fill, not their position: the argument u13 is
		// passed after u15 yet lands in &u13=. Only name is cleaned.
		name = (name != null ? name.toString().trim() : "");
		name = name.replace(" ", "-");
		
		String url = pgvBaseUrl
		+ "?u=" + eventName
		+ "&u1=" + AppVersion.getVersionName(context)
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + u5
		+ "&u6=" + u6
		+ "&u7=" + u7
		+ "&u8=" + u8
		+ "&u9=" + CommonUtils.getPartnerId(context)
		+ "&u10=" + u10
		+ "&u11=" + u11
		+ "&u12=" + u12
		+ "&u13=" + u13
		+ "&u14=" + CommonUtils.getNetworkType(context)
		+ "&u15=" + u15
		+ "&u16=" + name
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportMemberFileEvent(String eventName, String u5, String u6, String u7, int u8, int u10,
			String name, long u13, int u14, String u15, int u16, String u17, int u18) {
		// u11 is 0 for a VIP member and 1 otherwise, read from the cached member info; name in u12
		// is cleaned inline the same way as in reportFileEvent.
		String url = pgvBaseUrl
		+ "?u=" + eventName
		+ "&u1=" + AppVersion.getVersionName(context)
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + u5
		+ "&u6=" + u6
		+ "&u7=" + u7
		+ "&u8=" + u8
		+ "&u9=" + CommonUtils.getPartnerId(context)
		+ "&u10=" + u10
		+ "&u11=" + (DownloadEngine.getInstance(context).getMemberInfoCache().isVip ? 0 : 1)
		+ "&u12=" + (name != null ? name.toString().trim() : "").replace(" ", "-")
		+ "&u13=" + u13
		+ "&u14=" + u14
		+ "&u15=" + u15
		+ "&u16=" + u16
		+ "&u17=" + u17
		+ "&u18=" + u18
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportPlaySpeedStat(String gcid, float playspeed, String vodPlay, String finalServerHost) {
		// Named-field stat query: p and d are the literal "null", from is clientName and f selects
		// the event type.
		StringBuilder statParams = new StringBuilder(
				statUrl);
		statParams.append("p=").append(nullValue);
		// uid comes from getMemberInfoCache(), but the VIP flag below reads the memberInfo field
		// of the engine held since construction.
		long uid = DownloadEngine.getInstance(context).getMemberInfoCache().userid;
		statParams.append("&u=").append(uid);
		// 1 when the member is VIP or isExp is set, else 0; the same value fills both v and
		// usertype.
		int isvip = (downloadEngine.memberInfo.isVip || downloadEngine.memberInfo.isExp) ? 1 : 0;
		statParams.append("&v=").append(isvip);
		statParams.append("&usertype=").append(isvip);
		statParams.append("&from=").append(clientName);
		statParams.append("&d=").append(nullValue);
		statParams.append("&f=playspeed&gcid=").append(gcid);
		statParams.append("&s=").append(playspeed);
		// Only vodPlay goes through Uri.encode; gcid and finalServerHost are appended raw.
		statParams.append("&vod=").append(Uri.encode(vodPlay));
		statParams.append("&playnet=").append(CommonUtils.getNetworkType(context));
		statParams.append("&phonemode=" + deviceModel);
		statParams.append("&final_server_host=" + finalServerHost);
		
		return sendReport(statParams.toString());
	}
	
	public boolean reportFirstBufferStat(String ygcid, long time, String finalServerHost) {
		// This overload sends f=firstbuffer with gcid as "null", carries the real id in ygcid and
		// fixes playtype at 0.
		StringBuilder statParams = new StringBuilder(
				statUrl);
		statParams.append("p=").append(nullValue);
		long uid = DownloadEngine.getInstance(context).getMemberInfoCache().userid;
		statParams.append("&u=").append(uid);
		int isvip = (downloadEngine.memberInfo.isVip || downloadEngine.memberInfo.isExp) ? 1 : 0;
		statParams.append("&v=").append(isvip);
		statParams.append("&usertype=").append(isvip);
		statParams.append("&from=").append(clientName);
		statParams.append("&d=").append(nullValue);
		statParams.append("&f=firstbuffer");
		statParams.append("&gcid=").append(nullValue);
		statParams.append("&ygcid=").append(ygcid);
		statParams.append("&time=").append(time);
		statParams.append("&playtype=0");
		statParams.append("&flashversion=").append(nullValue);
		statParams.append("&playnet=").append(CommonUtils.getNetworkType(context));
		statParams.append("&phonemode=" + deviceModel);
		statParams.append("&final_server_host=" + finalServerHost);
		
		return sendReport(statParams.toString());
	}
	
	public boolean reportBufferStat(String gcid, int statType, int netState, String vodPlay, String phoneMode) {
		// statType is sent as t and netState as e, while gdl, link and linknum are always "null".
		StringBuilder statParams = new StringBuilder(
				statUrl);
		statParams.append("p=").append(nullValue);
		long uid = DownloadEngine.getInstance(context).getMemberInfoCache().userid;
		statParams.append("&u=").append(uid);
		int isvip = (downloadEngine.memberInfo.isVip || downloadEngine.memberInfo.isExp) ? 1 : 0;
		statParams.append("&v=").append(isvip);
		statParams.append("&usertype=").append(isvip);
		statParams.append("&from=").append(clientName);
		statParams.append("&d=").append(nullValue);
		statParams.append("&f=").append("buffer");
		statParams.append("&gcid=").append(gcid);
		statParams.append("&gdl=").append(nullValue);
		statParams.append("&vod=").append(Uri.encode(vodPlay));
		statParams.append("&t=").append(statType);
		statParams.append("&e=").append(netState);
		statParams.append("&link=").append(nullValue);
		statParams.append("&linknum=").append(nullValue);
		statParams.append("&playnet=").append(CommonUtils.getNetworkType(context));
		statParams.append("&phonemode=" + deviceModel);
		statParams.append("&final_server_host=" + phoneMode);
		
		return sendReport(statParams.toString());
	}
	
	/**
	 * Buffering event of one file at one quality: type -2 rebuffering, -3 first open, -4 after a
	 * quality switch, -5 after a drag, at playTime seconds.
	 */
	public boolean reportPlayStat(String fileName, int quality, String gcid, int playTime, int type) {
		// Shorter stat form with no v, usertype or d. The file name is Uri.encode'd so any
		// characters survive, and a first-open event sends "&t=-3".
		StringBuilder statParams = new StringBuilder(statUrl);
		statParams.append("p=").append(nullValue);
		statParams.append("&u=").append(DownloadEngine.getInstance(context).getMemberInfoCache().userid);
		statParams.append("&from=").append(clientName);
		statParams.append("&f=filebuffer&gcid=").append(gcid);
		statParams.append("&name=").append(Uri.encode(fileName));
		statParams.append("&quality=").append(quality);
		statParams.append("&playtime=").append(playTime);
		statParams.append("&t=").append(type);
		statParams.append("&playnet=").append(CommonUtils.getNetworkType(context));
		return sendReport(statParams.toString());
	}

	/**
	 * Milliseconds one file at one quality took to show its first picture.
	 */
	public boolean reportFirstBufferStat(String fileName, int quality, String gcid, long time) {
		// Sends f=filefirstbuffer, with time appended as the raw long value of the argument.
		StringBuilder statParams = new StringBuilder(statUrl);
		statParams.append("p=").append(nullValue);
		statParams.append("&u=").append(DownloadEngine.getInstance(context).getMemberInfoCache().userid);
		statParams.append("&from=").append(clientName);
		statParams.append("&f=filefirstbuffer&gcid=").append(gcid);
		statParams.append("&name=").append(Uri.encode(fileName));
		statParams.append("&quality=").append(quality);
		statParams.append("&time=").append(time);
		statParams.append("&playnet=").append(CommonUtils.getNetworkType(context));
		return sendReport(statParams.toString());
	}

	/**
	 * 启动或延迟保活
	 */
	public void scheduleKeepAlive() {
		// Removing first leaves at most one delayed ping pending, so calls made less than 10000 ms
		// apart collapse into one ping 10 s after the last of them.
		reportHandler.removeMessages(delayedKeepAliveWhat);
		reportHandler.sendEmptyMessageDelayed(delayedKeepAliveWhat, 10000);
	}

	/**
	 * 立即保活
	 */
	public void sendKeepAlive() {
		// Removing any queued repeat before sending keeps a single self-rescheduling chain;
		// otherwise each call would start another loop pinging every interval.
		reportHandler.removeMessages(keepAliveWhat);
		reportHandler.sendEmptyMessage(keepAliveWhat);
	}

	/**
	 * 取消保活
	 */
	public void cancelKeepAlive() {
		// Only the next queued repeating ping is removed; a delayed ping pending from
		// scheduleKeepAlive stays in place.
		reportHandler.removeMessages(keepAliveWhat);
	}
	
	
	
	/**
	 * 发送数据
	 */
	private boolean sendReport(String url) {
		// There are two paths: queue on the worker while reportHandler is set, or call the engine
		// directly after release.
		boolean sentSuccess = false;
		if (reportHandler != null) {
			// The trimmed URL is attached as obj, and the message reaches
			// ReportThread.handleMessage under statWhat.
			Message msg = reportHandler.obtainMessage(statWhat, url.trim());

			// Steps the delay: 200 becomes 400, 400 becomes 600, and 600 wraps to 200 because 800
			// > 600.
			retryDelay = (retryDelay + 200) > 600 ? 200 : retryDelay + 200;
			logger.debug("duration = " + retryDelay);
			// true only means the message was placed on the looper's queue, not that it was
			// delivered.
			sentSuccess = reportHandler.sendMessageDelayed(msg,retryDelay);
		}else{
			// Runs on the caller's thread with the untrimmed URL and counts as a success only when
			// statisticsReport returns 0.
			int result = downloadEngine.statisticsReport(url);
			if (result == 0) {
				sentSuccess = true;
			}
		}
		return sentSuccess;
	}

	private boolean requestUrl(String url) {
		boolean ok = false;
		// A new client per call, shut down in finally so its connections are released whether the
		// request succeeds or throws.
		HttpClient mHttpClient = new DefaultHttpClient();
		try {

			HttpGet mHttpGet = new HttpGet(url);
			logger.debug("connection url=" + url);
			HttpResponse response = mHttpClient.execute(mHttpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// 200, 204 and 304 count as delivered. Any other status, or any exception caught
			// below, leaves ok false, so uploadPendingStats keeps the entry.
			if (statusCode == HttpStatus.SC_NOT_MODIFIED // 304
					|| statusCode == HttpStatus.SC_OK // 200
					|| statusCode == HttpStatus.SC_NO_CONTENT) { // 204
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}

		return ok;
	}
	
	///////////////////////////////////////////////////////
	/////////                                    ///////// 
	/////////       Specific Report              ///////// 
	/////////                                    ///////// 
	///////////////////////////////////////////////////////
	
	public boolean reportCustomEvent(String eventName, int eventValue, String eventLabel) {
		// eventLabel goes in u7 before eventValue in u8, the reverse of reportPartnerEvent, where
		// the value is u7 and the label u8.
		String url = pgvBaseUrl
		+ "?u=" + eventName
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + eventLabel
		+ "&u8=" + eventValue
		+ "&u9=" + CommonUtils.getNetworkType(context)
		+ "&u10=" +  deviceModel
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportRemoteUse(int count) {
		// count is the last field, u9, after the usual version, peer, device and network fields.
		String url = pgvBaseUrl
		+ "?u=xl_share_shiyongyuancheng"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" +  deviceModel
		+ "&u9=" + count
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportFriendTask(String task, String resname, int code, int failcode) {
		// task and resname pass through Uri.encode, unlike the name fields elsewhere, which only
		// swap spaces for '-'.
		String url = pgvBaseUrl
		+ "?u=xl_share_tianjia_yuancheng_renwu"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" +  deviceModel
		+ "&u9=" + Uri.encode(task)
		+ "&u10=" + Uri.encode(resname)
		+ "&u11=" + code
		+ "&u12=" + failcode
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportRemoteBind(int type, int failcode, int count) {
		
		
		// type, failcode and count fill u9 to u11 in that order.
		String url = pgvBaseUrl
		+ "?u=xl_share_yuancheng_bangding"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + CommonUtils.getNetworkType(context)
		+ "&u8=" + deviceModel
		+ "&u9=" + type
		+ "&u10=" + failcode
		+ "&u11=" + count
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}

	
	public boolean reportShare(String eventName, String resname) {
		// resname is cleaned the same way as name in reportLxydb: null becomes "", then it is
		// trimmed and its spaces become '-'.
		resname = (resname != null ? resname.toString().trim() : "");
		resname = resname.replace(" ", "-");
		
		String url = pgvBaseUrl
		+ "?u=" + eventName
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + resname
		+ "&u8=" + CommonUtils.getNetworkType(context)
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportSharing(int count, int type, String sid) {
		// sid is appended exactly as given, with no trimming or encoding.
		String url = pgvBaseUrl
		+ "?u=xl_share_fenxiang"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + count
		+ "&u8=" + type
		+ "&u9=" + sid
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportAccept(int stat, int type, int failcode, int ecode, int count) {
		// This event has no network type or device model fields; stat, type, failcode, ecode and
		// count fill u7 to u11.
		String url = pgvBaseUrl
		+ "?u=xl_share_jieshou"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + stat
		+ "&u8=" + type
		+ "&u9=" + failcode
		+ "&u10=" + ecode
		+ "&u11=" + count
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportLxOpen(long fid, long taskId, int stype, String hash, String name, long filesize, String sid, int result) {
		// sid is cleaned, but hash and name are appended raw.
		sid = (sid != null ? sid.toString().trim() : "");
		sid = sid.replace(" ", "-");
		
		String url = pgvBaseUrl
		+ "?u=xl_share_lx_open"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + fid
		+ "&u6=" + taskId
		+ "&u7=" + osVersion
		+ "&u8=" + stype
		+ "&u9=" + hash
		+ "&u10=" + name
		+ "&u11=" + filesize
		+ "&u12=" + sid
		+ "&u13=" + result
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	public boolean reportGetLx(long fid, int stype, int defn, int failcode, int error, String hash, String name, String lx, long filesize, int console) {
		
		// console goes in u14 ahead of filesize in u15, although the parameters list them the
		// other way round.
		String url = pgvBaseUrl
		+ "?u=xl_share_hqlx"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + fid
		+ "&u6=" + osVersion
		+ "&u7=" + stype    
		+ "&u8=" + defn   
		+ "&u9=" + failcode
		+ "&u10=" + error
		+ "&u11=" + hash
		+ "&u12=" + name
		+ "&u13=" + lx
		+ "&u14=" + console
		+ "&u15=" + filesize
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportLxOperation(int source, int stype, int operate) {
		
		String net = CommonUtils.getNetworkType(context);
		
		// u10 keeps operate only when it is 0, 3 or 4; any other value, e.g. 2 or -1, is sent as
		// 0. net is read once, before the URL is built.
		String url = pgvBaseUrl
		+ "?u=xl_share_lx_caozuo"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + DownloadEngine.getInstance(context).getMemberInfoCache().userid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + osVersion
		+ "&u7=" + source
		+ "&u8=" + stype
		+ "&u9=" + net
		+ "&u10=" + (operate == 0 || operate == 3 || operate == 4 ? operate : 0)
		
		+ "&rd=" + new Random().nextInt();
		
		return sendReport(url);
	}
	
	
	public boolean reportLqhy(long taskid, int source) {
		
		String net = CommonUtils.getNetworkType(context);
		
		// u4 carries taskid rather than a userid, and no osVersion field is sent.
		String url = pgvBaseUrl
		+ "?u=xl_share_lqhy"
		+ "&u1=" + AppVersion.getVersionName(context)		
		+ "&u2=" + DownloadEngine.getInstance(context).getPeerId()
		+ "&u3=" + imei
		+ "&u4=" + taskid
		+ "&u5=" + System.currentTimeMillis()
		+ "&u6=" + net
		+ "&u7=" + deviceModel
		+ "&u8=" + source
		
		+ "&rd=" + new Random().nextInt();
		
		// The result is dropped, so this method returns true even when nothing was queued.
		sendReport(url);
		
		return true;
	}
}
