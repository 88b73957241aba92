/*
 * Checks a remote service for a newer app version, prompts the user, downloads the APK to external
 * storage and starts the installer. checkUpdate parses the XML reply on a worker thread into this
 * object's fields, then posts what 0 with arg1 0 for success or 1 for failure; uiHandler, on the
 * main looper, reads those fields and may call showUpdateDialog. Accepting runs downloadApk on
 * another thread while a timer posts what 1000 progress messages each second. For value 3,
 * cancelling or installing can stop the download engine and kill the process.
 */
package com.cyvolio.share.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateChecker {
  Logger logger = new Logger(UpdateChecker.class);
  /**
   * When false the check is silent: no loading dialog, no toasts for up-to-date or failure
   * results, and an update prompt only for value 2 not muted by the checkbox, or for value 3.
   */
  private boolean manualCheck = false;
  
  private Context context;
  public ProgressDialog2 progressDialog;   // 下载apk的提示框
  private ProgressDialog2 loadingDialog; // 获取最新版本信息的提示框
  
  private Handler uiHandler;
  /**
   * Non-null only after the three-argument constructor; the forced-update exit paths in the cancel
   * button and installApk run only then.
   */
  Handler mainHandler;
  private String latestVersion; // 最新版本号
  private String latestUrl; // 新版本的下载地址
  private String thisVersion;
  /**
   * Raw text of the value element; the handler parses it into valueCode.
   */
  private String remoteValue;
  private String introduction;
  private String description;
  private String remoteData;
  private String remoteMessage;
  private int valueCode;
  
  private int retryCount = 0;
  private String blankText = "";
  /**
   * Added to by the download thread and read by ProgressTask on the timer thread.
   */
  private int downloadedBytes = 0; // 已经下载的字节数
  /**
   * Taken from Content-Length; HttpEntity.getContentLength gives a negative number when the length
   * is unknown.
   */
  private long totalBytes = 0; // 要下载文件的总字节数
  private Timer progressTimer;
  
  private DownloadEngine downloadEngine;
  public UpdateChecker(Context context, Handler handler, DownloadEngine downloadEngine) {
    this(context);
    // uiHandler already exists here because the one-argument constructor ran first; copying it
    // makes mainHandler non-null.
    mainHandler = uiHandler;
    this.downloadEngine = downloadEngine;
  }
  
  public UpdateChecker(Context context) {
    this.context = context;

    // Created up front so showMessage can dismiss it on every result, even when a silent check
    // never showed it.
    loadingDialog = new ProgressDialog2(this.context);


    // Bound to the main looper, so toasts and dialogs triggered by worker-thread messages are
    // created on the UI thread.
    uiHandler = new Handler(context.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // what 0 carries a result in arg1 and what 1000 a progress tick; both go on to the
        // progress block below, and any other what returns at once.
        switch(msg.what) {
          case 0:
            // 处理最新的版本信息，并提示
            switch (msg.arg1) { // arg1是标志位
              case 0:
                // 检查最新版本url
                logger.debug("mValue = " + remoteValue + " mThisVersion  = " + thisVersion + "mLatestVersion =" + latestVersion
                    + " mLatestUrl = " + latestUrl);
                // A missing or empty value element counts as already up to date.
                if(remoteValue == null || "".equals(remoteValue)) {
                  if (manualCheck){
                    showMessage("您已经安装了最新版本");
                  }
                } else {
                  // e.g. "1" also opens the dialog, but showUpdateDialog shows it only on a manual
                  // check; "-1" is treated like 0.
                  valueCode = Integer.parseInt(remoteValue);
                  if (valueCode <= 0) { // valueCode=0, 为最新版本, valueCode=2为一般更新，valueCode=3为强制更新
                    if(manualCheck){
                        // The version suffix is added only when this_version was non-empty.
                        String thisVersionInfo = (thisVersion == null || "".equals(thisVersion)) 
                          ? "" : "(示例离线" + thisVersion + ")"; 
                        showMessage("您已经安装了最新版本" + thisVersionInfo);
                    }
                    // 已经是最新版本
                  } else { // 版本有更新
                    showUpdateDialog(valueCode);
                  }
                }
                break;
              case 1:
                // 获取检测信息失败的提示
                if (manualCheck){
                  showMessage("获取更新信息失败");
                }
                break;
              // arg1 2 comes only from downloadApk, when the APK file cannot be opened for
              // writing.
              case 2:
                // sd卡没有加载提示
                if (manualCheck){
                  showMessage("sd卡没有加载！");
                }
                break;
            }
            break;
          case 1000:
            break;
          default:
            return;
        }

        // 处理apk下载进度
        if(progressDialog != null) {
          // A what 0 message has no progress in its data, so getInt yields 0 here whenever a
          // progress dialog exists.
          int progress = msg.getData().getInt("progress");
          logger.debug("progress=" + progress);
          progressDialog.setMessage("正在升级中 (" + progress + "%)");
        }
      }
    };
  }

  /**
   * Always dismisses the loading dialog first; a null or empty msg only dismisses, which
   * showUpdateDialog relies on.
   */
  private void showMessage(String msg) {
    if (loadingDialog != null) {
      CommonUtils.dismissMessageDialog(loadingDialog); // 返回失败的时候先把加载检查的进度框先关闭
    }
    if (!TextUtils.isEmpty(msg)){
      CommonUtils.showToast(context, msg, Toast.LENGTH_SHORT);
    }
  }
  
  /**
   * 检查更新，结果在handler中处理：
   * 0<检查成功（返回正确的xml文档）； 1<检查失败；
   * 2<sd卡没有成功加载
   */
  public void checkUpdate(){
    if (manualCheck){
      CommonUtils.showMessageDialog(loadingDialog, "正在获取更新信息,请稍后...");
    }
    // Network and parsing stay off the main thread; results reach the UI only through uiHandler
    // messages.
    new Thread() {
      public void run() {
        InputStream inputStream = null;
        try { // 获得xml数据
          // "4.4.2" -> "4.4"; a short release such as "14" is sent whole
          String sys = Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length()));
          // The query carries this app's version name, the shortened system release and a fixed
          // product id.
          String url = "http://update.example/evc?ver=" + AppVersion.getVersionName(context) + "&ios="
              + sys + "&prouct_id=19";

          inputStream = openUrl(url);
          logger.debug("url=" + url);

          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          try {
            // Refusing DOCTYPE declarations keeps the reply from declaring entities or pulling in
            // external DTDs.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时保持默认设置
          }
          Document doc = factory.newDocumentBuilder().parse(inputStream);
          Element root = doc.getDocumentElement();
          // Fields are filled before the success message is posted, so the handler reads this
          // reply's values.
          parseResponse(root);

          uiHandler.obtainMessage(0, 0, 0).sendToTarget();
          // 检测成功，发送空消息通知解析xml
        } catch (Exception e) {
          e.printStackTrace();
          // Any network, parse or I/O failure lands here and is reported as arg1 1.
          uiHandler.obtainMessage(0, 1, 0).sendToTarget();
          // 检测失败，发送空消息通知更新失败
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }.start();
  }

  // 辅助函数，获得指定url的流(GetStream)
  public InputStream openUrl(String url) throws Exception {
    logger.debug(url);
    // Uses a 3-second connect and 5-second read timeout; the caller owns the returned stream and
    // must close it, as checkUpdate does in its finally block.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpParams params = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(params, 3000);
    HttpConnectionParams.setSoTimeout(params, 5000);
    HttpGet httpGet = new HttpGet(url);
    HttpResponse httpResponse = httpClient.execute(httpGet);
    HttpEntity httpEntity = httpResponse.getEntity();
    InputStream inputStream = httpEntity.getContent();
    return inputStream;
  }

  /**
   * Scans only the root's direct element children and matches names exactly; a repeated element
   * overwrites the earlier one, and an absent one leaves its field at the value from any earlier
   * check on this object. e.g. <root><value>2</value></root> sets only remoteValue.
   */
  private void parseResponse(Element root) {
    NodeList childNodes = root.getChildNodes();
    int size = childNodes.getLength();
    for (int i = 0; i < size; i++) { // 读取xml文件并赋值给字符串
      Node item = childNodes.item(i);
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        String nodeName = item.getNodeName();
        if (nodeName.equals("latest_version")) {
          if (item.getNodeType() == Node.ELEMENT_NODE) {
            latestVersion = item.getTextContent();
            logger.debug("mLatestVersion = " + latestVersion);
          }
        } else if (nodeName.equals("this_version")) {
          if (item.getNodeType() == Node.ELEMENT_NODE) {
            thisVersion = item.getTextContent();
            logger.debug("mThisVersion = " + thisVersion);
          }
        } else if (nodeName.equals("value")) {
          remoteValue = item.getTextContent();
          logger.debug("mValue = " + remoteValue);
        } else if (nodeName.equals("data")) {
          remoteData = item.getTextContent();
          logger.debug("mData = " + remoteData);
        } else if (nodeName.equals("latest_url")) {
          latestUrl = item.getTextContent();
          logger.debug("mLatestUrl = " + latestUrl);
        } else if (nodeName.equals("message")) {
          remoteMessage = item.getTextContent();
          logger.debug("mMessage = " + remoteMessage);
        } else if (nodeName.equals("introduction")) {
          introduction = item.getTextContent();
          logger.debug("mIntroduction = " + introduction);
        } else if (nodeName.equals("description")) {
          description = item.getTextContent();
          logger.debug("mDescription = " + description);
        }
      }
    }
  }
 
  /**
   * context must be an Activity, since it is cast below to test isFinishing.
   */
  private void showUpdateDialog(final int valueCode) {
    showMessage(null); // 隐藏检查最新版本过程中的提示框
    StringBuffer message = new StringBuffer()
        .append("当前版本:").append(AppVersion.getVersionName(context))
        .append(", 发现新版本:").append(latestVersion)
        .append(", 是否更新?").append("\n更新点：").append(remoteMessage);
    
    View dialogview = (ViewGroup)((LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
    .inflate(R.layout.more_update_info, null, true);
    
    final CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(context);
    builder.setContentView(dialogview);

    final CustomDialog dialog = builder.create();
    dialog.setDismissible(false);
    dialog.setCanceledOnTouchOutside(true);
    
    TextView tView = (TextView) dialogview.findViewById(R.id.tvInfo);
    tView.setText(message.toString());
    
    final CheckBox checkBox = (CheckBox)dialogview.findViewById(R.id.noNotice);
    // Stores the box's state under update_app_checkbox; true later hides value-2 prompts on silent
    // checks.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsHelper prefs = PrefsHelper.create(context);
        prefs.putBoolean("update_app_checkbox", checkBox.isChecked());
      }
    });
    
    Button okBtn = (Button)dialogview.findViewById(R.id.btnUpdateOk);
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        progressDialog = new ProgressDialog2(context); // initialize an dialog
        progressDialog.setMessage("正在下载,请稍候...");
        progressDialog.setStyle(0); // 环形风格
        // Returning true for Back and Search consumes those keys, so the user cannot close the
        // progress dialog with them.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return ((KeyEvent.KEYCODE_BACK == keyCode) || (KeyEvent.KEYCODE_SEARCH == keyCode));
            }
        });
        // Without mounted storage only a toast appears, and the progress dialog created above is
        // never shown.
        if (CommonUtils.isExternalStorageMounted()) {
          downloadApk(latestUrl);
        } else {
          CommonUtils.showToast(context, "SD卡不存在，无法下载!", Toast.LENGTH_SHORT);
        }
      }
    });
    
    Button cancelBtn = (Button)dialogview.findViewById(R.id.btnUpdateCancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if (valueCode == 3) { // 强制更新，退出应用程序
          // Exit runs only when mainHandler is set, that is after the three-argument constructor;
          // otherwise cancel just closes the prompt.
          if (null != mainHandler) {
            if(downloadEngine != null){
              downloadEngine.stopEngineAndReply(new Handler(), 0);
            }
            
            XlShareApplication.instance.exitApp();

            android.os.Process.killProcess(android.os.Process.myPid());
          }
        }
      }
    });
    // Overrides the true set earlier, before the dialog is shown.
    dialog.setCanceledOnTouchOutside(false);
    // Skips showing when the Activity is finishing, since its window is going away.
    if (!((Activity)context).isFinishing()){
    // e.g. value 2 not muted shows with the checkbox; value 2 muted, or 1 or above 3, shows only
    // on a manual check, with the checkbox hidden; value 3 always shows, with the checkbox hidden.
    if (valueCode == 2 && !(PrefsHelper.create(context)).getBoolean("update_app_checkbox",false)) {
      dialog.show();
    }else if (manualCheck || valueCode == 3){
      checkBox.setVisibility(View.GONE);
      dialog.show(); // 显示更新提示框
    }
    }

    // Set after show; Back and Search are consumed and outside touches do not cancel, so only the
    // buttons close the prompt.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override 
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      return ((KeyEvent.KEYCODE_BACK == keyCode) || (KeyEvent.KEYCODE_SEARCH == keyCode));
      }
    });
  }

  /**
   * progressDialog must already exist, as the OK button creates it before calling this. The body
   * is written to UpdatePackage.apk at the root of external storage, replacing any earlier file,
   * in 1 KB reads.
   */
  void downloadApk(final String url) {
    progressDialog.show();
    new Thread() {
      public void run() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        InputStream inStream = null;
        FileOutputStream fos = null;
        try {
          HttpResponse httpResponse = httpClient.execute(httpGet);
          HttpEntity httpEntity = httpResponse.getEntity();
          totalBytes = httpEntity.getContentLength(); // 获得要下载文件的总字节数

          // Started once the response headers arrive; a timer that is already running is left
          // alone.
          startProgressTimer(); // 下载进度timer
          inStream = httpEntity.getContent();
          if (inStream != null) {
            // Same path as installApk uses; the two must stay in step.
            File file = new File(Environment.getExternalStorageDirectory(), "UpdatePackage.apk");
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = inStream.read(buffer)) != -1) {
              fos.write(buffer, 0, length);
              downloadedBytes += length; // 记录已经下载的字节数
            }
          }
          fos.flush();
          if (fos != null) {
            fos.close();
          }
          // Reached only after the whole body was written and the file closed.
          onDownloadComplete();
        }catch(FileNotFoundException e1) {
            e1.printStackTrace();
            if( progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss(); // 下载半路放弃，有mSD卡突然未挂载现象
            }
            stopProgressTimer();
            // Reported as arg1 2, which the handler toasts only on manual checks.
            uiHandler.obtainMessage(0, 2, 0).sendToTarget();
        }  catch (Exception e) {
          e.printStackTrace();
          if( progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss(); // 下载半路放弃
          }
          stopProgressTimer();
          // Other failures, including network errors, are reported as arg1 1.
          uiHandler.obtainMessage(0, 1, 0).sendToTarget();
        } finally {
          // fos may already be closed; closing a FileOutputStream twice has no effect.
          try {
            if (fos != null) {
              fos.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          try {
            if (inStream != null) {
              inStream.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Shutting down the connection manager releases this client's connections on every path.
          httpClient.getConnectionManager().shutdown();
        }
      }
    }.start();
  }

  /**
   * Runs on the main thread: closes the progress dialog, opens the installer, then stops the
   * progress timer.
   */
  void onDownloadComplete() {
    uiHandler.post(new Runnable() {
      public void run() {
        progressDialog.cancel(); // 隐藏对话框 或者用view的dismiss()
        installApk();
        stopProgressTimer();
      }
    });
  }

  void installApk() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    File file = new File(Environment.getExternalStorageDirectory(), "UpdatePackage.apk");
    // A file Uri with the package-archive MIME type asks the system to open the downloaded APK for
    // installation.
    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    context.startActivity(intent);

    // startActivity returns without waiting, so for a forced update the process is killed right
    // after the installer is requested.
    if (valueCode == 3) { // 强制更新，退出应用程序
        if (null != mainHandler) {
          if(downloadEngine != null){
            downloadEngine.stopEngineAndReply(new Handler(), 0);
          }
            XlShareApplication.instance.exitApp();

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
  }
  
  /**
   * Runs each second on the timer thread; e.g. 512000 of 2048000 bytes gives (512000/2048000)*100
   * = 25, sent as what 1000 with the value under progress.
   */
  private class ProgressTask extends TimerTask {
      public void run() {
          Message msg = uiHandler.obtainMessage(1000);
          Bundle bundle = new Bundle();
          int progress = (int)(((float)downloadedBytes/(float)totalBytes) * 100);
          bundle.putInt("progress", progress);
          msg.setData(bundle);
          uiHandler.sendMessage(msg);
      }
  }
  
  private void startProgressTimer() {
      // 开始timer进度
      CommonUtils.logWithTag("Update", "startTimer");
      // Only one timer runs at a time; its first tick fires at once, then every 1000 ms.
      if (progressTimer == null) {
          progressTimer = new Timer();
          progressTimer.schedule(new ProgressTask(), 0, 1000);
      }
  }
  
  private void stopProgressTimer() {
      // 关闭timer
      if(progressTimer != null) {
          // Nulling the field lets a later startProgressTimer create a fresh timer; calling this
          // when none runs does nothing.
          progressTimer.cancel();
          progressTimer = null;
      }
  }
  
  /**
   * Must be set before checkUpdate to decide on the loading dialog; the handler and
   * showUpdateDialog also read it when results arrive.
   */
  public void setManualCheck(boolean bvalue){
    manualCheck = bvalue;
  }
}
