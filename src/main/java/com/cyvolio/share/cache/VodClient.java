/*
 * Wraps a cloud-play HTTP API as a lazily created singleton. It lists play history, fetches
 * screenshots and BT sub-file lists, resolves play addresses, adds and deletes history records,
 * and reports or queries playback position. The constructor reads member identity once from
 * DownloadEngine and turns it into userid/session query parameters and a Cookie header that every
 * request reuses. Async methods run the private request methods on a cached thread pool and post
 * results to Handlers with what codes 100 to 104, while screenshot results go to ThumbnailCache.
 * Add, delete and address requests retry once when the server answers ret 1, guarded by static
 * flags.
 */
package com.cyvolio.share.cache;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.ThumbnailCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodClient {
	private static VodClient instance;
	/**
	 * Member info is read only here, so the identity baked into these parameters stays fixed for
	 * this instance's life and changes only when reset() or clear() leads to a new instance.
	 */
	private VodClient() {
		MemberInfo info = DownloadEngine
				.getInstance(XlShareApplication.appContext).memberInfo;
		userIdParam = "userid=" + Long.toString(info.userid);
		sessionParam = "sessionid=" + info.session_id;
		// With userid 42 and session "abc" the cookie becomes "userid=42;sessionid=abc", the same
		// pair that is also appended to several query strings.
		cookie = userIdParam + ";" + sessionParam;
		vipParam = "vip=" + info.level;
		appState = ThumbnailCache.getInstance();
	}

	/**
	 * 返回单例
	 */
	public static VodClient getInstance() {
		// The first call builds the instance and so captures whatever member info DownloadEngine
		// holds at that moment.
		if (instance == null) {
			instance = new VodClient();
		}
		return instance;
	}

	/**
	 * Message 103 goes to the old list handler before the swap. The new instance starts with an
	 * empty position map, an empty vodList, a new executor and no handlers, so callers must
	 * register their handlers again.
	 */
	public void reset() {
		if (listHandler != null)
			listHandler.obtainMessage(103).sendToTarget();
		instance = null;
		instance = new VodClient();
	}

	/**
	 * Only drops the reference; the next getInstance() call builds a fresh instance with current
	 * member info.
	 */
	public void clear() {
		instance = null;
	}

	private Logger logger = new Logger(VodClient.class);
	/**
	 * Each async call runs on a pooled thread, so several requests can be in flight at once.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private Handler listHandler, screenshotHandler;
	private List<ShareFile> vodList = new ArrayList<ShareFile>();
	/**
	 * Positions are keyed by the exact url string and live only in memory, so they are lost when
	 * the instance is replaced.
	 */
	private HashMap<String, Integer> positions = new HashMap<String, Integer>();
	private String slashEscape = "%2F";
	private String host = "media.example", zeroPath = "/0/", separator = "/";
	private String baseUrl = "http://" + host + ":8080" + separator;
	private String vipParam;
	private String userIdParam;
	private String cookie;
	private String sessionParam;
	private final int version = 1;
	/**
	 * These flags are static, so they are shared across instances. Each one allows a single retry
	 * per request type and is cleared when the retry, or a call that needs none, finishes.
	 */
	private static boolean deleteRetrying = false, addRetrying = false,urlRetrying = false;
	ThumbnailCache appState;

	public void setListHandler(Handler listHandler) {
		this.listHandler = listHandler;
	}

	public void setScreenshotHandler(Handler screenshotHandler) {
		this.screenshotHandler = screenshotHandler;
	}

	/**
	 * 记录播放进度
	 */
	public void recordPosition(String url, int pos) {
		positions.put(url, pos);
	}

	/**
	 * 解析存储播放进度所需的url
	 */
	public String[] parseVodUrl(String url) {
		// Returns null unless the url mentions the media host and its decoded form contains
		// baseUrl; a path that is too short throws inside the try and also yields null.
		String[] result = null;
		if (url.contains(host)) {
			try {
				String decoded = Uri.decode(url);
				if (decoded.contains(baseUrl)) {
					String[] hashAndSize = decoded.substring(baseUrl.length())
							.split(separator);
					result = new String[] { hashAndSize[1].toUpperCase(),
							hashAndSize[2].toUpperCase(), hashAndSize[3] };
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public int getPosition(String url) {
		// Unknown urls give 0, the same as a recorded position of 0.
		Integer pos = positions.get(url);
		if (pos != null)
			return pos;
		else
			return 0;
	}

	/**
	 * 获取播放记录列表
	 *
	 * @param num
	 *            记录条数
	 * @param offset
	 *            偏移
	 * @param refresh
	 *            是否刷新(通知界面)
	 */
	public void loadHistoryAsync(final int num, final int offset,
			final boolean refresh) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// getAll is always false here, so the page is posted to listHandler as message 100
				// and vodList is left untouched.
				fetchHistoryList(num, offset, false, refresh);
			}
		});
	}

	/**
	 * 获取真实播放地址（或者hash与size）
	 *
	 * @param url
	 *            云播播放地址
	 * @param name
	 *            文件名
	 * @param file
	 *            传出参数
	 * @param handler
	 *            回调
	 */
	public void fetchVodUrlsAsync(final String url, final String name,
			final ShareFile file, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Refreshes the member session through the download engine, then waits 200 ms
				// before the request; an interrupted sleep is only logged, and the request still
				// runs.
				DownloadEngine.getInstance(
						XlShareApplication.appContext).keepMemberAlive();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				requestVodUrls(url, name, file, handler);
			}
		});
	}

	/**
	 * 获取缩略图
	 */
	public void loadScreenshotsAsync(final boolean getRemote,
			final String url, final String[] list, final ImageView target) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// getRemote is passed on as the local flag of requestScreenshots, which adds
				// info_hash to the query and copies the hash into each record when it is true.
				requestScreenshots(getRemote, url, list, target);
			}
		});
	}

	public void loadSubFilesAsync(final String infoHash) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				requestSubFiles(infoHash);
			}
		});
	}

	/**
	 * 删除播放记录
	 */
	public void deleteHistoryAsync(final List<ShareFile> list) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Same keep-alive then pause as the address lookup, but with 300 ms before the
				// delete request.
				DownloadEngine.getInstance(
						XlShareApplication.appContext).keepMemberAlive();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				requestDeleteHistory(list);
			}
		});
	}

	/**
	 * Runs on the caller's thread and blocks it for the 200 ms pause plus the HTTP call, whose
	 * connect and read timeouts are 4 s each.
	 */
	public int addPlayRecord(final ShareFile file) {
		DownloadEngine.getInstance(
				XlShareApplication.appContext).keepMemberAlive();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sendAddRecord(file);
	}

	/**
	 * Result codes: -1 for a null file, -2 on any exception, the HTTP status when it is not 200,
	 * the server ret when it is nonzero, and otherwise the result field of the first entry in res.
	 * Being synchronized, only one add runs at a time on this instance.
	 */
	private synchronized int sendAddRecord(ShareFile file) {
		int addResult = -1;
		if (file != null) {
			List<ShareFile> list = new ArrayList<ShareFile>();
			list.add(file);
			JSONObject reqObject = new JSONObject();
			JSONArray reqArray = new JSONArray();
			try {
				// The list always holds exactly the one file, so the request carries a single item
				// with id 0.
				for (int i = 0; i < list.size(); i++) {
					JSONObject item = new JSONObject();
					ShareFile tmp = list.get(i);
					item.put("id", i);
					// The play url is Uri-encoded before it goes into the JSON body; the name is
					// sent as is.
					item.put("url", Uri.encode(tmp.url));
					item.put("name", tmp.fileName);
					reqArray.put(item);
				}
				reqObject.put("urls", reqArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug(reqObject.toString());
			String addUrl = "http://api.example/req_add_record?from=vlist&platform=0&"
					+ userIdParam + "&" + sessionParam;
			// The session id is masked before the url reaches the log.
			logger.debug("add url = " + addUrl.replace(sessionParam, "sessionid=***"));
			HttpPost request = new HttpPost(addUrl);

			request.addHeader("Cookie", cookie);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 4000);
			HttpConnectionParams.setSoTimeout(httpParams, 4000);
			HttpClient client = new DefaultHttpClient(httpParams);
			try {
				request.setEntity(new StringEntity(reqObject.toString()));
				// Communicating with Server
				HttpResponse response = client
						.execute(request);

				addResult = response.getStatusLine().getStatusCode();
				if (addResult == 200) {
					String addStr = EntityUtils.toString(response.getEntity());
					logger.info("add result = " + addStr);
					JSONObject addObject = new JSONObject(addStr)
							.getJSONObject("resp");
					addResult = addObject.getInt("ret");
					if (addResult == 0) {
						// If res or its first entry is missing, the null dereference is caught
						// below and the result becomes -2.
						addResult = addObject.optJSONArray("res")
								.optJSONObject(0).optInt("result");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				addResult = -2;
			}
			client.getConnectionManager().shutdown();
			// A first answer of 1 sets the flag, waits 200 ms and calls again. Inside the nested
			// call the flag is already set, so it takes the else branch, clears the flag and
			// returns its own result, which limits this to one retry.
			if (addResult == 1 && !addRetrying) {
				addRetrying = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				addResult = this.sendAddRecord(file);
			} else {
				addRetrying = false;
			}
		}
		return addResult;
	}

	/**
	 * 上报服务器播放的进度
	 *
	 * @param url
	 * @param position
	 *            播放的时候
	 * @param neighborhood
	 *            视频类型是否为视频
	 */
	public int reportPlayPosition(String url, int position, boolean neighborhood) {
		// report_data is url_position_flag_status. For url "abc", position 120 and taskStatus 3,
		// neighborhood true gives "abc_120_1_3", while false gives "abc_120_0_0".
		String reportUrl;
		if (neighborhood)
			reportUrl = "http://api.example/req_report_play_pos?"
					+ userIdParam + "&report_data=" + url + "_" + position
					+ "_1_" + PlayManager.taskStatus;
		else
			reportUrl = "http://api.example/req_report_play_pos?"
					+ userIdParam + "&report_data=" + url + "_" + position
					+ "_0_0";
		HttpGet getrequest = new HttpGet(reportUrl);// 请求的url
		// This client uses default parameters and sends no Cookie header. The return value is the
		// HTTP status when it is not 200, the server ret (-1 when absent), or -2 on any exception,
		// a missing resp included.
		HttpClient client = new DefaultHttpClient();
		int res = -1;
		try {
			HttpResponse httpResponse = client.execute(getrequest);
			res = httpResponse.getStatusLine().getStatusCode();
			if (res == 200) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());
				logger.debug("reportPlayPos resstr = " + resStr);
				JSONObject json = new JSONObject(resStr);
				JSONObject resp = json.optJSONObject("resp");
				res = resp.optInt("ret", -1);
			}
		} catch (Exception e) {
			logger.debug("reportPlayPos Exception");
			res = -2;
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		return res;
	}

	/**
	 * 读取服务器中存储的当前播放记录的播放进度
	 */
	public int queryPlayPosition(String url, boolean isTaskVideo) {
		String reportUrl;
		// The suffix _1 or _0 tells the server whether this is a task video, and both requests use
		// 2 s connect and read timeouts.
		if (isTaskVideo)
			reportUrl = "http://api.example/req_last_play_pos?"
					+ userIdParam + "&query_list=" + url + "_1";
		else
			reportUrl = "http://api.example/req_last_play_pos?"
					+ userIdParam + "&query_list=" + url + "_0";
		HttpGet getrequest = new HttpGet(reportUrl);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
		HttpConnectionParams.setSoTimeout(httpParams, 2000);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse httpResponse = client.execute(getrequest);
			int res = httpResponse.getStatusLine().getStatusCode();
			if (res == 200) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());
				logger.debug("queryPlayPos resstr = " + resStr);
				JSONObject resp = new JSONObject(resStr).getJSONObject("resp");
				int ret = resp.getInt("ret");
				// Only the first entry of res_list is read. is_bt_play 0 returns its last_play_pos
				// directly, and 1 searches sub_list for the entry whose idx matches
				// PlayManager.taskStatus.
				if (ret == 0) {
					JSONObject bodyObj = resp.getJSONArray("res_list")
							.optJSONObject(0);
					int isTaskInt = bodyObj.optInt("is_bt_play");
					if (isTaskInt == 0) {
						return bodyObj.getInt("last_play_pos");
					} else if (isTaskInt == 1) {
						JSONArray subArray = bodyObj.optJSONArray("sub_list");
						for (int i = 0; i < subArray.length(); i++) {
							JSONObject subObject = subArray.optJSONObject(i);
							int idx = subObject.optInt("idx");
							if (idx == PlayManager.taskStatus) {
								return subObject.optInt("last_play_pos");
							}
						}
					}
				}
			} else {
				logger.debug("queryPlayPos failed! res = " + res);
			}
		} catch (Exception e) {
			logger.debug("queryPlayPos Exception");
			e.printStackTrace();
		} finally {
			// The finally block shuts the client down even when a position is returned from inside
			// the try.
			client.getConnectionManager().shutdown();
		}
		// Every failure, an unmatched sub-entry or an unknown is_bt_play value falls through to 0,
		// so callers cannot tell an error from "play from the start".
		return 0;
	}

	/**
	 * getAll true clears vodList and replaces it with the fetched list on success. getAll false
	 * posts message 100 with arg1 as the error code, arg2 as the kept-record count, obj as the
	 * list (null on failure) and a re_fresh flag in the bundle.
	 */
	@SuppressLint("NewApi")
	private void fetchHistoryList(final int num, final int offset,
			boolean getAll, boolean refresh) {

		int error_code = 0;
		long startTime = System.currentTimeMillis();
		if (getAll) {
			vodList.clear();
		}

		int record_num = 0;
		List<ShareFile> list = null;
		String url = buildHistoryListUrl(num, offset);

		HttpGet request = new HttpGet(url);
		request.addHeader("Cookie", cookie);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse my_httpResponse = client.execute(request);
			error_code = my_httpResponse.getStatusLine().getStatusCode();

			if (error_code == 200) {
				String resStr = EntityUtils
						.toString(my_httpResponse.getEntity());
				JSONObject resp = new JSONObject(resStr).optJSONObject("resp");
				// A missing ret maps to -100 so it cannot be mistaken for success.
				error_code = resp.optInt("ret", -100);
				if (error_code == 0) {
					logger.debug("getSegmentVodListAsync -> record_num = "
							+ record_num);
					JSONArray vod_list = resp.optJSONArray("history_play_list");
					list = new ArrayList<ShareFile>();
					for (int i = 0; i < vod_list.length(); i++) {
						JSONObject each = vod_list.optJSONObject(i);
						ShareFile item = new ShareFile();
						item.url = each.optString("url");
						item.selected = item.url.startsWith("bt");// 是否为BT类型的URL 区别于URL_ID
						if (item.selected)
							item.hint = item.url.replace("bt://", "");
						// A missing url_hash becomes the literal string "null", so the comparison
						// below never meets a null.
						item.urlHash = each.optString("url_hash", "null");
						item.fileName = each.optString("file_name");

						// Records whose url_hash equals this fixed value, or whose name contains
						// PlayManager.encodedDemoTag, are dropped and not counted in record_num.
						if (!item.urlHash.equals("7305851881455232753l") && !item.fileName.contains(PlayManager.encodedDemoTag)) {
							item.cid = each.optString("cid");
							item.gcid = each.optString("gcid");
							item.fileSize = each.optLong("file_size");
							item.sourceTag = each.optString("playtime");
							item.srcUrl = each.optString("src_url");

							list.add(item);
							record_num++;
						}
					}
				} else {
					logger.debug("getlist failed");
				}
			}
		} catch (JSONException e) {
			error_code = -2;
			logger.debug("getAllPlaylistAsync JSONException");
		} catch (ClientProtocolException e) {
			logger.debug("getAllPlaylistAsync ClientProtocolException");
			error_code = -3;
		} catch (IOException e) {
			logger.debug("getAllPlaylistAsync IOException");
			error_code = -4;
		} catch (ParseException e) {
			logger.debug("getAllPlaylistAsync ParseException");
			error_code = -5;
		} catch (Exception e) {
			logger.debug("getAllPlaylistAsync Exception");
			error_code = -6;
		}
		// Every catch block ends normally, so the client is shut down on all paths.
		client.getConnectionManager().shutdown();

		// 获取了所有播放记录
		if (getAll && list != null) {
			// When getAll is set and the fetch failed, vodList stays the empty list cleared at the
			// start.
			vodList = list;
			logger.debug("all vod_list size = " + vodList.size());
		}
		// 获取指定分段记录
		else if (!getAll && listHandler != null) {
			logger.debug("getSegmentVodListAsync -> result = " + error_code
					+ " record_num = " + record_num);
			// The list handler is read when the message is built, so if reset() or setListHandler
			// has changed it, the result reaches the current handler.
			Message msg = listHandler
					.obtainMessage(100);
			msg.arg1 = error_code;
			msg.arg2 = record_num;
			msg.obj = list;
			Bundle bundle = new Bundle();
			bundle.putBoolean("re_fresh", refresh);
			msg.setData(bundle);
			msg.sendToTarget();
		}

		long endTime = System.currentTimeMillis();
		int listCount = list == null ? 0 : list.size();
		// Reports elapsed time through start and end times, the final error code, the count of
		// kept records and the network type; the remaining arguments are fixed values.
		StatReporter.getInstance(XlShareApplication.appContext).reportGetLx(
				startTime, error_code, listCount, 0, 0, "0", "0",
				CommonUtils.getNetworkType(XlShareApplication.appContext),
				endTime, 4);
	}

	/**
	 * Each screenshot entry goes into a ShareRecord with reused fields: title holds gcid, status
	 * holds idx (-1 if absent), url holds the hash only in local mode, and hash holds bigshot_url.
	 * The error code and data, null on failure, are then passed to ThumbnailCache with the target
	 * view.
	 */
	private void requestScreenshots(final boolean local, final String hash,
			String[] list, ImageView target) {
		int error_code = 0;
		// The url is built before the try, so a problem in buildScreenshotUrl escapes this method
		// rather than becoming error code -2.
		String solid_icon = buildScreenshotUrl(local, hash, list);
		List<ShareRecord> data = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(solid_icon);
			request.addHeader("Cookie", cookie);

			HttpResponse httpResponse = client.execute(request);
			error_code = httpResponse.getStatusLine().getStatusCode();
			if (error_code == 200) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject resp = new JSONObject(resStr).getJSONObject("resp");
				error_code = resp.getInt("ret");
				if (error_code != 0) {
					logger.debug("getlist failed");
				} else {
					JSONArray vod_list = resp.getJSONArray("screenshot_list");
					data = new ArrayList<ShareRecord>();
					for (int i = 0; i < vod_list.length(); i++) {
						JSONObject each = vod_list.optJSONObject(i);
						ShareRecord item = new ShareRecord();
						item.title = each.optString("gcid");
						item.status = each.optInt("idx", -1);
						item.url = local ? hash : "";
						item.hash = each.optString("bigshot_url");
						data.add(item);
					}
				}
			}
		} catch (Exception e) {
			error_code = -2;
		}
		client.getConnectionManager().shutdown();
		appState.loadTaskThumbnail(error_code, data, target);
	}

	/**
	 * Fetches up to 500 sub-files starting at offset 0. Each item carries the main task's url
	 * hash, the info hash in remark and the sub-file index in errorCode (-100 if absent), and
	 * hidden is set to true.
	 */
	private void requestSubFiles(String bt_info_hash) {
		JSONObject resp;
		int error_code = 0, subNum = 0;
		ArrayList<ShareFile> list = null;
		String bt_url_hash = null;
		String solid_icon = buildSubFileUrl(bt_info_hash);

		HttpGet request = new HttpGet(solid_icon);
		request.addHeader("Cookie", cookie);

		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse httpResponse = client.execute(request);
			error_code = httpResponse.getStatusLine().getStatusCode();
			if (error_code == 200) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());
				resp = new JSONObject(resStr).getJSONObject("resp");
				error_code = resp.getInt("ret");
				if (error_code != 0) {
					logger.debug("getlist failed");
				} else {
					bt_url_hash = resp.optString("main_task_url_hash");
					JSONArray vod_list = resp.getJSONArray("subfile_list");
					list = new ArrayList<ShareFile>();
					for (int i = 0; i < vod_list.length(); i++) {
						JSONObject each = vod_list.optJSONObject(i);
						ShareFile item = new ShareFile();
						item.urlHash = bt_url_hash;
						item.hidden = true;
						item.remark = bt_info_hash;
						item.fileName = each.optString("name");
						item.errorCode = each.optInt("index", -100);
						item.gcid = each.optString("gcid");
						item.cid = each.optString("cid");
						item.fileSize = each.optLong("file_size", 0);
						list.add(item);
						subNum++;
					}
				}
			}
		} catch (Exception e) {
			logger.debug("getScreenShortAsync Exception");
			error_code = -2;
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		// The field is read once into a local so the null check and the send use the same handler;
		// with no handler the result is dropped.
		Handler h = screenshotHandler;
		if (h == null)
			return;
		Message msg = h
				.obtainMessage(101);
		msg.arg1 = error_code;
		msg.arg2 = subNum;
		msg.obj = list;
		Bundle bundle = new Bundle();
		// Both hashes travel in the bundle so the receiver can match the sub-file list to its
		// parent BT task, and bt_url_hash is null when the request failed.
		bundle.putString("fun_bt_orin_info_hash", bt_info_hash);
		bundle.putString("fun_bt_url_hash", bt_url_hash);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * On ret 0 the lookup writes gcid, cid and fileSize from src_info into the caller's ShareFile
	 * before message 104 is sent. arg1 then carries the HTTP status, the server ret or -2, and the
	 * handler must not be null.
	 */
	private void requestVodUrls(final String url, final String name,
			final ShareFile transmit, final Handler handler) {
		String getMethodUrl = buildVodUrl(url, name);

		HttpClient client = new DefaultHttpClient();// 客户端对象

		HttpResponse httpResponse;
		int res = 0;

		try {
			HttpGet request = new HttpGet(getMethodUrl);// 请求的url
			request.addHeader("Cookie", cookie);
			request.addHeader("Referer", "http://web.example");
			httpResponse = client.execute(request);

			res = httpResponse.getStatusLine().getStatusCode();

			if (res == 200) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonObject = new JSONObject(resStr);
				JSONObject resp = jsonObject.getJSONObject("resp");
				res = resp.getInt("ret");
				if (res == 0) {
					JSONObject srcInfo = resp.optJSONObject("src_info");
					transmit.gcid = srcInfo.optString("gcid");
					transmit.cid = srcInfo.optString("cid");
					transmit.fileSize = srcInfo.optLong("file_size");
				}
			}
		}catch (Exception e) {
			logger.debug("getVodUrlsAsync caught a Exception");
			e.printStackTrace();
			res = -2;
		}
		client.getConnectionManager().shutdown();
		// One retry on ret 1 after 300 ms, limited by the static urlRetrying flag in the same way
		// as the add request; only the final attempt posts a message.
		if (res == 1 && !urlRetrying) {
			urlRetrying = true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			requestVodUrls(url, name, transmit, handler);
		} else {
			urlRetrying = false;
			Message msg = handler
					.obtainMessage(104);
			msg.arg1 = res;
			msg.sendToTarget();
		}
	}

	/**
	 * A null or empty list sets result to -1 with no network call, and the else branch still posts
	 * message 102 so the caller hears back. A server ret of 1 is retried once after 300 ms.
	 */
	private synchronized void requestDeleteHistory(List<ShareFile> list) {
		int result = 0;

		String deleteUrl = buildDeleteUrl(list);
		logger.debug("delete url = " + (deleteUrl == null ? null
				: deleteUrl.replace(sessionParam, "sessionid=***")));

		if (deleteUrl == null)
			result = -1;
		if (result == 0) {
			HttpGet request = new HttpGet(deleteUrl);
			request.addHeader("Cookie", cookie);

			HttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse;

			try {
				httpResponse = client.execute(request);
				result = httpResponse.getStatusLine().getStatusCode();

				if (result == 200) {
					String resStr = EntityUtils.toString(httpResponse
							.getEntity());
					logger.info("deletePlayHistory res = " + resStr);
					JSONObject jsonObject = new JSONObject(resStr);
					JSONObject resp = jsonObject.getJSONObject("resp");
					result = resp.getInt("ret");
				}
			} catch (Exception e) {
				logger.debug("deletePlayRecordAsync caught a Exception");
				e.printStackTrace();
				result = -2;
			}
			client.getConnectionManager().shutdown();
		}
		if (result == 1 && !deleteRetrying) {
			deleteRetrying = true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestDeleteHistory(list);
		} else {
			deleteRetrying = false;
			// The list goes back as obj, so the receiver can tell which records the result refers
			// to.
			Handler h = listHandler;
			if (h == null)
				return;
			Message msg = h
					.obtainMessage(102);
			msg.arg1 = result;
			msg.obj = list;
			msg.sendToTarget();
		}
	}

	private String buildHistoryListUrl(int num, int offset) {
		StringBuilder url = new StringBuilder();
		url.append("http://api.example/req_history_play_list").append("/")
				.append("req_num").append("/").append(num).append("/")
				.append("req_offset").append("/").append(offset)
				.append("?type=all&order=commit");
		return url.toString();
	}

	/**
	 * Hash "H" gives ".../req_subBT/info_hash/H/req_num/500/req_offset/0", so at most 500
	 * sub-files come back in one page.
	 */
	private String buildSubFileUrl(String bt_url_hash) {
		StringBuffer url = new StringBuffer();
		url.append("http://api.example/req_subBT").append("/")
				.append("info_hash").append("/").append(bt_url_hash).append("/");
		url.append("req_num").append("/").append(500).append("/")
				.append("req_offset").append("/").append(0);
		return url.toString();
	}

	private String buildScreenshotUrl(boolean local, String url, String[] list) {
		StringBuffer solid_icon = new StringBuffer();
		solid_icon.append("http://api.example/req_screenshot?");
		if (local) {
			solid_icon.append("&info_hash=").append(url).append("&req_list=");
		} else {
			solid_icon.append("&req_list=");
		}
		if (list.length == 1) {
			solid_icon.append(list[0]);
		} else {
			for (int i = 0; i < list.length - 1; i++) {
				solid_icon.append(list[i]);
				solid_icon.append("/");
			}
			solid_icon.append(list[list.length - 1]);
		}

		return solid_icon.toString();
	}

	/**
	 * Returns null for a null or empty list. A single item is sent by its own hash; otherwise BT
	 * items (selected) go under info_hash by hint and the rest under url_hash, each group joined
	 * with "/" in list order.
	 */
	private String buildDeleteUrl(List<ShareFile> list) {
		if (list == null || list.size() == 0)
			return null;
		int i = 0;
		int size = list.size();
		StringBuffer url = new StringBuffer();
		url.append("http://api.example/req_del_list?flag=0&").append(
				sessionParam);

		// 一项时直接取hash
		if (size == 1) {
			if (list.get(0).selected) {
				url.append("&info_hash=").append(list.get(0).hint);
			} else {
				url.append("&url_hash=").append(list.get(0).urlHash);
			}
		}
		// 多项时要将bt项和非bt项分离
		else {
			List<ShareFile> bt_list = new ArrayList<ShareFile>();
			List<ShareFile> common_list = new ArrayList<ShareFile>();
			for (int k = 0; k < size; k++) {
				ShareFile item = list.get(k);
				if (item.selected) {
					bt_list.add(item);
				} else {
					common_list.add(item);
				}
			}

			// With items u1, u2 and BT item h1 the tail becomes "&url_hash=u1/u2&info_hash=h1",
			// and an empty group adds no parameter.
			if (common_list.size() == 1) {
				url.append("&url_hash=").append(common_list.get(0).urlHash);
			} else if (common_list.size() > 1) {
				url.append("&url_hash=");
				for (i = 0; i < common_list.size() - 1; i++) {
					url.append(common_list.get(i).urlHash).append("/");
				}
				url.append(common_list.get(common_list.size() - 1).urlHash);
			}

			if (bt_list.size() == 1) {
				url.append("&info_hash=").append(bt_list.get(0).hint);
			} else if (bt_list.size() > 1) {
				url.append("&info_hash=");
				for (i = 0; i < bt_list.size() - 1; i++) {
					url.append(bt_list.get(i).hint).append("/");
				}

				url.append(bt_list.get(bt_list.size() - 1).hint);
			}
		}
		logger.debug(url.toString().replace(sessionParam, "sessionid=***"));
		return url.toString();
	}

	private String buildVodUrl(String url, String name) {
		StringBuffer getMethodUrl = new StringBuffer();
		getMethodUrl.append("http://api.example/req_get_method_vod?");
		// Every "/" in the play url becomes %2F, so the whole url travels as a single query value.
		getMethodUrl.append("url=").append(url.replaceAll("/", slashEscape));
		getMethodUrl.append("&video_name=").append(name);
		getMethodUrl.append("&platform=0");
		getMethodUrl.append("&").append(userIdParam);

		// For a media-host url, gcid, cid and a file size parsed as hexadecimal are added, so
		// segment "1f00" becomes filesize 7936. The size is parsed before any append, so a bad
		// path adds none of the three.
		if (url.contains(host)) {
			try {
				String decoded = Uri.decode(url);
				if (decoded.contains(baseUrl)) {
					String tmpUrl = decoded.substring(baseUrl.length());
					String[] hashAndSize = tmpUrl.split(separator);

					String gcid = hashAndSize[1].toUpperCase(), cid = hashAndSize[2].toUpperCase();
					long filesize = Long.parseLong(hashAndSize[3], 16);
					getMethodUrl.append("&gcid=").append(gcid);
					getMethodUrl.append("&cid=").append(cid);
					getMethodUrl.append("&filesize=").append(filesize);
				}
			} catch (Exception e) {
			}
		}
		getMethodUrl.append("&").append(vipParam);
		getMethodUrl.append("&").append(sessionParam);
		getMethodUrl.append("&from=vlist");
		return getMethodUrl.toString();
	}
}
