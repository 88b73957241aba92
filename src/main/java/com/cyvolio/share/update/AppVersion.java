/*
 * Reads the version code and name of the com.cyvolio.share package from the package manager,
 * logging under the tag Config when the package is not found.
 */
package com.cyvolio.share.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppVersion {
  
  public static int getVersionCode(Context context) {
    // -1 is returned when the lookup fails; getVersionName returns an empty string in that case.
    int versionCode = -1;
    try {
      versionCode = context.getPackageManager().getPackageInfo("com.cyvolio.share", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Config", e.getMessage());
    }
    return versionCode;
  }
  
  public static String getVersionName(Context context) {
    String versionName = "";
    try {
      versionName = context.getPackageManager().getPackageInfo("com.cyvolio.share", 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Config", e.getMessage());
    }
    return versionName;
  }
}
