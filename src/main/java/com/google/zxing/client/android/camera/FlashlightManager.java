package com.google.zxing.client.android.camera;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Turns the device's flashlight on while the camera is open and off when it is released. There
 * is no public call for this; the platform's hardware service answers it where it exists, and
 * elsewhere nothing happens.
 */
final class FlashlightManager {

	private static final String TAG = FlashlightManager.class.getSimpleName();

	private FlashlightManager() {
	}

	static void enableFlashlight() {
		setFlashlight(true);
	}

	static void disableFlashlight() {
		setFlashlight(false);
	}

	private static void setFlashlight(boolean active) {
		try {
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, "hardware");
			if (binder == null) {
				return;
			}
			Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
			Object service = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
			service.getClass().getMethod("setFlashlightEnabled", boolean.class).invoke(service, active);
		} catch (Exception e) {
			Log.w(TAG, "No flashlight control: " + e);
		}
	}
}
