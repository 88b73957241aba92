package com.cyvolio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.UpdateService;
import com.cyvolio.share.update.AppVersion;
import com.cyvolio.share.util.PrefsHelper;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The update check against the update service, automatic at the main screen and by hand. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private static final byte[] PACKAGE = "new package".getBytes();

	@Before
	public void setUp() {
		Harness.app();
	}

	@After
	public void tearDown() {
		UpdateService.setLatest(null, false, null);
		// A refused forced update stops the engine; the next test gets a fresh one.
		ReflectionHelpers.setStaticField(DownloadEngine.class, "sInstance", null);
	}

	/** The update dialog once it shows, or null. */
	private static Dialog updateDialog() {
		Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdateOk) != null, 5000);
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.btnUpdateOk) != null ? d : null;
	}

	@Test
	public void mainScreenOffersOptionalUpdateAndInstallsIt() throws Exception {
		UpdateService.setLatest("99.0", false, PACKAGE);
		Harness.signIn("demo@example.com", "demo1234");
		Dialog dialog = updateDialog();
		assertNotNull(dialog);
		assertTrue(((TextView) dialog.findViewById(R.id.tvInfo)).getText().toString().contains("99.0"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.noNotice).getVisibility());
		dialog.findViewById(R.id.btnUpdateOk).performClick();
		Intent install = Harness.awaitScreen();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(PACKAGE, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void forcedUpdateRefusedQuits() throws Exception {
		UpdateService.setLatest("99.0", true, PACKAGE);
		Harness.startDownloadService();
		Harness.signIn("demo@example.com", "demo1234");
		Dialog dialog = updateDialog();
		// A forced update cannot be silenced; refusing it quits the app.
		assertEquals(View.GONE, dialog.findViewById(R.id.noNotice).getVisibility());
		dialog.findViewById(R.id.btnUpdateCancel).performClick();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void moreTabCheckOffersSilencedUpdateOrSaysNoneIsNewer() throws Exception {
		// "Don't remind me" silences the automatic check only.
		PrefsHelper.create(RuntimeEnvironment.getApplication()).putBoolean("update_app_checkbox", true);
		UpdateService.setLatest("99.0", false, PACKAGE);
		XlShareActivity main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		assertNull(updateDialog());
		main.findViewById(R.id.textView_menu3).performClick();
		assertTrue(Harness.waitUntil(() -> Harness.tabShown(main, XlShareActivity.TAB_SETTING), 5000));
		main.findViewById(R.id.update_row).performClick();
		Dialog dialog = updateDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.noNotice).getVisibility());
		dialog.findViewById(R.id.btnUpdateCancel).performClick();

		UpdateService.setLatest(null, false, null);
		main.findViewById(R.id.update_row).performClick();
		String expected = "您已经安装了最新版本(示例离线" + AppVersion.getVersionName(main) + ")";
		assertTrue(Harness.waitUntil(() -> expected.equals(Harness.toast()), 5000));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
