/*
 * Keeps a list of the device's installed apps, scans it for threats on this handler's looper
 * thread, and reports the filtered result to a listener and to a Realm table. Callers and the
 * package broadcast receiver only post messages. handleMessage does the work in order: an optional
 * app-list change, one full reload on the first scan, the side-loaded upload, local checks merged
 * with cached database threats and reported, then a server check. If the server check succeeds,
 * its results replace the cached part and are reported again. A message flagged for the malware
 * cache only refreshes that cache, and nothing runs while the endpoint is empty.
 */
package com.zennorex.active.shield.engine.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.app.AppCacheCheck;
import com.zennorex.active.shield.engine.app.AppServerCheck;
import com.zennorex.active.shield.engine.app.AppStatus;
import com.zennorex.active.shield.engine.app.DeclaredCache;
import com.zennorex.active.shield.engine.app.remote.Runner;
import com.zennorex.active.shield.engine.db.model.AppThreatCache;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;
import com.zennorex.active.shield.engine.upload.APKUploader;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppServiceHandler extends Handler {
    public static final String TAG = AppServiceHandler.class.getSimpleName();
    /**
     * Bundle keys read in handleMessage; a message carrying none of them, as from checkAllApps,
     * runs a full scan.
     */
    private static final String EXTRA_REFRESH_APP_LIST = "refresh_app_list";
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_PACKAGE_REMOVED = "package_removed";

    private static final String EXTRA_UPDATE_MALWARE_CACHE = "update_malware_cache";

    private Context mContext;
    private BroadcastReceiver appInstallationStatusReceiver;
    private IntentFilter appInstallationIntentFilter;
    private AppThreatListener mAppThreatListener;
    /**
     * Last merged threat set, rebuilt under mLock by constructAppThreats; being a HashSet, entries
     * equal under AppThreat's equals collapse to one.
     */
    private Set<AppThreat> mAppThreats;
    private Lock mLock;
    private Runner mRunner;

    private APKUploader mApkUploader;
    /**
     * Working list scanned by every check; it is changed only from handleMessage, through
     * reloadAppList and updateAppListImpl.
     */
    private ArrayList<App> mInstalledAppList;
    /**
     * True until the first scan fills the list from DeviceApps; nothing in this class sets it
     * back, so later list changes come only from package broadcasts.
     */
    private boolean reloadAppList = true;

    /**
     * Null means reportResult filters nothing.
     */
    private String[] mWhitelistedApps = null;
    private String[] mBlacklistedApps = null;

    /**
     * Ratio handed to both the local and the server checks.
     */
    private float mVTRatio;
    /**
     * Base endpoint for the definition download and the server check; while it is null or empty,
     * handleMessage drops every message.
     */
    private String mAppInsightURL = null;

    public AppServiceHandler(Context context, Looper looper, AppThreatListener listener) {
        super(looper);
        this.mContext = context;
        this.mAppThreats = new HashSet<>();
        this.mAppThreatListener = listener;
        appInstallationStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package name is the data URI's scheme-specific part, so
                // package:com.example.app gives com.example.app; a broadcast without one is
                // ignored.
                if (intent.getAction() == null) return;
                String packageName = null;
                if (intent.getData() != null) {
                    packageName = intent.getData().getSchemeSpecificPart();
                }
                if (packageName == null) return;
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // Events for this app's own package are skipped. The list change is queued as
                    // a message, so it is applied on the handler thread in order with scans, while
                    // the listener is told at once.
                    if (!packageName.equalsIgnoreCase(context.getPackageName())) {
                        KLog.d("Package added ... " + packageName);
                        updateAppList(packageName, false);
                        mAppThreatListener.installationStatusChanged(packageName, true);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    if (!packageName.equalsIgnoreCase(context.getPackageName())) {
                        KLog.d("Package removed ... " + packageName);
                        updateAppList(packageName, true);
                        mAppThreatListener.installationStatusChanged(packageName, false);
                    }
                }
            }
        };

        appInstallationIntentFilter = new IntentFilter();
        appInstallationIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appInstallationIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        appInstallationIntentFilter.addDataScheme("package");

        mInstalledAppList = new ArrayList<App>();
        mLock = new ReentrantLock();
    }

    public void setBlacklistedApps(String[] blacklistedApps) {
        this.mBlacklistedApps = blacklistedApps;
    }

    public void setWhitelistedApps(String[] whitelistedApps) {
        this.mWhitelistedApps = whitelistedApps;
    }

    public void setVTRatio(float ratio) {
        this.mVTRatio = ratio;
    }

    public void setAppInsightURL(String endpoint) {
        this.mAppInsightURL = endpoint;
    }

    public void setMalwareCacheEndpoint(String endpoint) {
        this.mAppInsightURL = endpoint;
    }

    /**
     * Must run before unRegisterReceiver, which the executor calls from stopAll; Android throws
     * when a receiver that was never registered is unregistered.
     */
    public void registerReceiver() {
        mContext.registerReceiver(appInstallationStatusReceiver, appInstallationIntentFilter);
    }

    void unRegisterReceiver() {
        mContext.unregisterReceiver(appInstallationStatusReceiver);
    }

    /**
     * Stores the upload settings and builds the Runner if none exists yet; a later call with other
     * settings keeps the first Runner.
     */
    public void setTenantInformation(APKUploader information) {
        this.mApkUploader = information;
        initializeRunner();
    }

    /**
     * An empty message carries no flags, so handleMessage runs the full scan.
     */
    void checkAllApps() {
        sendMessage(obtainMessage());
    }

    /**
     * Handled alone: handleMessage refreshes the definition cache and returns without scanning.
     */
    void updateCache() {
        Message msg = obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_UPDATE_MALWARE_CACHE, true);
        msg.setData(data);
        sendMessage(msg);
    }

    void updateAppList(String packageName, boolean removed) {
        Message msg = obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_REFRESH_APP_LIST, true);
        data.putString(EXTRA_PACKAGE_NAME, packageName);
        data.putBoolean(EXTRA_PACKAGE_REMOVED, removed);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * Removal drops at most the first entry whose package name matches exactly, because the search
     * breaks after one hit. Addition appends the app with its APK SHA-256 and skips it when
     * DeviceApps returns no info. Adding a package that is already listed appends a second entry.
     */
    private synchronized void updateAppListImpl(String packageName, boolean removed) {
        if (removed) {
            /*remove the uninstalled app*/
            int count = 0;
            ArrayList<Integer> deletedIndices = new ArrayList<Integer>();
            for (int k = 0; k < mInstalledAppList.size(); k++) {
                if (mInstalledAppList.get(k).getPackageName().equals(packageName)) {
                    deletedIndices.add(k);
                    break;
                }
            }

            while (count < deletedIndices.size()) {
                mInstalledAppList.remove((int) deletedIndices.get(count));
                count++;
            }
        } else {
            /*add new apps*/
            App appInfo = DeviceApps.GetInfo(mContext.getPackageManager(), packageName);
            if (appInfo != null) {
                appInfo.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(), packageName));
                mInstalledAppList.add(appInfo);
            }
        }
    }

    /**
     * Creates the Runner once, and only when the uploader has a non-empty bucket and
     * unauthenticated role; otherwise mRunner stays null and getUploadedApps returns an empty map.
     */
    private void initializeRunner() {
        if (mRunner == null) {
            if (mApkUploader != null) {
                if (!TextUtils.isEmpty(mApkUploader.getBucket())) {
                    if (!TextUtils.isEmpty(mApkUploader.getUnAuthenticatedRole())) {
                        mRunner = new Runner(mContext, mApkUploader.getBucket(),
                                mApkUploader.getTenant(), mApkUploader.getUserID(), mApkUploader.getDeviceID(),
                                mApkUploader.getAccountId(),
                                mApkUploader.getIdentityPool(), mApkUploader.getUnAuthenticatedRole(),
                                mApkUploader.getAuthenticatedRole(), mApkUploader.getRegion());
                    }
                }
            }
        }
    }

    /**
     * Hands the current app list to the Runner for upload, only when bucket, unauthenticated role
     * and tenant are all non-empty.
     */
    private synchronized void checkSideLoadedAppsUploadStatus() {
        if (mApkUploader != null) {
            if (!TextUtils.isEmpty(mApkUploader.getBucket())) {
                if (!TextUtils.isEmpty(mApkUploader.getUnAuthenticatedRole())) {
                    if (!TextUtils.isEmpty(mApkUploader.getTenant())) {
                        mRunner.uploadSideLoadedApps(mInstalledAppList);
                    }
                }
            }
        }
    }

    /**
     * Maps each status's file SHA-256 to its remote URL and skips statuses with no URL; a repeated
     * hash keeps the last URL. The map feeds the server check.
     */
    private HashMap<String, String> getUploadedApps() {
        HashMap<String, String> allUploadedApps = new HashMap<String, String>();
        if (mRunner != null) {
            ArrayList<AppStatus> appStatusArrayList = mRunner.getAllAppStatus();
            for (int k = 0; k < appStatusArrayList.size(); k++) {
                if (!TextUtils.isEmpty(appStatusArrayList.get(k).getRemoteUrl())) {
                    allUploadedApps.put(appStatusArrayList.get(k).getFileSha256(),
                            appStatusArrayList.get(k).getRemoteUrl());
                }
            }
        }
        return allUploadedApps;
    }

    /**
     * Replaces the whole list with a fresh DeviceApps listing and clears the first-run flag.
     */
    private synchronized void reloadAppList() {
        mInstalledAppList.clear();
        DeviceApps da = new DeviceApps(mContext);
        ArrayList<App> appList = da.list(true, false);
        mInstalledAppList.addAll(appList);
        reloadAppList = false;
    }

    @Override
    public void handleMessage(Message msg) {
        if (TextUtils.isEmpty(mAppInsightURL)) {
            return;
        }

        KLog.d("Checking apps ...", System.currentTimeMillis() / 1000);
        String packageName = msg.getData().getString(EXTRA_PACKAGE_NAME, null);
        boolean removed = msg.getData().getBoolean(EXTRA_PACKAGE_REMOVED, false);
        boolean updateCache = msg.getData().getBoolean(EXTRA_UPDATE_MALWARE_CACHE, false);
        boolean refreshAppList = msg.getData().getBoolean(EXTRA_REFRESH_APP_LIST, false);

        // A cache message only appends /malwaredefinition/latest/ to the endpoint, updates the
        // declared cache from there and ends here.
        if (updateCache) {
            String url = mAppInsightURL + "/malwaredefinition/latest/";
            DeclaredCache.UpdateCache(mContext, url);
            return;
        }

        // A package change is applied before the first-run reload; on the very first scan the
        // reload then discards it, because it rebuilds the list from scratch.
        if (refreshAppList) {
            KLog.d("refreshing app list ...");
            updateAppListImpl(packageName, removed);
        }
        if (reloadAppList) {
            reloadAppList();
        }

        checkSideLoadedAppsUploadStatus();

        /*perform local scans*/
        List<AppThreat> localThreats = checkLocal();
        /*update local and database results*/
        constructAppThreats(localThreats, getDatabaseAppThreats());
        // First report: local results plus cached threats still valid in the database, so the
        // listener gets a result before the network call. Reporting also rewrites the database
        // table.
        reportResult(new ArrayList<AppThreat>(mAppThreats));

        /*perform server scan*/
        AppServerCheck appServerCheck = new AppServerCheck(mContext, mAppInsightURL, mVTRatio, null, mContext.getPackageName());
        // scanResults.first tells whether the server check succeeded, and the uploaded-app map
        // lets it use remote copies of uploaded APKs.
        Pair<Boolean, List<AppThreat>> scanResults = appServerCheck.serverCheck(mInstalledAppList, getUploadedApps(), false);
        // On success the cached database threats are dropped and replaced by the server results;
        // on failure the first report stands.
        if (scanResults.first) {
            /*update local and server results*/
            constructAppThreats(localThreats, scanResults.second);
            reportResult(new ArrayList<AppThreat>(mAppThreats));
        }
    }

    /**
     * Runs the cache, harmful-app, exploit and blacklist checks into one list, then closes the
     * checker.
     */
    private List<AppThreat> checkLocal() {
        AppCacheCheck appCacheCheck = new AppCacheCheck(mContext, mVTRatio);
        List<AppThreat> scanResults = appCacheCheck.localCacheCheck(mInstalledAppList);
        scanResults.addAll(appCacheCheck.localHarmfulAppsCheck());
        scanResults.addAll(appCacheCheck.localCheckExploits());
        scanResults.addAll(appCacheCheck.localBlacklistCheck(mBlacklistedApps));
        appCacheCheck.close();
        return scanResults;
    }

    /**
     * Update App Threat List.
     *
     * @param localResults local cache results
     */
    private void constructAppThreats(List<AppThreat> localResults, List<AppThreat> results) {
        // Clear and refill happen together under mLock, so the rebuild is one step with respect to
        // the lock.
        mLock.lock();
        mAppThreats.clear();
        mAppThreats.addAll(localResults);
        mAppThreats.addAll(results);
        mLock.unlock();
    }

    /**
     * Drops threats whose package name equals a trimmed whitelist entry exactly, so the entry "
     * com.example.app " removes threats for com.example.app. It then saves the rest and passes
     * them to the listener.
     */
    private void reportResult(ArrayList<AppThreat> appThreats) {
        ArrayList<AppThreat> filteredCheck = new ArrayList<AppThreat>();
        /*filter out Whitelisted Apps*/
        if (mWhitelistedApps != null) {
            int k;
            for (k = 0; k < appThreats.size(); k++) {
                boolean whitelisted = false;
                for (String whitelistedApp : mWhitelistedApps) {
                    if (whitelistedApp.trim().equals(appThreats.get(k).getApp().getPackageName())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    filteredCheck.add(appThreats.get(k));
                }
            }
        } else {
            filteredCheck.addAll(appThreats);
        }
        /*update database*/
        saveAppThreatsToDatabase(filteredCheck);
        if (mAppThreatListener != null) {
            mAppThreatListener.problematicApps(filteredCheck);
        }
    }

    private void saveAppThreatsToDatabase(ArrayList<AppThreat> appThreats) {
        List<AppThreatCache> appThreatCaches = new ArrayList<AppThreatCache>();
        for (int k = 0; k < appThreats.size(); k++) {
            AppThreatCache cache = new AppThreatCache();
            cache.setPackageName(appThreats.get(k).getApp().getPackageName());
            cache.setSha256(appThreats.get(k).getApp().getSHA256());
            cache.setInstallationTimestamp(appThreats.get(k).getApp().getFirstTimeInstallation());
            cache.setVtPositives(appThreats.get(k).getVtPositives());
            cache.setVtTotal(appThreats.get(k).getVtTotal());
            cache.setType((appThreats.get(k).getThreatType().name()));
            cache.setSeverity(appThreats.get(k).getSeverity().toString());
            cache.setConvictedBy(appThreats.get(k).getConvictedBy());
            appThreatCaches.add(cache);
        }

        // One transaction deletes every cached row and writes the new list, so the table holds
        // just the last report; an empty report leaves it empty.
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        realm.beginTransaction();
        realm.delete(AppThreatCache.class);
        if (!appThreatCaches.isEmpty()) {
            realm.copyToRealmOrUpdate(appThreatCaches);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Rebuilds threats from stored rows, keeping a row only if its package is still installed with
     * the same first-install time, so a reinstalled app loses its cached verdict. Type and
     * severity are parsed with valueOf, which throws if a stored name matches no constant.
     */
    private List<AppThreat> getDatabaseAppThreats() {
        List<AppThreat> cachedThreats = new ArrayList<AppThreat>();

        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        RealmResults<AppThreatCache> caches = realm.where(AppThreatCache.class).findAll();

        for (int k = 0; k < caches.size(); k++) {
            AppThreatCache cache = caches.get(k);
            if (cache != null) {
                App app = DeviceApps.GetInfo(mContext.getPackageManager(), cache.getPackageName());
                if (app != null) {
                    if (app.getFirstTimeInstallation() == cache.getInstallationTimestamp()) {
                        AppThreat appThreat = new AppThreat(app);
                        appThreat.setThreatCategory(ThreatCategory.APPLICATION);
                        appThreat.setVtPositives(cache.getVtPositives());
                        appThreat.setVtTotal(cache.getVtTotal());
                        appThreat.setThreatType(ThreatType.valueOf(cache.getType()));
                        appThreat.setSeverity(ThreatSeverity.valueOf(cache.getSeverity()));
                        appThreat.setConvictedBy(cache.getConvictedBy());
                        cachedThreats.add(appThreat);
                    }
                }
            }
        }
        realm.close();
        return cachedThreats;
    }

    /**
     * problematicApps receives the whitelist-filtered list on the handler thread;
     * installationStatusChanged fires on the thread delivering the package broadcast.
     */
    public interface AppThreatListener {

        void problematicApps(List<AppThreat> appThreats);

        void installationStatusChanged(String packageName, boolean installed);
    }

    public APKUploader getApkUploader() {
        return mApkUploader;
    }

    /**
     * Same effect as setTenantInformation: stores the settings and builds the Runner only if none
     * exists.
     */
    public void setApkUploader(APKUploader apkUploader) {
        this.mApkUploader = apkUploader;
        initializeRunner();
    }
}
