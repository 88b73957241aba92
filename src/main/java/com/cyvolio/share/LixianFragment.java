/*
 * Drives the offline task screen. It asks the shared DownloadEngine for task lists and gets the
 * replies back through the LxTaskListener callbacks and the MainHandler messages. It then fills
 * currentTasks from lixianTasks or overdueTasks, depending on mSourceType. Play history is paged
 * through VodClient, whose replies arrive on refreshHandler and build up in lastPlayItems. A long
 * press enters multi-select mode, whose bottom bar runs batch delete, download and renew through
 * onMenuItemSelected; single-row actions go through showTaskMenu. Shake detection is started and
 * stopped by the lifecycle and focus methods, and a shake either shares the selected tasks or asks
 * for the neighbour list.
 */
package com.cyvolio.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.model.BtLastPlayAdapter;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.remotedownload.RemoteAddTaskActivity;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.remotedownload.RemoteDeviceStore;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.util.ShakeDetector;
import com.cyvolio.share.util.ShakeShareHelper;
import com.cyvolio.share.util.SoundPlayer;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.IcsListPopupWindow;
import com.cyvolio.share.view.MyListView;
import com.cyvolio.share.view.ProgressDialog2;
import com.cyvolio.share.view.CustomDialog.AlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for the offline task lists. mSourceType picks the view and also indexes tabTitles. Tab
 * 0 shows every task in lixianTasks. Tab 1 shows tasks in state 8 and tab 2 tasks in state 32. Tab
 * 3 shows overdueTasks, which come from their own query. Tab 4 shows play history in lastPlayList.
 * The static isMultiSelectMode marks multi-select mode.
 */
public class LixianFragment extends DownloadFragment implements View.OnClickListener, DownloadEngine.LxTaskListener, ShakeShareHelper.ShakeCallback {
    Logger logger2;
    /**
     * Loaded from "show_lx_remote_help". While it is false, the first tap on the action button of
     * a non-BT row shows the remote tip instead of the task menu, and then sets this flag to true.
     */
    private boolean lixianHelpShown;
    private boolean remoteFirstUse;
    /**
     * One object serves both the adapter's per-row action button and the shared popup. The popup's
     * type tells it whether a pick switches tabs or opens a create-task page.
     */
    LixianFragment.ItemActionListener itemActionListener;
    /**
     * Created on the first successful 100 reply on refreshHandler and null before that, which is
     * why notifyLastPlayChanged and onBackKey check it before notifying.
     */
    private BtLastPlayAdapter lastPlayAdapter;
    /**
     * The VodClient singleton, set in onCreate. Its list handler points at refreshHandler until
     * onDestroy clears it.
     */
    private VodClient lastPlayLoader;
    /**
     * Batch counters shared by every instance. pendingTaskCount is set to the batch size before a
     * batch request. Each 10005 reply adds one to completedTaskCount, and once it reaches
     * pendingTaskCount both are reset to 0.
     */
    public static int pendingTaskCount = 0;
    public static int completedTaskCount = 0;
    /**
     * Set just before a single-task renew, fetch, re-download or delete is started from the task
     * menu. The next successful 10005 reply shows the remaining-days toast and clears it.
     */
    public static boolean renewRequested = false;
    /**
     * Set when a task-list refresh starts. The 10003, 10004 and 108 replies clear it, and tabs 1,
     * 2 and 4 clear it at once. While it is set, long-press and the menu's share action do not
     * enter multi-select, and loadMoreLastPlay does nothing. Being volatile, a write from one
     * thread is seen by reads on another.
     */
    private volatile boolean isRefreshing;
    /**
     * The full task list from the last 10003 reply, plus tasks put at the front by 12348.
     * switchTab builds tabs 0 to 2 from it, and the delete replies remove tasks from it.
     */
    private List<TaskInfo> lixianTasks;
    /**
     * The row view last used by the menu's fetch-to-local or remote-send action. The download and
     * send animations start from the icon inside this view.
     */
    private View pendingView;
    /**
     * The shared overlay image used by both flight animations. It is looked up again from rootView
     * each time an animation starts.
     */
    private View animView;
    /**
     * Backed by currentTasks, so any change to that list shows only after notifyDataSetChanged.
     */
    TaskListAdapter lixianAdapter;
    /**
     * A reused buffer that getSelectedTasks clears and refills. Every caller gets this same
     * object, so the next call changes the list a caller already holds.
     */
    private List<TaskInfo> selectedTasks;
    /**
     * The same kind of reused buffer for checked history items, refilled by getSelectedLastPlay.
     */
    private List<ShareFile> selectedLastPlay;
    /**
     * The result of the last successful 108 reply, and null until tab 3 has loaded once. The
     * delete and 10002 handlers check for null before removing from it.
     */
    private List<TaskInfo> overdueTasks;
    private RelativeLayout topBar;
    private LinearLayout titleLayout;
    private ImageView titleDownIcon;
    /**
     * Saved as "show_lx_quantity". Until it is true, the first tap on a task row outside
     * multi-select only shows the quantity hint, persists the flag and does not open the task.
     */
    private boolean quantityHintShown;
    /**
     * Created on first use and reused for both the tab menu and the create-task menu. Its
     * popupType tells onPopupItemClick which of the two was picked.
     */
    private IcsListPopupWindow popupWindow;
    private MyListView lastPlayList;
    private RelativeLayout noFileToast;
    private View lastPlayLoadingView;
    private View noFileShakeView;
    private ImageView shakeToastImage;
    /**
     * The last loading stage reported through onCloudVodTask; it starts at FINAL_CALLBACK.
     * NeighborListScrollListener reads it to decide whether the loading footer belongs under the
     * task list.
     */
    DownloadEngine.LxTaskListener.CallbackType callbackLevel;
    private ImageView logoImage;
    private ImageView searchButton;
    private ImageView addTaskButton;
    private ImageView backButton;
    private String[] tabTitles;
    /**
     * The order matches switchTab type 1: position 0 opens CreateLxTask, 1 opens CreateLxBtTask
     * and 2 opens CameraActivity.
     */
    private String[] popupItems;
    /**
     * The rows shown in the task list, created in initViews. List positions are one higher than
     * indexes here, so the click handlers subtract 1 before indexing: position 1 is index 0.
     */
    private List<TaskInfo> currentTasks;
    private Button reGetTaskButton;
    /**
     * The engine sends its offline replies here (set in onCreate), and the fragment also posts its
     * delayed UI work through it.
     */
    MainHandler handler;
    /**
     * Computed by updateMultiSelectBar for the current selection. True labels the second bar
     * button as fetch-to-local and makes index 1 call downloadLixianTasks; false labels it
     * re-download and calls reDownloadLxTasks.
     */
    boolean canDownload;
    /**
     * Start time of the current list request. refreshLixian and tab 3's refresh set it, and
     * reportGetLx receives it next to shareStartTime.
     */
    private long refreshStartTime;
    private long shareStartTime;
    /**
     * Set in the constructor and given to VodClient and BtLastPlayAdapter, so history pages,
     * delete results and per-row play or delete requests all arrive here.
     */
    private Handler refreshHandler;
    private List<ShareFile> lastPlayItems;
    /**
     * Number of history items asked for per request; 30 by default. A pull-to-refresh on the
     * history list sets it to the number already loaded, and later pages keep that size.
     */
    private int pageSize;
    /**
     * The number of history items received so far, used as the offset of the next request. Each
     * successful 100 reply adds its arg2, and each successful delete subtracts the number of items
     * removed.
     */
    private int pageOffset;
    /**
     * Set while a history load or delete is in flight and cleared by the 100 or 102 reply. While
     * it is set, deleteItems refuses, history long-press does nothing and a history
     * pull-to-refresh ends at once.
     */
    private boolean loadingMore;
    /**
     * Set by a history pull-to-refresh, so that the next successful 100 reply clears lastPlayItems
     * before adding the reloaded items. It is reset after every 100 reply, whether or not the load
     * succeeded.
     */
    private boolean replaceOnRefresh;
    private AdapterView.OnItemClickListener itemClickListener;
    final BroadcastReceiver screenReceiver;
    /**
     * Created in onCreate, so registerShake and unregisterShake skip it while it is still null.
     */
    private ShakeDetector shakeSensor;
    ShakeDetector.ShakeListener shakeListener;
    private SoundPlayer shakeSoundPlayer;
    /**
     * Set when a shake asks for the neighbour list. While it is set, losing focus does not stop
     * shake detection, and onResume and screen unlock start it again. Regaining focus clears it
     * unless the share helper's dialog is still showing.
     */
    boolean shakeGetNeighborList;
    /**
     * Counts the deletions that succeeded in one batch reply; reset to 0 after its toast.
     */
    int deletedCount;
    /**
     * Per-load tallies filled by onLixianTasks and sent to the stats once onCloudVodTask reports
     * FINAL_CALLBACK; refreshLixian resets them. overdueCount counts state 32, and btTaskCount
     * counts BT tasks that are not in state 32.
     */
    int btTaskCount;
    int overdueCount;
    int totalCount;
    /**
     * The error of the last list request, for the stats report: 0 on success, otherwise arg2 of a
     * failed 10004 reply or of a 108 reply.
     */
    int errorCode;
    /**
     * Loading row for the history list. initViews adds it, the scroll listener adds it again at
     * the end of the list, and refreshHandler removes it once a page arrives.
     */
    View footerView;
    /**
     * The task list's own "loading more" row; a view can be the footer of one list only.
     */
    View taskFooterView;

    /**
     * Only plain state is set here. Views are bound later in initViews, and the engine, sensor and
     * preferences are set up in onCreate, so the listeners built here use fields that exist only
     * after those run.
     */
    public LixianFragment() {
        this.callbackLevel = DownloadEngine.LxTaskListener.CallbackType.FINAL_CALLBACK;
        this.lixianHelpShown = false;
        this.quantityHintShown = false;
        this.lastPlayAdapter = null;
        this.isRefreshing = false;
        this.lixianAdapter = null;
        this.remoteFirstUse = true;
        this.logger2 = new Logger(LixianFragment.class);
        this.selectedTasks = new ArrayList<TaskInfo>();
        this.selectedLastPlay = new ArrayList<ShareFile>();
        this.lastPlayList = null;
        this.pendingView = null;
        // Also the item order of the tab popup, so the position picked there becomes mSourceType
        // directly in switchTab.
        this.tabTitles = new String[]{"全部任务", "已下载", "已过期", "已删除", "云播记录"};
        this.popupItems = new String[]{"下载链接", "BT种子", "二维码"};
        this.itemActionListener = new LixianFragment.ItemActionListener();
        // Holds the fragment through a weak reference, so queued engine replies do not keep a
        // destroyed fragment alive.
        this.handler = new LixianFragment.MainHandler(this);
        this.canDownload = true;
        this.lastPlayLoader = null;
        // Receives VodClient replies. 100 carries a history page (arg1 0 on success, arg2 the
        // amount to add to pageOffset, obj the items), 102 a delete result and 103 a request to
        // empty the list. 1000, 1001 and 1003 each carry one ShareFile to play or delete.
        this.refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 100:
                        LixianFragment.this.loadingMore = false;
                        // When "re_fresh" is true, the visible list and the tab title are left as
                        // they are; only the data and the adapter are updated.
                        boolean manual = msg.getData().getBoolean("re_fresh", false);
                        int size;
                        // Only a successful reply changes the data. On failure, the list keeps its
                        // items and only the refresh state below is reset.
                        if(msg.arg1 == 0) {
                            if(LixianFragment.this.replaceOnRefresh) {
                                LixianFragment.this.lastPlayItems.clear();
                            }

                            // Example: two pages of 30 leave pageOffset at 60, which is the offset
                            // of the next request. A refresh sets the offset back to 0 first, so a
                            // full reload of 45 items ends at 45.
                            LixianFragment.this.pageOffset += msg.arg2;
                            List newItems = (List)msg.obj;
                            size = newItems.size();
                            if(size != 0) {
                                LixianFragment.this.lastPlayItems.addAll(newItems);
                            }

                            // The adapter is built on the first page and only given new data after
                            // that. The history list therefore has no adapter until a page has
                            // arrived.
                            if(LixianFragment.this.lastPlayAdapter == null) {
                                LixianFragment.this.lastPlayAdapter = new BtLastPlayAdapter(LixianFragment.this.hostActivity, LixianFragment.this.lastPlayItems, LixianFragment.this.refreshHandler, LixianFragment.this.rootView);
                                LixianFragment.this.lastPlayList.setAdapterWithTime(LixianFragment.this.lastPlayAdapter);
                            } else {
                                LixianFragment.this.lastPlayAdapter.setData(LixianFragment.this.lastPlayItems);
                                LixianFragment.this.lastPlayAdapter.notifyDataSetChanged();
                            }

                            // Any footer here is footerView, the loading row added at the end of
                            // the list, so it is taken away once the page is in place.
                            if(LixianFragment.this.lastPlayList.getFooterViewsCount() != 0) {
                                LixianFragment.this.lastPlayList.removeFooterView(LixianFragment.this.footerView);
                            }
                        }

                        // The history list is shown and the title gets a count only when tab 4 is
                        // on screen and this was not a "re_fresh" reload.
                        if(!manual && LixianFragment.this.mSourceType == 4) {
                            LixianFragment.this.setListVisibility(1);
                            LixianFragment.this.neighborNameView.setText(LixianFragment.this.tabTitles[4] + "(" + LixianFragment.this.lastPlayItems.size() + ")");
                        }

                        // Reset after every reply, so a failed refresh does not clear the list
                        // when the next page comes in.
                        LixianFragment.this.replaceOnRefresh = false;
                        LixianFragment.this.lastPlayList.onRefreshComplete();
                        break;
                    case 101:
                    default:
                        break;
                    case 102:
                        // Reply to a history delete. It always ends the loading dialog and clears
                        // loadingMore, which deleteItems set.
                        CommonUtils.dismissMessageDialog(LixianFragment.this.loadingDialog);
                        LixianFragment.this.loadingMore = false;
                        if(msg.arg1 == 0) {
                            List tmp = (List)msg.obj;
                            // Keeps the next page's offset in line with what is loaded. Example:
                            // deleting 2 of 60 loaded items makes the next page start at 58.
                            LixianFragment.this.pageOffset -= tmp.size();
                            LixianFragment.this.lastPlayItems.removeAll(tmp);
                            LixianFragment.this.lastPlayAdapter.notifyDataSetChanged();
                            CommonUtils.showToast(LixianFragment.this.hostActivity, "删除" + tmp.size() + "项成功", 1000);
                            LixianFragment.this.neighborNameView.setText(LixianFragment.this.tabTitles[4] + "(" + LixianFragment.this.lastPlayItems.size() + ")");
                        } else {
                            CommonUtils.showToast(LixianFragment.this.hostActivity, "删除失败,请稍后重试", 1000);
                        }

                        // Reported with operation 0, the same code the task deletes use, plus this
                        // reply's result code.
                        StatReporter.getInstance(LixianFragment.this.hostActivity).reportLxOperation(0, msg.arg1, LixianFragment.this.mSourceType);
                        break;
                    case 103:
                        LixianFragment.this.lastPlayItems.clear();
                        break;
                    case 1000:
                        ShareFile task2 = (ShareFile)msg.obj;
                        LixianFragment.this.playLastPlayItem(task2);
                        break;
                    // Wraps the single item in a list, because deleteItems takes a list. Like any
                    // delete, it is refused while loadingMore is set.
                    case 1001:
                        ShareFile task = (ShareFile)msg.obj;
                        List<ShareFile> list = new ArrayList<ShareFile>();
                        list.add(task);
                        LixianFragment.this.deleteItems(list);
                        break;
                    case 1003:
                        ShareFile task1 = (ShareFile)msg.obj;
                        LixianFragment.this.playLastPlayItem(task1);
                }

            }
        };
        this.lastPlayItems = new ArrayList<ShareFile>();
        this.pageSize = 30;
        this.pageOffset = 0;
        this.loadingMore = false;
        this.replaceOnRefresh = false;
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LixianFragment.this.logger2.debug("position=" + position + ",currentShowList.size()=" + LixianFragment.this.currentTasks.size());
                // The first tap outside multi-select, before the hint has ever been shown, only
                // shows the quantity hint and saves that fact. The tap after that opens the task.
                if(!LixianFragment.isMultiSelectMode && !LixianFragment.this.quantityHintShown) {
                    ToastGuide guide = new ToastGuide(LixianFragment.this.hostActivity);
                    guide.showQuantityTip(LixianFragment.this.neighborNameView);
                    LixianFragment.this.quantityHintShown = true;
                    PrefsHelper.create(LixianFragment.this.hostActivity).putBoolean("show_lx_quantity", true);
                } else {
                    // Positions are one higher than indexes. Example: with 5 tasks, positions 1 to
                    // 5 map to indexes 0 to 4, and positions such as 0 or 6 are ignored.
                    position -= 1;
                    if(position >= 0 && position < LixianFragment.this.currentTasks.size()) {
                        TaskInfo task1 = (TaskInfo)LixianFragment.this.currentTasks.get(position);
                        // Highlights the tapped row before the action, both in multi-select and
                        // outside it.
                        LixianFragment.this.lixianAdapter.setSelectedPosition(position);
                        LixianFragment.this.lixianAdapter.notifyDataSetChanged();
                        LixianFragment.this.logger2.debug("isMultiSelectMode=" + LixianFragment.isMultiSelectMode + ",task.isSelected=" + task1.isSelected);
                        // In multi-select a tap toggles the task and refreshes the bar's buttons
                        // and counter. Outside it, the tap opens the task with actionPos 0.
                        if(LixianFragment.isMultiSelectMode) {
                            task1.isSelected = !task1.isSelected;
                            LixianFragment.this.updateMultiSelectBar(0);
                            LixianFragment.this.lixianAdapter.notifyDataSetChanged();
                        } else {
                            LixianFragment.this.onItemAction(task1, position, 0);
                        }
                    } else {
                        LixianFragment.this.logger2.debug("invalidate index");
                    }

                }
            }
        };
        // Registered in onStart and unregistered in onStop. Only USER_PRESENT does anything: after
        // unlock it starts shake detection again when a neighbour request is pending, so a shake
        // works again straight after unlock.
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("android.intent.action.SCREEN_ON".equals(action)) {
                    LixianFragment.this.logger2.debug("screen is on...");
                } else if("android.intent.action.SCREEN_OFF".equals(action)) {
                    LixianFragment.this.logger2.debug("screen is off...");
                } else if("android.intent.action.USER_PRESENT".equals(action)) {
                    LixianFragment.this.logger2.debug("screen is unlock...");
                    if(LixianFragment.this.shakeGetNeighborList) {
                        LixianFragment.this.registerShake();
                    }
                }

            }
        };
        // canShare holds the "allow_swing_to_share" preference. A shake is forwarded
        // outside multi-select always, and inside it only when sharing is allowed.
        this.shakeListener = new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                if(!LixianFragment.isMultiSelectMode || LixianFragment.this.canShare) {
                    LixianFragment.this.onShake();
                }

            }
        };
        this.shakeGetNeighborList = false;
        this.deletedCount = 0;
        this.btTaskCount = 0;
        this.overdueCount = 0;
        this.totalCount = 0;
        this.errorCode = 0;
    }

    /**
     * Recomputes the bottom bar from the current selection, and is called after every selection
     * toggle. Type 0 is for tasks: it decides which of delete, download or re-download, and renew
     * are visible, and sets canDownload. Type 1 is for history and offers delete only.
     */
    private void updateMultiSelectBar(int type) {
        if(type == 0) {
            List<TaskInfo> list = this.getSelectedTasks();
            this.canDownload = true;
            boolean showDownload;
            boolean showRenew;
            // Tabs 2 and 3 hold expired and overdue tasks. Renew is hidden there, and the second
            // button re-downloads, because canDownload is false.
            if(this.mSourceType != 2 && this.mSourceType != 3) {
                // Tab 1 holds only finished tasks, so renew is always offered. The second button
                // fetches to local storage unless a BT task is selected.
                if(this.mSourceType == 1) {
                    showRenew = true;
                    this.canDownload = true;
                    showDownload = true;
                    // BT tasks cannot be fetched from the finished list
                    for(TaskInfo task : list) {
                        if(task.task_type == 5) {
                            showDownload = false;
                            break;
                        }
                    }
                } else {
                    // Tab 0 mixes task states. The flags build up over the loop and the outcome is
                    // recomputed on each pass, so after the last task it reflects the whole
                    // selection. Example: one finished HTTP task plus one task in state 32 set
                    // hasFinished and hasOverdue, which hides both download and renew.
                    showDownload = true;
                    showRenew = true;
                    boolean hasOverdue = false;
                    boolean hasFinished = false;
                    boolean hasOther = false;
                    boolean hasBt = false;
                    for(TaskInfo task : list) {
                        if(task.task_type == 5) {
                            hasBt = true;
                        }

                        if(task.mTaskState == 8) {
                            hasFinished = true;
                        } else if(task.mTaskState != 64 && task.mTaskState != 32) {
                            hasOther = true;
                        } else {
                            hasOverdue = true;
                        }

                        // Only finished non-BT tasks are selected, so the button fetches them to
                        // local storage.
                        if(hasFinished && !hasBt && !hasOther && !hasOverdue) {
                            showDownload = true;
                            this.canDownload = true;
                        } else if(!hasFinished && !hasOther) {
                            showDownload = true;
                            this.canDownload = false;
                        } else {
                            showDownload = false;
                            this.canDownload = false;
                        }

                        // Renew stays only while every selected task is finished; any expired or
                        // unfinished task hides it.
                        if(hasOther || hasOverdue) {
                            showRenew = false;
                        }
                    }
                }
            } else {
                showDownload = true;
                showRenew = false;
                this.canDownload = false;
            }

            boolean showDelete;
            // An empty selection hides every action, even on tabs where the flags above allow one;
            // the title then shows the empty-selection text instead of a count.
            if(list.size() == 0) {
                showDelete = false;
                showDownload = false;
                showRenew = false;
                this.neighborNameView.setText("没有选中任何项");
            } else {
                this.neighborNameView.setText("已选中" + list.size() + "项");
                showDelete = true;
            }

            this.multipTxt1.setText(R.string.delete);
            // The same button does either job, and its label follows canDownload so that it
            // matches what index 1 in onMenuItemSelected will do.
            this.multipTxt2.setText(this.canDownload ? R.string.quhuibendi : R.string.redownload);
            this.multipTxt3.setText(R.string.xuqi);
            this.multipLayout1.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            this.multipCuteLine1.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            this.multipLayout2.setVisibility(showDownload ? View.VISIBLE : View.GONE);
            this.multipCuteLine2.setVisibility(showDownload ? View.VISIBLE : View.GONE);
            this.multipLayout3.setVisibility(showRenew ? View.VISIBLE : View.GONE);
        } else if(type == 1) {
            boolean showDelete = true;
            List<ShareFile> list = this.getSelectedLastPlay();
            if(list.size() == 0) {
                showDelete = false;
                this.neighborNameView.setText("没有选中任何项");
            } else {
                this.neighborNameView.setText("已选中" + list.size() + "项");
            }

            this.multipTxt1.setText(R.string.delete);
            this.multipLayout1.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            // History offers delete only, so the other buttons and both separators are hidden.
            this.multipLayout2.setVisibility(View.GONE);
            this.multipLayout3.setVisibility(View.GONE);
            this.multipCuteLine2.setVisibility(View.GONE);
            this.multipCuteLine1.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the bottom-bar buttons. For type 0, index 0 deletes, 1 downloads or re-downloads and 2
     * renews the selected tasks. Type 1 acts only on index 0, which deletes the checked history
     * items.
     */
    @Override
    protected void onMenuItemSelected(int index, int type) {
        List<TaskInfo> tasks;
        if(type == 0) {
            switch(index) {
                case 0:
                    this.confirmDeleteAll();
                    break;
                case 1:
                    if(CommonUtils.checkDownloadAllowed(this.hostActivity)) {
                        // The selection is read before onBackKey, because onBackKey clears every
                        // isSelected flag; the list already returned still holds the tasks.
                        tasks = this.getSelectedTasks();
                        // The batch size is stored before the request, so the 10005 replies can
                        // tell when the last one has arrived.
                        pendingTaskCount = tasks.size();
                        completedTaskCount = 0;
                        this.onBackKey();
                        // canDownload comes from the last updateMultiSelectBar call. False means
                        // the selection holds expired tasks that must be fetched again on the
                        // server.
                        if(!this.canDownload) {
                            CommonUtils.showMessageDialog(this.loadingDialog, "正在重新下载");
                            this.downloadEngine.reDownloadLxTasks(tasks);
                        } else {
                            CommonUtils.showMessageDialog(this.loadingDialog, "正在下载");
                            this.downloadEngine.downloadLixianTasks(tasks);
                            this.assistHandler.obtainMessage(1, tasks).sendToTarget();
                            StatReporter.getInstance(this.hostActivity).reportLxOperation(2, 0, this.mSourceType);
                        }
                    }
                    break;
                case 2:
                    // Same order as the download branch: read the selection, leave multi-select,
                    // set the batch counters, then ask the engine to renew.
                    tasks = this.getSelectedTasks();
                    this.onBackKey();
                    pendingTaskCount = tasks.size();
                    completedTaskCount = 0;
                    this.downloadEngine.delayLxTasks(tasks);
                    StatReporter.getInstance(this.hostActivity).reportLxOperation(1, 0, this.mSourceType);
            }
        } else if(type == 1 && index == 0) {
            // deleteItems runs before onBackKey, which clears every checked flag. selectedLastPlay
            // already holds the items and is not refilled in between.
            if(this.getSelectedLastPlay().size() == 0) {
                CommonUtils.showToast(this.hostActivity, "未选择文件", 1000);
            } else {
                this.deleteItems(this.getSelectedLastPlay());
                this.onBackKey();
            }
        }

    }

    /**
     * Enters multi-select mode. It swaps the title bar for the back button, sets the static
     * isMultiSelectMode and runs the slide-down animation. Type 0 is for tasks and type 1 for history.
     */
    private void enterMultiSelect(boolean show, int type) {
        this.backButton.setVisibility(View.VISIBLE);
        this.logoImage.setVisibility(View.GONE);
        this.addTaskButton.setVisibility(View.INVISIBLE);
        this.searchButton.setVisibility(View.INVISIBLE);
        this.shakeToastImage.setVisibility(View.VISIBLE);
        this.titleDownIcon.setVisibility(View.GONE);
        this.titleLayout.setClickable(false);
        // The flag is static, so code elsewhere reads the mode; onLixianTasks, for one, drops list
        // replies while it is set.
        isMultiSelectMode = true;
        this.neighborNameView.setText("");
        Animation anima = AnimationUtils.loadAnimation(this.hostActivity, R.anim.slide_down);
        this.topBar.startAnimation(anima);
        // Shake-to-share applies to tasks only. For type 0 detection starts when sharing is
        // allowed; for history the shake hint is hidden.
        if(type == 0) {
            if(this.canShare) {
                this.registerShake();
            }

            this.lixianAdapter.notifyDataSetChanged();
        } else if(type == 1) {
            this.lastPlayAdapter.notifyDataSetChanged();
            this.shakeToastImage.setVisibility(View.INVISIBLE);
        }

        // The bar's buttons are set right after it is shown, so they match the preselected item at
        // once.
        this.showMultiMenu(type);
        this.updateMultiSelectBar(type);
    }

    /**
     * Leaves multi-select: it closes the bar, restores the title bar with the tab count and clears
     * every selection flag in both lists. The batch actions call it only after they have read the
     * selection.
     */
    @Override
    protected void onBackKey() {
        if(this.multiPopup != null) {
            this.multiPopup.dismiss();
        }

        // Detection was kept running only for sharing, unless accepting shakes is allowed, so it
        // stops here in that case.
        if(!this.canAccept) {
            this.unregisterShake();
        }

        this.backButton.setVisibility(View.GONE);
        this.logoImage.setVisibility(View.VISIBLE);
        this.addTaskButton.setVisibility(View.VISIBLE);
        this.searchButton.setVisibility(View.VISIBLE);
        this.shakeToastImage.setVisibility(View.INVISIBLE);
        this.titleDownIcon.setVisibility(View.VISIBLE);
        this.titleLayout.setClickable(true);
        // Tab 4 counts history items and every other tab counts currentTasks.
        if(this.mSourceType == 4) {
            this.neighborNameView.setText(this.tabTitles[this.mSourceType] + "(" + this.lastPlayItems.size() + ")");
        } else {
            this.neighborNameView.setText(this.tabTitles[this.mSourceType] + "(" + this.currentTasks.size() + ")");
        }

        isMultiSelectMode = false;
        // Clears the flags on the tasks in currentTasks and on every loaded history item, so the
        // next multi-select starts with nothing selected.
        Iterator<TaskInfo> taskIterator = this.currentTasks.iterator();

        while(taskIterator.hasNext()) {
            TaskInfo task = taskIterator.next();
            task.isSelected = false;
        }

        Iterator<ShareFile> itemIterator = this.lastPlayItems.iterator();

        while(itemIterator.hasNext()) {
            ShareFile item = itemIterator.next();
            item.checked = false;
        }

        if(this.lixianAdapter != null) {
            this.lixianAdapter.notifyDataSetChanged();
        }

        if(this.lastPlayAdapter != null) {
            this.lastPlayAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads the shake preferences again. Detection starts only when accepting is allowed and the
     * host activity reports focus. It also registers screenReceiver, which onStop unregisters.
     */
    @Override
    public void onStart() {
        this.logger2.debug("onstart");
        super.onStart();
        SharedPreferences settings = this.hostActivity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
        this.canShare = settings.getBoolean("allow_swing_to_share", true);
        this.canAccept = settings.getBoolean("allow_swing_to_accept", true);
        this.allowShakeToast = settings.getBoolean("allow_show_shake_toast", true);
        // The host must be an XlShareActivity; any other activity makes this cast throw
        // ClassCastException.
        boolean isCurrent = ((XlShareActivity)this.hostActivity).hasFoucus;
        if(this.canAccept && isCurrent) {
            this.registerShake();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.USER_PRESENT");
        this.hostActivity.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Mirrors onStart: it stops shake detection and unregisters screenReceiver before the base
     * class stops.
     */
    @Override
    public void onStop() {
        this.unregisterShake();
        this.logger2.debug("onStop");
        this.hostActivity.unregisterReceiver(this.screenReceiver);
        super.onStop();
    }

    /**
     * Inflates the layout and binds every view in initViews before returning it, so the view
     * fields exist from this point on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.neighbor_detail_list, container, false);
        this.initViews();
        return this.rootView;
    }

    /**
     * Requests the next page at pageOffset, and does nothing while a task refresh is running.
     * loadingMore stays set until refreshHandler gets the 100 reply.
     */
    private void loadMoreLastPlay() {
        if(!this.isRefreshing) {
            this.loadingMore = true;
            this.lastPlayLoader.loadHistoryAsync(this.pageSize, this.pageOffset, false);
        }

    }

    /**
     * Starts an asynchronous history delete, whose 102 reply updates the list. While loadingMore
     * is set, a second delete or a delete during a load is refused with a toast.
     */
    private void deleteItems(List<ShareFile> items) {
        if(!this.loadingMore) {
            this.lastPlayLoader.deleteHistoryAsync(items);
            this.loadingMore = true;
            CommonUtils.showMessageDialog(this.loadingDialog, this.getString(R.string.now_deleting));
        } else {
            CommonUtils.showToast(this.hostActivity, "请等待刷新完成后再进行删除操作", 100);
        }

    }

    public void notifyLastPlayChanged() {
        if(this.lastPlayAdapter != null) {
            this.lastPlayAdapter.notifyDataSetChanged();
        }

    }

    public void showTooManyUsers() {
        CommonUtils.dismissMessageDialog(this.loadingDialog);
        CommonUtils.showToast(this.hostActivity, this.getString(R.string.too_much_shared_userid), Toast.LENGTH_SHORT);
    }

    /**
     * Runs the shake action at once, then makes sure shake detection is running.
     */
    public void refreshShareState() {
        this.onShake();
        this.registerShake();
    }

    /**
     * Reloads history from offset 0 unless PlayManager has a pending task or the cached item is
     * already listed. Example: with 12 items loaded it asks for 13, so one new entry fits; with
     * none loaded it asks for pageSize.
     */
    public void reloadLastPlay() {
        if(!PlayManager.hasPendingTask) {
            for(int i = 0; i < this.lastPlayItems.size(); i++) {
                // PlayManager.cachedDisplayName is compared with each item's urlHash; a match
                // means the item is already in the list, so nothing is reloaded.
                if(PlayManager.cachedDisplayName.equals(this.lastPlayItems.get(i).urlHash)) {
                    return;
                }
            }

            this.loadingMore = true;
            this.pageOffset = 0;
            int size = this.lastPlayItems.size();
            size = size == 0?this.pageSize:size + 1;
            // The list is emptied after the request is made; the new items come later through
            // refreshHandler's 100 case.
            this.lastPlayLoader.loadHistoryAsync(size, this.pageOffset, true);
            this.lastPlayItems.clear();
        }
    }

    /**
     * BT history items open their file list with no network checks. Other items pass
     * checkDownloadAllowed first. On a mobile network the user must confirm, and that sets
     * AppConfig.isPaused to true.
     */
    private void playLastPlayItem(final ShareFile item) {
        // selected marks a BT history item. Its hint is passed to VodBTListActivity as the info
        // hash.
        if(item.selected) {
            Intent intent = new Intent(this.hostActivity, VodBTListActivity.class);
            Bundle extras = new Bundle();
            extras.putString("fun_bt_orin_info_hash", item.hint);
            extras.putString("fun_bt_file_name", item.fileName);
            intent.putExtras(extras);
            this.startActivity(intent);
            this.hostActivity.overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
        } else if(CommonUtils.checkDownloadAllowed(this.hostActivity)) {
            // On a mobile network, playback waits for the user's answer; declining only closes the
            // dialog.
            if(CommonUtils.isMobileConnected(this.hostActivity)) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this.hostActivity);
                builder.setMessage(R.string.no_wifi_play_tip);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        CommonUtils.showMessageDialog(LixianFragment.this.loadingDialog, "正在加载播放地址...");
                        AppConfig.isPaused = true;
                        PlayManager.getInstance().resolveAndPlay(item, LixianFragment.this);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if(!CommonUtils.isDownloadServiceRunningFor(this.hostActivity)) {
                CommonUtils.showToast(this.hostActivity, "无网络连接", 1000);
            } else {
                CommonUtils.showMessageDialog(this.loadingDialog, "正在加载播放地址...");
                AppConfig.isPaused = false;
                PlayManager.getInstance().resolveAndPlay(item, this);
            }
        }
    }

    /**
     * Type 0 switches the visible tab: it sets mSourceType to position and rebuilds currentTasks
     * from that tab's source. Tabs 1 and 2 are filtered from lixianTasks and turn off
     * pull-to-refresh on the task list, while tabs 0 and 3 turn it on. Type 1 opens a create-task
     * page instead.
     */
    private void switchTab(int position, int type) {
        if(type == 0) {
            // Cleared even for tab 4, so the task list under the history view is left empty.
            this.currentTasks.clear();
            this.mSourceType = position;
            switch(position) {
                case 0:
                    this.currentTasks.addAll(this.lixianTasks);
                    this.lixianAdapter.notifyDataSetChanged();
                    // State 2 shows the empty view when tab 0 has no tasks.
                    this.setListVisibility(this.currentTasks.size() == 0 ? 2 : 0);
                    this.listView.enableRefresh();
                    this.listView.onRefreshComplete();
                    this.listView.setItemChecked(0, true);
                    this.listView.setSelection(0);
                    break;
                case 1:
                    this.listView.disableRefresh();
                    for(int i = 0; i < this.lixianTasks.size(); i++) {
                        TaskInfo task = this.lixianTasks.get(i);
                        if(task.mTaskState == 8) {
                            this.currentTasks.add(task);
                        }
                    }

                    this.setListVisibility(this.currentTasks.size() != 0 ? 0 : 2);
                    this.lixianAdapter.notifyDataSetChanged();
                    this.listView.onRefreshComplete();
                    this.listView.setItemChecked(0, true);
                    this.listView.setSelection(0);
                    break;
                case 2:
                    this.listView.disableRefresh();
                    for(int i = 0; i < this.lixianTasks.size(); i++) {
                        TaskInfo task = this.lixianTasks.get(i);
                        if(task.mTaskState == 32) {
                            this.currentTasks.add(task);
                        }
                    }

                    this.setListVisibility(this.currentTasks.size() != 0 ? 0 : 2);
                    this.lixianAdapter.notifyDataSetChanged();
                    this.listView.onRefreshComplete();
                    this.listView.setItemChecked(0, true);
                    this.listView.setSelection(0);
                    break;
                case 3:
                    this.listView.enableRefresh();
                    // Without the service, the tab returns early and skips the common title update
                    // at the end, so the title shows a count of 0 while the old mSourceType stays
                    // changed.
                    if(!CommonUtils.isDownloadServiceRunningFor(this.hostActivity)) {
                        CommonUtils.showToast(this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                        this.neighborNameView.setText(this.tabTitles[position] + "(" + 0 + ")");
                        this.listView.onRefreshComplete();
                        return;
                    }

                    // null means the overdue list was never fetched. Starting a refresh triggers
                    // getLxDeleteTaskList, and the 108 reply fills the tab.
                    if(this.overdueTasks == null) {
                        this.setListVisibility(0);
                        this.onRefreshMenuItem();
                    } else {
                        this.currentTasks.addAll(this.overdueTasks);
                        this.lixianAdapter.notifyDataSetChanged();
                        this.setListVisibility(this.currentTasks.size() != 0 ? 0 : 2);
                        this.listView.onRefreshComplete();
                    }

                    this.listView.setItemChecked(0, true);
                    this.listView.setSelection(0);
                    break;
                case 4:
                    if(!CommonUtils.isDownloadServiceRunningFor(this.hostActivity)) {
                        CommonUtils.showToast(this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                        this.neighborNameView.setText(this.tabTitles[position] + "(" + 0 + ")");
                        this.setListVisibility(1);
                        return;
                    }

                    // History is loaded only when nothing is cached; otherwise the cached items
                    // are shown as they are.
                    if(this.lastPlayItems.size() == 0) {
                        this.loadMoreLastPlay();
                    }

                    // State 4 shows the loading view until the 100 reply switches to the history
                    // list.
                    this.setListVisibility(this.lastPlayItems.size() == 0 ? 4 : 1);
                    this.neighborNameView.setText(this.tabTitles[position] + "(" + this.lastPlayItems.size() + ")");
                    break;
                default:
                    break;
            }

            // Tab 4 sets its own title from lastPlayItems, so the task count would be wrong for
            // it.
            if(this.mSourceType != 4) {
                this.neighborNameView.setText(this.tabTitles[position] + "(" + this.currentTasks.size() + ")");
            }
        } else {
            Intent intent = new Intent();
            switch(position) {
                case 0:
                    intent.setClass(this.hostActivity, CreateLxTask.class);
                    break;
                case 1:
                    intent.setClass(this.hostActivity, CreateLxBtTask.class);
                    break;
                case 2:
                    intent.setClass(this.hostActivity, CameraActivity.class);
                    break;
                default:
                    break;
            }

            // Uses request code 24; onActivityResult in this class acts on 13 only.
            this.startActivityForResult(intent, 24);
            this.hostActivity.overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
        }
    }

    /**
     * One popup serves both menus. Type 0 puts the tab list under the title, and type 1 puts the
     * create-task list under the add button. popupType is passed back to onPopupItemClick, which
     * hands it to switchTab as its type.
     */
    private IcsListPopupWindow showPopupMenu(int type) {
        if(this.popupWindow == null) {
            // Built on the application context with a dialog style, and modal, so a tap outside
            // closes it.
            this.popupWindow = new IcsListPopupWindow(this.hostActivity.getApplicationContext(), null, R.style.alert_dialog_them);
            this.popupWindow.setModal(true);
            this.popupWindow.setOnPopupItemClickListener(this.itemActionListener);
        }

        if(type == 0) {
            this.popupWindow.setAnchorView(this.neighborNameView);
            this.popupWindow.backgroundResId = R.drawable.abs__menu_dropdown_panel_holo_light;
            this.popupWindow.setItems(this.tabTitles);
        } else {
            this.popupWindow.setAnchorView(this.addTaskButton);
            this.popupWindow.backgroundResId = R.drawable.create_lx_task_background;
            this.popupWindow.setItems(this.popupItems);
        }

        this.popupWindow.popupType = type;
        this.popupWindow.buildList();
        this.popupWindow.show();
        return this.popupWindow;
    }

    /**
     * Binds the views, loads the quantity-hint flag and wires both lists. The task list gets its
     * adapter over currentTasks here, while the history list gets one only when its first page
     * arrives.
     */
    private void initViews() {
        this.logger2.debug("initView");
        this.neighborNameView = (TextView)this.rootView.findViewById(R.id.textViewDetailNeighborName);
        this.titleLayout = (LinearLayout)this.rootView.findViewById(R.id.titleRelativeLayout1);
        this.listView = (MyListView)this.rootView.findViewById(R.id.list);
        this.lastPlayList = (MyListView)this.rootView.findViewById(R.id.listView_last_play);
        // The first title has no count; the count appears once a list reply or a tab switch
        // arrives.
        this.neighborNameView.setText(this.tabTitles[0]);
        this.noFileToast = (RelativeLayout)this.rootView.findViewById(R.id.none_lixian_file_toast);
        this.noFileToast.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.noFileShakeView = this.rootView.findViewById(R.id.lx_nofile_toast_shake);
        this.lastPlayLoadingView = this.rootView.findViewById(R.id.rl_loading_lastplayitems);
        this.topBar = (RelativeLayout)this.rootView.findViewById(R.id.topbar);
        this.searchButton = (ImageView)this.rootView.findViewById(R.id.searchResourceBtn);
        this.addTaskButton = (ImageView)this.rootView.findViewById(R.id.addLxTaskBtn);
        this.backButton = (ImageView)this.rootView.findViewById(R.id.btnBack);
        this.logoImage = (ImageView)this.rootView.findViewById(R.id.logo1);
        this.backButton.setVisibility(View.GONE);
        this.shakeToastImage = (ImageView)this.rootView.findViewById(R.id.shakeToastImg);
        this.shakeToastImage.setOnClickListener(this);
        this.shakeToastImage.setVisibility(View.INVISIBLE);
        this.reGetTaskButton = (Button)this.rootView.findViewById(R.id.re_get_lx_task);
        this.reGetTaskButton.setOnClickListener(this);
        this.titleDownIcon = (ImageView)this.rootView.findViewById(R.id.title_icon_down);
        this.backButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        this.addTaskButton.setOnClickListener(this);
        this.quantityHintShown = PrefsHelper.create(this.hostActivity).getBoolean("show_lx_quantity", false);
        this.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!LixianFragment.isMultiSelectMode) {
                    LixianFragment.this.showPopupMenu(0);
                }
            }
        });
        // The history list's loading row. It is added to the history list below, before that list
        // has an adapter.
        this.footerView = this.hostActivity.getLayoutInflater().inflate(R.layout.list_footer, null);
        this.taskFooterView = this.hostActivity.getLayoutInflater().inflate(R.layout.list_footer, null);
        this.currentTasks = new ArrayList<TaskInfo>();
        this.lixianAdapter = new TaskListAdapter(this.hostActivity, this.currentTasks);
        this.lixianAdapter.setItemListener(this.itemActionListener);
        this.listView.setAdapterWithTime(this.lixianAdapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
        // Pull-to-refresh on the task list. Any multi-select is left first, and the tab decides
        // what is requested.
        this.listView.setOnRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(LixianFragment.isMultiSelectMode) {
                    LixianFragment.this.onBackKey();
                }

                LixianFragment.this.isRefreshing = true;
                switch(LixianFragment.this.mSourceType) {
                    case 0:
                        // refreshLixian returns the engine's result. With -1 the gesture ends
                        // here; otherwise the 10003 or 10004 reply clears isRefreshing.
                        if(LixianFragment.this.refreshLixian() == -1) {
                            LixianFragment.this.isRefreshing = false;
                            LixianFragment.this.listView.onRefreshComplete();
                        }
                        break;
                    case 1:
                    case 2:
                    case 4:
                        // Tabs 1 and 2 are filtered from memory and tab 4 uses its own list, so
                        // the gesture ends at once.
                        LixianFragment.this.isRefreshing = false;
                        LixianFragment.this.listView.onRefreshComplete();
                        break;
                    case 3:
                        // The 108 reply ends this refresh and reports its stats with this start
                        // time.
                        LixianFragment.this.refreshStartTime = System.currentTimeMillis();
                        LixianFragment.this.downloadEngine.getLxDeleteTaskList();
                        break;
                    default:
                        break;
                }
            }
        });
        // A long press enters multi-select with the pressed task already selected. Positions past
        // the task count, such as the footer, are consumed without effect. Example: with 5 tasks,
        // position 6 returns true. Presses during a refresh or in multi-select are not consumed.
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled;
                if(position > LixianFragment.this.currentTasks.size()) {
                    handled = true;
                } else {
                    LixianFragment.this.logger2.debug("isRefreshing=" + LixianFragment.this.isRefreshing + ",isMultiSelectMode=" + LixianFragment.isMultiSelectMode);
                    if(!LixianFragment.this.isRefreshing && !LixianFragment.isMultiSelectMode) {
                        int index = position - 1;
                        if(index >= 0 && index < LixianFragment.this.currentTasks.size()) {
                            LixianFragment.this.currentTasks.get(index).isSelected = true;
                            LixianFragment.this.enterMultiSelect(true, 0);
                            handled = true;
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });
        // Shows or hides the task list's loading footer when scrolling stops at the end, based on
        // callbackLevel.
        this.listView.setOnScrollListener(new NeighborListScrollListener(this));
        this.lastPlayList.addFooterView(this.footerView);
        // When scrolling stops on the last row, with more rows than fit on screen and no footer
        // yet, the loading row is added and the next page is requested.
        this.lastPlayList.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean canLoadMore = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = view.getCount();
                // State 0 is AbsListView's idle state, so paging waits until scrolling has
                // stopped.
                if(view.getLastVisiblePosition() == count - 1 && scrollState == 0 && this.canLoadMore && LixianFragment.this.lastPlayList.getFooterViewsCount() == 0) {
                    LixianFragment.this.lastPlayList.addFooterView(LixianFragment.this.footerView);
                    LixianFragment.this.lastPlayAdapter.notifyDataSetChanged();
                    // Scrolls to the newly added footer so the loading row is visible.
                    LixianFragment.this.lastPlayList.setSelection(view.getCount() - 1);
                    LixianFragment.this.loadMoreLastPlay();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // False when every row fits on screen. Example: 8 rows that are all visible give
                // false, so a short history never asks for more.
                this.canLoadMore = visibleItemCount != totalItemCount;
                LixianFragment.this.lastPlayList.setFirstVisibleItem(firstVisibleItem);
            }
        });
        // Marks the pressed history item and enters multi-select type 1. This is refused while a
        // load or delete is in flight, and any position past the item count is consumed without
        // effect.
        this.lastPlayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled;
                if(position > LixianFragment.this.lastPlayItems.size()) {
                    handled = true;
                } else if(!LixianFragment.this.loadingMore && !LixianFragment.isMultiSelectMode) {
                    LixianFragment.this.lastPlayItems.get(position - 1).checked = true;
                    LixianFragment.this.enterMultiSelect(true, 1);
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        });
        // Uses the same one-higher positions as the task list. In multi-select a tap toggles the
        // item; otherwise it plays it.
        this.lastPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position <= LixianFragment.this.lastPlayItems.size()) {
                    LixianFragment.this.lastPlayAdapter.setSelectedPosition(position - 1);
                    ShareFile item = LixianFragment.this.lastPlayItems.get(position - 1);
                    if(LixianFragment.isMultiSelectMode) {
                        item.checked = !item.checked;
                        LixianFragment.this.updateMultiSelectBar(1);
                        LixianFragment.this.lastPlayAdapter.notifyDataSetChanged();
                    } else {
                        LixianFragment.this.playLastPlayItem(item);
                    }
                }
            }
        });
        // Reloads everything shown with one request: pageSize becomes the loaded count (30 if
        // empty), the offset becomes 0, and replaceOnRefresh makes the reply replace the list.
        // Example: with 45 items loaded it asks for 45 from offset 0.
        this.lastPlayList.setOnRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(LixianFragment.this.loadingMore) {
                    LixianFragment.this.lastPlayList.onRefreshComplete();
                } else {
                    LixianFragment.this.pageSize = LixianFragment.this.lastPlayItems.size() == 0 ? 30 : LixianFragment.this.lastPlayItems.size();
                    LixianFragment.this.pageOffset = 0;
                    LixianFragment.this.replaceOnRefresh = true;
                    LixianFragment.this.loadMoreLastPlay();
                }
            }
        });
    }

    /**
     * Connects to the shared engine: its offline replies go to handler and its list callbacks to
     * this fragment, and onDestroy undoes both. It also creates the shake sensor, the sound, the
     * loading dialog and the share helper, and reads the shake preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.logger2.debug("onCreate");
        this.shakeSensor = new ShakeDetector(this.hostActivity);
        this.shakeSoundPlayer = new SoundPlayer(this.hostActivity, R.raw.share);
        this.loadingDialog = new ProgressDialog2(this.hostActivity);
        this.downloadEngine = DownloadEngine.getInstance(this.hostActivity);
        this.downloadEngine.setOfflineHandler(this.handler);
        this.downloadEngine.setLxListener(this);
        // The engine's lixian lock is released before login; a refresh failure and the final
        // callback release it again.
        this.downloadEngine.releaseLixianLock();
        int lixianLogin = this.downloadEngine.lixianLogin();
        this.logger2.debug("lixianlogin=" + lixianLogin);
        // A nonzero login result triggers one more attempt, and the result of that attempt is not
        // checked.
        if(lixianLogin != 0) {
            this.downloadEngine.lixianLogin();
        }

        this.lastPlayLoader = VodClient.getInstance();
        // History pages and delete results from VodClient now arrive on refreshHandler.
        this.lastPlayLoader.setListHandler(this.refreshHandler);
        this.setHasOptionsMenu(true);
        this.lixianTasks = new ArrayList<TaskInfo>();
        this.shakeShareHelper = new ShakeShareHelper(this.hostActivity);
        this.shakeShareHelper.setCallback(this);
        SharedPreferences settings = this.hostActivity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
        this.canShare = settings.getBoolean("allow_swing_to_share", true);
        this.canAccept = settings.getBoolean("allow_swing_to_accept", true);
        this.allowShakeToast = settings.getBoolean("allow_show_shake_toast", true);
        PrefsHelper prefs = PrefsHelper.create(this.hostActivity);
        this.lixianHelpShown = prefs.getBoolean("show_lx_remote_help", false);
        this.remoteFirstUse = prefs.getBoolean("remote_is_first_use", true);
        // canAccept holds "allow_swing_to_accept"; the shake listener starts only when accepting
        // is allowed.
        if(this.canAccept) {
            this.registerShake();
        }
    }

    /**
     * Does nothing on the history tab or when AppConfig.shakeDisabled is set. The sound plays only
     * when "shake_voice_open" is on, which is the default.
     */
    private void onShake() {
        if(this.mSourceType != 4 && !AppConfig.shakeDisabled) {
            if(PrefsHelper.create(this.hostActivity.getApplicationContext()).getBoolean("shake_voice_open", true)) {
                this.shakeSoundPlayer.playInBackground();
            }

            this.logger2.debug("shake isMultiSelectMode=" + isMultiSelectMode + ",canShare=" + this.canShare);
            // In multi-select a shake shares the selected tasks, or shows a hint when none is
            // selected. Outside it, a shake asks for the neighbour list instead.
            if(isMultiSelectMode) {
                if(this.canShare) {
                    List<TaskInfo> list = this.getSelectedTasks();
                    this.logger2.debug("shake list=" + list.size());
                    if(list.size() == 0) {
                        new ToastGuide(this.hostActivity).showNoSelectionTip();
                    } else {
                        this.shakeShareHelper.shareTasks(list);
                    }
                }
            } else {
                // Keeps detection running through the focus loss that the neighbour dialog may
                // cause; onVisibleChanged clears it once focus returns without that dialog.
                this.shakeGetNeighborList = true;
                this.shakeShareHelper.requestNeighborList();
            }
        }
    }

    /**
     * Starts the sensor and attaches the shared listener, which filters shakes by mode before
     * calling onShake.
     */
    private void registerShake() {
        if(this.shakeSensor != null) {
            this.shakeSensor.start();
            this.shakeSensor.addListener(this.shakeListener);
            // enabled is read after start; the warning about a missing sensor is shown only below
            // API level 16.
            if(!this.shakeSensor.enabled && Build.VERSION.SDK_INT < 16) {
                CommonUtils.showToast(this.hostActivity, "震动传感器不可用,甩一甩分享功能不可用", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Detaches the listener and stops the sensor. Every lifecycle exit calls it, and
     * onVisibleChanged calls it when focus is lost and no neighbour request is pending.
     */
    private void unregisterShake() {
        this.logger2.debug("unRegistListener()");
        if(this.shakeSensor != null) {
            this.shakeSensor.removeListener(this.shakeListener);
            this.shakeSensor.stop();
        }
    }

    /**
     * Copies the row's icon onto the overlay and lets it fall toward the bottom of the screen,
     * with list clicks blocked until it ends. The icon's drawable must be a BitmapDrawable; any
     * other kind makes the cast throw ClassCastException.
     */
    private void playDownloadAnimation(View view) {
        ImageView icon = (ImageView)view.findViewById(R.id.bt_icon);
        this.logger2.debug("showDownloadAnimation imageview=" + icon);
        if(icon != null) {
            Bitmap bitmap = ((BitmapDrawable)icon.getDrawable()).getBitmap();
            this.animView = this.rootView.findViewById(R.id.aniImageView1);
            int[] location = new int[2];
            icon.getLocationInWindow(location);
            int iconHeight = icon.getHeight();
            ((ImageView)this.animView).setImageBitmap(bitmap);
            WindowManager windowManager = this.hostActivity.getWindowManager();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int centerX = windowManager.getDefaultDisplay().getWidth() / 2;
            AnimationSet set = (AnimationSet)AnimationUtils.loadAnimation(this.hostActivity, R.anim.move_to_center);
            AnimationUtils.loadAnimation(this.hostActivity, R.anim.fall).setStartOffset(300L);
            // Moves from twice the icon height above the icon's window y to 15 px above the screen
            // bottom, starting after 300 ms, on top of the move_to_center set.
            Animation fall = new TranslateAnimation(0.0F, 0.0F, location[1] - iconHeight * 2, screenHeight - 15);
            fall.setStartOffset(300L);
            set.addAnimation(fall);
            // The duration grows with the distance left, in integer arithmetic. Example: an icon
            // at y 400 on an 800 px screen gives (800 - 400) * 1000 / 800 + 500 = 1000 ms.
            set.setDuration((screenHeight - location[1]) * 1000 / screenHeight + 500);
            // Blocks clicks and focus on the list while the image flies, and hides the overlay and
            // unblocks the list at the end.
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LixianFragment.this.animView.setVisibility(View.VISIBLE);
                    LixianFragment.this.listView.setClickable(false);
                    LixianFragment.this.listView.setFocusable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LixianFragment.this.animView.setVisibility(View.INVISIBLE);
                    LixianFragment.this.listView.setClickable(true);
                    LixianFragment.this.listView.setFocusable(true);
                }
            });
            this.animView.startAnimation(set);
        }
    }

    /**
     * A two-stage flight for a task sent to a remote device. The icon first moves to the middle of
     * the screen, then shrinks while it heads for the add button. The second stage starts from the
     * first stage's end listener, and its own end puts the row bitmap back.
     */
    private void playSendAnimation(View view) {
        ImageView icon = (ImageView)view.findViewById(R.id.bt_icon);
        if(icon != null) {
            final Bitmap bitmap = ((BitmapDrawable)icon.getDrawable()).getBitmap();
            this.animView = this.rootView.findViewById(R.id.aniImageView1);
            ((ImageView)this.animView).setImageBitmap(bitmap);
            int[] iconLocation = new int[2];
            int[] targetLocation = new int[2];
            icon.getLocationInWindow(iconLocation);
            this.addTaskButton.getLocationInWindow(targetLocation);
            Display display = this.hostActivity.getWindowManager().getDefaultDisplay();
            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();
            float startX = iconLocation[0];
            float startY = iconLocation[1] - bitmapHeight * 2;
            // The targets are offset by twice the bitmap size. Example: a 480 px wide screen and a
            // 40 px bitmap give centerX = 240 - 80 = 160.
            float centerX = screenWidth / 2 - bitmapWidth * 2;
            float centerY = screenHeight / 2 - bitmapHeight * 2;
            float endX = targetLocation[0];
            // The end point is the add button's window position, raised by its measured height.
            float endY = targetLocation[1] - this.addTaskButton.getMeasuredHeight();
            TranslateAnimation toCenter = new TranslateAnimation(startX, centerX, startY, centerY);
            toCenter.setInterpolator(new AccelerateInterpolator());
            toCenter.setDuration(500L);
            TranslateAnimation toTarget = new TranslateAnimation(centerX, endX, centerY, endY);
            // Shrinks to 15% in each axis. Pivot type 2 is relative to the parent, at 80% of its
            // width and at its top.
            ScaleAnimation shrink = new ScaleAnimation(1.0F, 0.15F, 1.0F, 0.15F, 2, 0.8F, 2, 0.0F);
            // With true, the set's accelerate interpolator applies to both the move and the
            // shrink.
            final AnimationSet sendSet = new AnimationSet(true);
            sendSet.addAnimation(toTarget);
            sendSet.addAnimation(shrink);
            sendSet.setInterpolator(new AccelerateInterpolator());
            sendSet.setStartOffset(50L);
            sendSet.setDuration(900L);
            toCenter.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    LixianFragment.this.animView.setVisibility(View.VISIBLE);
                    LixianFragment.this.listView.setClickable(false);
                    LixianFragment.this.listView.setFocusable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The second stage is chained here rather than given a start offset, so it
                    // begins exactly when the move to the middle ends.
                    LixianFragment.this.animView.startAnimation(sendSet);
                }
            });
            sendSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ((ImageView)LixianFragment.this.animView).setImageResource(R.drawable.remote_mail_icon);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LixianFragment.this.animView.setVisibility(View.INVISIBLE);
                    LixianFragment.this.listView.setClickable(true);
                    LixianFragment.this.listView.setFocusable(true);
                    ((ImageView)LixianFragment.this.animView).setImageBitmap(bitmap);
                }
            });
            this.animView.startAnimation(toCenter);
        }
    }

    /**
     * Shows the guide after 500 ms unless "show_lx_help" is already true; handler delays it.
     */
    @Override
    public void showHelpIfNeeded() {
        if(!PrefsHelper.create(this.hostActivity).getBoolean("show_lx_help", false)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LixianFragment.this.showHelp();
                }
            }, 500L);
        }
    }

    @Override
    public void showHelp() {
        // After the tip, tab 0 is shown with all tasks.
        new ToastGuide(this.hostActivity).showTaskTip(this.neighborNameView);
        this.switchTab(0, 0);
    }

    /**
     * Hides any flight image left over from before. A refresh starts when
     * AppConfig.lixianNeedRefresh is set, no tasks are shown and the history tab is not active.
     * The shake preferences are read again and the share helper resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(this.animView != null) {
            this.animView.setVisibility(View.INVISIBLE);
        }

        this.logger2.debug("lixian activity on resume lixianListData=" + this.lixianTasks.size());
        if(AppConfig.lixianNeedRefresh && (this.currentTasks == null || this.currentTasks.size() == 0) && this.mSourceType != 4) {
            this.onRefreshMenuItem();
        }

        SharedPreferences settings = this.hostActivity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
        this.canShare = settings.getBoolean("allow_swing_to_share", true);
        this.canAccept = settings.getBoolean("allow_swing_to_accept", true);
        this.allowShakeToast = settings.getBoolean("allow_show_shake_toast", true);
        if(this.shakeShareHelper != null) {
            this.shakeShareHelper.resume();
        }

        // Detection is started here only for a pending neighbour request; the normal restart
        // happens in onStart and onVisibleChanged.
        if(this.shakeGetNeighborList) {
            this.registerShake();
        }
    }

    /**
     * Resets the per-load tallies and the start time before asking the engine for all offline
     * tasks, and returns the engine's result. The list comes back through onLixianTasks and
     * onCloudVodTask, and a failure comes back as 10004.
     */
    private int refreshLixian() {
        // The footer is taken away while the list reloads; the scroll listener adds it back if
        // loading stops at an early stage.
        this.listView.removeFooterView(this.taskFooterView);
        this.refreshStartTime = System.currentTimeMillis();
        this.btTaskCount = 0;
        this.overdueCount = 0;
        this.totalCount = 0;
        this.errorCode = 0;
        return this.downloadEngine.loadAllOfflineTasks();
    }

    /**
     * Stops detection and closes the popup while the fragment is not in front; onResume and
     * onVisibleChanged may start detection again.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.logger2.debug("onPause");
        this.unregisterShake();
        if(this.popupWindow != null) {
            this.popupWindow.dismiss();
        }

    }

    /**
     * Asks for confirmation, then deletes one task. Expired tasks (state 32 or 64) go through
     * deleteOverdueLxTaskById and all others through delTaskById. A nonzero return from the engine
     * is passed to onDelTaskCallback with id -1; otherwise MainHandler's 103 reply finishes the
     * job.
     */
    private void confirmDeleteTask(final TaskInfo task) {
        if(CommonUtils.isDownloadServiceRunning()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this.hostActivity);
            builder.setMessage(R.string.delete_comfire);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    CommonUtils.showMessageDialog(LixianFragment.this.loadingDialog, "正在删除任务");
                    int ret;
                    if(task.mTaskState != 64 && task.mTaskState != 32) {
                        ret = LixianFragment.this.downloadEngine.delTaskById(task.mLxTaskId);
                    } else {
                        ret = LixianFragment.this.downloadEngine.deleteOverdueLxTaskById(task.mLxTaskId);
                    }

                    if(ret != 0) {
                        CommonUtils.dismissMessageDialog(LixianFragment.this.loadingDialog);
                        LixianFragment.this.onDelTaskCallback(-1L, ret);
                    }

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            CommonUtils.showToast(this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
        }

    }

    /**
     * Handles a batch delete reply. The arrays are parallel: resultarray[i] is the result for
     * taskidarray[i], 0 means deleted, and resultarray must be at least as long. A removed task
     * leaves lixianTasks and, in state 64, also overdueTasks once that list is loaded.
     */
    private void onDeleteTasksResult(int result, long[] taskidarray, int[] resultarray) {
        if(taskidarray != null && resultarray != null) {
            int tasksCount = taskidarray.length;

            for(int i = 0; i < tasksCount; ++i) {
                this.logger2.debug("taskidarray[i]=" + taskidarray[i] + ",resultarray[i]=" + resultarray[i]);
                if(resultarray[i] == 0) {
                    // Counts only the ids whose result is 0; failed ids leave their tasks in
                    // place.
                    ++this.deletedCount;
                    int list_size = this.currentTasks.size();

                    // list_size is read once, but the loop breaks straight after removing a task,
                    // so the shorter list is never indexed past its end.
                    for(int tas = 0; tas < list_size; ++tas) {
                        TaskInfo task1 = (TaskInfo)this.currentTasks.get(tas);
                        if(task1.mLxTaskId == taskidarray[i]) {
                            this.currentTasks.remove(task1);
                            // overdueTasks stays null until the overdue tab is first loaded.
                            if(task1.mTaskState == 64 && this.overdueTasks != null) {
                                this.overdueTasks.remove(task1);
                            }
                            this.lixianTasks.remove(task1);

                            this.lixianAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            if(this.currentTasks.size() == 0) {
                this.setListVisibility(2);
            }

            // Example: a batch of 3 with 2 zero results shows a success toast with a count of 2; a
            // batch with no zero results shows the failure toast.
            if(this.deletedCount > 0) {
                CommonUtils.showToast(this.hostActivity, "删除离线任务成功,共删除:" + this.deletedCount + "个任务", Toast.LENGTH_SHORT);
            } else {
                CommonUtils.showToast(this.hostActivity, "删除离线任务失败", Toast.LENGTH_SHORT);
            }

            this.neighborNameView.setText(this.tabTitles[this.mSourceType] + "(" + this.currentTasks.size() + ")");
            this.deletedCount = 0;
            CommonUtils.dismissMessageDialog(this.loadingDialog);
        }
    }

    /**
     * Handles a single delete reply; ret of 0 means success. The task leaves currentTasks,
     * lixianTasks and, in state 64, also overdueTasks once that list is loaded.
     */
    public void onDelTaskCallback(long taskId, int ret) {
        this.logger2.debug(" delTtaskCallBackNotify start  TaskId = " + taskId + ",result=" + ret);
        // Reported for every outcome with operation 0, including the -1 id from
        // confirmDeleteTask's failure path.
        StatReporter.getInstance(this.hostActivity).reportLxOperation(0, ret, this.mSourceType);
        TaskInfo task1 = null;
        if(ret == 0) {
            int list_size = this.currentTasks.size();

            for(int tas = 0; tas < list_size; ++tas) {
                task1 = (TaskInfo)this.currentTasks.get(tas);
                // Only tasks in currentTasks are searched, so a task removed from the current
                // tab's view stays in lixianTasks.
                if(task1.mLxTaskId == taskId) {
                    if(task1.mTaskState == 64 && this.overdueTasks != null) {
                        this.overdueTasks.remove(task1);
                    }
                    this.lixianTasks.remove(task1);

                    this.currentTasks.remove(task1);
                    this.lixianAdapter.notifyDataSetChanged();
                    this.neighborNameView.setText(this.tabTitles[this.mSourceType] + "(" + this.currentTasks.size() + ")");
                    break;
                }
            }
        } else {
            CommonUtils.showToast(this.hostActivity, "删除离线任务失败", Toast.LENGTH_SHORT);
        }

        if(this.currentTasks.size() == 0) {
            this.setListVisibility(2);
        }

        this.logger2.debug(" delTtaskCallBackNotify end ");
    }

    /**
     * A tap that opens a task. BT tasks that have not expired open their file list, expired BT
     * tasks offer re-download, and other tasks go to openOrPlayTask with actionPos.
     */
    private void onItemAction(TaskInfo task, int index, int actionPos) {
        if(CommonUtils.isDownloadServiceRunning()) {
            // task_type 5 marks a BT task here, as in every other check in this class.
            if(task.task_type == 5) {
                if(task.mTaskState != 32 && task.mTaskState != 64) {
                    Bundle extras = new Bundle();
                    extras.putString("mOrinUrl", task.orinUrl);
                    extras.putLong("mTaskId", task.mLxTaskId);
                    extras.putString("mFileName", task.mFileName);
                    extras.putInt("livetime", task.live_time);
                    Intent intent = new Intent(this.hostActivity, BTListActivity.class);
                    intent.putExtras(extras);
                    this.startActivity(intent);
                } else {
                    this.showRedownloadDialog(task);
                }
            } else {
                this.openOrPlayTask(task, actionPos);
            }
        } else {
            CommonUtils.showToast(this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
        }

    }

    /**
     * Builds the per-task popup from menu_pop and shows items by task state. Finished tasks get
     * open or play, fetch-to-local (non-BT only), share and renew. Expired tasks get re-download,
     * and every task gets delete and details. Every click closes the dialog first.
     */
    private void showTaskMenu(final TaskInfo task, final View view, final int position) {
        // "layout_inflater" is the system service name for LayoutInflater.
        ViewGroup menu = (ViewGroup)((LayoutInflater)this.hostActivity.getSystemService("layout_inflater")).inflate(R.layout.menu_pop, null, true);
        AlertDialogBuilder builder = new AlertDialogBuilder(this.hostActivity);
        builder.setView(menu);
        final CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Remote sending is hidden for BT tasks and for expired tasks.
        if(task.task_type == 5 || task.mTaskState == 32 || task.mTaskState == 64) {
            menu.findViewById(R.id.menu_pop_remote).setVisibility(View.GONE);
        }

        View.OnClickListener listener;
        if(task.mTaskState == 8) {
            // A finished BT task opens its file list, a finished video plays, and any other
            // finished file opens.
            if(task.task_type == 5) {
                ((TextView)menu.findViewById(R.id.pop_txt1)).setText(R.string.open);
                ((ImageView)menu.findViewById(R.id.pop_img1)).setImageResource(R.drawable.icon_open);
                menu.findViewById(R.id.menu_pop1).setVisibility(View.VISIBLE);
            } else if(FileTypeUtil.isVideoFile(task.mFileName)) {
                ((TextView)menu.findViewById(R.id.pop_txt1)).setText(R.string.bo_fang);
                ((ImageView)menu.findViewById(R.id.pop_img1)).setImageResource(R.drawable.icon_play);
            } else {
                ((TextView)menu.findViewById(R.id.pop_txt1)).setText(R.string.open);
                ((ImageView)menu.findViewById(R.id.pop_img1)).setImageResource(R.drawable.icon_open);
            }

            menu.findViewById(R.id.menu_pop1).setVisibility(View.VISIBLE);
        } else {
            menu.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
        }

        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LixianFragment.this.onItemAction(task, position, 0);
            }
        };
        menu.findViewById(R.id.menu_pop1).setOnClickListener(listener);
        if(task.mTaskState == 8 && task.task_type != 5) {
            ((TextView)menu.findViewById(R.id.pop_txt2)).setText(R.string.quhuibendi);
            ((ImageView)menu.findViewById(R.id.pop_img2)).setImageResource(R.drawable.icon_down);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    LixianFragment.renewRequested = true;
                    if(!CommonUtils.isDownloadServiceRunningFor(LixianFragment.this.hostActivity)) {
                        CommonUtils.showToast(LixianFragment.this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                    } else if(CommonUtils.checkDownloadAllowed(LixianFragment.this.hostActivity)) {
                        // Saved so onDownlodStarted can animate from this row.
                        LixianFragment.this.pendingView = view;
                        // A video goes through createVodTaskWithListener, which answers later, so
                        // only the loading dialog shows here. Any other file starts the drop
                        // animation at once and creates a download by cid.
                        if(FileTypeUtil.isVideoFile(task.mFileName)) {
                            CommonUtils.showMessageDialog(LixianFragment.this.loadingDialog, "正在获取下载地址");
                            LixianFragment.this.downloadEngine.createVodTaskWithListener(LixianFragment.this, LixianFragment.this.getScreenWidth2(), LixianFragment.this.getScreenHeight2(), task.cid, task.gcid, task.fileSize, task.mLxTaskId, task.mFileName, task.mUrl, task.cookie, task.file_id);
                        } else {
                            LixianFragment.this.onDownlodStarted();
                            LixianFragment.this.downloadEngine.createDownloadTaskByCid(task.gcid, task.mUrl, task.mFileName, task.cookie, task.cid, task.fileSize, true, false, 3, task.mLxTaskId, task.file_id);
                        }
                    }

                }
            };
            menu.findViewById(R.id.menu_pop2).setOnClickListener(listener);
        } else {
            menu.findViewById(R.id.menu_pop2).setVisibility(View.GONE);
        }

        if(task.mTaskState == 8) {
            ((TextView)menu.findViewById(R.id.pop_txt_share)).setText("甩一甩分享");
            ((ImageView)menu.findViewById(R.id.pop_img_share)).setImageResource(R.drawable.icon13);
            menu.findViewById(R.id.menu_pop_share).setVisibility(View.VISIBLE);
            menu.findViewById(R.id.menu_pop_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The task stays marked even during a refresh, when multi-select is not
                    // entered.
                    task.isSelected = true;
                    if(!LixianFragment.this.isRefreshing) {
                        LixianFragment.this.enterMultiSelect(false, 0);
                    }

                }
            });
        } else {
            menu.findViewById(R.id.menu_pop_share).setVisibility(View.GONE);
        }

        View.OnClickListener l3;
        if(task.mTaskState != 64 && task.mTaskState != 32) {
            if(task.mTaskState == 8) {
                ((ImageView)menu.findViewById(R.id.pop_img3)).setImageResource(R.drawable.icon_delay);
                ((TextView)menu.findViewById(R.id.pop_txt3)).setText(R.string.xuqi);
                menu.findViewById(R.id.menu_pop3).setVisibility(View.VISIBLE);
                menu.findViewById(R.id.menu_pop3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if(!CommonUtils.isDownloadServiceRunning()) {
                            CommonUtils.showToast(LixianFragment.this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                        } else {
                            LixianFragment.renewRequested = true;
                            // A nonzero return is reported as a failed renew; a successful one is
                            // answered by MainHandler's 10005 reply.
                            int ret = LixianFragment.this.downloadEngine.nativeDelayTask(task.mLxTaskId);
                            if(ret != 0) {
                                StatReporter.getInstance(LixianFragment.this.hostActivity).reportLxOperation(1, ret, LixianFragment.this.mSourceType);
                            }

                        }
                    }
                });
            } else {
                menu.findViewById(R.id.menu_pop3).setVisibility(View.GONE);
            }
        } else {
            ((TextView)menu.findViewById(R.id.pop_txt3)).setText(R.string.redownload);
            ((ImageView)menu.findViewById(R.id.pop_img3)).setImageResource(R.drawable.icon_down);
            l3 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(!CommonUtils.isDownloadServiceRunning()) {
                        CommonUtils.showToast(LixianFragment.this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                    } else {
                        // The result of reDownloadLxTask is not checked here.
                        LixianFragment.renewRequested = true;
                        LixianFragment.this.downloadEngine.reDownloadLxTask(task.mLxTaskId);
                    }

                }
            };
            menu.findViewById(R.id.menu_pop3).setOnClickListener(l3);
        }

        ((TextView)menu.findViewById(R.id.pop_txt4)).setText(R.string.delete);
        ((ImageView)menu.findViewById(R.id.pop_img4)).setImageResource(R.drawable.icon_delete);
        l3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Set before the confirmation dialog, so it is also set when the user cancels.
                LixianFragment.renewRequested = true;
                LixianFragment.this.confirmDeleteTask(task);
            }
        };
        menu.findViewById(R.id.menu_pop4).setOnClickListener(l3);
        ((TextView)menu.findViewById(R.id.pop_txt5)).setText(R.string.see_details);
        ((ImageView)menu.findViewById(R.id.pop_img5)).setImageResource(R.drawable.icon_detail);
        l3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LixianFragment.this.showFileDetails(task);
            }
        };
        menu.findViewById(R.id.menu_pop5).setOnClickListener(l3);
        l3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The row is saved so that onActivityResult can play the send animation from it
                // after the remote page returns.
                LixianFragment.this.pendingView = view;
                LixianFragment.this.sendToRemote(task);
            }
        };
        menu.findViewById(R.id.menu_pop_remote).setOnClickListener(l3);
        dialog.show();
    }

    /**
     * Sends a task to a remote device. A nonzero connection state shows its error and stops. Bound
     * device type 0 opens the add-task page and type 1 the bind page. Any other value first
     * queries the devices: a 10001 reply reads the type again, and any other reply opens the bind
     * page.
     */
    private void sendToRemote(final TaskInfo task) {
        int ret = RemoteDeviceStore.getConnectionState();
        if(ret != 0) {
            RemoteDeviceStore.showErrorToast(this.hostActivity, ret);
        } else {
            int remoteType = RemoteControl.userBindedDeviceType;
            if(remoteType == 0) {
                this.openRemoteTaskPage(task, true);
            } else if(remoteType == 1) {
                this.openRemoteTaskPage(task, false);
            } else {
                CommonUtils.showMessageDialog(this.loadingDialog, this.getString(R.string.verify_user_bind));
                RemoteControl remoteControl = RemoteControl.getInstance(this.hostActivity);
                remoteControl.setActivityHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        CommonUtils.dismissMessageDialog(LixianFragment.this.loadingDialog);
                        if(msg.what == 10001) {
                            // On 10001 the add-task page opens only when the type is now 0;
                            // anything else opens the bind page.
                            boolean isPersonal = RemoteControl.userBindedDeviceType == 0;
                            LixianFragment.this.openRemoteTaskPage(task, isPersonal);
                        } else {
                            LixianFragment.this.openRemoteTaskPage(task, false);
                        }

                    }
                });
                remoteControl.public_queryDevices();
            }

            // Runs once the connection state is 0, even while the device query is still in flight.
            this.clearNewFunctionFlag();
        }

    }

    /**
     * One-shot: while AppConfig.offlineMode is set, this saves "new_function" as false, clears the
     * flag and refreshes the activity icon.
     */
    private void clearNewFunctionFlag() {
        if(AppConfig.offlineMode) {
            SharedPreferences.Editor edit = this.hostActivity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE).edit();
            edit.putBoolean("new_function", false);
            edit.commit();
            AppConfig.offlineMode = false;
            ((XlShareActivity)this.hostActivity).checkNewFunIcon();
        }

    }

    /**
     * With addTask true, RemoteAddTaskActivity opens for result 13, which onActivityResult answers
     * with the send animation. With false, the bind page opens without waiting for a result. Both
     * get the task's orinUrl and file name.
     */
    private void openRemoteTaskPage(TaskInfo task, boolean addTask) {
        StatReporter.getInstance().sendKeepAlive();
        Intent it = new Intent();
        Bundle bd = new Bundle();
        bd.putString("remote_task_url", task.orinUrl);
        bd.putString("remote_task_name", task.mFileName);
        it.putExtras(bd);
        if(!addTask) {
            it.setClass(this.hostActivity, RemoteBindDeviceActivity.class);
            it.putExtra("launch_activity_purpose", 1);
            this.startActivity(it);
        } else {
            it.setClass(this.hostActivity, RemoteAddTaskActivity.class);
            it.putExtra("launch_activity_purpose", 1);
            this.startActivityForResult(it, 13);
        }

        this.hostActivity.overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
        StatReporter.getInstance().reportRemoteUse(0);
    }

    /**
     * Acts only on request 13 with RESULT_OK (-1). The send animation waits 200 ms and needs a
     * saved row view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 13 && resultCode == -1) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(LixianFragment.this.pendingView != null) {
                        LixianFragment.this.playSendAnimation(LixianFragment.this.pendingView);
                    }

                }
            }, 200L);
        }

    }

    @Override
    public void onRefreshMenuItem() {
        this.listView.startRefresh();
    }

    /**
     * Deletes the tasks selected in multi-select after confirmation, as one async batch answered
     * by 106. It reads the selectedTasks field, last filled by updateMultiSelectBar, because
     * onBackKey has just cleared the isSelected flags.
     */
    public void confirmDeleteAll() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.hostActivity);
        builder.setMessage(R.string.delete_tasks_confirmation);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                LixianFragment.this.onBackKey();
                if(CommonUtils.isDownloadServiceRunningFor(LixianFragment.this.hostActivity)) {
                    List<TaskInfo> tasks = LixianFragment.this.selectedTasks;
                    CommonUtils.showMessageDialog(LixianFragment.this.loadingDialog, "正在删除");
                    // The batch counters are set as for renewals, though the 106 reply handles the
                    // whole batch at once.
                    LixianFragment.pendingTaskCount = tasks.size();
                    LixianFragment.completedTaskCount = 0;
                    LixianFragment.this.downloadEngine.deleteDownloadTaskAsync(tasks);
                    StatReporter.getInstance(LixianFragment.this.hostActivity).reportLxOperation(0, 0, LixianFragment.this.mSourceType);
                } else {
                    CommonUtils.showToast(LixianFragment.this.hostActivity, "无网络连接", Toast.LENGTH_LONG);
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Refills and returns the shared selectedTasks buffer, in list order, from the tasks currently
     * shown.
     */
    private List<TaskInfo> getSelectedTasks() {
        this.selectedTasks.clear();
        Iterator<TaskInfo> iterator = this.currentTasks.iterator();

        while(iterator.hasNext()) {
            TaskInfo task = iterator.next();
            if(task.isSelected) {
                this.logger2.debug("getSelectedLxTasks task=" + task);
                this.selectedTasks.add(task);
            }
        }

        return this.selectedTasks;
    }

    /**
     * Refills and returns the shared selectedLastPlay buffer with the checked items, in list
     * order.
     */
    private List<ShareFile> getSelectedLastPlay() {
        this.selectedLastPlay.clear();
        Iterator<ShareFile> iterator = this.lastPlayItems.iterator();

        while(iterator.hasNext()) {
            ShareFile task = iterator.next();
            if(task.checked) {
                this.selectedLastPlay.add(task);
            }
        }

        return this.selectedLastPlay;
    }

    /**
     * Detaches from the engine and VodClient so no reply reaches a destroyed fragment. It also
     * resets the static mode flag, which would otherwise outlive this instance.
     */
    @Override
    public void onDestroy() {
        this.logger2.debug("onDestroy");
        this.lixianTasks.clear();
        this.selectedTasks.clear();
        isMultiSelectMode = false;
        this.downloadEngine.setOfflineHandler(null);
        this.downloadEngine.setLxListener(null);
        this.lastPlayLoader.setListHandler(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnBack:
                this.onBackKey();
                break;
            case R.id.searchResourceBtn:
                this.hostActivity.overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
                // When the host's loading dialog could be shown, the host switches to tab 3 after
                // 300 ms; otherwise it switches at once.
                if(CommonUtils.showMessageDialog(((XlShareActivity)this.hostActivity).getLoaddingDialog(), this.getString(R.string.loading_browser))) {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((XlShareActivity)LixianFragment.this.hostActivity).switchTabs(3);
                        }
                    }, 300L);
                } else {
                    ((XlShareActivity)this.hostActivity).switchTabs(3);
                }
                break;
            case R.id.shakeToastImg:
                ToastGuide showQuantity = new ToastGuide(this.hostActivity);
                showQuantity.showShakeDialog(false);
                break;
            case R.id.addLxTaskBtn:
                this.showPopupMenu(1);
                break;
            // The retry button shows the task list again and starts a refresh.
            case R.id.re_get_lx_task:
                this.setListVisibility(0);
                this.onRefreshMenuItem();
                break;
            default:
                break;
        }
    }

    /**
     * Posted to handler, so the animation runs on that handler's thread and starts from the row
     * saved in pendingView.
     */
    @Override
    protected void onDownlodStarted() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if(LixianFragment.this.pendingView != null) {
                    LixianFragment.this.playDownloadAnimation(LixianFragment.this.pendingView);
                }

            }
        });
    }

    /**
     * Shows the first three menu items. A menu with fewer items throws IndexOutOfBoundsException,
     * which is swallowed. Example: with two items, item 1 is shown, getItem(2) throws, and item 0
     * is never made visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            menu.getItem(1).setEnabled(true);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(true);
            menu.getItem(0).setVisible(true);
        } catch (IndexOutOfBoundsException ignored) {
        }

    }

    /**
     * Shows one view by state: 0 task list, 1 history list, 2 noFileShakeView, 3 noFileToast, 4
     * history loading view. Tabs 1 to 3 ignore state and always show the task list, so an empty
     * result on those tabs shows an empty list.
     */
    private void setListVisibility(int state) {
        if(this.mSourceType != 1 && this.mSourceType != 2 && this.mSourceType != 3) {
            this.listView.setVisibility(state == 0?View.VISIBLE:View.INVISIBLE);
            this.lastPlayList.setVisibility(state == 1?View.VISIBLE:View.INVISIBLE);
            this.noFileShakeView.setVisibility(state == 2?View.VISIBLE:View.INVISIBLE);
            this.noFileToast.setVisibility(state == 3?View.VISIBLE:View.INVISIBLE);
            this.lastPlayLoadingView.setVisibility(state == 4?View.VISIBLE:View.GONE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
            this.lastPlayList.setVisibility(View.INVISIBLE);
            this.noFileShakeView.setVisibility(View.INVISIBLE);
            this.noFileToast.setVisibility(View.INVISIBLE);
            this.lastPlayLoadingView.setVisibility(View.GONE);
        }

    }

    /**
     * When focus returns, shakeGetNeighborList is cleared unless the share helper's dialog is
     * still up. Detection then starts if accepting is allowed, or if sharing is allowed in
     * multi-select. When focus is lost, detection stops unless a neighbour request is pending.
     */
    @Override
    public void onVisibleChanged(boolean focus) {
        this.logger2.debug("onWindowFocusChanged hasFocus=" + focus + " isShakeGetNeiBorList = " + this.shakeGetNeighborList);
        super.onVisibleChanged(focus);
        if(focus) {
            if(!this.shakeShareHelper.isDialogShowing()) {
                this.shakeGetNeighborList = false;
            }

            if(this.canAccept || isMultiSelectMode && this.canShare) {
                this.registerShake();
            }
        } else if(!this.shakeGetNeighborList) {
            this.unregisterShake();
        }

    }

    /**
     * Reports one list load: the counts, refreshStartTime together with the time now, the error
     * code, the value from getNetworkType and the account space in formatted gigabytes. from is 0
     * for the full list and 3 for the overdue list. Example: 10 GB max with 4 GB available reports
     * 6 GB used.
     */
    private void reportLixianStats(int total_size, int bt_size, int overdue_size, int from) {
        this.shareStartTime = System.currentTimeMillis();
        String userId = CommonUtils.getNetworkType(this.hostActivity);
        long max_space = this.downloadEngine.getMemberInfoCache().max_space;
        long available_space = this.downloadEngine.getMemberInfoCache().available_space;
        this.logger2.debug("error_code=" + this.errorCode + ",total_size=" + total_size + ",bt_size=" + bt_size + ",overdue_size=" + overdue_size + ",max_space=" + max_space + ",available_space=" + available_space + ",type=" + from);
        String max_space_str = CommonUtils.formatGigabytes(max_space);
        String used_space_str = CommonUtils.formatGigabytes(max_space - available_space);
        StatReporter.getInstance(this.hostActivity).reportGetLx(this.refreshStartTime, this.errorCode, total_size, bt_size, overdue_size, max_space_str, used_space_str, userId, this.shareStartTime, from);
    }

    /**
     * Gets the full task list from the engine, copies it and counts overdue and BT tasks for the
     * stats. The copy then goes to handler as 10003, so the lists change on that handler's thread.
     * A reply during multi-select is dropped so the user's selection is not replaced, and a null
     * list changes nothing.
     */
    @Override
    public void onLixianTasks(List<TaskInfo> tasks) {
        this.errorCode = 0;
        if(tasks != null) {
            this.totalCount = tasks.size();
            this.btTaskCount = 0;
            this.overdueCount = 0;
            this.logger2.debug("setAllLXTask currentsize size=" + this.totalCount);
            List<TaskInfo> tempList = new ArrayList<TaskInfo>(this.totalCount);

            for(int i = 0; i < this.totalCount; ++i) {
                TaskInfo task1 = (TaskInfo)tasks.get(i);
                tempList.add(task1);
                // A task in state 32 counts as overdue only, even when it is a BT task.
                if(task1.mTaskState == 32) {
                    ++this.overdueCount;
                } else if(task1.task_type == 5) {
                    ++this.btTaskCount;
                }
            }

            this.logger2.debug("tempList before sort is " + tempList.size());
            if(!isMultiSelectMode) {
                this.handler.obtainMessage(10003, tempList).sendToTarget();
            }
        }

    }

    /**
     * Stores the loading stage for the scroll listener and removes the task footer through
     * handler. Only FINAL_CALLBACK releases the engine lock and sends the stats, using the tallies
     * onLixianTasks left.
     */
    @Override
    public void onCloudVodTask(DownloadEngine.LxTaskListener.CallbackType new_level) {
        this.logger2.debug("onCloudVodTask new_level=" + new_level);
        this.callbackLevel = new_level;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                LixianFragment.this.listView.removeFooterView(LixianFragment.this.taskFooterView);
            }
        });
        switch(new_level) {
            default:
                break;
            case FINAL_CALLBACK:
                this.downloadEngine.releaseLixianLock();
                this.reportLixianStats(this.totalCount, this.btTaskCount, this.overdueCount, 0);
        }

    }

    /**
     * Leaves multi-select after any share result, whatever its code.
     */
    @Override
    public void onShareResult(int msg) {
        this.onBackKey();
    }

    /**
     * Finds a task in lixianTasks whose mLxTaskId equals url and opens it with actionPos 2; an
     * unknown value is ignored.
     */
    @Override
    public void onShakeTask(long url) {
        TaskInfo task = null;
        int list_size = this.lixianTasks.size();

        for(int tas = 0; tas < list_size; ++tas) {
            if(((TaskInfo)this.lixianTasks.get(tas)).mLxTaskId == url) {
                task = (TaskInfo)this.lixianTasks.get(tas);
                break;
            }
        }

        if(task != null) {
            this.onItemAction(task, 0, 2);
        }

    }

    /**
     * Returns the live list itself, so the caller sees later changes, and any change the caller
     * makes shows here.
     */
    @Override
    public List<TaskInfo> getTaskList() {
        return this.lixianTasks;
    }

    /**
     * Static, with a weak reference, so a queued message does not keep a destroyed fragment alive;
     * a message that arrives after collection is dropped.
     */
    static class MainHandler extends Handler {
        WeakReference<LixianFragment> ref;

        MainHandler(LixianFragment fragment) {
            this.ref = new WeakReference<LixianFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LixianFragment server = (LixianFragment)this.ref.get();
            if(server == null) {
                return;
            }
            server.logger2.debug("handleMessage=" + msg.what);
            // Only messages that checkNetworkForDownload accepts are handled.
            if(server.checkNetworkForDownload(msg)) {
                switch(msg.what) {
                    case 103:
                        CommonUtils.dismissMessageDialog(server.loadingDialog);
                        // On success obj holds the task id. On failure 0 is passed, and
                        // onDelTaskCallback only searches when the result is 0.
                        server.onDelTaskCallback(msg.arg1 == 0?((Long)msg.obj).longValue():0L, msg.arg1);
                        break;
                    case 106:
                        CommonUtils.dismissMessageDialog(server.loadingDialog);
                        Bundle data = msg.getData();
                        server.onDeleteTasksResult(msg.arg1, data.getLongArray("taskidarray"), data.getIntArray("resultarray"));
                        break;
                    case 108:
                        int taskCount = msg.arg2;
                        // Reply to getLxDeleteTaskList. arg2 is the error code and is kept for the
                        // stats; 1726 additionally shows the no-network toast.
                        server.listView.onRefreshComplete();
                        server.errorCode = taskCount;
                        server.isRefreshing = false;
                        if(taskCount != 0) {
                            if(taskCount == 1726) {
                                CommonUtils.showToast(server.hostActivity, "无网络连接", Toast.LENGTH_SHORT);
                            }

                            server.reportLixianStats(0, 0, 0, 3);
                        } else {
                            // The reply's list becomes the cached overdue list, so switching back
                            // to tab 3 later shows it without another request.
                            server.overdueTasks = (List<TaskInfo>)msg.obj;
                            server.isRefreshing = false;
                            server.currentTasks.clear();
                            if(taskCount == 0) {
                                server.currentTasks.addAll(server.overdueTasks);
                            }

                            server.neighborNameView.setText(server.tabTitles[3] + "(" + server.currentTasks.size() + ")");
                            server.lixianAdapter.notifyDataSetChanged();
                            server.setListVisibility(server.currentTasks.size() == 0?2:0);
                            // Stats are sent with the overdue count and from = 3, the same as on
                            // the failure path above.
                            server.reportLixianStats(server.overdueTasks.size(), 0, 0, 3);
                        }
                        break;
                    // Result of a download request, reported as operation 2 like
                    // downloadLixianTasks. On success the task with the id in "taskid" leaves
                    // overdueTasks and the visible rows; lixianTasks is not changed.
                    case 10002:
                        CommonUtils.dismissMessageDialog(server.loadingDialog);
                        StatReporter.getInstance(server.hostActivity).reportLxOperation(2, msg.arg1, server.mSourceType);
                        if(msg.arg1 == 0) {
                            Bundle taskId = msg.getData();
                            long resCount = taskId.getLong("taskid");
                            if(server.overdueTasks != null) {
                                int size = server.overdueTasks.size();

                                for(int i = 0; i < size; ++i) {
                                    TaskInfo ti2 = (TaskInfo)server.overdueTasks.get(i);
                                    if(ti2.mLxTaskId == resCount) {
                                        server.overdueTasks.remove(ti2);
                                        server.currentTasks.remove(ti2);
                                        server.lixianAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // Installs a new full list, replaces lixianTasks and ends the refresh. Only on
                    // tab 0 are the rows rebuilt and the title updated; other tabs keep their rows
                    // until the next tab switch.
                    case 10003:
                        server.isRefreshing = false;
                        server.listView.removeFooterView(server.taskFooterView);
                        server.lixianTasks.clear();
                        if(msg.obj != null) {
                            server.lixianTasks.addAll((ArrayList<TaskInfo>)msg.obj);
                        }

                        server.listView.onRefreshComplete();
                        if(server.mSourceType == 0) {
                            if(server.lixianTasks == null || server.lixianTasks.size() == 0) {
                                server.setListVisibility(2);
                            } else {
                                server.setListVisibility(0);
                            }

                            server.currentTasks.clear();
                            server.currentTasks.addAll(server.lixianTasks);
                            server.lixianAdapter.notifyDataSetChanged();
                            server.neighborNameView.setText(server.tabTitles[0] + "(" + server.currentTasks.size() + ")");
                        }
                        break;
                    case 10004:
                        // Refresh failure is signalled by a nonzero arg1. It releases the engine
                        // lock taken for the refresh and keeps arg2 as the stats error code, where
                        // 250 and 500 mean the server is busy.
                        if(msg.arg1 != 0) {
                            server.isRefreshing = false;
                            if(msg.arg2 != 250 && msg.arg2 != 500) {
                                CommonUtils.showToast(server.hostActivity, "刷新失败", Toast.LENGTH_LONG);
                            } else {
                                CommonUtils.showToast(server.hostActivity, "服务器忙，请稍后重试。", Toast.LENGTH_LONG);
                            }

                            if(server.currentTasks != null && server.currentTasks.size() != 0) {
                                server.setListVisibility(0);
                            } else {
                                server.setListVisibility(3);
                            }

                            server.listView.onRefreshComplete();
                            server.lixianAdapter.notifyDataSetChanged();
                            server.downloadEngine.releaseLixianLock();
                            server.errorCode = msg.arg2;
                        }
                        break;
                    case 10005:
                        ++LixianFragment.completedTaskCount;
                        StatReporter.getInstance(server.hostActivity).reportLxOperation(1, msg.arg1, server.mSourceType);
                        if(msg.arg1 == 0) {
                            long taskId1 = ((Long)msg.obj).longValue();
                            int livetime = msg.arg2;

                            // Only the first task with a matching id gets the new live_time, which
                            // the adapter shows after the notify below.
                            for(TaskInfo task : server.lixianTasks) {
                                if(task.mLxTaskId == taskId1) {
                                    task.live_time = livetime;
                                    break;
                                }
                            }

                            server.lixianAdapter.notifyDataSetChanged();
                            // A renew from the task menu set this flag, so a single renew shows
                            // its toast here.
                            if(LixianFragment.renewRequested) {
                                LixianFragment.renewRequested = false;
                                CommonUtils.showToast(server.hostActivity, "续期成功，剩余天数:" + livetime, Toast.LENGTH_LONG);
                            }

                            // A batch shows its success toast only when the last reply arrives.
                            // Example: with 3 pending, the toast comes with the third reply.
                            if(LixianFragment.completedTaskCount == LixianFragment.pendingTaskCount) {
                                LixianFragment.pendingTaskCount = 0;
                                LixianFragment.completedTaskCount = 0;
                                CommonUtils.showToast(server.hostActivity, "续期成功，剩余天数:" + livetime, Toast.LENGTH_LONG);
                            }
                        } else {
                            CommonUtils.showToast(server.hostActivity, "续期失败!", Toast.LENGTH_LONG);
                        }

                        // Failures count toward the batch too. The >= test also resets the
                        // counters after a reply that arrives outside a batch, where
                        // pendingTaskCount is 0.
                        if(LixianFragment.completedTaskCount >= LixianFragment.pendingTaskCount) {
                            LixianFragment.pendingTaskCount = 0;
                            LixianFragment.completedTaskCount = 0;
                        }
                        break;
                    case 12346:
                        CommonUtils.dismissMessageDialog(server.loadingDialog);
                        break;
                    // A newly created task goes to the front of lixianTasks. It is shown at once
                    // on tab 0, and on tab 1 only when it is finished.
                    case 12348:
                        TaskInfo task2 = (TaskInfo)msg.obj;
                        if(task2 != null) {
                            server.lixianTasks.add(0, task2);
                        }

                        if(server.mSourceType == 0) {
                            server.currentTasks.add(0, task2);
                            server.lixianAdapter.notifyDataSetChanged();
                            server.neighborNameView.setText(server.tabTitles[0] + "(" + server.currentTasks.size() + ")");
                        } else if(server.mSourceType == 1 && task2.mTaskState == 8) {
                            server.currentTasks.add(0, task2);
                            server.lixianAdapter.notifyDataSetChanged();
                            server.neighborNameView.setText(server.tabTitles[1] + "(" + server.currentTasks.size() + ")");
                        }

                        // Any task tab switches back to the task list, since it now has at least
                        // one row.
                        if(server.mSourceType != 4) {
                            server.setListVisibility(0);
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Handles both popup picks and the per-row action button from TaskListAdapter.
     */
    private class ItemActionListener implements TaskListAdapter.ItemActionListener, IcsListPopupWindow.OnPopupItemClickListener {
        @Override
        public void onPopupItemClick(AdapterView<?> parent, View view, int pos, long itemId, int type) {
            LixianFragment.this.popupWindow.dismiss();
            LixianFragment.this.switchTab(pos, type);
        }

        @Override
        public void onItemAction(View item, int position, TaskInfo task) {
            // In multi-select the action button toggles the row, just as a tap on the row does.
            if(LixianFragment.isMultiSelectMode) {
                task.isSelected = !task.isSelected;
                LixianFragment.this.updateMultiSelectBar(0);
                LixianFragment.this.lixianAdapter.notifyDataSetChanged();
            } else if(!LixianFragment.this.lixianHelpShown && task.task_type != 5) {
                ToastGuide toast = new ToastGuide(LixianFragment.this.hostActivity);
                toast.showRemoteTip(LixianFragment.this.rootView);
                LixianFragment.this.lixianHelpShown = true;
            } else {
                LixianFragment.this.showTaskMenu(task, item, position);
            }

        }
    }
}
