/*
 * Shows a Toast whenever the connectivity broadcast arrives, naming the Wi-Fi SSID or the mobile
 * network's extra info when one is available. The receiver keeps the last seen network kind and
 * name between broadcasts and uses them to decide whether to show a new name, a generic message or
 * nothing. Wi-Fi takes precedence when both links are connected.
 */
package com.cyvolio.share.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

public class NetUtil
{
	public class NetworkMonitorReceiver extends BroadcastReceiver {
		 
	  /**
	   * -1 means no connection, 1 Wi-Fi and 0 mobile; it starts at 0, so the first Wi-Fi broadcast
	   * takes the 0 branch and shows the SSID.
	   */
	  private int networkType;
		
		/**
		 * The last SSID or mobile extra info reported, used to suppress repeat toasts for the same
		 * network.
		 */
		private String networkName;
		
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

	      //获取手机的连接服务管理器，这里是连接管理器类

	      ConnectivityManager cm = (ConnectivityManager) context

	          .getSystemService(Context.CONNECTIVITY_SERVICE);

	      NetworkInfo mobNetInfo = cm

	          .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	      NetworkInfo wifiNetInfo = cm

	          .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	      // Getting past this test means at least one link is connected, so mobNetInfo is non-null
	      // when the mobile branch dereferences it.
	      if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {

	        networkType = -1;

	        Toast.makeText(context, "无网络连接", Toast.LENGTH_SHORT).show();

	      } else if (wifiNetInfo.isConnected()) {

	        if (-1 == networkType) {

	          WifiManager wifiManager = ((WifiManager) context

	              .getSystemService(Context.WIFI_SERVICE));

	          //WifiInfo为wifi连接的信息类

	          WifiInfo wifiInfo = wifiManager.getConnectionInfo();

	           //SSID为WLAN网络名称

	          networkName = wifiInfo.getSSID();

	          if (null != networkName) {

	            Toast.makeText(context, "当前网络为WLAN-" + networkName,

	                Toast.LENGTH_SHORT).show();

	          } else {

	            Toast.makeText(context, "当前网络为WLAN", Toast.LENGTH_SHORT).show();

	          }

	        } else if (1 == networkType) {

	          WifiManager wifiManager = ((WifiManager) context

	              .getSystemService(Context.WIFI_SERVICE));

	          //WifiInfo为wifi连接的信息类

	          WifiInfo wifiInfo = wifiManager.getConnectionInfo();

	          String temp = wifiInfo.getSSID();

	          // A new non-null name that differs from the old one, ignoring case, is shown; a null
	          // new name gives the generic Wi-Fi message; the same name, e.g. HomeNet then
	          // homenet, shows nothing.
	          if (networkName == null && temp != null ||

	              (networkName != null && temp != null

	                  && !networkName.equalsIgnoreCase(temp))) {

	            Toast.makeText(context,

	                "当前网络为WLAN-" + temp,

	                Toast.LENGTH_SHORT).show();

	          } else if (networkName == null || temp == null

	              || !networkName.equalsIgnoreCase(temp)) {

	            Toast.makeText(context, "当前网络为WLAN", Toast.LENGTH_SHORT).show();

	          }

	          // Stored even when null, so the next comparison starts from what was just reported.
	          networkName = temp;

	        } else if (0 == networkType) {

	          WifiManager wifiManager = ((WifiManager) context

	              .getSystemService(Context.WIFI_SERVICE));

	          networkName = wifiManager.getConnectionInfo().getSSID();

	          if (null != networkName) {

	            Toast.makeText(context, "当前网络为WLAN-" + networkName,

	                Toast.LENGTH_SHORT).show();

	          } else {

	            Toast.makeText(context, "当前网络为WLAN", Toast.LENGTH_SHORT).show();

	          }

	        }

	        // Coming to Wi-Fi from no network or from mobile always shows a toast, because those
	        // branches do not compare names.
	        networkType = 1;

	      } else if (mobNetInfo.isConnected()) {

	        if (-1 == networkType) {

	          networkName = mobNetInfo.getExtraInfo();

	          if (null != networkName) {

	            Toast.makeText(context, "当前网络为:" + networkName, Toast.LENGTH_SHORT).show();

	          } else {

	            Toast.makeText(context, "当前网络为非WLAn", Toast.LENGTH_SHORT).show();

	          }

	        } else if (0 == networkType) {

	          String temp = mobNetInfo.getExtraInfo();

	          // The same three-way comparison as for Wi-Fi, applied to the mobile extra info.
	          if (networkName == null && temp != null ||

	              (networkName != null && temp != null

	                  && !networkName.equalsIgnoreCase(temp))) {

	        	  Toast.makeText(context, "当前网络为:" + temp,

		                Toast.LENGTH_SHORT).show();

	          } else if (networkName == null || temp == null

	              || !networkName.equalsIgnoreCase(temp)) {

	        	  Toast.makeText(context, "当前网络为非WLAN",

		                Toast.LENGTH_SHORT).show();

	          }

	          networkName = temp;

	        } else if (1 == networkType) {

	          networkName = mobNetInfo.getExtraInfo();

	          if (null != networkName) {

	            Toast.makeText(context, "当前网络为:" + networkName, Toast.LENGTH_SHORT).show();

	          } else {

	            Toast.makeText(context, "当前网络为非WLAN", Toast.LENGTH_SHORT).show();

	          }

	        }

	        networkType = 0;

	      }

	    }

	  }

	} 
}
