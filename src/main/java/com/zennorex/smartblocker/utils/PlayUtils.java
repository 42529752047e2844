/*
 * Checks Google Play services availability and, only when it reports success, blocks on a Firebase
 * instance-ID task to return its FCM token. In every other case the caller gets an empty string,
 * never null from this method itself.
 */
package com.zennorex.smartblocker.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;
import com.socks.library.KLog;

public class PlayUtils {

    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(context);
        return code == ConnectionResult.SUCCESS;
    }


    public static String GetFCMToken(Context context, Task<InstanceIdResult> task) {
        String token = "";
        if (PlayUtils.checkPlayServices(context)) {
            try {
                // Tasks.await blocks the calling thread until the task finishes; it throws when
                // called on the main thread or when the task fails, and both cases land in the
                // catch with token still "".
                InstanceIdResult result = Tasks.await(task);
                token = result.getToken();
            } catch (Exception e) {
                KLog.e("Unknown error occurred when obtaining FCM token");
            }
        }

        return token;
    }
}
