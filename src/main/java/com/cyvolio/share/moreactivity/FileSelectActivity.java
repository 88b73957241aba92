/*
 * Lets the user browse folders and save the current one as the download directory. Listing runs on
 * FolderThread: message 0 lists showPath, and message 1, sent 200 ms later, shows a waiting panel
 * only if that listing is still running. The worker fills shared fields (currentPath, path, mList,
 * folderAdapter, isSearchingFolders) and posts SHOW_PATH and UPDATE_DIR to mHandler, which updates
 * the views. The path list stays index-aligned with the rows, so a clicked position maps straight
 * to a folder.
 */
package com.cyvolio.share.moreactivity;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvolio.share.R;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * 文件夹选择界面
 *
 */
public class FileSelectActivity extends ListActivity {
	Logger log = new Logger(FileSelectActivity.class);
	private final int SHOW_PATH = 0; // 显示当前路径
	private final int UPDATE_DIR = 1; // 更新文件夹列表
	private final int TRIG_UI_FALSE = 2; // 隐藏列表,显示等待
	private String rootPath = "/"; // 根目录
	private String currentPath = rootPath; // 当前目录
	private String parentPath; // 上级目录
	/**
	 * Full path for each list row in row order; index 0 is the parent folder whenever one is
	 * shown.
	 */
	private List<String> path = null; // 当前目录的文件夹
	private boolean isSearchingFolders = false; // 是否正在查询文件夹
	private static final String 	ITEM_KEY = "key"; //保存列表项的名字
	private static final String 	ITEM_IMAGE = "image"; //保存列表项背景图片

	private ArrayList<HashMap<String, Object>> mList; //列表项数据
	private DownloadEngine mEngine;
	
	private TextView mTvNowPath; // 显示当前路径
	private Button mBtnSave; // 保存选中的路径到应用配置
	private Button mBtnBack;
	private ListView mLlLits;
	private RelativeLayout mRlWaiting;
	private String showPath; // 当前查看的目录
	private ProgressDialog2 mDialog;
	private SimpleAdapter folderAdapter;
	private FolderThread hThread; // 用来获取子文件夹的耗时线程
	private Handler hHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_folder_select);
		mTvNowPath = (TextView) findViewById(R.id.tvNowPath);

		// 监听保存路径按钮
		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnBack = (Button) findViewById(R.id.btnCancel);
		mEngine = DownloadEngine.getInstance(this);
		mDialog = new ProgressDialog2(this);
		mLlLits = this.getListView();
		mRlWaiting = (RelativeLayout)findViewById(R.id.rlPathWaiting);
		isSearchingFolders = false; 
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ensures a trailing slash, so /sdcard/Download is saved as /sdcard/Download/.
				if(!currentPath.endsWith("/")){
					currentPath +="/";
				}
				// A result of 0 means the engine accepted the path; any other value keeps the
				// screen open.
				int result = mEngine.changeDownloadPath(currentPath);
				if (result == 0) {
					CommonUtils.showToast(FileSelectActivity.this, "下载存储目录设置成功", 1000);
					finish();
				} else {
					CommonUtils.showToast(FileSelectActivity.this, "下载存储目录设置失败", 1000);
				}
			}
		});
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();								
			}
		});
		trigUI(true);
		// 获得当前下载路径
		String path = mEngine.getDownloadPath();
		// Starts at the engine's current download path, or at the root when it has none.
		showPath = (path == null ? rootPath : path);
		hThread = new FolderThread("FolderGetThread");
		// The thread is started before getLooper, which returns null for a thread not yet started;
		// the handler then routes messages to FolderThread.handleMessage.
		hThread.start();
		hHandler = new Handler(hThread.getLooper(), hThread);
		hHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hHandler = null;
		// Stops the worker loop and drops any messages still queued for it.
		hThread.getLooper().quit();
	}

	/**
	 * 遍历文件夹
	 */
	private void getAndShowFolders(String dir) {
		// Runs on the worker thread; the flag lets a delayed message 1 tell whether the listing is
		// still going.
		isSearchingFolders = true;
		log.info("getDir start");
		currentPath = dir;
		List<String> folders = new ArrayList<String>();
		path = new ArrayList<String>();
		mList = new ArrayList<HashMap<String, Object>>();
		File f = new File(currentPath);
		File[] files = f.listFiles();
		// listFiles returns null for a missing or unreadable folder, in which case the root is
		// listed instead.
		if(files == null){
			currentPath = rootPath;
			f = new File(currentPath);
			files = f.listFiles();
		}
		// Sent after the fallback so the header shows the folder actually being listed.
		mHandler.obtainMessage(SHOW_PATH).sendToTarget();
		//如果不是根目录
		if (!currentPath.equals(rootPath)) {	//就显示上一级目录的选项
			folders.add("上一级");
			// The parent row and its path go first so position 0 maps to parentPath in
			// onListItemClick.
			addItem("上一级", R.drawable.more_file_back);
			parentPath = f.getParent();
			path.add(parentPath);
		}
		//排序后再显示
		TreeMap<String, String> tempTree = new TreeMap<String, String>();
		TreeMap<String, String> pathTree = new TreeMap<String, String>();
		// Both TreeMaps are keyed by name, giving case-sensitive sorted order: folders B, a and
		// .cache list as B then a, with .cache skipped as hidden.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String fileName = files[i].getName();
				// 不显示隐藏文件夹
				if(fileName.startsWith(".")){
					continue;
				}
				tempTree.put(fileName, fileName);
				pathTree.put(fileName, files[i].getPath());
			}
		}
		folders.addAll(tempTree.tailMap("").values());
		// Paths are appended in the same name order as the rows added below.
		path.addAll(pathTree.tailMap("").values());
		
		// The adapter is built on the worker and only attached to the list by UPDATE_DIR on the
		// main thread.
		folderAdapter = new SimpleAdapter(this, mList, R.layout.more_folder_row_select, 
				new String[]{ITEM_KEY, ITEM_IMAGE},
				new int[]{R.id.tvFolderName,R.id.ivFolder});
		
		for (String fileName : tempTree.tailMap("").values()){
			addItem(fileName, R.drawable.icon_bt_folder);
		}
		isSearchingFolders = false;
		log.info("getDir end");
		mHandler.obtainMessage(UPDATE_DIR).sendToTarget();
	}
	/**添加条目到列表*/
	private void addItem(String key, int image){
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, key);
		item.put(ITEM_IMAGE, image);
		mList.add(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (path == null || path.size() == 0 || position < 0 || position >= path.size()) {
			// 发生错误
			return;
		}
		showPath = path.get(position);
		File f = new File(showPath);
		// An unreadable entry shows the read-only message; a readable entry that is not a folder
		// shows the SD card message.
		if (f == null || !f.isDirectory() || !f.canRead()) {
			if(!f.canRead()){
				CommonUtils.showToast(this, "该目录为只读目录,请重新选择！", 1000);
			}else{
				CommonUtils.showToast(this, "操作失败，请确保SD卡已插入！", 1000);
			}
			return;
		}
		// 点击文件夹
		hHandler.sendEmptyMessage(0);
		hHandler.sendEmptyMessageDelayed(1, 200);
		return;
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			log.debug("handleMessage msg.what = " + msg.what);
			switch (msg.what) {
			case SHOW_PATH:
				// 显示当前目录
				mTvNowPath.setText(currentPath);
				break;
			case UPDATE_DIR:
				// Restores the list and re-enables save in case message 1 had switched to the
				// waiting panel.
				trigUI(true);
				folderAdapter.notifyDataSetChanged();
				setListAdapter(folderAdapter);
				break;
			case TRIG_UI_FALSE:
				trigUI(false);
				break;
			default:
				break;
			}
		};
	};
	
	private void trigUI(boolean show){
		if(show){
			mLlLits.setVisibility(View.VISIBLE);
			mRlWaiting.setVisibility(View.GONE);
			mBtnSave.setEnabled(true);
		}else {
			mLlLits.setVisibility(View.INVISIBLE);
			mRlWaiting.setVisibility(View.VISIBLE);
			mBtnSave.setEnabled(false);
		}
	}
	class FolderThread extends HandlerThread implements Handler.Callback{
		public FolderThread(String name) {
			super(name);
		}
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getAndShowFolders(showPath);
				break;
			case 1:
				if(isSearchingFolders){
					// 显示等待进度条
					mHandler.sendEmptyMessage(TRIG_UI_FALSE);
				}
				break;
			default:
				break;
			}
			return false;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// Consumes the back key and finishes with the slide transition instead of the default
		// exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
	
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.translate_between_interface_left_in,
				R.anim.translate_between_interface_right_out);
	}
}
