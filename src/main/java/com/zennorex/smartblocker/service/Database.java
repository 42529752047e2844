/*
 * Stores blocking policies and visit history in a Realm store and serves them to callers without
 * blocking them. Every public method posts its work to one background HandlerThread, so all Realm
 * access happens on that thread in posting order. The constructor's first posted task opens the
 * Realm before any later task can use it. Results go back through a second task posted to the main
 * looper, which calls the DBListener there. getAllRules and addToHistory both build their queries
 * with queryForAddressType, so the category switches in Preferences decide which policies are
 * active rules and which policy a visited host is matched against.
 */
package com.zennorex.smartblocker.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.zennorex.smartblocker.model.History;
import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicyAddressType;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;
import com.zennorex.smartblocker.model.SBRealmModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Database {

    private static final String TAG = "SmartBlocker Database";
    /**
     * Shared by getInstance; because that method is synchronized, concurrent first calls create
     * only one background thread and one Realm.
     */
    private static Database ourInstance;

    private final HandlerThread handlerThread;
    private Handler handler = null;
    private Handler mainHandler = null;
    /**
     * Opened on the background thread and used only from tasks posted to handler, since a Realm
     * instance may be used only on the thread that opened it.
     */
    private Realm realm;

    public Database() {
        handlerThread = new HandlerThread("Background");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // Posted rather than run inline so the Realm opens on the background looper. The handler
        // runs tasks in order, so every task posted later by the public methods sees realm already
        // set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // deleteRealmIfMigrationNeeded means a schema change with no migration wipes the
                // stored policies and history instead of failing to open.
                RealmConfiguration config = new RealmConfiguration.Builder()
                        .name("smartblocker.app")
                        .schemaVersion(1)
                        .modules(new SBRealmModule())
                        .deleteRealmIfMigrationNeeded()
                        .build();
                realm = Realm.getInstance(config);
            }
        });
    }

    static public synchronized Database getInstance() {
        if (ourInstance == null) {
            ourInstance = new Database();
        }

        return ourInstance;
    }

    public void putObjects(final List<? extends RealmModel> objects, final boolean removeFirewall) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Deletion and insertion share one transaction, so the firewall policies are
                // replaced in a single commit.
                realm.beginTransaction();
                if (removeFirewall) {
                    realm.where(Policy.class).equalTo("source", PolicySource.Firewall.toInt()).findAll().deleteAllFromRealm();
                }
                realm.copyToRealm(objects);
                realm.commitTransaction();
            }
        });
    }

    public void clearRemotePolicies(final DBListener listener) {
        Log.d(TAG, "clearing remote policies");
        handler.post(new Runnable() {
            @Override
            public void run() {
                realm.beginTransaction();
                // Only policies from these three sources are removed; policies with any other
                // source stay.
                ArrayList<Object> sources = new ArrayList<>();
                sources.add(PolicySource.Firewall.toInt());
                sources.add(PolicySource.Ads.toInt());
                sources.add(PolicySource.Phishings.toInt());

                Integer[] ints = sources.toArray(new Integer[sources.size()]);
                realm.where(Policy.class).in("source", ints).findAll().deleteAllFromRealm();
                realm.commitTransaction();

                // Runs on the main thread after the commit and always reports success true with a
                // null result.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "cleared remote policies");
                        listener.onCompleted(true, null);
                    }
                });
            }
        });
    }

    public void getAllRules(final DBListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both queries exclude Allow actions and apply the category switches; they differ
                // only in the address-type filter.
                RealmQuery<Policy> query = queryForAddressType(PolicyAddressType.IP);
                RealmQuery<Policy> domainQuery = queryForAddressType(PolicyAddressType.DOMAIN);

                RealmResults<Policy> ipLoaded = query.findAll();
                RealmResults<Policy> domainLoaded = domainQuery.findAll();

                final String[] ips = convertQueryResultsToStringArray(ipLoaded, false);
                // Only domain targets get the trailing dot from convertPolicyToString, and each
                // array holds at most 1001 entries.
                final String[] domains = convertQueryResultsToStringArray(domainLoaded, true);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadRules(ips, domains);
                    }
                });
            }
        });
    }

    public void getHistory(final DBListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RealmQuery<History> query = realm.where(History.class);
                // only entries newer than this many milliseconds are returned
                long time = System.currentTimeMillis() - 889032704L;
                query.greaterThan("timestamp", time);

                RealmResults<History> results = query.findAll();
                results = results.sort("timestamp", Sort.DESCENDING);

                // Managed Realm objects cannot be used on another thread, so each row is copied
                // field by field into a new unmanaged History before the list is posted to the
                // main thread.
                Iterator<History> iterator = results.iterator();
                final ArrayList<History> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    History history = iterator.next();
                    History detached = new History();
                    detached.setType(history.getType());
                    detached.setTimestamp(history.getTimestamp());
                    detached.setAction(history.getAction());
                    detached.setTarget(history.getTarget());

                    list.add(detached);
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(true, list);
                    }
                });
            }
        });
    }

    public void getHistoryCount(final DBListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RealmQuery<History> query = realm.where(History.class);
                // Counts every stored History row, without the age cutoff that getHistory applies,
                // so the count can be larger than getHistory's list. It reaches the listener boxed
                // as a Long.
                final long count = query.count();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(true, count);
                    }
                });
            }
        });
    }

    public void addToHistory(final String ip) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Saving ip to history: " + ip);
//                get rid of http
                String host = ip;
                if (ip.contains("://"))
                    host = ip.substring(ip.indexOf("://")+3);
//                get rid of any trailing slash(es)
                while (host.endsWith("/") && host.length()>2)
                    host = host.substring(0,host.length()-1);

                // UNSPECIFIED adds no address-type filter, and the target filter is a substring
                // match, so the first active policy whose target contains host supplies the action
                // and type.
                RealmQuery<Policy> query = queryForAddressType(PolicyAddressType.UNSPECIFIED, host);
                try {
                    Policy policy = query.findFirst();
                    History history = new History();
                    history.setTarget(host);
                    history.setTimestamp(System.currentTimeMillis());
                    if (policy != null) {
                        history.setAction(policy.getAction());
                        history.setType(policy.getType());
                    } else {
                        history.setAction(PolicyAction.Block);
                        history.setType(PolicyType.Phishing);
                    }
                    realm.beginTransaction();
                    realm.copyToRealm(history);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private RealmQuery<Policy> queryForAddressType(PolicyAddressType type) {
        return queryForAddressType(type, null);
    }

    /**
     * Builds the query but does not run it. Allow actions are excluded. IP and DOMAIN narrow the
     * address type, while any other type leaves it open. Only categories switched on in
     * Preferences are matched.
     */
    private RealmQuery<Policy> queryForAddressType(PolicyAddressType type, String target) {
        boolean adsEnabled = Preferences.isBlockingAdsEnabled();
        boolean trackerEnabled = Preferences.isBlockingTrackerEnabled();
        boolean phishingEnabled = Preferences.isBlockingPhishingsEnabled();

        RealmQuery<Policy> query = realm.where(Policy.class).notEqualTo("action", PolicyAction.Allow.toInt());

        if (type == PolicyAddressType.IP) {
            query.equalTo("addressType", PolicyAddressType.IP.toInt());

        } else if (type == PolicyAddressType.DOMAIN) {
            query.equalTo("addressType", PolicyAddressType.DOMAIN.toInt());
        }

        ArrayList<Object> types = new ArrayList<>();
        if (adsEnabled)
            types.add(PolicyType.Ad.toInt());
        if (phishingEnabled)
            types.add(PolicyType.Phishing.toInt());
        if (trackerEnabled)
            types.add(PolicyType.Tracker.toInt());
        if (types.size() > 0) {
            Integer[] ints = types.toArray(new Integer[types.size()]);
            query.in("type", ints);
        } else {
            query.equalTo("type", PolicyType.Unknown.toInt());
        }

        // A substring test: a host "b.c" also matches a stored target "a.b.c".
        if (target != null) {
            query.contains("target", target);
        }
        return query;
    }

    private String[] convertQueryResultsToStringArray(RealmResults<Policy> results, boolean isDomain) {
        Iterator<Policy> iterator = results.iterator();

        ArrayList<String> result = new ArrayList<>();

        // count grows only for kept targets and is checked after the add, so the loop breaks with
        // 1001 entries. Null or empty targets are skipped without being counted.
        int count = 0;
        while (iterator.hasNext()) {
            String line = convertPolicyToString(iterator.next(), isDomain);
            if (line == null || line.length() == 0) {
                continue;
            }

            result.add(line);

            count += 1;

            if (count > 1000) {
                break;
            }
        }

        String[] arr = result.toArray(new String[result.size()]);
        Log.d(TAG, "Loaded " + arr.length + " ip/domains");

        return arr;
    }

    /**
     * Null or empty targets come back unchanged for the caller to skip. A domain target with no
     * slash gains a trailing dot, so "host.tld" becomes "host.tld.". A target containing a slash
     * is returned as stored.
     */
    private String convertPolicyToString(Policy policy, boolean isDomain) {
        String target = policy.getTarget();
        if (target == null || target.length() == 0) {
            return target;
        }

        if (isDomain && !target.contains("/")) {
            target += ".";
        }
        return target;
    }

    /**
     * Always called on the main thread. onCompleted gets a null result from clearRemotePolicies,
     * an ArrayList of History from getHistory and a Long from getHistoryCount. onLoadRules
     * receives the two arrays from getAllRules.
     */
    public interface DBListener {
        void onCompleted(boolean success, Object result);

        void onLoadRules(String[] ips, String[] domains);
    }
}
