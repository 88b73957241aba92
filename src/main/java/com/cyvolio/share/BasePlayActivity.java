package com.cyvolio.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolio.share.broadcast.GestureController;
import com.cyvolio.share.broadcast.LocalPlayMode;
import com.cyvolio.share.broadcast.PlayMode;
import com.cyvolio.share.broadcast.PlayModeFactory;
import com.cyvolio.share.playback.lifecycle.PlaybackHelper;
import com.cyvolio.share.player.builder.GLVideoView;
import com.cyvolio.share.playmode.PlayModeView;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.subtitle.AssSrtImporter;
import com.cyvolio.share.subtitle.EncodingDetector;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.view.voiceControl.VoiceControl;

import java.io.File;

/**
 * Shared part of the three players: the play source from the intent, the trial limit, the
 * controls of R.layout.play_main wired to the abstract player calls, and the layout messages of
 * mLayoutOperationHandler. Times are in seconds unless a name says otherwise.
 */
public abstract class BasePlayActivity extends Activity {

	protected DownloadEngine mDEngine;
	protected PlayMode mCurPlayMode;
	/** -1 local, 2 VOD, as PlayManager puts it in "play_mode". */
	protected int mPlayMode;
	protected String mCookie;
	protected String mNowPlayUrl;
	protected String TongjifileName;
	protected String TongjifileGcid;
	protected int playerType;
	protected StatReporter mTongjishanbao;

	protected int mStatus;
	protected boolean isNowPlaying = false;
	protected int errorCode = 0;
	protected int mPlayingTime = 0;
	protected long mMovieDuration = 0;
	protected int mBeginTime = 0;
	/** Seconds actually played; a non-member may play VEDIO_TRY_TIME of them. */
	protected int mHasPlayedTime = 0;
	protected boolean should_ui_notify_start_play = true;
	protected int VEDIO_TRY_TIME;
	protected boolean isExpAvail;

	// 播放统计
	protected long startloadingtime, endloadingtime;
	protected boolean hasloaded = false;
	protected int bufferTimes = 0;
	protected long bufferStartTime, bufferEndTime, bufferDuration, bufferDurationAfterDrag;
	protected long dragBufferStartTime, dragBufferEndTime;
	protected boolean isBuffering = false, isDragBuffering = false, has_draged_seek = false;

	protected SurfaceView mSurfaceView;
	/** Only the native player inflates it, from R.id.play_gl_stub, in place of mSurfaceView. */
	protected GLVideoView mGLVideoView;
	protected SeekBar mSeekBar;
	protected TextView mPlayedTime;
	protected TextView mDurationTime;
	protected TextView mPlaySpeed;
	protected TextView mTvTryViedoTime;
	protected ImageView mStartPausePlay;
	protected ImageView mPlayScreen;
	protected RelativeLayout mBufferingRL;
	protected CaptionTextView mCaptionTextView;
	protected PlayModeView mVideoResolution;
	protected Dialog mLoadingDialog;

	private View mControlPanel;
	private VoiceControl mVoiceControl;
	private GestureDetector mGestureDetector;
	private GestureController mGestureController;
	private boolean mGestureSeeking = false;
	private Dialog mTrialDialog;

	public abstract void tryToLaunchPlayer();

	protected abstract void continueAfterShowTip();

	public abstract void changeScreenSize();

	protected abstract void resumePlayer();

	protected abstract void pausePlayer();

	protected abstract void seekToBySecond(int time);

	protected abstract void switchVideoResolution(int quality);

	public abstract void exit();

	/**
	 * 10 trial time over: pause and a prompt whose button leaves the player. 18 hide the controls.
	 * 40 hide the buffering panel. 41 a switch begins: quality bar folded, controls hidden,
	 * buffering shown. 42 fold the quality bar. 43 and 48 show the controls.
	 */
	protected Handler mLayoutOperationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				pausePlayer();
				if (mTrialDialog == null) {
					mTrialDialog = new AlertDialog.Builder(BasePlayActivity.this).setMessage(R.string.player_trial_over)
							.setCancelable(false)
							.setPositiveButton(R.string.menu_item_exit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									exit();
								}
							}).create();
					mTrialDialog.show();
				}
				break;
			case 18:
				setControlsVisible(false);
				break;
			case 40:
				mBufferingRL.setVisibility(View.GONE);
				break;
			case 41:
				mVideoResolution.showModeBar();
				setControlsVisible(false);
				mBufferingRL.setVisibility(View.VISIBLE);
				break;
			case 42:
				mVideoResolution.showModeBar();
				break;
			case 43:
			case 48:
				setControlsVisible(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PlaybackHelper.setupWindow(this);
		mDEngine = DownloadEngine.getInstance(this);
		setContentView(R.layout.play_main);
		mTongjishanbao = StatReporter.getInstance(this);

		Intent intent = getIntent();
		mPlayMode = intent.getIntExtra("play_mode", 1);
		mCookie = intent.getStringExtra("cookie");
		mCurPlayMode = PlayModeFactory.create(this, intent);
		mNowPlayUrl = mCurPlayMode.getPlayUrl();
		TongjifileName = mCurPlayMode.getFileName();
		TongjifileGcid = mCurPlayMode.getTaskGcid();
		MemberInfo member = mDEngine.memberInfo;
		isExpAvail = member.isVip;
		VEDIO_TRY_TIME = FreeStrategyManager.getFreePlayTime();
		setVideoBeginTime();

		findViews();
		PlaybackHelper.requestAudioFocus(this);
		if (mCurPlayMode.isLocal()) {
			LocalPlayMode local = (LocalPlayMode) mCurPlayMode;
			loadSubtitle(local.getFilePath() + local.getFileName());
		}
	}

	private void findViews() {
		mSurfaceView = (SurfaceView) findViewById(R.id.play_surface);
		mSeekBar = (SeekBar) findViewById(R.id.play_seekbar);
		mPlayedTime = (TextView) findViewById(R.id.play_played_time);
		mDurationTime = (TextView) findViewById(R.id.play_duration_time);
		mPlaySpeed = (TextView) findViewById(R.id.play_speed);
		mTvTryViedoTime = (TextView) findViewById(R.id.play_try_time);
		mStartPausePlay = (ImageView) findViewById(R.id.play_start_pause);
		mPlayScreen = (ImageView) findViewById(R.id.play_screen_mode);
		mBufferingRL = (RelativeLayout) findViewById(R.id.play_buffering);
		mCaptionTextView = (CaptionTextView) findViewById(R.id.play_caption);
		mControlPanel = findViewById(R.id.play_control_panel);
		mVoiceControl = (VoiceControl) findViewById(R.id.play_voice_control);

		mVideoResolution = new PlayModeView((RelativeLayout) findViewById(R.id.play_mode_layout), mCurPlayMode);
		mVideoResolution.setModeListener(new PlayModeView.ModeListener() {
			@Override
			public void onModeSelected(int mode) {
				mVideoResolution.showModeBar();
				// A quality without a URL, or the current one, changes nothing.
				if (mode != mCurPlayMode.getQuality() && mCurPlayMode.urlsByQuality.get(mode) != null) {
					switchVideoResolution(mode);
				}
			}
		});
		mVideoResolution.setClickAndTouchListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				mVideoResolution.notifyModeSelected(id == R.id.play_module_best_gnr ? 2
						: id == R.id.play_module_better_gnr ? 1 : 3);
			}
		}, null);

		mStartPausePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStatus == 4 || mStatus == 12) {
					pausePlayer();
				} else {
					resumePlayer();
				}
			}
		});
		mPlayScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeScreenSize();
				disappearInSeconds(6000);
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mPlayedTime.setText(CommonUtils.formatDuration(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mLayoutOperationHandler.removeMessages(18);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				has_draged_seek = true;
				seekToBySecond(seekBar.getProgress());
				disappearInSeconds(6000);
			}
		});

		mGestureController = new GestureController(this, new GestureController.GestureCallback() {
			@Override
			public void onBrightnessChanged(WindowManager.LayoutParams param, int max, int current) {
				getWindow().setAttributes(param);
			}

			@Override
			public void onVolumeChanged(AudioManager audioManager, int max, int current) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
			}

			@Override
			public void onRefresh() {
				if (mGestureSeeking) {
					mGestureSeeking = false;
					has_draged_seek = true;
					seekToBySecond(mSeekBar.getProgress());
				}
			}

			@Override
			public void onSeek(int value) {
				// One step is a hundredth of the screen width and moves a hundredth of the video.
				mGestureSeeking = true;
				mSeekBar.setProgress(mSeekBar.getProgress() + value * mSeekBar.getMax() / 100);
				mPlayedTime.setText(CommonUtils.formatDuration(mSeekBar.getProgress()));
				disappearInSeconds(6000);
			}
		});
		mGestureDetector = new GestureDetector(this, mGestureController);
	}

	/**
	 * A subtitle beside a local video (same name, .srt or .ass) is imported once into its caption
	 * database and shown by mCaptionTextView.
	 */
	private void loadSubtitle(String videoPath) {
		int dot = videoPath.lastIndexOf('.');
		String base = dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath;
		for (String ext : new String[] { ".srt", ".ass" }) {
			final File subtitle = new File(base + ext);
			if (subtitle.isFile()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String path = subtitle.getPath();
						if (new File(path + ".db").exists() || new AssSrtImporter().importSubtitle(path,
								EncodingDetector.detectEncoding(subtitle), BasePlayActivity.this)) {
							mLayoutOperationHandler.post(new Runnable() {
								@Override
								public void run() {
									mCaptionTextView.setCaptionPath(path);
								}
							});
						}
					}
				}).start();
				return;
			}
		}
	}

	private void setControlsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		mControlPanel.setVisibility(visibility);
		mVoiceControl.setVisibility(visibility);
		if (!visible) {
			mLayoutOperationHandler.removeMessages(18);
			mVideoResolution.showModeBar();
		}
	}

	/**
	 * Shows the controls and hides them after the given time in milliseconds.
	 */
	protected void disappearInSeconds(int millis) {
		setControlsVisible(true);
		mLayoutOperationHandler.removeMessages(18);
		mLayoutOperationHandler.sendEmptyMessageDelayed(18, millis);
	}

	/**
	 * Starts where the play source left off last time.
	 */
	protected void setVideoBeginTime() {
		mBeginTime = mCurPlayMode.getPlayTime();
	}

	/**
	 * Stores position and length through the play source, and reports how long the video took to
	 * load.
	 */
	protected void saveVideoPlayInfo() {
		mCurPlayMode.setPlayTime(mPlayingTime);
		mCurPlayMode.setLength((int) mMovieDuration);
		mCurPlayMode.start2();
		if (hasloaded && startloadingtime > 0) {
			mTongjishanbao.reportBufferRecv(TongjifileGcid, mCurPlayMode.isLocal() ? 1 : 0, mNowPlayUrl,
					endloadingtime - startloadingtime);
		}
	}

	/**
	 * Speed text; unit 1 means bytes per second, 0 kilobits per second.
	 */
	protected String convertNetSpeed(int speed, int unit) {
		float kb = unit == 1 ? speed / 1024f : speed / 8f;
		if (kb >= 1024) {
			return String.format("%.1fMB/s", kb / 1024);
		}
		return (int) kb + "KB/s";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mGestureController.gestureDirection == -1) {
				if (mControlPanel.getVisibility() == View.VISIBLE) {
					setControlsVisible(false);
				} else {
					disappearInSeconds(6000);
				}
			}
			mGestureController.sendPendingUpdate();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mVoiceControl.onKeyDown(keyCode, event);
			disappearInSeconds(6000);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mLayoutOperationHandler.removeCallbacksAndMessages(null);
		if (mTrialDialog != null) {
			mTrialDialog.dismiss();
		}
		super.onDestroy();
	}
}
