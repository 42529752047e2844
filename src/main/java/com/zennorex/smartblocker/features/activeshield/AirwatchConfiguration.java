/*
 * Reads the app configuration pushed through the AirWatch SDK and keeps selected values for later
 * getters. initialize() must run first: it obtains the SDKManager, and configureAgent() returns
 * false without touching any field if that failed. configureAgent() scans every configuration key,
 * matching names case-insensitively after trimming. It copies DNS values one by one as they are
 * found, but commits the server address, user name and device id only as a group.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.content.Context;

import com.airwatch.sdk.AirWatchSDKException;
import com.airwatch.sdk.SDKManager;
import com.socks.library.KLog;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AirwatchConfiguration {

    private Context mContext;
    private SDKManager mSDKManager;
    /**
     * Becomes true only after SDKManager.init succeeds; configureAgent checks it before using
     * mSDKManager, which is null otherwise.
     */
    private boolean mInitialized = false;

    /**
     * Either of the two server keys fills the same url; if both are present, the one the map
     * iterates last wins.
     */
    public static final String CONF_SERVER_URL_KEY1 = "better_server_url";
    public static final String CONF_SERVER_URL_KEY2 = "better_server";
    public static final String CONF_USER_NAME = "better_user";
    public static final String CONF_DEVICE_UUID = "better_udid";
    public static final String CONF_DNS_IP = "dnsip";
    public static final String CONF_DNS_ID = "dnsid";
    public static final String CONF_DNS_ORG_ID = "dnsorgid";
    public static final String CONF_DNS_NAME = "name";


    /**
     * Nothing resets these fields, so each DNS value keeps what an earlier configureAgent call
     * found when its key is absent in a later call.
     */
    private String dnsip;
    private String name;
    private String deviceUuid;
    private String dnsid;
    private String dnsorgid;
    private String serverAddress;
    private String userName;

    public AirwatchConfiguration(Context context) {
        mContext = context;
    }

    public void initialize() {
        try {
            mSDKManager = SDKManager.init(mContext);
            mInitialized = true;
        } catch (AirWatchSDKException awe) {
            KLog.e("AirWatchSDKException AirWatch MDM Service Not Available");
        }
    }

    /**
     * Returns true once the configuration map was read, even if no recognized key was present.
     * Returns false when the SDK was never initialized or threw while reading.
     */
    public boolean configureAgent() {
        boolean status = false;
        if (mInitialized) {
            try {
                if (!mSDKManager.hasAPIPermission()) {
                    KLog.e("no api permission !");
                }

                final Map<String, String> configuration = mSDKManager.getApplicationConfigSetting();
                String url = null, user = null, udid = null;

                Iterator it = configuration.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // The value is looked up before the key is trimmed because the map holds the
                    // untrimmed key; e.g. a key " dnsip" is found by get(" dnsip") and only then
                    // matched as "dnsip".
                    String value = configuration.get(key);
                    key = key.trim();
                    if (key.equalsIgnoreCase(CONF_SERVER_URL_KEY1)
                            || key.equalsIgnoreCase(CONF_SERVER_URL_KEY2)) {
                        url = value;
                    } else if (key.equalsIgnoreCase(CONF_USER_NAME)) {
                        user = value;
                    } else if (key.equalsIgnoreCase(CONF_DEVICE_UUID)) {
                        udid = value;
                    } else if (key.equalsIgnoreCase(CONF_DNS_IP)) {
                        dnsip = value;
                    } else if (key.equalsIgnoreCase(CONF_DNS_ID)) {
                        dnsid = value;
                    }  else if (key.equalsIgnoreCase(CONF_DNS_ORG_ID)) {
                        dnsorgid = value;
                    } else if (key.equalsIgnoreCase(CONF_DNS_NAME)) {
                        name = value;
                    }

                }

                KLog.e(String.format(Locale.US, "activating (AirWatch %s (API Version),"
                                + " %s (Console Version)) device with %s, %s, %s",
                        mSDKManager.getAPIVersion(), mSDKManager.getConsoleVersion(), url, user, udid));

                // The three values are stored together or not at all: with url and user found but
                // no udid, the earlier server address, user name and device id are kept.
                if (url != null && user != null && udid != null) {
                    serverAddress = url;
                    userName = user;
                    deviceUuid = udid;

                }
                status = true;
            } catch (AirWatchSDKException awe) {
                KLog.e("unable to get mdm configuration parameters ");
            }
        }
        return status;
    }

    public String getName(){
        return name;
    }


    public String getDnsip(){
        return dnsip;
    }

    public String getDnsid(){
        return dnsid;
    }

    public String getDnsorgid(){
        return dnsorgid;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }


}
