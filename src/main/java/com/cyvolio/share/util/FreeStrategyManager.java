/*
 * Fetches a sharing strategy for the logged-in user and exposes it through static getters.
 * requestStrategy stores the credentials and posts message 100 to a private HandlerThread. The
 * thread's callback builds a JSON request, gzips it, AES-encrypts it with an MD5 of the key, POSTs
 * it, then decrypts and gunzips the reply. A reply with rtn_code 0 whose user and session ids echo
 * the request sets the active flag. With no reply the request is re-posted after a growing delay,
 * and every outcome except a matching reply leaves the flag true. The static values outlive
 * release, so readers keep the last ones.
 */
package com.cyvolio.share.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 使用步骤：
 * 
 * 	1.登录后，调用requestStrategy向手机中心查询分享策略信息
 *  2.调用isActiveStage和getFreePlayTime获取手机中心返回的分享策略信息
 *  3.在离开页面前，调用release释放分享策略中心的资源
 */

public class FreeStrategyManager {
	/**
	 * The handler below is bound to this thread's looper, so all queries run off the caller's
	 * thread.
	 */
	private StrategyThread strategyThread;
	private Handler handler;
	
	private long userId;
	private String sessionId;
	
	private static FreeStrategyManager instance = null;

	/**
	 * These start as true and 180 until a reply arrives, and being static they are shared across
	 * every instance.
	 */
	private static boolean activeStage = true;
	private static int freePlayTime = 180;
	/**
	 * Doubled before each retry, so the delays run 8, 16 and 32 seconds and so on, growing for as
	 * long as this instance lives.
	 */
	private int retryMultiplier = 4;
	/**
	 * queryStrategy replaces this with the session id before every request; it keys the encryption
	 * and is also sent in the cookie.
	 */
	private String appKey = "YOUR_APP_KEY";

	/**
	 * 私有化构造函数
	 */
	private FreeStrategyManager() {
		// getLooper waits until the started thread has prepared its looper, so start must come
		// before the handler is built.
		strategyThread = new StrategyThread("Get-FreeStrategy");
		strategyThread.start();
		handler = new Handler(strategyThread.getLooper(), strategyThread);
	}

	/**
	 * 创建或返回分享策略中心
	 */
	public static synchronized FreeStrategyManager getInstance() {
		// Synchronized so that concurrent first calls build only one thread.
		if (instance == null)
			instance = new FreeStrategyManager();
		return instance;
	}

	/**
	 * 释放分享策略中心占用的资源
	 */
	public void release() {
		// Quitting the looper drops any pending retry, and clearing instance makes the next
		// getInstance build a fresh thread with the multiplier back at 4.
		if (handler != null)
			handler.getLooper().quit();
		handler = null;
		strategyThread = null;
		instance = null;
	}

	/**
	 * 向手机中心请求分享策略信息
	 * @param userId 当前登录用户的id
	 * @param sessionId 手机中心登录凭据
	 */
	public void requestStrategy(long userId, String sessionId) {
		// The credentials go in fields rather than in the message, so a delayed retry sends
		// whatever was stored last.
		this.userId = userId;
		this.sessionId = sessionId;
		handler.obtainMessage(100).sendToTarget();
	}

	/**
	 * 分享策略用线程
	 *
	 */
	private class StrategyThread extends HandlerThread implements Handler.Callback {

		public StrategyThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Only code 100 is handled; returning false lets Handler fall back to its own
			// handleMessage, which does nothing here.
			switch (msg.what) {
			case 100:
				queryStrategy(String.valueOf(userId), sessionId);
				break;
			}
			return false;
		}

	}

	/**
	 * 将字节数组以Gzip算法压缩
	 * @param output 等待压缩的字节数组
	 * @return 压缩后的字节数组
	 * @throws IOException
	 */
	private byte[] gzipCompress(byte[] output) throws IOException {
		// Null or empty input is returned as is rather than wrapped in an empty gzip stream.
		if (output == null || output.length == 0) {
			return output;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(output);
		gzip.flush();
		// Closing writes the gzip trailer, so toByteArray must come after it to get a complete
		// stream.
		gzip.close();
		output = out.toByteArray();

		return output;
	}

	/**
	 * MD5摘要算法
	 * @param input 等待MD5运算的字节数组
	 * @return Md5结果
	 */
	private byte[] md5Digest(byte[] input) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md5.update(input);
		return md5.digest();
	}

	/**
	 * 将Gzip形式的数据流以原始二进制格式输出
	 * @param input 待解压的Gzip数据流
	 * @param output 解压后的数据
	 * @throws IOException
	 */
	private void gunzipCopy(InputStream input, OutputStream output)
            throws IOException {
        GZIPInputStream in = new GZIPInputStream(input);
        int bufSize = 1024;
        byte[] buf = new byte[bufSize];
        int bytesRead = 0;
        // Copies 1 KB at a time until read returns -1 at the end of the stream.
        while ((bytesRead = in.read(buf, 0, buf.length)) != -1) {
            output.write(buf, 0, bytesRead);
        }

        in.close();
    }

	/**
	 * 将以Gzip算法压缩的字节数组解压，并将输出以utf-8字符编码输出
	 * @param input 待解压的字节数组
	 * @return 解压后的字符串
	 * @throws IOException
	 */
	private String gunzipToString(byte[] input) throws IOException {
		InputStream in = new ByteArrayInputStream(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gunzipCopy(in, out);
		// The bytes are decoded as UTF-8 only after all of them are collected, so multibyte
		// characters split across reads stay intact.
		String result = out.toString("utf-8");
		out.flush();
		out.close();
		in.close();
		return result;
	}

	/**
	 * 向手机中心发送分享策略请求，并返回手机中心的回复
	 * @param paramString 请求的json字符串
	 * @return 手机中心返回的回复
	 * @throws Exception
	 */
	private String postStrategyRequest(String paramString) throws Exception {
		URL localURL;
		try {
			localURL = new URL(
					"http://share-strategy.example/shareFile?encrypt=1");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		// The request is compressed and then encrypted, and the reply is undone in reverse order:
		// decrypted, then gunzipped.
		byte[] compressed = gzipCompress(paramString.getBytes("utf-8"));

		// MD5 always yields 16 bytes, so the AES key has a fixed length whatever the length of the
		// session id.
		byte[] appKeyDigested = md5Digest(appKey.getBytes("utf-8"));
		byte[] encrypted = CryptoUtil.encryptAes(appKeyDigested, compressed);

		HttpURLConnection localHttpURLConnection = null;
		try {
			localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
			// Allows 8 seconds to connect and 5 seconds for each read.
			localHttpURLConnection.setConnectTimeout(8000);
			localHttpURLConnection.setReadTimeout(5000);
			localHttpURLConnection.setDoOutput(true);
			localHttpURLConnection.setRequestProperty("Charset", "UTF-8");
			localHttpURLConnection.setRequestProperty("accept-encoding","gzip");
			localHttpURLConnection.setRequestProperty("content-encoding","gzip");
			localHttpURLConnection.setRequestProperty("User-Agent","Mozilla/4.0");
			localHttpURLConnection.setRequestProperty("Cookie", "TE=" + appKey);
			// Content-Length is the size of the encrypted bytes, which are exactly what is
			// written.
			localHttpURLConnection.setRequestProperty("Content-Length", Integer.toString(encrypted.length));
			localHttpURLConnection.setRequestMethod("POST");
			localHttpURLConnection.getOutputStream().write(encrypted);
			localHttpURLConnection.getOutputStream().flush();
			localHttpURLConnection.getOutputStream().close();

			int status = localHttpURLConnection.getResponseCode();
			// Any other status reaches the final return null, which queryStrategy treats as no
			// reply and retries.
			if (status == 200) {
				InputStream in = localHttpURLConnection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int bufSize = 1024;
				byte[] buf = new byte[bufSize];
				int bytesRead = 0;
				// Stops on a read of 0 or less, then the whole body is decrypted with the same key
				// used for the request.
				while ((bytesRead = in.read(buf, 0, buf.length)) > 0) {
					out.write(buf, 0, bytesRead);
				}

				byte[] input = out.toByteArray();
				byte[] decrypted = CryptoUtil.decryptAes(appKeyDigested, input);

				String result = gunzipToString(decrypted);

				out.flush();
				out.close();
				in.close();

				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			localHttpURLConnection.disconnect();
		}
		return null;
	}

	/**
	 * 以json方式向手机中心请求分享策略，并解析手机中心返回的回复
	 * @param userId 当前登录用户的id
	 * @param sessionId 手机中心登录凭据
	 */
	private void queryStrategy(String userId, String sessionId) {
		JSONObject object = new JSONObject();
		JSONObject resultObject = null;
		try {
			object.put("XL_Android_Free_Strategy", "1.0");
			object.put("Command_id", "Get_share_strategy_cmd");
			object.put("user_id", userId);
			object.put("session_id", sessionId);
			// The session id becomes the encryption key and cookie value for this request.
			appKey = sessionId;
			String result = null;
			try {
				result = postStrategyRequest(object.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				try {
					resultObject = new JSONObject(result.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int rtnCode = -1;
				try {
					// A reply that is not JSON leaves resultObject null; catching
					// NullPointerException keeps rtnCode at -1 so the flag falls back to true.
					rtnCode = resultObject.getInt("rtn_code");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if (rtnCode == 0) {
					try {
						String user_id = resultObject.getString("user_id");
						String session_id = resultObject
								.getString("session_id");
						String is_active_stage = resultObject
								.getString("is_active_stage");
						// This is assigned before the id check, so even a reply for other ids
						// updates the play time, defaulting to 180 when the field is absent.
						freePlayTime = resultObject.optInt("free_play_time",
								180);

						// Only a reply echoing both ids sets the flag and returns early, and only
						// the exact text "true" makes it active.
						if (user_id.equals(userId)
								&& session_id.equals(sessionId)) {
							if (is_active_stage.equals("true")) {
								activeStage = true;
							} else {
								activeStage = false;
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// A local copy is checked so that no retry is posted once release has cleared the
				// field.
				Handler h = handler;
				if (h != null) {
					Message msg = h.obtainMessage(100);
					h.sendMessageDelayed(msg,
							1000 * (retryMultiplier *= 2));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on every path except a matching reply, including right after a retry is
		// scheduled.
		activeStage = true;
	}

	/**
	 * 是否处于活动阶段
	 */
	public static boolean isActiveStage() {
		return activeStage;
	}

	/**
	 * 获取分享策略中的免费播放时长
	 */
	public static int getFreePlayTime() {
		return freePlayTime;
	}
}
