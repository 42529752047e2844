/*
 * Schedules a repeating alarm that broadcasts to AnalysisResultMonitoringReceiver, which starts
 * the result checker service. The constructor stores the root address, uuid and user id in a
 * private preferences file and builds the alarm's PendingIntent from the stored values. schedule
 * arms the alarm and sets the flag that isScheduled reads, and removeSchedule cancels the alarm
 * and clears the file.
 */
package com.zennorex.workspace.lib.analysis.result;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.socks.library.KLog;

public class ScheduleAnalysisResultMonitoring {

    private static final String TAG = ScheduleAnalysisResultMonitoring.class.getSimpleName();
    private static final String APP_ANALYSIS_RESULT_SCHEDULE_PREF_FILE = "app_analysis_schedule_pref_file";
    private static final String APP_ANALYSIS_RESULT_SCHEDULE_KEY = "pref_schedule";
    private static final int REQUEST_CODE = 10355;

    static final String ROOT_ADDRESS_EXTRA = "root_sever_address";
    static final String UUID_EXTRA = "device_uuid";
    static final String USER_ID_EXTRA = "user_id";

    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    private SharedPreferences mAnalysisResultMonitoringPreference;

    public ScheduleAnalysisResultMonitoring(Context context, String rootAddress, String uuid, String userId) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        mAnalysisResultMonitoringPreference = context.getSharedPreferences(APP_ANALYSIS_RESULT_SCHEDULE_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = mAnalysisResultMonitoringPreference.edit();
        // Null arguments leave earlier stored values in place, so a later caller can pass nulls
        // and still get the stored settings.
        if (rootAddress != null) prefEditor.putString(ROOT_ADDRESS_EXTRA, rootAddress);
        if (uuid != null) prefEditor.putString(UUID_EXTRA, uuid);
        if (userId != null) prefEditor.putString(USER_ID_EXTRA, userId);
        prefEditor.apply();

        // broadcast fired by the alarm
        Intent schIntent = new Intent(context, AnalysisResultMonitoringReceiver.class);
        // Values are read back right after apply; SharedPreferences updates its in-memory copy at
        // once, so these reads already see the writes above.
        schIntent.putExtra(ROOT_ADDRESS_EXTRA, mAnalysisResultMonitoringPreference.getString(ROOT_ADDRESS_EXTRA, null));
        schIntent.putExtra(UUID_EXTRA, mAnalysisResultMonitoringPreference.getString(UUID_EXTRA, null));
        schIntent.putExtra(USER_ID_EXTRA, mAnalysisResultMonitoringPreference.getString(USER_ID_EXTRA, null));
        // FLAG_UPDATE_CURRENT with the same request code and target reuses one PendingIntent and
        // replaces its extras, so an instance built later can cancel an alarm set by an earlier
        // one.
        mAlarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, schIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean isScheduled() {
        return mAnalysisResultMonitoringPreference.getBoolean(APP_ANALYSIS_RESULT_SCHEDULE_KEY, false);
    }

    public void schedule() {
        KLog.e(TAG, "Alarm scheduled for analysis result");
        // A trigger time of 0 in elapsed realtime is already past, so the first broadcast fires at
        // once and then roughly every minute, with the system free to shift inexact repeats.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                0, DateUtils.MINUTE_IN_MILLIS, mAlarmIntent);

        // Turn on schedule flag
        SharedPreferences.Editor prefEditor = mAnalysisResultMonitoringPreference.edit();
        prefEditor.putBoolean(APP_ANALYSIS_RESULT_SCHEDULE_KEY, true);
        prefEditor.apply();
    }

    public void removeSchedule() {
        KLog.e(TAG, "Alarm canceled for analysis result");

        mAlarmManager.cancel(mAlarmIntent);

        // Turn off schedule flag
        SharedPreferences.Editor prefEditor = mAnalysisResultMonitoringPreference.edit();
        // clear also removes the stored address, uuid and user id, so the next instance must be
        // given them again.
        prefEditor.clear();
        prefEditor.apply();
    }
}
