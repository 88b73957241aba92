/*
 * Shows the local download tasks under two tabs, one holding only video tasks and one holding
 * every task, and lets the user open, pause, resume, delete or batch-select them. While the
 * fragment is resumed, a Timer runs the download engine's refresh task every three seconds and the
 * fragment is registered as the engine's task-list listener. onTaskListChanged posts a copied list
 * to uiHandler2, which rebuilds allTasks, videoTasks and displayTasks and redraws the adapter.
 * Selection lives in each TaskInfo's isSelected flag: entering selection mode opens a bottom popup
 * whose buttons depend on the selected tasks' states, and onBackKey clears the flags and dismisses
 * that popup.
 */
package com.cyvolio.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.moreactivity.SettingActivity;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileOpener;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.ThumbnailCache;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class LocalFragment extends DownloadFragment implements OnClickListener,
		DownloadEngine.TaskListListener {
	Logger logger3 = new Logger(LocalFragment.class);
	/**
	 * The list the adapter, row clicks and select-all read; tab clicks and refreshes point it at
	 * allTasks or videoTasks rather than copying them.
	 */
	private List<TaskInfo> displayTasks = new ArrayList<TaskInfo>();
	/**
	 * Replaced by each refreshed list in uiHandler2; getSelectedTasks and onBackKey walk this
	 * list, so selection spans both tabs.
	 */
	private List<TaskInfo> allTasks = new ArrayList<TaskInfo>();
	/**
	 * Cleared and refilled on every refresh with the same TaskInfo objects that allTasks holds, so
	 * a flag set through one list is seen in the other.
	 */
	private List<TaskInfo> videoTasks = new ArrayList<TaskInfo>();
	/**
	 * Reused buffer filled by getSelectedTasks; when a refresh arrives it still holds the previous
	 * selection, whose task ids carry isSelected over to the new list.
	 */
	private List<TaskInfo> selectedTasks = new ArrayList<TaskInfo>();
	private ThumbnailCache thumbnailManager;
	private TaskAdapter taskAdapter;
	private ListView fileListView;
	/**
	 * Flipped by toggleSelectAll; reset when selection mode starts and whenever updateBottomBar
	 * finds nothing selected.
	 */
	private boolean allSelected = false;
	private RelativeLayout emptyView;
	/**
	 * Index 0 is the video tab and index 1 the all tab, matching the order of both background
	 * arrays and of tabViews.
	 */
	int tabCount = 2;
	/**
	 * Set only by onShareResult; a value of 0 makes each refresh show videoTasks, and it is passed
	 * to the thumbnail cache for every row.
	 */
	private int tabIndex;

	/**
	 * Indexed by tab position: the highlighted background goes to the current tab, the plain one
	 * from tabBackgrounds to the others.
	 */
	private int[] selectedTabBackgrounds = { R.drawable.tab_video_click,
			R.drawable.tab_all_click };
	private int[] tabBackgrounds = { R.drawable.tab_video, R.drawable.tab_all };

	private TextView titleView;
	private TextView[] tabViews;

	/**
	 * Created anew by showBatchPopup; the batch views below belong to it, with layout 1 for
	 * delete, 2 for continue and 3 for pause as set in updateBottomBar and onBatchAction.
	 */
	PopupWindow popupWindow;
	LinearLayout batchLayout1;
	LinearLayout batchLayout2;
	LinearLayout batchLayout3;
	ImageView batchIcon1;
	ImageView batchIcon2;
	ImageView batchIcon3;
	TextView batchText1;
	TextView batchText2;
	TextView batchText3;

	/**
	 * 更新标签栏选中状态
	 */
	public void onShareResult(int tab) {
		// Only restyles the tabs and records tabIndex; callers that change tabs must also set
		// displayTasks themselves.
		tabIndex = tab;

		// For example, tab 1 gives view 0 the plain background with gray text and view 1 the
		// highlighted background with blue text.
		for (int i = 0; i < tabCount; i++) {
			if (i == tab) {
				tabViews[i].setBackgroundResource(selectedTabBackgrounds[i]);
				tabViews[i].setTextColor(getResources().getColor(
						R.color.tab_blue_bkg));
			} else {
				tabViews[i].setBackgroundResource(tabBackgrounds[i]);
				tabViews[i].setTextColor(getResources().getColor(R.color.gray));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab points displayTasks at its list before updating the empty view and the adapter,
		// so the visible rows and the empty hint match the new tab.
		switch (v.getId()) {
		case R.id.tab_video:
			displayTasks = videoTasks;
			updateEmptyState();
			taskAdapter.notifyDataSetChanged();
			onShareResult(0);
			break;
		case R.id.tab_all:
			displayTasks = allTasks;
			updateEmptyState();
			taskAdapter.notifyDataSetChanged();
			onShareResult(1);
			break;
		default:
			break;
		}
	}

	/**
	 * The Handler is built without a Looper argument, so it binds to the thread that created the
	 * fragment; engine callbacks and batch actions are routed through it, and onResume also hands
	 * it to the engine through setDeleteHandler.
	 */
	private Handler uiHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for every message before the switch: it fills selectedTasks from the current
			// allTasks, which cases 1201 and 1202 act on and case 10000 uses to restore selection
			// on the new list.
			List<TaskInfo> tasks = getSelectedTasks();
			switch (msg.what) {
			case 10000:
				long start = System.currentTimeMillis();
				logger3.log("TaskInfo.UPDATE_ALL_TASK start time=" + start);
				// The message carries the null-free copy built in onTaskListChanged; allTasks and
				// displayTasks now both refer to it.
				displayTasks = (List<TaskInfo>) msg.obj;
				allTasks = displayTasks;
				logger3.log("TaskInfo.UPDATE_ALL_TASK size="
						+ allTasks.size());
				if (allTasks != null) {
					videoTasks.clear();
					// Selection is matched by mTaskId, so a selected task stays selected even when
					// the refreshed list holds different objects; for example, if task 7 was
					// selected before, the new task 7 gets isSelected true. Video tasks are
					// collected in the same pass.
					for (TaskInfo task : allTasks) {
						for (TaskInfo selectTask : selectedTasks) {
							if (task.mTaskId == selectTask.mTaskId) {
								task.isSelected = true;
							}
						}
						if (FileTypeUtil.isVideoFile(task.mFileName)) {
							videoTasks.add(task);
						}
					}
				}
				// Only on the first refresh after onResume, and not right after local playback was
				// started: the video tab is chosen when every task is a video, otherwise the all
				// tab. For example, 3 tasks that are all videos pick tab 0, while 3 tasks with 2
				// videos pick tab 1.
				if (!playbackStarted && firstLoad) {
					if (videoTasks != null && videoTasks.size() > 0
							&& videoTasks.size() == allTasks.size()) {
						onShareResult(0);
					} else if (videoTasks == null || videoTasks.size() == 0
							|| videoTasks.size() != allTasks.size()) {
						onShareResult(1);
					}
				}
				// Cleared so later periodic refreshes keep whatever tab the user is on.
				playbackStarted = false;
				firstLoad = false;
				// onShareResult does not touch the lists, so when tab 0 is current the video list
				// has to be put back into displayTasks here.
				if (tabIndex == 0) {
					displayTasks = videoTasks;
				}
				updateEmptyState();
				taskAdapter.notifyDataSetChanged();
				long end = System.currentTimeMillis();
				logger3.log("TaskInfo.UPDATE_ALL_TASK end time=" + end);
				break;
			case 1201:
				// Selection mode is left first; onBackKey clears every isSelected flag, but the
				// list captured at the top of handleMessage still holds the tasks to act on.
				onBackKey();
				pauseTasks(tasks);
				break;
			case 1202:
				onBackKey();
				startTasks(tasks);
				break;
			case 12345:
				// Shows the shared loading dialog with a loading message.
				CommonUtils.showMessageDialog(loadingDialog, "正在加载...");
				break;

			default:
				break;
			}
		}

	};

	public LocalFragment() {
		super();
	}

	private ImageView backButton;

	private ImageView selectAllButton;

	private boolean listenerRegistered = false;
	private RelativeLayout topBar;
	private ImageView settingButton;

	/**
	 * The top bar switches to selection mode and the title is cleared, then filled in by
	 * updateBottomBar. showBatchPopup must run before updateBottomBar because updateBottomBar
	 * writes to the batch views that the popup creates.
	 */
	private void enterSelectionMode() {
		backButton.setImageResource(R.drawable.back_selector);
		settingButton.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.VISIBLE);
		selectionMode = true;
		allSelected = false;
		titleView.setText("");
		Animation animation = AnimationUtils.loadAnimation(hostActivity,
				R.anim.slide_down);
		topBar.setVisibility(View.VISIBLE);
		topBar.startAnimation(animation);
		showBatchPopup();
		updateBottomBar();
		taskAdapter.notifyDataSetChanged();
	}

	/**
	 * Must run after rootView is inflated; it starts displayTasks as an empty list, so the adapter
	 * shows no rows until the first refresh.
	 */
	private void initViews() {
		fileListView = (ListView) rootView.findViewById(R.id.local_file_list);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.no_file_toast);

		displayTasks = new ArrayList<TaskInfo>();
		taskAdapter = new TaskAdapter(hostActivity);
		fileListView.setAdapter(taskAdapter);

		topBar = (RelativeLayout) rootView.findViewById(R.id.topbar);
		backButton = (ImageView) rootView.findViewById(R.id.btnBack);
		titleView = (TextView) rootView.findViewById(R.id.localTitle);
		selectAllButton = (ImageView) rootView.findViewById(R.id.selectAll);
		settingButton = (ImageView) rootView.findViewById(R.id.settingBtn);

		settingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(hostActivity, SettingActivity.class);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button does nothing outside selection mode.
				if (selectionMode) {
					onBackKey();
				}
			}
		});
		selectAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggleSelectAll changes flags only on the current tab's list; the bottom bar and
				// the rows are then redrawn from those flags.
				toggleSelectAll();
				updateBottomBar();
				taskAdapter.notifyDataSetChanged();
			}
		});

		fileListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes displayTasks, the same list the adapter reads, so the
				// tapped row maps to its task.
				TaskInfo task = displayTasks.get(position);
				if (selectionMode) {
					task.isSelected = !task.isSelected;
					updateBottomBar();
					taskAdapter.notifyDataSetChanged();
				} else {
					// Outside selection mode a tap acts by state: 3, which the adapter shows as
					// finished, opens the file; 2 and 4, shown as paused and failed, resume; 0 and
					// 1, shown as waiting and downloading, pause. Other states do nothing.
					if (task.mTaskState == 3) {
						hasLocalCopy(task);
					} else if (task.mTaskState == 2
							|| task.mTaskState == 4) {
						downloadEngine.resumeDownloadTaskAsync(task.mTaskId,
								hostActivity, 1);
					} else if (task.mTaskState == 0
							|| task.mTaskState == 1) {
						downloadEngine.pauseDownloadTaskAsync(task.mTaskId, 1);
					}
				}

			}
		});
		fileListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean b = false;
				// A long press only starts selection mode: the pressed task is preselected and
				// returning true consumes the press. In selection mode the press is not consumed.
				if (!selectionMode) {
					if (displayTasks != null && displayTasks.size() > 0) {
						displayTasks.get(position).isSelected = true;
					}
					enterSelectionMode();
					b = true;
				} else {
					b = false;
				}

				return b;
			}
		});

		// The array order must match the background arrays and the indexes passed to
		// onShareResult: 0 for video, 1 for all.
		tabViews = new TextView[tabCount];

		tabViews[0] = (TextView) rootView.findViewById(R.id.tab_video);
		tabViews[1] = (TextView) rootView.findViewById(R.id.tab_all);
		for (int i = 0; i < tabCount; i++) {
			tabViews[i].setOnClickListener(this);
		}
	}

	/**
	 * 检查本机中有无该文件，若有则打开该文件，若没有 则显示该文件已经不存在
	 */
	private void hasLocalCopy(TaskInfo task) {
		// The full path is the task's directory plus its file name, with a slash added when the
		// directory lacks one; for example, "dir" and "a.mp4" give "dir/a.mp4".
		logger3.log("task.Path = " + task.mfilePath + task.mFileName);
		if (CommonUtils.isExternalStorageMounted()) {

			String filePath = task.mfilePath;
			// A null directory, or one ending in the text "null", is reported as a missing file
			// without touching the file system.
			if (filePath == null || filePath.endsWith("null")) {
				CommonUtils.showToast(hostActivity, "该文件已经不存在！", Toast.LENGTH_LONG);
				return;
			}
			if (!filePath.endsWith("/")) {
				filePath += "/";
			}
			String fullPath = filePath + task.mFileName;
			File file = new File(fullPath);
			if (!file.exists()) {
				CommonUtils.showToast(hostActivity, "该文件已经不存在！",
						Toast.LENGTH_LONG);
			} else {
				// Videos go to PlayManager only when the engine reports the network as available,
				// and playbackStarted stops the next refresh from switching tabs; in every other
				// case FileOpener opens the file.
				if (FileTypeUtil.isVideoFile(task.mFileName)
						&& DownloadEngine.sNetworkAvailable) {
					PlayManager.getInstance().playLocal(hostActivity,
							filePath, task.mFileName, task.cid,
							task.fileSize, task.gcid);
					playbackStarted = true;
				} else {
					new FileOpener().openFile(hostActivity, fullPath);
				}
			}
		} else {
			// Without mounted external storage, no path is checked and an SD card message is shown
			// instead.
			CommonUtils.showToast(hostActivity, "未检测到SD卡,请确认SD卡是否正常",
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Runs the same storage, path and existence checks as hasLocalCopy, but passes the full file
	 * path to FileOpener.openDirectory; the task menu calls it only for finished videos.
	 */
	private void openFolder(TaskInfo task) {
		logger3.log("task.Path = " + task.mfilePath + task.mFileName);
		if (CommonUtils.isExternalStorageMounted()) {
			String filePath = task.mfilePath;
			if (filePath == null || filePath.endsWith("null")) {
				CommonUtils.showToast(hostActivity, "该文件已经不存在！", Toast.LENGTH_LONG);
				return;
			}
			if (!filePath.endsWith("/")) {
				filePath += "/";
			}
			filePath += task.mFileName;
			File file = new File(filePath);
			if (!file.exists()) {
				CommonUtils.showToast(hostActivity, "该文件已经不存在！",
						Toast.LENGTH_LONG);
			} else {
				new FileOpener().openDirectory(hostActivity, filePath);
			}
		} else {
			CommonUtils.showToast(hostActivity, "未检测到SD卡,请确认SD卡是否正常",
					Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		logger3.log("-----onCreate start********************");
		downloadEngine = DownloadEngine.getInstance(hostActivity);
		onVisibleChanged(true);
		loadingDialog = new ProgressDialog2(hostActivity);
		thumbnailManager = ThumbnailCache.getInstance();
	}

	private void updateEmptyState() {

		// Swaps the list and the empty hint; INVISIBLE keeps each view's layout space while it is
		// hidden.
		if (displayTasks == null || displayTasks.size() == 0) {
			fileListView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			fileListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Set when hasLocalCopy starts playback, and read and cleared by the next refresh message
	 * together with firstLoad.
	 */
	private boolean playbackStarted = false;
	private boolean firstLoad = true;

	@Override
	public void onResume() {
		super.onResume();
		logger3.log("onResume");
		// Registers the handler and the listener, sets firstLoad so the next refresh picks the
		// tab, and starts the periodic refresh; onPause removes the listener and stops the timer.
		downloadEngine.setDeleteHandler(uiHandler2);
		if (!listenerRegistered) {
			downloadEngine.setTaskListListener(LocalFragment.this);
		}
		firstLoad = true;
		startRefreshTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		logger3.log("onPause");
		downloadEngine.setTaskListListener(null);
		stopRefreshTimer();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_file_local, container, false);
		initViews();
		long start = System.currentTimeMillis();
		onShareResult(1);
		logger3.log("onCreateView time=" + start);
		return rootView;
	}

	private Timer refreshTimer;

	private void startRefreshTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer("RefreshDownloadTasks");
		}
		// Schedules a new engine refresh task to run at once and then every 3000 ms on the timer's
		// own thread.
		refreshTimer.schedule(downloadEngine.new DownloadListRefreshTask(), 0, 3000);
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is nulled and the next
	 * startRefreshTimer call builds a fresh one.
	 */
	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Reads displayTasks directly instead of keeping its own copy, so every reassignment of
	 * displayTasks must be followed by notifyDataSetChanged.
	 */
	class TaskAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * A single holder field that each getView call overwrites with the holder of the row being
		 * bound.
		 */
		private ViewHolder holder = null;

		public TaskAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return displayTasks == null ? 0 : displayTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return getTask(position);
		}

		public TaskInfo getTask(int position) {
			return displayTasks == null ? null : displayTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in the view's tag is reused.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.my_file_local_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.textViewDetailName);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.textViewDetailSize);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.firstbar);
				holder.speedView = (TextView) convertView
						.findViewById(R.id.textViewDetailDownloadSpeed);
				holder.speedFromLxView = (TextView) convertView
						.findViewById(R.id.mDownloadSpeedFromLX);
				holder.accelerateButton = (Button) convertView
						.findViewById(R.id.accelerate);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.bt_icon);
				holder.finishedView = (TextView) convertView
						.findViewById(R.id.textViewDownLoadOver);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBoxSelect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TaskInfo task = getTask(position);

			// In selection mode the checkbox replaces the row's action button in the same slot.
			if (selectionMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.accelerateButton.setVisibility(View.INVISIBLE);
			} else {
				holder.accelerateButton.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			}

			if (task.isSelected) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			thumbnailManager.showTaskIcon(task, holder.iconView, tabIndex);
			String name = task.mFileName;
			holder.nameView.setText(name);
			String originSize = CommonUtils.formatFileSizeWithPrecision(task.fileSize, 2);
			String downloadedSize = CommonUtils.formatFileSizeWithPrecision(
					task.downloadedSize, 2);
			String size = originSize;
			// A non-positive total size makes the total read "0", while the downloaded size is
			// still shown before the slash.
			if (task.fileSize <= 0) {
				logger3.log("getView temp.fileSize is 0="
						+ task);
				size = "0";
			}
			
			holder.sizeView.setText(downloadedSize + "/" + size);
			holder.finishedView.setVisibility(View.INVISIBLE);
			holder.speedView.setVisibility(View.VISIBLE);
			holder.speedFromLxView.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			if (task.mTaskState == 0) {
				holder.speedView.setText("等待下载");
			} else if (task.mTaskState == 1) {
				// While downloading, the shown speed is the larger of the two speeds, and the
				// larger value is written back into the task itself.
				if (task.mDownloadSpeedFromLX > task.mDownloadSpeed) {
					task.mDownloadSpeed = task.mDownloadSpeedFromLX;
				}
				String speedStr = CommonUtils
						.formatFileSizeWithPrecision(task.mDownloadSpeed, 0)
						+ "/s";
				holder.speedView.setText(speedStr);

				String speedFromLx = CommonUtils
						.formatFileSizeWithPrecision(task.mDownloadSpeedFromLX,
								0) + "/s";
				// Without o_gcid the bracketed value is mDownloadSpeedFromLX; with it, the bracket
				// repeats mDownloadSpeed.
				String backupCid = task.o_gcid;
				// 有o_gcid时括号内显示下载速度
				if (backupCid != null && !"".equals(backupCid)) {
					speedFromLx = CommonUtils.formatFileSizeWithPrecision(
							task.mDownloadSpeed, 0) + "/s";
				}
				holder.speedFromLxView.setText("(+" + speedFromLx + ")");
				holder.speedFromLxView.setVisibility(View.VISIBLE);

			} else if (task.mTaskState == 2) {
				holder.speedView.setText("已暂停");
			} else if (task.mTaskState == 3) {
				// Finished rows show only the total size and the finished label, hiding the
				// progress bar and the speed text.
				holder.sizeView.setText(size);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.finishedView.setVisibility(View.VISIBLE);
				holder.speedView.setVisibility(View.INVISIBLE);
			} else if (task.mTaskState == 4) {
				// Failed rows look up an error code stored under the task's cid in the
				// downloaded_error_code preferences, defaulting to 0. Codes 107, 108, 109 and 112
				// map to create-file, write-file, read-file and low-storage messages; any other
				// code keeps the generic failure text.
				int errorCode = hostActivity.getSharedPreferences(
						"downloaded_error_code", Context.MODE_PRIVATE).getInt(
						task.cid, 0);
				String errorHint = "下载失败";
				switch (errorCode) {
				case 107:
					errorHint = "创建文件失败";
					break;
				case 108:
					errorHint = "写文件失败";
					break;
				case 109:
					errorHint = "读文件失败";
					break;
				case 112:
					errorHint = "SD卡空间不足";
					break;
				default:
					break;
				}
				holder.speedView.setText(errorHint);
			}
			// For example, 25 of 200 bytes gives 12.5, shown as 12 after the int cast; a
			// non-positive total gives 0, which avoids dividing by zero.
			double downloadPercent = task.fileSize > 0 ? task.downloadedSize * 100.0 / task.fileSize : 0;
			holder.progressBar.setProgress((int) downloadPercent);

			// Listeners are set again on every bind because the row may be recycled for another
			// task; each one captures the task it was bound with.
			holder.accelerateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (selectionMode) {
						task.isSelected = !task.isSelected;
						updateBottomBar();
						taskAdapter.notifyDataSetChanged();
					} else {

						showTaskMenu(task);
					}
				}
			});
			holder.checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (selectionMode) {
						task.isSelected = !task.isSelected;
						updateBottomBar();
						taskAdapter.notifyDataSetChanged();
					}

				}
			});
			long end = System.currentTimeMillis();
			logger3.log("getView convertView time=" + end);
			return convertView;
		}

		class ViewHolder {
			public TextView nameView;
			public TextView sizeView;
			public ProgressBar progressBar;
			public TextView speedView;
			public TextView speedFromLxView;
			public Button accelerateButton;
			public ImageView iconView;
			public TextView finishedView;
			public CheckBox checkBox;
		}
	}

	/**
	 * Builds a per-task dialog whose first entry depends on the state: pause for 0 and 1, continue
	 * for 2, open for 3, redownload for 4, hidden otherwise. Redownload calls the same resume
	 * method as continue.
	 */
	private void showTaskMenu(final TaskInfo task) {
		LayoutInflater inflater = (LayoutInflater) hostActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup popMenuView = (ViewGroup) inflater.inflate(R.layout.menu_pop_local, null,
				true);
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(
				hostActivity);
		builder.setView(popMenuView);
		final CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		if (task.mTaskState == 0
				|| task.mTaskState == 1) {
			((TextView) popMenuView.findViewById(R.id.pop_txt1))
					.setText(R.string.pause_download);
			((ImageView) popMenuView.findViewById(R.id.pop_img1))
					.setImageResource(R.drawable.icon_stop);
			popMenuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							downloadEngine.pauseDownloadTaskAsync(task.mTaskId,
									1);
						}
					});
		} else if (task.mTaskState == 2) {
			((TextView) popMenuView.findViewById(R.id.pop_txt1))
					.setText(R.string.continue_download);
			((ImageView) popMenuView.findViewById(R.id.pop_img1))
					.setImageResource(R.drawable.icon_down);
			popMenuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							downloadEngine.resumeDownloadTaskAsync(task.mTaskId,
									hostActivity, 1);
						}
					});
		} else if (task.mTaskState == 3) {
			((TextView) popMenuView.findViewById(R.id.pop_txt1))
					.setText(R.string.open);
			((ImageView) popMenuView.findViewById(R.id.pop_img1))
					.setImageResource(R.drawable.icon_open);
			popMenuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							hasLocalCopy(task);
						}
					});
		} else if (task.mTaskState == 4) {
			((TextView) popMenuView.findViewById(R.id.pop_txt1))
					.setText(R.string.redownload);
			((ImageView) popMenuView.findViewById(R.id.pop_img1))
					.setImageResource(R.drawable.icon_down);
			popMenuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							downloadEngine.resumeDownloadTaskAsync(task.mTaskId,
									hostActivity, 1);
						}
					});
		} else {
			popMenuView.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
		}

		// The other-player entry appears only for finished videos, and it opens the file's folder
		// through openFolder.
		if (task.mTaskState == 3
				&& FileTypeUtil.isVideoFile(task.mFileName)) {
			popMenuView.findViewById(R.id.menu_other_player).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							openFolder(task);
						}
					});
		} else {
			popMenuView.findViewById(R.id.menu_other_player).setVisibility(
					View.GONE);
		}
		popMenuView.findViewById(R.id.menu_pop2).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showFileDetails(task);
					}
				});
		// The task menu closes before the confirmation opens; the checkbox decides whether the
		// engine receives 1, to delete the file as well, or 0, to delete only the task.
		popMenuView.findViewById(R.id.menu_pop3).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						CustomDialog.AlertDialogBuilder deleteBuilder = new CustomDialog.AlertDialogBuilder(
								hostActivity);
						deleteBuilder
								.setMessage(R.string.delete_tasks_confirmation);

						final View checkView = LayoutInflater.from(
								hostActivity).inflate(
								R.layout.alert_dialog_checkbox, null);
						deleteBuilder.setView(checkView);
						deleteBuilder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();

										boolean deleteFile = ((CheckBox) checkView
												.findViewById(R.id.delFileSelect))
												.isChecked();
										int isDeleteFile = 0;
										if (deleteFile) {
											isDeleteFile = 1;
										}
										downloadEngine.deleteDownloadTask(
												task.mTaskId, isDeleteFile,
												task.mTaskState);
									}
								});
						deleteBuilder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						deleteBuilder.create().show();
					}
				});
		dialog.show();
	}

	/**
	 * Asks to confirm a batch delete of the selected tasks.
	 */
	public void confirmDeleteSelected() {
		CustomDialog.AlertDialogBuilder deleteBuilder = new CustomDialog.AlertDialogBuilder(
				hostActivity);
		deleteBuilder.setMessage(R.string.delete_tasks_confirmation);

		final View checkView = LayoutInflater.from(hostActivity).inflate(
				R.layout.alert_dialog_checkbox, null);
		deleteBuilder.setView(checkView);
		deleteBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The selection must be read before onBackKey clears every isSelected
						// flag; the loading dialog is shown before the engine is asked to delete.
						final List<TaskInfo> selectedTasks = getSelectedTasks();
						onBackKey();
						CommonUtils.showMessageDialog(loadingDialog, "正在删除");

						boolean deleteFile = ((CheckBox) checkView
								.findViewById(R.id.delFileSelect)).isChecked();
						int isDeleteFile = 0;
						if (deleteFile) {
							isDeleteFile = 1;
						}
						downloadEngine.deleteDownloadTasks(selectedTasks,
								isDeleteFile);
					}
				});
		deleteBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		deleteBuilder.create().show();
	}

	/**
	 * Reads allTasks, not displayTasks, so tasks selected on either tab count. It returns the
	 * shared selectedTasks buffer, which the next call clears and refills, so a caller that holds
	 * the result sees it change.
	 */
	public List<TaskInfo> getSelectedTasks() {
		selectedTasks.clear();
		for (TaskInfo task : allTasks) {
			if (task.isSelected) {
				selectedTasks.add(task);
			}
		}
		return selectedTasks;
	}

	public void pauseTasks(List<TaskInfo> tasks) {
		for (TaskInfo task : tasks) {
			downloadEngine.pauseDownloadTaskAsync(task.mTaskId, 1);
		}
	}

	/**
	 * Stops at the first task the engine refuses to resume, and the remaining tasks are not tried.
	 */
	public void startTasks(List<TaskInfo> tasks) {
		for (TaskInfo task : tasks) {
			if (!downloadEngine.resumeDownloadTaskAsync(task.mTaskId,
					hostActivity, 1)) {
				break;
			}
		}
	}

	/**
	 * Starts with all three actions allowed whenever anything is selected, and each selected task
	 * can only turn actions off. For example, one paused task (2) and one downloading task (1)
	 * leave only delete, since state 1 blocks continue and state 2 blocks pause.
	 */
	private void updateBottomBar() {
		boolean canStart = true;
		boolean canPause = true;
		boolean canDelete = true;
		List<TaskInfo> selectedTasks = getSelectedTasks();
		if (selectedTasks.size() == 0) {
			titleView.setText("没有选中任何项");
			canStart = false;
			canPause = false;
			canDelete = false;
			allSelected = false;
		} else {
			titleView.setText("已选中" + selectedTasks.size() + "项");
			canStart = true;
			canPause = true;
			canDelete = true;
		}
		for (TaskInfo task : selectedTasks) {
			// 等待中或下载中的任务不能继续
			if (task.mTaskState == 1
					|| task.mTaskState == 0) {
				canStart = false;
			}
			// 这些状态的任务既不能继续也不能暂停
			if (task.mTaskState == 3
					|| task.mTaskState == 5
					|| task.mTaskState == 6) {
				canPause = false;
				canStart = false;
			}
			if (task.mTaskState == 2) {
				canPause = false;
			}
			if (task.mTaskState == 4) {
				canPause = false;
			}
		}
		// Labels are set on every call in the fixed order delete, continue, pause, matching the
		// indexes used by onBatchAction.
		batchText1.setText(R.string.delete);
		batchText2.setText(R.string.continue_download);
		batchText3.setText(R.string.pause_download);
		batchLayout1.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		batchLayout2.setVisibility(canStart ? View.VISIBLE : View.GONE);
		batchLayout3.setVisibility(canPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a new list without null entries, so the adapter never holds the engine's own list
	 * object, and posts it to uiHandler2 as message 10000; no views are touched here.
	 */
	@Override
	public void onTaskListChanged(List<TaskInfo> tasks) {
		final List<TaskInfo> tempTask = new ArrayList<TaskInfo>(tasks.size());
		for (int i = 0; i < tasks.size(); i++) {
			TaskInfo task = tasks.get(i);
			if (task != null) {
				tempTask.add(task);
			}
		}
		Message msg = uiHandler2.obtainMessage();
		msg.obj = tempTask;
		msg.what = 10000;
		msg.sendToTarget();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Items are changed in the order 1, 2, 0, and an IndexOutOfBoundsException is swallowed.
		// With a two-item menu, item 1 is hidden, getItem(2) throws, and item 0 is left as it was.
		logger3.log("onPrepareOptionsMenu menu = "
				+ menu);
		try {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(true);
			menu.getItem(0).setVisible(true);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * Builds a new non-focusable popup at the bottom of the container on each entry into selection
	 * mode, and rebinds all the batch fields to that popup's views.
	 */
	public void showBatchPopup() {
		LayoutInflater inflater = (LayoutInflater) hostActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup popMenuView = (ViewGroup) inflater.inflate(R.layout.multip_menu_pop, null,
				true);
		popupWindow = new PopupWindow(popMenuView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(getContainerView(), Gravity.BOTTOM
				| Gravity.FILL_HORIZONTAL, 0, 0);
		popupWindow.update();
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		batchLayout1 = (LinearLayout) popMenuView
				.findViewById(R.id.multip_layout1);
		batchLayout2 = (LinearLayout) popMenuView
				.findViewById(R.id.multip_layout2);
		batchLayout3 = (LinearLayout) popMenuView
				.findViewById(R.id.multip_layout3);
		batchIcon1 = (ImageView) popMenuView.findViewById(R.id.multip_img1);
		batchIcon2 = (ImageView) popMenuView.findViewById(R.id.multip_img2);
		batchIcon3 = (ImageView) popMenuView.findViewById(R.id.multip_img3);
		batchText1 = (TextView) popMenuView.findViewById(R.id.multip_txt1);
		batchText2 = (TextView) popMenuView.findViewById(R.id.multip_txt2);
		batchText3 = (TextView) popMenuView.findViewById(R.id.multip_txt3);

		batchLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBatchAction(0);
			}
		});
		batchLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBatchAction(1);
			}
		});
		batchLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBatchAction(2);
			}
		});
	}

	/**
	 * Continue is posted as message 1202, so it runs on a later pass of the handler; delete waits
	 * for confirmation; pause acts at once. Continue and pause both leave selection mode before
	 * acting, using the list captured beforehand.
	 */
	protected void onBatchAction(int what) {
		switch (what) {
		case 0:// delete
			confirmDeleteSelected();
			break;
		case 1:// start
			uiHandler2.obtainMessage(1202).sendToTarget();
			break;
		case 2:// pause
			List<TaskInfo> selectedTasks = getSelectedTasks();
			onBackKey();
			pauseTasks(selectedTasks);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only on the current tab's list; allSelected flips even when that list is empty.
	 */
	private void toggleSelectAll() {
		if (!allSelected) {
			Iterator<TaskInfo> iterator = displayTasks.iterator();
			while (iterator.hasNext()) {
				TaskInfo type = iterator.next();
				type.isSelected = true;
			}
		} else {
			Iterator<TaskInfo> iterator = displayTasks.iterator();
			while (iterator.hasNext()) {
				TaskInfo type = iterator.next();
				type.isSelected = false;
			}
		}
		allSelected = !allSelected;
	}

	@Override
	public void onBackKey() {
		backButton.setImageResource(R.drawable.logo1);
		selectAllButton.setVisibility(View.GONE);
		settingButton.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.file_local));
		selectionMode = false;
		Iterator<TaskInfo> iter = allTasks.iterator();
		while (iter.hasNext()) {
			TaskInfo type = iter.next();
			type.isSelected = false;
		}
		
		topBar.setVisibility(View.VISIBLE);
		popupWindow.dismiss();
		taskAdapter.notifyDataSetChanged();
	}

}
