package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import com.cyvolio.share.moreactivity.MoreFragment;
import com.cyvolio.share.moreactivity.SuggestActivity;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.WebServices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's tabs, its options menu and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private XlShareActivity main;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		Harness.startDownloadService();
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
	}

	@After
	public void tearDown() {
		// Quitting stopped the engine; the next test gets a fresh one.
		ReflectionHelpers.setStaticField(DownloadEngine.class, "sInstance", null);
	}

	@Test
	public void tabsMenuAndBackTwice() {
		main.findViewById(R.id.textView_menu2).performClick();
		assertTrue(Harness.waitUntil(() -> Harness.tabShown(main, XlShareActivity.TAB_LOCAL), 5000));
		assertFalse(main.getSupportFragmentManager().findFragmentByTag(XlShareActivity.TAB_LIXIAN).isVisible());
		// The options menu of the local tab: feedback.
		shadowOf(main).clickMenuItem(2);
		assertEquals(SuggestActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());

		main.findViewById(R.id.textView_menu3).performClick();
		assertTrue(Harness.waitUntil(() -> Harness.tabShown(main, XlShareActivity.TAB_SETTING), 5000));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(XlShareActivity.TAB_SETTING) instanceof MoreFragment);

		// Nothing downloads: the first back asks for a second one, which quits.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次后退键退出应用程序", Harness.toast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void exitWhileDownloadingAsksFirst() {
		DownloadEngine engine = DownloadEngine.getInstance(main);
		WebServices.putFile("http://web.example/dl/big.bin", new byte[256 * 1024]);
		engine.limitdownloadspeed(32);
		engine.addDownloadTask("http://web.example/dl/big.bin", "big.bin", null, false, true, 0, 0);
		assertTrue(Harness.waitUntil(() -> engine.getTaskList().stream().anyMatch(t -> t.mTaskState == 1), 10000));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(Harness.texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.exit_info_downloading)));
		ask.findViewById(R.id.button2).performClick();
		assertTrue(Harness.waitUntil(() -> !ask.isShowing(), 2000));
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertTrue(Harness.waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 2000));
	}
}
