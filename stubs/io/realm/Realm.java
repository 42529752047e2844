// Stand-in for Realm (io.realm): a small in-memory object store, because the real library needs
// native code. Objects are kept per configuration name for the life of the process; each stored
// object is a copy made through the mediator of its @RealmModule.
package io.realm;

import android.content.Context;

import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm extends BaseRealm {

    private static Context applicationContext;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.named(configuration.name);
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    /** An open write transaction ends with the instance; what it wrote stays. */
    public void close() {
        if (inTransaction) {
            inTransaction = false;
            store.writeLock.unlock();
        }
        closed = true;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.writeLock.unlock();
    }

    /** Deletes every object of the class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        configuration.mediatorFor(clazz);
        store.table(clazz).clear();
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return configuration.mediatorFor(RealmStore.modelClass(object))
                .copyOrUpdate(this, object, false, new HashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealm(object));
        }
        return stored;
    }

    /**
     * Replaces the stored object with the same @PrimaryKey value, or adds it. A class without a
     * primary key throws IllegalArgumentException, as in Realm.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Class<? extends RealmModel> clazz = RealmStore.modelClass(object);
        if (RealmStore.primaryKey(clazz) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        return configuration.mediatorFor(clazz)
                .copyOrUpdate(this, object, true, new HashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        configuration.mediatorFor(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Keeps a managed object that a mediator has made. With update, the object that has the same
     * primary key is replaced; without it, a second object with that key is refused.
     */
    <E extends RealmModel> E store(E managed, boolean update) {
        checkInTransaction();
        Class<? extends RealmModel> clazz = RealmStore.modelClass(managed);
        List<RealmModel> table = store.table(clazz);
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey != null) {
            Object key = RealmStore.get(primaryKey, managed);
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(key, RealmStore.get(primaryKey, table.get(i)))) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + key);
                    }
                    table.set(i, managed);
                    return managed;
                }
            }
        }
        table.add(managed);
        return managed;
    }

    List<RealmModel> table(Class<?> clazz) {
        checkOpen();
        return store.table(clazz);
    }

    void remove(RealmModel managed) {
        checkInTransaction();
        store.table(RealmStore.modelClass(managed)).removeIf(row -> row == managed);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }
}
