/*
 * Gathers device facts: a persistent device identifier, memory, battery and disk levels, CPU load
 * from a single top run, and the raw text of /proc/cpuinfo. The identifier is computed once and
 * cached in the app's shared preferences, so later calls return the stored value. CPU load goes
 * through executeTop, which captures the first lines of output, and topPattern, which pulls the
 * numbers out of that text.
 */
package com.zennorex.smartblocker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zennorex.smartblocker.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Returns the cached identifier when present; otherwise it joins the Wi-Fi MAC address (read
     * only while Wi-Fi is on) with ANDROID_ID, or uses ANDROID_ID alone when no MAC is available,
     * strips all whitespace, and Base64-encodes the bytes without line wraps or padding.
     */
    public static String getDeviceID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString(AppConfig.KEY_PREF_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = null;
            if (wifiManager.isWifiEnabled()) {
                mac = wifiManager.getConnectionInfo().getMacAddress();
            }
            if (null == mac) {
                mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                mac += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            deviceId = android.util.Base64.encodeToString(mac.replaceAll("\\s*", "").getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
            editor.putString(AppConfig.KEY_PREF_DEVICE_ID, deviceId);
            // commit() writes synchronously, so the identifier is stored before this method
            // returns and later calls read the same value.
            editor.commit();
        }
        return deviceId.trim();
    }

    /**
     * Get Available Memory Percentage in the system
     *
     * @param context
     * @return Available Memory Percentage
     */
    public static double getMemoryAvailablePercentage(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // Example: 1 GB available of 4 GB total gives 25.0, a value from 0 to 100.
        return memoryInfo.availMem / (double) memoryInfo.totalMem * 100;
    }

    /**
     * Get Battery Level
     *
     * @param context
     * @return Battery Level from range 0 to 1
     */
    public static double getBatteryLevel(Context context) {
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // broadcast, so there is nothing to unregister.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Example: level 50 on scale 100 gives 0.5.
        return (float) level / (float) scale;
    }

    /**
     * Get Disk Space Available Percentage
     *
     * @return Disk Space Available Percentage
     */
    public static double getDiskSpaceAvailablePercentage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blocksAvailable = stat.getAvailableBlocksLong();
        long blocksTotal = stat.getBlockCountLong();

        // Yields a fraction rather than a percent: 250 available of 1000 blocks gives 0.25.
        return blocksAvailable / (double) blocksTotal;
    }

    public static float getCpuUsageStatistic() {

        String topOutput = executeTop();

        Matcher m = topPattern.matcher(topOutput);

        float cpuUsage = 0;

        // Only the first match counts, and because . does not cross line breaks the figures must
        // sit on one line of top's output; no match leaves 0.
        if (m.find()) {
            Log.d("groups", (m.groupCount() + ""));
            try {

                // Adds the first two captured numbers: for "12% user 0% nice 7% sys" that is 12 +
                // 0 = 12; the third group is captured but not added.
                cpuUsage = Float.valueOf(m.group(1)) + Float.valueOf(m.group(2));
            } catch (NumberFormatException e) {
                cpuUsage = 0;
            }
        }
        return cpuUsage;
    }


    /**
     * Each number starts after a character that is neither a digit nor a dot, so a wildcard before
     * it cannot take its leading digits.
     */
    public static Pattern topPattern = Pattern.compile(".*(?<![0-9.])([0-9]*\\.[0-9]+|[0-9]+)%.*user.*(?<![0-9.])([0-9]*\\.[0-9]+|[0-9]+).*nice.*(?<![0-9.])([0-9]*\\.[0-9]+|[0-9]+)%.*sys.*");


    private static String executeTop() {
        java.lang.Process p = null;
        BufferedReader in = null;
        String returnString = "";
        try {
            p = Runtime.getRuntime().exec("top -n 1");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The loop reads at most ten lines and stops earlier when the stream ends; the
            // empty-string check matters only before the first line, since each appended line adds
            // at least a newline.
            int numLinestoRead = 10;
            int counter = 0;
            String line;
            // read the first lines of top's output
            while (returnString.contentEquals("") || counter < numLinestoRead) {
                line = in.readLine();
                if (line == null) {
                    break;
                }
                returnString = returnString + line + "\n";
                counter++;
            }
        } catch (IOException e) {
            Log.e("executeTop", "error in getting first line of top");
            e.printStackTrace();
        } finally {
            // Closing the reader and destroying the process happen in finally so a top process is
            // not left running when reading throws.
            try {
                if (in != null) {
                    in.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (IOException e) {
                Log.e("executeTop",
                        "error in closing and destroying top process");
                e.printStackTrace();
            }
        }
        return returnString;
    }


    public static String getCPUInfo() {
        String result = "";
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads the cat output in 1024-byte chunks, decoding each chunk with the platform
            // default charset; an IOException keeps whatever was read so far, or "" if the process
            // failed to start.
            while ((count = in.read(buffer)) != -1) {
                result = result + new String(buffer, 0, count);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Destroying the process also closes its streams when reading failed.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }


}
