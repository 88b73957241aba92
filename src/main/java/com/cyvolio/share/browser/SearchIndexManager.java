/*
 * Lazily creates one shared instance that, when first built, downloads a search index XML in the
 * background and parses it into a list of strings. SearchIndexTask fetches the file and falls back
 * to the bundled search_index.xml when no 200 body arrives. It passes the stream to
 * parseSearchIndex, which stores the handler's result in indexList. No If-Modified-Since header is
 * sent, so the download is never conditional.
 */
package com.cyvolio.share.browser;

import android.os.AsyncTask;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.navigation.MovieTitleParser;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.XmlResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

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

public class SearchIndexManager {
	Logger log = new Logger(SearchIndexManager.class);

	private List<String> indexList;
	private static String searchIndexUrl = "http://phone.example/xml_mobile_n/search_index.cxml";
	
	/* singleton */
	private static SearchIndexManager instance = null;
	/**
	 * Private so the instance from getInstance is the only one; the download starts on the first
	 * getInstance call.
	 */
	private SearchIndexManager() {
		new SearchIndexTask(searchIndexUrl).execute();
	}
	/**
	 * Null until the background task has parsed a document.
	 */
	public List<String> getIndexList() {
		return indexList;
	}

	public static SearchIndexManager getInstance() {
		if (null == instance) {
			instance = new SearchIndexManager();
		}
		return instance;
	}

	private void parseSearchIndex(InputStream in) throws IOException {
		// 得到SAXParser工厂
		SAXParserFactory sp = SAXParserFactory.newInstance();
		sp.setNamespaceAware(true);
		XmlResultHandler handler = new MovieTitleParser();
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
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// The handler's result is read even after a parse error, so it holds whatever the handler
		// built.
		indexList = (List<String>) handler.getResult();
	}

	private class SearchIndexTask extends AsyncTask<Void, Void, Void> {
		private String url;

		public SearchIndexTask(String url) {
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
				httpClient = new DefaultHttpClient();
				response = httpClient.execute(request);
				// If the status returned successful.
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode()) {
					// Get entity content.
					HttpEntity entity = response.getEntity();
					
					// Set input stream.
					in = entity.getContent();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// A non-200 answer or a failed request leaves in null, so the bundled copy is
					// parsed instead. An IOException opening it is caught below and leaves
					// indexList unset.
					if(null == in){
						in = XlShareApplication.appContext.getAssets().open("search_index.xml");
					}
					try {
						parseSearchIndex(in);
					} finally {
						// The stream is closed before the client is shut down, even when parsing
						// throws.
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
