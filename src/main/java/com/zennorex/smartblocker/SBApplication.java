/*
 * Bootstraps the process: it publishes itself in a static field, initializes device info, logging,
 * crash reporting, storage, keys and the native VPN library, then turns each DNS timing broadcast
 * into a Firebase Performance trace. It also holds the current threat list and the BetterMTD
 * engine for other code. checkThreats() only runs a check after setBetterMTD() has supplied a
 * non-null engine.
 */
package com.zennorex.smartblocker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.active.shield.engine.network.WireAnalysis;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.utils.DeviceInfo;
import com.zennorex.smartblocker.features.activeshield.ASService;
import com.zennorex.smartblocker.features.activeshield.crypto.KeyStoreHelper;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.workspace.lib.WorkspaceApplication;
import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.belbefen.poseidon.VPNNativeLoader;
import com.socks.library.KLog;
import com.socks.library.KLogger;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class SBApplication extends Application {

    public static SBApplication sharedApplication;

    private List<Threat> threats;
    private SharedPreferences preferences;

    /**
     * Listeners waiting for a running check; checkThreats() fills the list and onPostExecute()
     * empties it after calling each one.
     */
    private ArrayList<CheckThreatsListener> checkThreatListeners = new ArrayList<>();
    /**
     * Stays null until setBetterMTD() is called, and while it is null checkThreats() answers null
     * at once.
     */
    private BetterMTD betterMTD = null;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedApplication = this;

        // Device values are reloaded before logging is set up because setUpLogging() tags KLog
        // with DeviceInfo.getUUID().
        DeviceInfo.reloadValues(getApplicationContext());
        setUpLogging();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        ASService.init(getApplicationContext());
        KeyStoreHelper.init(getApplicationContext());

        Realm.init(getApplicationContext());
        Preferences.init(getApplicationContext());
        Database.getInstance();

        VPNNativeLoader.load();

        preferences = getApplicationContext().getSharedPreferences("THREAT_PREFERENCES", Context.MODE_PRIVATE);

        // Starts the watchdog with a 10 * 1000 = 10000 ms timeout, the time the main thread may
        // stay blocked before it reports.
        new ANRWatchDog(10 * 1000).start();


        // The trace starts and stops inside this method, so its own duration is not the DNS time;
        // the resolve time goes in separately as the resolvingTime metric.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Trace trace = FirebasePerformance.getInstance().newTrace("dns_trace");
                trace.start();

                String domain = intent.getStringExtra("domain");
                double ms = intent.getDoubleExtra("resolve_time", 0);

                trace.putAttribute("domain", domain);
                trace.putAttribute("resolver", Preferences.getDNSHttpsServer());
                // Scales the received value by 1000 and truncates, e.g. 12.5 gives 12500; a
                // missing extra gives 0.
                long microseconds = (long) (ms * 1000L);
                trace.putMetric("resolvingTime", microseconds);
                trace.stop();

                KLog.d("%s took %ld milliseconds to resolve", domain, microseconds);
            }
        };
        IntentFilter intentFilter = new IntentFilter("dns_performance");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Gives KLog the device UUID and sets up the workspace library with the package name, backend
     * details, an SLF4J logger for this class, body-level HTTP logging and KLog's main log file.
     */
    private void setUpLogging() {
        KLog.init(getApplicationContext(), DeviceInfo.getUUID(), true, false, false, false, true);

        WorkspaceApplication.init(
                getApplicationContext().getPackageName(),
                "https://backend.vendor.example",
                "vendor.example",
                "September 21, 2019",
                WireAnalysis.BETTER_MOBI_SHA_VALUES,
                LoggerFactory.getLogger(SBApplication.class),
                HttpLoggingInterceptor.Level.BODY,
                KLogger.GetMainLogFile(getApplicationContext())
        );
    }

    public List<Threat> getThreatsDetected() {
        return threats;
    }

    public void setThreatsDetected(List<Threat> threats) {
        this.threats = threats;
    }

    public BetterMTD getBetterMTD() {
        return betterMTD;
    }

    public void setBetterMTD(BetterMTD betterMTD) {
        this.betterMTD = betterMTD;
    }

    /**
     * MultiDex is installed here, before onCreate() runs, so classes in secondary dex files can
     * load during start-up.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * With no engine the listener gets null at once and no task runs. Otherwise the listener is
     * queued and a task starts, and AsyncTask.execute() must be called from the main thread. If
     * two calls come before a task finishes, both listeners are queued, so the first task to
     * finish answers both and the second finds an empty list.
     */
    public void checkThreats(CheckThreatsListener listener) {
        if (betterMTD == null) {
            if (listener != null) {
                listener.onFinished(null);
            }
            return;
        }

        if (listener != null) {
            checkThreatListeners.add(listener);
        }
        new CheckThreatsTask().execute();
    }

    public interface CheckThreatsListener {
        void onFinished(List<Threat> threats);
    }

    /**
     * Does no work off the main thread; the threat lists are read from the engine in
     * onPostExecute().
     */
    private class CheckThreatsTask extends AsyncTask<Void, Void, List<Threat>> {

        @Override
        protected List<Threat> doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(List<Threat> threats) {
            super.onPostExecute(threats);
            // Replaces the engine with BetterMTD.getInstance(), so the field no longer holds the
            // object setBetterMTD() gave.
            betterMTD = BetterMTD.getInstance(getApplicationContext());
            ArrayList<Threat> allThreats = new ArrayList<>();

            List<AppThreat> appThreats = betterMTD.getAppThreats();
            List<NetworkThreat> networkThreats = betterMTD.getNetworkThreats();
            List<DeviceThreat> deviceThreats = betterMTD.getDeviceThreats();

            allThreats.addAll(appThreats);
            allThreats.addAll(networkThreats);
            allThreats.addAll(deviceThreats);

            for (CheckThreatsListener listener : checkThreatListeners) {
                listener.onFinished(allThreats);
            }
            checkThreatListeners.clear();
        }
    }
}
