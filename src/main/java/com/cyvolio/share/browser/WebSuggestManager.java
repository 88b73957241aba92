/*
 * Keeps one process-wide list of web suggestions, refreshed once in the background when the
 * singleton is first built. The fetch task sends a conditional GET carrying the last saved
 * Last-Modified value. It then always passes parseSuggests the response stream, or null when
 * nothing was downloaded. On null, a non-empty database cache wins; otherwise the bundled asset is
 * parsed. Parsed entries take the stored fields of matching cached entries, then replace both the
 * database table and the in-memory list.
 */
package com.cyvolio.share.browser;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.model.WebSuggest;
import com.cyvolio.share.navigation.TabDetailParser;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WebSuggestManager {

	private static String SUGGEST_URL = "http://suggest.example/web_suggest.cxml";
	private List<WebSuggest> suggests;
	private Context context;
	private static WebSuggestManager instance;
	
	//用于持久化缓存的数据库
	DatabaseHelper database;

	Logger logger = new Logger(WebSuggestManager.class);

	private WebSuggestManager(Context context) {
		this.context = context;
		database = new DatabaseHelper(this.context);
		
		// Until the background task assigns suggests, getSuggests returns the empty list created
		// below.
		new SuggestFetchTask(SUGGEST_URL).execute();

		suggests = new ArrayList<WebSuggest>();
	}

	public List<WebSuggest> getSuggests() {
		return suggests;
	}

	/**
	 * The first caller's context builds the instance and starts the fetch; later calls return that
	 * instance whatever context they pass.
	 */
	public static WebSuggestManager getInstance(Context context) {
		if (instance == null) {
			instance = new WebSuggestManager(context);
		}
		return instance;
	}

	private List<WebSuggest> loadCachedSuggests() {
		return database.getWebSuggests();
	}
	
	private void parseSuggests(InputStream input) throws IOException {
		boolean ownsInput = false;
		
		List<WebSuggest> cachedSuggest = loadCachedSuggests();
		
		// Null means the fetch produced no body: a non-200 reply such as a not-modified answer, or
		// a network error.
		if(input == null) {
			if(cachedSuggest != null && cachedSuggest.size() != 0) {
				suggests = cachedSuggest;
				return;
			}
			
			// ownsInput marks this asset stream as opened here, so only it is closed below; a
			// network stream is closed by the fetch task after this method returns.
			input = XlShareApplication.appContext.getAssets().open("web_suggest.xml");
			ownsInput = true;
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance(); // 初始化SAX解析器工厂
		factory.setNamespaceAware(true);
		XmlResultHandler xmlPres = new TabDetailParser(); // 自定义SAX处理器
		try {
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader(); // 事件分发器
			try {
				// Turning off external entities keeps the parser from loading outside resources
				// that the document refers to.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持这些特性时照常解析
			}
			xmlReader.setContentHandler(xmlPres);
			InputSource is = new InputSource(); // 输入变换流
			// UTF-8 is assumed for both the downloaded document and the asset.
			is.setEncoding("utf-8");
			is.setByteStream(input); // 装载输入流
			xmlReader.parse(is); // 对xml进行操作
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			if (ownsInput) {
				input.close();
			}
		}

		List<WebSuggest> parsedSuggests = (List<WebSuggest>) xmlPres.getResult();
		logger.log("mAllWebSuggest=" + suggests.size());

		mergeSuggests(cachedSuggest, parsedSuggests);
	}
	
	/**
	 * Entries match when either url or name is equal, and the first match in the new list wins.
	 * Cached values then overwrite the new ones. Example: cached {name A, url u1, hasAdd true} and
	 * new {name A, url u2} leave the new entry with url u1 and hasAdd true. The table is then
	 * cleared and refilled from the new list. With no parsed list, the cached list is kept and the
	 * database is left alone.
	 */
	private void mergeSuggests(List<WebSuggest> cachedSuggests, List<WebSuggest> newlyParsedSuggests) {
		if (newlyParsedSuggests != null) {
			WebSuggest cachedSuggest;
			WebSuggest newSuggest;

			for (int i = 0, size = cachedSuggests.size(); i < size; i++) {
				cachedSuggest = cachedSuggests.get(i);
				for (int j = 0, size2 = newlyParsedSuggests.size(); j < size2; j++) {
					newSuggest = newlyParsedSuggests.get(j);
					if ((newSuggest.getUrl().equals(cachedSuggest.getUrl()))
							|| (newSuggest.getName().equals(cachedSuggest
									.getName()))) {
						newSuggest.setName(cachedSuggest.getName());
						newSuggest.setUrl(cachedSuggest.getUrl());
						newSuggest.setHasAdd(cachedSuggest.isHasAdd());
						newSuggest.setBigIcon(cachedSuggest.getBigIcon());
						newSuggest.setSmallIcon(cachedSuggest.getSmallIcon());
						newSuggest.setClassification(cachedSuggest.getClassification());
						break;
					}
				}
			}
			suggests = newlyParsedSuggests;
			database.deleteAllWebSuggests();
			if(suggests != null && suggests.size() > 0){
				for (int i = 0, size = suggests.size(); i < size; i++) {
					database.insertRow(suggests.get(i).toContentValues(), "web_suggest");
					logger.log("web=" + suggests.get(i).toString());
				}				
			}
		} else {
			suggests = cachedSuggests;
		}
	}
	
	private class SuggestFetchTask extends AsyncTask<Void, Void, Void>{
		private String url;
		public SuggestFetchTask(String url) {
			this.url = url;
		}
		
		protected Void doInBackground(Void... args){
			logger.log("doInBackground");
			
			HttpGet httpGet;
			HttpClient httpClient = null;
			HttpResponse response;
			HttpEntity entity;
			InputStream inputstream = null;

			try {
				httpGet = new HttpGet(url);
				/*get last cache timestamp*/
				String cacheString = XlShareApplication.preferences.getString("search_engine", "null");
				// Before any successful fetch this sends the literal default "null", because
				// nothing has been saved under search_engine yet.
				httpGet.addHeader("If-Modified-Since", cacheString);
				httpClient = new DefaultHttpClient();
				response = httpClient.execute(httpGet);
				// Only a 200 reply yields a stream. Any other status leaves inputstream null, so
				// parsing falls back to the cache or the asset.
				if (HttpURLConnection.HTTP_OK == response.getStatusLine()
						.getStatusCode()) {
					entity = response.getEntity();
					Header lastModified = response.getFirstHeader("Last-Modified");
					if (lastModified != null) {
						String time = lastModified.getValue();
						// The timestamp is saved before the body is parsed, so the next request is
						// conditional on this reply.
						XlShareApplication.preferencesEditor.putString("search_engine", time);
						XlShareApplication.preferencesEditor.commit();	
					}
					inputstream = entity.getContent();
					logger.log("inputstream=" + inputstream);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Parsing sits in finally so the list is filled whether or not the fetch worked.
				// The stream is closed after parsing, and the client is shut down after that.
				try {
					try {
						parseSuggests(inputstream);
					} finally {
						if (inputstream != null) {
							inputstream.close();
						}
					}
					if (httpClient != null) {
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
