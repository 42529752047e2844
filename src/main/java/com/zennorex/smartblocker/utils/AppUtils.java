/*
 * Answers two package queries through PackageManager: whether a named package is present, and the
 * version name of the running app. Both treat PackageManager.NameNotFoundException as the negative
 * answer instead of letting it propagate.
 */
package com.zennorex.smartblocker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.socks.library.KLog;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Flags 0 fetch only basic package info; reaching the return means the package is known, and
     * the exception path returns false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            Log.d(TAG, packagename + " is installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packagename + " is not installed");
            e.printStackTrace();
            return false;
        }
    }


    public static String GetPackageVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            KLog.d("can't find my app ;)");
            // Only reached if the app cannot find its own package, so callers get an empty string
            // rather than null.
            return "";
        }
    }
}
