/*
 * Turns touch gestures and volume keys into seek, brightness and volume steps for a player screen,
 * and reports them through GestureCallback. Only the brightness value is written here, into the
 * window LayoutParams that are passed along. As a GestureDetector listener, onDown resets
 * per-gesture state and records the touch point. onScroll then locks the first direction it sees:
 * horizontal drags seek, and vertical drags change brightness on the left half and volume on the
 * right half. Seeks and volume keys are followed by a refresh message on a Handler bound to the
 * constructing thread.
 */
package com.cyvolio.share.broadcast;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

public class GestureController implements GestureDetector.OnGestureListener {
    public interface GestureCallback {
        public void onBrightnessChanged(WindowManager.LayoutParams param, int max, int current);

        public void onVolumeChanged(AudioManager audioManager, int max, int current);

        public void onRefresh();

        public void onSeek(int value);
    }

    Logger log = new Logger(GestureController.class);
    private Activity activity;
    private final int gestureNone = 0;
    private AudioManager audioManager;
    private WindowManager.LayoutParams layoutParams;
    private final int maxVolume;
    private GestureCallback listener;
    private int downX;// 手指按下时候的x坐标。用作判断调节亮度还是音量。
    private int downY;// 手指按下时候的y坐标。
    private int screenWidth, screenHeight, halfScreenWidth;
    private int brightnessStepPx;// 设定滑动距离为亮度改变的步长。
    private float brightnessLevelStep;// 每一步改变的亮度值
    private final int stepUnit = 10;// 亮度单位
    /**
     * The initial 15 is overwritten in the constructor by the stream's maximum volume; volumeStep
     * is reused as the running step count of the current gesture in all three directions.
     */
    private int volumeStep, volumeStepPx, volumeSteps = 15;// 音量滑动步长
    private final int percentScale = 100;// 常量。进度换算为百分比的倍数。
    private float volumeStepScale = 1;// 音量调整步长倍数系数。
    private int volume;
    private float brightness;
    private final float dragScale = 1;// 滑动的灵敏度。
    private final int brightnessMax = 255;// 亮度的最大值
    private float dragDistanceX;// 手势滑动的距离。
    /**
     * prevStep and volumeStep hold the step count before and after a scroll event; currStep starts
     * at -1 so the first level computed in a gesture always differs from it and is reported.
     */
    private int prevStep = 0, currStep = -1, lastStep = 0;
    private int dragDistanceY;// 手势滑动的距离。
    private final int DIRECTION_NONE = -1;
    private final int DIRECTION_HORIZONTAL = 1;
    private final int DIRECTION_VERTICAL = 2;
    /**
     * Set once per gesture by onScroll and cleared only by resetGesture, so a drag that starts
     * horizontal keeps seeking even if it later turns vertical.
     */
    public int gestureDirection = DIRECTION_NONE;// 手势的方向。
    private float unitPx, accumulator = 0;// unitPx：调整进度时一步对应的像素数。
    private Handler handler;
    /**
     * True once a seek has been reported and no refresh has been posted for it yet.
     */
    private boolean gestureActive = false;

    public GestureController(Activity _activity, GestureCallback _listener) {
        activity = _activity;
        layoutParams = activity.getWindow().getAttributes();

        audioManager = (AudioManager) activity.getSystemService("audio");
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSteps = maxVolume;
        listener = _listener;
        screenWidth = CommonUtils.getScreenWidth(activity);
        screenHeight = CommonUtils.getScreenHeight(activity);
        halfScreenWidth = screenWidth / 2;
        // Integer division comes first: on a 1920px tall screen 1920 / 10 gives 192px per
        // brightness step, and each step is 255 / 10 = 25.5 brightness units.
        brightnessStepPx = (int) (screenHeight / stepUnit * dragScale);// 亮度步长
        brightnessLevelStep = (float) brightnessMax / stepUnit;// 亮度分级
        volumeStepPx = (int) (screenHeight / volumeSteps * dragScale);// 音量步长
        // One seek unit is a hundredth of the screen width, e.g. 10.8px on a 1080px wide screen.
        unitPx = (screenWidth / (float) percentScale) * dragScale;
        log.info("proUnit = " + unitPx);
        // Starting brightness comes from the system setting on its 0..255 scale, or 255 when
        // unset; volume is likewise read once here and afterwards tracked only in this class.
        brightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness", 255);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Created without a Looper, so messages run on the thread that builds the controller;
        // message 0 is the only one acted on.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    listener.onRefresh();
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Replaces any queued refresh, including one delayed by onVolumeKey, with an immediate one;
     * does nothing if no seek happened since the last reset.
     */
    public void sendPendingUpdate() {
        if (gestureActive) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
            gestureActive = false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Direction comes from this event's deltas; when distanceX is 0 the float division gives
        // infinity or NaN, the comparison is false, and the gesture counts as vertical.
        if (Math.abs(distanceY / distanceX) < 1) {
            if (gestureDirection == DIRECTION_NONE)
                gestureDirection = DIRECTION_HORIZONTAL;
        } else {
            if (gestureDirection == DIRECTION_NONE)
                gestureDirection = DIRECTION_VERTICAL;
        }
        if (gestureDirection == DIRECTION_HORIZONTAL) {
            dragDistanceX = e2.getX() - e1.getX();// 终点X坐标减去起点X坐标，快进为正值，快退为负值。
            prevStep = volumeStep;
            // Seeking starts after five units (54px at 10.8px per unit), then each event reports
            // the change in whole units since the last event: at 60px from a count of 0 it reports
            // onSeek(5), and at 110px onSeek(5) again; leftward drags give negative values.
            if (Math.abs(dragDistanceX) >= 5 * unitPx) {
                volumeStep = (int) (dragDistanceX / unitPx);// 手指在屏幕上滑动了多少个步长。
                currStep = volumeStep - prevStep;
                if (currStep != 0) {
                    listener.onSeek(currStep);
                    gestureActive = true;
                }
            }
        } else if (gestureDirection == DIRECTION_VERTICAL) {
            // Which half applies is decided by the touch-down point, not the current finger
            // position.
            if (downX < halfScreenWidth) {
                // 左半屏，调节亮度
                dragDistanceY = (int) (e1.getY() - e2.getY());// 手指移动的距离
                prevStep = volumeStep;
                volumeStep = dragDistanceY / brightnessStepPx;// 移动的步长
                // Upward drags give positive steps: 400px up at 192px per step is 2 steps, raising
                // brightness by 51, then clamped to 30..255.
                if (volumeStep - prevStep != 0) {
                    brightness += brightnessLevelStep * (volumeStep - prevStep);// 最底30
                    if (brightness < 30) {
                        brightness = 30;
                    }
                    if (brightness > 255) {
                        brightness = 255;
                    }
                    lastStep = currStep;
                    // The clamped value maps to 10 levels, with 255 giving 10 and 30 giving 1, so
                    // window brightness ranges from 0.1 to 1.0 and the callback fires only when
                    // the level changes.
                    currStep = (int) (brightness * stepUnit / 255);
                    if (currStep - lastStep != 0) {
                        float br = (float) (currStep) / (float) stepUnit;
                        layoutParams.screenBrightness = br;
                        listener.onBrightnessChanged(layoutParams, stepUnit, currStep);
                    }
                }
            } else {
                // 右半屏，调节声音
                dragDistanceY = (int) (e1.getY() - e2.getY());
                prevStep = volumeStep;
                // With 15 volume levels on a 1920px screen, each 128px of vertical drag is one
                // level.
                volumeStep = dragDistanceY / volumeStepPx;
                if (volumeStep - prevStep != 0) {
                    volume += volumeStepScale * (volumeStep - prevStep);
                    if (volume < 0) {
                        volume = 0;
                    }
                    if (volume > maxVolume) {
                        volume = maxVolume;
                    }
                    lastStep = currStep;
                    // currStep holds the absolute volume here, so no callback fires when clamping
                    // swallows the change, such as dragging up while already at maximum.
                    currStep = volume;
                    if (currStep - lastStep != 0) {
                        listener.onVolumeChanged(audioManager, volumeSteps, currStep);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears per-gesture counters so each new drag measures its steps from zero; brightness and
     * volume themselves carry over between gestures.
     */
    private void resetGesture() {
        volumeStep = 0;
        prevStep = 0;
        currStep = -1;
        lastStep = 0;
        dragDistanceX = 0;
        dragDistanceY = 0;
        gestureDirection = DIRECTION_NONE;
        gestureActive = false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // 接触屏幕的时候，重置手势状态并记录按下的位置。
        resetGesture();
        downX = (int) e.getX();
        downY = (int) e.getY();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling ends the gesture at once, and onRefresh is called directly rather than through
        // the handler.
        resetGesture();
        listener.onRefresh();
        gestureActive = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Handles only the two volume keys and returns false for any other key; each press moves one
     * level within 0..maxVolume.
     */
    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume++;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume--;
        } else {
            return false;
        }
        if (volume < 0) {
            volume = 0;
        }
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        listener.onVolumeChanged(audioManager, volumeSteps, volume);
        // Each press drops the queued refresh and posts a new one 1500 ms later, so a run of
        // presses yields one refresh after the last.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1500);
        return true;
    }
}
