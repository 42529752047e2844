/*
 * Stand-in for HarmfulAppsData (play-services-safetynet), see SafetyNet.
 */
package com.google.android.gms.safetynet;

public class HarmfulAppsData {
    public String apkPackageName;
    public byte[] apkSha256;
}
