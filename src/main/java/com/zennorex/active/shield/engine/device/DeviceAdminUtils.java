/*
 * Checks and revokes this app's device-administrator status for a receiver class given by its
 * fully qualified name. The first two methods load that class by name and build a component in the
 * caller's package from it. A name that does not resolve is logged, then reported as not active or
 * left alone, and nothing is thrown.
 */
package com.zennorex.active.shield.engine.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.socks.library.KLog;

public class DeviceAdminUtils {
    public static boolean isDeviceAdminActivated(Context context, String deviceAdminClassPath) {
        boolean isDeviceAdministrationActivated = false;

        try {
            Class deviceAdminClass = Class.forName(deviceAdminClassPath);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(context, deviceAdminClass);
            //return false in case we got null
            isDeviceAdministrationActivated = dpm != null && dpm.isAdminActive(adminComponent);
        } catch (ClassNotFoundException e) {
            KLog.e(e);
        }
        return isDeviceAdministrationActivated;
    }

    public static void removeDeviceAdmin(Context context, String deviceAdminClassPath) {
        try {
            Class deviceAdminClass = Class.forName(deviceAdminClassPath);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(context, deviceAdminClass);
            // Without the policy service there is nothing to revoke, so the call quietly does
            // nothing.
            if (dpm != null) {
                dpm.removeActiveAdmin(adminComponent);
            }
        } catch (ClassNotFoundException e) {
            KLog.e(e);
        }
    }

    public static ComponentName GetDeviceAdministrationComponentName(Context context,
            String deviceAdminClassPath) {
        // Builds the component straight from the name string without loading the class, so it
        // succeeds even when no such class exists; the name must still be fully qualified, since
        // it is used as given.
        return new ComponentName(context, deviceAdminClassPath);
    }
}
