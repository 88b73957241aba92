package com.cyvolio.share.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DownloadService extends Service {
    public static boolean netAvailable = true;
    Logger log = new Logger(DownloadService.class) ;

    private DownloadEngine engine = null;
    private final Binder binder = new LocalBinder();

    private boolean engineStarted = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    private IntentFilter connectivityFilter;
    
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        initForegroundMethods();
        startForegroundCompat(notificationId, new Notification());
        synchronized (this) {
            engine = DownloadEngine.getInstance(getApplicationContext());
            engineStarted = true;
        }
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        if (connectivityFilter == null) {
            connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(connectivityReceiver);
        
        stopForegroundCompat(notificationId);
    }
    
    /**
     * stop the download engine
     */
    public void stopDownloadEngine(Handler handler, int msgStopService) {
        log.log("stopDownloadEngine");
        synchronized (this) {
            if (engineStarted) {
                log.log("stopDownloadEngine: stopEngine");
                engine.stopEngineAndReply(handler, msgStopService);
                engineStarted = false;
            }
        }
        log.log("end of stopDownloadEngine");
    }
    
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                CommonUtils.networkAvailable = true;

                boolean noConnectivity =
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                netAvailable = !noConnectivity;

                log.log("net_avilible=" + netAvailable);

                Bundle bd = intent.getExtras();
                Object obj = bd.get("networkInfo");
                NetworkInfo info = (NetworkInfo) obj;
                log.log(info.toString() + " {isConnected = " + info.isConnected() + "}");

                if (DownloadEngine.sReady) {
                    // notify the engine about the net status
                    engine = DownloadEngine.getInstance(context);
                    int netType = CommonUtils.getNetworkDownloadLimit(context);
                    int ret = engine.setnettype(netType);

                    log.log("netType=" + netType + " and set ret = " + ret);
                    
                    boolean onlyWifiDownload = PrefsHelper.create(getApplicationContext()).getBoolean("only_wifi_down",
                            true);
                    if (onlyWifiDownload && CommonUtils.isMobileConnected(context)) {
                        pauseActiveTasks();
                    }
                }

            }
        }
    };
    
    private void pauseActiveTasks() {
        List<TaskInfo> taskList = engine.getTaskList();
        if (taskList == null || taskList.size() <= 0)
            return;
        int size = taskList.size();
        for (int i = 0; i < size; i++) {
            TaskInfo taskInfo = taskList.get(i);
            if (taskInfo.mTaskState == 1 || taskInfo.mTaskState == 0)
                engine.pauseDownloadTaskAsync(taskInfo.mTaskId, -1);
        }
    }

    private int notificationId = 111;
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Object[] boolArgs = new Object[1];
    private Object[] foregroundArgs = new Object[2];
    private Object[] stopArgs = new Object[1];
    private static final Class<?>[] setForegroundSignature = new Class[] { boolean.class };
    private static final Class<?>[] startForegroundSignature = new Class[] { int.class, Notification.class };
    private static final Class<?>[] stopForegroundSignature = new Class[] { boolean.class };

    private boolean invokeForeground(Method method, Object[] args) {
        boolean success = true;
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException ite) {
            success = false;
        } catch (IllegalAccessException e) {
            success = false;
        }

        return success;
    }

    private void initForegroundMethods() {
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
        }

        try {
            setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
        } catch (NoSuchMethodException e) {
            setForegroundMethod = null;
        }
    }

    private void startForegroundCompat(int id, Notification notification) {
        if (startForegroundMethod != null) {
            foregroundArgs[0] = Integer.valueOf(id);
            foregroundArgs[1] = notification;

            if (invokeForeground(startForegroundMethod, foregroundArgs)) {
                log.log("startForegroundCompat<startForeground>");
            }
        } else {
            boolArgs[0] = Boolean.TRUE;

            if (invokeForeground(setForegroundMethod, boolArgs)) {
                log.log("startForegroundCompat<setForeground:true>");
            }
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat(int id) {
        if (stopForegroundMethod != null) {
            stopArgs[0] = Boolean.TRUE;
            if (invokeForeground(stopForegroundMethod, stopArgs)) {
                log.log("stopForegroundCompat<stopForeground>");
            }
        } else {
            boolArgs[0] = Boolean.FALSE;
            if (invokeForeground(setForegroundMethod, boolArgs)) {
                log.log("stopForegroundCompat<setForeground:false>");
            }
        }
    }
}
