/*
 * Shows the files inside one download task, using the task id, file name, lifetime value and
 * source URL passed in the launching intent. The activity only hosts DetailListFragment, which
 * asks DownloadEngine to load the task's files and refills its list when its messageHandler
 * receives message 10003, stamping each file with the lifetime value and source URL. A tap opens a
 * finished file, a tap in multi-select mode toggles it, and a long press enters multi-select mode,
 * where a bottom popup offers a batch download of the selected files. Back and the back button
 * leave multi-select mode before they finish the activity.
 */
package com.cyvolio.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.MyListView;
import com.cyvolio.share.view.ProgressDialog2;

import java.util.ArrayList;
import java.util.List;

public class BTListActivity extends FragmentActivity {
	Logger log = new Logger(BTListActivity.class);
	private long bt_mTaskId;
	private int live_time;
	private String bt_orinUrl;

	/**
	 * Set to the number of files handed to the batch download in the multi-select popup; it is
	 * static, so every instance of this activity shares it.
	 */
	public static int currentOperateTaskNum = 0;
	public static int operateCount = 0;
	public static boolean isSingeleOperate = false;

	/**
	 * Reused by getSelectedTasks, which clears and refills this same list on each call, so a list
	 * it returned earlier changes with the next call.
	 */
	private List<TaskInfo> selectedTasks = new ArrayList<TaskInfo>();

	/**
	 * Created in initViews and handed to the adapter there; the 10003 message refills it in place,
	 * so the adapter keeps seeing the same list object.
	 */
	private List<TaskInfo> mDetailList;
	
	private RelativeLayout topMultiSelectRelativeLayout;
	private ImageView searchResourceBtn;
	private ImageView backBtn;
	private ImageView addLxTaskBtn;
	private ImageView shakeToastImg;
	
	private View bottomBar;
	TaskListAdapter mBTListDetailAdapter;

	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	DetailListFragment mBTListFragment;
	private String bt_mFileName;
	private ImageView logo1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_list);
		log.write("onCreate");
		// The fragment reads these fields when it builds its views and fills its list, so they are
		// stored before the fragment is added.
		Bundle extras = getIntent().getExtras();
		bt_mTaskId = extras.getLong("mTaskId");
		bt_mFileName = extras.getString("mFileName");
		live_time = extras.getInt("livetime");
		bt_orinUrl = extras.getString("mOrinUrl");
		mFragmentManager = getSupportFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mBTListFragment = new DetailListFragment();
		// The fragment is registered under the tag "bt_list" in the rootBt container; commit is
		// asynchronous, so the fragment's views exist only after the transaction runs.
		mFragmentTransaction.add(R.id.rootBt, mBTListFragment, "bt_list");
		mFragmentTransaction.commit();

	}

	/**
	 * Delegates to the fragment, so back first leaves multi-select mode and finishes the activity
	 * only when that mode is off.
	 */
	@Override
	public void onBackPressed() {
		mBTListFragment.exitOrFinish();
	}

	class DetailListFragment extends DownloadFragment 
	implements View.OnClickListener{
		private CustomDialog dialog;
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.neighbor_detail_list, container,
					false);
			initViews();
			return rootView;
		}
		
		/**
		 * Registers messageHandler with the engine before starting the load, and requests the
		 * task's files only while the list is still null or empty. A nonzero result from
		 * loadBtTasks becomes message 10004 on the same handler, which dismisses the loading
		 * dialog and shows a failure toast.
		 */
		@Override
		public void onCreate2(Bundle savedInstanceState) {
			super.onCreate2(savedInstanceState);

			downloadEngine = DownloadEngine.getInstance(hostActivity);
			downloadEngine.setBtHandler(messageHandler);
			loadingDialog = new ProgressDialog2(hostActivity);
			
			if (mDetailList == null || mDetailList.size() == 0) {
				CommonUtils.showMessageDialog(loadingDialog, "正在加载");
				int result = downloadEngine.loadBtTasks(bt_mTaskId);
				if (result != 0) {
					Message message = messageHandler.obtainMessage();
					message.what = 10004;
					message.obj = null;
					message.sendToTarget();
				}
			}
			
        }
		
		/**
		 * Same logic as the back button in onClick: in multi-select mode it resets the selection
		 * and closes the popup; otherwise it finishes the activity and clears AppConfig.testMode.
		 */
		public void exitOrFinish() {
			if (isMultiSelectMode) {
				onBackKey();
				multiPopup.dismiss();
			} else {
				BTListActivity.this.finish();
				if (AppConfig.testMode) {
					AppConfig.testMode = false;
				}
			}
		}
		
		/**
		 * Rebuilds the shared selectedTasks list from the isSelected flags in display order; with
		 * flags true, false, true the result holds the first and third files.
		 */
		public List<TaskInfo> getSelectedTasks() {
			selectedTasks.clear();
			for (TaskInfo taskInfo : mDetailList) {
				if (taskInfo.isSelected)
					selectedTasks.add(taskInfo);
			}
			return selectedTasks;
		}
		
		/**
		 * Setting isMultiSelectMode makes taps toggle isSelected instead of opening the menu.
		 * showMultiPopup builds and shows the bottom popup.
		 */
		private void enterMultiSelectMode() {
			backBtn.setVisibility(View.VISIBLE);
			logo1.setVisibility(View.GONE);
			isMultiSelectMode = true;
			neighborNameView.setText("");
			Animation animation = AnimationUtils.loadAnimation(BTListActivity.this,
					R.anim.slide_down);
			topMultiSelectRelativeLayout.startAnimation(animation);
			mBTListDetailAdapter.notifyDataSetChanged();
			// showMultiPopup runs before updateSelectionBar because multipLayout2, which
			// updateSelectionBar shows or hides, is assigned in showMultiPopup when the popup is
			// first built.
			showMultiPopup();
			updateSelectionBar();
		}

		/**
		 * Sets the title to the selection count and shows the batch download action only when at
		 * least one file is selected and every selected file has state 8. For example, three
		 * selected files with states 8, 8 and 2 give a count of three in the title but hide the
		 * action.
		 */
		private void updateSelectionBar() {
			int msize;
			boolean isPlayLEnable = false;
			selectedTasks = getSelectedTasks();
			msize = selectedTasks.size();

			if (msize == 0) {
				neighborNameView.setText("没有选中任何项");
			} else {
				neighborNameView.setText("已选中" + msize + "项");
				isPlayLEnable = true;
			}

			int size = selectedTasks.size();
			for (int i = 0; i < size; i++) {
				int taskState = selectedTasks.get(i).mTaskState;

				// state 8: the file has finished downloading
				if (taskState != 8) {
					isPlayLEnable = false;
				}
			}
			multipLayout2.setVisibility(isPlayLEnable ? View.VISIBLE
					: View.GONE);
		}
		
		/**
		 * The position argument is not passed on; the task is handed to openOrPlayTask with 0.
		 */
		private void openTask(TaskInfo taskInfo, int position) {
			openOrPlayTask(taskInfo, 0);
		}
		
		/**
		 * Builds a fresh menu dialog on each call and stores it in dialog, which each item's
		 * listener dismisses before acting. The open and download-to-local items appear only when
		 * progress equals 10000, the remote item and items 3 and 4 are always hidden, and the
		 * details item is always offered.
		 */
		public void showTaskMenu(TaskInfo taskInfo_task, int selectedPosition) {
			ViewGroup menuLayout = (ViewGroup) ((LayoutInflater) BTListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.menu_pop, null, true);
			CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(BTListActivity.this);
			builder.setView(menuLayout);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			
			final TaskInfo taskInfo = taskInfo_task;
			final int position = selectedPosition;

			menuLayout.findViewById(R.id.menu_pop_remote).setVisibility(View.GONE);
			
			if (taskInfo_task.progress == 10000) {
				if (FileTypeUtil.isVideoFile(taskInfo.mFileName)) {
					((TextView)menuLayout.findViewById(R.id.pop_txt1)).setText(R.string.bo_fang);
					((ImageView)menuLayout.findViewById(R.id.pop_img1)).setImageResource(R.drawable.icon_play);					
				} else {
					((TextView)menuLayout.findViewById(R.id.pop_txt1)).setText(R.string.open);
					((ImageView)menuLayout.findViewById(R.id.pop_img1)).setImageResource(R.drawable.icon15);					
				}
				menuLayout.findViewById(R.id.menu_pop1).setVisibility(View.VISIBLE);
				menuLayout.findViewById(R.id.menu_pop1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Progress alone does not allow opening; the task state must also be 8,
						// otherwise a toast says the file is not finished.
						if (taskInfo.mTaskState != 8) {
							Toast.makeText(BTListActivity.this, "该文件未下载完成!",
									Toast.LENGTH_LONG).show();
						} else {
							taskInfo.live_time = live_time;
							openTask(taskInfo, position);
						}
					}
				});
				
			} else {
				menuLayout.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
			}
			
			if(taskInfo_task.progress == 10000) {
				((TextView)menuLayout.findViewById(R.id.pop_txt2)).setText(R.string.quhuibendi);
				((ImageView)menuLayout.findViewById(R.id.pop_img2)).setImageResource(R.drawable.icon_down);
				menuLayout.findViewById(R.id.menu_pop2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Nothing happens when checkDownloadAllowed refuses. Video files go
						// through createVodTaskWithListener, which takes the screen size and this
						// fragment as listener, and show a loading dialog while the address is
						// fetched; other files are queued directly with createDownloadTaskByCid.
						if (CommonUtils.checkDownloadAllowed(BTListActivity.this)) {
							log.write("点击下载按钮，准备下载");
							
							TaskInfo task = taskInfo;

							if (FileTypeUtil.isVideoFile(task.mFileName)) {
								CommonUtils.showMessageDialog(loadingDialog,
										"正在获取下载地址");
								downloadEngine.createVodTaskWithListener(DetailListFragment.this, getScreenWidth2(),
										getScreenHeight2(), task.cid,
										task.gcid, task.fileSize,
										task.mLxTaskId, task.mFileName,
										task.mUrl, task.cookie, task.file_id);
							} else {
								downloadEngine.createDownloadTaskByCid(task.gcid, task.mUrl,
										task.mFileName, task.cookie,
										task.cid, task.fileSize, true,
										false, 3, task.mLxTaskId, task.file_id);
							}
						}
					}
				});
			}else{
				menuLayout.findViewById(R.id.menu_pop2).setVisibility(View.GONE);
			}
			
			menuLayout.findViewById(R.id.menu_pop3).setVisibility(View.GONE);
			menuLayout.findViewById(R.id.menu_pop4).setVisibility(View.GONE);
			
			((TextView)menuLayout.findViewById(R.id.pop_txt5)).setText(R.string.see_details);
			((ImageView)menuLayout.findViewById(R.id.pop_img5)).setImageResource(R.drawable.icon_detail);
			menuLayout.findViewById(R.id.menu_pop5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showFileDetails(taskInfo);
				}
			});
			
			dialog.show();
		}

		/**
		 * Leaves multi-select mode: clears every isSelected flag, restores the possibly shortened
		 * file name as the title and hides the bottom bar. It does not dismiss multiPopup, so each
		 * caller dismisses it afterwards.
		 */
		@Override
		protected void onBackKey() {
			isMultiSelectMode = false;
			for (TaskInfo mtask : mDetailList) {
				mtask.isSelected = false;
			}
			neighborNameView.setText(bt_mFileName);
			bottomBar.setVisibility(View.GONE);
			mBTListDetailAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Builds the popup only while multiPopup is null and caches its views in the inherited
		 * fields; later calls reuse it. Layouts 1 and 3 and both divider lines are hidden, leaving
		 * download-to-local as the only action.
		 */
		protected void showMultiPopup() {
			if (multiPopup == null) {
				ViewGroup popupMenu = (ViewGroup) ((LayoutInflater) hostActivity
						.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.multip_menu_pop, null, true);
				multiPopup = new PopupWindow(popupMenu, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, false);
				multiPopup.setAnimationStyle(R.style.PopupAnimation);

				multipLayout1 = (LinearLayout) popupMenu
						.findViewById(R.id.multip_layout1);
				multipLayout2 = (LinearLayout) popupMenu
						.findViewById(R.id.multip_layout2);
				multipLayout3 = (LinearLayout) popupMenu
						.findViewById(R.id.multip_layout3);
				multipImg2 = (ImageView) popupMenu
						.findViewById(R.id.multip_img2);
				multipTxt2 = (TextView) popupMenu.findViewById(R.id.multip_txt2);
				multipCuteLine1 = (ImageView) popupMenu
						.findViewById(R.id.multip_cute_line1);
				multipCuteLine2 = (ImageView) popupMenu
						.findViewById(R.id.multip_cute_line2);

				multipLayout1.setVisibility(View.GONE);
				multipLayout3.setVisibility(View.GONE);
				multipCuteLine2.setVisibility(View.GONE);
				multipCuteLine1.setVisibility(View.GONE);
				multipTxt2.setText(R.string.quhuibendi);
				
				multipLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtils.checkDownloadAllowed(hostActivity)) {

							// The selection is taken before onBackKey clears the isSelected flags;
							// onBackKey does not rebuild the list object, so tasks still holds the
							// chosen files when it reaches assistHandler.
							List<TaskInfo> tasks = getSelectedTasks();

							BTListActivity.currentOperateTaskNum = tasks.size();
							CommonUtils.showMessageDialog(loadingDialog, "正在下载");
							log.write("正在下载");

							downloadEngine.downloadLixianTasks(tasks);
							onBackKey();
							multiPopup.dismiss();
							
							assistHandler.obtainMessage(1, tasks).sendToTarget();
							StatReporter
									.getInstance(hostActivity)
									.reportLxOperation(2, 0, mSourceType);
						}
					}
				});				
			}
			// Each call shows the popup anchored at the bottom over the list, then makes the
			// bottom bar visible after 400 milliseconds through a Handler on the current thread.
			multiPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			multiPopup.update();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.VISIBLE);
				}
			}, 400);
		}
		
		/**
		 * Resolves the header views, creates mDetailList and its adapter, and wires the click,
		 * long-click and adapter item listeners; it reads bt_mFileName, so it relies on onCreate
		 * having stored the extras.
		 */
		private void initViews() {
			backBtn = (ImageView) rootView.findViewById(R.id.btnBack);
			logo1 = (ImageView) rootView.findViewById(R.id.logo1);
			logo1.setVisibility(View.GONE);
			mDetailList = new ArrayList<TaskInfo>();
			neighborNameView = (TextView) rootView.findViewById(R.id.textViewDetailNeighborName);
			listView = (MyListView)rootView.findViewById(R.id.list);
			mBTListDetailAdapter = new TaskListAdapter(hostActivity, mDetailList);
			// The adapter's item action toggles selection in multi-select mode and otherwise opens
			// the task menu for that file.
			mBTListDetailAdapter.setItemListener(new TaskListAdapter.ItemActionListener() {
				
				@Override
				public void onItemAction(View view, int position, TaskInfo data) {
					if (isMultiSelectMode) {
						data.isSelected = !data.isSelected;
						updateSelectionBar();
						mBTListDetailAdapter.notifyDataSetChanged();
					} else {
						showTaskMenu(data, position);
					}
				}
			});
			listView.setAdapterWithTime(mBTListDetailAdapter);
			bottomBar = rootView.findViewById(R.id.bottomBar);
			rootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.btnBack).setOnClickListener(this);
			topMultiSelectRelativeLayout = (RelativeLayout) rootView
					.findViewById(R.id.topbar);
			backBtn = (ImageView) rootView.findViewById(R.id.btnBack);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(this);
			
			rootView.findViewById(R.id.searchResourceBtn).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.addLxTaskBtn).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.shakeToastImg).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.title_icon_down).setVisibility(View.INVISIBLE);
			
			// Names longer than 15 characters are cut to their first 15 characters followed by
			// "..."; a 20-character name becomes 18 characters. The field itself is overwritten,
			// so onBackKey later restores this shortened title.
			if (bt_mFileName.length() > 15) {
				bt_mFileName = bt_mFileName.substring(0, 15);
				bt_mFileName = bt_mFileName + "...";
			}

			neighborNameView.setText(bt_mFileName);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// List positions are offset by one from mDetailList: position 1 selects index
					// 0.
					TaskInfo taskInfo_task = mDetailList.get(position - 1);

					mBTListDetailAdapter.setSelectedPosition(position - 1);
					mBTListDetailAdapter.notifyDataSetChanged();

					if (isMultiSelectMode) {
						taskInfo_task.isSelected = !taskInfo_task.isSelected;
						updateSelectionBar();
						mBTListDetailAdapter.notifyDataSetChanged();
					} else {
						if (taskInfo_task.mTaskState != 8) {
							Toast.makeText(hostActivity, "该文件未下载完成!",
									Toast.LENGTH_LONG).show();
						} else {
							taskInfo_task.live_time = live_time;
							openTask(taskInfo_task, position - 1);
						}
					}
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The first long press only enters multi-select mode and does not select the
					// pressed file; later long presses in that mode open the task menu for the
					// pressed file at index position minus one.
					if (!isMultiSelectMode) {
						enterMultiSelectMode();
					} else {
						showTaskMenu(mDetailList.get(position-1), position-1);
					}
					return false;
				}
			});
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				if (isMultiSelectMode) {
					onBackKey();
					multiPopup.dismiss();
				} else {
					BTListActivity.this.finish();
					if (AppConfig.testMode) {
						AppConfig.testMode = false;
					}
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * Every message first dismisses the loading dialog. Message 10004 reports a failed load,
		 * 10003 copies the engine's current task list into mDetailList with clear and add so the
		 * adapter's list stays the same object, and 12346 only logs.
		 */
		public Handler messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				CommonUtils.dismissMessageDialog(loadingDialog);
				switch (msg.what) {
				case 10004:
					CommonUtils.showToast(BTListActivity.this, "获取任务失败", Toast.LENGTH_LONG);
					break;
				case 10003: {
					synchronized (new Object()) {
						mDetailList.clear();
						List<TaskInfo> teTasks = downloadEngine.getBtTasks();
						int size = teTasks.size();
						for (int i = 0; i < size; i++) {
							TaskInfo taskInfo = teTasks.get(i);
							// Each file is stamped with the lifetime value and source URL from the
							// launching intent before it is shown.
							taskInfo.live_time = live_time;
							taskInfo.orinUrl = bt_orinUrl;
							mDetailList.add(taskInfo);
						}
						
						log.write("lixianListData'size is " + mDetailList.size());
						mBTListDetailAdapter.notifyDataSetChanged();
					}
				}
					break;
				case 12346:
					log.write("下载回调");
					CommonUtils.dismissMessageDialog(loadingDialog);
					break;
				default:
					break;
				}
				
			}
		};


	}

}
