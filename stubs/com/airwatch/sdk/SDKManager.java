/*
 * Stand-in for the AirWatch SDK's SDKManager (the AirWatch agent, a device service, is not
 * rebuilt). The agent is the installed package com.airwatch.androidagent; it holds the settings
 * that an administrator assigned to each app in the console (assignApplicationConfig), and hands
 * an app its own.
 */
package com.airwatch.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class SDKManager {
    public static final String AGENT_PACKAGE = "com.airwatch.androidagent";

    private static final Map<String, Map<String, String>> assigned = new HashMap<>();

    private final String packageName;

    private SDKManager(String packageName) {
        this.packageName = packageName;
    }

    /** The console side: the administrator assigns these settings to the app packageName. */
    public static synchronized void assignApplicationConfig(String packageName, Map<String, String> settings) {
        assigned.put(packageName, new HashMap<>(settings));
    }

    public static SDKManager init(Context context) throws AirWatchSDKException {
        try {
            context.getPackageManager().getPackageInfo(AGENT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AirWatchSDKException("AirWatch agent is not installed");
        }
        return new SDKManager(context.getPackageName());
    }

    public boolean hasAPIPermission() throws AirWatchSDKException {
        synchronized (SDKManager.class) {
            return assigned.containsKey(packageName);
        }
    }

    public Map<String, String> getApplicationConfigSetting() throws AirWatchSDKException {
        synchronized (SDKManager.class) {
            Map<String, String> settings = assigned.get(packageName);
            if (settings == null) {
                throw new AirWatchSDKException("no settings assigned to " + packageName);
            }
            return new HashMap<>(settings);
        }
    }

    public int getAPIVersion() {
        return 1;
    }

    public String getConsoleVersion() {
        return "local";
    }
}
