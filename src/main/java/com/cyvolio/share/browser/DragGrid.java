/*
 * Extends GridView so items can be long-pressed and dragged to another slot. onInterceptTouchEvent
 * stores every ACTION_DOWN and installs a long-click listener that posts the pressed position and
 * coordinates to the handler. While dragImage is set and dragPosition is not -1, onTouchEvent
 * moves that image through the WindowManager and scrolls near the edges. On ACTION_UP it animates
 * the drop and, once the animation ends, reports the from and to positions to the DragListener.
 * Positions are split into rows and columns assuming three columns.
 */
package com.cyvolio.share.browser;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvolio.share.util.Logger;

public class DragGrid extends GridView {

	/**
	 * Callbacks to the owner: onItemDropped gets the adapter positions of a finished drag, and
	 * onDragScroll receives getFirstVisiblePosition() after each edge scroll step in either
	 * direction.
	 */
	public interface DragListener{
		void onItemDropped(int fromPosition, int toPosition);

		void onDragScroll(int direction);
	}
	
    Logger logger = new Logger(DragGrid.class);

    //how many columns to grid
    private final int columnCount = 3;
    // 是否处于拖曳对象变动状态
    private boolean dragging = false;
    
    // 拖曳对象所在的窗口
    private WindowManager windowManager;
    // 控制视图的布局
    private WindowManager.LayoutParams windowParams;
    // 实现对象静止时占位

    private ImageView placeholderImage = null;
    // 拖曳对象的截屏显示
    private ImageView dragImage;
    // 当前项偏差坐标
    private int dragPointY;
    private int dragOffsetY;
    // 拖动图片项的位置
    private int dragPosition;
    /**
     * Subtracted from the current touch point, with viewLocationX/Y added, to place the floating
     * image in handleDragMove.
     */
    private int lastX;
    private int lastY;
	/**
	 * The grid's position in its window, refreshed in onFocusChanged; it turns grid-relative touch
	 * coordinates into window coordinates for the floating image.
	 */
	int viewLocationX;
	int viewLocationY;

    //目的位置，返回值
    private int dropPosition;
    /**
     * Coordinates of the latest ACTION_DOWN, both relative to the grid and raw on screen.
     */
    int touchX;
    int touchY;
    int touchRawX;
    int touchRawY;

    // 放下动画
    Animation dropAnimation;

    // Drag Handler
    private Handler handler;
    /**
     * Height in pixels of the top and bottom bands that trigger auto-scroll in handleDragMove.
     */
    private int scrollMargin;
    
    ViewGroup dragRoot = null;
    ViewGroup dragContainer;
    
    boolean reorderEnabled = false;
    
    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Caches the window location before the superclass handles focus; the location is refreshed
	 * only on focus changes.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		int[] targetLocation = new int[2];
		this.getLocationInWindow(targetLocation);
		viewLocationX = targetLocation[0];
		viewLocationY = targetLocation[1];
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * Replaces the long-click listener on each call. The listener posts message 1013 with the
	 * pressed position and the coordinates of the stored lastMotionEvent, and returns true so the
	 * long press is consumed. The method itself returns the superclass intercept decision for ev.
	 */
	public boolean enableLongClickDrag(MotionEvent ev){
		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				logger.debug("onItemLongClick");
				if(handler != null){
					Message msg = handler.obtainMessage();
					msg.what = 1013;
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					// Coordinates come from the copy saved at ACTION_DOWN, because the long-click
					// callback carries no MotionEvent.
					bundle.putFloat("x", lastMotionEvent.getX());
					bundle.putFloat("y", lastMotionEvent.getY());
					bundle.putFloat("rawx", lastMotionEvent.getRawX());
					bundle.putFloat("rawy", lastMotionEvent.getRawY());
					msg.setData(bundle);
					msg.sendToTarget();
				}
				return true;
			}
		});
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Only ACTION_DOWN is recorded; every event still goes to the superclass, so this override
	 * never intercepts on its own.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		logger.debug("onInterceptTouchEvent");
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
        	logger.debug("onInterceptTouchEvent x="+ev.getX()+",y="+ev.getY());
        	// The previous copy is recycled before a new one is obtained, since MotionEvent.obtain
        	// hands out pooled objects that must be released.
        	if (lastMotionEvent != null) {
        		lastMotionEvent.recycle();
        	}
        	lastMotionEvent = MotionEvent.obtain(ev);
            touchX = (int) ev.getX();
            touchY = (int) ev.getY();
            touchRawX = (int) ev.getRawX();
            touchRawY = (int) ev.getRawY();
            // 判断是否开始拖动
            enableLongClickDrag(ev);
        }
		return super.onInterceptTouchEvent(ev);
	}
	/**
	 * Owned copy of the last ACTION_DOWN, read by the long-click listener.
	 */
	MotionEvent lastMotionEvent;
	/**
	 * During a drag, MOVE events are consumed so the grid itself does not scroll. UP removes the
	 * floating image first, then starts the drop, and still falls through to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d("touch","onTouchEvent ="+(dragImage != null)+",dragPosition="+(dragPosition != -1));
		if (dragImage != null && dragPosition != -1) {
	        int x = (int) ev.getX();
	        int y = (int) ev.getY();
	        switch (ev.getAction()) {
	            case MotionEvent.ACTION_MOVE:
	            	handleDragMove(x,y);
	                return true;
	            case MotionEvent.ACTION_UP:
	                removeDragView();
	            	handleDragDrop(x,y);
	                break;
	        }
		}
        return super.onTouchEvent(ev);
    }

    /**
     * 移动反弹
     * @param x x
     * @param y y
     */
	private void handleDragMove(int x, int y) {
        // Set before anything else so the drag counts as active even when the early return below
        // fires.
        dragging = true;
        // 处理拖动项视图
        if (dragImage != null) {
            // The image is dimmed and follows the finger: window position = grid origin + touch
            // point - lastX. Example: viewLocationX 0, x 150, lastX 50 gives windowParams.x 100.
            windowParams.alpha = 0.6f;
            logger.debug("x="+x+",y="+y+",lastX="+lastX+",lastY="+lastY);
        	windowParams.x = viewLocationX+ x - lastX;
        	windowParams.y = viewLocationY + y- lastY;
            windowManager.updateViewLayout(dragImage, windowParams);
        }
		logger.debug("y="+y+",dragPointY="+dragPointY+",dragOffsetY="+dragOffsetY+",dragOffsetY="+dragOffsetY);
        // tempY is the finger's vertical offset from dragPointY, shifted by dragOffsetY, and is
        // the value tested against the scroll bands.
        int tempY = dragOffsetY + (y-dragPointY);
        // 当前工作区域上下高度
        int rangeY = scrollMargin;
        // range2Y is the top edge of the lower band. With height 800 and scrollMargin 100, the
        // grid scrolls up when tempY < 100 and down when tempY > 700.
        int range2Y = getHeight() - rangeY;

        int tempPosition = pointToPosition(x, y);
        // The item count is rounded up to a full row so the last row's positions are known.
        // Example: 10 items with 3 columns becomes 12, so positions 9 to 11 form the last row.
        int childCount = getCount();
        if (childCount%columnCount != 0) {
        	childCount += columnCount - childCount%columnCount;
        }
        // No scrolling happens over the first row (positions 0 to 2) or the last row;
        // INVALID_POSITION (-1) also returns here because it is below columnCount.
        if (tempPosition >= childCount - columnCount || tempPosition<columnCount) {
            return;
        }
        logger.debug("tempScrollY="+tempY+",rangeY="+rangeY);
        if (tempY < rangeY) {
            //处于向上滚动区域
            setEnabled(true);
            int position = getFirstVisiblePosition();
            logger.debug("position="+position);
			// Each MOVE event in the band scrolls 80 pixels over 200 ms, so the scroll speed
			// depends on how often MOVE events arrive.
			smoothScrollBy(-80, 200);
			this.dragListener.onDragScroll(getFirstVisiblePosition());
        } else if (tempY> range2Y) {
            //处于向下滚动区域
            setEnabled(true);
            int position = getLastVisiblePosition();
            logger.debug("position="+position);
			smoothScrollBy(80, 200);
			this.dragListener.onDragScroll(getFirstVisiblePosition());
        }
    }

	DragListener dragListener;
    /**
     * 拖放
     */
	private void handleDragDrop(int x, int y) {
        // If the finger is not over an item, dropPosition keeps its previous value.
        int tempPosition = pointToPosition(x, y);
        if (tempPosition != INVALID_POSITION) {
            dropPosition = tempPosition;
        }
        
        logger.debug("tempPosition="+tempPosition+",getChildCount()="+getCount());
        
        // A drop on the last adapter item becomes a drop back on the origin, so no move takes
        // place.
        if(tempPosition==getCount()-1){
            dropPosition = dragPosition;
            logger.debug("dropPosition="+dropPosition);
        }
        
        // The child index is relative to the first visible item, so an off-screen drop slot has
        // no child to shift.
        ViewGroup itemContainer = ((ViewGroup) this.getChildAt(dropPosition - getFirstVisiblePosition()));
    	// Offsets are column and row differences measured in item sizes, because
    	// createDownAnimation uses RELATIVE_TO_SELF. Example: dragPosition 1 and dropPosition 5
    	// give column 2 - 1 = 1 and row 1 - 0 = 1.
    	dropAnimation = createDownAnimation(dropPosition%columnCount - dragPosition%columnCount, dropPosition/columnCount - dragPosition/columnCount);
    	logger.debug("dropPosition="+dropPosition+",dragPosition()="+dragPosition);
        // The displaced item slides by the opposite offset toward the origin slot. This is skipped
        // for a drop on the origin or when the target slot has no visible child.
        if (dropPosition != dragPosition && itemContainer != null) {
        	Animation shiftAnimation = createShiftAnimation(dragPosition%columnCount - dropPosition%columnCount, dragPosition/columnCount - dropPosition/columnCount);
        	itemContainer.startAnimation(shiftAnimation);
        }
        
    	// dragContainer has to be set before a drop, since it is used here without a null check.
    	dragContainer.startAnimation(dropAnimation);
    	// The adapter update waits for onAnimationEnd, so items are reordered only after the drop
    	// animation has finished.
    	dropAnimation.setAnimationListener(new Animation.AnimationListener()  
        {
            @Override  
            public void onAnimationEnd(Animation animation)  
            {  
            	logger.debug("setAnimationListener dragPosition="+dragPosition+",dropPosition="+dropPosition);
            	dragging = false;
            	// 更新适配器中的数据
            	dragListener.onItemDropped(dragPosition, dropPosition);
    		    // Does nothing if the image was already removed on ACTION_UP, because
    		    // removeDragView nulls dragImage.
    		    removeDragView();
            }  
            @Override  
            public void onAnimationRepeat(Animation animation) {}  
            @Override  
            public void onAnimationStart(Animation animation) {}  
        });  
    }

    /**
     * 移除拖动项图片
     */
	private void removeDragView() {
		// Nulling dragImage also ends the drag in onTouchEvent, whose check requires it to be
		// non-null.
		if (dragImage != null) {
            windowManager.removeView(dragImage);
            dragImage = null;
        }
	}

	/**
	 * Deltas are multiples of the view's own width and height; fillAfter keeps the item at its end
	 * offset once the 550 ms have passed.
	 */
	public Animation createShiftAnimation(float toXDelta, float toYDelta) {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, toYDelta);
		animation.setFillAfter(true);
		animation.setDuration(550);
		return animation;
	}

	/**
	 * Start and end translation are equal, so the view is held at the offset while it fades from
	 * 0.1 to full alpha and shrinks from 1.2x to 1x. All three parts run for 550 ms and share one
	 * interpolator.
	 */
	public Animation createDownAnimation(float toXDelta, float toYDelta) {
    	logger.debug("getDownAnimation x="+toXDelta+",y="+toYDelta);
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, toYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(550);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(550);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(550);
		
		set.addAnimation(translateAnimation);
		set.addAnimation(alphaAnimation);
		set.addAnimation(scaleAnimation);
		
		return set;
	}
}
