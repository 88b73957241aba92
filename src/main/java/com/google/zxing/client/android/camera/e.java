package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps the Camera service object and opens it on a preview surface.
 */
public final class e {

	private static final String b = e.class.getSimpleName();

	// SDK level of the device
	static final int a;
	static 	{
        // SDK strings that cannot be parsed count as a very high level.
        int sdkInt;
        try {
        	sdkInt = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
        	sdkInt = 10000;
        }
        a = sdkInt;
	}

	private static e c;

	/**
	 * Creates the singleton once; later calls keep the first context.
	 */
	public static void a(Context context) 	{
		if (c == null) {
			c = new e(context);
  		}
	}

	public static e a() {
		return c;
	}

	private final Context d;
	private final CameraConfigurationManager e;
	private Camera f;
	// Camera parameters have been read
	private boolean g_2;
	// One-shot preview callbacks are used
	private final boolean h;
	/**
	 * Preview frames are delivered here, which we pass on to the registered handler. Make sure to
	 * clear the handler so it will only receive one message.
	 */
	private final PreviewCallback i;
	/**
	 * Autofocus callbacks arrive here, and are dispatched to the Handler which requested them.
	 */
	private final AutoFocusCallback j;

	private e(Context context) {

		this.d = context;
		this.e = new CameraConfigurationManager(context);

    h = Integer.parseInt(Build.VERSION.SDK) > 3; // 3 = Cupcake

	i = new PreviewCallback(e, h);
	j = new AutoFocusCallback();
	}

	/**
	 * Opens the camera driver on the given surface and initializes the hardware parameters.
	 *
	 * @param holder The surface object which the camera will draw preview frames into.
	 * @throws IOException Indicates the camera driver failed to open.
	 */
	public void a(SurfaceHolder holder) throws IOException {
		// Opens only while no camera is held. The preview display is set before the parameters are
		// read (first open only) and applied (every open).
		if (f == null)
        {
			f = Camera.open();
  		      // Camera.open() can return null when no camera is available.
  		      if (f == null) {
  		        throw new IOException();
  		      }
  		      f.setPreviewDisplay(holder);
            if (!g_2) {
                g_2 = true;
                e.initFromCameraParameters(f);
			}
            e.setDesiredCameraParameters(f);
            FlashlightManager.enableFlashlight();
		}
	}
	
	public Camera b() {
		return f;
	}

	public void c() {
		// Setting the camera to null lets a later a(SurfaceHolder) reopen it.
		if (f != null) {
			FlashlightManager.disableFlashlight();
			f.release();
			f = null;
		}
	}
}
