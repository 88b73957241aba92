/*
 * Application entry point that fills static references to itself, its context and the
 * downloadSetting preferences, installs the crash handler, and starts and binds DownloadService.
 * DownloadServiceConnector holds the binding: when the service connects it stores the service and
 * sends message 9527 to readyHandler, which hands the service to each queued ServiceReadyListener,
 * empties the queue and marks the connector ready. exitApp unbinds, which stops the download
 * engine and the service, before killing the process.
 */
package com.cyvolio.share;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvolio.share.service.DownloadService;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CpuInfo;
import com.cyvolio.share.util.CrashHandler;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;

public class XlShareApplication extends Application {
	public static Context appContext;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;
    public static XlShareApplication instance;
    private Handler handler;
    
	Logger log = new Logger(Application.class);

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 程序启动入口
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		instance = this;
        CrashHandler.getInstance().install(this.getApplicationContext());
        FreeStrategyManager.getInstance();
        // These statics are only set here, so code reading them before onCreate sees null.
        XlShareApplication.preferences = this.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
        XlShareApplication.preferencesEditor = preferences.edit();
        // The "new function" badges show until the user has seen the remote feature.
        AppConfig.offlineMode = preferences.getBoolean("new_function", true);
        serviceConnector = new DownloadServiceConnector();
    	// Binding is asynchronous: the service field is filled only once onServiceConnected runs.
    	serviceConnector.bindDownloadService();
        AppConfig.isUploading = CpuInfo.isHighEndDevice();
	}

	
	public void exitApp(){
		// Unbinding comes first so the download engine and service are stopped before the process
		// is killed.
		serviceConnector.unbindDownloadService();
		android.os.Process.killProcess(android.os.Process.myPid()); 
		instance = null;
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public DownloadServiceConnector serviceConnector;
	
	public class DownloadServiceConnector { 
        private boolean bound;
        private boolean ready;
        public DownloadService service;
        /**
         * Listeners waiting for the service, guarded by their own lock and emptied after each
         * ready message.
         */
        private ArrayList<ServiceReadyListener> pendingListeners = new ArrayList<ServiceReadyListener>();
        
        private ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder boundService) {
            	log.debug("onServiceConnected entered");
            	service = ((DownloadService.LocalBinder) boundService).getService();
                bound = true;
                // Listeners are notified through readyHandler rather than inline, so they run on
                // that handler's thread.
                readyHandler.sendEmptyMessage(9527);
            }
            public void onServiceDisconnected(ComponentName name) {
            	bound = false;
            }
        };
        
        private Handler readyHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 通知等待服务就绪的监听者
				if(9527 == msg.what) {
					synchronized(pendingListeners){
					 	// Each queued listener is called once; the list is then cleared so none is
					 	// called again.
					 	for(ServiceReadyListener l : pendingListeners) {
					 		l.onServiceReady(service);
					 	}
					 	pendingListeners.clear();
					 }
					 ready = true;
				}
			}

        	
        };
        
		private synchronized void bindDownloadService() { 
			// The bound flag turns repeat calls into no-ops once connected; startService before
			// bindService keeps the service running beyond the binding.
			if(!bound) {
				Intent i = new Intent();
				i.setClass(XlShareApplication.this, DownloadService.class);
				startService(i);
				bindService(i, connection, Context.BIND_AUTO_CREATE);
			} 
		}
        
		private synchronized void unbindDownloadService() {
			// Clears both flags before stopping the engine and unbinding; stopService is also
			// needed because the service was started as well as bound.
			if(bound) {
				bound = false;
				ready = false;
				service.stopDownloadEngine(null, 0);
				Intent i = new Intent();
				i.setClass(XlShareApplication.this, DownloadService.class);
				unbindService(connection);
				stopService(i);
			}
		}
	}
	
	/**
	 * Callback that receives the bound DownloadService when the connector reports it ready.
	 */
	public static interface ServiceReadyListener {
		public void onServiceReady(DownloadService service);		
	}
	
}
