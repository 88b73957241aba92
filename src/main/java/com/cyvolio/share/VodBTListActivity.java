/*
 * Lists the sub-files of a BT task and plays the one the user taps. onCreate reads the info hash
 * and file name from the intent extras, registers mBtVodOperateHandler with the VodClient
 * singleton and starts an asynchronous sub-file load; message 101 delivers the list into the
 * adapter and message 1003 opens an item. Opening resolves play URLs through PlayManager, whose
 * listener posts the result back onto the same handler to pick URLs, prompt or report an error,
 * then close the progress dialog. onDestroy clears the handler registration.
 */
package com.cyvolio.share;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.model.BtLastPlayAdapter;
import com.cyvolio.share.model.DownloadRequest;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * VOD BT文件列表显示
 *
 */
public class VodBTListActivity extends ListActivity {
    private Logger log = new Logger(VodBTListActivity.class);
    private TextView mTvTitle;
    private RelativeLayout mLoadingView;
    private String mBt_info_hash;
    private ListView mListView;
    
    private BtLastPlayAdapter mLastPlayAdapter;

    /**
     * Backing list for the click listener; message 101 replaces it, so clicked positions index
     * whichever list was delivered last.
     */
    private List<ShareFile> mBTLastPlayItems = new ArrayList<ShareFile>();

    private ProgressDialog2 mDialog;
    
    private VodClient mVodPlayHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_bt_list_layout);

        initViews();
        
        // 注册消息Handler
        mVodPlayHandler = VodClient.getInstance();
        mVodPlayHandler.setScreenshotHandler(mBtVodOperateHandler);
        
        Intent intent = getIntent();
        // getExtras is dereferenced directly, so the starting intent must carry extras.
        mBt_info_hash = intent.getExtras().getString("fun_bt_orin_info_hash");
        //获取文件名称，并显示。
        String str = intent.getExtras().getString("fun_bt_file_name");
        mTvTitle.setText(Uri.decode(str));
        // Without an info hash no load is started and the list stays empty.
        if (mBt_info_hash != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            mVodPlayHandler.loadSubFilesAsync(mBt_info_hash);
        }
    }

    private void initViews() {
        mLoadingView = (RelativeLayout) findViewById(R.id.rl_loading_view);

        mDialog = new ProgressDialog2(this);
        mListView = getListView();
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final android.view.View view, 
                    int position, long id) {
                final ShareFile info = mBTLastPlayItems.get(position);
                onVodItemOpen(info);
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
    }

    private void onVodItemOpen(final ShareFile vodItem) {   	
        // Nothing happens for an item already marked selected or when checkDownloadAllowed
        // refuses.
        if(!vodItem.selected && CommonUtils.checkDownloadAllowed(this)) {
        	// On a mobile connection the user must confirm first; the confirm path sets
        	// AppConfig.isPaused to true, while the other path sets it to false.
        	if(CommonUtils.isMobileConnected(this)) {
        		CustomDialog.AlertDialogBuilder dialogBuilder = new CustomDialog.AlertDialogBuilder(this);
        		dialogBuilder.setMessage(R.string.no_wifi_play_tip);
        		dialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CommonUtils.showMessageDialog(mDialog, "正在加载播放地址...");
		        		AppConfig.isPaused = true;
		        		PlayManager.getInstance().resolveAndPlay(vodItem, mCloudPlayListener);
					}
				});
        		
        		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
        		
        		CustomDialog dialog = dialogBuilder.create();
        		dialog.show();
        		
        	}else {
        		// Off mobile data the download service must be running, otherwise a toast is shown
        		// and nothing is resolved.
        		if(!CommonUtils.isDownloadServiceRunningFor(VodBTListActivity.this)) {
        			CommonUtils.showToast(this, "无网络连接", 1000);
        			return;
        		}
        		CommonUtils.showMessageDialog(mDialog, "正在加载播放地址...");		        		
                AppConfig.isPaused = false;
        		PlayManager.getInstance().resolveAndPlay(vodItem, mCloudPlayListener);
        	}
        }
     }
    
    /**
     * Maps a failing result code to a toast: -1, 3 and 4 have fixed messages, and any other code,
     * for example 7, is inserted into the generic message through MessageFormat.
     */
    private void handleError(int errorCode){
		switch ( errorCode ) {
			case -1:
		        CommonUtils.showToast(this,"网络超时，请稍后重试", Toast.LENGTH_SHORT);
		        break;
		        
	        case 3:
	        	CommonUtils.showToast(this,"权限不足，请联系客服", Toast.LENGTH_SHORT);
		        break;
		        
	        case 4:
	        	CommonUtils.showToast(this,"帐号短时间内在多个不同地址登录，云播相关特权已被锁定，建议尽快修复密码", Toast.LENGTH_SHORT);
		        break;
		        
	        default:
	        	CommonUtils.showToast(this,MessageFormat.format("未知网络错误，请稍后重试（错误码：{0}）", errorCode), Toast.LENGTH_SHORT);
		        break;
		 }
    }
    
    private void cancelProgressDialog() {
		// Posts the dismissal to the UI handler so it runs on that handler's thread after work
		// already queued there.
		mBtVodOperateHandler.post(new Runnable() {
			
			public void run() {
				CommonUtils.dismissMessageDialog(mDialog);				
			}
		});
    }
    
    /**
     * Created while the activity is constructed, so it runs on the main thread; it is handed to
     * VodClient and to the adapter.
     */
    private Handler mBtVodOperateHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // 打开播放项
            case 1003: {
                ShareFile info = (ShareFile) msg.obj;
                onVodItemOpen(info);
                break;
            }
            // BT子文件列表加载完成
            case 101: {
                mLoadingView.setVisibility(View.GONE);
                // Only arg1 == 0 replaces the list; any other value just hides the loading view
                // and keeps the previous items.
                if(msg.arg1 == 0)
                {                
	                 mBTLastPlayItems = (List<ShareFile>) msg.obj;
	                 // The adapter is created on the first successful load; later loads swap its
	                 // items and notify it.
	                 if (mLastPlayAdapter == null) {
	                	 mLastPlayAdapter = new BtLastPlayAdapter(
			            		 VodBTListActivity.this,
			            		 mBTLastPlayItems,
			            		 this,
			            		 findViewById(R.id.father_layout));
	                	 setListAdapter(mLastPlayAdapter);
			         } else {
			        	 mLastPlayAdapter.setItems(mBTLastPlayItems);
			        	 mLastPlayAdapter.notifyDataSetChanged();
			        }
                }
                break;
            }
            default:
                break;
            }
        };
    };

   
    private DownloadEngine.CloudVodListener mCloudPlayListener = new DownloadEngine.CloudVodListener() {
		
		public void onCloudVodTask(final DownloadRequest task) {
			
			// The result is handled 400 ms later on the thread that owns mBtVodOperateHandler
			// rather than in the callback itself.
			mBtVodOperateHandler.postDelayed(new Runnable(){

				public void run() {
					
					int ret = task.resultCode;
					if(ret == 0){
						// Each flag is true only for a non-null, non-empty URL.
						boolean hasOrinUrl = (task.urlSd != null && !task.urlSd.equals("")) ? true : false;
						boolean hasHighUrl = (task.urlHd != null && !task.urlHd.equals("")) ? true : false;
						boolean hasNormalUrl = (task.url480 != null && !task.url480.equals("")) ? true : false;
						boolean hasSubtitleUrl = (task.url720 != null && !task.url720.equals("")) ? true : false;	
						
						// Empty strings count as missing, and the SD URL falls back to
						// the HD one. For example, urlSd "" with urlHd set gives urlHd; if both
						// are empty the result is null.
						String orinUrl = hasOrinUrl ? task.urlSd : (hasHighUrl ? task.urlHd : null);
						// The url480 and url720 values are passed on only when non-empty,
						// otherwise as null.
						String normalUrl = hasNormalUrl ? task.url480 : null;
						String subtitleUrl = hasSubtitleUrl ? task.url720 : null;
	
						// With result 0 but no URL at all, only a toast is shown and playVod is
						// not called.
						if(!hasOrinUrl && !hasHighUrl && !hasNormalUrl && !hasSubtitleUrl) {
							CommonUtils.showToast(VodBTListActivity.this,"该视频转码尚未完成，是否播放原始视频？", Toast.LENGTH_SHORT);
						} else {
							PlayManager.getInstance().playVod(VodBTListActivity.this, orinUrl, normalUrl, subtitleUrl,                            
	                                task.fileName,
	                                task.cid,
	                                task.gcid,
	                                task.fileSize,
	                                task.url,
	                                task.orinUrl
	                                );
						}
					}else if(ret == 1 || ret == 2){
						// 转码未完成，询问是否播放原始视频
						if(VodBTListActivity.this != null && !VodBTListActivity.this.isFinishing()) {
							// Result 1 or 2 asks first, and only while the activity is not
							// finishing; confirming calls playVod with all three URL arguments
							// null, leaving it the remaining task fields.
							CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(VodBTListActivity.this);
							builder.setMessage("该视频转码尚未完成，是否播放原始视频？");
							builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int which) {
		                    		PlayManager.getInstance().playVod(VodBTListActivity.this, null, 
		                    				null, null, 
	                                        task.fileName,
	                                        task.cid,
	                                        task.gcid,
	                                        task.fileSize,
	                                        task.url,
	                                        task.orinUrl
		                    		        );
		                    		dialog.dismiss();
		                    	}
		                    });
			
			            	builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int which) {
		                    		dialog.dismiss();	                    		
		                    	}
		                    });
			            	CustomDialog dialog = builder.create();
			            	dialog.show();
						}
					}else{
						handleError(ret);
					}
					// Runs after every branch, so the loading dialog opened in onVodItemOpen is
					// closed whatever the result.
					cancelProgressDialog();	
				}				
			},400);
			
		}
	};
	
	@Override
	protected void onDestroy() {
		// Unregisters the handler so VodClient stops delivering messages to this destroyed
		// activity.
		mVodPlayHandler.setScreenshotHandler(null);
		super.onDestroy();
	}

	public void finish() {
		super.finish();
		// Applies the exit animation on every finish, including the one from the back button.
		overridePendingTransition(R.anim.translate_between_interface_left_in, R.anim.translate_between_interface_right_out);
	}
}
