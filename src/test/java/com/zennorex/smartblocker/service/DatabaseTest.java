/*
 * Exercises Database, the app's shared instance over a Realm store, through its asynchronous
 * calls. Rules go in with putObjects, and history, counts and rule lists come back through
 * DBListener callbacks that run only once the main looper is idled. Before each test, the same
 * named Realm with SBRealmModule is opened directly and its History and Policy tables are emptied.
 * Tests also use that configuration to plant or read rows without going through Database. Helpers
 * capture each callback in an AtomicReference and poll it with await until Database answers.
 */
package com.zennorex.smartblocker.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zennorex.smartblocker.model.History;
import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicyAddressType;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;
import com.zennorex.smartblocker.model.SBRealmModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's rules and history through Database, on the in-memory Realm. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * This is a shared instance, so state written by one test persists into the next unless setUp
     * clears it.
     */
    private final Database db = Database.getInstance();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Realm needs init with a context before any getInstance call below.
        Realm.init(context);
        Preferences.init(context);
        // The store lives as long as the process: start each test from empty tables.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name("smartblocker.app").modules(new SBRealmModule()).build());
        // Realm accepts deletes only inside a write transaction.
        realm.beginTransaction();
        realm.delete(History.class);
        realm.delete(Policy.class);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void historyTakesTheMatchingRuleAndListsRecentEntriesNewestFirst() throws Exception {
        // The rule is Warn/Ad, unlike the Block/Phishing that a target without a rule gets, so the
        // assertions can tell which history row took its action and type from a rule.
        db.putObjects(Arrays.asList(policy("ads.example.com", PolicyAction.Warn, PolicyType.Ad,
                PolicySource.Ads, PolicyAddressType.DOMAIN)), false);
        // The URL, with its scheme and doubled slash, is recorded as the bare host
        // ads.example.com; that host is how it finds the rule and how it is listed.
        db.addToHistory("https://ads.example.com//");
        assertEquals(1L, count());
        // A 5 ms pause gives the second entry a later timestamp, which settles the newest-first
        // order checked below.
        Thread.sleep(5);
        db.addToHistory("unknown.example");
        // A row older than the history window is counted but not listed.
        Realm realm = Realm.getInstance(appConfig());
        realm.beginTransaction();
        History old = new History();
        old.setTarget("old.example");
        // 11 days back is 11 × 24 × 3600 × 1000 = 950,400,000 ms, and the L keeps the product in
        // long arithmetic. The row bypasses addToHistory and is written straight into the store.
        old.setTimestamp(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        realm.copyToRealm(old);
        realm.commitTransaction();
        realm.close();

        // The count covers all three rows while the listing returns two, so getHistory filters by
        // age and getHistoryCount does not.
        assertEquals(3L, count());
        List<History> history = history();
        assertEquals(2, history.size());
        // Index 0 is the later unknown.example entry, which confirms the newest-first order.
        assertEquals("unknown.example", history.get(0).getTarget());
        assertEquals(PolicyAction.Block, history.get(0).getAction());
        assertEquals(PolicyType.Phishing, history.get(0).getType());
        assertEquals("ads.example.com", history.get(1).getTarget());
        assertEquals(PolicyAction.Warn, history.get(1).getAction());
        assertEquals(PolicyType.Ad, history.get(1).getType());
    }

    @Test
    public void rulesForTheVpnAndSmsKeepBlockedIpsAndDomainsOfEnabledTypes() throws Exception {
        // With trackers switched off, the Tracker-type rule must be left out of both lists.
        Preferences.setBlockingTrackerEnabled(false);
        db.putObjects(Arrays.asList(
                policy("10.0.0.66", PolicyAction.Block, PolicyType.Phishing, PolicySource.Firewall, PolicyAddressType.IP),
                policy("ads.example.com", PolicyAction.Block, PolicyType.Ad, PolicySource.Ads, PolicyAddressType.DOMAIN),
                policy("phish.example/login", PolicyAction.Warn, PolicyType.Phishing, PolicySource.Phishings, PolicyAddressType.DOMAIN),
                policy("allowed.example", PolicyAction.Allow, PolicyType.Ad, PolicySource.Ads, PolicyAddressType.DOMAIN),
                policy("tracker.example", PolicyAction.Block, PolicyType.Tracker, PolicySource.Ads, PolicyAddressType.DOMAIN)), false);

        // rules[0] holds IP targets and rules[1] domain targets, as handed to onLoadRules. Of the
        // five rules, the Allow rule and the disabled Tracker rule are dropped, while the Warn
        // phishing rule stays.
        String[][] rules = rules();
        assertArrayEquals(new String[]{"10.0.0.66"}, rules[0]);
        // The Ad domain comes back with a trailing dot, while the phishing target keeps its path
        // and gets no dot; both are expected in this order.
        assertArrayEquals(new String[]{"ads.example.com.", "phish.example/login"}, rules[1]);
    }

    @Test
    public void eachRuleReadsBackWithItsSource() throws Exception {
        db.putObjects(Arrays.asList(
                policy("ads.example.com", PolicyAction.Block, PolicyType.Ad, PolicySource.Ads, PolicyAddressType.DOMAIN),
                policy("phish.example", PolicyAction.Block, PolicyType.Phishing, PolicySource.Phishings, PolicyAddressType.DOMAIN)), false);
        rules(); // answered after the rules are stored

        // A separate Realm on the same configuration reads the stored rows directly, so each
        // source is checked as persisted rather than as Database reports it.
        Realm realm = Realm.getInstance(appConfig());
        assertEquals(PolicySource.Ads, realm.where(Policy.class).equalTo("target", "ads.example.com").findFirst().getSource());
        assertEquals(PolicySource.Phishings, realm.where(Policy.class).equalTo("target", "phish.example").findFirst().getSource());
        realm.close();
    }

    @Test
    public void newFirewallRulesReplaceTheOldOnesAndClearingDropsOnlyRemoteRules() throws Exception {
        db.putObjects(Arrays.asList(
                policy("10.0.0.1", PolicyAction.Block, PolicyType.Phishing, PolicySource.Firewall, PolicyAddressType.IP),
                policy("10.0.0.9", PolicyAction.Block, PolicyType.Phishing, PolicySource.User, PolicyAddressType.IP),
                policy("ads.example.com", PolicyAction.Block, PolicyType.Ad, PolicySource.Ads, PolicyAddressType.DOMAIN)), false);
        db.putObjects(Arrays.asList(
                policy("10.0.0.2", PolicyAction.Block, PolicyType.Phishing, PolicySource.Firewall, PolicyAddressType.IP)), true);
        assertArrayEquals(new String[]{"10.0.0.9", "10.0.0.2"}, rules()[0]);

        final AtomicReference<Boolean> cleared = new AtomicReference<>();
        // Only onCompleted's flag is captured. Await returns once any Boolean arrives, true or
        // false, so this waits for the call to finish rather than checking its outcome.
        db.clearRemotePolicies(listener(cleared, null));
        await(cleared);

        String[][] rules = rules();
        // After clearing, the Firewall and Ads rules are gone while the User IP remains.
        assertArrayEquals(new String[]{"10.0.0.9"}, rules[0]);
        assertArrayEquals(new String[0], rules[1]);
    }

    private static RealmConfiguration appConfig() {
        // Uses the same name and module as setUp, so tests can open Database's store themselves.
        return new RealmConfiguration.Builder().name("smartblocker.app").modules(new SBRealmModule()).build();
    }

    private static Policy policy(String target, PolicyAction action, PolicyType type, PolicySource source,
                                 PolicyAddressType addressType) {
        Policy policy = new Policy();
        policy.setTarget(target);
        policy.setAction(action);
        policy.setType(type);
        policy.setSource(source);
        policy.setAddressType(addressType.toInt());
        // Every rule made by this helper is stamped with the current time.
        policy.setTimestamp(System.currentTimeMillis());
        return policy;
    }

    private long count() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        db.getHistoryCount(listener(null, result));
        // getHistoryCount's result is expected to be a Long; the cast fails if another type comes
        // back.
        return (Long) await(result);
    }

    @SuppressWarnings("unchecked")
    private List<History> history() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        db.getHistory(listener(null, result));
        // The result is cast to ArrayList, so getHistory must hand back that concrete type, not
        // just any List.
        return (ArrayList<History>) await(result);
    }

    private String[][] rules() throws InterruptedException {
        final AtomicReference<String[][]> result = new AtomicReference<>();
        // onCompleted is ignored; the answer arrives only through onLoadRules, as IPs and then
        // domains.
        db.getAllRules(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object o) {
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
                result.set(new String[][]{ips, domains});
            }
        });
        return await(result);
    }

    /**
     * Either reference may be null, and that half of the answer is then dropped. A null result
     * value leaves await waiting until it times out.
     */
    private static Database.DBListener listener(final AtomicReference<Boolean> success,
                                                final AtomicReference<Object> result) {
        return new Database.DBListener() {
            @Override
            public void onCompleted(boolean ok, Object o) {
                if (success != null) success.set(ok);
                if (result != null) result.set(o);
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
            }
        };
    }

    /** Runs the main looper, where Database answers, until the answer is there. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about 5 seconds. A null value means no answer yet, so
        // a callback that delivers null is reported as no answer.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from Database", answer.get());
        return answer.get();
    }
}
