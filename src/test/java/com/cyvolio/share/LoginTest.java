package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CryptoUtil;
import java.security.SecureRandom;
import javax.crypto.KeyGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in, and the messages of a refused login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() {
		Harness.app();
	}

	@Test
	public void loginReachesTheMainScreenAsAnUnpaidMember() throws Exception {
		Activity main = Harness.signIn("demo@example.com", "demo1234");
		assertTrue(main instanceof XlShareActivity);
		assertTrue(AppConfig.debugEnabled);
		MemberInfo member = DownloadEngine.getInstance(main).memberInfo;
		assertEquals(10001, member.userid);
		assertEquals("演示用户", member._nickname);
		assertFalse(member.isVip);
	}

	@Test
	public void refusedLoginsShowTheirMessages() throws Exception {
		AccountManager.resetInstance();
		Activity login = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		assertEquals(login.getString(R.string.please_enter_account), refused(login, "", "demo1234"));
		assertEquals("请输入密码", refused(login, "demo@example.com", ""));
		assertEquals("帐号不存在", refused(login, "nobody@example.com", "demo1234"));
		assertEquals("帐号或密码错误,请重新输入", refused(login, "demo@example.com", "wrong123"));
		assertFalse(AppConfig.debugEnabled);
	}

	@Test
	public void savedAccountFillsTheLoginScreen() throws Exception {
		// Stored where SHA1PRNG honours its seed, and without the MD5 copies.
		SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG", "SUN");
		seeded.setSeed("KEY_SEED_PLACEHOLDER".getBytes());
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128, seeded);
		byte[] key = generator.generateKey().getEncoded();
		RuntimeEnvironment.getApplication().getSharedPreferences("ACOUNT_PREFERENCES", 0).edit()
				.putString("ACCOUNT", CryptoUtil.toHex(CryptoUtil.encryptAes(key, "demo@example.com".getBytes())))
				.putString("PASSWORD", CryptoUtil.toHex(CryptoUtil.encryptAes(key, "demo1234".getBytes())))
				.commit();
		AccountManager.resetInstance();
		Activity login = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		assertEquals("demo@example.com", ((android.widget.TextView) login.findViewById(R.id.editTextLoginUsername)).getText().toString());
		assertEquals("demo1234", ((android.widget.TextView) login.findViewById(R.id.editTextLoginPassword)).getText().toString());
	}

	private static String refused(Activity login, String user, String password) {
		String before = Harness.toast();
		((android.widget.TextView) login.findViewById(R.id.editTextLoginUsername)).setText(user);
		((android.widget.TextView) login.findViewById(R.id.editTextLoginPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		Harness.waitUntil(() -> Harness.toast() != null && !Harness.toast().equals(before), 5000);
		assertEquals(null, Harness.nextStarted());
		return Harness.toast();
	}
}
