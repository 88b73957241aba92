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
public final class PreviewCameraManager {

    private static final String TAG = PreviewCameraManager.class.getSimpleName();

    // SDK level of the device
    static final int SDK_INT;
    static {
        // SDK strings that cannot be parsed count as a very high level.
        int sdkInt;
        try {
            sdkInt = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            sdkInt = 10000;
        }
        SDK_INT = sdkInt;
    }

    private static PreviewCameraManager cameraManager;

    /**
     * Creates the singleton once; later calls keep the first context.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new PreviewCameraManager(context);
        }
    }

    /**
     * Gets the singleton instance. <b>init(Context) must be called at least once before calling this method.</b>
     *
     * @return the singleton instance.
     */
    public static PreviewCameraManager get() {
        // Null until init(Context) has run.
        return cameraManager;
    }

    private final Context context;
    private final CameraConfigurationManager configManager;
    private Camera camera;
    // Camera parameters have been read
    private boolean initialized;
    // Preview is running
    private boolean previewing;
    // One-shot preview callbacks are used
    private final boolean useOneShotPreviewCallback;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to clear the handler so it will only receive one message.
     */
    private final PreviewCallback previewCallback;
    /**
     * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
     */
    private final com.google.zxing.client.android.camera.AutoFocusCallback autoFocusCallback;
    /**
     * The rectangle to be scanned within the bounding rectangle. Abbreviated as ROI - Region Of Interest.
     */
    private Rect    framingRect;
    // The framing rectangle in preview frame coordinates
    private Rect    framingRectInPreview;
    // Supplies the framing rectangle
    private FramingRectProvider framingRectProvider;

    private PreviewCameraManager(Context context) {

        this.context = context;
        this.configManager = new CameraConfigurationManager(context);

        // Above level 3, one-shot preview callbacks are used, and only the repeating variant is
        // cleared in stopPreview().
        useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > 3; // 3 = Cupcake

        previewCallback = new PreviewCallback(configManager, useOneShotPreviewCallback);
        autoFocusCallback = new com.google.zxing.client.android.camera.AutoFocusCallback();
    }

    /**
     * Opens the camera and reads its parameters the first time.
     *
     * @throws IOException Indicates the camera driver failed to open.
     */
    public void openDriver()  throws IOException {
        // Does nothing when a camera is already held. Parameters are read only on the first open,
        // and this method does not apply them.
        if (camera == null) {
            ShareUtils.logDebug("CameraManager", "start openDriver");
            camera = Camera.open();
            ShareUtils.logDebug("CameraManager", "end openDriver");
            if (camera == null) {
                // Camera.open() can return null when no camera is available.
                throw new IOException();
            }

            if (!initialized) {
                initialized = true;
                configManager.initFromCameraParameters(camera);
            }
            FlashlightManager.enableFlashlight();
        }
    }
    
    public void setPreviewDisplay(SurfaceHolder holder)throws IOException{
		if (camera != null) {
			ShareUtils.logDebug("CameraManager", "start setPreviewDisplay");
			camera.setPreviewDisplay(holder);
			ShareUtils.logDebug("CameraManager", "end setPreviewDisplay");
		}
    }

    /**
     * Setting the camera to null lets a later openDriver() reopen it; a second call does nothing.
     */
    public void releaseDriver() {
        if (camera != null) {
            FlashlightManager.disableFlashlight();
            ShareUtils.logDebug("CameraManager", "start releaseDriver");
            camera.release();
            ShareUtils.logDebug("CameraManager", "end releaseDriver");
            camera = null;
        }
    }

    /**
     * Tells the camera to start drawing preview frames for decoding and auto focus.
     */
    public void startPreview() {
        // The flag keeps startPreview from being called twice.
        if ( camera != null && !previewing) {
            ShareUtils.logDebug("CameraManager", "start startPreview");
            camera.startPreview();
            ShareUtils.logDebug("CameraManager", "end startPreview");
            previewing = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            if (!useOneShotPreviewCallback) {
                camera.setPreviewCallback(null);
            }
            ShareUtils.logDebug("CameraManager", "start stopPreview");
            camera.stopPreview();
            ShareUtils.logDebug("CameraManager", "end stopPreview");
            // With both handlers cleared, callbacks that arrive after the stop send nothing.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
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
        // Ignored unless preview is running. With one-shot callbacks, one frame is delivered per
        // request. Otherwise the repeating callback is installed and removes itself after the
        // first frame.
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            if (useOneShotPreviewCallback) {
                camera.setOneShotPreviewCallback(previewCallback);
            } else {
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * Asks the camera hardware to perform an autofocus. Result will be returned to the handler, using the message type specified.
     *
     * @param handler              The handler to send the message to.
     * @param message              The message which should be sent to the handler.
     */
    public void requestAutoFocus(Handler handler, int message) {
        // Ignored unless preview is running.
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Returns the framing rect which the UI should draw to show the user where to place the barcode,
     * computed once by the registered provider.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public Rect getFramingRect() {
        Point screenResolution = configManager.getScreenResolution();

        // Computed once and cached. It stays null while no provider is set, and later screen
        // changes do not update it.
        if (framingRect == null && framingRectProvider != null) {
            framingRect = framingRectProvider.provideFramingRect(screenResolution);            
            ShareUtils.logDebug("CameraManager", framingRect.toString());
        }
        return framingRect;
    }

    /**
     * Like {@link #getFramingRect} but coordinates are in terms of the preview frame, not UI / screen,
     * widened by 50 pixels on every side.
     */
    private Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect framingRect = getFramingRect();
            Point cameraResolution = configManager.getCameraResolution();
            Point screenResolution = configManager.getScreenResolution();
            Rect rect = new Rect(framingRect);
            // Scales screen coordinates to camera coordinates with integer division, then widens
            // by 50 px. Left 100 with camera width 640 and screen width 480 gives 100*640/480 - 50
            // = 83. The result is not clamped to the frame.
            rect.left = rect.left * cameraResolution.x / screenResolution.x - 50;
            rect.right = rect.right * cameraResolution.x / screenResolution.x + 50;
            rect.top = rect.top * cameraResolution.y / screenResolution.y - 50;
            rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y + 50;
            framingRectInPreview = rect;
            ShareUtils.logDebug("CameraManager", framingRectInPreview.toString());
        }
        return framingRectInPreview;
    }

    /**
     * A factory method to build the luminance source based on the format of the preview buffers, as described by Camera.Parameters.
     *
     * @param data   A preview frame.
     * @param width  The width of the image.
     * @param height The height of the image.
     * @return The luminance source for the framing rectangle.
     */
    public com.google.zxing.client.android.PreviewLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        int previewFormat = configManager.getPreviewFormat();
        com.google.zxing.client.android.PreviewLuminanceSource source = null;
        String previewFormatString = configManager.getPreviewFormatString();
        switch (previewFormat) {
            // Both semi-planar formats build the same source. Other formats are accepted only when
            // the format string is "yuv420p"; otherwise an exception is thrown.
            case PixelFormat.YCbCr_420_SP:
            case PixelFormat.YCbCr_422_SP:
                source = new com.google.zxing.client.android.PreviewLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
                break;
            default:
                // Planar YUV 4:2:0 is accepted as well
                if ("yuv420p".equals(previewFormatString)) {
                    source = new com.google.zxing.client.android.PreviewLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
                    break;
                }
                throw new IllegalArgumentException("Unsupported picture format: " + previewFormat + '/' + previewFormatString);
        }

        return source;
    }

    /**
     * Supplies the framing rectangle for a given screen resolution.
     */
    public interface FramingRectProvider {
        public Rect provideFramingRect(Point screenResolution);
    }
}
