package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps the Camera service object and opens it on a preview surface.
 */
public final class SurfaceCameraManager {

	private static final String TAG = SurfaceCameraManager.class.getSimpleName();

	// SDK level of the device
	static final int SDK_INT;
	static 	{
        // SDK strings that cannot be parsed count as a very high level.
        int sdkInt;
        try {
        	sdkInt = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
        	sdkInt = 10000;
        }
        SDK_INT = sdkInt;
	}

	private static SurfaceCameraManager cameraManager;

	/**
	 * Creates the singleton once; later calls keep the first context.
	 */
	public static void init(Context context) 	{
		if (cameraManager == null) {
			cameraManager = new SurfaceCameraManager(context);
  		}
	}

	public static SurfaceCameraManager get() {
		return cameraManager;
	}

	private final Context context;
	private final CameraConfigurationManager configManager;
	private Camera camera;
	// Camera parameters have been read
	private boolean initialized;
	// One-shot preview callbacks are used
	private final boolean useOneShotPreviewCallback;
	/**
	 * Preview frames are delivered here, which we pass on to the registered handler. Make sure to
	 * clear the handler so it will only receive one message.
	 */
	private final PreviewCallback previewCallback;
	/**
	 * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
	 */
	private final AutoFocusCallback autoFocusCallback;

	private SurfaceCameraManager(Context context) {

		this.context = context;
		this.configManager = new CameraConfigurationManager(context);

    useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > 3; // 3 = Cupcake

	previewCallback = new PreviewCallback(configManager, useOneShotPreviewCallback);
	autoFocusCallback = new AutoFocusCallback();
	}

	/**
	 * Opens the camera driver on the given surface and initializes the hardware parameters.
	 *
	 * @param holder The surface object which the camera will draw preview frames into.
	 * @throws IOException Indicates the camera driver failed to open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// Opens only while no camera is held. The preview display is set before the parameters are
		// read (first open only) and applied (every open).
		if (camera == null)
        {
			camera = Camera.open();
  		      // Camera.open() can return null when no camera is available.
  		      if (camera == null) {
  		        throw new IOException();
  		      }
  		      camera.setPreviewDisplay(holder);
            if (!initialized) {
                initialized = true;
                configManager.initFromCameraParameters(camera);
			}
            configManager.setDesiredCameraParameters(camera);
            FlashlightManager.enableFlashlight();
		}
	}
	
	public Camera getCamera() {
		return camera;
	}

	public void releaseDriver() {
		// Setting the camera to null lets a later openDriver(SurfaceHolder) reopen it.
		if (camera != null) {
			FlashlightManager.disableFlashlight();
			camera.release();
			camera = null;
		}
	}
}
