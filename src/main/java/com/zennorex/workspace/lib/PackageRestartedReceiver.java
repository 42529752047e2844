/*
 * Broadcast receiver that only writes a debug log line for each delivered intent; it reads neither
 * the intent nor the context.
 */
package com.zennorex.workspace.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.socks.library.KLog;

public class PackageRestartedReceiver extends BroadcastReceiver {

    private static final String TAG = PackageRestartedReceiver.class.getSimpleName();

    public PackageRestartedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KLog.d(TAG, "package restarted");
    }
}
