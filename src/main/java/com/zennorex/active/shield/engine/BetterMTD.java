/*
 * Configures and drives an on-device threat engine as a single shared instance: callers set
 * whitelists, blacklists, Wi-Fi rules and benchmark values through setters, then start a
 * background service that receives a snapshot of all of them. On-demand checks build app, network
 * and device collectors from the same fields and run them on the calling thread. Results cached in
 * Realm are rebuilt into threat objects by the getters. Local broadcasts from the service reach a
 * registered ThreatResult listener through one receiver. Configuration must come before init,
 * registerListener enables runtime callbacks, and release tears everything down so the next
 * getInstance builds a fresh object.
 */
package com.zennorex.active.shield.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.zennorex.active.shield.engine.db.model.AppThreatCache;
import com.zennorex.active.shield.engine.db.model.DeviceThreatCache;
import com.zennorex.active.shield.engine.db.model.NetworkThreatCache;
import com.zennorex.active.shield.engine.handlers.Collector.AppThreatCollector;
import com.zennorex.active.shield.engine.handlers.Collector.DeviceThreatCollector;
import com.zennorex.active.shield.engine.handlers.Collector.NetworkThreatCollector;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.network.ArpEntry;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.threat.Alert;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.NetworkAlert;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;
import com.zennorex.active.shield.engine.upload.APKUploader;
import com.zennorex.active.shield.engine.utils.DeviceInfo;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor is private, so getInstance and getInstanceForAS are the only ways to obtain an
 * instance, and both reuse the object held in the static field until release clears it.
 */
public class BetterMTD {
    /**
     * Set lazily by the factories and reset to null by release, which is what lets a later
     * getInstance construct a new engine.
     */
    private static BetterMTD mBetterMTD;
    private Context mContext;
    /**
     * Opened in the constructor with EngineModule's configuration and closed in release; all three
     * cache getters query it, so they work only between those two points and on the thread that
     * opened it.
     */
    private Realm mRealm;
    /**
     * Null until registerListener runs and again after unRegisterListener; the threat branch of
     * the receiver and the posted healthCheck callbacks both check it before calling out.
     */
    private ThreatResult mThreatResult;
    private BroadcastReceiver mThreatBroadcastReceiver;
    /**
     * Created with no Looper argument, so it is bound to the thread that ran the constructor;
     * healthCheck posts listener callbacks through it.
     */
    private Handler mHandler;
    private String[] mWhitelistedSSID, mBlacklistedSSID, mBlacklistedBSSID, mNetworkWhitelistedCertificateHash;
    /**
     * All null by default and forwarded unchanged to the collectors and to the service, so a
     * caller who never sets them passes null lists.
     */
    private String[] mWhitelistedApps = null, mWhitelistedAdminPackages = null, mBlacklistedApps = null, mWhitelistedCertificates = null;
    /**
     * Defaults to NONE and only reaches the service through init.
     */
    private WiFiRule.BlacklistRule mBlacklistedRule = WiFiRule.BlacklistRule.NONE;
    private APKUploader mAPKUploader;
    private boolean mDetectPortScanningThreat;
    /**
     * Created once in the constructor and never reassigned; setFakeCorporateWiFi replaces its
     * contents, so a reference returned earlier by getFakeCorporateWiFi sees those replacements.
     */
    private ArrayList<Pair<String, String>> mFakeCorporateWiFi;
    private String[] signingCertificateHash = null, mBenchmarkCertificateHash;
    /**
     * Defaults to 0.3 and is only forwarded to the service at init.
     */
    private float mVTScore = 0.3f;
    private String mBenchmarkSecureURL, mBenchmarkInsecureURL, mAppInsightURL;
    private boolean mDeepPineAppleCheck = false;
    private String mSafetyNetAPIKey;
    /**
     * Defaults to -1 and is passed both to the device collector and to the service.
     */
    private int minAPILevel = -1;

    /**
     * First call reloads DeviceInfo, starts KLog with the device UUID, constructs the engine and
     * builds its broadcast receiver; later calls return that same object and ignore the context
     * they pass.
     */
    public static BetterMTD getInstance(Context context) {
        if (mBetterMTD == null) {
            DeviceInfo.reloadValues(context);
            // Runs after DeviceInfo.reloadValues, which is what supplies the UUID handed to KLog
            // here.
            KLog.init(context,
                     DeviceInfo.getUUID(), false, true, false,
                    false, true);
            mBetterMTD = new BetterMTD(context);

            mBetterMTD.registerBroadCastReceiver();
        }
        return mBetterMTD;
    }


    /**
     * Same lazy build as getInstance but without the KLog setup, guarded by a check that the
     * calling app's package name equals one of two fixed names.
     */
    public static BetterMTD getInstanceForAS(Context context){
        Boolean isIntended;
        if (context.getPackageName().equals("com.zennorex.active.shield") || context.getPackageName().equals("com.zennorex.active.shield.enterprise")) {
            isIntended = true;
        } else {
            isIntended = false;
        }
        // System.exit ends the whole process, so for any other package name nothing after this
        // line runs.
        if (!isIntended) {
            // don't call this Singleton class
             System.exit(-1);
        }

        // If getInstance already ran, its object is returned here unchanged, still carrying the
        // KLog setup.
        if (mBetterMTD == null) {
            DeviceInfo.reloadValues(context);
            mBetterMTD = new BetterMTD(context);
            mBetterMTD.registerBroadCastReceiver();
        }
        return mBetterMTD;
    }

    private BetterMTD(Context context) {
        mContext = context;
        // Realm.init has to run before Realm.getInstance below, otherwise the Realm library is not
        // ready to open the configured database.
        Realm.init(context);

        DeviceInfo.reloadValues(mContext);

        mRealm = Realm.getInstance(EngineModule.GetConfiguration());
        // The no-argument Handler constructor takes the current thread's Looper, so the first
        // factory call must come from a thread that has one, typically the main thread.
        mHandler = new Handler();
        mFakeCorporateWiFi = new ArrayList<>();
    }

    /**
     * Starts the service with false as the second argument, unlike initWithForceCheck, which
     * passes true. Every field is read at this moment, so setters must be called before init for
     * their values to be among the arguments.
     */
    public void init(Activity activity, String deviceAdminReceiverClassName, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String title, String subTitle) {
        // The fake corporate Wi-Fi pairs are flattened by WiFiRule before being passed, while
        // every other list goes in as the array currently stored.
        RomanEmpireService.Start(mContext,
                                false,
                                DeviceInfo.getUUID(),
                                deviceAdminReceiverClassName,
                                signingCertificateHash,
                                activity,
                                title,
                                subTitle,
                                appCheckInterval,
                                networkCheckInterval,
                                deviceCheckInterval,
                                mWhitelistedApps,/*wl*/
                                mWhitelistedAdminPackages,
                                mBlacklistedApps,
                                mWhitelistedCertificates,
                                mWhitelistedSSID,
                                mBlacklistedSSID,
                                mBlacklistedBSSID,
                                mBlacklistedRule,
                                WiFiRule.GetFlatFakeCorporateWiFiData(mFakeCorporateWiFi),
                                mDetectPortScanningThreat,
                                mDeepPineAppleCheck,
                                mBenchmarkSecureURL,
                                mBenchmarkInsecureURL,
                                mBenchmarkCertificateHash,
                                mNetworkWhitelistedCertificateHash,
                                mAppInsightURL,
                                mVTScore,
                                minAPILevel,
                                mSafetyNetAPIKey,
                                mAPKUploader);
    }

    /**
     * Start guard only It doesn't need activity instance
     */
    public void init(String notificationActivity, String deviceAdminReceiverClassName, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String title, String subTitle) {
        // Takes the notification activity as a string where the other overload takes an Activity;
        // the remaining arguments match it one for one.
        RomanEmpireService.Start(mContext,
                                false,
                                 DeviceInfo.getUUID(),
                                deviceAdminReceiverClassName,
                                signingCertificateHash,
                                notificationActivity,
                                title,
                                subTitle,
                                appCheckInterval,
                                networkCheckInterval,
                                deviceCheckInterval,
                                mWhitelistedApps,/*wl*/
                                mWhitelistedAdminPackages,
                                mBlacklistedApps,
                                mWhitelistedCertificates,
                                mWhitelistedSSID,
                                mBlacklistedSSID,
                                mBlacklistedBSSID,
                                mBlacklistedRule,
                                WiFiRule.GetFlatFakeCorporateWiFiData(mFakeCorporateWiFi),
                                mDetectPortScanningThreat,
                                 mDeepPineAppleCheck,
                                 mBenchmarkSecureURL,
                                 mBenchmarkInsecureURL,
                                 mBenchmarkCertificateHash,
                                 mNetworkWhitelistedCertificateHash,
                                 mAppInsightURL,
                                 mVTScore,
                                 minAPILevel,
                                 mSafetyNetAPIKey,
                                 mAPKUploader);
    }

    /**
     * Force check threat at start
     */
    public void initWithForceCheck(String notificationActivity, String deviceAdminReceiverClassName, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String title, String subTitle) {
        // Identical in arguments to the string overload of init except that the second argument is
        // true.
        RomanEmpireService.Start(mContext,
                true,
                DeviceInfo.getUUID(),
                deviceAdminReceiverClassName,
                signingCertificateHash,
                notificationActivity,
                title,
                subTitle,
                appCheckInterval,
                networkCheckInterval,
                deviceCheckInterval,
                mWhitelistedApps,/*wl*/
                mWhitelistedAdminPackages,
                mBlacklistedApps,
                mWhitelistedCertificates,
                mWhitelistedSSID,
                mBlacklistedSSID,
                mBlacklistedBSSID,
                mBlacklistedRule,
                WiFiRule.GetFlatFakeCorporateWiFiData(mFakeCorporateWiFi),
                mDetectPortScanningThreat,
                mDeepPineAppleCheck,
                mBenchmarkSecureURL,
                mBenchmarkInsecureURL,
                mBenchmarkCertificateHash,
                mNetworkWhitelistedCertificateHash,
                mAppInsightURL,
                mVTScore,
                minAPILevel,
                mSafetyNetAPIKey,
                mAPKUploader);
    }

    public void setUploadSideLoadedApps(APKUploader uploader) {
        // Stored only for forwarding to the service in init; release sets it back to null.
        mAPKUploader = uploader;
    }

    public void setSafetyNetAPIKey(String key){
        mSafetyNetAPIKey = key;
    }

    public void setSigningCertificateHash(String[] signingCertificateHash) {
        this.signingCertificateHash = signingCertificateHash;
    }

    public void detectPortScanningThreat(boolean detect) {
        mDetectPortScanningThreat = detect;
    }

    /**
     * Creates the receiver object only once and does not register it; registration and its action
     * filter happen in registerListener.
     */
    public void registerBroadCastReceiver() {
        if (mThreatBroadcastReceiver == null) {
            mThreatBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Broadcasts without an action are ignored before any string comparison, which
                    // avoids calling equals on null.
                    if (action == null) {
                        return;
                    } else if (action.equals("com.zennorex.workspace.lib.THREAT_FOUND")) {
                        // With no listener registered, threat broadcasts are dropped rather than
                        // queued.
                        if (mThreatResult != null) {

                            // System Alert
                            if (intent.getBooleanExtra("system_alert", false)) {
                                // A system alert carries the Wi-Fi SSID and BSSID; missing extras
                                // come back as null and a missing open flag defaults to false.
                                String ssid = intent.getStringExtra("wifi_ssid"),
                                        bssid = intent.getStringExtra("wifi_bssid");
                                boolean open = intent.getBooleanExtra("wifi_open", false);

                                NetworkAlert alert = new NetworkAlert();
                                alert.setSSID(ssid);
                                alert.setBSSID(bssid);
                                alert.setOpenNetwork(open);
                                // The NetworkAlert is delivered through the general Alert-typed
                                // callback.
                                mThreatResult.systemAlerts(alert);

                            } else {

                                // Threat
                                ArrayList<Parcelable> list = intent.getParcelableArrayListExtra("threat");

                                // Enum valueOf needs an exact constant name; a missing extra
                                // raises NullPointerException and an unknown name raises
                                // IllegalArgumentException inside onReceive.
                                ThreatCategory category = ThreatCategory.valueOf(intent.getStringExtra("threat_category"));

                                // Each branch casts every parcelable to its category's threat
                                // class, so the list must hold only that class or a
                                // ClassCastException follows; any other category produces no
                                // callback.
                                if (category.equals(ThreatCategory.APPLICATION)) {

                                    // Presized to the parcel list's length because every element
                                    // is copied across.
                                    ArrayList<AppThreat> appThreats = new ArrayList<>(list.size());
                                    for (Parcelable threat : list)
                                        appThreats.add((AppThreat) threat);
                                    mThreatResult.appThreats(appThreats);

                                } else if (category.equals(ThreatCategory.NETWORK)) {

                                    ArrayList<NetworkThreat> networkThreats = new ArrayList<>(list.size());
                                    for (Parcelable threat : list)
                                        networkThreats.add((NetworkThreat) threat);
                                    mThreatResult.networkThreats(networkThreats);
                                } else if (category.equals(ThreatCategory.DEVICE)) {

                                    ArrayList<DeviceThreat> deviceThreats = new ArrayList<>(list.size());
                                    for (Parcelable threat : list)
                                        deviceThreats.add((DeviceThreat) threat);
                                    mThreatResult.deviceThreats(deviceThreats);
                                }
                            }
                        }
                    } else if (action.equals("com.zennorex.workspace.lib.PARAMETER_SET")) {
                        // Parameter updates are relayed with no payload; the listener only learns
                        // that something changed.
                        mThreatResult.threatParametersUpdated();
                    } else if (action.equals("com.zennorex.workspace.lib.INSTALLATION_STATUS")) {
                        // Installation status carries the package name and an added flag that
                        // defaults to false when absent.
                        String pkg = intent.getStringExtra("installation_package");
                        boolean installed = intent.getBooleanExtra("installation_added", false);
                        mThreatResult.appInstallationStatusChanged(pkg, installed);
                    }
                }
            };
        }
    }

    /**
     * Order matters: the receiver is detached before the service stops, then the Realm is closed
     * and the static instance cleared, so the cache getters must not be used on this object
     * afterwards.
     */
    public void release() {
        unRegisterListener();
        RomanEmpireService.Stop(mContext);
        mRealm.close();
        mFakeCorporateWiFi.clear();
        // Clearing the static field is what makes the next getInstance call run the constructor
        // again.
        mBetterMTD = null;
        mWhitelistedApps = null;
        mWhitelistedAdminPackages = null;
        mWhitelistedCertificates = null;

        signingCertificateHash = null;
        // healthCheck posts through this handler, so it must not be called on a released instance.
        mHandler = null;
        mBenchmarkSecureURL = null;
        mBenchmarkInsecureURL = null;
        mAppInsightURL = null;
        mBenchmarkCertificateHash = null;
        mAPKUploader = null;
    }

    /**
     * Runs the selected checks and also posts each result group to the registered listener.
     */
    public ArrayList<Threat> healthCheck(boolean network, boolean device, boolean app) {
        // A HashSet removes threats that compare equal under Threat's equals and hashCode across
        // all three groups; the returned order is not the order of collection.
        Set<Threat> list = new HashSet<>();
        if (app) {
            // Collectors run synchronously on the calling thread in the order app, network,
            // device, so the call takes as long as all selected checks together.
            final ArrayList<AppThreat> appThreats = new AppThreatCollector(mContext, mBlacklistedApps, mWhitelistedApps).collectThreats();
            list.addAll(appThreats);
            // Posting defers the callback to the handler's thread, and the listener is re-checked
            // when the runnable runs, so unregistering in between suppresses delivery.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mThreatResult != null) mThreatResult.appThreats(appThreats);
                }
            });
        }

        if (network) {
            final NetworkThreatCollector collector = new NetworkThreatCollector(mContext);
            // Configured the same way as in doNetworkThreatCheck: benchmark URLs and hashes, the
            // deep check flag, whitelisted certificate hashes and the fake Wi-Fi pairs.
            collector.setBenchmarkURL(mBenchmarkSecureURL, mBenchmarkInsecureURL, mBenchmarkCertificateHash);
            collector.setDeepPineAppleCheck(mDeepPineAppleCheck);
            collector.setWhitelistedCertificateHash(mNetworkWhitelistedCertificateHash);
            collector.setFakeCorporateWiFiData(mFakeCorporateWiFi);
            final ArrayList<NetworkThreat> networkThreats = collector.collectThreats();
            list.addAll(networkThreats);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mThreatResult != null) mThreatResult.networkThreats(networkThreats);
                }
            });
        }

        if (device) {
            // Built with the device UUID, a null third argument and the signing certificate
            // hashes, then given the API level and both whitelists, matching doDeviceThreatCheck.
            final DeviceThreatCollector collector = new DeviceThreatCollector(mContext, DeviceInfo.getUUID(), null, signingCertificateHash);
            collector.setMinAPILevel(minAPILevel);
            collector.setWhitelistedAdminPackages(mWhitelistedAdminPackages);
            collector.setWhitelistedCertificates(mWhitelistedCertificates);
            final ArrayList<DeviceThreat> deviceThreats = collector.collectThreats();
            list.addAll(deviceThreats);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mThreatResult != null) mThreatResult.deviceThreats(deviceThreats);
                }
            });
        }

        // The return mixes every selected category in one list, while each category was also
        // posted separately to the listener.
        return new ArrayList<Threat>(list);
    }

    /**
     * Quick check, runs only the SafetyNet app check
     */
    public ArrayList<Threat> doLiteAppThreatCheck(){

        // Runs only the SafetyNet path of the app collector instead of its full collectThreats.
        ArrayList<AppThreat> list = new AppThreatCollector(mContext, mBlacklistedApps, mWhitelistedApps).safetyNetCheck();
        Set<Threat> threats = new HashSet<>(list);
        threats.addAll(list);

        return new ArrayList<Threat>(threats);
    }

    /**
     * Runs the full app collection on the calling thread with no listener callback; the set
     * removes equal entries before the list is returned.
     */
    public ArrayList<Threat> doAppThreatCheck() {
        ArrayList<AppThreat> list = new AppThreatCollector(mContext, mBlacklistedApps, mWhitelistedApps).collectThreats();
        Set<Threat> threats = new HashSet<>(list);
        return new ArrayList<Threat>(threats);
    }

    /**
     * Same collector setup as the network branch of healthCheck, but results are only returned,
     * never posted.
     */
    public ArrayList<Threat> doNetworkThreatCheck() {
        final NetworkThreatCollector collector = new NetworkThreatCollector(mContext);
        collector.setWhitelistedCertificateHash(mNetworkWhitelistedCertificateHash);
        collector.setBenchmarkURL(mBenchmarkSecureURL, mBenchmarkInsecureURL, mBenchmarkCertificateHash);
        collector.setDeepPineAppleCheck(mDeepPineAppleCheck);
        collector.setFakeCorporateWiFiData(mFakeCorporateWiFi);
        ArrayList<NetworkThreat> list = collector.collectThreats();
        Set<Threat> threats = new HashSet<>(list);
        return new ArrayList<Threat>(threats);
    }

    /**
     * Same collector setup as the device branch of healthCheck, returning results without
     * notifying the listener.
     */
    public ArrayList<Threat> doDeviceThreatCheck() {
        final DeviceThreatCollector collector = new DeviceThreatCollector(mContext, DeviceInfo.getUUID(), null, signingCertificateHash);
        collector.setMinAPILevel(minAPILevel);
        collector.setWhitelistedAdminPackages(mWhitelistedAdminPackages);
        collector.setWhitelistedCertificates(mWhitelistedCertificates);
        ArrayList<DeviceThreat> list = collector.collectThreats();
        Set<Threat> threats = new HashSet<>(list);
        return new ArrayList<Threat>(threats);
    }

    // register for runtime threat detection
    public void registerListener(ThreatResult threatResult) {
        // Only one listener is kept; a second registration replaces the first.
        mThreatResult = threatResult;
        // The filter lists exactly the three actions the receiver's branches handle.
        IntentFilter intentFilter = new IntentFilter("com.zennorex.workspace.lib.THREAT_FOUND");
        intentFilter.addAction("com.zennorex.workspace.lib.PARAMETER_SET");
        intentFilter.addAction("com.zennorex.workspace.lib.INSTALLATION_STATUS");
        // A receiver registered by an earlier call is removed first, so each broadcast arrives once.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mThreatBroadcastReceiver);
        // Uses the receiver built by the factory; LocalBroadcastManager delivers only broadcasts
        // sent within this app's process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mThreatBroadcastReceiver, intentFilter);
    }

    public void unRegisterListener() {
        // Clearing the listener first means a broadcast already in flight is dropped by the
        // receiver's null check.
        mThreatResult = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mThreatBroadcastReceiver);
    }

    /**
     * Rebuilds app threats from cached rows, keeping only rows whose package is still installed
     * with the same first-install time recorded in the cache.
     */
    public List<AppThreat> getAppThreats() {
        List<AppThreat> appThreats = new ArrayList<AppThreat>();
        RealmResults<AppThreatCache> results = mRealm.where(AppThreatCache.class).findAll();
        for (int i = 0; i < results.size(); i++) {
            AppThreatCache app = results.get(i);
            if (app == null) continue;
            // Live package details come from the package manager, so name and version reflect the
            // app as installed now.
            App packageInfo = DeviceApps.GetInfo(mContext.getPackageManager(), app.getPackageName());
            // if application is removed..
            // if application is re-installed, installationTimeStamp will
            // definitely changed.. so need to do new threat check
            if (packageInfo == null || packageInfo.getFirstTimeInstallation() != app.getInstallationTimestamp()) {
                // A missing package or a changed install time skips the row; for example a cached
                // time of 1000 against a live time of 2000 means the app was reinstalled and needs
                // a new check. The row itself stays in Realm.
                continue;
            } else {
                // The cached SHA-256 fills in only when the live lookup produced none.
                if (packageInfo.getSHA256() == null) packageInfo.setSHA256(app.getSha256());
                AppThreat threat = new AppThreat(packageInfo);
                threat.setThreatCategory(ThreatCategory.APPLICATION);
                threat.setVtPositives(app.getVtPositives());
                threat.setVtTotal(app.getVtTotal());
                // Type and severity are stored as names and turned back into enum constants, so
                // stored names must match current constants.
                threat.setThreatType(ThreatType.valueOf(app.getType()));
                threat.setSeverity(ThreatSeverity.valueOf(app.getSeverity()));
                threat.setConvictedBy(app.getConvictedBy());
                appThreats.add(threat);
            }
        }
        return appThreats;
    }

    /**
     * Returns one DeviceThreat per cached row, with no filtering against the current device state.
     */
    public List<DeviceThreat> getDeviceThreats() {
        List<DeviceThreat> deviceThreats = new ArrayList<DeviceThreat>();
        RealmResults<DeviceThreatCache> results = mRealm.where(DeviceThreatCache.class).findAll();
        for (int i = 0; i < results.size(); i++) {
            DeviceThreatCache deviceThreatCache = results.get(i);
            if (deviceThreatCache == null) continue;
            else {
                DeviceThreat deviceThreat = new DeviceThreat();
                deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
                deviceThreat.setThreatType(ThreatType.valueOf(deviceThreatCache.getType()));
                deviceThreat.setSeverity(ThreatSeverity.valueOf(deviceThreatCache.getSeverity()));
                deviceThreat.setReason(deviceThreatCache.getReason());
                // A null or empty affected list leaves the threat's affected packages unset rather
                // than set to an empty list.
                if (deviceThreatCache.getAffectedPackages() != null && deviceThreatCache.getAffectedPackages().size() > 0) {
                    ArrayList<App> packageList = new ArrayList<>();
                    for (int j = 0; j < deviceThreatCache.getAffectedPackages().size(); j++) {
                        // Each stored package name is looked up again, so packageList holds one
                        // entry per stored name in stored order.
                        App packageInfo = DeviceApps.GetInfo(mContext.getPackageManager(), deviceThreatCache.getAffectedPackages().get(j));
                        packageList.add(packageInfo);
                    }
                    deviceThreat.setAffectedPackages(packageList);
                }
                deviceThreats.add(deviceThreat);
            }
        }
        return deviceThreats;
    }

    /**
     * Rebuilds network threats from cached rows, copying certificate lists into arrays and parsing
     * stored ARP text back into entries.
     */
    public List<NetworkThreat> getNetworkThreats() {
        List<NetworkThreat> networkThreats = new ArrayList<NetworkThreat>();
        RealmResults<NetworkThreatCache> results = mRealm.where(NetworkThreatCache.class).findAll();
        for (int i = 0; i < results.size(); i++) {
            NetworkThreatCache networkThreatCache = results.get(i);
            if (networkThreatCache == null) continue;
            else {
                NetworkThreat networkThreat = new NetworkThreat(networkThreatCache.getSsid(), networkThreatCache.getBssid());
                networkThreat.setOpenNetwork(networkThreatCache.isOpenNetwork());
                networkThreat.setHttpsDomain(networkThreatCache.getHttpsDomain());

                if (networkThreatCache.getHttpsCertIssuer() != null && networkThreatCache.getHttpsCertIssuer().size() > 0) {
                    // The array matches the cached list's size; two stored issuers give an array
                    // of length two filled in order.
                    String[] certIssuer = new String[networkThreatCache.getHttpsCertIssuer().size()];
                    for (int j = 0; j < networkThreatCache.getHttpsCertIssuer().size(); j++)
                        certIssuer[j] = networkThreatCache.getHttpsCertIssuer().get(j);
                    networkThreat.setHttpsCertIssuer(certIssuer);
                }

                if (networkThreatCache.getHttpsCertSubject() != null && networkThreatCache.getHttpsCertSubject().size() > 0) {
                    String[] certSubject = new String[networkThreatCache.getHttpsCertSubject().size()];
                    for (int j = 0; j < networkThreatCache.getHttpsCertSubject().size(); j++)
                        certSubject[j] = networkThreatCache.getHttpsCertSubject().get(j);
                    networkThreat.setHttpsCertSubject(certSubject); // the subjects, not a second copy into the issuers
                }

                if (networkThreatCache.getHttpsCertSHA1() != null && networkThreatCache.getHttpsCertSHA1().size() > 0) {
                    String[] certSHA1 = new String[networkThreatCache.getHttpsCertSHA1().size()];
                    for (int j = 0; j < networkThreatCache.getHttpsCertSHA1().size(); j++)
                        certSHA1[j] = networkThreatCache.getHttpsCertSHA1().get(j);
                    networkThreat.setHttpsCertSHA1(certSHA1);
                }

                // ARP entries are cached as a single string and split back by
                // ArpEntry.FromStringMultipleEntries; a null or empty string leaves them unset.
                if (!TextUtils.isEmpty(networkThreatCache.getArpEntries())) {
                    ArrayList<ArpEntry> arpEntries = ArpEntry.FromStringMultipleEntries(networkThreatCache.getArpEntries());
                    networkThreat.setARPEntries(arpEntries);
                }
                // Port, MAC address and address are copied as stored, without checks.
                networkThreat.setAttackerPort(networkThreatCache.getAttackerPort());
                networkThreat.setAttackerMACAddress(networkThreatCache.getAttackerMACAddress());
                networkThreat.setAttackerAddress(networkThreatCache.getAttackerAddress());

                networkThreat.setThreatCategory(ThreatCategory.NETWORK);
                // Severity and type must be valid enum names, the same rule as in the other cache
                // getters.
                networkThreat.setSeverity(ThreatSeverity.valueOf(networkThreatCache.getSeverity()));
                networkThreat.setThreatType(ThreatType.valueOf(networkThreatCache.getType()));

                networkThreats.add(networkThreat);
            }
        }
        return networkThreats;
    }

    public String[] getWhitelistedSSID() {
        return mWhitelistedSSID;
    }

    public void setWhitelistedSSID(String[] whitelistedSSID) {
        mWhitelistedSSID = whitelistedSSID;
    }

    public String[] getBlacklistedSSID() {
        return mBlacklistedSSID;
    }

    public void setBlacklistedSSID(String[] blacklistedSSID) {
        mBlacklistedSSID = blacklistedSSID;
    }

    public String[] getBlacklistedBSSID() {
        return mBlacklistedBSSID;
    }

    public void setBlacklistedBSSID(String[] blacklistedBSSID) {
        mBlacklistedBSSID = blacklistedBSSID;
    }

    public WiFiRule.BlacklistRule getBlacklistedRule() {
        return mBlacklistedRule;
    }

    public void setBlacklistedRule(WiFiRule.BlacklistRule blacklistedRule) {
        mBlacklistedRule = blacklistedRule;
    }

    public void setWhitelistedApps(String[] whitelistedApps) {
        mWhitelistedApps = whitelistedApps;
    }

    public void setWhitelistedCertificates(String[] whitelistedCertificates) {
        mWhitelistedCertificates = whitelistedCertificates;
    }

    public String[] getBlacklistedApps() {
        return mBlacklistedApps;
    }

    public void setBlacklistedApps(String[] blacklistedApps) {
        this.mBlacklistedApps = blacklistedApps;
    }

    public String getBenchmarkSecureURL() {
        return mBenchmarkSecureURL;
    }

    public void setBenchmarkURL(String secureURL, String insecureURL, String[] hash) {
        // The secure URL, insecure URL and certificate hashes are always set together and read
        // together by the network collector.
        mBenchmarkSecureURL = secureURL;
        mBenchmarkInsecureURL = insecureURL;
        mBenchmarkCertificateHash = hash;
    }

    public boolean isDeepPineAppleCheck() {
        return mDeepPineAppleCheck;
    }

    public void setDeepPineAppleCheck(boolean deepPineAppleCheck) {
        mDeepPineAppleCheck = deepPineAppleCheck;
    }

    public String[] getHttpsCertificateHash() {
        // Returns the certificate hashes given to setBenchmarkURL, the same array used for the
        // benchmark check.
        return mBenchmarkCertificateHash;
    }

    public String getAppInsightURL() {
        return mAppInsightURL;
    }

    public void setAppInsightURL(String appInsightURL) {
        mAppInsightURL = appInsightURL;
    }

    public String[] getNetworkWhitelistedCertificateHash() {
        return mNetworkWhitelistedCertificateHash;
    }

    public void setNetworkWhitelistedCertificateHash(String[] whitelistedCertificateHash) {
        mNetworkWhitelistedCertificateHash = whitelistedCertificateHash;
    }

    public float getVTScore() {
        return mVTScore;
    }

    public void setVTScore(float score) {
        // Only forwarded to the service at init; the on-demand checks do not read it.
        mVTScore = score;
    }

    public int getMinAPILevel() {
        return minAPILevel;
    }

    public void setMinAPILevel(int minAPILevel) {
        // Read by both the on-demand device checks and init, so a change takes effect on the next
        // check without restarting.
        this.minAPILevel = minAPILevel;
    }

    public String[] getWhitelistedAdminPackages() {
        return mWhitelistedAdminPackages;
    }

    public void setWhitelistedAdminPackages(String[] whitelistedAdminPackages) {
        mWhitelistedAdminPackages = whitelistedAdminPackages;
    }

    public ArrayList<Pair<String, String>> getFakeCorporateWiFi() {
        // Returns the live list rather than a copy, so changes made through it reach later checks
        // and init.
        return mFakeCorporateWiFi;
    }

    public void setFakeCorporateWiFi(ArrayList<Pair<String, String>> fakeCorporateWiFi) {
        // Replaces contents in place; passing the list returned by getFakeCorporateWiFi clears it
        // before the copy, leaving it empty, and a null argument makes addAll throw.
        mFakeCorporateWiFi.clear();
        mFakeCorporateWiFi.addAll(fakeCorporateWiFi);
    }

    /**
     * Callbacks arrive from the broadcast receiver, which LocalBroadcastManager runs on the main
     * thread, and from healthCheck through the handler's thread.
     */
    public interface ThreatResult {
        void threatParametersUpdated();
        void systemAlerts(Alert alert);
        void appThreats(ArrayList<AppThreat> list);
        void appInstallationStatusChanged(String packageName, boolean installed);
        void networkThreats(ArrayList<NetworkThreat> list);
        void deviceThreats(ArrayList<DeviceThreat> list);
    }
}
