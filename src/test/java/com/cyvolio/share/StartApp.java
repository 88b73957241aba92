package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import com.cyvolio.share.stub.Accounts;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as the Android launcher would, lets the app's own
 * code move from screen to screen, and prints each screen that shows with its visible texts. On the
 * guide it turns the pages as a user would; on a login page it signs the sample account of
 * stubs/accounts.txt in through the page's own fields and button.
 * Not a test; run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final String USER = "demo@example.com";

	@Test
	public void start() throws Exception {
		Harness.app();
		Harness.network(true);
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.cyvolio.share", LoadingActivity.class.getName());
		for (int i = 0; i < 10 && next != null; i++) {
			Activity screen = show(next);
			if (screen instanceof FirstUseFlipActivity) {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.vPager);
				List<android.view.View> pages = ((FirstUseFlipActivity.ViewListPagerAdapter) pager.getAdapter()).views;
				for (int p = 0; p < pages.size(); p++) {
					pager.setCurrentItem(p);
					Harness.waitUntil(() -> false, 100);
					System.out.println("   page " + (p + 1) + ": " + Harness.texts(pages.get(p)));
				}
			}
			if (screen.findViewById(R.id.buttonLogin) != null) {
				System.out.println("   signing in " + USER);
				next = Harness.logIn(screen, USER, Accounts.find(USER).password);
			} else {
				next = null;
				long end = System.currentTimeMillis() + 5000;
				while (next == null && System.currentTimeMillis() < end) {
					Harness.waitUntil(() -> false, 200);
					next = Harness.nextStarted();
				}
			}
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Activity activity = Harness.launch(intent);
		Harness.waitUntil(() -> false, 300);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + Harness.texts(activity));
		return activity;
	}
}
