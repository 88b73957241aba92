/*
 * Stand-in for the trial-membership claim service vip-free.example (ExpVipAction):
 * GET /interface/get_free?userid=<id> records one claim per user and answers {"result":0} for the
 * first claim and {"result":2} for every later one. It grants no membership.
 */
package com.cyvolio.share.stub;

import java.util.HashSet;
import java.util.Set;

public class VipFreeService implements WebServices.Service {
	private static final Set<Long> claimed = new HashSet<Long>();

	@Override
	public synchronized void serve(WebServices.Request r) throws Exception {
		if (!r.path.equals("/interface/get_free")) {
			r.reply(404, null, null);
			return;
		}
		boolean first = claimed.add(WebServices.userId(r));
		r.reply("application/json", "{\"result\":" + (first ? 0 : 2) + "}");
	}
}
