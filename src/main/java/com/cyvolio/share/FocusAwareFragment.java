package com.cyvolio.share;

import android.os.Bundle;

/**
 * Base of the task list tabs: the menu, the multi-select state, and the help shown once the tab
 * gets the window focus.
 */
public abstract class FocusAwareFragment extends MenuFragment {

	/** true while the list is in multi-select mode */
	protected boolean selectionMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreate2(savedInstanceState);
	}

	/**
	 * Set-up that needs the host activity, run from onCreate; subclasses extend it.
	 */
	public void onCreate2(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	}

	@Override
	public void onVisibleChanged(boolean visible) {
		super.onVisibleChanged(visible);
		if (visible) {
			showHelpIfNeeded();
		}
	}

	/**
	 * Shows the help when it was never shown; the tabs without help leave it at that.
	 */
	public void showHelpIfNeeded() {
		;
	}

	public void showHelp() {
		;
	}
}
