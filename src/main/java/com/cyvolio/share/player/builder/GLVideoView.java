/*
 * Shows video on an OpenGL surface whose drawing is done by static native methods. initView
 * installs an EGL context factory, a config chooser and a VideoRenderer, and sets the surface to
 * redraw only when renderVideo or uninitVideo requests it. The renderer's surface-size callback
 * writes the static viewWidth and viewHeight. updateVideoRect later hands those to native code
 * with the video size, so real sizes appear only after a surface change. Because the fields are
 * static, every instance shares them and the latest surface change wins.
 */
package com.cyvolio.share.player.builder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoView extends GLSurfaceView {
	public static int viewWidth;
	public static int viewHeight;

	private static String TAG = "GLVideoView";
	/**
	 * Drains every pending EGL error, logging each in hex; it only logs and never throws.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	public VideoRenderer renderer = null;

	public GLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(false, 0, 0);
	}

	public GLVideoView(Context context, AttributeSet attrs, boolean translucent, int depth, int stencil) {
		super(context, attrs);
		initView(translucent, depth, stencil);
	}

	private void initView(boolean translucent, int depth, int stencil) {
		if(translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextFactory(new ContextFactory());
		// Translucent needs exactly 8/8/8/8 RGBA, otherwise exactly 5/6/5 with no alpha. Depth and
		// stencil are minimums, and the two-argument constructor passes 0 for both.
		setEGLConfigChooser(translucent ? new ConfigChooser(8, 8, 8, 8, depth, stencil) : new ConfigChooser(5, 6, 5, 0, depth, stencil));
		renderer = new VideoRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public static class VideoRenderer implements GLSurfaceView.Renderer {
		public void onDrawFrame(GL10 gl) {
			renderBuffer(0, 0, 0, 0);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			viewWidth = width;
			viewHeight = height;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}
	}

	public static native int renderBuffer(int x, int y, int videoWidth, int videoHeight);
	public static native int glInit(GLVideoView view);
	public static native int glUnInit();
	public native int setSizeMode(int nMode);
	public static native int setVideoRect(int[] lpViewRect, int[] lpVideoRect);

	public void updateVideoRect(int videoWidth, int videoHeight) {
		// glInit runs again on every call, before the rectangles are set.
		glInit(this);
		setVideoRect(new int[]{0,0,viewWidth,viewHeight}, new int[]{0,0,videoWidth,videoHeight});
	}

	public void uninitVideo(boolean render) {
		glUnInit();
		if(render) {
			requestRender();
		}
	}

	public void renderVideo() {
		requestRender();
	}
	
	private static class ContextFactory implements EGLContextFactory {
		private static int contextClientVersion = 0x3098;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			Log.w(TAG, "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			// One key/value pair, contextClientVersion set to 2, ended by EGL_NONE. Whatever
			// eglCreateContext returns is handed back, since checkEglError only logs.
			int[] attrib_list = { contextClientVersion, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private static int glesVersionBit = 4;
		/**
		 * Static and shared by all choosers. The driver is asked only for at least 4 bits per
		 * colour and the glesVersionBit type; the exact sizes are filtered afterwards in
		 * chooseMatchingConfig.
		 */
		private static int[] configSpec = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, glesVersionBit, EGL10.EGL_NONE };

		protected int redBits;
		protected int greenBits;
		protected int blueBits;
		protected int alphaBits;
		protected int depthBits;
		protected int stencilBits;
		private int[] tmpValue = new int[1];

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			this.redBits = r;
			this.greenBits = g;
			this.blueBits = b;
			this.alphaBits = a;
			this.depthBits = depth;
			this.stencilBits = stencil;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] numConfigs = new int[1];
			// The first call passes a null array just to count matches; the second call fills an
			// array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);

			int numConfigs_int = numConfigs[0];

			if (numConfigs_int <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs_int];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs_int, numConfigs);
			return chooseMatchingConfig(egl, display, configs);
		}

		/**
		 * Returns the first config in driver order whose depth and stencil are at least the
		 * requested sizes and whose red, green, blue and alpha are exactly equal, else null. For
		 * example, with a 5/6/5/0 request an 8/8/8/8 config is skipped despite having more bits.
		 */
		public EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((d >= depthBits) && (s >= stencilBits)) {
					int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					if ((r == redBits) && (g == greenBits) && (b == blueBits) && (a == alphaBits)) {
						return config;
					}
				}
			}
			return null;
		}

		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			// A failed query gives defaultValue 0, which fails any nonzero depth or stencil
			// request.
			return egl.eglGetConfigAttrib(display, config, attribute, tmpValue) ? tmpValue[0] : defaultValue;
		}
	}
}
