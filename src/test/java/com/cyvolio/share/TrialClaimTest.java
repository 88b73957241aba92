package com.cyvolio.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.cyvolio.share.stub.Accounts;
import com.cyvolio.share.stub.VipFreeService;
import com.cyvolio.share.stub.WebServices;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The trial-membership claim after login and the routing on its answer. */
@RunWith(RobolectricTestRunner.class)
public class TrialClaimTest {
	@Before
	public void setUp() {
		Harness.app();
		AccountManager.resetInstance();
	}

	@After
	public void tearDown() {
		WebServices.register(new VipFreeService(), "vip-free.example");
	}

	@Test
	public void failedClaimOffersRetryThenTheFirstClaimLeadsToTheMainScreen() throws Exception {
		Accounts.Account user = Accounts.add("trial" + System.nanoTime() + "@example.com", "trial123");
		WebServices.register(r -> r.reply(500, null, null), "vip-free.example");
		Activity login = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((TextView) login.findViewById(R.id.editTextLoginUsername)).setText(user.name);
		((TextView) login.findViewById(R.id.editTextLoginPassword)).setText(user.password);
		login.findViewById(R.id.buttonLogin).performClick();
		Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.pop_txt1) != null, 10000);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.exp_vip_fail_toast),
				((TextView) failed.findViewById(R.id.pop_txt1)).getText().toString());
		// The service answers again; the retry claims the trial (answer 0) and its dialog leads on.
		WebServices.register(new VipFreeService(), "vip-free.example");
		failed.findViewById(R.id.button1).performClick();
		assertEquals(XlShareActivity.class.getName(), Harness.awaitScreen().getComponent().getClassName());
		List<WebServices.Request> claims = WebServices.requests("vip-free.example");
		assertEquals(String.valueOf(user.userId), claims.get(claims.size() - 1).params.get("userid"));
	}
}
