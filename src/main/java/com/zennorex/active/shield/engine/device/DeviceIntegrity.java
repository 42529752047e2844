/*
 * Each public method runs one check against system services, settings, a system file or the CA key
 * store, and returns a flag or the offending apps or certificates. Apart from the context and the
 * genuine signing hashes given at construction, no state is kept between calls. Root detection
 * goes through EngineRootCheck, app lookups through DeviceApps and signatures through APKUtils.
 * When a service or file is unavailable, the list checks return an empty list, the encryption
 * check returns false and the SELinux check reports enforcing.
 */
package com.zennorex.active.shield.engine.device;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.utils.APKUtils;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * The device checks of the device scan. Each check reads the device as it is now.
 */
public class DeviceIntegrity {

    /**
     * Installation source that marks an app as installed by Google Play.
     */
    private static final String PLAY_STORE = "com.android.vending";
    /** Packages of app stores other than Google Play. */
    private static final List<String> THIRD_PARTY_STORES = Arrays.asList(
            "com.amazon.venezia", "cm.aptoide.pt", "com.aptoide.pt", "com.apkpure.aegon",
            "com.uptodown", "org.fdroid.fdroid", "com.xiaomi.market", "com.huawei.appmarket",
            "com.sec.android.app.samsungapps", "com.slideme.sam.manager", "com.mobogenie");

    private final Context mContext;
    /** Base64 SHA-1 of the genuine signing certificates, the format of APKUtils.GetCurrentSignature. */
    private final String[] mAppSigningCertHash;

    /**
     * The hash array is kept as passed; a null or empty array turns off the tamper check.
     */
    public DeviceIntegrity(Context context, String[] appSigningCertHash) {
        mContext = context;
        mAppSigningCertHash = appSigningCertHash;
    }

    /**
     * first: rooted by the local checks or by SafetyNet. second always carries the local reasons.
     */
    public Pair<Boolean, EngineRootCheck> checkDeviceRooted(String safetyNetKey, String uuid, int timeoutSec) {
        EngineRootCheck rootCheck = new EngineRootCheck(mContext, LoggerFactory.getLogger(RootCheck.class), uuid);
        boolean rooted = rootCheck.checkLocally();
        // The compound assignment always evaluates its right side, so the SafetyNet check runs
        // even when the local checks have already found root.
        rooted |= rootCheck.checkSafetyNetRootIntegrity(safetyNetKey, timeoutSec);
        return new Pair<>(rooted, rootCheck);
    }

    /**
     * True when genuine hashes are given and none of them signs this app.
     */
    public boolean isAppTampered() {
        if (mAppSigningCertHash == null || mAppSigningCertHash.length == 0) return false;
        String[] current = APKUtils.GetCurrentSignature(mContext);
        // When no current signature can be read, the app counts as tampered.
        if (current == null) return true;
        for (String signature : current) {
            for (String genuine : mAppSigningCertHash) {
                // Genuine hashes are trimmed before comparing, so values with stray spaces still
                // match; a single match between any signature and any hash clears the app.
                if (signature != null && genuine != null && signature.equals(genuine.trim())) return false;
            }
        }
        return true;
    }

    /**
     * Packages that may install other apps (Android 8 and later), without system apps when asked.
     */
    public ArrayList<String> checkInstallationFromUnknownSourcesAllowed(boolean skipSystemApps) {
        ArrayList<String> packages = new ArrayList<>();
        // The per-app install permission exists only from Android 8;
        // isInstallationFromUnknownSourcesAllowed covers older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return packages;
        PackageManager pm = mContext.getPackageManager();
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Skips packages without application info or requested permissions, and this app
            // itself.
            if (appInfo == null || info.requestedPermissions == null || info.packageName.equals(mContext.getPackageName())) continue;
            if (skipSystemApps && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            // Only apps that declare REQUEST_INSTALL_PACKAGES can hold the right, so other apps
            // are skipped before the app-ops lookup.
            if (!Arrays.asList(info.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) continue;
            // Without AppOpsManager the mode falls back to MODE_DEFAULT, and only MODE_ALLOWED
            // lists an app, so in that case nothing is reported.
            int mode = appOps == null ? AppOpsManager.MODE_DEFAULT
                    : appOps.checkOpNoThrow("android:request_install_packages", appInfo.uid, info.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) packages.add(info.packageName);
        }
        return packages;
    }

    /** The device-wide setting of older Android versions. */
    @SuppressWarnings("deprecation")
    public boolean isInstallationFromUnknownSourcesAllowed() {
        // A missing setting reads as 0, which means not allowed.
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    /**
     * Unreadable status (normal for apps on recent Android) counts as enforcing.
     */
    public boolean checkIfSeLinuxIsEnforcing() {
        // try-with-resources closes the reader on every path, including the exception path.
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
            String line = reader.readLine();
            // Only a first line of "0" returns false; an empty file counts as enforcing.
            return line == null || !line.trim().equals("0");
        } catch (IOException | SecurityException e) {
            return true;
        }
    }

    public ArrayList<App> checkIfThirdPartyStoresExist() {
        ArrayList<App> stores = new ArrayList<>();
        for (String store : THIRD_PARTY_STORES) {
            // A store is reported only when DeviceApps.GetInfo returns an App for its package.
            App app = DeviceApps.GetInfo(mContext.getPackageManager(), store);
            if (app != null) stores.add(app);
        }
        return stores;
    }

    /**
     * User apps, other than this one, that the Play Store did not install.
     */
    public ArrayList<App> checkAppsInstalledFromNonGooglePlayStore() {
        ArrayList<App> apps = new ArrayList<>();
        for (App app : new DeviceApps(mContext).list(false, false)) {
            // A null installation source does not equal the Play Store package, so such apps are
            // reported.
            if (!app.isPreloaded() && !PLAY_STORE.equals(app.getInstallationSource())
                    && !app.getPackageName().equals(mContext.getPackageName())) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * minApi of -1 (or any level below 1) turns the check off.
     */
    public boolean checkOutdatedOS(int minApi) {
        // Example: minApi 26 on an API 24 device gives true; on an API 26 device it gives false,
        // since an equal level passes.
        return minApi > 0 && Build.VERSION.SDK_INT < minApi;
    }

    /**
     * Active device administrators other than this app's own receiver and the whitelisted packages.
     */
    public ArrayList<App> checkDeviceAdministrators(String adminReceiverClass, String[] whitelistedPkgs) {
        ArrayList<App> admins = new ArrayList<>();
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> active = dpm == null ? null : dpm.getActiveAdmins();
        if (active == null) return admins;
        List<String> whitelist = whitelistedPkgs == null ? Collections.<String>emptyList() : Arrays.asList(whitelistedPkgs);
        for (ComponentName component : active) {
            // The own receiver is matched by class name only, so a component of another package
            // with the same class name is skipped too.
            if (adminReceiverClass != null && component.getClassName().equals(adminReceiverClass)) continue;
            // Whitelisted packages are matched exactly; a null whitelist means an empty one.
            if (whitelist.contains(component.getPackageName())) continue;
            App app = DeviceApps.GetInfo(mContext.getPackageManager(), component.getPackageName());
            if (app != null && !admins.contains(app)) admins.add(app);
        }
        return admins;
    }

    /**
     * The storage encryption status needs no admin rights, so the receiver class may be null.
     */
    public boolean checkIfDeviceIsEncrypted(String adminReceiverClass) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;
        // Every status other than the three active ones, such as inactive, activating or
        // unsupported, counts as not encrypted.
        int status = dpm.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    public ArrayList<App> checkAppsWithAccessibilityPermissions() {
        ArrayList<App> apps = new ArrayList<>();
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return apps;
        // FEEDBACK_ALL_MASK asks for the enabled services of every feedback type.
        for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (info.getResolveInfo() == null || info.getResolveInfo().serviceInfo == null) continue;
            App app = DeviceApps.GetInfo(mContext.getPackageManager(), info.getResolveInfo().serviceInfo.packageName);
            // Only non-system apps are reported, since system apps are filtered out after the
            // lookup.
            if (app != null && !app.isSystemApp() && !apps.contains(app)) apps.add(app);
        }
        return apps;
    }

    /** True when a screen lock is set. */
    public boolean checkScreenPasscode() {
        return ScreenPassCodeUtils.doesDeviceHaveSecuritySetup(mContext);
    }

    public boolean checkUSBDebuggingEnabled() {
        // A missing setting reads as 0, so USB debugging counts as off.
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public boolean checkDevSettingsEnabled() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    /**
     * CA certificates the user added to the device, less the whitelisted SHA-1 fingerprints
     * (compared without colons, spaces or case).
     */
    public ArrayList<X509Certificate> checkFakeSSLCertificates(String[] whitelist) {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                // Aliases starting with "user:" are the certificates the user installed; system
                // CAs are skipped.
                if (!alias.startsWith("user:") || !(certificate instanceof X509Certificate)) continue;
                // The fingerprint is the SHA-1 of the certificate's DER encoding, in
                // byte2HexFormatted form such as "AB:CD:…".
                String fingerprint = byte2HexFormatted(MessageDigest.getInstance("SHA1").digest(certificate.getEncoded()));
                if (!isWhitelisted(fingerprint, whitelist)) certificates.add((X509Certificate) certificate);
            }
        } catch (Exception e) {
            // no Android CA store here
            KLog.e(e);
        }
        return certificates;
    }

    private static boolean isWhitelisted(String fingerprint, String[] whitelist) {
        if (whitelist == null) return false;
        // Colons are removed from both sides, and spaces from whitelist entries, with case
        // ignored, so an entry "ab cd" matches "AB:CD".
        String plain = fingerprint.replace(":", "");
        for (String entry : whitelist) {
            if (entry != null && entry.replace(":", "").replace(" ", "").equalsIgnoreCase(plain)) return true;
        }
        return false;
    }

    /** Upper-case hex pairs joined by colons, as certificate fingerprints are shown. */
    public static String byte2HexFormatted(byte[] bytes) {
        // Three characters per byte cover two hex digits plus a colon.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            // The mask turns a negative byte into 0–255, so -1 prints as "FF" and not as a
            // sign-extended value.
            sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
