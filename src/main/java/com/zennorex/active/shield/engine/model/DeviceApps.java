/*
 * Reads installed packages from the PackageManager and turns each into an App carrying version,
 * install time, signing-certificate SHA-1s, label, uid, APK path, system flags and installer. list
 * walks getInstalledApplications, drops system apps unless asked for them, and can hash each APK.
 * The per-package work happens in GetInfo, which queries the package again by name with
 * GET_SIGNATURES. getAPKSHA256 and bytesToHexString produce the lower-case hex digest of the APK
 * file. Lookups that fail return null instead of throwing.
 */
package com.zennorex.active.shield.engine.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.socks.library.KLog;
import com.zennorex.active.shield.engine.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The installed packages as {@link App}s, read from the PackageManager.
 */
public class DeviceApps {

    /**
     * Used only to obtain the PackageManager in list.
     */
    private final Context mContext;

    public DeviceApps(Context context) {
        mContext = context;
    }

    /**
     * @param computeSHA256     also hash each APK file (slow for big apps)
     * @param includeSystemApps also list system apps
     */
    public ArrayList<App> list(boolean computeSHA256, boolean includeSystemApps) {
        PackageManager pm = mContext.getPackageManager();
        ArrayList<App> apps = new ArrayList<>();
        // Flags 0 return basic info only; signatures come from the second lookup inside GetInfo.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            App app = GetInfo(pm, info);
            // A package removed between listing and lookup makes GetInfo return null, and the loop
            // skips it.
            if (app == null || (app.isSystemApp() && !includeSystemApps)) continue;
            // Hashing runs only after the system-app filter, so skipped apps are never read from
            // disk.
            if (computeSHA256) app.setSHA256(getAPKSHA256(pm, app.getPackageName()));
            apps.add(app);
        }
        return apps;
    }

    /**
     * Returns null when the package is not installed.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static App GetInfo(PackageManager pm, String packageName) {
        if (packageName == null) return null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // versionCode is stored as text, e.g. 42 becomes "42".
            App app = new App(packageName, String.valueOf(info.versionCode));
            app.setVersionName(info.versionName);
            app.setFirstTimeInstallation(info.firstInstallTime);
            app.setInstalled(true);
            // Null when the package info carries no signatures.
            app.setCertificateHash(certificateHashes(info.signatures));
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null) {
                CharSequence label = pm.getApplicationLabel(appInfo);
                app.setName(label != null ? label.toString() : packageName);
                app.setUid(appInfo.uid);
                app.setOnDeviceBinaryLocation(appInfo.sourceDir);
                // A bit test on the flags: with flags 0x81, bit 0x1 (FLAG_SYSTEM) is set, so the
                // app is a system app; bit 0x80 marks an updated system app.
                app.setSystemApp((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                // a system app that was updated came with the device image
                app.setPreloaded((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            }
            // getInstallerPackageName throws IllegalArgumentException when the package is not
            // installed, which can happen if it was removed after getPackageInfo; that case is
            // recorded as an unknown installer.
            try {
                app.setInstallationSource(pm.getInstallerPackageName(packageName));
            } catch (IllegalArgumentException e) {
                app.setInstallationSource(null);
            }
            return app;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static App GetInfo(PackageManager pm, ApplicationInfo applicationInfo) {
        // Only the package name of applicationInfo is used; everything else is looked up again.
        return applicationInfo == null ? null : GetInfo(pm, applicationInfo.packageName);
    }

    public static boolean IsAppInstalled(Context context, String packageName) {
        return GetInfo(context.getPackageManager(), packageName) != null;
    }

    /**
     * Lower-case hex SHA-256 of the package's APK file, or null when it can't be read.
     */
    public static String getAPKSHA256(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // A missing or non-regular source path gives null before any digest work.
            if (info.sourceDir == null || !new File(info.sourceDir).isFile()) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(info.sourceDir)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop; only the n bytes actually
                // read are fed to the digest.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
            }
            return bytesToHexString(digest.digest());
        } catch (PackageManager.NameNotFoundException | IOException | NoSuchAlgorithmException e) {
            KLog.e(e);
            return null;
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the sign-extending shift keeps one nibble: byte 0xAB (-85) gives 0xA
            // then 0xB, written "ab"; forDigit yields lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Lower-case hex SHA-1 of each signing certificate, the format of the malware definitions.
     */
    private static String[] certificateHashes(Signature[] signatures) {
        if (signatures == null) return null;
        // One hash per signature, in the same order; an empty signature array gives an empty
        // result.
        String[] hashes = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            hashes[i] = HashUtils.sha1(signatures[i].toByteArray());
        }
        return hashes;
    }
}
