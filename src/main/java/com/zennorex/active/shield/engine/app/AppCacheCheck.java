/*
 * Runs on-device threat checks and keeps past verdicts in a Realm cache of MalwareCache records.
 * The constructor opens one Realm instance, and the save and cache-lookup methods share it. Realm
 * instances are bound to the thread that opened them, so those methods belong on the constructing
 * thread, and close() must be called when the checker is done. Each local check builds and returns
 * a new list of AppThreat objects, empty when nothing is found. The cache lookup reuses the
 * verdict helpers from AppCheck to turn stored results into threats.
 */
package com.zennorex.active.shield.engine.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.db.model.MalwareCache;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AppCacheCheck extends AppCheck{

    /**
     * Opened in the constructor and released only by close(); every cache read and write goes
     * through it.
     */
    private Realm mRealm;

    /**
     * Kept here because the base class copy is private; used for package manager and Play services
     * calls.
     */
    private Context mContext;

    public AppCacheCheck(Context context,float vtRatio){
        super(context, vtRatio);
        mContext = context;
        mRealm = Realm.getInstance(EngineModule.GetConfiguration());
    }

    /**
     * Stores one threat in its own transaction; copyToRealmOrUpdate replaces any existing record
     * with the same primary key instead of adding a second.
     */
    public void save(AppThreat appThreat){
        MalwareCache malwareCache = getMalwareCache(appThreat);
        mRealm.beginTransaction();
        mRealm.copyToRealmOrUpdate(malwareCache);
        mRealm.commitTransaction();
    }

    /**
     * Builds the same records as getMalwareCache and writes the whole batch in one transaction
     * rather than one per threat.
     */
    public void save(List<AppThreat> appThreats){
        ArrayList<MalwareCache> malwareCaches = new ArrayList<>();
        for (int i = 0; i < appThreats.size(); i++){
            AppThreat appThreat = appThreats.get(i);
            MalwareCache malwareCache = new MalwareCache();
            malwareCache.setPackageName(appThreat.getApp().getPackageName());
            malwareCache.setVersion(appThreat.getApp().getVersionCode());
            malwareCache.setSource(appThreat.getApp().getInstallationSource());
            malwareCache.setSha256(appThreat.getApp().getSHA256());
            // The app's certificate hash array must not be null, since its length is read
            // directly.
            for (int j = 0; j < appThreat.getApp().getCertificateHash().length; j++){
                malwareCache.addCertificateHash(appThreat.getApp().getCertificateHash()[j]);
            }
            malwareCache.setVtPositives(appThreat.getVtPositives());
            malwareCache.setVtTotal(appThreat.getVtTotal());
            malwareCache.setMalicious(appThreat.isMalicious());
            malwareCache.setDescription(appThreat.getDescription());
            malwareCache.setFamily(appThreat.getFamily());
            malwareCaches.add(malwareCache);
        }
        mRealm.beginTransaction();
        mRealm.copyToRealmOrUpdate(malwareCaches);
        mRealm.commitTransaction();
    }

    /**
     * Always returns only after the SafetyNet lookup has finished, even when the work is moved off
     * the calling thread.
     */
    public List<AppThreat> localHarmfulAppsCheck(){

        final List<AppThreat> appThreats = new ArrayList<>();
        // SafetyNet tasks are awaited blocking, so they must not run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The worker fills the shared final list, and join() makes the caller wait, so the
            // worker's additions are visible once it returns.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    appThreats.addAll(localHarmfulAppsCheckImpl());
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                KLog.e(e);
            }
        } else {
            appThreats.addAll(localHarmfulAppsCheckImpl());
        }
        return appThreats;
    }

    /**
     * Returns an empty list when Play services is unavailable, when Verify Apps is off, or when an
     * awaited task fails. The harmful-apps query is made only after the first task confirms Verify
     * Apps is enabled.
     */
    private List<AppThreat> localHarmfulAppsCheckImpl() {
        List<AppThreat> appThreats = new ArrayList<>();
        if (GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            Task<SafetyNetApi.VerifyAppsUserResponse> task =
                    SafetyNet.getClient(mContext).isVerifyAppsEnabled();

            try {
                SafetyNetApi.VerifyAppsUserResponse result = Tasks.await(task);
                    if (result.isVerifyAppsEnabled()) {
                        Task<SafetyNetApi.HarmfulAppsResponse> harmfulAppsTask =
                                SafetyNet.getClient(mContext).listHarmfulApps();
                        try {
                            SafetyNetApi.HarmfulAppsResponse harmfulApps = Tasks.await(harmfulAppsTask);
                            // Each reported entry becomes a HIGH, malicious MALWARE threat whose
                            // SHA-256 is the hex form of the digest SafetyNet reports, not one
                            // recomputed from the APK.
                            if (harmfulApps != null && !harmfulApps.getHarmfulAppsList().isEmpty()) {
                                for (HarmfulAppsData data : harmfulApps.getHarmfulAppsList()) {
                                    App app = DeviceApps.GetInfo(mContext.getPackageManager(), data.apkPackageName);
                                    app.setSHA256(DeviceApps.bytesToHexString(data.apkSha256));
                                    AppThreat appThreat = new AppThreat(app);
                                    appThreat.setSeverity(ThreatSeverity.HIGH);
                                    appThreat.setThreatType(ThreatType.MALWARE);
                                    appThreat.setMalicious(true);
                                    appThreats.add(appThreat);
                                }

                            }
                        } catch (ExecutionException | InterruptedException e) {
                            KLog.e(e);
                        }
                }
            } catch (ExecutionException e) {
                KLog.e(e);
            } catch (InterruptedException e) {
                KLog.e(e);
            }
        }
        return appThreats;
    }

    /**
     * Flags each listed package that is installed as a LOW APP_BLACK_LIST threat with its APK
     * SHA-256; a null array gives an empty list, and a package listed twice is reported twice.
     */
    public List<AppThreat> localBlacklistCheck(String[] malwarePackages){
        List<AppThreat> appThreats = new ArrayList<>();
        if (malwarePackages != null) {
            for (String malwarePackage : malwarePackages) {
                if (DeviceApps.IsAppInstalled(mContext,malwarePackage)) {
                    App app = DeviceApps.GetInfo(mContext.getPackageManager(),malwarePackage);
                            app.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(),malwarePackage));
                            AppThreat appThreat = new AppThreat(app);
                            appThreat.setSeverity(ThreatSeverity.LOW);
                            appThreat.setThreatType(ThreatType.APP_BLACK_LIST);

                            appThreats.add(appThreat);
                    }
                }

            }
        return appThreats;
    }

    public List<AppThreat> localCheckExploits(){
        List<AppThreat> appThreats = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        // Apps that handle the metasploit:// scheme are reported as threats
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("metasploit://my_host"));

        // GET_RESOLVED_FILTER fills info.filter; entries without a filter are skipped rather than
        // reported.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info :resolveInfos){
            ActivityInfo activityInfo = info.activityInfo;
            IntentFilter filter = info.filter;
            if (filter != null){
                // One LOW threat is added per matching activity, so a package with two such
                // activities appears twice.
                if (filter.hasAction(Intent.ACTION_VIEW) && filter.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                    String packageName = activityInfo.packageName;
                    App app = DeviceApps.GetInfo(mContext.getPackageManager(),activityInfo.applicationInfo);
                    app.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(),packageName));
                    AppThreat appThreat = new AppThreat(app);
                    appThreat.setSeverity(ThreatSeverity.LOW);
                    appThreat.setThreatType(ThreatType.MALWARE);
                    appThreats.add(appThreat);
                }
            }
        }

        return appThreats;
    }

    /**
     * Each cached record for a scanned app yields at most one threat. Records sourced from
     * com.android.vending get the certificate check first. Otherwise the ratio check runs, and if
     * it returns null, the stored malicious flag decides.
     */
    public List<AppThreat> localCacheCheck(ArrayList<App> scannedApps){
        List<AppThreat> appThreats = new ArrayList<>();
        for (int i = 0; i < scannedApps.size(); i++) {

            // Runs one Realm query per scanned app; an app with no cached record contributes
            // nothing.
            RealmResults<MalwareCache> malwareCaches = mRealm.where(MalwareCache.class).equalTo("packageName", scannedApps.get(i).getPackageName()).findAll();
            for (int j = 0; j < malwareCaches.size(); j++) {
                MalwareCache malwareCache = malwareCaches.get(j);
                if (malwareCache != null) {

                    if (malwareCache.getSource() != null && malwareCache.getSource().equals("com.android.vending")) {
                        AppThreat appThreat = checkRepackagedImpl(scannedApps.get(i),malwareCache.getCertificateHash());
                        if (appThreat != null) {
                            appThreats.add(appThreat);
                            // continue moves to the next cached record, so a record already judged
                            // repackaged is not also judged by ratio or DeepThinker.
                            continue;
                        }
                    }

                    AppThreat appThreat = checkVTMaliciousImpl(scannedApps.get(i),malwareCache.getVtPositives(), malwareCache.getVtTotal());
                    if (appThreat != null) {
                        appThreats.add(appThreat);
                    } else {
                        // convictedBy is passed as null because the cached record carries no such
                        // field.
                        appThreat = checkDeepThinkerImpl(scannedApps.get(i), malwareCache.isMalicious(), null, malwareCache.getDescription(), malwareCache.getFamily());
                        if (appThreat != null) {
                            appThreats.add(appThreat);
                        }
                    }
                }
            }

        }

        return appThreats;
    }

    /**
     * Flags apps whose installer is missing or is not com.android.vending as LOW
     * APP_FROM_UNKNOWN_SOURCE threats; system and preloaded apps are exempt.
     */
    public List<AppThreat> localAppsFromUnknownSourceCheck(ArrayList<App> scannedApps) {
        List<AppThreat> appThreats = new ArrayList<>();
        for (int i = 0; i < scannedApps.size(); i++) {
            if ((scannedApps.get(i).getInstallationSource() == null || !scannedApps.get(i).getInstallationSource().equals("com.android.vending"))&& !scannedApps.get(i).isSystemApp() && !scannedApps.get(i).isPreloaded()) {
                App appInfo = scannedApps.get(i);
                // The hash is computed only when empty and is written into the caller's App
                // object, so the scanned list keeps it afterwards.
                if (TextUtils.isEmpty(appInfo.getSHA256())) {
                    appInfo.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(), appInfo.getPackageName()));
                }
                AppThreat appThreat = new AppThreat(appInfo);
                appThreat.setSeverity(ThreatSeverity.LOW);
                appThreat.setThreatType(ThreatType.APP_FROM_UNKNOWN_SOURCE);
                appThreats.add(appThreat);
            }
        }
        return appThreats;
    }

    /**
     * save(AppThreat) uses this mapping, and save(List) repeats it inline, so a change to the
     * stored fields must be made in both.
     */
    private MalwareCache getMalwareCache(AppThreat appThreat){
        MalwareCache malwareCache = new MalwareCache();
        malwareCache.setPackageName(appThreat.getApp().getPackageName());
        malwareCache.setVersion(appThreat.getApp().getVersionCode());
        malwareCache.setSource(appThreat.getApp().getInstallationSource());
        malwareCache.setSha256(appThreat.getApp().getSHA256());
        for (int j = 0; j < appThreat.getApp().getCertificateHash().length; j++){
            malwareCache.addCertificateHash(appThreat.getApp().getCertificateHash()[j]);
        }
        malwareCache.setVtPositives(appThreat.getVtPositives());
        malwareCache.setVtTotal(appThreat.getVtTotal());
        malwareCache.setMalicious(appThreat.isMalicious());
        malwareCache.setDescription(appThreat.getDescription());
        malwareCache.setFamily(appThreat.getFamily());
        return malwareCache;
    }

    /**
     * After this, Realm rejects any further save or cache lookup on this instance.
     */
    public void close(){
        mRealm.close();
    }

}
