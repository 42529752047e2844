// Stand-in for Realm's OsObjectSchemaInfo (io.realm, in-memory replacement; the real library
// needs native code): the name of a model class and its stored columns, which nothing reads here.
package io.realm.internal;

public class OsObjectSchemaInfo {

    public OsObjectSchemaInfo(String className, String... columns) {
    }
}
