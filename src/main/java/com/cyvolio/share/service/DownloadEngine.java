/*
 * Wraps a native download library behind one shared engine: it loads the native libraries, starts
 * the library with device, path and preference settings, and turns the library's calls back into
 * Android Handler messages, toasts, notifications and listener calls. Public request methods
 * mostly hand work to a private Looper thread by message code or posted Runnable, so native task
 * operations run one after another on that thread. Some offline-list and batch work runs on
 * short-lived threads instead. The task lists (mTaskListAll, mLixianTasks, mBtTasks,
 * mCompletedTasks) are shared state filled by callback methods and read by the UI through getters
 * and listeners. mSyncLock guards the offline-list loading flag and the play-task timers.
 */
package com.cyvolio.share.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyvolio.share.BrowserFragment;
import com.cyvolio.share.LixianFragment;
import com.cyvolio.share.XlShareActivity;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.model.DownloadRequest;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.update.AppVersion;
import com.cyvolio.share.url.DownData;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.AppConstants;
import com.cyvolio.share.util.AssetCopier;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton obtained through getInstance; the private constructor does all native setup, so every
 * other method assumes it has finished.
 */
public class DownloadEngine {
  /**
   * Monitor shared by the offline-list loading handshake (loadLxTask and releaseLixianLock) and by
   * the play-task Runnables and timer tasks that start, switch or destroy a play task.
   */
  private Object mSyncLock = new Object();

  static {
    // The four libraries are loaded in this order before initIDs runs, so a class that fails to
    // load any of them fails during class initialisation and no instance can be built.
    System.loadLibrary("common");
    System.loadLibrary("xlxml");
    System.loadLibrary("download_engine");
    System.loadLibrary("xunlei_share_android");

    initIDs();
  }
  /**
   * Set once in the constructor from CommonUtils.isArmv7NeonSupported, not from any connectivity
   * check.
   */
  public static boolean sNetworkAvailable = false;
  /**
   * Counts calls to getAllOverdueLxTasksCallBack across the process.
   */
  public static int sCallbackCount = 0;
  /**
   * True once native init has run (constructor or reinitEngine) and false from the start of
   * stopEngine until the next init.
   */
  public static boolean sReady = false;
  static Logger sLogger = new Logger(DownloadEngine.class);
  private static DownloadEngine sInstance = null;
  /**
   * Static cache for getPeerId; the literal string "null", like a real null, means nothing has
   * been fetched yet.
   */
  private static String peerId = "null";
  private Context mContext;
  /**
   * Id used by handleCreateResult, addDownloadTaskList and createKankanTaskByUrl for a task just
   * created; no method shown here assigns it.
   */
  private int mTaskId = 0;
  /**
   * Link candidates gathered by addUrlList for the page in BrowserFragment.currentPageUrl;
   * getUrlOver either hands this same list out or clears it.
   */
  List<DownData> mDownDataList = new ArrayList<DownData>();
  /**
   * Number of downloads allowed at once; loaded from "downloadNum" (default 1) and persisted only
   * when setDownloadNum succeeds in the native library.
   */
  private int mDownloadNum = 1;

  /**
   * Polls for a play task's local URL (see startGetUrlTimer); null when no poll is running.
   */
  private Timer mKankanTimer;
  /**
   * Polls download speed every two seconds (see startSpeedTimer); null when stopped.
   */
  private Timer mSpeedTimer;
  private String mCachePath;
  private String mDownloadPath;
  private String fileName;

  /**
   * Created lazily by the first type-0 overdue callback and rebuilt on each one; the same list
   * object is sent as message obj.
   */
  private List<TaskInfo> mOverdueTasks = null;

  /**
   * Master list of local download tasks, newest first, since every add goes to index 0;
   * findTaskIndex and the delete paths work on positions in this list.
   */
  private List<TaskInfo> mTaskListAll;
  /**
   * Status record read after gettaskrunningstatus returns 0; refreshDownloadTaskList and
   * SpeedPollTask copy speed and size fields from it.
   */
  public TaskInfo mTaskInfo = new TaskInfo();
  public TaskInfo mCurrentTaskInfo = new TaskInfo();
  public TaskInfo mDownloadTaskInfo = new TaskInfo();
  /**
   * Snapshot rebuilt by refreshDownloadTaskList and passed to the task list listener.
   */
  List<TaskInfo> mTaskList = new ArrayList<TaskInfo>();
  private TaskListListener mTaskListListener;
  private MessageThread mAsyncThread;
  private Handler mMessageHandler;
  /**
   * Message code that networkChangedNotify sends to mNetworkHandler; both are stored by
   * reinitEngine.
   */
  private int mNetworkWhat;
  private Handler mNetworkHandler;
  private Handler mCreateHandler;
  private Handler mLxCallbackHandler;
  private Handler mDeleteHandler;
  public MemberInfo memberInfo = new MemberInfo();
  public boolean renewRequested = false;
  private Timer mOverdueTimer = null;
  private Timer mBtTimer = null;
  private Timer mNotifyTimer = null;
  private Handler mUrlHandler;
  private int mScreenWidth;
  private int mScreenHeight;
  private Handler mTaskHandler;

  /**
   * The Handler given here receives what 139 or 138 from getUrlOver.
   */
  public void setUrlHandler(Handler urlHandler) {
    this.mUrlHandler = urlHandler;
  }

  public void setLxCallbackHandler(Handler lxCallbackHandler) {
    this.mLxCallbackHandler = lxCallbackHandler;
  }

  /**
   * Decodes percent escapes in the URL but passes the byte length of the undecoded string; for
   * "a%20b" the native call gets "a b" with length 5.
   */
  public String getUrlHash(String pUrl) {
    return getUrlHashByUrl(Uri.decode(pUrl), pUrl.getBytes().length);
  }

  public void setDeleteHandler(Handler deleteHandler) {
    this.mDeleteHandler = deleteHandler;
  }

  public void clearCompletedTasks() {
    mCompletedTasks.clear();
  }

  public List<TaskInfo> getTaskList() {
    return mTaskListAll;
  }

  /*
   * for fetch offline download list
   */
  private List<TaskInfo> mLixianTasks;
  /*
   * for fetch bt task list
   */
  private List<TaskInfo> mBtTasks;
  /**
   * Tasks that reached state 3; filled by taskStateChangedNotify and sent whole to mTaskHandler,
   * until clearCompletedTasks empties it.
   */
  public List<TaskInfo> mCompletedTasks = new ArrayList<TaskInfo>();
  private boolean mLixianLoading = false;// 正在读取离线服务器的任务列表

  private String mBasePath;

  /**
   * The order matters: the message thread must exist before anything can be queued, the download
   * path must be read from prefs before native init gets it, and init must run before the native
   * setters that follow.
   */
  private DownloadEngine(Context context) {
    sLogger.info("DownloadEngine start ");
    mContext = context;

    // MessageThread.start blocks until the Looper thread has created mMessageHandler, so the
    // handler is usable when the constructor continues.
    mAsyncThread = new MessageThread("DownloadEngine_Ansy");
    mAsyncThread.start();
    sNetworkAvailable = CommonUtils.isArmv7NeonSupported();
    mNotificationManager = (NotificationManager) mContext
        .getSystemService(Context.NOTIFICATION_SERVICE);
    mTaskListAll = new ArrayList<TaskInfo>();
    mLixianTasks = new ArrayList<TaskInfo>();
    mBtTasks = new ArrayList<TaskInfo>();
    // One prefs file "downloadSetting" holds "downloadPath" and "downloadNum"; the editor is kept
    // for later commits.
    mPrefs = context.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
    mPrefsEditor = mPrefs.edit();
    // Private base directory given to native init; bundled assets are copied into its "resource/"
    // subfolder before init runs.
    mBasePath = "/data/data/" + mContext.getPackageName() + "/Thunder/";
    String sdCardPath = CommonUtils.getExternalStoragePath();
    String localDownloadPath = sdCardPath + "LXDOWNLOAD/DOWNLOAD/";
    setCachePath(sdCardPath + "LXDOWNLOAD/");
    // A saved download path overrides the default external "LXDOWNLOAD/DOWNLOAD/" folder;
    // setDownloadPath also creates the directory.
    setDownloadPath(mPrefs.getString("downloadPath", localDownloadPath));

    String assetlib = mBasePath + "resource/";
    AssetCopier tool = new AssetCopier();
    tool.ensureAssets(mContext.getAssets(), assetlib);

    // Device identity and screen size are computed on the spot; getScreenWidth and getScreenHeight
    // load metrics on first use.
    init(mContext, this, mBasePath, AppVersion.getVersionName(mContext),
        AppConstants.getAppId(),
        getDeviceModelInfo(), getDeviceId2(), getScreenWidth(), getScreenHeight());
    mDownloadNum = mPrefs.getInt("downloadNum", 1);
    setdownloadnum(mDownloadNum);
    setdownloadpath(mDownloadPath);
    setkankanpath(mDownloadPath);
    // 获取下载方的网络类型
    int downloadnettype = CommonUtils.getNetworkDownloadLimit(mContext);
    setnettype(downloadnettype);
    /* 获取下载限速码 */
    int downloadspeed = PrefsHelper.create(mContext).getInt("limit_speed", -1);
    // A missing "limit_speed" preference passes -1 to the native speed limit.
    limitdownloadspeed(downloadspeed);
    sReady = true;
  }

  /**
   * Type 0 replaces the overdue list and reports it to mOfflineHandler as what 108 (arg1 type,
   * arg2 result); any other type appends to mLixianTasks and ends the listener sequence with
   * FINAL_CALLBACK. Null entries in infos are skipped in both branches.
   */
  public void getAllOverdueLxTasksCallBack(int taskType, int result, TaskInfo[] infos) {
    int i = 0;
    sCallbackCount++;
    sLogger.info("getAllOverdueLxTasksCallBack getlxTaskCount task_type= " + taskType
        + "，size is " + infos.length + ",result=" + result);
    if (taskType == 0) {
      if (mOverdueTasks == null) {
        mOverdueTasks = new ArrayList<TaskInfo>();
      }
      // Clearing the reused list means each type-0 callback reports only its own batch.
      mOverdueTasks.clear();
      for (; i < infos.length; i++) {
        TaskInfo info = infos[i];
        if (info != null) {
          mOverdueTasks.add(info);
        }
      }
      if (mOfflineHandler != null) {
        Message message = mOfflineHandler.obtainMessage();
        message.what = 108;
        message.arg1 = taskType;
        message.arg2 = result;
        message.obj = mOverdueTasks;
        message.sendToTarget();
      }
      return;
    }
    // Here entries are appended, not replaced, so this batch joins whatever getLxTaskListOver left
    // in mLixianTasks.
    sLogger.info("size is " + infos.length);
    for (; i < infos.length; i++) {
      TaskInfo info = infos[i];
      if (info != null) {
        mLixianTasks.add(info);
      }
    }
    sLogger.info("getAllOverdueLxTasksCallBack size=" + mLixianTasks.size());
    if (mLxListener != null) {
      mLxListener.onLixianTasks(mLixianTasks);
    }
    if (mLxListener != null) {
      mLxListener.onCloudVodTask(LxTaskListener.CallbackType.FINAL_CALLBACK);
    }
  }

  /**
   * renewRequested records whether the login result was 0, and member space is queried only in
   * that case.
   */
  public void getMemberSpaceAfterLixianLoginCallback(int result) {
    renewRequested = result == 0;
    if (renewRequested) {
      getMemberSpace();
    }
  }

  public List<TaskInfo> getLixianTasks() {
    return mLixianTasks;
  }

  public List<TaskInfo> getBtTasks() {
    return mBtTasks;
  }

  /**
   * Stores the request's listener so cloudVodtaskCallBackNotify can deliver the answer to it; the
   * last listener set wins if requests overlap.
   */
  public int createCloudVodTask(DownloadRequest requestData) {
    mCloudListener = requestData.listener;
    // A null orinUrl is replaced with the four-character string "null" before the native call.
    if (requestData.orinUrl == null)// 确保不会为空
      requestData.orinUrl = "null";
    return cloadVodtask(requestData.customType, requestData.original,
        requestData.cid, requestData.gcid,
        requestData.fileSize, requestData.schemeType,
        requestData.vodType, requestData.lxTaskId,
        requestData.fileName, requestData.url, requestData.orinUrl,
        requestData.cookie, 0L);
  }

  /**
   * The video format preference "downloat_format" (default "flv") maps to scheme 4 for "mp4" and 1
   * for anything else; the bandwidth argument is always 1 and the original URL is the literal
   * "orin_url".
   */
  public int createVodTaskWithListener(CloudVodListener listener,
      int customtype, int original, String dialog_name, String serial,
      long filesize, long gcid, String atcid, String btIndex, String vip,
      long offline_type) {
    mCloudListener = listener;
    int fileTypeId = 1;
    String tempFileType = PrefsHelper.create(mContext)
        .getString("downloat_format", "flv");
    if (tempFileType.equals("mp4")) {
      fileTypeId = 4;
    }
    sLogger.info("DEngine cloadVodtask fileType=" + fileTypeId + "," +
        "mCloudPlayListener=" + mCloudListener);
    return cloadVodtask(customtype, original, dialog_name, serial, filesize,
        fileTypeId, 1, gcid, atcid, btIndex, "orin_url", vip, offline_type);
  }

  /**
   * Runs on a new thread and creates one offline task per entry, by info hash for task_type 5 and
   * by cid and gcid otherwise; each result is reported as a file event with flag 1 for type 5 and
   * 0 otherwise. The handler argument is not read.
   */
  public void createLxTasksFromCid(Handler handler, final List<TaskInfo> tasks) {
    sLogger.info("createLxTaskFromCid size=" + tasks.size());
    new Thread(new Runnable() {

      @Override
      public void run() {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
          TaskInfo info = tasks.get(i);
          int ret = -1;
          if (info.task_type == 5) {
            ret = createLxBtTaskByInfoHash(info.cid,
                info.mFileName, info.fileSize);
          } else {
            ret = createLxTaskByCid(info.cid, info.gcid,
                info.mFileName, info.fileSize);
          }
          sLogger.info("createLxTaskFromCid ret=" + ret);
          // A failed create calls createLxTaskCallBackNotify with task id 0 and a null URL, which
          // for a nonzero result only forwards the code to mLxCallbackHandler as what 200.
          if (ret != 0) {
            // 创建失败
            createLxTaskCallBackNotify(ret, 0, null, 0);
            long time = System.currentTimeMillis();
            StatReporter.getInstance(mContext).reportFileEvent(
                "xl_share_xzdlx",
                time + "",
                time + "",
                info.cid,
                1,
                3,
                info.mFileName,
                info.fileSize,
                ret + "",
                "",
                info.task_type == 5 ? 1 : 0);
          } else {
            // 创建成功
            long time = System.currentTimeMillis();

            StatReporter.getInstance(mContext)
                .reportFileEvent(
                    "xl_share_xzdlx",
                    time + "",
                    time + "",
                    info.cid,
                    1,
                    3,
                    info.mFileName,
                    info.fileSize,
                    "0",
                    "",
                    info.task_type == 5 ? 1 : 0);
          }
        }

      }
    }).start();
  }

  public interface CloudVodListener {
    public void onCloudVodTask(DownloadRequest requestData);
  }

  private CloudVodListener mCloudListener;

  private Handler mLoginHandler;

  public void setTaskHandler(Handler handler) {
    mTaskHandler = handler;
  }

  public void setLoginHandler(Handler handler) {
    mLoginHandler = handler;
  }

  /**
   * Builds a TaskInfo from the given fields and inserts it at the front of mTaskListAll; it always
   * returns 0.
   */
  public int addTaskItem(int taskId, int state, String fileName,
      String filePath, String url, long downloadedSize, long fileSize,
      String cid, String cookie, boolean isFromLX, boolean isAccelerated,
      int task_type, String gcid, String o_gcid, int from) {
    sLogger.info("addTaskItem()  " + "taskId=" + taskId + " "
        + "taskState="
        + state
        + " fileName=" + fileName + " url="
        + url
        + " cid="
        + cid + " cookie=" + (cookie != null ? "<hidden>" : "null")
        + " isFromLX = " + isFromLX + ",gcid="
        + gcid
        + ",oGcid=" + o_gcid);
    TaskInfo info = new TaskInfo();
    info.mTaskId = taskId;
    info.mfilePath = filePath;
    info.mFileName = fileName;
    info.downloadedSize = downloadedSize;
    info.fileSize = fileSize;
    info.mTaskState = state;
    info.mUrl = url;
    info.cid = cid;
    info.gcid = gcid;
    info.cookie = cookie;
    info.isFromLX = isFromLX;
    info.isAccelerated = isAccelerated;
    info.task_type = task_type;
    info.mIsOperating = false;
    info.o_gcid = o_gcid;
    info.from = from;
    mTaskListAll.add(0, info);
    return 0;
  }

  /**
   * Counts tasks in state 1 into AppConfig.errorCount, then refreshes the notification with the
   * last task in the list; an empty list leaves info null so no notification is touched. With
   * three tasks in states 1, 3, 1 the count is 2.
   */
  private synchronized void updateRunningTaskCount() {
    AppConfig.errorCount = 0;
    int size = mTaskListAll.size();
    TaskInfo info = null;
    for (int i = 0; i < size; i++) {
      info = mTaskListAll.get(i);
      if (info != null && info.mTaskState == 1) {
        AppConfig.errorCount++;
      }
    }
    showDownloadNotification(info, true);
  }

  private boolean mUpdating = true;

  /**
   * mUpdating keeps the rebuild from re-entering; if it is false the call does nothing. Running
   * tasks (state 1) get size, state and speeds copied from mTaskInfo whenever gettaskrunningstatus
   * returns 0.
   */
  private void refreshDownloadTaskList() {
    TaskInfo info = null;
    if (mUpdating) {
      mUpdating = false;
      long s = System.currentTimeMillis();
      mTaskList.clear();
      int size = mTaskListAll.size();
      for (int i = 0; i < size; i++) {
        info = mTaskListAll.get(i);
        if (info != null) {
          mTaskList.add(info);
          if (info.mTaskState == 1) {
            int state = gettaskrunningstatus(info.mTaskId);
            if (state == 0) {
              info.downloadedSize = mTaskInfo.downloadedSize;
              info.fileSize = mTaskInfo.fileSize;
              info.mTaskState = mTaskInfo.mTaskState;
              info.mDownloadSpeed = mTaskInfo.mDownloadSpeed;
              info.mDownloadSpeedFromLX = mTaskInfo.mDownloadSpeedFromLX;
            }
          }
        }
      }
      // The listener gets mTaskList itself, which the next refresh clears and refills.
      if (mTaskListListener != null)
        mTaskListListener.onTaskListChanged(mTaskList);
      mUpdating = true;
      long e = System.currentTimeMillis();
      long t = e - s;
      sLogger.info("SDTimerTask downloadTaskListUpdate time=" + t);
    }
  }

  public static interface TaskListListener {
    public void onTaskListChanged(List<TaskInfo> infos);
  }

  public void setTaskListListener(TaskListListener l) {
    mTaskListListener = l;
  }

  /**
   * Empties the master list at once and queues message 1003, so getAllTasks runs later on the
   * message thread.
   */
  public int loadAllDownloadTasks() {
    sLogger.info("loadAllDownloadTasks");
    if (mTaskListAll != null)
      mTaskListAll.clear();
    mMessageHandler.obtainMessage(1003).sendToTarget();
    return 0;
  }

  /**
   * Waits on mSyncLock until no other offline-list load is in progress, then claims the flag. A
   * failed native call releases the flag here; on success the flag stays set until
   * releaseLixianLock is called, so a later call blocks until then.
   */
  private int loadLxTask(int page_num, int page_size, boolean queryTask) {
    sLogger.info("loadLxTask");
    synchronized (mSyncLock) {
      while (mLixianLoading) {
        try {
          sLogger.info("mSyncObj.wait");
          mSyncLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      mLixianLoading = true;
    }
    if (mLixianTasks != null)
      mLixianTasks.clear();
    // mLixianTasks was cleared first, so what the native library adds after this call starts from
    // an empty list.
    int ret = getAllLixianTasks(page_num, page_size);
    sLogger.info("getAllLixianTasks ret=" + ret);

    if (ret != 0) {
      synchronized (mSyncLock) {
        mLixianLoading = false;
        mSyncLock.notify();
      }
    }
    return ret;
  }

  /**
   * Loads the first page of up to 1000 offline tasks.
   */
  public int loadAllOfflineTasks() {
    return loadAllOfflineTasksAsync(0, 1000, false);
  }

  /**
   * Runs loadLxTask on a new thread because it can block on mSyncLock; a nonzero result goes to
   * mOfflineHandler as what 10004 with the code in both args. queryTask is passed on but
   * loadLxTask does not read it.
   */
  public int loadAllOfflineTasksAsync(final int page_num,
      final int page_size, final boolean queryTask) {
    sLogger.info("loadAllOfflineDownloadTasks");

    new Thread(new Runnable() {

      @Override
      public void run() {
        int ret = loadLxTask(page_num, page_size, queryTask);
        sLogger.info("loadLxTask result=" + ret);
        if (ret != 0) {
          mOfflineHandler.obtainMessage(10004, ret, ret)
              .sendToTarget();
        }
      }
    }).start();
    return 0;
  }

  /**
   * Appends one offline task to mLixianTasks and always returns 0; getLxTaskListOver later hands
   * the list to the listener.
   */
  public int addLXTaskItem(long taskId, int live_time, int state,
      String fileName, long fileSize, String cid, String gcid, int progress,
      int fileType, int sub_file_num, String url, String file_suffix,
      String cookie, String orinUrl) {
    TaskInfo info = new TaskInfo();
    info.mLxTaskId = taskId;
    info.mFileName = fileName;
    info.fileSize = fileSize;
    info.mTaskState = state;
    info.cid = cid;
    info.gcid = gcid;
    info.progress = progress;
    info.task_type = fileType;
    info.sub_file_num = sub_file_num;
    info.mUrl = url;
    info.live_time = live_time;
    info.cookie = cookie;
    info.mIsOperating = false;
    info.file_suffix = file_suffix;
    info.orinUrl = orinUrl;
    mLixianTasks.add(info);

    return 0;
  }

  /**
   * Packs the two ints into a Bundle under message code 20110809 so that sendMessageHandler runs
   * with them on the message thread; nothing is sent before the handler exists.
   */
  public void sendMessage(int callBack, int arg1) {
    if (mMessageHandler != null) {
      Message message = mMessageHandler.obtainMessage(20110809);
      Bundle data = new Bundle();
      data.putInt("callBack", callBack);
      data.putInt("userData", arg1);
      message.setData(data);
      message.sendToTarget();
    }
  }

  /**
   * Returns -1 for an unknown task id and 0 otherwise. State 3 adds the task to mCompletedTasks
   * and sends the whole list to mTaskHandler as what 108; state 4 saves errorCode under the task's
   * cid. Both report a file event with the file type code.
   */
  public int taskStateChangedNotify(int taskId, int newState, int errorCode,
      String fileName, String filePath) {
    sLogger.info("taskStateChangedNotify taskId=" + taskId + ", taskState="
        + newState + ",failcode="
        + errorCode + ",fileName=" + fileName);
    int index = findTaskIndex(taskId);
    if (-1 == index) {
      return -1;
    }
    TaskInfo info = mTaskListAll.get(index);
    if (info == null)
      return 0;
    info.mTaskState = newState;
    info.mFileName = fileName;
    info.mfilePath = filePath;
    int type = 0;
    // A name whose last dot is at index 0 or absent counts as type 0; "clip.flv" gives ".flv" and
    // type 1, "clip.mp4" type 2.
    int index0 = fileName.lastIndexOf(".");
    if (index0 > 0) {
      String format = fileName.substring(index0, fileName.length());
      if (".flv".equals(format)) {
        type = 1;
      } else if (".mp4".equals(format)) {
        type = 2;
      }
    }
    // The listener hears of the change before the state-specific handling below runs.
    if (mTaskListListener != null)
      mTaskListListener.onTaskListChanged(mTaskListAll);
    switch (newState) {

      case 3:
        mCompletedTasks.add(info);
        if (mTaskHandler != null) {
          Message message = mTaskHandler.obtainMessage();
          message.what = 108;
          message.arg1 = newState;
          message.obj = mCompletedTasks;
          message.sendToTarget();
        }
        long time1 = System.currentTimeMillis();

        StatReporter.getInstance(mContext)
            .reportMemberFileEvent(
                "xl_share_xzdsj",
                time1 + "",
                time1 + "",
                info.cid,
                1,
                info.from,
                fileName,
                info.fileSize,
                CommonUtils.getVideoQualityLevel(fileName),
                "0",
                getDownloadNum(),
                CommonUtils.getNetworkType(mContext),
                type);
        break;

      case 4:
        SharedPreferences prefererce = mContext
            .getSharedPreferences("downloaded_error_code",
                Context.MODE_PRIVATE);
        // commit writes synchronously; a null cid here would be used as the key as it stands.
        prefererce.edit().putInt(info.cid, errorCode).commit();
        long time = System.currentTimeMillis();
        StatReporter.getInstance(mContext).reportMemberFileEvent(
            "xl_share_xzdsj",
            time + "", time + "",
            info.cid, -1, info.from,
            fileName,
            info.fileSize,
            CommonUtils.getVideoQualityLevel(fileName), "" + errorCode,
            getDownloadNum(),
            CommonUtils.getNetworkType(mContext), type);
        break;

      default:
        break;
    }
    return 0;
  }

  /**
   * One-shot: the handler stored by reinitEngine gets a single message and is then dropped, so
   * later network events send nothing until the next reinit.
   */
  public int networkChangedNotify(int event, int errorCode) {
    if (mNetworkHandler != null) {
      mNetworkHandler.obtainMessage(mNetworkWhat).sendToTarget();
      mNetworkHandler = null;
    }
    return 0;
  }

  /**
   * Synchronized so two threads can't both build an engine; only the first caller's Context is
   * kept.
   */
  public static synchronized DownloadEngine getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new DownloadEngine(context);
    }
    return sInstance;
  }

  /**
   * The message thread sends replyTo, when given, what = arg1 once stopEngine returns.
   */
  public void stopEngineAndReply(Handler replyTo, int arg1) {
    if (mMessageHandler != null) {
      mMessageHandler.obtainMessage(1001, arg1, 0, replyTo).sendToTarget();
    }
  }

  /**
   * Runs on the message thread for code 1000; it repeats native init and re-sends the download and
   * play paths, and stores replyTo so networkChangedNotify can answer later.
   */
  private void reinitEngine(Handler replyTo, int arg1) {
    mNetworkHandler = replyTo;
    mNetworkWhat = arg1;
    init(mContext, this, mBasePath, AppVersion.getVersionName(mContext),
        AppConstants.getAppId(),
        getDeviceModelInfo(), getDeviceId2(), getScreenWidth(), getScreenHeight());
    setdownloadpath(mDownloadPath);
    setkankanpath(mDownloadPath);
    sReady = true;
  }

  /**
   * sReady is cleared before the timers stop and uninit runs; mNotifyTimer and mBtTimer are not
   * touched here.
   */
  private void stopEngine() {
    sReady = false;
    if (mOverdueTimer != null) {
      mOverdueTimer.cancel();
      mOverdueTimer = null;
    }
    if (mSpeedTimer != null) {
      mSpeedTimer.cancel();
      mSpeedTimer = null;
    }
    if (mKankanTimer != null) {
      mKankanTimer.cancel();
      mKankanTimer = null;
    }
    uninit();
  }

  /**
   * Runs on the message thread under mSyncLock so the old play task is destroyed and a new one
   * created with no timer callback in between.
   */
  public void switchKanKanTask(final Handler handler, final int taskId,
      final String url, final String cookie) {
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mSyncLock) {
          sLogger.info("switchKanKanTaskAtom TaskId:" + taskId);
          cancelKankanTimers();
          destroyvodtask(taskId);
          createKankanTaskByUrl(handler, url, cookie);
        }
      }
    });
  }

  /**
   * A null cookie is replaced with AppConfig.defaultCookie and useVipRes is false; a caller's
   * cookie sets it true. Failure sends what 4 with the native error text, success what 1 with
   * mTaskId as arg1.
   */
  private void createKankanTaskByUrl(Handler handler, String url,
      String cookie) {
    boolean hasCookie = false;
    if (cookie != null)
      hasCookie = true;
    else
      cookie = AppConfig.defaultCookie;
    sLogger.info("cookie_temp=" + (hasCookie ? "<hidden>" : "default"));
    int result = createvodtask(url, cookie, hasCookie);
    if (result != 0) {
      String errorInfo = geterrorinfo(result);
      sLogger.info("createKankanTaskByUrl Code:" + result
          + "  errorInfo:" + errorInfo);
      handler.obtainMessage(4, errorInfo).sendToTarget();
    } else {
      handler.obtainMessage(1, mTaskId, 0).sendToTarget();
    }
  }

  // 取消获取播放url , 以及查询速度Timer
  private void cancelKankanTimers() {
    if (mKankanTimer != null) {
      mKankanTimer.cancel();
      mKankanTimer = null;
    }
    if (mSpeedTimer != null) {
      mSpeedTimer.cancel();
      mSpeedTimer = null;
    }
  }

  /**
   * Returns true once the work is queued; the real result arrives later through the handler.
   */
  public boolean createKankanTask(final String url, final String cookie, final Handler handler) {
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mSyncLock) {
          sLogger.info("createKankanTask URL:" + url + ",cookie:"
              + (cookie != null ? "<hidden>" : "null"));
          cancelKankanTimers();
          createKankanTaskByUrl(handler, url, cookie);
        }
      }
    });
    return true;
  }

  /**
   * 开始获取url, 查询taskId
   * 
   * @param taskId
   *          taskId
   * @param handler
   *          回调信息
   */
  public void startGetUrlTimer(final int taskId, final Handler handler) {
    // Cancelling first keeps only one URL poll alive; the new one starts after 50 ms and repeats
    // every 500 ms.
    if (mKankanTimer != null)
      mKankanTimer.cancel();

    mKankanTimer = new Timer();
    mKankanTimer.schedule(new UrlPollTask(taskId, handler), 50L, 500L);
  }

  /**
   * Replies with what 7 and the native return code in both args, and only when a handler was
   * given.
   */
  public boolean deleteKankanTaskByTaskId(final int taskId, final Handler handler) {
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (mSyncLock) {
          cancelKankanTimers();
          int ret = destroyvodtask(taskId);
          sLogger.info(" deleteKankanTaskByTaskId " + "destroyvodtask end id : "
              + taskId + " ," + " ret : " + ret);
          if (handler != null) {
            handler.obtainMessage(7, ret, ret).sendToTarget();
          }
          sLogger.info("deleteKankanTask ret:" + ret);
        }
      }
    });
    return true;
  }

  /**
   * The directory is created as a side effect of setting the path.
   */
  public void setCachePath(String path) {
    mCachePath = path;
    CommonUtils.createDirectory(path);
  }

  /**
   * Same as createDownloadTaskByUrl with no cid and no original gcid.
   */
  public void addDownloadTask(String url, String fileName, String cookie,
      boolean isFromLX, boolean isRealName, long fileSize, int from) {
    createDownloadTaskByUrl(url, fileName, cookie, isFromLX, isRealName,
        fileSize, null, null, from);
  }

  /**
   * Queued to the message thread; any existing .td and .cfg files for the name are removed first,
   * then the native create runs and handleCreateResult records, reports and announces the outcome.
   */
  public void createDownloadTaskByUrl(final String url, final String name,
      final String cookie, final boolean isFromLX, final boolean isRealName,
      final long fileSize, final String cid, final String o_cid, final int from) {
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        sLogger.info("createDownloadTask =," + "isFromLX=" + isFromLX
            + ",isRealName=" + isRealName + ",cid=" + cid);
        checkContainTask(name);
        int ret = createtaskbyurl(url, mDownloadPath, name,
            cookie, false, false, fileSize, o_cid, from, cid);

        sLogger.info("createDownloadTaskByUrl ret=" + ret);
        TaskInfo info = new TaskInfo();
        info.mUrl = url;
        info.mFileName = name;
        info.cookie = cookie;
        info.fileSize = fileSize;
        info.isFromLX = isFromLX;
        info.o_gcid = o_cid;
        info.from = from;
        info.cid = cid;
        handleCreateResult(ret, info);
      }
    });
  }

  /**
   * Sets the shared fileName field, maps a failure code to a toast (13 storage, 1928 file over 4G,
   * 3173 disk full, 102409 and 102416 already present) or, on success, gives the task mTaskId,
   * tries acceleration, inserts it at the front of mTaskListAll and refreshes the list. Success
   * also sends what 100 with the URL to mCreateHandler.
   */
  private void handleCreateResult(int ret, TaskInfo info) {
    fileName = info.mFileName;
    String desc;
    int type = 0;
    int index = fileName.lastIndexOf(".");
    if (index > 0) {
      String format = fileName.substring(index, fileName.length());
      if (".flv".equals(format)) {
        type = 1;
      } else if (".mp4".equals(format)) {
        type = 2;
      }
    }
    if (ret != 0) {
      switch (ret) {
        case 13:
          // For code 13 the message depends on whether external storage is mounted at the time of
          // the failure.
          if (CommonUtils.isExternalStorageMounted()) {
            desc = "创建任务" + info.mFileName + "失败,SD卡错误,无法下载!";
          } else {
            desc = "SD卡不存在，无法下载!";
          }
          break;
        case 1928:
          desc = "创建任务失败,不支持文件大于4G";
          break;
        case 3173:
          desc = "创建任务失败,磁盘空间不足";
          break;
        case 102409:
          desc = "创建任务失败," + info.mFileName + "已存在!";
          break;
        case 102416:
          desc = "文件已存在，您可以直接打开" + mDownloadPath
              + "目录查看文件";
          break;
        default:
          desc = "创建任务" + info.mFileName + "失败!";
          break;
      }

      long time = System.currentTimeMillis();

      StatReporter.getInstance(mContext)
          .reportMemberFileEvent(
              "xl_share_xzdsj",
              time + "", time + "",
              info.cid, 2,
              info.from, fileName, info.fileSize,
              CommonUtils.getVideoQualityLevel(fileName),
              "" + ret, getDownloadNum(), CommonUtils.getNetworkType(mContext),
              type);
      CommonUtils.showToast(mContext, desc, Toast.LENGTH_SHORT);
    } else {
      long time = System.currentTimeMillis();
      StatReporter.getInstance(mContext)
          .reportMemberFileEvent("xl_share_xzdsj",
              time + "", time + "",
              info.cid, 2,
              info.from, fileName, info.fileSize,
              CommonUtils.getVideoQualityLevel(fileName), "0",
              getDownloadNum(),
              CommonUtils.getNetworkType(mContext), type);
      info.mTaskId = mTaskId;
      info.mIsOperating = false;
      boolean accelerateEnable = PrefsHelper.create(mContext).getBoolean(
          "local_download_speedup", true);

      // Acceleration is tried only for offline-origin tasks with the "local_download_speedup"
      // preference on (default true); a VIP member uses addServerResource and is marked
      // accelerated only on 0, the free stage with a positive offline task id asks for a speed-up
      // grant, and any other case is still marked accelerated.
      if (info.isFromLX && accelerateEnable) {
        sLogger.info(" accerate url 111 is " + info.mUrl);
        if (getMemberInfoCache().isVip) {
          ret = addServerResource(info.mTaskId, info.mUrl, info.cookie);
          if (ret == 0)
            info.isAccelerated = true;
        } else if (FreeStrategyManager.isActiveStage() && info.mLxTaskId > 0L) {
          // Null URL and cookie become empty strings before the native call.
          if (info.mUrl == null)
            info.mUrl = "";
          if (info.cookie == null)
            info.cookie = "";
          takeOffFluxFormHighSpeed(info.mLxTaskId, info.file_id,
              info.mUrl, info.cookie, info.mTaskId);
          info.isAccelerated = true;
        } else {
          info.isAccelerated = true;
        }
      }

      sLogger
          .debug("MainThread 创建任务ret = 0，开始调用downloadTaskListUpdate");
      mTaskListAll.add(0, info);
      refreshDownloadTaskList();
      CommonUtils.showToast(mContext, "任务" + info.mFileName + "添加成功!", Toast.LENGTH_SHORT);
      if (mCreateHandler != null) {
        Message msg = mCreateHandler.obtainMessage();
        msg.what = 100;
        msg.arg1 = 0;
        Bundle data = new Bundle();
        data.putString("url", info.mUrl);
        msg.setData(data);
        msg.sendToTarget();
      }
    }
  }

  /**
   * Returns true for a null name or one already in mTaskListAll; otherwise deletes stale "name.td"
   * and "name.cfg" files in the external LXDOWNLOAD/DOWNLOAD folder and returns false. The shown
   * callers ignore the result.
   */
  private boolean checkContainTask(String fileName2) {
    sLogger.info("checkContainTask=" + fileName2);
    if (fileName2 != null) {
      int count = mTaskListAll.size();
      for (int i = 0; i < count; i++) {
        sLogger.info("mDownloadTask contain list");
        if (mTaskListAll.get(i).mFileName.equals(fileName2)) {
          return true;
        }
      }
      // delete .td file

      String td_path = Environment.getExternalStorageDirectory().getPath()
          + "/" + "LXDOWNLOAD/DOWNLOAD/";
      File tdDir = new File(td_path);
      File f = new File(td_path, fileName2 + ".td");
      // The containment check stops a name such as "../x" from deleting a file outside the folder.
      if (isWithinDirectory(tdDir, f) && f.exists()) {
        f.delete();
      }
      File fcfg = new File(td_path, fileName2 + ".cfg");
      if (isWithinDirectory(tdDir, fcfg) && fcfg.exists()) {
        fcfg.delete();
      }
      sLogger.info("checkContainTask=" + fileName2);
      return false;
    }
    return true;
  }

  /**
   * Compares canonical paths, so ".." and links are resolved first; adding the separator to the
   * base stops "/s/DOWNLOAD" from matching "/s/DOWNLOADX/f". An IOException from either path
   * yields false.
   */
  private static boolean isWithinDirectory(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Queued to the message thread like createDownloadTaskByUrl but creates by cid and gcid, and
   * keeps the offline task and file ids so handleCreateResult can ask for a speed-up grant.
   * isRealName is not read.
   */
  public boolean createDownloadTaskByCid(final String gcid, final String url,
      final String localFileName, final String cookie, final String cid,
      final long fileSize, final boolean isFromLX, boolean isRealName,
      final int from, final long task_id, final long file_id) {
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        sLogger.info("MainThread  before checkContainTask");
        checkContainTask(localFileName);
        sLogger.info("MainThread  after checkContainTask");
        sLogger
            .info("MainThread before call createtaskbycid natvie method");
        int ret = createtaskbycid(fileSize, gcid, cid,
            mDownloadPath, localFileName, cookie, url, isFromLX, from);
        sLogger.info("MainThread after call createtaskbycid natvie method"
            + " ret =" + ret);
        TaskInfo info = new TaskInfo();
        info.mFileName = localFileName;
        info.mUrl = url;
        info.cookie = cookie;
        info.isFromLX = isFromLX;
        info.fileSize = fileSize;
        info.cid = cid;
        info.gcid = gcid;
        info.from = from;
        info.mLxTaskId = task_id;
        info.file_id = file_id;
        handleCreateResult(ret, info);
      }
    });
    return true;
  }

  /**
   * 查询下载任务
   */
  public void startSpeedTimer(int taskId, Handler handler) {
    if (mSpeedTimer != null)
      mSpeedTimer.cancel();

    mSpeedTimer = new Timer();
    mSpeedTimer.schedule(new SpeedPollTask(taskId, handler), 0L, 2000L);
  }

  public void stopSpeedTimer() {
    if (mSpeedTimer != null) {
      mSpeedTimer.cancel();
      mSpeedTimer = null;
    }
  }

  /**
   * Shows an ongoing notification with id 0 whose text gives AppConfig.errorCount running tasks;
   * counts 1 to 3 pick a matching icon and other counts the app icon. A count of 0 or less is
   * reset to 0 and cancels the notification. Nothing happens for a null info; status is not read.
   */
  public void showDownloadNotification(TaskInfo info, boolean status) {
    if (info != null) {
      String fileName = CommonUtils.truncateWithEllipsis(info.mFileName, 30);

      CharSequence contentTitle = "迅雷离线";
      CharSequence contentText = "有" + AppConfig.errorCount + "个取回本地任务进行中，点击查看";
      CharSequence tickerText = CommonUtils.truncateWithEllipsis(info.mFileName, 23) + "成功创建下载";
      // The extra tells XlShareActivity to open the downloaded list when the notification is
      // tapped.
      Intent notificationIntent = new Intent(mContext, XlShareActivity.class);
      notificationIntent.putExtra("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST",
          "com.cyvolio.share.NOTIFY_DOWNLOADED_LIST");
      int notifyIcon = com.cyvolio.share.R.drawable.icon;
      switch (AppConfig.errorCount) {
        case 1:
          notifyIcon = com.cyvolio.share.R.drawable.notification_1_task_running;
          break;
        case 2:
          notifyIcon = com.cyvolio.share.R.drawable.notification_2_task_running;
          break;
        case 3:
          notifyIcon = com.cyvolio.share.R.drawable.notification_3_task_running;
          break;
        default:
          notifyIcon = com.cyvolio.share.R.drawable.icon;
          break;
      }
      Notification notification = new Notification(notifyIcon, AppConfig.errorCount + "个取回本地任务进行中...",
          System.currentTimeMillis());
      notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT; // 设置常驻
      notification.number = 0;
      RemoteViews views = new RemoteViews(mContext.getPackageName(),
          com.cyvolio.share.R.layout.notification_item);
      notification.contentView = views;
      views.setTextViewText(com.cyvolio.share.R.id.title, contentTitle);
      views.setTextViewText(com.cyvolio.share.R.id.content, contentText);
      views.setImageViewResource(com.cyvolio.share.R.id.icon, com.cyvolio.share.R.drawable.icon);
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
          notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      notification.contentIntent = contentIntent;
      if (AppConfig.errorCount <= 0) {
        AppConfig.errorCount = 0;
        mNotificationManager.cancel(0);
      } else {
        mNotificationManager.notify(0, notification);
      }
    }

  }

  /**
   * Only deletes the cached screenshot "<gcid>.jpg" under AppConfig.localScreenshotDir for video
   * files; the delete paths call it after a task is destroyed. Exceptions are printed and ignored.
   */
  public void showDownloadNotification(TaskInfo info) {
    if (FileTypeUtil.isVideoFile(info.mFileName)) {
      try {
        String screenshotPath = AppConfig.localScreenshotDir + info.gcid
            + ".jpg";
        File file = new File(screenshotPath);
        file.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void setDownloadPath(String path) {
    mDownloadPath = path;
    CommonUtils.createDirectory(path);
  }

  public String getDownloadPath() {
    return mDownloadPath;
  }

  public int getDownloadNum() {
    return mDownloadNum;
  }

  /**
   * Does nothing when the number is unchanged; otherwise the native library is told first, and the
   * field and "downloadNum" preference change only on a 0 return, which is also what the caller
   * gets back.
   */
  public int setDownloadNum(int num) {
    int ret = 0;
    if (mDownloadNum != num) {
      ret = setdownloadnum(num);
      if (ret == 0) {
        mDownloadNum = num;
        mPrefsEditor.putInt("downloadNum", mDownloadNum);
        mPrefsEditor.commit();
      }
    }
    return ret;
  }

  private SharedPreferences mPrefs = null;
  private SharedPreferences.Editor mPrefsEditor = null;
  private NotificationManager mNotificationManager;

  /**
   * Runs on the message thread for code 1005: each task is marked as offline-origin and created by
   * cid. A no-storage 13, a 3173 or a 1928 failure toasts, sends 12346 to mOfflineHandler and
   * returns at once, skipping the remaining tasks and the summary. Other failures are reported and
   * skipped.
   */
  private void addDownloadTaskList(List<TaskInfo> mLixianDowndata) {
    int add_task_count = 0;
    sLogger.info("downloadTaskList size=" + mLixianDowndata.size());
    int size = mLixianDowndata.size();
    for (int i = 0; i < size; i++) {
      TaskInfo info = mLixianDowndata.get(i);
      info.isFromLX = true;
      checkContainTask(info.mFileName);

      int ret = -1;
      fileName = info.mFileName;

      int type = 0;

      int index = fileName.lastIndexOf(".");
      if (index > 0) {
        String format = fileName.substring(index, fileName.length());
        if (".flv".equals(format)) {
          type = 1;
        } else if (".mp4".equals(format)) {
          type = 2;
        }
      }
      ret = createtaskbycid(info.fileSize, info.gcid, info.cid,
          mDownloadPath, info.mFileName, info.cookie, info.mUrl, info.isFromLX, info.from);
      sLogger.info("downloadTaskList createtaskbycid ret =" + ret);
      if (ret != 0) {
        long time = System.currentTimeMillis();

        StatReporter.getInstance(mContext)
            .reportMemberFileEvent(
                "xl_share_xzdsj",
                time + "", time + "",
                info.cid,
                2,
                info.from,
                fileName, info.fileSize,
                CommonUtils.getVideoQualityLevel(fileName), "" + ret,
                getDownloadNum(), CommonUtils.getNetworkType(mContext),
                type);
        String showInfo = new String();
        if (ret == 13) {
          if (CommonUtils.isExternalStorageMounted()) {
            showInfo = "创建任务" + info.mFileName + "失败!";
          } else {
            showInfo = "SD卡不存在，无法下载!";
            mOfflineHandler.obtainMessage(12346).sendToTarget();
            CommonUtils.showToast(mContext, showInfo, Toast.LENGTH_LONG);
            return;
          }

        }
        if (ret == 3173) {
          CommonUtils.showToast(mContext,
              "创建任务失败,磁盘空间不足", Toast.LENGTH_LONG);
          mOfflineHandler.obtainMessage(12346).sendToTarget();
          return;
        }
        if (ret == 1928) {
          CommonUtils.showToast(mContext,
              "创建任务失败,不支持文件大于4G", Toast.LENGTH_LONG);
          mOfflineHandler.obtainMessage(12346).sendToTarget();
          return;
        }
      } else {
        long time = System.currentTimeMillis();
        StatReporter.getInstance(mContext).reportMemberFileEvent(
            "xl_share_xzdsj",
            time + "",
            time + "", info.cid,
            2,
            info.from,
            fileName, info.fileSize,
            CommonUtils.getVideoQualityLevel(fileName), "0",
            getDownloadNum(), CommonUtils.getNetworkType(mContext),
            type);
        // A fresh TaskInfo keeps only the fields the local list needs and takes its id from
        // mTaskId.
        TaskInfo temp_info = new TaskInfo();
        temp_info.flage = info.flage;
        temp_info.mFileName = fileName;
        temp_info.mUrl = info.mUrl;
        temp_info.cookie = info.cookie;
        temp_info.isFromLX = info.isFromLX;
        temp_info.fileSize = info.fileSize;
        temp_info.mTaskId = mTaskId;
        temp_info.mIsOperating = false;
        temp_info.cid = info.cid;
        temp_info.gcid = info.gcid;
        temp_info.mLxTaskId = info.mLxTaskId;
        temp_info.file_id = info.file_id;
        sLogger.info(" accerate url 111 is " + temp_info.mUrl);
        boolean accelerateEnable = PrefsHelper.create(mContext)
            .getBoolean("local_download_speedup", true);
        /*
         * 在创建下载时进行是否使用加速的判断
         */

        if (accelerateEnable) {
          if (getMemberInfoCache().isVip) {
            int realRet = addServerResource(temp_info.mTaskId,
                temp_info.mUrl, temp_info.cookie);
            if (realRet == 0)
              temp_info.isAccelerated = true;
          } else if (FreeStrategyManager.isActiveStage() && temp_info.mLxTaskId > 0L) {
            if (temp_info.mUrl == null)
              temp_info.mUrl = "";
            if (temp_info.cookie == null)
              temp_info.cookie = "";
            takeOffFluxFormHighSpeed(temp_info.mLxTaskId,
                temp_info.file_id,
                temp_info.mUrl, temp_info.cookie,
                temp_info.mTaskId);
            temp_info.isAccelerated = true;
          } else {
            temp_info.isAccelerated = true;
          }
        }
        add_task_count++;
        mTaskListAll.add(0, temp_info);
      }
    }
    // After the loop both offline and BT handlers get 12346, and the toast counts only successful
    // adds; zero adds shows the failure toast.
    if (mTaskListListener != null)
      mTaskListListener.onTaskListChanged(mTaskListAll);
    sLogger.info("downloadTaskList=" + mOfflineHandler);
    if (mOfflineHandler != null) {
      mOfflineHandler.obtainMessage(12346).sendToTarget();
    }
    if (mBtHandler != null)
      mBtHandler.obtainMessage(12346).sendToTarget();
    if (add_task_count > 0) {
      CommonUtils.showToast(mContext, "共有" + add_task_count + "个任务添加成功!", Toast.LENGTH_SHORT);
    } else {
      CommonUtils.showToast(mContext, "添加任务失败", Toast.LENGTH_SHORT);
    }

  }

  /**
   * 删除多个下载任务
   * 
   * @param mDownloadDeletedList
   * @param isDeleteFile
   */
  public boolean deleteDownloadTasks(List<TaskInfo> mDownloadDeletedList,
      int isDeleteFile) {
    sLogger.info("start deleteDownloadTask tasks.size="
        + mDownloadDeletedList.size());
    Message message = mMessageHandler.obtainMessage(1004);
    message.arg1 = isDeleteFile;
    message.obj = mDownloadDeletedList;
    message.sendToTarget();
    return true;
  }

  /**
   * Processes the list in order and stops at the first task that is no longer in mTaskListAll, or
   * whose pause fails while running; tasks after that one are not deleted. A task is removed from
   * the list only when destroytask returns 0. The delete handler, listener and success toast run
   * whatever happened.
   */
  private void deleteDownloadTaskList(List<TaskInfo> mlists, int isDeleteFile) {
    sLogger.info("deleteDownloadTaskList mlists=" + mlists + ",size="
        + mlists.size());
    if (mlists != null) {
      int size = mlists.size();
      for (int i = 0; i < size; i++) {
        TaskInfo info = mlists.get(i);
        int taskId = info.mTaskId;

        sLogger.info("start deleteDownloadTask - TaskInfo : " + info);
        // The position is looked up anew for each task because every removal shifts later entries.
        int position = findTaskIndex(taskId);
        if (position == -1) {
          sLogger.info(" quit deleteDownloadTask -");
          break;
        }
        // 先判断是否在下载，如果在，则暂停；暂停失败则停止删除
        if (info.mTaskState == 1 && pausetask(taskId) != 0) {
          break;
        }
        int ret = destroytask(taskId, 1 == isDeleteFile);
        if (ret == 0) {
          try {
            mTaskListAll.remove(position);
          } catch (Exception e) {
            e.printStackTrace();
          }
          showDownloadNotification(info);
          sLogger.info("end deleteDownloadTask -" + taskId);
        }
      }
      if (mDeleteHandler != null) {
        mDeleteHandler.obtainMessage(12345).sendToTarget();
      }
      if (mTaskListListener != null)
        mTaskListListener.onTaskListChanged(mTaskListAll);
      CommonUtils.showToast(mContext, "删除任务成功!", Toast.LENGTH_LONG);
    }
  }

  /**
   * 暂停下载任务
   */
  public boolean pauseDownloadTaskAsync(int taskId, int resId) {
    // Message 101 carries the task id in arg1 and the resource id in arg2 for the toast check.
    Message msg = mMessageHandler.obtainMessage(101);
    msg.arg1 = taskId;
    msg.arg2 = resId;
    msg.sendToTarget();
    return true;
  }

  private void pauseDownloadTaskWithToast(int taskId, int resId) {
    int ret = pausetask(taskId);
    if (ret != 0) {
      // 暂停失败
      CommonUtils.showToastWhen(resId, mContext, "暂停任务失败!", Toast.LENGTH_LONG);
    }
  }

  /**
   * 恢复下载任务
   * 
   * @param taskId
   */
  public boolean resumeDownloadTaskAsync(int taskId, Context context, int resId) {
    // Returns false without queuing when CommonUtils.checkDownloadAllowed refuses; otherwise
    // queues message 102 and returns true.
    sLogger.info("resumeDownloadTask() taskId=" + taskId);
    boolean ret = true;
    if (!CommonUtils.checkDownloadAllowed(context)) {
      return false;
    }
    Message msg = mMessageHandler.obtainMessage(102);
    msg.arg1 = taskId;
    msg.arg2 = resId;
    msg.sendToTarget();
    return ret;
  }

  /**
   * A native 0 shows nothing, 3173 shows a disk-full toast, and any other code a generic failure
   * toast.
   */
  private void resumeTaskWithToast(int taskId, int resId) {
    int ret = resumetask(taskId);
    switch (ret) {
      case 0:
        // 成功
        break;
      case 3173:
        CommonUtils.showToastWhen(resId, mContext, "操作失败,磁盘已满", Toast.LENGTH_LONG);
        break;
      default:
        CommonUtils.showToastWhen(resId, mContext, "操作失败!", Toast.LENGTH_LONG);
        break;
    }
  }

  /**
   * 删除单个下载任务
   * 
   * @param taskId
   * @param isDeleteFile
   */

  public boolean deleteDownloadTask(int taskId, int isDeleteFile, final int state) {
    // The state is boxed into obj as an Integer, which the message thread unboxes for case 103.
    sLogger.info("start deleteDownloadTask taskId=" + taskId + ",isDeleteFile="
        + isDeleteFile + ",state=" + state);
    Message message = mMessageHandler.obtainMessage(103);
    message.arg1 = taskId;
    message.arg2 = isDeleteFile;
    message.obj = state;
    message.sendToTarget();

    sLogger.info("end deleteDownloadTask +");
    return true;
  }

  /**
   * The offline task id travels in a Bundle under "taskid"; the message thread calls
   * reDownloadLxTaskById and toasts and reports any failure.
   */
  public void reDownloadLxTask(long task_id) {
    Message msg = mMessageHandler.obtainMessage(110);
    Bundle data = new Bundle();
    data.putLong("taskid", task_id);
    msg.setData(data);
    msg.sendToTarget();
  }

  /**
   * Does nothing unless mDeleteHandler is set. An unknown id sends what 7 with the id; a failed
   * pause of a running task sends 105 with the code but the destroy still goes ahead; a failed
   * destroy sends 8 with the id. On success the screenshot is removed, then the entry, then the
   * toast and listener.
   */
  private void deleteDownloadTaskInternal(int taskId, int isDeleteFile, final int state) {
    sLogger.info("start deleteDownloadTask - : " + taskId);
    if (mDeleteHandler != null) {
      int position = findTaskIndex(taskId);
      if (position == -1) {
        mDeleteHandler.obtainMessage(7, taskId, 0).sendToTarget();
        sLogger.info(" quit deleteDownloadTask -");
        return;
      }

      sLogger.info("deleteDownloadTask 1");
      boolean bool = 1 == isDeleteFile;// 文件是否删除
      // 先判断是否在下载，如果在，则暂停
      if (state == 1) {
        int ret = pausetask(taskId);
        if (ret != 0) {
          mDeleteHandler.obtainMessage(105, ret, 0).sendToTarget();
        }
      }
      sLogger.info("deleteDownloadTask 2");

      int ret = destroytask(taskId, bool);
      sLogger.info("deleteDownloadTask 3");

      if (ret != 0) {
        mDeleteHandler.obtainMessage(8, taskId, 0).sendToTarget();
      } else {
        // 删除成功
        showDownloadNotification(mTaskListAll.get(position));
        try {
          mTaskListAll.remove(position);// 删除被暂停的任务
        } catch (Exception e) {
          e.printStackTrace();
        }
        CommonUtils.showToast(mContext, "删除任务成功!", Toast.LENGTH_LONG);
        sLogger.info("end deleteDownloadTask -" + taskId);
        if (mTaskListListener != null)
          mTaskListListener.onTaskListChanged(mTaskListAll);
      }
    }
  }

  /**
   * 修改下载路径
   * 
   * @param path
   * @return
   */
  public int changeDownloadPath(String path) {
    // Unlike setDownloadPath this neither creates the directory nor changes the field unless the
    // native library accepts the path with 0; the prefs key "downloadPath" is written only then.
    int ret = -1;
    ret = setdownloadpath(path);
    if (ret == 0) {
      mDownloadPath = path;
      mPrefsEditor.putString("downloadPath", mDownloadPath);
      mPrefsEditor.commit();
    }
    return ret;
  }

  /**
   * Linear scan returning the first index whose mTaskId matches, or -1.
   */
  private int findTaskIndex(int taskId) {
    int position = -1;
    for (int i = 0; i < mTaskListAll.size(); i++) {
      if (mTaskListAll.get(i).mTaskId == taskId) {
        position = i;
        break;
      }
    }
    return position;
  }

  /**
   * 获取迅雷号
   * 
   * @return
   */
  public String getPeerId() {
    // The do-while(false) runs once. A fetched id is cached in the static field; over Wi-Fi it
    // comes from the native library, otherwise from the telephony device id with a fixed fallback
    // when that is null.
    do {
      if (peerId == null || peerId.equals("null")) {
        if (CommonUtils.isWifiConnected(mContext)) {
          peerId = getpeerid();
        } else {
          peerId = ((TelephonyManager) mContext
              .getSystemService(Context.TELEPHONY_SERVICE))
              .getDeviceId();
          if (peerId == null) {
            peerId = "000000000000000";
          }
        }
      } else
        break;
    } while (false);
    CommonUtils.logWithTag("DownloadEngine",
        " getPeerId , gPeerId : " + peerId);
    return peerId;
  }

  /**
   * Looper thread that serializes engine work. mMessageHandler is assigned inside run(); start()
   * returns only once it is set.
   */
  private class MessageThread extends Thread {

    public MessageThread(String name) {
      super(name);
    }

    /**
     * Synchronized on the thread object, so wait releases that monitor until run calls notifyAll
     * after creating the handler; interrupts are ignored and the loop checks again.
     */
    @Override
    public synchronized void start() {
      // Clearing the field first makes the loop wait for the handler built by this thread, not an
      // earlier one.
      mMessageHandler = null;
      super.start();
      while (mMessageHandler == null) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
    }

    @Override
    public void run() {
      sLogger.info("MessageThread , run() : start");
      Looper.prepare();
      // The Handler is bound to this thread's Looper because Looper.prepare ran just before, so
      // every case below runs on this one thread in arrival order.
      mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case 100:
              sLogger.debug("MessageThread CREATE_DOWNLOAD_TASK_BY_CID");
              createDownloadTaskInternal((TaskInfo) msg.obj, false, true);
              break;
            case 101:
              sLogger.debug("pauseDownloadTask start 2");
              pauseDownloadTaskWithToast(msg.arg1, msg.arg2);
              break;
            case 102:
              resumeTaskWithToast(msg.arg1, msg.arg2);
              break;
            case 103: {
              final int state = (Integer) msg.obj;
              deleteDownloadTaskInternal(msg.arg1, msg.arg2, state);
              break;
            }
            case 104:
              refreshDownloadTaskList();
              break;
            case 105:
              // arg1 equal to 1 means isRealName.
              createDownloadTaskInternal((TaskInfo) msg.obj, true, msg.arg1 == 1 ? true : false);
              break;
            case 106:
              updateRunningTaskCount();
              break;
            case 107: {
              @SuppressWarnings("unchecked")
              List<TaskInfo> mlists3 = (List<TaskInfo>) msg.obj;
              for (TaskInfo info : mlists3) {
                // Each offline task in the list gets a native delay request; results come back
                // through delayLxTaskCallBackNotify.
                nativeDelayTask(info.mLxTaskId);
              }
              break;
            }
            case 108: {
              @SuppressWarnings("unchecked")
              List<TaskInfo> mlists2 = (List<TaskInfo>) msg.obj;
              for (TaskInfo info : mlists2) {
                reDownloadLxTaskById(info.mLxTaskId);
              }
              break;
            }
            case 110: {
              final long url = msg.getData().getLong("taskid");
              int ret = reDownloadLxTaskById(url);
              sLogger.info("RE_DOWNLOAD_LX_TASK ret=" + ret
                  + ",offlineHandler=" + String.valueOf(mOfflineHandler));
              if (ret != 0) {
                if (ret == 102409) {
                  CommonUtils.showToast(mContext,
                      "重新下载离线任务失败，任务已存在", Toast.LENGTH_SHORT);
                } else {
                  CommonUtils.showToast(mContext,
                      "重新下载离线任务失败", Toast.LENGTH_SHORT);
                }

                if (mOfflineHandler != null) {
                  Message message = mOfflineHandler.obtainMessage();
                  message.what = 10002;
                  message.arg1 = ret;
                  message.sendToTarget();
                }
              }
              break;
            }
            case 1000:
              reinitEngine((Handler) msg.obj, msg.arg1);
              break;
            // Stops the engine first, then replies with what equal to arg1 to the Handler in obj,
            // as stopEngineAndReply asked.
            case 1001:
              stopEngine();
              if (msg.obj != null)
                ((Handler) msg.obj).obtainMessage(msg.arg1).sendToTarget();
              break;
            case 1003:
              getAllTasks();
              break;
            case 1004: {
              @SuppressWarnings("unchecked")
              List<TaskInfo> mlists = (List<TaskInfo>) msg.obj;
              deleteDownloadTaskList(mlists, msg.arg1);
              break;
            }
            case 1005: {
              @SuppressWarnings("unchecked")
              List<TaskInfo> tasks = (List<TaskInfo>) msg.obj;
              sLogger.info("DOWNLOAD_LX_TASKS size=" + tasks.size());
              DownloadEngine.this.addDownloadTaskList(tasks);
              break;
            }
            // Hands the two ints from sendMessage back to the native library from this thread.
            case 20110809: {
              Bundle data = msg.getData();
              sendMessageHandler(data.getInt("callBack"), data.getInt("userData"));
              break;
            }
            default:
              break;
          }
        }
      };
      // Wakes start, which waits on this same thread object.
      synchronized (this) {
        notifyAll();
      }
      // Blocks for the thread's life; the log after it runs only if the Looper quits.
      Looper.loop();
      sLogger.info("MessageThread , run() End: ");
    }

  }

  /**
   * With isLX false the task is created by cid here; with isLX true no native create is called, so
   * ret keeps its initial -1 when handleCreateResult receives it. The copy keeps only the fields
   * handleCreateResult reads.
   */
  private void createDownloadTaskInternal(TaskInfo info, boolean isLX,
      boolean isRealName) {
    int ret = -1;
    sLogger.info("createDownloadTask isFromUrl=" + isLX
        + ",isRealName=" + isRealName);
    checkContainTask(info.mFileName);
    if (!isLX) {
      sLogger
          .debug("MainThread before call createtaskbycid natvie method");
      ret = createtaskbycid(info.fileSize, info.gcid, info.cid,
          mDownloadPath, info.mFileName, info.cookie, info.mUrl, info.isFromLX, info.from);
      sLogger.debug("MainThread after call createtaskbycid natvie method");

    }
    Log.d("createDownloadTask", "fileName is " + fileName);
    TaskInfo temp = new TaskInfo();
    temp.flage = info.flage;
    temp.mFileName = info.mFileName;
    temp.mUrl = info.mUrl;
    temp.cookie = info.cookie;
    temp.isFromLX = info.isFromLX;
    temp.fileSize = info.fileSize;
    temp.cid = info.cid;
    temp.gcid = info.gcid;
    temp.from = info.from;
    handleCreateResult(ret, temp);
  }

  /**
   * Login counts as successful for event 0 with error 0, -200 or -201.
   */
  public void loginCallBackNotify(int arg1, int errorCode,
      int loginStatusCode) {
    sLogger.info("loginCallBackNotify errorCode = " + errorCode + " event = "
        + arg1);
    if ((arg1 == 0)
        && (errorCode == 0 || errorCode == -200 || errorCode == -201)) {
      // AppConfig.debugEnabled follows the login outcome, and member info is fetched only on
      // success.
      AppConfig.debugEnabled = true;
      fetchMemberInfo();
    } else {
      AppConfig.debugEnabled = false;
    }
    // The login handler gets what 104 with event and error code whether or not login succeeded.
    if (mLoginHandler != null) {
      Message msg2 = mLoginHandler.obtainMessage();
      msg2.what = 104;
      msg2.arg1 = arg1;
      msg2.arg2 = errorCode;
      msg2.sendToTarget();
      sLogger.info(" loginCallBackNotify end ");
    }
  }

  public void setOfflineHandler(Handler offlineHandler) {
    mOfflineHandler = offlineHandler;
  }

  public void setBtHandler(Handler btHandler) {
    mBtHandler = btHandler;
  }

  public boolean mFluxPromptShown;

  /**
   * Answer to a speed-up grant request. 0 adds the server resource, shows the flux card once if
   * the file is at most 10 GiB, and clears the retry count; 107541 shows the card once with a
   * handler that adds the resource when it reports what 19900240 and arg1 0. Any other code asks
   * again.
   */
  public void jniCall_takeOffFluxFormHighSpeedCallBack(int ret, long gcid,
      long filesize, final String url, final String cookie, final int taskId,
      long fileId, long lxTaskId) {
    if (ret == 0) {
      addServerResource(taskId, url, cookie);
      // 10 * 1024 * 1024 is 10485760 as an int, and multiplying by 1024L gives 10737418240 as a
      // long, so the product does not overflow.
      if (filesize <= 10 * 1024 * 1024 * 1024L && !mFluxPromptShown) {
        mFluxPromptShown = true;
        ApiClient.addFluxCard(null);
      }
      // 应答成功 清除map列表数据
      mRetryCounts.remove(Long.valueOf(lxTaskId));
    } else if (ret == 107541) {
      // 加速流量不足
      if (!mFluxPromptShown) {
        mFluxPromptShown = true;
        ApiClient.addFluxCard(new Handler() {
          @Override
          public void handleMessage(Message msg) {
            if (msg.what == 19900240
                && msg.arg1 == 0) {
              addServerResource(taskId, url, cookie);
            }
          }
        });
      }
    } else {
      // 应答失败 继续添加
      Integer val = mRetryCounts.get(lxTaskId);
      if (val == null)
        val = 0;
      if (val < 5) {
        mRetryCounts.put(lxTaskId, val + 1);
        takeOffFluxFormHighSpeed(lxTaskId,
            fileId, url, cookie, taskId);
      }
    }
  }

  public void setLxListener(LxTaskListener listener) {
    mLxListener = listener;
  }

  /**
   * Timer task that asks the native library for a play task's local URL. A non-null URL is sent as
   * what 6 holding a NameCount of URL and task id, after a 200 ms pause under mSyncLock, and the
   * timer stops. After 120 attempts, about a minute at 500 ms each, it sends what 4, destroys the
   * play task and stops.
   */
  private class UrlPollTask extends TimerTask {
    private final int MAX_ATTEMPTS = 120;
    private int taskId;
    private int attempts;
    private Handler mHandler;

    public UrlPollTask(int taskId, Handler handler) {
      this.taskId = taskId;
      attempts = 0;
      mHandler = handler;
    }

    @Override
    public void run() {
      sLogger.info("GetUrlTimerTask");
      String new_url = getlocalurl(taskId);

      sLogger.info("GetUrlTimerTask run _count : " + attempts + " , " +
          "_task_id : "
          + taskId + " , new url : " + new_url);
      // The attempt count rises on every run, including the one that found the URL.
      attempts++;
      if (new_url != null) {
        synchronized (mSyncLock) {
          try {
            NameCount nameCount = new NameCount();
            nameCount.name = new_url;
            nameCount.count = taskId;
            Thread.sleep(200L);
            mHandler.obtainMessage(6, nameCount).sendToTarget();
            // The catch also absorbs the NullPointerException raised when cancelKankanTimers has
            // already cleared mKankanTimer.
            mKankanTimer.cancel();
            mKankanTimer = null;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      if (attempts >= MAX_ATTEMPTS) {
        synchronized (mSyncLock) {
          try {
            mHandler.obtainMessage(4).sendToTarget();

            destroyvodtask(taskId);
            mKankanTimer.cancel();
            mKankanTimer = null;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * The listener gets the list through onLixianTasks and progress through onCloudVodTask: FIRST or
   * SECOND after a page is loaded, FINAL when loading ends or fails.
   */
  public interface LxTaskListener {
    public void onCloudVodTask(CallbackType callbackType);

    public void onLixianTasks(List<TaskInfo> lixianTaskInfo);

    enum CallbackType {
      FIRST_CALLBACK,
      SECOND_CALLBACK,
      OVERDUE_CALLBACK,
      FINAL_CALLBACK
    }
  }

  private LxTaskListener mLxListener;
  private Handler mOfflineHandler;
  private Handler mBtHandler;

  /*
   * 迅雷离线CALLBACK
   */

  public void getLxTaskListOver(int result, boolean bistotal, int total_num,
      int current_num, int errorCode) {
    sLogger.info("getLxTaskListOver result is " + result + "  mLXListener="
        + mLxListener + ",isFinish=" + bistotal + "," +
        "total_num="
        + total_num + ",current_num=" + current_num);
    if (result == 0) {
      mLixianLoading = true;
      if (mLxListener != null) {
        mLxListener.onLixianTasks(mLixianTasks);
        mLxListener.onCloudVodTask(
            (bistotal
                ? LxTaskListener.CallbackType.SECOND_CALLBACK
                : LxTaskListener.CallbackType.FIRST_CALLBACK));
      }
      renewRequested = true;
      getMemberSpace();
      if (bistotal) {
        loadOverdueLixianTasks(total_num, current_num);
      } else {
        mLixianTasks.clear();
      }
    } else {
      mOfflineHandler.obtainMessage(10004, result, errorCode)
          .sendToTarget();
      if (mLxListener != null) {
        mLxListener.onCloudVodTask(LxTaskListener.CallbackType.FINAL_CALLBACK);
      }
    }
  }

  /**
   * Requests overdue tasks of type 1, whose list arrives in getAllOverdueLxTasksCallBack; a failed
   * request ends the sequence at once with FINAL_CALLBACK. The two counts are not read.
   */
  private void loadOverdueLixianTasks(int total_num, int current_num) {
    int ret = getAllOverdueLixianTasks(1);
    sLogger.info("getAllOverdueLixianTasks ret=" + ret);
    if (ret != 0 && mLxListener != null) {
      mLxListener.onCloudVodTask(LxTaskListener.CallbackType.FINAL_CALLBACK);
    }
  }

  /**
   * After errorCode come four (url, size) pairs: SD, HD, 480 and 720; the sizes of the first two
   * are not kept. The rest echoes the request as createCloudVodTask passed it.
   */
  public void cloudVodtaskCallBackNotify(int errorCode, String strPlayUrl,
      long transcodingIP, String strNewFileName, long address,
      String strPlayName, long customtype, String playFileCid,
      long trancodingServerIP,
      long filetype, int transcodeScheme, long transFileSize,
      String dialogName, String serialNo, String playHashValue, String vipSid,
      String strVipType, String strAdditional, long taskId) {

    DownloadRequest reqdata = new DownloadRequest();

    reqdata.resultCode = errorCode;
    reqdata.urlSd = strPlayUrl;
    reqdata.urlHd = strNewFileName;
    reqdata.url480 = strPlayName;
    reqdata.size480 = customtype;
    reqdata.url720 = playFileCid;
    reqdata.size720 = trancodingServerIP;
    reqdata.listener = mCloudListener;
    reqdata.lxTaskId = filetype;
    reqdata.vodType = transcodeScheme;
    reqdata.fileSize = transFileSize;
    reqdata.cid = dialogName;
    reqdata.gcid = serialNo;
    reqdata.fileName = playHashValue;
    reqdata.url = vipSid;
    reqdata.orinUrl = strVipType;
    reqdata.cookie = strAdditional;
    reqdata.lxSubTaskId = taskId;
    // With no listener set the result is dropped, but the transcode report below is still sent.
    if (mCloudListener != null) {
      sLogger.info("cloudVodtaskCallBackNotify=" + reqdata.toString());
      mCloudListener.onCloudVodTask(reqdata);
    }
    StatReporter.getInstance().reportTranscode(transcodeScheme, errorCode,
        serialNo);
  }

  /**
   * Forwards one offline delete as what 103 with the result in arg1 and the boxed task id in obj.
   */
  public void delLxTaskCallBackNotify(int result, long task_id) {
    sLogger.info("delLxTaskCallBackNotify start, result = " + result);
    if (mOfflineHandler != null) {
      Message message = mOfflineHandler.obtainMessage();
      message.what = 103;
      message.arg1 = result;
      message.obj = task_id;
      message.sendToTarget();
      sLogger.info("delLxTaskCallBackNotify end");
    }
  }

  /**
   * Both arrays travel in the Bundle under "taskidarray" and "resultarray", with the count in
   * arg1.
   */
  public void delLxTaskArrayCallBackNotify(int size, long[] task_id_array,
      int[] result) {
    sLogger.info("delLxTaskArrayCallBackNotify start, taskidarray = " + task_id_array.length + ",size=" + size);
    if (mOfflineHandler != null) {
      Message message = mOfflineHandler.obtainMessage();
      message.what = 106;
      message.arg1 = size;
      Bundle data = new Bundle();
      data.putLongArray("taskidarray", task_id_array);
      data.putIntArray("resultarray", result);
      message.setData(data);
      message.sendToTarget();
      sLogger.info("delLxTaskCallBackNotify end");
    }
  }

  /**
   * The fragment's static counter rises on every call, even when no offline handler is set to
   * receive what 103.
   */
  public void deleteOverdueLxTaskCallBack(int result, long task_id) {
    LixianFragment.completedTaskCount++;
    sLogger.info("delLxTaskCallBackNotify start, result = " + result);
    if (mOfflineHandler != null) {
      Message message = mOfflineHandler.obtainMessage();
      message.what = 103;
      message.arg1 = result;
      message.obj = task_id;
      message.sendToTarget();
      sLogger.info("delLxTaskCallBackNotify end");
    }
  }

  /**
   * Ends the load claimed in loadLxTask and wakes one waiting loader.
   */
  public void releaseLixianLock() {
    synchronized (mSyncLock) {
      mLixianLoading = false;
      mSyncLock.notify();
    }
  }

  /**
   * Queued as 1005 so addDownloadTaskList runs on the message thread.
   */
  public void downloadLixianTasks(List<TaskInfo> mLixianDource) {
    mMessageHandler.obtainMessage(1005, mLixianDource).sendToTarget();
  }

  /**
   * On a new thread splits tasks by state: 64 and 32 go in one batch deleted with clean true, all
   * others in one with clean false; the normal batch goes first, then a 100 ms pause, then the
   * other. A nonzero result from either sends what 103 with the code in both args.
   */
  public void deleteDownloadTaskAsync(final List<TaskInfo> mLixianDource) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        List<Long> filetasks = new ArrayList<Long>(mLixianDource.size());
        List<Long> overtaks = new ArrayList<Long>(mLixianDource.size());
        for (TaskInfo info : mLixianDource) {
          if (info.mTaskState != 64 && info.mTaskState != 32) {
            filetasks.add(info.mLxTaskId);
          } else {
            overtaks.add(info.mLxTaskId);
          }

        }

        if (filetasks.size() > 0) {
          long[] ids = new long[filetasks.size()];
          int count = filetasks.size();
          for (int i = 0; i < count; i++) {
            ids[i] = filetasks.get(i);
          }
          int ret = lixianDeletetasks(filetasks.size(), ids, false);
          if (ret != 0 && mOfflineHandler != null) {
            mOfflineHandler.obtainMessage(103, ret, ret).sendToTarget();
          }
        }
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (overtaks.size() > 0) {
          long[] ids = new long[overtaks.size()];
          int count = overtaks.size();
          for (int i = 0; i < count; i++) {
            ids[i] = overtaks.get(i);
          }
          int ret = lixianDeletetasks(ids.length, ids, true);
          sLogger.info("lixianDeletetasks=" + ret);
          if (ret != 0 && mOfflineHandler != null) {
            mOfflineHandler.obtainMessage(103, ret, ret).sendToTarget();
          }
        }
      }
    }).start();

  }

  public void delayLxTasks(List<TaskInfo> tasks) {
    mMessageHandler.obtainMessage(107, tasks).sendToTarget();
  }

  public void reDownloadLxTasks(List<TaskInfo> tasks) {
    mMessageHandler.obtainMessage(108, tasks).sendToTarget();
  }

  /**
   * Only a 0 result is acted on: the native task record goes to mOfflineHandler as what 12348.
   */
  private void queryBtTaskFromServerCallBack(int retCode, long taskId) {
    if (retCode == 0) {
      TaskInfo task = getLxTaskInfo(taskId);
      sLogger.info("queryBtTaskFromServerCallBack  start ,result =" + task);
      mOfflineHandler.obtainMessage(12348, task).sendToTarget();
    }
  }

  /**
   * On 0, task types other than 3, 5 and 6 fetch the task record and send it as 12348, while those
   * three ask for BT task info instead. Every result, success or not, also goes to
   * mLxCallbackHandler.
   */
  private void createLxTaskCallBackNotify(int result, long task_id, String pUrl,
      int task_type) {

    if (result == 0) {
      if (task_type != 3 && task_type != 5 && task_type != 6) {
        TaskInfo task = getLxTaskInfo(task_id);
        mOfflineHandler.obtainMessage(12348, task).sendToTarget();
      } else {
        getLxBTTaskInfo(task_id);
      }
    }

    sendLxTaskMessage(result, task_id, pUrl, task_type);
  }

  /**
   * Sent as what 200 with the result in arg1 and URL, offline task id and task type in the Bundle.
   */
  private void sendLxTaskMessage(int result, long task_id, String pUrl,
      int task_type) {
    if (mLxCallbackHandler != null) {
      Message message = mLxCallbackHandler.obtainMessage();
      message.what = 200;
      message.arg1 = result;
      Bundle data = new Bundle();
      data.putString("url", pUrl);
      data.putLong("lxTaskId", task_id);
      data.putInt("tasktype", task_type);
      message.setData(data);
      message.sendToTarget();
    }
  }

  /**
   * Sent as what 10005 with result, day count and boxed task id.
   */
  public void delayLxTaskCallBackNotify(int result, int delay_days,
      long task_id) {
    sLogger.info("delayLxTaskCallBackNotify result = " + result + "days = "
        + delay_days + "task_id = " + task_id);
    if (mOfflineHandler != null) {
      mOfflineHandler.obtainMessage(10005, result, delay_days,
          Long.valueOf(task_id)).sendToTarget();
    }

  }

  /**
   * On 0 the old overdue task is deleted and the new one fetched the same way as
   * createLxTaskCallBackNotify; known failure codes 107538, 102409, 11 and -1 get their own
   * toasts. mOfflineHandler always gets 10002 with the old task id under "taskid".
   */
  public void reCreateLxTaskCallBackNotify(int result, long old_task_id,
      long lxTaskId,
      int task_type) {
    sLogger.info(" createLxTaskCallBackNotify  start ,result =" + result + ",offlineHandler=" + mOfflineHandler);
    if (result == 0) {
      CommonUtils.showToast(mContext, "重新下载成功，请返回列表顶部查看", Toast.LENGTH_SHORT);
      int ret = deleteOverdueLxTaskById(old_task_id);
      sLogger.info(" createLxTaskCallBackNotify  start ,ret =" + ret);

      if (task_type != 3 && task_type != 5 && task_type != 6) {
        TaskInfo task = getLxTaskInfo(lxTaskId);
        mOfflineHandler.obtainMessage(12348, task).sendToTarget();
      } else {
        getLxBTTaskInfo(lxTaskId);
      }
    } else if (result == 107538) {
      CommonUtils.showToast(mContext, "重新下载离线任务失败，离线空间不足", Toast.LENGTH_SHORT);
    } else if (result == 102409) {
      CommonUtils.showToast(mContext, "重新下载离线任务失败，任务已存在", Toast.LENGTH_SHORT);
    } else if (result == 11) {
      CommonUtils.showToast(mContext, "种子文件获取失败", Toast.LENGTH_SHORT);
    } else if (result == -1) {
      CommonUtils.showToast(mContext, "重新下载离线任务失败，网络超时", Toast.LENGTH_SHORT);
    } else {
      CommonUtils.showToast(mContext, "重新下载离线任务失败,错误码:" + result, Toast.LENGTH_SHORT);
    }

    if (mOfflineHandler != null) {
      Message message = mOfflineHandler.obtainMessage();
      message.what = 10002;
      message.arg1 = result;
      Bundle data = new Bundle();
      data.putLong("taskid", old_task_id);
      message.setData(data);
      message.sendToTarget();
    }
  }

  /**
   * Every run queries the task's status and sends what 8 with the download speed from mTaskInfo in
   * arg1, reading it under mSyncLock.
   */
  private class SpeedPollTask extends TimerTask {

    private int taskId;
    private Handler mHandler;

    public SpeedPollTask(int taskId, Handler handler) {
      this.taskId = taskId;
      mHandler = handler;
    }

    @Override
    public void run() {
      int downSpeed = 0;
      gettaskrunningstatus(taskId);
      synchronized (mSyncLock) {
        mHandler.obtainMessage(8,
            mTaskInfo != null ? mTaskInfo.mDownloadSpeed : downSpeed,
            0).sendToTarget();
      }
    }

  }

  /**
   * Drops a candidate when its URL or name ends with "exe" and keeps the rest; it always returns
   * 1.
   */
  public int addUrlList(int reserved1, int reserved2, int reserved3, int type,
      long size, String name, String url) {
    // 过滤可执行文件
    if (!url.endsWith("exe") && !name.endsWith("exe")) {
      sLogger.info("name=" + name + "   url=" + url);
      mDownDataList.add(new DownData(name, url, size, type, 0L));
    }
    return 1;
  }

  /**
   * A result for a page other than BrowserFragment.currentPageUrl discards everything collected. A
   * match sends what 139 with the live list, or 138 when nothing was found. The list is not
   * cleared on that path.
   */
  public void getUrlOver(boolean success, String url) {
    if (!BrowserFragment.currentPageUrl.equals(url)) {
      mDownDataList.clear();
    } else if (mUrlHandler != null) {
      Message message = mUrlHandler.obtainMessage();
      if (success && mDownDataList != null && mDownDataList.size() > 0) {
        message.what = 139;
        Bundle data = new Bundle();
        data.putCharSequence("url", url);
        message.setData(data);
        message.obj = mDownDataList;
      } else {
        message.what = 138;
        message.obj = null;
      }
      message.sendToTarget();
    }
  }

  /**
   * The native add runs later on the message thread; its result is only logged and the caller
   * always gets 0.
   */
  public int addLocalCfgFile(final String path) {
    sLogger.info("addLocalCfgFile path=" + path);
    mMessageHandler.post(new Runnable() {
      @Override
      public void run() {
        int ret = addCfgTask(path);
        sLogger.info("addLocalCfgFile=" + ret);
      }
    });
    return 0;
  }

  /**
   * Same as addLocalCfgFile but skips posting when the message thread's handler is not there yet.
   */
  public int addLocalFileTask(final String path, final String name, final long fileSize) {
    sLogger.info("addLocalFileTask path=" + path + ",name=" + name);
    if (mMessageHandler != null) {
      mMessageHandler.post(new Runnable() {
        @Override
        public void run() {
          int ret = addFileTask(path, name, fileSize);
          sLogger.info("addLocalFileTask=" + ret);
        }
      });
    }
    return 0;
  }

  /**
   * Unlike getPeerId this is not cached and never uses the native peer id; a null device id gets
   * the fixed fallback.
   */
  public String getDeviceId2() {
    String peerId = ((TelephonyManager) mContext
        .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    if (peerId == null) {
      peerId = "000000000000000";
    }
    return peerId;
  }

  /**
   * Joins SDK level, manufacturer and model with underscores, for example "19_Maker_Model".
   */
  public String getDeviceModelInfo() {
    String deviceModelInfo;
    deviceModelInfo = Build.VERSION.SDK + "_";// 手机系统版本
    deviceModelInfo += Build.MANUFACTURER + "_";// 制造商
    deviceModelInfo += Build.MODEL;// 机型
    return deviceModelInfo;
  }

  private void loadScreenMetrics() {
    DisplayMetrics metrics = new DisplayMetrics();
    final WindowManager display = (WindowManager) mContext
        .getSystemService(Context.WINDOW_SERVICE);
    display.getDefaultDisplay().getMetrics(metrics);
    mScreenWidth = metrics.widthPixels;
    mScreenHeight = metrics.heightPixels;
  }

  /**
   * A width of 0 means metrics have not been read yet, so both getters load them on first use and
   * after that return the stored value.
   */
  public int getScreenWidth() {
    if (mScreenWidth == 0) {
      loadScreenMetrics();
    }
    return mScreenWidth;
  }

  public int getScreenHeight() {
    if (mScreenHeight == 0) {
      loadScreenMetrics();
    }
    return mScreenHeight;
  }

  /**
   * Asks for overdue tasks of type 0 on the message thread; the list comes back through
   * getAllOverdueLxTasksCallBack. A failed request sends what 108 with arg1 0, the code in arg2
   * and a null obj.
   */
  public void getLxDeleteTaskList() {
    mMessageHandler.post(new Runnable() {

      @Override
      public void run() {
        int ret = getAllOverdueLixianTasks(0);

        if (ret != 0 && mOfflineHandler != null) {
          Message message = mOfflineHandler.obtainMessage();
          message.what = 108;
          message.arg1 = 0;
          message.arg2 = ret;
          message.obj = null;
          message.sendToTarget();
        }
        sLogger.info("getLxDeleteTaskList ret=" + ret);

      }
    });
  }

  public MemberInfo getMemberInfoCache() {
    return memberInfo;
  }

  /**
   * Runs inside the native login callback, so a nonzero result only sets isNickNameOk to false
   * and returns. The free-strategy query and what 1004 to mTaskHandler happen only on success.
   */
  private void fetchMemberInfo() {
    int state = getMemberInfo();
    if (state == 0) {
      memberInfo.isNickNameOk = true;
    } else {
      memberInfo.isNickNameOk = false;
    }
    sLogger.info("getMemberInfo result " + state + ",engine=" + this);
    if (state != 0) {
      return;
    }
    FreeStrategyManager.getInstance().requestStrategy(memberInfo.userid,
        memberInfo.session_id);

    if (mTaskHandler != null)
      mTaskHandler.obtainMessage(1004).sendToTarget();
    sLogger.info("getMemberInfo=" + memberInfo);
  }

  public void clearBtTasks() {
    if (mBtTasks != null)
      mBtTasks.clear();
  }

  /**
   * Appends one BT sub-file to mBtTasks and always returns 0; getBTTaskListOver later sends the
   * list.
   */
  public int addBTTaskItem(long task_id, long file_id, int index,
      int state, String fileName, long fileSize,
      String cid, String gcid, int progress, int fileType, int sub_file_num,
      String url, String file_suffix, String cookie) {
    TaskInfo info = new TaskInfo();
    info.mLxTaskId = task_id;
    info.file_id = file_id;
    info.index = index;
    info.mFileName = fileName;
    info.fileSize = fileSize;
    info.mTaskState = state;
    info.cid = cid;
    info.gcid = gcid;
    info.progress = progress;
    info.task_type = fileType;
    info.sub_file_num = sub_file_num;
    info.mUrl = url;
    info.file_suffix = file_suffix;
    info.cookie = cookie;
    info.mIsOperating = false;
    mBtTasks.add(info);
    return 0;
  }

  /**
   * Success sends what 10003 with the mBtTasks list itself, failure what 10004 with no list.
   */
  public void getBTTaskListOver(boolean bsuccess) {
    sLogger.info("getBTTaskListOver=" + this);
    sLogger.info("getBTTaskListOver");
    sLogger.info("getBTTaskListOver success is " + bsuccess
        + ",btHandler=" + mBtHandler);
    if (mBtHandler != null) {
      Message message = mBtHandler.obtainMessage();
      if (bsuccess) {
        message.what = 10003;
        message.obj = mBtTasks;
      } else {
        message.what = 10004;
      }
      sLogger.info("getBTTaskListOver size is " + mBtTasks.size());
      message.sendToTarget();
    }
  }

  /**
   * Clears earlier BT entries so the native fill for this task starts from an empty list.
   */
  public int loadBtTasks(long id) {
    sLogger.info("loadBTTasks=" + this);
    clearBtTasks();
    return getAllLixianBTTasks(id);
  }

  /**
   * SDTimeTask 用以查询并刷新任务管理
   * 
   */
  public class TaskRefreshTask extends TimerTask {

    @Override
    public void run() {
      if (mMessageHandler != null) {
        mMessageHandler.sendEmptyMessage(106);
      }
    }
  }

  /**
   * Removing pending 104 messages before adding one keeps at most one list refresh waiting in the
   * queue.
   */
  public class DownloadListRefreshTask extends TimerTask {

    @Override
    public void run() {
      if (mMessageHandler != null) {
        mMessageHandler.removeMessages(104);
        mMessageHandler.obtainMessage(104).sendToTarget();
      }
    }
  }

  /*
   * ********************** 加速下载 START
   */
  private final long mSizeLimit = 10737418240L;// 流量卡提速包限制尺寸
  /**
   * The same code the speed-up callback checks for when the grant is refused.
   */
  final int mSpeedupErrorCode = 107541;
  /**
   * Retry counts per offline task id for speed-up grant requests; entries are removed on a 0
   * answer.
   */
  HashMap<Long, Integer> mRetryCounts = new HashMap<Long, Integer>();

  /*
   * ********************** 加速下载 END
   */

  private native int addCfgTask(String path);

  private native int addFileTask(String path, String name, long fileSize);

  private native int cloadVodtask(int customType, int original,
      String dialogName, String serialNo, long fileSize,
      int transcodingScheme, int bandWidth, long fileType,
      String playHashValue, String vipSid, String vipType,
      String additional, long checkFlag);

  private native int createLxBtTaskByInfoHash(String infoHash, String fileName,
      long fileSize);

  private native int createLxTaskByCid(String cid, String gcid, String fileName,
      long fileSize);

  private native int createtaskbycid(long fileSize, String gcid,
      String cid, String path, String localFileName, String cookie,
      String url, boolean isFromLX, int from);

  private native int createtaskbyurl(String url, String path,
      String localFileName, String cookie, boolean useProxyServer,
      boolean startpos, long filesize, String o_gcid, int from,
      String cid);

  private native int destroytask(int taskId, boolean deleteFile);

  private native int destroyvodtask(int taskId);

  /**
   * Synchronized on the engine, so it can't run at the same time as getAllOverdueLixianTasks from
   * another thread.
   */
  private synchronized native int getAllLixianTasks(int page_num, int page_size);

  private synchronized native int getAllOverdueLixianTasks(int type);

  private native int getAllTasks();

  private native String getUrlHashByUrl(String url, int length);

  private native String geterrorinfo(int errorCode);

  private native String getlocalurl(int taskId);

  private native String getpeerid();

  /**
   * Returns 0 when the status was read; callers then copy fields from mTaskInfo.
   */
  private native int gettaskrunningstatus(int taskId);

  /**
   * Called from the constructor and reinitEngine with the engine itself, so the library can call
   * the public callback methods above.
   */
  private native int init(Context context, DownloadEngine engine,
      String basePath, String appVer, int appId, String deviceModel,
      String deviceId, int screenWidth, int screenHeight);

  private static native int initIDs();

  private native int lixianDeletetasks(int size, long[] task_id_array,
      boolean clean);

  private native int pausetask(int taskId);

  private native int resumetask(int taskId);

  private static native void sendMessageHandler(int callBack, int userData);

  private native int setdownloadnum(int num);

  private native int setdownloadpath(String path);

  private native int setkankanpath(String path);

  public native int addServerResource(int taskId, String url, String cookie);

  public native int createLxTask(String url, String cookie, boolean isFromLX);

  public native int createlxtaskbymagneturl(String magnetUrl, String savePath);

  public native int createlxtaskbytorrent(String torrentFilePath, String cookie);

  public native int createvodtask(String vodUrl, String userCookie,
      boolean useVipRes);

  public native int delTaskById(long taskId);

  public native int deleteOverdueLxTaskById(long taskId);

  public native int getAllLixianBTTasks(long task_id);

  public native int getLxBTTaskInfo(long lxTaskId);

  public native long getLxTaskIdByUrl(int taskType, String url);

  public native TaskInfo getLxTaskInfo(long lxTaskId);

  public native int getLxscreenshot(String gcid, String cid);

  public native int getMemberInfo();

  public native int getMemberSpace();

  public native TorrentSeedInfo[] getTorrentSeedInfos(String torrentFilePath, int nBegType);

  public native String getVodFinalServerHost(long taskId);

  public native int getlimitdownloadspeed();

  public native boolean isUrlDownloadable(String url);

  public native int keepMemberAlive();

  public native int limitdownloadspeed(int speedType);

  public native int lixianLogin();

  public native int nativeDelayTask(long taskId);

  public native int nativeGetUrl(String url);

  public native int reDownloadLxTaskById(long taskId);

  public native int setnettype(int nettype);

  public native int statisticsReport(String custom_data);

  public native int takeOffFluxFormHighSpeed(long lxTaskId, long fileId,
      String reqUrl, String cookie, int taskId);

  public native int uiNotifyStartPlay(long taskId);

  public native int uninit();

  public native int userLogin(String userName, String password);

  public native int userLogout();
}
