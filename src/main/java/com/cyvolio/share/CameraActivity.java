/*
 * Runs a camera preview that scans QR codes and acts on the decoded text according to the
 * launch_activity_purpose intent extra: 2 binds a device through RemoteControl, 3 returns the text
 * as the activity result, and any other value treats it as a download link. Http links go either
 * to UrlFetchThread, when XunleiScanCodeParser.parse accepts them, or to getRedirectUrl on a new
 * thread. Worker results come back as messages to mHandler on the main thread, which shows a
 * confirmation dialog that leads to createLxTaskByUrl. Scanning is driven by a CaptureHandler that
 * is stopped before each result is handled and rebuilt by initPreviewEnv, mostly through a delayed
 * INIT_ENV_AGAIN message. Preview can only start once surfaceCreated has run, and onPause stops
 * the scan handler, then the preview, then releases the camera driver.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CustomViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.cyvolio.share.browser.TorrentDownloader;
import com.cyvolio.share.createtask.UrlRequester;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.qrcode.ShareUtils;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.view.CustomDialog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the preview surface callback, the click listener that takes a still picture, the
 * CameraManager framing-rect source and the ScanCodeCallback through which CaptureHandler delivers
 * decoded text.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
		CameraManager.FramingRectCalculator, com.google.zxing.client.android.ScanCodeCallback {

	private SurfaceHolder mHolder;
	private LinearLayout mBackLayout;
	private ProgressDialog mDialog;

	/**
	 * True from surfaceCreated until surfaceDestroyed; initPreviewEnv does nothing while it is
	 * false, so delayed restarts are ignored when there is no surface.
	 */
	private boolean mIsHolderCreated;
	/**
	 * Set just before showDownloadDialog in the GET_REDIRECT_URL case and cleared by the dialog's
	 * dismiss listener, so at most one dialog is opened from that case.
	 */
	private boolean isShow = false;
	private DownloadEngine mDownloadEngine;
	private TorrentDownloader downloadTorrentFile;
	/**
	 * Null whenever scanning is stopped; every path that drops it calls quitSynchronously first.
	 */
	private com.google.zxing.client.android.CaptureHandler mScanHandler;
	private static final int BUS_SYNC = 0;
	private boolean mSync;

	/**
	 * Restarts preview and scanning; most result paths post it with a 3000 ms delay, so the toast
	 * or dialog is seen before the camera resumes.
	 */
	private static final int INIT_ENV_AGAIN = 1000;
	/**
	 * Also handed to UrlRequester as its message code; the URL travels in the Bundle under the key
	 * "url".
	 */
	public static final int GET_REDIRECT_URL = 1001;
	private static final int GET_XUNLEI_ENCODE_URL = 1002;
	
	/**
	 * Set to the scanned link by getRedirectUrl and replaced by the URL that any GET_REDIRECT_URL
	 * message carries.
	 */
	private String                   mUrl;		
	private CustomViewfinderView     mAppFinder;
	private CustomViewfinderView 	 mScanFinder;
	private int						 mScreenWidth;
	private int 					 mScreenHeight;
	/**
	 * -1 when the intent has no such extra; only 2 and 3 pick special branches in
	 * handleScanCodeDecodeInternally.
	 */
	private int						 lauch_purpose;

	private ImageView                mCaptureImg;
	@SuppressWarnings("unused")
	private Button                   activateBtn;
	private TextView 				 mScanTip;

	private RedirectHandler   mRedirectHandler;
	/**
	 * A non-null parse result sends the http scan to UrlFetchThread rather than to getRedirectUrl.
	 */
	private XunleiScanCodeParser mXunleiScanCodeUrl;

	/**
	 * Text of 100 or more characters becomes its first 70 characters, "...", and the 20 characters
	 * ending one before the last; e.g. 120 characters keeps indices 0-69 and 99-118, giving 93
	 * characters. Shorter text is returned unchanged.
	 */
	private String getAbbreviatedText(String urlText) {
		if (urlText.length() >= 100) {
			String beforeStr = urlText.substring(0, 70);
			String afterStr = urlText.substring(urlText.length() - 21,
					urlText.length() - 1);
			urlText = beforeStr + "..." + afterStr;
		}
		return urlText;
	}

	// After decoding the QR code, ready for the Download task.
	private void showDownloadDialog(final String url) {
		// The confirm button dismisses and calls createLxTask with the same URL; cancel only
		// dismisses.
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
		builder.setMessage("解码成功：" + getAbbreviatedText(url));
		builder.setPositiveButton(R.string.confirm_download,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						createLxTask(url);
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog AlertDialog = builder.create();
		// Runs on every dismissal, after confirm as well as cancel, so scanning always restarts 3
		// seconds after the dialog closes.
		AlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShow = false;
				if (null != mHandler) {
					mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
				}
			}
		});
		AlertDialog.show();
	}
	
	/**
	 * Turns a task result code into a toast: 0 closes the activity with the slide-out animation, a
	 * fixed set of codes and -1 get their own texts, and any other code is shown inside the
	 * failure text.
	 */
	private void handleCreateLxTaskResult(int code) {
		if (code == 0) {
			finish();
			overridePendingTransition(R.anim.translate_between_interface_left_in, R.anim.translate_between_interface_right_out);
			ShareUtils.showToast(CameraActivity.this, "创建离线任务成功", Toast.LENGTH_SHORT);
		} else if (code == 107538) {
			ShareUtils.showToast(CameraActivity.this, "离线空间不足", Toast.LENGTH_SHORT);
		} else if (code == 102409) {
			ShareUtils.showToast(CameraActivity.this, "任务已存在", Toast.LENGTH_SHORT);
		} else if (code == 11) {
			ShareUtils.showToast(CameraActivity.this, "种子文件获取失败", Toast.LENGTH_SHORT);
		} else  if (code == 1726) {
			ShareUtils.showToast(CameraActivity.this, getString(R.string.create_lxtask_net_timeout), Toast.LENGTH_SHORT);
		} else  if (code == -1) {
			ShareUtils.showToast(CameraActivity.this, "网络超时", Toast.LENGTH_SHORT);
		}else {
			ShareUtils.showToast(CameraActivity.this, "创建离线任务失败,错误码:" + code, Toast.LENGTH_SHORT);
		}

		// Runs for every code, success included, so a retained activity resumes scanning 3 seconds
		// later.
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
		}
	}

	/**
	 * Created on the main thread, so messages posted by UrlRequester, UrlFetchThread, the redirect
	 * callback and worker threads are handled on the UI thread; onResume also registers it with
	 * DownloadEngine and RemoteControl.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_REDIRECT_URL:
				ShareUtils.dismissProgressDialog(mDialog);
				Bundle data = msg.getData();
				// A message without a "url" key leaves the previous mUrl in place.
				if (data != null) {
					if (data.containsKey("url")) {
						mUrl = data.getString("url");
					}
				}
				// While a dialog is already open, further GET_REDIRECT_URL messages only update
				// mUrl.
				if (!isShow) {
					isShow = true;
					showDownloadDialog(mUrl);
				}
				break;
			case INIT_ENV_AGAIN:
				initPreviewEnv();
				break;
			// arg1 holds the result code; createLxTaskByUrl posts this message itself for nonzero
			// codes other than -1.
			case 200: // result of creating an offline task
				ShareUtils.dismissProgressDialog(mDialog);
				int code = msg.arg1;
				handleCreateLxTaskResult(code);
				break;

			case GET_XUNLEI_ENCODE_URL:
				ShareUtils.dismissProgressDialog(mDialog);
				// obj is the response body from UrlFetchThread, and arg1 is 0 only when that
				// request got HTTP 200.
				String result = (String) msg.obj;
				if (msg.arg1 == 0) {
					LxTaskInfo lxTaskInfo = new LxTaskInfo();
					String parseStr = result.toString().replace("\r\n", "");
					try {
						// A body that is not a JSON object, or that fromJson rejects with
						// JSONException, shows the failure toast and restarts scanning after 3
						// seconds.
						lxTaskInfo = LxTaskInfo
								.fromJson(new JSONObject(parseStr));
						// Unlike the GET_REDIRECT_URL case, this neither checks nor sets isShow.
						showDownloadDialog(lxTaskInfo.url);
					} catch (JSONException e) {
						ShareUtils.showToast(CameraActivity.this, "识别迅雷二维码失败！",
								Toast.LENGTH_SHORT);
						if (mHandler != null) {
							mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
						}
					}
				} else {
					ShareUtils.showToast(CameraActivity.this, "识别迅雷二维码失败！",
							Toast.LENGTH_SHORT);
					if (mHandler != null) {
						mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
					}
				}
				break;
				
			// arg1 0 closes the activity; any other value shows a failure toast and restarts
			// scanning after 3 seconds. handleScanCodeDecodeInternally posts this code only when
			// public_bindDevices returns nonzero.
			case 10000: // result of binding a device
				ShareUtils.dismissProgressDialog(mDialog);
				if (msg.arg1 == 0) {
					ShareUtils.showToast(CameraActivity.this, "绑定设备成功！", Toast.LENGTH_SHORT);
					CameraActivity.this.finish();
				} else {
					ShareUtils.showToast(CameraActivity.this, "绑定设备失败！", Toast.LENGTH_SHORT);
					if (mHandler != null) {
						mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Its only effect is clearing mSync when a BUS_SYNC message arrives.
	 */
	private Handler mBusinessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUS_SYNC:
				mSync = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the JPEG bytes from the takePicture call in onClick and hands them to
	 * CaptureSaveTask so decoding and writing happen off the main thread.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new CaptureSaveTask().execute(data);
		}

	};

	class CaptureSaveTask extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {
			return saveCaptureImage((byte[]) params[0]);
		}

		/**
		 * Decodes the JPEG, rotates it 90 degrees, crops the middle to the framing rect's size and
		 * writes it at quality 80, replacing any earlier file. Exceptions are swallowed, and the
		 * method returns null on every path.
		 */
		protected String saveCaptureImage(byte[]... data) {
			String captureDir = ShareUtils.getExternalStorageDir();
			// The directory string is concatenated, not joined, so it needs a trailing separator
			// for the file to land in the QRCode folder.
			File capturePhoto = new File(captureDir + "QRCode/",
					"tdappcapture.jpg");
			String file = capturePhoto.getAbsolutePath();
			if (capturePhoto.exists()) {
				capturePhoto.delete();
			}
			try {
				Bitmap cc = BitmapFactory.decodeByteArray(data[0], 0,
						data[0].length);
				ShareUtils.logDebug("qrcap", "w = " + cc.getWidth() + " h = " + cc.getHeight());
				Matrix m = new Matrix();
				float degree = 90;
				m.postRotate(degree);
				// Rotating by 90 degrees swaps the sides, so a 1920x1080 capture becomes 1080x1920
				// before cropping.
				Bitmap rotated = Bitmap.createBitmap(cc, 0, 0, cc.getWidth(),
						cc.getHeight(), m, true);
				cc.recycle();
				cc = rotated;

				Rect temp = CameraManager.get().getFramingRect();
				ShareUtils.logDebug("qrcap", "framingRect.left = " + temp.left + " framingRect.top = " + temp.top + " framingRect.bottom = " + temp.bottom + " framingRect.right = " + temp.right);
				// Crops a region centered on the rotated image, as wide and high as the Rect from
				// CameraManager.get().getFramingRect(). Example: a 1080x1920 image and a 480x480 Rect give origin (300, 720).
				Bitmap photo = Bitmap.createBitmap(cc, (cc.getWidth() - temp.width())/2, (cc.getHeight() - temp.height())/2, temp.width(), temp.height());
				// createBitmap can return its source unchanged, so the source is recycled only
				// when a separate bitmap was made.
				if (photo != cc)
					cc.recycle();
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(capturePhoto));
				photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				if (photo != null) {
					photo.recycle();
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, which selects the download-link branch.
		lauch_purpose = getIntent().getIntExtra("launch_activity_purpose", -1);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialize the camera manager
		CameraManager.init(this);
		mDownloadEngine = DownloadEngine.getInstance(this);	
		downloadTorrentFile = new TorrentDownloader(this);
		mDialog = new ProgressDialog(this);
		
		initUI();
		initRedirect();
	}

	/**
	 * Returns the first Location header value, trying the lowercase name when none was found; null
	 * for a null response or when neither header is present.
	 */
	public static String getLocationFromResponse(HttpResponse response) {
		String location = null;
		if (response != null) {
			Header[] locationHeaders = response.getHeaders("Location");
			if (locationHeaders == null || locationHeaders.length == 0) {
				locationHeaders = response.getHeaders("location");
			}

			if (locationHeaders != null && locationHeaders.length > 0) {
				location = locationHeaders[0].getValue();
			}
		}
		return location;
	}
	
	private void initRedirect() {
		// Every status posts a GET_REDIRECT_URL message: 302 carries the Location header value,
		// and every other status carries the current mUrl. Only 301, 302, 303 and 307 report that
		// a redirect was requested.
		mRedirectHandler = new RedirectHandler() {

			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context) {
				boolean result = false;
				String location;
				Message msg;

				switch (response.getStatusLine().getStatusCode()) {
				case 301: // Moved Permanently
				case 303: // See Other
				case 307: // Temporary Redirect
					result = true;
					if (mHandler != null) {
						msg = mHandler.obtainMessage();
						msg.what = GET_REDIRECT_URL;
						Bundle data = new Bundle();
						data.putString("url", mUrl);
						msg.setData(data);
						msg.sendToTarget();
					}
					break;

				case 302: // Found
					location = getLocationFromResponse(response);

					if (mHandler != null) {
						msg = mHandler.obtainMessage();
						msg.what = GET_REDIRECT_URL;
						Bundle data = new Bundle();
						data.putString("url", location);
						msg.setData(data);
						msg.sendToTarget();
					}

					result = true;
					break;

				default:
					if (mHandler != null) {
						msg = mHandler.obtainMessage();
						msg.what = GET_REDIRECT_URL;
						Bundle data = new Bundle();
						data.putString("url", mUrl);
						msg.setData(data);
						msg.sendToTarget();
					}
					result = false;
					break;
				}
				return result;
			}

			@Override
			public URI getLocationURI(HttpResponse arg0, HttpContext arg1)
					throws ProtocolException {
				return null;
			}
		};
	}

	// Get URL by getting the redirect URL.
	private void getRedirectUrl(final String url) {
		mUrl = url;
		UrlRequester urlRequest = new UrlRequester();
		urlRequest.setRedirectHandler(mRedirectHandler);
		urlRequest.setHandler(mHandler);
		urlRequest.setMessageWhat(GET_REDIRECT_URL);
		urlRequest.setUrl(url);
			
		try {
			urlRequest.sendRequest();
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = GET_REDIRECT_URL;
				Bundle data = new Bundle();
				data.putString("url", url);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Only scaleBitmap reads these sizes.
	 */
	private void getScreenSize() {
		mScreenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}

	private void initUI() {
		setContentView(R.layout.bt_camera_activity);
		SurfaceView mPreview = (SurfaceView) findViewById(R.id.bt_ca_preview);
		mCaptureImg = (ImageView) findViewById(R.id.capture_img);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Camera preview needed push buffers on older platform versions; newer ones ignore this
		// setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mScanFinder = (CustomViewfinderView) findViewById(R.id.bt_ca_scan_viewfinder);
		// Visibility of this view is the switch that initHandler and calculateFramingRect use to
		// choose scanning mode.
		mScanFinder.setVisibility(View.VISIBLE);
		mScanTip = (TextView) findViewById(R.id.bt_ca_scan_tiptext);
		
		mBackLayout = (LinearLayout) findViewById(R.id.iconbackRelativeLayout1);
		mBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CameraActivity.this.finish();
				overridePendingTransition(R.anim.translate_between_interface_left_in, R.anim.translate_between_interface_right_out);
			}
		});
		getScreenSize();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.translate_between_interface_left_in, R.anim.translate_between_interface_right_out);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Routes DownloadEngine's task callbacks to this activity; onPause clears it again.
		mDownloadEngine.setLxCallbackHandler(mHandler);
		
		try {
			CameraManager.get().openDriver();
		} catch (Exception ioe) {
			displayFrameworkBugMessageAndExit();
			return;
		}
		// On first launch this does nothing, because the surface does not exist yet and
		// surfaceCreated starts preview instead; on later resumes with a live surface it restarts
		// preview here.
		initPreviewEnv();
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate modes turn the beep off; nothing sets playBeep back to true for this
		// instance.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		RemoteControl.getInstance(this).setActivityHandler(mHandler);
	}

	@Override
	public void onPause() {
		if (mScanHandler != null) {
			CameraManager.get().cancelAutoFocus();
			mScanHandler.quitSynchronously();
			mScanHandler = null;
		}
		mDownloadEngine.setLxCallbackHandler(null);

		CameraManager.get().stopPreview();

		super.onPause();
		CameraManager.get().releaseDriver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the beep player; CameraManager.reset pairs with the init in onCreate.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		CameraManager.reset();
	}
	
	public CustomViewfinderView getScanCodeViewfinderView() {
		return mScanFinder;
	}
	
	public void drawScanCodeViewfinder() {
		mScanFinder.drawViewfinder();
	}
	
	public void drawAppViewfinder(){
		mAppFinder.drawViewfinder();
	}
	
	/**
	 * Null while scanning is stopped.
	 */
	public Handler getScanCodeHandler() {
		return mScanHandler;
	}
	
	/*
	 * Initialize the beep sound.
	 */
	private static final float BEEP_VOLUME = 1.0f;
	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private boolean playBeep = true;
	/**
	 * Rewinding after each play lets the single prepared player beep again on the next scan.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	
	private MediaPlayer mediaPlayer;
	/**
	 * Builds the player at most once and only while playBeep is true; if preparing throws
	 * IOException, mediaPlayer stays null and scans only vibrate.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration happens on every call; the beep only when enabled and a player was prepared.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
	/**
	 * A null barcode skips beep and vibration; the decoded text is handled either way.
	 */
	public void handleScanCodeDecode(Result rawResult, Bitmap barcode) {
		if (barcode == null) {
			handleScanCodeDecodeInternally(rawResult, null);
		} else {
			playBeepSoundAndVibrate();
			handleScanCodeDecodeInternally(rawResult, barcode);
		}
	}
	
	/**
	 * Attaches preview to mHolder, configures and starts it, then rebuilds the scan handler. On
	 * IOException the error dialog is shown and initHandler still runs.
	 */
	private void initPreviewEnv() {
		if (mIsHolderCreated) {
			try {
				CameraManager.get().setPreviewDisplay(mHolder);
				CameraManager.get().configurePreview();
				CameraManager.get().startPreview();
			} catch (IOException ioe) {
				displayFrameworkBugMessageAndExit();
			}

			initHandler();
		}
	}
	
	/**
	 * Quits any existing scan handler first so at most one runs. A new one is created only while
	 * the scan viewfinder is visible, after this activity is registered as the framing-rect
	 * calculator.
	 */
	private void initHandler() {
		CameraManager.get().cancelAutoFocus();
		if (mScanHandler != null) {
			mScanHandler.quitSynchronously();
			mScanHandler = null;
		}
		if (mScanFinder.getVisibility() == View.VISIBLE) {
			CameraManager.get().setFramingRectCalculator((CameraManager.FramingRectCalculator) this);
			mScanHandler = new com.google.zxing.client.android.CaptureHandler(this, null,
					null);	
		} 
	}
	
	/**
	 * Hides the scan viewfinder and tip, so the initHandler call at the end creates no new scan
	 * handler.
	 */
	private void changeMenu() {
		CameraManager.get().cancelAutoFocus();
		if (mScanFinder.getVisibility() == View.VISIBLE) {
			if (mScanHandler != null) {
				mScanHandler.quitSynchronously();
				mScanHandler = null;
			}
			mScanFinder.setVisibility(View.GONE);
			mScanTip.setVisibility(View.GONE);
		}
		initHandler();
	}
	
	private void displayFrameworkBugMessageAndExit() {
		// Both the button and cancelling finish the activity through FinishListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("相机故障,无法扫描");
		builder.setPositiveButton("好的", new com.google.zxing.client.android.FinishListener(this));
		builder.setOnCancelListener(new com.google.zxing.client.android.FinishListener(this));
		builder.show();
	}
	
	/**
	 * Stretches src to the screen with separate x and y factors, e.g. 540x960 onto a 1080x1920
	 * screen gives 2.0 and 2.0. On OutOfMemoryError src comes back unchanged; otherwise src is
	 * recycled when a new bitmap was made, so callers must use only the returned one.
	 */
	private Bitmap scaleBitmap(Bitmap src) {
		Matrix matrix = new Matrix();
		float sx = (float)mScreenWidth / (float)src.getWidth();
		float sy = (float)mScreenHeight / (float)src.getHeight();
		matrix.setScale(sx, sy);
		Bitmap dst = null;
		try {
			dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			return src;
		}
		if (src != dst) {
			src.recycle();
			src = dst;
		}
		return src;
	}
	
	/**
	 * Rotates 90 degrees about the centre; createBitmap with a matrix shifts the result to the
	 * origin, so a WxH bitmap returns as HxW. Null input returns null and OutOfMemoryError returns
	 * src.
	 */
	private Bitmap rotateBitmap(Bitmap src) {
		if (src == null) {
			return src;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(90, (float) src.getWidth() / 2,
				(float) src.getHeight() / 2);
		Bitmap dst = null;
		try {
			dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			return src;
		}
		if (src != dst) {
			src.recycle();
			src = dst;
		}
		return src;
	}

	/**
	 * Stops autofocus and scanning first, so no second result arrives while this one is handled.
	 */
	private void handleScanCodeDecodeInternally(String rawResult, Bitmap barcode) {
		if (CameraManager.get() != null) {
			CameraManager.get().cancelAutoFocus();
		}
		if (mScanHandler != null) {
			mScanHandler.quitSynchronously();
			mScanHandler = null;
		}
		if (lauch_purpose == 2) {
			// launched to bind a device
			ShareUtils.showToast(CameraActivity.this, 
					"二维码解码成功,激活码是：" + rawResult, Toast.LENGTH_SHORT);
			ShareUtils.showProgressDialog(mDialog, "正在绑定设备...");
			// With a nonzero return the failure is posted at once; with 0 the progress dialog
			// stays open until a 10000 message arrives.
			int ret = RemoteControl.getInstance(this).public_bindDevices(rawResult);
			if (ret != 0) {
				mHandler.obtainMessage(10000, ret, -1).sendToTarget();
			}
		} else if (lauch_purpose == 3) {
			// launched to return the scanned device verify key
			Intent t = new Intent();
			t.putExtra("device_verify_key", rawResult);
			this.setResult(Activity.RESULT_OK, t);
			this.finish();
		} else {
			// Without network nothing is requested and scanning restarts after 3 seconds.
			if (!ShareUtils
					.isNetworkAvailable(CameraActivity.this)) {
				ShareUtils.showToast(CameraActivity.this,
						getString(R.string.network_disavailable),
						Toast.LENGTH_LONG);
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 3000);
				}
				return;
			}
			if (FileTypeUtil.isHttpUrl(rawResult)) {
				mXunleiScanCodeUrl = XunleiScanCodeParser.parse(rawResult);
				if (mXunleiScanCodeUrl != null) {
					ShareUtils.showProgressDialog(mDialog, "正在识别迅雷二维码...");
					// Fetches the scanned URL itself with an Accept: application/json header; the
					// body is parsed in the GET_XUNLEI_ENCODE_URL case.
					new UrlFetchThread(rawResult, GET_XUNLEI_ENCODE_URL)
							.start();
				} else {
					ShareUtils.showProgressDialog(mDialog, "正在识别二维码...");
					final String encoded = rawResult;
					final String trimmed = encoded.trim();
					// The HTTP request must not run on the main thread; its result returns through
					// mHandler.
					new Thread(new Runnable() {
						public void run() {
							getRedirectUrl(trimmed);
						}
					}).start();
				}
			} else {
				// Text that is not an http URL skips the network and goes straight to the download
				// dialog.
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = GET_REDIRECT_URL;
					Bundle data = new Bundle();
					data.putString("url", rawResult.trim());
					msg.setData(data);
					msg.sendToTarget();
				}
			}
		}
	}
	
	/**
	 * Trims the decoded text before passing it to the String overload.
	 */
	private void handleScanCodeDecodeInternally(Result rawResult, Bitmap barcode) {
		String urlString = rawResult.getText().trim();
		handleScanCodeDecodeInternally(urlString, barcode);
	}
	
	public void handleAppDecode(Result codeResult, Bitmap barcode) {
		// ignored
	}

	private void createLxTask(String encodeUrl) {
		createLxTaskByUrl(encodeUrl);
	}

	/**
	 * Torrent links, decoded first when isThunderUrl accepts them, are fetched by
	 * TorrentDownloader and scanning restarts after 10 seconds; magnet links and anything else go
	 * to DownloadEngine, which returns a code. Torrent links keep ret at 0.
	 */
	private void createLxTaskByUrl(String url) {
		int ret = 0;
		
		if (FileTypeUtil.isTorrentUrl(url)) {
			String str = url;
			if (FileTypeUtil.isThunderUrl(url)) {
				str = FileTypeUtil.decodeThunderUrl(url);
			}

			// Falls back to a fixed torrent file name when no name can be parsed from the link.
			String filename = ShareUtils.parseLinkName(str);
			if (filename == null || filename.equals("")) {
				filename = "tempTorrentFile.torrent";
			}

			downloadTorrentFile.startDownload(filename, str);
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(INIT_ENV_AGAIN, 10000);
			}
		} else if (FileTypeUtil.isMagnetUrl(url)) {
			ShareUtils.showProgressDialog(mDialog,	"正在创建离线任务...");
			ret = mDownloadEngine.createlxtaskbymagneturl(url, "");
		} else {
			ShareUtils.showProgressDialog(mDialog,	"正在创建离线任务...");
			ret = mDownloadEngine.createLxTask(url, "", false);
		}
		
		long time = System.currentTimeMillis();
		// Each attempt is reported to StatReporter, with the code as text and "0" for success.
		if (ret != 0) {
			StatReporter.getInstance(this).reportFileEvent("xl_share_xzdlx", "" + time, "" + time, "0", 
						1, 6, ShareUtils.parseLinkName(url), 0, (ret + ""), "", 0);
		} else {
			StatReporter.getInstance(this).reportFileEvent("xl_share_xzdlx", "" + time, "" + time, "0", 
						1, 6, ShareUtils.parseLinkName(url), 0, "0", "", 0);
		}
		
		// -1 gets an immediate toast; other nonzero codes go through the 200 message; 0 leaves the
		// progress dialog open.
		if (ret != 0) {
			if (ret == -1) {
				ShareUtils.dismissProgressDialog(mDialog);
				ShareUtils.showToast(CameraActivity.this, "参数错误", Toast.LENGTH_SHORT);
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = 200;
				msg.arg1 = ret;
				msg.sendToTarget();
			}
		}
	}
	
	private void handleScanCodeDecodeExternally(Result rawResult, Bitmap barcode) {
		mScanFinder.drawResultBitmap(barcode);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Preview can start only now that the surface exists, which also covers the first
		// onResume.
		mIsHolderCreated = true;
		initPreviewEnv();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Later INIT_ENV_AGAIN messages do nothing until a new surface is created.
		mIsHolderCreated = false;
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
		CameraManager.get().cancelAutoFocus();
		CameraManager.get().takePicture(null, null, mPictureCallback);
	}
	
	/**
	 * Bounds for the frame size in pixels; calculateFramingRect clamps only the height.
	 */
	private static final int MIN_FRAME_WIDTH = 120;
	private static final int MIN_FRAME_HEIGHT = 120;
	private static final int MAX_FRAME_WIDTH = 480;
	private static final int MAX_FRAME_HEIGHT = 480;

	@Override
	public Rect calculateFramingRect(Point mScreenVeryfy) {
		if (mScreenVeryfy == null) {
			return null;
		}
		
		Rect mRect;
		if (mScanFinder.getVisibility() == View.VISIBLE) {
			int width = mScreenVeryfy.x * 3 / 4;

			int height = mScreenVeryfy.y * 2 / 5;
			if (height < MIN_FRAME_HEIGHT) {
				height = MIN_FRAME_HEIGHT;
			} else if (height > MAX_FRAME_HEIGHT) {
				height = MAX_FRAME_HEIGHT;
			}

			// square frame sized by the clamped height
			int leftOffset = (mScreenVeryfy.x - height) / 2;
			int topOffset = (mScreenVeryfy.y - height) / 3;
			mRect = new Rect(leftOffset, topOffset,leftOffset + height, topOffset + height);
		} else {
			// Otherwise the frame is 4/5 of the screen width by half its height, centred within
			// mAppFinder's current size.
			int width = mScreenVeryfy.x * 4 /5;
			int height = mScreenVeryfy.y * 1 / 2;
			int leftOffset = (mAppFinder.getWidth() - width) / 2;
			int topOffset = (mAppFinder.getHeight() - height) / 2;
			mRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}
		
		return mRect;
	}
	
	/**
	 * Makes one GET and posts the body to mHandler under the given message code. arg1 is 0 only on
	 * HTTP 200; otherwise it stays -1 with an empty body, and protocol or IO errors are printed
	 * and still lead to a -1 message.
	 */
	private class UrlFetchThread extends Thread {
		private String url;
		private int what;

		public UrlFetchThread(String url, int what) {
			super();
			this.url = url;
			this.what = what;
		}

		@Override
		public void run() {
			StringBuilder builder = new StringBuilder();
			int statCode = -1;
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json");
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				if (statusCode == 200) {
					statCode = 0;
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops line terminators, so the lines are joined with no
						// separator between them.
						builder.append(line);
					}
					reader.close();
				} else {
					Log.e("JSON", "Failed to download file");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shuts the client's connections down on success and failure alike, because each
				// thread creates its own client.
				client.getConnectionManager().shutdown();
			}
			Message msg = mHandler.obtainMessage();
			msg.arg1 = statCode;
			msg.what = what;
			msg.obj = builder.toString();
			msg.sendToTarget();
		}
	}

	@Override
	public void drawViewScanCode() {
		mScanFinder.drawViewfinder();
		
	}

	public View getViewScanCode() {
		return getScanCodeViewfinderView();
	}

	@Override
	public void handleScanCode(String text, Bitmap barcode) {
		handleScanCodeDecodeInternally(text, barcode);
	}

	@Override
	public Handler getHandlerScanCode() {
		return mScanHandler;
	}

	private boolean isFocusing = false;
	
	public void setIsFocusing(boolean b) {
		isFocusing = b;
	}
}
