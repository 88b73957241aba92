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
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private static CameraManager cameraManager;

    public static void init(Context context)    {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    /**
     * Drops the singleton so the next init(Context) builds a fresh one; an open camera is not
     * released here.
     */
    public static void reset() {
        cameraManager = null;
    }

    /**
     * Gets the singleton instance. <b>init(Context) must be called at least once before calling this method.</b>
     *
     * @return the singleton instance.
     */
    public static CameraManager get() {
        return cameraManager;
    }

    private final Context context;
    private final CameraConfigurationManager configManager;
    private Camera camera;

    public Camera getCamera() {
        return camera;
    }

    // Camera parameters have been read
    private boolean initialized;
    // Preview is running
    private boolean previewing;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to clear the handler so it will only receive one message.
     */
    private final PreviewCallback previewCallback;
    /**
     * Auto focus callbacks arrive here, and are dispatched to the Handler which requested them.
     */
    private final com.google.zxing.client.android.camera.AutoFocusCallback autoFocusCallback;
    /**
     * The rectangle to be scanned within the bounding rectangle. Abbreviated as ROI - Region Of Interest.
     */
    private Rect    framingRect;    
    // Supplies the framing rectangle
    private FramingRectCalculator framingRectCalculator;
    // Area of the preview frame handed to the decoder
    private Rect    decodeArea;

    /**
     * Preview frames use a repeating callback, which the receiver removes after each frame. The
     * autofocus callback gets the configuration so its delay follows whether the parameters were
     * applied.
     */
    private CameraManager(Context context) {

        this.context = context;
        this.configManager = new CameraConfigurationManager(context);
        this.previewCallback = new PreviewCallback(configManager, false);
        this.autoFocusCallback = new com.google.zxing.client.android.camera.AutoFocusCallback(configManager);
    }

    /**
     * Opens the camera, falling back to the front camera, and initializes the hardware parameters.
     *
     * @throws Exception Indicates the camera failed to open.
     */
    @SuppressLint("NewApi") public void openDriver()  throws Exception {
        if (camera == null) {            
            // Camera.open() returns null when there is no back-facing camera. From API level 9,
            // the first front-facing camera is tried instead.
            camera = Camera.open();
            if (null == camera) {
                if (Build.VERSION.SDK_INT >= 9) {
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            camera = Camera.open(i);
                            break;
                        }
                    }
                }
            }
            if (camera == null) {
                // A plain Exception is thrown when no camera could be opened.
                throw new Exception();
            }
            
            // Parameters are read on the first open only but applied on every open.
            if (!initialized) {                
                initialized = true;
                configManager.initFromCameraParameters(camera);
            }
            configManager.setDesiredCameraParameters(camera);
        }
    }

    public void configurePreview() {
        if (camera != null) {
            // The callback is installed before the remaining parameters are applied. A frame
            // reaches a handler only if one was registered.
            camera.setPreviewCallback(previewCallback);
            configManager.setBestParameters(camera);
        }
    }

    public void releaseDriver() {
        if (camera != null) {
            FlashlightManager.disableFlashlight();
            camera.release();
            camera = null;
        }
    }

    public void cancelAutoFocus() {
        if (camera != null) {
            // Skipped on models that canCancelAutoFocus() excludes; any exception is ignored.
            try {
                if (canCancelAutoFocus())
                    camera.cancelAutoFocus();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Tells the camera to start drawing preview frames for decoding and auto focus.
     */
    public void startPreview() {
        // The flag keeps startPreview from being called twice.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;                        
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // With both handlers cleared, callbacks that arrive after the stop send nothing.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Sets the surface the camera draws its preview into.
     */
    public void setPreviewDisplay(SurfaceHolder holder)throws IOException{
        if (camera != null) {
            camera.setPreviewDisplay(holder);
        }
    }

    public void setFramingRectCalculator(FramingRectCalculator calculator) {
        // A new calculator drops both cached rectangles so they are rebuilt from it.
        this.framingRectCalculator = calculator;
        this.framingRect = null;
        decodeArea = null;
    }

    /**
     * Asks the camera hardware to take a picture.  Result will be returned on success to the Camera.PictureCallback object passed in.
     *
     * @param shutter   The ShutterCallback as in Android API.
     * @param raw       The callback for the raw image data.
     * @param jpeg      The callback for the JPEG image data.
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback        raw,
                            Camera.PictureCallback jpeg) {
        if (camera != null) {
            camera.takePicture(shutter, raw, jpeg);
        }
    }

    /**
     * Asks the camera hardware to decode the next frame.
     * Result will be returned to the handler, using the message type specified.
     *
     * @param handler The handler to send the message to.
     * @param message The message which should be sent to the handler.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored unless preview is running; one frame is delivered per request.
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus. Result will be returned to the handler, using the message type specified.
     *
     * @param handler The handler to send the message to.
     * @param message The message which should be sent to the handler.
     */
    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            // Autofocus exceptions are ignored, and the handler then gets no message.
            try {
                camera.autoFocus(autoFocusCallback);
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
    public Rect getFramingRect() {
        Point screenResolution = configManager.getScreenResolution();
        // Computed once per calculator; null while no calculator is set.
        if (framingRect == null && framingRectCalculator != null)
                    framingRect = framingRectCalculator.calculateFramingRect(screenResolution);
        return framingRect;
    }
    
    @SuppressLint("DefaultLocale")
    public static boolean canCancelAutoFocus() {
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
    private Rect getDecodeArea() {
        if (decodeArea == null) {
            Rect framingRect = getFramingRect();
            // Every edge of the copy is overwritten, so the decoder area ignores where the framing
            // rectangle lies. A 640x480 camera gives (3, 3, 630, 470), i.e. 627 by 467.
            Rect rect = new Rect(framingRect);
            Point cameraResolution = configManager.getCameraResolution();
            rect.top = 3;
            rect.left = 3;
            rect.right = cameraResolution.x - 10;
            rect.bottom = cameraResolution.y - 10;
            decodeArea = rect;
        }
        return decodeArea;
    }

    /**
     * A factory method to build the luminance source for the preview frame.
     *
     * @param data A preview frame.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return The luminance source, or null without a crop area.
     */
    public com.google.zxing.client.android.PreviewLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The area is the whole camera frame less the margin, independent of the on-screen frame.
        Rect rect = getDecodeArea();
        if (rect == null) {
            return null;
        }
        // Go ahead and assume it's YUV rather than die.
        return new com.google.zxing.client.android.PreviewLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
    }

    public interface FramingRectCalculator {
        public Rect calculateFramingRect(Point screenResolution);
    }
}
