/*
 * Static helpers that return this app's version code and name from the package manager, and the
 * device's Android release and model from Build.
 */
package com.alrenia.agency.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 应用和手机信息。
 */
public class AppUtil {

    //当前版本号
    public static int getVersionCode(Context context) {
        try {
            // On NameNotFoundException this falls back to 0, and getVersionName below falls back
            // to an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    //当前版本名
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //系统版本
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    //手机型号
    public static String getPhoneModel() {
        return Build.MODEL;
    }
}
