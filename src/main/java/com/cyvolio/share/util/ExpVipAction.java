/*
 * Claims a free trial membership for a user and reports the outcome through a listener. A locally
 * stored result of 0 returns result 2 at once, on the caller's thread, with no network call.
 * Otherwise a background thread pings the download engine, waits briefly, calls the get_free
 * endpoint and parses a number out of the reply. That number, or 5 for no reply and 6 for a reply
 * that cannot be parsed, travels as a Handler message back to the thread that built this object.
 * There a 0 is saved locally, the listener is told and every result is reported for statistics.
 */
package com.cyvolio.share.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * 领取体验VIP使用类
 * 1.向服务器的get_free接口发起请求，解析返回结果
 * 2.通过回调器把结果通知调用界面
 * 
 */

public class ExpVipAction {

	private Context context;
	private ExpVipActionListener listener;
	
	/**
	 * Set by startExpVipAction and read later by the handler, so results are saved and reported
	 * under the user of the most recent call.
	 */
	private long userId;
	
	/**
	 * Appended to the request URL so the server receives the configured target SDK level.
	 */
	private final String fromParam = "&from=" + AppConfig.targetSdkLevel;
	
	Logger logger = new Logger(ExpVipAction.class);
	
	/**
	 * 构造回调器
	 * @param c 调用本类对象的所在界面
	 * @param l 包容调用本类对象界面的回调器
	 */
	public ExpVipAction(Context c,ExpVipActionListener l)
	{
		context = c;
		listener = l;
	}

	/**
	 * 先读取本地保存的结果，结果为0时直接以2执行回调器，否则发起http请求给服务器端，并以解析结果执行回调器
	 * @param uid 当前用户的id
	 * @param session 登录的凭据
	 */
	public void startExpVipAction(final long uid, final String session) {
		// Kept in a field because the handler, not this method, persists and reports the result.
		userId = uid;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		//读取本地保存的结果
		int vipResult = dbHelper.getVipResult(uid);
		// The handler saves 0 through saveVip when the server answers 0, and a stored 0 is turned
		// into result 2 here.
		if(vipResult == 0)
		{//本地结果为0，回调函数参数为2
			if(listener != null)
				listener.openExpVipActionResult(2);
		}
		else
		{//请求服务器，解析服务器返回值，回调其他函数
		
			//开启线程请求http
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	DownloadEngine.getInstance(XlShareApplication.appContext).keepMemberAlive();
			    	
			    	try
			    	{
			    		Thread.sleep(200);//延时200毫秒
			    	}
			    	catch(InterruptedException e)
			    	{
			    		e.printStackTrace();
			    	}
		        	String returnStr = fetchExpVipResponse(uid,session);
		        	logger.info("openExpVipAction=" + returnStr);
		        	if(returnStr==null)
		        	{
		        		handler.obtainMessage(19900212, 5, 5).sendToTarget();
		        	}
		        	else
		        	{
		        		// The reply is cut between the first colon and the first closing brace:
		        		// for {"result":3} the colon is at 9 and the brace at 11, giving "3" and
		        		// result 3.
		        		int start = returnStr.indexOf(":");//获得解析起始位置
			        	int end = returnStr.indexOf("}");//获得解析终止位置
			        	logger.info("start=" + start +",end=" + end);
			        	// At least one character must lie between the colon and the brace, so
			        	// {"a":} with the colon at 4 and the brace at 5 fails the check and
			        	// becomes 6.
			        	if(end>start+1){
			        		try
			        		{
			        			String substring = returnStr.substring(start+1, end);//冒号与右括号之间的值
			        			logger.info("substring="+substring);
			        			// Spaces or quotes around the digits make parseInt throw, and that
			        			// case also maps to 6.
			        			int parseInt = Integer.parseInt(substring);//将上面的字符串转成对应数字
			        			logger.info("parseInt="+parseInt);
			        			// Both arguments carry the same value, and the handler reads only
			        			// arg1.
			        			handler.obtainMessage(19900212, parseInt, parseInt).sendToTarget();//交给handler处理
			        		}
			        		catch(NumberFormatException e){
			        			handler.obtainMessage(19900212, 6, 6).sendToTarget();
			        		}
			        	}
			        	else
			        		handler.obtainMessage(19900212, 6, 6).sendToTarget();
		        	}
		    }
			}).start();
			
		}
		
	}
	//请求get_free接口
	private String fetchExpVipResponse(long userId, String session) {
		// The user id goes in the query string, and the session id is sent only in the cookie
		// header below.
		String url = "http://vip-free.example/interface/get_free?userid=" + userId + fromParam;
		HttpClient httpClient = new DefaultHttpClient();  
        HttpGet httpGet = new HttpGet(url);  
		logger.info("connection url="+url+"");
	    String value = "sessionid=" + session + ";"+"  userid="+userId+";";
	    logger.info("cookie userid="+userId);
	    httpGet.addHeader("cookie", value);  
        HttpResponse response;  
        try {  
            response = httpClient.execute(httpGet);  
            int code = response.getStatusLine().getStatusCode();
            logger.info("getStatusCode="+code);
            // A status other than 200, a protocol error or an I/O error all return null, and the
            // caller maps null to result 5.
            if (code == HttpStatus.SC_OK) {  
                String strResult = EntityUtils.toString(response.getEntity());  
                return strResult;
            }  
  
        } catch (ClientProtocolException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
  
            e.printStackTrace();  
        }
        return null;		
	}
	//接口，使用本类对象的页面通过这个回调器获得结果
    public interface ExpVipActionListener {

        void openExpVipActionResult(int result);
        
    }
    
    //主要使用其中的handlemessage方法
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Because the handler is created during construction, this runs on the constructing
            // thread's Looper; a 0 is saved before the listener runs, so the listener already sees
            // the stored state.
            if (msg.what == 19900212) {
            	if (msg.arg1 == 0){
                	DatabaseHelper dbHelper = new DatabaseHelper(context);
                	//保存该用户的结果
                	dbHelper.saveVip(userId, 0);
                }
                if(listener != null){
                	listener.openExpVipActionResult(msg.arg1);
                }
            	// Every result, including 5 and 6, is reported, whether or not a listener is set.
            	StatReporter.getInstance(context).reportLqhy(userId, msg.arg1);
            };
            super.handleMessage(msg);
        }
    };
    
    
}
