package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as the Android launcher would, lets the app's own
 * code move from screen to screen, and prints each screen that shows with its visible texts.
 * Not a test; run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Harness.app();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.cyvolio.share", LoadingActivity.class.getName());
		Activity screen = show(launcher);
		for (int i = 0; i < 10; i++) {
			Intent next = null;
			long end = System.currentTimeMillis() + 5000;
			while (next == null && System.currentTimeMillis() < end) {
				Harness.waitUntil(() -> false, 200);
				next = Harness.nextStarted();
			}
			if (next == null) {
				break;
			}
			screen = show(next);
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Activity activity = Harness.launch(intent);
		Harness.waitUntil(() -> false, 300);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + Harness.texts(activity));
		return activity;
	}
}
