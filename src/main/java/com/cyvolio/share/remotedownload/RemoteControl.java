/*
 * Bridges app code to a native remote-download library that manages devices and their download
 * tasks, as one shared instance. Each public_ method checks RemoteDeviceStore.getConnectionState
 * and, when it is 0, posts a request code to a private handler thread that calls the matching
 * native method. Native callbacks fill the device, task and path lists, then post results to
 * activityHandler. Static flags mark device and task listings in progress, and task operations
 * wait for a listing to finish. A Timer refreshes the task list every 15 seconds, and
 * setActivityHandler must run before requests whose callbacks skip the null check.
 */
package com.cyvolio.share.remotedownload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 远程下载
 */
public class RemoteControl {
	/**
	 * Set only when a login succeeds in loginCallBack, and GET_DOWNLOAD_PATH reads it;
	 * currentDeviceId, by contrast, also changes on failed logins.
	 */
	private int mCurrentLonginedDeviceID = -1; //登录的当前设备

	//网络msg what域
	private static final int JNI_BRIDGE						= 1000;
	private static final int QUERY_DEVICE 					= 1001;
	private static final int LOGIN 							= 1002;
	private static final int DELETE_DEVICE 					= 1003;
	private static final int DESTROY_TASK 					= 1004;
	private static final int GET_ALL_TASK 					= 1005;
	private static final int PAUSE_TASK 					= 1006;
	private static final int RESUME_TASK 					= 1007;
	private static final int UPDATE_ALL_REMOTE_TASK 		= 1008;
	private static final int ADD_TASK 						= 1009;
	private static final int BIND_DEVICE 					= 1010;
	private static final int LOGIN_OUT						= 1011;
	private static final int RENAME_DEVICE					= 1012;
	private static final int OPEN_VIPCHANNEL                = 1013;
	private static final int OPEN_LXCHANNEL                 = 1014;
	private static final int GET_DOWNLOAD_PATH  = 1015;

	public static final int MSG_GET_ALL_REMOTE_TASK_SUCCESS 	= 2000;
	public static final int MSG_GET_ALL_REMOTE_TASK_FAILED 		= 2001;
	public static final int MSG_UPADATE_REMOTE_TASKS 			= 2002;
	public static final int MSG_PAUSE_REMOTE_TASK 				= 2003;
	public static final int MSG_RESUME_REMOTE_TASK				= 2004;
	public static final int MSG_DELETE_REMOTE_TASK 				= 2005;
	public static final int MSG_OPERATE_REMOTE_TASK_FAILED 		= 2006;
	public static final int MSG_DELETE_REMOTE_TASK_SUCCESS 		= 2007;
	public static final int MSG_LOGIN							= 2008;
	public static final int MSG_PAUSE_TASK 						= 2009;
	public static final int MSG_RESUME_TASK 					= 2010;
	public static final int MSG_DESTROY_TASK 					= 2011;
	public static final int MSG_GET_DEVICE_OVER                 = 2012;
	public static final int MSG_DELETE_DEVICE 					= 2013;

	/**
	 * Volatile so the double-checked lock in getInstance never sees a half-built instance.
	 */
	private static volatile RemoteControl remoteControl = null;

	/**
	 * Static flags shared by the handler thread, the Timer thread and the polling threads.
	 * isGettingTasks blocks overlapping task listings and delays pause, resume, destroy and
	 * channel requests. isNormalGettingTasks marks a listing the user asked for, not a timer
	 * refresh.
	 */
	public static boolean isGettingDevices = false;
	public static boolean isGettingTasks = false;
	public static boolean isNormalGettingTasks = false;
	private Context context;
	private Handler activityHandler;

	/**
	 * The LOGIN handler sets this before the login result is known, and loginCallBack sets it
	 * again. Timer refreshes list tasks for this device.
	 */
	private int currentDeviceId = -1;	// 当前登录的设备id
	/**
	 * Read by GET_DOWNLOAD_PATH, which treats 0 or less as 10; both callers cap the count at 30.
	 */
	private int path_num = -1;	// 刚登录成功时，用户设置的路径数	

	/**
	 * Native callbacks append to these lists, and the task list object itself goes to the UI as
	 * msg.obj. A later clear() also empties what the UI holds.
	 */
	private List<RemoteDevice> devices;
	private List<RemoteTask> remoteTasks;
	private List<String> remotePaths;

	private Timer mTaskUpdateTimer = null;  // 任务更新定时器

	public int getCurrentDeviceId() {
		return currentDeviceId;
	}

	public void setCurrentDeviceId(int currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	public List<RemoteDevice> getDevices() {
		return devices;
	}

	public List<String> getRemotePaths() {
		return remotePaths;
	}

	public void setRemotePaths(List<String> remotePaths) {
		this.remotePaths = remotePaths;
	}

	private RemoteTask tempTask;

	/**
	 * -1 means not yet known, 0 means the device list was non-empty, and 1 means it was empty or
	 * the query failed with 1005. clearInstance resets it to -1.
	 */
	public static int userBindedDeviceType = -1;

	/**
	 * The first call builds the instance, starts its handler thread and runs startRemoteControl.
	 * Every call replaces the stored context, so toasts use the most recent caller's context.
	 */
	public static RemoteControl getInstance(Context context) {
		if (remoteControl == null) {
			synchronized (RemoteControl.class) {
				if (remoteControl == null) {
					RemoteControl instance = new RemoteControl();
					instance.startRemoteControl();
					remoteControl = instance;
				}
			}
		}
		remoteControl.context = context;
		return remoteControl;
	}

	/**
	 * Field initializers run before this body, so mMessageThread already exists. Its start()
	 * leaves mMessageQueue ready before the constructor returns.
	 */
	private RemoteControl() {
		mMessageThread.start();
	}

	/**
	 * A Handler with no handleMessage override does nothing with a message. Callback results
	 * posted after this are dropped until setActivityHandler installs a real one.
	 */
	public void reset()
	{
		activityHandler = new Handler();
	}
	
	/**
	 * Quitting the looper drops queued requests, and the native side is released through uninit.
	 * Nulling the singleton makes the next getInstance build a new thread and call init again.
	 */
	public void clearInstance() {
		mMessageQueue.getLooper().quit();
		userBindedDeviceType = -1;
		isGettingDevices = false;
		isGettingTasks = false;
		isNormalGettingTasks = false;
		if(remoteControl != null) {
			remoteControl.uninit();  // 释放jni资源
		}
		remoteControl = null;
	}

	public Handler getActivityHandler() {
		return activityHandler;
	}

	public void setActivityHandler(Handler activityHandler) {
		this.activityHandler = activityHandler;
	}

	/**
	 * The lists are created before init, so callbacks that arrive later find them non-null.
	 */
	public void startRemoteControl() {
		devices = new ArrayList<RemoteDevice>();
		remoteTasks = new ArrayList<RemoteTask>();
		remotePaths = new ArrayList<String>(10);

		// This instance is passed, so getInstance publishes remoteControl only after this returns.
		init(this);  // 启动jni
	}

	public int getCurrentLoginedDeviceId(){
		return mCurrentLonginedDeviceID;
	}
	
	/*
	 * 远程任务列表更新，被一段时间调用一次 
	 */
	private void downloadTaskListUpdate(int deviceId) {
		if (isGettingTasks) {
			return;
		}
		remoteTasks.clear();
		isGettingTasks = true;
		int ret = queryTasks(deviceId);
		if (ret != 0) {
			isGettingTasks = false;
		}
	}

	/**
	 * The two ints travel in a Bundle as JNI_BRIDGE, so the handler thread, not the caller, runs
	 * the native sendMessageHandler.
	 */
	public void sendMessage(int callBack, int userData) {
		if(mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(JNI_BRIDGE);
			Bundle bundle = new Bundle();
			bundle.putInt("callBack", callBack);
			bundle.putInt("userData", userData);
			
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	/*
	 * C回调 
	 */
	private void loginCallBack(int path_num, int deviceId, int errorCode) {
		this.path_num = path_num;
		this.currentDeviceId = deviceId;

		if (errorCode == 0) {
			mCurrentLonginedDeviceID = deviceId;
			remotePaths.clear();
			getControlPaths(deviceId, path_num>30?30:path_num);
		}

		activityHandler.obtainMessage(10003, deviceId, errorCode).sendToTarget();
	}

	/*
	 * C回调 
	 */
	private void deleteDeviceCallBack(int deviceId, int errorCode) {
		if (activityHandler != null) {
			Message deleteMsg = activityHandler.obtainMessage();
			deleteMsg.arg1 = deviceId;
			deleteMsg.arg2 = errorCode;
			deleteMsg.sendToTarget();
		}
	}

	/**
	 * C回调
	 * @param deviceId 被重命名的设备id
	 * @param errorCode 错误码  0就是OK
	 */
	private void renameDeviceCallBack(int deviceId,int errorCode){
		if (activityHandler != null) {
			Message deleteMsg = activityHandler.obtainMessage();
			deleteMsg.arg1 = errorCode;
			deleteMsg.arg2 = deviceId;
			deleteMsg.sendToTarget();
		}
	}

	/**
	 * Posts 10000 with arg1 error and arg2 device id; obj holds a new RemoteDevice only when
	 * error_code is 0. The bind is reported to StatReporter even when no handler is set.
	 * BIND_DEVICE reuses this for immediate failures, with id -1, type 0 and an empty name.
	 */
	private void bindDeviceCallBack(int error_code, int deviceID, int deviceType, String deviceName) {
		if (activityHandler != null) {
			Message message = activityHandler.obtainMessage(10000);
			if(error_code==0) {
				RemoteDevice device = new RemoteDevice(deviceID, deviceType, deviceName);
				message.obj = device;
			}
			message.arg1 = error_code;
			message.arg2 = deviceID;
			message.sendToTarget();
		}
		
		// 添加绑定设备上报
		StatReporter.getInstance().reportRemoteBind(deviceType, error_code, deviceID);
	}

	/**
	 * Posts 10006 with arg1 errorCode. ADD_TASK calls it when createTask fails at once.
	 */
	private void createTaskCallBack(int errorCode) {
		activityHandler.obtainMessage(10006, errorCode, 0).sendToTarget();
	}


	/**
	 * @param taskAction 1，pause;2,resume;3,delete
	 */
	private void taskActionCallBack(long taskId, int taskAction, int errorCode) {
		if (errorCode == 0) {
			switch (taskAction) {
			case 1:
				CommonUtils.showToast(context, "暂停任务提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message pauseMsg = activityHandler.obtainMessage();
					pauseMsg.what = 103;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					pauseMsg.setData(data);
					pauseMsg.sendToTarget();
				}
				break;
			case 2:
				CommonUtils.showToast(context, "继续下载提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message resumeMsg = activityHandler.obtainMessage();
					resumeMsg.what = 102;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					resumeMsg.setData(data);
					resumeMsg.sendToTarget();
				}
				break;
			case 3:
				CommonUtils.showToast(context, "删除任务提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message destroyMsg = activityHandler.obtainMessage();
					destroyMsg.what = 101;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					destroyMsg.setData(data);
					destroyMsg.sendToTarget();
				}
				break;
			}
		} else {
			switch (taskAction) {
			case 1:
				if (errorCode == -1) {
					CommonUtils.showToast(context, "暂停任务提交超时", Toast.LENGTH_LONG);
				} else {
					CommonUtils.showToast(context, "暂停任务提交失败", Toast.LENGTH_LONG);
				}
				if (activityHandler != null) {
					Message pauseMsg = activityHandler.obtainMessage();
					pauseMsg.what = 100;
					pauseMsg.arg1 = errorCode;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					pauseMsg.setData(data);
					pauseMsg.sendToTarget();
				}
				break;
			case 2:
				// Error 303 on resume shows the success text, but the UI still receives what 100
				// with arg1 303.
				if (errorCode == 303) {
					CommonUtils.showToast(context, "继续下载提交成功", Toast.LENGTH_LONG);
				} else if (errorCode == -1) {
					CommonUtils.showToast(context, "继续下载提交超时", Toast.LENGTH_LONG);
				} else {
					CommonUtils.showToast(context, "继续下载提交失败", Toast.LENGTH_LONG);
				}
				if (activityHandler != null) {
					Message resumeMsg = activityHandler.obtainMessage();
					resumeMsg.what = 100;
					resumeMsg.arg1 = errorCode;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					resumeMsg.setData(data);
					resumeMsg.sendToTarget();
				}
				break;
			case 3:
				if (errorCode == -1) {
					CommonUtils.showToast(context, "删除任务提交超时", Toast.LENGTH_LONG);
				} else {
					CommonUtils.showToast(context, "删除任务提交失败", Toast.LENGTH_LONG);
				}
				if (activityHandler != null) {
					Message deleteMsg = activityHandler.obtainMessage();
					deleteMsg.what = 100;
					deleteMsg.arg1 = errorCode;
					Bundle data = new Bundle();
					data.putLong("taskId", taskId);
					deleteMsg.setData(data);
					deleteMsg.sendToTarget();
				}
				break;
			}
		}	
	}
	
	/**
	 * Posts what 104 with arg1 errorCode and the taskId bundle. Used for native results and for
	 * immediate failures of OPEN_VIPCHANNEL.
	 */
	private void openVipChannelCallBack(long taskId,int errorCode){
		if (activityHandler != null) {
			Message message = activityHandler.obtainMessage();
			message.what = 104;
			message.arg1 = errorCode;
			Bundle data = new Bundle();
			data.putLong("taskId", taskId);
			message.setData(data);
			message.sendToTarget();
		}
	}

	/**
	 * Same shape as the VIP channel callback but with what 105.
	 */
	private void openLxChannelCallBack(long taskId,int errorCode){
		if (activityHandler != null) {
			Message message = activityHandler.obtainMessage();
			message.what = 105;
			message.arg1 = errorCode;
			Bundle data = new Bundle();
			data.putLong("taskId", taskId);
			message.setData(data);
			message.sendToTarget();
		}
	}
	
	/*
	 * C回调，预添加到remoteTask 
	 */
	private void addRemoteTaskItem(RemoteTask task) {
		if (isGettingTasks == false) {
			return;
		}
		try {
			RemoteTask clone = (RemoteTask) task.clone();
			remoteTasks.add(0, clone);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a task listing. The flag is cleared first, so threads polling isGettingTasks can go on.
	 * The what code depends on whether the listing was user-initiated, and obj is the live
	 * remoteTasks list.
	 */
	private void addRemoteTaskSuccess() {
		isGettingTasks = false;
		if (activityHandler != null) {
			Message succeesMsg = activityHandler.obtainMessage();
			if(isNormalGettingTasks) {
				isNormalGettingTasks = false;
				succeesMsg.what = MSG_GET_ALL_REMOTE_TASK_SUCCESS;
			} else {
				succeesMsg.what = MSG_UPADATE_REMOTE_TASKS;
			}
			succeesMsg.obj = remoteTasks;
			succeesMsg.sendToTarget();
		}
	}

	/*
	 * C回调 
	 */
	private void getRemoteTasksFailed(int errorCode) {
		isGettingTasks = false;
		if(isNormalGettingTasks) {
			if(errorCode == -1) {
				CommonUtils.showToast(context, "获取远程任务列表失败,网络超时", Toast.LENGTH_LONG);
			}else{
				CommonUtils.showToast(context, "获取远程任务列表失败，错误码" + errorCode, Toast.LENGTH_LONG);
			}
		}

		isNormalGettingTasks = false;

		if (activityHandler != null) {
			Message errorMsg = activityHandler.obtainMessage();
			errorMsg.arg1 = errorCode;
			errorMsg.what = MSG_GET_ALL_REMOTE_TASK_FAILED;
			errorMsg.sendToTarget();
		}
	}

	/*
	 * C回调，预添加到devices 
	 */
	private void jniAddDeviceItem(RemoteDevice device, int position) {
		if (isGettingDevices == false) {
			return;
		}
		try {
			RemoteDevice clone = (RemoteDevice) device.clone();
			devices.add(clone);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * C回调--提交设备列表到UI
	 */
	private void GetDeviceSuccessCallBack() {
		activityHandler.obtainMessage(10001, devices).sendToTarget();

		//设置userBindedDeviceType的值
		if(userBindedDeviceType != 0){
			if(devices!=null && devices.size()>0){
				userBindedDeviceType = 0;

				//判断下本地保存的设备是否还在设备列表中
				boolean isInDeviceList = false;
				boolean hasSaved = RemoteDeviceStore.hasSavedDevice();
				RemoteDevice storedDevice = RemoteDeviceStore.loadSavedDevice();
				
				if (hasSaved == true) {
					int size = devices.size();
					for (int i = 0; i < size; ++i) {
						if (storedDevice.deviceId == devices.get(i).deviceId) {
							isInDeviceList = true;
							break;
						}
					}
					//本地储存的设备已经不存在，则直接清除存储的设备信息
					if (isInDeviceList == false) {
						RemoteDeviceStore.clearDeviceInfo();
					}
				}
			}else{
				userBindedDeviceType = 1;
				RemoteDeviceStore.clearDeviceInfo();
			}
		}

		isGettingDevices = false;
	}

	/*
	 * C回调--设备列表获取失败
	 */
	private void GetDeviceFailedCallBack(int errorCode) {
		if(errorCode == 10004) {
			remoteControl.init(remoteControl);
		}

		isGettingDevices = false;
		activityHandler.obtainMessage(10002, errorCode, 0).sendToTarget();

		if (errorCode == 1005) {
			userBindedDeviceType = 1;
			RemoteDeviceStore.clearDeviceInfo();
		}
	}

	private void controlPathsCallBack(String path) {
		// Paths accumulate in arrival order until a successful login or GET_DOWNLOAD_PATH clears the list.
		remotePaths.add(new String(path));
	}
	
	/**
	 * Posts 10005 with arg1 errorCode; the paths themselves are in remotePaths.
	 */
	private void getDownloadPathsCallBack(int errorCode){
	    		activityHandler.obtainMessage(10005, errorCode, 0)
				.sendToTarget();
	}
	//native method
	private native int init(RemoteControl control);

	private native int uninit();

	private native int queryDevices();

	private native int login(int deviceId);

	private native int logout();

	private native int deleteDevice(int deviceId);

	private native int renameDevice(int deviceId, String name);

	private native int querySpace(String path);

	private native int queryTasks(int deviceId);

	private native int destroyTask(long taskID, boolean deleteTmpFile);

	private native int getTask(long taskID);

	private native int pauseTask(long taskID);

	private native int resumeTask(long taskID);

	private native int getControlPaths(int deviceId, int num);

	private native int createTask(int deviceId, int taskType, String path, String name, String url, boolean needsetPath, boolean needsetName);

	private native int bindDevice(String bindName);

	private native int queryBtSubtasks();

	private native int getBtSubtask(long taskID);

	private native int getTaskRunningStatus(long taskID);

	private native int openVipChannel(long taskID);

	private native int openLxChannel(long taskID);
	
	private static native int sendMessageHandler(int callBack,int userData);
	
	/**
	 * Runs on the Timer's thread and only posts UPDATE_ALL_REMOTE_TASK, so the query itself runs
	 * on the handler thread. It skips a tick while a listing is running or the download service
	 * check returns false.
	 */
	private class TaskUpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mMessageQueue == null || isGettingTasks 
					|| CommonUtils.isDownloadServiceRunningFor(context) == false){
				return;
			}
			mMessageQueue.sendEmptyMessage(UPDATE_ALL_REMOTE_TASK);
		}
	};

	/**
	 * Calling it again while the timer exists does nothing. The first tick runs at once, then one
	 * every 15000 ms.
	 */
	public void startUpdateTaskTimer() {
		if(mTaskUpdateTimer == null) {
			mTaskUpdateTimer = new Timer();
			mTaskUpdateTimer.schedule(new TaskUpdateTimerTask(), 0, 15000L);
		}
	}

	/**
	 * Set to null because a cancelled Timer cannot take new tasks, so the next start builds a
	 * fresh one.
	 */
	public void stopUpdateTaskTimer() {
		if(mTaskUpdateTimer != null) {  // 停止定时器
			mTaskUpdateTimer.cancel();
			mTaskUpdateTimer = null;
		}
	}

	/**
	 * Assigned inside MessageThread.start; every request is queued through it.
	 */
	private Handler mMessageQueue;
	private MessageThread mMessageThread = new MessageThread("RemoteControlHandlerThread");

	private class MessageThread extends HandlerThread {
		public MessageThread(String name) {
			super(name);
		}

		@Override
		public void start() {
			super.start();
			Looper looper=getLooper();
			mMessageQueue=new Handler(looper){
				@Override
				public void handleMessage(Message msg) {
					// taskId is read for every message and is 0 when none was set. arg2 matters
					// only for DESTROY_TASK, and otaskId and deleteTmpFile are final copies for
					// the polling Runnables.
					long taskId = msg.getData().getLong("taskId");
					int user_data = msg.arg2; 
					final boolean deleteTmpFile = user_data != 0;
					final long otaskId = taskId;
					int ret = 0; 
					switch (msg.what) {
					case JNI_BRIDGE:
						Bundle bundle = msg.getData();
						int callBack = bundle.getInt("callBack");
						int userData = bundle.getInt("userData");
						sendMessageHandler(callBack, userData);
						break;
					// A query already in progress answers at once with 10002 and arg1 -10. A
					// nonzero queryDevices return clears the flag and reports that code.
					case QUERY_DEVICE:
						if (isGettingDevices == false) {
							isGettingDevices = true;
							devices.clear();
							ret = queryDevices();
							if (ret != 0) {
								isGettingDevices = false;
								activityHandler.obtainMessage(10002, ret, 0).sendToTarget();
							}
						} else {
							activityHandler.obtainMessage(10002, -10, 0).sendToTarget();
						}
						break;
					// An immediate failure posts 10003 with the same arg layout as loginCallBack,
					// so the UI handles both alike.
					case LOGIN:
						int deviceId = msg.arg1;
						ret = login(deviceId);
						currentDeviceId = deviceId;
						if (ret != 0) {
							activityHandler.obtainMessage(10003, deviceId, ret).sendToTarget();
						}
						break;
					case DELETE_DEVICE:
						ret = deleteDevice(msg.arg1); ////删除设备
						if(ret != 0) {
							CommonUtils.showToast(context, "删除设备失败!", Toast.LENGTH_LONG);
							if(activityHandler != null) {
								Message deleteMsg = activityHandler.obtainMessage();
								deleteMsg.arg1 = msg.arg1;
								deleteMsg.arg2 = ret;
								deleteMsg.sendToTarget();
							}
						}
						break;
					// During a listing, a separate thread polls isGettingTasks every 500 ms and
					// then destroys the task, so the handler thread keeps processing callbacks.
					// Both paths report a nonzero result as delete action 3.
					case DESTROY_TASK:
						if(isGettingTasks) {
							Thread destroyThread = new Thread(new Runnable() {
								public void run() {
									try {
										while(isGettingTasks) {
											Thread.sleep(500);
										}
										int ret = destroyTask(otaskId, deleteTmpFile);
										if(ret != 0) {
											taskActionCallBack(otaskId, 3, ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							destroyThread.start();
						} else {
							ret = destroyTask(taskId, msg.arg2 != 0);
							if(ret != 0) {
								taskActionCallBack(taskId, 3, ret);
							}
						}
						break;
					// A request that arrives during a listing is dropped with no reply, and the
					// running listing's result serves instead.
					case GET_ALL_TASK:
						if(!isGettingTasks) {  // 防止重复调用
							remoteTasks.clear();
							isNormalGettingTasks = true;
							isGettingTasks = true;
							ret = queryTasks(msg.arg1);
							if (ret != 0) {
								getRemoteTasksFailed(ret);
							}
						}
						break;
					// Deferred with the same 500 ms polling thread as DESTROY_TASK; failures are
					// reported as action 1.
					case PAUSE_TASK:
						// 如果正在获取任务列表，等获取完毕再处理
						if(isGettingTasks) {
							Thread pauseThread = new Thread(new Runnable() {
								public void run() {
									try {
										while(isGettingTasks) {
											Thread.sleep(500);
										}
										int ret = pauseTask(otaskId);
										if(ret != 0) {
											taskActionCallBack(otaskId, 1, ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							pauseThread.start();
						} else {
							ret = pauseTask(otaskId);
							if(ret != 0) {
								taskActionCallBack(otaskId, 1, ret);
							}
						}
						break;
					// Same deferral as pause; failures are reported as action 2.
					case RESUME_TASK:
						// 如果正在获取任务列表，等获取完毕再处理
						if(isGettingTasks) {
							Thread resumeThread = new Thread(new Runnable() {
								public void run() {
									try {
										while(isGettingTasks) {
											Thread.sleep(500);
										}
										int ret = resumeTask(otaskId);
										if(ret != 0) {
											taskActionCallBack(otaskId, 2, ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							resumeThread.start();
						} else {
							ret = resumeTask(otaskId);
							if(ret != 0) {
								taskActionCallBack(otaskId, 2, ret);
							}
						}
						break;
					case UPDATE_ALL_REMOTE_TASK:
						downloadTaskListUpdate(currentDeviceId);
						break;
					// A missing path becomes the string "null" and is then replaced by the default
					// path of the device whose id is arg1. With no path and device 4 defaulting to
					// "/d", path becomes "/d" and hasTaskPath is true. taskName must not be null,
					// because equals is called on it.
					case ADD_TASK:
						String taskUrl =  msg.getData().getString("remote_task_url");
						String taskName = msg.getData().getString("remote_task_name");
						String downloadPath = msg.getData().getString("device_path");
						if (downloadPath == null) {
							downloadPath = "null";
						}
						// 设备的默认下载路径
						for(RemoteDevice dev : devices) {
							if(downloadPath.equals("null") && dev.deviceId == msg.arg1) {
								downloadPath = dev.defaultDownloadPath;
								break;
							}
						}
						boolean hasTaskName = !taskName.equals("null");
						boolean hasTaskPath = !downloadPath.equals("null");

						// Only the URL and name are URL-encoded; the path goes as is. If encoding
						// throws, both keep their original text.
						try {
							taskUrl = URLEncoder.encode(taskUrl, "UTF-8");
							taskName = URLEncoder.encode(taskName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						ret = createTask(msg.arg1, 0, downloadPath, taskName, taskUrl, hasTaskPath, hasTaskName);
						if (ret != 0) {
							createTaskCallBack(ret);
						}
						break;
					case BIND_DEVICE:
						String bindinfo = (String) msg.obj;
						int error_code = bindDevice(bindinfo);
						if(error_code != 0) {
							bindDeviceCallBack(error_code, -1, 0, "");
						}						
						break;
					case LOGIN_OUT:
						logout();
						break;

					// msg.obj carries the new name, and a nonzero result shows a toast before
					// posting through renameDeviceCallBack.
					case RENAME_DEVICE:
						int mDeviceId = msg.arg1;
						String name = (String) msg.obj;
						int rDeviceError = renameDevice(mDeviceId, name);
						if(rDeviceError != 0) {
							CommonUtils.showToast(context, "重命名设备失败", Toast.LENGTH_LONG);
							renameDeviceCallBack(mDeviceId, rDeviceError);
						}
						break;

					// Same deferral pattern as the task actions; failures go through
					// openVipChannelCallBack, and the LX channel case below mirrors it.
					case OPEN_VIPCHANNEL:
						if(isGettingTasks) {
							Thread openVipThread = new Thread(new Runnable() {
								public void run() {
									try {
										while(isGettingTasks) {
											Thread.sleep(500);
										}
										int ret = openVipChannel(otaskId);
										if(ret != 0) {
											openVipChannelCallBack(otaskId,ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							openVipThread.start();
						} else {
							ret = openVipChannel(otaskId);
							if(ret != 0) {
								openVipChannelCallBack(otaskId,ret);
							}
						}
						break;
					case OPEN_LXCHANNEL:
						if(isGettingTasks) {
							Thread openLxThread = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										while(isGettingTasks) {
											Thread.sleep(500);
										}
										int ret = openLxChannel(otaskId);
										if(ret != 0) {
											openLxChannelCallBack(otaskId,ret);
										}										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							openLxThread.start();
						}else{
							ret = openLxChannel(otaskId);
							if(ret != 0) {
								openLxChannelCallBack(otaskId,ret);
							}
						}
						break;
					// Uses the logged-in device id. A path count of 0 or less is stored back as
					// 10, and the request is capped at 30.
					case GET_DOWNLOAD_PATH:
						remotePaths.clear();
						if(path_num<=0){
							path_num=10;
						}
						getControlPaths(mCurrentLonginedDeviceID, path_num>30?30:path_num);
						break;
					default:
						break;
					}
				}
			};
		}
	}

	public native byte[] extractFileNameFromeMuleUrl(String url);


	/**
	 * Each public_ method returns the connection state. A nonzero state is handed back and nothing
	 * is queued; the actual result arrives later through activityHandler.
	 */
	public int public_queryDevices(){
		int ret = RemoteDeviceStore.getConnectionState();
		if (ret == 0) {
			if (mMessageQueue != null) {
				mMessageQueue.obtainMessage(QUERY_DEVICE).sendToTarget();
			}
		} 
		return ret;
	}

	public int public_login(int deviceID){
		int ret = RemoteDeviceStore.getConnectionState();
		if (ret == 0){
			if (mMessageQueue!=null){
				Message msg  = mMessageQueue.obtainMessage(LOGIN);
				msg.arg1 = deviceID;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_deleteDevices(int deviceID){
		int ret = RemoteDeviceStore.getConnectionState();
		if (ret == 0){
			if(mMessageQueue!=null){
				Message msg = mMessageQueue.obtainMessage(DELETE_DEVICE);
				msg.arg1 = deviceID;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_bindDevices(String osel_Info){
		int ret = RemoteDeviceStore.getConnectionState();
		if (ret == 0){
			if (mMessageQueue!=null){
				Message msg = mMessageQueue.obtainMessage(BIND_DEVICE);
				msg.obj = osel_Info;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_renameDevices(int deviceID,String dname){
		int ret  = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(RENAME_DEVICE);
				msg.arg1 = deviceID;
				msg.obj = dname;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	/**
	 * The delete-temp-file flag travels as arg2, 1 or 0, and DESTROY_TASK turns it back into a
	 * boolean.
	 */
	public int public_destroyTask(long taskID,boolean deleteTmpFile){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(DESTROY_TASK);
				Bundle b = new Bundle();
				b.putLong("taskId",taskID);
				msg.setData(b);
				msg.arg2 = deleteTmpFile==true?1:0;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	/**
	 * Results arrive as MSG_GET_ALL_REMOTE_TASK_SUCCESS or FAILED. A call made during a running
	 * listing gets no separate reply.
	 */
	public int public_getAllRemoteTask(int deviceID){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(GET_ALL_TASK);
				msg.arg1 = deviceID;
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_pauseTask(long taskID){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(PAUSE_TASK);
				Bundle b = new Bundle();
				b.putLong("taskId",taskID);
				msg.setData(b);
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_resumeTask(long taskID){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(RESUME_TASK);
				Bundle b = new Bundle();
				b.putLong("taskId",taskID);
				msg.setData(b);
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_openVipChannel(long taskID){
	    int ret = RemoteDeviceStore.getConnectionState();
        if(ret == 0){
            if(mMessageQueue!=null){
                Message msg = mMessageQueue.obtainMessage(OPEN_VIPCHANNEL);
                Bundle b = new Bundle();
                b.putLong("taskId",taskID);
                msg.setData(b);
                msg.sendToTarget();
            }
        }
        return ret;
    }
	
	public int public_openLxChannel(long taskID){
	    int ret = RemoteDeviceStore.getConnectionState();
	    if(ret == 0){
	        if (mMessageQueue != null) {
	            Message msg = mMessageQueue.obtainMessage(OPEN_LXCHANNEL);
	            Bundle b = new Bundle();
	            b.putLong("taskId",taskID);
	            msg.setData(b);
	            msg.sendToTarget();
	        }
	    }
	    return ret;
	}

	/**
	 * targetPath may be null to use the device default. fileName must be non-null, and the string
	 * "null" marks an absent name.
	 */
	public int public_createTask(int deviceID,String targetPath,String torrentUrl,String fileName){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(ADD_TASK);
				msg.arg1 = deviceID;
				Bundle b = new Bundle();
				b.putString("device_path",targetPath);
				b.putString("remote_task_url", torrentUrl);
				b.putString("remote_task_name", fileName);
				msg.setData(b);
				msg.sendToTarget();
			}
		}
		return ret;
	}

	public int public_loginout(){
		int ret = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(LOGIN_OUT);
				msg.sendToTarget();
			}
		}
		return ret;
	}
	
	/**
	 * Clears remotePaths and refills it through controlPathsCallBack for the device that last
	 * logged in successfully.
	 */
	public int public_getDownloadPaths(){
		int ret  = RemoteDeviceStore.getConnectionState();
		if(ret == 0){
			if(mMessageQueue!= null){
				Message msg = mMessageQueue.obtainMessage(GET_DOWNLOAD_PATH);
				msg.sendToTarget();
			}
		}
		return ret;
	}
}
