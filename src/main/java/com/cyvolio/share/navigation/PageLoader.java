/*
 * Starts an XML fetch whose result is parsed into a tab list by TabTypeParser and delivered to the
 * given Handler.
 */
package com.cyvolio.share.navigation;

import android.os.Handler;

import com.cyvolio.share.util.XmlFetcher;

public class PageLoader {
	
	private Handler handler = null;
	
	public synchronized void load(String pageUrl, int requestCode, Handler h, boolean moreTabList){

		// fall back to the main frame page when no url is given
		if(pageUrl == null || pageUrl.equals("")){
			pageUrl = "http://m.netdisk.example/nb/main_frame.cxml";
		}
		handler = h;
		XmlFetcher fetcher = new XmlFetcher();

		// This branch calls the fetch overload without a url; otherwise only request code 3
		// fetches anything.
		if(moreTabList){
			fetcher.fetch(new TabTypeParser(), handler, requestCode);
		}else{
			switch (requestCode) {
			case 3:
				fetcher.fetch(pageUrl, new TabTypeParser(), h, 0);
				break;
			}
		}
	}
}
