package com.cyvolio.share.remotedownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

@SuppressLint("HandlerLeak")
public class RemoteDownloadManager {

    private Context context;
    private Handler handler;

    private RemoteControl remoteControl;

    private int requestType = 10;

    private int defaultMode = 1;

    private int operation = 20;

    private RemoteDevice selectedDevice;

    private CreateTaskArgs createArgs;

    public RemoteDownloadManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        remoteControl = RemoteControl.getInstance(this.context);
        remoteControl.setActivityHandler(activityHandler);
    }

    public void bindDevice(String verifyCode) {
        int ret = remoteControl.public_bindDevices(verifyCode);
        if (ret != 0) {
            handler.obtainMessage(10004, 10009, ret)
                    .sendToTarget();
        }
    }

    public void queryDevices(int type) {
        requestType = type;
        int ret = remoteControl.public_queryDevices();
        if (ret != 0) {
            handler.obtainMessage(10004, 10009, ret)
                    .sendToTarget();
        }

    }

    public List<RemoteDevice> getDevices() {
        return remoteControl.getDevices();
    }

    public void createTask(int deviceId, String url, String filename) {
        int ret = remoteControl.public_createTask(deviceId, "null", url, filename);
        if (ret != 0) {
            handler.obtainMessage(10004, 10009, ret)
                    .sendToTarget();
        }
        else {
            handler.sendEmptyMessage(101);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        remoteControl.setActivityHandler(activityHandler);
    }

    private void sendErrorMessage(int what, int errCode) {
        handler.obtainMessage(10004, what, errCode).sendToTarget();
    }

    @SuppressLint("HandlerLeak")
    private Handler activityHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 10000:
                    if (msg.arg1 == 0) {
                        int deviceId = msg.arg2;
                        Message bindMsg = handler.obtainMessage(10000, 0, deviceId);
                        bindMsg.obj = msg.obj;
                        bindMsg.sendToTarget();
                    }
                    else {
                        sendErrorMessage(msg.what, msg.arg1);
                    }
                    break;
                case 10001:
                    List<RemoteDevice> devList = (List<RemoteDevice>) msg.obj;
                    handleDeviceList(devList);
                    break;

                case 10002:
                    if (requestType == 12) {
                        handler.obtainMessage(10007, -1, 0)
                                .sendToTarget();
                    }
                    else if (requestType == 13) {
                        handler.obtainMessage(10008, msg.arg1, 0)
                                .sendToTarget();
                    }
                    else {
                        sendErrorMessage(msg.what, msg.arg1);
                    }
                    break;
                case 10003:
                    int deviceId = msg.arg1;
                    int errCode = msg.arg2;
                    handleOperation(errCode, deviceId);
                    break;

                case 10006:
                    Message msgLoginFailed = handler.obtainMessage(10006, msg.arg1, 0);
                    msgLoginFailed.sendToTarget();
                    break;
                default:
                    break;
            }
        }
    };

    private void handleOperation(int errCode, int deviceId) {
        switch (operation) {
            case 20:
                Message bindReturnMsg = handler
                        .obtainMessage(10003, errCode, deviceId);
                bindReturnMsg.obj = selectedDevice;
                bindReturnMsg.sendToTarget();
                break;

            case 21:
                if (errCode == 0) {
                    handler.sendEmptyMessage(101);
                    remoteControl.public_createTask(createArgs.deviceId, createArgs.extra, createArgs.url, createArgs.name);
                }
                else {
                    handler.obtainMessage(10006, -12, 0)
                            .sendToTarget();
                }
                break;
            default:
                break;
        }
    }

    private void handleDeviceList(List<RemoteDevice> devList) {
        switch (requestType) {
            case 10:
                selectedDevice = devList.get(0);

                Message message = handler.obtainMessage(10000,
                        0, selectedDevice.deviceId);
                message.obj = selectedDevice;
                message.sendToTarget();
                break;
            case 12:
                handler.obtainMessage(10007, 0, 0).sendToTarget();
                break;
            case 13:
                int size = devList.size();
                RemoteDevice device = null;
                boolean hasGotDevice = false;
                for (int i = 0; i < size; ++i) {
                    device = devList.get(i);
                    if (device.type == 1) {
                        hasGotDevice = true;
                        break;
                    }
                }

                Message quickMsg = handler.obtainMessage(10008);
                if (hasGotDevice) {
                    quickMsg.arg1 = 0;
                    quickMsg.obj = device;
                }
                else {
                    quickMsg.arg1 = -1;
                }
                quickMsg.sendToTarget();
                break;
            default:
                break;
        }
    }

    class CreateTaskArgs {
        public int deviceId;
        public String extra;
        public String url;
        public String name;
    }
}
