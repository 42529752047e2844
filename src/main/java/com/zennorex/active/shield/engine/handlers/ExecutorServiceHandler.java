/*
 * Schedules the periodic threat checks. The first message to this handler posts three
 * self-reposting runnables, for app, network and device checks. Each asks its service handler for
 * a check and reposts itself after its interval. The runnables read the handlers and intervals
 * each time they run, so setInterval, setNetworkHandler and setDeviceHandler must be called before
 * that first message. stopAll ends the cycles, and forceCheck triggers one round outside the
 * schedule.
 */
package com.zennorex.active.shield.engine.handlers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.socks.library.KLog;

public class ExecutorServiceHandler extends Handler {
    public static final String TAG = ExecutorServiceHandler.class.getSimpleName();
    private long mAppCheckInterval;
    private long mNetworkCheckInterval;
    private long mDeviceCheckInterval;

    private Runnable appExecutorRunnable;
    private Runnable networkExecutorRunnable;
    private Runnable deviceExecutorRunnable;
    private AppServiceHandler mAppServiceHandler;
    private NetworkServiceHandler mNetworkServiceHandler;
    private DeviceServiceHandler mDeviceServiceHandler;

    /**
     * Once stopAll sets this, nothing here clears it, so the runnables never repost again even if
     * scheduling is requested later.
     */
    private boolean stop = false;
    private boolean appScanScheduled = false;
    private boolean networkScanScheduled = false;
    private boolean deviceScanScheduled = false;

    public ExecutorServiceHandler(Looper looper, AppServiceHandler handler) {
        super(looper);
        mAppServiceHandler = handler;
        appExecutorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!stop) {
                    KLog.d("Executing app threat check ...");
                    // Both calls post to the app handler in order, so the cache-refresh message is
                    // handled before the scan message.
                    mAppServiceHandler.updateCache();
                    mAppServiceHandler.checkAllApps();
                    // An interval of 0, the value before setInterval, reposts with no delay and
                    // repeats without pause.
                    postDelayed(this, mAppCheckInterval);
                }
            }
        };

        networkExecutorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!stop) {
                    KLog.d("Executing network threat check ...");
                    mNetworkServiceHandler.runNetworkChecks();
                    postDelayed(this, mNetworkCheckInterval);
                }
            }
        };

        deviceExecutorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!stop) {
                    KLog.d("Executing device threat check ...");
                    mDeviceServiceHandler.runDeviceThreatChecks();
                    postDelayed(this, mDeviceCheckInterval);
                }
            }
        };
    }

    public void setInterval(long appCheckInterval, long networkCheckInterval,
                            long deviceCheckInterval) {
        this.mAppCheckInterval = appCheckInterval;
        this.mNetworkCheckInterval = networkCheckInterval;
        this.mDeviceCheckInterval = deviceCheckInterval;
    }

    public void setDeviceHandler(DeviceServiceHandler handler) {
        mDeviceServiceHandler = handler;
    }

    public void setNetworkHandler(NetworkServiceHandler handler) {
        mNetworkServiceHandler = handler;
    }

    /**
     * Pending runnables are not removed; each runs once more, sees stop and ends without
     * reposting.
     */
    public void stopAll() {
        stop = true;
        appScanScheduled = false;
        networkScanScheduled = false;
        deviceScanScheduled = false;

        if (mAppServiceHandler != null)
            mAppServiceHandler.unRegisterReceiver();
        if (mNetworkServiceHandler != null)
            mNetworkServiceHandler.unRegisterListener();
        if (mDeviceServiceHandler != null)
            mDeviceServiceHandler.unRegisterListener();
    }

    /**
     * Queues one check of each kind without touching the schedule or the stop flag; all three
     * handlers must be set.
     */
    public void forceCheck() {
        mAppServiceHandler.checkAllApps();
        mNetworkServiceHandler.runNetworkChecks();
        mDeviceServiceHandler.runDeviceThreatChecks();
    }

    @Override
    public void handleMessage(Message msg) {
        // The flags make repeat messages harmless: each runnable is posted once and afterwards
        // keeps itself going.
        if (!appScanScheduled) {
            post(appExecutorRunnable);
        }
        if (!networkScanScheduled) {
            post(networkExecutorRunnable);
        }
        if (!deviceScanScheduled) {
            post(deviceExecutorRunnable);
        }
        appScanScheduled = true;
        networkScanScheduled = true;
        deviceScanScheduled = true;
    }
}
