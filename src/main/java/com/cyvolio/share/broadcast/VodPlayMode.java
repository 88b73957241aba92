/*
 * Plays a cloud-hosted video chosen among up to four quality URLs, and tracks its resume position
 * both locally and remotely through VodClient. The constructor picks the starting URL, derives a
 * file key from the statics PlayManager published or from a hash of the source URL, and looks up
 * the saved position. start2 later saves the position and a play record on a background thread.
 * When the record is added, it broadcasts that the play list changed and reports the position.
 */
package com.cyvolio.share.broadcast;

import android.content.Context;
import android.content.Intent;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

public class VodPlayMode extends PlayMode {
    private Logger log = new Logger(VodPlayMode.class);
    private String originUrl;// 源地址
    private String lixianUrl;
    private long fileSize = 0;// 文件大小
    private String fileKey = "null";
    /**
     * False only when no quality URL was given and playback falls back to the source URL; in that
     * case no position is loaded or saved.
     */
    private boolean hasSource = false;
    private boolean hasTaskId;
    private VodClient taskManager;

    public VodPlayMode(Context context, String file_name, String lixianUrl, String orinUrl,// 这里orin_url是源地址。
            String fluency_vod_play_url, String normal_vod_play_url, String high_vod_play_url, String task_cid,
            String task_gcid, long fileSize, int fromType) {
        super(context, 2);
        log.debug("lixian_url = " + lixianUrl + " >>> orin_url = " + orinUrl + " >>> normal_url = " + normal_vod_play_url
                + " >>> high_url = " + high_vod_play_url);
        this.fromType = fromType;
        // The null guard applies to this field only; playUrl and urlsByQuality below receive the
        // raw argument.
        this.originUrl = orinUrl == null ? "" : orinUrl;
        this.lixianUrl = lixianUrl;
        highUrl = high_vod_play_url;
        normalUrl = normal_vod_play_url;
        taskCid = task_cid;
        taskGcid = task_gcid;
        this.fileSize = fileSize;
        hasOrinUrl = fluency_vod_play_url != null;
        hasHighUrl = high_vod_play_url != null;
        hasNormalUrl = normal_vod_play_url != null;
        // Priority is fluency (3), then normal (1), then high (2), then the source URL (0); e.g.
        // with only high and source present, quality becomes 2.
        if (hasOrinUrl) {
            quality = 3;
            playUrl = fluency_vod_play_url;
        } else {
            if (hasNormalUrl) {
                quality = 1;
                playUrl = normal_vod_play_url;
            } else {
                if (hasHighUrl) {
                    quality = 2;
                    playUrl = high_vod_play_url;
                } else {
                    quality = 0;
                    playUrl = orinUrl;
                }
            }
        }
        urlsByQuality.put(3, fluency_vod_play_url);
        urlsByQuality.put(1, normal_vod_play_url);
        urlsByQuality.put(2, high_vod_play_url);
        urlsByQuality.put(0, orinUrl);
        // When PlayManager has published a task, its key is reused; otherwise the source URL's
        // hash is computed and stored back for later instances.
        if (PlayManager.hasPendingTask) {
            fileKey = PlayManager.cachedDisplayName;
        } else {
            fileKey = DownloadEngine.getInstance(XlShareApplication.appContext).getUrlHash(originUrl);
            PlayManager.cachedDisplayName = fileKey;
        }
        // Any status other than the -100 default counts as having a task id.
        hasTaskId = PlayManager.taskStatus != -100;
        ready = true;
        hasSource = quality != 0;
        taskManager = VodClient.getInstance();
        fileName = file_name;
        resolvePlayTime();
    }

    @Override
    public void start2() {
        if (hasSource) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The local position is saved before the record is added, and the remote
                    // report happens only when addPlayRecord returns 0.
                    taskManager.recordPosition(taskGcid, getPlayTime());
                    ShareFile task = new ShareFile(originUrl, fileName, fileKey, taskCid, taskGcid, fileSize,
                            CommonUtils.getCurrentTimeString());
                    if (taskManager.addPlayRecord(task) == 0) {
                        // notify play list to update
                        context.sendBroadcast(new Intent(PlayManager.ACTION_NEW_RECORD));
                        // report current play position
                        taskManager.reportPlayPosition(fileKey, getPlayTime(), hasTaskId);
                    }
                }
            }).start();
        }
    }

    private void resolvePlayTime() {
        if (hasSource) {
            int tempTime = taskManager.getPosition(taskGcid);
            // 0 is taken as no locally stored position, so the key-based query is tried next.
            if (tempTime == 0) {
                tempTime = taskManager.queryPlayPosition(fileKey, hasTaskId);
            }
            setPlayTime(tempTime);
        }
    }

}
