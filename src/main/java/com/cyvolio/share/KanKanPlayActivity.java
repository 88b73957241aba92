/*
 * Plays a video through the kankan MediaPlayer on a SurfaceView. For play mode 2, onCreate asks
 * mDEngine to create a task, and mCallBackHandler later receives the task id and play URL;
 * playback then starts once both the URL and the surface exist. startPlayer builds a fresh player,
 * wires its listeners and prepares asynchronously; onPrepared leads to continueAfterShowTip, which
 * reads the duration, seeks to mBeginTime, starts the one-second tick timer and starts playback
 * 300 ms later. The integer mStatus, shared with the base class, drives the flow (1 waiting, 3
 * preparing, 4 playing, 5 paused, 12 buffering, -1 error, 519 completed), and buffering events in
 * mode 2 feed statistics reports.
 */
package com.cyvolio.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kankan.media.MediaPlayer;
import com.cyvolio.share.broadcast.LocalPlayMode;
import com.cyvolio.share.playback.lifecycle.PlaybackHelper;
import com.cyvolio.share.service.CdnClient;
import com.cyvolio.share.service.NameCount;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class KanKanPlayActivity extends BasePlayActivity {
	
	private Logger log = new Logger(KanKanPlayActivity.class);
	
	private MediaPlayer mPlayer;
	
	private SurfaceHolder mSurfaceHolder;
	
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mVideoWidth;
	private int mVideoHeight;
	
	/**
	 * These defaults are overwritten in onCreate with sizes measured through CommonUtils.
	 */
	private int mScreenWidth = AppConfig.screenWidth;
	private int mScreenHeight = AppConfig.screenHeight;
	
	/**
	 * Modes cycle 0, 1, 2, 0 in changeScreenSize, and they also index mScreenId.
	 */
	public static final int ORIGIN_SIZE = 0; 
	public static final int SUITABLE_SIZE = 1;
	public static final int FILL_SIZE = 2;
	
	/**
	 * Message id handled by mCallBackHandler; it is kept apart from the other ids that handler
	 * handles (1, 4, 6, 8, 101).
	 */
	private final int UPDATE_TIME = 100001;
	
	private boolean mIsSurfaceViewCreated;
	
	private Timer mTimer;
	
	/**
	 * Zero means no task yet; exit deletes a task only when this is nonzero.
	 */
	private int mTaskId;
	
	/**
	 * Summed from speed messages (case 8) and averaged in stopSpeedReport.
	 */
	private float total_speed;
	private int total_num;
	private boolean has_opend;
	private int buffer_report_num = 0;
	private long first_buffer_start_time = 0;
	/**
	 * Holds the string "null" until the first buffering start in mode 2 fetches the real host; it
	 * is fetched only once.
	 */
	private String final_server_host = "null";
	private boolean has_got_final_server_host;
	/**
	 * Until the first buffering end in mode 2, buffering events force extra to 0, so the report
	 * type is -3 (first buffering) unless a switch is in progress.
	 */
	private boolean has_first_bufferd;
	/**
	 * True from switchVideoResolution until the next buffering start or input-opened event; while
	 * set, reports use type -4 and continueAfterShowTip seeks back without resizing the surface.
	 */
	private boolean mIsSwithch = false;

	private CdnClient mVodSpeedTestEngine;
	
	public ProgressDialog mDialog;
	
	//配置网络提示.
	public Dialog mSetNetworkDialog;
	public String mfilename;
	
	private String mUrl;
	/**
	 * Runs on the Timer thread once per second and locks the activity, the same monitor used by
	 * exit and destroyPlayer, so it never reads a player that is being released. UI work is handed
	 * to mCallBackHandler because this thread is not the UI thread.
	 */
	private class PlaybackTickTask extends TimerTask {

		@Override
		public void run() {
			synchronized (KanKanPlayActivity.this) {
			if(mPlayer !=null){
				if(mPlayer.isPlaying()){
					// Counts only seconds in which the player is actually playing; the trial
					// countdown reads this value.
					mHasPlayedTime ++;
				}
				// 4: playing, 12: buffering
				if(mStatus == 4||mStatus == 12){
					int curTime = mPlayer.getCurrentPosition();
					mPlayingTime = curTime / 1000;
					if(mStatus == 4){
						// A trial countdown is shown only for VOD when isExpAvail is false.
						if(!isExpAvail && mCurPlayMode.isVod()){
							mCallBackHandler.obtainMessage(UPDATE_TIME).sendToTarget();
						}
						// Progress updates wait until the duration is known, so the seek bar max
						// is already set.
						if(0 != mMovieDuration){
							mCallBackHandler.sendEmptyMessage(101);
						}
					}
				}
			}
			}
		}
	}
	
	/**
	 * The first call to changeScreenSize, in continueAfterShowTip, advances this to SUITABLE_SIZE.
	 */
	public int mScreenType = ORIGIN_SIZE;
	
	/**
	 * Indexed by mScreenType, with the drawables shifted by one against the mode constants: in
	 * ORIGIN_SIZE the suitable drawable is shown, in SUITABLE_SIZE the fill one, and so on.
	 */
	public int[] mScreenId = {R.drawable.play_screen_suitable_gnr, R.drawable.play_screen_fill_gnr, R.drawable.play_screen_origin_gnr};
	public boolean mIsViewRemoved = true; 
	/**
	 * Set by changeScreenSize and consumed once in onResume.
	 */
	public boolean mIsScreenChanged = false;
	
	@Override
	public void tryToLaunchPlayer() {
		mDialog = new ProgressDialog(this);
		// Back pressed while fetching exits the player; returning false still lets the dialog
		// handle the key itself.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					exit();
					dialog.dismiss();
				}
				return false;
			}
		});
		CommonUtils.showProgressDialog(mDialog, "正在为您获取影片");
		// Only mode 2 creates a task. Local mode (-1) needs none, because surfaceCreated builds
		// the URL and starts playback.
		if (mPlayMode != -1 && mPlayMode == 2) {
			mDEngine.createKankanTask(mCurPlayMode.getPlayUrl(), mCookie, mCallBackHandler);
		}
	}
	
	/**
	 * Cancels the one-second tick timer. For any mode other than 0, it also stops the speed timer
	 * that startPlayer started.
	 */
	private void stopTimer() {
		log.debug("stopTimer begin (null != mTimer) : " + (null != mTimer));
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mCurPlayMode.getPlayMode() != 0) {
			mDEngine.stopSpeedTimer();
		}
		
		log.debug("End stopTimer mPlayMode : " + mCurPlayMode.getPlayMode());
	}
	
	@Override
	public synchronized void exit() {
		
		// The teardown order matters. Play info is saved first, the player is released under the
		// lock, the average speed is reported from the totals gathered so far, the timers stop,
		// and the network task is deleted; local mode has no task to delete.
		mDialog = new ProgressDialog(this);
		CommonUtils.showProgressDialog(mDialog, "正在退出播放器");
		saveVideoPlayInfo();
		destroyPlayer();
		stopSpeedReport();
		stopTimer();
		
		log.info("exit mTaskId = " + mTaskId);
		if (mTaskId != 0 && -1 != mCurPlayMode.getPlayMode())
		{
			mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
		}
		
		finish();
		
		log.debug(" exit end");
	}
	
	/**
	 * Both the URL (case 6) and the surface (surfaceCreated) must be ready. Whichever arrives last
	 * starts playback, and the status-1 check turns a second call into a no-op once preparing has
	 * set status 3.
	 */
	private void startPlayerIfNecessary(){
		log.debug("startPlayerIfNecessary mIsSurfaceViewCreated=" + mIsSurfaceViewCreated + ",mStatus=" + mStatus);
		if(mIsSurfaceViewCreated && mStatus == 1){
			startPlayer();
		}else{
			log.info("startPlayerIfNecessary failed mIsSurfaceViewCreated = " + mIsSurfaceViewCreated);
			
			CommonUtils.dismissProgressDialog(mDialog);
		}
		
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mVodSpeedTestEngine = new CdnClient();
        
        mScreenWidth = CommonUtils.getScreenWidth(this);
        mScreenHeight = CommonUtils.getScreenHeight(this);
        playerType = 0;
        // Status 1 is what startPlayerIfNecessary requires to start playback.
        mStatus = 1;
        isSwitchBackGround = false;
        
		initSurfaceHolder();
        
		tryToLaunchPlayer();
	}
    
	public void initSurfaceHolder(){
		mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {	
        	// Tells a re-creation of the surface, such as after returning from the background,
        	// apart from the first creation.
        	private boolean surfaceWasDestroyed = false;
        	@Override
        	public void surfaceDestroyed(SurfaceHolder holder) {	
        		mIsSurfaceViewCreated = false;
        		log.debug("surfaceDestroyed holder=" + holder);
        		surfaceWasDestroyed = true;
        		// The player draws into this surface, so it is released together with it.
        		destroyPlayer();
        	}

        	@Override
        	public void surfaceCreated(SurfaceHolder holder) {
        		mIsSurfaceViewCreated = true;
        		mSurfaceHolder = holder;
        		log.debug("surfaceCreated holder = " + holder + ",isDestroyed=" + surfaceWasDestroyed);
        		// On re-creation, playback restarts directly with the saved mUrl, skipping the
        		// status check; mBeginTime set in onStop lets it seek back.
        		if (surfaceWasDestroyed) {
        			startPlayer();
        			surfaceWasDestroyed = false;
            	} else if (-1 == mCurPlayMode.getPlayMode()) {
            		LocalPlayMode p = (LocalPlayMode)mCurPlayMode;
            		mUrl = p.getFilePath() + p.getFileName();
           			if(mDialog!=null){
           				CommonUtils.dismissProgressDialog(mDialog);
           			}
           		startPlayer();
            	} else if (mUrl != null) {
            		startPlayerIfNecessary();
            	}
        	}

        	@Override
        	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        		log.debug("surfaceChanged");
        		mSurfaceWidth = width;
        		mSurfaceHeight = height;
        	}
        });
        
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onStop() {
		
		// Remembering the position lets the player, re-created when the surface returns, seek back
		// to where playback stood.
		super.onStop();
		PlaybackHelper.releaseWakeLock();
		isSwitchBackGround = true;
		mBeginTime = mPlayingTime;
	}
	
	private boolean isSwitchBackGround = false;
	
	@Override
	public void onResume() {
		log.debug("onResume begin isSwitchBackGround :" + isSwitchBackGround + " , mbStartSystemPlayer : "
				+  " , mIsViewRemoved : " + mIsViewRemoved + " , mIsServiceBinded : ");
		super.onResume();
		PlaybackHelper.waitForKeyguardUnlock(this);
		PlaybackHelper.acquireWakeLock(this);
		// Returning from the background rebuilds the player, and changeScreenSize then advances
		// the mode again, so it is stepped back one here first. For example FILL_SIZE (2) becomes
		// 1 and is advanced back to 2; ORIGIN_SIZE (0) becomes 2 and wraps back to 0.
		if (isSwitchBackGround) {
			if (mIsScreenChanged) {
				if (mScreenType == ORIGIN_SIZE) 
				{
					mScreenType = FILL_SIZE;
				} else {
					mScreenType = mScreenType - 1;
				}
				mIsScreenChanged = false;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer again in case the activity is destroyed without exit having run.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mDialog!=null){
			CommonUtils.dismissProgressDialog(mDialog);
		}
		PlaybackHelper.abandonAudioFocus(this);

		log.debug("End onDestroy ");
	}
	
	private void startPlayer(){
		log.debug("startPlayer mUrl=" + mUrl + ",mSurfaceHolder=" + mSurfaceHolder);
		
		
		// Releases any earlier player, so only one instance is alive at a time.
		destroyPlayer();
		
		mPlayer = new MediaPlayer();
		mPlayer.setOnPlaybackBufferingUpdateListener(new MediaPlayer.OnPlaybackBufferingUpdateListener() {
			
			@Override
			public void onPlaybackBufferingUpdate(MediaPlayer mp, int arg1) {
				log.debug("onPlaybackBufferingUpdate arg1 = " + arg1);
			}
		});
		
		
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				log.debug("onBufferingUpdate percent=" + percent);
				
			}
		});
		
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				log.info("onInfo what=" + what + ",extra=" + extra);
				switch(what){
				// Buffering started.
				case 701: // buffering started
					mStatus = 12;
					
					if (mBufferingRL.getVisibility() != View.VISIBLE) 
					{
						mBufferingRL.setVisibility(View.VISIBLE);
					}
					
                    bufferTimes++;
                    
                    bufferStartTime = System.currentTimeMillis();
                    
                    // Before the first buffering has ended, the event is treated as first
                    // buffering.
                    if (!has_first_bufferd) {
                        extra = 0;
                    }
                    
                    if (mPlayMode == 2) {
                    
	                    if (!has_got_final_server_host) {
	                        final_server_host = mDEngine.getVodFinalServerHost(mTaskId);
	                        has_got_final_server_host = true;
	                    }
	                    
	                    int op = getBufferReportType(extra);

	                    mTongjishanbao.reportBufferStat(mCurPlayMode.getTaskGcid(), mPlayingTime, op, mNowPlayUrl, final_server_host);
	            		mTongjishanbao.reportPlayStat(TongjifileName, mCurPlayMode.getQuality() , TongjifileGcid, mPlayingTime, op);
						// A rebuffer (-2) triggers background registration, while first buffering
						// (-3) stores its start time so the buffering-end branch can measure its
						// length.
						if (-2 == op) {
							// 开始重新缓冲了
							mVodSpeedTestEngine.registerUserInBackground(mDEngine.memberInfo.userid);
						} else if (-3 == op) {
							
							first_buffer_start_time = bufferStartTime;
						}

						
                    }
                    
            		// A switch counts as done at its first buffering event. The flag is cleared
            		// only after reporting, so that report already used type -4.
            		if (mIsSwithch)
            		{
            			PlaybackHelper.dismissDialog(mLoadingDialog);
            			mIsSwithch = false;
            		}
					break;
				case 702: // buffering ended
					mStatus = 4;
					hideWaitingRlDelay();
					if (mPlayMode == 2) {
						
	                    bufferEndTime = System.currentTimeMillis();
	                    // For example, a start at 1000 and an end at 3500 add 2500 ms to
	                    // bufferDuration. When extra is 1 (after a drag), the same amount is also
	                    // added to bufferDurationAfterDrag.
	                    long buffer_during = bufferEndTime - bufferStartTime;
	                    
	                    if (!has_first_bufferd) {
	                    	has_first_bufferd = true;
	                        extra = 0;
	                    }
	                    if (buffer_during > 0)
	                    {
	                    	bufferDuration = bufferDuration + buffer_during;
	                    	if (extra == 1)
	                    	{
	                    		bufferDurationAfterDrag= bufferDurationAfterDrag + buffer_during;
	                    	}
	                    }
	                    int op = getBufferReportType(extra);
	                    
	                    // The first-buffer time runs from the timestamp stored at the matching
	                    // buffering start up to now.
	                    if (-3 == op) {

	                    	long time_dur = System.currentTimeMillis() - first_buffer_start_time;
	                    	mTongjishanbao.reportFirstBufferStat(mCurPlayMode.getTaskGcid(), time_dur, final_server_host);
		            		mTongjishanbao.reportFirstBufferStat(TongjifileName, mCurPlayMode.getQuality(), TongjifileGcid, time_dur);

	                    }
					}
				
					break;
				case 1002: // input opened
					mStatus = 4;
					// Once set, this flag stops startPlayer from overwriting the loading start
					// time on later prepares, for example after a switch.
					has_opend = true;
					if (mIsSwithch)
            		{
            			PlaybackHelper.dismissDialog(mLoadingDialog);
            			mIsSwithch = false;
            		}
					
					hideWaitingRlDelay();
					
					// The start-play notice goes out once per open, on a separate thread, and the
					// flag is set true again by switchVideoResolution.
					if (should_ui_notify_start_play) {
						if (mPlayMode == 2) {
							new Thread(new Runnable()
							{
		                         @Override
		                           public void run()
		                           {
		                        	   int ret = mDEngine.uiNotifyStartPlay(mTaskId);
		                               log.debug("uiNotifyStartPlay mTaskId = " + mTaskId + " ret = " + ret);
		                            
		                           }
		                    }).start();
							should_ui_notify_start_play= false;
						}
                    }
					break;
				}
				
				return false;
				
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Codes -38 and 1 are not stored in errorCode. Only three (1, extra) pairs exit
				// the player; every other error just sets status -1. Every error returns true.
				if(what != -38&&what!=1){
					errorCode = what;
				}
				mStatus = -1;
				log.info("onError:<" + what + ", " + extra + ">");
				if((what == 1)&&(extra == Integer.MIN_VALUE)){
					CommonUtils.showToast(KanKanPlayActivity.this, "不支持该视频格式", Toast.LENGTH_LONG);
					exit();
				}else if((what == 1)&&(extra == -11)){
					CommonUtils.showToast(KanKanPlayActivity.this, "请求超时", Toast.LENGTH_LONG);
					exit();
				}else if((what == 1)&&(extra == -18)){
					CommonUtils.showToast(KanKanPlayActivity.this, "请求数据错误", Toast.LENGTH_LONG);
					exit();
				}
				return true;
			}
		});
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				log.info("onSeekComplete mStatus=" + mStatus);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				log.debug("onCompletion mStatus=" + mStatus);
				
				// Status 519 marks completion before the player exits.
				mStatus = 519;
				mLayoutOperationHandler.sendEmptyMessage(40);
				CommonUtils.showToast(KanKanPlayActivity.this, "播放完成", Toast.LENGTH_LONG);
				exit();
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Loading time is measured once, from startloadingtime to the first prepare.
				if (!hasloaded) {
					endloadingtime = System.currentTimeMillis();
					log.info("endloadingtime = " + endloadingtime);
					hasloaded = true;
				}
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				log.debug("onPrepared mVideoWidth=" + mVideoWidth + ",mVideoHeight=" + mVideoHeight);
				
				CommonUtils.dismissProgressDialog(mDialog);
				mStatus = 3;
				
				// Zero dimensions, as with no video track yet, leave the surface size alone.
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
				}
				continueAfterShowTip();
			}
		});
		
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setDisplay(mSurfaceHolder); 
		mPlayer.setScreenOnWhilePlaying(true);
		// Keeps the surface buffer matched to the stream when its size changes mid-playback.
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				log.debug("onVideoSizeChanged width=" + width + ",height=" + height);
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
					mSurfaceView.requestLayout();
				}
			}
		});
		try{
			mLayoutOperationHandler.sendEmptyMessage(40);
			mLayoutOperationHandler.sendEmptyMessage(42);
			mPlayer.reset();
			mPlayer.setDataSource(mUrl);
			// Preparing is asynchronous; playback continues in onPrepared, then
			// continueAfterShowTip.
			mPlayer.prepareAsync();
			log.info("prepareAsync");
			mStatus = 3;
			
			if (!has_opend){
				startloadingtime = System.currentTimeMillis();
				log.info("startloadingtime = " + startloadingtime);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			CommonUtils.dismissProgressDialog(mDialog);
			CommonUtils.showToast(KanKanPlayActivity.this, "播放失败", Toast.LENGTH_LONG);
			exit();
			return;
		}
		// Speed samples come back as message 8 to mCallBackHandler.
		if (mPlayMode != -1) {
			mDEngine.startSpeedTimer(mTaskId, mCallBackHandler);
		}
		
	}
	
	@Override
	protected void continueAfterShowTip() {
		// Milliseconds are converted to whole seconds with truncation, so for example 5400500 ms
		// gives 5400.
		mMovieDuration = mPlayer.getDuration() / 1000;
		mCurPlayMode.setLength((int)mMovieDuration);
		mSeekBar.setMax((int) mMovieDuration);
		mDurationTime.setText(CommonUtils.formatDuration((int) mMovieDuration));
		mLayoutOperationHandler.sendEmptyMessage(43);
		mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
		disappearInSeconds(6000);
		mStatus = 4;
		
		startTimer();
		
		log.debug("continueAfterShowTip mIsSwithch="+mIsSwithch +",mBeginTime="+mBeginTime);
		// After a switch, the saved position is restored without a range check, and the screen
		// mode is left unchanged.
		if (mIsSwithch)
		{
			seekToBySecond(mBeginTime);
		}else{
			// A normal start seeks only when the saved second lies within [0, duration).
			if (mBeginTime >=0&&mBeginTime<mMovieDuration) {
				mLayoutOperationHandler.sendEmptyMessage(40);
				mLayoutOperationHandler.sendEmptyMessage(42);
				mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
				seekToBySecond(mBeginTime);
			}
		    changeScreenSize();
		}
		// Start is delayed 300 ms through the handler, so the seek and layout requests queued
		// above go first.
		mCallBackHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPlayer.start();
			}
		}, 300);
	}
	
	/**
	 * The buffering overlay is hidden 300 ms later, on the handler's thread.
	 */
	private void hideWaitingRlDelay() {
		mCallBackHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mBufferingRL.getVisibility() == View.VISIBLE) {
					mBufferingRL.setVisibility(View.GONE);
				}
			}
		}, 300);
	}
	
	/**
	 * Calling this again is harmless, because the null check keeps it to a single timer. The first
	 * tick runs at once, then every 1000 ms.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new PlaybackTickTask(), 0, 1000);
		}
	}
	
	/**
	 * Built when the activity is constructed, so messages run on that thread's looper; timer,
	 * speed and task callbacks use it to reach the UI.
	 */
	private Handler mCallBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101: // update seek bar and played time
				mCaptionTextView.updateCaption(mPlayingTime);
				mSeekBar.setProgress(mPlayingTime);
				mPlayedTime.setText(CommonUtils.formatDuration(mPlayingTime));
				break;
			case UPDATE_TIME:
				if(mTvTryViedoTime.getVisibility() != View.VISIBLE){
					mTvTryViedoTime.setVisibility(View.VISIBLE);
				}
				// The remaining time is clamped at 0. Once played seconds reach VEDIO_TRY_TIME,
				// layout message 10 is sent on every later update.
				int leftTime = VEDIO_TRY_TIME - mHasPlayedTime;
				if(leftTime<=0){
					leftTime = 0;
				}
				mTvTryViedoTime.setText("预览剩余时间："+leftTime+"秒");
				if(mHasPlayedTime>=VEDIO_TRY_TIME){
					mLayoutOperationHandler.obtainMessage(10).sendToTarget();
				}
				break;
			case 1: // task created, running
				log.debug("createKankanTask RUNNING isFinishing()=" + isFinishing());
				mTaskId = msg.arg1;
				// A task that arrives after the user left is deleted, so it does not stay running.
				if (isFinishing()) {
					mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
				} else {
					mDEngine.startGetUrlTimer(mTaskId, mCallBackHandler);
				}
				break;
			case 6: // task ready, play url available
				log.debug("createKankanTask READY isFinishing()=" + isFinishing());
				// The name holds the play URL and the count holds the task id.
				NameCount nc = (NameCount) msg.obj;
				mUrl = nc.name;
				mTaskId = nc.count;
				if (isFinishing()) {

					mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
				} else {
					startPlayerIfNecessary();
				}
				
				break;
			case 4: // task creation failed
				CommonUtils.dismissProgressDialog(mDialog);
				CommonUtils.showToast(KanKanPlayActivity.this, getString(R.string.info_for_kankan_create_task_error),
						Toast.LENGTH_LONG);
				
				exit();
				finish();
				break;
			case 8: { // download speed update
				if (mCurPlayMode.isVod()) {
					mPlaySpeed.setText(convertNetSpeed(msg.arg1, 1));
				}
				
				// The division is integer division before the float add, so for example an arg1 of
				// 3000 adds 2.
				total_speed = total_speed + msg.arg1/1024;
				total_num = total_num + 1;
				
				break;
			}
		}
		
	}
	};
	
	@Override
	public void changeScreenSize(){
		// If reading the size throws, the method returns before the mode advances.
		int videoWidth = 0;
		int videoHeight = 0;
		try{
			videoWidth = mPlayer.getVideoWidth();
			videoHeight = mPlayer.getVideoHeight();
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		mScreenType++;
		mIsScreenChanged = true;
		if(mScreenType>FILL_SIZE)
		{
			mScreenType = ORIGIN_SIZE;
		}
		log.debug("changeScreenSize mScreenType=" + mScreenType);
		mPlayScreen.setBackgroundResource(mScreenId[mScreenType]);
		float movieProportion;
		if(FILL_SIZE == mScreenType){
			
			videoWidth = mScreenWidth;
			videoHeight = mScreenHeight;
			
		}else if(ORIGIN_SIZE != mScreenType)
		{
			
			// Aspect ratios are compared by cross multiplication. For example, video 640x480 on a
			// 1920x1080 screen gives 921600 > 691200, so the size becomes 1440x1080 (640*1080/480
			// + 0.5, truncated). A 1280x720 video on that screen takes the else branch and gives
			// 1920x1080.
			if (mScreenWidth * videoHeight > mScreenHeight * videoWidth) {
				movieProportion = videoWidth; 
				videoWidth = (int) (movieProportion * mScreenHeight / videoHeight + 0.5);
				videoHeight = mScreenHeight;
			} else {
				movieProportion = videoHeight;
				videoHeight = (int)(movieProportion * mScreenWidth / videoWidth + 0.5);
				videoWidth = mScreenWidth;
			}
		
		}
		
		// In ORIGIN_SIZE the surface keeps the video's own pixel size.
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = videoWidth;
		lp.height = videoHeight;
		mSurfaceView.setLayoutParams(lp);
		
	}
	
	@Override
	public void resumePlayer() {
		log.debug("resumePlayer mStatus=" + mStatus);
		if(mPlayer!=null){
			try{
				// Status becomes 4 only if start succeeds, while the button and auto-hide update
				// either way.
				mPlayer.start();
				mStatus = 4;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			disappearInSeconds(6000);
			mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
		}
	}
	
	private void stopSpeedReport() {
    	
    	// Float division by zero does not throw, and the total_num > 0 test below drops that case.
    	float average_speed = total_speed/total_num;
    	
    	if ((mPlayMode == 2)&&(total_num > 0)&&(average_speed > 0)) {
    	
            String mGcid = mCurPlayMode.getTaskGcid();
            mTongjishanbao.reportPlaySpeedStat(mGcid, average_speed, mNowPlayUrl, final_server_host);
			mTongjishanbao.reportPlaySpeed(mGcid, average_speed);

            
    	}
    }
	
	@Override
	public void pausePlayer() {
		log.debug("pausePlayer mStatus=" + mStatus);
		if(mPlayer!=null){
			// The saved position lets a resolution switch or a resume return to this second.
			mStatus = 5;
			mBeginTime = mPlayingTime;
			log.debug("mBeginTime=" + mBeginTime);
			try{
				mPlayer.pause();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			disappearInSeconds(6000);
			mStartPausePlay.setBackgroundResource(R.drawable.play_start_selector);
		}
	}
	
	private void destroyPlayer(){
		synchronized (this) {
		if(mPlayer !=null){
			// Stop may throw in some player states. The exception is swallowed so that release and
			// nulling still run, under the same lock the tick task holds.
			try {
				mPlayer.stop();
			} catch (Exception e) {
			}
	        mPlayer.release();
	        mPlayer = null;
		}
		}
		
	}
	
	@Override
	public void seekToBySecond(int time) {
		if (mPlayer != null) {
			log.debug("seekToBySecond time = " + time + ",mCurPlayMode=" + mCurPlayMode.getPlayMode());
			// Seconds are converted to the player's milliseconds. VOD enters status 12 so the tick
			// task keeps updating the time during the seek.
			mPlayer.seekTo(time * 1000);
			if (mCurPlayMode.isVod()) {
				mStatus = 12;
			}
		}
	}
	
	@Override
	protected void switchVideoResolution(int quality) {
		
		log.debug("switchVideoResolution mStatus=" + mStatus);
		// Switching is allowed only while playing, paused or buffering, so a second request during
		// a switch (status 1) is ignored.
		if (mStatus == 4 || mStatus == 5 || mStatus == 12) {
			
			mLayoutOperationHandler.sendEmptyMessage(41);
			
			mLoadingDialog = PlaybackHelper.showProgressDialog(getString(R.string.player_switching_video), this);
			
			mBeginTime = mPlayingTime;
			// Status 1 lets case 6 restart playback through startPlayerIfNecessary when the
			// switched task reports its new URL.
			mStatus = 1;
			destroyPlayer();
			
            should_ui_notify_start_play = true;

            mCurPlayMode.setQuality(quality);
            mVideoResolution.setModeIcon(quality);

			String mTempURL = mCurPlayMode.urlsByQuality.get(mCurPlayMode.getQuality());
            mDEngine.switchKanKanTask(mCallBackHandler, mTaskId, mTempURL, mCookie);
            mIsSwithch = true;
		}
	}
	
	// -4: after a resolution switch, -3: first buffering, -5: after a drag, -2: rebuffering
    private int getBufferReportType(int bufferDrag) {

    	// An active switch overrides the drag code, and an extra outside 0 to 2 returns 0.
    	int op = 0;
    	if (mIsSwithch)
    	{
    		op = -4;
    	}else{
	    	switch (bufferDrag) {
	    	 
	    	case 0:
	    		op = -3;
	            break;
	    	case 1:
	    		op = -5;
	            break;
	    	case 2:
	    		op = -2;
	            break;
	    	}
    	}
    	
    	return op;
    	
    }

}
