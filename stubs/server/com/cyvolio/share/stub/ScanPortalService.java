/*
 * Stand-in for the scan-code portal scan.example (the scan-code parser, LxTaskInfo): a link of a
 * code that a test registered with put answers {"returnInt":0,"data":{"url":...,"name":...}},
 * the task the code stands for; any other link gets 404.
 */
package com.cyvolio.share.stub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ScanPortalService implements WebServices.Service {
	private static final Map<String, String[]> codes = new HashMap<String, String[]>();

	/** Registers the portal link (e.g. "http://scan.example/c/abc") for a task url and name. */
	public static synchronized void put(String link, String url, String name) {
		codes.put(link.replaceFirst("^http://[^/]+", ""), new String[] { url, name });
	}

	@Override
	public void serve(WebServices.Request r) throws Exception {
		String[] task;
		synchronized (ScanPortalService.class) {
			task = codes.get(r.path + (r.query == null ? "" : "?" + r.query));
		}
		if (task == null)
			r.reply(404, null, null);
		else
			r.json(new JSONObject().put("returnInt", 0).put("data", new JSONObject().put("url", task[0]).put("name", task[1])));
	}
}
