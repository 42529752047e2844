package com.zennorex.active.shield.engine.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.socks.library.KLog;

public class DeviceAdminUtils {
    public static boolean isDeviceAdminActivated(Context context, String deviceAdminClassPath) {
        boolean isDeviceAdministrationActivated = false;

        try {
            Class deviceAdminSampleClass = Class.forName(deviceAdminClassPath);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName devAdminState = new ComponentName(context, deviceAdminSampleClass);
            //return false in case we got null
            isDeviceAdministrationActivated = dpm != null && dpm.isAdminActive(devAdminState);
        } catch (ClassNotFoundException e) {
            KLog.e(e);
        }
        return isDeviceAdministrationActivated;
    }

    public static void removeDeviceAdmin(Context context, String deviceAdminClassPath) {
        try {
            Class deviceAdminSampleClass = Class.forName(deviceAdminClassPath);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName devAdminState = new ComponentName(context, deviceAdminSampleClass);
            if (dpm != null) {
                dpm.removeActiveAdmin(devAdminState);
            }
        } catch (ClassNotFoundException e) {
            KLog.e(e);
        }
    }

    public static ComponentName GetDeviceAdministrationComponentName(Context context,
            String deviceAdminClassPath) {
        return new ComponentName(context, deviceAdminClassPath);
    }
}
