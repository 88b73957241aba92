package com.cyvolio.share.qrcode;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ShareUtils {
    /**
     * Reused for every toast so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private static Toast toast = null;

    static List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
    static int appProcessCount = 0;

    private static AlertDialog.Builder dialogBuilder = null;
    private static String cachedText = null;


    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    
    
    /**
     * 显示toast消息
     * showToast(Context context, String resId, int duration)
     * @param context
     * @param resId
     * @param duration
     */
    public static void showToast(Context context, String resId, final int duration) {
        // One Toast is created with the application context of the first caller and reused after
        // that. Later calls only swap its view, duration and position.
        if (toast == null) {
            toast = new Toast(context.getApplicationContext());
        }
        //得到view
        TextView v = new TextView(context.getApplicationContext());
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        v.setGravity(Gravity.CENTER);
        v.setPadding(10, 3, 10, 3);
       //设置背景
        ShapeDrawable shape=new ShapeDrawable(new RoundRectShape(new float[]{8,8,8,8,8,8,8,8},null,null));
        shape.getPaint().setColor(Color.BLACK);
        // Alpha 200 of 255 keeps the black background about 78% opaque.
        shape.setAlpha(200);
        v.setBackgroundDrawable(shape);
        
        // The second parameter is shown as literal text; it is not looked up as a resource.
        v.setText(resId);
        // Position is reset on every call, so all toasts appear centred regardless of earlier
        // settings.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(v);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * 获取外部存储器路径
     * getExternalStorageDir()
     * @return
     */
    public static String getExternalStorageDir() {
        String dir = Environment.getExternalStorageDirectory().getPath();
        if (null != dir) {
            // A trailing slash lets callers append a file name directly, e.g. "/sdcard" becomes
            // "/sdcard/".
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
        }
        return dir;
    }

    /**
     * @Title: isNetworkAvailable
     * @Description: 判断网络是否正常
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Any single connected network of any type is enough; the result stays false
                    // if the service or the network array is null or nothing is connected.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        isAvailable = true;
                        break;
                    }
                }
            }
        }
        return isAvailable;
    }

    /**
     * 显示进度条对话框
     * showProgressDialog(ProgressDialog progressDialog,String message)
     * @param progressDialog
     * @param message
     */
    public static void showProgressDialog(ProgressDialog progressDialog, String message) {
        // Dismissing first resets a dialog that may already be showing before its message and key
        // listener are replaced.
        ShareUtils.dismissProgressDialog(progressDialog);
        try {
            progressDialog.setMessage(message);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyevent) {
                    // Back and search dismiss the dialog and consume the key; all other keys pass
                    // through.
                    if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
                        dialogInterface.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.show();
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消进度条对话框
     * dismissProgressDialog()
     * @param progressDialog
     */
    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        if (null != progressDialog) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

   /**
    * 从链接中提取文件名称（包含后缀名）
    * parseLinkName(String link)
    * @param link
    * @return
    */
    
    public static String parseLinkName(String link) {
        String filename = null;
        // Null or empty input returns null, as does any link whose prefix is not matched below.
        if (link == null || "".equals(link)) {
            return filename;
        }

        if (link.startsWith("http://") || link.startsWith("https://") || link.startsWith("ftp://")) {
            filename = extractUrlName(link);
        } else if (link.startsWith("thunder://")) {
            // If the remainder is not valid Base64, decodeBase64 returns null, extractUrlName
            // throws inside its own try and the result is "".
            String temp = link.substring("thunder://".length());
            String temp2 = decodeBase64(temp);
            filename = extractUrlName(temp2);
        }
        return filename;
    }

    /**
     * Returns null when the text has no "://", and "" when parsing throws.
     */
    public static String extractUrlName(String url) {
    	String name = null;
        try {
            // The last "://" is used, so a URL with a nested "://" is parsed from that inner point
            // on.
            int lastslash = url.lastIndexOf("://");
            if (-1 != lastslash) {
                int end = url.lastIndexOf('?');
                if (-1 != end) {
                    url = url.substring(lastslash + ("://" .length()), end);
                } else {
                    url = url.substring(lastslash + ("://" .length()));
                }
                // take the part after the last slash if it has at least two characters
                int posLastSlash = url.lastIndexOf('/');
                // 否则取主机名
                if (posLastSlash != -1 && url.length() - posLastSlash >= 3) {
                    name = url.substring(posLastSlash + 1);
                } else {
                    // Example: "user@host:8080/x" is cut at the last slash to "user@host:8080",
                    // loses the user part to "host:8080", then the port to "host".
                    String mUrl = posLastSlash != -1 ? url.substring(0, posLastSlash) : url;
                    int posFirstSlash = mUrl.indexOf('/');
                    if (-1 != posFirstSlash) {
                        mUrl = mUrl.substring(0, posFirstSlash);
                    }
                    int atIndex = mUrl.indexOf('@');
                    if (-1 != atIndex) {
                        mUrl = mUrl.substring(atIndex + 1);
                    }
                    int colonIndex = mUrl.lastIndexOf(':');
                    if (-1 != colonIndex) {
                        mUrl = mUrl.substring(0, colonIndex);
                    }
                    name = mUrl;
                }
                // Percent signs are dropped without decoding, so "a%20b.txt" becomes "a20b.txt".
                name = name.replace("%", "");
            }
        } catch (Exception e) {
            name = "";
        }
        return name;
    }

    /**
     * decodeBase64(String str)
     * 解析base64
     * @param str
     * @return
     */
    public static String decodeBase64(String str) {
        String decodeStr = null;
        byte[] buffer;
        try {
            if (str != null) {
                // Base64.decode throws on malformed input; the catch below leaves the result null.
                // Bytes are turned into text with the platform default charset.
                buffer = Base64.decode(str, Base64.DEFAULT);
                if (buffer != null) {
                    decodeStr = new String(buffer);
                }
            }
        } catch (Exception e) {

        }
        return decodeStr;
    }
}
