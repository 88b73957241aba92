/*
 * Plays a file from local storage and keeps its resume position in a content provider table keyed
 * by the video name. The constructor loads any stored play time and length for that name, and
 * start2 writes the current values back, inserting a row the first time and updating it
 * afterwards.
 */
package com.cyvolio.share.broadcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.share.util.Logger;

public class LocalPlayMode extends PlayMode {
    private String filePath;
    private Logger log = new Logger(LocalPlayMode.class);
    private Uri recordUri = Uri.parse("content://com.cyvolio.share.provider/" + "normal_local_play_record");

    public LocalPlayMode(Context context, String filename, String path, String taskCid, String taskGcid) {
        super(context, -1);
        // Path and name are joined with no separator added, so the path must end with one, e.g.
        // "/sdcard/v/" + "a.mp4".
        playUrl = path + filename;
        filePath = path;
        this.taskCid = taskCid;
        this.taskGcid = taskGcid;
        // Runs after the superclass has zeroed playTime and length, so a found record overrides
        // those defaults.
        loadRecord(filename);
        log.debug("LocalPlayMode filePath=" + filePath + ",fileName=" + fileName);
    }

    @Override
    public void start2() {
        ContentValues value = new ContentValues();
        value.put("length", length);
        value.put("play_time", playTime);
        value.put("vedio_name", fileName);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(recordUri, null, "vedio_name=?", new String[] { fileName }, null);
        // A null cursor is treated like a missing row, so the values are inserted.
        if (cursor == null || cursor.getCount() == 0) {// data not found.
                                                       // insert
            resolver.insert(recordUri, value);
        } else {// data found. update
            resolver.update(recordUri, value, "vedio_name=?", new String[] { fileName });
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadRecord(String filename) {
        log.debug("load database filename=" + filename);
        Cursor cursor = context.getContentResolver().query(recordUri, null, "vedio_name=?", new String[] { filename },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            fileName = cursor.getString(cursor.getColumnIndex("vedio_name"));
            playTime = cursor.getInt(cursor.getColumnIndex("play_time"));
            length = cursor.getInt(cursor.getColumnIndex("length"));
        } else {
            // With no stored row, playback starts from zero under the given name.
            fileName = filename;
            playTime = 0;
            length = 0;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public String getFilePath() {
        return filePath;
    }
}
