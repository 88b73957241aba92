/*
 * Runs a video playback screen around a MultiFunPlayer that reports its state as messages to
 * mCallBackHandler. Each message code updates mStatus, the on-screen controls, and the buffering
 * and speed statistics sent through mTongjishanbao. onCreate inflates the GL video view and calls
 * tryToLaunchPlayer, and the open message (3) then sizes the view, starts playback and starts the
 * speed-report timer. Every close goes through stopPlayerIfNecessary, which stores its mode in
 * mPlayerClosingMode. When the close message (16) arrives, mode 0 rebuilds the player at the saved
 * position for a new quality, and any other mode finishes the activity. Buffer times are
 * differences of System.currentTimeMillis between the buffering message (12) and the next playing
 * message (4).
 */
package com.cyvolio.share;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.cyvolio.share.player.MultiFunPlayer;
import com.cyvolio.share.player.builder.GLVideoView;
import com.cyvolio.share.playback.lifecycle.PlaybackHelper;
import com.cyvolio.share.player.dialog.PlayerTipDialog;
import com.cyvolio.share.player.screen.ScreenModeController;
import com.cyvolio.share.service.CdnClient;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 迅雷播放器的播放页面
 */
public class XLMediaPlayActivity extends BasePlayActivity {

	Logger log = new Logger(XLMediaPlayActivity.class);

	/**
	 * Values used here: 0 switches quality and rebuilds the player, 1 finishes, 2 pauses when
	 * leaving the foreground, 3 goes through exit().
	 */
	private int mPlayerClosingMode = 1;// 正在关闭中，退出还是切换分辨率
	/**
	 * Saved from the controller in onPause and reapplied when onResume builds a new
	 * ScreenModeController.
	 */
	private int mCurScreenMode = 1;
	/**
	 * Same code as handler case -1000, so the activity still finishes if close message 16 never
	 * arrives within the 6 s delay; message 16 removes it.
	 */
	private final int FOR_TO_FINISH_ACTIVITY = -1000;

	private MultiFunPlayer mMultiFunPlayer;

	/**
	 * Reset on every player rebuild, so onFirstPlay and the 6000 ms auto-hide run again after a
	 * quality switch.
	 */
	private boolean mIsFirstPlay = true;
	private boolean mIsGLViewOpened = false;
	private PlayerTipDialog mDialogTip;
	/**
	 * Position captured by a quality switch and used as the start time of the rebuilt player.
	 */
	private int mContinueTime = 0;
	private ScreenModeController mScreenMode;
	private final int REPORT_FOR_BUFFER_VOD = 10;
	private final int REPORT_FOR_FIRSTBUFFER_VOD = 11;
	private final int REPORT_FOR_BUFFER = 20;
	private final int REPORT_FOR_FIRSTBUFFER = 21;
	private final int MSG_DELAY_TIME = 500;
	private CdnClient mVodSpeedTestEngine;
	/**
	 * Fetched once per player instance, on the first buffering message, and attached to buffer and
	 * speed reports; the flag below is cleared when the player is rebuilt.
	 */
	private String final_server_host = "null";
	private boolean has_got_final_server_host = false;
	
	/**
	 * The player can reach the playing state after onPause, so case 4 pauses it again while this
	 * is false.
	 */
	private boolean isActivityResumed = false;

	/**
	 * The tip dialog exists before onCreate; its exit callback closes any loading dialog and runs
	 * the normal exit path.
	 */
	public XLMediaPlayActivity() {
		// 提示框退出时关闭加载框并退出播放器
		mDialogTip = new PlayerTipDialog(new PlayerTipDialog.PlayerTipDialogListener() {
			@Override
			public void onExit() {
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				exit();
			}
		}, XLMediaPlayActivity.this);
	}

	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so these UI updates
	 * run there.
	 */
	private Handler mCallBackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 101 是进度更新消息，不改变播放状态
			if (msg.what != 101) {
				mStatus = msg.what;
				if (msg.what == 4)
					isNowPlaying = true;
				else
					isNowPlaying = false;
			}

			switch (msg.what) {

			// 强制结束Activity
			case -1000:
				log.info("force to finish activity");
				finish();
				break;
			// 错误
			case -10:
				// onResume skips resuming while mStatus is -10.
				errorCode = (int) msg.arg1;
				break;
			// 播放器打开成功
			case 3:
			
				// Reset on every open so the first buffering after it goes unreported (see case
				// 12).
				buffer_report_num = 0;	
				
				// The first open is reported with code -3, and every later open, such as after a
				// quality switch, with -4, because the flag is never cleared.
				if (has_switch_definition == false)
				{
					mTongjishanbao.reportBufferStat(TongjifileGcid, mPlayingTime, -3
								,mNowPlayUrl, final_server_host);
					
					mTongjishanbao.reportPlayStat(TongjifileName,
								mCurPlayMode.getQuality(), TongjifileGcid,
								mPlayingTime, -3);		
			
					has_switch_definition = true;
				}
				else
				{
					String d_errorcode = mCurPlayMode.getTaskGcid();

					mTongjishanbao.reportBufferStat(d_errorcode, mPlayingTime, -4
								,mNowPlayUrl, final_server_host);

					mTongjishanbao.reportPlayStat(TongjifileName,
								mCurPlayMode.getQuality(), TongjifileGcid,
								mPlayingTime, -4);
						
				}
				
				has_opend = true;
				// Message 16 calls stopSpeedReport, so each open/close pair starts and cancels one
				// timer.
				startSpeedReport();
			
				if (hasloaded == false) {
					endloadingtime = System.currentTimeMillis();
					hasloaded = true;
				}
			
				// 更新数据，取消loading框
				PlaybackHelper.dismissDialog(mLoadingDialog);
				mDialogTip.hideTip(true);
				mLoadingDialog = null;
				// opening_time becomes 1 on the first open; the interval from
				// first_buffer_start_time to the next playing message is the first-buffer time.
				if (mMultiFunPlayer != null) {
					continueAfterShowTip();
					opening_time ++;
					first_buffer_start_time = System.currentTimeMillis();	
				}
				break;
			// 播放状态
			case 4:
				has_draged_seek = false;
				if (mIsFirstPlay) {
					mIsFirstPlay = false;
					mScreenMode.onFirstPlay();
					disappearInSeconds(6000);
				}
				// 修改为播放状态
				mStartPausePlay
						.setBackgroundResource(R.drawable.play_pause_selector);
				mBufferingRL.setVisibility(View.GONE);
				mScreenMode.setLoadingVisibility(0);

				mDialogTip.hideTip(true);
				// Example: buffering starts at 10000 ms and playing resumes at 12500 ms, so 2500
				// is added; a delta of zero or less adds nothing.
				if (isBuffering) {
					bufferEndTime = System.currentTimeMillis();
					long delta = bufferEndTime - bufferStartTime;
					if (delta > 0) {
						bufferDuration += delta;
					}
					isBuffering = false;
				}
				
				if (isDragBuffering) {
					dragBufferEndTime = System.currentTimeMillis();
					long delta = dragBufferEndTime - dragBufferStartTime;
					if (delta > 0) {
						bufferDurationAfterDrag += delta;
					}
					isDragBuffering = false;
				}
				
				// Incrementing to 2 makes the first-buffer report go out once; later opens push
				// the count past 1, so it never repeats.
				if (opening_time == 1)
				{
					long consume_time = System.currentTimeMillis() - first_buffer_start_time;
					String d_errorcode = mCurPlayMode.getTaskGcid();

					mTongjishanbao.reportFirstBufferStat(d_errorcode, consume_time, final_server_host);
					mTongjishanbao.reportFirstBufferStat(TongjifileName, mCurPlayMode.getQuality(), TongjifileGcid,
									consume_time);
					
					opening_time ++;
				}
				
				if (!isActivityResumed)
					pausePlayer();
				break;

			// 暂停
			case 5:

				mStartPausePlay.setBackgroundResource(R.drawable.play_start_selector);																
				break;

			// 缓冲中
			case 12:
				// Shows the buffering UI and starts a buffering interval that case 4 closes.
				mDialogTip.showTip();
				mStartPausePlay.setBackgroundResource(R.drawable.play_start_selector);
				mBufferingRL.setVisibility(View.VISIBLE);
				mScreenMode.setLoadingVisibility(4);
				
				bufferTimes++;				
				log.debug("bufferTimes++ = " + bufferTimes);
				bufferStartTime = System.currentTimeMillis();				
				isBuffering = true;
				
				// getTaskId is read from mMultiFunPlayer here, so a buffering message presumes a
				// live player.
				if (has_got_final_server_host == false)
				{
					long current_server_host = mMultiFunPlayer.getTaskId();
					final_server_host = mDEngine.getVodFinalServerHost(current_server_host);
					has_got_final_server_host = true;
				}			
					
				// Buffering caused by a seek is reported as -5 and is not counted in
				// buffer_report_num.
				if (has_draged_seek == true)
				{
					String d_errorcode = mCurPlayMode.getTaskGcid();				
					mTongjishanbao.reportBufferStat(d_errorcode, mPlayingTime, -5,
							mNowPlayUrl, final_server_host);

					mTongjishanbao.reportPlayStat(TongjifileName,
							mCurPlayMode.getQuality(), TongjifileGcid,
							mPlayingTime, -5);
					
					has_draged_seek = false;
				}
				else
				{
					// Example: after an open the counter is 0; the first buffering makes it 1 and
					// is skipped, and the second makes it 2 and is reported as -2.
					buffer_report_num++;

					if (buffer_report_num > 1)
					{
						String d_errorcode = mCurPlayMode.getTaskGcid();
						
						mTongjishanbao.reportBufferStat(d_errorcode, mPlayingTime, -2
								,mNowPlayUrl, final_server_host);
	
						mTongjishanbao.reportPlayStat(TongjifileName,
								mCurPlayMode.getQuality(), TongjifileGcid,
								mPlayingTime, -2);
						
						mVodSpeedTestEngine.registerUserInBackground(mDEngine.memberInfo.userid);
					}		
				}

				break;

			// 关闭播放器
			case 16:
				// Mode 0 means a quality switch; the URL comes from the quality that
				// switchVideoResolution set before stopping.
				if (mPlayerClosingMode == 0) {
					// 切换清晰度，重新建立播放器
					mNowPlayUrl = mCurPlayMode.urlsByQuality.get(mCurPlayMode.getQuality());
					mIsFirstPlay = true;
					mMultiFunPlayer = new MultiFunPlayer(mCallBackHandler, mContinueTime,
							mNowPlayUrl, mCookie);
					has_got_final_server_host = false;
				} else {
					// Any other mode finishes the activity through onPlayerClosed, after
					// cancelling the forced-finish timeout.
					mPlayerClosingMode = 1;
					mCallBackHandler.removeMessages(FOR_TO_FINISH_ACTIVITY);
					onPlayerClosed();
				}
				has_opend = false;
				stopSpeedReport();
				break;

			// 播放进度及下载速度
			case 101:
				Bundle bundle = msg.getData();
				bundle.getInt("bufferedTime");
				// 进度条seek时需要，保存需要跳转过去的时间点
				mPlayingTime = bundle.getInt("playedTime");
				if (isNowPlaying)
					mHasPlayedTime++;
				mCaptionTextView.updateCaption((int) (mPlayingTime));
				// 试看
				if (isExpAvail == false && mCurPlayMode.isVod()) {
					if (mTvTryViedoTime.getVisibility() != View.VISIBLE) {
						mTvTryViedoTime.setVisibility(View.VISIBLE);
					}
					if (isNowPlaying) {
						int timeleft = VEDIO_TRY_TIME - mHasPlayedTime;
						if (timeleft <= 0) {
							timeleft = 0;
						}
						mTvTryViedoTime.setText("预览剩余时间：" + timeleft + "秒");
					}
					// After the trial limit, message 10 goes to the layout handler on every later
					// progress message.
					if (mHasPlayedTime >= VEDIO_TRY_TIME) {
						mLayoutOperationHandler
								.obtainMessage(10)
								.sendToTarget();
					}
				}
				int speed = bundle.getInt("downloadSpeed");

				mSeekBar.setProgress(mPlayingTime);
				mPlayedTime.setText(CommonUtils.formatDuration(mPlayingTime));
				if (mCurPlayMode.isVod())
					mPlaySpeed.setText(convertNetSpeed(speed, 0));
				// The sums are shared with the timer thread, which reads and resets them, so both
				// sides lock on the activity.
				if (has_opend && report_num <= SPEED_MAX_REPORT_TIMES) {
					synchronized (XLMediaPlayActivity.this) {
						total_speed += speed;
						total_num++;
					}
				}
				break;

			// 退出播放器
			case 519:
				// Mode 3 makes onPlayerClosed call exit(), which starts the regular close path
				// with mode 1.
				mPlayerClosingMode = 3;
				onPlayerClosed();
				break;

			default:
				break;

			}
		}
	};

	@Override
	protected void continueAfterShowTip() {
		initGlVideoVideo();
		mMultiFunPlayer.start();

		mIsGLViewOpened = true;
		// 读取视频的长度
		mMovieDuration = mMultiFunPlayer.getDuration();
		mCurPlayMode.setLength((int) mMovieDuration);

		mSeekBar.setMax((int) mMovieDuration);
		mDurationTime.setText(CommonUtils.formatDuration((int) mMovieDuration));
	}

	/**
	 * Rebuilt on every onResume; size-mode changes go to the GL view, and its exceptions are
	 * printed, not thrown.
	 */
	private void initScreenMode() {
		mScreenMode = new ScreenModeController(mPlayScreen) {
			@Override
			public void onSizeModeChanged(int mode) {
				try {
					mGLVideoView.setSizeMode(mode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mScreenMode.setMode(mCurScreenMode);
	}

	@Override
	public void changeScreenSize() {
		mScreenMode.switchMode();
	}

	@Override
	public void tryToLaunchPlayer() {
		if (mStatus == 1
				&& mMultiFunPlayer == null) {
			if (mLoadingDialog == null) {
				mLoadingDialog = PlaybackHelper
						.showProgressDialog(getString(R.string.player_obtaining_video), this);
				mDialogTip.showTip();
			}		
			setVideoBeginTime();

			if (mPlayMode == 2
					|| mPlayMode == -1) {
							startloadingtime = System.currentTimeMillis();	
							mNowPlayUrl = mCurPlayMode.getPlayUrl();
							// mBeginTime is the start position for the first open; rebuilds use
							// mContinueTime instead.
							mMultiFunPlayer = new MultiFunPlayer(mCallBackHandler, mBeginTime,
								mNowPlayUrl, mCookie);

			}
			mStatus = 19;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Video renders into the inflated GL view, so the surface view is hidden.
		mGLVideoView = (GLVideoView) ((ViewStub) findViewById(R.id.play_gl_stub)).inflate();
		mSurfaceView.setVisibility(View.GONE);
		playerType = 0;
		// Status 1 is the precondition tryToLaunchPlayer checks.
		mStatus = 1;
		mVodSpeedTestEngine = new CdnClient();
		tryToLaunchPlayer();
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityResumed = true;
		log.debug("-----onResume start********************");
		PlaybackHelper.setupWindow(this);
		PlaybackHelper.acquireWakeLock(this);
		initScreenMode();
		// Resumes only if onPause paused the player (mode 2) and no error code was recorded.
		if (mPlayerClosingMode == 2
				&& mStatus != -10) {
			resumePlayer(); // 从暂停中恢复播放
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		log.debug("-----onPause start-------------");
		PlaybackHelper.releaseWakeLock();
		isActivityResumed = false;
		// Saved before stopPlayerIfNecessary(2), which pauses and keeps the player.
		mCurScreenMode = mScreenMode.getMode();
		mLayoutOperationHandler.sendEmptyMessage(18);
		stopPlayerIfNecessary(2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActivityResumed = false;
		PlaybackHelper.dismissDialog(mLoadingDialog);
		PlaybackHelper.abandonAudioFocus(this);
		if (mDialogTip != null)
			mDialogTip.release();
		// If no timed report was sent, stopSpeedReport reports the accumulated average before the
		// player is released.
		stopSpeedReport();
		destroyPlayer();
	}

	/**
	 * 播放器执行完相应情况后的跳转
	 */
	private void onPlayerClosed() {
		PlaybackHelper.dismissDialog(mLoadingDialog);
		mLoadingDialog = null;
		switch (mPlayerClosingMode) {
		case 1: // 退出播放器
			finish();
			break;
		case 3: // 退出
			exit();
			break;
		default:
			break;
		}
	}

	/**
	 * 完全关闭播放器
	 */
	private void destroyPlayer() {
		log.debug("destroyPlayer mMultiFunPlayer=" + mMultiFunPlayer);
		if (mMultiFunPlayer != null) {
			log.debug("Before Release MediaPlayer");
			mMultiFunPlayer.release();
			mMultiFunPlayer = null;
			log.debug("After Release MediaPlayer");
			mStatus = 1;
		}
	}

	/**
	 * The mode is stored first so that message 16 can read it. With mStatus 1, the activity
	 * finishes for every closemode, including 2.
	 */
	private void stopPlayerIfNecessary(int closemode) {
		log.debug("stopPlayerIfNecessary  , mStatus " + mStatus
				+ ", mPlayerClosingMode =" + closemode);
		mPlayerClosingMode = closemode;
		// 播放器已经关闭，跳转
		if (1 == mStatus) {
			log.debug("The player has stopped!");
			finish();
		} else // 先 stop 后 release 播放器
		{
			if (mPlayerClosingMode == 1) {
				// 超时后强制结束Activity
				mCallBackHandler.sendEmptyMessageDelayed(
						FOR_TO_FINISH_ACTIVITY, 6 * 1000);

				saveVideoPlayInfo();

			} else if (mPlayerClosingMode == 2) {
				pausePlayer();
				return;
			} else if (mPlayerClosingMode == 0) {
				// Keeps the position for the rebuild and returns before the full reset below, so
				// screen mode and mIsGLViewOpened stay as they are.
				mLayoutOperationHandler.sendEmptyMessage(41);
				mContinueTime = mPlayingTime;
				destroyPlayer();
				mGLVideoView.uninitVideo(false);
				return;
			}
			// Full teardown for mode 1 and any mode other than 0 and 2.
			mSeekBar.setSecondaryProgress(0);
			destroyPlayer();

			mGLVideoView.uninitVideo(true);
			mIsGLViewOpened = false;
			mIsFirstPlay = true;
			mScreenMode.reset();
		}
	}

	private void onPlayCompleted() {
		mLayoutOperationHandler.sendEmptyMessage(40);
		mLayoutOperationHandler.sendEmptyMessage(18);

		CommonUtils.showToast(this,
				getString(R.string.player_play_completed),
				Toast.LENGTH_SHORT);
		// Returns 0 only when a next video starts; startNextPlay as written returns 1, so this
		// ends in exit().
		int ret = playNextVideo();
		if (ret == 0) {
			mLayoutOperationHandler.sendEmptyMessage(48);
		} else // 没有下一个视频
		{
			exit();
		}
	}

	/**
	 * 停播
	 */
	@Override
	public void exit() {
		// 通知恢复本地下载任务
		sendBroadcast(new Intent("restore_local_download_after_play"));
		// 正在初始化中...
		if (19 == mStatus) {
			CommonUtils.logMessage("exit-->Initing...Pls wait..");
		}
		mLoadingDialog = PlaybackHelper.showProgressDialog(
				getString(R.string.player_exitting), this);
		mBufferingRL.setVisibility(View.GONE);
		stopPlayerIfNecessary(1);
	}

	private int playNextVideo() {

		int nRetVal = 1;
		int playProgress = mSeekBar.getProgress();
		// The seek bar moves forward by 30 before switching; if startNextPlay throws, nRetVal
		// stays 1, meaning no next video.
		mSeekBar.setProgress(playProgress + 30);
		// 切换为下一个
		try {
			log.debug(" PlayNextVideo_FlvPlayer begin ");
			nRetVal = startNextPlay(true);
			log.debug(" PlayNextVideo_FlvPlayer begin nRetVal : " + nRetVal);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return nRetVal;
	}

	private void readyPlayNextVideo() {
		log.debug("readyPlayNextVideo..... ");

		if (mLoadingDialog == null) {
			mLoadingDialog = PlaybackHelper
					.showProgressDialog(
							getResources().getString(
									R.string.player_switching_video), this);
		}
		mLayoutOperationHandler.sendEmptyMessage(18);

		// Mode 0 makes the close message rebuild a player instead of finishing.
		stopPlayerIfNecessary(0);
	}

	private int startNextPlay(boolean bPlayNextVideo) {
		int nRetVal = 1;

		log.debug(" StartNextPlay bPlayNextVideo : " + bPlayNextVideo);
		if (mCurPlayMode.isVod()) {

		} else {

		}
		return nRetVal;
	}

	private void onDownLoadEnginInitialized() {
		log.debug("onDownLoadEnginInit........");

		if (mCurPlayMode.isVod())
			mVideoResolution.refreshBackgrounds();
	}

	private void initGlVideoVideo() {
		log.debug(" initGlVideoVideo begin ");
		// Stays 0×0 when there is no player.
		int width = 0;
		int height = 0;

		if (mMultiFunPlayer != null) {
			// 获取视频的尺寸
			width = mMultiFunPlayer.getVideoWidth();
			height = mMultiFunPlayer.getVideoHeight();
		}
		try {
			mGLVideoView.updateVideoRect(width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug(" initGlVideoVideo end width : " + width + " , height "
				+ height);
	}

	@Override
	protected void resumePlayer() {
		if (mMultiFunPlayer != null) {
			mMultiFunPlayer.resume();
		}
	}

	@Override
	protected void pausePlayer() {
		if (mMultiFunPlayer != null) {
			mMultiFunPlayer.pause();
		}
	}

	@Override
	protected void seekToBySecond(int time) {
		try {
			mMultiFunPlayer.seekTo(time);
			dragBufferStartTime = System.currentTimeMillis();	
		} catch (Exception e) {
			log.info("catch a exception!");

			e.printStackTrace();
		}
		
		// Set even if seekTo throws, so the next playing message still closes a drag-buffer
		// interval.
		isDragBuffering = true;
	}

	@Override
	protected void switchVideoResolution(int level) {
		// Only in playing, paused or buffering states. The quality is set before stopping so case
		// 16 picks the URL for the new level.
		if (mStatus == 4
				|| mStatus == 5
				|| mStatus == 12) {
			mLoadingDialog = PlaybackHelper
					.showProgressDialog(
							getString(R.string.player_switching_video), this);
			mCurPlayMode.setQuality(level);
			mVideoResolution.setModeIcon(level);
			mBufferingRL.setVisibility(View.GONE);
			stopPlayerIfNecessary(0);

		}
	}
	
	private Timer speedReportTimer = null;
	/**
	 * Summed download speeds and their count since the last report, shared with the handler under
	 * the activity lock.
	 */
	private float total_speed = 0;
	private int total_num = 0;
	private void startSpeedReport()
	{
		log.info("startSpeedReport");
		if (speedReportTimer == null) {
			speedReportTimer = new Timer();
		}
		
		// Runs on the Timer's own thread: first after SPEED_TIME (300000 ms, 5 minutes), then
		// every 5 minutes.
		speedReportTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (has_opend && report_num <= SPEED_MAX_REPORT_TIMES) {
						float average_speed;
						synchronized (XLMediaPlayActivity.this) {
						log.info("total_speed = " + total_speed + " total_num = " + total_num);
						// Example: speeds summing to 3000 over 300 ticks give an average of 10.
						average_speed = total_speed / total_num;						
						total_speed = 0;
						total_num = 0;
						}
						// Counts 0, 1 and 2 pass the <= 2 test, so at most three reports go out
						// per open, at 5, 10 and 15 minutes.
						report_num ++;
						
						String d_errorcode = mCurPlayMode.getTaskGcid();
						mTongjishanbao.reportPlaySpeedStat(d_errorcode,
								average_speed, mNowPlayUrl, final_server_host);														
						mTongjishanbao.reportPlaySpeed(d_errorcode,
								average_speed);

					}
				}
			}, SPEED_TIME, SPEED_TIME);	
	}
	private boolean has_switch_definition = false;
	/**
	 * True between the open (3) and close (16) messages; it gates speed accumulation and timed
	 * reports.
	 */
	private boolean has_opend = false;
	private int report_num = 0;
	private int buffer_report_num = 0;
	private final int SPEED_TIME = 300000;
	private final int SPEED_MAX_REPORT_TIMES = 2;
	private long first_buffer_start_time = 0;
	private int opening_time = 0;
	/**
	 * The total_num > 0 check keeps the division valid. Reset of the counters lets the next open
	 * start fresh, and a null timer makes a second call do nothing.
	 */
	private void stopSpeedReport()
	{
		log.info("stopSpeedReport");
		if (speedReportTimer != null) {

			if (report_num == 0 && total_num > 0 && total_speed > 0) {
				// 尚未分段上报过，退出前上报本次播放的平均速度
				log.info("total_speed = " + total_speed + " total_num = " + total_num);
				float average_speed = total_speed / total_num;				
				String d_errorcode = mCurPlayMode.getTaskGcid();
				mTongjishanbao.reportPlaySpeedStat(d_errorcode,
						average_speed, mNowPlayUrl, final_server_host);						
				mTongjishanbao.reportPlaySpeed(d_errorcode,
						average_speed);
			}
			
			speedReportTimer.cancel();
			int nIntPurge = speedReportTimer.purge();
			log.info("purge TimerTask = " + nIntPurge);

			// 重置统计数据
			total_speed = 0;
			total_num = 0;
			report_num = 0;
			speedReportTimer = null;
		}
	}
}
