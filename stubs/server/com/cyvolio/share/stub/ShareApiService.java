/*
 * Stand-in for the share API share-api.example (ApiClient.postRequest with RequestBuilder's JSON):
 * POST /cloudShare?encrypt=1 carries JSON, gzipped then AES-encrypted under the MD5 of the client
 * id the Cookie names as TE=<id>; the answer goes back the same way with an rtn_code. Commands:
 * add_flux_card_req (ApiClient.addFluxCard) grants the packs asked for only while the free active
 * stage is on (StrategyService), else none; shake_share_req (ShakeShareHelper.shareTasks) keeps
 * the user's "tasks" as a share; shake_get_req (requestNeighborList) hands the oldest share of
 * another user to the user who shakes, once, or an empty list when nobody else shares.
 */
package com.cyvolio.share.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareApiService implements WebServices.Service {
	/** Pending shares: the sharer's user id and the tasks shared. */
	private static final List<Object[]> shares = new ArrayList<Object[]>();

	@Override
	public void serve(WebServices.Request r) throws Exception {
		String key = r.cookie("TE");
		if (!r.path.equals("/cloudShare") || key == null) {
			r.reply(404, null, null);
			return;
		}
		JSONObject req = new JSONObject(open(r.body, key));
		String user = req.optString("user_id", "0");
		String command = req.optString("Command_id");
		JSONObject resp = new JSONObject().put("rtn_code", 0);
		synchronized (shares) {
			if (command.equals("add_flux_card_req")) {
				resp.put("sequence", StrategyService.isActive() ? req.optInt("sequence") : 0);
			} else if (command.equals("shake_share_req")) {
				shares.add(new Object[] { user, new JSONArray(req.getString("tasks")) });
			} else if (command.equals("shake_get_req")) {
				JSONArray tasks = new JSONArray();
				for (Object[] share : shares) {
					if (!share[0].equals(user)) {
						tasks = (JSONArray) share[1];
						shares.remove(share);
						break;
					}
				}
				resp.put("tasks", tasks);
			} else {
				resp.put("rtn_code", 1);
			}
		}
		r.reply(200, "application/octet-stream", seal(resp.toString(), key));
	}

	/** Decrypts and gunzips a body as ApiClient and FreeStrategyManager encode it. */
	static String open(byte[] body, String key) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE, key).doFinal(body)));
		return new String(WebServices.readAll(in), "UTF-8");
	}

	/** Gzips and encrypts an answer the way the clients decode it. */
	static byte[] seal(String text, String key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(text.getBytes("UTF-8"));
		gz.close();
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(out.toByteArray());
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(md5, "AES"));
		return c;
	}
}
