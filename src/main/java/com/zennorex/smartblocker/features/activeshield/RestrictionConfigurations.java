/*
 * Reads the managed app restrictions the platform supplies for this app and keeps the server
 * address, user, device id and DNS-over-HTTPS URL for its getters. read() must be called before
 * the getters return anything; until then they return null. A key absent from the bundle leaves
 * the value from an earlier read() in place, because each key is copied only when present.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import com.socks.library.KLog;

/**
 * RestrictionsManager exists from API level 21, so this class is meant for that level and above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RestrictionConfigurations {
    private RestrictionsManager myRestrictionsMgr;

    public static final String CONF_SERVER_URL_KEY1 = "better_server_url";
    public static final String CONF_SERVER_URL_KEY2 = "better_server";
    public static final String CONF_DNS_OVER_HTTPS_URL  = "better_dns_over_https_url";
    public static final String CONF_USER_NAME = "better_user";
    public static final String CONF_DEVICE_UUID = "better_udid";

    private String mServerAddress;
    private String mUser;
    private String mDeviceId;
    private String mDNSOverHTTPS;

    public RestrictionConfigurations(Context context) {
        myRestrictionsMgr = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    public void read() {
        // Fetched fresh on each read(), so values changed by the administrator since the last call
        // are picked up.
        Bundle myRestrictionsBundle = myRestrictionsMgr.getApplicationRestrictions();
        KLog.d(myRestrictionsBundle.toString());
        if (myRestrictionsBundle.containsKey(CONF_SERVER_URL_KEY1)) {
            mServerAddress = myRestrictionsBundle.getString(CONF_SERVER_URL_KEY1);
            KLog.d("configuration url found " + mServerAddress);
        }
        // Checked after the first server key, so when both are set the value of better_server
        // wins.
        if (myRestrictionsBundle.containsKey(CONF_SERVER_URL_KEY2)) {
            mServerAddress = myRestrictionsBundle.getString(CONF_SERVER_URL_KEY2);
            KLog.d("configuration url found " + mServerAddress);
        }

        if (myRestrictionsBundle.containsKey(CONF_USER_NAME)) {
            mUser = myRestrictionsBundle.getString(CONF_USER_NAME);
            KLog.d("configuration for user found " + mUser);
        }

        if (myRestrictionsBundle.containsKey(CONF_DEVICE_UUID)) {
            mDeviceId = myRestrictionsBundle.getString(CONF_DEVICE_UUID);
            KLog.d("configuration for device id found " + mDeviceId);
        }

        if (myRestrictionsBundle.containsKey(CONF_DNS_OVER_HTTPS_URL)) {
            mDNSOverHTTPS = myRestrictionsBundle.getString(CONF_DNS_OVER_HTTPS_URL);
            KLog.d("configuration for dns over https found " + mDNSOverHTTPS);
        }

    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public String getUser() {
        return mUser;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDNSOverHTTPS() {
        return mDNSOverHTTPS;
    }

}
