/*
 * Fetches a torrent file for a title while a cancelable progress dialog is shown, then asks
 * DownloadEngine to create an offline task from it. startDownload builds the dialog and runs a
 * TorrentFetcher on a new thread. The fetcher reports back through the handler, whose messages
 * update progress (12345), signal failure (12346) or deliver the saved file path (12347).
 * Cancelling or dismissing the dialog cancels the fetcher. Each outcome closes the dialog and
 * shows a toast, and a task creation attempt also records a stat event.
 */
package com.cyvolio.share.browser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.torrent.TorrentFetcher;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.view.CustomDialog;

public class TorrentDownloader {

	private Activity activity;
	private CustomDialog loadingDialog;
	private ProgressBar progressBar;
	private TorrentFetcher torrentFetcher;
	private String fileName;
	private DownloadEngine downloadEngine;
	
	/**
	 * The DownloadEngine singleton is fetched once here and used when the torrent arrives.
	 */
	public TorrentDownloader(Activity activity){
		this.activity = activity;
		downloadEngine = DownloadEngine.getInstance(activity);
	}
	
	public void startDownload(String title,String torrent){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
	    	      Context.LAYOUT_INFLATER_SERVICE);
		// The root of the inflated layout must itself be a ProgressBar, because it is cast
		// directly and used as the dialog's view.
		View view = inflater.inflate(R.layout.lixian_openfile, null,true);
		progressBar = (ProgressBar) view;
        fileName = title;
    	CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(activity);
    	builder.setMessage("正在下载" + title);
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (torrentFetcher != null) {
				    torrentFetcher.cancel();
				    torrentFetcher = null;
				}
			}
		});
    	builder.setView(progressBar);
        loadingDialog = builder.create();
        loadingDialog.show();
        // Set after show(), this catches dismissal by any route, including the cancel() calls in
        // the handler, and cancels any fetcher that is still stored.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			    if (torrentFetcher != null) {
			        torrentFetcher.cancel();
			        torrentFetcher = null;
			    }
			}
		});
        // Values in the 12345 message are applied as progress out of 100.
        progressBar.setMax(100);
        // The fetcher gets this handler so it can post progress and results back to the thread
        // that owns this object.
        torrentFetcher = new TorrentFetcher(handler,torrent,"",title);
        new Thread(torrentFetcher).start();
	}
	
	/**
	 * Created together with the object, so it is bound to that thread's Looper; all dialog and
	 * toast work runs there.
	 */
	private Handler handler = new Handler(){
		  public void handleMessage(Message msg) 
		  {
			  int nsize = 0;
			  switch (msg.what) 
			  {
      		  
			  case 12345:
				  if (progressBar != null) {
					  nsize = msg.getData().getInt("size");
					  progressBar.setProgress(nsize);
				  }
				  break;
			  case 12346:
			      // The fetcher is cancelled and cleared before the dialog is cancelled, so the
			      // dismiss listener finds nothing left to cancel.
			      if (torrentFetcher != null) {
			          torrentFetcher.cancel();
			          torrentFetcher = null;
			      }
			      if (loadingDialog != null) {
			    	  loadingDialog.cancel();
			    	  loadingDialog = null;
			      }
				  Toast.makeText(activity, "下载种子文件失败!", Toast.LENGTH_LONG).show();
				  break;
			  case 12347:
				  String localPath = msg.getData().getString("fileFullPath");
				  // Without the download service this closes the dialog, tells the user and returns
				  // early, so nothing is reported.
				  if (!CommonUtils.isDownloadServiceRunningFor(activity)) {
				      if (loadingDialog != null) {
				          loadingDialog.cancel();
				          loadingDialog = null;
				      }
				      CommonUtils.showToast(activity, "无网络连接！", Toast.LENGTH_LONG);
				      break;
				  }
				  // A result of 0 means the task was created. Specific non-zero codes get their
				  // own toasts, and any other code is shown to the user as a number.
				  int jret = downloadEngine.createlxtaskbytorrent(localPath, fileName);
				  long now;
				  if(jret != 0)
				  {
                    now = System.currentTimeMillis();
                    if (jret == 107538) {
                        CommonUtils.showToast(activity, "离线空间不足", Toast.LENGTH_SHORT);
                    } else if (jret == 102409) {
                        CommonUtils.showToast(activity, "任务已存在", Toast.LENGTH_SHORT);
                    } else if(jret == 11) {
                        CommonUtils.showToast(activity, "种子文件获取失败", Toast.LENGTH_SHORT);
                    } else {
                        CommonUtils.showToast(activity, "创建离线任务失败,错误码:" + jret, Toast.LENGTH_SHORT);
                    }
                    // Both time fields carry the same timestamp, and the result code is sent as a
                    // string ("0" on success).
                    StatReporter.getInstance(activity).reportFileEvent("xl_share_xzdlx",
                            now + "", now + "", "0", 1, 1,
                            fileName, 0L, jret + "", localPath, 0);
				  } else {
				      now = System.currentTimeMillis();
				      StatReporter.getInstance(activity).reportFileEvent("xl_share_xzdlx",
				              now + "", now + "", "0", 1, 1,
				              fileName, 0L, "0", localPath, 0);
				  }
				  // The dialog is closed on both the success and the error path.
				  if (loadingDialog != null) {
				    	  loadingDialog.cancel();
				    	  loadingDialog = null;
				  }
				  break;
			  default:
				  break;
			  }
		  }		 
	  };
}
