package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.EngineAccount;
import com.cyvolio.share.util.AppConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logging out from the More tab, and the forced logout when the account signs in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	private Activity main;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		main = Harness.signIn("friend@example.com", "friend1234");
		main.findViewById(R.id.textView_menu3).performClick();
		Harness.waitUntil(() -> main.findViewById(R.id.ivLoginOrLogout) != null, 2000);
	}

	/** Presses the button of the dialog that shows once the app has opened one, then waits for the next screen. */
	private static Intent confirm(String message) {
		Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (message != null) {
			assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		}
		dialog.findViewById(R.id.button1).performClick();
		return Harness.awaitScreen();
	}

	@Test
	public void logoutFromTheMoreTabReachesTheLoginScreen() {
		main.findViewById(R.id.ivLoginOrLogout).performClick();
		assertEquals(LoginActivity.class.getName(), confirm(main.getString(R.string.logout_info)).getComponent().getClassName());
		assertFalse(AppConfig.debugEnabled);
		assertEquals(0, DownloadEngine.getInstance(main).memberInfo.userid);
	}

	@Test
	public void signingInElsewhereForcesALogout() {
		EngineAccount.signInElsewhere("friend@example.com");
		// Opening the remote devices checks the session with the service.
		main.findViewById(R.id.trRemote).performClick();
		assertEquals(LoginActivity.class.getName(), confirm("您的帐号在其它地方登录!").getComponent().getClassName());
		assertFalse(AppConfig.debugEnabled);
	}
}
