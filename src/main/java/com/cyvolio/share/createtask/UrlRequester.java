/*
 * Runs one blocking HTTP GET on the calling thread with 10-second connect and read timeouts and an
 * optional redirect handler; the setters must be called before sendRequest. An
 * IllegalArgumentException from the request, such as for a malformed URL, is reported as a handler
 * message instead of being thrown, and other exceptions are rethrown wrapped in a new Exception.
 */
package com.cyvolio.share.createtask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UrlRequester {
  private int connectTimeout = 10000;
  private int socketTimeout = 10000;

  private int messageWhat;
  private Handler handler;
  private String url;
  private RedirectHandler redirectHandler;

  public void setMessageWhat(int what) {
    this.messageWhat = what;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public void setRedirectHandler(RedirectHandler redirectHandler) {
    this.redirectHandler = redirectHandler;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void sendRequest() throws Exception {
    ByteArrayOutputStream baos = null;
    InputStream inputStream = null;
    DefaultHttpClient httpClient = null;
    try {
      httpClient = new DefaultHttpClient();
      HttpParams param = httpClient.getParams();
      HttpConnectionParams.setConnectionTimeout(param, connectTimeout);
      HttpConnectionParams.setSoTimeout(param, socketTimeout);

      // Without a redirect handler set, the client's default redirect handling applies.
      if (redirectHandler != null) httpClient.setRedirectHandler(redirectHandler);
      HttpGet get = new HttpGet(url);
      httpClient.execute(get);
    } catch (IllegalArgumentException e) {
      // 请求地址无效时通知handler
      if (handler != null) {
        // The message carries the configured what and the url under the key "url"; with no handler
        // set, the failure passes silently.
        Message message = handler.obtainMessage();
        message.what = messageWhat;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        message.setData(bundle);

        message.sendToTarget();
      }
    } catch (Exception e) {
      throw new Exception(e);
    } finally {
      // Runs on every path, including after the handler was notified, so the client's connections
      // are released.
      if (httpClient != null) httpClient.getConnectionManager().shutdown();
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e) {}

      try {
        if (baos != null) {
          baos.close();
        }
      } catch (Exception e) {}
    }
  }
}
