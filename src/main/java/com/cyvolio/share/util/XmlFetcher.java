package com.cyvolio.share.util;

import android.os.Handler;

import com.cyvolio.share.XlShareApplication;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fetches an XML document on a worker thread, parses it into an XmlResultHandler and posts the
 * handler's result (or null when nothing could be fetched or parsed) to a Handler as message what.
 */
public class XmlFetcher {

	/** Bundled copy of the site navigation, parsed when the network gives nothing. */
	public static final String LOCAL_ASSET = "site_navigation.xml";

	Logger logger = new Logger(XmlFetcher.class);

	/**
	 * Loads url through UrlLoader (If-Modified-Since from the site_suggestion preference). A 304,
	 * an error or a failed parse posts null.
	 */
	public void fetch(String url, final XmlResultHandler parser, final Handler handler, final int what) {
		new UrlLoader().loadUrl(url, new UrlLoader.StreamCallback() {
			public void onStreamReady(InputStream is) {
				post(handler, what, is == null ? null : parse(is, parser));
			}
		});
	}

	/** Parses the bundled copy on a worker thread. */
	public void fetch(final XmlResultHandler parser, final Handler handler, final int what) {
		new Thread(new Runnable() {
			public void run() {
				Object result = null;
				try {
					InputStream is = XlShareApplication.appContext.getAssets().open(LOCAL_ASSET);
					result = parse(is, parser);
					is.close();
				} catch (Exception e) {
					logger.warn("local copy: " + e);
				}
				post(handler, what, result);
			}
		}).start();
	}

	private Object parse(InputStream is, XmlResultHandler parser) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(parser);
			reader.setErrorHandler(parser);
			InputSource source = new InputSource(is);
			source.setEncoding("utf-8");
			reader.parse(source);
			return parser.getResult();
		} catch (Exception e) {
			logger.warn("parse: " + e);
			return null;
		}
	}

	private void post(Handler handler, int what, Object result) {
		if (handler != null) {
			handler.obtainMessage(what, result).sendToTarget();
		}
	}
}
