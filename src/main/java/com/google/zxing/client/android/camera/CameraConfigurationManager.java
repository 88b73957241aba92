package com.google.zxing.client.android.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A class which deals with reading, parsing, and setting the camera parameters which are used to
 * configure the camera hardware.
 */
final class CameraConfigurationManager {

	private static final String TAG = CameraConfigurationManager.class.getSimpleName();
	/**
	 * Splits the comma-separated preview size list.
	 */
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	private final Context context;
	private Point screenResolution; // screen resolution
	private Point cameraResolution; // camera resolution
	private int previewFormat; // preview format
	private String previewFormatString; // preview format string
	private String flattenedParameters; // flattened parameters
	// Cleared once the best parameters have been applied
	private boolean bestParametersPending = true;

	/**
	 * True until setBestParameters(Camera) has run with a non-null camera.
	 */
	public boolean isBestParametersPending(){
		return this.bestParametersPending;
	}
	
	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads, one time, values from the camera that are needed by the app.
	 */
	void initFromCameraParameters(Camera camera) {
		// Must run before setDesiredCameraParameters(Camera), which uses the camera resolution chosen here.
		Camera.Parameters parameters = camera.getParameters();
		flattenedParameters = parameters.flatten();
		previewFormat = parameters.getPreviewFormat();
		previewFormatString = parameters.get("preview-format");
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Screen size is taken from the default display as currently oriented.
		screenResolution = new Point(display.getWidth(), display.getHeight());
		Log.i(TAG, "Screen resolution: " + screenResolution);
		cameraResolution = findCameraResolution(parameters, screenResolution);
		Log.i(TAG, "Camera resolution: " + cameraResolution);
	}

	/**
	 * Applies the preview size, a matching picture size, the focus mode, the NV21 preview format
	 * and a display orientation of 90 degrees.
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Precondition: initFromCameraParameters(Camera) has already run, otherwise the camera resolution is null.
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		Point pictureResolutionPoint = findPictureResolution(parameters.getSupportedPictureSizes(), cameraResolution);
		if (pictureResolutionPoint != null)
			parameters.setPictureSize(pictureResolutionPoint.x, pictureResolutionPoint.y);
		// The first supported mode in argument order wins, so auto is preferred over macro. If
		// neither is supported, the mode is left unchanged.
		String focusMode = findSettableValue(parameters.getSupportedFocusModes(),Camera.Parameters.FOCUS_MODE_AUTO, 
			Camera.Parameters.FOCUS_MODE_MACRO);
		if (null != focusMode)
			parameters.setFocusMode(focusMode);
		parameters.setPreviewFormat(ImageFormat.NV21);
		// The display orientation is set before the parameters are applied.
		setDisplayOrientation(camera, 90);
		camera.setParameters(parameters);
	}
	
	void setBestParameters(Camera theCamera)
	{
		if (null != theCamera)
		{
			// The flag is cleared for any non-null camera, even when the model check below skips
			// every change.
			bestParametersPending = false;
			if (canSetBestParameters()) {
				Camera.Parameters parameters = theCamera.getParameters();
				if (canSetFocusMode()) {
					String focusMode = findSettableValue(parameters.getSupportedFocusModes(),Camera.Parameters.FOCUS_MODE_AUTO, 
									Camera.Parameters.FOCUS_MODE_MACRO);
					if (null != focusMode)
						parameters.setFocusMode(focusMode);
				}
				// Preference order is steady photo, then auto, then barcode.
				String sceneMode = findSettableValue(parameters.getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_STEADYPHOTO,
								   Camera.Parameters.SCENE_MODE_AUTO,
								   Camera.Parameters.SCENE_MODE_BARCODE);
				if (null != sceneMode)
					parameters.setSceneMode(sceneMode);
				// Stored exposure preference, 0 when unset; no range check is made here.
				parameters.setExposureCompensation(getStoredExposure(context));
				theCamera.setParameters(parameters);
			}
		}
	}

	// Called through reflection so that the method is only used where it exists
	   protected void setDisplayOrientation(Camera mCamera, int defOrientation) {
	        // If the camera class lacks the method, getMethod throws. The exception is printed and
	        // the caller still applies its remaining parameters.
	        try {
	            java.lang.reflect.Method downPolymorphic;
	            downPolymorphic = mCamera.getClass().getMethod(
	                    "setDisplayOrientation", new Class[] { int.class });
	            if (downPolymorphic != null)
	                downPolymorphic.invoke(mCamera, new Object[] { defOrientation });
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	Point getCameraResolution() {
		return cameraResolution;
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	int getPreviewFormat() {
		return previewFormat;
	}

	String getPreviewFormatString() {
		return previewFormatString;
	}

	private static Point findCameraResolution(Camera.Parameters parameters, Point screenResolution) {
		String previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString != null) {
			// Leave out preview sizes that are not to be used
			previewSizeValueString = previewSizeValueString.replaceAll("980x800,", "");
			previewSizeValueString = previewSizeValueString.replaceAll("960x720", "");
			previewSizeValueString = previewSizeValueString.replaceAll("1072x800", "");
		} else {
			previewSizeValueString = parameters.get("preview-size-value");
		}

		Point cameraResolution = null;

		if (previewSizeValueString != null) {
			cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
		}

		// Ensure that the camera resolution is a multiple of 8, as the screen may not be.
		if (cameraResolution == null) {
			// Fallback when no size list exists or none parses: the screen size rounded down to a
			// multiple of 8, e.g. 480x854 becomes 480x848.
			cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
		}

		return cameraResolution;
	}

	/**
	 * Returns an exact match, else the size that exceeds the screen by the smallest positive amount.
	 */
	private static Point findPictureResolution(List<Camera.Size> supportedPreviewSizes, Point screenResolution) {
		// Only sizes whose width plus height exceed the target are candidates. For 640x480,
		// 800x600 (delta 280) beats 1280x720 (delta 880). Returns null if no size is larger, and
		// the picture size is then left as is.
		Iterator<Camera.Size> varyIt = supportedPreviewSizes.iterator();
		int bestWidth = 0;
		int bestHeight = 0;
		int min = Integer.MAX_VALUE;

		while (varyIt.hasNext()) {
			Camera.Size size = varyIt.next();
			int w = size.width;
			int h = size.height;
			int delta = w - screenResolution.x + h - screenResolution.y;
			if (delta == 0) {
				return w > 0 && h > 0 ? new Point(w, h) : null;
			}
			if (delta > 0 && delta < min) {
				min = delta;
				bestWidth = w;
				bestHeight = h;
			}
		}
		return bestWidth > 0 && bestHeight > 0 ? new Point(bestWidth, bestHeight) : null;
	}

	@SuppressLint("DefaultLocale")
	private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
		String[] previewSizeValueStr = COMMA_PATTERN.split(previewSizeValueString);
		int theDeltaMeasurement = Integer.MAX_VALUE;
		int w = 0, h = 0, minWidth = 0, minHeight = 0;
		for (String previewSizeValue : previewSizeValueStr) {
			String thePreviewSizeString = previewSizeValue.trim();
			int timesPosition = thePreviewSizeString.indexOf('x');
			if (timesPosition < 0) {
				Log.w(TAG, "Bad preview-size: " + thePreviewSizeString);
				continue;
			}
			try {
				w = Integer.parseInt(thePreviewSizeString.substring(0, timesPosition));
				h = Integer.parseInt(thePreviewSizeString.substring(timesPosition + 1));
			} catch (NumberFormatException nfe) {
				Log.w(TAG, "Bad preview-size: " + thePreviewSizeString);
				continue;
			}
			// Brands other than the one checked report sizes in landscape, so width is compared
			// with screen height. On a 480x800 portrait screen, 800x480 gives delta 0 and is
			// returned at once.
			int delta;
			// Meizu devices report sizes in screen orientation, others in landscape
			String theBarnd = Build.BRAND;
			if (theBarnd.toLowerCase().contains("meizu")) {
				delta = Math.abs(w - screenResolution.x) + Math.abs(h - screenResolution.y);
			} else {
				delta = Math.abs(w - screenResolution.y) + Math.abs(h - screenResolution.x);
			}
			if (delta == 0) {

				return w > 0 && h > 0 ? new Point(w, h) : null;
			}
			// On equal deltas the earlier entry is kept. Returns null when no entry parsed.
			if (delta < theDeltaMeasurement) {
				theDeltaMeasurement = delta;
				minWidth = w;
				minHeight = h;
			}
		}
		return minWidth > 0 && minHeight > 0 ? new Point(minWidth, minHeight) : null;
	}

	/**
	 * Returns the first desired value present in the supported values, or null when none is
	 * present or the list is null.
	 */
	private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
		Log.i(TAG, "Supported values: " + supportedValues);
		String result = null;
		if (supportedValues != null) {
			for (String desiredValue : desiredValues) {
				if (supportedValues.contains(desiredValue)) {
					result = desiredValue;
					break;
				}
			}
		}
		Log.i(TAG, "Settable value: " + result);
		return result;
	}

	public int getStoredExposure(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("camera_parameters", Context.MODE_PRIVATE);
		int value = preferences.getInt("exposure", 0);

		return value;
	}

	/**
	 * The focus mode is left alone on the two models listed here.
	 */
	private boolean canSetFocusMode() {
		String model = Build.MODEL;
		String board = Build.BOARD;
		if (model.equalsIgnoreCase("zte u985") || board.equalsIgnoreCase("zte u985"))
			return false;
		if (model.equalsIgnoreCase("X10i") || board.equalsIgnoreCase("X10i"))
			return false;
		return true;
	}

	/**
	 * The listed model skips all settings in setBestParameters(Camera).
	 */
	private boolean canSetBestParameters() {
		String model = Build.MODEL;
		String board = Build.BOARD;
		Log.i(TAG, "model=" + model);
		if (model.equalsIgnoreCase("X10i") || board.equalsIgnoreCase("X10i"))
			return false;
		return true;
	}
}
