/*
 * Hosts a sliding panel: the second child is laid out one full width to the left of the first and
 * is moved by laying it out again, not by scrolling the view. A horizontal drag past the touch
 * slop is intercepted and drags that child with the finger. On release, a fling or the child's
 * position picks a target, and the Scroller animates its right edge there, which computeScroll
 * applies on each frame. An optional ScrollGuard can veto touch handling.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class MyViewPager extends FrameLayout {

    /**
     * Consulted on every touch event and for flings; when it is null, drags still work but every
     * release falls back to snapToDestination.
     */
    ScrollGuard guard;

    private Scroller scroller;
    int currentScreen=1;
    private int defaultScreen=0;
    private int touchState = 0;
    Logger logger = new Logger(MyViewPager.class);
    private VelocityTracker velocityTracker;
    private boolean touchActive = false;
    private float lastX;
    private int touchSlop;
    private int margin=0;
    
    public interface ScrollGuard {
        public boolean canScroll();
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        currentScreen = defaultScreen; 
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // This runs inside the constructor, before any child is attached and while the width is 0,
        // so the clamp gives screen 0 and the scroll lands on 0.
        setToScreen(1);
    }
    
    private boolean idle=true;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
    	logger.log("changed="+changed+",l="+l+",t="+t+",r="+r+",b="+b);
    	int childLeft=0;
    	// Each visible child gets this view's measured width and sits one width left of the
    	// previous one, so child 0 covers the view and child 1 spans -width to 0, hidden.
    	// Positions are set only when the bounds change, so a layout pass with unchanged bounds
    	// does not reset a dragged panel.
    	if(changed) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
            	int childWidth=getMeasuredWidth();
            	childView.layout(childLeft+margin,margin, childLeft+childWidth-margin, childView.getMeasuredHeight()-margin);
                childLeft -= childWidth;
            }
        }
    	}
    }
    
    @Override
    protected void onScrollChanged(int i, int j, int k, int l) {
    	super.onScrollChanged(i,j,k,l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        scrollTo(currentScreen * width, 0);
    }
    
    public void snapToDestination() {
    	 logger.log("-----------snapToDestination-----------");
    	final int screenWidth = getWidth();
        // Rounds the second child's right edge to the nearest screen: with width 480, a right edge
        // of 300 gives (300+240)/480 = 1, and 200 gives 0.
        final int destScreen = (getChildAt(1).getRight() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }
    
    public void snapToScreen(int whichScreen) {
    	logger.log("snapToScreen whichScreen="+whichScreen);
    	final int right=getChildAt(1).getRight();
    	// The target is capped by which half the edge is in, and when closing from the left half
    	// the panel stops width/5 short. For example, width 480 and right 200 give delta -200+96 =
    	// -104, leaving a 96-pixel strip, while right exactly 240 closes fully to 0.
    	int testScreen = right <= getWidth() / 2 ? 0: 1;
    	whichScreen = Math.min(whichScreen,testScreen);
    	int delta = whichScreen * getWidth() - right;
    	if(right<getWidth()/2) {
    		delta += getWidth()/5;
    	}
        logger.log("snapToScreen right="+right+",delta="+delta);
        // The scroller animates the right edge from its current value by delta, taking 2 ms per
        // pixel.
        scroller.startScroll(right, 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }
    
    public void setToScreen(int whichScreen) {
    	logger.log("setToScreen whichScreen="+whichScreen);
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
    	logger.log("setToScreen whichScreen="+whichScreen);
        scrollTo(whichScreen * getWidth(), 0);
    }
    
    @Override
    public void computeScroll() {
    	if (scroller.computeScrollOffset()) {
    		// move the second child to the scroller's current position
    		View second=getChildAt(1);
            int childWidth=getMeasuredWidth();
            second.layout(scroller.getCurrX()-childWidth,0, scroller.getCurrX(), second.getMeasuredHeight());
    		invalidate();
    		idle=false;
    	}else {
    		if(!idle) {
    			idle=true;
    		}
    	}
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        
        switch(action) {
        case MotionEvent.ACTION_DOWN:
        	logger.log("onInterceptTouchEvent ACTION_DOWN");
        	touchActive = true;
        	lastX = x;
        	// Interception starts only if a snap animation is still running at touch down or the
        	// finger has moved past the slop. lastX is not updated on move here, so the distance
        	// is measured from the down position.
        	touchState = scroller.isFinished() ? 0 : 1;
        	break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	logger.log("onInterceptTouchEvent ACTION_UP");
        	touchActive = true;
        	touchState = 0;
        	break;
        case MotionEvent.ACTION_MOVE:
        	logger.log("onInterceptTouchEvent ACTION_MOVE");
        	int deltaX = (int)Math.abs(lastX-x);
        	if(deltaX>touchSlop) {
        		touchState = 1;
        	}
        	break;
        }
        return touchState == 0 ? false : true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getPointerCount() > 1) {
            return false;
        }
        
        if (guard != null && !guard.canScroll()) {
            return false;
        }
        
        if(getChildCount() == 0) {
        	return false;
        }
        
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running animation leaves the scroller finished, so touchState always
                // starts at 0 here and a drag must pass the slop first.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = x;
                touchState = scroller.isFinished() ? 0: 1;
                touchActive = true;
            	break;
            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(x - lastX)+0;
                boolean xMoved = xDiff > touchSlop;
                if (xMoved) {
                    touchState = 1; 
                }
                
                if (touchState == 1) {
                    // drag the second child along with the finger
                    final int deltaX = (int) (lastX - x);
                    lastX = x;
	                View second=getChildAt(1);
	                int childWidth=getMeasuredWidth();
	                second.layout(second.getRight()-deltaX-childWidth,0, second.getRight()-deltaX, second.getMeasuredHeight());
	                postInvalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            	logger.log("MotionEvent.ACTION_UP");
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity is in pixels per second; more than 600 either way counts as a fling
                // toward the previous or next screen, and anything slower snaps to the nearest
                // screen.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();

                if (velocityX > 600 && currentScreen > 0&& guard!=null&&guard.canScroll()) {
                    // Fling hard enough to move left

                    logger.log("snapToScreen ="+(currentScreen - 1));
                    snapToScreen(currentScreen - 1);
                } else if (velocityX < -600
                        && currentScreen < getChildCount() - 1&& guard!=null&&guard.canScroll()) {
                    // Fling hard enough to move right
                    logger.log("snapToScreen ="+(currentScreen + 1));
                    snapToScreen(currentScreen + 1);
                } else {
                    logger.log("snapToDestination");
                    snapToDestination();
                }

                // The tracker is released after each gesture and obtained again on the next touch
                // event.
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                touchState = 0;

                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = 0;
        }

        return true;
    }
}
