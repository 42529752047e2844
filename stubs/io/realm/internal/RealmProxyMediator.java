// Stand-in for Realm's RealmProxyMediator (io.realm, in-memory replacement; the real library
// needs native code): serves the model classes of one @RealmModule. io.realm.Realm copies every
// object it stores through the mediator of the object's class.
package io.realm.internal;

import android.util.JsonReader;

import io.realm.Realm;
import io.realm.RealmModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RealmProxyMediator {

    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        throw unused();
    }

    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        throw unused();
    }

    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        throw unused();
    }

    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row,
            ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        throw unused();
    }

    public abstract Set<Class<? extends RealmModel>> getModelClasses();

    /** Stores a copy of obj in realm (replacing the one with its primary key when update is set). */
    public abstract <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update,
            Map<RealmModel, RealmObjectProxy> cache);

    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        throw unused();
    }

    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        throw unused();
    }

    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm,
            JSONObject json, boolean update) throws JSONException {
        throw unused();
    }

    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm,
            JsonReader reader) throws IOException {
        throw unused();
    }

    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw unused();
    }

    public boolean transformerApplied() {
        return false;
    }

    /** What the stand-in never calls on a mediator (JSON import, insert, schema, names, detached copies). */
    private UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the in-memory Realm stand-in");
    }

    protected static void checkClass(Class<? extends RealmModel> clazz) {
        if (clazz == null) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
    }

    protected static RuntimeException getMissingProxyClassException(Class<? extends RealmModel> clazz) {
        return new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }
}
