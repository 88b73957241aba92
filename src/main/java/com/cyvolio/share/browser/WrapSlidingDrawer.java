/*
 * A SlidingDrawer that sizes itself to its handle plus content instead of filling the space it is
 * offered, and that ignores all touch input. The constructor reads orientation and topOffset from
 * the XML attributes. onMeasure uses them to stack handle, offset and content along one axis.
 */
package com.cyvolio.share.browser;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

public class WrapSlidingDrawer extends SlidingDrawer {

    private boolean horizontal;
    private int topOffset;

    public WrapSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read in array order, so index 0 is orientation and index 1 is topOffset.
        // Orientation defaults to 1, which sets horizontal, and in that case onMeasure stacks the
        // children vertically.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.orientation, android.R.attr.topOffset });
        int orientation = a.getInt(0, 1);
        topOffset = a.getDimensionPixelSize(1, 0);
        a.recycle();
        horizontal = orientation == 1;
    }

    public WrapSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        int width;
        int height;
        if (horizontal) {
            // The content gets the height left after the handle and the offset, with the parent's
            // mode kept. Total height is the sum, and width is the wider of handle and content.
            // Example: heightSize 600, handle 50, topOffset 10 leaves 540 for the content.
            content.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(heightSize - handle.getMeasuredHeight()-topOffset, heightMode)
                    );
            height = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
            width = content.getMeasuredWidth();
            if (handle.getMeasuredWidth() > width)
                width = handle.getMeasuredWidth();
        } else {
            // The same rule on the other axis: widths are summed and the height is that of the
            // taller child.
            int contentWidth = widthSize - handle.getMeasuredWidth()-topOffset;
            getContent().measure(MeasureSpec.makeMeasureSpec(contentWidth, widthMode),
                    heightMeasureSpec);
            width = handle.getMeasuredWidth()+topOffset + content.getMeasuredWidth();
            height = content.getMeasuredHeight();
            if (handle.getMeasuredHeight() > height)
                height = handle.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Returning false here and in onTouchEvent means the drawer never intercepts or consumes
     * touches, so a finger cannot drag it, while its children still receive events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
