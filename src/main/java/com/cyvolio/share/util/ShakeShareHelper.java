package com.cyvolio.share.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.service.ApiClient;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.view.CustomDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Shake sharing through the share API (ApiClient.postRequest). shareTasks posts the selected
 * offline tasks as this user's share; requestNeighborList asks for what users nearby shared and
 * lists it. A picked task that is already in the offline list is opened through onShakeTask; any
 * other one is created as a new offline task.
 */
public class ShakeShareHelper {
	public interface ShakeCallback {
		void onShareResult(int msg);

		void onShakeTask(long taskId);

		List<TaskInfo> getTaskList();
	}

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ShakeCallback callback;
	private CustomDialog dialog;
	/** A neighbour list that arrived while the screen had no window; resume shows it. */
	private JSONArray pendingNeighbors;
	private boolean busy;

	public ShakeShareHelper(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(ShakeCallback callback) {
		this.callback = callback;
	}

	public void shareTasks(List<TaskInfo> tasks) {
		JSONArray array = new JSONArray();
		try {
			for (TaskInfo task : tasks) {
				JSONObject item = new JSONObject();
				item.put("name", task.mFileName);
				item.put("url", task.orinUrl);
				item.put("cid", task.cid);
				item.put("gcid", task.gcid);
				item.put("size", task.fileSize);
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("shake_share_req", array.toString());
	}

	public void requestNeighborList() {
		post("shake_get_req", null);
	}

	public void resume() {
		if (pendingNeighbors != null && activity.getWindow().getDecorView().getWindowToken() != null) {
			showNeighbors(pendingNeighbors);
			pendingNeighbors = null;
		}
	}

	public boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	/** One request at a time: shakes during a request are ignored. */
	private void post(final String command, final String tasks) {
		if (busy) {
			return;
		}
		busy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiClient.ApiResponse response = null;
				try {
					RequestBuilder builder = new RequestBuilder().withUserId().withCommand(command);
					if (tasks != null) {
						builder.with("tasks", tasks);
					}
					response = ApiClient.postRequest(builder.toJsonString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final ApiClient.ApiResponse result = response;
				handler.post(new Runnable() {
					@Override
					public void run() {
						busy = false;
						int code = result == null ? -1 : result.rtnCode;
						if (tasks != null) {
							CommonUtils.showToast(activity, code == 0 ? "分享成功" : "分享失败,错误码:" + code, Toast.LENGTH_SHORT);
							if (callback != null) {
								callback.onShareResult(code);
							}
						} else if (code != 0) {
							CommonUtils.showToast(activity, "获取附近的分享失败,错误码:" + code, Toast.LENGTH_SHORT);
						} else {
							JSONArray list = result.json.optJSONArray("tasks");
							if (list == null || list.length() == 0) {
								CommonUtils.showToast(activity, "附近没有人在分享", Toast.LENGTH_SHORT);
							} else if (activity.getWindow().getDecorView().getWindowToken() == null) {
								pendingNeighbors = list;
							} else {
								showNeighbors(list);
							}
						}
					}
				});
			}
		}).start();
	}

	private void showNeighbors(final JSONArray list) {
		String[] names = new String[list.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = list.optJSONObject(i).optString("name");
		}
		ListView listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(activity);
		builder.setTitle("附近的分享").setView(listView);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				accept(list.optJSONObject(position).optString("url"));
			}
		});
		dialog.show();
	}

	private void accept(String url) {
		if (callback != null) {
			for (TaskInfo task : callback.getTaskList()) {
				if (url.equals(task.orinUrl)) {
					callback.onShakeTask(task.mLxTaskId);
					return;
				}
			}
		}
		int ret = DownloadEngine.getInstance(activity).createLxTask(url, "", false);
		CommonUtils.showToast(activity, ret == 0 ? "已添加到离线任务" : "添加离线任务失败,错误码:" + ret, Toast.LENGTH_SHORT);
	}
}
