/*
 * Takes a typed or clipboard-pasted link and turns it into an offline download task through
 * DownloadEngine. createLxTask checks the text, then createLxTaskByUrl routes it by link kind:
 * torrent links go to TorrentDownloader, magnet, thunder, ed2k and other links go straight to the
 * engine, and http links are first resolved on a background thread. Background work reports back
 * only through mHandler, whose GET_REDIRECT_URL and GET_XUNLEI_ENCODE_URL cases then create the
 * task. Engine ids other than 0 and -1 are posted as MSG_CREATE_LX_TASK_RESULT and handled in one
 * place. mUrl is shared between the UI thread and the request threads and holds the URL last sent
 * for resolving.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvolio.share.browser.TorrentDownloader;
import com.cyvolio.share.createtask.UrlRequester;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateLxTask extends Activity {
	/**
	 * Error code that handleCreateLxTaskResult maps to the net-timeout string resource instead of
	 * the generic failure toast.
	 */
	public static final int LX_ERROR_NETWORK_UNAVAILABLE = 1726;

	/**
	 * Message code for a task-creation result; arg1 carries the code that handleCreateLxTaskResult
	 * interprets, with 0 meaning success.
	 */
	public static final int MSG_CREATE_LX_TASK_RESULT = 200;

	private EditText mInputText;

	// 清空输入按钮
	private Button mBtnInputCancel;

	// 创建下载任务按钮
	private Button mCreateTaskBtn = null;

	private LinearLayout mBackLayout;

	private InputMethodManager imInputMethodManager;

	private DownloadEngine mDownloadEngine;

	private TorrentDownloader downloadTorrentFile;

	/**
	 * URL being resolved: set on the UI thread before a request thread starts, read by the
	 * redirect handler on the request thread, and replaced from the GET_REDIRECT_URL bundle back
	 * on the UI thread.
	 */
	private String mUrl;

	/**
	 * Private message codes for the two background lookups; they share mHandler with
	 * MSG_CREATE_LX_TASK_RESULT, so all three values must stay distinct.
	 */
	private static final int GET_REDIRECT_URL = 3000;

	private static final int GET_XUNLEI_ENCODE_URL = 3001;

	private ProgressDialog mDialog;
	
	/**
	 * A non-null parse result means the last http link matched the scan-code format; only the null
	 * check is used here.
	 */
	private XunleiScanCodeParser mXunleiScanCodeUrl;
	
	private RedirectHandler mRedirectHandler;

	/**
	 * Created during field initialisation on the main thread, so request threads post here instead
	 * of touching views or the engine themselves.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_REDIRECT_URL:
				CommonUtils.dismissProgressDialog(mDialog);
				Bundle b = msg.getData();
				if (b != null) {
					if (b.containsKey("url")) {
						// A 302 without a Location header puts a null url in the bundle, and that
						// null then replaces mUrl.
						mUrl = b.getString("url");
					}
				}
				// A result of 0 posts nothing, -1 is shown at once as a bad-link toast, and any
				// other id goes through MSG_CREATE_LX_TASK_RESULT so it is handled like the
				// engine's own results.
				int xlTaskid = mDownloadEngine.createLxTask(mUrl, "", false);
				if (xlTaskid == 0) {

				} else if (xlTaskid == -1) {
					CommonUtils.showToast(CreateLxTask.this, "链接输入不完整或者不正确",
							Toast.LENGTH_SHORT);
				} else {
					Message message = mHandler.obtainMessage();
					message.what = MSG_CREATE_LX_TASK_RESULT;
					message.arg1 = xlTaskid;
					message.sendToTarget();
				}
				long currentTime = System.currentTimeMillis();
				// Both branches report the host of mUrl; only the task id field differs, with "0"
				// recorded when the engine returned 0.
				if (xlTaskid != 0) {
					StatReporter.getInstance(CreateLxTask.this).reportFileEvent(
							"xl_share_xzdlx",
							currentTime + "",
							currentTime + "",
							"0",
							1,
							4,
							CommonUtils.getHostFromUrl(mUrl),
							(long) 0,
							xlTaskid + "",
							"",
							0);
				} else {
					StatReporter.getInstance(CreateLxTask.this).reportFileEvent(
							"xl_share_xzdlx",
							currentTime + "",
							currentTime + "",
							"0",
							1,
							4,
							CommonUtils.getHostFromUrl(mUrl),
							(long) 0,
							"0",
							"",
							0);
				}

				break;

			case GET_XUNLEI_ENCODE_URL:
				CommonUtils.dismissProgressDialog(mDialog);
				String results = (String) msg.obj;
				// arg1 is 0 once JsonFetchThread got HTTP 200; any other status or a failed
				// request leaves it -1.
				int flag = msg.arg1;
				if (flag == 0) {
					// 请求返回正确
					LxTaskInfo lxTaskInfo = new LxTaskInfo();
					String jsonResult = results.toString().replace("\r\n", "");
					// 开始去解析returnInt&callback&data
					try {
						JSONObject jsonObject = new JSONObject(jsonResult);
						// The task is created from the url and name in the JSON reply, while the
						// stat event below still reports the host of the typed mUrl.
						lxTaskInfo = LxTaskInfo.fromJson(jsonObject);

						// 创建离线任务
						int taskid = mDownloadEngine.createLxTask(lxTaskInfo.url,
								lxTaskInfo.name, true);
						if (taskid == 0) {
						} else if (taskid == -1) {
							CommonUtils.showToast(CreateLxTask.this,
									"链接输入不完整或者不正确", Toast.LENGTH_SHORT);
						} else {
							Message mesg = mHandler.obtainMessage();
							mesg.what = MSG_CREATE_LX_TASK_RESULT;
							mesg.arg1 = taskid;
							mesg.sendToTarget();
						}
						currentTime = System.currentTimeMillis();
						if (taskid != 0) {
							StatReporter.getInstance(CreateLxTask.this)
									.reportFileEvent("xl_share_xzdlx",
											currentTime + "",
											currentTime + "", "0", 1,
											4,
											CommonUtils.getHostFromUrl(mUrl),
											(long) 0, taskid + "", "", 0);
						} else {
							StatReporter.getInstance(CreateLxTask.this)
									.reportFileEvent("xl_share_xzdlx",
											currentTime + "",
											currentTime + "", "0", 1,
											4,
											CommonUtils.getHostFromUrl(mUrl),
											(long) 0, "0", "", 0);
						}

					} catch (JSONException e1) {
						// A body that is not valid JSON shows the same toast as a non-200 reply.
						CommonUtils.showToast(CreateLxTask.this, "识别迅雷链接失败！",
								Toast.LENGTH_SHORT);
					}

				} else {
					// 无效
					CommonUtils.showToast(CreateLxTask.this, "识别迅雷链接失败！",
							Toast.LENGTH_SHORT);
				}
				break;

			case MSG_CREATE_LX_TASK_RESULT:
				int resultCode = msg.arg1;
				handleCreateLxTaskResult(resultCode);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Turns a creation result into UI feedback. 0 clears the input, hides the keyboard and closes
	 * the screen; the listed codes and LX_ERROR_NETWORK_UNAVAILABLE get fixed messages, and any
	 * other code is appended to the generic failure text, so 5 ends the toast with 5. Local
	 * callers never post 0, but the engine holds mHandler while the screen is resumed.
	 */
	private void handleCreateLxTaskResult(int resultCode) {
		int errorCode = resultCode;
		if (errorCode == 0) {
			mInputText.setText("");
			// 软键盘隐藏
			mInputText.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(
					mInputText.getWindowToken(), 0);
			finish();
			// overridePendingTransition applies to the finish just before it, so these two calls
			// must stay in this order.
			overridePendingTransition(
					R.anim.translate_between_interface_left_in,
					R.anim.translate_between_interface_right_out);
			CommonUtils.showToast(this, "创建离线任务成功", Toast.LENGTH_SHORT);
		} else if (errorCode == 107538) {
			CommonUtils.showToast(this, "离线空间不足", Toast.LENGTH_SHORT);
		} else if (errorCode == 102409) {
			CommonUtils.showToast(this, "任务已存在", Toast.LENGTH_SHORT);
		} else if (errorCode == 11) {
			CommonUtils.showToast(this, "种子文件获取失败", Toast.LENGTH_SHORT);
		} else if (errorCode == LX_ERROR_NETWORK_UNAVAILABLE) {
			CommonUtils.showToast(this, getString(R.string.create_lxtask_net_timeout),
					Toast.LENGTH_SHORT);
		} else if (errorCode == -1) {
			// Local callers toast -1 themselves and never post it.
			CommonUtils.showToast(this, "网络超时", Toast.LENGTH_SHORT);
		} else {
			CommonUtils.showToast(this, "创建离线任务失败,错误码:" + errorCode,
					Toast.LENGTH_SHORT);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();

		// Must be set before onResume, which registers mHandler with this engine.
		mDownloadEngine = DownloadEngine.getInstance(this);
		downloadTorrentFile = new TorrentDownloader(this);
		imInputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mDialog = new ProgressDialog(this);
		// Must run before any http lookup, because getRedirectUrl hands mRedirectHandler to the
		// requester.
		initRedirect();

	}

	private void createLxTask() {
		String url = mInputText.getText().toString().trim();
		// The text is trimmed first, so whitespace-only input counts as empty.
		if (url.equals("")) {
			CommonUtils.showToast(this, "下载地址不能为空", Toast.LENGTH_LONG);
		} else if (!FileTypeUtil.isValidDownloadUrl(url)) {
			CommonUtils.showToast(this, "下载url不合法", Toast.LENGTH_LONG);
		} else {
			mInputText.clearFocus();
			createLxTaskByUrl(url);
		}
	}

	/**
	 * Works only while the download service is running; otherwise only the no-network toast
	 * appears. Check order matters: a torrent link that is also a thunder link is decoded and
	 * downloaded as a torrent, and the http branch is reached only after the torrent, magnet,
	 * thunder and ed2k checks fail.
	 */
	private void createLxTaskByUrl(String originUrl) {
		if(CommonUtils.isDownloadServiceRunningFor(CreateLxTask.this)) {
			int downTaskId = 0;
			// 按链接类型分别创建离线任务：种子、磁力、迅雷专用链接、ed2k、http等
			if (FileTypeUtil.isTorrentUrl(originUrl)) {
				// 种子url
				String originTorrentUrl = originUrl;
				if (FileTypeUtil.isThunderUrl(originUrl)) {
					originTorrentUrl = FileTypeUtil.decodeThunderUrl(originUrl);
				}
				String torrentName = CommonUtils.getHostFromUrl(originTorrentUrl);
				if (torrentName == null || torrentName.equals("")) {
					// Fallback file name when the torrent URL yields no host.
					torrentName = "tempTorrentFile.torrent";
				}
				// The torrent download is handed off and downTaskId stays 0, so no result message
				// is posted and the stat event reports "0".
				downloadTorrentFile.startDownload(torrentName, originTorrentUrl);
			} else if (FileTypeUtil.isMagnetUrl(originUrl)) {
				downTaskId = mDownloadEngine.createlxtaskbymagneturl(originUrl, "");
			} else if (FileTypeUtil.isThunderUrl(originUrl)) {
				String decodeUrl = FileTypeUtil.decodeThunderUrl(originUrl);
				downTaskId = mDownloadEngine.createLxTask(decodeUrl, "", false);
			} else if (FileTypeUtil.isEd2kUrl(originUrl)) {
	
				// Only ed2k links whose first separator is percent-encoded as %7C are decoded; if
				// decoding throws, the original string is kept.
				if (originUrl.startsWith("ed2k://%7C")) {
	
					try {
						originUrl = URLDecoder.decode(originUrl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
	
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
	
						e.printStackTrace();
					}
	
				}
	
				downTaskId = mDownloadEngine.createLxTask(originUrl, "", false);
			} else if (FileTypeUtil.isHttpUrl(originUrl)) {
				// Both http branches return early and skip the stat report below; the matching
				// handler case reports it after the background work ends.
				mXunleiScanCodeUrl = XunleiScanCodeParser.parse(originUrl.trim());
				if (mXunleiScanCodeUrl != null) { // 迅雷扫码生成的传送门
					CommonUtils.showProgressDialog(mDialog, "正在识别迅雷链接...");
					// Set so the GET_XUNLEI_ENCODE_URL case can report the host of the typed link.
					mUrl = originUrl;
					new JsonFetchThread(originUrl, GET_XUNLEI_ENCODE_URL).start();
					return;
				} else { // 获取真实地址
					CommonUtils.showProgressDialog(mDialog, "正在识别http链接...");
					final String url1 = originUrl;
					// The redirect lookup runs off the UI thread; its outcome comes back as
					// GET_REDIRECT_URL, sent by mRedirectHandler, by the requester (which is given
					// mHandler and that code) or by the catch in getRedirectUrl.
					new Thread(new Runnable() {
						@Override
						public void run() {
							getRedirectUrl(url1);
						}
					}).start();
					return;
				}
			} else {
				downTaskId = mDownloadEngine.createLxTask(originUrl, "", false);
			}
	
			if (downTaskId == 0) {
	
			} else if (downTaskId == -1) {
				CommonUtils.showToast(CreateLxTask.this, "链接输入不完整或者不正确",
						Toast.LENGTH_SHORT);
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_CREATE_LX_TASK_RESULT;
				msg.arg1 = downTaskId;
				msg.sendToTarget();
			}
			long currentTime = System.currentTimeMillis();
			if (downTaskId != 0) {
				StatReporter.getInstance(CreateLxTask.this).reportFileEvent(
						"xl_share_xzdlx",
						currentTime + "",
						currentTime + "",
						"0",
						1,
						4,
						CommonUtils.getHostFromUrl(originUrl),
						(long) 0,
						downTaskId + "",
						"",
						0);
			} else {
				StatReporter.getInstance(CreateLxTask.this).reportFileEvent(
						"xl_share_xzdlx",
						currentTime + "",
						currentTime + "",
						"0",
						1,
						4,
						CommonUtils.getHostFromUrl(originUrl),
						(long) 0,
						"0",
						"",
						0);
			}
		}
		else {
			CommonUtils.showToast(this, getString(R.string.network_disavailable), Toast.LENGTH_LONG);
		}
	}

	private void initUI() {
		setContentView(R.layout.createtask_url);
		mBackLayout = (LinearLayout) findViewById(R.id.iconbackRelativeLayout1);
		mInputText = (EditText) findViewById(R.id.bt_createtask_input);
		mInputText.requestFocus();
		mCreateTaskBtn = (Button) findViewById(R.id.bt_createtask_create);
		mCreateTaskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createLxTask();
			}
		});

		mBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputText.requestFocus();
				imInputMethodManager.hideSoftInputFromWindow(
						mInputText.getWindowToken(), 0);
				finish();
				overridePendingTransition(
						R.anim.translate_between_interface_left_in,
						R.anim.translate_between_interface_right_out);
			}
		});

		// 清空按钮
		mBtnInputCancel = (Button) findViewById(R.id.bt_createtask_cleaninput);
		mBtnInputCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputText.setText("");
			}
		});

		mInputText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 监听Enter键
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// Enter counts only while the create button is enabled; returning false lets
					// the EditText still process the key.
					if (mCreateTaskBtn.isEnabled()) {
						createLxTask();
					}
				}

				return false;
			}
		});

		mInputText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable editable) {
				// The 45 dp right padding reserves room for the clear button only while there is
				// text; density converts dp to pixels, so 45 at density 2.0 gives 90 px.
				float density = getResources().getDisplayMetrics().density;
				if (editable.length() == 0) {
					mBtnInputCancel.setVisibility(View.GONE);
					mInputText.setPadding((int) (11 * density), 0, 0, 0);
				} else {
					mBtnInputCancel.setVisibility(View.VISIBLE);
					mInputText.setPadding((int) (11 * density), 0,
							(int) (45 * density), 0);
				}
			}
		});

		// Runs after the TextWatcher is attached, so pasted clipboard text also shows the clear
		// button.
		setClipboardText();
	}

	private void setClipboardText() {
		// 从剪切板获取要下载的文件
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboardManager.hasText()) {
			CharSequence text = clipboardManager.getText();
			if (text != null) {
				mInputText.setText(text.toString());
				mInputText.setSelection(mInputText.getText().length());
				// 设置完清空
				clipboardManager.setText("");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.translate_between_interface_left_in,
				R.anim.translate_between_interface_right_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The engine holds mHandler only between onResume and onPause, so engine callbacks stop
		// once the screen is hidden.
		mDownloadEngine.setLxCallbackHandler(mHandler);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDownloadEngine.setLxCallbackHandler(null);
	}

	/**
	 * Fetches a URL as text on its own thread and posts one message: what is messageWhat, arg1 is
	 * 0 for HTTP 200 and -1 otherwise, and obj is the body text.
	 */
	private class JsonFetchThread extends Thread {
		private String url;

		private int messageWhat;

		public JsonFetchThread(String url, int messageWhat) {
			this.url = url;
			this.messageWhat = messageWhat;
		}

		public void run() {
			InputStream is = null;
			StringBuilder sb = new StringBuilder();
			int error = -1;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "application/json");
			try {
				HttpResponse httpResponse = httpclient.execute(httpget);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					error = 0;
					is = httpResponse.getEntity().getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line;
					// readLine drops line terminators, so the lines are joined with no separator.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} else {
					Log.e("JSON", "Failed to download file");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Shuts down the client's connection manager whatever the outcome, releasing its
				// connections.
				httpclient.getConnectionManager().shutdown();
			}
			// Sent after caught failures too, so the handler still dismisses the progress dialog.
			Message message = mHandler.obtainMessage();
			message.arg1 = error;
			message.what = messageWhat;
			message.obj = sb.toString();
			message.sendToTarget();
		}
	}
	

	/**
	 * Returns the first Location header value, trying a lowercase name if none is found; null for
	 * a null response or when neither header exists.
	 */
	public static String getLocationFromResponse(HttpResponse response) {
		String location = null;
		if (response != null) {
			Header[] headers = response.getHeaders("Location");
			if (headers == null || headers.length == 0) {
				headers = response.getHeaders("location");
			}
			if (headers != null && headers.length > 0) {
				location = headers[0].getValue();
			}
		}
		return location;
	}

	/**
	 * Redirect policy for UrlRequester: every call posts a URL to mHandler as GET_REDIRECT_URL and
	 * returns false, so the client never follows a redirect itself.
	 */
	private void initRedirect() {
		mRedirectHandler = new RedirectHandler() {

			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context) {
				// For 301, 303 and 307 the typed URL (mUrl) is posted once, and no redirect is
				// followed.
				switch (response.getStatusLine().getStatusCode()) {
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_SEE_OTHER:
				case 307: // HttpStatus.SC_TEMPORARY_REDIRECT
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = GET_REDIRECT_URL;
						Bundle bundle = new Bundle();
						bundle.putString("url", mUrl);
						msg.setData(bundle);
						msg.sendToTarget();
					}
					return false;

				// For 302 the Location value is posted in place of mUrl, which can be null without
				// that header. The redirect is not followed, so the typed URL is not posted again.
				case HttpURLConnection.HTTP_MOVED_TEMP:
					String redirectUrl = getLocationFromResponse(response);
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = GET_REDIRECT_URL;
						Bundle bundle = new Bundle();
						bundle.putString("url", redirectUrl);
						msg.setData(bundle);
						msg.sendToTarget();
					}
					return false;
				}
				// Any other status reaching here also posts the typed URL, so the task is created
				// from it unchanged.
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = GET_REDIRECT_URL;
					Bundle bundle = new Bundle();
					bundle.putString("url", mUrl);
					msg.setData(bundle);
					msg.sendToTarget();
				}
				return false;
			}

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context)
					throws ProtocolException {
				// Returns null; with isRedirectRequested returning false in every case, the client
				// has no redirect to resolve.
				return null;
			}
		};
	}

	/**
	 * Runs on the worker thread. mUrl is set before the request so the redirect handler can post
	 * it; if sendRequest throws, mUrl is posted anyway, so the UI still gets GET_REDIRECT_URL and
	 * dismisses the dialog.
	 */
	private void getRedirectUrl(String url) {
		mUrl = url;
		UrlRequester requester = new UrlRequester();
		requester.setRedirectHandler(mRedirectHandler);
		requester.setHandler(mHandler);
		requester.setMessageWhat(GET_REDIRECT_URL);
		requester.setUrl(url);
		try {
			requester.sendRequest();
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = GET_REDIRECT_URL;
				Bundle bundle = new Bundle();
				bundle.putString("url", mUrl);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}
	}
	
}
