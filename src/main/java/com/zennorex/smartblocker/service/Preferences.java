/*
 * Static wrapper around one private SharedPreferences file that holds the app's settings:
 * onboarding and blocking switches, list fetch times, server addresses, and account and workspace
 * identifiers. init must receive a Context before any getter or setter runs, because every
 * accessor opens the file through that stored Context. Reads fall back to a fixed default when a
 * key is absent. Writes go through commit, so they finish before the setter returns.
 */
package com.zennorex.smartblocker.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennorex.smartblocker.utils.DeviceUtils;

public class Preferences {

    private static final String PREFERENCE_NAME = "SmartBlocker";
    /**
     * Null until init runs; every accessor depends on it.
     */
    private static Context context = null;

    public static void init(Context context) {
        Preferences.context = context;
    }

    private static String getString(String name, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(name, defaultValue);
    }

    public static void setString(String name, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        // commit writes synchronously; its success flag is ignored here and in the other setters.
        editor.commit();
    }

    private static long getLong(String name) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Missing longs read as 0, so each fetch-time getter returns 0 until a time is stored.
        return sp.getLong(name, 0);
    }

    private static void setLong(String name, long value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    private static boolean getBool(String name, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(name, defaultValue);
    }

    private static void setBool(String name, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static boolean isOnboardingShown() {
        return getBool("onboarding_shown", false);
    }

    public static void setOnboardingShown(boolean value) {
        setBool("onboarding_shown", value);
    }

    public static String getServerDomain() {
        String ret = getString("server_domain", "https://dev.server.example");
        if (!ret.startsWith("https://")) {
            return "https://" + ret;
        }
        return ret;
    }

    public static void setServerDomain(String value) {
        setString("server_domain", value);
    }

    public static long getLastFetchTimeForAds() {
        return getLong("ads_fetched_at");
    }

    public static void setLastFetchTimeForAds(long value) {
        setLong("ads_fetched_at", value);
    }

    public static long getLastFetchTimeForPhishings() {
        return getLong("phishings_fetched_at");
    }

    public static void setLastFetchTimeForPhishings(long value) {
        setLong("phishings_fetched_at", value);
    }

    public static long getLastFetchTimeForFirewall() {
        return getLong("firewall_fetched_at");
    }

    public static void setLastFetchTimeForFirewall(long value) {
        setLong("firewall_fetched_at", value);
    }

    /**
     * The VPN and blocking switches default to on, so a fresh install starts with them enabled.
     */
    public static boolean isVPNEnabled() {
        return getBool("vpn_enabled", true);
    }

    public static void setVPNEnabled(boolean isEnabled) {
        setBool("vpn_enabled", isEnabled);
    }

    public static boolean isBlockingAdsEnabled() {
        return getBool("ads_enabled", true);
    }

    public static void setBlockingAdsEnabled(boolean isEnabled) {
        setBool("ads_enabled", isEnabled);
    }

    public static boolean isBlockingTrackerEnabled() {
        return getBool("tracker_enabled", true);
    }

    public static void setBlockingTrackerEnabled(boolean isEnabled) {
        setBool("tracker_enabled", isEnabled);
    }

    public static boolean isBlockingSMSEnabled() {
        return getBool("sms_enabled", true);
    }

    public static void setBlockingSMSEnabled(boolean isEnabled) {
        setBool("sms_enabled", isEnabled);
    }

    /**
     * Uses its own key, separate from the tracker switch. Database.queryForAddressType reads it to
     * decide whether Phishing policies are included.
     */
    public static boolean isBlockingPhishingsEnabled() {
        return getBool("block_tracker_enabled", true);
    }

    public static void setBlockingPhishingsEnabled(boolean isEnabled) {
        setBool("block_tracker_enabled", isEnabled);
    }

    public static String getDNSHttpsServer() {
        return getString("dns_https_server", "https://dns.resolver.example/resolve?source=cloudflare");
    }

    public static void setDNSHttpsServer(String value) {
        setString("dns_https_server", value);
    }

    /**
     * With no stored value, the ID comes from DeviceUtils on each call and is not saved. The
     * default is computed even when a value is stored.
     */
    public static String getDeviceUDID() {
        return getString("device_udid", DeviceUtils.getDeviceID(context));
    }

    public static void setDeviceUDID(String value) {
        setString("device_udid", value);
    }

    public static void setASServerAddress(String value) {
        setString("as_server_address", value);
    }

    /**
     * Returns null until set; GcmMessageHandler then puts "null" in its upload path.
     */
    public static String getASServerAddress() {
        return getString("as_server_address", null);
    }

    public static void setASUserCompanyId(String value) {
        setString("as_user_company_id", value);
    }

    public static String getASUserCompanyId() {
        return getString("as_user_company_id", null);
    }

    public static void setASUserName(String value) {
        setString("as_username", value);
    }

    public static String getASUserName() {
        return getString("as_username", null);
    }

    public static void setASUserId(String value) {
        setString("as_userid", value);
    }

    public static String getASUserId() {
        return getString("as_userid", null);
    }

    public static void setASProfileAddress(String value) {
        setString("as_profile_address", value);
    }

    public static String getASProfileAddress() {
        return getString("as_profile_address", null);
    }

    public static void setASWorkspaceRegistered(boolean value) {
        setBool("as_workspace_registered", value);
    }

    /**
     * Unset flags such as this one and the activation-code flag read as false.
     */
    public static boolean isASWorkspaceRegistered() {
        return getBool("as_workspace_registered", false);
    }

    public static void setASWorkspaceCompanyId(String value) {
        setString("as_workspace_company_id", value);
    }

    public static String getASWorkspaceCompanyId() {
        return getString("as_workspace_company_id", null);
    }

    public static void setRequestedActivationCode(boolean value) {
        setBool("requested_activation_code", value);
    }

    public static boolean isRequestedActivationCode() {
        return getBool("requested_activation_code", false);
    }
}
