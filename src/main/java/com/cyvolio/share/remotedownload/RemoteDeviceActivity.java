/*
 * Shows the user's remote devices in a list and asks RemoteControl for them on start. It then
 * either returns the picked device to the caller or opens RemoteTaskActivity for it. onCreate
 * registers mHander with the shared RemoteControl and calls getDevices, which shows a progress
 * dialog and issues the query. Replies come back as handler messages that refill the devices list,
 * report a failure or finish a connection attempt. The adapter reads the same devices list and
 * sorts it in place on every notify, so list positions always follow the sorted order.
 */
package com.cyvolio.share.remotedownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.LoginActivity;
import com.cyvolio.share.R;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.ProgressDialog2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemoteDeviceActivity extends Activity {
	
	/**
	 * Filled only from a 10001 reply and reordered by the adapter's sorts. Item-click positions
	 * index into it after sorting.
	 */
	private List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
	private ListView deviceListView;
	private RelativeLayout noDeviceTipRl;
	private DeviceListAdapter mAdapter;
	private ImageView btnBack;
	private ProgressDialog2 mDialog;
	
	/**
	 * Last device picked, either by a tap or by a matching 10003 reply. It stays null until one of
	 * these happens.
	 */
	private RemoteDevice choosedDevice;
	
	/**
	 * Mode taken from the launching intent. A value of 10 returns the choice through setResult;
	 * the default of 12, or any other value, opens RemoteTaskActivity.
	 */
	private int purpose;
	
	private PrefsHelper mXLSharePrefence;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_device_list);
		
		mXLSharePrefence = PrefsHelper.create(this);
		
		purpose = getIntent().getIntExtra("remote_start_for_choose_device", 12);
		
		deviceListView = (ListView) findViewById(R.id.device_list);
		noDeviceTipRl= (RelativeLayout)findViewById(R.id.no_device_toast);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAdapter = new DeviceListAdapter(this);
		deviceListView.setAdapter(mAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// position indexes the sorted devices list. This matches the row order on screen,
				// because every notify re-sorts before redrawing.
				choosedDevice = devices.get(position);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("device_id", choosedDevice.deviceId);
				resultIntent.putExtra("device_name", choosedDevice.name);
				resultIntent.putExtra("device_type", choosedDevice.type);
				// In return mode the pick is also saved to RemoteDeviceStore before the result
				// goes back. Both branches end with finish, so this screen does not stay on the
				// back stack.
				if(purpose == 10)
				{
					RemoteDeviceStore.saveDeviceInfo(choosedDevice.deviceId, choosedDevice.type, choosedDevice.name);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}else{
					resultIntent.setClass(RemoteDeviceActivity.this, RemoteTaskActivity.class);
					startActivity(resultIntent);
					finish();}
				
			}
		});
		
		mDialog = new ProgressDialog2(this);
		// Registered before getDevices so that the reply to the query reaches this activity's
		// handler.
		RemoteControl.getInstance(this).setActivityHandler(mHander);
		
		getDevices();
		
	}
	
	/**
	 * There are three outcomes. When AppConfig.debugEnabled is false, the list is cleared and
	 * LoginActivity replaces this screen. When CommonUtils.isDownloadServiceRunningFor returns
	 * false, every known device is marked offline and nothing is queried. Otherwise a query is
	 * sent, unless the static RemoteControl.isGettingDevices flag is set; in that case no dialog
	 * is shown and no second query is made.
	 */
	public void getDevices() {
		if (AppConfig.debugEnabled) {
			// 无网络
			if (!CommonUtils.isDownloadServiceRunningFor(this)) {
				CommonUtils.showToast(this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
				for (RemoteDevice device : devices) {
					device.online = false;
				}
				// With every device offline, the comparator returns 0 for each pair, and the
				// stable sort leaves the order unchanged.
				mAdapter.notifyDataSetChanged();
				return;
			}
			// 正在获取设备列表
			if (RemoteControl.isGettingDevices) {
			} else {
				CommonUtils.showMessageDialog(mDialog, "正在获取设备列表");
				RemoteControl.getInstance(this).public_queryDevices();
			}
		} else {
			devices.clear();
			mAdapter.notifyDataSetChanged();
			CommonUtils.showToast(this, "没有登录！", Toast.LENGTH_LONG);
			
			Intent intent = new Intent();
			intent.setClass(RemoteDeviceActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	private Handler mHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			// Every reply closes the progress dialog first, including codes the switch does not
			// handle.
			CommonUtils.dismissMessageDialog(mDialog);
			
			switch (msg.what) {
			
			// 10001 carries the new device list in obj. Its items are copied into devices instead
			// of adopting that list, so the adapter keeps reading the same list object.
			case 10001:
			{
				@SuppressWarnings("unchecked")
				List<RemoteDevice> checkedDevice = (List<RemoteDevice>) msg.obj;
				devices.clear();
				for (RemoteDevice remoteDevice : checkedDevice) {
					devices.add(remoteDevice);
				}
				mAdapter.notifyDataSetChanged();
				// An empty reply shows the no-device tip and clears the stored device in
				// RemoteDeviceStore. Otherwise the tip is hidden but keeps its layout space,
				// because INVISIBLE is used rather than GONE.
				if(devices.size()==0)
				{
					noDeviceTipRl.setVisibility(View.VISIBLE);
					RemoteDeviceStore.clearDeviceInfo();
				}else{
					noDeviceTipRl.setVisibility(View.INVISIBLE);
				}
				break;
			}
			// If arg1 is 1005, this shows its own toast and clears the stored device; any other
			// arg1 gets the generic failure toast. Both cases empty the list.
			case 10002:
			{
				if (msg.arg1 == 1005)
				{
					CommonUtils.showToast(RemoteDeviceActivity.this, "还没有绑定任何设备", Toast.LENGTH_SHORT);
					RemoteDeviceStore.clearDeviceInfo();
				}
				else
					CommonUtils.showToast(RemoteDeviceActivity.this, "刷新失败", Toast.LENGTH_SHORT);
				
				devices.clear();
				mAdapter.notifyDataSetChanged();
				
				break;
			}
			// 10003 reports a connection attempt for the device id in arg1. An arg2 of 0 takes the
			// success branch; any other value takes the failure branch.
			case 10003: {
				if (msg.arg2 == 0) {
					
					Intent intent = new Intent(RemoteDeviceActivity.this, RemoteTaskActivity.class);
					
					String name  = "";
					int type = -1;
					// The linear search stops at the first id match. With no match, name stays
					// empty, type stays -1 and choosedDevice keeps its earlier value.
					for (int i = 0; i < devices.size(); i++) {
						if (devices.get(i).deviceId == msg.arg1) {
							name = devices.get(i).name;
							choosedDevice = devices.get(i);
							type = devices.get(i).type;
							break;
						}
					}

					// In return mode the result is sent and the handler returns before the
					// task-screen intent is used.
					if(purpose == 10 && choosedDevice != null)
					{
						Intent retData = new Intent();
						retData.putExtra("device_id", choosedDevice.deviceId);
						retData.putExtra("device_name", choosedDevice.name);
						retData.putExtra("device_type", choosedDevice.type);
						
						RemoteDeviceStore.saveDeviceInfo(choosedDevice.deviceId, choosedDevice.type, choosedDevice.name);
						setResult(Activity.RESULT_OK, retData);
						
						finish();
						
						return;
					}
					
					// Here the id comes from the message itself, not from the matched device.
					intent.putExtra("device_id", msg.arg1);
					intent.putExtra("device_name", name);
					intent.putExtra("device_type", type);
					startActivity(intent);
					finish();
				} 
				else {
					CommonUtils.showToast(RemoteDeviceActivity.this, "连接失败", Toast.LENGTH_LONG);
					
					// Only the first device with that id is marked offline. The notify that
					// follows moves it below the online devices.
					int did = msg.arg1;
					for (RemoteDevice device : devices) {
						if (device.deviceId == did) {
							//此设备离线
							device.online = false;
							break;
						}
					}
					
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
			}
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	class DeviceListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		/**
		 * A single field reused across getView calls and reassigned at the start of each call, so
		 * during a bind it refers to the row being bound.
		 */
		private DeviceViewHolder holder = null;
		
		private Comparator<RemoteDevice> deviceComparator = null;

		public DeviceListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			deviceComparator = new Comparator<RemoteDevice>() {

				@Override
				public int compare(RemoteDevice device1, RemoteDevice device2) {
					return compareDevices (device1, device2);
				}
				// Orders only by the online flag: online comes before offline, and equal flags
				// give 0. Collections.sort is stable, so each group keeps the reply's order; for
				// example, [A off, B on, C off] becomes [B, A, C].
				public int compareDevices(RemoteDevice device1, RemoteDevice device2) {
					if (device1.online && !device2.online) {
						return -1;
					} else if (!device1.online && device2.online) {
						return 1;
					} else {
						return 0;
					}
				}
			};
		}
		
		@Override
		public int getCount() {
			return (devices == null) ? 0 : devices.size();
		}

		public RemoteDevice getDevice(int position) {
			return (devices == null) ? null : devices.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getDevice(position);
		}

		@Override
		public void notifyDataSetInvalidated() {
			sortDevices();
			super.notifyDataSetInvalidated();
		}

		@Override
		public void notifyDataSetChanged() {
			sortDevices();
			super.notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private void sortDevices() {
			if (devices != null && deviceComparator != null) {
				Collections.sort(devices, deviceComparator);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are inflated once and then recycled. The holder stored in the view's tag avoids
			// repeating the findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.remote_device_item, null);
				holder = new DeviceViewHolder();
				holder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
				holder.deviceAddress = (TextView)convertView.findViewById(R.id.deviceAddress);
				holder.loginTime=(TextView)convertView.findViewById(R.id.loginTime);
				holder.onlineStateText = (TextView) convertView.findViewById(R.id.onlineStateText);
				holder.deviceIcon= (ImageView) convertView.findViewById(R.id.deviceIcon);
				holder.onlineStateIcon= (ImageView) convertView.findViewById(R.id.onlineStateIcon);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			
			RemoteDevice deviceInfo = devices.get(position);
			
			holder.deviceName.setText(deviceInfo.name);
			
			// Only ERDT_PC gets the computer icon. Box, router and every other type code fall
			// through to the router icon.
			switch(deviceInfo.type){
				case RemoteDevice.ERDT_PC:
					holder.deviceIcon.setImageResource(R.drawable.computer_icon);
					break;
				case  RemoteDevice.ERDT_BOX:
				case  RemoteDevice.ERDT_ROUTER:
					holder.deviceIcon.setImageResource(R.drawable.router_icon);
					break;
				default:
					holder.deviceIcon.setImageResource(R.drawable.router_icon);
					break;
			}
			// 上次登录时间
			final String loginTimeText = CommonUtils.formatTimestamp(deviceInfo.lastLoginTime);
			holder.loginTime.setText("上次登录时间："+"  "+loginTimeText);
			
			if(deviceInfo.online)
			{
				holder.onlineStateText.setText("在线");
				holder.onlineStateIcon.setImageResource(R.drawable.online_icon);
			}else{
				holder.onlineStateText.setText("离线");
				holder.onlineStateIcon.setImageResource(R.drawable.offline_icon);
			}
			
			return convertView;
		}
		
		class DeviceViewHolder {
			public TextView deviceName;
			public TextView deviceAddress;
			public TextView loginTime;
			public TextView onlineStateText;
			public ImageView deviceIcon;
			public ImageView onlineStateIcon;
		}
	}
}
