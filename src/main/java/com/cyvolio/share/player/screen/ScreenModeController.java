package com.cyvolio.share.player.screen;

import android.view.View;

import com.cyvolio.share.R;

/**
 * The screen size button of the native player: modes 0 origin, 1 suitable, 2 fill. The button
 * shows the mode the next tap switches to. The first played frame applies the mode again, since
 * the renderer has a video only from then on.
 */
public abstract class ScreenModeController {
	private static final int[] icons = { R.drawable.play_screen_suitable_gnr, R.drawable.play_screen_fill_gnr,
			R.drawable.play_screen_origin_gnr };
	private View button;
	private int mode = 1;

	public ScreenModeController(View button) {
		this.button = button;
	}

	public abstract void onSizeModeChanged(int mode);

	public void setMode(int mode) {
		this.mode = mode;
		button.setBackgroundResource(icons[mode]);
		onSizeModeChanged(mode);
	}

	public int getMode() {
		return mode;
	}

	public void switchMode() {
		setMode((mode + 1) % icons.length);
	}

	public void onFirstPlay() {
		onSizeModeChanged(mode);
	}

	/** Back to the suitable mode once the player is closed; the closed renderer is not told. */
	public void reset() {
		mode = 1;
		button.setBackgroundResource(icons[mode]);
	}

	/** The button is hidden (INVISIBLE) while the video buffers and shown (VISIBLE) while it plays. */
	public void setLoadingVisibility(int visibility) {
		button.setVisibility(visibility);
	}
}
