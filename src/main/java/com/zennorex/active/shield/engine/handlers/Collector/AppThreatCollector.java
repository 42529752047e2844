/*
 * Gathers app threats from several local checks and from verdicts stored in a Realm database, then
 * merges them. collectThreats first calls DeclaredCache.SaveInitial. It then picks installed apps
 * that are not system apps, not preloaded and not installed by the Play Store installer. It merges
 * the AppCacheCheck results and the stored verdicts into one HashSet and drops threats whose
 * package is whitelisted. safetyNetCheck is a narrower pass: it merges only the harmful-apps check
 * with the stored verdicts and applies no whitelist. Both share getAppThreats, which opens and
 * closes its own Realm instance on each call.
 */
package com.zennorex.active.shield.engine.handlers.Collector;

import android.content.Context;
import android.text.TextUtils;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.app.AppCacheCheck;
import com.zennorex.active.shield.engine.app.DeclaredCache;
import com.zennorex.active.shield.engine.db.model.AppThreatCache;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The {@code AppThreatCollector} encapsulates all the necessary methods and logic to collect
 * application threats.
 *
 * @see android.content.Context
 */
public class AppThreatCollector implements Collector {
    /**
     * Used to build DeviceApps and AppCacheCheck, and to look up package info for stored verdicts.
     */
    private Context mContext;
    private String[] mBlacklistedPackages;
    /**
     * May be null, in which case no threat is filtered out.
     */
    private String[] mWhitelistedApps;

    public AppThreatCollector(Context context, String[] blacklistedPackages,
                              String[] whitelistedApps) {
        mContext = context;
        mBlacklistedPackages = blacklistedPackages;
        mWhitelistedApps = whitelistedApps;
    }

    /**
     * The {@code collectThreats} method collects application threats.
     * Sets the initial cache.
     *
     * @return The {@code ArrayList<AppThreat>}.
     * @see AppCacheCheck
     */
    @SuppressWarnings("unchecked")
    public ArrayList<AppThreat> collectThreats() {

        DeclaredCache.SaveInitial();

        // A set, so a threat reported by more than one check is kept once, as far as AppThreat's
        // equals and hashCode treat the copies as equal.
        HashSet<AppThreat> appThreats = new HashSet<>();
        ArrayList<App> notFromGoogleStore = new ArrayList<>();
        ArrayList<App> installedApps = new DeviceApps(mContext).list(false, false);
        for (int i = 0; i < installedApps.size(); i++) {
            // TextUtils.equals accepts null, so an app with no recorded installation source counts
            // as not from the store and is kept.
            if (!installedApps.get(i).isSystemApp() && !installedApps.get(i).isPreloaded() && !TextUtils
                    .equals(installedApps.get(i).getInstallationSource(), "com.android.vending")) {
                notFromGoogleStore.add(installedApps.get(i));
            }
        }
        // A new checker is made per call and closed only after all five sources are merged, so
        // every check must run before close.
        AppCacheCheck appCacheCheck = new AppCacheCheck(mContext, 0.3f);
        appThreats.addAll(appCacheCheck.localCacheCheck(notFromGoogleStore));
        appThreats.addAll(appCacheCheck.localHarmfulAppsCheck());
        appThreats.addAll(appCacheCheck.localCheckExploits());
        appThreats.addAll(appCacheCheck.localBlacklistCheck(mBlacklistedPackages));
        appThreats.addAll(getAppThreats());
        appCacheCheck.close();
        // A HashSet has no defined iteration order, so callers cannot rely on the order of the
        // returned list.
        return new ArrayList<>(filterWhitelistedApps(appThreats));
    }

    /**
     * The {@code filterWhitelistedApps} method filters whitelisted apps.
     *
     * @param appThreats The {@code HashSet<AppThreat>} app threats to filter.
     * @return {@code ArrayList<AppThreat>} list of threats.
     */
    private List<AppThreat> filterWhitelistedApps(HashSet<AppThreat> appThreats) {
        ArrayList<AppThreat> threats = new ArrayList<>();
        if (mWhitelistedApps != null) {
            for (AppThreat appThreat : appThreats) {
                boolean foundWhitelisted = false;
                for (String whitelisted : mWhitelistedApps) {
                    // Entries are trimmed but compared exactly and case-sensitively, so " com.a.b
                    // " whitelists com.a.b, but "com.a" does not.
                    if (whitelisted.trim().equals(appThreat.getApp().getPackageName())) {
                        foundWhitelisted = true;
                        break;
                    }
                }
                if (!foundWhitelisted) {
                    threats.add(appThreat);
                }
            }
        }
        else{
            threats.addAll(appThreats);
        }
        return threats;
    }

    /**
     * The {@code safetyNetCheck} method
     * executes safety net check for potential threats.
     *
     * @return The {@code ArrayList<AppThreat>} safety net threats.
     */
    public ArrayList<AppThreat> safetyNetCheck() {
        HashSet<AppThreat> appThreats = new HashSet<>();
        AppCacheCheck appCacheCheck = new AppCacheCheck(mContext, 0.3f);
        List<AppThreat> harmfulApps = appCacheCheck.localHarmfulAppsCheck();
        // Closed before merging, since only the harmful-apps result is needed here.
        appCacheCheck.close();
        appThreats.addAll(harmfulApps);
        // Unlike collectThreats, no whitelist filtering is applied to this result.
        appThreats.addAll(getAppThreats());
        return new ArrayList<>(appThreats);
    }

    /**
     * Turns each stored AppThreatCache row into an AppThreat with category APPLICATION. It copies
     * the VT counts, convicted-by, type and severity. Type and severity are stored as strings that
     * must exactly match constant names, or valueOf throws.
     */
    private List<AppThreat> getAppThreats( ){
        List<AppThreat> appThreats = new ArrayList<>();
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        RealmResults<AppThreatCache> appThreatCaches = realm.where(AppThreatCache.class).findAll();
        for (int i = 0; i < appThreatCaches.size(); i++) {
            AppThreatCache appThreatCache = appThreatCaches.get(i);
            if(appThreatCache!=null){
                App app = DeviceApps.GetInfo(mContext.getPackageManager(), appThreatCache.getPackageName());
                // A stored row is used only when GetInfo returns an app whose first-installation
                // value equals the stored timestamp; otherwise the row is ignored.
                if(app!=null && app.getFirstTimeInstallation()==appThreatCache.getInstallationTimestamp() ){
                    // The stored hash is only a fallback; a hash already present on the live app
                    // wins.
                    if(app.getSHA256()==null){
                        app.setSHA256(appThreatCache.getSha256());
                    }
                    AppThreat appThreat = new AppThreat(app);
                    appThreat.setThreatCategory(ThreatCategory.APPLICATION);
                    appThreat.setVtPositives(appThreatCache.getVtPositives());
                    appThreat.setVtTotal(appThreatCache.getVtTotal());
                    appThreat.setThreatType(ThreatType.valueOf(appThreatCache.getType()));
                    appThreat.setSeverity(ThreatSeverity.valueOf(appThreatCache.getSeverity()));
                    appThreat.setConvictedBy(appThreatCache.getConvictedBy());
                    appThreats.add(appThreat);
                }
            }
        }
        // RealmResults are live views tied to this instance, so every row is copied into an
        // AppThreat before the instance is closed.
        realm.close();
        return appThreats;
    }
}
