/*
 * Groups the engine's six Realm model classes into a library module and builds the configuration
 * that Runner opens its Realm with.
 */
package com.zennorex.active.shield.engine;

import com.zennorex.active.shield.engine.app.AppStatus;
import com.zennorex.active.shield.engine.db.model.AppThreatCache;
import com.zennorex.active.shield.engine.db.model.BetterWiFi;
import com.zennorex.active.shield.engine.db.model.DeviceThreatCache;
import com.zennorex.active.shield.engine.db.model.MalwareCache;
import com.zennorex.active.shield.engine.db.model.NetworkThreatCache;

import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

/**
 * The engine's own Realm tables, in a file of their own, apart from the app's "smartblocker.app".
 */
@RealmModule(library = true, classes = {AppThreatCache.class, DeviceThreatCache.class,
        NetworkThreatCache.class, MalwareCache.class, BetterWiFi.class, AppStatus.class})
public class EngineModule {

    // A new configuration is built on each call. Schema version 1 together with
    // deleteRealmIfMigrationNeeded means any model change deletes the cached threats and upload
    // rows instead of migrating them.
    public static RealmConfiguration GetConfiguration() {
        return new RealmConfiguration.Builder()
                .name("shield.engine")
                .schemaVersion(1)
                .modules(new EngineModule())
                .deleteRealmIfMigrationNeeded()
                .build();
    }
}
