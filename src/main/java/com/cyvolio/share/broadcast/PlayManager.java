/*
 * Coordinates starting cloud and local playback through a lazily created singleton. resolveAndPlay
 * fills in a shared task's gcid, cid and size from the URL itself, from an existing offline task,
 * or from an asynchronous fetch that answers on messageHandler. startPlayback then publishes the
 * task's status and key in public statics and asks DownloadEngine for a cloud playback task.
 * playVod and playLocal instead pack the player's inputs into an Intent under the keys
 * PlayModeFactory reads, and open one of two player activities depending on network availability.
 */
package com.cyvolio.share.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.KanKanPlayActivity;
import com.cyvolio.share.SystemPlayActivity;
import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.model.DownloadRequest;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.FileTypeUtil;

public class PlayManager {
    /**
     * -100 marks that no task status was published; VodPlayMode treats any other value as the task
     * having an id.
     */
    public static int taskStatus = -100;
    public static boolean hasPendingTask = false;
    public static String cachedDisplayName = "null";
    public static String ACTION_NEW_RECORD = "on_new_vod_record_added";
    public static String ACTION_SRCINFO = "on_get_new_vod_srcinfo";
    public static String ACTION_TOO_MANY_IP = "on_error_too_much_ip_shared";
    public static int currentFromType = 0;
    public static final String encodedDemoTag = Uri.encode("播放特权视频演示");

    private static PlayManager instance = null;
    private ShareFile task;
    private DownloadEngine.CloudVodListener callback;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // Message 104 answers the fetch started in resolveAndPlay: arg1 3 only broadcasts
            // ACTION_TOO_MANY_IP, while any other value broadcasts ACTION_SRCINFO and starts
            // playback with the task as the fetch left it.
            case 104:
                if (msg.what == 104) {
                    if (msg.arg1 == 3) {
                        XlShareApplication.appContext.sendBroadcast(new Intent(ACTION_TOO_MANY_IP));
                    } else {
                        XlShareApplication.appContext.sendBroadcast(new Intent(ACTION_SRCINFO));
                        startPlayback();
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    private PlayManager() {
    }

    /**
     * Creates the instance on first use and again after reset.
     */
    public static PlayManager getInstance() {
        if (instance == null) {
            instance = new PlayManager();
        }
        return instance;
    }

    /**
     * Only drops the static reference, so a later getInstance builds a fresh manager with no task
     * or callback.
     */
    public void reset() {
        instance = null;
    }

    public void resolveAndPlay(ShareFile task, DownloadEngine.CloudVodListener callback) {
        this.task = task;
        this.callback = callback;
        // A gcid shorter than 10 characters or a non-positive size means identifiers are missing
        // and are resolved first; otherwise playback starts directly.
        if (task.gcid.length() < 10 || task.fileSize <= 0) {
            String mixvodInfo[] = VodClient.getInstance().parseVodUrl(task.srcUrl);
            // Three parts are read as gcid, cid and a hexadecimal size, e.g. "1f4" becomes 500; a
            // parse failure is ignored, leaving gcid and cid set and the size unchanged.
            if (mixvodInfo != null && mixvodInfo.length == 3) {
                try {
                    task.gcid = mixvodInfo[0];
                    task.cid = mixvodInfo[1];
                    task.fileSize = Long.parseLong(mixvodInfo[2], 16);
                } catch (Exception e) {
                }
            } else {
                String url = Uri.decode(task.srcUrl);
                int vodType = FileTypeUtil.getFileType(url);
                long id = DownloadEngine.getInstance(XlShareApplication.appContext).getLxTaskIdByUrl(vodType, url);
                // An id of 0 means no matching offline task; the fetch then finishes later through
                // message 104, and this call returns without starting playback.
                if (id == 0) {
                    VodClient.getInstance().fetchVodUrlsAsync(task.srcUrl, task.urlHash, task, messageHandler);
                    return;
                }
                TaskInfo info = DownloadEngine.getInstance(XlShareApplication.appContext).getLxTaskInfo(id);
                task.gcid = info.gcid;
                task.cid = info.cid;
                task.fileSize = info.fileSize;
            }
        }
        startPlayback();

    }

    private void startPlayback() {
        // The statics are set before the task is created, so the next VodPlayMode takes urlHash
        // and status from this task.
        taskStatus = task.errorCode;
        cachedDisplayName = task.urlHash;
        hasPendingTask = true;
        currentFromType = 1;
        // Only cid, gcid, size and the decoded name and URL come from the task; the other fields
        // are fixed, with the literal string "null" for orinUrl and cookie.
        DownloadRequest dr = new DownloadRequest();
        dr.listener = callback;
        dr.cid = task.cid;
        dr.gcid = task.gcid;
        dr.fileSize = task.fileSize;
        dr.vodType = 0;
        dr.lxTaskId = 0;
        dr.fileName = Uri.decode(task.urlHash);
        dr.orinUrl = "null";
        dr.url = Uri.decode(task.srcUrl);
        dr.cookie = "null";
        DownloadEngine.getInstance(XlShareApplication.appContext).createCloudVodTask(dr);
    }

    public void playVod(Activity activity, String highUrl, String sdUrl, String hdUrl, String fileName, String cid,
            String gcid, long fileSize, String lixianUrl, String orin_url) {
        // The cookie is a header line built from the cached member userid and ended with CRLF.
        String cookie = "Cookie: userid=" + DownloadEngine.getInstance(XlShareApplication.appContext).getMemberInfoCache().userid
                + "\r\n";
        Intent intent = new Intent();// 启动播放
        intent.putExtra("cookie", cookie);
        intent.putExtra("lixian_url", lixianUrl);// 点播地址
        intent.putExtra("orin_url", orin_url);
        // The player reads quality URLs by these keys: highUrl goes under the fluency key and
        // hdUrl under the high key.
        intent.putExtra("fluency_vod_play_url", highUrl);// 点播地址
        intent.putExtra("normal_vod_play_url", sdUrl);
        intent.putExtra("high_vod_play_url", hdUrl);
        intent.putExtra("play_file_size", fileSize);// 文件大小
        intent.putExtra("task_gcid", gcid);
        intent.putExtra("from_type", currentFromType);
        // Mode 2 makes PlayModeFactory build a VodPlayMode; playLocal uses -1 for LocalPlayMode.
        launch(activity, intent, fileName, cid, 2);

    }

    public void playLocal(Activity activity, String url, String name, String cid, long fileSize, String gcid) {
        Intent intent = new Intent();// 启动播放
        intent.putExtra("local_play_path", url);
        intent.putExtra("play_file_size", fileSize);// 文件大小
        intent.putExtra("task_gcid", gcid);
        launch(activity, intent, name, cid, -1);

    }

    private void launch(Activity activity, Intent intent, String fileName, String taskCid, int playMode) {
        // String concatenation turns a null name into the text "null".
        intent.putExtra("play_file_name", "" + fileName);// 播放文件元信息
        intent.putExtra("task_cid", taskCid);// 播放文件元信息
        intent.putExtra("play_mode", playMode);
        startPlayer(activity, intent);
    }

    private void startPlayer(Activity activity, Intent intent) {
        StatReporter.getInstance(XlShareApplication.appContext).scheduleKeepAlive();
        // The player activity is chosen by DownloadEngine.sNetworkAvailable.
        if (DownloadEngine.sNetworkAvailable) {
            intent.setClass(activity, KanKanPlayActivity.class);
        } else {
            intent.setClass(activity, SystemPlayActivity.class);
        }
        activity.startActivity(intent);
    }
}
