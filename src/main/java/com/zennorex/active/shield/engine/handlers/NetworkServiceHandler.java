/*
 * Watches Wi-Fi and connectivity broadcasts and runs network threat checks as messages on this
 * handler's looper. Each check reads the current SSID, BSSID and open state, pushes them and every
 * configured list into a NetworkThreatCollector, collects threats and stores them under a lock
 * before passing a copy to the listener. An optional port-scan detector reports hits through
 * result(), which stores a port-scan threat and queues another check, and that threat joins later
 * results for a limited time. The broadcast receiver is registered in the constructor and is
 * removed, with the detector stopped, by unRegisterListener().
 */
package com.zennorex.active.shield.engine.handlers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.zennorex.active.shield.engine.handlers.Collector.NetworkThreatCollector;
import com.zennorex.active.shield.engine.network.PortScanningDetection;
import com.zennorex.active.shield.engine.network.PortScanningDetectionResponse;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.utils.NearbyWiFi;
import com.zennorex.active.shield.engine.utils.NetworkUtils;
import com.socks.library.KLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkServiceHandler extends Handler implements PortScanningDetectionResponse
{
    /**
     * Milliseconds after the detector's last hit during which the stored port-scan threat is still
     * added to each check's results.
     */
    private static final int SCANNING_THREAT_TIMEOUT = 60 * 1000;
    public static final String TAG = NetworkServiceHandler.class.getSimpleName();

    /**
     * Gets threat lists after each check and Wi-Fi change reports from the receiver; null is
     * checked before threat reports and the initial Wi-Fi report.
     */
    private NetworkThreatListener mNetworkThreatListener;
    private WiFiRule.BlacklistRule mBlacklistedRule;

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by the next check.
     */
    public String[] getWhitelistedSSID() {
        return mWhitelistedSSID;
    }

    private String [] mWhitelistedSSID;

    public void setWhitelistedSSID(String[] whitelistedSSID) {
        this.mWhitelistedSSID = whitelistedSSID;
    }


    private String[] mBlacklistedSSID;
    private String[] mBlacklistedBSSID;
    private String[] mWhitelistedCertificateHash;
    /**
     * Results of the last check; guarded by mLock, and readers only ever get copies of it.
     */
    private ArrayList<NetworkThreat> mNetworkThreats;
    /**
     * This list object is never replaced, only refilled, so the collector is handed the same
     * instance on every check.
     */
    private ArrayList<Pair<String, String>> mFakeCorporateWiFiData;
    private PortScanningDetection mPortScanningDetection;
    /**
     * Rewritten by obtainNetworkInfo() at the start of each check, and set to empty strings when
     * the device is not on Wi-Fi; the receiver compares new SSIDs against wifiName.
     */
    private String wifiName, wifiBSSID;
    private String mBenchmarkURL, mBenchmarkInsecureURL;
    private String[] mBenchmarkCertHash;
    private boolean openNetwork;
    /**
     * Shared by the looper thread, which writes mNetworkThreats, and any thread calling
     * getNetworkThreats().
     */
    private Lock mLock;
    private boolean deepPineAppleCheck = false;
    public boolean isDeepPineAppleCheck() {
        return deepPineAppleCheck;
    }

    public void setDeepPineAppleCheck(boolean deepPineAppleCheck) {
        this.deepPineAppleCheck = deepPineAppleCheck;
    }

    public void setBenchmarkURL(String benchmarkURL, String benchmarkInsecureURL, String[] benchmarkCertHash) {
        this.mBenchmarkURL = benchmarkURL;
        this.mBenchmarkInsecureURL = benchmarkInsecureURL;
        this.mBenchmarkCertHash = benchmarkCertHash;
    }

    /**
     * Replaces the contents rather than the list, so the instance handed to the collector stays
     * current; passing null makes addAll throw a NullPointerException after the old entries are
     * already cleared.
     */
    public void setFakeCorporateWiFiData(ArrayList<Pair<String, String>> data)
    {
        this.mFakeCorporateWiFiData.clear();
        this.mFakeCorporateWiFiData.addAll(data);
    }

    public String[] getWhitelistedCertificateHash() {
        return mWhitelistedCertificateHash;
    }

    public void setWhitelistedCertificateHash(String[] whitelistedCertificateHash) {
        this.mWhitelistedCertificateHash = whitelistedCertificateHash;
    }

    /**
     * networkIssues is called on the looper thread after each check; wifiChange comes from the
     * broadcast receiver and once during construction.
     */
    public interface NetworkThreatListener
    {
        void networkIssues(List<NetworkThreat> threats);
        void wifiChange(String wifiName, String wifiBSSID, boolean isOpen);
    }

    private Context mContext;
    private WifiManager mWifiManager;
    private BroadcastReceiver networkInformationListener;
    private NetworkThreat mPortScanningThreat;
    private NetworkThreatCollector mNetworkThreatCollector;

    /**
     * The listener must be set before registerNetworkListeners() runs, because it may already
     * receive a wifiChange call before the constructor returns.
     */
    public NetworkServiceHandler(Context context, Looper looper, NetworkThreatListener listener)
    {
        super(looper);
        mContext = context;
        mNetworkThreats = new ArrayList<>();
        mFakeCorporateWiFiData = new ArrayList<>();
        this.mLock = new ReentrantLock();
        this.mNetworkThreatListener = listener;
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mNetworkThreatCollector = new NetworkThreatCollector(this.mContext);
        mBlacklistedRule = WiFiRule.BlacklistRule.NONE;
        registerNetworkListeners();
    }

    public void startPortScanningDetection()
    {
        // Ports watched for incoming scan attempts
        int [] ports = {2100, 3100, 4300};
        // Only one detector runs at a time. While the field is set, later calls do nothing.
        if (mPortScanningDetection == null) {
            // Hits arrive in result(); the arguments' meaning is decided inside
            // PortScanningDetection.
            this.mPortScanningDetection = new PortScanningDetection(ports, 3, this);
            mPortScanningDetection.start();
        }
    }

    public void stopPortScanningDetection()
    {
        if (mPortScanningDetection != null) {
            mPortScanningDetection.stop();
            // A stopped detector cannot start again, so the next start makes a new one.
            mPortScanningDetection = null;
        }
    }

    /**
     * Queues an empty message instead of checking inline, so callers on any thread return at once;
     * each call queues its own check, so quick repeats run several checks in turn.
     */
    public void runNetworkChecks()
    {
        this.sendMessage(this.obtainMessage());
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Logs the time in whole seconds since the epoch.
        KLog.d("Checking network .... " , System.currentTimeMillis() / 1000);
        // Must run before the setters below so the collector sees the network as it is now, not as
        // it was at the last check.
        this.obtainNetworkInfo();
        this.mNetworkThreatCollector.setSSID(this.wifiName);
        this.mNetworkThreatCollector.setBSSID(this.wifiBSSID);
        this.mNetworkThreatCollector.setOpenNetwork(this.openNetwork);
        this.mNetworkThreatCollector.setBlackListedSSID(mBlacklistedSSID);
        this.mNetworkThreatCollector.setBlackListedBSSID(mBlacklistedBSSID);
        this.mNetworkThreatCollector.setBlacklistRule(this.mBlacklistedRule);
        this.mNetworkThreatCollector.setWhiteListedSSID(this.mWhitelistedSSID);
        this.mNetworkThreatCollector.setWhitelistedCertificateHash(this.mWhitelistedCertificateHash);
        this.mNetworkThreatCollector.setFakeCorporateWiFiData(this.mFakeCorporateWiFiData);
        this.mNetworkThreatCollector.setBenchmarkURL(this.mBenchmarkURL, this.mBenchmarkInsecureURL, this.mBenchmarkCertHash);
        mNetworkThreatCollector.setDeepPineAppleCheck(deepPineAppleCheck);
        // The field is only replaced under the lock in reportNetworkIssues().
        ArrayList<NetworkThreat> threats = mNetworkThreatCollector.collectThreats();
        this.reportNetworkIssues(threats);
    }

    /**
     * Only called from handleMessage(), so threats are always written on the looper thread.
     */
    private void reportNetworkIssues(ArrayList<NetworkThreat> threats)
    {
        mLock.lock();
        this.mNetworkThreats.clear();
        this.mNetworkThreats.addAll(threats);
        // The port-scan threat is only re-added while the last detection is at most 60 * 1000 ms =
        // 60 s old; a detection at t = 0 is still reported by a check at t = 59 s but not at t =
        // 61 s. mPortScanningThreat is assigned only in result(), which is the
        // PortScanningDetection callback.
        // While detection is stopped nothing is re-added.
        PortScanningDetection detection = this.mPortScanningDetection;
        // getLastDetectedTime() is read from a local copy of the field, so a concurrent
        // stopPortScanningDetection() setting it to null cannot fail this check halfway.
        if (this.mPortScanningThreat != null && detection != null && ((System.currentTimeMillis() - detection.getLastDetectedTime()) <= SCANNING_THREAT_TIMEOUT))
            this.mNetworkThreats.add(this.mPortScanningThreat);
        // The listener is called after the lock is released, so a listener calling
        // getNetworkThreats() does not wait on this handler. It gets a copy, which the next check
        // does not refill.
        mLock.unlock();
        if (this.mNetworkThreatListener != null)
            this.mNetworkThreatListener.networkIssues(new ArrayList<>(this.mNetworkThreats));
    }

    /**
     * Records the latest hit as a threat and queues a check instead of reporting directly, so the
     * port-scan threat reaches the listener through the same lock and timeout path as every other
     * result.
     */
    @Override
    public void result(InetAddress address, String mac, int originPort, int[] srcPort, long[] timestampHits)
    {
        this.mPortScanningThreat = this.mNetworkThreatCollector.processPortScanningThreat(address.getHostAddress(), mac, originPort);
        this.runNetworkChecks();
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must run only once per construction.
     */
    private void unRegisterNetworkListeners()
    {
        mContext.unregisterReceiver(this.networkInformationListener);
    }

    /**
     * Messages already queued are not removed, so a pending check can still run and report after
     * this returns.
     */
    void unRegisterListener()
    {
        this.unRegisterNetworkListeners();
        this.stopPortScanningDetection();
    }

    /**
     * One receiver serves both filters; onReceive tells them apart by action.
     */
    private void registerNetworkListeners()
    {
        IntentFilter networkFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkInformationListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiManager manager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Connection details come from the live manager rather than the broadcast,
                    // since NetworkInfo carries no SSID or BSSID.
                    WifiInfo info = manager.getConnectionInfo();
                    if(networkInfo != null)
                    {
                        if(networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                        {
                            KLog.d("Wifi connected .. :)");
                            if(info != null && info.getBSSID() != null)
                            {
                                // Nearby scan results are saved for this BSSID only when either
                                // location permission is granted.
                                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    NearbyWiFi.SaveWiFiInformation(info.getBSSID(), mWifiManager.getScanResults());
                                }

                                String ssid = NetworkUtils.GetSSID( info.getSSID());
                                // wifiName changes only when a check runs, so moving from "Home"
                                // to "Office" reports once; after the queued check sets wifiName
                                // to "Office", later broadcasts for the same network report
                                // nothing.
                                if(!TextUtils.isEmpty(ssid) && !ssid.equals(wifiName))
                                {
                                    KLog.d("wifi change occurred! --> "  + ssid);
                                    // An SSID equal to "0x" is not reported as a change, but the
                                    // check below still runs.
                                    if(!ssid.equals("0x"))
                                    {
                                        boolean isOpen = NetworkUtils.isNetworkOpen(mContext, info.getBSSID());
                                        KLog.d("Reporting wifi change .." + ssid  + " , " + String.valueOf(isOpen));
                                        mNetworkThreatListener.wifiChange(ssid, info.getBSSID(), isOpen);
                                    }
                                }

                                // Runs on every connected broadcast that has a BSSID, whether or
                                // not the SSID changed.
                                runNetworkChecks();
                            }
                        }
                        else if(!networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                        {
                            // The check is only queued here, so the listener hears of the
                            // disconnect before that check clears wifiName and wifiBSSID.
                            KLog.d("wifi disconnected");
                            runNetworkChecks();
                            mNetworkThreatListener.wifiChange(null, null, false);
                        }
                    }
                }
                // Evaluated independently of the Wi-Fi branch, so an intent is matched against
                // both actions.
                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Only loss of connectivity triggers a check here; new Wi-Fi connections are
                    // handled by the network-state branch above.
                    if((activeNetwork == null) || (activeNetwork != null && !activeNetwork.isConnectedOrConnecting()))
                        runNetworkChecks();
                }
            }
        };
        mContext.registerReceiver(networkInformationListener, networkFilter);
        mContext.registerReceiver(networkInformationListener, connectivityFilter);
        // Reports the Wi-Fi the device is already on at registration, so the listener need not
        // wait for a broadcast; quotes are stripped from the SSID directly.
        if (this.mNetworkThreatListener != null) {
            if (NetworkUtils.isDeviceConnectedToWiFi(mContext)) {
                WifiInfo info = NetworkUtils.GetConnectedWiFiInfo(this.mContext);
                if (info != null) {
                    String name = info.getSSID().replace("\"", "");
                    boolean isOpen = NetworkUtils.isNetworkOpen(this.mContext, info.getBSSID());
                    this.mNetworkThreatListener.wifiChange(name, wifiBSSID, isOpen);
                }
            }
        }
    }

    /**
     * Copies under the lock, so the returned list is a snapshot that later checks do not change
     * and that callers may modify freely.
     */
    public List<NetworkThreat> getNetworkThreats()
    {
       List<NetworkThreat> threats = new ArrayList<>();
        mLock.lock();
        threats.addAll(this.mNetworkThreats);
        mLock.unlock();
        return threats;
    }

    /**
     * Stored by reference and read only when the next check pushes it to the collector; the same
     * holds for the two setters below.
     */
    public void setBlacklistedSSID(String[] blacklistedSSID)
    {
        this.mBlacklistedSSID = blacklistedSSID;
    }

    public void setBlacklistedBSSID(String[] blacklistedBSSID)
    {
        this.mBlacklistedBSSID = blacklistedBSSID;
    }

    public void setBlacklistedRule(WiFiRule.BlacklistRule rule)
    {
        this.mBlacklistedRule = rule;
    }

    /**
     * Example: connected with a null BSSID gives wifiName from GetSSID and wifiBSSID ""; not on
     * Wi-Fi gives "" for both, so the collector never receives a null BSSID from here.
     */
    private void obtainNetworkInfo()
    {
        if(NetworkUtils.isDeviceConnectedToWiFi(this.mContext))
        {
            WifiInfo info = mWifiManager.getConnectionInfo();
            this.wifiName = NetworkUtils.GetSSID(info.getSSID());
            this.openNetwork = NetworkUtils.isNetworkOpen(mContext, info.getBSSID());
            this.wifiBSSID = info.getBSSID();
            if(this.wifiBSSID == null)
                this.wifiBSSID = "";
        }
        else
        {
            this.wifiName = "";
            this.wifiBSSID = "";
        }
    }
}
