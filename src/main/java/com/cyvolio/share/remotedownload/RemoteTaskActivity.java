/*
 * Shows the download tasks of one remote device in an in-progress tab and a finished tab, and lets
 * the user pause, resume, delete or speed up tasks one at a time or in a multi-select mode.
 * RemoteControl does the device and network work, and its results come back as messages to
 * mHandler. The handler clones task lists into wholeTasks, splits them with divideTaskByTaskState
 * and points currentTasks at the list for the active tab before the adapter redraws. Batch
 * operations store the number of requests sent, and the handler counts replies to know when to
 * close the progress dialog. A drop-down built from devices switches device, which logs in again
 * and reloads tasks once the login reply arrives.
 */
package com.cyvolio.share.remotedownload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.CameraActivity;
import com.cyvolio.share.LoginActivity;
import com.cyvolio.share.R;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.GuidePopupWindow;
import com.cyvolio.share.view.ProgressDialog2;

import java.util.ArrayList;
import java.util.List;

public class RemoteTaskActivity extends Activity implements OnClickListener{
	private PopupWindow popupWindow;
	/**
	 * Number of tabs. It sizes tabTextViews and bounds the loops in InitUI and onPageSelected, so
	 * clickImage and commonImage need at least this many entries.
	 */
	int offset_size = 2;//标签2个
	private TextView[] tabTextViews;
	private LinearLayout remoteDevicesRl;
	private TextView remoteTitle;
	private TextView deviceName;
	private ImageView btnBack;
	private ImageView selectAll;
	private RelativeLayout topbarRl;
	private ListView taskListView;
	private TaskAdapter mAdapter;
	/**
	 * Holds every task of the current device, cloned from the lists RemoteControl sends.
	 * downloadingTasks and finishedTasks are rebuilt from it and hold the same objects, so a flag
	 * changed through one list shows in the others.
	 */
	private List<RemoteTask> wholeTasks = new ArrayList<RemoteTask>();
	private List<RemoteTask> downloadingTasks = new ArrayList<RemoteTask>();
	private List<RemoteTask> finishedTasks = new ArrayList<RemoteTask>();
	/**
	 * Snapshot refilled by getSelectedTasks. The batch pause, resume and delete methods send
	 * requests for its entries, and the 2002 refresh uses it to carry selection across a reload.
	 */
	private List<RemoteTask> selectedTasks = new ArrayList<RemoteTask>();
	/**
	 * An alias of downloadingTasks or finishedTasks rather than a copy. TaskAdapter and the list
	 * click handlers index into it, so any reassignment must be followed by notifyDataSetChanged.
	 */
	private List<RemoteTask> currentTasks = new ArrayList<RemoteTask>();
	private RelativeLayout noTaskTipRl;
	/**
	 * Indexed by tab position: 0 for the downloading tab, 1 for the finished tab. commonImage
	 * below is indexed the same way.
	 */
	private int[] clickImage = {R.drawable.downloading_choosed,R.drawable.finished_choosed};
	private int[] commonImage = {R.drawable.downloading_normal,R.drawable.finished_normal};
	private RemoteControl mRemoteControl;
	/** 是否是多选模式 */
	private boolean isMultiSelectMode = false;
	private boolean isSelectAll = false;
	private ImageView multip_img1;
	private ImageView multip_img2;
	private ImageView multip_img3;
	private TextView multip_txt1;
	private TextView multip_txt2;
	private TextView multip_txt3;
	private LinearLayout multip_layout1;
	private LinearLayout multip_layout2;
	private LinearLayout multip_layout3;
	/** 文件详情的pop */
	PopupWindow seeFilePop;
	/** 设备名称 */
	private String currentDeviceName;
	/** 设备id */
	private int currentDeviceId;
	/** 设备类型 */
	private int currentDeviceType;
	/** 第一次使用这个页面时，会显示新手提示框 */
	private PrefsHelper mXLSharePrefence;
	/**
	 * Stays true until the first device-query reply, whether it succeeds or fails. That reply
	 * starts the first getRemoteTasks, so tasks are requested after the device list has been
	 * fetched once.
	 */
	private boolean isFirstUseRemoteList = true;
	private GuidePopupWindow mPop;
	private Button showNextBtn;
	private RemoteDevice currentDevice;
	/**
	 * Set only by DeviceItemListener. It makes the 10003 login reply fetch tasks for a user-chosen
	 * device, while the login sent from onCreate does not fetch tasks.
	 */
	private boolean isDeviceChangeLogin  = false;//切换设备后登录
	
	/**
	 * What codes this handler receives from RemoteControl; 2000-2002 and 10001-10003 are also
	 * handled below as literals.
	 */
	public static final int OPEN_VIP_CHANNEL = 104;
	public static final int OPEN_LX_CHANNEL = 105;
	public static final int REFRESH_DEVICES = 106;
	public static final int OPERATE_REMOTE_TASK_FAILED =100;
	public static final int DELETE_REMOTE_TASK = 101;
	public static final int RESUME_REMOTE_TASK = 102;
	public static final int PAUSE_REMOTE_TASK = 103;
	/**
	 * Active tab, 0 or 1, written by onPageSelected. The refresh and login replies use it to
	 * decide whether currentTasks becomes downloadingTasks or finishedTasks.
	 */
	private int currentTab;
	/**
	 * A no-argument Handler is bound to the Looper of the thread that builds the activity, so
	 * every case below runs on that thread and can touch views and the task lists directly.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OPERATE_REMOTE_TASK_FAILED:
				// arg1 of 104 is handled as the device being unbound: toast, then the stored
				// device info is cleared.
				if(msg.arg1 == 104){
					CommonUtils.showToast(RemoteTaskActivity.this, "检测到设备已经解绑，操作失败",Toast.LENGTH_LONG);
					RemoteDeviceStore.clearDeviceInfo();
				}	
				// currentOperateTaskNum is 0 after MenuPop resets it for a single request, so the
				// first reply closes the dialog. In a batch of 3, replies raise
				// finishedOperateTaskNum to 1, 2, then 3; at 3 both counters reset and the dialog
				// closes. Failure replies count toward that total too.
				if(currentOperateTaskNum==0){
					CommonUtils.dismissMessageDialog(mDialog);
				}else{
					finishedOperateTaskNum++;
					if(currentOperateTaskNum==finishedOperateTaskNum){
						finishedOperateTaskNum=0;
						currentOperateTaskNum=0;
						CommonUtils.dismissMessageDialog(mDialog);
					}
				}
				break;
			case DELETE_REMOTE_TASK:
				if(currentOperateTaskNum==0){
					CommonUtils.dismissMessageDialog(mDialog);
				}else{
					finishedOperateTaskNum++;
					if(currentOperateTaskNum==finishedOperateTaskNum){
						finishedOperateTaskNum=0;
						currentOperateTaskNum=0;
						CommonUtils.dismissMessageDialog(mDialog);
					}
				}
				// The task id arrives in the message Bundle under "taskId". The loop stops right
				// after remove, so iteration does not continue over the modified list.
				long taskId = msg.getData().getLong("taskId");
				for(RemoteTask task:wholeTasks){
					if(task.taskId == taskId){
						wholeTasks.remove(task);
						break;
					}
				}
				// Rebuilds the tab lists so the removed task leaves them as well. They are cleared
				// and refilled in place, so currentTasks still points at the right list.
				divideTaskByTaskState();
				mAdapter.notifyDataSetChanged();
				break;
			case RESUME_REMOTE_TASK:
				if(currentOperateTaskNum==0){
					CommonUtils.dismissMessageDialog(mDialog);
				}else{
					finishedOperateTaskNum++;
					if(currentOperateTaskNum==finishedOperateTaskNum){
						finishedOperateTaskNum=0;
						currentOperateTaskNum=0;
						CommonUtils.dismissMessageDialog(mDialog);
					}
				}
				long taskId2 = msg.getData().getLong("taskId");
				for(RemoteTask task:wholeTasks){
					if(task.taskId == taskId2){
						// State 1 is written locally right away so the row shows as downloading
						// before the next refresh. Both 1 and 2 sort into downloadingTasks, so no
						// re-split is needed.
						task.taskState = 1;
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case PAUSE_REMOTE_TASK:
				if(currentOperateTaskNum==0){
					CommonUtils.dismissMessageDialog(mDialog);
				}else{
					finishedOperateTaskNum++;
					if(currentOperateTaskNum==finishedOperateTaskNum){
						finishedOperateTaskNum=0;
						currentOperateTaskNum=0;
						CommonUtils.dismissMessageDialog(mDialog);
					}
				}
			long taskId3 = msg.getData().getLong("taskId");
				for(RemoteTask task:wholeTasks){
					if(task.taskId == taskId3){
						// State 2 is paused. As with resume, the task stays in the same tab, so
						// only a redraw is needed.
						task.taskState = 2;
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case OPEN_VIP_CHANNEL:
				CommonUtils.dismissMessageDialog(mDialog);
				// arg1 of 0, 2 or 4 counts as success. Setting vipChannel.isOpened makes MenuPop
				// show the channel as checked and not clickable the next time it opens.
				if(msg.arg1 == 0||msg.arg1==2||msg.arg1==4){
					CommonUtils.showToast(RemoteTaskActivity.this, "打开高速通道成功",Toast.LENGTH_LONG);
					long taskId4 = msg.getData().getLong("taskId");
					for(RemoteTask task:wholeTasks){
						if(task.taskId == taskId4){
							task.vipChannel.isOpened = true;
							break;
						}
					}
					mAdapter.notifyDataSetChanged();
				}else if(msg.arg1 ==107573){
					CommonUtils.showToast(RemoteTaskActivity.this, "已经打开了高速通道",Toast.LENGTH_LONG);
				}else if(msg.arg1 ==107572){
					CommonUtils.showToast(RemoteTaskActivity.this, "无法打开高速通道",Toast.LENGTH_LONG);
				}else if(msg.arg1 ==104){
					CommonUtils.showToast(RemoteTaskActivity.this, "检测到设备已经解绑，打开高速通道失败",Toast.LENGTH_LONG);
					RemoteDeviceStore.clearDeviceInfo();
				}else{
					CommonUtils.showToast(RemoteTaskActivity.this, "打开高速通道失败",Toast.LENGTH_LONG);
				}
				break;
			case OPEN_LX_CHANNEL:
				CommonUtils.dismissMessageDialog(mDialog);
				if(msg.arg1 == 0 || msg.arg1 == 2){
					CommonUtils.showToast(RemoteTaskActivity.this, "离线加速成功",Toast.LENGTH_LONG);
					long taskId5 = msg.getData().getLong("taskId");
					for(RemoteTask task:wholeTasks){
						if(task.taskId == taskId5){
							// MenuPop offers the lx action only while liXianChannel.state is 0, so
							// writing 3 turns that action off for this task.
							task.liXianChannel.state = 3;
							break;
						}
					}
					mAdapter.notifyDataSetChanged();
				}else if(msg.arg1 ==104){
						CommonUtils.showToast(RemoteTaskActivity.this, "检测到设备已经解绑，离线加速失败",Toast.LENGTH_LONG);
						RemoteDeviceStore.clearDeviceInfo();
				}else if(msg.arg1 ==31){
					CommonUtils.showToast(RemoteTaskActivity.this, "离线空间不足，离线加速失败",Toast.LENGTH_LONG);
				}else{
					CommonUtils.showToast(RemoteTaskActivity.this, "离线加速失败",Toast.LENGTH_LONG);
				}
				break;
			case 2000://获取任务列表成功
				CommonUtils.dismissMessageDialog(mDialog);
				// Each task is cloned so later edits to isSelected or taskState do not change
				// RemoteControl's list. A task whose clone throws is logged and left out.
				wholeTasks.clear();
				List<RemoteTask> ttList = (List<RemoteTask>)msg.obj;
				int mysize = ttList.size();
				for (int i = 0; i < mysize; i++) {
					RemoteTask task;
					try {
						task = ttList.get(i);
						RemoteTask temp = new RemoteTask();
						temp = task.clone();
						wholeTasks.add(temp);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
				// onPageSelected checks currentTasks before it is reassigned two lines below, so
				// the visibility check after the reassignment repeats that work for
				// downloadingTasks.
				onPageSelected(0);
				divideTaskByTaskState();
				currentTasks = downloadingTasks;
				if(currentTasks.size()==0){
					noTaskTipRl.setVisibility(View.VISIBLE);
					taskListView.setVisibility(View.GONE);
				}else{
					noTaskTipRl.setVisibility(View.INVISIBLE);
					taskListView.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				// The guide is shown once per install. The flag is written false before showing,
				// and the failure branch does the same, so the guide appears on first entry
				// whatever the result.
				if(mXLSharePrefence.getBoolean("remote_is_first_enter_task_list", true)){
					mXLSharePrefence.putBoolean("remote_is_first_enter_task_list", false);
					mPop.show(remoteDevicesRl);
				}
				break;
			case 2001://获取任务列表失败
				CommonUtils.dismissMessageDialog(mDialog);
				if(msg.arg1 ==104){
					CommonUtils.showToast(RemoteTaskActivity.this, "检测到设备已经解绑， 获取任务列表失败",Toast.LENGTH_LONG);
					RemoteDeviceStore.clearDeviceInfo();
				}
				if(mXLSharePrefence.getBoolean("remote_is_first_enter_task_list",true)){
					mXLSharePrefence.putBoolean("remote_is_first_enter_task_list", false);
					mPop.show(remoteDevicesRl);
				}
				break;
			case 2002://更新任务列表
				CommonUtils.dismissMessageDialog(mDialog);
				// Replaces wholeTasks like 2000, but keeps the current tab instead of switching
				// back to tab 0.
				List<RemoteTask> tempList = (List<RemoteTask>)msg.obj;
				wholeTasks.clear();
				for (RemoteTask task : tempList) {
					RemoteTask task1 = new RemoteTask();
					try {
						task1 = task.clone();
						// Fresh clones start unselected. In multi-select mode, selection survives a
						// periodic refresh by matching taskId against selectedTasks, the snapshot
						// last filled by getSelectedTasks.
						for(RemoteTask t: selectedTasks){
							if(isMultiSelectMode && task1.taskId == t.taskId){
								task1.isSelected = true;
								break;
							}
						}
						wholeTasks.add(task1);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
				divideTaskByTaskState();
				// Keeps currentTasks in step with currentTab after the split. Without this, it
				// would still point at the list that was just refilled, and that list could belong
				// to the other tab.
				if(currentTab==0){
					currentTasks = downloadingTasks;
				}else 
				{
					currentTasks = finishedTasks;
				}
				if(currentTasks.size()==0){
					noTaskTipRl.setVisibility(View.VISIBLE);
					taskListView.setVisibility(View.GONE);
				}else{
					taskListView.setVisibility(View.VISIBLE);
					noTaskTipRl.setVisibility(View.INVISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 10003://登录设备的结果
				// arg1 carries the device id and arg2 the result code. The device name is looked
				// up in devices to update the title bar.
				for(int i=0;i<devices.size();i++){
					if(devices.get(i).deviceId==msg.arg1){
						deviceName.setText(devices.get(i).name);
						break;
					}
				}
				// The old device's tasks are cleared whatever the result, so the list stays empty
				// until a task reply arrives.
				wholeTasks.clear();
				divideTaskByTaskState();
				if(currentTab==0){
					currentTasks = downloadingTasks;
				}else 
				{
					currentTasks = finishedTasks;
				}
				mAdapter.notifyDataSetChanged();
				// Only a user-initiated switch fetches tasks here. The login from onCreate leaves
				// the first fetch to the first device-query reply.
				if(isDeviceChangeLogin){
					isDeviceChangeLogin = false;
					CommonUtils.dismissMessageDialog(mDialog);
					getRemoteTasks();
				}
				// arg2 of 0 is success and shows nothing. 104 clears the device info, 101 reports
				// the device offline, and any other code is shown in the toast.
				if(msg.arg2 == 104){
					CommonUtils.showToast(RemoteTaskActivity.this, "检测到设备已经解绑，登录设备失败",Toast.LENGTH_LONG);
					RemoteDeviceStore.clearDeviceInfo();
				}else if(msg.arg2 == 101){
					CommonUtils.showToast(RemoteTaskActivity.this, "登录设备失败,设备不在线",Toast.LENGTH_LONG);
				}else if(msg.arg2 == 0){
				
				}else{
					CommonUtils.showToast(RemoteTaskActivity.this, "登录设备失败,错误码" + msg.arg2,Toast.LENGTH_LONG);
				}
				break;
			case 10001://查询设备成功
				// Online devices are inserted at index 0 and offline ones appended, so online
				// devices come first. The loop stops once devices holds 8; with 10 devices in the
				// reply, 8 are kept and the placeholder below makes 9.
				List<RemoteDevice> tempDeviceList = (List<RemoteDevice>)msg.obj;
				if(tempDeviceList!=null&&tempDeviceList.size()>0){//有设备
					List<RemoteDevice> ttDeviceList = new ArrayList<RemoteDevice>();
					try {
						for (RemoteDevice device : tempDeviceList) {
							RemoteDevice ttDevice = device.clone();
							ttDeviceList.add(ttDevice);
						}
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					// A clone failure stops copying at that device. Devices cloned before it still
					// replace the old list, and only when none were cloned are the old entries
					// kept.
					if (ttDeviceList.size() > 0) {
						devices.clear();
					}
					for (RemoteDevice device : ttDeviceList) {
						if (device.online) {
							devices.add(0, device);
						} else {
							devices.add(device);
						}
						
						// currentDevice moves to the fresh clone only when its id comes up before
						// the 8-device cap ends the loop.
						if(currentDeviceId==device.deviceId){
							currentDevice = device;
						}
						if(devices.size() >= 8){
							break;
						}
					}
					// An empty RemoteDevice is appended as the final "add device" row, which
					// DeviceItemListener recognises by its position.
					RemoteDevice lastAdd = new RemoteDevice();
					devices.add(lastAdd);
					// The drop-down is created only on the first tap of the device bar, so it can
					// still be null here.
					if(mListPopupWindow!=null){
						mListPopupWindow.setDevices(devices);
						mListPopupWindow.getAdapter().notifyDataSetChanged();
					}		
				}
				if(isFirstUseRemoteList){
					isFirstUseRemoteList = false;
					getRemoteTasks();
				}

				break;
			case 10002://查询设备失败，稍后重试
				if(isFirstUseRemoteList){
					isFirstUseRemoteList = false;
					getRemoteTasks();
				}
				// On failure the query is retried after 1000 ms through REFRESH_DEVICES. The
				// retries repeat until a query succeeds or onPause removes the pending message.
				Message msg2=mHandler.obtainMessage();
				msg2.what = REFRESH_DEVICES;
				mHandler.sendMessageDelayed(msg2, 1000);
				break;
			case REFRESH_DEVICES:
				mRemoteControl.public_queryDevices();
				break;
			default:
				break;
			}
		};
	};
	/** 操作的任务总数 */
	private int currentOperateTaskNum = 0;
	/** 已经操作完成的任务数 */
	private int finishedOperateTaskNum = 0;
	private DevicesPopupWindow mListPopupWindow;
	private ProgressDialog2 mDialog;
	/**
	 * 根据任务状态分类
	 */
	void divideTaskByTaskState(){
		downloadingTasks.clear();
		finishedTasks.clear();
		for(RemoteTask task:wholeTasks){
			if(task.taskState==3){
				finishedTasks.add(task);
			}else{
				downloadingTasks.add(task);
			}
		}
	}
	/**
	 * 进入多选模式
	 */
	private void enterMultiSelectMode(){
		selectAll.setVisibility(View.VISIBLE);
		isMultiSelectMode = true;
		isSelectAll = false;
		remoteTitle.setText("");
		Animation mTitleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		topbarRl.setVisibility(View.VISIBLE);
		topbarRl.startAnimation(mTitleDownAnimation);
		showMultipleSelectMenu();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 退出多选模式
	 */
	public void quitMultiSelectMode(){
		selectAll.setVisibility(View.GONE);
		topbarRl.setVisibility(View.VISIBLE);
		remoteTitle.setText("家里的路由器");
		isMultiSelectMode = false;
		for(RemoteTask task:currentTasks){
			task.isSelected = false;
		}
		// popupWindow is created by showMultipleSelectMenu, so this requires multi-select mode to
		// have been entered at least once.
		popupWindow.dismiss();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 多选模式下出现的弹出菜单
	 */
	public void showMultipleSelectMenu(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.multip_menu_pop, null, true);
		multip_layout1 = (LinearLayout)dialogLayout.findViewById(R.id.multip_layout1);
		multip_layout2 = (LinearLayout)dialogLayout.findViewById(R.id.multip_layout2);
		multip_layout3 = (LinearLayout)dialogLayout.findViewById(R.id.multip_layout3);
		multip_img1 = (ImageView)dialogLayout.findViewById(R.id.multip_img1);
		multip_img2 = (ImageView)dialogLayout.findViewById(R.id.multip_img2);
		multip_img3 = (ImageView)dialogLayout.findViewById(R.id.multip_img3);
		multip_txt1 = (TextView)dialogLayout.findViewById(R.id.multip_txt1);
		multip_txt2 = (TextView)dialogLayout.findViewById(R.id.multip_txt2);
		multip_txt3 = (TextView)dialogLayout.findViewById(R.id.multip_txt3);
		multip_layout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMultipleItemMenuClick(0);
			}
		});
		multip_layout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMultipleItemMenuClick(1);
			}
		});
		multip_layout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMultipleItemMenuClick(2);
			}
		});
		// Must run after the multip_ fields are assigned above, since it writes their text and
		// visibility.
		showOperateMenu();
		// Created non-focusable, so list taps still reach the ListView while the menu is showing.
		popupWindow = new PopupWindow(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				
			}
		});
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation((View) findViewById(R.id.father_layout),  Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		popupWindow.update();
	}
	
	/**
	 * Delete goes through a confirmation dialog first, while resume and pause send their requests
	 * at once.
	 */
	protected void onMultipleItemMenuClick(int i) {
		switch(i){
		case 0:
			showDeleteTasksDialog();
			break;
		case 1:
			resumeRemoteTasks();
			break;
		case 2:
			pauseRemoteTasks();
			break;
		}
	}

	/**
	 * 显示操作菜单，根据选中的任务状态，判断那些menu应该显示
	 */
	private void showOperateMenu(){
		boolean show_delete_menu = false;
		boolean show_operate_menu1 = false;
		boolean show_operate_menu2 = false;
		List<RemoteTask> ttList = getSelectedTasks();
		// An empty selection resets isSelectAll, so the next select-all tap selects every item.
		if(ttList.size()==0){
			remoteTitle.setText("没有选中任何项");
			isSelectAll = false;
		}else{
			remoteTitle.setText("已选中" + ttList.size() + "项");
			show_delete_menu = true;
			show_operate_menu1 = true;
			show_operate_menu2 = true;
		}
		for(RemoteTask task:ttList){
			if(task.taskState == 1 ||task.taskState == 0){//下载中或等待
				show_operate_menu1 = false;
			}
			if(task.taskState == 3 || task.taskState == 5){
				show_operate_menu1 = false;
				show_operate_menu2 = false;
			}
			if(task.taskState == 2){//暂停
				show_operate_menu2 = false;
			}
			if(task.taskState == 4){//失败
				show_operate_menu2 = false;
			}
		}
		multip_txt1.setText(R.string.delete);
		multip_txt2.setText(R.string.continue_download);
		multip_txt3.setText(R.string.pause_download);
		multip_layout1.setVisibility(show_delete_menu?View.VISIBLE:View.GONE);
		multip_layout2.setVisibility(show_operate_menu1?View.VISIBLE:View.GONE);
		multip_layout3.setVisibility(show_operate_menu2?View.VISIBLE:View.GONE);
	}
	
	/**
	 * 全选状态之间的切换
	 */
	private void selectAll(){
		isSelectAll = !isSelectAll;
		for(RemoteTask task:currentTasks){
			task.isSelected = isSelectAll;
		}
	}
	
	/**
	 * 每当选中状态发生变化之后，就会重新获取被选中的云任务
	 */
	public List<RemoteTask> getSelectedTasks(){
		selectedTasks.clear();
		for(RemoteTask task:currentTasks){
			if(task.isSelected){
				selectedTasks.add(task);
			}
		}
		return selectedTasks;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_task_list);
		initPopWindow();
		currentDeviceId = getIntent().getIntExtra("device_id", -1);
		currentDeviceName = getIntent().getStringExtra("device_name");
		currentDeviceType = getIntent().getIntExtra("device_type", -1);
		RemoteDeviceStore.saveDeviceInfo(currentDeviceId, currentDeviceType, currentDeviceName);
		mDialog = new ProgressDialog2(this);
		mRemoteControl = RemoteControl.getInstance(this);
		mRemoteControl.setActivityHandler(mHandler);
		List<RemoteDevice> deviceList = new ArrayList<RemoteDevice>();
	    // The cached devices are cloned so edits here do not touch RemoteControl's copies. Unlike
	    // the query reply, no 8-device cap is applied here.
	    deviceList = mRemoteControl.getDevices();
		devices.clear();
		RemoteDevice ttDevice;
		try {
			for (RemoteDevice device : deviceList) {
				ttDevice = device.clone();
				devices.add(ttDevice);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Trailing placeholder row for "add device"; DeviceItemListener treats the last position
		// as this row.
		RemoteDevice lastAdd = new RemoteDevice();
		devices.add(lastAdd);
		// The result comes back as message 10003, handled in mHandler.
		mRemoteControl.public_login(currentDeviceId);
		// If the id is not in the list, for example -1, currentDevice stays null and every task
		// action shows the offline toast.
		for(RemoteDevice device:devices){
			if(device.deviceId==currentDeviceId){
				currentDevice = device;
				break;
			}
		}
		
	    
	    
		mXLSharePrefence = PrefsHelper.create(this);
		InitUI();
	}
	
	/**
	 * 获取该设备的所有任务列表
	 */
	private void getRemoteTasks(){
		// Requests go out only when AppConfig.debugEnabled is true and
		// CommonUtils.isDownloadServiceRunningFor passes. Otherwise the user sees a toast, or is
		// sent to LoginActivity.
		if(AppConfig.debugEnabled){
			if (CommonUtils.isDownloadServiceRunningFor(RemoteTaskActivity.this)) {
				CommonUtils.showMessageDialog(mDialog, "正在获取远程任务列表");
				mRemoteControl.public_getAllRemoteTask(currentDeviceId);
			}else{
				CommonUtils.showToast(this, "没有网络，请检查网络连接",Toast.LENGTH_LONG);
			}
		}else {
			CommonUtils.showToast(this, "没有登录！",Toast.LENGTH_LONG);					
			Intent intent = new Intent();
			intent.setClass(RemoteTaskActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 获取设备列表
	 */
	private void getDevices(){
		if(AppConfig.debugEnabled){
			if (CommonUtils.isDownloadServiceRunningFor(RemoteTaskActivity.this)) {
				CommonUtils.showMessageDialog(mDialog, "正在获取设备列表");
				mRemoteControl.public_queryDevices();
			}else{
				CommonUtils.showToast(this, "没有网络，请检查网络连接",Toast.LENGTH_LONG);
			}
		}else {
			CommonUtils.showToast(this, "没有登录！",Toast.LENGTH_LONG);
			Intent intent = new Intent();
			intent.setClass(RemoteTaskActivity.this,LoginActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Binds the views and listeners. The device bar is ignored in multi-select mode, and the back
	 * arrow leaves multi-select mode before it finishes the activity.
	 */
	private void InitUI() {
		taskListView = (ListView) findViewById(R.id.task_list);
		noTaskTipRl = (RelativeLayout)findViewById(R.id.no_task_toast);
		mAdapter = new TaskAdapter(this);
		taskListView.setAdapter(mAdapter);
		topbarRl = (RelativeLayout)findViewById(R.id.topbar);
		remoteDevicesRl = (LinearLayout)findViewById(R.id.remoteDevicesRl);
		btnBack = (ImageView)findViewById(R.id.btnBack);
		remoteTitle = (TextView)findViewById(R.id.remoteTitle);
		deviceName = (TextView)findViewById(R.id.deviceName);
		deviceName.setText(currentDeviceName);
		selectAll = (ImageView)findViewById(R.id.selectAll);
		remoteDevicesRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isMultiSelectMode){
					getListPopupWindow();
				}
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMultiSelectMode){
					quitMultiSelectMode();
				}else{
					finish();
				}
			}
		});
		selectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
				showOperateMenu();
				mAdapter.notifyDataSetChanged();
			}
		});
		taskListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes currentTasks, the same list TaskAdapter draws from, so the row
				// tapped and the task acted on match.
				final RemoteTask task = currentTasks.get(position);
				if(isMultiSelectMode){
					task.isSelected = !task.isSelected;
					showOperateMenu();
					mAdapter.notifyDataSetChanged();
				}else{
					MenuPop(task);	
				}
			}
		});
		taskListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns true only when it enters multi-select mode, which consumes the press. In
				// multi-select mode it returns false and the press is left to the normal item
				// click handling.
				boolean flag = false;
				if(!isMultiSelectMode){
					if(currentTasks!=null&&currentTasks.size()>0){
						currentTasks.get(position).isSelected = true;
					}
					enterMultiSelectMode();
					flag = true;
				}
				return flag;
			}
		});
		tabTextViews = new TextView[offset_size];
		tabTextViews[0] = (TextView) findViewById(R.id.tab_downloading);
		tabTextViews[1] = (TextView) findViewById(R.id.tab_finished);
		// Both tabs route to this activity's onClick.
		for (int i =0; i<offset_size; i++) {
			tabTextViews[i].setOnClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mRemoteControl.setActivityHandler(mHandler);
		mRemoteControl.startUpdateTaskTimer();
		// Sends a device query at once; a failed query schedules retries through 10002.
		Message msg = mHandler.obtainMessage();
		msg.what = REFRESH_DEVICES;
		msg.sendToTarget();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mRemoteControl.stopUpdateTaskTimer();
		// Drops any pending retry so no device query fires while the activity is paused.
		mHandler.removeMessages(REFRESH_DEVICES);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_downloading:
			currentTasks = downloadingTasks;
			onPageSelected(0);
			break;
		case R.id.tab_finished:
			currentTasks = finishedTasks;
			onPageSelected(1);
			break;
		}
	}
	

	/**
	 * 选中标签页，并刷新标签样式和空列表提示
	 * @param position
	 */
	public void onPageSelected(int position) {
		currentTab = position;
		for (int i=0; i<offset_size; i++) {
			if(i==position){
				tabTextViews[i].setBackgroundResource(clickImage[i]);
				tabTextViews[i].setTextColor(getResources().getColor(R.color.tab_blue_bkg));
			}else{
				tabTextViews[i].setBackgroundResource(commonImage[i]);
				tabTextViews[i].setTextColor(getResources().getColor(R.color.gray));
			}
		}
		if(currentTasks.size()==0){
			noTaskTipRl.setVisibility(View.VISIBLE);
			taskListView.setVisibility(View.GONE);
		}else{
			noTaskTipRl.setVisibility(View.INVISIBLE);
			taskListView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Reads currentTasks directly rather than keeping its own list, so it draws whichever tab list
	 * currentTasks points to at notify time.
	 */
	class TaskAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Holds the row being bound in the current getView call. Each call overwrites it, so it is
		 * meaningful only within that call.
		 */
		private ViewHolder holder = null;
		public Object getItem(int position) {
			return getTask(position);
		}
		public TaskAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return  currentTasks == null? 0 : currentTasks.size();
		}

		public RemoteTask getTask(int position) {
			return currentTasks == null? null: currentTasks.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycled rows keep their previous visibility, so the defaults are reset below before the
		 * per-state branch changes them. Otherwise a row that last showed a finished task would
		 * hide its progress bar for a downloading one.
		 */
		public View getView(int position, View convertView , ViewGroup parent) {
			if(convertView==null){
				convertView = inflater.inflate(R.layout.remote_task_item, null);
				holder = new ViewHolder();
				holder.textName = (TextView) convertView
						.findViewById(R.id.textViewDetailName);
				holder.textSize = (TextView) convertView
						.findViewById(R.id.textViewDetailSize);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.firstbar);
				holder.speedText = (TextView) convertView
						.findViewById(R.id.textViewDetailDownloadSpeed);
				holder.lxSpeedText = (TextView) convertView
						.findViewById(R.id.mDownloadSpeedFromLX);
				holder.accelerateButton = (Button)convertView.findViewById(R.id.accelerate);
				holder.typeIcon = (ImageView)convertView.findViewById(R.id.bt_icon);
				holder.completeText = (TextView)convertView.findViewById(R.id.textViewDownLoadOver);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxSelect);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final RemoteTask task = getTask(position);
			if(isMultiSelectMode){
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.accelerateButton.setVisibility(View.INVISIBLE);
			}else{
				holder.accelerateButton.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
			if (task.isSelected) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			holder.textName.setText(task.fileName);
			String szie = CommonUtils.formatFileSizeWithPrecision(task.fileSize, 2);
			// A size of 0 or below shows the unknown-size label instead of a formatted size.
			if (task.fileSize <= 0) {
				szie = "未知大小";
			}
			holder.textSize.setText(szie);
			holder.completeText.setVisibility(View.INVISIBLE);
			holder.speedText.setVisibility(View.VISIBLE);
			holder.lxSpeedText.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			if (task.taskState == 0) {//等待
				holder.speedText.setText("等待下载");
			} else if (task.taskState == 1) {//下载中
				// Sums the two channel speeds and raises task.speed to that sum when it is larger.
				// With lx 300, vip 200 and speed 400, the sum is 500, so the row shows 500/s and
				// "(+500/s)". This writes to the task while drawing.
				int allSpeed = task.liXianChannel.speed + task.vipChannel.speed;
				if (allSpeed > task.speed) {
					task.speed = allSpeed;
				}
				String taskspeed = new StringBuilder(
						String.valueOf(CommonUtils.formatFileSizeWithPrecision(task.speed,0)))
						.append("/s").toString();
				holder.speedText.setText(taskspeed);

				String lxSpeed = new StringBuilder(
						String.valueOf(CommonUtils.formatFileSizeWithPrecision(allSpeed, 0)))
						.append("/" + "s").toString();
				holder.lxSpeedText.setText("(+" + lxSpeed + ")");
				holder.lxSpeedText.setVisibility(View.VISIBLE);
			} else if (task.taskState == 2) {//暂停
				holder.speedText.setText("已暂停");
			} else if (task.taskState == 3) {//完成
				holder.textSize.setText(szie);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.completeText.setVisibility(View.VISIBLE);
				holder.speedText.setVisibility(View.INVISIBLE);
			} else if (task.taskState == 4) {//失败
				holder.speedText.setText("失败");
			}
			// Integer division, so a progress of 4550 becomes 45 on the bar.
			int progress = task.progress / 100;
			holder.progressBar.setProgress(progress);
			// Listeners are attached again on every bind so the captured task matches the row now
			// shown, not the one the recycled view last held. The accelerate button behaves like a
			// row tap.
			holder.accelerateButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMultiSelectMode){
						task.isSelected = !task.isSelected;
						showOperateMenu();
						mAdapter.notifyDataSetChanged();
					}else{
						MenuPop(task);	
					}
				}
			});
			
			holder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMultiSelectMode){
						task.isSelected = !task.isSelected;
						showOperateMenu();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			// taskType 1 is checked first. After that the file-name checks run in order, the first
			// match picks the icon, and icon_other is the fallback.
			if(task.taskType==1){
				holder.typeIcon.setImageResource(R.drawable.icon_bt_folder);
			}else if(FileTypeUtil.isVideoFile(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_movie);
			}else if(FileTypeUtil.isApkFile(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_apk);
			}else if(FileTypeUtil.isAudioFile(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_music);
			}else if(FileTypeUtil.isImageFile(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_image);
			}
			else if (FileTypeUtil.isArchiveFile(task.fileName)) {
				holder.typeIcon.setImageResource(R.drawable.icon_rar);
			}else if(FileTypeUtil.isPdfFile(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_pdf);
			}else if (FileTypeUtil.isTorrentFile(task.fileName)) {
				holder.typeIcon.setImageResource(R.drawable.icon_bt);
			}else if(FileTypeUtil.isEd2kUrl(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_emule);
			}
			else if(FileTypeUtil.isMagnetUrl(task.fileName)){
				holder.typeIcon.setImageResource(R.drawable.icon_magicnet);
			}
			else{
				holder.typeIcon.setImageResource(R.drawable.icon_other);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView textName;
			public TextView textSize;
			public ProgressBar progressBar;
			public TextView speedText;
			public TextView lxSpeedText;
			public Button accelerateButton;
			public ImageView typeIcon;
			public TextView completeText;
			public CheckBox checkBox;
		}

	}
	 

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(isMultiSelectMode){
					quitMultiSelectMode();
				}else{
					finish();
				}
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Resets both counters to 0 so the reply to this single request closes the progress dialog at
	 * once. The start/pause row offers pause for states 0 and 1, resume for 2 and 4, and is hidden
	 * otherwise. Each action checks that currentDevice is online when it is tapped.
	 */
	private void MenuPop(RemoteTask task){
		currentOperateTaskNum = 0;
		finishedOperateTaskNum = 0;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
				R.layout.menu_pop_remotetask, null, true);
		final CustomDialog.AlertDialogBuilder dialogBuilder = new CustomDialog.AlertDialogBuilder(
				RemoteTaskActivity.this);
		dialogBuilder.setView(dialogLayout);
		final CustomDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialogLayout.findViewById(R.id.startOrPauseRl).setVisibility(View.VISIBLE);
		if (task.taskState == 1 || task.taskState == 0) {//下载中或等待
			((TextView) dialogLayout.findViewById(R.id.startOrPauseTxt)).setText(R.string.pause_download);
			((ImageView) dialogLayout.findViewById(R.id.startOrPauseIcon))
			.setImageResource(R.drawable.icon_stop);
			dialogLayout.findViewById(R.id.startOrPauseRl).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if(currentDevice == null || !currentDevice.online){
								CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
								return;
							}
								CommonUtils.showMessageDialog(mDialog, "正在提交暂停任务请求");
								mRemoteControl.public_pauseTask(task.taskId);
						}
			});
		} else if (task.taskState == 2 || task.taskState == 4){//暂停或失败
			((TextView) dialogLayout.findViewById(R.id.startOrPauseTxt)).setText(R.string.continue_download);
			((ImageView) dialogLayout.findViewById(R.id.startOrPauseIcon)).setImageResource(R.drawable.icon_down);
			dialogLayout.findViewById(R.id.startOrPauseRl).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if(currentDevice == null || !currentDevice.online){
								CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
								return;
							}
							CommonUtils.showMessageDialog(mDialog,"正在提交继续任务请求");
							mRemoteControl.public_resumeTask(task.taskId);
						}
					});
		} else if (task.taskState == 3) {//完成
			dialogLayout.findViewById(R.id.startOrPauseRl).setVisibility(View.GONE);
		} else {
			dialogLayout.findViewById(R.id.startOrPauseRl).setVisibility(View.GONE);
		}
		if (task.vipChannel.isOpened) {//加速
			dialogLayout.findViewById(R.id.gs).setClickable(false);
			((ImageView) dialogLayout.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.check_click);
			((TextView) dialogLayout.findViewById(R.id.gsTxt)).setTextColor(getResources().getColor(R.color.gray));
		}else if(task.vipChannel.isAvailable){
			dialogLayout.findViewById(R.id.gs).setVisibility(View.VISIBLE);
			dialogLayout.findViewById(R.id.gs).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if(currentDevice == null || !currentDevice.online){
								CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
								return;
							}
							((ImageView) dialogLayout.findViewById(R.id.gscheckkbox))
									.setImageResource(R.drawable.check_click);
							// A return of 0 means the request was sent, and only then is the
							// progress dialog opened; the OPEN_VIP_CHANNEL reply closes it. A
							// non-zero return shows nothing here.
							int res = mRemoteControl.public_openVipChannel(task.taskId);
							if(res==0){
								CommonUtils.showMessageDialog(mDialog, "正在提交高速通道请求");
							}
						}
					});
		} else{
			dialogLayout.findViewById(R.id.gs).setClickable(false);
			((ImageView) dialogLayout.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.check_common);
			((TextView) dialogLayout.findViewById(R.id.gsTxt)).setTextColor(getResources().getColor(R.color.gray));
		}
		// Only state 0 offers offline acceleration. Any other state shows the checked icon and
		// grey text.
		if(task.liXianChannel.state == 0){
			dialogLayout.findViewById(R.id.lx).setVisibility(View.VISIBLE);
			dialogLayout.findViewById(R.id.lx).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									if(currentDevice == null || !currentDevice.online){
										CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
										return;
									}
									((ImageView) dialogLayout.findViewById(R.id.lxcheckkbox))
											.setImageResource(R.drawable.check_click);
									int res = mRemoteControl.public_openLxChannel(task.taskId);
									if(res==0){
										CommonUtils.showMessageDialog(mDialog, "正在提交离线加速请求");
									}
								}
							});
		}else {
			dialogLayout.findViewById(R.id.lx).setClickable(false);
			((ImageView) dialogLayout.findViewById(R.id.lxcheckkbox)).setImageResource(R.drawable.check_click);
			((TextView) dialogLayout.findViewById(R.id.lxTxt)).setTextColor(getResources().getColor(R.color.gray));
		}
		// Runs after the listeners are registered because setOnClickListener makes a view
		// clickable again. Placed earlier, this would not stop paused or failed tasks from
		// requesting acceleration.
		if (task.taskState == 2 || task.taskState == 4) {
			dialogLayout.findViewById(R.id.lx).setClickable(false);
			((TextView) dialogLayout.findViewById(R.id.lxTxt)).setTextColor(getResources().getColor(R.color.gray));
			dialogLayout.findViewById(R.id.gs).setClickable(false);
			((TextView) dialogLayout.findViewById(R.id.gsTxt)).setTextColor(getResources().getColor(R.color.gray));
		}
		// Finished tasks show neither acceleration row, whatever was set above.
		if (task.taskState == 3) {
			dialogLayout.findViewById(R.id.lx).setVisibility(View.GONE);
			dialogLayout.findViewById(R.id.gs).setVisibility(View.GONE);
		}
		dialogLayout.findViewById(R.id.detailRl).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
				seeFileDetail(task);
			}
		});
		dialogLayout.findViewById(R.id.deleteRl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showDeleteDialog(task);
			}
		});
		dialog.show();
	}
	
	/**显示删除对话框
	 * @param task
	 */
	private void showDeleteDialog(final RemoteTask task) {
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
		// set dialog title
		builder.setTitle(R.string.delete_tasks_confirmation);
		LayoutInflater inflater = LayoutInflater.from(this);
	
		final View checkBoxView = inflater.inflate(R.layout.alert_dialog_checkbox, null);
		builder.setView(checkBoxView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if(currentDevice == null || !currentDevice.online){
					CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
					return;
				}
					CheckBox delFileCheckBox = (CheckBox) checkBoxView.findViewById(R.id.delFileSelect);
					CommonUtils.showMessageDialog(mDialog, "正在提交删除任务请求");
					if (!delFileCheckBox.isChecked()) {
						mRemoteControl.public_destroyTask(task.taskId,false);
					} else {
						mRemoteControl.public_destroyTask(task.taskId,true);
					}		
			}
		});
		builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 删除多选模式下的任务
	 */
	private void showDeleteTasksDialog() {
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
		// set dialog title
		builder.setTitle(R.string.delete_tasks_confirmation);
		LayoutInflater inflater = LayoutInflater.from(this);
	
		final View checkBoxView = inflater.inflate(R.layout.alert_dialog_checkbox, null);
		builder.setView(checkBoxView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(currentDevice == null || !currentDevice.online){
					CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
					return;
				}else{
					dialog.dismiss();
					CheckBox delFileCheckBox = (CheckBox) checkBoxView.findViewById(R.id.delFileSelect);
					if (!delFileCheckBox.isChecked()) {
						deleteRemoteTasks(false);
					} else {
						deleteRemoteTasks(true);
					}	
				}	
			}
		});
		builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 显示文件详情框
	 * @param task
	 */
	protected void seeFileDetail(RemoteTask task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.file_details, null, true);
		TextView file_name = (TextView)dialogLayout.findViewById(R.id.file_name);
		file_name.setText(task.fileName);
		TextView file_size = (TextView)dialogLayout.findViewById(R.id.file_size);
		file_size.setText(CommonUtils.formatFileSizeWithPrecision(task.fileSize, 2));
		((TextView)dialogLayout.findViewById(R.id.down_size)).setVisibility(View.GONE);
		((TextView)dialogLayout.findViewById(R.id.textView6)).setVisibility(View.GONE);
		View ok = dialogLayout.findViewById(R.id.button1_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				seeFilePop.dismiss();
			}
		});
		seeFilePop = new PopupWindow(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		seeFilePop.setAnimationStyle(R.style.seeFileDetail);
		seeFilePop.setOutsideTouchable(true);
		seeFilePop.setBackgroundDrawable(new BitmapDrawable());
		seeFilePop.showAtLocation((View) findViewById(R.id.father_layout), Gravity.CENTER, 0, 0);
		seeFilePop.update();
		seeFilePop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}
	
	/**
	 * Device rows for the drop-down. The query reply fills it with up to 8 devices plus a trailing
	 * placeholder, while onCreate copies all cached devices plus the placeholder.
	 */
	private List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
	/**
	 * @return DevicesPopupWindow
	 */
	private DevicesPopupWindow getListPopupWindow() {
		if (mListPopupWindow == null) {
			mListPopupWindow = new DevicesPopupWindow(
					getApplicationContext(), null, R.style.alert_dialog_them);
			mListPopupWindow.setFocusable(true);
			mListPopupWindow.setOnItemClickListener(mCallbacks);
		}
		mListPopupWindow.setAnchorView(remoteDevicesRl);
		mListPopupWindow.dropdownBackgroundRes = R.drawable.abs__menu_dropdown_panel_holo_light;
		if(devices.size()==0){
			RemoteDevice lastAdd = new RemoteDevice();
			devices.add(lastAdd);
		}
		mListPopupWindow.setDevices(devices);
		mListPopupWindow.updateListAdapter();
		mListPopupWindow.show();
		return mListPopupWindow;
	}
	
	
	/**
	 * 暂停远程任务
	 */
	public void pauseRemoteTasks(){
		if(currentDevice == null || !currentDevice.online){
			CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
			return;
		}
		currentOperateTaskNum = selectedTasks.size();
		finishedOperateTaskNum = 0;
		if(currentOperateTaskNum!=0){
			CommonUtils.showMessageDialog(mDialog, "正在暂停任务...");
			quitMultiSelectMode();
			int size = selectedTasks.size();
			for(int i=0;i<size;i++){
				mRemoteControl.public_pauseTask(selectedTasks.get(i).taskId);
			}	
		}
	}
	
	/**
	 * 删除远程任务
	 */
	public void deleteRemoteTasks(boolean willDeleteFile){
		if(currentDevice == null || !currentDevice.online){
			CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
			return;
		}
		currentOperateTaskNum = selectedTasks.size();
		finishedOperateTaskNum = 0;
		if(currentOperateTaskNum!=0){
			CommonUtils.showMessageDialog(mDialog, "正在删除任务...");
			quitMultiSelectMode();
			int size = selectedTasks.size();
			for(int i=0;i<size;i++){
				mRemoteControl.public_destroyTask(selectedTasks.get(i).taskId,willDeleteFile);
			}
		}
	}
	
	/**
	 * 继续远程下载
	 */
	public void resumeRemoteTasks(){
		if(currentDevice == null || !currentDevice.online){
			CommonUtils.showToast(RemoteTaskActivity.this, "所选设备不在线", Toast.LENGTH_LONG);
			return;
		}
		currentOperateTaskNum = selectedTasks.size();
		finishedOperateTaskNum = 0;
		if(currentOperateTaskNum!=0){
			CommonUtils.showMessageDialog(mDialog, "正在继续任务...");
			quitMultiSelectMode();
			int size = selectedTasks.size();
			for(int i=0;i<size;i++){
				mRemoteControl.public_resumeTask(selectedTasks.get(i).taskId);
			}
		}
	}
	
	/**
	 * 绑定设备的menu
	 */
	private void AddDeviceMenuPop(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
				R.layout.menu_add_device, null, true);
		final CustomDialog.AlertDialogBuilder dialogBuilder = new CustomDialog.AlertDialogBuilder(
				RemoteTaskActivity.this);
		dialogBuilder.setView(dialogLayout);
		final CustomDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialogLayout.findViewById(R.id.QRCode).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
				Intent intent = new Intent();
				intent.putExtra("launch_activity_purpose", 2);
				intent.setClass(RemoteTaskActivity.this, CameraActivity.class);
				startActivity(intent);
			}
		});
		dialogLayout.findViewById(R.id.key).setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(RemoteTaskActivity.this, BindDeviceActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * 初始化首次使用远程下载页面提示框
	 */
	private void initPopWindow(){
		if(mPop==null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.remote_download_firstuse_toast_view, null, true);
			mPop = new GuidePopupWindow(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			showNextBtn = (Button)dialogLayout.findViewById(R.id.showNextBtn);
			showNextBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPop.dismiss();
				}
			});
			mPop.setBackgroundDrawable(new BitmapDrawable());
			mPop.setFocusable(true);
		}	
		if(mPop.isShowing()){
			mPop.dismiss();
		}
	}
	
	
	/**
	 * Single listener instance handed to the drop-down when getListPopupWindow first creates it.
	 */
	DeviceItemListener mCallbacks = new DeviceItemListener();
	
	/**
	 * Handles a tap in the device drop-down. For a real device it updates every current* field and
	 * RemoteDeviceStore before logging in. Tasks are reloaded by the 10003 reply because
	 * isDeviceChangeLogin is set.
	 */
	private class DeviceItemListener implements DevicesPopupWindow.OnItemClickCallback {
		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position,long id) {
			mListPopupWindow.dismiss();
			// The last entry is always the "add device" row. devices includes that row, so with 8
			// real devices the size is 9 and binding is refused. Adding is allowed with at most 7
			// bound.
			if (position == devices.size()-1) {
				if (devices.size() <= 8) {
					AddDeviceMenuPop();
				} else {
					CommonUtils.showToast(RemoteTaskActivity.this, "不能在绑定设备了，最多只能绑定8个设备！",Toast.LENGTH_LONG);
				}
			} else if (devices.size() >= position) {
				// currentDevice now points at the list entry, so the online checks before task
				// actions use the device just chosen.
				RemoteDevice selectedDevice = devices.get(position);
				currentDeviceId = selectedDevice.deviceId;
				currentDeviceName = selectedDevice.name;
				currentDeviceType = selectedDevice.type;
				currentDevice  = selectedDevice;
				deviceName.setText(currentDeviceName);
				RemoteDeviceStore.saveDeviceInfo(currentDeviceId, currentDeviceType, currentDeviceName);
				isDeviceChangeLogin = true;
				CommonUtils.showMessageDialog(mDialog, "正在连接");
				int ret = mRemoteControl.public_login(currentDeviceId);
				// A refused login (no network, not signed in) sends nothing, so no reply will close
				// the dialog.
				if (ret != 0) {
					isDeviceChangeLogin = false;
					CommonUtils.dismissMessageDialog(mDialog);
					RemoteDeviceStore.showErrorToast(RemoteTaskActivity.this, ret);
				}
			}
		}
	}
}
