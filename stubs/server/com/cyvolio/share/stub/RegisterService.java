/*
 * Stand-in for the account registration service register.example (AccountRegisterClient).
 * GET /verifycode answers a PNG of a fresh 4-digit code (drawn as seven-segment digits) with its
 * key in the Verify-Key header. The form POSTs /check_account (type, account), /check_password
 * (password) and /register (type, account, password, verify_key, verify_code) answer a decimal
 * code: 0 accepted; 1001 account used, 1002 not an e-mail address; 2001 password of one repeated
 * character, 2002 length outside 6 to 16; 4006 wrong verify code. A registered account is added
 * to Accounts; each verify code serves one registration attempt.
 */
package com.cyvolio.share.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class RegisterService implements WebServices.Service {
	/** Segments a to g of a digit cell as x, y, width, height. */
	private static final int[][] SEGMENTS = { { 0, 0, 20, 4 }, { 16, 0, 4, 20 }, { 16, 16, 4, 20 },
			{ 0, 32, 20, 4 }, { 0, 16, 4, 20 }, { 0, 0, 4, 20 }, { 0, 16, 20, 4 } };
	private static final String[] DIGITS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc",
			"abcdefg", "abcdfg" };
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static String lastCode;

	/** The code of the last verify-code image handed out (what the user reads off it). */
	public static synchronized String lastCode() {
		return lastCode;
	}

	@Override
	public void serve(WebServices.Request r) throws Exception {
		if (r.path.equals("/verifycode")) {
			String key = Long.toHexString(random.nextLong()), code = String.format("%04d", random.nextInt(10000));
			synchronized (RegisterService.class) {
				codes.put(key, code);
				lastCode = code;
			}
			r.setHeader("Verify-Key", key);
			r.reply(200, "image/png", image(code));
			return;
		}
		Map<String, String> f = r.form();
		int result;
		synchronized (RegisterService.class) {
			if (r.path.equals("/check_account")) {
				result = accountCode(f);
			} else if (r.path.equals("/check_password")) {
				result = passwordCode(f.get("password"));
			} else if (r.path.equals("/register")) {
				String code = codes.remove(String.valueOf(f.get("verify_key")));
				result = accountCode(f) != 0 ? accountCode(f) : passwordCode(f.get("password"));
				if (result == 0 && (code == null || !code.equals(f.get("verify_code"))))
					result = 4006;
				if (result == 0)
					Accounts.add(f.get("account"), f.get("password"));
			} else {
				r.reply(404, null, null);
				return;
			}
		}
		r.reply("text/plain", Integer.toString(result));
	}

	private static int accountCode(Map<String, String> f) {
		String account = f.get("account");
		if (!"1".equals(f.get("type")) || account == null || !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return 1002;
		return Accounts.find(account) != null ? 1001 : 0;
	}

	private static int passwordCode(String password) {
		if (password == null || password.length() < 6 || password.length() > 16)
			return 2002;
		return password.replace(password.substring(0, 1), "").isEmpty() ? 2001 : 0;
	}

	private static byte[] image(String code) throws Exception {
		BufferedImage img = new BufferedImage(112, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 112, 48);
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < code.length(); i++)
			for (char s : DIGITS[code.charAt(i) - '0'].toCharArray()) {
				int[] seg = SEGMENTS[s - 'a'];
				g.fillRect(8 + i * 26 + seg[0], 6 + seg[1], seg[2], seg[3]);
			}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
