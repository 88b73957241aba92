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
public final class i extends Handler {

    // Message ids; 6 is taken by the autofocus callback's immediate report
    private static final int a = 1; // decode a frame (decode thread)
    private static final int b = 2; // decode succeeded
    private static final int c = 3; // decode failed
    private static final int d = 4; // autofocus again

    private final j f;
    private final MultiFormatReader g = new MultiFormatReader();
    private final HandlerThread h_2 = new HandlerThread("decode");
    private final Handler k;
    private boolean l;

    /**
     * Null formats decode every format the reader knows; a null character set lets it guess.
     */
    public i(j activity, Collection<BarcodeFormat> formats, String characterSet) {
        this.f = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        g.setHints(hints);
        h_2.start();
        k = new Handler(h_2.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == a) {
                    a((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        l = true;
        com.google.zxing.client.android.camera.CameraManager.get().requestPreviewFrame(k, a);
        com.google.zxing.client.android.camera.CameraManager.get().requestAutoFocus(this, d);
        f.drawViewScanCode();
    }

    // Decode thread: one frame, width and height being the camera resolution
    private void a(byte[] data, int width, int height) {
        Result result = null;
        PreviewLuminanceSource source = com.google.zxing.client.android.camera.CameraManager.get().buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = g.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                g.reset();
            }
        }
        Handler handler = f.getHandlerScanCode();
        if (handler == null) {
            return;
        }
        if (result != null) {
            handler.obtainMessage(b, new Object[] { result.getText(), source.renderThumbnailBitmap() }).sendToTarget();
        } else {
            handler.obtainMessage(c).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!l) {
            return;
        }
        switch (message.what) {
        case b:
            l = false;
            Object[] decoded = (Object[]) message.obj;
            f.handleScanCode((String) decoded[0], (Bitmap) decoded[1]);
            break;
        case c:
            com.google.zxing.client.android.camera.CameraManager.get().requestPreviewFrame(k, a);
            break;
        case d:
            com.google.zxing.client.android.camera.CameraManager.get().requestAutoFocus(this, d);
            break;
        default:
            break;
        }
    }

    /**
     * Stops the scan and waits briefly for the decode thread to end.
     */
    public void a() {
        l = false;
        h_2.quit();
        try {
            h_2.join(500L);
        } catch (InterruptedException ie) {
            // continue
        }
        removeMessages(b);
        removeMessages(c);
        removeMessages(d);
    }
}
