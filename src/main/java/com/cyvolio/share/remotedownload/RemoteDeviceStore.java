package com.cyvolio.share.remotedownload;

import android.content.Context;
import android.widget.Toast;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.DownloadService;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.PrefsHelper;

public class RemoteDeviceStore {
    private static PrefsHelper prefs = PrefsHelper.create(XlShareApplication.appContext);
    
    public static int getConnectionState() {
        int ret = 0;
        
        if (AppConfig.debugEnabled && DownloadService.netAvailable) {
            ret = 0;
        }
        else if (!DownloadService.netAvailable) {
            ret = -100011;
        }
        else if (!AppConfig.debugEnabled) {
            ret = -100012;
        }
        else {
            ret = -100010;
        }
        
        return ret;
    }
    
    public static void showErrorToast(Context context, int errCode) {
        switch (errCode) {
        case -100011:
            CommonUtils.showToast(context, "无网络连接", Toast.LENGTH_SHORT);
            break;
        case -100012:
            CommonUtils.showToast(context, "用户处于未登录态，请先登录", Toast.LENGTH_SHORT);
            break;
        default:
            CommonUtils.showToast(context, "操作失败", Toast.LENGTH_SHORT);
            break;
        }
    }
    
    public static boolean saveDeviceInfo(int deviceId, int type, String name) {
        if (name == null || "".equals(name)) {
            name = "null";
        }
        
        String key = ">--<" + DownloadEngine.getInstance(XlShareApplication.appContext).memberInfo.userid;
        String value = String.valueOf(deviceId) + "<-->" + type + "<-->" + name;
        prefs.putString(key, value);

        return true;
    }
    
    public static void clearDeviceInfo() {
        String key = ">--<" + DownloadEngine.getInstance(XlShareApplication.appContext).memberInfo.userid;
        String value = "null";
        prefs.putString(key, value);
    }
    
    public static boolean hasSavedDevice() {
        boolean ret = false;
        String key = ">--<" + DownloadEngine.getInstance(XlShareApplication.appContext).memberInfo.userid;
        String value = prefs.getString(key, "null");
        if (!"null".equals(value)) {
            try {
                String[] data = value.split("<-->");
                if(data.length == 3) {
                    ret = true;
                }
            }
            catch (Exception e) {
                ret = false;
            }
        }

        return ret;
    }
    
    public static RemoteDevice loadSavedDevice() {
        RemoteDevice device = new RemoteDevice(-1, -1, "null");
        String key = ">--<" + DownloadEngine.getInstance(XlShareApplication.appContext).memberInfo.userid;
        String value = prefs.getString(key, "null");
        if (!"null".equals(value)) {
            try {
                String[] data = value.split("<-->");
                device.deviceId = Integer.parseInt(data[0]);
                device.type = Integer.parseInt(data[1]);
                device.name = data[2];
            }
            catch (Exception e) {
            }
        }

        return device;
    }
    
}
