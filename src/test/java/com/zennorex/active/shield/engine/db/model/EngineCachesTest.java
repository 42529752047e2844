package com.zennorex.active.shield.engine.db.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.smartblocker.model.History;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The engine's cache tables: their keys, as the engine's writes need them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCachesTest {

    private Realm realm;

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        realm = Realm.getInstance(EngineModule.GetConfiguration());
        realm.beginTransaction();
        realm.delete(MalwareCache.class);
        realm.delete(NetworkThreatCache.class);
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    @Test
    public void malwareVerdictsAreKeptPerApkAndANewVerdictReplacesTheOld() {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(Arrays.asList(malware("com.bad.app", "aa", 1), malware("com.bad.app", "bb", 2)));
        realm.copyToRealmOrUpdate(malware("com.bad.app", "aa", 40));
        realm.copyToRealmOrUpdate(malware("com.other.app", "cc", 0));
        realm.commitTransaction();

        RealmResults<MalwareCache> rows = realm.where(MalwareCache.class).equalTo("packageName", "com.bad.app").findAll();
        assertEquals(2, rows.size());
        assertEquals(40, rows.get(0).getVtPositives());
        assertArrayEquals(new String[]{"aa-cert"}, rows.get(0).getCertificateHash());
        assertEquals(2, rows.get(1).getVtPositives());
    }

    @Test
    public void networkReportReplacesItsCacheAndTheAppTablesAreNotInTheEngineFile() {
        // RomanEmpireService.networkIssues: clear the table, then copyToRealmOrUpdate the report.
        for (String ssid : new String[]{"first", "second"}) {
            NetworkThreatCache cache = new NetworkThreatCache();
            cache.setType("ARP_SPOOFING");
            cache.setSsid(ssid);
            realm.beginTransaction();
            realm.delete(NetworkThreatCache.class);
            realm.copyToRealmOrUpdate(Arrays.asList(cache));
            realm.commitTransaction();
        }
        RealmResults<NetworkThreatCache> rows = realm.where(NetworkThreatCache.class).findAll();
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getSsid());

        assertThrows(IllegalArgumentException.class, () -> realm.where(History.class));
    }

    private static MalwareCache malware(String packageName, String sha256, int positives) {
        MalwareCache cache = new MalwareCache();
        cache.setPackageName(packageName);
        cache.setSha256(sha256);
        cache.addCertificateHash(sha256 + "-cert");
        cache.setVtPositives(positives);
        return cache;
    }
}
