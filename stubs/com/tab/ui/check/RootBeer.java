/*
 * Stand-in for the RootBeer fork the engine uses (com.tab.ui.check): local root checks with the
 * reason of each finding. Root management apps installed, su or magisk binaries in the places
 * Android keeps them, and a build signed with test keys.
 */
package com.tab.ui.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.slf4j.Logger;

import java.io.File;
import java.util.ArrayList;

public class RootBeer {
    static final String[] ROOT_APPS = {
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "com.kingroot.kinguser", "com.kingo.root", "com.zhiqupk.root.global"};
    static final String[] BINARY_PATHS = {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
            "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
            "/system/xbin/", "/cache/", "/data/", "/dev/"};

    private final Context context;
    private final Logger logger;
    private final ArrayList<String> reasons = new ArrayList<>();

    public RootBeer(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /** Runs every check; getReason then lists what was found. */
    public boolean isRooted() {
        reasons.clear();
        PackageManager pm = context.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                pm.getPackageInfo(app, 0);
                reasons.add("root management app installed: " + app);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        for (String path : BINARY_PATHS) {
            for (String binary : new String[]{"su", "magisk"}) {
                if (new File(path + binary).exists()) reasons.add(binary + " binary found: " + path + binary);
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            reasons.add("build signed with test-keys");
        }
        for (String reason : reasons) {
            if (logger != null) logger.info(reason);
        }
        return !reasons.isEmpty();
    }

    public ArrayList<String> getReason() {
        return new ArrayList<>(reasons);
    }
}
