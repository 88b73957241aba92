package com.cyvolio.share.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Client of the account registration service. The account type, Chinese characters and the
 * password length are checked locally; the verify-code image, the availability checks and the
 * registration go to the service. The blocking calls run on the caller's thread and post their
 * answer to the handler given to setHandler: what 101 verify code (arg1 0 and obj the Bitmap on
 * success), 102 account check, 103 password check, 100 registration (obj the start time as a
 * Long). arg1 carries the service's code, 0 meaning success and -1 no answer.
 */
public class AccountRegisterClient {

	private static final String SERVER = "http://register.example/";
	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
	private static AccountRegisterClient instance = null;
	private Handler handler;
	// Handed out with the last verify-code image; the registration sends it back with the code.
	private String verifyKey;

	private AccountRegisterClient() {
	}

	public static synchronized AccountRegisterClient getInstance() {
		if (instance == null)
			instance = new AccountRegisterClient();
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 1 for an email address, -3 when the account holds Chinese characters, -1 otherwise.
	 */
	public int checkAccountType(String account) {
		if (account == null || account.length() == 0)
			return -1;
		if (containsChinese(account))
			return -3;
		return Patterns.EMAIL_ADDRESS.matcher(account).matches() ? 1 : -1;
	}

	public boolean containsChinese(String text) {
		return CHINESE.matcher(text).find();
	}

	public void getVerifyCode() {
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SERVER + "verifycode").openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			if (conn.getResponseCode() == 200) {
				verifyKey = conn.getHeaderField("Verify-Key");
				bmp = BitmapFactory.decodeStream(conn.getInputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		reply(101, bmp != null ? 0 : -1, bmp);
	}

	public void checkAccountAvailable(int accountType, String account) {
		reply(102, post("check_account", "type=" + accountType + "&account=" + encode(account)), null);
	}

	/**
	 * A length outside 6 to 16 gets 2002 without asking the service.
	 */
	public void checkPasswordAvailable(String password) {
		int code = password.length() < 6 || password.length() > 16 ? 2002
				: post("check_password", "password=" + encode(password));
		reply(103, code, null);
	}

	public void startRegister(int accountType, String account, String password, String verifyCode) {
		long startTime = System.currentTimeMillis();
		int code = post("register", "type=" + accountType + "&account=" + encode(account)
				+ "&password=" + encode(password) + "&verify_key=" + encode(verifyKey)
				+ "&verify_code=" + encode(verifyCode));
		reply(100, code, Long.valueOf(startTime));
	}

	/**
	 * Posts a form and returns the decimal code that makes up the answer's body, or -1.
	 */
	private int post(String path, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line = in.readLine();
				in.close();
				return Integer.parseInt(line.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return -1;
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private void reply(int what, int code, Object obj) {
		if (handler != null)
			handler.obtainMessage(what, code, 0, obj).sendToTarget();
	}
}
