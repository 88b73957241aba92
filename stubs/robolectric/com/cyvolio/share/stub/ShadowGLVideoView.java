/*
 * Stand-in for GLVideoView's native renderer (registered in robolectric.properties), which cannot
 * be had here. The view's natives draw nothing.
 */
package com.cyvolio.share.stub;

import com.cyvolio.share.player.builder.GLVideoView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLVideoView.class)
public class ShadowGLVideoView extends ShadowGLSurfaceView {
	@Implementation
	protected static int glInit(GLVideoView view) {
		return 0;
	}

	@Implementation
	protected static int glUnInit() {
		return 0;
	}

	@Implementation
	protected static int renderBuffer(int x, int y, int videoWidth, int videoHeight) {
		return 0;
	}

	@Implementation
	protected static int setVideoRect(int[] lpViewRect, int[] lpVideoRect) {
		return 0;
	}

	@Implementation
	protected int setSizeMode(int mode) {
		return 0;
	}
}
