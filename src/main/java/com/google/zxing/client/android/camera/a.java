package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Autofocus callback handler for camera preview frames
 */
final class a implements Camera.AutoFocusCallback {

    private static final String a = a.class.getSimpleName();

    // Camera configuration, may be null
    private CameraConfigurationManager d;
    // Handler to notify, cleared after each callback
    private Handler b;
    // Message id sent when the focus delay has passed
    private int c;
    // Optional listener told about each completed focus
    private a_2 e;

    /**
     * Listener notified on every focus callback, before the handler and even when no handler is
     * registered.
     */
    public interface a_2 {
        void a(a afh);
    }

    public a() {

    }

    public a(CameraConfigurationManager cmg) {
        d = cmg;
    }

    /**
     * Specifies the {@link Handler} to send the auto focus complete message to, and which
     * message to use when auto focus completed is returned to the handler.
     *
     * @param handler   the handler to send messages to.
     * @param messageId the message id to send.
     */
    void a(Handler handler, int messageId) {
        this.b = handler;
        this.c = messageId;
    }

    /**
     * The camera has completed an auto focus attempt, send a focus complete message to the handler.
     *
     * @param success   <i>true</i> if focus was successful, <i>false</i> otherwise.
     * @see #a(Handler, int)
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (e != null) {
            e.a(this);
        }

        if (b != null) {
            // The result is sent twice: at once under id 6, then under the registered id after a
            // delay. The delay is 2000 ms when a configuration exists and its flag has been
            // cleared, otherwise 500 ms.
            Message message = b.obtainMessage(c, Boolean.valueOf(success));

            // Message 6 reports the focus result at once
            b.obtainMessage(6, Boolean.valueOf(success)).sendToTarget();
            if (d != null && !d.isBestParametersPending()) {
                b.sendMessageDelayed(message, 2000l);
            }else {
                b.sendMessageDelayed(message, 500l);
            }
            // Clearing the handler limits each registration to one delayed message; later
            // callbacks reach only the listener.
            b = null;
        }
    }
}
