/*
 * Runs a set of threat checks against the connected Wi-Fi network and turns each positive result
 * into a NetworkThreat record. Callers first configure the collector through its setters (SSID,
 * BSSID, whitelists, blacklists, benchmark URL and certificate hashes, open-network flag), then
 * call collectThreats. collectThreats skips all work when no network is available or the SSID is
 * whitelisted, and otherwise runs processNetwork off the main thread. processNetwork feeds the
 * configured values into WireAnalysis, WiFiRule, Pineapple and RougeWiFi and fills the shared
 * mNetworkThreats list, which getThreats later returns. processPortScanningThreat builds a single
 * threat from scan data supplied by the caller, using the same SSID whitelist.
 */
package com.zennorex.active.shield.engine.handlers.Collector;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.zennorex.active.shield.engine.db.model.BetterWiFi;
import com.zennorex.active.shield.engine.network.Pineapple;
import com.zennorex.active.shield.engine.network.RougeWiFi;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.network.WireAnalysis;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;
import com.zennorex.active.shield.engine.utils.NetworkUtils;
import com.socks.library.KLog;

import java.util.ArrayList;

public class NetworkThreatCollector implements Collector{

    private Context mContext;
    private String mSSID;
    private String mBSSID;
    /**
     * Expected certificate hashes for the benchmark server; processNetwork uses them only when
     * mBenchmarkURL is non-null at the start of a run.
     */
    private String[] mHTTPCertificateHash;
    private String[] mWhitelistedCertificateHash;
    /**
     * When still null at analysis time, processNetwork fills it with a built-in default URL, which
     * then stays in the field.
     */
    private String mBenchmarkURL;
    /**
     * Plain-HTTP URL handed to isUnderSSLStrip; no default is assigned here.
     */
    private String mBenchmarkInsecureURL;
    private String[] mWhiteListedSSID;
    private String[] mBlacklistedSSID;
    private String[] mBlackListedBSSID;
    private WiFiRule.BlacklistRule mBlacklistRule;
    /**
     * Copied onto every threat built by this collector.
     */
    private boolean openNetwork;
    private boolean mCheckDeepPineAppleThreat;
    /**
     * Gates the RougeWiFi check at the end of processNetwork.
     */
    private boolean mCheckRougeWiFiThreat;
    /**
     * Reused by every processNetwork run: it is cleared at the start of the run and returned as
     * is.
     */
    private ArrayList<NetworkThreat> mNetworkThreats;
    /**
     * Owned copy of the caller's pairs, filled by setFakeCorporateWiFiData and passed to WiFiRule
     * on each run.
     */
    private ArrayList<Pair<String, String>> mFakeCorporateWiFiData;

    public NetworkThreatCollector(Context context) {
        mContext = context;
        // Both optional checks start disabled.
        mCheckDeepPineAppleThreat = false;
        mCheckRougeWiFiThreat = false;
        mNetworkThreats = new ArrayList<>();
        mFakeCorporateWiFiData = new ArrayList<>();
    }

    /**
     * Supplying a URL here makes processNetwork use httpCertificateHash instead of the built-in
     * WireAnalysis hash list; the insecure URL is used for the SSL-stripping probe.
     */
    public void setBenchmarkURL(String benchmarkURL, String benchmarkInsecureURL, String[] httpCertificateHash) {
        mBenchmarkURL = benchmarkURL;
        mBenchmarkInsecureURL = benchmarkInsecureURL;
        mHTTPCertificateHash = httpCertificateHash;
    }

    public void setDeepPineAppleCheck(boolean enable) {
        mCheckDeepPineAppleThreat = enable;
    }

    public void setFakeCorporateWiFiData(ArrayList<Pair<String, String>> fakeCorporateWiFiDataList) {
        // Clearing first makes this replace rather than append; the elements are copied into the
        // owned list, and a null argument makes addAll throw NullPointerException.
        mFakeCorporateWiFiData.clear();
        mFakeCorporateWiFiData.addAll(fakeCorporateWiFiDataList);
    }

    @Override
    public ArrayList<NetworkThreat> collectThreats() {
        // A fresh list is returned on every call, so callers get a snapshot that is independent of
        // mNetworkThreats, which later runs clear.
        final ArrayList<NetworkThreat> networkThreats = new ArrayList<>();
        // No network or a whitelisted SSID both yield an empty list without running any analysis.
        if (!NetworkUtils.isNetworkAvailable(mContext)) return networkThreats;
        if (isNetworkSSIDWhitelisted()) return networkThreats;

        // Network analysis must not run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The worker adds into the final local list, and the calling thread reads that list
            // only after join returns, so the call stays synchronous.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    networkThreats.addAll(processNetwork(mCheckDeepPineAppleThreat));
                }
            });
            t.start();

            try {
                t.join();
            } catch (InterruptedException e) {
                KLog.e(e);
            }

        } else {
            networkThreats.addAll(processNetwork(mCheckDeepPineAppleThreat));
        }

        return networkThreats;
    }

    /**
     * Synchronized so that concurrent runs cannot interleave the clearing and filling of the
     * shared mNetworkThreats list. Checks run in a fixed order (wire analysis, WiFi rules,
     * Pineapple, then the optional rogue check), so threats appear in the returned list in that
     * order.
     */
    private synchronized ArrayList<NetworkThreat> processNetwork(boolean deepPineapple) {
        String[] httpCertSHA1;
        mNetworkThreats.clear();
        // Example: with no setBenchmarkURL call, the built-in URL and
        // WireAnalysis.BETTER_MOBI_SHA_VALUES are used; after setBenchmarkURL(url, insecure,
        // hashes), the given url and hashes are used.
        if (mBenchmarkURL == null) {
            mBenchmarkURL = "https://benchmark.example/s2.htm";
            httpCertSHA1 = WireAnalysis.BETTER_MOBI_SHA_VALUES;
        } else {
            httpCertSHA1 = mHTTPCertificateHash;
        }


        WireAnalysis wireAnalysis = new WireAnalysis(mContext, mBenchmarkURL, httpCertSHA1,
                WireAnalysis.ORIGINAL_RESPONSE_SHA1);
        wireAnalysis.setWhitelistedCertificateHash(mWhitelistedCertificateHash);
        // peek is called once, before any of the isUnder queries below, all of which read this
        // same WireAnalysis instance.
        wireAnalysis.peek();

        // Checked even when the analysis reports an error, unlike the three checks in the next
        // block; the result is kept because a later check depends on it.
        boolean underSSLStripping = wireAnalysis.isUnderSSLStrip(mBenchmarkInsecureURL);

        if (underSSLStripping) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
            threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
            threat.setOpenNetwork(openNetwork);
            threat.setThreatType(ThreatType.NETWORK_SSL_STRIPPING);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.HIGH);
            mNetworkThreats.add(threat);
        }

        // MITM, captive portal and content manipulation are reported only when the analysis
        // finished without error; SSL stripping above and ARP spoofing below are not gated this
        // way.
        if (!wireAnalysis.isErrorWhileAnalysis()) {

            if (wireAnalysis.isUnderMITM()) {
                NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
                threat.setHttpsDomain(mBenchmarkURL);
                threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
                threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
                // Only the MITM threat records the certificate fingerprint seen on the wire.
                threat.setHttpsCertSHA1(wireAnalysis.getWireSha1FingerPrint());
                threat.setOpenNetwork(openNetwork);
                threat.setThreatType(ThreatType.NETWORK_MITM);
                threat.setThreatCategory(ThreatCategory.NETWORK);
                threat.setSeverity(ThreatSeverity.HIGH);
                mNetworkThreats.add(threat);
            }

            if (wireAnalysis.isUnderCaptivePortal()) {
                NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
                threat.setHttpsDomain(mBenchmarkURL);
                threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
                threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
                threat.setOpenNetwork(openNetwork);
                threat.setThreatType(ThreatType.CAPTIVE_PORTAL);
                threat.setThreatCategory(ThreatCategory.NETWORK);
                threat.setSeverity(ThreatSeverity.LOW);
                mNetworkThreats.add(threat);
            }

            // Content manipulation is only reported when SSL stripping was not detected
            if (!underSSLStripping && wireAnalysis.isUnderContentManipulation()) {
                NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
                threat.setHttpsDomain(mBenchmarkURL);
                threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
                threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
                threat.setOpenNetwork(openNetwork);
                threat.setThreatType(ThreatType.NETWORK_CONTENT_MANIPULATION);
                threat.setThreatCategory(ThreatCategory.NETWORK);
                threat.setSeverity(ThreatSeverity.MEDIUM);
                mNetworkThreats.add(threat);
            }

        }


        // ARP threats carry the detector's ARP entries in addition to the certificate fields.
        if (wireAnalysis.isUnderARPSpoofing()) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
            threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
            threat.setOpenNetwork(openNetwork);
            threat.setARPEntries(wireAnalysis.getArpSpoofingDetection().getArpEntries());
            threat.setThreatType(ThreatType.ARP_SPOOFING);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.LOW);
            mNetworkThreats.add(threat);
        }

        // WiFiRule is rebuilt on each run from the current SSID, BSSID, blacklists and
        // fake-corporate pairs, so setter changes take effect on the next run.
        WiFiRule rule = new WiFiRule(mSSID, mBSSID);
        rule.setBlacklistedSSID(mBlacklistedSSID);
        rule.setBlacklistedBSSID(mBlackListedBSSID);
        rule.setBlacklistedRule(mBlacklistRule);
        rule.setFakeCorporateWiFiData(mFakeCorporateWiFiData);

        // Blacklist matches and fake-corporate matches are reported as separate threats, so both
        // can appear for one network.
        if (rule.checkThreat()) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
            threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
            threat.setOpenNetwork(openNetwork);
            threat.setThreatType(ThreatType.WIFI_CONNECTION);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.LOW);
            mNetworkThreats.add(threat);
        }

        if (rule.isCorporateWiFiFake()) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
            threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
            threat.setOpenNetwork(openNetwork);
            threat.setThreatType(ThreatType.FAKE_CORPORATE_WIFI);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.LOW);
            mNetworkThreats.add(threat);
        }

        Pineapple pineapple = new Pineapple(mContext, mBSSID);
        // deepPineapple is the flag value that collectThreats passed in when it called this
        // method.
        if (pineapple.check(deepPineapple)) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
            threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
            threat.setOpenNetwork(openNetwork);
            threat.setThreatType(ThreatType.PINEAPPLE_WIFI);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.HIGH);
            mNetworkThreats.add(threat);
        }

        // The rogue check is skipped once MITM is detected, and runs only when
        // mCheckRougeWiFiThreat is set.
        if (!wireAnalysis.isUnderMITM() && mCheckRougeWiFiThreat) {
            RougeWiFi rougeWiFi = new RougeWiFi();
            if (rougeWiFi.check(new BetterWiFi(mSSID, mBSSID))) {
                NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
                threat.setHttpsDomain(mBenchmarkURL);
                threat.setHttpsCertIssuer(wireAnalysis.getIssuer().toArray(new String[0]));
                threat.setHttpsCertSubject(wireAnalysis.getSubjectLine().toArray(new String[0]));
                threat.setOpenNetwork(openNetwork);
                threat.setThreatType(ThreatType.ROUGE_WIFI);
                threat.setThreatCategory(ThreatCategory.NETWORK);
                threat.setSeverity(ThreatSeverity.MEDIUM);
                mNetworkThreats.add(threat);
            }
        }

        // Returns the shared field itself, not a copy.
        return mNetworkThreats;
    }

    /**
     * Builds one MEDIUM port-scan threat from addresses supplied by the caller; unlike
     * processNetwork, it sets no certificate data and does not add to mNetworkThreats. Returns
     * null when the current SSID is whitelisted, so callers must check for null.
     */
    public NetworkThreat processPortScanningThreat(String attackerIP, String attackerMAC, int port) {
        if (!isNetworkSSIDWhitelisted()) {
            NetworkThreat threat = new NetworkThreat(mSSID, mBSSID);
            threat.setHttpsDomain(mBenchmarkURL);
            threat.setOpenNetwork(openNetwork);
            threat.setThreatType(ThreatType.PORT_SCANNING);
            threat.setThreatCategory(ThreatCategory.NETWORK);
            threat.setSeverity(ThreatSeverity.MEDIUM);
            threat.setAttackerAddress(attackerIP);
            threat.setAttackerMACAddress(attackerMAC);
            threat.setAttackerPort(port);

            return threat;
        }
        return null;
    }

    /**
     * Returns the live list from the last processNetwork run; it is emptied when the next run
     * starts.
     */
    public ArrayList<NetworkThreat> getThreats() {
        return mNetworkThreats;
    }

    /**
     * Exact, case-sensitive match: with a whitelist of {"Home", "Office"} and SSID "Office" this
     * returns true, while SSID "office" or a null whitelist gives false.
     */
    public boolean isNetworkSSIDWhitelisted() {
        if (mWhiteListedSSID != null) {
            for (String ssid : mWhiteListedSSID) {
                if (ssid.equals(mSSID)) return true;
            }
        }
        return false;
    }

    public String[] getWhitelistedCertificateHash() {
        return mWhitelistedCertificateHash;
    }

    /**
     * The array reference is stored, not copied, and is passed to WireAnalysis on each run.
     */
    public void setWhitelistedCertificateHash(String[] whitelistedCertificateHash) {
        mWhitelistedCertificateHash = whitelistedCertificateHash;
    }

    public void setWhiteListedSSID(String[] whiteListedSSID) {
        mWhiteListedSSID = whiteListedSSID;
    }

    public boolean isOpenNetwork() {
        return openNetwork;
    }

    /**
     * Read only when threats are built, so it must be set before collectThreats to be reflected in
     * the results.
     */
    public void setOpenNetwork(boolean openNetwork) {
        this.openNetwork = openNetwork;
    }

    public String getSSID() {
        return mSSID;
    }

    /**
     * The SSID is used both for whitelist matching and in every threat, so set it before
     * collecting.
     */
    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public void setBSSID(String bssid) {
        mBSSID = bssid;
    }

    public String[] getWhiteListedSSID() {
        return mWhiteListedSSID;
    }

    public String[] getBlacklistedSSID() {
        return mBlacklistedSSID;
    }

    public String[] getBlackListedBSSID() {
        return mBlackListedBSSID;
    }

    public void setBlackListedSSID(String[] blackListedSSID) {
        mBlacklistedSSID = blackListedSSID;
    }

    public void setBlackListedBSSID(String[] blackListedBSSID) {
        mBlackListedBSSID = blackListedBSSID;
    }

    public WiFiRule.BlacklistRule getBlacklistRule() {
        return mBlacklistRule;
    }

    /**
     * Handed to WiFiRule together with the blacklisted SSID and BSSID arrays.
     */
    public void setBlacklistRule(WiFiRule.BlacklistRule blacklistRule) {
        mBlacklistRule = blacklistRule;
    }
}
