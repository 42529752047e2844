/*
 * Holds constant names for the app's shared-preferences file and its device-id key.
 */
package com.zennorex.smartblocker;

public class AppConfig {
    public static final String PREFERENCE_NAME = "smartblocker_preference";
    public static final String KEY_PREF_DEVICE_ID = "device_id";
}
