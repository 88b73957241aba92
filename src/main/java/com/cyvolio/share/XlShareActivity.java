/*
 * Hosts the app's main screen: up to four fragments share the R.id.root container, three bottom
 * tab images select among three of them, and a fourth (browser) mode hides the tab bar.
 * changeFragment hides the current fragment and adds or shows the next one, so each fragment is
 * created once and then kept. When AppConfig.debugEnabled is false, onCreate and the offline tab
 * send the user to LoginActivity and finish. The DownloadEngine singleton gets uiMainHandler as
 * its task handler in onResume, and that handler turns engine messages into notifications, toasts
 * or a full exit. onPause starts a 30-second refresh timer, onResume stops it, and the back key
 * leads to an exit that tears down process-wide singletons and kills the process.
 */
package com.cyvolio.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.cache.VodClient;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.cyvolio.share.moreactivity.MoreFragment;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.update.UpdateChecker;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.util.ThumbnailCache;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Interface including 3 pages
 */
public class XlShareActivity extends FragmentActivity implements View.OnClickListener{

    private Logger log = new Logger(XlShareActivity.class);

    /**
     * Message code handled by uiMainHandler: it stops the engine, finishes, exits the app and
     * kills the process.
     */
    public static final int FINISH_THIS = 0;

    public static final int LOGIN_FAIL_BECAUSE_NETWORK = 1001;
    public static final int LOGIN_FAIL_BECAUSE_ACCOUNT = 1002;
    public static final int START_LOADPAGE_REQUEST_CODE = 1003;
    /**
     * Handled by uiMainHandler, which shows a toast only when the member expiry date is exactly 7,
     * 3 or 1 days away.
     */
    public static final int SHOW_VIP_MATURITY_TOAST = 1004;
    public static final int UPDATE_NOTIFICATION = 1005;


    /**
     * Assigned on the AsyncLooperThread's own thread after it starts, so the UI thread can still
     * read null right after start(); onCreate checks for null before posting to it.
     */
    private Handler asyncThreadHandler;

    /**
     * The fragment currently shown; changeFragment hides it on the next switch, and the broadcast
     * receiver and focus callbacks pick their action by its runtime type.
     */
    private Fragment lastFragment = null;

    /**
     * Static, so it counts onResume calls across every instance in the process; the first resume
     * reports flag 0 and every later one reports flag 1.
     */
    private static int resumeCount = 0;

    private static final String PREFERENCES = "ACOUNT_PREFERENCES";

    /**
     * Tab image views, indexed 0 to 2 to match the two drawable arrays below.
     */
    private ImageView menuImageViews[];
    /**
     * Index i holds the unselected drawable for tab i, and the click array holds the selected one;
     * checkNewFunIcon rewrites entry 2 of both.
     */
    private int menu_image_array_[] = {R.drawable.lixian_02,R.drawable.lixian_03, R.drawable.lixian_04 };
    private int menu_image_array_click[] = {R.drawable.lixian_click_02,R.drawable.lixian_click_03, R.drawable.lixian_click_04 };

    /**
     * Loop bound in setImageView; it must not exceed the length of menuImageViews and the two
     * drawable arrays, all of which are 3.
     */
    static final int SIZE = 3;
    /**
     * Last tab index passed to setImageView; onResume reapplies it after checkNewFunIcon may have
     * changed the third tab's drawables.
     */
    private int nowPageIndex;

    private AudioManager audioManager = null;
 
    private SharedPreferences msp = null;

    /**
     * Mirrors the latest window focus value given to onWindowFocusChanged.
     */
    public boolean hasFoucus = false;

    /**
     * Tag of the last fragment shown; it is saved in onSaveInstanceState, read back in onCreate,
     * and drives initFirst's choice of starting tab.
     */
    private String lastFragmentTag = null;

    private ProgressDialog2 mLoadingDialog;

    /**
     * Created lazily and set back to null when stopped, because a cancelled java.util.Timer can
     * never schedule again.
     */
    private Timer updateNotifyTimer;

    private RelativeLayout biglayout;

    private LinearLayout scrollLayout;

    /**
     * Holds the app-defined actions and the PlayManager actions that mWifiStateReceiver dispatches
     * on.
     */
    private IntentFilter mWifiStateFilter;

    private IntentFilter mSDcardStateFilter;

    /**
     * Holds only the downloaded-list action; its receiver clears completed tasks.
     */
    private IntentFilter mBatteryStateFilter;

    FragmentManager mFragmentManager;

    private DownloadEngine mDownloadEndine;

    /**
     * The pending exit-reset task; it is cancelled before a new one is scheduled, so only the
     * latest back press sets the 2-second window.
     */
    ExitResetTask task;



    /**
     * These tags name the fragments in the FragmentManager and are compared in initFirst to
     * restore the last tab.
     */
    public static final String TAB_LIXIAN = "tab_1";

    public static final String TAB_LOCAL = "tab_2";

    public static final String TAB_LOGIN = "tab_0";

    public static final String TAB_SETTING = "tab_3";

    public static final String TAB_BROWSER = "tab_browser";



    /**
     * The four fragments are created lazily in switchTabs and reused afterwards, so their state
     * survives tab switches.
     */
    LocalFragment mMyFileLocalFragment;

    LixianFragment mMyFileLiXianFragment;

    MoreFragment mMoreFragment;

    BrowserFragment mBrowserFragment;



    /**
     * Searches the offline task list linearly for the first task whose mLxTaskId matches and posts
     * notification id 1 naming that file. If the list is null or nothing matches, no notification
     * is shown.
     */
    private void notifyLxTaskFinshed(long lxTaskId) {
        List<TaskInfo> tasks = mDownloadEndine.getLixianTasks();
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).mLxTaskId == lxTaskId) {
                    showNotification(1, "离线任务" + tasks.get(i).mFileName + "下载完成", "已取回本地，点击查看", true);
                    return;
                }
            }
        }
    }


    /**
     * Forwards window attachment to the current fragment only when that fragment is a
     * MenuFragment.
     */
    @Override
    public void onAttachedToWindow() {
        log.debug("onAttachedToWindow");
        super.onAttachedToWindow();
        if (lastFragment instanceof MenuFragment) {
            ((MenuFragment) lastFragment).onWindowAttached();
        }
    }

    /**
     * Runs the engine's inner TaskRefreshTask at once and then every 30000 ms (30 s); it is called
     * from onPause and stopped by onResume.
     */
    private void startUpdateNotify() {
        if (updateNotifyTimer == null) {
            updateNotifyTimer = new Timer();
        }
        updateNotifyTimer.schedule(mDownloadEndine. new TaskRefreshTask(), 0, 30000);
    }

    /**
     * Cancels the refresh timer and then removes notification id 0.
     */
    private void stopUpdateNotify() {
        if (updateNotifyTimer != null) {
            updateNotifyTimer.cancel();
            updateNotifyTimer = null;
        }
        removeDownloadingTaskNotify();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 跳到登录界面
        if (!AppConfig.debugEnabled) {
            // finish() only schedules the close, so the rest of onCreate still runs after the
            // login screen is started.
            AccountManager.getInstance(getApplicationContext()).loginState = AccountManager.LoginState.COMMON;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish(false);
        }
        setContentView(R.layout.main);
        // The looper thread starts before update() and the directory-creating post, both of which
        // use asyncThreadHandler.
        mAsyncThread = new AsyncLooperThread();
        mAsyncThread.start();
        mDownloadEndine = DownloadEngine.getInstance(this);
        // Loads stored tasks before any fragment is shown, so the task lists read later are
        // already filled.
        mDownloadEndine.loadAllDownloadTasks();
        msp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        msp.edit();
        mLoadingDialog = new ProgressDialog2(this);
        update();
        sendToServer = StatReporter.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The tag must be restored before initFirst, which reads it to pick the starting fragment.
        if(savedInstanceState != null){
            //还原上一次changeFragment中替换的Fragment 的tag
            lastFragmentTag = savedInstanceState.getString("lastFragmentTag");
        }
        initFirst();
        // Every action added here is handled by one branch of mWifiStateReceiver; an action
        // without a branch would be received and ignored.
        mWifiStateFilter = new IntentFilter();
        mWifiStateFilter.addAction("com.cyvolio.share.NOTIFY_DOWNLOAD_UPDATE");
        mWifiStateFilter.addAction("start_update_lxtask");
        mWifiStateFilter.addAction("stop_update_lxtask");
        mWifiStateFilter.addAction("login_after_logout");
        mWifiStateFilter.addAction("stop_local_download");
        mWifiStateFilter.addAction("stop_local_download_for_play");
        mWifiStateFilter.addAction("restore_local_download_after_play");
        mWifiStateFilter.addAction("help_form_setting");
        mWifiStateFilter.addAction(PlayManager.ACTION_NEW_RECORD);
        mWifiStateFilter.addAction(PlayManager.ACTION_SRCINFO);
        mWifiStateFilter.addAction(PlayManager.ACTION_TOO_MANY_IP);

        mWifiStateFilter.addAction("com.cyvolio.share.ACTION_LOGIN_CALLBACK");
        mWifiStateFilter.addAction("com.cyvolio.share.ACTION_PLAYER_EXIT_WITH_LOGINCALLBACK");
        mWifiStateFilter.addAction("com.cyvolio.share.ACTION_MSG_TRIGGER_SWING");
        // Only senders holding the app's own signature permission reach these actions.
        registerReceiver(mWifiStateReceiver, mWifiStateFilter, "com.cyvolio.share.permission.BROADCAST", null);

        mSDcardStateFilter = new IntentFilter();
        mSDcardStateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mSDcardStateFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mSDcardStateFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mSDcardStateFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI as data, so a filter without this scheme would never
        // match them.
        mSDcardStateFilter.addDataScheme("file");

        registerReceiver(mSDcardStateReceiver, mSDcardStateFilter);
        // Registered with the same permission as the main filter, so only senders holding that
        // permission reach this receiver.
        mBatteryStateFilter = new IntentFilter("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST");
        registerReceiver(mBatteryStateReceiver, mBatteryStateFilter, "com.cyvolio.share.permission.BROADCAST", null);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Screen size is stored in static AppConfig fields for code that has no activity
        // reference.
        AppConfig.screenHeight = CommonUtils.getScreenHeight(this);
        AppConfig.screenWidth = CommonUtils.getScreenWidth(this);
        // If the looper thread has not yet created its handler, this post is skipped and the
        // directories are not created here.
        if (asyncThreadHandler != null) {
            asyncThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    File tmpFile = new File(AppConfig.tempDirPath);
                    File fileThumb = new File(AppConfig.localScreenshotDir);
                    log.debug(tmpFile);
                    try {
                        if (!tmpFile.exists()) {
                            tmpFile.mkdirs();
                        }
                        if (!fileThumb.exists()) {
                            fileThumb.mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        HealthChecker health = new HealthChecker(this);
        health.check();
    }
    
    private AsyncLooperThread mAsyncThread;

    /**
     * A background thread with its own Looper; Runnables posted to asyncThreadHandler run here,
     * and killCurrentActivity ends it by quitting the looper.
     */
    class AsyncLooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // The Handler must be built after Looper.prepare on this thread; built before, it
            // would throw because the thread has no looper. Its switch has no cases, so only
            // posted Runnables do work.
            asyncThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                    }

                }
            };

            Looper.loop();
        }
    }

    /**
     * Initializes the tab views and shows the first fragment.
     */
    private void initFirst(){
        // The root container is emptied before any fragment is added to it.
        scrollLayout = (LinearLayout) findViewById(R.id.root);
        scrollLayout.removeAllViews();
        mFragmentManager = getSupportFragmentManager();

        biglayout = (RelativeLayout) findViewById(R.id.layout);

        // Each tab image routes clicks to onClick, which maps it to a switchTabs index.
        menuImageViews =new ImageView[3];
        menuImageViews[0] =(ImageView)findViewById(R.id.textView_menu1);
        menuImageViews[1] =(ImageView)findViewById(R.id.textView_menu2);
        menuImageViews[2] =(ImageView)findViewById(R.id.textView_menu3);

        for(int i = 0;i < menuImageViews.length;i++){
            menuImageViews[i].setOnClickListener(this);
        }
        //默认选中第一页
        setImageView(0);
        // Tab 0 is highlighted first. With no saved tag, a fresh offline fragment is shown
        // directly, without switchTabs' login check. TAB_LIXIAN and any unknown tag fall to
        // switchTabs(0), which repeats that check.
        if(lastFragmentTag == null){
            //离线
            mMyFileLiXianFragment = new LixianFragment();
            changeFragment(mMyFileLiXianFragment, TAB_LIXIAN);
        } else if(lastFragmentTag.equals(TAB_LOCAL)) {
            switchTabs(1);
        }
        else if(lastFragmentTag.equals(TAB_SETTING)) {
            switchTabs(2);
        } else if(lastFragmentTag.equals(TAB_BROWSER)) {
            switchTabs(3);
        } else {//默认进入离线模式
            switchTabs(0);
        }
    }

    private void changeFragment(Fragment f, String tag) {
        changeFragment(f, tag, null);
    }

    public RelativeLayout getFatherContainer() {
        return biglayout;
    }

    /**
     * Builds one transaction: hide the previous fragment, remove the optional one, add f under the
     * tag the first time, and show it if it was hidden. For example, going Lixian to Local the
     * first time hides Lixian and adds Local; going back hides Local and shows the already-added
     * Lixian. lastFragment and lastFragmentTag are updated before commit, so they change at once
     * even though the transaction runs later.
     */
    private void changeFragment(Fragment f, String tag, Fragment hide) {
        FragmentTransaction ftr = mFragmentManager.beginTransaction();
        log.debug("changefragment lastFragment=" + lastFragment);
        if (lastFragment != null && lastFragment != f) {
            ftr.hide(lastFragment);
        }
        if(hide != null){
            ftr.remove(hide);
        } 
        log.debug("changefragment isAdded=" + f.isAdded() + ",f=" + f.getClass().getName());
        if (!f.isAdded()) {

            ftr.add(R.id.root, f, tag);
        }
        if (f.isHidden()) {
            ftr.show(f);
        }
        ftr.setCustomAnimations(R.anim.new_popup_enter, R.anim.new_popup_exit);
        lastFragment = f;
        lastFragmentTag = tag;
        ftr.commit();
    }

    /**
     * Takes the ACTIVITY_ constants 0 to 3. Any value other than 3 first restores the tab bar;
     * values outside 0 to 3 do nothing more.
     */
    public void switchTabs(int activityConstant) {
        if (activityConstant != ACTIVITY_BROWSER) {
            showBrowser(false);
        }

        switch (activityConstant) {
            case ACTIVITY_LIXIAN:
                // Please login if no valid account detected
                if (!AppConfig.debugEnabled) {
                    // Without debugEnabled the offline tab forces login and finishes, and tab 0 is
                    // still highlighted below.
                    AccountManager.getInstance(getApplicationContext()).loginState = AccountManager.LoginState.COMMON;
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish(false);
                } else {
                    //离线
                    log.debug("switchTabs mMyFileLiXianFragment=" + mMyFileLiXianFragment);
                    if(mMyFileLiXianFragment == null) {
                        mMyFileLiXianFragment = new LixianFragment();
                    }
                    changeFragment(mMyFileLiXianFragment, TAB_LIXIAN);
                }
                setImageView(0);
                break;
            case ACTIVITY_LOCAL:
                if(mMyFileLocalFragment == null) {
                    //本地
                    mMyFileLocalFragment = new LocalFragment();
                }
                changeFragment(mMyFileLocalFragment, TAB_LOCAL);
                setImageView(1);
                break;
            case ACTIVITY_SETTING:
                if(mMoreFragment == null) {
                    //更多
                    mMoreFragment = new MoreFragment();
                }
                changeFragment(mMoreFragment, TAB_SETTING);
                setImageView(2);
                break;
            // Browser mode calls no setImageView, so the previous highlight stays; the bar is
            // hidden anyway.
            case ACTIVITY_BROWSER:
                if(mBrowserFragment == null) {
                    mBrowserFragment = new BrowserFragment();
                }
                changeFragment(mBrowserFragment, TAB_BROWSER);
                showBrowser(true);
                break;
        }
    }

    /**
     * Hides the bottom tab bar on entering browser mode and shows it on leaving. While
     * AppConfig.isFirstRun is true, each exit from browser mode calls limitdownloadspeed. A result
     * of 0 clears the flag; any other result keeps it true, so the call is retried on the next
     * exit.
     */
    public void showBrowser(boolean isEntering) {
        if (isEntering) {
            this.findViewById(R.id.bottom_tabs).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.bottom_tabs).setVisibility(View.VISIBLE);
            if (AppConfig.isFirstRun) {
                int result = mDownloadEndine.limitdownloadspeed(AppConfig.lastStatus);
                AppConfig.isFirstRun = (0 != result);
            }
        }
    }


    /**
     * Only three tab views exist, so browser mode is never reached from here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.textView_menu1:
            //我的离线
            switchTabs(0);
            break;
        case R.id.textView_menu2:
            //本地任务
            long time = System.currentTimeMillis();
            // The timestamp is only logged.
            log.debug("switchTabs(ACTIVITY_LOCAL) time=" + time);
            switchTabs(1);
            break;
        case R.id.textView_menu3:
            //更多中心
            switchTabs(2);
            break;
        default:
            break;
        }
    }

    /**
     * Volume keys on ACTION_DOWN adjust the music stream and are consumed. Back on ACTION_DOWN is
     * always consumed. Every other event, including ACTION_UP of these keys, goes to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b =false;
        log.debug("dispatchKeyEvent >> event.code = "+event.getKeyCode()+">> event.action = "+event.getAction());
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN){
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 5);
            b = true;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN){
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 5);
            b = true;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // A DownloadFragment handles back itself; from any other fragment, or with none, back
            // starts the exit flow with forceExit false.
            if(lastFragment != null && lastFragment instanceof DownloadFragment){
                ((DownloadFragment)lastFragment).onKeyDown(event.getKeyCode(),event);
            } else {
                showDialog(false);
            }
            b = true;
        } else {
            b =  super.dispatchKeyEvent(event);
        }
        return b;
    }

    /**
     * Records the index, then gives that tab the selected drawable and every other tab the normal
     * one. For index 1, tab 1 gets menu_image_array_click[1] and tabs 0 and 2 get normal images;
     * an index of 3 or more highlights none.
     */
    private void setImageView(int currentIndex){

        nowPageIndex = currentIndex;
        for(int i = 0;i < SIZE;i++){
            if(currentIndex == i){
                menuImageViews[i].setImageResource(menu_image_array_click[i]);
            } else {
                menuImageViews[i].setImageResource(menu_image_array_[i]);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        log.debug("onSaveInstanceState lastFragment=" + lastFragment );
        // Adds the current tag after the superclass saves its state; onCreate reads it back under
        // the same key.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("lastFragmentTag", lastFragmentTag);
    }

    /**
     * The flag is ignored; every call simply finishes the activity.
     */
    public void finish(boolean z) {
        super.finish();
    }

    /**
     * Only logs; the saved tag is read in onCreate instead.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        log.debug("onRestoreInstanceState=" + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * switchTabs indices; 0 to 2 also match the tab image positions used by setImageView.
     */
    public final static int ACTIVITY_LIXIAN = 0;

    public final static int ACTIVITY_LOCAL = 1;

    public final static int ACTIVITY_SETTING = 2;

    public final static int ACTIVITY_BROWSER = 3;

     
    /**
     * Created as a field initializer on the UI thread, so it is bound to the main looper; the
     * engine sends to it after onResume calls setTaskHandler.
     */
    private Handler uiMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FINISH_THIS:
                // The engine is told to stop before the process is killed two lines later, which
                // ends everything else.
                mDownloadEndine.stopEngineAndReply(new Handler(), 0);
                finish(true);
                
                XlShareApplication.instance.exitApp();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            // Runs only when the download_sound preference is true, which is the default here.
            // msg.obj must be a non-null Long, since it is unboxed directly.
            case 105:
                    if (PrefsHelper.create(getApplicationContext()).getBoolean(
                            "download_sound", true)) {
                        long lxtaskid = (Long) msg.obj;
                        notifyLxTaskFinshed(lxtaskid);
                    }
                break;
            case 1000:
                log.debug("DOWNLOAD_ENGINE success");
                break;

            // msg.obj must be a List of TaskInfo; null or empty shows nothing. One file uses its
            // name as the title. Three files use the first file's name followed by the count 3.
            case 108: {
                List<TaskInfo> downloadedList = (List<TaskInfo>) msg.obj;
                if (null != downloadedList && downloadedList.size() != 0) {
                    if (downloadedList.size() == 1) {
                        TaskInfo task = downloadedList.get(0);
                        showNotification(1, task.mFileName, "已取回本地，点击查看", true);
                    } else {
                        showNotification(1, downloadedList.get(0).mFileName + "等"
                                + downloadedList.size() + "个文件下载完成", "已取回本地，点击查看", true);
                    }
                }
                break;
            }
            case SHOW_VIP_MATURITY_TOAST:
                String expire_date = mDownloadEndine.getMemberInfoCache().expire_date;
                log.debug("expire_date=" + expire_date);
                // expire_date must be in yyyyMMdd form; a parse failure is only printed and no
                // toast is shown.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                try {
                    Date date = sdf.parse(expire_date);
                    long dateDif = CommonUtils.daysBetween(new Date(), date);
                    log.debug("days=" + dateDif);
                    // Only these exact day counts toast. For a count of 3, the literal text "days"
                    // in the string resource is replaced with "3".
                    if ((dateDif == 7 || dateDif == 3 || dateDif == 1)) {
                        Toast.makeText(
                                XlShareActivity.this,
                                XlShareActivity.this.getString(R.string.vip_Maturity_toast).replace(
                                        "days", Long.toString(dateDif)), Toast.LENGTH_LONG).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Timer used only for the 2-second exit-reset task.
     */
    Timer tExit = new Timer();

    /**
     * Runs on the timer thread 2 s after a first back press and clears isExit, so a later press
     * starts the sequence over.
     */
    class ExitResetTask extends TimerTask {

        @Override
        public void run() {
            isExit = false;

        }

    }

    /**
     * Static and true only inside the window after a first back press with no task in state 1.
     */
    private static Boolean isExit = false;

    /**
     * Looks for any task with mTaskState 1. If one exists, a confirm dialog exits on OK and does
     * nothing on cancel. With none and forceExit true, the app exits at once. Otherwise back must
     * be pressed twice within 2000 ms: a press at 0 s then 1.5 s exits, while a second press at
     * 2.5 s only shows the toast again.
     */
    @SuppressWarnings("deprecation")
    public void showDialog(boolean forceExit) {
        boolean hasDowing = false;
        List<TaskInfo> tasks = mDownloadEndine.getTaskList();
        if (tasks != null) {
            for (TaskInfo task : tasks) {
                if (task.mTaskState == 1) {
                    hasDowing = true;
                    break;
                }
            }
        }
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
        if (hasDowing || forceExit) {
            // 后台继续后台下载
            if (hasDowing) {
                builder.setMessage(R.string.exit_info_downloading);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                            int paramInt) {
                        paramDialogInterface.dismiss();
                        // The other activity's static instance is finished before teardown when it
                        // is set.
                        if (AddMarkSuggestActivity.INSTANCE != null) {
                            AddMarkSuggestActivity.INSTANCE.finish();
                        }
                        releaseAll();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                            int paramInt) {
                        paramDialogInterface.dismiss();

                    }
                });
                builder.create().show();
            } else {
                releaseAll();
            }
        } else {
            if (!isExit) {
    			isExit = true;
    			CommonUtils.showToast(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT);
    			if (task != null) {
    				task.cancel();
    			}
    			// Each first press replaces the pending reset, so the 2-second window always
    			// counts from the latest first press.
    			task = new ExitResetTask();
    			tExit.schedule(task, 2000);
            } else {
                releaseAll();
            }
        }
    }

    /**
     * Quits the background looper, stops the refresh timer, unregisters all three receivers,
     * cancels every notification of this app and resets static state. It is called from both
     * releaseAll and onDestroy.
     */
    private void killCurrentActivity() {
        asyncThreadHandler.getLooper().quit(); 
        stopUpdateNotify();
        unregisterReceiver(mSDcardStateReceiver);
        unregisterReceiver(mWifiStateReceiver);
        unregisterReceiver(mBatteryStateReceiver);
        mNotificationManager.cancelAll();
        resetStaticObject();
    }
    
    /**
     * Teardown order: reset the account, release activity resources, log out, clear debugEnabled,
     * stop the engine, finish, exit the application and kill the process. Nothing after
     * killProcess runs.
     */
    private void releaseAll() {
        AccountManager.resetInstance();

        killCurrentActivity();
        if (mDownloadEndine != null) {
            mDownloadEndine.userLogout();
        }
        AppConfig.debugEnabled = false;
        mDownloadEndine.stopEngineAndReply(new Handler(), 0);
        finish();
        
        XlShareApplication.instance.exitApp();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Final, so the same instance registered in onCreate is the one unregistered in
     * killCurrentActivity.
     */
    private final SDCardListener mSDcardStateReceiver = new SDCardListener();

    /**
     * Runs on the main thread and branches on the action; branches marked ignored still accept the
     * broadcast.
     */
    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels the notification posted under this tag and id.
            if ("com.cyvolio.share.NOTIFY_DOWNLOAD_UPDATE".equals(intent.getAction())) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel("share_receiver", 810);
            } else if ("start_update_lxtask".equals(intent.getAction())) {
                // ignored
            } else if ("stop_update_lxtask".equals(intent.getAction())) {
                // ignored
            } else if ("login_after_logout".equals(intent.getAction())) {
                log.debug("LOGIN_AFTER_LOGOUT=login_after_logout");
                // Same login redirect as onCreate; the highlight is reset to tab 0 after finish is
                // requested.
                AccountManager.getInstance(getApplicationContext()).loginState = AccountManager.LoginState.COMMON;
                Intent intentLogin = new Intent(XlShareActivity.this, LoginActivity.class);
                XlShareActivity.this.startActivity(intentLogin);
                finish(false);
                setImageView(0);
            } else if ("stop_local_download".equals(intent.getAction())) {
                // Pauses every task in state 0 or 1 through suspendAllTasks.
                suspendAllTasks();
            } else if ("stop_local_download_for_play".equals(intent
                    .getAction())
                    || "restore_local_download_after_play".equals(intent
                            .getAction())) {
                // ignored
            } else if ("help_form_setting".equals(intent.getAction())) {
                switchTabs(XlShareActivity.ACTIVITY_LIXIAN);
                // commit() only schedules the tab switch, so showing help is posted 300 ms later
                // on the main handler instead of called at once.
                uiMainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showLxTostHelp();

                    }
                }, 300);

            } else if ("com.cyvolio.share.ACTION_LOGIN_CALLBACK".equals(intent.getAction())) {
                // While a sync is running the login callback is dropped and no dialog is shown.
                if (!AppConfig.isSyncing) {
                    showLogoutDialog(intent.getStringExtra("com.cyvolio.share.ACTION_LOGIN_CALLBACK"));
                }
            } else if ("com.cyvolio.share.ACTION_PLAYER_EXIT_WITH_LOGINCALLBACK".equals(intent
                    .getAction())) {
                // The message is read from an extra whose key is the login callback action string,
                // then shown 500 ms later.
                final String loginMessage = intent
                        .getStringExtra("com.cyvolio.share.ACTION_LOGIN_CALLBACK");
                uiMainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showLogoutDialog(loginMessage);

                    }
                }, 500);

            }else if (PlayManager.ACTION_NEW_RECORD.equals(intent.getAction())) {
                // Reloads even while the browser is showing, as long as the offline fragment has
                // been created.
                if ((lastFragment instanceof LixianFragment || lastFragment instanceof BrowserFragment)
                        && mMyFileLiXianFragment != null) {
                    mMyFileLiXianFragment.reloadLastPlay();
                }
            } else if (PlayManager.ACTION_SRCINFO.equals(intent.getAction())) {
                // This branch and the next two act only when the offline fragment is the one
                // showing.
                if (lastFragment instanceof LixianFragment) {
                    ((LixianFragment) lastFragment).notifyLastPlayChanged();
                }
            } else if (PlayManager.ACTION_TOO_MANY_IP.equals(intent.getAction())) {
                if (lastFragment instanceof LixianFragment) {
                    ((LixianFragment) lastFragment).showTooManyUsers();
                }
            } else if ("com.cyvolio.share.ACTION_MSG_TRIGGER_SWING".equals(intent.getAction())) {
                if (lastFragment instanceof LixianFragment) {
                    ((LixianFragment) lastFragment).refreshShareState();
                }
            }
        }
    };

    /**
     * Clears completed tasks in the engine whenever the downloaded-list broadcast arrives.
     */
    private final BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST".equals(intent.getAction())) {
                mDownloadEndine.clearCompletedTasks();
            }
        }
    };

    public ProgressDialog2 getLoaddingDialog() {
        return mLoadingDialog;
    }

    public void setLoadingDialog(ProgressDialog2 mLoadingDialog) {
        this.mLoadingDialog = mLoadingDialog;
    }

    /**
     * Shows a message whose only button sends the user to login and finishes this activity.
     */
    @SuppressWarnings("deprecation")
    public void showLogoutDialog(String msg) {
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
                AccountManager.getInstance(getApplicationContext()).loginState = AccountManager.LoginState.COMMON;
                Intent intentLogin = new Intent(XlShareActivity.this, LoginActivity.class);
                XlShareActivity.this.startActivity(intentLogin);
                finish(false);
                setImageView(0);
            }
        });
        // Returning true for back and search consumes them, so neither key dismisses the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode);
            }
        });
        builder.create().show();
    }


    /**
     * Statistics reporter used by onResume.
     */
    private StatReporter sendToServer;

    private NotificationManager mNotificationManager;

    /**
     * Cancels notification id 0 of this app.
     */
    private void removeDownloadingTaskNotify() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
    }

    /**
     * Posts a notification with a custom layout using the older Notification constructor. The same
     * id replaces an earlier one, and every caller here passes 1. The master argument is not read.
     */
    private void showNotification(int id, String title, String content, boolean master) {
    	Notification notification = new Notification(R.drawable.icon, "云端助手", System.currentTimeMillis());
    	// Here the same preference defaults to false, so sound is added only when it was stored as
    	// true.
    	if (PrefsHelper.create(getApplicationContext()).getBoolean("download_sound", false)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
    	}
        // Auto-cancel removes the notification when it is tapped.
        notification.flags = (notification.flags | Notification.FLAG_AUTO_CANCEL);
      
        notification.contentView = new RemoteViews(getApplication().getPackageName(),
               R.layout.notification_item);
           //修改自定义View中的显示内容 
           notification.contentView.setTextViewText(R.id.title, title);
           notification.contentView.setTextViewText(R.id.content, content);
           // The extra carries the action string as its value, and onNewIntent compares it to
           // choose the local tab.
           Intent notificationIntent = new Intent(this, XlShareActivity.class);
           notificationIntent.putExtra("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST","com.cyvolio.share.NOTIFY_DOWNLOADED_LIST");
           notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
           // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
           // extras on each call.
           PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           notification.contentIntent = contentItent;
        mNotificationManager.notify(id, notification);
    }

    /**
     * Requests an async pause for each task whose state is 1 or 0; tasks in any other state are
     * left alone.
     */
    private void suspendAllTasks() {
        List<TaskInfo> tasks = mDownloadEndine.getTaskList();
        if (tasks != null && tasks.size() > 0) {
            int c = tasks.size();
            for (int i = 0; i < c; i++) {
                TaskInfo task = tasks.get(i);
                if (task.mTaskState == 1
                        || task.mTaskState == 0) {
                    mDownloadEndine.pauseDownloadTaskAsync(task.mTaskId, -1);
                }
            }
        }
    }

    /**
     * Runs the update check only while the download service is running, giving the checker the
     * background handler and the engine.
     */
    public void update() {
        if (CommonUtils.isDownloadServiceRunningFor(this)) {
            UpdateChecker updateChecker = new UpdateChecker(this, asyncThreadHandler,
                    mDownloadEndine);
            updateChecker.checkUpdate();
        }
    }


    /**
     * Chooses the third tab's drawables from AppConfig.offlineMode; the change shows on the next
     * setImageView, which onResume calls right after.
     */
    public void checkNewFunIcon() {
    	if (AppConfig.offlineMode) {
    		menu_image_array_[2] = R.drawable.lixian_new_04;
    		menu_image_array_click[2] = R.drawable.lixian_new_click_04;
    	} else {
    		menu_image_array_[2] = R.drawable.lixian_04;
    		menu_image_array_click[2] = R.drawable.lixian_click_04;
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        log.debug("-----onResume start********************");
        checkNewFunIcon();
        setImageView(nowPageIndex);
	// From here engine messages go to uiMainHandler.
	mDownloadEndine.setTaskHandler(uiMainHandler);

	// Both report timestamps are this same value, and the logged elapsed time is measured from it.
	long start = System.currentTimeMillis();
	
         log.debug("-----onResume start 1********************time=" + (System.currentTimeMillis() - start));
	// The first resume in the process reports flag 0; later resumes report flag 1 and, with
	// debugEnabled, a download report.
	if (resumeCount == 0) {
		 sendToServer.reportShareQuick(start, start, 0);
	} else {
		 sendToServer.reportShareQuick(start, start, 1);
		 if ( AppConfig.debugEnabled ) {
	            // Non-VIP gives level 0, VIP gives 1, and VIP platinum gives 2.
	            int level = 0;
	            if (mDownloadEndine.memberInfo.isVip) {
	                level = mDownloadEndine.memberInfo.is_platinum ? (2) : (1);
	            }
	            int is_year = mDownloadEndine.memberInfo.is_year ? (1) : (0);
	            // 年费会员按普通会员等级上报
	            if (is_year == 1 && level == 0) {
	                // A yearly member with level 0 is raised to 1, so is_year true with isVip
	                // false reports level 1 and is_year 1.
	                level = 1;
	            }
	            sendToServer.reportDownload(0, level, is_year, 0L, 0L);
		 }
	}

	// Incremented after reporting, so the first resume sees 0.
	++resumeCount;
	
	sendToServer.reportOnline(AppConfig.minSdkLevel);
	
	// Stops the refresh timer that onPause started.
	stopUpdateNotify();
	StatReporter.getInstance().cancelKeepAlive();
    }
    
    /**
     * Handles a notification tap while this activity receives the intent: clears completed tasks
     * and shows the local tab.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	log.debug("-----onNewIntent start********************");
    	if ("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST".equals(intent
                .getStringExtra("com.cyvolio.share.NOTIFY_DOWNLOADED_LIST"))) {
        	mDownloadEndine.clearCompletedTasks();
            switchTabs(XlShareActivity.ACTIVITY_LOCAL);
        } 
    }

    /**
     * Shows the help only when the offline fragment is the current one.
     */
    public void showLxTostHelp() {
        if (lastFragment instanceof LixianFragment) {
            ((LixianFragment) lastFragment).showHelp();
        }
    }

    @Override
    public void onPause() {
        log.debug("onPause");
        super.onPause();
        // Starts the 30-second refresh that onResume later stops.
        startUpdateNotify();
    }

    @Override
    public void onStop() {
        log.debug("onStop");
         super.onStop();
    }
    
    @Override
    protected void onStart() {
    	log.debug("onStart");
    	super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	log.debug("onRestart");
    	super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log.debug("onWindowFocusChanged hasFocus=" + hasFocus);
        this.hasFoucus = hasFocus;
        // The cast requires that lastFragment is already set and is a MenuFragment whenever window
        // focus changes.
        super.onWindowFocusChanged(hasFocus);
        ((MenuFragment) lastFragment).onVisibleChanged(hasFocus);
    } 

    /**
     * Releases the looper, timer, receivers, notifications and static state through
     * killCurrentActivity.
     */
    @Override
    protected void onDestroy() {
        log.debug("-----onDestroy start********************");
        super.onDestroy();
        killCurrentActivity();
    }
    
	/**
	 * Sets the network and sync flags back to their starting values and releases or clears the
	 * process-wide singletons, including the completed-task list of DownloadEngine.
	 */
	private void resetStaticObject() {
		CommonUtils.networkAvailable = true;
		AppConfig.isSyncing = false;
		DownloadFragment.releaseAssistThread();
		com.cyvolio.share.provider.database.StatReporter.getInstance(this).release();
		VodClient.getInstance().clear();
		PlayManager.getInstance().reset();
		ThumbnailCache.getInstance().release();
		FreeStrategyManager.getInstance().release();
		AccountManager.resetInstance();
		RemoteControl.getInstance(this).clearInstance();
		DownloadEngine.getInstance(this).clearCompletedTasks(); 
	}
}
