/*
 * Stand-in for the update service update.example (UpdateChecker): GET /evc?ver=<version> answers
 * the XML UpdateChecker.parseResponse reads, comparing the version sent with the latest version
 * held: value 0 none newer, 2 optional update, 3 forced update. The package of the latest version
 * is served at its latest_url. No newer version is held until a test calls setLatest.
 */
package com.cyvolio.share.stub;

public class UpdateService implements WebServices.Service {
	private static String latest;
	private static boolean forced;
	private static byte[] pkg;

	/** Holds version as the latest, forced or optional, with the bytes of its package. */
	public static synchronized void setLatest(String version, boolean isForced, byte[] packageBytes) {
		latest = version;
		forced = isForced;
		pkg = packageBytes;
	}

	@Override
	public synchronized void serve(WebServices.Request r) throws Exception {
		if (r.path.equals("/evc")) {
			String ver = r.params.containsKey("ver") ? r.params.get("ver") : "";
			boolean newer = latest != null && compare(latest, ver) > 0;
			String cur = latest == null ? ver : latest;
			r.reply("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><value>"
					+ (newer ? (forced ? 3 : 2) : 0) + "</value><this_version>" + ver
					+ "</this_version><latest_version>" + cur + "</latest_version><latest_url>"
					+ packageUrl() + "</latest_url><message>版本" + cur + "</message></update>");
		} else if (latest != null && r.path.equals("/package/" + latest + ".apk")) {
			r.reply(200, "application/vnd.android.package-archive", pkg);
		} else {
			r.reply(404, null, null);
		}
	}

	private static String packageUrl() {
		return latest == null ? "" : "http://update.example/package/" + latest + ".apk";
	}

	/** Compares dotted version numbers part by part; a missing part counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
