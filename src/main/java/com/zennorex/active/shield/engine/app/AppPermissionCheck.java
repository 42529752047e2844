/*
 * Judges one installed package, fixed at construction, by the permissions it requests. Both checks
 * first exempt apps installed from com.android.vending and system apps, returning false for them.
 * A package that cannot be found is logged and also gives false.
 */
package com.zennorex.active.shield.engine.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.socks.library.KLog;

public class AppPermissionCheck {

    /**
     * A package counts as excessive only when it requests more than this many permissions, so 26
     * or more.
     */
    private static final int EXCESSIVE_PERMISSION_COUNT = 25;
    /**
     * The five permissions counted by isLeakyApp.
     */
    private static final String DANGEROUS_PERMISSION_1 = Manifest.permission.SEND_SMS;
    private static final String DANGEROUS_PERMISSION_2 = Manifest.permission.RECEIVE_SMS;
    private static final String DANGEROUS_PERMISSION_3 = Manifest.permission.CAMERA;
    private static final String DANGEROUS_PERMISSION_4 = Manifest.permission.RECORD_AUDIO;
    private static final String DANGEROUS_PERMISSION_5 = Manifest.permission.READ_SMS;

    private String mPackageName;
    private Context mContext;

    public AppPermissionCheck(Context context, String appPackage){
        mContext = context;
        mPackageName = appPackage;
    }

    protected boolean isExcessivePermission(){
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            App app = DeviceApps.GetInfo(mContext.getPackageManager(),mPackageName);
            // Installer and system status are checked before any permission, so exempt apps return
            // false however many they request.
            if ((app.getInstallationSource() != null && app.getInstallationSource().equals("com.android.vending")) || app.isSystemApp()){
                return false;
            }
            // requestedPermissions holds the permissions the package asks for, not the ones it
            // declares itself.
            if(packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0){
                if(packageInfo.requestedPermissions.length > EXCESSIVE_PERMISSION_COUNT){
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            KLog.e(e);
        }
        return false;
    }

    /**
     * Counts requested entries equal to any of the five constants and reports leaky at a count of
     * 5, so with distinct entries all five are needed. Example: SMS send, receive and read plus
     * camera, but no audio, counts 4 and returns false.
     */
    protected boolean isLeakyApp(){
        int dangerousPermissionsCount = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            App app = DeviceApps.GetInfo(mContext.getPackageManager(),mPackageName);
            if ((app.getInstallationSource() != null && app.getInstallationSource().equals("com.android.vending")) || app.isSystemApp()){
                 return false;
            }

            if(packageInfo.requestedPermissions != null){
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    if (packageInfo.requestedPermissions[i].equals(DANGEROUS_PERMISSION_1)
                            || packageInfo.requestedPermissions[i].equals(DANGEROUS_PERMISSION_2)
                            || packageInfo.requestedPermissions[i].equals(DANGEROUS_PERMISSION_3)
                            || packageInfo.requestedPermissions[i].equals(DANGEROUS_PERMISSION_4)
                            || packageInfo.requestedPermissions[i].equals(DANGEROUS_PERMISSION_5)) {
                        dangerousPermissionsCount++;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KLog.e(e);
        }
        // The count stays 0 after a lookup failure, so that path also ends with false.
        if(dangerousPermissionsCount >= 5){
            return true;
        }else {
            return false;
        }
    }
}
