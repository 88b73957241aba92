/*
 * Builds the PlayMode that matches the play_mode extra of a player Intent, reading the extra keys
 * PlayManager writes.
 */
package com.cyvolio.share.broadcast;

import android.content.Context;
import android.content.Intent;

public class PlayModeFactory {
    public static PlayMode create(Context context, Intent intent) {
        PlayMode playMode = null;
        // A missing play_mode defaults to 1, which matches neither case, so create returns null;
        // callers must handle null for any code other than -1 or 2.
        int playModeNumber = intent.getIntExtra("play_mode", 1);
        String fileName = intent.getStringExtra("play_file_name");// 播放文件元信息
        String taskCid = intent.getStringExtra("task_cid");// 播放文件元信息
        String taskGcid = intent.getStringExtra("task_gcid");// 播放文件元信息
        switch (playModeNumber) {
        case -1:
            String path = intent.getStringExtra("local_play_path");// 播放文件元信息
            playMode = new LocalPlayMode(context, fileName, path, taskCid, taskGcid);
            break;
        case 2:
            String lixianUrl = intent.getStringExtra("lixian_url");// 点播地址
            String oriSource = intent.getStringExtra("orin_url");
            String highUrl = intent.getStringExtra("fluency_vod_play_url");// 点播地址
            String sdUrl = intent.getStringExtra("normal_vod_play_url");// 点播地址
            String hdUrl = intent.getStringExtra("high_vod_play_url");// 点播地址
            // A missing size reads as 0, and a missing from_type also reads as 0.
            long file_size = intent.getLongExtra("play_file_size", 0);// 文件大小
            int fromType = intent.getIntExtra("from_type", 0);
            // Each quality URL may be null; VodPlayMode starts with whichever is present first in
            // its priority order.
            playMode = new VodPlayMode(context, fileName, lixianUrl, oriSource, highUrl, sdUrl, hdUrl, taskCid,
                    taskGcid, file_size, fromType);
            break;
        default:
            break;
        }
        return playMode;
    }
}
