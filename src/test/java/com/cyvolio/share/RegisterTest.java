package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.cyvolio.share.stub.RegisterService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registering from the login screen, then logging in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private Activity login;
	private Intent registerIntent;
	private Activity register;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		AccountManager.resetInstance();
		login = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		login.findViewById(R.id.register_new_acount).performClick();
		registerIntent = Harness.nextStarted();
		register = Robolectric.buildActivity(RegisterAcitivity.class, registerIntent).setup().get();
	}

	private void submit(int field, String text, int button, int nextPanel) {
		((TextView) register.findViewById(field)).setText(text);
		register.findViewById(button).performClick();
		if (nextPanel != 0) {
			Harness.waitUntil(() -> register.findViewById(nextPanel).getVisibility() == View.VISIBLE, 5000);
		}
	}

	@Test
	public void registerThenLogInToTheMainScreen() {
		String email = "new" + System.nanoTime() + "@example.com";
		submit(R.id.editTextEmail, email, R.id.btnSubmitEmail, R.id.rl_password);
		submit(R.id.editTextPassword, "secret99", R.id.btnSubmitPassword, R.id.rl_verifycode);
		Harness.waitUntil(() -> RegisterService.lastCode() != null
				&& register.findViewById(R.id.imageViewVerifyCode).getVisibility() == View.VISIBLE, 5000);
		submit(R.id.editTextVerifyCode, RegisterService.lastCode(), R.id.btnSubmitVerifyCode, 0);
		Harness.waitUntil(register::isFinishing, 5000);
		// The host hands the result back to the login screen, which fills it in and logs in.
		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		assertEquals(email, ((TextView) login.findViewById(R.id.editTextLoginUsername)).getText().toString());
		Intent main = Harness.awaitScreen();
		assertEquals(XlShareActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void badInputIsRefused() {
		submit(R.id.editTextEmail, "not-an-address", R.id.btnSubmitEmail, 0);
		assertEquals("请输入正确的邮箱", Harness.toast());
		submit(R.id.editTextEmail, "demo@example.com", R.id.btnSubmitEmail, 0);
		Harness.waitUntil(() -> "该邮箱已使用，请重新输入".equals(Harness.toast()), 5000);
		assertEquals("该邮箱已使用，请重新输入", Harness.toast());
		submit(R.id.editTextEmail, "other" + System.nanoTime() + "@example.com", R.id.btnSubmitEmail, R.id.rl_password);
		submit(R.id.editTextPassword, "12345", R.id.btnSubmitPassword, 0);
		assertEquals("请输入6-16位字符的密码", Harness.toast());
		submit(R.id.editTextPassword, "secret99", R.id.btnSubmitPassword, R.id.rl_verifycode);
		submit(R.id.editTextVerifyCode, "x", R.id.btnSubmitVerifyCode, 0);
		Harness.waitUntil(() -> "验证码错误，请重新输入".equals(Harness.toast()), 5000);
		assertEquals("验证码错误，请重新输入", Harness.toast());
		assertTrue(!register.isFinishing());
	}
}
