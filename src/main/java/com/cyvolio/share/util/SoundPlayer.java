/*
 * Plays one sound resource through a SoundPool, loading it once at construction under key 1.
 * playInBackground starts a thread that plays the sound and then keeps a playing flag set for one
 * more second. Calls made during that time return false instead of overlapping. playSound retries
 * while the pool has not finished loading the sample.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {
    private Context context;
    private HashMap<Integer, Integer> soundIds;
    private SoundPool soundPool;
    private int soundResId;
    private volatile boolean playing = false;

    public SoundPlayer(Context context, int soundResId) {
        this.context = context;
        this.soundResId = soundResId;

        loadSound();
    }

    private void loadSound() {
        // Allows up to 4 simultaneous streams on the music stream; loading is asynchronous, so
        // playing right after construction can return 0.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer, Integer>(1);
        soundIds.put(1, soundPool.load(context, soundResId, 1));
    }

    public boolean playInBackground() {
        // Returns false while a previous play is still running or within its one-second hold.
        if (playing) {
            return false;
        }
        playing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                playing = true;
                try {
                    playSound();

                    // The hold covers the time spent in playSound, up to about a second of
                    // retries, plus this second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playing = false;
            }
        }).start();

        return true;
    }

    public synchronized void playSound() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Plays at priority 1, with no loop and at normal rate.
        int streamId = soundPool.play(soundIds.get(1), volume, volume, 1, 0, 1f);
        // play() returns 0 until the sample is loaded; it is retried for about a second.
        for (int i = 0; streamId == 0 && i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt stops the retries silently.
                return;
            }
            streamId = soundPool.play(soundIds.get(1), volume, volume, 1, 0, 1f);
        }
    }
}
