/*
 * Receives the repeating alarm broadcast and hands its root address, uuid and user id extras to
 * AnalysisResultCheckerService, so the checking runs in the service rather than in onReceive.
 */
package com.zennorex.workspace.lib.analysis.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalysisResultMonitoringReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String rootAddress = intent.getStringExtra(ScheduleAnalysisResultMonitoring.ROOT_ADDRESS_EXTRA);
        String uuid = intent.getStringExtra(ScheduleAnalysisResultMonitoring.UUID_EXTRA);
        String userId = intent.getStringExtra(ScheduleAnalysisResultMonitoring.USER_ID_EXTRA);
        AnalysisResultCheckerService.Start(context, rootAddress, uuid, userId);
    }
}
