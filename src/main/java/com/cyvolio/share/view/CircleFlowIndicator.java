/*
 * Draws one square slider image that slides sideways in step with a scroll position. The
 * constructor scales the slider bitmap once, to a square of screen width divided by
 * indicatorCount. setScrollPosition stores the scroll offset and total width, then invalidates,
 * and onDraw turns them into a horizontal offset within one item's width. Width must be measured
 * exactly, while height falls back to the unscaled bitmap's height.
 */
package com.cyvolio.share.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolio.share.R;

/**
 * CircleFlowIndicator custom View.
 * 
 */
public class CircleFlowIndicator extends View {

	private ViewGroup scrollLayout;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int currentScroll = 0;

	private int itemWidth;

	private int scrollWidth = 0;

	/**
	 * Used only to size the scaled bitmap; the drawn width comes from the child count in onDraw.
	 */
	int indicatorCount = 3;

	Bitmap sliderBitmap;
	Bitmap scaledBitmap;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	/**
	 * On a 1080 px wide screen, with indicatorCount at 3, this gives a 360 x 360 bitmap.
	 */
	private void loadBitmaps() {
		sliderBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.slider_back);
		int width = getResources().getDisplayMetrics().widthPixels;
		scaledBitmap = Bitmap.createScaledBitmap(sliderBitmap, width
				/ indicatorCount, width / indicatorCount, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a scroll layout, the width is split as if there were three items.
		int count = scrollLayout != null ? scrollLayout.getChildCount()
				: 3;
		itemWidth = getMeasuredWidth() / count;
		int dx;
		if (scrollWidth != 0) {
			// Multiplying before dividing keeps precision: width 300 over 3 items gives itemWidth
			// 100, and scroll 480 of 720 gives 48000 / 720 = 66 px.
			dx = currentScroll * itemWidth / scrollWidth;
		} else {
			dx = 0;
		}

		drawScaledBitmap(canvas, scaledBitmap, getPaddingLeft() + dx,
				getPaddingTop(), itemWidth, itemWidth, 0, 0);
	}

	/**
	 * The source and destination rectangles have the same size, so this copies a width x height
	 * crop from (sx, sy) one to one, with no scaling at draw time.
	 */
	private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, int x, int y,
			int width, int height, int sx, int sy) {

		Rect srcRect = new Rect();
		Rect distRect = new Rect();

		srcRect.left = sx;
		srcRect.top = sy;
		srcRect.right = sx + width;
		srcRect.bottom = sy + height;

		distRect.left = x;
		distRect.top = y;
		distRect.right = x + width;
		distRect.bottom = y + height;

		canvas.drawBitmap(bitmap, srcRect, distRect, bitmapPaint);
	}

	/**
	 * The scroll layout's width, when there is one, stands in for the given scrollWidth.
	 */
	public void setScrollPosition(int position, int scollPostionT,
			int scrollWidth, int scaWidth) {
		this.currentScroll = position;
		if (scrollLayout != null)
			this.scrollWidth = scrollLayout.getWidth();
		else
			this.scrollWidth = scrollWidth;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Throws for AT_MOST or UNSPECIFIED, so the view needs a fixed or match-parent width.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			throw new IllegalStateException(
					"ViewFlow can only be used in EXACTLY mode.");
		}
		return result;
	}

	/**
	 * Under AT_MOST the original bitmap height is capped at the given size; under UNSPECIFIED it
	 * is used as is.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY) {
			int defaultHeight = sliderBitmap.getHeight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(defaultHeight, specSize);
			} else {
				result = defaultHeight;
			}
		} else {
			result = specSize;
		}

		return result;
	}
}
