/*
 * Runs one full result check as background work. Start packs the server root address, uuid and
 * user id into an intent and enqueues it, and onHandleWork reads them back and calls
 * AnalysisResultChecker.checkAll.
 */
package com.zennorex.workspace.lib.analysis.result;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.socks.library.KLog;

public class AnalysisResultCheckerService extends JobIntentService {

    /**
     * Every enqueueWork call for this service must use this same job id.
     */
    private static final int JOB_ID = 1004815;

    public static void Start(Context context, String rootAddress, String uuid, String userId) {
        Intent intent = new Intent(context.getApplicationContext(), AnalysisResultCheckerService.class);
        intent.putExtra(ScheduleAnalysisResultMonitoring.ROOT_ADDRESS_EXTRA, rootAddress);
        intent.putExtra(ScheduleAnalysisResultMonitoring.UUID_EXTRA, uuid);
        intent.putExtra(ScheduleAnalysisResultMonitoring.USER_ID_EXTRA, userId);
        enqueueWork(context, AnalysisResultCheckerService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        KLog.d("Analysis result checker service started ...");
        String rootAddress = intent.getStringExtra(ScheduleAnalysisResultMonitoring.ROOT_ADDRESS_EXTRA);
        String uuid = intent.getStringExtra(ScheduleAnalysisResultMonitoring.UUID_EXTRA);
        String userId = intent.getStringExtra(ScheduleAnalysisResultMonitoring.USER_ID_EXTRA);
        // Extras missing from the intent arrive as null and are passed on unchanged to the
        // checker.
        new AnalysisResultChecker(getApplicationContext(), rootAddress, uuid, userId).checkAll();
    }
}
