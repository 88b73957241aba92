package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan: asks the camera manager for preview frames, decodes them on a thread of its
 * own, asks again after a frame without a code and hands the first result to the activity.
 */
public final class CaptureHandler extends Handler {

    // Message ids; 6 is taken by the autofocus callback's immediate report
    private static final int DECODE = 1; // decode a frame (decode thread)
    private static final int DECODE_SUCCEEDED = 2; // decode succeeded
    private static final int DECODE_FAILED = 3; // decode failed
    private static final int AUTO_FOCUS = 4; // autofocus again

    private final ScanCodeCallback activity;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean running;

    /**
     * Null formats decode every format the reader knows; a null character set lets it guess.
     */
    public CaptureHandler(ScanCodeCallback activity, Collection<BarcodeFormat> formats, String characterSet) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        running = true;
        com.google.zxing.client.android.camera.CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        com.google.zxing.client.android.camera.CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
        activity.drawViewScanCode();
    }

    // Decode thread: one frame, width and height being the camera resolution
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PreviewLuminanceSource source = com.google.zxing.client.android.camera.CameraManager.get().buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                multiFormatReader.reset();
            }
        }
        Handler handler = activity.getHandlerScanCode();
        if (handler == null) {
            return;
        }
        if (result != null) {
            handler.obtainMessage(DECODE_SUCCEEDED, new Object[] { result.getText(), source.renderThumbnailBitmap() }).sendToTarget();
        } else {
            handler.obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
        case DECODE_SUCCEEDED:
            running = false;
            Object[] decoded = (Object[]) message.obj;
            activity.handleScanCode((String) decoded[0], (Bitmap) decoded[1]);
            break;
        case DECODE_FAILED:
            com.google.zxing.client.android.camera.CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            break;
        case AUTO_FOCUS:
            com.google.zxing.client.android.camera.CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            break;
        default:
            break;
        }
    }

    /**
     * Stops the scan and waits briefly for the decode thread to end.
     */
    public void quitSynchronously() {
        running = false;
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException ie) {
            // continue
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(AUTO_FOCUS);
    }
}
