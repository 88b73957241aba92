/*
 * Static helpers used across the app: storage paths and directory creation, text, duration and
 * byte-size formatting, network-type detection, toasts and dialogs, URL host extraction, a
 * text-file POST upload, gzip and MD5 on byte arrays, and CPU capability checks. Some methods
 * build on others: getNetworkDownloadLimit maps the label from getNetworkType,
 * checkDownloadAllowed combines isMobileConnected with a stored preference and may open
 * showWifiWarningDialog, getEnvType goes through isArmv7NeonSupported to readCpuInfo, and
 * getHostFromUrl relies on parseHostName and decodeBase64. Shared state lives in static fields:
 * one reused Toast plus the cached networkType and networkAvailable that getNetworkType reads and
 * writes.
 */
package com.cyvolio.share.util;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.moreactivity.SettingActivity;
import com.cyvolio.share.service.DownloadService;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CommonUtils {
	
	/**
	 * One Toast reused by showToast; each call swaps its view and duration, so a new message
	 * replaces the one already on screen rather than queueing behind it.
	 */
	private static Toast toast =  null;
	
	static List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
	static int counter = 0;
	
	/**
	 * Cached label that getNetworkType returns while networkAvailable is false; within this class
	 * it is written only when no active network is found, where it becomes "none".
	 */
	public static String networkType ="other";
	/**
	 * Starts true so the first getNetworkType call queries the system; within this class it is
	 * only ever set to false.
	 */
	public static boolean networkAvailable = true;//初始化时认为是可用的
	
	private static CustomDialog.AlertDialogBuilder dialog = null;
	
	public static void logWithTag(String tag,String message){
	}
	
	public static void logMessage(String message){
	}
	
	
	 /**
	  * Returns true only when mkdirs creates the path; an existing directory, a null path, a
	  * failed mkdirs or a SecurityException all give false.
	  */
	 public static boolean createDirectory(String dir) {  
		 boolean flag = false; 
		     if (dir != null) {  
		         File destDir = new File(dir);  
		         // A path that exists as a plain file also passes this test, and mkdirs then fails
		         // on it.
		         if (!destDir.exists() || !destDir.isDirectory()) {  
		             try {
		            	 flag = destDir.mkdirs();  
		            	 
					} catch (SecurityException e) {
						e.printStackTrace();
					}  
		         }  
		     }  
		     return flag;  
		 }  
		        
		 /**
		  * Non-ASCII characters count as two units and ASCII as one; e.g. "ab中" with a limit of 3
		  * reaches 4 units at the third character, so the result is "ab...". Text within the limit
		  * comes back whole, and null gives "".
		  */
		 public static String truncateWithEllipsis(String text, int desiredUnitLen){  
			 if(text != null){
				 boolean bNeedEllipsis = false;  
				 int nEndIdx = 0;
				 int nUnitLen = 0;
				 for (; nEndIdx < text.length(); ++nEndIdx)  
				 {  
					 if((int)text.charAt(nEndIdx) < 128){
						 nUnitLen += 1;
					 } else {
						 nUnitLen += 2;
					 }
					 
					 if (nUnitLen > desiredUnitLen)  
					 {  
						 bNeedEllipsis = true;
						 break;  
					 }  
				 }  
				 
				 // When the loop breaks, nEndIdx points at the first character that overflowed, so
				 // the substring excludes it; without a break, nEndIdx equals the length and the
				 // full text is kept.
				 if (bNeedEllipsis)
					 return text.substring(0, nEndIdx) + "...";  
				 else  
					 return text.substring(0, nEndIdx); 
			 } else {
				 return "";
			 }
		 }  
		 
		/**
		 * Same path as getStorageRootPath, always ending in a slash so callers can append file
		 * names directly.
		 */
		public static String getExternalStoragePath() {
			String externalPath = Environment.getExternalStorageDirectory()
					.getPath();

			if (!externalPath.endsWith("/")) {
				externalPath += "/";
			}

			return externalPath;
		}
		        
		public static String getStorageRootPath() {
			String externalPath = Environment.getExternalStorageDirectory()
					.getPath();

			String path = null;
			if (externalPath != null) {
				if (!externalPath.endsWith("/")) {
					externalPath += "/";
				}
				path = externalPath;
			}

			return path;
		}
		        
		public static boolean isExternalStorageMounted() {
			return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment
					.getExternalStorageState());
		}
		   
		/**
		 * Formats with the device's default time zone.
		 */
		public static String getCurrentTimeString() {
			// 创建一个格式化日期对象
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 获得当前时间
			return dateFormat.format(new Date());
		}
		
		/**
		 * Shows the toast only when the flag is exactly 1; any other value does nothing.
		 */
		public static void showToastWhen(int showToast,Context context,String text,int duration){
			if(showToast == 1){
				showToast(context, text, duration);
			}
		}
		
		public static void showToast(Context mContext, String text, int duration) {
			if(toast == null){
				// Built on the application context so the shared static Toast keeps no reference
				// to an Activity.
				toast = new Toast(mContext.getApplicationContext());
			}
			LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.transient_notification, null);
			TextView tv = (TextView) layout.findViewById(R.id.message);
			tv.setText(text);
			toast.setView(layout);
			toast.setDuration(duration);
			toast.show();
		}
		
		/**
		 * 格式化时长
		 * @param seconds 秒数
		 * @return HH:mm:ss
		 */
		public static String formatDuration(int seconds) {
			// Each field is zero-padded to two digits; e.g. 3725 gives hour 1, left 125, minute 2,
			// second 5, so "01:02:05". Hours of 100 or more print with all their digits.
			String result = "00:00:00";
			if (0 == seconds) {
				return result;
			}

			int hour = seconds / 60 / 60;
			int left = seconds % (60 * 60);
			int minute = left / 60;
			int second = left % 60;

			String hh = String.format("%d", hour);
			String mm = String.format("%d", minute);
			String ss = String.format("%d", second);
			
			if (hour < 10) {
				hh = "0" + hour;
			}

			if (minute < 10) {
				mm = "0" + minute;
			}

			if (second < 10) {
				ss = "0" + second;
			}

			result = hh + ":" + mm + ":" + ss;

			return result;
		}
		
		/**
		 * 加减的时长
		 * @param seconds 秒数，可为负
		 * @return
		 */
		public static String formatSignedDuration(int seconds) {
			// Uses the absolute value for the fields and only the sign of the input for the
			// prefix; the hour field appears only when nonzero, e.g. -125 gives "[-02:05]" and
			// 3725 gives "[+01:02:05]".
			String result = "[+00:00]";
			if (0 == seconds) {
				return result;
			}
			
			int absSecond = Math.abs(seconds);

			int hour = absSecond / 60 / 60;
			int left = absSecond % (60 * 60);
			int minute = left / 60;
			int second = left % 60;

			String hh = String.format("%d", hour);
			String mm = String.format("%d", minute);
			String ss = String.format("%d", second);

			if (minute < 10) {
				mm = "0" + minute;
			}

			if (second < 10) {
				ss = "0" + second;
			}

			if (hour <= 0) {
				if (seconds < 0) {
					result = "[-" + mm + ":" + ss + "]";
				} else {
					result = "[+" + mm + ":" + ss + "]";
				}
			} else {
				if (hour < 10) {
					hh = "0" + hour;
				}
				
				if(seconds < 0){
					result = "[-" + hh + ":" + mm + ":" + ss + "]";
				}else{
					result = "[+" + hh + ":" + mm + ":" + ss + "]";
				}
			}

			return result;
		}
		
		/**
		 * Divides by 1024³ and keeps three decimals; e.g. 1610612736 gives "1.500".
		 */
		public static String formatGigabytes(long bytes){
			DecimalFormat df = new DecimalFormat("0.000");
			return df.format(bytes / (1024.0 * 1024 * 1024));
		}
		
		/**
		 * 指定单位
		 * @param len
		 * @param dot
		 * @return
		 */
		public static String formatFileSize(long len, int dot) {
			// Counts how many times the length divides by 1024 to pick the unit, rounds to two
			// decimals half-up, then trims: with dot 0 the fraction is dropped, otherwise up to
			// dot decimals remain. E.g. 1600 with dot 1 gives v 1.5625, rounded "1.56", cut to
			// "1.5K"; with dot 0 it gives "1K".
			int count = 0, divisor = 1024;
			double v = len;
			while (len / divisor > 0) {
				len = len / divisor;
				count++;
			}

			String buf = new String();
			switch (count) {
			case 0:
				buf = "B";
				v /= 1.0;
				break;
			case 1:
				buf = "K";
				v /= 1024.0;
				break;
			case 2:
				buf = "M";
				v /= 1024.0 * 1024.0;
				break;
			case 3:
				buf = "G";
				v /= 1024.0 * 1024.0 * 1024.0;
				break;
			case 4:
				buf = "T";
				v /= 1024.0 * 1024.0 * 1024.0 * 1024.0;
				break;
			// Five or more divisions still use the "T" unit, so the number can exceed 1024.
			default:
				buf = "T";
				v /= 1024.0 * 1024.0 * 1024.0 * 1024.0;
				break;
			}

			String str = Double.toString(new BigDecimal(v)
					.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			if(0 == dot)
			{
				int idx = str.indexOf('.');
				if (idx == -1)
					return str + buf;
				return str.substring(0, idx) + buf;
			}
			else
			{
				int idx = str.indexOf('.');
				if (idx == -1)
					return str + buf;
		
				//去小数点显示M，G,T.P
				if(str.length() <= (1+ idx +dot))
					return str + buf;
				
				idx ++;
				// The fraction is kept only if the cut point stays within six characters;
				// otherwise the result ends at the decimal point.
				if(idx + dot <= 6)
					idx += dot;

				return str.substring(0, idx) + buf;			
			}
		}
		
		
		/**
		 * Like formatFileSize but without rounding: the raw Double.toString digits are truncated.
		 * It adds a "P" unit for five divisions; six divisions give 0.0 with unit "M".
		 */
		public static String formatFileSizeWithPrecision(long len, int dot) {
			int count = 0, divisor = 1024;
			double v = len;
			while (len / divisor > 0) {
				len = len / divisor;
				count++;
			}
	
			String buf = new String();
			switch (count) {
			case 0:
				buf = "B";
				v /= 1.0;
				break;
			case 1:
				buf = "K";
				v /= 1024.0;
				break;
			case 2:
				buf = "M";
				v /= 1024.0 * 1024.0;
				break;
			case 3:
				buf = "G";
				v /= 1024.0 * 1024.0 * 1024.0;
				break;
			case 4:
				buf = "T";
				v = v / (1024.0 * 1024.0 * 1024.0) / 1024.0;
				break;
			case 5:
				buf = "P";
				v = v / (1024.0 * 1024.0 * 1024.0) / (1024.0 * 1024.0);
				break;
			default:
				buf = "M";
				v = 0.0;
				break;
			}
	
			String str = Double.toString(v);
			
			if(0 == dot)
			{
				int idx = str.indexOf('.');
				if (idx == -1)
					return str + buf;
				return str.substring(0, idx) + buf;
			}
			else
			{
				int idx = str.indexOf('.');
				if (idx == -1)
					return str + buf;
	
				//去小数点显示M，G,T.P
				if(str.length() <= (1 + idx + dot) )
					return str + buf;
				
				// For up to two integer digits the cut point moves past the decimal point; e.g.
				// "15.625" with dot 1 gives idx 3, then 4, so "15.6".
				if(idx < 3){				
					idx ++;
				}
				if(idx + dot < 6)
					idx += dot;
	
				return str.substring(0, idx) + buf;			
			}
		}
		
		
		/**
		 * Counts a Wi-Fi network that is still connecting as connected.
		 */
		public static boolean isWifiConnected(Context context){
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			return (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting());
		}
		
		/**
		 * Same test as isWifiConnected but for the mobile data network.
		 */
		public static boolean isMobileConnected(Context context){
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			return (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting());
		}
		
		/**
		 * Returns one of "wifi", "2g_wap", "2g_net", "3g", "4g", "other" or "none". After a "none"
		 * result, networkAvailable stays false, so later calls return the cached label without
		 * asking the system again.
		 */
		public static String getNetworkType(Context context){
			String mynetworkType = networkType;
			if(!networkAvailable){//不可用的话，直接返回之前是什么类型
				return mynetworkType;
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {// connect
				// Subtype is only meaningful for mobile networks; for Wi-Fi the type check below
				// wins before the generation is used.
				int state = getGeneration(networkInfo.getSubtype());
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {//wifi
					mynetworkType = "wifi";
				} else if (state == 1) {//2g
					try{
						String netName = networkInfo.getExtraInfo();
						// A null extra info throws here, lands in the catch below and the result
						// falls through to "2g_net".
						if(netName.equals("cmwap")
						  || netName.equals("3gwap")
						  || netName.equals("uniwap")
						 ){
							return "2g_wap";
						}

						// Second check for the wap variant reads the "user" column of the
						// preferred APN; the cursor is closed in finally even when returning
						// early.
						Cursor cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
						if(cursor != null) 
						{
							try {
							cursor.moveToFirst();  
							String user = cursor.getString(cursor.getColumnIndex("user"));  
							if(!TextUtils.isEmpty(user) && user.startsWith("ctwap"))
							{ 
								return "2g_wap";
							}
							} finally {
								cursor.close();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
					mynetworkType = "2g_net";
				} else if (state == 2) {//3g
					mynetworkType = "3g";
				} else if(state == 3){//4g
					mynetworkType = "4g";
				}else {
					mynetworkType = "other";
				}
			} else {
				// disconnect
				networkAvailable = false;
				networkType = "none";
				mynetworkType = networkType;
			}
			return mynetworkType;
		}
		
		/**
		 * Maps the label from getNetworkType to a fixed limit; "none" and any label not listed
		 * give 0, and "4g" shares the "other" value.
		 */
		public static int getNetworkDownloadLimit(Context context){
			String networkType = getNetworkType(context);
			int limit = 0;
			if (networkType.equalsIgnoreCase("none")) {
				limit = 0;
			} else if (networkType.equalsIgnoreCase("wifi")) {
				limit = 512 * 1024;
			} else if (networkType.equalsIgnoreCase("2g_net")) {
				limit = 128 * 1024;
			} else if (networkType.equalsIgnoreCase("2g_wap")) {
				limit = 64 * 1024;
			} else if (networkType.equalsIgnoreCase("3g")) {
				limit = 256 * 1024;
			} else if (networkType.equalsIgnoreCase("other") || networkType.equalsIgnoreCase("4g")) {
				limit = 32 * 1024;
			}
			
			return limit;
		}
		
		 /**
		  * Groups telephony subtypes into 1 for the 2G family, 2 for the 3G family, 3 for LTE, and
		  * 0 for anything else, including unknown subtypes.
		  */
		 private static int getGeneration(int netType) {
			 switch (netType) {
			    case TelephonyManager.NETWORK_TYPE_GPRS://2G
			    case TelephonyManager.NETWORK_TYPE_EDGE://2G
			    case TelephonyManager.NETWORK_TYPE_CDMA://2G
			    case TelephonyManager.NETWORK_TYPE_1xRTT:  //2.5G
			    case TelephonyManager.NETWORK_TYPE_IDEN: //2.5G
			            return 1;
			    case TelephonyManager.NETWORK_TYPE_UMTS: //3G
			    case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G
			    case TelephonyManager.NETWORK_TYPE_EVDO_A: //3G
			    case TelephonyManager.NETWORK_TYPE_HSDPA: //3G
			    case TelephonyManager.NETWORK_TYPE_HSUPA: //3G
			    case TelephonyManager.NETWORK_TYPE_HSPA:  //3G
			    case TelephonyManager.NETWORK_TYPE_EVDO_B://3.5G
			    case TelephonyManager.NETWORK_TYPE_EHRPD://3.5G
			    case TelephonyManager.NETWORK_TYPE_HSPAP://3.75G
			            return 2;
			    case TelephonyManager.NETWORK_TYPE_LTE://4.0G
			            return 3;
			            default:
			            return 0;
			    }
		}
		 
		public static boolean isDownloadServiceRunning(){
			return DownloadService.netAvailable;
		}
		
		/**
		 * The context is not used; both variants read the same DownloadService flag.
		 */
		public static boolean isDownloadServiceRunningFor(Context context) {
			return DownloadService.netAvailable;
		}
		
		/**
		 * 读取cpu信息
		 * 
		 * @return 类似 processor	: 1
		 *         BogoMIPS	: 537.34
		 *         Features	: swp half thumb fastmult vfp edsp neon vfpv3 
		 *         CPU implementer	: 0x41
		 *         CPU architecture: 7
		 *         CPU variant	: 0x2
		 *         CPU part	: 0xc08
		 *         CPU revision	: 0
		 */
		public static String readCpuInfo() {
			// Lines are appended without separators, so callers get one run-on string; on a read
			// error whatever was read so far, possibly empty, is returned.
			StringBuffer buffer = new StringBuffer();
			try {
				FileReader fr = new FileReader("/proc/cpuinfo");
				BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
				String str = null;
				do {
					str = localBufferedReader.readLine();
					if (str != null) {
						buffer.append(str);
					} else {
						break;
					}
				} while (str != null);
				localBufferedReader.close();
				fr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buffer.toString();
		}
		
		/**
		 * Any previous showing is dismissed first; the back and search keys close the dialog and
		 * consume the event. A null dialog throws inside the try and is only printed.
		 */
		public static void showLoadingDialog(ProgressDialog progress){
			dismissProgressDialog(progress);
			
			try {
				progress.setMessage("正在加载...");
				progress.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: // 回退
						case KeyEvent.KEYCODE_SEARCH: // 搜索
							dialog.dismiss();
							return true;
						default:
							return false;
						}
					}
				});
				progress.show();
				// The window exists only after show(), so the transparent background must be set
				// after it.
				progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns false and shows nothing for a null dialog; otherwise re-shows it with the new
		 * message, cancellable by back but not by touching outside.
		 */
		public static boolean showProgressDialog(ProgressDialog progress, String msg){
					if(progress != null){
						dismissProgressDialog(progress);//先把之前的取消掉
						progress.setMessage(msg);
						progress.setCanceledOnTouchOutside(false);
						progress.setCancelable(true);
						progress.show();
						progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						return true;
					}
					
					return false;
			}
		
		/**
		 * Same flow as showProgressDialog for the ProgressDialog2 type.
		 */
		public static boolean showMessageDialog(ProgressDialog2 progress, String msg){
					if(progress != null){
						dismissMessageDialog(progress);//先把之前的取消掉
						progress.setMessage(msg);
						progress.setCanceledOnTouchOutside(false);
						progress.setCancelable(true);
						progress.show();
						progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						return true;
					}
					
					return false;
			}
		
		public static void dismissMessageDialog(ProgressDialog2 dialog){
			if(dialog != null){
				dialog.dismiss();
			}
		}
		public static void dismissProgressDialog(ProgressDialog dialog){
			if(dialog != null){
				logWithTag("dismissDialog","取消dialog="+dialog);
				dialog.dismiss();
			}
		}
		
		// 从url中解析host
		public static String getHostFromUrl(String url) {
			if (url == null || "".equals(url)) {
				return "";
			}
			String hostname = "";
			if (url.startsWith("http://") || 
					url.startsWith("https://") || 
					url.startsWith("ftp://")) {
				hostname = parseHostName(url);
			} else if (url.startsWith("thunder://")) {
				// 支持thunder://
				String base64String = url.substring("thunder://".length());
				String xlurl = decodeBase64(base64String);
				hostname = parseHostName(xlurl);
			}
			return hostname;
		}
		
		// 提取hostname
		public static String parseHostName(String url) {
			String hostname = null;
			try {
				int schemeIndex = url.lastIndexOf("://");
				// No "://" leaves hostname null, which is returned as is; a null url throws here
				// and gives "".
				if (schemeIndex != -1) {
					int qIndex = url.lastIndexOf('?');
					if (qIndex != -1) {
						hostname = url.substring(schemeIndex + 3, qIndex);
					} else {
						hostname = url.substring(schemeIndex + 3);
					}

					int slashIndex = hostname.lastIndexOf('/');
					if (slashIndex != -1
							&& (hostname.length() - slashIndex >= 3)) {
						hostname = hostname.substring(slashIndex + 1);
					} else {
						if (slashIndex != -1) {
							hostname = hostname.substring(0, slashIndex);
						}
						slashIndex = hostname.indexOf('/');
						if (slashIndex != -1) {
							hostname = hostname.substring(0, slashIndex);
						}

						int atIndex = hostname.indexOf('@');
						if (atIndex != -1) {
							hostname = hostname.substring(atIndex + 1);
						}

						int portIndex = hostname.lastIndexOf(':');
						if (portIndex != -1) {
							hostname = hostname.substring(0, portIndex);
						}
					}

					hostname = hostname.replace("%", "");
				}
			} catch (Exception e) {
				hostname = "";
			}

			return hostname;
		}
		
		//base64解码
		public static String decodeBase64(String myurl) {
			// Returns null for null input or data Base64 cannot decode; decoded bytes become a
			// String with the platform default charset.
			String result = null;
			
			if (myurl != null) {
				try {
					byte[] decoded = Base64.decode(myurl, Base64.DEFAULT);
					if (decoded != null)
						result = new String(decoded);
				} catch (Exception ex) {
				}
			}
			return result;
		}
		
		/**
		 * Integer division truncates toward zero, so 36 hours apart gives 1 and -36 hours gives
		 * -1.
		 */
		public static long daysBetween(Date curDate,Date nextDate) {
		    long between_days=(nextDate.getTime()-curDate.getTime())/(1000*60*60*24);
		    return between_days;
		}
		
		/**
		 * "Yes" dismisses the dialog and opens SettingActivity; "No" only dismisses.
		 */
		public static void showWifiWarningDialog(final Context context){
			CustomDialog.AlertDialogBuilder dialog = new CustomDialog.AlertDialogBuilder(context);
			dialog.setMessage(R.string.no_wifi_stop_download);
			dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					/********** 跳转到设置页面 ***********/
					context.startActivity(new Intent(context, SettingActivity.class));
				}
			});
			dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog.create().show();
		}
		
		/**
		 * 检查是否可以下载任务，不可以话，进行相关的提示
		 * @param context
		 * @return
		 */
		public static boolean checkDownloadAllowed(final Context context){
			// Blocks the download only when a mobile network is connected and the "only_wifi_down"
			// preference is true, which is its default when unset; no connection at all still
			// returns true.
			boolean isAllowed = true;
			if(isMobileConnected(context) && PrefsHelper.create(context).getBoolean("only_wifi_down", true)){
				showWifiWarningDialog(context);
				isAllowed = false;
			}
			return isAllowed;
		} 
		
		public static String getPartnerId(Context context) {
			return context.getString(R.string.partner_id);
		}
		
		public static int getScreenWidth(Context context) {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			return dm.widthPixels;
		}
		
		public static int getScreenHeight(Context context) {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			return dm.heightPixels;
		}
		
		/**
		 * Returns 2 when the text contains "720P", else 1 for "480P", else 0; 720P is checked
		 * first, so text naming both gives 2.
		 */
		public static int getVideoQualityLevel(String qualityInfo)
		{
			int ret = 0;
			if(null == qualityInfo)
				return ret;
			
			if(-1 != qualityInfo.indexOf("720P"))
			{
				ret = 2;
			}
			else if(-1 != qualityInfo.indexOf("480P"))
			{
				ret = 1;
			}
			
			return ret;
		}
		
		/**
		 * POSTs the file as text with cid, productid, version and peerid request headers. Lines
		 * are re-joined with '\n', so CR-LF endings become LF and a final newline is always added.
		 */
		public static void uploadFile(File file, String serverUrl, int productId ,String version,String peerid) 
		{  
			HttpURLConnection con = null;
			OutputStreamWriter out = null;
			FileReader reader = null;
			BufferedReader bufferRead = null;  
			String line = null;  

			try 
			{
				URL url = new URL(serverUrl);  
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  
				con = urlConnection;
				urlConnection.setRequestMethod("POST");   
				urlConnection.setRequestProperty("Connection", "Keep-Alive");  
				
				long current = System.currentTimeMillis();
				
				// Joins two formatted times with the raw millisecond value; the header keeps at
				// most the first 40 characters.
				String contentId = DateUtil.formatTime(current, "yyyy-MM-dd_HH-mm-ss") + "--"
						+ current + "-" + DateUtil.formatTime(current, "ddHHmm");
				
				urlConnection.setRequestProperty("cid", contentId.length()>40?contentId.substring(0, 40):contentId);
				urlConnection.setRequestProperty("productid", productId + "");
				urlConnection.setRequestProperty("version", version);
				urlConnection.setRequestProperty("peerid", peerid);
				
				urlConnection.setUseCaches(false);  
				urlConnection.setDoOutput(true);   

				out = new OutputStreamWriter(urlConnection.getOutputStream());

				reader = new FileReader(file);
				bufferRead = new BufferedReader(reader);
				while ((line = bufferRead.readLine()) != null) 
				{
					out.write(line);  
					out.write('\n');  
				}

				out.flush();  
				out.close();  

				// Reading the response code sends the request; a non-200 reply is only printed,
				// and IOExceptions are caught and not passed to the caller.
				int code = urlConnection.getResponseCode();  
				if (code != 200) 
				{    
					System.out.println("connect failed!");  
				}  
			}
			catch (IOException e) 
			{  
			}
			finally
			{
				// Closing an already closed writer again is harmless, so this also covers failures
				// before the explicit close.
				if(null != out)
				{
					try {
						out.close();
					} catch (IOException e) {}
				}
				
				if(null != bufferRead)
				{
					try {
						bufferRead.close();
					} catch (IOException e) {}
				}
				
				if(null != con)
				{
					con.disconnect();
				}
			}
		}
		/**
		 * Environment type handed to the native player: 1 for an armv7 CPU with NEON, else 0.
		 */
		public static int getEnvType() {
			return isArmv7NeonSupported() ? 1 : 0;
		}
		
		/*
		 * 判断是否是cpu是armv7 支持neon指令集。
		 * return: 
		 * 当前cpu为armv7且支持neon，返回true
		 * 其他返回false。
		 */
		public static boolean isArmv7NeonSupported() {
			// Matches case-insensitively anywhere in the concatenated cpuinfo text, and
			// additionally requires API level 9 or above.
			String str = readCpuInfo().toLowerCase();
			if (str != null) {
				return (str.contains("armv7") && str.contains("neon") && isApiLevel9OrAbove());
			}
			return false;
		}
		
		/**
		 * Takes seconds since the epoch and converts to milliseconds before formatting in the
		 * default time zone.
		 */
		public static String formatTimestamp(long timestamp) {
			long second = timestamp * 1000;
			Date date = new Date(second);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(date);
		}
		
		/**
		 * Null or empty input is returned unchanged rather than as a gzip stream.
		 */
		public static byte[] gzipCompress(byte[] src) throws IOException {
			if (null == src || 0 == src.length) {
				return src;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(baos);
			zos.write(src);
			zos.flush();
			// close() writes the gzip trailer, so the buffer is read only after it; reading
			// earlier would yield truncated data.
			zos.close();
			
			return baos.toByteArray();
		}
		
		/**
		 * Returns the raw 16-byte MD5 digest, not a hex string.
		 */
		public static byte[] md5Digest(byte[] src) throws NoSuchAlgorithmException {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(src);
			return md.digest();
		}
		
		/**
		 * Copies decompressed data in 1024-byte chunks until end of stream; closing the gzip
		 * stream also closes src, while dst stays open for the caller.
		 */
		public static void gzipDecompressStream(InputStream src, OutputStream dst) throws IOException {
			GZIPInputStream zin = new GZIPInputStream(src);
			byte[] buf = new byte[1024];  
			while(true) {  
				int num = zin.read(buf, 0, buf.length);
				if (num != -1)  {  
					dst.write(buf, 0, num);
				} else {
					break;
				}  
			}  
			zin.close();
		}
		
		/**
		 * Decompresses fully into memory and decodes the result as UTF-8.
		 */
		public static String gzipDecompressToString(byte[] src) throws IOException {
			ByteArrayInputStream  bais = new ByteArrayInputStream (src);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CommonUtils.gzipDecompressStream(bais, baos);
			String result = baos.toString("utf-8");
			baos.flush();
			baos.close();
			bais.close();
			return result;
		}
		
		public static boolean isApiLevel9OrAbove() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		}
}
