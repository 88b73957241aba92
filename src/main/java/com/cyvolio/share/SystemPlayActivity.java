/*
 * Plays a video with Android's MediaPlayer drawn onto the inherited SurfaceView. onCreate starts a
 * private looper thread, and in play mode 2 asks the download engine for a task; the engine's
 * replies come back on mCallBackHandler with the task id and the play URL. Playback starts only
 * when the surface exists and the URL is ready, whichever comes second, and the player is rebuilt
 * when the surface comes back from the background. A one-second timer samples the position and
 * hands UI updates to mCallBackHandler, while exit stops the timers, destroys the player on the
 * looper thread and deletes any remote task. The mStatus codes 1, 3, 4, 5, 12, -1 and 519 gate
 * resume, seek, timer updates and resolution switching.
 */
package com.cyvolio.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvolio.share.broadcast.LocalPlayMode;
import com.cyvolio.share.playback.lifecycle.PlaybackHelper;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.NameCount;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/** 
 * 使用系统播放器进行播放
 */
public class SystemPlayActivity extends BasePlayActivity {
    /**
     * 日志记录
     */
    private Logger log = new Logger(SystemPlayActivity.class);
    /**
     * 下载引擎
     */
    private DownloadEngine mDownloadEngine;
    /**
     * 播放器
     */
    private MediaPlayer mPlayer;
    /**
     * 播放地址
     */
    private String mUrl;
    /**
     * 任务id，主要用于调用下载引擎接口
     */
    private int mTaskId;
    /**
     * 播放进度定时器
     */
    private Timer mTimer;
    /**
     * 文件名
     */
    public String mfilename;
    /**
     * 自动更新按钮显示与作如文字信息，自动更新剩余试看时间等
     */
    private final int  UPDATE_TIME             = 100001;
    /**
     * 屏幕的宽和高
     */
    private int        mScreenWidth, mScreenHeight;
    /**
     * 播放器SurfaceView的Holder
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Surafce初始化成功标志
     */
    private boolean    mIsSurfaceViewCreated = false;

    /**
     * 标记是否是从后台返回
     */
    boolean            isSwitchBackGround    = false;

    /** 当前的屏幕缩放类型 */
    public int         mScreenType           = 0;

    /** 屏幕比例缩放的图片资源 */
    public int[]       mScreenId             = {
                                                 R.drawable.play_screen_suitable_gnr,
                                                 R.drawable.play_screen_fill_gnr,
                                                 R.drawable.play_screen_origin_gnr     };

    /** 系统播放器对应的视图是否已经从正在运行的视图中移除的标志 */
    public boolean     mIsViewRemoved        = true;

    /** 屏幕比例是否被改变的标志 */
    public boolean     mIsScreenChanged      = false;

    /**
     * 播放器加载成功标志url
     */
    public static final int URL_WAIT = -1;
    /**
     * mUrlStatus starts at URL_WAIT in onCreate. It becomes URL_READY on message 6 or, for local
     * play, in surfaceCreated, and URL_STOP in exit.
     */
    public static final int URL_GETTING = 0;
    public static final int URL_READY = 1;
    public static final int URL_STOP = -2;
    /**
     * Only URL_READY lets startPlayerIfNecessary start playback, and startTimer needs it before it
     * starts the speed timer.
     */
    private int mUrlStatus;

    /**
     * mScreenType takes these values. changeScreenSize steps it forward and wraps past FILL_SIZE
     * back to ORIGIN_SIZE. mScreenId is indexed by the same value.
     */
    public static final int ORIGIN_SIZE = 0;
    public static final int SUITABLE_SIZE = 1;
    public static final int FILL_SIZE = 2;

    /** 对话框 */
    public ProgressDialog mDialog;
    
    /**
     * Assigned inside AsyncLooperThread.run and bound to that thread's Looper, so
     * MSG_DESTROYPLAYER sent here runs destroyPlayer on the worker thread, not the caller's.
     */
    private Handler asyncThreadHandler;
    
    private AsyncLooperThread mAsyncThread;
    
    /**
     * The only message code the worker thread's handler acts on; any other code is ignored.
     */
    private static final int MSG_DESTROYPLAYER = 1000;
    
    /** 设置网络对话框 */
    public Dialog mSetNetworkDialog;
    
    /**
     * The playing second saved by switchVideoResolution, sought to once the new URL has been
     * prepared.
     */
    private int             mContinueTime         = 0;

    // 切换分辨率标志
    private boolean         mIsSwithch            = false;

    /** 处理下载引擎及播放进度的回调消息 */
    private Handler mCallBackHandler = new Handler() {
        // Message codes: 1 carries a created task id in arg1, 4 means creation failed, 6 carries a
        // NameCount with the URL and task id, 8 a speed in arg1; 101 and UPDATE_TIME come from
        // PlaybackTimerTask.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // 任务创建成功
                mTaskId = msg.arg1;
                // If the user already left, the freshly created task is deleted instead of being
                // asked for a URL.
                if (isFinishing()) {
                    mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
                    break;
                }
                // The URL is requested with this handler as the callback and is handled when
                // message 6 arrives.
                mDEngine.startGetUrlTimer(mTaskId, mCallBackHandler);
                break;
            case 4:
                // 任务创建失败
                CommonUtils.dismissProgressDialog(mDialog);
                CommonUtils.showToast(SystemPlayActivity.this,
                        getString(R.string.info_for_kankan_create_task_error), Toast.LENGTH_LONG);
                exit();
                finish();
                break;
            case 6: {
                // 获取到播放地址
                NameCount info = (NameCount) msg.obj;
                // NameCount packs the play URL in name and the task id in count, so the task id is
                // refreshed together with the URL.
                mUrl = info.name;
                mTaskId = info.count;
                mUrlStatus = URL_READY;
                if (isFinishing()) {
                    mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
                    break;
                }
                // During a resolution switch the existing player is given the new URL instead of
                // being rebuilt.
                if (mIsSwithch) {
                    continuePlayAfterSwitch();
                    break;
                }
                // If the surface is not created yet this does nothing. surfaceCreated retries
                // later because mUrlStatus is now URL_READY.
                startPlayerIfNecessary();
                break;
            }
            case 8:
                // 更新下载速度
                if (mCurPlayMode.isVod()) {
                    mPlaySpeed.setText(convertNetSpeed(msg.arg1, 1));
                }
                break;
            case 101:
                // 更新播放进度
                mCaptionTextView.updateCaption(mPlayingTime);
                mSeekBar.setProgress(mPlayingTime);
                mPlayedTime.setText(CommonUtils.formatDuration(mPlayingTime));
                break;
            case UPDATE_TIME: {
                // 更新剩余试看时间
                if (mTvTryViedoTime.getVisibility() != View.VISIBLE) {
                    mTvTryViedoTime.setVisibility(View.VISIBLE);
                }
                // Example: with a trial limit of 300 and 310 seconds played, remain is -10, so 0
                // is shown and message 10 is sent to the layout handler.
                int remain = VEDIO_TRY_TIME - mHasPlayedTime;
                mTvTryViedoTime.setText("预览剩余时间：" + (remain > 0 ? remain : 0) + "秒");
                if (mHasPlayedTime >= VEDIO_TRY_TIME) {
                    mLayoutOperationHandler.obtainMessage(10).sendToTarget();
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Shows the waiting dialog. Only play mode 2 creates a remote task here; local play (-1) gets
     * its URL in surfaceCreated instead.
     */
    @Override
    public void tryToLaunchPlayer() {
        /** 展示下载地址等待提示的对话框 */
        mDialog = new ProgressDialog(SystemPlayActivity.this);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    exit();
                    dialog.dismiss();
                }
                // Returning false leaves the key to the dialog's default handling even after exit
                // has run.
                return false;
            }
        });
        CommonUtils.showProgressDialog(mDialog, "正在为您获取影片");
        /** 若为实时传输和自动代理,请求一个url */
        if ((-1 != mPlayMode) && (2 == mPlayMode)) {
            // Paired with endloadingtime, which onPrepared records for the first preparation only.
            startloadingtime = System.currentTimeMillis();
            mDownloadEngine.createKankanTask(mCurPlayMode.getPlayUrl(), mCookie, mCallBackHandler);
        }
    }

    /** 关闭定时器 */
    private void stopTimer() {
        // Setting mTimer to null lets a later startTimer create a fresh Timer, since a cancelled
        // Timer cannot be scheduled again.
        log.debug("stopTimer begin (null != mTimer) : " + (null != mTimer));
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        // The download engine's speed timer is stopped only for play modes other than 0.
        if (0 != mCurPlayMode.getPlayMode()) {
            mDownloadEngine.stopSpeedTimer();
        }
        log.debug("End stopTimer mPlayMode : " + mCurPlayMode.getPlayMode());
    }

    /** 退出播放器 */
    @Override
    synchronized public void exit() {
        // Synchronized on the activity, the same monitor destroyPlayer uses. The progress dialog
        // is shown first, play info is saved, then the player is torn down on the worker thread,
        // timers stop and the URL status is closed before the task is deleted.
        mDialog = new ProgressDialog(SystemPlayActivity.this);
        CommonUtils.showProgressDialog(mDialog, "正在退出播放器");

        saveVideoPlayInfo();

        asyncThreadHandler.obtainMessage(MSG_DESTROYPLAYER).sendToTarget();
        
        stopTimer();

        mUrlStatus = URL_STOP;

        log.info("exit mTaskId = " + mTaskId);
        // mTaskId stays 0 until message 1 or 6 sets it. Local play (-1) has no remote task to
        // delete.
        if ((0 != mTaskId) && (-1 != mCurPlayMode.getPlayMode())) {
            /** 若为远程试看，删除任务 */
            mDEngine.deleteKankanTaskByTaskId(mTaskId, null);
        }
        finish();

        log.debug(" exit end");
    }
    
    /**
     * A worker thread whose Looper serves asyncThreadHandler until onDestroy quits it.
     */
    class AsyncLooperThread extends Thread {
        @Override
        public void run() {
            // prepare must come before the Handler is created, so that the Handler binds to this
            // thread's Looper.
            Looper.prepare();
            asyncThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_DESTROYPLAYER:
                        destroyPlayer();
                        break;

                    default:
                        break;
                    }
                }
            };
            // loop blocks this thread until the Looper is quit in onDestroy.
            Looper.loop();//把当前线程的Looper启动，loop()会按照特定的方式去检查消息列表，
                 //如果发现有新的消息，就会处理这个消息，并且调用 message 的 target 的 dispatchMessage 函数去处理消息，直到 loop 结束。
        }
    };

    /** 此时surface、下载地址都已被创建、获取，启动播放器，只做一次 */
    private void startPlayerIfNecessary() {
        // Reached from surfaceCreated (local play, or a URL that came first) and from the play-URL
        // message; playback starts only when the surface exists, the URL is ready and mStatus is 1.
        if (false == mIsSurfaceViewCreated) {
            // Surface not ready: the dialog is dismissed and nothing starts; surfaceCreated
            // retries once the surface exists.
            log.info("startPlayerIfNecessary failed mIsSurfaceViewCreated = " + mIsSurfaceViewCreated);
            CommonUtils.dismissProgressDialog(mDialog);
        } else if (URL_READY != mUrlStatus) {
            log.info("startPlayerIfNecessary failed mUrlStatus = " + mUrlStatus);
            CommonUtils.dismissProgressDialog(mDialog);
        } else if (mStatus == 1) {
            // 系统播放器结合surfaceView进行播放
            startPlayer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the worker thread and the engine exist before the surface callback and
        // the URL request can lead to exit or startPlayer. mStatus 1 is the value
        // startPlayerIfNecessary requires.
        mDownloadEngine = DownloadEngine.getInstance(SystemPlayActivity.this);
        
        mAsyncThread = new AsyncLooperThread();
        mAsyncThread.start();

        mScreenWidth = CommonUtils.getScreenWidth(SystemPlayActivity.this);
        mScreenHeight = CommonUtils.getScreenHeight(SystemPlayActivity.this);

        playerType = 1;

        mStatus = 1;
        mUrlStatus = URL_WAIT;

        isSwitchBackGround = false;

        /** 初始化SurafceView，并结合系统播放器进行播放 */
        initSurfaceHolder();

        tryToLaunchPlayer();
    }

    /** 初始化SurafceView */
    public void initSurfaceHolder() {
        // The callback tracks the surface's lifetime, because MediaPlayer can only draw while the
        // surface exists.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            // Set when the surface is destroyed, so the next surfaceCreated rebuilds the player
            // instead of taking the first-start path.
            private boolean mPendingRestart = false;
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                mIsSurfaceViewCreated = false;
                log.debug("surfaceDestroyed");
                mPendingRestart = true;
                // Runs on the main thread; synchronization keeps it from overlapping a
                // MSG_DESTROYPLAYER being handled on the worker thread.
                destroyPlayer();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {   
                mIsSurfaceViewCreated = true;
                log.info("surfaceCreated begin time = " + mBeginTime);
                // onStop stored the last playing second in mBeginTime, so continueAfterShowTip
                // seeks the new player back there.
                if (mPendingRestart) {
                    // 当切换到后台，surfaceviewbing会销毁，返回到前台时会调用surfaceCreated ()，
                    // 在这里构建新的mediaplayer
                    startPlayer();//再次启动播放器

                    if (mBufferingRL.getVisibility() != View.VISIBLE) {
                        mBufferingRL.setVisibility(View.VISIBLE);
                    }

                    mPendingRestart = false;
                } else if (-1 == mCurPlayMode.getPlayMode()) {
                    /** 本地播放直接开始播放，调整状态，无需获取地址 */
                    mUrlStatus = URL_READY;
                    // For play mode -1 the mode object is a LocalPlayMode. Path and file name are
                    // joined with no separator in between.
                    LocalPlayMode device = (LocalPlayMode) mCurPlayMode;
                    mUrl = device.getFilePath() + device.getFileName();
                    if (null != mDialog) {
                        CommonUtils.dismissProgressDialog(mDialog);
                    }

                    startPlayerIfNecessary();//本地播放
                } else if (URL_READY == mUrlStatus) {
                    startPlayerIfNecessary();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                log.debug("surfaceChanged");
            }
        });

        // Push-buffer surfaces are required on older Android versions for MediaPlayer video
        // output.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override  
    protected void onStop() {
        super.onStop();
        // Marks a trip to the background for onResume. The wake lock is released, playback paused
        // and the current second kept as mBeginTime.
        isSwitchBackGround = true;
        log.info("onPause");
        PlaybackHelper.releaseWakeLock();
        pausePlayer();
        mBeginTime = mPlayingTime;
    }

    @Override
    public void onResume() {
        log.info("onResume begin mbStartSystemPlayer : " +" , mIsViewRemoved : " + mIsViewRemoved
                + " , mIsServiceBinded : ");
        super.onResume();
        PlaybackHelper.waitForKeyguardUnlock(this);
        PlaybackHelper.acquireWakeLock(this);
        // Undoes one step of the screen-type cycle, because after the player is rebuilt
        // continueAfterShowTip calls changeScreenSize, which steps it forward again. Example:
        // FILL_SIZE 2 becomes 1 and then 2 again; ORIGIN_SIZE 0 becomes 2, is stepped to 3 and
        // wraps back to 0.
        if (isSwitchBackGround && mIsScreenChanged) {
            if (mScreenType == ORIGIN_SIZE) {
                mScreenType = FILL_SIZE;
            } else {
                --mScreenType;
            }
            mIsScreenChanged = false;
        }
    }

    @Override
    public void onDestroy(){
        CommonUtils.logMessage("onDestroy.......");
        super.onDestroy();
        // Cancels only the progress timer. Quitting the Looper ends AsyncLooperThread.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        log.debug("onDestroy=销毁Looper");
        asyncThreadHandler.getLooper().quit();
        log.debug("onDestroy=销毁Looper成功");
        if (mDialog != null) {
            CommonUtils.dismissProgressDialog(mDialog);
        }
        // Gives up the audio focus taken for playback.
        PlaybackHelper.abandonAudioFocus(SystemPlayActivity.this);
        log.debug("End onDestroy ");
	}
	
    /** 启动播放器，切换分辨率和后台返回时会调用 */
    private void startPlayer() {
		// Releases any previous player first, so a rebuild after background or a new start leaves
		// a single MediaPlayer. All listeners are set before prepareAsync.
		destroyPlayer();//销毁旧的播放器
		mPlayer=new MediaPlayer();//播放器：把要播放的视频放在SurfaceView中
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer arg0,int bufferingProgress) {
				/** 已缓冲到的时间（秒） */
				int ms = (int) (bufferingProgress * mMovieDuration / 100);
				if (ms >= mPlayingTime) {
				    if (mBufferingRL.getVisibility() == View.VISIBLE) {
				        mBufferingRL.setVisibility(View.GONE);
				    }
				}
			}
		});
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {			
			@Override
			public boolean onInfo(MediaPlayer player, int what, int extra) {
			    log.info("onInfo <what,extra> = <"+what+","+extra+">");
			    switch (what) {
			    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	                    // 开始缓冲，记录缓冲次数和开始时间
	                    mStatus = 12;
	                    bufferTimes++;
	                    bufferStartTime = System.currentTimeMillis();
	                    if (mBufferingRL.getVisibility() != View.VISIBLE) {
	                        mBufferingRL.setVisibility(View.VISIBLE);
	                    }
	                    // A one-shot notice to the engine on the first buffering start in mode 2,
	                    // sent on its own thread. switchVideoResolution sets the flag again.
	                    if (should_ui_notify_start_play
	                            && (2 == mPlayMode)) {
	                        new Thread(new Runnable() {
	                            @Override
	                            public void run() {
	                                int ret = mDEngine.uiNotifyStartPlay(mTaskId); 
	                                log.debug("uiNotifyStartPlay mTaskId = " + mTaskId + " ret = " + ret);
	                            }
	                        }).start();
	                        should_ui_notify_start_play = false;
	                    }
	                    break;
	                case MediaPlayer.MEDIA_INFO_BUFFERING_END:

	                    mStatus = 4;
	                    bufferEndTime = System.currentTimeMillis();
	                    long span = (bufferEndTime - bufferStartTime);
	                    // Only a positive span is added, so an end with no recorded start cannot
	                    // lower bufferDuration.
	                    if (span > 0) {
	                        bufferDuration += span;
	                    }
	                    if (mBufferingRL.getVisibility() == View.VISIBLE) {
	                        mBufferingRL.setVisibility(View.GONE);
	                    }
	                 break;
	                default:
	                    break;
			    }
			    // Returning true marks the info event as handled.
			    return true;
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
			    /** 记录错误码,状态改为错误 */
				if(what!=-38&&what!=1){
					errorCode = what;
				}
				mStatus = -1;			
				log.info("Player Error:<"+what+", "+extra+">");
				// Returning true keeps MediaPlayer from calling OnCompletionListener after the
				// error.
				return true;
			}
		});
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				log.info("onSeekComplete");                  
				// Status 3 is one of the two states in which resumePlayer restarts playback. A
				// pending resolution switch ends here with its dialog dismissed.
				mStatus = 3;
                resumePlayer();
                if (mIsSwithch) {
                	PlaybackHelper.dismissDialog(mLoadingDialog);
                    mIsSwithch = false;
                }
                if (mBufferingRL.getVisibility() == View.VISIBLE) {
                    mBufferingRL.setVisibility(View.GONE);
                }
			}			
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion ends the session through exit, which also deletes the remote task.
				mStatus=519;				
                mLayoutOperationHandler.sendEmptyMessage(40);
                CommonUtils.showToast(SystemPlayActivity.this, "播放完成", Toast.LENGTH_LONG);
				exit();
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			    // endloadingtime is kept from the first preparation only; later rebuilds and
			    // switches don't overwrite it.
			    if (!hasloaded) {
                    endloadingtime = System.currentTimeMillis();
                    hasloaded = true;
                }
			    CommonUtils.dismissProgressDialog(mDialog);
		        mStatus = 3;
		        // Duration, UI and start position are only known after preparation, so the rest of
		        // the start happens in continueAfterShowTip.
		        continueAfterShowTip();//准备完成，开始播放
			}
		});
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//播放的声频流是Music
		mPlayer.setDisplay(mSurfaceHolder);//设置surfaceView显示
		mPlayer.setScreenOnWhilePlaying(true);//设置屏幕常亮
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
		try {
			mLayoutOperationHandler.sendEmptyMessage(40);//隐藏播放广告显示
			mLayoutOperationHandler.sendEmptyMessage(42);//也暂停显示
			mPlayer.reset();
			/** 将播放器分别设置到SurfaceView进行播放 */
			mPlayer.setDataSource(mUrl);//设置要播放的影片地址
			mPlayer.prepareAsync();//异步准备
			// Status 3 is set as soon as prepareAsync returns, before onPrepared fires; any
			// failure in reset, setDataSource or prepareAsync sets -1 instead.
			mStatus=3;
		} catch (Exception e) {
			e.printStackTrace();
			mStatus = -1;
			CommonUtils.dismissProgressDialog(mDialog);
			CommonUtils.showToast(SystemPlayActivity.this, "影片加载失败", Toast.LENGTH_LONG);
		}
	}

    @Override
    protected void continueAfterShowTip() {//再次播放操作
        // getDuration is in milliseconds and is turned into seconds, for example 5,430,000 into
        // 5430.
        mMovieDuration = mPlayer.getDuration() / 1000;// 播放影片总时长
        /** 设置影片时长 */
        mCurPlayMode.setLength((int) mMovieDuration);
        mSeekBar.setMax((int) mMovieDuration);//设置进度条最大值
        mDurationTime.setText(CommonUtils.formatDuration((int) mMovieDuration));
        mLayoutOperationHandler.sendEmptyMessage(43);
        mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
        disappearInSeconds(6000);
        mPlayer.start();//播放影片
        mStatus = 4;
        startTimer();//开启进度定时器
        // After a switch the saved mContinueTime is used. Otherwise the stored mBeginTime is used
        // if it falls inside the movie, and the screen size is applied.
        if (mIsSwithch) {
            seekToBySecond(mContinueTime);
        } else {/** 上次播放位置续播 */
            // A start position at or past the end is ignored, so playback starts from 0.
            if ((mBeginTime >= 0) && (mBeginTime < mMovieDuration)) {
                mLayoutOperationHandler.sendEmptyMessage(40);
                mLayoutOperationHandler.sendEmptyMessage(42);
                mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
                seekToBySecond(mBeginTime);
            }
            changeScreenSize();
        }
    }

    /** 开启定时器，用于播放进度监控 */
    private void startTimer() {
        // The engine's speed reports (message 8) are started only for remote play with a ready
        // URL.
        if (URL_READY == mUrlStatus && -1 != mPlayMode) {
            /** 开启定时获取下载速度 */
            mDEngine.startSpeedTimer(mTaskId, mCallBackHandler);//报告当前网速
        }
        // Only one progress timer exists at a time; stopTimer sets the field back to null.
        if (mTimer == null) {
            mTimer = new Timer();
            /** 立即执行，每秒一次 */
            mTimer.schedule(new PlaybackTimerTask(), 0, 1000);//定时，会报告当前播放状态，包括播放时间等。
        }
    }

    /**
     * Counts mHasPlayedTime only while the player reports playing, reads the position in states 4
     * and 12, and sends UI updates only in state 4.
     */
    private class PlaybackTimerTask extends TimerTask { //每隔1秒钟检查一次播放
        @Override
        public void run() {
            if(mPlayer!=null){
                boolean playing=false;
                try{
                    playing=mPlayer.isPlaying();
                }catch(Exception e){
                    // An exception from the player counts as not playing for this tick.
                    log.info("mPlayer.isPlaying() Exception");
                }
                /** 每秒统计播放时间 */
                if(playing){
                    ++mHasPlayedTime;
                }
                if ((mStatus == 4) || mStatus == 12) {
                    int now = 0;
                    try{
                        now = mPlayer.getCurrentPosition();//得到当前播放时间
                    }catch (Exception e) {
						e.printStackTrace();
					}
                    // Milliseconds are cut to whole seconds, so 12,999 gives 12.
                    mPlayingTime = now / 1000;
                    if (mStatus == 4) {
                        /** 更新剩余试看时间 */
                        if (!isExpAvail && mCurPlayMode.isVod()) { //如果是视频播放
                            mCallBackHandler.obtainMessage(UPDATE_TIME).sendToTarget();
                        }
                        // Progress updates wait until continueAfterShowTip has set the duration.
                        if (0 != mMovieDuration) {
                            mCallBackHandler.sendEmptyMessage(101);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void changeScreenSize() {
        int width, height;//视频长宽
        try {
            /** 得到视频的宽和高 */
            width = mPlayer.getVideoWidth();
            height = mPlayer.getVideoHeight();
            // With an unknown video size the method returns before cycling, so mScreenType is left
            // unchanged.
            if (0 == width || 0 == height) {
                return;
            }
        } catch (Exception e) {
            return;
        } catch (Throwable e) {
            return;
        }
        // Each call advances one mode: 0 to 1, 1 to 2, and 2 wraps to ORIGIN_SIZE, which keeps the
        // video's own pixel size.
        mScreenType++;//mScreenType初始为0
        mIsScreenChanged = true;
        if (mScreenType > FILL_SIZE) {
            mScreenType = ORIGIN_SIZE;
        }

        mPlayScreen.setBackgroundResource(mScreenId[mScreenType]);//设置缩放类型按钮图片

      //确定SurfaceView宽和高
        if (FILL_SIZE == mScreenType) {//填充
            width = mScreenWidth;
            height = mScreenHeight;
        } else if (ORIGIN_SIZE != mScreenType) {//合适
            // Compares aspect ratios without division. Example: on 1920x1080 with a 640x480 video,
            // 921,600 > 691,200, so the width becomes 1080*640/480 = 1440 and the height 1080.
            if (mScreenWidth * height > mScreenHeight * width) {
                width = (int) ((float) mScreenHeight * width / height + 0.5);
                height = mScreenHeight;
            } else {
                // The video is at least as wide as the screen, so the full screen width is used
                // and the height scaled, with +0.5 rounding.
                height = (int) ((float) height * mScreenWidth / width + 0.5);
                width = mScreenWidth;
            }
        }

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

        lp.width = width;
        lp.height = height;

        mSurfaceView.setLayoutParams(lp);
    }

    @Override
    public void resumePlayer() {
        //如果mPlayer的状态为暂停
        if ((mStatus == 3) || (mStatus == 5)) {
            /** 恢复播放,更新标记量 */
            if (null != mPlayer) {
                log.debug("resumePlayer");
                try{
                    mPlayer.start(); 
                    mStatus = 4;
                }catch (Exception e) {
					log.info("catch a Exception when resume player");
					e.printStackTrace();
				}
                /** 更新暂停按钮的背景图片 */
                disappearInSeconds(6000);//等待...view隐藏
                mStartPausePlay.setBackgroundResource(R.drawable.play_pause_selector);
            }
        }
    }

    @Override
    public void pausePlayer()  {
        /** 更新暂停按钮的背景图片，过6s消去按钮,更新标记量 */
        log.debug("pausePlayer mStatus=" + mStatus);
        if (mPlayer != null) {
            // Status 5 is set even if pause throws, so a later resumePlayer still tries to start.
            mStatus = 5;
            try {
                mPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            disappearInSeconds(6000);
            mStartPausePlay.setBackgroundResource(R.drawable.play_start_selector);
        }
    }

    /** 销毁播放器 */
    synchronized private void destroyPlayer() {
		// Synchronized with exit and the worker thread's call. A failing stop is ignored so that
		// release still runs; mPlayer becomes null only if release returns normally.
		if(mPlayer!=null){
			try{
				mPlayer.stop();
			}catch(Exception ex){
			}
			try{
				mPlayer.release();
				mPlayer = null;				
			}catch(Exception ex){				
			}
		}
	}

    @Override
    public void seekToBySecond(int time) {
        // Seconds are turned into milliseconds for seekTo. Status 12 keeps the timer reading the
        // position until onSeekComplete sets 3 and resumes.
        if (null != mPlayer) {
            if (mPlayMode != -1) {
                mBufferingRL.setVisibility(View.VISIBLE);
            }

            log.debug("seekToBySecond time = " + time);

            mPlayer.seekTo(time * 1000);
            mStatus = 12;
        }
    }

    /** 切换分辨率后的续播处理 */
    private void continuePlayAfterSwitch() {
        log.info("continuePlayAfterSwitch");
        try {
            // Reuses the player stopped in switchVideoResolution. reset returns it to the idle
            // state, so a new data source can be set; onPrepared then seeks to mContinueTime
            // because mIsSwithch is still true.
            mPlayer.reset();
            mPlayer.setDataSource(mUrl);
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info("SystemPlayer continuePlayAfterSwitch Exception");
            PlaybackHelper.dismissDialog(mLoadingDialog);
            mIsSwithch = false;
            mStatus = -1;
            CommonUtils.showToast(SystemPlayActivity.this, "切换分辨率失败", Toast.LENGTH_LONG);
            return;
        }
        mStatus = 3;
    }

    @Override
    protected void switchVideoResolution(int index) {
        // A switch is only possible while playing (4) or paused (5). The playing second is saved
        // and the player stopped; the new URL comes back as message 6, which routes to
        // continuePlayAfterSwitch.
        if ((mStatus == 4) || (mStatus == 5)) {
        	mLayoutOperationHandler.sendEmptyMessage(41);
            mLoadingDialog = PlaybackHelper.showProgressDialog(
                            getString(R.string.player_switching_video), SystemPlayActivity.this);

            mContinueTime = mPlayingTime;

            mStatus = 1;
            should_ui_notify_start_play = true;

            mPlayer.stop();//停止播放影片

            /** 更新品质列表 */
            mCurPlayMode.setQuality(index);
            mVideoResolution.setModeIcon(index);
            
            // urlsByQuality is looked up with the quality index that was just set.
            String url = mCurPlayMode.urlsByQuality.get(mCurPlayMode.getQuality());
            mDEngine.switchKanKanTask(mCallBackHandler, mTaskId, url, mCookie);
            mIsSwithch = true;
        }
    }
}
