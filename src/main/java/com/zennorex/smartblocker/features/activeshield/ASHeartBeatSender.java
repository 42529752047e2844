/*
 * A main-looper Handler drives the schedule: start posts the beat runnable once, and each run
 * sends a beat and posts itself again INTERVAL later, so the cycle lasts for the life of the
 * process. sendNow builds the JSON body on the calling thread from stored preferences and hands
 * the network call to a single-thread executor. Beats from the timer and from manual calls
 * therefore go out one at a time, in the order they were queued.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.AppUtils;
import com.zennorex.workspace.lib.report.HeartBeatReport;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that tells the company server this install is alive: once at start and
 * then every 15 minutes, and whenever sendNow is called. Each beat is posted on a background
 * thread through the workspace library's HeartBeatReport.
 */
public class ASHeartBeatSender {

    private static final String TAG = "ASHeartBeatSender";
    /**
     * 15 * 60 * 1000 = 900000 ms between beats.
     */
    private static final long INTERVAL = 15 * 60 * 1000;
    private static ASHeartBeatSender sharedInstance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a slow report delays the next one instead of running alongside it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean started = false;

    /**
     * sendNow only queues the work, so the 15 minutes are counted from queueing, not from the end
     * of the previous request.
     */
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            sendNow();
            handler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ASHeartBeatSender shared() {
        if (sharedInstance == null) {
            sharedInstance = new ASHeartBeatSender();
        }
        return sharedInstance;
    }

    /**
     * Called on every launch and enrolment; only the first call schedules the beats.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(beat);
    }

    public void sendNow() {
        // The server address is read again on each beat, so an address stored after start is used
        // by the next beat.
        final String server = ASAPI.shared().getTenantUrl();
        // Nothing to report to before enrolment.
        if (server == null) {
            return;
        }
        final String udid = Preferences.getDeviceUDID();
        final JSONObject data = new JSONObject();
        try {
            data.put("type", HeartBeatReport.Type.ACTIVE_SHIELD.toString());
            data.put("udid", udid);
            data.put("user", Preferences.getASUserName());
            data.put("company_id", Preferences.getASWorkspaceCompanyId());
            data.put("version", AppUtils.GetPackageVersionName(SBApplication.sharedApplication));
            // Whole seconds since the epoch, e.g. 12345 ms becomes 12.
            data.put("time", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HeartBeatReport report = new HeartBeatReport(server);
                    ArrayList<Pair<String, String>> headers = new ArrayList<>();
                    headers.add(new Pair<>("udid", udid));
                    // Any failure is only logged; the next scheduled beat is the only retry.
                    Log.d(TAG, "heartbeat saved: " + report.reportHealthOnPremise(data.toString(), headers));
                } catch (Exception e) {
                    Log.d(TAG, "heartbeat failed: " + e);
                }
            }
        });
    }
}
