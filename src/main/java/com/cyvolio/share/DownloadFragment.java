/*
 * Base fragment for lists of transfer tasks that lets the user open, play, re-download or inspect
 * a task. A tap goes through openOrPlayTask. Expired or deleted tasks get a re-download dialog,
 * unfinished ones a toast, videos a cloud-VOD request to DownloadEngine, and other files a
 * local-copy check before TaskOpener. The engine answers in onCloudVodTask, which either starts a
 * download, offers a choice of resolution, or hands off to scheduleVideoPlay. A static helper
 * thread with its own Looper, started in onCreate2, fetches screenshots for new downloads, while
 * uiHandler and dismissLoading close the shared loadingDialog.
 */
package com.cyvolio.share;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.task.TaskOpener;
import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.model.DownloadRequest;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileOpener;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.util.ShakeShareHelper;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.MyListView;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

/**
 * Implements CloudVodListener because openOrPlayTask sets this fragment as the request listener,
 * so the engine's answer for each cloud-VOD request arrives in onCloudVodTask.
 */
public abstract class DownloadFragment extends FocusAwareFragment implements DownloadEngine.CloudVodListener {
    

    /**
     * Rebuilt on every showFileDetails call; it is kept as a field so the OK button's listener can
     * dismiss the current instance.
     */
    PopupWindow detailPopup;
    /**
     * Rebuilt on every showMultiMenu call, and created non-focusable, so key events such as Back
     * still reach the activity and onKeyDown.
     */
    PopupWindow multiPopup;
    
    /**
     * The menu item views below are null until showMultiMenu has run, and each call replaces them
     * with the views of the newly inflated menu.
     */
    LinearLayout multipLayout1;
    ImageView multipImg1;
    TextView multipTxt1;
    LinearLayout multipLayout2;
    ImageView multipImg2;
    TextView multipTxt2;
    LinearLayout multipLayout3;
    ImageView multipImg3;
    TextView multipTxt3;
    ImageView multipCuteLine1;
    ImageView multipCuteLine2;
    
    protected final int modeNormal = 0;
    protected final int modeAlt = 1;
    
    protected DownloadEngine downloadEngine;
    private Logger logger = new Logger(DownloadFragment.class);
    /**
     * Static, so the value is shared by every instance; onKeyDown sends Back to onBackKey when it
     * is true.
     */
    public static boolean isMultiSelectMode = false;
    protected boolean mIsRefreshing = false;
    protected View rootView;
    protected boolean canShare;
    protected MyListView listView;
    private long sizeThreshold = 62914560;
    protected boolean canAccept;
    protected boolean allowShakeToast = true;
    protected int mSourceType = 0;
    protected ProgressDialog2 loadingDialog;
    protected ShakeShareHelper shakeShareHelper;
    
    /**
     * Static, so one helper thread serves all instances; onCreate2 creates it only when this is
     * null, and releaseAssistThread clears it.
     */
    public static AssistThread assistThread;
    /**
     * Assigned inside AssistThread.run after Looper.prepare, so it stays null until the helper
     * thread has actually started running.
     */
    public static Handler assistHandler;
    
    protected TextView neighborNameView;
    
    /**
     * The no-argument Handler constructor binds this handler to the Looper of the thread that
     * builds the fragment. Both known message codes only close the loading dialog.
     */
    protected Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            logger.log("handler message what=" + msg.what + ",mDialog=" + loadingDialog);
            switch (msg.what) {
            case 12346: {
                logger.log("下载回调");
                CommonUtils.dismissMessageDialog(loadingDialog);
                break;
            }
            case 12345: {
                CommonUtils.dismissMessageDialog(loadingDialog);
                break;
            }
            default:
                break;
            }
        }
    };
    
    /**
     * Hook with an empty default, called right after each download task is created in
     * onCloudVodTask.
     */
    protected void onDownlodStarted() {
        
    }
    
    /**
     * An inner (non-static) class, so its handler uses downloadEngine and logger of the fragment
     * instance that created the thread, even though the thread itself is stored statically.
     */
    public class AssistThread extends Thread {
        public AssistThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The Looper must be prepared before the no-argument Handler below is constructed,
            // otherwise the Handler constructor throws on this thread.
            Looper.prepare();
            assistHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    
                    switch (msg.what) {
                    // what 0 carries a single gcid String; onCloudVodTask sends it after each
                    // download start so a screenshot is fetched into AppConfig.localScreenshotDir.
                    case 0:
                        String gcid = (String) msg.obj;
                        int retCode = downloadEngine.getLxscreenshot(
                                gcid, AppConfig.localScreenshotDir);
                        logger.log("mDownloadEngine.getLxscreenshot ret=" + retCode);
                        break;
                    // what 1 carries a List of TaskInfo; only entries whose file name FileTypeUtil
                    // recognises as video get a screenshot request, and all others are skipped.
                    case 1:
                        List<TaskInfo> list = (List<TaskInfo>) msg.obj;
                        int count = list.size();
                        for (int i = 0; i < count; i++) {
                            TaskInfo taskInfo = list.get(i);
                            if (FileTypeUtil.isVideoFile(taskInfo.mFileName)) {
                                downloadEngine.getLxscreenshot(taskInfo.gcid,
                                        AppConfig.localScreenshotDir);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                };
            };
            // Blocks and dispatches messages until the Looper is quit by releaseAssistThread,
            // which ends run and the thread.
            Looper.loop();
        }
    }
    
    /**
     * Quits the helper Looper and clears both statics, so the next onCreate2 builds a new thread;
     * a Thread object cannot be started a second time.
     */
    public static void releaseAssistThread() {
        if (assistHandler != null) {
            assistHandler.getLooper().quit();
        }
        assistHandler = null;
        assistThread = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        rootView = inflater.inflate(R.layout.neighbor_detail_list,container, false);
        neighborNameView = (TextView) rootView.findViewById(R.id.textViewDetailNeighborName);
        
        listView = (MyListView) rootView.findViewById(R.id.list);
        
        logger.log("mDialog=" + loadingDialog);
        
        return rootView;
    }
    
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // The engine is a per-application singleton obtained through the host activity; the checks
        // below make sure a thread already running for another instance is reused rather than
        // started twice.
        downloadEngine = DownloadEngine.getInstance(hostActivity);
        if (assistThread == null) {
            assistThread = new AssistThread("MyListFragment-Assist");
        }
        if (!assistThread.isAlive()) {
            assistThread.start();
        }
        
    }
    
    /**
     * type sets AppConfig.detailOpenMode: 0 gives 0, 2 gives 1, 3 gives 2, and any other value
     * leaves the previous mode unchanged; for videos type is also stored in
     * PlayManager.currentFromType.
     */
    protected void openOrPlayTask(final TaskInfo task, int type) {
        logger.log("openOrPlayTask task=" + task);
        switch (type) {
        case 0:
            AppConfig.detailOpenMode = 0;
            break;
        case 2:
            AppConfig.detailOpenMode = 1;
            break;
        case 3:
            AppConfig.detailOpenMode = 2;
            break;
        default:
            break;
        }
    	// Created lazily and shared with the confirm dialogs and engine callbacks, which show and
    	// dismiss it later.
    	if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(hostActivity);
        }
    	if (task.mTaskState == 32
                || task.mTaskState == 64) {
            // 过期(32)或已删除(64)，显示重新下载对话框
            showRedownloadDialog(task);
        } else if (task.progress < 10000) {
            // progress uses 10000 as complete, so a task at 9999 is still treated as not
            // downloaded and only gets this toast.
            Toast.makeText(hostActivity, getString(R.string.lixian_not_download_toast), Toast.LENGTH_LONG).show();
        } else if (FileTypeUtil.isVideoFile(task.mFileName)) {
            // When checkDownloadAllowed returns false, nothing further happens for the video.
            if (CommonUtils.checkDownloadAllowed(hostActivity)) {
                // 视频文件，使用流媒体播放
            	PlayManager.taskStatus = task.index;
            	// PlayManager's static fields are reset for this task; cachedDisplayName is set to
            	// the literal text "null", not to a null reference.
            	PlayManager.cachedDisplayName = "null";
            	PlayManager.hasPendingTask = false;
            	PlayManager.currentFromType = type;
            	
                // vodType 0 sends the engine's answer down the playback branch of onCloudVodTask,
                // because only vodType 1 takes the download branch.
                final DownloadRequest request = new DownloadRequest();
                request.listener = this;
                request.cid = task.cid;
                request.gcid = task.gcid;
                request.fileSize = task.fileSize;
                request.vodType = 0;
                request.lxTaskId = task.mLxTaskId;
                request.fileName = task.mFileName;
                request.url = task.mUrl;
                // A missing original URL is replaced by the string "null" so the request never
                // carries a null reference here.
                request.orinUrl = task.orinUrl == null ? "null" : task.orinUrl;
                request.cookie = task.cookie;
                
                // On mobile data the user must confirm first; AppConfig.isPaused is set to true on
                // that path and to false on the direct path.
                if (CommonUtils.isMobileConnected(hostActivity)) {
                    CustomDialog.AlertDialogBuilder builder5 = new CustomDialog.AlertDialogBuilder(hostActivity);
                    builder5.setMessage(R.string.no_wifi_play_tip);
                    builder5.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The loading dialog is shown before the request and closed later
                            // through dismissLoading when the engine answers.
                            CommonUtils.showMessageDialog(loadingDialog, "正在加载播放地址...");
                            AppConfig.isPaused = true;
                            downloadEngine.createCloudVodTask(request);
                        }
                    });
                    builder5.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    CustomDialog dialog2 = builder5.create();
                    dialog2.show();
                } else {
                    CommonUtils.showMessageDialog(loadingDialog, "正在加载播放地址...");
                    AppConfig.isPaused = false;
                    downloadEngine.createCloudVodTask(request);
                }
            }
        } else {
        	// The only_wifi_down preference defaults to true, so without Wi-Fi a non-video file is
        	// blocked with a warning unless the user has turned the preference off.
        	if(!CommonUtils.isWifiConnected(hostActivity) && 
        			PrefsHelper.create(hostActivity.getApplicationContext()).getBoolean("only_wifi_down", true)) {
        		CommonUtils.showWifiWarningDialog(hostActivity);
        	} else {
        		// 非视频文件
        		if(!hasLocalCopy(task)) {
        			// hasLocalCopy opens the local file itself when it finds one, so TaskOpener
        			// runs only when no local copy exists.
        			TaskOpener opener = new TaskOpener(hostActivity);
        			opener.open(task);
        		}
        	}
            
        }
    }

	
    
    // 判断文件是否在本地存在
    private boolean hasLocalCopy(TaskInfo task) {
    	// Finished local task (state 3)
        List<TaskInfo> taskList = downloadEngine.getTaskList();
        // A local task counts only if its file name, its state 3 and its cid all match; a
        // same-named file from another cid is ignored.
        for (TaskInfo taskInfo : taskList) {
            if (taskInfo.mFileName.equals(task.mFileName)
                    && taskInfo.mTaskState == 3
                    && taskInfo.cid.equals(task.cid)) {
                FileOpener opener2 = new FileOpener();
                opener2.openFile(hostActivity, downloadEngine.getDownloadPath() + task.mFileName);
                Toast.makeText(hostActivity, "本地已下载该文件,快捷打开!", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        
        // Complete file in the temp directory
        File file = new File(AppConfig.tempDirPath, task.mFileName);
        // The temp file counts only when its length equals fileSize exactly, so a partial or
        // larger file falls through to false.
        if (file.exists() && file.length() == task.fileSize) {
            FileOpener opener2 = new FileOpener();
            opener2.openFile(hostActivity, AppConfig.tempDirPath + task.mFileName);
            Toast.makeText(hostActivity, "本地已下载该文件,快捷打开!", Toast.LENGTH_LONG).show();
            return true;
        }
        
        return false;
    }
    
    /**
     * State 32 shows the expired message; any other state, including 64, shows the deleted one. It
     * uses loadingDialog, which openOrPlayTask creates before calling this.
     */
    protected void showRedownloadDialog(final TaskInfo task) {
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(hostActivity);
    	
        String msg = task.mTaskState == 32 ? "文件已过期" : "文件已删除";
        builder.setMessage(msg);
        builder.setPositiveButton("重新下载", new android.content.DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CommonUtils.showMessageDialog(loadingDialog, "正在重新下载");
                downloadEngine.reDownloadLxTask(task.mLxTaskId);
                // Reports the re-download to statistics with the fragment's mSourceType after the
                // engine call has been issued.
                StatReporter.getInstance(hostActivity).reportLxOperation(2, 0, mSourceType);
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    

    
    
    /**
     * Width in pixels of the default display, read through WindowManager each call.
     */
    public int getScreenWidth2() {
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager)hostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // 屏幕宽度（像素）
        return width;
    }

    /**
     * Height in pixels of the default display; the local variable name is reused from the width
     * method.
     */
    public int getScreenHeight2() {
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager)hostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
        int width = metric.heightPixels;     // 屏幕高度（像素）
        return width;
    }

    
    /**
     * Builds a popup with the file name, total size and downloaded size. Sizes are formatted with
     * two decimals by CommonUtils.
     */
    protected void showFileDetails(TaskInfo task) {
        logger.log("MyFileLocalActivity.this.task=" + task);
        final ViewGroup groups = (ViewGroup) ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_details, null, true);
        TextView text = (TextView) groups.findViewById(R.id.file_name);
        text.setText(task.mFileName);
        long fileSize = task.fileSize;
        text = (TextView) groups.findViewById(R.id.file_size);
        text.setText(CommonUtils.formatFileSizeWithPrecision(fileSize, 2));
        
        // Lixian tasks (nonzero mLxTaskId) derive the size from progress: 1,000,000 bytes at
        // progress 2500 gives 1,000,000 × 2500 / 10000 = 250,000, and state 8 shows the full size.
        // Other tasks show fileSize in state 3 and downloadedSize otherwise.
        if (task.mLxTaskId != 0) {
            // Lixian task
            long downSize = task.fileSize * task.progress / 10000;
            long nowSize = task.mTaskState == 8 ? task.fileSize : downSize;
            text = (TextView) groups.findViewById(R.id.down_size);
            text.setText(CommonUtils.formatFileSizeWithPrecision(nowSize, 2));
        } else {
            // Non-lixian task
            long nowSize = task.mTaskState == 3 ? task.fileSize : task.downloadedSize;
            text = (TextView) groups.findViewById(R.id.down_size);
            text.setText(CommonUtils.formatFileSizeWithPrecision(nowSize, 2));
        }
        
        View button = groups.findViewById(R.id.button1_ok);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                detailPopup.dismiss();
            }
        });
        // Focusable popup; together with outside touch and a background drawable, a tap outside it
        // dismisses it as well as the OK button.
        detailPopup = new PopupWindow(groups, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        detailPopup.setAnimationStyle(R.style.seeFileDetail);
        detailPopup.setOutsideTouchable(true);
        detailPopup.setBackgroundDrawable(new BitmapDrawable());
        // Centred over the father_layout view, which must exist in the inflated
        // neighbor_detail_list layout.
        detailPopup.showAtLocation((View) rootView.findViewById(R.id.father_layout), Gravity.CENTER, 0, 0);
        detailPopup.update();
        // The dismiss listener is empty, so closing the popup has no further effect.
        detailPopup.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss() {
            }
        });
    }
    
    /**
     * Only message codes 2100 and 2101 are checked; any other code returns true. Wi-Fi returns
     * true. Mobile data returns false with a warning when only_wifi_down is on (default true),
     * otherwise it toasts and returns true. With no network it returns false unless the download
     * service is running.
     */
    public boolean checkNetworkForDownload(Message msg) {
        if (msg.what == 2100
                || msg.what == 2101) {
            if (!CommonUtils.isWifiConnected(hostActivity)) {
                if (CommonUtils.isMobileConnected(hostActivity)) {
                    if(PrefsHelper.create(hostActivity.getApplicationContext()).getBoolean("only_wifi_down", true)) {
                        CommonUtils.showWifiWarningDialog(hostActivity);
                        return false;
                    } else {
                        CommonUtils.showToast(hostActivity, getString(R.string.download_in_gprs), 1000);
                    }
                } else {
                    if (!CommonUtils.isDownloadServiceRunningFor(hostActivity)) {
                        CommonUtils.showToast(hostActivity, getString(R.string.network_disavailable), 1000);
                        return false;
                    }

                }
            }
        }
        return true;
    }  
     
    /**
     * Consumes only Back on key down. In multi-select mode it goes to onBackKey, otherwise to the
     * host's showDialog, which requires the host activity to be an XlShareActivity. All other keys
     * return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isMultiSelectMode) {
                onBackKey();
            } else {
                ((XlShareActivity) hostActivity).showDialog(false);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Hook with an empty default, reached from onKeyDown while isMultiSelectMode is true.
     */
    protected void onBackKey() {
        
    }
    
    /**
     * Replaces the extension with the quality tag and a format extension, e.g. "movie.rmvb" with
     * "480P" gives "movie480P.flv", or "movie480P.mp4" when the downloat_format preference is
     * "mp4" (default "flv"). A name with no dot, or whose only dot is at index 0, is returned
     * unchanged.
     */
    private String buildOutputName(String originName, String quality) {
    	String oriFileName;
    	String formatFileName;
    	int index = originName.lastIndexOf(".");
    	if(index > 0) {
    		oriFileName = originName.substring(0, index);
    		if(PrefsHelper.create(hostActivity).getString("downloat_format", "flv").equals("mp4")) {
    			formatFileName = oriFileName + quality + ".mp4";
    		} else {
    			formatFileName = oriFileName + quality + ".flv";
    		}
    	} else {
    		formatFileName = originName;
    	}
		return formatFileName;
    }
    
    /**
     * vodType 1 is the download path and closes the loading dialog at once; every other vodType is
     * treated as playback and handled 400 ms later in scheduleVideoPlay.
     */
    @Override
    public void onCloudVodTask(final DownloadRequest request) {
        
        if (request.vodType == 1) {
            logger.log("FreeStrategy.isFreeStrategyEnable()=" + FreeStrategyManager.isActiveStage());
            dismissLoading();
            
            // && binds tighter than ||, so the original is downloaded directly when both
            // transcoded sizes are 0, or when the 480 size is not smaller than the original, e.g.
            // size480 = fileSize. Otherwise the version dialog is built.
            if (request.size720 == 0 && request.size480 == 0 || request.size480 >= request.fileSize) {
                downloadEngine.createDownloadTaskByCid(
                        request.gcid,
                        request.url, 
                        request.fileName, 
                        request.cookie, 
                        request.cid, 
                        request.fileSize, 
                        true,
                        false, 
                        3,
                        request.lxTaskId,
                        request.lxSubTaskId);
                onDownlodStarted();
                // Asks the helper thread for a screenshot of this gcid through what 0.
                assistHandler.obtainMessage(0, request.gcid).sendToTarget();
            } else {
                final ViewGroup groups = (ViewGroup) ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_down_version, null, true);
                CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(hostActivity);
                builder.setView(groups).setMessage("请选择下载的版本?");
                // The dialog's only button cancels; the choices are the clickable rows inside the
                // inflated layout.
                builder.setPositiveButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final CustomDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                
                // The 480 row appears only for a positive size480 smaller than the original.
                // Clicking needs VIP membership or an active free strategy; otherwise a toast is
                // shown and the dialog stays open.
                if(request.size480 > 0 && request.size480 < request.fileSize) {
	                TextView text = (TextView) groups.findViewById(R.id.common_size_txt1);
	                text.setText(CommonUtils.formatFileSizeWithPrecision(request.size480, 2));
	                groups.findViewById(R.id.menu_pop1).setVisibility(View.VISIBLE);
	                groups.findViewById(R.id.menu_pop1).setOnClickListener(new OnClickListener() {
	                    
	                    @Override
	                    public void onClick(View v) {
	                        if(downloadEngine.getMemberInfoCache().isVip || FreeStrategyManager.isActiveStage()) {
		                        dialog.dismiss();
		                        // A raw request header line with the member userid, terminated by
		                        // CRLF as header syntax requires.
		                        final String extraHeaders = "Cookie: userid=" + DownloadEngine.getInstance(hostActivity).getMemberInfoCache().userid + "\r\n";
		                        downloadEngine.createDownloadTaskByUrl(request.url480, 
		                                buildOutputName(request.fileName, "480P"), 
		                                extraHeaders, 
		                                false, 
		                                true, 
		                                request.size480, 
		                                request.cid, 
		                                request.gcid, 
		                                3);
		                        onDownlodStarted();
		                        assistHandler.obtainMessage(0, request.gcid).sendToTarget();
	                        } else {
	                            CommonUtils.showToast(hostActivity, "云转码视频需开通会员才能下载", Toast.LENGTH_LONG);
	                        }
	                    }
	                });
                } else {
                	groups.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
                }
                
                // The 720 row follows the same size rule, but it is never set visible here, so it
                // shows only if the layout leaves menu_pop2 visible.
                if(request.size720 > 0 && request.size720 < request.fileSize) {
	                TextView text = (TextView) groups.findViewById(R.id.high_size_txt2);
	                text.setText(CommonUtils.formatFileSizeWithPrecision(request.size720, 2));
	                groups.findViewById(R.id.menu_pop2).setOnClickListener(new OnClickListener() {
	                    
	                    @Override
	                    public void onClick(View v) {
	                        if(downloadEngine.getMemberInfoCache().isVip || FreeStrategyManager.isActiveStage()) {
		                        final String extraHeaders = "Cookie: userid=" + DownloadEngine.getInstance(hostActivity).getMemberInfoCache().userid + "\r\n";
		                        downloadEngine.createDownloadTaskByUrl(request.url720, 
		                                buildOutputName(request.fileName, "720P"), 
		                                extraHeaders, 
		                                false, 
		                                true, 
		                                request.size720, 
		                                request.cid, 
		                                request.gcid, 
		                                3);
		                        dialog.dismiss();
		                        onDownlodStarted();
		                        assistHandler.obtainMessage(0, request.gcid).sendToTarget();
	                        } else {
	                            CommonUtils.showToast(hostActivity, "云转码视频需开通会员才能下载", Toast.LENGTH_LONG);
	                        }
	                    }
	                });
                } else {
                	groups.findViewById(R.id.menu_pop2).setVisibility(View.GONE);
                }
                // The original-size row is always offered and has no membership check; it repeats
                // the direct download call from the branch above.
                TextView text = (TextView) groups.findViewById(R.id.original_size_txt3);
                text.setText(CommonUtils.formatFileSizeWithPrecision(request.fileSize, 2));
                groups.findViewById(R.id.menu_pop3).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        downloadEngine.createDownloadTaskByCid(
                                request.gcid,
                                request.url, 
                                request.fileName, 
                                request.cookie, 
                                request.cid, 
                                request.fileSize, 
                                true,
                                false, 
                                3,
                                request.lxTaskId,
                                request.lxSubTaskId);
                        onDownlodStarted();
                        assistHandler.obtainMessage(0, request.gcid).sendToTarget();
                    }
                });
                
                // Showing a dialog for a finishing activity would fail, so the dialog is skipped
                // in that case.
                if (!hostActivity.isFinishing()) {
                    dialog.show();
                }
            }
            
        } else {	
            // Waits 400 ms before the playback decision is made and dismissLoading runs.
            scheduleVideoPlay(400, request);
        }
    }
    
    /**
     * Runs on uiHandler after the delay. resultCode 0 plays the transcoded URLs, 1 and 2 offer the
     * original, and any other code goes to onShareResult. The loading dialog is dismissed after
     * every branch.
     */
    private void scheduleVideoPlay(int delayedToPlay, final DownloadRequest request) {
        // 延迟后按转码结果播放或提示
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                switch(request.resultCode) {
                
                case 0:
                	// A null or empty URL counts as absent; the SD URL is preferred over the HD
                	// one for playUrl.
                	boolean hasSdUrl = (request.urlSd != null && (! request.urlSd.equals("")));
                	boolean hasHdUrl = (request.urlHd != null && (! request.urlHd.equals("")));
                	boolean has480Url = (request.url480 != null && (! request.url480.equals("")));
                	boolean has720Url = (request.url720 != null && (! request.url720.equals("")));
                	
                	String playUrl = null;
                	String url480 = null;
                	String url720 = null;
                	
                	if(hasSdUrl) {
                		playUrl = request.urlSd;
                	} else if(hasHdUrl){
                		playUrl = request.urlHd;
                	}
                	
                	if(has480Url) {
                		url480 = request.url480;
                	}
                	
                	if(has720Url) {
                		url720 = request.url720;
                	}
                	
                	// When all four URLs are absent only a toast is shown; otherwise playVod runs,
                	// with playUrl null if only the 480 or 720 URL exists.
                	if(!hasSdUrl && !hasHdUrl && !has480Url && !has720Url) {
                		CommonUtils.showToast(hostActivity, "该视频转码尚未完成，是否播放原始视频？", Toast.LENGTH_SHORT);
                	} else {
                		PlayManager.getInstance().playVod(hostActivity, playUrl, url480, url720, request.fileName, request.cid, request.gcid, request.fileSize, request.url, request.orinUrl);                		
                	}   
                	
                    break;
                case 1:
                case 2:
                	// The dialog is built only while the host activity exists and is not
                	// finishing.
                	if (hostActivity != null && !hostActivity.isFinishing()) {	
	                    CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(hostActivity);
	                    builder.setMessage("该视频转码尚未完成，是否播放原始视频？");
	                    builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
	                        
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	// Passing null for every transcoded URL makes playVod use the
	                        	// original file URLs from the request.
	                        	PlayManager.getInstance().playVod(hostActivity, null, null, null, request.fileName, request.cid, request.gcid, request.fileSize, request.url, request.orinUrl);
	                            dialog.dismiss();
	                        }
	                    });
	                    builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	                    
	                    CustomDialog dialog = builder.create();
	                    dialog.show();
                    }

                    break;
                default:
                    onShareResult(request.resultCode);
                    break;
                }
                
                dismissLoading();
            }
            
        }, delayedToPlay);
    }
    
    /**
     * Codes 3, 4 and -1 have fixed messages; any other code is inserted into a generic message by
     * MessageFormat, which applies locale grouping, so 12345 may appear as "12,345".
     */
    private void onShareResult(int statusCode) {
        switch (statusCode) {
        case 3:
            CommonUtils.showToast(hostActivity, "权限不足，请联系客服", Toast.LENGTH_SHORT);
            break;
        case 4:
            CommonUtils.showToast(hostActivity, "帐号短时间内在多个不同地址登录，云播相关特权已被锁定，建议尽快修复密码", Toast.LENGTH_SHORT);
            break;
        case -1:
            CommonUtils.showToast(hostActivity, "网络超时，请稍后重试", Toast.LENGTH_SHORT);
            break;
        default:
            CommonUtils.showToast(hostActivity, MessageFormat.format("未知网络错误，请稍后重试（错误码：{0}）", statusCode), Toast.LENGTH_SHORT);
            break;
        }
    }
    

    /**
     * Hook with an empty default, receiving row index 0, 1 or 2 and the mode given to
     * showMultiMenu.
     */
    protected void onMenuItemSelected(int num, int mode) {
        
    }
    
    /**
     * Posts the dismissal to uiHandler so it runs on that handler's thread even when the caller is
     * on another thread.
     */
    private void dismissLoading() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.dismissMessageDialog(loadingDialog);
            }
        });
    }
    
    
    
    
    /**
     * Inflates a new three-row menu each call and replaces the stored views; rows 1 to 3 call
     * onMenuItemSelected with indices 0 to 2 and pass the mode through unchanged.
     */
    protected void showMultiMenu(final int mode) {
        ViewGroup menuView = (ViewGroup) ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multip_menu_pop, null, true);
        multiPopup = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        multiPopup.setAnimationStyle(R.style.PopupAnimation);
        
        multipLayout1 = (LinearLayout) menuView.findViewById(R.id.multip_layout1);
        multipLayout2 = (LinearLayout) menuView.findViewById(R.id.multip_layout2);
        multipLayout3 = (LinearLayout) menuView.findViewById(R.id.multip_layout3);
        multipImg1 = (ImageView) menuView.findViewById(R.id.multip_img1);
        multipImg2 = (ImageView) menuView.findViewById(R.id.multip_img2);
        multipImg3 = (ImageView) menuView.findViewById(R.id.multip_img3);
        multipCuteLine1 = (ImageView) menuView.findViewById(R.id.multip_cute_line1);
        multipCuteLine2 = (ImageView) menuView.findViewById(R.id.multip_cute_line2);
        multipTxt1 = (TextView) menuView.findViewById(R.id.multip_txt1);
        multipTxt2 = (TextView) menuView.findViewById(R.id.multip_txt2);
        multipTxt3 = (TextView) menuView.findViewById(R.id.multip_txt3);
        
        
        multipLayout1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuItemSelected(0, mode);
            }
        });
        
        multipLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuItemSelected(1, mode);
            }
        });
        
        multipLayout3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuItemSelected(2, mode);
            }
        });

        // Anchored at the bottom of the container view and stretched to full width.
        multiPopup.showAtLocation(getContainerView(), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        multiPopup.update();
    }
    

}
