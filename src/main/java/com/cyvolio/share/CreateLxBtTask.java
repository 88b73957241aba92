/*
 * Lets the user pick a .torrent file, by browsing folders or from a recursive scan, or receive one
 * as intent data. It then shows the file's name and summed size in a dialog whose confirm button
 * asks DownloadEngine for an offline task. ScanFileThread scans off the UI thread, posts progress
 * and completion to mHandler, and caches up to 100 paths in a file that getScanResult reads on the
 * first switch to auto mode. The visibility of the two wait layouts is the shared scanning state,
 * read by the scan-again button and by mAnimHandler's spinner loop. Creation results are shown
 * through mCreateLXTaskHandler.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.createtask.AppCacheManager;
import com.cyvolio.share.createtask.FileExplorerListView;
import com.cyvolio.share.createtask.MiscUtils;
import com.cyvolio.share.createtask.PathUtils;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.createtask.TorrentUtils;
import com.cyvolio.share.createtask.TwoButtonDialog;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts in manual mode; mMode only switches through changeMode, which swaps the visible list and
 * the title-bar button text.
 */
public class CreateLxBtTask extends Activity {
    /***
     * 手动扫描
     */
    private static final int                MODE_MANUL_SCAN             = 0;
    /***
     * 自动扫描
     */
    private static final int                MODE_AUTO_SCAN              = 1;
    /**
     * BT任务包含的最大子文件数量限制
     */
    private static final int                BT_MAX_SUB_FILE_NUM         = 100;
    /**
     * Message codes for mHandler. SCAN_BT_FILE_SCAN_PATH carries the running torrent count in arg1
     * and the directory just finished in obj; SCAN_BT_FILE marks the end of a scan. They share no
     * meaning with the 100 in BT_MAX_SUB_FILE_NUM.
     */
    private static final int                FINISH_PARSING_TORRENT_FILES = 100;
    private static final int                SCAN_BT_FILE                = 101;
    private static final int                SCAN_BT_FILE_SCAN_PATH      = 102;

    /**
     * 当前扫描模式
     */
    private int                             mMode;

    private LinearLayout                    mBackLayout;
    private Button                          mBtnSwitchMode;
    private Button                          mBtnScanAgain;
    private TextView                        mTitle;
    /**
     * Spinner images; mAnimHandler advances the level of their background drawables to animate
     * them.
     */
    private ImageView                       mWaitView;
    private ImageView                       mWaitViewSmall;

    /**
     * Divider shown beside the scan-again button only while a rescan with the small wait layout
     * runs.
     */
    private ImageView                       mWaitViewDivider;

    /**
     * Large wait layout, used while mIsFirstScan is true; mWaitLayoutSmall is used for later
     * rescans. Whichever one is visible is what the click handler and mAnimHandler treat as "a
     * scan is running".
     */
    private RelativeLayout                  mWaitLayout;

    private TextView                        mTVScanPath;
    private TextView                        mTVScanNum;
    private LinearLayout                    mWaitLayoutSmall;

    private TextView                        mTVScanPathSmall;
    private TextView                        mTVScanNumSmall;

    /**
     * Placeholder for an empty auto-scan result; changeMode hides it for manual mode, and
     * auto-mode code shows it when mBtFileList is empty or null.
     */
    private RelativeLayout                  mEmptyLayout;

    private TorrentSeedInfo[]               mSeedInfoList;
    private DownloadEngine                  mDownloadEngine;
    private FileExplorerListView            mManulScanFileListView;
    private FileExplorerListView            mAutoScanFileListView;
    /**
     * Backing list of the auto-scan view. It is replaced wholesale by the cached result or by the
     * scan thread's result, which can be null, not only changed in place.
     */
    private ArrayList<String>               mBtFileList                 = new ArrayList<String>();
    private TwoButtonDialog                 mSpecialBtDialog;
    private boolean                         mIsWaitShow                 = true;
    /**
     * Stays true until a scan completes or a non-empty cached result is loaded, and chooses
     * between the large and small wait/progress views.
     */
    private boolean                         mIsFirstScan                = true;
    private ScanFileThread                  mScanFileThread;
    /**
     * Path of a torrent passed in the launching intent. mIsExternBtShow makes sure it is offered
     * only once per intent, even though onResume runs many times.
     */
    private String                          mExternTorrentFilePath      = null;
    private boolean                         mIsExternBtShow             = false;

    /**
     * Runs on the main thread, so showSpecailBtDialog and DownloadEngine can post results here.
     * Only what 200 is handled, with the result code in arg1.
     */
    private Handler                         mCreateLXTaskHandler        = new Handler() {
                                                @Override
                                                public void handleMessage(android.os.Message msg) {
                                                    switch (msg.what) {
                                                        case 200:
                                                            int result = msg.arg1;
                                                            handleCreateLxTaskResult(result);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }

                                            };

    /*****
     * 处理创建离线任务结果
     * 
     * @param result 创建离线任务结果
     */
    private void handleCreateLxTaskResult(int result) {
        // 0 closes the screen with the slide-out animation and then toasts success. Known failure
        // codes get a fixed message, and any other code is shown with its number appended; for
        // example, 5 toasts the generic failure text followed by 5.
        if (result == 0) {
            finish();
            overridePendingTransition(R.anim.translate_between_interface_left_in,
                    R.anim.translate_between_interface_right_out);
            CommonUtils.showToast(CreateLxBtTask.this, "创建离线任务成功", Toast.LENGTH_SHORT);
        } else if (result == 107538) {
            CommonUtils.showToast(CreateLxBtTask.this, "离线空间不足", Toast.LENGTH_SHORT);
        } else if (result == 102409) {
            CommonUtils.showToast(CreateLxBtTask.this, "任务已存在", Toast.LENGTH_SHORT);
        } else if (result == 11) {// 创建离线任务失败,原因为种子文件获取失败
            CommonUtils.showToast(CreateLxBtTask.this, "种子文件获取失败", Toast.LENGTH_SHORT);
        } else if (result == 1726) {
            CommonUtils.showToast(this, getString(R.string.create_lxtask_net_timeout), Toast.LENGTH_SHORT);
        } else if (result == -1) {
            CommonUtils.showToast(CreateLxBtTask.this, "网络超时", Toast.LENGTH_SHORT);
        } else {
            CommonUtils.showToast(CreateLxBtTask.this, "创建离线任务失败,错误码:" + result, Toast.LENGTH_SHORT);
        }
    }

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only accepts a path whose last '.' starts a ".torrent" suffix, ignoring case.
        // "/sdcard/a.TORRENT" passes, while "/sdcard/readme" (no dot, empty suffix) and
        // "/sdcard/x.y/file" (suffix ".y/file") finish the activity.
        Uri uri = getIntent().getData();
        if (uri != null) {
            mExternTorrentFilePath = uri.getPath();
            int dotIndex = mExternTorrentFilePath.lastIndexOf(".");
            String postfix = dotIndex >= 0 ? mExternTorrentFilePath.substring(dotIndex) : "";
            if (!postfix.equalsIgnoreCase(".torrent")) {
                finish();
            }
        }

        // setListeners relies on the views found by initUI, so the order matters; the engine is
        // fetched before onResume uses it.
        initUI();
        mDownloadEngine = DownloadEngine.getInstance(this);
        setListeners();
    }

    /**
     * A new intent clears the shown flag and the old path, so onServiceReady in the following
     * onResume offers the new torrent. A non-torrent path is dropped, and the task goes to the
     * background instead of finishing.
     */
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        mIsExternBtShow = false;
        mExternTorrentFilePath = null;
        Uri uri = intent.getData();
        if (uri != null) {
            mExternTorrentFilePath = uri.getPath();
            int dotIndex = mExternTorrentFilePath.lastIndexOf(".");
            String postfix = dotIndex >= 0 ? mExternTorrentFilePath.substring(dotIndex) : "";
            if (!postfix.equalsIgnoreCase(".torrent")) {
                mExternTorrentFilePath = null;
                this.moveTaskToBack(true);
            }
        }

    };

    public void onResume() {
        super.onResume();
        // The engine delivers creation results to this handler only while resumed; onServiceReady
        // then offers any pending intent torrent.
        mDownloadEngine.setLxCallbackHandler(mCreateLXTaskHandler);
        onServiceReady();
    };

    public void onPause() {
        super.onPause();
        // Unregisters so no result is handled while the screen is paused.
        mDownloadEngine.setLxCallbackHandler(null);
    };

    protected void onStop() {
        super.onStop();
    };

    protected void onServiceReady() {
        // Shows the torrent of an incoming intent at most once per intent.
        if (mExternTorrentFilePath != null && !mIsExternBtShow) {
            mIsExternBtShow = true;
            onTorrentFileClick(mExternTorrentFilePath);
        }

    };

    private void initUI() {
        setContentView(R.layout.createtask_bt);
        mTitle = (TextView) findViewById(R.id.bt_createbttask_title);

        mBackLayout = (LinearLayout) findViewById(R.id.iconbackRelativeLayout1);
        mBtnSwitchMode = (Button) findViewById(R.id.operating_btn);
        mWaitView = (ImageView) findViewById(R.id.bt_file_list_wait);
        mWaitLayout = (RelativeLayout) findViewById(R.id.bt_file_list_wait_layout);
        mTVScanPath = (TextView) findViewById(R.id.bt_file_list_scanpath);
        mTVScanNum = (TextView) findViewById(R.id.bt_file_list_scannum);
        mWaitViewSmall = (ImageView) findViewById(R.id.bt_file_list_wait_small);
        mWaitLayoutSmall = (LinearLayout) findViewById(R.id.bt_file_list_wait_layout_small);
        mTVScanPathSmall = (TextView) findViewById(R.id.bt_file_list_scanpath_small);
        mTVScanNumSmall = (TextView) findViewById(R.id.bt_file_list_scannum_small);

        mWaitViewDivider = (ImageView) findViewById(R.id.bt_file_list_scanagain_divider);
        mEmptyLayout = (RelativeLayout) findViewById(R.id.bt_file_list_empty_layout);
        mManulScanFileListView = (FileExplorerListView) findViewById(R.id.bt_file_list);
        // The manual browser starts at the storage root and lists only .torrent files; its current
        // directory later becomes the root of ScanFileThread's scan.
        mManulScanFileListView.setRootDirectory(PathUtils.getStoragePath(), ".torrent");// 设置初始扫描目录和文件类型

        mAutoScanFileListView = (FileExplorerListView) findViewById(R.id.bt_file_list_autoscan);
        // Binds the auto view to the initial empty list; later results are pushed with
        // updateFileList because mBtFileList gets replaced.
        mAutoScanFileListView.setFileList(mBtFileList);
        mBtnScanAgain = (Button) findViewById(R.id.bt_file_list_scanagain);
        CreateLxBtTask.this.changeMode(MODE_MANUL_SCAN);

    }

    /**
     * Closes with the same slide-out animation used by the back layout and by a successful task
     * creation.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.translate_between_interface_left_in,
                R.anim.translate_between_interface_right_out);
    }

    private void setListeners() {
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.translate_between_interface_left_in,
                        R.anim.translate_between_interface_right_out);
            }
        });
        mBtnSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving auto mode interrupts a running scan and hides the large wait layout, but
                // only when a thread reference exists.
                if (CreateLxBtTask.this.mMode == MODE_AUTO_SCAN) {// 处于自动扫描模式切换到手动扫描
                    CreateLxBtTask.this.changeMode(MODE_MANUL_SCAN);
                    if (null != mScanFileThread && !mScanFileThread.isInterrupted()) {
                        mScanFileThread.interrupt();
                        mScanFileThread = null;
                        mWaitLayout.setVisibility(View.GONE);
                    }
                } else {// 处于手动扫描模式切换到自动扫描
                    CreateLxBtTask.this.changeMode(MODE_AUTO_SCAN);
                    // The message is handled after this click returns, so the wait layout made
                    // visible below is already visible when the animation loop checks it;
                    // otherwise the loop ends at once.
                    mAnimHandler.sendEmptyMessage(0);
                    if (mIsFirstScan) {
                        // On the first entry, the cached paths from the last saved scan are tried.
                        // An empty list (no cache file, or an empty one) starts a fresh scan with
                        // the large wait layout. A non-empty cache is shown directly and ends the
                        // first-scan phase, so later scans use the small layout.
                        mBtFileList = getScanResult();// 获取扫描结果
                        if (mBtFileList.isEmpty()) {
                            mEmptyLayout.setVisibility(View.GONE);
                            mWaitLayout.setVisibility(View.VISIBLE);
                            mBtFileList.clear();
                            mAutoScanFileListView.clearFiles();
                            mScanFileThread = new ScanFileThread();
                            mScanFileThread.start();
                            mBtnScanAgain.setText("取消");
                        } else {
                            mEmptyLayout.setVisibility(View.GONE);
                            mAutoScanFileListView.updateFileList(mBtFileList);
                            mBtnScanAgain.setText("重新扫描");
                            mIsFirstScan = false;
                        }
                    } else {
                        // Re-entering after the first scan only restores the empty placeholder,
                        // since changeMode hid it when manual mode was shown.
                        if (mBtFileList.isEmpty()) {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The existence check matters because entries can come from the cached scan file and may
        // point to torrents deleted since.
        mManulScanFileListView.setOnFileClickListener(new FileExplorerListView.OnFileClickListener() {
            @Override
            public void onFileClick(String fileName) {
                File file = new File(fileName);
                if (!file.exists()) {
                    MiscUtils.showToast(CreateLxBtTask.this, "种子文件不存在", Toast.LENGTH_SHORT);
                } else {
                    onTorrentFileClick(fileName);
                }

            }
        });
        mAutoScanFileListView.setOnFileClickListener(new FileExplorerListView.OnFileClickListener() {
            @Override
            public void onFileClick(String fileName) {
                File file = new File(fileName);
                if (!file.exists()) {
                    MiscUtils.showToast(CreateLxBtTask.this, "种子文件不存在", Toast.LENGTH_SHORT);
                } else {
                    onTorrentFileClick(fileName);
                }
            }
        });
        // Decides start or cancel from the visibility of the wait layout that matches
        // mIsFirstScan. Starting always uses the small layout and restarts the spinner loop.
        mBtnScanAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isScanning = false;// 是否处于扫描状态
                if (CreateLxBtTask.this.mIsFirstScan) {
                    isScanning = CreateLxBtTask.this.mWaitLayout.getVisibility() == View.VISIBLE;
                } else {
                    isScanning = mWaitLayoutSmall.getVisibility() == View.VISIBLE;
                }

                if (!isScanning) {// 开始扫描
                    mWaitLayoutSmall.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                    mBtFileList.clear();
                    mScanFileThread = new ScanFileThread();
                    mScanFileThread.start();
                    mBtnScanAgain.setText("取消");
                    mBtnScanAgain.setBackgroundResource(R.drawable.bt_cm_btn_shape_bg_selector);
                    mWaitViewDivider.setVisibility(View.VISIBLE);
                    mAnimHandler.sendEmptyMessage(0);
                } else {
                    cancelScan();
                }
            }
        });
    }

    /**
     * Common entry for both list views and for the intent torrent.
     */
    private void onTorrentFileClick(String fileName) {
        showSpecailBtDialog(fileName);

    }

    /**
     * Asks the engine for the torrent's sub-file infos, shows the text after the last '/' as the
     * name, and sums sizes with calcTorrentFileSize into the fileSize field, which the stat report
     * below reads. Any previous dialog is dismissed first, so at most one is tracked.
     */
    protected void showSpecailBtDialog(final String fileName) {
        TorrentSeedInfo[] seedInfos = mDownloadEngine.getTorrentSeedInfos(fileName, 5);
        final TorrentSeedInfo[] finalSeedInfos = seedInfos;
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        fileSize = calcTorrentFileSize(seedInfos);
        String size = MiscUtils.formatSize(fileSize, 2);
        dismissSpecialBtDialog();
        mSpecialBtDialog = new TwoButtonDialog(this);
        mSpecialBtDialog.setRightButtonText("下载");
        mSpecialBtDialog.setLeftButtonText("取消");
        mSpecialBtDialog.setTitleText("种子文件： " + name);
        mSpecialBtDialog.setSubtitleText("任务大小： " + size);
        // Confirm dismisses the dialog, then requires non-empty seed infos, a running download
        // service and a non-null torrent uri before creating the task; a null uri ends silently.
        mSpecialBtDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != mSpecialBtDialog) {
                    mSpecialBtDialog.dismiss();
                    mSpecialBtDialog = null;
                }
                TorrentSeedInfo seedInfos[] = finalSeedInfos;
                if (null != seedInfos && seedInfos.length != 0) {
                	// 先检查网络是否有问题
                	if(!CommonUtils.isDownloadServiceRunningFor(CreateLxBtTask.this)){
                		CommonUtils.showToast(CreateLxBtTask.this, getString(R.string.network_disavailable), Toast.LENGTH_LONG);
                		return;
                	}
                	
                    String uri = TorrentUtils.getTorrentUri(fileName);
                    if (uri != null) {
                        int[] subFileIndex = new int[seedInfos.length];
                        for (int i = 0; i < seedInfos.length; i++) {
                            subFileIndex[i] = i;
                        }
                        // retcode 0 shows nothing here. -1 toasts a parameter error, and any other
                        // failure is posted as what 200 so that handleCreateLxTaskResult picks the
                        // message.
                        int retcode = mDownloadEngine.createlxtaskbytorrent(fileName, uri);
                        if (retcode != 0) {
                            if (retcode == -1) {
                                CommonUtils.showToast(CreateLxBtTask.this, "参数错误", Toast.LENGTH_SHORT);
                            } else {
                                Message msg = mCreateLXTaskHandler.obtainMessage();
                                msg.what = 200;
                                msg.arg1 = retcode;
                                msg.sendToTarget();
                            }
                        }
                        // Both branches report the same event with identical timestamps and
                        // fileSize. They differ only in the result field: the retcode as text on
                        // failure, "0" on success.
                        long now = System.currentTimeMillis();
                        if (retcode != 0) {
                            StatReporter.getInstance(CreateLxBtTask.this).reportFileEvent(
                                    "xl_share_xzdlx",
                                    now + "",
                                    now + "",
                                    "0",
                                    1,
                                    5, uri, fileSize, retcode + "", "", 0);
                        } else {
                            StatReporter.getInstance(CreateLxBtTask.this).reportFileEvent(
                                    "xl_share_xzdlx", now + "", now + "", "0",
                                    1, 5, uri,
                                    fileSize, "0", "", 0);
                        }
                    }
                } else {
                    CommonUtils.showToast(CreateLxBtTask.this, "种子文件为空", Toast.LENGTH_SHORT);
                }
            }
        });
        // Cancel only dismisses and forgets the dialog; no task or stat event is created.
        mSpecialBtDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != mSpecialBtDialog) {
                    mSpecialBtDialog.dismiss();
                    mSpecialBtDialog = null;
                }
            }
        });

        mSpecialBtDialog.show();
    }

    /**
     * Sums sub-file sizes, skipping names starting with "_____padding" and files under 5 * 1024 =
     * 5120 bytes. For example, sizes 10000 and 3000 plus a 2000-byte padding entry give 10000. A
     * null array gives 0.
     */
    protected long calcTorrentFileSize(TorrentSeedInfo[] seedInfos) {

        long result = 0;
        if (seedInfos != null) {

            for (int i = 0; i < seedInfos.length; i++) {
                TorrentSeedInfo info = seedInfos[i];
                String filename = info.mFileName;
                long filesize = info.mFileSize;
                if (filename.startsWith("_____padding")) {
                    continue;
                }
                if (filesize < 5 * 1024) {
                    continue;
                }
                result += filesize;
            }
        }

        return result;
    }

    /**
     * Exceptions from the dialog are caught and printed; in that case the field keeps its old
     * reference until the next assignment.
     */
    private void dismissSpecialBtDialog() {
        if (null != mSpecialBtDialog) {
            try {
                if (mSpecialBtDialog.isShowing())
                    mSpecialBtDialog.dismiss();
                mSpecialBtDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Size of the torrent in the latest dialog; showSpecailBtDialog sets it, and its confirm
     * listener reads it at click time.
     */
    protected long fileSize;

    /**
     * Manual mode hides the scan-again button and the empty placeholder. Auto mode leaves the
     * placeholder to its callers, which know whether a result exists.
     */
    private void changeMode(int mode) {
        mMode = mode;
        if (mMode == MODE_MANUL_SCAN) {
            mTitle.setText("添加BT任务");
            mBtnSwitchMode.setText("自动扫描");
            mManulScanFileListView.setVisibility(View.VISIBLE);
            mAutoScanFileListView.setVisibility(View.GONE);
            mBtnScanAgain.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);

        } else if (mMode == MODE_AUTO_SCAN) {
            mTitle.setText("添加BT任务");
            mBtnSwitchMode.setText("手动添加");
            mManulScanFileListView.setVisibility(View.GONE);
            mAutoScanFileListView.setVisibility(View.VISIBLE);
            mBtnScanAgain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Running torrent count across the whole recursive scan. It is reset when each ScanFileThread
     * starts, incremented on the scan thread and sent to the UI in progress messages.
     */
    private int mCurScanNum = 0;

    /**
     * Scans from the manual browser's current directory. The copy made before mBtFileList is
     * replaced means later UI-side clears do not change what gets saved. SCAN_BT_FILE is posted
     * before the file write, so the list appears without waiting for disk.
     */
    private class ScanFileThread extends Thread {

        @Override
        public void run() {
            mCurScanNum = 0;
            ArrayList<String> result = scanFile(mManulScanFileListView.getCurrentDirectory().getAbsolutePath());
            ArrayList<String> toSave = null == result ? null : new ArrayList<String>(result);
            mBtFileList = result;
            mHandler.sendEmptyMessage(SCAN_BT_FILE);
            saveScanResult(toSave);
        }

    }

    /**
     * Depth-first search that returns paths ending in ".torrent" (case-sensitive), null for an
     * empty path or when interrupted on entry, and an empty list for a missing path. After a
     * directory's children, it posts progress with the cumulative count. For example, if /a holds
     * x.torrent and then /a/b with y.torrent, the progress posts are /a/b with 2 and then /a with
     * 2.
     */
    private ArrayList<String> scanFile(String path) {
        ArrayList<String> fileList = new ArrayList<String>();
        if (path != null && !path.equals("") && !Thread.currentThread().isInterrupted()) {
            File file = new File(path);
            if (!file.exists()) {
                return fileList;
            } else {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            // An interrupt stops the loop and returns what was found so far; a
                            // nested call that returns null is skipped by the check below.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            if (files[i].isDirectory()) {
                                ArrayList<String> subFileList = scanFile(files[i].getPath());
                                if (null != subFileList) {
                                    fileList.addAll(subFileList);
                                }
                            } else {
                                String filename = files[i].getName();
                                if (filename.endsWith(".torrent")) {
                                    fileList.add(files[i].getPath());
                                    mCurScanNum++;
                                }
                            }
                        }
                        mHandler.obtainMessage(SCAN_BT_FILE_SCAN_PATH, mCurScanNum, -1, file.getPath())
                                .sendToTarget();
                    }
                } else {
                    String filename = file.getName();
                    if (filename.endsWith(".torrent")) {
                        fileList.add(file.getPath());
                        mCurScanNum++;
                    }
                }

            }
        } else {
            fileList = null;
        }
        return fileList;
    }

    /**
     * Skips writing for a null list or an interrupted thread, so the previous cache stays.
     * Otherwise the old file is deleted and at most 100 paths are written, one per line; of 150
     * found, only the first 100 are cached, while the UI shows all 150.
     */
    private void saveScanResult(ArrayList<String> fileList) {
        if (null == fileList) {
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        String dir = AppCacheManager.getInstance().getScanDir();
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String fileName = AppCacheManager.getInstance().getScanResultFileName();
        File file = new File(dirFile, fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
        }
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            if (bw != null) {
                int size = fileList.size();
                if (size > BT_MAX_SUB_FILE_NUM) {// 子文件数量限制
                    size = BT_MAX_SUB_FILE_NUM;
                }
                for (int i = 0; i < size; i++) {
                    // An interrupt during writing leaves a cache holding only the lines written so
                    // far.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    String path = fileList.get(i);
                    bw.write(path + '\n');
                }
                bw.flush();
                fw.close();
                bw.close();
            }
        } catch (IOException ie) {
            if (null != fw) {
                try {
                    fw.close();
                } catch (IOException e1) {
                }
            }
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Reads the cache one path per line. A missing or unreadable file is caught and yields an
     * empty list, so callers cannot tell "no cache" from "nothing found" and start a scan in both
     * cases.
     */
    private ArrayList<String> getScanResult() {
        ArrayList<String> fileList = new ArrayList<String>();
        FileReader fileReader = null;
        BufferedReader br = null;
        String dir = AppCacheManager.getInstance().getScanDir();
        String fileName = AppCacheManager.getInstance().getScanResultFileName();
        File file = new File(dir, fileName);
        try {
            fileReader = new FileReader(file);
            br = new BufferedReader(fileReader);
            String fileString = null;
            if (null != br) {
                while ((fileString = br.readLine()) != null) {
                    fileList.add(fileString);
                }
                br.close();
                fileReader.close();
            }
        } catch (Exception e) {
            if (null != fileReader) {
                try {
                    fileReader.close();
                } catch (IOException e1) {
                }
            }
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e2) {
                }
            }
        }
        return fileList;
    }

    /**
     * Interrupt only sets a flag: scanFile returns its partial list at the next check, and run
     * still posts SCAN_BT_FILE, which shows that list, while saveScanResult skips writing.
     */
    private void cancelScan() {
        if (null != mScanFileThread && !mScanFileThread.isInterrupted()) {
            mScanFileThread.interrupt();
            mScanFileThread = null;
        }
        mIsWaitShow = false;
        if (mIsFirstScan) {
            mWaitLayout.setVisibility(View.GONE);
        } else {
            mWaitLayoutSmall.setVisibility(View.GONE);
        }
    }

    /**
     * Strips the directory and the last extension, so "/sdcard/bt/movie.torrent" gives "movie";
     * empty, null or slash-free input gives null.
     */
    private String extractFileName(String path) {
        if (path != null && !path.equals("")) {
            int index = path.lastIndexOf('/');
            if (-1 != index) {
                path = path.substring(index + 1);// 去掉最近的目录前缀
                index = path.lastIndexOf('.');
                path = path.substring(0, index);// 去掉最近的文件类型后缀
                return path;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * A self-rescheduling loop that runs every 100 ms while the active wait layout is visible.
     * Each step moves both spinner drawables one level, wrapping from 14 to 0. Once the layout is
     * hidden the loop stops, and only a new message restarts it.
     */
    private Handler mAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean isScan = false;// 是否处于扫描状态
            if (mIsFirstScan) {
                isScan = mWaitLayout.getVisibility() == View.VISIBLE;
            } else {
                isScan = mWaitLayoutSmall.getVisibility() == View.VISIBLE;
            }

            if (isScan) {
                int index = mWaitView.getBackground().getLevel();
                Drawable drawable = mWaitView.getBackground();
                index = index == 14 ? 0 : index + 1;
                drawable.setLevel(index);

                index = mWaitViewSmall.getBackground().getLevel();
                drawable = mWaitViewSmall.getBackground();
                index = index == 14 ? 0 : index + 1;
                drawable.setLevel(index);

                mAnimHandler.sendEmptyMessageDelayed(0, 100);
            }
        };
    };
    /**
     * Created on the main thread, so messages posted from ScanFileThread are handled there and may
     * touch views.
     */
    private Handler mHandler           =  new Handler() {
                                           public void handleMessage(Message msg) {
                                               switch (msg.what) {
                                                   case FINISH_PARSING_TORRENT_FILES:
                                                       // Toasts an empty torrent when mSeedInfoList is null
                                                       // or empty; otherwise derives a name from the path
                                                       // in obj and builds up to 100 sub-file indexes.
                                                       if (mSeedInfoList == null || mSeedInfoList.length == 0) {
                                                           MiscUtils.showToast(CreateLxBtTask.this, "种子文件为空",
                                                                   Toast.LENGTH_SHORT);
                                                       } else {
                                                           String torrentFilePath = (String) msg.obj;
                                                           String dir_name = extractFileName(torrentFilePath);
                                                           if (dir_name == null) {
                                                               return;
                                                           }
                                                           int cnt = mSeedInfoList.length;
                                                           if (cnt >= 100) {
                                                               cnt = 100;
                                                           }
                                                           int[] indexes = new int[cnt];
                                                           for (int i = 0; i < cnt; i++) {
                                                               indexes[i] = i;
                                                           }
                                                       }
                                                       break;
                                                   case SCAN_BT_FILE:
                                                       // Ends the first-scan phase, hides whichever wait
                                                       // views were in use and restores the rescan label. A
                                                       // null list (scan aborted at the root) counts as
                                                       // empty, and the placeholder is shown only in auto
                                                       // mode, since the user may have switched away
                                                       // meanwhile.
                                                       mIsWaitShow = false;
                                                       if (mIsFirstScan) {
                                                           mIsFirstScan = false;
                                                           mWaitLayout.setVisibility(View.GONE);
                                                       } else {
                                                           mWaitLayoutSmall.setVisibility(View.GONE);
                                                           mWaitViewDivider.setVisibility(View.GONE);
                                                       }
                                                       mBtnScanAgain.setText("重新扫描");
                                                       mBtnScanAgain.setBackgroundResource(R.drawable.bt_cm_btn_shape_bg_selector);
                                                       if (null != mBtFileList) {
                                                           if (mBtFileList.size() == 0 && mMode == MODE_AUTO_SCAN) {
                                                               mEmptyLayout.setVisibility(View.VISIBLE);
                                                           }
                                                           mAutoScanFileListView.clearFiles();
                                                           mAutoScanFileListView.updateFileList(mBtFileList);
                                                       } else if (mMode == MODE_AUTO_SCAN) {
                                                           mEmptyLayout.setVisibility(View.VISIBLE);
                                                       }
                                                       break;
                                                   case SCAN_BT_FILE_SCAN_PATH:
                                                       // Progress goes to the large or the small wait
                                                       // layout, matching the one the scan was started
                                                       // with.
                                                       if (mIsFirstScan) {
                                                           if (mTVScanPath != null) {
                                                               mTVScanPath.setText("正在扫描：" + (String) msg.obj);
                                                           }
                                                           if (mTVScanNum != null) {
                                                               mTVScanNum.setText("已扫描到" + msg.arg1 + "个种子文件");
                                                           }
                                                       } else {
                                                           if (mTVScanPathSmall != null) {
                                                               mTVScanPathSmall.setText("正在扫描：" + (String) msg.obj);
                                                           }
                                                           if (mTVScanNumSmall != null) {
                                                               mTVScanNumSmall.setText("已扫描到" + msg.arg1 + "个种子文件");
                                                           }
                                                       }

                                                       break;
                                                   default:
                                                       break;
                                               }
                                           };
                                       };

    protected void onDestroy() {
        super.onDestroy();
        // Interrupts any scan, drops queued scan and animation messages so no view is updated
        // after destruction, and empties the list.
        mIsWaitShow = false;
        if (null != mScanFileThread && !mScanFileThread.isInterrupted()) {
            mScanFileThread.interrupt();
            mScanFileThread = null;
        }
        this.mHandler.removeMessages(SCAN_BT_FILE);
        this.mHandler.removeMessages(SCAN_BT_FILE_SCAN_PATH);
        this.mAnimHandler.removeMessages(0);
        if (null != mBtFileList) {
            mBtFileList.clear();
        }
    };

}
