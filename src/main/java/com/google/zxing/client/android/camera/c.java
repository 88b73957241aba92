package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.cyvolio.share.qrcode.ShareUtils;

import java.io.IOException;

/**
 * Wraps the Camera service object. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 */
public final class c {

    private static final String b = c.class.getSimpleName();

    // SDK level of the device
    static final int a_3;
    static {
        // SDK strings that cannot be parsed count as a very high level.
        int sdkInt;
        try {
            sdkInt = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            sdkInt = 10000;
        }
        a_3 = sdkInt;
    }

    private static c d;

    /**
     * Creates the singleton once; later calls keep the first context.
     */
    public static void a(Context context) {
        if (d == null) {
            d = new c(context);
        }
    }

    /**
     * Gets the singleton instance. <b>a(Context) must be called at least once before calling this method.</b>
     *
     * @return the singleton instance.
     */
    public static c a() {
        // Null until a(Context) has run.
        return d;
    }

    private final Context e;
    private final CameraConfigurationManager f;
    private Camera g_2;
    // Camera parameters have been read
    private boolean j;
    // Preview is running
    private boolean k;
    // One-shot preview callbacks are used
    private final boolean l;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to clear the handler so it will only receive one message.
     */
    private final PreviewCallback m;
    /**
     * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
     */
    private final com.google.zxing.client.android.camera.AutoFocusCallback n;
    /**
     * The rectangle to be scanned within the bounding rectangle. Abbreviated as ROI - Region Of Interest.
     */
    private Rect    h;
    // The framing rectangle in preview frame coordinates
    private Rect    i;
    // Supplies the framing rectangle
    private a c;

    private c(Context context) {

        this.e = context;
        this.f = new CameraConfigurationManager(context);

        // Above level 3, one-shot preview callbacks are used, and only the repeating variant is
        // cleared in e().
        l = Integer.parseInt(Build.VERSION.SDK) > 3; // 3 = Cupcake

        m = new PreviewCallback(f, l);
        n = new com.google.zxing.client.android.camera.AutoFocusCallback();
    }

    /**
     * Opens the camera and reads its parameters the first time.
     *
     * @throws IOException Indicates the camera driver failed to open.
     */
    public void b()  throws IOException {
        // Does nothing when a camera is already held. Parameters are read only on the first open,
        // and this method does not apply them.
        if (g_2 == null) {
            ShareUtils.logDebug("CameraManager", "start openDriver");
            g_2 = Camera.open();
            ShareUtils.logDebug("CameraManager", "end openDriver");
            if (g_2 == null) {
                // Camera.open() can return null when no camera is available.
                throw new IOException();
            }

            if (!j) {
                j = true;
                f.initFromCameraParameters(g_2);
            }
            FlashlightManager.enableFlashlight();
        }
    }
    
    public void a(SurfaceHolder holder)throws IOException{
		if (g_2 != null) {
			ShareUtils.logDebug("CameraManager", "start setPreviewDisplay");
			g_2.setPreviewDisplay(holder);
			ShareUtils.logDebug("CameraManager", "end setPreviewDisplay");
		}
    }

    /**
     * Setting the camera to null lets a later b() reopen it; a second call does nothing.
     */
    public void c() {
        if (g_2 != null) {
            FlashlightManager.disableFlashlight();
            ShareUtils.logDebug("CameraManager", "start releaseDriver");
            g_2.release();
            ShareUtils.logDebug("CameraManager", "end releaseDriver");
            g_2 = null;
        }
    }

    /**
     * Tells the camera to start drawing preview frames for decoding and auto focus.
     */
    public void d() {
        // The flag keeps startPreview from being called twice.
        if ( g_2 != null && !k) {
            ShareUtils.logDebug("CameraManager", "start startPreview");
            g_2.startPreview();
            ShareUtils.logDebug("CameraManager", "end startPreview");
            k = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void e() {
        if (g_2 != null && k) {
            if (!l) {
                g_2.setPreviewCallback(null);
            }
            ShareUtils.logDebug("CameraManager", "start stopPreview");
            g_2.stopPreview();
            ShareUtils.logDebug("CameraManager", "end stopPreview");
            // With both handlers cleared, callbacks that arrive after the stop send nothing.
            m.setHandler(null, 0);
            n.setHandler(null, 0);
            k = false;
        }
    }

    /**
     * Asks the camera hardware to decode the next frame.
     * Result will be returned to the handler, using the message type specified.
     *
     * @param handler The handler to send the message to.
     * @param message The message which should be sent to the handler.
     */
    public void a(Handler handler, int message) {
        // Ignored unless preview is running. With one-shot callbacks, one frame is delivered per
        // request. Otherwise the repeating callback is installed and removes itself after the
        // first frame.
        if (g_2 != null && k) {
            m.setHandler(handler, message);
            if (l) {
                g_2.setOneShotPreviewCallback(m);
            } else {
                g_2.setPreviewCallback(m);
            }
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus. Result will be returned to the handler, using the message type specified.
     *
     * @param handler              The handler to send the message to.
     * @param message              The message which should be sent to the handler.
     */
    public void b(Handler handler, int message) {
        // Ignored unless preview is running.
        if (g_2 != null && k) {
            n.setHandler(handler, message);
            g_2.autoFocus(n);
        }
    }

    /**
     * Returns the framing rect which the UI should draw to show the user where to place the barcode,
     * computed once by the registered provider.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public Rect f() {
        Point screenResolution = f.getScreenResolution();

        // Computed once and cached. It stays null while no provider is set, and later screen
        // changes do not update it.
        if (h == null && c != null) {
            h = c.a(screenResolution);            
            ShareUtils.logDebug("CameraManager", h.toString());
        }
        return h;
    }

    /**
     * Like {@link #f} but coordinates are in terms of the preview frame, not UI / screen,
     * widened by 50 pixels on every side.
     */
    private Rect g() {
        if (i == null) {
            Rect framingRect = f();
            Point cameraResolution = f.getCameraResolution();
            Point screenResolution = f.getScreenResolution();
            Rect rect = new Rect(framingRect);
            // Scales screen coordinates to camera coordinates with integer division, then widens
            // by 50 px. Left 100 with camera width 640 and screen width 480 gives 100*640/480 - 50
            // = 83. The result is not clamped to the frame.
            rect.left = rect.left * cameraResolution.x / screenResolution.x - 50;
            rect.right = rect.right * cameraResolution.x / screenResolution.x + 50;
            rect.top = rect.top * cameraResolution.y / screenResolution.y - 50;
            rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y + 50;
            i = rect;
            ShareUtils.logDebug("CameraManager", i.toString());
        }
        return i;
    }

    /**
     * A factory method to build the luminance source based on the format of the preview buffers, as described by Camera.Parameters.
     *
     * @param data   A preview frame.
     * @param width  The width of the image.
     * @param height The height of the image.
     * @return The luminance source for the framing rectangle.
     */
    public com.google.zxing.client.android.h a(byte[] data, int width, int height) {
        Rect rect = g();
        int previewFormat = f.getPreviewFormat();
        com.google.zxing.client.android.h source = null;
        String previewFormatString = f.getPreviewFormatString();
        switch (previewFormat) {
            // Both semi-planar formats build the same source. Other formats are accepted only when
            // the format string is "yuv420p"; otherwise an exception is thrown.
            case PixelFormat.YCbCr_420_SP:
            case PixelFormat.YCbCr_422_SP:
                source = new com.google.zxing.client.android.h(data, width, height, rect.left, rect.top, rect.width(), rect.height());
                break;
            default:
                // Planar YUV 4:2:0 is accepted as well
                if ("yuv420p".equals(previewFormatString)) {
                    source = new com.google.zxing.client.android.h(data, width, height, rect.left, rect.top, rect.width(), rect.height());
                    break;
                }
                throw new IllegalArgumentException("Unsupported picture format: " + previewFormat + '/' + previewFormatString);
        }

        return source;
    }

    /**
     * Supplies the framing rectangle for a given screen resolution.
     */
    public interface a {
        public Rect a(Point screenResolution);
    }
}
