package com.google.zxing.client.android.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps the Camera service object for preview, auto focus, pictures and decoding.
 */
public final class h {

    private static final String a = h.class.getSimpleName();

    private static h c;

    public static void a(Context context)    {
        if (c == null) {
            c = new h(context);
        }
    }

    /**
     * Drops the singleton so the next a(Context) builds a fresh one; an open camera is not
     * released here.
     */
    public static void b() {
        c = null;
    }

    /**
     * Gets the singleton instance. <b>a(Context) must be called at least once before calling this method.</b>
     *
     * @return the singleton instance.
     */
    public static h c() {
        return c;
    }

    private final Context d;
    private final b e;
    private Camera f;

    public Camera a() {
        return f;
    }

    // Camera parameters have been read
    private boolean i;
    // Preview is running
    private boolean j;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to clear the handler so it will only receive one message.
     */
    private final i k;
    /**
     * Auto focus callbacks arrive here, and are dispatched to the Handler which requested them.
     */
    private final com.google.zxing.client.android.camera.a l;
    /**
     * The rectangle to be scanned within the bounding rectangle. Abbreviated as ROI - Region Of Interest.
     */
    private Rect    g_2;    
    // Supplies the framing rectangle
    private a b;
    // Area of the preview frame handed to the decoder
    private Rect    h;

    /**
     * Preview frames use a repeating callback, which the receiver removes after each frame. The
     * autofocus callback gets the configuration so its delay follows whether the parameters were
     * applied.
     */
    private h(Context context) {

        this.d = context;
        this.e = new b(context);
        this.k = new i(e, false);
        this.l = new com.google.zxing.client.android.camera.a(e);
    }

    /**
     * Opens the camera, falling back to the front camera, and initializes the hardware parameters.
     *
     * @throws Exception Indicates the camera failed to open.
     */
    @SuppressLint("NewApi") public void d()  throws Exception {
        if (f == null) {            
            // Camera.open() returns null when there is no back-facing camera. From API level 9,
            // the first front-facing camera is tried instead.
            f = Camera.open();
            if (null == f) {
                if (Build.VERSION.SDK_INT >= 9) {
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            f = Camera.open(i);
                            break;
                        }
                    }
                }
            }
            if (f == null) {
                // A plain Exception is thrown when no camera could be opened.
                throw new Exception();
            }
            
            // Parameters are read on the first open only but applied on every open.
            if (!i) {                
                i = true;
                e.a(f);
            }
            e.b(f);
        }
    }

    public void e() {
        if (f != null) {
            // The callback is installed before the remaining parameters are applied. A frame
            // reaches a handler only if one was registered.
            f.setPreviewCallback(k);
            e.c(f);
        }
    }

    public void f() {
        if (f != null) {
            g.b();
            f.release();
            f = null;
        }
    }

    public void g() {
        if (f != null) {
            // Skipped on models that k() excludes; any exception is ignored.
            try {
                if (k())
                    f.cancelAutoFocus();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Tells the camera to start drawing preview frames for decoding and auto focus.
     */
    public void h() {
        // The flag keeps startPreview from being called twice.
        if (f != null && !j) {
            f.startPreview();
            j = true;                        
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void i() {
        if (f != null && j) {
            f.setPreviewCallback(null);
            f.stopPreview();
            // With both handlers cleared, callbacks that arrive after the stop send nothing.
            k.a(null, 0);
            l.a(null, 0);
            j = false;
        }
    }

    /**
     * Sets the surface the camera draws its preview into.
     */
    public void a(SurfaceHolder holder)throws IOException{
        if (f != null) {
            f.setPreviewDisplay(holder);
        }
    }

    public void a(a frc) {
        // A new calculator drops both cached rectangles so they are rebuilt from it.
        this.b = frc;
        this.g_2 = null;
        h = null;
    }

    /**
     * Asks the camera hardware to take a picture.  Result will be returned on success to the Camera.PictureCallback object passed in.
     *
     * @param shutter   The ShutterCallback as in Android API.
     * @param raw       The callback for the raw image data.
     * @param jpeg      The callback for the JPEG image data.
     */
    public void a(Camera.ShutterCallback shutter, Camera.PictureCallback        raw,
                            Camera.PictureCallback jpeg) {
        if (f != null) {
            f.takePicture(shutter, raw, jpeg);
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
        // Ignored unless preview is running; one frame is delivered per request.
        if (f != null && j) {
            k.a(handler, message);
            f.setOneShotPreviewCallback(k);
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus. Result will be returned to the handler, using the message type specified.
     *
     * @param handler The handler to send the message to.
     * @param message The message which should be sent to the handler.
     */
    public void b(Handler handler, int message) {
        if (f != null && j) {
            l.a(handler, message);
            // Autofocus exceptions are ignored, and the handler then gets no message.
            try {
                f.autoFocus(l);
            } catch (Exception e) {
                                
            }
        }
    }

    /**
     * Returns the framing rect which the UI should draw to show the user where to place the barcode,
     * computed once by the registered calculator.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public Rect j() {
        Point screenResolution = e.c();
        // Computed once per calculator; null while no calculator is set.
        if (g_2 == null && b != null)
                    g_2 = b.calculateFramingRect(screenResolution);
        return g_2;
    }
    
    @SuppressLint("DefaultLocale")
    public static boolean k() {
        // False for any model whose lower-cased name contains the listed string.
        String theBarnd = Build.MODEL.toLowerCase();
        if (theBarnd.contains("x10i"))
            return false;
        else
            return true;
    }

    /**
     * The area of the preview frame handed to the decoder: the whole camera frame less a small margin.
     */
    private Rect l() {
        if (h == null) {
            Rect framingRect = j();
            // Every edge of the copy is overwritten, so the decoder area ignores where the framing
            // rectangle lies. A 640x480 camera gives (3, 3, 630, 470), i.e. 627 by 467.
            Rect rect = new Rect(framingRect);
            Point cameraResolution = e.b();
            rect.top = 3;
            rect.left = 3;
            rect.right = cameraResolution.x - 10;
            rect.bottom = cameraResolution.y - 10;
            h = rect;
        }
        return h;
    }

    /**
     * A factory method to build the luminance source for the preview frame.
     *
     * @param data A preview frame.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return The luminance source, or null without a crop area.
     */
    public com.google.zxing.client.android.h a(byte[] data, int width, int height) {
        // The area is the whole camera frame less the margin, independent of the on-screen frame.
        Rect rect = l();
        if (rect == null) {
            return null;
        }
        // Go ahead and assume it's YUV rather than die.
        return new com.google.zxing.client.android.h(data, width, height, rect.left, rect.top, rect.width(), rect.height());
    }

    public interface a {
        public Rect calculateFramingRect(Point screenResolution);
    }
}
