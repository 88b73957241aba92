/*
 * Holds the state shared by every way of playing a file: mode code, name, URLs by quality, task
 * ids, and play position and length. Subclasses fill these in their constructors and implement
 * start2, which in the shown subclasses saves the play record.
 */
package com.cyvolio.share.broadcast;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class PlayMode {
    /**
     * 2 means cloud playback and -1 local playback, as tested by isVod and isLocal;
     * PlayModeFactory and PlayManager use the same codes.
     */
    protected int playMode;
    protected String fileName;
    protected String playUrl;
    protected String highUrl;
    protected String normalUrl;
    public boolean hasOrinUrl = false;
    public boolean hasHighUrl = false;
    public boolean hasNormalUrl = false;
    /**
     * Keyed by the same codes as quality; values may be null when a URL is missing.
     */
    public Map<Integer, String> urlsByQuality = new HashMap<Integer, String>();
    protected int quality = 2;// 0 源地址, 1 标清, 2 高清, 3 流畅
    public int fromType = 0;

    public boolean isVod() {
        return 2 == playMode;
    }

    public boolean isLocal() {
        return -1 == playMode;
    }

    protected boolean ready = true;
    protected String taskCid = null;
    protected String taskGcid = null;
    protected int playTime;
    protected int length;
    protected Context context;

    public PlayMode(Context context, int playMode) {
        this.playMode = playMode;
        this.context = context;
        playTime = 0;
        length = 0;
    }

    public abstract void start2();

    public int getPlayMode() {
        return playMode;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTaskGcid() {
        return taskGcid;
    }

    public int getPlayTime() {
        return playTime;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public boolean isReady() {
        return ready;
    }

    public int getQuality() {
        return quality;
    }

    public String getTaskCid() {
        return taskCid;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
