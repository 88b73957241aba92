/*
 * Shows a horizontal seek bar turned upright, used for volume control. onSizeChanged hands the
 * parent swapped dimensions and onDraw rotates the canvas, so the base bar lays out and paints its
 * track along the view's height. Touch is handled here: the finger's y becomes progress,
 * layoutThumb places the thumb, and the class's own listener gets start, change and stop
 * callbacks. D-pad keys are remapped so that up and down act along the upright bar.
 */
package com.cyvolio.share.view.voiceControl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

// 用于代替横向seekbar控件，用于在播放页面进行音量的调节。
public class VerticalSeekBar extends AbsSeekBar {
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Listener of this class's own interface. Progress set from outside through setProgress does
     * not pass through notifyProgressChanged, so this listener only hears touch-driven changes.
     */
    private OnSeekBarChangeListener listener;
    /**
     * Kept here because notifyProgressChanged repositions the thumb itself.
     */
    private Drawable thumb;
    private boolean tracking = false;
    private boolean touching = false;
    /**
     * Counts open touch sequences; notifyProgressChanged stops reporting to the listener only when
     * this is 2 or more while tracking.
     */
    private int trackingDepth = 0;
    private float thumbPosition = 0.0f;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    void onStartTracking() {
        touching = true;
        ++trackingDepth;
        if (listener != null) {
            tracking = true;
            listener.onStartTrackingTouch(this);
        }
    }

    void onStopTracking() {
        touching = false;
        if (listener != null) {
            tracking = false;
            listener.onStopTrackingTouch(this);
        }
        --trackingDepth;
    }

    /**
     * Places the thumb along the rotated track at offset = position * (available - thumbWidth + 2
     * * thumbOffset). With w 200, paddings 10, thumb width 20, thumb offset 0 and position 0.5,
     * available is 180 and the thumb spans 80 to 100. A gap of Integer.MIN_VALUE keeps the old top
     * and bottom.
     */
    private void layoutThumb(int w, Drawable thumb, float position, int gap) {
        int available = w - getPaddingLeft() - getPaddingRight();

        final int thumbW = thumb.getIntrinsicWidth();
        final int thumbH = thumb.getIntrinsicHeight();
        final int offsetX = (int) ((position * (available - thumbW + getThumbOffset() * 2)));
        int left = 0;
        int right = 0;
        left = offsetX;
        right = left + thumbW;
        final Rect oldBounds = thumb.getBounds();
        int top = oldBounds.top;
        int bottom = oldBounds.bottom;

        if (gap != Integer.MIN_VALUE) {
            top = gap;
            bottom = top + thumbH;
        }
        thumb.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas c) {
        //旋转后，原来的（0，0）坐标点变到了（measuredHeight,0）;，我们做一个平移
        //故代码执行顺序与代码顺序相反，平移+旋转+绘制
        c.rotate(-90);//逆时针旋转90°
        c.translate(-measuredHeight, 0);//平移

        super.onDraw(c);
    }

    //测量组件,高度和宽度要交换下
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // Takes the spec sizes as they are, whatever the spec mode.
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //宽高互换后交给父类处理
        super.onSizeChanged(h, w, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return false;
        }

        // getAction is not masked, so secondary-pointer actions match no case, but the event is
        // still consumed.
        switch (event.getAction()) {
            // Start is reported before the first progress update, and on ACTION_UP the last update
            // comes before stop, so the listener sees every change inside its start/stop pair.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTracking();
                updateProgressFromTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event);
                // Keeps a scrolling parent from taking over the drag once the finger moves.
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_UP:
                updateProgressFromTouch(event);
                onStopTracking();
                setPressed(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                onStopTracking();
                setPressed(false);
                break;
        }
        return true;
    }

    private void updateProgressFromTouch(MotionEvent event) {
        //获取当前手指y坐标
        final int h = getHeight();
        // After the -90 degree rotation, the base bar's left padding sits at the bottom and its
        // right padding at the top, so those two paddings bound the touch range along y.
        final int available = h - getPaddingLeft() - getPaddingRight();
        final int y = (int) event.getY();
        float scale;
        float progress = 0.0f;
        // Below the bottom padding gives 0 and above the top padding gives max. Otherwise, with h
        // 200, paddings 10 and y 110, scale is (200 - 10 - 110) / 180, about 0.44, and with max 15
        // progress truncates to 6.
        if (y > h - getPaddingLeft()) {
            scale = 0.0f;
        } else if (y < getPaddingRight()) {
            scale = 1.0f;
        } else {
            scale = (float) (h - getPaddingLeft() - y) / (float) available;
            progress = 0.0f;
        }

        progress += scale * getMax(); // 根据滑动控件缩放比例算出当前进度
        setIndeterminate(false);
        setProgress((int) progress);
        notifyProgressChanged(true);
    }

    private void notifyProgressChanged(boolean fromUser) {
        Drawable thumb = this.thumb;
        if (thumb != null) {
            //根据进度设置thumb的坐标，重绘
            thumbPosition = getMax() > 0 ? (float) getProgress() / getMax() : 0.0f;
            layoutThumb(getHeight(), thumb, thumbPosition, Integer.MIN_VALUE);
            invalidate();
        }

        // tracking is only set when a listener was present at the start of the touch, so without
        // one the depth check never blocks.
        if (trackingDepth < 2 || !tracking) {
            if (listener != null) {
                listener.onProgressChanged(this, getProgress(), fromUser);
            }
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public static interface OnSeekBarChangeListener {

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onProgressChanged(VerticalSeekBar seekBar,
                int progress, boolean fromUser);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is rewritten and dispatched to this view; key-up events return false.
        boolean handled = false;
        //判断为按下事件
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            KeyEvent newEvent = null;
            // Down and up become the base bar's left and right, so in a left-to-right layout up
            // moves toward max on the upright bar; left and right are swapped the other way. Each
            // new event carries only the action and key code, not the repeat count or meta state.
            switch (event.getKeyCode()) {
            //若是方向键-下则触发方向键-左
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                //若是方向键-上则触发方向键-右
                case KeyEvent.KEYCODE_DPAD_UP:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DPAD_UP);
                    break;
                default:
                    newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                            event.getKeyCode());
                    break;
            }
            handled = newEvent.dispatch(this);
        }

        return handled;
    }
}
