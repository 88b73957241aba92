package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import com.cyvolio.share.util.PrefsHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Harness.app();
	}

	private static Intent start() throws Exception {
		Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
		return Harness.awaitScreen();
	}

	@Test
	public void firstStartShowsTheGuideEndingOnTheLoginPage() throws Exception {
		Intent guide = start();
		assertEquals(FirstUseFlipActivity.class.getName(), guide.getComponent().getClassName());
		Activity flip = Harness.launch(guide);
		ViewPager pager = (ViewPager) flip.findViewById(R.id.vPager);
		assertEquals(5, pager.getAdapter().getCount());
		// Back on an intro page moves to the login page, the last one.
		flip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(4, pager.getCurrentItem());
		assertTrue(((FirstUseFlipActivity.ViewListPagerAdapter) pager.getAdapter()).views.get(4) instanceof LoginView);
	}

	@Test
	public void laterStartsAutoLoginOrOpenTheLoginScreen() throws Exception {
		start();
		// A sign-in with auto-login checked (the default) saves the account.
		Harness.signIn("demo@example.com", "demo1234");
		assertEquals(XlShareActivity.class.getName(), start().getComponent().getClassName());
		PrefsHelper.create(RuntimeEnvironment.getApplication()).putBoolean("auto_login", false);
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void backOnTheSplashQuits() throws Exception {
		Activity splash = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The host's kill stops no thread here: the run ends once the splash's own thread has
		// started the engine and added the shortcut.
		shadowOf(ReflectionHelpers.<Handler>getField(splash, "asyncThreadHandler").getLooper()).idle();
	}
}
