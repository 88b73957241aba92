/*
 * Stand-in for the VOD API api.example and the media host media.example:8080 (cache/VodClient),
 * answering {"resp":{"ret":0,...}} from CloudStore and from what it was sent: play records
 * (req_add_record, req_history_play_list newest first, req_del_list), BT sub-files (req_subBT),
 * screenshots (req_screenshot), a file's ids (req_get_method_vod) and play positions
 * (req_report_play_pos, req_last_play_pos). ret 2 answers a file or task the store does not hold.
 * The media host serves each cloud file's bytes at CloudTask.playUrl() and a plain one-colour
 * image standing in for its screenshot at /shot/<gcid>.png.
 */
package com.cyvolio.share.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodService implements WebServices.Service {
	private static final int NOT_FOUND = 2;
	/** Play records per user, newest first, as the history list answers them. */
	private static final Map<Long, List<JSONObject>> history = new HashMap<Long, List<JSONObject>>();
	/** Play positions by "<user>/<url hash>/<bt flag>/<sub-file index>". */
	private static final Map<String, Integer> positions = new HashMap<String, Integer>();

	@Override
	public void serve(WebServices.Request r) throws Exception {
		if (r.host.equals("media.example")) {
			media(r);
			return;
		}
		long user = WebServices.userId(r);
		String[] seg = r.path.split("/");
		JSONObject resp = new JSONObject().put("ret", 0);
		synchronized (VodService.class) {
			switch (seg.length > 1 ? seg[1] : "") {
			case "req_history_play_list":
				resp.put("history_play_list", page(records(user), Integer.parseInt(seg[3]), Integer.parseInt(seg[5])));
				break;
			case "req_add_record":
				JSONArray urls = new JSONObject(r.text()).getJSONArray("urls"), res = new JSONArray();
				for (int i = 0; i < urls.length(); i++) {
					JSONObject item = urls.getJSONObject(i);
					addRecord(user, URLDecoder.decode(item.getString("url"), "UTF-8"), item.optString("name"));
					res.put(new JSONObject().put("id", item.optInt("id")).put("result", 0));
				}
				resp.put("res", res);
				break;
			case "req_del_list":
				List<String> hashes = split(r.params.get("url_hash")), infoHashes = split(r.params.get("info_hash"));
				for (JSONObject rec : new ArrayList<JSONObject>(records(user)))
					if (hashes.contains(rec.getString("url_hash"))
							|| infoHashes.contains(rec.getString("url").replace("bt://", "")))
						records(user).remove(rec);
				break;
			case "req_subBT":
				CloudStore.CloudTask bt = CloudStore.byInfoHash(user, seg[3]);
				if (bt == null) {
					resp.put("ret", NOT_FOUND);
					break;
				}
				List<JSONObject> subs = new ArrayList<JSONObject>();
				for (CloudStore.CloudTask f : bt.subFiles)
					subs.add(new JSONObject().put("name", f.name).put("index", f.index).put("gcid", f.gcid)
							.put("cid", f.cid).put("file_size", f.size));
				resp.put("main_task_url_hash", CloudStore.urlHash(bt.url));
				resp.put("subfile_list", page(subs, Integer.parseInt(seg[5]), Integer.parseInt(seg[7])));
				break;
			case "req_screenshot":
				resp.put("screenshot_list", screenshots(user, r.params.get("info_hash"), split(r.params.get("req_list"))));
				break;
			case "req_get_method_vod":
				String gcid = r.params.get("gcid");
				CloudStore.CloudTask f = gcid != null ? CloudStore.byGcid(gcid) : CloudStore.byUrl(user, r.params.get("url"));
				if (f == null)
					resp.put("ret", NOT_FOUND);
				else
					resp.put("src_info", new JSONObject().put("gcid", f.gcid).put("cid", f.cid).put("file_size", f.size));
				break;
			case "req_report_play_pos":
				// report_data is <url hash>_<position>_<bt flag>_<sub-file index>
				String[] p = r.params.get("report_data").split("_");
				int n = p.length;
				String key = String.join("_", Arrays.copyOf(p, n - 3));
				positions.put(user + "/" + key + "/" + p[n - 2] + "/" + (p[n - 2].equals("1") ? p[n - 1] : "0"),
						Integer.parseInt(p[n - 3]));
				break;
			case "req_last_play_pos":
				// query_list is <url hash>_<bt flag>
				String q = r.params.get("query_list");
				String hash = q.substring(0, q.lastIndexOf('_')), flag = q.substring(q.lastIndexOf('_') + 1);
				String prefix = user + "/" + hash + "/" + flag + "/";
				JSONArray subList = new JSONArray();
				for (Map.Entry<String, Integer> e : positions.entrySet())
					if (e.getKey().startsWith(prefix))
						subList.put(new JSONObject().put("idx", Integer.parseInt(e.getKey().substring(prefix.length())))
								.put("last_play_pos", e.getValue()));
				Integer pos = positions.get(prefix + "0");
				resp.put("res_list", new JSONArray().put(new JSONObject().put("url_hash", hash)
						.put("is_bt_play", Integer.parseInt(flag)).put("last_play_pos", pos == null ? 0 : pos)
						.put("sub_list", subList)));
				break;
			default:
				r.reply(404, null, null);
				return;
			}
		}
		r.json(new JSONObject().put("resp", resp));
	}

	/** Records a play of url, replacing an earlier record of the same file or BT task. */
	private static void addRecord(long user, String url, String name) throws Exception {
		CloudStore.CloudTask f = CloudStore.byUrl(user, url);
		CloudStore.CloudTask bt = f == null || f.infoHash != null ? f : CloudStore.parentOf(user, f);
		JSONObject rec = new JSONObject();
		if (bt != null && bt.infoHash != null) {
			rec.put("url", "bt://" + bt.infoHash).put("file_name", URLEncoder.encode(bt.name, "UTF-8").replace("+", "%20"));
		} else {
			rec.put("url", url).put("file_name", name);
			if (f != null)
				rec.put("cid", f.cid).put("gcid", f.gcid).put("file_size", f.size);
		}
		rec.put("src_url", url).put("url_hash", CloudStore.urlHash(url));
		rec.put("playtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		List<JSONObject> list = records(user);
		for (JSONObject old : new ArrayList<JSONObject>(list))
			if (old.getString("url").equals(rec.getString("url")))
				list.remove(old);
		list.add(0, rec);
	}

	private static JSONArray screenshots(long user, String infoHash, List<String> req) throws Exception {
		JSONArray list = new JSONArray();
		CloudStore.CloudTask bt = infoHash == null ? null : CloudStore.byInfoHash(user, infoHash);
		List<CloudStore.CloudTask> files = new ArrayList<CloudStore.CloudTask>();
		if (bt != null) {
			for (CloudStore.CloudTask f : bt.subFiles)
				if (req.contains(Integer.toString(f.index)))
					files.add(f);
		} else if (infoHash == null) {
			for (String gcid : req)
				if (CloudStore.byGcid(gcid) != null)
					files.add(CloudStore.byGcid(gcid));
		}
		for (CloudStore.CloudTask f : files)
			list.put(new JSONObject().put("gcid", f.gcid).put("idx", f.index)
					.put("bigshot_url", "http://media.example:8080/shot/" + f.gcid + ".png"));
		return list;
	}

	private static void media(WebServices.Request r) throws Exception {
		String[] seg = r.path.split("/");
		String gcid = seg.length > 2 && seg[1].equals("0") ? seg[2]
				: seg.length > 2 && seg[1].equals("shot") ? seg[2].replace(".png", "") : "";
		CloudStore.CloudTask f = CloudStore.byGcid(gcid);
		if (f == null) {
			r.reply(404, null, null);
		} else if (seg[1].equals("0")) {
			String type = URLConnection.guessContentTypeFromName(f.name);
			r.reply(200, type == null ? "application/octet-stream" : type, f.data);
		} else {
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((f.gcid.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			r.reply(200, "image/png", out.toByteArray());
		}
	}

	private static List<JSONObject> records(long user) {
		List<JSONObject> l = history.get(user);
		if (l == null)
			history.put(user, l = new ArrayList<JSONObject>());
		return l;
	}

	private static JSONArray page(List<JSONObject> items, int num, int offset) {
		JSONArray a = new JSONArray();
		for (int i = offset; i < Math.min(items.size(), offset + num); i++)
			a.put(items.get(i));
		return a;
	}

	private static List<String> split(String list) {
		return list == null ? new ArrayList<String>() : Arrays.asList(list.split("/"));
	}
}
