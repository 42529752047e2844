/*
 * Runs a background Android service that schedules periodic app, network and device checks on
 * their own handler threads and relays the results to the host app through local broadcasts.
 * Callers configure it through the static Start methods, which pack every setting into intent
 * extras. onStartCommand unpacks those extras and pushes them into the handlers on every start,
 * but creates the device handler only on the first one. The handlers report back through the three
 * listener interfaces. Device and network results are written to the Realm cache on the thread
 * that created mHandler before they are broadcast. A Stop intent sets serviceReleased, which
 * silences all later broadcasts, and onDestroy stops the executor, quits the threads and closes
 * Realm.
 */
package com.zennorex.active.shield.engine;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Pair;

import com.zennorex.active.shield.engine.db.model.DeviceThreatCache;
import com.zennorex.active.shield.engine.db.model.NetworkThreatCache;
import com.zennorex.active.shield.engine.handlers.AppServiceHandler;
import com.zennorex.active.shield.engine.handlers.DeviceServiceHandler;
import com.zennorex.active.shield.engine.handlers.ExecutorServiceHandler;
import com.zennorex.active.shield.engine.handlers.NetworkServiceHandler;
import com.zennorex.active.shield.engine.network.ArpEntry;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.upload.APKUploader;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RomanEmpireService extends Service implements AppServiceHandler.AppThreatListener, DeviceServiceHandler.DeviceThreatListener, NetworkServiceHandler.NetworkThreatListener
{
    /**
     * Extra keys shared by StartImpl, which writes them, and onStartCommand, which reads them. A
     * key changed on one side only makes the other side fall back to its default or null.
     */
    public static final String EXTRA_FORCE_CHECK = "force_check";
    public static final String EXTRA_RELEASE = "release";
    public static final String EXTRA_APP_CHECK_INTERVAL = "app_check_interval";
    public static final String EXTRA_NETWORK_CHECK_INTERVAL = "network_check_interval";
    public static final String EXTRA_DEVICE_CHECK_INTERVAL = "device_check_interval";
    public static final String EXTRA_THREAT_CATEGORY = "threat_category";
    public static final String EXTRA_WHITELISTED_APPS = "white_listed_apps";
    public static final String EXTRA_BLACKLISTED_APPS = "black_listed_apps";
    public static final String EXTRA_WHITELISTED_SSID = "white_listed_ssid";
    public static final String EXTRA_BLACKLISTED_SSID = "black_listed_ssid";
    public static final String EXTRA_BLACKLISTED_BSSID = "black_listed_bssid";
    public static final String EXTRA_FAKE_WIFI_DATA = "fake_wifi_data";
    public static final String EXTRA_WHITELISTED_CERTIFICATES = "white_listed_certificates";
    public static final String EXTRA_SIGNING_CERTIFICATE = "app_signing_certificate";
    /**
     * Action strings for the LocalBroadcastManager intents this service sends. Receivers in the
     * host app must register for exactly these values.
     */
    public static final String EXTRA_THREAT_FOUND_ACTION = "com.zennorex.workspace.lib.THREAT_FOUND";
    public static final String EXTRA_PARAMETER_SET_ACTION = "com.zennorex.workspace.lib.PARAMETER_SET";
    public static final String EXTRA_THREAT = "threat";
    public static final String EXTRA_DEVICE_ADMIN = "device_admin";
    public static final String EXTRA_SYSTEM_ALERT = "system_alert";
    public static final String EXTRA_WIFI_SSID = "wifi_ssid";
    public static final String EXTRA_WIFI_BSSID = "wifi_bssid";
    public static final String EXTRA_WIFI_OPEN = "wifi_open";
    public static final String EXTRA_BLACKLIST_RULE = "black_list_rule";
    public static final String EXTRA_WHITELISTED_ADMIN_PACKAGES = "white_listed_admin_packages";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_BENCH_MARK_URL = "benchmark_url";
    public static final String EXTRA_BENCH_MARK_INSECURE_URL = "in_secure_benchmark_url";
    public static final String EXTRA_BENCH_MARK_CERT_HASH = "benchmark_cert_hash";
    public static final String EXTRA_NETWORK_CERT_WHITELIST = "network_white_list_hash";
    public static final String EXTRA_APP_INSIGHT = "app_insight_url";
    public static final String EXTRA_DETECT_PORT_SCANNING = "detect_port_scanning";
    public static final String EXTRA_DEEP_PINEAPPLE = "deep_pine_apple";
    public static final String EXTRA_INSTALLATION_STATUS_ACTION = "com.zennorex.workspace.lib.INSTALLATION_STATUS";
    public static final String EXTRA_INSTALLATION_PACKAGE = "installation_package";
    public static final String EXTRA_INSTALLATION_ADDED = "installation_added";
    public static final String EXTRA_VT_SCORE = "vt_score";
    public static final String EXTRA_MIN_API_LEVEL = "min_api_level";
    public static final String EXTRA_SAFETY_NET_API_KEY = "safety_net_api_key";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUB_TITLE = "subtitle";

    /**
     * Index 0 is the channel id, used both by the notification builder and by the channel created
     * on O and later. Index 1 is the channel's user-visible name.
     */
    private final static String[] ENGINE_CHANNEL = new String[]{"id1", "Engine"};

    /**
     * Passed to startForeground, which needs a non-zero id. Reusing the same id on each start
     * replaces the one ongoing notification instead of adding more.
     */
    public final static int ON_GOING_NOTIFICATION_ID = 4006;

    public static final String EXTRA_NOTIFICATION_ACTIVITY = "notification_activity";
    public static final String EXTRA_APK_UPLOADER = "apk_uploader";

    private AppServiceHandler mAppServiceHandler;
    private NetworkServiceHandler mNetworkServiceHandler;
    private DeviceServiceHandler mDeviceServiceHandler;
    private ExecutorServiceHandler mExecutorServiceHandler;

    /**
     * The device thread is created lazily in onStartCommand, so it can still be null when
     * onDestroy runs. The other three are started in onCreate.
     */
    HandlerThread appThreatThread, deviceThreatThread, networkThreatThread, executorThread;

    /**
     * Set by a release intent and checked by every report method. No shown code sets it back to
     * false, so once released, this instance broadcasts nothing more.
     */
    private boolean serviceReleased = false;

    /**
     * Opened in onCreate on the thread that created mHandler. Every write goes through
     * mHandler.post because a Realm instance may only be used on the thread that opened it.
     */
    private Realm mRealm;

    /**
     * Built with no looper argument, so it is bound to the looper of the thread running onCreate,
     * which is the service's main thread.
     */
    private Handler mHandler;

    /**
     * Packs every setting into one explicit intent. blacklistRule must not be null, because its
     * toString result is what gets stored. The device admin receiver and notification activity are
     * added only when non-null, and onStartCommand reads absent extras as null. apkUploader
     * travels as a Parcelable and is read back with getParcelableExtra.
     */
    private static void StartImpl(Context context, boolean forceCheck, String deviceID, String deviceAdminReceiverClassName, String[] applicationSigningCertificates, String notificationActivity, String title, String subTitle, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String[] whiteListedApps, String[] whiteListedAdminPackages, String[] blackListedApps, String[] whiteListedCertificates, String[] whiteListedSSIDs, String[] blackListedSSIDs, String[] blackListedBSSIDs, WiFiRule.BlacklistRule blacklistRule, String fakeCorporateWiFi, boolean detectPortScanning, boolean deepPineAppleCheck, String benchmarkURL, String insecureBenchmarkURL, String[] benchmarkCertificateHash, String[] networkWhiteListedCertHash, String appInsightURL, float vtRatio, int minApiLevel, String safetyNetAPIKey, APKUploader apkUploader)
    {
        Intent intent = new Intent(context, RomanEmpireService.class);
        intent.putExtra(EXTRA_FORCE_CHECK, forceCheck);
        intent.putExtra(EXTRA_DEVICE_ID, deviceID);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUB_TITLE, subTitle);
        intent.putExtra(EXTRA_APP_CHECK_INTERVAL, appCheckInterval);
        intent.putExtra(EXTRA_NETWORK_CHECK_INTERVAL, networkCheckInterval);
        intent.putExtra(EXTRA_DEVICE_CHECK_INTERVAL, deviceCheckInterval);
        intent.putExtra(EXTRA_WHITELISTED_APPS, whiteListedApps);
        intent.putExtra(EXTRA_WHITELISTED_ADMIN_PACKAGES, whiteListedAdminPackages);
        intent.putExtra(EXTRA_SIGNING_CERTIFICATE, applicationSigningCertificates);
        intent.putExtra(EXTRA_BLACKLISTED_APPS, blackListedApps);
        intent.putExtra(EXTRA_WHITELISTED_CERTIFICATES, whiteListedCertificates);
        intent.putExtra(EXTRA_WHITELISTED_SSID, whiteListedSSIDs);
        intent.putExtra(EXTRA_BLACKLISTED_SSID, blackListedSSIDs);
        intent.putExtra(EXTRA_BLACKLISTED_BSSID, blackListedBSSIDs);
        intent.putExtra(EXTRA_BLACKLIST_RULE, blacklistRule.toString());
        intent.putExtra(EXTRA_FAKE_WIFI_DATA, fakeCorporateWiFi);
        intent.putExtra(EXTRA_BENCH_MARK_URL, benchmarkURL);
        intent.putExtra(EXTRA_BENCH_MARK_INSECURE_URL, insecureBenchmarkURL);
        intent.putExtra(EXTRA_BENCH_MARK_CERT_HASH, benchmarkCertificateHash);
        intent.putExtra(EXTRA_NETWORK_CERT_WHITELIST, networkWhiteListedCertHash);
        intent.putExtra(EXTRA_APP_INSIGHT, appInsightURL);
        intent.putExtra(EXTRA_DETECT_PORT_SCANNING, detectPortScanning);
        intent.putExtra(EXTRA_DEEP_PINEAPPLE, deepPineAppleCheck);
        intent.putExtra(EXTRA_VT_SCORE, vtRatio);
        intent.putExtra(EXTRA_MIN_API_LEVEL, minApiLevel);
        intent.putExtra(EXTRA_SAFETY_NET_API_KEY, safetyNetAPIKey);
        intent.putExtra(EXTRA_APK_UPLOADER, apkUploader);

        if(deviceAdminReceiverClassName != null)
            intent.putExtra(EXTRA_DEVICE_ADMIN, deviceAdminReceiverClassName);

        if(notificationActivity != null)
            intent.putExtra(EXTRA_NOTIFICATION_ACTIVITY, notificationActivity);

        // From O on, a service started with startForegroundService must call startForeground soon
        // after starting. onStartCommand does this in its own O branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Only the activity's class name is kept, because onStartCommand rebuilds the notification
     * intent with Class.forName. A null activity yields no content intent on the notification.
     */
    public static void Start(Context context, boolean forceCheck, String deviceID, String deviceAdminReceiverClassName, String[] applicationSigningCertificates, Activity notificationActivity, String title, String subTitle, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String[] whiteListedApps, String[] whiteListedAdminPackages, String[] blackListedApps, String[] whiteListedCertificates, String[] whiteListedSSIDs, String[] blackListedSSIDs, String[] blackListedBSSIDs, WiFiRule.BlacklistRule blacklistRule, String fakeCorporateWiFi, boolean detectPortScanning, boolean deepPineAppleCheck, String benchmarkURL, String insecureBenchmarkURL, String[] benchmarkCertificateHash, String[] networkWhiteListedCertHash, String appInsightURL, float vtRatio, int minApiLevel, String safetyNetAPIKey, APKUploader apkUploader)
    {
        String notificationActivityClassName = notificationActivity != null ? notificationActivity.getClass().getName() : null;
        StartImpl(context, forceCheck, deviceID, deviceAdminReceiverClassName, applicationSigningCertificates, notificationActivityClassName, title, subTitle,  appCheckInterval,  networkCheckInterval,  deviceCheckInterval, whiteListedApps, whiteListedAdminPackages, blackListedApps, whiteListedCertificates, whiteListedSSIDs,  blackListedSSIDs,  blackListedBSSIDs, blacklistRule, fakeCorporateWiFi, detectPortScanning, deepPineAppleCheck,  benchmarkURL,  insecureBenchmarkURL,  benchmarkCertificateHash,  networkWhiteListedCertHash,  appInsightURL,  vtRatio,  minApiLevel,  safetyNetAPIKey, apkUploader);
    }

    /**
     * notificationActivity must be a fully qualified class name that Class.forName can load.
     * Otherwise onStartCommand logs the error and posts the notification without a content intent.
     */
    public static void Start(Context context, boolean forceCheck, String deviceID, String deviceAdminReceiverClassName, String[] applicationSigningCertificates, String notificationActivity, String title, String subTitle, long appCheckInterval, long networkCheckInterval, long deviceCheckInterval, String[] whiteListedApps, String[] whiteListedAdminPackages, String[] blackListedApps, String[] whiteListedCertificates, String[] whiteListedSSIDs, String[] blackListedSSIDs, String[] blackListedBSSIDs, WiFiRule.BlacklistRule blacklistRule, String fakeCorporateWiFi, boolean detectPortScanning, boolean deepPineAppleCheck, String benchmarkURL, String insecureBenchmarkURL, String[] benchmarkCertificateHash, String[] networkWhiteListedCertHash, String appInsightURL, float vtRatio, int minApiLevel, String safetyNetAPIKey, APKUploader apkUploader)
    {
        StartImpl(context, forceCheck, deviceID, deviceAdminReceiverClassName, applicationSigningCertificates, notificationActivity, title, subTitle,  appCheckInterval,  networkCheckInterval,  deviceCheckInterval, whiteListedApps, whiteListedAdminPackages, blackListedApps, whiteListedCertificates, whiteListedSSIDs,  blackListedSSIDs,  blackListedBSSIDs, blacklistRule, fakeCorporateWiFi, detectPortScanning, deepPineAppleCheck,  benchmarkURL,  insecureBenchmarkURL,  benchmarkCertificateHash,  networkWhiteListedCertHash,  appInsightURL,  vtRatio,  minApiLevel,  safetyNetAPIKey, apkUploader);
    }

    /**
     * Stopping goes through onStartCommand, not stopService, so the service itself sets
     * serviceReleased before it shuts down. The intent carries only EXTRA_RELEASE, so none of the
     * configuration is touched.
     */
    public static void Stop(Context context)
    {
        Intent intent = new Intent(context, RomanEmpireService.class);
        intent.putExtra(EXTRA_RELEASE, true);
        context.startService(intent);
    }

    @Override
    public void onCreate()
    {
        // Realm must be initialised before getInstance. The configuration comes from EngineModule,
        // so the cache models used below must belong to it.
        Realm.init(getApplicationContext());
        mRealm = Realm.getInstance(EngineModule.GetConfiguration());
        mHandler = new Handler();
        // The app, network and executor threads start here. The device thread waits for the first
        // start intent, because DeviceServiceHandler's constructor needs values taken from that
        // intent.
        appThreatThread = new HandlerThread(AppServiceHandler.TAG, Thread.MAX_PRIORITY);
        appThreatThread.start();
        networkThreatThread = new HandlerThread(NetworkServiceHandler.TAG, Thread.MAX_PRIORITY);
        networkThreatThread.start();

        executorThread = new HandlerThread(ExecutorServiceHandler.TAG, Thread.MAX_PRIORITY);
        executorThread.start();

        mAppServiceHandler = new AppServiceHandler(getApplicationContext(), appThreatThread.getLooper(), this);
        // The same 0.3 default that onStartCommand uses when the VT extra is absent. It is
        // overwritten on every start.
        mAppServiceHandler.setVTRatio(0.3f);
        mNetworkServiceHandler = new NetworkServiceHandler(getApplicationContext(), networkThreatThread.getLooper(), this);
        mAppServiceHandler.registerReceiver();

        // The executor gets the app handler in its constructor and the network handler through a
        // setter. It has no device handler until the first start command creates one.
        mExecutorServiceHandler = new ExecutorServiceHandler(executorThread.getLooper(), mAppServiceHandler);
        mExecutorServiceHandler.setNetworkHandler(mNetworkServiceHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no configuration, so the service returns without touching the
        // handlers and asks not to be restarted for it.
        if(intent == null)
        {
            return Service.START_NOT_STICKY;
        }

        // The release branch returns before any settings are read, so the handlers keep their
        // current configuration until onDestroy tears them down.
        boolean release = intent.getBooleanExtra(EXTRA_RELEASE, false);
        if(release)
        {
            Context context = getApplicationContext();
            stopService(new Intent(context, RomanEmpireService.class));
            serviceReleased = true;
            return START_NOT_STICKY;
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        String subTitle = intent.getStringExtra(EXTRA_SUB_TITLE);

        // The foreground notification is only posted on O and later, where the service was started
        // with startForegroundService and must call startForeground. Without a notification
        // activity class the notification opens nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent notificationActivity = null;
            try
            {
                // An absent extra leaves notificationActivity null, which getScanningNotification
                // turns into a notification with no content intent.
                if(intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY) != null)
                    notificationActivity = new Intent(RomanEmpireService.this, Class.forName(intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY)));
            }
            catch (ClassNotFoundException e)
            {
                // An unknown class name only logs, as if no class were given.
                KLog.e();
            }
            startForeground(ON_GOING_NOTIFICATION_ID, getScanningNotification(notificationActivity, title, subTitle));
        }

        APKUploader apkUploader = intent.getParcelableExtra(EXTRA_APK_UPLOADER);
        String safetyNetAPIKey = intent.getStringExtra(EXTRA_SAFETY_NET_API_KEY);

        boolean forceCheck = intent.getBooleanExtra(EXTRA_FORCE_CHECK, false);
        // Intents built by StartImpl always carry these extras, so the defaults here only matter
        // for start intents built some other way.
        int minAPILevel = intent.getIntExtra(EXTRA_MIN_API_LEVEL, -1);
        float vtRatio = intent.getFloatExtra(EXTRA_VT_SCORE, 0.3f);
        boolean detectPortScanning = intent.getBooleanExtra(EXTRA_DETECT_PORT_SCANNING, false);
        boolean deepPineAppleCheck = intent.getBooleanExtra(EXTRA_DEEP_PINEAPPLE, false);
        String benchmarkURL = intent.getStringExtra(EXTRA_BENCH_MARK_URL);
        String insecureBenchmarkURL = intent.getStringExtra(EXTRA_BENCH_MARK_INSECURE_URL);
        String[] benchmarkCertificateHash = intent.getStringArrayExtra(EXTRA_BENCH_MARK_CERT_HASH);
        String[] networkWhiteListedCertHash = intent.getStringArrayExtra(EXTRA_NETWORK_CERT_WHITELIST);
        String appInsightURL = intent.getStringExtra(EXTRA_APP_INSIGHT);
        // Intervals are in milliseconds. Absent extras default to one minute.
        long appCheckInterval = intent.getLongExtra(EXTRA_APP_CHECK_INTERVAL, DateUtils.MINUTE_IN_MILLIS);
        long networkCheckInterval = intent.getLongExtra(EXTRA_NETWORK_CHECK_INTERVAL, DateUtils.MINUTE_IN_MILLIS);
        long deviceCheckInterval = intent.getLongExtra(EXTRA_DEVICE_CHECK_INTERVAL, DateUtils.MINUTE_IN_MILLIS);
        String[] blacklistedApps = intent.getStringArrayExtra(EXTRA_BLACKLISTED_APPS);
        String[] whiteListedApps = intent.getStringArrayExtra(EXTRA_WHITELISTED_APPS);
        String[] whiteListedAdminPackages = intent.getStringArrayExtra(EXTRA_WHITELISTED_ADMIN_PACKAGES);
        String[] whiteListedCertificates = intent.getStringArrayExtra(EXTRA_WHITELISTED_CERTIFICATES);
        String[] whiteListedSSIDs = intent.getStringArrayExtra(EXTRA_WHITELISTED_SSID);
        String[] blacklistedSSIDs = intent.getStringArrayExtra(EXTRA_BLACKLISTED_SSID);
        String[] blacklistedBSSIDs = intent.getStringArrayExtra(EXTRA_BLACKLISTED_BSSID);
        String[] appSigningCertificate = intent.getStringArrayExtra(EXTRA_SIGNING_CERTIFICATE);
        String blackListRuleString = intent.getStringExtra(EXTRA_BLACKLIST_RULE);
        // StartImpl stores blacklistRule.toString(), so the value is matched back against
        // ONLY_ALLOW and DISALLOW. Any other string, or an absent extra, leaves NONE.
        WiFiRule.BlacklistRule blacklistRule = WiFiRule.BlacklistRule.NONE;
        if(blackListRuleString != null)
        {
            if(WiFiRule.BlacklistRule.ONLY_ALLOW.toString().equals(blackListRuleString))
            {
                blacklistRule = WiFiRule.BlacklistRule.ONLY_ALLOW;
            }
            else if(WiFiRule.BlacklistRule.DISALLOW.toString().equals(blackListRuleString))
            {
                blacklistRule = WiFiRule.BlacklistRule.DISALLOW;
            }
        }
        String rawFakeCorporateWiFiData = intent.getStringExtra(EXTRA_FAKE_WIFI_DATA);
        ArrayList<Pair<String, String>> fakeCorporateWiFiData =  WiFiRule.GetFakeCorporateWiFiDataFromRawData(rawFakeCorporateWiFiData);

        String deviceAdminReceiver = intent.getStringExtra(EXTRA_DEVICE_ADMIN);

        // The first start builds the device handler with the device id, signing certificates and
        // admin receiver, and hands it to the executor. Later starts update only the whitelists,
        // minimum API level, SafetyNet key and admin receiver. A changed device id or changed
        // signing certificates in a later start are never applied.
        if(mDeviceServiceHandler == null)
        {
            deviceThreatThread = new HandlerThread(DeviceServiceHandler.TAG, Thread.MAX_PRIORITY);
            deviceThreatThread.start();

            mDeviceServiceHandler = new DeviceServiceHandler(getApplicationContext(), deviceThreatThread.getLooper(), intent.getStringExtra(EXTRA_DEVICE_ID), appSigningCertificate, deviceAdminReceiver, this, whiteListedAdminPackages, whiteListedCertificates);
            mDeviceServiceHandler.setMinAPILevel(minAPILevel);
            mDeviceServiceHandler.setSafetyNetAPIKey(safetyNetAPIKey);
            mExecutorServiceHandler.setDeviceHandler(mDeviceServiceHandler);
        }
        else
        {
            mDeviceServiceHandler.setWhitelistedParameters(whiteListedAdminPackages, whiteListedCertificates);
            mDeviceServiceHandler.setMinAPILevel(minAPILevel);
            mDeviceServiceHandler.setSafetyNetAPIKey(safetyNetAPIKey);
            mDeviceServiceHandler.setDeviceAdminReceiverClass(deviceAdminReceiver);
        }

        // App and network settings are re-applied on every start, so each new Start call replaces
        // the previous values, including with null where the caller passed null.
        mAppServiceHandler.setVTRatio(vtRatio);
        mAppServiceHandler.setAppInsightURL(appInsightURL);
        mAppServiceHandler.setBlacklistedApps(blacklistedApps);
        mAppServiceHandler.setWhitelistedApps(whiteListedApps);
        mAppServiceHandler.setTenantInformation(apkUploader);

        mNetworkServiceHandler.setBenchmarkURL(benchmarkURL, insecureBenchmarkURL, benchmarkCertificateHash);
        mNetworkServiceHandler.setWhitelistedSSID(whiteListedSSIDs);
        mNetworkServiceHandler.setBlacklistedSSID(blacklistedSSIDs);
        mNetworkServiceHandler.setBlacklistedBSSID(blacklistedBSSIDs);
        mNetworkServiceHandler.setBlacklistedRule(blacklistRule);
        mNetworkServiceHandler.setWhitelistedCertificateHash(networkWhiteListedCertHash);
        mNetworkServiceHandler.setDeepPineAppleCheck(deepPineAppleCheck);
        mNetworkServiceHandler.setFakeCorporateWiFiData(fakeCorporateWiFiData);

        // Port scanning is switched explicitly on every start, so a later Start with the flag off
        // stops detection that an earlier one had begun.
        if(detectPortScanning)
        {
            mNetworkServiceHandler.startPortScanningDetection();
        }
        else
        {
            mNetworkServiceHandler.stopPortScanningDetection();
        }

        // The intervals are set before the start message is queued, so the scheduled checks use
        // this start's values.
        mExecutorServiceHandler.setInterval(appCheckInterval, networkCheckInterval, deviceCheckInterval);
        // message 1 starts the periodic checks
        mExecutorServiceHandler.sendEmptyMessage(1);
        // Sent only after all handlers hold the new parameters, so receivers can treat it as a
        // signal that configuration is complete.
        reportNewThreatParametersAssigned();

        // Runs after configuration, so the immediate check already uses this intent's settings.
        if(forceCheck)
        {
            forceScan();
        }

        // If the process is killed, the system restarts the service and delivers this last intent
        // again, so the whole configuration is rebuilt from the same extras.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Builds the low-priority ongoing notification and, on O and later, makes sure its channel
     * exists before startForeground posts it. On older versions the channel id given to the
     * builder is ignored and setPriority decides how the notification is shown.
     */
    public Notification getScanningNotification(Intent notificationActivity, String title, String subTitle)
    {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 and flags 0: every call asks for the same PendingIntent slot. No activity
        // gives no content intent.
        PendingIntent pendingIntent = notificationActivity != null ? PendingIntent.getActivity(getApplicationContext(), 0, notificationActivity, 0) : null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ENGINE_CHANNEL[0]);
        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setSmallIcon(R.drawable.ic_protect);
        builder.setContentIntent(pendingIntent);
        builder.setTicker("");

        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(ENGINE_CHANNEL[0], ENGINE_CHANNEL[1], NotificationManager.IMPORTANCE_LOW);
            if(notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }

        return notification;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands back the service object itself, so a bound client can call public methods such as
        // forceScan directly. Casting the binder this way only works for clients in the same
        // process.
        return mBinder;
    }

    private final IBinder mBinder = new RomanEmpireBinder();

    public class RomanEmpireBinder extends Binder
    {
        public RomanEmpireService getService()
        {
            return RomanEmpireService.this;
        }
    }

    @Override
    public void onDestroy()
    {
        // The executor is stopped first so no new checks are scheduled while the threads quit. The
        // device thread needs its null check because it exists only after a start command. Realm
        // is closed last, and runnables already queued on mHandler check isClosed and skip their
        // writes.
        KLog.d("Destroying roman empire....");
        mExecutorServiceHandler.stopAll();

        if (appThreatThread != null)
            appThreatThread.quit();

        if (networkThreatThread != null)
            networkThreatThread.quit();

        if (deviceThreatThread != null)
            deviceThreatThread.quit();

        if (executorThread != null)
            executorThread.quit();

        mRealm.close();
    }

    /**
     * App results are not cached. They are broadcast straight from the thread that delivered them.
     */
    @Override
    public synchronized void problematicApps(List<AppThreat> threats)
    {
        report(threats, ThreatCategory.APPLICATION);
    }

    @Override
    public void installationStatusChanged(String packageName, boolean added)
    {
        reportInstallationStatus(packageName, added);
    }

    /**
     * Each DeviceThreat is converted into a DeviceThreatCache on the calling thread. The Realm
     * write is then posted to mHandler's thread, which owns mRealm. synchronized only covers the
     * conversion, not the posted write. Affected packages are flattened to package names, and a
     * null list leaves that field unset.
     */
    @Override
    public synchronized void deviceThreats(final List<DeviceThreat> deviceThreats)
    {
        final ArrayList<DeviceThreatCache> newDeviceThreatList = new ArrayList<>();
        for (int i = 0; i < deviceThreats.size(); i++)
        {
            DeviceThreatCache deviceThreatCache = new DeviceThreatCache();
            deviceThreatCache.setSeverity(deviceThreats.get(i).getSeverity().toString());
            deviceThreatCache.setType(deviceThreats.get(i).getThreatType().toString());
            deviceThreatCache.setReason(deviceThreats.get(i).getReason());
            if (deviceThreats.get(i).getAffectedPackages() != null)
            {
                String[] affectedPackages = new String[deviceThreats.get(i).getAffectedPackages().size()];
                for (int j = 0; j < affectedPackages.length; j++)
                {
                    affectedPackages[j] = deviceThreats.get(i).getAffectedPackages().get(j).getPackageName();
                }
                deviceThreatCache.setAffectedPackages(affectedPackages);
            }
            newDeviceThreatList.add(deviceThreatCache);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!mRealm.isClosed())
                {
                    // The transaction deletes every cached device threat before inserting, so the
                    // cache always mirrors the latest report. For example, a report of 2 threats
                    // after an earlier one of 3 leaves exactly 2, and an empty report clears it.
                    mRealm.beginTransaction();
                    mRealm.delete(DeviceThreatCache.class);
                    if (!newDeviceThreatList.isEmpty()) {
                        mRealm.copyToRealmOrUpdate(newDeviceThreatList);
                    }
                    mRealm.commitTransaction();
                    // Broadcasting inside the runnable, after commit, means receivers are notified
                    // only once the cache already holds the same list.
                    report(deviceThreats, ThreatCategory.DEVICE);
                }
            }
        });
    }

    @Override
    public synchronized void networkIssues(final List<NetworkThreat> networks)
    {
        // Same conversion pattern as deviceThreats. Certificate issuer, subject and SHA-1 arrays
        // are copied into RealmLists only when present. ARP entries are stored as the single
        // string that ArpEntry.ToString produces.
        final ArrayList<NetworkThreatCache> newNetworkThreatCache = new ArrayList<>();
        for (int i = 0; i < networks.size(); i++)
        {
            NetworkThreatCache cache = new NetworkThreatCache();
            cache.setSeverity(networks.get(i).getSeverity().toString());
            cache.setOpenNetwork(networks.get(i).isOpenNetwork());
            cache.setHttpsDomain(networks.get(i).getHttpsDomain());
            if (networks.get(i).getHttpsCertIssuer() != null)
            {
                RealmList<String> issuers = new RealmList<>();
                issuers.addAll(Arrays.asList(networks.get(i).getHttpsCertIssuer()));
                cache.setHttpsCertIssuer(issuers);
            }

            if (networks.get(i).getHttpsCertSubject() != null)
            {
                RealmList<String> subjects = new RealmList<>();
                subjects.addAll(Arrays.asList(networks.get(i).getHttpsCertSubject()));
                cache.setHttpsCertSubject(subjects);
            }

            if (networks.get(i).getHttpsCertSHA1() != null)
            {
                RealmList<String> sha1 = new RealmList<>();
                sha1.addAll(Arrays.asList(networks.get(i).getHttpsCertSHA1()));
                cache.setHttpsCertSHA1(sha1);
            }
            cache.setArpEntries(ArpEntry.ToString(networks.get(i).getARPEntries()));
            cache.setAttackerAddress(networks.get(i).getAttackerAddress());
            cache.setAttackerMACAddress(networks.get(i).getAttackerMACAddress());
            cache.setAttackerPort(networks.get(i).getAttackerPort());
            cache.setType(networks.get(i).getThreatType().toString());
            cache.setSsid(networks.get(i).getSSID());
            cache.setBssid(networks.get(i).getBSSID());
            newNetworkThreatCache.add(cache);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!mRealm.isClosed())
                {
                    // Replaces the whole NetworkThreatCache table, so an empty report clears all
                    // cached network threats.
                    mRealm.beginTransaction();
                    mRealm.delete(NetworkThreatCache.class);
                    if (!newNetworkThreatCache.isEmpty()) {
                        mRealm.copyToRealmOrUpdate(newNetworkThreatCache);
                    }
                    mRealm.commitTransaction();
                    report(networks, ThreatCategory.NETWORK);
                }
            }
        });
    }

    @Override
    public void wifiChange(String ssid, String bssid, boolean openWiFi)
    {
        // Wi-Fi changes are not cached and go straight to a broadcast.
        reportWifiChange(ssid, bssid, openWiFi);
    }

    /**
     * Lets the host app know a start command has finished applying its parameters. Nothing is sent
     * once the service has been released.
     */
    private void reportNewThreatParametersAssigned()
    {
        if(!serviceReleased)
        {
            Intent intent = new Intent(EXTRA_PARAMETER_SET_ACTION);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * putParcelableArrayListExtra needs an ArrayList, so the list is copied into one, and each
     * Threat travels as a Parcelable. The category is sent as its string form, so receivers
     * compare it against ThreatCategory toString values.
     */
    private void report(List<? extends Threat> threats, ThreatCategory category)
    {
        if(!serviceReleased)
        {
            Intent intent = new Intent(EXTRA_THREAT_FOUND_ACTION);
            intent.putExtra(EXTRA_SYSTEM_ALERT, false);
            intent.putParcelableArrayListExtra(EXTRA_THREAT, new ArrayList<>(threats));
            intent.putExtra(EXTRA_THREAT_CATEGORY, category.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Uses its own action, separate from threat broadcasts, carrying the package name and whether
     * it was added or removed.
     */
    private void reportInstallationStatus(String packageName, boolean installed)
    {
        if(!serviceReleased)
        {
            Intent intent = new Intent(EXTRA_INSTALLATION_STATUS_ACTION);
            intent.putExtra(EXTRA_INSTALLATION_PACKAGE, packageName);
            intent.putExtra(EXTRA_INSTALLATION_ADDED, installed);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Shares the threat-found action, but EXTRA_SYSTEM_ALERT is true and it carries Wi-Fi details
     * instead of a threat list. Receivers must check that flag before reading EXTRA_THREAT.
     */
    private void reportWifiChange(String ssid, String bssid, boolean openWiFi)
    {
        if(!serviceReleased)
        {
            Intent intent = new Intent(EXTRA_THREAT_FOUND_ACTION);
            intent.putExtra(EXTRA_SYSTEM_ALERT, true);
            intent.putExtra(EXTRA_WIFI_SSID, ssid);
            intent.putExtra(EXTRA_WIFI_BSSID, bssid);
            intent.putExtra(EXTRA_WIFI_OPEN, openWiFi);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Reachable from onStartCommand when the force flag is set, and from bound clients through the
     * binder. Either way it asks the executor to run its checks immediately.
     */
    public void forceScan()
    {
        mExecutorServiceHandler.forceCheck();
    }
}
