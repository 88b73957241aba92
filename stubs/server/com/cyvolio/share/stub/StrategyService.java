/*
 * Stand-in for the share-strategy service share-strategy.example (FreeStrategyManager):
 * POST /shareFile?encrypt=1 carries JSON, gzipped then AES-encrypted under the MD5 of the session
 * id the Cookie names as TE=<session>; the answer goes back the same way. It echoes user_id and
 * session_id and answers that the free active stage is not on, and the seconds a non-member may
 * play a cloud video (free_play_time, 180 unless a test sets it).
 */
package com.cyvolio.share.stub;

import org.json.JSONObject;

public class StrategyService implements WebServices.Service {
	private static volatile int freePlayTime = 180;

	/** The trial seconds of cloud play the service gives non-members. */
	public static void setFreePlayTime(int seconds) {
		freePlayTime = seconds;
	}

	/** The free active stage is never on here. */
	static boolean isActive() {
		return false;
	}

	@Override
	public void serve(WebServices.Request r) throws Exception {
		String key = r.cookie("TE");
		if (!r.path.equals("/shareFile") || key == null) {
			r.reply(404, null, null);
			return;
		}
		JSONObject req = new JSONObject(ShareApiService.open(r.body, key));
		JSONObject resp = new JSONObject();
		resp.put("rtn_code", "Get_share_strategy_cmd".equals(req.optString("Command_id")) ? 0 : 1);
		resp.put("user_id", req.optString("user_id"));
		resp.put("session_id", req.optString("session_id"));
		resp.put("is_active_stage", Boolean.toString(isActive()));
		resp.put("free_play_time", freePlayTime);
		r.reply(200, "application/octet-stream", ShareApiService.seal(resp.toString(), key));
	}
}
