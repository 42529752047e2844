/*
 * Returns true for an open network with a known SSID and MAC when the Realm database already holds
 * an open BetterWiFi row with that same SSID and MAC; otherwise it returns false.
 */
package com.zennorex.active.shield.engine.network;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.db.model.BetterWiFi;

import io.realm.Realm;
import io.realm.RealmResults;

public class RougeWiFi {

    public boolean check(BetterWiFi betterWiFi) {

        if (betterWiFi.getSsid() == null || betterWiFi.getMacAddress() == null) {
            return false;
        }

        if (!betterWiFi.isOpen()) {
            return false;
        }

        boolean isRogueWiFi = false;
        // A Realm instance is opened per call with the engine's configuration and closed only
        // after the loop, because results read from a closed Realm are no longer usable.
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        RealmResults<BetterWiFi> results = realm.where(BetterWiFi.class)
                .equalTo("ssid", betterWiFi.getSsid())
                .equalTo("macAddress", betterWiFi.getMacAddress())
                .equalTo("open", true)
                .findAll();
        for (int i=0; i < results.size(); i++) {
            BetterWiFi currentBetterWiFi = results.get(i);
            // Any row the exact-match query returns also passes this ignore-case comparison, so
            // the first result sets the flag.
            if (currentBetterWiFi.getSsid().equalsIgnoreCase(betterWiFi.getSsid()) &&
                    currentBetterWiFi.getMacAddress().equalsIgnoreCase(betterWiFi.getMacAddress())) {
                isRogueWiFi = true;
                break;
            }
        }
        realm.close();
        return isRogueWiFi;
    }
    
}
