/*
 * Keeps the list of blocked-URL rules and starts loading it in the background as soon as an
 * instance is made, so the list is null until that task ends. ForbiddenUrlTask requests the remote
 * XML conditionally and always hands its stream, or null, to parseForbiddenUrls, which falls back
 * to the database cache or the bundled asset. mergeUrls then carries ids and states over from
 * cached rules and rewrites the cache.
 */
package com.cyvolio.share.browser;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.model.BlockRule;
import com.cyvolio.share.navigation.TabListParser;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ForbiddenUrlManager {
	Logger log = new Logger(ForbiddenUrlManager.class);

	// 禁止访问的域名
	private List<BlockRule> urls;
	private Context context;
	private static String forbiddenUrl = "http://wireless.cloud.example/forbidden_url.xml";
	DatabaseHelper cacheProvider;

	public ForbiddenUrlManager(Context context) {
		this.context = context;
		this.cacheProvider = new DatabaseHelper(this.context);
		new ForbiddenUrlTask(forbiddenUrl).execute();
	}

	public List<BlockRule> getForbiddenUrls() {
		return urls;
	}

	private List<BlockRule> loadCachedUrls() {
		List<BlockRule> list = cacheProvider.getForbiddenUrls();
		return list;
	}

	/**
	 * In is null when the download gave no body, such as on an error or a 304 Not Modified answer.
	 * Then a non-empty cache is used as is, and the bundled forbidden_url.xml is parsed only when
	 * the cache is empty.
	 */
	private void parseForbiddenUrls(InputStream in) throws IOException {
		List<BlockRule> lasturls = loadCachedUrls();
		InputStream asset = null;
		if (null == in) {
			if (null == lasturls || lasturls.size() == 0) {
				in = asset = XlShareApplication.appContext.getAssets().open(
						"forbidden_url.xml");
			} else {
				urls = lasturls;
				return;
			}
		}
		// 得到SAXParser工厂
		SAXParserFactory sp = SAXParserFactory.newInstance();
		sp.setNamespaceAware(true);
		XmlResultHandler handler = new TabListParser();
		try {
			// 创建SAX解析器
			SAXParser parser = sp.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			InputSource source = new InputSource();
			source.setEncoding("utf-8");
			source.setByteStream(in);
			reader.parse(source);
		} catch (SAXException e) {
			// A malformed document keeps the cached rules and skips the merge and the cache
			// rewrite.
			e.printStackTrace();
			urls = lasturls;
			return;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			// Only the asset opened here is closed here; the task closes a downloaded stream.
			if (null != asset) {
				asset.close();
			}
		}
		List<BlockRule> newurls = (List<BlockRule>) handler.getResult();
		mergeUrls(lasturls, newurls);
	}

	/**
	 * For each cached rule, the first new rule with the same URL takes its id and state. Example:
	 * cached a(id 3) and b with new a and c give a(id 3), c, and b is dropped. A null new list
	 * keeps the cached rules and leaves the database alone.
	 */
	private void mergeUrls(List<BlockRule> oldurls, List<BlockRule> newurls) {
		if (null != newurls) {
			for (int i = 0, s = oldurls.size(); i < s; i++) {
				BlockRule olditem = oldurls.get(i);
				for (int j = 0, s2 = newurls.size(); j < s2; j++) {
					BlockRule newitem = newurls.get(j);
					if (newitem.getUrl().equals(olditem.getUrl())) {
						// carry the old item's values over to the new one
						newitem.setId(olditem.getId());
						newitem.setState(olditem.getState());
						break;
					}
				}
			}
			urls = newurls;
			// update cache
			cacheProvider.deleteAllForbiddenUrls();
			if (newurls != null && newurls.size() > 0) {
				for (int i = 0, s = newurls.size(); i < s; i++) {
					cacheProvider.insert(newurls.get(i).getUrl(),
							"forbidden_url");
					log.debug("web=" + newurls.get(i).toString());
				}
			}

		} else {
			urls = oldurls;
		}
	}

	private class ForbiddenUrlTask extends AsyncTask<Void, Void, Void> {
		private String url;

		public ForbiddenUrlTask(String url) {
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpGet request = null;
			HttpClient httpClient = null;
			HttpResponse response = null;
			InputStream in = null;
			try {
				request = new HttpGet(url);
				// Sends the Last-Modified value saved from the last 200 answer, or the literal
				// string null before any.
				request.addHeader("If-Modified-Since",
						XlShareApplication.preferences.getString(
								"forbidden_url", "null"));
				httpClient = new DefaultHttpClient();
				response = httpClient.execute(request);
				// If the status returned successful.
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					// Get entity content.
					HttpEntity entity = response.getEntity();
					Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
					
					if (lastModifiedHeader != null) {
						XlShareApplication.preferencesEditor.putString("forbidden_url", lastModifiedHeader.getValue()); // 更新
						XlShareApplication.preferencesEditor.commit();
					}
					
					// Set input stream.
					in = entity.getContent();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					try {
						// Runs in finally so the cache or asset fallback happens even when the
						// request threw.
						parseForbiddenUrls(in);
					} finally {
						if (null != in) {
							in.close();
						}
					}
					if (null != httpClient) {
						httpClient.getConnectionManager().shutdown();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}
}
