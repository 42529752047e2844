// Stand-in for Realm's OsSchemaInfo (io.realm, in-memory replacement; the real library needs
// native code): the schemas of all model classes of a configuration; the stand-in builds none.
package io.realm.internal;

public class OsSchemaInfo {
}
