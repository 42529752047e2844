/*
 * Turns Policy values from plain objects, JSON objects or JSON streams into managed copies stored
 * by the Realm, and makes unmanaged copies back out. Every inbound path builds a plain Policy and
 * goes through copyOrUpdate, which copies the six fields into a new proxy and passes it to
 * realm.store. Within one call, a cache keyed by the source object means each object is copied at
 * most once.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The managed form of Policy that SBRealmModuleMediator builds, in place of the class Realm's
 * annotation processor generates; it works with the in-memory Realm of stubs/io/realm. A managed
 * Policy is a copy of the caller's object, made through the model's own accessors; Policy has no
 * primary key.
 */
public class com_zennorex_smartblocker_model_PolicyRealmProxy extends Policy implements RealmObjectProxy {

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        // These six column names match the fields that copyValues copies and the keys both JSON
        // readers accept, so a new field has to be added in all four places.
        return new OsObjectSchemaInfo("Policy", "target", "action", "type", "source", "timestamp", "addressType");
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo("Policy", schemaInfo);
    }

    /**
     * The same helper fills both the managed proxy and the detached copy, so the two always carry
     * the same six values.
     */
    private static Policy copyValues(Policy from, Policy to) {
        to.setTarget(from.getTarget());
        to.setAction(from.getAction());
        to.setType(from.getType());
        to.setSource(from.getSource());
        to.setTimestamp(from.getTimestamp());
        to.setAddressType(from.getAddressType());
        return to;
    }

    public static Policy copyOrUpdate(Realm realm, Policy object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // An object already copied in this call returns its earlier proxy, and no second row is
        // stored for it.
        RealmObjectProxy cached = cache.get(object);
        if (cached != null) {
            return (Policy) cached;
        }
        com_zennorex_smartblocker_model_PolicyRealmProxy managed = new com_zennorex_smartblocker_model_PolicyRealmProxy();
        copyValues(object, managed);
        cache.put(object, managed);
        return realm.store(managed, update);
    }

    /** Returns the new object's row index. */
    public static long insert(Realm realm, Policy object, Map<RealmModel, Long> cache) {
        // Each object gets a fresh cache, so the same Policy appearing twice in an iterator is
        // stored twice.
        copyOrUpdate(realm, object, false, new HashMap<RealmModel, RealmObjectProxy>());
        // The new row is taken to be the table's last one, so its index is size minus one: 4 after
        // the fifth insert into an empty table.
        long index = realm.table(Policy.class).size() - 1;
        cache.put(object, index);
        return index;
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            // Each element is cast to Policy, so an iterator that yields another model type throws
            // ClassCastException.
            insert(realm, (Policy) objects.next(), cache);
        }
    }

    /** Without a primary key there is nothing to update, so this inserts. */
    public static long insertOrUpdate(Realm realm, Policy object, Map<RealmModel, Long> cache) {
        return insert(realm, object, cache);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        insert(realm, objects, cache);
    }

    public static Policy createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        Policy object = new Policy();
        // A key missing from the JSON leaves the Policy's default. A JSON null clears only target;
        // a null for any numeric key makes getInt or getLong throw JSONException.
        if (json.has("target")) object.setTarget(json.isNull("target") ? null : json.getString("target"));
        if (json.has("action")) object.setAction(PolicyAction.fromInt(json.getInt("action")));
        if (json.has("type")) object.setType(PolicyType.fromInt(json.getInt("type")));
        if (json.has("source")) object.setSource(PolicySource.fromInt(json.getInt("source")));
        if (json.has("timestamp")) object.setTimestamp(json.getLong("timestamp"));
        // addressType is stored as a plain int, while action, type and source go through their
        // fromInt converters.
        if (json.has("addressType")) object.setAddressType(json.getInt("addressType"));
        return copyOrUpdate(realm, object, update, new HashMap<RealmModel, RealmObjectProxy>());
    }

    public static Policy createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        Policy object = new Policy();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null value is skipped and the field keeps its default, whereas the JSONObject path
            // sets a null target explicitly.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "target":
                    object.setTarget(reader.nextString());
                    break;
                case "action":
                    object.setAction(PolicyAction.fromInt(reader.nextInt()));
                    break;
                case "type":
                    object.setType(PolicyType.fromInt(reader.nextInt()));
                    break;
                case "source":
                    object.setSource(PolicySource.fromInt(reader.nextInt()));
                    break;
                case "timestamp":
                    object.setTimestamp(reader.nextLong());
                    break;
                case "addressType":
                    object.setAddressType(reader.nextInt());
                    break;
                default:
                    // Unknown keys are skipped, so extra fields in the stream do not stop the
                    // parse.
                    reader.skipValue();
            }
        }
        reader.endObject();
        // Stream input always goes through copyOrUpdate with update fixed to false.
        return copyOrUpdate(realm, object, false, new HashMap<RealmModel, RealmObjectProxy>());
    }

    /** An unmanaged copy; null past maxDepth. */
    public static Policy createDetachedCopy(Policy realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // A null input also gives null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(realmObject);
        // A cached copy is reused only if it was made at this depth or shallower; otherwise a new
        // copy is made and replaces it in the cache.
        if (cached != null && cached.minDepth <= currentDepth) {
            return (Policy) cached.object;
        }
        Policy copy = copyValues(realmObject, new Policy());
        cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, copy));
        return copy;
    }
}
