package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Autofocus callback handler for camera preview frames
 */
final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusCallback.class.getSimpleName();

    // Camera configuration, may be null
    private CameraConfigurationManager configManager;
    // Handler to notify, cleared after each callback
    private Handler autoFocusHandler;
    // Message id sent when the focus delay has passed
    private int autoFocusMessageId;
    // Optional listener told about each completed focus
    private FocusListener focusListener;

    /**
     * Listener notified on every focus callback, before the handler and even when no handler is
     * registered.
     */
    public interface FocusListener {
        void onFocusCompleted(AutoFocusCallback callback);
    }

    public AutoFocusCallback() {

    }

    public AutoFocusCallback(CameraConfigurationManager manager) {
        configManager = manager;
    }

    /**
     * Specifies the {@link Handler} to send the auto focus complete message to, and which
     * message to use when auto focus completed is returned to the handler.
     *
     * @param handler   the handler to send messages to.
     * @param messageId the message id to send.
     */
    void setHandler(Handler handler, int messageId) {
        this.autoFocusHandler = handler;
        this.autoFocusMessageId = messageId;
    }

    /**
     * The camera has completed an auto focus attempt, send a focus complete message to the handler.
     *
     * @param success   <i>true</i> if focus was successful, <i>false</i> otherwise.
     * @see #setHandler(Handler, int)
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (focusListener != null) {
            focusListener.onFocusCompleted(this);
        }

        if (autoFocusHandler != null) {
            // The result is sent twice: at once under id 6, then under the registered id after a
            // delay. The delay is 2000 ms when a configuration exists and its flag has been
            // cleared, otherwise 500 ms.
            Message message = autoFocusHandler.obtainMessage(autoFocusMessageId, Boolean.valueOf(success));

            // Message 6 reports the focus result at once
            autoFocusHandler.obtainMessage(6, Boolean.valueOf(success)).sendToTarget();
            if (configManager != null && !configManager.isBestParametersPending()) {
                autoFocusHandler.sendMessageDelayed(message, 2000l);
            }else {
                autoFocusHandler.sendMessageDelayed(message, 500l);
            }
            // Clearing the handler limits each registration to one delayed message; later
            // callbacks reach only the listener.
            autoFocusHandler = null;
        }
    }
}
