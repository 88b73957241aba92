/*
 * Shades everything outside a framing rectangle and either shows a result bitmap inside it or
 * draws a frame with corner brackets and a blinking laser line. The rectangle comes from the
 * PreviewCameraManager or CameraManager singleton on each draw. drawViewfinder() and
 * drawResultBitmap(Bitmap) switch between the two modes and invalidate the view. In scanning mode
 * onDraw keeps requesting its own redraw, and each pass advances the laser's alpha step.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.cyvolio.share.R;

import java.util.Collection;
import java.util.HashSet;

public final class CustomViewfinderView extends View {
        // Alpha values cycled by the laser line
        private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
        /**
         * One Paint is reused for every rectangle, so each group of draws must set its color (and
         * alpha) first.
         */
        private final Paint paint;
        // Result bitmap drawn inside the frame instead of the scanner
        private Bitmap resultBitmap;
        private final int maskColor; // mask color
        private final int resultColor; // result view color
        private final int frameColor; // frame color
        private final int laserColor; // laser color
        private final int resultPointColor; // possible result points color
        private int scannerAlphaIndex; // current index into the alpha values
        private Collection<ResultPoint> possibleResultPoints;

        /**
         * Reads all colors from resources once, so later changes to those resources do not reach
         * an existing view.
         */
        public CustomViewfinderView(Context context, AttributeSet attrs) {
                super(context, attrs);
                paint = new Paint();
                Resources resources = this.getResources();
                this.maskColor = resources.getColor(R.color.viewfinder_mask);
                this.resultColor = resources.getColor(R.color.result_view);
                this.frameColor = resources.getColor(R.color.viewfinder_frame);
                this.laserColor = resources.getColor(R.color.viewfinder_laser);
                this.resultPointColor = resources.getColor(R.color.possible_result_points);
                this.scannerAlphaIndex = 0;
                this.possibleResultPoints = new HashSet(5);
        }

        @Override
        public void onDraw(Canvas canvas) {
                // The frame comes from the PreviewCameraManager singleton when it exists, otherwise from the CameraManager
                // singleton. If PreviewCameraManager exists but yields no frame, CameraManager is not consulted and nothing is
                // drawn.
                Rect frame = null;
                com.google.zxing.client.android.camera.PreviewCameraManager manager = com.google.zxing.client.android.camera.PreviewCameraManager.get();
                if (manager != null) {
                        frame = manager.getFramingRect();
                }else {
                        com.google.zxing.client.android.camera.CameraManager session = com.google.zxing.client.android.camera.CameraManager.get();
                        if (session != null){
                                frame = session.getFramingRect();
                        }
                }
                if (frame != null) {
                        int width = canvas.getWidth();
                        int height = canvas.getHeight();
                        Paint paint = this.paint;
                        int color = this.maskColor;
                        // While a result bitmap is shown, the shade outside the frame uses the
                        // result color instead of the mask color.
                        if (this.resultBitmap != null) {
                                color = this.resultColor;
                        }
                        // Paint.setColor sets alpha as well, which clears the laser alpha left
                        // over from the previous pass.
                        paint.setColor(color);
                        // Four bands cover everything outside the frame, which is treated as
                        // inclusive of its right and bottom edges. For a frame (100,200,500,600)
                        // on a 720x1280 canvas: top 0..200 over the full width; left 0..100 and
                        // right 501..720, both from 200 to 601; bottom 601..1280.
                        canvas.drawRect(0.0f, 0.0f, ((float) width), ((float) frame.top), this.paint);
                        canvas.drawRect(0.0f, ((float) frame.top), ((float) frame.left), ((float) (frame.bottom + 1)), this.paint);
                        canvas.drawRect(((float) (frame.right + 1)), ((float) frame.top), ((float) width), ((float) (frame.bottom + 1)), this.paint);
                        canvas.drawRect(0.0f, ((float) (frame.bottom + 1)), ((float) width), ((float) height), this.paint);
                        if (this.resultBitmap != null) {
                                // Forces full opacity so the bitmap is not faded by the alpha of
                                // the result color. The bitmap is drawn at its own size from the
                                // frame's top-left corner.
                                this.paint.setAlpha(255);
                                canvas.drawBitmap(this.resultBitmap, ((float) frame.left), ((float) frame.top), this.paint);
                        } else{
                                // Integer division gives one tenth of the canvas width, e.g. 720
                                // gives 72-pixel corner arms.
                                int cornerLength = 1 * width / 10;
                                this.paint.setColor(this.frameColor);
                                // The frame edges are thin lines inside the rectangle: the top is
                                // 2 pixels high, and the left, right and bottom are drawn by the
                                // later single-edge rectangles. The corner brackets are 10 pixels
                                // thick and sit just outside it.
                                canvas.drawRect(((float) frame.left), ((float) frame.top), ((float) (frame.right + 1)), ((float) (frame.top + 2)), this.paint);
                                canvas.drawRect(((float) frame.left), ((float) (frame.top - 10)), ((float) (frame.left + cornerLength)), ((float) frame.top), this.paint);
                                canvas.drawRect(((float) (frame.right - cornerLength)), ((float) (frame.top - 10)), ((float) frame.right), ((float) frame.top), this.paint);
                                canvas.drawRect(((float) frame.left), ((float) (frame.top + 2)), ((float) (frame.left + 2)), ((float) (frame.bottom - 1)), this.paint);
                                canvas.drawRect(((float) (frame.left - 10)), ((float) (frame.top - 10)), ((float) frame.left), ((float) (frame.top + cornerLength)), this.paint);
                                canvas.drawRect(((float) frame.right), ((float) (frame.top - 10)), ((float) (frame.right + 10)), ((float) (frame.top + cornerLength)), this.paint);
                                canvas.drawRect(((float) (frame.right - 1)), ((float) frame.top), ((float) (frame.right + 1)), ((float) (frame.bottom - 1)), this.paint);
                                canvas.drawRect(((float) frame.left), ((float) (frame.bottom - 1)), ((float) (frame.right + 1)), ((float) (frame.bottom + 1)), this.paint);
                                canvas.drawRect(((float) (frame.left - 10)), ((float) (frame.bottom - cornerLength)), ((float) frame.left), ((float) frame.bottom), this.paint);
                                canvas.drawRect(((float) (frame.left - 10)), ((float) frame.bottom), ((float) (frame.left + cornerLength)), ((float) (frame.bottom + 10)), this.paint);
                                canvas.drawRect(((float) frame.right), ((float) (frame.bottom - cornerLength)), ((float) (frame.right + 10)), ((float) frame.bottom), this.paint);
                                canvas.drawRect(((float) (frame.right - cornerLength)), ((float) frame.bottom), ((float) (frame.right + 10)), ((float) (frame.bottom + 10)), this.paint);
                                this.paint.setColor(this.laserColor);
                                // Each pass takes the next alpha from the table and wraps the
                                // index modulo 8. With the 100 ms redraw, one blink cycle takes
                                // about 800 ms.
                                this.paint.setAlpha(CustomViewfinderView.SCANNER_ALPHA[this.scannerAlphaIndex]);
                                this.scannerAlphaIndex = (this.scannerAlphaIndex + 1) % CustomViewfinderView.SCANNER_ALPHA.length;
                                // Vertical center of the frame, e.g. top 200 and height 400 give
                                // 400.
                                int middle = (frame.height() / 2) + frame.top;
                                float left;
                                float y;
                                float top;
                                if (horizontalLaser) {
                                
                                        // The horizontal laser is 3 pixels high (middle-1 to
                                        // middle+2) and spans between the inner edges of the
                                        // 2-pixel left and right borders.
                                        left = ((float) (frame.left + 2 + 0));
                                        top = (((float) middle)) - (1.0f + 0.0f);
                                        float right = ((float) (frame.right - 1 + 0));
                                        y = (((float) middle)) + (2.0f + 0.0f);
                                        canvas.drawRect(left, top, right, y, this.paint);
                                        
                                } else {
                                        // The vertical laser is a 2-pixel strip ending at the
                                        // horizontal center, e.g. left 100 and right 500 give x
                                        // 298..300. It runs from the frame top to 2 pixels above
                                        // the bottom.
                                        left = ((float) (frame.left + ((frame.right - frame.left) / 2) + 0)) - (2.0f + 0.0f);
                                        top = ((float) (frame.top - ((frame.right - frame.left) / 2) - 2));
                                        canvas.drawRect(left, ((float) frame.top), left + (2.0f + 0.0f), ((float) (frame.bottom - 2 + 0)), this.paint);
                                }
                                // Schedules a redraw of only the frame area, so the shade outside
                                // is not repainted. That redraw calls onDraw again, which
                                // schedules the next one. The loop stops when a result bitmap is
                                // set or no frame is available.
                                this.postInvalidateDelayed(100, frame.left, frame.top, frame.right, frame.bottom);
                        }
                }
        }

        /**
         * Clearing the bitmap and invalidating the whole view repaints the mask and restarts the
         * self-scheduling laser loop.
         */
        public void drawViewfinder() {
                this.resultBitmap = null;
                this.invalidate();
        }

        /**
         * The next onDraw shows this bitmap and schedules no further redraw, so the laser
         * animation stops until drawViewfinder() is called.
         */
        public void drawResultBitmap(Bitmap result_bmp) {
                this.resultBitmap = result_bmp;
                this.invalidate();
        }
        
        // true draws a horizontal laser line, false a vertical one
        private boolean horizontalLaser = true;
}
