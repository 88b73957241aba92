package com.cyvolio.share.util;

import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.XlShareApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class UrlLoader {
	
	Logger logger = new Logger(UrlLoader.class);
	public interface StreamCallback {
		public void onStreamReady(InputStream is);
	} 

	public void loadUrl(String url, StreamCallback listener) {
		logger.info("loadUrl:"+url);
		// The handler is null here, so the callback is what receives the stream.
		startLoad(url, null, listener);
	}
	
	private void startLoad(String url, Handler handler, StreamCallback streamCallback) {
		LoadTask loadTask = new LoadTask();
		Thread t = new Thread(loadTask);
		loadTask.configure(url, handler, streamCallback, t);
		t.start();
	}
	
	private class LoadTask implements Runnable {
		private String url;
		private Thread thread;
		private Handler handler;
		private StreamCallback callback;
		
		public void configure(String url, Handler handler, StreamCallback callback, Thread thread) {
			this.url = url;
			this.thread = thread;
			this.handler = handler;
			this.callback = callback;
		}

		public void run() {
			logger.info("UrlLoadThread, Func:run, Thread name = " +Thread.currentThread().getName()+", ID = " + Thread.currentThread().getId()+", state = " +Thread.currentThread().getState());
	       
			InputStream inputStream = null;

			HttpGet httpRequest = new HttpGet(url);
			// Until a value is saved, the literal text "null" is sent as the header value.
			String lastModied = XlShareApplication.preferences.getString("site_suggestion", "null");
			httpRequest.addHeader("If-Modified-Since", lastModied);

			HttpClient httpclient = new DefaultHttpClient();
			
        	if(url.startsWith("http://") || url.startsWith("https://")) {   // url路径是以http开头
				try
				{
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					// A 304 Not Modified reply, like every status other than 200, leaves
					// inputStream null.
					if(HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
						@SuppressWarnings("unused")
						HttpParams httpParams = httpResponse.getParams();
						org.apache.http.Header header = httpResponse.getFirstHeader("Last-Modified");
						// One preference key serves every URL, so the date saved from the last
						// load of any URL is sent with the next request; with no header, the old
						// value is kept.
						if (header != null) {
							String l = header.getValue();
							
							//保存Last_Modified
							Editor siteSuggestionEditor = XlShareApplication.preferencesEditor;
							siteSuggestionEditor.putString("site_suggestion", l);
							siteSuggestionEditor.commit();
						}
						
						HttpEntity httpEntity = httpResponse.getEntity();
						// The entity stream is read by the callback below and must be consumed
						// before the connection manager is shut down.
						inputStream = httpEntity.getContent();
						//请求数据成功
						logger.warn("HttpStatus.SC_OK");
					} else {
						logger.warn("Not HttpStatus.SC_OK code = "+httpResponse.getStatusLine().getStatusCode());
					} 
				} catch (ClientProtocolException e) {
					logger.warn("ClientProtocolException");
					e.printStackTrace();
				} catch (IOException e) {
					logger.warn("IOException");
					e.printStackTrace();
				}
        	} else {
        		// A missing file only logs, and the callback then receives null.
        		File file = new File(url);
        		try {
        			inputStream = new BufferedInputStream(new FileInputStream(file));
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
                } 
        	}
        	
    		
        	logger.info("mOListener : " + callback);
            try {
            	// With no callback, the stream is sent as msg.obj to the handler.
            	if (callback != null) {
            		callback.onStreamReady(inputStream);
            	} else {
            		Message msg = handler.obtainMessage();
                    msg.obj = inputStream;
                    msg.sendToTarget();
            	}
            }
            catch (Exception e) {
                // Exceptions from the callback are logged and swallowed so that the cleanup below
                // still runs.
                logger.info("Exception e "+e.getMessage());
            }
            
            // The stream is closed only after the callback has returned.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                	logger.warn("IOException in is.close");
                    e.printStackTrace();
                }
            }
            // This runs for file paths too, where no connection was opened.
            httpclient.getConnectionManager().shutdown();
        	
        	thread = null;
		}
	}
}
