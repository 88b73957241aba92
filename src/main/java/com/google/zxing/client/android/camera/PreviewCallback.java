package com.google.zxing.client.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Decoder callback handler for camera preview frames.
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = PreviewCallback.class.getSimpleName();

    private final CameraConfigurationManager configManager;
    // One-shot preview callbacks are used
    private final boolean useOneShotPreviewCallback;
    private Handler previewHandler;
    private int previewMessageId;

    PreviewCallback(CameraConfigurationManager configManager, boolean useOneShotPreviewCallback) {
        this.configManager = configManager;
        this.useOneShotPreviewCallback = useOneShotPreviewCallback;
    }

    /**
     * Specifies the {@link Handler} to send the preview frame to, and which
     * message to use for it.
     *
     * @param handler   the handler to send messages to.
     * @param message   the message id to send.
     */
    void setHandler(Handler handler, int message) {
        this.previewHandler = handler;
        this.previewMessageId = message;
    }

    /**
     * The camera view has completed a preview frame, send it to the handler.
     *
     * @param data    the frame the camera view has acquired.
     * @param camera  the camera which produced the frame preview.
     * @see #setHandler(Handler, int)
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();        
        // Removing the callback here means even a repeating callback delivers one frame per
        // install.
        camera.setPreviewCallback(null);
        if (previewHandler != null) {
            Log.i("DDD", "\u9884\u89c8\u83b7\u53d6\u56fe\u7247\u4fe1\u606f");
            // The message carries the configured camera resolution as arg1 and arg2 and the raw
            // frame as obj. The handler is then cleared, so one request yields one message.
            Message previewMessage = previewHandler.obtainMessage(previewMessageId, cameraResolution.x, cameraResolution.y, data);
            previewMessage.sendToTarget();
            previewHandler = null;
        }
    }
}
